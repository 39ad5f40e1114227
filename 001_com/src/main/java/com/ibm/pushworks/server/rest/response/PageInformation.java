/*
 * Describes one page of a listed collection: the total item count, how many items are on this
 * page, and the previous and next page links. Unlike the other response beans it uses ALWAYS
 * inclusion, so previous and next appear as null instead of being dropped when there is no
 * neighbouring page. toString writes the bean to UTF-8 JSON with a fresh ObjectMapper, re-parses
 * it as a JSONObject and returns that object's text.
 */
package com.ibm.pushworks.server.rest.response;

import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;

import javax.xml.bind.annotation.XmlTransient;

@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
public class PageInformation
{
	@XmlTransient
	private long totalCount = 0;
	private String previous = null;
	private String next = null;
	private int count = 0;

	/**
	 * Parameter order is total, count, previous, next. An int argument fits either of the first
	 * two parameters, so swapping total and count still compiles.
	 */
	public PageInformation(long total, int count, String previous,
			String next) {
		super();
		this.totalCount = total;
		this.count = count;
		this.previous = previous;
		this.next = next;
	}

	public PageInformation() {
	}

	/**
	 * @return the totalCount
	 */
	public long getTotalCount() {
		return this.totalCount;
	}

	/**
	 * @param total the totalCount to set
	 */
	public void setTotalCount(long total) {
		this.totalCount = total;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return this.count;
	}

	/**
	 * @param count the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @return the previous
	 */
	public String getPrevious() {
		return this.previous;
	}

	/**
	 * @param previous the previous to set
	 */
	public void setPrevious(String previous) {
		this.previous = previous;
	}

	/**
	 * @return the next
	 */
	public String getNext() {
		return this.next;
	}

	/**
	 * @param next the next to set
	 */
	public void setNext(String next) {
		this.next = next;
	}

	@Override
	public String toString() {
		JSONObject jo = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectMapper om = new ObjectMapper();
		AnnotationIntrospector introspector = new JacksonAnnotationIntrospector();
		om.getDeserializationConfig().with(introspector);

		om.getSerializationConfig().with(introspector);
		om.getSerializationConfig().without(SerializationFeature.WRITE_NULL_MAP_VALUES);
		om.getSerializationConfig().with(SerializationFeature.INDENT_OUTPUT);

		try {
			om.writeValue(baos, this);
			String jsonStr = baos.toString("UTF-8");
			jo = JSONObject.parse(jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If serialization or parsing threw, jo is still null and an empty string is returned in
		// place of JSON.
		if (jo != null) {
			return jo.toString();
		} else {
			return "";
		}
	}

}
