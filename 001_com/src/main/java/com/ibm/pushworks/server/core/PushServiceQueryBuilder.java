/*
 * Collects the settings of one query through chained setters, each returning the builder itself,
 * and leaves it to a store-specific build() to wrap them in a PushServiceQuery. That query reads
 * the values back through the getter overloads, so anything set after build() still shows through.
 */
package com.ibm.pushworks.server.core;

import com.ibm.pushworks.server.result.filter.PredicateBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PushServiceQueryBuilder<F> {

	private Class<F> find = null;
	private List<String> fields = new ArrayList<String>();
	/**
	 * Accumulates across param and params calls; a repeated key keeps its last value.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	private String countField = null;
	/**
	 * Offset and size stay 0 unless set, and are handed to the query unchanged.
	 */
	private int offset = 0;
	private int size = 0;
	private PredicateBuilder filter;

	PushServiceQueryBuilder() {

	}

	PushServiceQueryBuilder<F> find(Class<F> find) {
		this.find = find;
		return this;
	}

	PushServiceQueryBuilder<F> fields(String... fields) {
		// Replaces rather than appends; Arrays.asList gives a fixed-size list backed by the
		// argument array, so callers of fields() cannot add or remove entries.
		this.fields = Arrays.asList(fields);
		return this;
	}

	PushServiceQueryBuilder<F> count(String countField) {
		this.countField = countField;
		return this;
	}

	public PushServiceQueryBuilder<F> param(String paramName, Object paramValue) {
		this.params.put(paramName, paramValue);
		return this;
	}

	PushServiceQueryBuilder<F> params(Map<String, Object> params) {
		// Merges into the existing entries; a null map makes putAll throw NullPointerException.
		this.params.putAll(params);
		return this;
	}

	PushServiceQueryBuilder<F> offset(int offset) {
		this.offset = offset;
		return this;
	}

	PushServiceQueryBuilder<F> size(int size) {
		this.size = size;
		return this;
	}

	<T> PushServiceQueryBuilder<F> filter(PredicateBuilder filter) {
		this.filter = filter;
		return this;
	}

	Class<F> find() {
		return find;
	}

	List<String> fields() {
		return fields;
	}

	Map<String, Object> params() {
		return params;
	}

	String count() {
		return countField;
	}

	int offset() {
		return offset;
	}

	int size() {
		return size;
	}

	public abstract PushServiceQuery<F> build();

	PredicateBuilder filter() {
		return filter;
	}

}
