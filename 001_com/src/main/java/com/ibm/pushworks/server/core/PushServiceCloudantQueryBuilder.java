/*
 * Builds Cloudant queries: build() hands this builder, with its stored Gson instance, to a new
 * PushServiceCloudantQuery.
 */
package com.ibm.pushworks.server.core;

import com.google.gson.Gson;

public class PushServiceCloudantQueryBuilder<F> extends
		PushServiceQueryBuilder<F> {
	private Gson gson = null;

	PushServiceCloudantQueryBuilder(Gson gson) {
		this.gson = gson;
	}	
	
	@Override
	public PushServiceQuery<F> build() { 
		return new PushServiceCloudantQuery<F>(this, gson); 
	}
}
