/*
 * Runs a named adapter procedure through the dataAccessService bean and turns the outcome into a
 * JAX-RS Response that carries the result JSON.
 */
package com.ralsalor.adapters.rest;

import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.rest.api.MFPServerOAuthException;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.auth.api.RalsaLorAuthenticationException;
import com.ralsalor.server.integration.api.DataAccessService;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.ProcedureQName;

import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;

public class JSAdapterInvoker{
	public static Response invokeAdapter(String adapterName, String procedureName, String params){
		DataAccessService localDataAccessService = (DataAccessService)RssBrokerUtils.getBeanFactory().getBean("dataAccessService");
		ProcedureQName localProcedureQName = new ProcedureQName(adapterName, procedureName);
		InvocationResult localInvocationResult = null;
		try{
			localInvocationResult = localDataAccessService.invokeProcedure(localProcedureQName, params);
		}catch(RalsaLorAuthenticationException localRalsaLorAuthenticationException){
			localInvocationResult = InvocationResult.createFromException(localRalsaLorAuthenticationException);
		}
		
		
		Response.ResponseBuilder localResponseBuilder = null;
		// The JSON body is built before the outcome is checked and serves as the entity of both
		// the success and the error response.
		GenericEntity<JSONObject> localGenericEntity = new GenericEntity<JSONObject>(localInvocationResult.toJSON(), JSONObject.class);
		if (localInvocationResult.isSuccess() == false){
			// An OAuth failure is rethrown to the caller. Any other failure, including a null
			// failure, becomes a 500 with the result JSON.
			if( localInvocationResult.getFailure() != null && localInvocationResult.getFailure() instanceof MFPServerOAuthException){
				throw (MFPServerOAuthException) localInvocationResult.getFailure();
			}else{
				localResponseBuilder = Response.serverError();
				localResponseBuilder.entity(localGenericEntity);
			}
		}else{
			localResponseBuilder = Response.ok(localGenericEntity);
		}
		return localResponseBuilder.build();
	}
}
