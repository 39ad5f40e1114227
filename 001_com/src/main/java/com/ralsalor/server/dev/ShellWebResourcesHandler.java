/*
 * Serves application skin data for the dev appdata endpoint from request parameters. appId, appVer
 * and appEnv are checked in that order, and the first missing or invalid one ends the request with
 * a 400 JSON error holding an error type name and a message. Without a skin parameter the response
 * is the skin loader JSON from ShellResourcesService. With one it is the skin's zip file, sent raw
 * for most environments and base64-encoded behind a length header for iPhone and iPad.
 */
package com.ralsalor.server.dev;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.type.Environment;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.integration.api.ErrorType;
import com.ralsalor.server.integration.api.ShellResourcesException;
import com.ralsalor.server.integration.api.ShellResourcesService;
import com.ralsalor.server.util.JSONUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The handler for the web resources request, part of the
 * <code>DevRequestHandler</code><br>
 * Used in the Dev mode only<br>
 * Return the app skins, fonts, common JS and CSS resources<br>
 * Implemented mainly for the iOS and Android native API<br>
 * Handles requests with the Request ID equals to: server/dev/appdata<br>
 * 
 */
public class ShellWebResourcesHandler implements DevRequestHandler {

	/**
	 * Fetched from the bean factory when the handler is constructed, so the service must be
	 * available during DevRootServlet.init.
	 */
	private final ShellResourcesService shellResourcesService = 
			(ShellResourcesService) RssBrokerUtils.getBeanFactory().getBean("shellResourcesService");

	//GET method parameters names
	private static final String PARAM_SKIN = "skin";
	private static final String PARAM_APP_ID = "appId";
	private static final String PARAM_APP_VERSION = "appVer";
	private static final String PARAM_APP_ENVIRONMENT = "appEnv";

	public ShellWebResourcesHandler() {}

	//Send JSON object with the error type and message details
	private void sendJSONError(HttpServletResponse resp, ShellResourcesException e) 
			throws IOException {

		sendJSONError(resp, e.getErrorType(), e.getMessage());
	}

	//Send JSON object with the error type and message details
	private void sendJSONError(HttpServletResponse resp, ErrorType eType, String errorText) 
			throws IOException {

		JSONObject jsonError = new JSONObject();

		jsonError.put("error", eType.getName());
		jsonError.put("errorText", errorText);

		// The status is set before JSONUtils writes the body, so it takes effect before the
		// response can be committed.
		resp.setStatus(400);
		JSONUtils.sendJSONObject(resp, jsonError);
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		String appId = request.getParameter(PARAM_APP_ID);
		if(StringUtils.isEmpty(appId)) {
			sendJSONError(response, ErrorType.BAD_PARAMS, "Cannot download app resources. Specify the App ID in the Settings screen.");
			return;
		}

		String appVer = request.getParameter(PARAM_APP_VERSION);
		if(StringUtils.isEmpty(appVer)) {
			sendJSONError(response, ErrorType.BAD_PARAMS, "Cannot download app resources. Specify the App Version in the Settings screen.");
			return;
		}        

		String appEnv = request.getParameter(PARAM_APP_ENVIRONMENT);
		if(StringUtils.isEmpty(appEnv)) {
			sendJSONError(response, ErrorType.BAD_PARAMS, "The required '" + PARAM_APP_ENVIRONMENT + "' parameter is missing");
			return;
		}

		Environment env = Environment.get(appEnv);
		// An appEnv that yields no Environment is answered as a bad parameter here, before any
		// service call.
		if(env == null) {
			sendJSONError(response, ErrorType.BAD_PARAMS, "Wrong environment parameter '" + appEnv + "'");
			return;
		}

		String skin = request.getParameter(PARAM_SKIN);
		if(StringUtils.isEmpty(skin)) {
			try {
				String skinLoader = shellResourcesService.getSkinLoader(appId, appVer, env);
				JSONUtils.sendJSON(response, skinLoader);
			}
			catch (ShellResourcesException e) {
				sendJSONError(response, e);
			}
		} else {
			FileInputStream input = null;
			OutputStream outputStream = null;
			try {
				// getSkinContent runs before the output stream is obtained or anything is written,
				// so a ShellResourcesException can still be answered with a JSON error.
				File zip = shellResourcesService.getSkinContent(appId, appVer, env, skin);
				long contentLength = zip.length();
				outputStream = response.getOutputStream();
				input = new FileInputStream(zip);
				
				if (Environment.IPHONE.equals(env) || Environment.IPAD.equals(env)) {
					response.setContentType("text/plain");
					// The header carries the raw zip size, not the encoded size: a 3000-byte zip
					// is announced as fileLength 3000, while the base64 text after "@@@" is
					// longer.
					outputStream.write((
							"{\"fileLength\":" + contentLength + "}@@@").getBytes());
					// From here the copy writes base64 text; closing this wrapper in the finally
					// block writes its final buffered bytes, so it must be closed and not just
					// dropped.
					outputStream = new Base64OutputStream(outputStream);
				} else {
					response.setContentLength((int) contentLength);
					response.setContentType("application/zip");
				}
				IOUtils.copy(input, outputStream);
			} catch (ShellResourcesException e) {
				sendJSONError(response, e);
			} finally {
				IOUtils.closeQuietly(outputStream);
				IOUtils.closeQuietly(input);
			}
		}
	}
}
