/*
 * A servlet filter that gates each request: it holds requests back until application
 * initialization is complete, binds an authentication context to the thread, and asks that context
 * to authenticate the request. It then checks the matched protected resource, the device's
 * disabled status and logout before running the rest of the chain inside the authentication
 * service's accessResource call. A JSON response held by the response wrapper afterwards gets
 * identities added and is either gzipped or sent as is. Challenge JSON is kept in a local and
 * written in a finally block after the context is closed, and the thread context is cleared on
 * every exit path. Static helpers keep the initialization state as servlet context attributes,
 * reading and writing them only while synchronized on the context.
 */
package com.ralsalor.core.auth.impl;

import com.ibm.json.java.JSONObject;
import com.ibm.ws.runtime.metadata.ComponentMetaData;
import com.ibm.ws.runtime.metadata.ModuleMetaData;
import com.ibm.ws.security.config.SecurityConfigResource;
import com.ibm.ws.security.config.SecurityObjectLocator;
import com.ibm.ws.threadContext.ComponentMetaDataAccessorImpl;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.authorization.dao.ClientInstance;
import com.ralsalor.authorization.dao.IClientInstanceDAO;
import com.ralsalor.authorization.endpoint.OauthAuthorizationException;
import com.ralsalor.common.lang.Version;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.api.ProtectedAction;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.ext.Device;
import com.ralsalor.core.auth.ext.MobileClientData;
import com.ralsalor.core.util.HttpSessionUtil;
import com.ralsalor.core.util.MessageFormatter;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.bean.dao.IDeviceDAO;
import com.ralsalor.gadgets.serving.APIMethodHandlerMgr;
import com.ralsalor.gadgets.serving.handler.RemoteDisableHandler;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.integration.notification.PushRequestHandler;
import com.ralsalor.integration.services.api.PlatformUsageService;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.RalsaLorAuthenticationException;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.dev.DevRootServlet;
import com.ralsalor.server.util.ConfigurationUtils;
import com.ralsalor.server.util.JSONUtils;
import com.ralsalor.server.util.ProjectLocal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class AuthenticationFilter implements Filter {
	
	/*
	 * Requests are held back until the application has finished initializing.
	 * 
	 * The initialization state is kept as servlet context attributes and accessed through the static methods below:
	 * - setSyncRequired(true) marks initialization as in progress, setSyncRequired(false) marks it as complete and clears
	 *   any recorded exception.
	 * - setExceptionDuringSync records an exception raised during initialization.
	 * 
	 * On each request isWaitingForSynchronization is called. As long as isSynchronized returns false, the request is
	 * answered with 503, or fails with a ServletException if an exception was recorded during initialization.
	 * 
	 * */


	protected static final String SYNC_REQUIRED_KEY = "RalsalorServletInitializer.syncRequired";
	/**
	 * Both keys name servlet context attributes read and written only by the static helpers below;
	 * setSyncRequired(false) also resets this one to null.
	 */
	protected static final String EXCEPTION_DURING_SYNC_KEY = "RalsalorServletInitializer.exceptionDuringSync";

	/**
	 * Static because the static synchronization helpers log through it as well as the instance
	 * methods.
	 */
	private static RalsalorServerLogger logger = new RalsalorServerLogger(AuthenticationFilter.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Set in init and used to reach the servlet context from verifyServletInitialized and
	 * blockOldClients, so neither works before init has run.
	 */
	private FilterConfig filterConfig;

	/**
	 * Read with Boolean.valueOf, so only a value equal to "true" ignoring case turns compression
	 * on; a missing parameter counts as false.
	 */
	private static final String JSON_QUERY_COMPRESSION = "compressResponse"; // Will need to handle case sensitivity if changing this value.
	
	// The configuration property that dictates that threshold size in bytes
	// over which all responses will be compressed.
	private static final String COMPRESS_THRESHOLD_PROPERTY = "compress.response.threshold";
	
	private static final Object ATTRIBUTE_CLIENT_ID = "clientId";

	/**
	 * Added in doFilter only when the response has no header of this name yet, so a value set
	 * earlier in the chain is kept.
	 */
	private static String P3P_HEADER = "P3P";
	private static String P3P_VALUE = "policyref=\"/w3c/p3p.xml\", CP=\"CAO DSP COR CURa ADMa DEVa OUR IND PHY ONL UNI COM NAV INT DEM PRE\"";

	/**
	 * Only stores the config; no other state is prepared, so every per-request step is done in
	 * doFilter.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}

	public void destroy() {
	}

	/**
	 * Three nested try blocks set the cleanup order: the innermost turns exceptions into
	 * responses, the middle closes the authentication context, writes pending challenges and
	 * clears the thread context, and the outer pops the server security context. Every early
	 * return below still runs all three finally blocks.
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, final FilterChain chain) throws IOException, ServletException {

		/*
		 * This is where the integration between WLAM and WAS login modules is set up...
		 */
		
		String MN = "doFilter";

		
		// Set only when authentication needs client interaction and a challenge JSON exists; the
		// body is written in the finally block, after the authentication context has been closed.
		JSONObject challenges = null;
		
		// Check if multiple security domains is turned off.
		boolean disableMultipleSecurityDomains   = checkIfMultipleSecurityDomainsDisabled();
		// The pop at the end depends on this flag, so a context is popped only when this request
		// pushed one and the security context stack stays balanced.
		boolean pushContextSuccess = false;
		
		if( !disableMultipleSecurityDomains ) {
			logger.debug(MN, "Multiple Security Domains not disabled.");
			// Returns false on any error, for example when the server classes are not present, and
			// processing continues without a pushed context.
			pushContextSuccess = pushWebsphereSecurityContext();
		}
		else
		{
			logger.debug(MN, "Multiple Security Domains disabled.");
		}
		
		
		try {
			
			final HttpServletRequest request = (HttpServletRequest) servletRequest;
			final HttpServletResponse response = (HttpServletResponse) servletResponse;

			HttpSessionUtil.setLockOnSession(request);
			// A header already set by earlier code wins; otherwise the fixed policy value is added
			// to every response that passes through.
			if (!response.containsHeader(P3P_HEADER)) {
				response.setHeader(P3P_HEADER, P3P_VALUE);
			}
			// Stays null when verifyServletInitialized throws or the sync check ends the request,
			// so the finally block then skips closeAuthenticationContext.
			AuthenticationContext ctx = null;
			try {

				/* Step I: identify the user and/or the client */

				logger.entering(MN);

				// Throws ServletException when initialization failed; this happens outside the
				// inner try, so it is not turned into a 500 here and leaves doFilter after the
				// finally blocks.
				verifyServletInitialized();

				// When true, a 503 page or exception has already been dealt with, and the request
				// ends before any authentication context exists.
				if (isWaitingForSynchronization(request, response))
					return;

				// Skipped in session-independent mode because request.getSession() in
				// applySessionTimeout would create an HTTP session where none is wanted.
				if (!RalsalorConfiguration.getInstance().isSessionIndependent())
					applySessionTimeout(request);

				// Done before the development check so that development requests also run with a
				// context on the thread.
				ctx = associateAuthContextWithThread(request, response);
				// Development servlet requests skip authentication, the UTF-8 default and every
				// later check, and are allowed only in development mode.
				if (DevRootServlet.isDevRequest(request.getServletPath())) {
					if (!RalsalorConfiguration.getInstance().isDevelopementMode()) {
						throw new ServletException("Can not access development servlets in production mode");
					}
					chain.doFilter(new WLRequestWrapper(request), response);
					return;
				}
				
				// When no encoding specified, set by default UTF-8
				if(request.getCharacterEncoding() == null) {
					request.setCharacterEncoding("UTF-8");
				}
				

				/* Step II: call the WLAM to check authentication and authorization */

				try {
					
					// When an old client is blocked, the handler has already written the response,
					// so the chain must not run.
					if (blockOldClients(request, response))
						return;
					
					//Store any app analytics data
					storeAnySecurityAnalyticsData(request);
					
					logger.debug(MN, "Phase 1 - pass to the auth context. (" + request.getMethod() + ")" + request.getRequestURI());
					// The returned status decides the branch: FAILURE sends a 403,
					// CLIENT_INTERACTION_REQUIRED ends the request with or without a challenge,
					// and any other status goes on to resource checks.
					AuthenticationResult result = ctx.processRequest(request, response);

					if (result.getStatus() == AuthenticationStatus.FAILURE) {
						sendFailure(response, result);
						return;
					} else if (result.getStatus() == AuthenticationStatus.CLIENT_INTERACTION_REQUIRED) {
						// Without JSON the request ends with nothing more written here; with JSON,
						// getChallenges sets status and WWW-Authenticate now, and the body follows
						// in the finally block.
						if (result.getJson() == null) {
							return;
						} else {
							challenges = getChallenges(request, response, result);
							return;
						}
					}

					// A null resource means the path is unprotected; isLegalResourceRequest then
					// allows it, isDeviceDisabled returns false and handleLogout only logs.
					ProtectedResource resource = getProtectedResource(request);
					if (!isLegalResourceRequest(resource, request, response))
					    return;								
					// A disabled device gets a 403 with a localized message and the chain does not
					// run.
					boolean deviceIsDisabled = isDeviceDisabled(resource, request);
					if (deviceIsDisabled) {
						sendDecommissionedFailure(request, response);
						return;
					}
					// A suffix test, so "/auth/logout" matches, and so does any path info ending
					// in those six letters; the logout is handled here and the chain is never
					// invoked.
					String pathInfo = request.getPathInfo();
					if (pathInfo != null && pathInfo.endsWith("logout")) {
						handleLogout(request, ctx, resource);
						return;
					}

					/* Step III: pass the "ball" to the Java servlet logic */

					/* Step IV: process the resulting response object */

					logger.debug(MN, "Phase 2 - checking access to the resource " + resource);
					// Wrapping the chain in an action lets the authentication service run the
					// downstream servlet under its own access checks.
					ProtectedAction action = new ProtectedAction() {
						public Object execute() throws Exception {
							logger.debug(MN, "Phase 3 - proceed with the original request.");
							chain.doFilter(new WLRequestWrapper(request), response);
							return null;
						}
					};

					// TODO: decide whether here is the proper place to
					// call runSecurely. Potentially we should build some
					// alternative scenarios with runSecurely only on the JAX-RS
					// level.
					getAuthenticationService().accessResource(resource, action);

					// Evaluated after the resource has been served but before the response JSON is
					// sent, and acted on only after the response has been written.
					boolean shouldSaveInternalUserName = ctx.shouldSaveInternalUserName(resource);

					// A null value means the wrapper holds no JSON body for this request, so this
					// filter writes nothing further.
					JSONObject responseJson = WLResponseWrapper.getResponseJSON(request);

					if (responseJson != null) {
						ctx.addIdentitiesToResponse(request, responseJson, resource);
				        logger.debug(MN, "Request URL is " + request.getRequestURL());
						// Content-Encoding and content type must be set before the first byte
						// reaches the output stream, because headers cannot change once the
						// response is committed.
						if (shouldCompress(request, responseJson)) {
							logger.debug(MN, (new Date()).toString() + " :GZIP compression specified. ");
							byte[] compressedString = getCompressedOutput(responseJson);
							response.setHeader("Content-Encoding", "gzip");
							response.setContentType("application/json; charset=UTF-8");

							// Setting cache headers. (no-cache, must-revalidate)
							HttpUtil.stampWithCacheHeaders(response);

							response.getOutputStream().write(compressedString);
							logger.debug(MN, (new Date()).toString() + " :GZIP compression complete. ");
						} else {
							WLResponseWrapper.sendResponseJSON(request, response, responseJson);
						}
					}

					if (shouldSaveInternalUserName) {
						ctx.saveInternalUserName(resource);
					}

				} catch (RalsaLorAuthenticationException e) {
					// A null result means the exception carries no response to send, so the
					// request just ends.
					AuthenticationResult result = e.getResult();

					if (result == null) {
						return;
					}

					JSONObject resultJson = result.getJson();

					// Only CLIENT_INTERACTION_REQUIRED and FAILURE are expected here; the
					// IllegalStateException from the default case is thrown inside a catch block,
					// so the sibling catch(Exception) does not handle it and it leaves doFilter.
					switch (result.getStatus()) {
					case CLIENT_INTERACTION_REQUIRED:
						if (resultJson != null) {
							challenges = getChallenges(request, response, result);
						}
						break;
					case FAILURE:
						sendFailure(response, result);
						break;
					default:
						throw new IllegalStateException("RalsalorAuthenticationException thrown with result " + result
								+ ". It is not expected on this phase.");

					}
					logger.debug(MN, "WLAuthenticationException caught, return the response to the client. Exception:\n" + ExceptionUtils.getStackTrace(e));
					return;	

				} catch (Exception e) {
					// Any other exception from the authentication or chain steps becomes a 500
					// with a localized message; a wrapped authentication exception also logs a
					// configuration message first.
					Throwable cause = e.getCause();
					// A wrapped RalsaLorAuthenticationException gets an extra configuration
					// message logged before the generic 500.
					if (cause instanceof RalsaLorAuthenticationException)
						logger.error(MN, Messages.logger.was7_missing_web_setting);
					logger.error(e, MN, Messages.logger.unhandledException, e.getLocalizedMessage(), ExceptionUtils.getStackTrace(e));
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
							logger.getFormatter().format(Messages.logger.unhandledException_external, e.getLocalizedMessage()));
					return;
				} finally {
					logger.debug(MN, "request execution finished - cleanup the thread context");
				}

			} finally {
				// Order matters: the context is closed before the challenge body is written, and
				// the thread context is cleared last so later requests on this thread start
				// without it.
				if (ctx != null)
					ctx.closeAuthenticationContext();
				if (challenges != null)
					JSONUtils.sendJSONObject(response, challenges);
				AuthenticationContext.clearThreadContext();
				logger.exiting(MN);
			}
		} finally {
			
			// Pop the websphere security context if it was pushed before.
			if( pushContextSuccess ) {
				// Runs even when a ServletException or runtime exception escapes the inner blocks.
				popWebsphereSecurityContext();
			}
			
		}
		
	}

	/**
	 * Uses the locale from the request, so the decommissioned message follows the client's
	 * language preference.
	 */
	private String getDecommissionedMessage(Locale locale) {
		MessageFormatter messageFormatter = new MessageFormatter("userFacingMessages", "device.decommissioned");
		String result = messageFormatter.format(locale);
		return result;
	}

	/**
	 * Caches app and device details in the HTTP session, creating one if needed, so decoding and
	 * the database lookup happen only while a field is still missing. No failure here affects the
	 * request.
	 */
	private void storeAnySecurityAnalyticsData(HttpServletRequest request) {
		String MN = "storeAnySecurityAnalyticsData";
		
		//Read all the analytics data from the request if it is NOT already in the session.
		try {
			HttpSession s = HttpSessionUtil.getSession(request, true);
			if (s == null) {
				logger.debug(MN, "could not store analytics because session is null");
				return;
			}
			String appN = (String) s.getAttribute("ANALYTICS_APP_NAME");
			String appV = (String) s.getAttribute("ANALYTICS_APP_VERSION");
			String sessionid = (String) s.getAttribute("ANALYTICS_SESSION_ID");
			String env = (String) s.getAttribute("ANALYTICS_ENVIRONMENT");
			String deviceModel = (String) s.getAttribute("ANALYTICS_DEVICE_MODEL");
			String deviceOS = (String) s.getAttribute("ANALYTICS_OS_VERSION");
			// If any of the four app fields is null or empty, all four are decoded again and
			// overwritten together, keeping them consistent with one request.
			if ((appN == null || env == null || appV == null || sessionid == null || appN.length() == 0 || env.length() == 0 || appV.length() == 0 || sessionid.length() == 0)) {
				// At least one field is missing, get them all
				try {
					GadgetAPIRequestCoder.GadgetRequestInfo.BasicGadgetRequestDetails basicRequestDetails = GadgetAPIRequestCoder.decodeBasicGadgetRequestInfo(request);			
					s.setAttribute("ANALYTICS_APP_NAME", basicRequestDetails.getGadgetUniqueName());
					s.setAttribute("ANALYTICS_APP_VERSION", basicRequestDetails.getGadgetVersion());
					s.setAttribute("ANALYTICS_ENVIRONMENT", basicRequestDetails.getGadgetEnv().getId());
					s.setAttribute("ANALYTICS_SESSION_ID", basicRequestDetails.getSessionId());
				}
				catch (Throwable t) {
					logger.debug("doFilter", "Could not read the app name or environment. Silently failing as this is data is not entirely important for analytics: " + t.getMessage());
				}
			}
			
			// Device model and OS come from the stored client instance named by the client ID
			// header; without that header nothing is looked up and the fields stay empty.
			if ((deviceModel == null || deviceOS == null || deviceModel.length() == 0 || deviceOS.length() == 0)) {
				// look up the device details by client id
				String clientId = null;
				try {
					clientId = request.getHeader("X-WL-ClientID");
					if (clientId != null) {
						ClientInstance clientInstance = ((IClientInstanceDAO) RssBrokerUtils
								.getBeanFactory().getBean("clientInstanceDAO"))
								.getClientInstance(clientId);
						// A missing client instance throws here and is caught below, leaving the
						// session attributes unset so a later request tries again.
						s.setAttribute("ANALYTICS_DEVICE_MODEL", clientInstance.getDeviceModel());
						s.setAttribute("ANALYTICS_OS_VERSION", clientInstance.getDeviceOs());
					}
				}
				catch (Throwable t) {
					logger.debug("processRequest", "Could not get clientInstance using clientId " + clientId + " due to: " + t.getMessage());
				}
			}
			
		}
		catch (Throwable t) {
			logger.debug("processRequest", "Santiy check failed for retreiving analytics data. Reason: " + t.getMessage());	
		}
	}
	
	/**
	 * Serializes the JSON, encodes it as UTF-8 and gzips it into memory; the buffer's initial size
	 * is the character count, which only sets capacity and does not limit the output.
	 */
	private byte[] getCompressedOutput(JSONObject resultObj) {

		ByteArrayOutputStream baos = null;
		GZIPOutputStream gzipOutputStream = null;

		try {
			String resultStr = resultObj.serialize();
			logger.debug("getCompressedOutput", "Uncompressed output is " + resultStr.length() + " bytes long.");
			baos = new ByteArrayOutputStream(resultStr.length());
			gzipOutputStream = new GZIPOutputStream(baos);
			gzipOutputStream.write(resultStr.getBytes(Charset.forName("UTF-8")));
		} catch (IOException e) {
			logger.error(e, "getCompressedOutput", Messages.logger.compressionFailed);
		} finally {
			try {
				// The gzip stream must be closed before the buffer is read, because closing writes
				// the last deflate block and the gzip trailer into it.
				gzipOutputStream.close();
				baos.close();
			} catch (Exception e) {
			}
		}

		logger.debug("getCompressedOutput", "Compressed output is " + baos.toByteArray().length + " bytes long.");
		return baos.toByteArray();

	}

	/**
	 * Decides compression in a fixed order: for the invoke servlet path only the request flag
	 * counts; otherwise the handler path must be query, the environment must not be one of four
	 * native ones, and then an explicit flag wins. Failing that, platform version data must be
	 * present, Windows 8 clients must be at least 7.1.0, and the JSON must reach the configured
	 * threshold.
	 */
	private boolean shouldCompress(HttpServletRequest req, JSONObject resultObj) {

		/*
		 * The goal of this code is to determine if some condition is met for the gzip compression of outgoing traffic.
		 * 1. Is the JSON_QUERY_COMPRESSION request parameter set to true. 
		 * 2. Is the gadget environment anything but native?
		 */

		boolean compressResponse = Boolean.valueOf(req.getParameter(JSON_QUERY_COMPRESSION));

		// For the invoke path the answer is decided before any gadget request decoding, so
		// environment, version and size are never checked there.
		if ("/invoke".equals(req.getServletPath())) {
			return compressResponse;
		}

		// Decoded for every other path; the environment and handler path both come from this one
		// result.
		GadgetAPIRequestCoder.GadgetRequestInfo info = GadgetAPIRequestCoder.decodeGadgetRequestInfo(req);
		Environment thisEnv = info.getGadgetEnvironment();

		if (!info.getHandlerPath().equals("query")) {
			return false;
		}

		logger.debug("shouldCompress", "Considering compressions since handler path is " + info.getHandlerPath());

		// Compression is only supported for web environments.
		// We need to return false if the client is one of the native environments.
		if ((thisEnv.compareTo(Environment.JAVAMENATIVE) == 0) || (thisEnv.compareTo(Environment.BLACKBERRY) == 0)
				|| (thisEnv.compareTo(Environment.WINDOWSPHONE8NATIVE) == 0) || (thisEnv.compareTo(Environment.COMMON) == 0)) {
			return false;
		}

		if (compressResponse) {
			return true;
		}

		// Determine the platform version of the client
		String platformVer = null;
		// The details header takes precedence: its applicationDetails.platformVersion is used, and
		// a parse IOException leaves the version null without stopping the check.
		String appDetailsHeader = req.getHeader("x-wl-app-details");

		if (appDetailsHeader != null) {
			try {
				JSONObject json_appDetails = JSONObject.parse(appDetailsHeader);
				JSONObject json_appDetails2 = (JSONObject) json_appDetails.get("applicationDetails");
				platformVer = (String) json_appDetails2.get("platformVersion");
				logger.debug("shouldCompress", "Platform version is " + platformVer);
			} catch (IOException e) {
				logger.debug("shouldCompress", "Failed parsing application details header.");
			}
		} 
		else
		{
			// Without either header the request is treated as coming from an old client and never
			// compressed, even above the size threshold.
			platformVer = req.getHeader("x-wl-platform-version");
			if(platformVer == null) {
				// It has neither the platform version header nor the application details header,
				// so the client was created with Ralsalor 5.0.6 or older and should not be
				// compressed.
				logger.debug("shouldCompress", "Request coming from a 5.0.6 or older client. Do not compress.");
				return false;
			}
			logger.debug("shouldCompress", "Platform version is " + platformVer);
		}

		// Example: platform version "7.0.0" is smaller than "7.1.0", so the method returns false;
		// "7.1.0" passes and goes on to the size test. A Windows 8 client with a details header
		// but no readable version is also not compressed.
		if (thisEnv.isWindows8()) {
			if (platformVer == null) {
				return false;
			}

			Version ver = new Version(platformVer);
			Version capellaVersion = new Version("7.1.0");

			// Windows 8 clients older than 7.1.0 are not compressed.
			if (ver.isSmallerThan(capellaVersion)) {
				return false;
			}

		}

		// If the size of the JSON response is bigger than the compression
		// threshold then the response should be compressed.
		RalsalorConfiguration ralsalorConf = RalsalorConfiguration.getInstance();
		// The threshold is compared with the character length of the JSON text, not its UTF-8 byte
		// count; with a threshold of 1000, a 1500-character body is compressed and a 999-character
		// body is not.
		int threshold = ralsalorConf.getIntProperty(COMPRESS_THRESHOLD_PROPERTY);

		logger.debug("shouldCompress", "Threshold for compression is " + threshold);
		if (resultObj.toString().length() >= threshold) {
			return true;
		}

		return false;
	}

	/**
	 * A realm request parameter takes precedence over the resource's user realm. With no parameter
	 * and no resource, the logout is only logged; push logout runs only when a resource exists,
	 * while the context logout runs whenever a realm name is known.
	 */
	protected void handleLogout(HttpServletRequest request, AuthenticationContext ctx, ProtectedResource resource) {
		String realmName = request.getParameter("realm");
		if (realmName != null) {
			logger.debug("handleLogout", "Logout from realmName " + realmName);
			if (resource != null) {
				PushRequestHandler.doLogout(realmName, resource, request);
			}
			ctx.logout(realmName);
		} else {
			if (resource != null) {
				realmName = resource.getUserRealm().getName();
				PushRequestHandler.doLogout(realmName, resource, request);
				logger.debug("handleLogout", "Logout from realmName with resource " + realmName);
				ctx.logout(realmName);
			} else {
				logger.debug("handleLogout", "logout request ignored because no resource realm defined for the resource.");
			}
		}
	}

	/**
	 * Sends a 403 whose failure type marks a remotely disabled device, with the localized
	 * decommissioned message.
	 */
	protected void sendDecommissionedFailure(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String message = getDecommissionedMessage(request.getLocale());
		String type = "wl_remoteDisableRealm";
		sendForbidenFailure(response, type, message);
	}
	
	/**
	 * Builds a nested JSON body, for example
	 * {"WL-Authentication-Failure":{"wl_remoteDisableRealm":{"message":"..."}}}, and sends it with
	 * status 403 through sendFailure.
	 */
	protected void sendForbidenFailure(HttpServletResponse response, String type, String message) throws IOException {
		AuthenticationResult result = AuthenticationResult.createFrom(AuthenticationStatus.FAILURE);
		JSONObject failureHeader = new JSONObject();
		JSONObject failureType = new JSONObject();
		JSONObject failureMessage = new JSONObject();
		failureMessage.put("message", message);
		failureType.put(type, failureMessage);
		failureHeader.put("WL-Authentication-Failure", failureType);
		result.setJson(failureHeader);
		sendFailure(response, result);		
	}
	
	/**
	 * Stores the request and response for the authentication context first, then picks a context:
	 * one keyed by the session and client ID headers when a client ID header is present, otherwise
	 * one tied to the HTTP session. The client data plugin sees the request only after the context
	 * is on the thread.
	 */
	protected AuthenticationContext associateAuthContextWithThread(HttpServletRequest request, HttpServletResponse response) {

		String MN = "associateAuthContextWithThread";
		HttpSession session = HttpSessionUtil.getSession(request);

		AuthenticationContext ctx;

		AuthenticationContext.setCurrentRequest(request);
		AuthenticationContext.setCurrentResponse(response);

		if (isOauthEnabledClient(request)) {
			String sessionId = request.getHeader("X-WL-Session");
			String clientId = request.getHeader("X-WL-ClientID");
			if (logger.isTraceEnabled()) {
				logger.trace(MN, new StringBuilder("X-WL-Session:").append(sessionId).append(" ").append("X-WL-ClientID")
						.append(":").append(clientId).toString());
			}
			ctx = AuthenticationContext.getOrCreateAuthenticationContext(sessionId, clientId);
		} else {
			ctx = AuthenticationContext.getOrCreateAuthenticationContext(session);
		}
		if (logger.isTraceEnabled()) {
			logger.trace(MN, HttpSessionUtil.getRequestIdentifiers(request) + " associated to context:" + ctx);
		}
		// Must come before the plugin call and before processRequest in doFilter, which rely on
		// the context being on the thread; doFilter's finally block clears it again.
		AuthenticationContext.setThreadContext(ctx);

		ctx.getContextPlugin(ClientData.class).processRequest(request);

		return ctx;

	}

	/**
	 * request.getSession() creates a session if none exists; the configured timeout is in seconds,
	 * which matches setMaxInactiveInterval.
	 */
	private void applySessionTimeout(HttpServletRequest request) {
		String MN = "applySessionTimeout";
		HttpSession session = request.getSession();
		int sessionTimeout = ConfigurationUtils.getConfiguredTimeoutInSecs();
		logger.debug(MN, "Setting session timeout to " + sessionTimeout);
		session.setMaxInactiveInterval(sessionTimeout);
	}

	/**
	 * Only the presence of the header counts, so even an empty client ID selects the header-based
	 * context.
	 */
	private boolean isOauthEnabledClient(HttpServletRequest request) {
		return request.getHeader("X-WL-ClientID") != null;
	}

	/**
	 * Passes when the initialized attribute is absent or true; only an explicit false fails, with
	 * the message extended by the root cause stored in the project local when there is one.
	 */
	protected void verifyServletInitialized() throws ServletException {

		ServletContext servletContext = filterConfig.getServletContext();
		Object isInitializedAttribute = servletContext.getAttribute("com.ralsalor.server.bundle.project.initialized");
		if (isInitializedAttribute != null) {
			if (!((Boolean) isInitializedAttribute).booleanValue()) {
				ProjectLocal projectLocal = (ProjectLocal) servletContext
						.getAttribute("com.ralsalor.server.bundle.project.projectlocal");
				Throwable contextInitException = projectLocal.getContextInitException();
				logger.debug(contextInitException, "verifyServletInitialized", "Ralsalor JEE Project Servlet not fully initialized; Ralsalor filters can not run");

				String message = "Ralsalor Console initialization failed.";
				if (contextInitException != null)
					message += "Logged Exception: " + GeneralUtil.getRealCause(contextInitException);
				throw new ServletException(message);
			}
		}
	}

	/**
	 * Returns true when the device itself is disabled or the application is disabled for it in
	 * this environment. A decommissioned device only has its details logged; that alone does not
	 * make this return true. Without a resource or a context device the answer is false.
	 */
	protected boolean isDeviceDisabled(ProtectedResource resource, HttpServletRequest servletRequest) {
		boolean deviceIsDisabled = false;
		if (resource != null) {
			Device device = MobileClientData.getContextDevice(resource);
			if (device != null) {
				String deviceId = device.getId();

				PlatformUsageService platformUsageService = (PlatformUsageService) RssBrokerUtils.getBeanFactory().getBean(
						"platformUsageService");
				IDeviceDAO.DeviceStatusWrapper deviceStatus = platformUsageService.getDeviceStatus(deviceId);

				RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(servletRequest);

				deviceIsDisabled = deviceStatus.isDeviceDisabled();
				if (!deviceIsDisabled) {
					deviceIsDisabled = platformUsageService.isApplicationDisabledForDevice(deviceId, appEnv.getName());
				}

				if (deviceStatus.isDeviceDecommissioned()) {
					platformUsageService.logDeviceInfo(deviceId, device.getOs(), device.getModel(), appEnv.getName());
				}
			}
		}
		return deviceIsDisabled;
	}

	/**
	 * A decoding failure is ignored and leaves the environment null, which yields status 401 and
	 * the composite challenge header below.
	 */
	protected JSONObject getChallenges(HttpServletRequest request, HttpServletResponse response, AuthenticationResult result) throws IOException {

		Environment env = null;
		try {
			GadgetAPIRequestCoder.GadgetRequestInfo gadgetRequestInfo = GadgetAPIRequestCoder.decodeGadgetRequestInfo(request);
			env = gadgetRequestInfo.getGadgetEnvironment();
		} catch (Exception e) {
		}

		setChallengeResponseStatus(request, response, env);
		setChallengeResponseAuthenticateHeader(response, env);

		return result.getJson();
	}

	protected void setChallengeResponseAuthenticateHeader(HttpServletResponse response, Environment env) {
		// Only the JavaME native environment gets its own challenge scheme; all others, including
		// a null environment, get the composite challenge.
		response.setHeader("WWW-Authenticate", (env == Environment.JAVAMENATIVE) ? "JavaME_WA" : "WL-Composite-Challenge");
	}

	/**
	 * Clients that cannot handle 401 get 403 instead. For example, a mobile web app whose user
	 * agent contains "MSIE" gets 403, and the same app with any other user agent gets 401.
	 */
	protected void setChallengeResponseStatus(HttpServletRequest request, HttpServletResponse response, Environment env) {
		String userAgentHeader = request.getHeader("user-agent");
		boolean isWindowsPhone = userAgentHeader == null ? false : userAgentHeader.contains("MSIE");
		boolean isMobileWebOnWindowsPhone = env == Environment.MOBILEWEBAPP && isWindowsPhone;
		boolean isDesktopBrowserOnWindowsPhone = env == Environment.EMBEDDED && isWindowsPhone;

		boolean is401unsupported = env == Environment.BLACKBERRY || env == Environment.WINDOWSPHONE8 || isMobileWebOnWindowsPhone
				|| isDesktopBrowserOnWindowsPhone;
		int status = is401unsupported ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_UNAUTHORIZED;
		response.setStatus(status);
	}

	/**
	 * Always uses status 403, whatever the failure, and sends the result JSON as the body.
	 */
	protected void sendFailure(HttpServletResponse response, AuthenticationResult result) throws IOException {
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		JSONUtils.sendJSONObject(response, result.getJson());
	}

	/**
	 * The lookup path joins servlet path and path info, for example "/apps/services" plus "/api/x"
	 * gives "/apps/services/api/x"; the app version header may be null and is passed on as is.
	 */
	protected ProtectedResource getProtectedResource(HttpServletRequest request) {
		String path = request.getServletPath();
		String pathInfo = request.getPathInfo();
		if (pathInfo != null) {
			path += pathInfo;
		}
		String version = request.getHeader("x-wl-app-version");
		logger.debug("getProtectedResource", "Resource version is " + version);
		ProtectedResource resource = getAuthenticationService().findProtectedResourceByPath(path, version);
		String url = request == null ? "" : request.getRequestURL().toString();
		if (resource == null) {
			logger.debug("getProtectedResource", "Request to unprotected resource: " + url);
		} else {
			logger.debug("getProtectedResource", "Request to protected resource (" + resource.getResourceId() + "): " + url);
		}
		return resource;
	}

	/**
	 * Looked up from the bean factory on each call rather than kept in a field.
	 */
	protected AuthenticationServiceBean getAuthenticationService() {
		return ((AuthenticationServiceBean) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService"));
	}

	
	/**
	 * Splitting on "/" gives an empty first element, so "/api/app/iphone/authentication" yields
	 * five parts with "authentication" at index 4. Both branches write the response and return
	 * true, but only when the decoded URL carries an instance ID; otherwise the request goes on.
	 */
	protected boolean blockOldClients(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		boolean wasBlockedApp = false;
		String pathInfo = request.getPathInfo();

		if (pathInfo != null) {
			String pathInfoParts[] = pathInfo.split("/");
			if (pathInfoParts.length >= 5 && ("authentication".equals(pathInfoParts[3]) || "authentication".equals(pathInfoParts[4]))) {

				GadgetAPIRequestCoder.GadgetRequestInfo info = GadgetAPIRequestCoder.decodeGadgetRequestInfo(request);

				if (info.urlHasInstanceId()) {

					RemoteDisableHandler handler = (RemoteDisableHandler) APIMethodHandlerMgr.getHandler("appversionaccess",
							filterConfig.getServletContext());

					// If the the app is in the blocked list, we send
					// blockedapp. Else we send custom block message.
					if (GadgetUtils.isBlockedApp(info)) {
						handler.doGet(request, response, info);
						wasBlockedApp = true;
					} else {
						handler.sendCustomBlockMessage(request, response, info);
						wasBlockedApp = true;
					}
				}
			}
		}

		return wasBlockedApp;
	}

	/*
	 * Answers the request with 503 while the application is not yet synchronized, and fails if an exception was
	 * recorded during initialization.
	 */

	public static boolean isWaitingForSynchronization(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
			throws ServletException, IOException {
		String MN = "isWaitingForSynchronization";
		logger.entering(MN);
		// Tracks the result only for the exit log in the finally block.
		boolean returnValue = false;
		try {
			if (isSynchronized())
				return false;

			// A recorded initialization failure fails the request instead of asking the client to
			// retry with a 503.
			Exception ex = getExceptionDuringSync();

			if (ex != null) {
				logger.error(ex, MN, Messages.logger.servlet_init_failed);
				throw new ServletException(ex);
			}

			httpServletResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);

			httpServletResponse
			.getWriter()
			.println(
					"<html><body><p>Service unavailable since initialization is not yet complete.</p></body></html>");

			returnValue = true;
			return true;

		} finally {
			logger.exiting(MN + " returned " + returnValue);
		}
	}

	/**
	 * A missing servlet context is treated as synchronized so requests are not blocked forever. A
	 * missing attribute means not synchronized, so requests wait until setSyncRequired has run;
	 * otherwise the result is the negated flag, so setSyncRequired(false) yields true.
	 */
	public static boolean isSynchronized() {
		ServletContext context = ProjectLocal.getServletContextS();
		if (context == null) {
			// we should warn, since we're likely in unpredicted state
			logger.warn("isSynchronized", Messages.logger.null_context, getThreadDump());
			return true;
		}
		Boolean val = null;
		// Synchronizing on the context matches the setters, so a read never falls between the flag
		// update and the exception reset.
		synchronized (context) {
			val = (Boolean) context.getAttribute(SYNC_REQUIRED_KEY);
		}
		if (val == null)
			return false;
		else
			return !val;
	}

	/**
	 * Without a servlet context the exception is only warned about and not stored, so waiting
	 * requests keep getting 503 instead of failing.
	 */
	public static void setExceptionDuringSync(Exception ex) {
		ServletContext context = ProjectLocal.getServletContextS();
		if (context != null) {
			synchronized (context) {
				context.setAttribute(EXCEPTION_DURING_SYNC_KEY, ex);
			}
		} else {
			logger.warn("setExceptionDuringSync", Messages.logger.null_context, getThreadDump());
		}
	}

	public static Exception getExceptionDuringSync() {
		ServletContext context = ProjectLocal.getServletContextS();
		if (context == null) {
			logger.warn("getExceptionDuringSync", Messages.logger.null_context, getThreadDump());
			return null;
		}
		synchronized (context) {
			return (Exception) context.getAttribute(EXCEPTION_DURING_SYNC_KEY);
		}
	}

	/**
	 * Clearing the exception under the same lock as the flag means no reader sees a completed sync
	 * together with an old failure.
	 */
	public static void setSyncRequired(boolean required) {
		ServletContext context = ProjectLocal.getServletContextS();
		if (context == null) {
			logger.warn("setSyncRequired", Messages.logger.null_context, getThreadDump());
			return;
		} else {
			synchronized (context) {
				context.setAttribute(SYNC_REQUIRED_KEY, required);
				logger.info("setSyncRequired", Messages.logger.set_sync_required, required);
				if (!required)
					context.setAttribute(EXCEPTION_DURING_SYNC_KEY, null);
			}
		}
	}

	/**
	 * Gives the current thread's stack as one string so the null-context warnings show where the
	 * call came from.
	 */
	private static String getThreadDump() {
		return Arrays.toString(Thread.currentThread().getStackTrace());
	}
	
	/**
	 * Only a system property value equal to "true" ignoring case disables the feature; a missing
	 * value, any other text or an error while reading it, such as a SecurityException, leaves it
	 * enabled.
	 */
	private boolean checkIfMultipleSecurityDomainsDisabled() {
		
		try {
		String disableMSDString = System.getProperty("com.ralsalor.disableMultipleSecurityDomains");
		if( disableMSDString == null )
		{
			logger.debug("checkIfMultipleSecurityDomainsDisabled", "com.ralsalor.disableMultipleSecurityDomains variable null. Assuming false");
			disableMSDString = "false";
		}
		logger.debug("checkIfMultipleSecurityDomainsDisabled", "Value for disable MSD String: " + disableMSDString);
		return disableMSDString.equalsIgnoreCase("true");
		}
		catch(Throwable t) {
			logger.debug("checkIfMultipleSecurityDomainsDisabled", "com.ralsalor.disableMultipleSecurityDomains variable is not a boolean, assuming the feature remains on: " + t.getMessage());
		}
		return false;
	}
	
	
	/**
	 * Finds the current application's name from the thread's component metadata and pushes that
	 * application's security context; any Throwable, including missing server classes, gives false
	 * so doFilter does not pop later.
	 */
	private boolean pushWebsphereSecurityContext() {
		try {
			// Get the app name and push its security context on to the context stack
			logger.debug("pushWebsphereSecurityContext", "Triggering push websphere security context");
			ComponentMetaData wcmd = ComponentMetaDataAccessorImpl.getComponentMetaDataAccessor().getComponentMetaData();
			ModuleMetaData wmmd = wcmd.getModuleMetaData();
			String app_name = wmmd.getApplicationMetaData().getName();
			SecurityObjectLocator.pushAppContext(app_name);
			logger.debug("pushWebsphereSecurityContext", "Triggered push websphere security context for app name: " + app_name);
			return true;
		}
		catch(Throwable t) {
			logger.debug("pushWebsphereSecurityContext", "Could not push websphere security context (server may not on WAS): " + t.getMessage());
		}
		return false;
	}
	
	/**
	 * Pops the security context pushed by pushWebsphereSecurityContext.
	 */
	private void popWebsphereSecurityContext() {
		// Every failure is logged at debug level and swallowed, so popping never replaces the
		// outcome doFilter has already produced.
		try {
			logger.debug("popWebsphereSecurityContext", "Triggering pop context on WAS");
			SecurityConfigResource res = SecurityObjectLocator.popContext();
			if( res != null)
				logger.debug("popWebsphereSecurityContext", "Popped context " + res.getName() + " of type " + res.getType());
			else
				logger.debug("popWebsphereSecurityContext", "Triggering pop context on WAS failed. Returned null");
		}
		catch(Throwable t) {
			logger.debug("popWebsphereSecurityContext", "Could not pop context (server may not on WAS): " + t.getMessage());
		}
	}
	
	/*
	 * In session independent mode only supported clients may access protected resources
	 */
	private boolean isLegalResourceRequest(ProtectedResource resource, HttpServletRequest req, HttpServletResponse res) throws IOException {
	    // Unprotected resources, non session-independent mode and supported clients pass.
	    // Otherwise a 403 is sent, and an authorization exception from the client check yields a
	    // 403 for an unknown client instead.
	    try {
    		if (resource == null)
                return true;
    		if (!AuthorizationFilterUtils.isSessionIndependent()) {
    		    return true;
    		}
    		
    		if (AuthorizationFilterUtils.isSessionIndependentSupportedClient(req)) {
    			 return true;
    		}

			// Session independent mode and client is not supported.
			String message = "This client is not supported in session independent mode";
			String type = "wl_sessionIndependentSupport";
			sendForbidenFailure(res, type, message);
			return false;

	    } catch (OauthAuthorizationException oae){
	        // client not authorized anyway
	        String message = "Unknown client";
	        String type = "wl_unauthorized_client";
	        sendForbidenFailure(res, type, message); 
	        return false;
		}	
	}
}
