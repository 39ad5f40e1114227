package com.ralsalor.gadgets.serving;

import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.type.LoginDisplayType;
import com.ralsalor.core.Messages;
import com.ralsalor.core.exceptions.InstrumentedException;
import com.ralsalor.core.logging.Timer;
import com.ralsalor.core.logging.RalsalorErrors;
import com.ralsalor.core.util.HttpSessionUtil;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.OldAPIRequestException;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.serving.handler.APIMethodHandler;
import com.ralsalor.gadgets.serving.handler.APIMethodHandlerException;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.gadgets.utils.GadgetsMessages;
import com.ralsalor.integration.model.SessionDeviceContext;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthenticationException;
import com.ralsalor.server.util.ProjectLocal;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class GadgetAPIServlet extends HttpServlet {

	private static RalsalorServerLogger logger;
	
	public static final String JSON_FIELD_ERROR_MSG = "errorMsg";
	public static final String JSON_FIELD_ERROR_CODE = "errorCode";

	public static final String ATT_SHOW_LOGIN_LINK = "isShowLoginLink";
	public static final String ATT_LOGIN_MSG = "loginMsg";
	public static final String ATT_URL = "url";
	
	// Request parameters carrying device context updates from the client.
	private static final String DEVICE_CTX = "__wl_deviceCtx";
	private static final String DEVICE_CTX_DELTA = "__wl_deviceCtxDelta";
	private static final String DEVICE_CTX_VERSION = "__wl_deviceCtxVersion";
	private static final String DEVICE_CTX_FORCE = "__wl_deviceCtxForce";
	private static final String DEVICE_CTX_SESSION = "__wl_deviceCtxSession";

	// quick profiling button
	private static boolean debug = System.getProperty("ibm.ralsalor.debugHTTPServletRequest") != null;

	private ServletContext context;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		context = config.getServletContext();
		/*
		 * Setting up Project Local (WL Server repository)
		 */
		boolean projectLocalIsSetByMe = ProjectLocal.servletInit(context);
		
		APIMethodHandlerMgr handler = new APIMethodHandlerMgr();
		handler.init(config);
		
		logger = new RalsalorServerLogger(GadgetAPIServlet.class, RalsalorLogger.MessagesBundles.CORE);
		
		context.setAttribute("API_METHOD_HANDLER_MGR", handler);
		if (projectLocalIsSetByMe) {
			ProjectLocal.unset();
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		logger.entering("service");
		try {
			long startTime = 0;
			if (debug) {
				startTime = System.currentTimeMillis();
			}

			super.service(req, resp);

			if (debug) {
				long stopTime = System.currentTimeMillis();
				System.err.println("GadgetAPIServlet: Time for service: " + (stopTime - startTime) + "ms");
			}
		}
		finally {
			logger.exiting("service");
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGetOrPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGetOrPost(req, resp);
	}

	private void doGetOrPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		logger.entering("doGetOrPost");
		Timer timer = Timer.getTimer();
		GadgetAPIRequestCoder.GadgetRequestInfo reqInfo = null;
		String username = "UNKNOWN";
		String handlerPath = null;
		try {

			handleDeviceContextUpdate(req);

			reqInfo = GadgetAPIRequestCoder.decodeGadgetRequestInfo(req);
			
			handlerPath = reqInfo.getHandlerPath();

			//check that the api request is made on behalf of an identified user
			UserIdentity userIdentityForAPI = Services.getAuthService().getUserRealmIdentity();
			if (userIdentityForAPI == null) {
				//check if request is from an application
				GadgetUtils.getApplicationEnvironmentFrom(req);
				
				logger.warn("doGetOrPost", Messages.logger.userIdentityForAPIISNull);
				throw new GadgetRuntimeException(logger.getFormatter().format(Messages.logger.userIdentityForAPIISNull));
			}

			username = userIdentityForAPI.name;

			APIMethodHandler handler = APIMethodHandlerMgr.getHandler(handlerPath, context);
			if (req.getMethod().equals("GET")) {
				handler.doGet(req, resp, reqInfo);
			}
			else {
				handler.doPost(req, resp, reqInfo);
			}

			logger.debug("doGetOrPost", "Gadgets servlet served " + username + " for path " + req.getPathInfo() + " with handler " + handlerPath + " in " + timer + ".");
		}
		catch (RalsaLorAuthenticationException e) {
			throw e;
		}
		catch (OldAPIRequestException e) {
			logger.debug(e, "doGetOrPost", e.getMessage());
			resp.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
			resp.setHeader("Location", constructNewUrlFrom(req, e.getGadgetId(), e.getGadgetEnv()));
		}
		catch (Exception e) {

			if (isAjaxRequest(req)) {
				handleAjaxRequestException(req, resp, e);
			}
			else {
				handleBrowserRequestException(req, resp, reqInfo, e);
			}
			logger.debug(e, "doGetOrPost", "Gadgets servlet FAILED to serve " + username + " for path " + req.getPathInfo() + " in " + timer + ". Exception: " + e.getMessage());
		}
		logger.exiting("doGetOrPost");
	}

	/**
	 * Device context is received as a JSON string in the parameter
	 * DEVICE_CTX, or as a versioned delta in DEVICE_CTX_DELTA.
	 * 
	 * @param req
	 *            The servlet request.
	 */
	private void handleDeviceContextUpdate(HttpServletRequest req) {
		// In case there's a request to update the deviceContext, then do so
		// in the session.
		String deviceCtx = req.getParameter(DEVICE_CTX);
		String deviceCtxDeltaJSON = req.getParameter(DEVICE_CTX_DELTA);
		String deviceCtxVersion = req.getParameter(DEVICE_CTX_VERSION);
		String deviceCtxForce = req.getParameter(DEVICE_CTX_FORCE);
		String deviceCtxSession = req.getParameter(DEVICE_CTX_SESSION);

		if (deviceCtx != null) {
			// A full device context was sent, so update the SessionDeviceContext
			// based on the device info.
			try {
				SessionDeviceContext.getInstance().updateDeviceContext(deviceCtx);
			} catch (Exception e) {
				logger.error(e, "handleDeviceContextUpdate", Messages.logger.updateDeviceContextFailed, deviceCtx, "-", "MobileFirst");
			}

			return;
		}
		
		if (deviceCtxVersion == null)
			return;

		try {
			long version = Long.parseLong(deviceCtxVersion);
			boolean force = Boolean.parseBoolean(deviceCtxForce);

			SessionDeviceContext.getInstance().updateDeviceContext(deviceCtxDeltaJSON, version, force, deviceCtxSession);
		}
		catch (NumberFormatException e) {
			logger.error(e, "handleDeviceContextUpdate", Messages.logger.badVersionNumberReceived, deviceCtxVersion);
		} catch (Exception e) {
			logger.error(e, "handleDeviceContextUpdate", Messages.logger.updateDeviceContextFailed, deviceCtxDeltaJSON, deviceCtxVersion, "MobileFirst");
		}
	}
	
	/**
	 * check if the request is ajax request
	 * @param req
	 * @return true if the request was made via ajax
	 */
	public static boolean isAjaxRequest(HttpServletRequest req) {
		boolean isAjax = (req.getHeader("x-requested-with") != null && req.getHeader("x-requested-with").equals("XMLHttpRequest"));
		// fall back to the isAjaxRequest request parameter when the header is missing
		if (!isAjax) {
			isAjax = ((req.getParameter("isAjaxRequest") != null) 
					&& (req.getParameter("isAjaxRequest").equals("true")));
		}
		
		return isAjax;
	}

	/**
	 * handle exception that was thrown from making ajax request 
	 * @param req
	 * @param resp
	 * @param e
	 */
	private void handleAjaxRequestException(HttpServletRequest req, HttpServletResponse resp, Exception e) {
		try {
			JSONObject jsonResponse = createAjaxRequestExceptionJSON(req, e, logger);			
			
			resp.setContentType("application/json; charset=UTF-8");
			
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.getWriter().write(jsonResponse.toString());
		}
		catch (Exception ex) { //wrap in try-catch since this method can be invoked from the catch block of doPost
			logger.error("handleAjaxRequestException", Messages.logger.handleAjaxException);
			logger.debug(ex, "handleAjaxRequestException", ex.getLocalizedMessage());
		}
	}

	/**
	 * create JSON object
	 * @param req
	 * @param e
	 * @param logger
	 * @return the JSON object holding the error code and error message
	 */
	public static JSONObject createAjaxRequestExceptionJSON(HttpServletRequest req, Exception e, RalsalorServerLogger logger) {
		logger.error("createAjaxRequestExceptionJSON", Messages.logger.ajsxRequestException, e.getMessage());
		logger.debug(e, "createAjaxRequestExceptionJSON", e.getLocalizedMessage());
		String errorMessage = e.getMessage();

		ErrorCode errorCode;
		if (e instanceof UserInstanceAccessViolationException) {
			errorCode = ErrorCode.USER_INSTANCE_ACCESS_VIOLATION;
			HttpSession session = HttpSessionUtil.getSession(req);
			if (session != null) {
				session.invalidate();
			}
		}
		else if (e instanceof APIMethodHandlerException) {
			//our exception, contains errorCode and an error message.
			//	Create the responses accordingly.
			errorCode = ((APIMethodHandlerException)e).getErrorCode();
		}
		else {
			errorCode = ErrorCode.UNEXPECTED_ERROR;
			String errorDescription = logger.getFormatter().format(Messages.logger.internalErrorGadgetRequest) + e.getLocalizedMessage();
			logger.errorToErrorHandler("createAjaxRequestExceptionJSON", RalsalorErrors.INTERNAL_ERROR.createErrorMessage(errorDescription));
		}

		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put(JSON_FIELD_ERROR_CODE, errorCode.toString());
		jsonResponse.put(JSON_FIELD_ERROR_MSG, errorMessage);
		return jsonResponse;
	}

	/**
	 * handle exception that was thrown from making an html request, page will be displayed with an error message
	 * page should never get stuck and no message retuned as a result of this call
	 * @param req - http servlet request
	 * @param resp -http servlet response
	 * @param reqInfo
	 * @param e - the exception that was thrown
	 */
	private void handleBrowserRequestException(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo reqInfo, Exception e) {
		try {
			String msg = e.getMessage();
			//get the exception message by the locale of the current logged in user. (if no user logged in, use default locale of server
			if (e instanceof InstrumentedException) {
	            msg = ((InstrumentedException) e).getExternalMessage(RssBrokerUtils.getAudit().getLocale());
	        }
						
			if (e instanceof UserInstanceAccessViolationException) {
				RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(reqInfo);
				LoginDisplayType welcomeType = appEnv.getLoginDisplayType();
				if (welcomeType == LoginDisplayType.EMBEDDED) {
					req.setAttribute(ATT_SHOW_LOGIN_LINK, "true");
				}
				
				String loginMSG = GadgetsMessages.USER_INSTANCE_ACCESS_VIOLATION_LOGIN_MSG.format(RssBrokerUtils.getAudit().getLocale());
				req.setAttribute(ATT_LOGIN_MSG, loginMSG);
				
				String url = req.getRequestURL().toString();
				req.setAttribute(ATT_URL, url);
				
				HttpSession session = HttpSessionUtil.getSession(req);
				if (session != null) {
					session.invalidate();
				}
			}
			else {
				// Stop that situation with the Connection reset error.
				if( e instanceof IOException) {
					logger.debug("handleBrowserRequestException", "Http connection failure. " + e.getMessage());
					return;
				}
				
				String errorDescription = logger.getFormatter().format(Messages.logger.errorBrowserRequest) + msg;
				
				logger.errorToErrorHandler("handleBrowserRequestException", RalsalorErrors.INTERNAL_ERROR.createErrorMessage(errorDescription));
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorDescription);
			}
			
			logger.error(e, "handleBrowserRequestException", Messages.logger.browserRequestException);
		}
		catch (Exception ex) {
			logger.debug(ex, "handleBrowserRequestException", ex.getMessage());
			logger.warn(e, "handleBrowserRequestException", Messages.logger.handleBrowserFailed, e.getLocalizedMessage());
		}
	}

	private static String constructNewUrlFrom(HttpServletRequest req, String gadgetId, Environment gadgetEnv) {
		StringBuilder sb = new StringBuilder();

		sb.append("/apps/services/");
		sb.append(MessageFormat.format("www/{0}/{1}", gadgetId, gadgetEnv.getId()));
		sb.append(MessageFormat.format("/{0}/{1}.html", "default", gadgetId));
		if (req.getQueryString() != null) {
			sb.append(MessageFormat.format("?{0}", req.getQueryString()));
		}

		return sb.toString();
	}
}
