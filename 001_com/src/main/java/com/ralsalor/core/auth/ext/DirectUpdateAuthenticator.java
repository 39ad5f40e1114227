/*
 * Decides whether a mobile client must fetch a direct update before it may reach a protected
 * resource. It compares the app details the client sends in the x-wl-app-details header with the
 * deployed application environment. processRequest checks native and platform versions first, then
 * the skin loader checksum, then the skin checksum. The first mismatch returns
 * CLIENT_INTERACTION_REQUIRED with a JSON payload describing the update. The mode option read in
 * init decides whether processRequestAlreadyAuthenticated repeats these checks on later requests.
 * Protected hooks wrap resource and file access so subclasses can replace them.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.resources.ApplicationDirectUpdateResource;
import com.ralsalor.applications.resources.WebResource;
import com.ralsalor.common.lang.Version;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.Messages;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.serving.DirectUpdateServlet;
import com.ralsalor.gadgets.serving.handler.GetApplicationUpdatesHandler;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@DeviceSSO(supported = false)
public class DirectUpdateAuthenticator extends RalsalorProtocolAuthenticator {

	private static final long								serialVersionUID						= 774524409697329606L;
	private final static RalsalorServerLogger				logger									= new RalsalorServerLogger(DirectUpdateAuthenticator.class, RalsalorLogger.MessagesBundles.CORE);
	private final static String								PARAM_MODE								= "mode";
	public final static String								PARAM_SKIN_CHECKSUM						= "skinChecksum";
	public final static String								PARAM_SKIN_NAME							= "skinName";
	private final static String								PARAM_NATIVE_VERSION					= "nativeVersion";
	private final static String								PARAM_INTEGRITY_FAILURE					= "integrityFailure";
	private final static String								PARAM_SKIN_LOADER_CHECKSUM				= "skinLoaderChecksum";
	private final static String								PARAM_SKIN_LOADER_CONTENT				= "skinLoaderJs";
	private final static String								PARAM_UPDATE_PACKED_SIZE				= "packedSize";
	private final static String								PARAM_UPDATE_UNPACKED_SIZE				= "unpackedSize";
	private final static String								PARAM_DIRECT_UPDATE_LINK				= "directUpdateLink";
	private final static String								DELTA_ENABLED_PROPERTY_NAME				= "wl.differential.update.enabled";

	private Mode											mode;

	private enum Mode {
		PER_SESSION("perSession"), PER_REQUEST("perRequest"), DISABLED("disabled");

		private String	modeStr;

		Mode(String modeStr) {
			this.modeStr = modeStr;
		}

		/**
		 * @param modeStr
		 *            - case insensitive mode string (e.g. "perSession")
		 * @return mode representing the passed string, or null if such mode
		 *         isn't found
		 */
		public static Mode fromString(String modeStr) {
			if (modeStr != null) {
				for (Mode mode : Mode.values()) {
					if (modeStr.equalsIgnoreCase(mode.modeStr)) {
						return mode;
					}
				}
			}

			return null;
		}
	}

	@Override
	public void init(Map<String, String> options) throws MissingConfigurationOptionException {
		super.init(options);

		// getOption removes the option from the map and trims it. An absent or unknown value
		// leaves mode null, and null is handled exactly like PER_SESSION: checks run on first
		// authentication and at the end of login on demand, but not on every request.
		mode = Mode.fromString(getOption(PARAM_MODE, options));
	}

	@Override
	public AuthenticationResult processRequest(HttpServletRequest request,
			HttpServletResponse response,
			boolean isAccessToProtectedResource)
			throws IOException, ServletException {
		// Requests for unprotected resources are left to other authenticators rather than being
		// accepted here.
		if (!isAccessToProtectedResource) {
			return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
		}
		if (Mode.DISABLED.equals(mode)) {
			return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
		}
		logger.debug("DirectUpdateAuthenticator.processRequest", "Processing request from ip '" + request.getRemoteAddr() + "'");

		// Do the Direct Update checks
		AuthenticationStatus status = AuthenticationStatus.SUCCESS;
		AuthenticationResult result = AuthenticationResult.createFrom(status);
		// Without this header, or without a skinName inside it, the client is treated as unable to
		// do direct updates and is let through.
		String appDetailsHeader = request.getHeader("x-wl-app-details");
		if (appDetailsHeader == null) {
			logger.debug("DirectUpdateAuthenticator.processRequest", "Header 'x-wl-app-details' not found in the request. Assuming this request is from an old app, and returning SUCCESS.");
			return result;
		}

		// The header holds a JSON object whose applicationDetails member carries all the fields
		// read below.
		JSONObject appDetailsJson = (JSONObject) JSONObject.parse(appDetailsHeader).get("applicationDetails");
		if (appDetailsJson.get(PARAM_SKIN_NAME) == null) {
			logger.debug("DirectUpdateAuthenticator.processRequest", "Param '" + PARAM_SKIN_NAME + "' not found in header 'x-wl-app-details' of the request. Assuming this request is from a clinet that does not support direct update, and returning SUCCESS.");
			return result;
		}

		GadgetAPIRequestCoder.GadgetRequestInfo info = GadgetAPIRequestCoder.decodeGadgetRequestInfo(request);
		RalsalorApplicationEnvironmentRuntime appEnv = getApplicationEnvironmentFrom(info);

		// An integrity failure reported by the client is only logged; it does not change the
		// result.
		if (appDetailsJson.get(PARAM_INTEGRITY_FAILURE) != null) {
			logger.error("DirectUpdateAuthenticator.processRequest", Messages.logger.directUpdateAuthFailure, info.getIpAddress(), info.getGadgetEnvironment().toString(), info.getGadgetUniqueName(),
					info.getVersion());
		}

		// A version mismatch keeps the SUCCESS result, so no update is offered across native or
		// platform changes. The skin is tested only after the skin loader matches, so one response
		// carries at most one kind of update.
		if (isVersionsMatch(appDetailsJson, appEnv)) {
			result = testSkinLoader(appDetailsJson, appEnv);
			if (result.getStatus().equals(AuthenticationStatus.SUCCESS)) {
				result = testSkin(appDetailsJson, info, appEnv);
			}
		}
		return result;
	}

	protected RalsalorApplicationEnvironmentRuntime getApplicationEnvironmentFrom(GadgetAPIRequestCoder.GadgetRequestInfo info) {
		return GadgetUtils.getApplicationEnvironmentFrom(info);
	}

	public boolean isVersionsMatch(JSONObject appDetailsJson, RalsalorApplicationEnvironmentRuntime appEnv) {
		String clientPlatformVersionStr = (String) appDetailsJson.get("platformVersion");
		logger.debug("DirectUpdateAuthenticator.isVersionsMatch", "Request header platformVersion is " + clientPlatformVersionStr);
		String clientNativeVersion = (String) appDetailsJson.get(PARAM_NATIVE_VERSION);
		logger.debug("DirectUpdateAuthenticator.isVersionsMatch", "Request header nativeVersion is " + clientNativeVersion);
		String wlappNativeVersion = appEnv.getNativeVersion();
		// When neither side has a native version, the platform versions decide. A missing client
		// platform version matches only a missing server platform version.
		if ((clientNativeVersion == null) && (wlappNativeVersion == null)) {
			String wlappPlatformVersionStr = appEnv.getPlatformVersion();
			if (clientPlatformVersionStr == null) {
				if (wlappPlatformVersionStr != null) {
					logger.debug("DirectUpdateAuthenticator.isVersionsMatch", "Client platform version is null, but WL platform version is " + wlappPlatformVersionStr);
					return false;
				}
			} else {
				Version clientPlatformVersion = new Version(clientPlatformVersionStr);
				Version wlappPlatformVersion = new Version(wlappPlatformVersionStr);
				if (!clientPlatformVersion.equals3Digits(wlappPlatformVersion)) {
					logger.debug("DirectUpdateAuthenticator.isVersionsMatch", "First 3 digits of client platform version (" + clientPlatformVersion
							+ ") are differsnt from first 3 digits of WL platform version (" + wlappPlatformVersion + ")");
					return false;
				}
			}
		} else {
			// With a native version on either side, both must be present and the server's native
			// code must be covered by the client's.
			if (wlappNativeVersion == null) {
				logger.debug("DirectUpdateAuthenticator.isVersionsMatch", "WL application native version is null");
				return false;
			}
			if (clientNativeVersion == null) {
				logger.debug("DirectUpdateAuthenticator.isVersionsMatch", "Client native version is null");
				return false;
			}
			if (hasNewNativeCode(clientNativeVersion, wlappNativeVersion)) {
				logger.debug("DirectUpdateAuthenticator.isVersionsMatch", "Has new native code");
				return false;
			}
		}

		logger.debug("DirectUpdateAuthenticator.isVersionsMatch", "Server and client versions match, proceeding with direct update checks.");
		return true;
	}

	public AuthenticationResult testSkinLoader(JSONObject appDetailsJson, RalsalorApplicationEnvironmentRuntime appEnv) {
		String serverSkinLoaderChecksum = appEnv.getSkinLoaderChecksum();
		String clientSkinLoaderChecksum = String.valueOf(appDetailsJson.get(PARAM_SKIN_LOADER_CHECKSUM));
		// The value comes from String.valueOf, so a missing entry becomes the text "null". Any
		// value containing "null" is treated as absent.
		if (clientSkinLoaderChecksum.contains("null")) {
			clientSkinLoaderChecksum = null;
		}
		// The checksums differ in either direction, including when exactly one side is null. For
		// example, server "abc" with client null is a mismatch, while null on both sides counts as
		// a match.
		if (((serverSkinLoaderChecksum != null) && !serverSkinLoaderChecksum.equals(clientSkinLoaderChecksum))
				|| ((clientSkinLoaderChecksum != null) && !clientSkinLoaderChecksum.equals(serverSkinLoaderChecksum))) {
			JSONObject json = new JSONObject();
			json.put(PARAM_SKIN_LOADER_CHECKSUM, serverSkinLoaderChecksum);
			logger.debug("DirectUpdateAuthenticator.testSkinLoader", "Added parameter '" + DirectUpdateAuthenticator.PARAM_SKIN_LOADER_CHECKSUM + ":" + serverSkinLoaderChecksum + "' to JSON response");
			WebResource skinLoaderResource = createWebResource(appEnv);
			// If reading fails, the error is logged and the response is still sent, with the new
			// checksum but no skin loader content.
			try {
				String content = getSkinLoaderContent(skinLoaderResource);
				json.put(PARAM_SKIN_LOADER_CONTENT, content);
				logger.debug("DirectUpdateAuthenticator.testSkinLoader", "Added parameter '" + PARAM_SKIN_LOADER_CONTENT + " : " + content + "' to JSON response");
			} catch (IOException e) {
				logger.error(e, "DirectUpdateAuthenticator.testSkinLoader", Messages.logger.readSkinFailed);
			}
			AuthenticationStatus status = AuthenticationStatus.CLIENT_INTERACTION_REQUIRED;
			AuthenticationResult result = AuthenticationResult.createFrom(status);

			result.setJson(json);

			logger.debug("DirectUpdateAuthenticator.testSkinLoader", "Returned JSON: " + json.toString());
			return result;
		}
		logger.debug("DirectUpdateAuthenticator.testSkinLoader", "Server and client skin loaders match, proceeding with direct update checks.");

		AuthenticationStatus status = AuthenticationStatus.SUCCESS;
		return AuthenticationResult.createFrom(status);
	}

	protected WebResource createWebResource(RalsalorApplicationEnvironmentRuntime appEnv) {
		// The skin loader script is addressed as js/skinLoader.js relative to the application
		// environment, using the platform's path separator.
		return new WebResource(appEnv, "js" + File.separator + "skinLoader.js");
	}

	protected String getSkinLoaderContent(WebResource skinLoaderResource) throws IOException {
		return skinLoaderResource.getContent();
	}

	public AuthenticationResult testSkin(JSONObject appDetailsJson, GadgetAPIRequestCoder.GadgetRequestInfo info, RalsalorApplicationEnvironmentRuntime appEnv) {
		String skin = (String) appDetailsJson.get(PARAM_SKIN_NAME);

		// An empty skin name is resolved to the skin named default before its checksum is looked
		// up.
		if (skin.isEmpty()) {
			skin = "default";
			logger.debug("testSkin", "Client sent skin name is empty. Setting to \"default\"");
		}

		Long serverChecksum = getServerChecksum(info, skin);
		Long clientChecksum = (Long) appDetailsJson.get(PARAM_SKIN_CHECKSUM);

		// A null server checksum, meaning the server has no such skin, never equals the client's
		// checksum, so it always leads to an update.
		if (!clientChecksum.equals(serverChecksum)) {
			JSONObject json = new JSONObject();
			boolean isDelta = false;

			Version requestPlatformVersion = new Version(appDetailsJson.get("platformVersion").toString());
			// A delta update requires all of the following: the configuration flag is on, the
			// client platform version is 6.3.0 or later, and the environment supports differential
			// updates. It is then chosen only if the client's checksum equals the previous
			// deploy's checksum for this skin, meaning the client is exactly one deploy behind.
			if (this.deltaUpdatesEnabled() && requestPlatformVersion.isGreaterOrEqual(new Version("6.3.0")) && appEnv.getEnvironment().isSupportDifferentialDI()) {
				isDelta = clientChecksum.equals(appEnv.getPreviousDeployChecksum(skin));
			}

			if (serverChecksum != null) {
				Long updateZipLength = getUpdateZipLength(appEnv, info, skin, isDelta);
				json.put(PARAM_UPDATE_PACKED_SIZE, updateZipLength);

				logger.debug("DirectUpdateAuthenticator.testSkin", "Added parameter '" + PARAM_UPDATE_PACKED_SIZE + ":" + updateZipLength + "' to JSON response");
				Long unpackedSize = getUnpackedSize(info, skin);

				json.put(PARAM_UPDATE_UNPACKED_SIZE, unpackedSize);
				logger.debug("DirectUpdateAuthenticator.testSkin", "Added parameter '" + PARAM_UPDATE_UNPACKED_SIZE + ":" + unpackedSize + "' to JSON response");
			} else {
				// The skin is unknown on the server, so the sizes describe a full update of the
				// default skin, and the link below is built for default.
				isDelta = false;
				Long updateZipLength = getUpdateZipLength(appEnv, info, "default", isDelta);
				json.put(PARAM_UPDATE_PACKED_SIZE, updateZipLength);

				logger.debug("DirectUpdateAuthenticator.testSkin", "Added parameter '" + PARAM_UPDATE_PACKED_SIZE + ":" + updateZipLength + "' to JSON response");
				Long unpackedSize = getUnpackedSize(info, "default");

				json.put(PARAM_UPDATE_UNPACKED_SIZE, unpackedSize);
				logger.debug("DirectUpdateAuthenticator.testSkin", "Added parameter '" + PARAM_UPDATE_UNPACKED_SIZE + ":" + unpackedSize + "' to JSON response");
				logger.debug("DirectUpdateAuthenticator.testSkin", "requested non existent skin:" + skin + ". Will return the skin size for '" + "default" + "' skin");
				skin = "default";
			}

			// In the fallback branch serverChecksum is null, so the client receives a null
			// skinChecksum.
			json.put(PARAM_SKIN_CHECKSUM, serverChecksum);
			// The URL uses the skin and isDelta values as possibly overridden above.
			String url = DirectUpdateServlet.buildDirectUpdateURL(appEnv, skin, isDelta);
			json.put(PARAM_DIRECT_UPDATE_LINK, url);
			AuthenticationStatus status = AuthenticationStatus.CLIENT_INTERACTION_REQUIRED;
			AuthenticationResult result = AuthenticationResult.createFrom(status);
			result.setJson(json);

			logger.debug("DirectUpdateAuthenticator.testSkin", "Returned JSON: " + json.toString());
			return result;
		}
		logger.debug("DirectUpdateAuthenticator.testSkin", "Server and client skins match.");

		AuthenticationStatus status = AuthenticationStatus.SUCCESS;
		return AuthenticationResult.createFrom(status);

	}

	protected boolean deltaUpdatesEnabled() {
		// Delta updates are on unless wl.differential.update.enabled is set to false.
		return RalsalorConfiguration.getInstance().getBooleanProperty(DELTA_ENABLED_PROPERTY_NAME, true);
	}

	/**
	 * Check if the request is already authenticated.<br/>
	 * 
	 * @param request
	 * @param response
	 * @return Response status object. REQUEST_NOT_RECOGNIZED if the request
	 *         should propagate to the next authenticator
	 */
	@Override
	public AuthenticationResult processRequestAlreadyAuthenticated(HttpServletRequest request,
			HttpServletResponse response)
			throws IOException, ServletException {

		// consider the request only if handling the request per request, or if
		// we're at the very end of the login on demand flow
		if (Mode.PER_REQUEST.equals(mode) || (isFromLoginOnDemand(request) && !Mode.DISABLED.equals(mode))) {
			// Passes true so the direct update checks actually run; with false, processRequest
			// would return REQUEST_NOT_RECOGNIZED at once.
			AuthenticationResult result = processRequest(request, response, true);

			// A successful already-authenticated request needs no further
			// handling here, so report REQUEST_NOT_RECOGNIZED and let
			// subsequent authenticators work.
			if (result.getStatus() == AuthenticationStatus.SUCCESS) {
				return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
			} else {
				return result;
			}
		}

		return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
	}

	private boolean isFromLoginOnDemand(HttpServletRequest request) {
		String pathInfo = request.getPathInfo();
		// Login on demand is recognised by a path ending in /login together with the realm
		// parameter wl_directUpdateRealm.
		if ((pathInfo != null) && (pathInfo.endsWith("/login"))) {
			if ("wl_directUpdateRealm".equals(request.getParameter("realm"))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Check if there's any component of the server native code ID that doesn't
	 * exist in the client native code ID
	 * 
	 * @param clientNativeCodeID
	 * @param serverNativeCodeID
	 */
	private boolean hasNewNativeCode(String clientNativeCodeID, String serverNativeCodeID) {

		Set<String> clientNativeCodeFragments = new HashSet<String>();
		String clientNativeCodeFragment;
		String serverNativeCodeFragment;

		// StringTokenizer skips empty tokens, so "a--b" gives the same fragments as "a-b".
		// Duplicate fragments collapse in the set.
		StringTokenizer tok = new StringTokenizer(clientNativeCodeID, "-");
		while (tok.hasMoreTokens()) {
			clientNativeCodeFragment = tok.nextToken();
			clientNativeCodeFragments.add(clientNativeCodeFragment);
		}

		// For example, client "a-b-c" and server "a-b" gives no new code, while server "a-d"
		// returns true at fragment d. Order does not matter.
		tok = new StringTokenizer(serverNativeCodeID, "-");
		while (tok.hasMoreTokens()) {
			serverNativeCodeFragment = tok.nextToken();
			if (!clientNativeCodeFragments.contains(serverNativeCodeFragment)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return server checksum for the client's skin
	 */
	private Long getServerChecksum(GadgetAPIRequestCoder.GadgetRequestInfo info, String skin) {
		// The environment is resolved again from the request info, through the overridable hook,
		// instead of being passed in.
		RalsalorApplicationEnvironmentRuntime appEnv = getApplicationEnvironmentFrom(info);
		return appEnv.getChecksum(skin);
	}

	/**
	 * @return the packed content length of the zip
	 */
	protected Long getUpdateZipLength(RalsalorApplicationEnvironmentRuntime appEnv, GadgetAPIRequestCoder.GadgetRequestInfo info, String skin, boolean isDelta) {
		ApplicationDirectUpdateResource resource = new ApplicationDirectUpdateResource(appEnv, skin, isDelta);
		File zip = resource.getFile();
		// A missing zip throws GadgetRuntimeException, which propagates out of processRequest.
		if (!zip.exists()) {
			throw new GadgetRuntimeException("There is no zip file for " + info.getGadgetUniqueName() + "@" + info.getGadgetEnvironment().getId() + "@v" + appEnv.getVersion() + " for skin:" + skin);
		}
		// For IPHONE, IPAD and IOSNATIVE the reported packed size is the length of the
		// base64-encoded file, not the raw zip.
		if ((info.getGadgetEnvironment() == Environment.IPHONE) || (info.getGadgetEnvironment() == Environment.IPAD) || (info.getGadgetEnvironment() == Environment.IOSNATIVE)) {
			try {
				zip = GetApplicationUpdatesHandler.getBase64EncodedFile(zip);
			} catch (IOException e) {
				throw new GadgetRuntimeException("Failed to create base64 encoded file for for " + info.getGadgetUniqueName() + "@" + info.getGadgetEnvironment().getId() + "@v" + appEnv.getVersion()
						+ " for skin: " + skin, e);
			}
		}
		return zip.length();

	}

	/**
	 * @return Unpacked size of the source for the given skin name
	 */
	protected Long getUnpackedSize(GadgetAPIRequestCoder.GadgetRequestInfo info, String skin) {
		RalsalorApplicationEnvironmentRuntime appEnv = getApplicationEnvironmentFrom(info);
		return appEnv.getUnpackedSize(skin);
	}

	
	protected String getOption(String name, Map<String, String> options) throws MissingConfigurationOptionException {
		// Removing the option consumes it from the map passed in. Absent options give null.
		String res = options.remove(name);

		if (res != null) {
			res = res.trim();
		}

		return res;
	}

}
