/*
 * Builds and serves direct update URLs. buildDirectUpdateURL writes the four path segments that
 * doGet splits back into application, environment id, version and skin. doGet finds the deployed
 * environment for them, stores the request info from the session header, and hands the skin to
 * GetApplicationUpdatesHandler.
 */
package com.ralsalor.gadgets.serving;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.constants.Constants;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.serving.handler.GetApplicationUpdatesHandler;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the direct update zip of an application environment's skin, at
 * /apps/services/directUpdate/&lt;app&gt;/&lt;env&gt;/&lt;version&gt;/&lt;skin&gt;: the changes since the
 * previous deployment when delta=true and checksum is still the server's, else the whole zip; iOS
 * clients get it in base64, as DirectUpdateAuthenticator announces its size.
 */
public class DirectUpdateServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final String PATH = "directUpdate";

	/**
	 * For app shop, environment id android, version 1.0 and skin default, this gives the services
	 * URL followed by directUpdate/shop/android/1.0/default; with isDelta the skin's current
	 * checksum is appended as a query parameter.
	 */
	public static String buildDirectUpdateURL(RalsalorApplicationEnvironmentRuntime appEnv, String skin, boolean isDelta) {
		return GadgetUtils.getProps().getGadgetServicesURL() + PATH + "/" + appEnv.getName() + "/" + appEnv.getEnvironment().getId() + "/"
				+ appEnv.getVersion() + "/" + skin + (isDelta ? "?delta=true&checksum=" + appEnv.getChecksum(skin) : "");
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Path info /shop/android/1.0/default loses its leading slash and splits into four parts.
		// A missing path gives an empty array, and any count other than four leaves env null, so
		// the request ends in 404.
		String[] parts = req.getPathInfo() == null ? new String[0] : req.getPathInfo().substring(1).split("/");
		Environment env = parts.length == 4 ? Environment.get(parts[1]) : null;
		// An unknown environment id also yields null, so the lookup is skipped.
		RalsalorApplicationEnvironmentRuntime appEnv = env == null ? null : Services.getApplicationManagementService()
				.getApplicationEnvironment(new ApplicationEnvironmentId(parts[0], env, parts[2]));
		if (appEnv == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No deployed application environment at " + req.getPathInfo());
			return;
		}
		// Stores the request info first, so that the decode below yields this environment's
		// application and version.
		GadgetAPIRequestCoder.storeGadgetRequestInfo(req, req.getHeader(Constants.SESSION_ID_HEADER), appEnv);
		GadgetAPIRequestCoder.GadgetRequestInfo info = GadgetAPIRequestCoder.decodeGadgetRequestInfo(req);
		// Anything but true in any letter case, a missing parameter included, gives false, which
		// asks for the whole zip.
		Boolean delta = Boolean.valueOf(req.getParameter("delta"));
		GetApplicationUpdatesHandler handler = new GetApplicationUpdatesHandler();
		// The three iOS environments get the base64 form; every other environment goes through
		// returnLatestUpdate.
		if (env == Environment.IPHONE || env == Environment.IPAD || env == Environment.IOSNATIVE) {
			handler.returnBase64Update(req, resp, info, parts[3], req.getParameter("checksum"), delta);
		} else {
			handler.returnLatestUpdate(req, resp, info, parts[3], req.getParameter("checksum"), delta);
		}
	}
}
