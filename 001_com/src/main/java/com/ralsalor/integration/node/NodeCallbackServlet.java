/*
 * Runs a WLInterface operation named in the "operation" header and reports the outcome in response
 * headers. doPost validates the name, reads an optional numeric request-id header, parses the body
 * as a JSON object and stores the id in it under "requestId". callOperation then invokes the
 * method by reflection, clears the per-thread contexts and serializes the result as the body. Bad
 * input gives 400 and any thrown error gives 500, both with is-successful false and an err-message
 * header.
 */
package com.ralsalor.integration.node;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.integration.services.impl.DataAccessServiceImpl;
import com.ralsalor.integration.services.model.AnalyticsContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NodeCallbackServlet extends HttpServlet {
	
	/**
	 * One implementation instance per servlet instance, shared by every request that servlet
	 * serves.
	 */
	private WLInterface wlInterface = new WLInterfaceImpl();
	
	
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {

		try{
			
			request.setCharacterEncoding("UTF-8");
			response.setCharacterEncoding("UTF-8");

			String operation = request.getHeader("operation");
			if(!validateOperation(operation, response)) return;
			Long requestId = extractRequestId(request);
			// The body is parsed before the request's context is set, since only callOperation clears it.
			JSONObject param = JSONObject.parse(request.getInputStream());
			if (requestId != null) {
				DataAccessServiceImpl.setCurrentContextFromRequestId(requestId);
			}
			
			param.put("requestId", requestId);
			callOperation(requestId, operation, param, response);
		}
		catch(Throwable e){

			response.addHeader("is-successful", "false"); //$NON-NLS-1$
			String errMessage = e.getMessage();
			// An exception with no message, such as a typical NullPointerException, gets a text
			// built from its class name instead.
			if(errMessage == null) errMessage = e.getClass().getName() + " occured while invoking the procedure"; //$NON-NLS-1$
			response.addHeader("err-message", errMessage); //$NON-NLS-1$
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}
	
	private Long extractRequestId(HttpServletRequest request) {
		String requestId = request.getHeader("request-id");
		try{
			// A missing header makes parseLong throw, as does text like "abc", and both give null;
			// "42" gives 42.
			return Long.parseLong(requestId);
		}
		catch(Exception e){
			return null;
		}
	}

	private void callOperation(Long requestId, String operation, JSONObject param, HttpServletResponse response) throws Throwable {

		JSONArtifact result;
		try{
			// Only a method with the header's name that takes one JSONObject is found, which
			// validateOperation has already checked.
			Method method = WLInterface.class.getMethod(operation, JSONObject.class);
			result = (JSONArtifact) method.invoke(wlInterface, param);
		}
		catch (InvocationTargetException e) {
			// Unwrapping hands the operation's own exception and message to doPost's catch, not
			// the reflection wrapper.
			throw e.getTargetException();
		}
		finally {
			// Runs whether or not the operation threw, so the thread carries no authentication,
			// analytics or data-access context into later requests.
			AuthenticationContext.clearThreadContext();
			AnalyticsContext.clearThreadContext();
			DataAccessServiceImpl.clearCurrentContext();
		}
		
		// Operations that return null, such as the session-state and notification ones, answer
		// with an empty JSON object.
		if(result == null){
			result = new JSONObject();
		}

		response.addHeader("is-successful", "true"); //$NON-NLS-1$
		response.setStatus(HttpServletResponse.SC_OK);
		result.serialize(response.getOutputStream());

	}
	
	private boolean validateOperation(String operation, HttpServletResponse response) {
		if(operation == null){
			response.addHeader("is-successful", "false"); //$NON-NLS-1$
			response.addHeader("err-message", "operation header is missing"); //$NON-NLS-1$
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return false;
		}
		else{
			try{
				WLInterface.class.getMethod(operation, JSONObject.class);
				return true;
			}
			catch(Exception e){
				response.addHeader("is-successful", "false"); //$NON-NLS-1$
				response.addHeader("err-message", "Invalid operation " + operation); //$NON-NLS-1$
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return false;
			}
		}
		
	}


}
