/*
 * Turns a procedure's invocation result into a JSON feed and tags it with a responseID taken from
 * a process-wide counter.
 */
package com.ralsalor.gadgets.serving.handler.query;

import com.ibm.json.java.JSONObject;
import com.ralsalor.integration.model.Procedure;
import com.ralsalor.server.integration.api.InvocationResult;

public class JSONFeedGenerator {

    private static final String JSON_RESPONSE_ID = "responseID";
    private static long lastGUID = 0; 

    public JSONObject generateFeed(Procedure procedure, InvocationResult invocationResult) {
	    try {
		    	JSONObject  feed = invocationResult.toJSON();	    
	    	feed.put(JSON_RESPONSE_ID, generateGUID());	    
	    	return feed; 
	    } catch (Exception e) {
	    	throw new RuntimeException ("Error in generation of JSON feed", e);
	    }
    }

    /**
     * Synchronized so that concurrent feeds get distinct ids; the counter lives only in memory, so
     * ids start again at 1 whenever the class is loaded anew.
     */
    private static synchronized  String generateGUID() {
		return Long.toString(++lastGUID);
	}
}
