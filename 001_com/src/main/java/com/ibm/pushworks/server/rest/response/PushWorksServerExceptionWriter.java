/*
 * Turns a PushWorksException thrown under JAX-RS into a JSON error response. It gets a localized
 * message from the core message bundle by trying the accepted languages in request order. It then
 * maps the exception type to an HTTP status and splits the message into code and text for an
 * ErrorMessageResponse, whose JSON becomes the body.
 */
package com.ibm.pushworks.server.rest.response;

import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;
import com.ibm.pushworks.server.exceptions.PushWorksEntityExistsException;
import com.ibm.pushworks.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.result.filter.PushWorksFilterException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class PushWorksServerExceptionWriter implements ExceptionMapper<PushWorksException>{
	
	private String DOC_URL = "pw.doc.baseurl";
	@Context private HttpHeaders headers;
	@Context private ServletContext context;
	
	private static String rbFileName = BaseLogger.MessagesBundles.CORE.getPathToFile();
	
	
	@Override
	public Response toResponse(PushWorksException exception) {

		List<Locale> acceptLangs = headers.getAcceptableLanguages();
		// With no Accept-Language values, en_US is the only locale tried.
		if(acceptLangs == null || acceptLangs.isEmpty()){
			acceptLangs = new ArrayList<Locale>();
			acceptLangs.add(new Locale("en","US"));
		}
		for(Locale locale:acceptLangs){
			  try{
		            // A locale that Utils.parseLocale rejects with an exception is skipped before
		            // any message lookup.
		            Utils.parseLocale(locale.toString());
		        }
		        catch (Exception e){
		            continue;
		        }
							
				String restMessage = Utils.obtainMessage(rbFileName, exception.getMessageId(),exception.getMessageParams(),locale.toString());
				if(restMessage != null){
					exception.setRESTResponseMessage(restMessage);
					break;
				}
		}
		// Last try with en-US when no accepted locale gave a message; a null result is handled
		// further down.
		if(exception.getRESTResponseMessage() == null){
			exception.setRESTResponseMessage(Utils.obtainMessage(rbFileName, exception.getMessageId(),exception.getMessageParams(),"en-US"));
		}
		
		// When the attribute is unset, docUrl is null, and NON_NULL leaves it out of the error
		// JSON.
		String docUrl = (String)context.getAttribute(DOC_URL);

		// Checks run in order and the first matching type sets the status; any other exception
		// stays 500.
		Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
		if(exception instanceof PushWorksEntityNotFoundException){
			status = Response.Status.NOT_FOUND;
		}else if(exception instanceof PushWorksBadRequestException){
			status = Response.Status.BAD_REQUEST;
		}else if(exception instanceof PushWorksEntityExistsException){
			status = Response.Status.CONFLICT;
		}else if(exception instanceof PushWorksFilterException){
			status = Response.Status.BAD_REQUEST;
		}
		
		
		String errorCode = "Internal Server Error";
		String errorMessage = exception.getRESTResponseMessage();
		
		ErrorMessageResponse emr = null;
		
		if (errorMessage != null) {
			// Limit 2 splits only at the first colon: "E42:Bad tag: x" gives code "E42" and
			// message "Bad tag: x". With no colon the code stays "Internal Server Error" and the
			// whole text is the message.
			String[] messageParts = errorMessage.split(":", 2);
			if (messageParts.length == 2) {
				errorCode = messageParts[0];
				errorMessage = messageParts[1];
			}
			emr = new ErrorMessageResponse(errorCode, errorMessage, docUrl);
		} else {
			emr = new ErrorMessageResponse(errorCode, errorCode, docUrl);
		}
		return Response.status(status).type(MediaType.APPLICATION_JSON)
				.entity(emr.toString()).build();
		
	}

}
