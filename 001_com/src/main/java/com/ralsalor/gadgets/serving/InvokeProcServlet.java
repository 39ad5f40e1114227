/*
 * Handles a procedure-invocation request by reading the adapter, procedure and parameters from the
 * request and asking the data access service bean to invoke the procedure. Exceptions raised while
 * reading parameters or invoking are turned into an InvocationResult, so the client still gets a
 * JSON reply. The client config profile is piggybacked onto that JSON before it is written through
 * the response wrapper.
 */
package com.ralsalor.gadgets.serving;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.impl.WLCompressedRequestWrapper;
import com.ralsalor.core.auth.impl.WLResponseWrapper;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.auth.api.RalsaLorAuthenticationException;
import com.ralsalor.server.integration.api.DataAccessService;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.ProcedureQName;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class InvokeProcServlet extends HttpServlet {

	private static final long serialVersionUID = 4903167197672574703L;

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(InvokeProcServlet.class, RalsalorLogger.MessagesBundles.CORE);

	private static final String ADAPTER_NAME = "adapter";
	private static final String PROCEDURE_NAME = "procedure";
	private static final String PARAMETERS = "parameters";

	public static final String SERVLET_CONTEXT = "/invoke";
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String procedureName = null;

		InvocationResult invocationResult = null;
		try {
			// The encoding must be set before any parameter is read, or the container decodes
			// parameters with its default charset.
			req.setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Ignore
			logger.debug(e, "service", e.getMessage());
		}
		try {
			// Reassigning req means the parameter getters read through the wrapper, and the
			// wrapped request is what later reaches piggybackConfigProfile and setResponseJSON.
			req = new WLCompressedRequestWrapper(req);
			// The first missing value throws a RuntimeException that the generic catch turns into
			// an error result. Example: with no adapter parameter, procedureName stays null and
			// nothing is invoked.
			String adapterName = getAdapterName(req);
			String parameters = getParameters(req);
			procedureName = getProcedureName(req);

			ProcedureQName procedureQName = new ProcedureQName(adapterName, procedureName);
			invocationResult = getDataAccessService().invokeProcedure(procedureQName, parameters);
		}
		catch (RalsaLorAuthenticationException e) {
			// Authentication failures are logged only at debug level, unlike other failures, but
			// still become the result sent back.
			logger.debug(e, "service", e.getMessage());
			invocationResult = InvocationResult.createFromException(e);
		}
		catch (Exception e) {
			logger.error(e, "service", Messages.logger.invokeProcedureFailed);
			invocationResult = InvocationResult.createFromException(e);
		}

		// invocationResult is non-null here, because the try either assigns it or one of the
		// catches does.
		JSONObject json = invocationResult.toJSON();
		
		// attach the client config profile to the response, if any
		json = new ClientConfigProfileServlet().piggybackConfigProfile(req, json);
		
		// If piggybackConfigProfile returns null, nothing is written to the response.
		if (json != null) {
			try {
				resp.setCharacterEncoding("UTF-8");
				WLResponseWrapper.setResponseJSON(req, json);
			} catch (Exception e) {
				logger.error(e, "service", Messages.logger.writeResponseFailed);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to write the response: " + e);
			}
		}
	}

	private DataAccessService getDataAccessService() {
		return (DataAccessService) RssBrokerUtils.getBeanFactory().getBean("dataAccessService");
	}

	private String getProcedureName(HttpServletRequest req) {
		String procedureName = req.getParameter(PROCEDURE_NAME);
		if (StringUtils.isEmpty(procedureName)) {
			throw new RuntimeException("Procedure name must be specified");
		}
		return procedureName;
	}

	private String getAdapterName(HttpServletRequest req) {
		String adapterName = req.getParameter(ADAPTER_NAME);
		if (StringUtils.isEmpty(adapterName)) {
			throw new RuntimeException("Adapter name must be specified");
		}
		return adapterName;
	}

	private String getParameters(HttpServletRequest req) {
		String parameters = req.getParameter(PARAMETERS);
		if (StringUtils.isEmpty(parameters)) {
			throw new RuntimeException("Parameters must be supplied. In case there are none, supply 'parameters=[]'");
		}
		return parameters;
	}
}
