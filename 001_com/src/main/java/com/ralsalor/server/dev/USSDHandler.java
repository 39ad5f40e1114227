package com.ralsalor.server.dev;

import com.ibm.json.java.JSONObject;
import com.ralsalor.gadgets.serving.USSDServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The handler for the <code>DevRequestHandler</code><br>
 * Handles requests with the Request ID equals to: server/dev/ussd. Serves a USSD request as
 * USSDServlet does, with the path that follows /ussd.
 */
public class USSDHandler extends USSDServlet implements DevRequestHandler {

	private static final long serialVersionUID = 1L;

	private static final String ID_USSD = "/ussd";

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		service(request, response);
	}

	@Override
	protected JSONObject prepareEventHandlerInput(HttpServletRequest req) throws ServletException, IOException {
		JSONObject input = super.prepareEventHandlerInput(req);
		String path = req.getPathInfo();
		if (path != null && path.startsWith(ID_USSD)) {
			String rest = path.substring(ID_USSD.length());
			if (rest.length() > 0) {
				input.put("__wlpath", rest);
			} else {
				input.remove("__wlpath");
			}
		}
		return input;
	}
}
