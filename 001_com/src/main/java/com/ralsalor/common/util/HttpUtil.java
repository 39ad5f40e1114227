/*
 * Builds pooled Apache HttpClient instances and the request objects handed to them, plus a few
 * standalone byte and header helpers. Every client path funnels into the private
 * preBuildHttpClient. It validates arguments, gets a pooling connection manager from HttpsUtil,
 * sizes it, and sets cookie, redirect, timeout and port-resolution defaults on a builder.
 * createHttpClient builds that builder at once, while createSemiSecuredHttpClient first supplies
 * an SSL socket factory. The request builders share one pattern: reject a null path, default the
 * charset to PARAM_CHARSET, place parameters in the URL or in a form entity, and attach a string
 * body only when content and type are both given. getBytesFromURL ties the two halves together by
 * creating a client, issuing a GET and closing the client afterwards.
 */
package com.ralsalor.common.util;

import com.ralsalor.common.constants.WlPlatformVersion;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.server.runtime.RuntimeDetector;
import com.ralsalor.shared.common.Messages;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.SchemePortResolver;
import org.apache.http.conn.UnsupportedSchemeException;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * HTTP helpers: pooled HttpClient creation (using a PoolingHttpClientConnectionManager)
 * and builders for the common request types.
 */
public class HttpUtil {

	/**
	 * Shared by unzipGzippedData and getBytesFromURL; its messages resolve against the shared
	 * common bundle.
	 */
	private static RalsalorServerLogger logger = new RalsalorServerLogger(HttpUtil.class, RalsalorLogger.MessagesBundles.SHARED_COMMON);

    /*********************************
     * HttpClient initialization and default properties 
     *********************************/
    /**
     * The default cookie spec used when building an HTTP client.
     */
    public static final String DEFAULT_COOKIE_POLICY = "best-match";
    
    /**
     * The default circular redirects are allowed. It is used to allow circular
     * redirections after an HTTP Client construction.
     */
    public static final boolean DEFAULT_ALLOW_CIRCULAR_REDIRECTS = true;

	/**
	 * Charset name used whenever a caller passes a null queryParamsEncoding; it encodes both form
	 * or URL parameters and StringEntity bodies, so one setting covers query and body.
	 */
	public static final String PARAM_CHARSET = "UTF-8";
	
	/**
	 * Creates a new pooled HttpClient with the following default properties:
	 * <ol>
	 * <li>The cookie specification is set to "best-match"</li>
	 * <li>Circular redirects are allowed</li>
	 * </ol>
	 * 
	 * @param numConnections number of simultaneous connections.
	 * 
	 * @return a pooled HttpClient with the default properties.
	 */
	public static HttpClient createHttpClient(int numConnections, String host, int port) {
		// The timeouts of -1 become Integer.MAX_VALUE in preBuildHttpClient, and no SSL context is
		// passed to the connection manager.
		return createHttpClient(numConnections, DEFAULT_COOKIE_POLICY, DEFAULT_ALLOW_CIRCULAR_REDIRECTS, -1, -1, host, port);
	}

	/**
	 * Creates a new pooled HttpClient
	 * 
	 * @param numConnections number of simultaneous connections.
	 * @param cookiePolicy cookie specification.
	 * @param allowCircularRedirects returns true if circular redirections are allowed.
	 * @param connectionTimeout millis to try to connect before giving up -1 is forever
	 * @param socketTimeout sockets millis read to read before giving up -1 is forever
	 * @return a pooled HttpClient with the defined properties.
	 */
	public static HttpClient createHttpClient(int numConnections, String cookiePolicy,
			boolean allowCircularRedirects, int connectionTimeout, int socketTimeout, String host, int port) {

		// Forwards with a null SSLContext; the private overload below is the only way a context
		// reaches the connection manager from here.
		return createHttpClient(numConnections, cookiePolicy, allowCircularRedirects, connectionTimeout, socketTimeout, host, port, null);
	}
	private static HttpClient createHttpClient(int numConnections, String cookiePolicy,
			boolean allowCircularRedirects, int connectionTimeout, int socketTimeout, String host, int port, SSLContext sslcontext) {

		HttpClientBuilder clientParams = preBuildHttpClient(numConnections, cookiePolicy, allowCircularRedirects, connectionTimeout, socketTimeout, host, port, sslcontext);

		// Building here fixes the configuration; a caller that still needs to adjust the builder
		// should use preBuildHttpClient instead.
		CloseableHttpClient client = clientParams.build();
		return client;
	}
	/**
	 * create the client builder but do not yet build
	 */
	public static HttpClientBuilder preBuildHttpClient(int numConnections, String cookiePolicy,
			boolean allowCircularRedirects, int connectionTimeout, int socketTimeout, String host, int port, SSLContext sslcontext) {
		
		// A null socket factory is passed on to HttpsUtil.createConnManager; only
		// createSemiSecuredHttpClient supplies one.
		return preBuildHttpClient(numConnections, cookiePolicy, allowCircularRedirects, connectionTimeout, socketTimeout, host, port, sslcontext, null);

	}
	
	
	/**
	 * create the client builder but do not yet build
	 */
	private static HttpClientBuilder preBuildHttpClient(int numConnections, String cookiePolicy,
			boolean allowCircularRedirects, int connectionTimeout, int socketTimeout, String host, int port, SSLContext sslcontext, SSLConnectionSocketFactory factory) {
		
		// Zero or negative pool sizes are rejected before any connection manager is created, so a
		// bad argument leaves nothing to clean up.
		if (numConnections < 1)
			throw new IllegalArgumentException("Illegal number of connections: " + numConnections);
		
		// Only null is rejected; any other string is passed to setCookieSpec unchanged.
		if (cookiePolicy == null)
			throw new IllegalArgumentException("Cookie policy cannot be null");

		// create a multiple connection manager to support connection pooling
		PoolingHttpClientConnectionManager connManager = HttpsUtil.createConnManager(host, port, sslcontext, factory);

		HttpClientBuilder httpBuilder = HttpClients.custom();
		httpBuilder = httpBuilder.setConnectionManager(connManager);

		if (numConnections < 1) {
			numConnections = Integer.MAX_VALUE;
		}
		// The same value caps one route and the whole pool. With 30, a single host can use all 30
		// connections; with 1, each request through the client waits for the previous one to
		// release its connection.
		connManager.setDefaultMaxPerRoute(numConnections);
		connManager.setMaxTotal(numConnections);
	
		RequestConfig.Builder configBuilder = RequestConfig.custom();

		configBuilder.setCookieSpec(cookiePolicy);
	
		configBuilder.setCircularRedirectsAllowed(allowCircularRedirects);

		// Zero or a negative value means wait without a practical limit: -1 becomes
		// Integer.MAX_VALUE milliseconds, about 24.8 days.
		if (connectionTimeout <=0)
			connectionTimeout = Integer.MAX_VALUE;
		
		// RuntimeDetector is queried with null. Outside Tomcat no connection-request timeout is
		// set, so a caller blocked on an exhausted pool waits according to the RequestConfig
		// default.
		if (RuntimeDetector.isTomcat(null)) {
			// on Tomcat, bound the wait for a connection from the pool
			configBuilder.setConnectionRequestTimeout(2000);
		}
		configBuilder.setConnectTimeout(connectionTimeout);

		// Same rule as the connect timeout. The adjusted value feeds both the per-request socket
		// timeout and the SocketConfig below, so the two always agree.
		if (socketTimeout <=0)
			socketTimeout = Integer.MAX_VALUE;
		
		configBuilder.setSocketTimeout(socketTimeout);

		SocketConfig soConfig = SocketConfig.custom().setSoTimeout(socketTimeout).build();
		
		// The request config is built only after every setter above, because build() takes a
		// snapshot of the builder's values at that moment.
		RequestConfig requestConfig = configBuilder.build();
		httpBuilder.setDefaultRequestConfig(requestConfig);

		httpBuilder.setDefaultSocketConfig(soConfig);

		// Replaces scheme-based port lookup with a resolver that answers -1 for every host,
		// whatever its scheme.
		httpBuilder.setSchemePortResolver(new SchemePortResolver() {
			  @Override public int resolve(HttpHost host) throws UnsupportedSchemeException {
				  return -1;
			  }
			});

		return httpBuilder;
	}	

	/**
	 * Returns HTTP/POST request created from the given parameters.
	 * 
	 * @param path
	 * @param params
	 * @param body
	 *            HTTP/POST request HTTP entity body
	 * @param bodyContentType
	 * @return
	 */
	public static HttpPost createPost(String path, List<NameValuePair> params, String body, String bodyContentType) {
		// A null encoding falls back to PARAM_CHARSET inside createPOSTlikeEntity.
		return createPost(path, params, body, bodyContentType, null);
	}

	public static HttpPost createPost(String path, List<NameValuePair> params, String body, String bodyContentType, String queryParamsEncoding) {

		// The entity is built first, so the null path check in createPOSTlikeEntity fires before
		// the request object exists. The result may be null, a form, a string body, or a multipart
		// holding both.
		HttpEntity entity = createPOSTlikeEntity(path, params, body, bodyContentType, "POST", queryParamsEncoding);

		HttpPost post = new HttpPost(path);
		post.setEntity(entity);
		return post;
	}

	/**
	 * Returns HTTP/POST request created from the given query. If the query is null,
	 * then HTTP/POST without a query string will be created.
	 * 
	 * @param path
	 * @param query
	 * @return
	 */
	public static HttpPost createPost(String path, List<NameValuePair> query) {
		// Delegates with a null encoding, which the overload replaces with PARAM_CHARSET.
		return createPost(path, query, (String)null);
	}
	
	/**
	 * Returns HTTP/POST request created from the given query. If the query is null,
	 * then HTTP/POST without a query string will be created.
	 * 
	 * @param path
	 * @param query
	 * @return
	 */
	public static HttpPost createPost(String path, List<NameValuePair> query, String queryParamsEncoding) {

		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null.");
		}

		queryParamsEncoding = queryParamsEncoding == null ? PARAM_CHARSET : queryParamsEncoding;

		HttpPost post = new HttpPost(path);
		// An empty list is treated like null, so the request carries no entity at all rather than
		// an empty form.
		if (query != null && !query.isEmpty()) {
			try {
				// Parameters go in the body as application/x-www-form-urlencoded; for example,
				// name=a b and id=7 become name=a+b&id=7.
				post.setEntity(new UrlEncodedFormEntity(query, queryParamsEncoding));
			} catch (UnsupportedEncodingException e) {
				// An unknown encoding name is turned into an unchecked exception, so callers need
				// not declare it.
				throw new RuntimeException("Failed to build POST query: " + e, e);
			}
		}
		return post;
	}

	/**
	 * Creates POST request with the provided query issued in the URL, e.g.
	 * POST /path?param1=value1&param2=value2, where "/path" comes from the "path"
	 * method parameter and the query string is formed from the "query" parameter.
	 *
	 * @param path
	 * @param query maybe null
	 * @return
	 */
	public static HttpPost createPostWithQuery(String path, List<NameValuePair> query) {
		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null.");
		}
		try {
			// Unlike the GET, DELETE and HEAD builders, no charset is set on this builder, so
			// parameter escaping follows the builder's own default.
			URIBuilderWithEncoding uri = new URIBuilderWithEncoding();
			uri.setPath(path);

			if (query != null && !query.isEmpty()) {
				uri.setParameters(query);
			}
			// Only the URI is set and the POST carries no entity, so the parameters travel solely
			// in the query string.
			return new HttpPost(uri.build());
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed to create URI for the POST request: " + e, e);
		}
	}

	public static HttpPatch createPATCH(String path, List<NameValuePair> params, String body, String bodyContentType, String queryParamsEncoding) {

		// Same entity rules as POST and PUT; the method name only changes the text of any error
		// message.
		HttpEntity entity = createPOSTlikeEntity(path, params, body, bodyContentType, "PATCH", queryParamsEncoding);

		HttpPatch post = new HttpPatch(path);
		post.setEntity(entity);
		return post;
	}

	/**
	 * Builds an OPTIONS request whose URI combines the path, the parameters and an optional raw
	 * custom query. HttpOptionsWithBody lets it carry a string body, which is attached only when
	 * content and contentType are both non-null.
	 */
	public static HttpRequestBase createOPTIONS(String path, List<NameValuePair> query, String customQuery, String content, String contentType,
			String queryParamsEncoding) {

		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null.");
		}

		queryParamsEncoding = queryParamsEncoding == null ? PARAM_CHARSET : queryParamsEncoding;

		try {
			URIBuilderWithEncoding uri = new URIBuilderWithEncoding();
			// The encoding drives both URL parameter escaping here and the body charset further
			// down. An unknown name makes Charset.forName throw an unchecked exception, which the
			// URISyntaxException catch does not handle.
			uri.setCharset(Charset.forName(queryParamsEncoding));

			uri.setPath(path);
			if (query != null && !query.isEmpty()) {
				uri.setParameters(query);
			}
			// An empty custom query is ignored just like null, so passing the empty string never
			// changes the URI.
			if (customQuery != null && !customQuery.isEmpty()) {
				uri.setCustomQuery(customQuery);
			}
			HttpOptionsWithBody httpReq = new HttpOptionsWithBody(uri.build());
			// A body without a content type, or a type without a body, is silently dropped.
			if (content != null && contentType != null) {

				StringEntity ent = new StringEntity(content, queryParamsEncoding);
				ent.setContentType(contentType);

				httpReq.setEntity(ent);
			}
			return httpReq;
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed to create URI for the GET request: " + e, e);
		}
	}
	
	/**
	 * Same steps as createOPTIONS, differing only in the request class created.
	 */
	public static HttpRequestBase createTRACE(String path, List<NameValuePair> query, String customQuery, String content, String contentType,
			String queryParamsEncoding) {

		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null.");
		}

		queryParamsEncoding = queryParamsEncoding == null ? PARAM_CHARSET : queryParamsEncoding;

		try {
			URIBuilderWithEncoding uri = new URIBuilderWithEncoding();
			uri.setCharset(Charset.forName(queryParamsEncoding));

			uri.setPath(path);
			if (query != null && !query.isEmpty()) {
				uri.setParameters(query);
			}
			if (customQuery != null && !customQuery.isEmpty()) {
				uri.setCustomQuery(customQuery);
			}
			HttpTraceWithBody httpReq = new HttpTraceWithBody(uri.build());
			if (content != null && contentType != null) {

				StringEntity ent = new StringEntity(content, queryParamsEncoding);
				ent.setContentType(contentType);

				httpReq.setEntity(ent);
			}
			return httpReq;
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed to create URI for the GET request: " + e, e);
		}
	}
	
	/**
	 * Sends the file as one multipart part named upload_file. The file is read only when the
	 * entity is written, not here.
	 */
	public static HttpPost createFileUploadPost(String path, File file) {

		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null.");
		}

		HttpPost post = new HttpPost(path);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addBinaryBody("upload_file", file);
		post.setEntity(builder.build());
		return post;
	}

	/**
	 * Returns HTTP/POST request with her authentication header
	 * created from the given parameters.
	 * 
	 * @param path
	 * @param file
	 *            file sent as the multipart body
	 * @param login, passwd
	 * @return
	 */
	public static HttpPost createAuthenticatedFileUploadPost(String path, File file, String login, String passwd) {

		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null.");
		}

		HttpPost post = new HttpPost(path);
		// The header value is Base64 of login:passwd, taken as bytes in the platform default
		// charset; for example, user and pw give dXNlcjpwdw==.
		String authorization = Base64.encodeBase64String(new String(login + ":" + passwd).getBytes());
		post.addHeader("Authorization", "Basic " + authorization);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addBinaryBody("upload_file", file);
		post.setEntity(builder.build());
		return post;
	}
	/**
	 * Returns HTTP/GET request with her authentication header
	 * 
	 * @param path
	 * @param login, passwd
	 * @return
	 */
	public static HttpGet createAuthenticatedGET(String path, String login, String passwd) {

		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null.");
		}

		HttpGet request = new HttpGet(path);
		
		// Same encoding as the upload variant. Only the path is validated, and the credentials
		// travel with every request built this way.
		String authorization = Base64.encodeBase64String(new String(login + ":" + passwd).getBytes());
		request.addHeader("Authorization", "Basic " + authorization);
		
		return request;
	}

	public static HttpRequestBase createGet(String path, List<NameValuePair> query, String customQuery) {
		// No body, and a null encoding that becomes PARAM_CHARSET.
		return createGet(path, query, customQuery, null, null, null);
	}

	public static HttpRequestBase createGet(String path, List<NameValuePair> query, String customQuery, String content, String contentType,
			String queryParamsEncoding) {

		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null.");
		}

		queryParamsEncoding = queryParamsEncoding == null ? PARAM_CHARSET : queryParamsEncoding;

		try {
			URIBuilderWithEncoding uri = new URIBuilderWithEncoding();
			uri.setCharset(Charset.forName(queryParamsEncoding));

			uri.setPath(path);
			if (query != null && !query.isEmpty()) {
				uri.setParameters(query);
			}
			if (customQuery != null && !customQuery.isEmpty()) {
				uri.setCustomQuery(customQuery);
			}
			// HttpGetWithBody is used even when no body is given, so every GET from this helper
			// can carry an entity.
			HttpGetWithBody httpGet = new HttpGetWithBody(uri.build());
			if (content != null && contentType != null) {
				StringEntity ent = new StringEntity(content, queryParamsEncoding);
				ent.setContentType(contentType);

				httpGet.setEntity(ent);
			}
			return httpGet;
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed to create URI for the GET request: " + e, e);
		}
	}

	/**
	 * Retrieve the content from {@link HttpResponse}
	 * 
	 * @param response
	 * @return
	 */
	public static Reader getResponseContentReader(HttpResponse response){
		// A response without an entity yields null rather than an empty reader.
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return null;
		}
		try {
			InputStream content = entity.getContent();
			Header encoding = entity.getContentEncoding();
			// Only a gzip content encoding, matched case-insensitively, is unwrapped; any other
			// encoding is returned as raw bytes.
			if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
				content = new GZIPInputStream(content);
			}
			// The reader uses the platform default charset and wraps the entity stream; the caller
			// must close it to release the connection.
			return new InputStreamReader(content);

		} catch (IOException e) {
			throw new RuntimeException("Failed to read the response content: " + e, e);
		}
	}

	/**
	 * Returns HTTP/DELETE request created from the given parameters.
	 * 
	 * @param path
	 * @param query
	 * @return
	 */
	public static HttpRequestBase createDELETE(String path, List<NameValuePair> query) {
		// No body, and PARAM_CHARSET for the query.
		return createDELETE(path, query, null, null, null);
	}

	public static HttpRequestBase createDELETE(String path, List<NameValuePair> query, String content, String contentType,
			String queryParamsEncoding) {

		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null.");
		}

		queryParamsEncoding = queryParamsEncoding == null ? PARAM_CHARSET : queryParamsEncoding;

		try {
			URIBuilderWithEncoding uri = new URIBuilderWithEncoding();
			uri.setCharset(Charset.forName(queryParamsEncoding));

			uri.setPath(path);
			if (query != null && !query.isEmpty()) {
				uri.setParameters(query);
			}
			// HttpDeleteWithBody lets a DELETE carry an entity; unlike GET, this builder has no
			// custom-query option.
			HttpDeleteWithBody httpDelete = new HttpDeleteWithBody(uri.build());
			if (content != null && contentType != null) {

				StringEntity ent = new StringEntity(content, queryParamsEncoding);
				ent.setContentType(contentType);

				httpDelete.setEntity(ent);
			}
			return httpDelete;
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed to create URI for the DELETE request: " + e, e);
		}
	}

	/**
	 * Returns HTTP/PUT request created from the given parameters.
	 * 
	 * @param path
	 * @param params
	 * @param body
	 *            HTTP/PUT request HTTP entity body
	 * @param bodyContentType
	 * @return
	 */
	public static HttpPut createPUT(String path, List<NameValuePair> params, String body, String bodyContentType) {
		return createPUT(path, params, body, bodyContentType, null);
	}

	public static HttpPut createPUT(String path, List<NameValuePair> params, String body, String bodyContentType, String queryParamsEncoding) {

		// PUT shares the POST entity rules laid out in createPOSTlikeEntity.
		HttpEntity entity = createPOSTlikeEntity(path, params, body, bodyContentType, "PUT", queryParamsEncoding);

		HttpPut put = new HttpPut(path);
		put.setEntity(entity);
		return put;
	}

	/**
	 * Chooses the entity for POST, PUT and PATCH from two optional inputs, form parameters and a
	 * raw body, both encoded with the same charset.
	 */
	private static HttpEntity createPOSTlikeEntity(String path, List<NameValuePair> params, String body, String bodyContentType,
			String HTTPMethodName, String queryParamsEncoding) {

		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null.");
		}

		queryParamsEncoding = queryParamsEncoding == null ? PARAM_CHARSET : queryParamsEncoding;

		UrlEncodedFormEntity formEntity;
		try {
			// An empty parameter list counts as absent, as in the request builders.
			formEntity = (params == null || params.isEmpty()) ? null : new UrlEncodedFormEntity(params, queryParamsEncoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Failed to create form entity for the " + HTTPMethodName + " request: " + e, e);
		}
		
		// The body uses the parameter encoding as its charset; without bodyContentType it keeps
		// StringEntity's default plain-text type.
		StringEntity bodyEntity = body == null ? null : new StringEntity(body, queryParamsEncoding);
		if (bodyEntity != null && bodyContentType != null) {
			bodyEntity.setContentType(bodyContentType);
		}

		HttpEntity entity;
		// With both inputs the result is a multipart entity with parts named form and body. For
		// example, params a=1 and body {} become two parts whose streams hold a=1 and {}. The
		// parts are built from bare streams, so the original content types are not passed into
		// them.
		if (formEntity != null && bodyEntity != null) {

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			
			try {
				builder.addPart("form", new InputStreamBody(formEntity.getContent(), "form"));
				builder.addPart("body", new InputStreamBody(bodyEntity.getContent(), "body"));
			} catch (IOException e) {
				throw new RuntimeException(HTTPMethodName + ":Failed to build multipart request: " + e, e);
			}

			entity = builder.build();
		} else if (formEntity != null) {
			entity = formEntity;
		} else if (bodyEntity != null) {
			entity = bodyEntity;
		} else {
			// With neither input, callers set a null entity and the request goes out without a
			// body.
			entity = null;
		}

		return entity;
	}

	public static HttpHead createHEAD(String path, List<NameValuePair> query) {
		return createHEAD(path, query, null);
	}

	/**
	 * HEAD requests never get a body; only the path and query parameters are encoded.
	 */
	public static HttpHead createHEAD(String path, List<NameValuePair> query, String queryParamsEncoding) {

		if (path == null) {
			throw new IllegalArgumentException("Path cannot be null.");
		}

		queryParamsEncoding = queryParamsEncoding == null ? PARAM_CHARSET : queryParamsEncoding;

		try {
			URIBuilderWithEncoding uri = new URIBuilderWithEncoding();
			uri.setCharset(Charset.forName(queryParamsEncoding));

			uri.setPath(path);
			if (query != null && !query.isEmpty()) {
				uri.setParameters(query);
			}
			HttpHead head = new HttpHead(uri.build());
			return head;
		} catch (URISyntaxException e) {
			throw new RuntimeException("Failed to create URI for the HEAD request: " + e, e);
		}
	}
	
	
	/**
	 * uncompress 
	 * @param gzippedData
	 * @return the uncompressed bytes, or null if they could not be read
	 */
	public static byte[] unzipGzippedData(byte[] gzippedData){
		InputStream uncompressedRequestIS = null;

		// A null array fails here with a NullPointerException, which the IOException catch below
		// does not cover.
		ByteArrayInputStream bstream = new ByteArrayInputStream(gzippedData);		            	             

		try {                    

			// The GZIP header is read in this constructor, so input that is not gzip fails here
			// and ends in the catch below.
			uncompressedRequestIS = new GZIPInputStream(bstream);
			try {
				return IOUtils.toByteArray(uncompressedRequestIS);
			} finally {
				IOUtils.closeQuietly(uncompressedRequestIS);
			}

		} catch (IOException e) {                    

			// Any read failure, including a truncated stream, is logged at debug level and
			// reported as null, so callers must check for null.
			logger.debug(e, "unzipGzippedData",e.getMessage()); 

			return null;  

		}
	}
	
	public static byte[] getBytesFromURL(String tryAsURL) throws URISyntaxException, IOException {
    	String methodName = "getBytesFromURL";

    	// A malformed string fails here with URISyntaxException before any client is created.
    	URI uri = new URI(tryAsURL);
    	// A fresh client is created per call, and the outer finally always closes it, so no
    	// connections outlive this method.
    	CloseableHttpClient httpClient = createSemiSecuredHttpClient(uri.toURL());

    	try { 
    		HttpGet request = new HttpGet(uri);
    		// platformVersion is a custom header carrying the platform's short version string.
    		request.setHeader("Accept", "application/*;application/x-x509-ca-cert");
    		request.setHeader("platformVersion", WlPlatformVersion.getInstance().getShortVersion().toString());

    		byte[] data = null;
    		int bufferInitialSize = 30000; // default
    		BufferedInputStream is = null;
    		ByteArrayOutputStream baos = null;
    		HttpEntity entity = null;

    		try {

    			HttpResponse response = httpClient.execute(request);

    			int responseCode = response.getStatusLine().getStatusCode();
    			// Any status other than 200 counts as failure, including other 2xx codes. The
    			// IOException is rewrapped below with the URL appended.
    			if (responseCode != HttpStatus.SC_OK) {
    				throw new IOException(response.getStatusLine().toString());
    			}

    			entity = response.getEntity();

    			if (entity == null)
    				throw new IOException("no content in url:" + uri.toString());

    			logger.info(methodName, Messages.logger.downloading_remote_url, uri.toString());

    			InputStream content = entity.getContent();
    			// Content-Length only sizes the initial buffer. A missing or unparsable header
    			// keeps the 30000-byte default, and the stream is read to its end either way.
    			Header contentLengthHeader = response.getFirstHeader(HttpHeaders.CONTENT_LENGTH);
    			if (contentLengthHeader != null) {
    				String value = contentLengthHeader.getValue();
    				try {
    					bufferInitialSize = Integer.parseInt(value);
    				}
    				catch (NumberFormatException nfe) {
    					/* ignore */
    				}
    			}

    			is = new BufferedInputStream(content);
    			baos = new ByteArrayOutputStream(bufferInitialSize);
    			IOUtils.copy(is, baos);

    		} catch (IOException ex) {
    			// Rewrapping keeps the cause and adds the URL; a 404, for example, becomes the
    			// status line followed by the URL text.
    			throw new IOException(ex.getLocalizedMessage() + " while accessing " + "MobileFirst" + " artifact URL: " + uri.toString(), ex);
    		} finally {
    			// Runs on failure too. The bytes are captured whenever the buffer exists, but
    			// after an exception they are discarded because the rethrow skips the return.
    			if (baos != null) {
    				baos.flush();
    				data = baos.toByteArray();
    			}
    			// The entity is consumed before the streams are closed, which drains whatever is
    			// left and lets the pooled connection be reused until the client closes.
    			EntityUtils.consumeQuietly(entity);
    			IOUtils.closeQuietly(is);
    			IOUtils.closeQuietly(baos);
    		}
    		is = null;
    		baos = null;
    		
    		logger.debug(methodName, "downloaded: " + data.length + " bytes from " + uri.toString());
    		
    		return data;
    	} finally {
    		HttpClientUtils.closeQuietly(httpClient);
    	}
    }

	public static boolean isHTTPUrl(byte[] content) {
		if (content == null) {
			return false;
		}
    	
    	try {
    		byte[] testLowerCase = "http".getBytes("UTF-8");
    		byte[] testUpperCase = "HTTP".getBytes("UTF-8");
    		// Both probes are four bytes long, so n is 4.
    		int n = Math.min(testLowerCase.length, testUpperCase.length);
    		if (content.length < n) {
    			return false;
    		}
    		for (int i=0; i<n; i++) {
    			if (content[i] != testLowerCase[i] && content[i] != testUpperCase[i]) {
    				return false;
    			}
    		}
    		return true;
    	} catch (UnsupportedEncodingException e) {
    		// never happens for UTF-8
    		return false;
    	}
	}
	
	/**
	 * Inverse of toUrlString; together they round-trip a URL through UTF-8 bytes, the form
	 * isHTTPUrl inspects.
	 */
	public static byte[] fromUrlString(String url) {
    	try {
    		return url.getBytes("UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		// never happens for UTF-8
    		throw new RuntimeException(e);
    	}
    }
    
	public static String toUrlString(byte[] url) {
    	try {
    		return new String(url, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		// never happens for UTF-8
    		throw new RuntimeException(e);
    	}
    }

    /**
     * Builds a dedicated client for one download: the JVM default SSLContext, a socket factory
     * whose enabled protocols depend on the runtime, a pool of 30 connections, and unlimited
     * timeouts.
     */
    public static CloseableHttpClient createSemiSecuredHttpClient(URL url) {
        HttpClientBuilder clientBuilder = null;
    	SSLConnectionSocketFactory sslFactory = null;
    	// certificates are validated by the platform's default trust store and host names are verified
        SSLContext sslContext;
        try {
        	sslContext = SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
        	throw new RuntimeException(e);
        }
        
        // On WebSphere the protocol list comes from WebSphereSSLUtil for the URL's host and port;
        // getPort returns -1 when the URL names no port.
        if (RuntimeDetector.isWAS(null)) {
            // protocols taken from the WebSphere SSL configuration for this host and port
            sslFactory = new SSLConnectionSocketFactory(
        		sslContext, WebSphereSSLUtil.getDesiredProtocols(url.getHost(), url.getPort()), null, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }
        else {
        	sslFactory = new SSLConnectionSocketFactory(sslContext, HttpsUtil.getInsecureDesiredProtocols(), null, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER); 	
        }
        
        
        // A null host and port -1 are passed to the connection manager; the explicit socket
        // factory carries the SSL setup.
        clientBuilder = preBuildHttpClient(30, DEFAULT_COOKIE_POLICY, DEFAULT_ALLOW_CIRCULAR_REDIRECTS, -1, -1, null, -1, sslContext, sslFactory);
        
        // Installs a resolver equivalent to the one preBuildHttpClient already set, again
        // answering -1 for every host.
        clientBuilder.setSchemePortResolver(new SchemePortResolver() {
            @Override 
            public int resolve(HttpHost host) throws UnsupportedSchemeException {
                return -1;
            }
        });
        return clientBuilder.build();
    }


    // response headers to stamp to prevent any user agent from caching the request.
    // must check *before* stamping to avoid overwriting headers possibly configured 
    // in the Web container.
    public static final String HTTP_EXPIRES_HDR = "Expires";            
    public static final String HTTP_CACHE_CONTROL_HDR = "Cache-Control";
    public static final String HTTP_PRAGMA = "Pragma";
    
    /**
     * Sets caching headers on the provided response if they aren't set already.  This can be used to prevent a
     * user-agent from caching the response.
     * 
     * @param response the HTTP response object
     */
    public static void stampWithCacheHeaders( HttpServletResponse response ) {
        // setDateHeader with 0 writes the epoch date, a time already past, so the response counts
        // as expired at once.
        if (! response.containsHeader( HTTP_EXPIRES_HDR ) ) {
            response.setDateHeader( HTTP_EXPIRES_HDR,  0 );
        }
        if (! response.containsHeader( HTTP_CACHE_CONTROL_HDR ) ) {
            response.setHeader( HTTP_CACHE_CONTROL_HDR, "no-cache, no-store, must-revalidate" );
        }
        if (! response.containsHeader( HTTP_PRAGMA ) ) {
            response.setHeader( HTTP_PRAGMA, "no-cache" );
        }
    }

	
	/**
	 * Manual timing check. It builds a one-connection client with a 30 s connect timeout and a 7 s
	 * read timeout against a public test host, then prints how long the call took or how long
	 * until it failed.
	 */
	public static void main(String[]args) {

		long start = System.currentTimeMillis();
		try {
			int connectionTimeout = 30000;
			int socketTimeout = 7000;
			
			HttpClient client = createHttpClient(1, DEFAULT_COOKIE_POLICY, false, connectionTimeout, socketTimeout, 
					"httpbin.org", -1);

			// A relative path with no leading slash; the host is supplied separately to execute.
			HttpUriRequest request = createGet("delay/10" , null , null);
			HttpHost host = new HttpHost("httpbin.org");
			
			HttpResponse response = client.execute(host, request);
			long end = System.currentTimeMillis();
			
			System.out.println("response got in within:" + (end-start) + " ms");
			
			// The entity is fetched but never read or released; only the status line is printed.
			response.getEntity();
			System.out.println(response.getStatusLine().toString());
		}
		catch (Throwable ex) {
			long end = System.currentTimeMillis();
			System.out.println("exception got within:" + (end-start) + " ms");
			ex.printStackTrace();
		}
		
	}
}
