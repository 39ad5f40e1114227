/*
 * Forwards adapter calls made by server-side code as HTTP requests to the adapters endpoint, and
 * turns their responses into JSON. A caller builds a relative request, for example with
 * createJavascriptAdapterRequest, and passes it to executeAdapterRequest. That method runs
 * internalExecuteAdapterRequest through the OAuth filter's doOutOfAuthenticationContext. The
 * internal method copies the incoming servlet request's headers, resolves the URI against a base
 * URL and sends it with the one shared HTTP client. The base URL comes from a configuration
 * property or, when that is empty, from the current request, so calls need AuthenticationContext
 * to hold a current request.
 */
package com.ralsalor.adapters.rest.api.impl;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.AdapterUtil;
import com.ralsalor.adapters.rest.api.AdaptersAPI;
import com.ralsalor.adapters.rest.api.MFPServerOAuthException;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.auth.impl.MFPServerOAuthResponseException;
import com.ralsalor.core.auth.impl.OAuthValidatorFilter;
import com.ralsalor.core.util.IOUtils;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HTTP;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Adapters API implementation.
 */
public class AdaptersImpl implements AdaptersAPI {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AdaptersImpl.class, RalsalorLogger.MessagesBundles.CORE);
	/**
	 * When this property is set, getBaseUrl trims one trailing slash and appends "/adapters" if
	 * the value does not already end with it.
	 */
	private static final String BASE_URL_PROPERTY_NAME = "mfp.adapter.invocation.url";

	@Autowired
	private OAuthValidatorFilter oauthFilter;

	// One client for every call; its pool does not limit how many calls run at once.
	private final CloseableHttpClient client = HttpClients.custom().setMaxConnPerRoute(Integer.MAX_VALUE)
			.setMaxConnTotal(Integer.MAX_VALUE).build();
	

	
	/**
	 * These headers describe the incoming message's body and host, so they are never copied onto
	 * the forwarded request; matching ignores case.
	 */
	private static final String[] HEADERS_TO_IGNORE = { HTTP.CONTENT_LEN, HTTP.CONTENT_TYPE, HTTP.TARGET_HOST};

	/**
	 * Copies each header of the current servlet request onto the outgoing request unless
	 * shouldCopyHeader rejects it, so it only works while a current request is set.
	 */
	private void addIncomingRequestHeaders(HttpRequest request) {
		HttpServletRequest currentReq = AuthenticationContext.getCurrentRequest();
		for(Enumeration<?> headersIter = currentReq.getHeaderNames(); headersIter.hasMoreElements(); ){
			String headerName = headersIter.nextElement().toString();
			if(shouldCopyHeader(headerName, request)){
				request.setHeader(headerName, currentReq.getHeader(headerName));
			}
		}
	}
	
	private boolean shouldCopyHeader(String headerName, HttpRequest request){
		for(String headerToIgnore : HEADERS_TO_IGNORE){
			if(headerToIgnore.equalsIgnoreCase(headerName)){
				return false;
			}
		}
		// Headers the caller already set win, e.g. a caller-set Accept keeps its value and the
		// incoming Accept is skipped.
		if(request.containsHeader(headerName)){
			return false;
		}
		return true;
	}
		
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralsalor.adapters.rest.api.AdaptersAPI#executeAdapterRequest(org.
	 * apache.http.client.methods.HttpUriRequest)
	 */
	@Override
	public CloseableHttpResponse executeAdapterRequest(final HttpUriRequest request) throws IOException,
			MFPServerOAuthException {
		// IOException and MFPServerOAuthException pass through unchanged; any other checked
		// exception from the action is wrapped in a RuntimeException.
		try {
			// The action's result is cast back, so internalExecuteAdapterRequest must return the
			// client's CloseableHttpResponse.
			return (CloseableHttpResponse) oauthFilter.doOutOfAuthenticationContext(new PrivilegedExceptionAction<Object>() {
				@Override
				public Object run() throws Exception {
					return internalExecuteAdapterRequest(request);
				}
			});
		} catch (IOException e) {
			throw e;
		} catch (MFPServerOAuthException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private CloseableHttpResponse internalExecuteAdapterRequest(HttpUriRequest request) throws IOException, Error {
		try {

			// Headers are set on the caller's own request object, before translateURI wraps it.
			addIncomingRequestHeaders(request);
			CloseableHttpResponse response = client.execute(translateURI(request));
			// The filter inspects the response, and an OAuth failure is thrown as
			// MFPServerOAuthResponseException carrying that response instead of being returned.
			if (oauthFilter.isOAuthFailure(response)) {
				throw new MFPServerOAuthResponseException(response);
			}
			return response;
		} catch (URISyntaxException e) {
			throw new Error(e);
		} catch (ClientProtocolException e) {
			throw new Error(e);
		}

	}

	HttpRequestWrapper translateURI(HttpUriRequest request) throws URISyntaxException {
		if (request.getURI().getScheme() != null) {
			throw new Error("Cannot handle full URL, URL must be relative to the /adapters endpoint");
		}
        HttpRequestWrapper wrapper = HttpRequestWrapper.wrap(request);
        
        String fullURL = this.getBaseUrl();
        String newURI = request.getURI().toString();
		if (!newURI.startsWith("/"))
			newURI = "/" + newURI;
        wrapper.setURI(new URI(fullURL + newURI));
        return wrapper;
	}

	/**
	 * Returns the MFP invocation URL of MFP Adapters
	 */
	private String getBaseUrl() {
		String explicitUrl = RalsalorConfiguration.getInstance().getStringPropertySuppressEmptyWarning(BASE_URL_PROPERTY_NAME);
		if (explicitUrl != null && !explicitUrl.equals("")) {
			if (explicitUrl.endsWith("/")) {
				explicitUrl = explicitUrl.substring(0, explicitUrl.length() - 1);
			}
			if (!explicitUrl.endsWith("/adapters")) {
				explicitUrl = explicitUrl + "/adapters";
			}
			return explicitUrl;
		} else {
			return getBaseUrlFromOriginalRequest();
		}
	}

	public String getBaseUrlFromOriginalRequest() {
		HttpServletRequest currentReq = AuthenticationContext.getCurrentRequest();
		String host = currentReq.getLocalAddr();
		String scheme = currentReq.getScheme();
		String fullURL = currentReq.getRequestURL().toString();
		if(fullURL.contains("?")){
			fullURL = fullURL.substring(0,fullURL.lastIndexOf('?'));
		}

		String pathInfo = currentReq.getPathInfo();
		fullURL = fullURL.substring(0, fullURL.length() - pathInfo.length());
		fullURL = fullURL.substring(0, fullURL.lastIndexOf('/'));
		return fullURL;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralsalor.adapters.rest.api.AdaptersAPI#getResponseAsJSON(org.apache
	 * .http.HttpResponse)
	 */
	@Override
	public JSONObject getResponseAsJSON(HttpResponse response) throws IOException {

		// Declared outside the try so the fallback object can report whatever text was read before
		// a failure.
		String responseAsString = "";
		try {
			InputStream is = response.getEntity().getContent();
			responseAsString = IOUtils.readerToString(new InputStreamReader(is)).toString();
			responseAsString = AdapterUtil.replaceZeroScientificNotation(responseAsString);
			return JSONObject.parse(responseAsString);
		} catch (Throwable e) {
			logger.debug(e, "getResponseAsJSON", e.getMessage());
			JSONObject ret = new JSONObject();
			ret.put("error", "Response cannot be parsed to JSON");
			ret.put("responseText", responseAsString);
			return ret;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralsalor.adapters.rest.api.AdaptersAPI#createJavascriptAdapterRequest
	 * (java.lang.String, java.lang.String, java.lang.Object[])
	 */
	@Override
	public HttpUriRequest createJavascriptAdapterRequest(String adapter, String procedure, Object... args) {

		try {
			// Builds a relative path "/adapter/procedure", which is the form translateURI
			// requires.
			URIBuilder builder = new URIBuilder("/" + adapter + "/" + procedure);
			// use 'args' for params
			JSONArray paramsArr = new JSONArray(args.length);
			// String arguments are wrapped in single quotes and others added as-is, so args ("a",
			// 5) yield params=["'a'",5] before URI encoding.
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof String) {
					paramsArr.add("'" + args[i] + "'");
				} else {
					paramsArr.add(args[i]);
				}
			}
			builder.addParameter("params", paramsArr.toString());
			return new HttpGet(builder.build());

		} catch (URISyntaxException e) {
			// Reached when the adapter or procedure name cannot form a valid URI path.
			throw new Error(e);
		}
	}

}
