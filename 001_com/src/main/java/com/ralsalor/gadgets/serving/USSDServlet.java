package com.ralsalor.gadgets.serving;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.util.HttpSessionUtil;
import com.ralsalor.integration.events.EventRouter;
import com.ralsalor.integration.services.model.AnalyticsContext;
import com.ralsalor.server.integration.api.InvocationResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class USSDServlet extends HttpServlet {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(USSDServlet.class, RalsalorLogger.MessagesBundles.CORE);
	
	private static final String USSD_REQ_BODY = "__wlbody";
	private static final String USSD_REQ_PARMAS = "__wlparams";
	private static final String USSD_REQ_HAEDERS = "__wlheaders";
	private static final String USSD_REQ_PATH = "__wlpath";
	
	private static final String USSD_RESP_CONTENT = "content";
	private static final String USSD_RESP_ISLASTMSG = "isLastMsg";
	private static final String USSD_RESP_CONTENT_TYPE = "contentType";
	
	
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		logger.entering("service");
		handleUSSDEventRequest(req, resp);
		logger.exiting("service");
	}

	/**
	 * Handling USSD Event Request coming from any clients
	 * 
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	private void handleUSSDEventRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		boolean isCleanUp = false;
		
		try {
			//Convert the incoming request into JSON
			JSONObject eventInput = prepareEventHandlerInput(req);			
			logger.debug("handleUSSDEventRequest", "input to handleEvent is " + eventInput.toString() );
			
			// The event is handled synchronously, and its result becomes this HTTP response.
			InvocationResult invocationResult = EventRouter.getSessionInstance().handleEvent(eventInput, new AnalyticsContext(AnalyticsContext.Source.USSD));
			
			if(invocationResult != null){
				logger.debug("handleUSSDEventRequest", "result of handleEvent is " + invocationResult.toJSON().toString() );
			} else {
				logger.debug("handleUSSDEventRequest", "result of handleEvent is null");
			}
			
			// The returned flag alone decides whether the session ends once the response is sent.
			isCleanUp = sendUSSDResponse(resp, invocationResult);
		} catch (Exception e) {
			logger.debug(e, "handleUSSDEventRequest", e.getMessage());
			e.printStackTrace();
			isCleanUp = true;
			// An exception from input preparation or event handling answers with status 500 and
			// also ends the session.
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		finally
		{
			// The session is dropped after a last message, any error response or any exception, so
			// the next request from that client carries no state from this one.
			if(isCleanUp)
			{	// clean up the session data
				HttpSession currentSession = HttpSessionUtil.getSession(req);
				if(currentSession != null){
					logger.debug("handleUSSDEventRequest","Clearing the session");
					currentSession.invalidate();
				}
			}
		}
		
		return;
	}
	
	
	/**
	 * Form the input Json object and parse it to Generic Event Handler
	 * 
	 * @param req
	 * @throws ServletException
	 * @throws IOException
	 */
	protected JSONObject prepareEventHandlerInput(HttpServletRequest req) throws ServletException, IOException {
		
		JSONObject ussdReqObj = new JSONObject();
		
		//Getting the path after the context
		String path = req.getPathInfo();
		
		//Adding the path with __wlpath key in the request map
		if(path != null){
			ussdReqObj.put(USSD_REQ_PATH, path);
		}

		//Adding the request parameters with __wlparams in the request map, So USSD code can access request parameters
		JSONObject params = new JSONObject();
		Enumeration e = req.getParameterNames();
		while (e.hasMoreElements()){
			String key = (String)e.nextElement();
			String value = req.getParameter(key);			
			params.put(key, value);
			// Adding each parameter  as a direct value, So that USSD code can access request parameters directly
			ussdReqObj.put(key, value);
		}
		// "__wlparams", "__wlheaders" and "__wlbody" are written after their loops, so they win
		// over any parameter or header of the same name.
		ussdReqObj.put(USSD_REQ_PARMAS, params);
		
		//Adding the request header with __wlheaders in the request map, So USSD code can access request headers
		JSONObject headers = new JSONObject();
		e = req.getHeaderNames();
		while (e.hasMoreElements()){
			String key = (String)e.nextElement();
			// getHeader returns only the first value of a repeated header.
			String value = req.getHeader(key);
			headers.put(key, value);
			// Adding each header as a direct value, So that USSD code can access request headers directly
			ussdReqObj.put(key,value);
		}
		ussdReqObj.put(USSD_REQ_HAEDERS, headers);
		
		//Adding the request body i.e. any other content in the request map
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			InputStream inputStream = req.getInputStream();
			if (inputStream != null) {
				// No charset is given, so the body is decoded with the platform default charset.
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				char[] charBuffer = new char[128];
				int bytesRead = -1;
				// The body is read in 128-character chunks until read returns -1 at end of stream.
				// An empty body yields "".
				while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
					stringBuilder.append(charBuffer, 0, bytesRead);
				}
			} else {
				stringBuilder.append("");
			}
		} catch (IOException ex) {
			logger.error(ex, "prepareEventHandlerInput", Messages.logger.ussdUnableToReadBody);
			// The read failure is rethrown so the caller answers 500 and clears the session.
			throw ex;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ex) {
					// A failed close is only logged, because the body has already been read in
					// full.
					logger.debug(ex, "prepareEventHandlerInput", ex.getMessage());
					ex.printStackTrace();
				}
			}
		}
		
		ussdReqObj.put(USSD_REQ_BODY, stringBuilder.toString());
		
		return ussdReqObj;
	}
	

	/**
	 * Convert the response form Invocation Result to JSON object.
	 * Validates the content type as "String"
	 * Validates content as non empty "String"
	 * Validated the isLastMsg as Boolean, By default it is false.
	 * If there is any error, It send Internal Server "error" message in response
	 * 
	 * @param resp
	 * @param invocationResult
	 * @throws ServletException
	 * @throws IOException
	 */
	protected boolean sendUSSDResponse(HttpServletResponse resp, InvocationResult invocationResult) throws ServletException, IOException {
		boolean isError = false;
		boolean clearSession = false;
		String contentType = "text/plain;charset=UTF-8";
		String content = null;	

		// A null or unsuccessful result is an error and also ends the session.
		if(invocationResult != null && invocationResult.isSuccess()){
			
			JSONObject ussdResponseObj = invocationResult.toJSON();
			
			// A missing "content" key leaves content null, which the emptiness check below turns
			// into an error.
			if (ussdResponseObj.containsKey(USSD_RESP_CONTENT)){
				Object value = ussdResponseObj.get(USSD_RESP_CONTENT);
				if(value != null && (value instanceof String)){
					content = (String)value;
				}else {
					logger.error("sendUSSDResponse", Messages.logger.ussdWrongType, USSD_RESP_CONTENT, "String");
					isError = true;
					// A non-String content is fatal, while bad contentType or isLastMsg values
					// below only log a warning.
					clearSession = true;	
				}
			}
			
			if(!isError){
				
				if (ussdResponseObj.containsKey(USSD_RESP_CONTENT_TYPE)){
					Object value = ussdResponseObj.get(USSD_RESP_CONTENT_TYPE);
					if(value != null && (value instanceof String)){
						contentType = (String)value;
					}else {
						// The default "text/plain;charset=UTF-8" stays in effect.
						logger.warn("sendUSSDResponse", Messages.logger.ussdWarnWrongType, USSD_RESP_CONTENT_TYPE, "String", contentType);
					}
				}
			
				if (ussdResponseObj.containsKey(USSD_RESP_ISLASTMSG)){
					Object value = ussdResponseObj.get(USSD_RESP_ISLASTMSG);
					if(value != null && (value instanceof Boolean)){
						// true ends the session after this reply. An absent or non-Boolean value
						// keeps it open.
						clearSession = (Boolean)value;
					}else {
						logger.warn("sendUSSDResponse", Messages.logger.ussdWarnWrongType, USSD_RESP_ISLASTMSG, "Boolean", "false");
					}
				}
				
				
				// Blank content is an error even when isLastMsg is false, and it ends the session.
				if(isEmpty(content) || isEmpty(contentType)){
					clearSession = true;
					isError = true;
					logger.error("sendUSSDResponse", Messages.logger.ussdEmptyResponse);
				}
			}
        }else {
        	isError = true;
        	clearSession = true;
        	logger.error("sendUSSDResponse", Messages.logger.ussdNullResponse);
        }


		if(isError){
			logger.debug("sendUSSDResponse","Sending internal server error as response");
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}else {
			logger.debug("sendUSSDResponse","Sending the response with content "+ content +" and type" + contentType);
			resp.setContentType(contentType);
			resp.setContentLength(content.getBytes(resp.getCharacterEncoding()).length);
			PrintWriter pw = resp.getWriter();
			pw.print(content);
		}
		
		return clearSession;
	}
	
	/**
	 * Checks for empty/null in given string
	 * 
	 * @param input
	 * @return
	 */
	private boolean isEmpty(String input) {
		// A null or whitespace-only string counts as empty.
		if (input != null && input.trim().length() > 0) {
			return false;
		} else {
			return true;
		}
	}
}
