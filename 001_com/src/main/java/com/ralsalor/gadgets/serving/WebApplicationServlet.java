/*
 * Serves web application files for URLs shaped like /app/env/rest, where env is one of the web
 * environment names or IDs. The base class matches the path info against URL_PATTERN and builds a
 * request info from the groups here, with the version fixed at "1.0". It then looks up the
 * application environment and calls respondToRequest. A rest path that names a file is served from
 * the web root; anything else is redirected to the application's main file under "default".
 */
package com.ralsalor.gadgets.serving;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.resources.ApplicationResource;
import com.ralsalor.applications.resources.WebRootResource;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.core.util.Services;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class WebApplicationServlet extends WebServingServletBase {

    private static final long serialVersionUID = -3108493804547395106L;

    /**
     * Group 1 is the app name, group 2 the environment and group 3 the rest, which is empty or
     * starts with "/", e.g. "/shop/<env>/css/a.css" gives "shop", "<env>", "/css/a.css".
     */
    protected static final Pattern URL_PATTERN = Pattern.compile("\\/([a-z,A-Z,_]{1}[a-z,A-Z,0-9,_]*)/(" +
	    StringUtils.join(Environment.getWebEnvNamesAndIDs().toArray(), "|") + ")((?:\\/.*)*)");


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	doGetOrPost(req, resp);
    }

    @Override
    protected Matcher getURLMatcher(String pathInfo) {
	return URL_PATTERN.matcher(pathInfo);
    }


    @Override
    protected WebServingRequestInfo getWebServingRequest(Matcher m) throws WebServingException {
	String appName = m.group(1);
	Environment environment = Environment.get(m.group(2));
	// Any environment outside the WEB category is refused with 403 before the lookup.
	if (environment.getEnvironmentCategory() != Environment.EnvironmentCategory.WEB) {
	    throw new WebServingException(HttpServletResponse.SC_FORBIDDEN,
		    "This service is only allowed for web application environments.");
	}

	String relativePath = m.group(3);
	return new WebServingRequestInfo(appName, environment, "1.0", relativePath);
    }

    @Override
    protected ApplicationResource getApplicationResource(RalsalorApplicationEnvironmentRuntime appEnv,
	    String relativePath) {
	return new WebRootResource(appEnv, relativePath);
    }

    @Override
    protected void respondToRequest(HttpServletRequest req, HttpServletResponse resp, WebServingRequestInfo servingRequest,
	    RalsalorApplicationEnvironmentRuntime appEnv) throws IOException, WebServingException {
	String relativePath = servingRequest.getRelativePath();
	// "/css/a.css" is served as "css/a.css"; a bare "/" or an empty rest falls to the redirect
	// branch.
	if (relativePath.startsWith("/") && relativePath.length() != 1) {
	    // we should get a direct resource
	    relativePath = relativePath.substring(1);
	    sendResourceResponse(req, resp, appEnv, relativePath);
	} else {
	    // show the application main file - redirect to environment specific location
	    RalsalorApplication application = Services.getApplicationManagementService().getApplication(appEnv.getName());
	    String mainFile = application.getMainFile();

	    // The redirect is appended to the request URI, so ".../shop/<env>/" gets
	    // "default/main.html" and ".../shop/<env>" gets "/default/main.html". The new request then
	    // takes the file branch.
	    if (relativePath.equals("/")) {
		relativePath = "default" + "/" + mainFile;
	    } else if (relativePath.trim().equals("")) {
		relativePath = "/" + "default" + "/" + mainFile;
	    } else {
		relativePath =
			new StringBuilder().append(appEnv.getEnvironmentId()).append("/").append("default")
				.append("/").append(mainFile).toString();
	    }

	    resp.sendRedirect(req.getRequestURI() + relativePath);
	}
    }
}
