/*
 * Serves a fixed page looked up by name in the bundles. It copies the first stream found to the
 * response and then closes every stream returned. setResponceFile must be called before handle, as
 * DevRootServlet.init does.
 */
package com.ralsalor.server.dev;

import com.ralsalor.common.util.FileUtilities;
import com.ralsalor.server.bundle.api.RalsalorBundles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PreviewHandler implements DevRequestHandler {

	private String responceFile = null;

	public void setResponceFile(String resourceName) {

		this.responceFile = resourceName;
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		Collection<InputStream> resources = RalsalorBundles.getInstance().lookupInBundles(responceFile);

		// A null or empty lookup result means the resource was not found and is reported as a
		// ServletException.
		if (resources != null && resources.size() > 0) {

			OutputStream out = response.getOutputStream();
			try {
				FileUtilities.stream(resources.iterator().next(), out);
			}
			finally {
				for (InputStream in : resources) {
					try {
						in.close();
					}
					catch (IOException e) {
						// continue closing the remaining streams
					}
				}
			}
		}
		else {
			throw new ServletException("Couldn't find resource: " + responceFile);
		}
	}
}
