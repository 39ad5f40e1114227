/*
 * Holds the error code, message and documentation URL of a JSON error body, and turns itself into
 * that JSON in toString. The class-level NON_NULL rule drops any of the three fields that is null,
 * so a missing docUrl leaves no docUrl key. toString serializes the bean with a fresh ObjectMapper
 * into UTF-8 bytes, then decodes them and re-parses the text into a JSONObject whose string form
 * is returned. A failure there is logged under the responseConversionFailed key.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;

import java.io.ByteArrayOutputStream;

import javax.xml.bind.annotation.XmlTransient;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ErrorMessageResponse
{

	private static final PushWorksLogger logger =
			new PushWorksLogger(ErrorMessageResponse.class,  BaseLogger.MessagesBundles.CORE);

	/**
	 * The introspector set in toString reads only Jackson annotations, so this JAXB marker does
	 * not keep code out of the JSON.
	 */
	@XmlTransient
	private String code = null;
	private String message = null;
	private String docUrl = null;
	
	
	/**
	 * Argument order is code, message, docUrl; the exception writer passes the two parts of a
	 * split message here.
	 */
	public ErrorMessageResponse(String code, String message, String docUrl ) 
	{
		
		this.code = code;
		this.message = message;
		this.docUrl = docUrl;
	}
	
	public ErrorMessageResponse() {
	}
	public String getMessage() {
		return message;
	}


	public void setMessage(String message) {
		this.message = message;
	}


	public String getCode() {
		return code;
	}


	public void setCode(String code) {
		this.code = code;
	}


	public String getDocUrl() {
		return docUrl;
	}


	public void setDocUrl(String docUrl) {
		this.docUrl = docUrl;
	}
	
	@Override
	public String toString()
	{
		JSONObject jo = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectMapper om = new ObjectMapper();

		AnnotationIntrospector introspector = new JacksonAnnotationIntrospector();

		om.setAnnotationIntrospector(introspector);
		om.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
		om.configure(SerializationFeature.INDENT_OUTPUT, true);
		try
		{
			om.writeValue(baos, this);
			String jsonStr = baos.toString("UTF-8");

			jo = JSONObject.parse(jsonStr);
		}
		catch (Exception e)
		{
			logger.error(e, "toString", "logger.responseConversionFailed");
		}


		return jo.toString();
	}
	
	
}
