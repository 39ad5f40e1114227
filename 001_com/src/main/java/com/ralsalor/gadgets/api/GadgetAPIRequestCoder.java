package com.ralsalor.gadgets.api;

import com.ralsalor.common.constants.Constants;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.type.RalsalorApplicationEnvironment;
import com.ralsalor.gadgets.GFWProps;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.OldAPIRequestException;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Decodes and encodes the requests of the gadget API. A request names its application, environment
 * and API method in its path, /apps/services/api/&lt;app&gt;/&lt;env&gt;/&lt;method&gt;, where an old
 * client puts its instance id between the application and the environment; its version comes in
 * the x-wl-app-version header and its session in the X-WL-Session header. A request that reaches
 * an application by another way has its details stored first with
 * {@link #storeGadgetRequestInfo(HttpServletRequest, String, RalsalorApplicationEnvironment)}.
 */
public class GadgetAPIRequestCoder {

	/**
	 * The path of the gadget API, from the context root, with its trailing slash.
	 */
	public static final String API_PATH = "/" + Constants.GADGET_SERVING_WEBAPP_CONTEXT + "api/";

	private static final String REQUEST_INFO_ATTRIBUTE = GadgetRequestInfo.class.getName();

	private GadgetAPIRequestCoder() {
	}

	/**
	 * The details of an API request. A request outside the API, without stored details, gives
	 * details without application, environment and method.
	 *
	 * @throws OldAPIRequestException when an API request names no method
	 * @throws GadgetRuntimeException when an API request names no known environment
	 */
	public static GadgetRequestInfo decodeGadgetRequestInfo(HttpServletRequest request) {
		GadgetRequestInfo info = decode(request);
		if (info.isAPIRequest && info.handlerPath == null) {
			throw new OldAPIRequestException(info.basicDetails.gadgetUniqueName, info.basicDetails.gadgetEnv);
		}
		return info;
	}

	/**
	 * The application, environment, version and session of a request, or null when the request
	 * names no application.
	 */
	public static GadgetRequestInfo.BasicGadgetRequestDetails decodeBasicGadgetRequestInfo(HttpServletRequest request) {
		GadgetRequestInfo info = decode(request);
		return info.basicDetails.gadgetUniqueName == null ? null : info.basicDetails;
	}

	/**
	 * Keeps the details of a request that reaches an application outside the API path, so that
	 * decoding the request later gives them.
	 */
	public static void storeGadgetRequestInfo(HttpServletRequest request, String sessionId, RalsalorApplicationEnvironment appEnv) {
		ApplicationEnvironmentId id = appEnv.getId();
		GadgetRequestInfo info = new GadgetRequestInfo(new GadgetRequestInfo.BasicGadgetRequestDetails(id.getName(),
				id.getEnvironment(), id.getVersion(), sessionId), null, null, request.getHeader("User-Agent"),
				request.getRemoteAddr(), false);
		request.setAttribute(REQUEST_INFO_ATTRIBUTE, info);
	}

	/**
	 * The public URL of an application environment's API, ending with "/"; with instanceId, in the
	 * form of the old clients. Without the context, the path starts at the API path, as the
	 * protected resources match it.
	 */
	public static URL encodeGadgetRequestURLRoot(String gadgetName, String environmentId, String instanceId, boolean withContext) {
		GFWProps props = new GFWProps();
		StringBuilder url = new StringBuilder();
		url.append(props.getPublicRalsaLorProtocol()).append("://");
		url.append(props.getPublicRalsaLorHostname()).append(':');
		url.append(props.getExactPublicRalsaLorPort());
		String context = props.getPublicRalsaLorContext();
		if (withContext && context.length() > 0) {
			url.append(("/" + context).replaceAll("//", "/"));
		}
		url.append(API_PATH).append(gadgetName).append('/');
		if (instanceId != null) {
			url.append(instanceId).append('/');
		}
		url.append(environmentId).append('/');
		try {
			return new URL(url.toString());
		} catch (MalformedURLException e) {
			throw new GadgetRuntimeException("Invalid application URL " + url + ": " + e.getMessage());
		}
	}

	private static GadgetRequestInfo decode(HttpServletRequest request) {
		GadgetRequestInfo stored = (GadgetRequestInfo) request.getAttribute(REQUEST_INFO_ATTRIBUTE);
		if (stored != null) {
			return stored;
		}
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		String name = null;
		Environment env = null;
		String instanceId = null;
		String handlerPath = null;
		boolean isAPIRequest = path.startsWith(API_PATH);
		if (isAPIRequest) {
			String[] segments = path.substring(API_PATH.length()).split("/");
			name = segments[0];
			int handlerIndex = 2;
			if (segments.length > 1) {
				env = Environment.get(segments[1]);
				if (env == null && segments.length > 2 && Environment.get(segments[2]) != null) {
					instanceId = segments[1];
					env = Environment.get(segments[2]);
					handlerIndex = 3;
				}
			}
			if (name.length() == 0 || env == null) {
				throw new GadgetRuntimeException("The request " + path + " names no application and environment");
			}
			if (segments.length > handlerIndex && segments[handlerIndex].length() > 0) {
				handlerPath = segments[handlerIndex];
			}
		}
		GadgetRequestInfo.BasicGadgetRequestDetails details = new GadgetRequestInfo.BasicGadgetRequestDetails(name, env,
				request.getHeader(Constants.APP_VERSION_HEADER), request.getHeader(Constants.SESSION_ID_HEADER));
		return new GadgetRequestInfo(details, handlerPath, instanceId, request.getHeader("User-Agent"), request.getRemoteAddr(),
				isAPIRequest);
	}

	/**
	 * The details of one gadget API request.
	 */
	public static class GadgetRequestInfo {

		private final BasicGadgetRequestDetails basicDetails;
		private final String handlerPath;
		private final String instanceId;
		private final String userAgent;
		private final String ipAddress;
		private final boolean isAPIRequest;

		GadgetRequestInfo(BasicGadgetRequestDetails basicDetails, String handlerPath, String instanceId, String userAgent,
				String ipAddress, boolean isAPIRequest) {
			this.basicDetails = basicDetails;
			this.handlerPath = handlerPath;
			this.instanceId = instanceId;
			this.userAgent = userAgent;
			this.ipAddress = ipAddress;
			this.isAPIRequest = isAPIRequest;
		}

		/**
		 * The same request details for another API method, as a composite request's parts have.
		 */
		public GadgetRequestInfo copy(String otherHandlerPath) {
			return new GadgetRequestInfo(basicDetails, otherHandlerPath, instanceId, userAgent, ipAddress, isAPIRequest);
		}

		public String getHandlerPath() {
			return handlerPath;
		}

		public String getGadgetUniqueName() {
			return basicDetails.gadgetUniqueName;
		}

		public Environment getGadgetEnvironment() {
			return basicDetails.gadgetEnv;
		}

		public String getVersion() {
			return basicDetails.gadgetVersion;
		}

		public String getSessionId() {
			return basicDetails.sessionId;
		}

		public String getUserAgent() {
			return userAgent;
		}

		public String getIpAddress() {
			return ipAddress;
		}

		public boolean urlHasInstanceId() {
			return instanceId != null;
		}

		/**
		 * The application, environment, version and session of a request.
		 */
		public static class BasicGadgetRequestDetails {

			private final String gadgetUniqueName;
			private final Environment gadgetEnv;
			private final String gadgetVersion;
			private final String sessionId;

			BasicGadgetRequestDetails(String gadgetUniqueName, Environment gadgetEnv, String gadgetVersion, String sessionId) {
				this.gadgetUniqueName = gadgetUniqueName;
				this.gadgetEnv = gadgetEnv;
				this.gadgetVersion = gadgetVersion;
				this.sessionId = sessionId;
			}

			public String getGadgetUniqueName() {
				return gadgetUniqueName;
			}

			public Environment getGadgetEnv() {
				return gadgetEnv;
			}

			public String getGadgetVersion() {
				return gadgetVersion;
			}

			public String getSessionId() {
				return sessionId;
			}
		}
	}
}
