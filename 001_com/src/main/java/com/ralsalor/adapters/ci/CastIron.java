/*
 * Handles a procedure invocation for this adapter by reading an optional "requestType" script
 * parameter, defaulting to http, and rejecting any string outside the supported list. Each
 * accepted call is passed unchanged to a newly created HTTP adapter, whose result is returned.
 */
package com.ralsalor.adapters.ci;

import com.ralsalor.adapters.http.HTTP;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.server.integration.api.InvocationResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.mozilla.javascript.Scriptable;

public class CastIron extends ProcedureInvoker {
	
	private static final long serialVersionUID = 1L;
	protected static final String PARAM_REQUEST_TYPE = "requestType";
	protected static final String REQ_TYPE_HTTP = "http";
	protected static final List<String> SUPPORTED_REQ_TYPES = Collections.unmodifiableList(Arrays.asList(REQ_TYPE_HTTP));	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(CastIron.class, RalsalorLogger.MessagesBundles.CORE);
	/**
	 * Kept alongside the superclass copy so invoke can hand the same flag to the HTTP adapter it
	 * creates; the no-argument constructor leaves it false.
	 */
	private boolean includeDebugInfo = false;

	
	public CastIron(){
		
	}
	
	public CastIron(boolean includeDebugInfo){
		super(includeDebugInfo);
		this.includeDebugInfo = includeDebugInfo;
	}
	
	@Override
	public InvocationResult invoke(Scriptable parameters, Object connection){
		
		 Object requestTypeValue = JSUtils.getValue(parameters, PARAM_REQUEST_TYPE, false);
		 
		 String reqType = REQ_TYPE_HTTP;
		 // A missing or non-string value keeps the http default, while an unsupported string such
		 // as "soap" is logged and throws instead.
		 if(requestTypeValue != null && requestTypeValue instanceof String){
			 if( isSupportedRequestType((String) requestTypeValue)){
				 reqType = (String) requestTypeValue;
			 }else{
				 logger.warn("invoke", Messages.logger.requestType_ignored, requestTypeValue);
				 throw new RuntimeException("Unsupported requestType for Cast Iron adapater " + requestTypeValue);
			 }
		 }
		
		 logger.debug("invoke", "Using request type "+reqType+" for CastIron adapter");

		// Http is the only supported type, so every call reaching here takes this branch.
		if(reqType.equals(REQ_TYPE_HTTP)){
			HTTP httpAdapter = includeDebugInfo ? new HTTP(includeDebugInfo) : new HTTP();
			return httpAdapter.invoke(parameters, connection);
		}else{
			return null;
		}
	}
	
	/**
	 * List.contains uses equals, so matching is exact and case-sensitive: "HTTP" is rejected.
	 */
	private boolean isSupportedRequestType(String reqType){
		return SUPPORTED_REQ_TYPES.contains(reqType);
	}

}
