/*
 * Runs an adapter procedure from request parameters for the dev invoke endpoint and answers with
 * the HTML page built by InvokeProcedureDisplay. The procedure kind comes from the request path.
 * JavaScript procedures go through DataAccessService by adapter and procedure name. HTTP and SQL
 * kinds go through BackendTestService with parsed parameters, a connect-as flag and a timeout. Any
 * failure other than an authentication failure is turned into an InvocationResult, so it appears
 * in the page and does not become an error status.
 */
package com.ralsalor.server.dev;

import com.ibm.json.java.JSONArray;
import com.ralsalor.common.type.DynamicProcedureType;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.auth.api.RalsaLorAuthenticationException;
import com.ralsalor.server.integration.api.BackendTestService;
import com.ralsalor.server.integration.api.DataAccessService;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.ProcedureQName;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The handler for the <code>DevRequestHandler</code><br>
 * Handles requests with the Request ID equals to: server/dev/invoke
 */
public class InvokeProcedureHandler implements
DevRequestHandler {

	private static final String ADAPTER_NAME = "adapter";
	private static final String PROCEDURE_NAME = "procedure";
	private static final String PARAMETERS = "parameters";
	private static final String CONNECT_AS = "connectAs";
	private static final String PROCEDURE_TIMEOUT = "timeout";

	private enum ConnectAs {
		SERVER("server"), END_USER("endUser");

		private final String val;

		private ConnectAs(String val) { this.val = val; }

		public String getVal() { return val; }
	}

	private DataAccessService dataAccessService;
	private BackendTestService backendTestService;

	public InvokeProcedureHandler() {

		// One bean serves as both services; if it does not implement both interfaces the cast
		// fails here, during DevRootServlet.init.
		Object bean = RssBrokerUtils.getBeanFactory().getBean("dataAccessService");
		this.dataAccessService = (DataAccessService) bean;
		this.backendTestService = (BackendTestService) bean;
	}

	@Override
	public void handle(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			IOException {

		String procedureName = null;
		InvocationResult res = null;

		try {
			// The encoding must be set before the first getParameter call, so that non-ASCII
			// parameter values decode as UTF-8.
			request.setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		try {
			String adapterName = getAdapterName(request);

			String parameters = getParameters(request);

			DynamicProcedureType procedureType = DynamicProcedureType.fromRequestPath(request.getPathInfo());

			switch (procedureType) {
				case JAVASCRIPT:
					// The procedure name is required only in this branch; for the other kinds
					// procedureName stays null and the page heading omits it.
					procedureName = getProcedureName(request);
					ProcedureQName procedureQName = new ProcedureQName(adapterName, procedureName);
					res = dataAccessService.invokeProcedure(procedureQName, parameters);
					break;
				case HTTP:
				case SQL_STATEMENT:
				case SQL_STORED_PROCEDURE:
					// The parameters text is wrapped in brackets to form a JSON array: 1,"a"
					// becomes [1,"a"], and [] becomes [[]], a one-element array.
					res = backendTestService.testBackendProcedure(adapterName, procedureType, JSONArray.parse("[" + parameters + "]"), getConnectAsActiveUser(request), getProcedureTimeout(request));
					break;
				default:
					throw new ServletException("Invalid operation.");
			}

		} catch (RalsaLorAuthenticationException e) {// authentication failures are rethrown to the caller
			throw(e);
		} catch (Exception e) {
			// Also catches the RuntimeExceptions from the parameter getters and the
			// ServletException from the default branch, so bad input still yields a result page.
			res = InvocationResult.createFromException(e);
		}

		try {
			response.setContentType("text/html; charset=UTF-8");
			HttpUtil.stampWithCacheHeaders(response);

			String markup = InvokeProcedureDisplay.getMarkup(res, procedureName);
			response.getWriter().print(markup);
			response.flushBuffer();

		} catch (Exception e) {
			// Reached only when building or writing the page fails; the message goes out with
			// status 500.
			response.sendError(
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to write the response:" + e.getLocalizedMessage());
		}
	}

	private String getProcedureName(HttpServletRequest req) {
		String procedureName = req.getParameter(PROCEDURE_NAME);
		// Whitespace-only values count as missing, because nullOrEmpty trims before testing.
		if (nullOrEmpty(procedureName)) {
			throw new RuntimeException("Procedure name must be specified");
		}
		return procedureName;
	}

	private String getParameters(HttpServletRequest req) {
		String parameters = req.getParameter(PARAMETERS);
		if (nullOrEmpty(parameters)) {
			throw new RuntimeException("Parameters must be supplied. In case there are none, supply 'parameters=[]'");
		}
		return parameters;
	}

	private String getAdapterName(HttpServletRequest req) {
		String adapterName = req.getParameter(ADAPTER_NAME);
		if (nullOrEmpty(adapterName)) {
			throw new RuntimeException("Adapter name must be specified");
		}
		return adapterName;
	}

	private boolean nullOrEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private boolean getConnectAsActiveUser(HttpServletRequest req) {
		String connectAs = req.getParameter(CONNECT_AS);
		// A missing connectAs defaults to server; only the exact, case-sensitive values "server"
		// and "endUser" pass, and the result is true only for "endUser".
		if (nullOrEmpty(connectAs)) {
			connectAs = ConnectAs.SERVER.getVal();
		}
		if (!connectAs.equals(ConnectAs.SERVER.getVal()) && !connectAs.equals(ConnectAs.END_USER.getVal())) {
			throw new RuntimeException("parameter '"+CONNECT_AS+"' must be either '" + ConnectAs.SERVER.getVal() + "' or '" + ConnectAs.END_USER.getVal() + "'");
		}

		return connectAs.equals(ConnectAs.END_USER.getVal());
	}

	private int getProcedureTimeout(HttpServletRequest req) {
		String procedureTimeoutSeconds = req.getParameter(PROCEDURE_TIMEOUT);
		if (nullOrEmpty(procedureTimeoutSeconds)) {
			// A missing timeout defaults to 30. Zero passes, while "-5" fails the sign check and
			// "5s" fails parsing, both with the same message.
			procedureTimeoutSeconds = "30";
		}
		try {
			int time = Integer.parseInt(procedureTimeoutSeconds);
			if (time < 0) {
				throw new RuntimeException("parameter '"+PROCEDURE_TIMEOUT+"' must be a non-negative integer.");
			}
			return time;
		} catch (NumberFormatException e) {
			throw new RuntimeException("parameter '"+PROCEDURE_TIMEOUT+"' must be a non-negative integer.");
		}
	}

}
