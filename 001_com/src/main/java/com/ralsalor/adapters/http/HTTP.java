/*
 * Runs one HTTP call described by a script-side options object and turns the reply into an
 * InvocationResult. invoke takes element 0 of the parameters array, checks its keys, builds the
 * request through HttpUtil (method, path, query, body, headers, timeouts), puts any cookies on the
 * connection context, then executes it, optionally as a connect-as identity. The response body is
 * un-gzipped and decoded, then parsed as JSON, plain text or XML depending on its content type,
 * and status, headers and timings are added. A StringBuffer passed through every step collects a
 * text transcript of the exchange, which is logged when reading fails, when the result is not
 * successful, and at debug level.
 */
package com.ralsalor.adapters.http;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.AdapterUtil;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.core.Messages;
import com.ralsalor.integration.model.Procedure;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.integration.api.InvocationResult;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Procedure invoker for HTTP back ends; the connection object handed to invoke must be an
 * HttpClientContext.
 */
public class HTTP extends ProcedureInvoker{

    /**
     * Shared by all instances and logs through the core messages bundle, so warn/info calls pass
     * message keys from Messages.logger.
     */
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(ProcedureInvoker.class, RalsalorLogger.MessagesBundles.CORE);
    
    public static final String GET_METHOD = "GET";
    public static final String PUT_METHOD = "PUT";
    public static final String DEL_METHOD = "DELETE";
    public static final String HEAD_METHOD = "HEAD";
    public static final String PATCH_METHOD = "PATCH";
    private static final String OPTIONS_METHOD = "OPTIONS";
    private static final String TRACE_METHOD = "TRACE";
	
    public static final String POST_METHOD = "POST";
    /**
     * Keys read from the top-level options object, except BODY_CONTENT_TYPE and BODY_CONTENT,
     * which are read from the nested body object.
     */
    public static final String METHOD = "method";
    public static final String QUERY_PARAMETERS = "parameters";
    public static final String PATH = "path";
    public static final String HEADERS = "headers";
    public static final String BODY = "body";
    public static final String BODY_CONTENT_TYPE = "contentType";
    public static final String BODY_CONTENT = "content";
    public static final String COOKIES = "cookies";
    public static final String RETURNED_CONTENT_TYPE = "returnedContentType";
    public static final String RETURNED_CONTENT_ENCODING = "returnedContentEncoding";
    public static final String QUERY_PARAMS_ENCODING = "queryParamsEncoding";
    public static final String CONNECT_AS_IDENTITY = "identity";
    /**
     * Charset used by createContentReader for non-XML bodies when neither the caller nor the
     * response names one.
     */
    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Per-call timeouts; when positive they override the connection manager values and the current
     * procedure's request timeout.
     */
    public static final String TCP_CONNECTION_TIMEOUT = "connectionTimeoutInMilliseconds";
    public static final String TCP_SOCKET_TIMEOUT = "socketTimeoutInMilliseconds";

    /**
     * Key names that validateParameters passes to AdapterUtil.warnAboutIgnoredParameters;
     * "transformation" is listed although no method here reads it.
     */
    protected static final List<String> ALLOWED_PARAMETERS = 
        Collections.unmodifiableList(Arrays.asList(new String[] { "transformation", METHOD, QUERY_PARAMETERS, PATH,
                HEADERS, BODY, COOKIES, RETURNED_CONTENT_TYPE, RETURNED_CONTENT_ENCODING, CONNECT_AS_IDENTITY,
                TCP_CONNECTION_TIMEOUT, TCP_SOCKET_TIMEOUT, QUERY_PARAMS_ENCODING }));

    
    public HTTP() {
        super();
    }

    /**
     * The flag goes straight to the ProcedureInvoker constructor.
     */
    public HTTP(boolean includeRawData) {
        super(includeRawData);
    }

    @Override
    public InvocationResult invoke(Scriptable parameters, Object connection) {
        StringBuffer requestResponseOutbuffer = new StringBuffer();
        // The script passes its options as the first array element; a non-Scriptable there fails
        // with ClassCastException.
        Scriptable param = (Scriptable)parameters.get(0, parameters);
        validateParameters(param);
        HttpClientContext context = (HttpClientContext)connection;
        HttpRequestBase request = createHttpRequest(param, context, requestResponseOutbuffer);
        addCookies(param, context);
        InvocationResult execRequest = execRequest(param, context, request, requestResponseOutbuffer);
        
        return execRequest;
    }

   // The content methods are returning InvocationResult and containing the logic for read HttpEntity content into different formats
    private InvocationResult execRequest(Scriptable param, HttpClientContext context, HttpRequestBase request, StringBuffer requestResponseOutbuffer) {
        // Method name passed to the logger with each message.
        final String MN = "execRequest";

        long requestStartTime = 0L;
        long requestEndTime = 0L;

        HttpResponse response = null;
        HttpEntity responseEntity = null;
        try {
            // The identity is read before the clock starts, so the measured time covers only
            // execute.
            UserIdentity connectAsIdentity = getConnectAsIdentity(param);
            requestStartTime = System.currentTimeMillis();
            // With an identity object present the call goes through executeAs; otherwise it is
            // executed as is.
            response = (connectAsIdentity == null) ? context.execute(request) : context.executeAs(request, connectAsIdentity);
            requestEndTime = System.currentTimeMillis();
            long diff = requestEndTime - requestStartTime;
            // 0 ms is possible - warn about it, but don't stop processing!
            if (diff == 0) {
                logger.warn(MN, Messages.logger.too_fast_response, request.getRequestLine().getUri());
            }
            if (logger.isTraceEnabled()) {
                logger.trace(MN, "HTTP invoke took (ms):" + diff + " url:" + request.getRequestLine().getUri());
            }
            // Appended after execute, so the transcript reads request block, then response block,
            // then (at debug level) the body.
            addResponseHeadersToOutBuffer(response, requestResponseOutbuffer);
        } catch (IOException e) {
            // The request line is put into the message so the failing URL shows up in the stack
            // trace; no result is returned.
            throw new RuntimeException("Failed to execute HTTP request " + request.getRequestLine() + ": " + e, e);
        }

        InvocationResult result = null;
        // A null entity (for example after HEAD) skips all parsing and yields an empty result that
        // still gets status and headers below.
        responseEntity = response.getEntity();
        if (responseEntity != null) {
            // Content type precedence: the caller's returnedContentType, then the media type of
            // the response header, then "text/html". For "application/json; charset=utf-8"
            // getContentType gives "application/json".
            String contentType = (String) getValue(param, RETURNED_CONTENT_TYPE, false);
            if (contentType == null) {
                contentType = getContentType(responseEntity);
            }
            if (contentType == null) {
                contentType = "text/html";
            }

            // Only logs a mismatch warning; it never stops the call.
            validateContentType(param, responseEntity, requestResponseOutbuffer);

            // A caller-given returnedContentEncoding skips all header inspection.
            String contentEncoding = (String) getValue(param, RETURNED_CONTENT_ENCODING, false);
            if (contentEncoding == null) {
                contentEncoding = getContentEncoding(responseEntity);
                // A Content-Encoding token other than gzip is not a charset, so the charset
                // parameter of Content-Type is used instead.
                if (contentEncoding != null && responseEntity.getContentEncoding() != null
                        && !contentEncoding.toLowerCase().contains("gzip")) {
                    // Example: Content-Encoding "deflate" with Content-Type "text/plain;
                    // charset=ISO-8859-1" ends with "ISO-8859-1"; if Content-Type has no charset
                    // parameter the encoding becomes null.
                    contentEncoding = getContentTypeCharset(responseEntity);
                }
            }

            InputStream in = null;
            try {

                in = responseEntity.getContent();

                // The substring test also matches values such as "x-gzip".
                if (contentEncoding!=null && contentEncoding.toLowerCase().contains("gzip")) {
                    // The GZIPInputStream constructor reads the gzip header at once, so an empty
                    // body throws EOFException here and becomes an empty result.
                    try{
                        in = new GZIPInputStream(in);
                    }catch(EOFException e){
                        result = new InvocationResult(); // No content
                    }
                    // "gzip" is not a charset, so it is cleared and the decompressed bytes are
                    // decoded with the default charset later.
                    contentEncoding = null;
                }

                // Still null unless the gzip body was empty.
                if(result==null){
                    result = parseResponseContent(in, contentType, contentEncoding, requestResponseOutbuffer);
                }


                if (logger.isTraceEnabled()) {
                    // Measured from requestEndTime, so it also includes header handling and
                    // validateContentType.
                    long parseTime = System.currentTimeMillis();
                    logger.trace(MN, "HTTP response parsing took (ms):" + (parseTime - requestEndTime) + " url:" + request.getRequestLine().getUri());
                }

                if (!result.isSuccess()) {
                    // The transcript holds the response body only when debug logging was on during
                    // parsing.
                    logger.info("RequestAndResponse", Messages.logger.requestAndResponseContent, requestResponseOutbuffer.toString());
                }
            } catch (Exception e) {
                // Any failure while reading or parsing logs the transcript first, so the raw
                // exchange is kept even though the call fails.
                logger.info("RequestAndResponse", Messages.logger.requestAndResponseContent, requestResponseOutbuffer.toString());
                String actualContentType = null;
                if (responseEntity.getContentType() != null) {
                    actualContentType = responseEntity.getContentType().getValue();
                }
                String msg = ("Failed to read the HTTP response to: " + request.getRequestLine().getUri() + " \n" + e.getLocalizedMessage());
                // Example: expected "application/json" but header "text/html; charset=utf-8" adds
                // the mismatch note; a missing header always adds it.
                if ((actualContentType == null) || (!actualContentType.contains(contentType.toLowerCase()))) {
                    msg = msg + "\nresponse has unexpected content type:" + actualContentType + " . Server expects:" + contentType;
                }
                throw new RuntimeException(msg, e);
            } finally {
                // Runs on success and failure, draining the entity so the connection can be
                // reused, then closing the stream that may wrap it.
                EntityUtils.consumeQuietly(responseEntity);
                IOUtils.closeQuietly(in);
            }
        } else {
            //no content:
            result = new InvocationResult();
        }

        // Added on every path, including the empty-entity one.
        result.putData("statusCode", response.getStatusLine().getStatusCode());
        result.putData("statusReason", response.getStatusLine().getReasonPhrase());

        // Repeated header names are gathered in arrival order: two Set-Cookie headers "a=1" and
        // "b=2" give ["a=1","b=2"], a third is appended, and a name seen once stays a plain
        // string. Names are matched case-sensitively.
        Header[] headers = response.getAllHeaders();
        JSONObject jsonHeaders = new JSONObject();
        for(Header h:headers) {
            String headerName = h.getName();
            String headerValue = h.getValue();
            if(jsonHeaders.containsKey(headerName) == true) {
                if(jsonHeaders.get(headerName) instanceof JSONArray) {
                    ((JSONArray)jsonHeaders.get(headerName)).add(h.getValue());
                }else {
                    JSONArray headerArray = new JSONArray();
                    headerArray.add((String)jsonHeaders.get(headerName));
                    headerArray.add(headerValue);
                    jsonHeaders.remove(headerName);
                    jsonHeaders.put(headerName, headerArray);
                }
            }
            else {
                jsonHeaders.put(headerName, headerValue);
            }
        }
       
        result.putData("responseHeaders", JSObjectConverter.jsonToScriptable(jsonHeaders));

        // responseTime covers only execute; totalTime runs up to now and so also includes reading,
        // parsing and header conversion.
        result.putData("responseTime", requestEndTime - requestStartTime);
        result.putData("totalTime", System.currentTimeMillis() - requestStartTime);

        return result;
    }

    /**
     * Checks only when both the caller's returnedContentType and the response media type are
     * known, and only for XML or JSON expectations. An XML expectation also accepts xhtml:
     * expected "application/xml" with response "application/xhtml+xml" passes, while response
     * "application/json" logs a warning.
     */
    private void validateContentType(Scriptable param, HttpEntity responseEntity, StringBuffer requestResponseOutbuffer){

        String expectedContentType = (String) getValue(param, RETURNED_CONTENT_TYPE, false);
        String responseContentType = getContentType(responseEntity);

        if(expectedContentType == null || responseContentType == null){
            return;
        }

        boolean isAbsProdContentTypeWarning = false;

        if(expectedContentType.contains("xml")){
            isAbsProdContentTypeWarning = (!responseContentType.contains("xml") && !responseContentType.contains("xhtml"));  
        } else if(expectedContentType.contains("json")){
            isAbsProdContentTypeWarning = !responseContentType.contains("json");      
        }    

        if(isAbsProdContentTypeWarning){
            logger.warn("validateContentType", Messages.logger.contentTypeMismatch, expectedContentType, responseContentType, requestResponseOutbuffer.toString());
        }

    }

    /**
     * Cookies go into the context's cookie handling rather than onto the request, so invoke calls
     * this after the request is built and before execution.
     */
    protected void addCookies(Scriptable param, HttpClientContext context) {
        List<BasicClientCookie> cookies = getCookies(param);
        if ((cookies != null) && (!cookies.isEmpty())) {
            context.addCookies(cookies);
        }
    }

    protected void validateParameters(Scriptable param) {

        AdapterUtil.warnAboutIgnoredParameters(param, logger, ALLOWED_PARAMETERS);

    }

    /**
     * Path and method are mandatory, and so is contentType whenever a body object is given. The
     * method is matched ignoring case; HEAD is built without a body, and GET, OPTIONS and TRACE
     * pass null as an extra HttpUtil argument. An unknown method throws IllegalArgumentException
     * before anything is sent or any timeout is read.
     */
    protected HttpRequestBase createHttpRequest(Scriptable param, HttpClientContext context, StringBuffer requestResponseOutbuffer) {

        String path = getQueryPath(param);
        List<NameValuePair> query = getQueryParameters(param);
        String method = (String) getValue(param, METHOD, true);
        String queryParamsEncoding = (String) getValue(param, QUERY_PARAMS_ENCODING, false);
        String content = null;
        Scriptable bodyParam = (Scriptable) getValue(param, BODY, false);
        String contentType = (bodyParam == null) ? null : (String) getValue(bodyParam, HTTP.BODY_CONTENT_TYPE, true);

        content = getBodyContent(bodyParam);
        HttpRequestBase request;

        if (method.equalsIgnoreCase(GET_METHOD)) {
            request = HttpUtil.createGet(path, query, null, content, contentType, queryParamsEncoding);
        } else if (method.equalsIgnoreCase(POST_METHOD)) {
            request = HttpUtil.createPost(path, query, content, contentType, queryParamsEncoding);
        } else if (method.equalsIgnoreCase(PUT_METHOD)) {
            request = HttpUtil.createPUT(path, query, content, contentType, queryParamsEncoding);
        } else if (method.equalsIgnoreCase(DEL_METHOD)) {
            request = HttpUtil.createDELETE(path, query, content, contentType, queryParamsEncoding);
        } else if (method.equalsIgnoreCase(HEAD_METHOD)) {
            request = HttpUtil.createHEAD(path, query, queryParamsEncoding);
        } else if (method.equalsIgnoreCase(PATCH_METHOD)) {
            request = HttpUtil.createPATCH(path, query, content, contentType, queryParamsEncoding);
        } else if (method.equalsIgnoreCase(OPTIONS_METHOD)) {
            request = HttpUtil.createOPTIONS(path, query, null, content, contentType, queryParamsEncoding);
        } else if (method.equalsIgnoreCase(TRACE_METHOD)) {
            request = HttpUtil.createTRACE(path, query, null, content, contentType, queryParamsEncoding);
        } else {
            throw new IllegalArgumentException("Unsupported HTTP method '" + method + "'. Only " 
                    + "GET/POST/PUT/DELETE/HEAD methods are supported.");
        }
        // The transcript snapshot is taken before the caller's headers are added below, so those
        // headers do not appear in it.
        addRequestHeadersToOutBuffer(requestResponseOutbuffer, request);
        addRequestBodyToOutBuffer(requestResponseOutbuffer, content);

        List<Header> requestHeaders = getHeaders(param);
        for (Header header : requestHeaders) {
            request.addHeader(header);
        }



        // -1 marks "no manager"; only positive values are set, so zero or negative keeps the
        // RequestConfig defaults.
        int connectionTO = -1, socketTO = -1;
        HTTPConnectionManager mgr = context.getAdapterConnManager();
        if (mgr != null) {
            connectionTO = mgr.getConnectionTimeoutInMilliseconds();
            socketTO = mgr.getSocketTimeoutInMilliseconds();
        }

        RequestConfig.Builder configRequestBuilder = RequestConfig.custom();

        if (connectionTO > 0) {
            configRequestBuilder.setConnectTimeout(connectionTO);
        }
        if (socketTO > 0) {
            configRequestBuilder.setSocketTimeout(socketTO);
        }

        // Connection timeout precedence: per-call parameter, then the current procedure's request
        // timeout, then the manager value set above.
        int tcpConnectionTimeout = 0;

        Object connTimeout = getValue(param, HTTP.TCP_CONNECTION_TIMEOUT, false);
        int pre63ProcedureTimeout = 0;
        if (connTimeout != null) {
            // Parsed through Double because script numbers arrive as doubles; 2500.7 or "2500"
            // both give 2500, truncated by the cast.
            tcpConnectionTimeout = (int) Double.parseDouble(connTimeout.toString());
        } else {
            try {
                // Failure to read the current procedure is only logged at debug level and leaves
                // the timeout at 0, so the manager value stays.
                Procedure procedure = Procedure.getCurrentProcedure();
                if (procedure.getRequestTimoutInMillis() > 0) {
                    pre63ProcedureTimeout = (int) procedure.getRequestTimoutInMillis();
                    tcpConnectionTimeout = pre63ProcedureTimeout;
                }
            } catch (Exception e) {
                logger.debug(e, "createHttpRequest",  e.getMessage());
            }        }
        
        if(tcpConnectionTimeout > 0){
            configRequestBuilder.setConnectTimeout(tcpConnectionTimeout);
        }
        
        // Socket timeout precedence mirrors the connection one, but pre63ProcedureTimeout is only
        // set when no per-call connection timeout was given. Example:
        // connectionTimeoutInMilliseconds 1000 with no socket timeout leaves tcpSocketTimeout at
        // 0, so the manager socket timeout applies.
        int tcpSocketTimeout = 0;

        Object socketTimeout = getValue(param, HTTP.TCP_SOCKET_TIMEOUT, false);
        if (socketTimeout != null) {
            tcpSocketTimeout = (int) Double.parseDouble(socketTimeout.toString());
        } else {
            try {
                if (pre63ProcedureTimeout > 0) {
                    tcpSocketTimeout = pre63ProcedureTimeout;
                }
            } catch (Exception e) {
                logger.debug(e, "createHttpRequest", e.getMessage());
            }
        }
        
        if (tcpSocketTimeout > 0) {
            configRequestBuilder.setSocketTimeout(tcpSocketTimeout);
        }
        
        if (configRequestBuilder != null) {
            // Built after all overrides, so later positive values replace the manager defaults.
            request.setConfig(configRequestBuilder.build());
        }

        return request;
    }

    /**
     * A JS object body is serialised to formatted JSON text; any other value is cast to String.
     * The content key is mandatory once a body object exists.
     */
    private String getBodyContent(Scriptable bodyParam){

        String content;
        if (bodyParam == null) {
            content = null;
        } else if (getValue(bodyParam, BODY_CONTENT, true) instanceof ScriptableObject) {
            ScriptableObject scriptable = (ScriptableObject) getValue(bodyParam, BODY_CONTENT, true);
            content = JSObjectConverter.toFormattedJSONString(scriptable);
        } else {
            content = (String) getValue(bodyParam, BODY_CONTENT, true);
        }
        return content;

    }

    /**
     * Routes by substring of the lowercased type: "json" or "javascript" goes to JSON, "plain" to
     * text, anything else to processXMLData with the reader and the original type. "text/html"
     * thus takes the XML path with a plain InputStreamReader, while "application/xhtml+xml" gets a
     * UnicodeReader.
     */
    private InvocationResult parseResponseContent(InputStream in, String contentType, String encoding, StringBuffer requestResponseOutbuffer){
        in = handleResponseContentForDebug(in, requestResponseOutbuffer, encoding);
        InvocationResult result;
        Reader reader;

        String contentTypeLower = contentType.toLowerCase();
        boolean plainText = false;
        boolean jsonTypeReturned = false;
        boolean xmlTypeReturned = false;
        if (contentTypeLower.contains("json") || contentTypeLower.contains("javascript")) { // for "json"
            // and
            // "javascript"
            jsonTypeReturned = true;

        } else if (contentTypeLower.contains("plain")) {
            plainText = true;

        } else {
            xmlTypeReturned = true;
        }

        if (jsonTypeReturned) {
            reader = createContentReader(in, encoding, false, requestResponseOutbuffer);
            result = new InvocationResult(getResponseAsScriptable(reader));

        } else if (plainText) {
            reader = createContentReader(in, encoding, false, requestResponseOutbuffer);
            result = new InvocationResult();
            // Plain text is returned under the "text" key rather than as parsed data.
            result.putData("text", getResponseAsString(reader));

        } else {
            reader = createContentReader(in, encoding, contentTypeLower.contains("xml"), requestResponseOutbuffer);
            Object[] payload = { reader, contentType };

            result = processXMLData(payload);
        }
        return result;
    }

    /**
     * Only at debug level: reads the whole body into memory, appends it to the transcript decoded
     * with the given charset, and returns a fresh stream over the same bytes. The source stream is
     * closed by the copy.
     */
    private InputStream handleResponseContentForDebug(InputStream in, StringBuffer requestResponseOutbuffer, String encoding){

        if(!logger.isDebugEnabled()){
            return in;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            copyResponseStream(in, output);
        } catch (IOException e) {
            logger.error("createContentReader", Messages.logger.failedToReadHTTPResponse);
            throw new RuntimeException(e);
        }

        byte[] copiedContent = output.toByteArray();
        String responseContentString = null;

        if (encoding == null) {
            responseContentString = new String(copiedContent);
        } else {
            try {
                responseContentString = new String(copiedContent, encoding);
            } catch (UnsupportedEncodingException e) {
                // The fallback to the platform charset affects only the transcript text, not the
                // bytes handed on for parsing.
                logger.debug("handleResponseContentForDebug", "Unable to print response content in the specified charset: '"
                        + encoding + "'. Using default encoding.");
                responseContentString = new String(copiedContent);
            }
        }
        requestResponseOutbuffer.append(responseContentString);
        return new ByteArrayInputStream(copiedContent);
    }

    /**
     * Copies byte by byte; an EOFException ends the copy just like a -1 read, and the input is
     * closed afterwards.
     */
    private void copyResponseStream(InputStream in, OutputStream out) throws IOException {
        try {
            for (int nextByte = in.read(); nextByte != -1; nextByte = in.read()) {
                out.write(nextByte);
            }
        } catch (EOFException e) {

        }
        in.close();
    }

    /**
     * XML bodies go to UnicodeReader with the encoding as given, possibly null; other bodies use
     * an InputStreamReader with UTF-8 as fallback. An unknown charset name raises
     * UnsupportedEncodingException, which is rethrown and then turned into the "Failed to read"
     * error by execRequest.
     */
    private Reader createContentReader(InputStream in, String encoding, boolean isXml, StringBuffer requestResponseOutbuffer) {

        Reader reader = null;
        try {

            if (isXml) {
                reader = new UnicodeReader(in, encoding);
            } else {
                reader = new InputStreamReader(in, (encoding == null) ? DEFAULT_ENCODING : encoding);
            }

            // By this point, at debug level, the transcript already contains the response body
            // added by handleResponseContentForDebug.
            if (logger.isDebugEnabled()) {
                // createContentReader -> execRequest
                logger.debug("RequestAndResponse", requestResponseOutbuffer.toString());
            }

            return reader;
        } catch (UnsupportedEncodingException e) {
            logger.error("createContentReader", Messages.logger.failedToReadHTTPResponse);
            throw new RuntimeException(e);
        } catch (IOException e) {
            logger.error("createContentReader", Messages.logger.failedToReadHTTPResponse);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Trimming first lets a body with leading whitespace still be seen as an array. A top-level
     * array is wrapped as an object: "[1,2]" becomes {"array":[1,2]}. An empty body gives an empty
     * object instead of a parse error.
     */
    private Scriptable getResponseAsScriptable(Reader reader) {
        String jsonStr = getResponseAsString(reader).trim();
        try {
            if (jsonStr.startsWith("[")) {
                JSONObject obj = new JSONObject();
                obj.put("array", JSONArray.parse(jsonStr));
                return JSObjectConverter.jsonToScriptable(obj);
            }
            if (jsonStr.isEmpty()) {
                return JSObjectConverter.jsonToScriptable(new JSONObject());
            }
            else {
                return convertToScriptable(jsonStr);
            }
    
        } catch (IOException e) {
            // The offending text is put into the message to make failed parses traceable.
            throw new RuntimeException("Failed to parse JSON string\n" + jsonStr, e);
        }
    }
    
    /**
     * Being protected, a subclass can replace this step; the text goes through
     * AdapterUtil.replaceZeroScientificNotation before JSONObject.parse.
     */
    protected Scriptable convertToScriptable(String jsonStr) throws IOException {
        return JSObjectConverter.jsonToScriptable(JSONObject.parse(AdapterUtil.replaceZeroScientificNotation(jsonStr)));
    }
    
    /**
     * Rejoins lines with "\n" and drops the last one, so CRLF becomes LF and a single trailing
     * line break is removed: "a\r\nb\n" gives "a\nb". An empty body gives "".
     */
    private String getResponseAsString(Reader reader) {
        String jsonStr = "";
        try {
            BufferedReader br = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            if (sb.length() > 0) {
                jsonStr = sb.substring(0, sb.length() - 1);
            }
            return jsonStr;
        } catch (IOException e) {
            throw new RuntimeException("Failed to read from the HTTP response: " + e, e);
        }
    }
    
    /**
     * Returns the media type of the first header element without its parameters, or null when the
     * header is absent or empty.
     */
    private String getContentType(HttpEntity entity) {
        Header contentType = entity.getContentType();
        if (contentType != null) {
            HeaderElement[] values = contentType.getElements();
            if (values.length > 0) {
                String name = values[0].getName();
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * A Content-Encoding header wins outright; otherwise returns the value of a Content-Type
     * element whose own name is "charset", unlike getContentTypeCharset, which reads element
     * parameters.
     */
    private String getContentEncoding(HttpEntity entity) {
        Header header = entity.getContentEncoding();
        if (header != null) {
            return header.getValue();
        }
        header = entity.getContentType();
        if (header != null) {
            HeaderElement[] values = header.getElements();
            for (HeaderElement element : values) {
                if ("charset".equalsIgnoreCase(element.getName())) {
                    return element.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Returns the charset parameter of the first Content-Type element that has one, or null.
     */
    private String getContentTypeCharset(HttpEntity entity) {
        Header header = entity.getContentType();
        if (header != null) {
            for (HeaderElement element : header.getElements()) {
                NameValuePair charset = element.getParameterByName("charset");
                if (charset != null) {
                    return charset.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Each property of the parameters object becomes one name/value pair, in the order getIds
     * returns them; an absent object gives an empty list.
     */
    private List<NameValuePair> getQueryParameters(Scriptable param) {
        List<NameValuePair> res = new ArrayList<NameValuePair>();
        Scriptable queryParameters = (Scriptable) getValue(param, QUERY_PARAMETERS, false);
        if (queryParameters != null) {
            for (Object id : queryParameters.getIds()) {
                String name = (String) id;
                String value = (String) JSUtils.getValue(queryParameters, name, false);
                res.add(new BasicNameValuePair(name, value));
            }
        }
        return res;
    }

    /**
     * Mandatory; a leading slash is added when missing, so "api/items" becomes "/api/items".
     */
    private String getQueryPath(Scriptable param) {
        String path = getValue(param, PATH, true).toString();
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    /**
     * Same pattern as the query parameters: one header per property, none when the headers object
     * is absent.
     */
    private List<Header> getHeaders(Scriptable param) {
        List<Header> headers = new ArrayList<Header>();
        Scriptable headerParameters = (Scriptable) getValue(param, HEADERS, false);
        if (headerParameters != null) {
            for (Object id : headerParameters.getIds()) {
                String name = (String) id;
                String value = (String) JSUtils.getValue(headerParameters, name, false);
                headers.add(new BasicHeader(name, value));
            }
        }

        return headers;
    }

    /**
     * Each cookie's path is set to the normalised request path, computed again here from the same
     * path key.
     */
    private List<BasicClientCookie> getCookies(Scriptable param) {
        List<BasicClientCookie> res = new ArrayList<BasicClientCookie>();
        Scriptable cookieParameters = (Scriptable) getValue(param, COOKIES, false);
        if (cookieParameters != null) {
            String path = getQueryPath(param);
            for (Object id : cookieParameters.getIds()) {
                String name = (String) id;
                String value = (String) JSUtils.getValue(cookieParameters, name, false);
                BasicClientCookie cookie = new BasicClientCookie(name, value);
                cookie.setPath(path);
                res.add(cookie);
            }
        }
        return res;
    }

    /**
     * A null result means execRequest uses plain execute instead of executeAs.
     */
    protected UserIdentity getConnectAsIdentity(Scriptable src) {
        Scriptable jsIdentity = (Scriptable) getValue(src, CONNECT_AS_IDENTITY, false);
        return (jsIdentity == null) ? null : new UserIdentity("connect-as", jsIdentity);
    }

    /**
     * Single lookup point for option values; a subclass can override it to change how every option
     * is read.
     */
    protected Object getValue(Scriptable src, String name, boolean isMandatory) {
        return JSUtils.getValue(src, name, isMandatory);
    }
    
    /**
     * Writes "request:", the request URI, then one "Name=value" line per header present at the
     * time of the call.
     */
    private static void addRequestHeadersToOutBuffer(StringBuffer requestResponseOutbuffer, HttpRequest request) {

        if (request != null) {
            requestResponseOutbuffer.append("request:\n");
            String reqUriPath = request.getRequestLine().getUri();
            requestResponseOutbuffer.append(reqUriPath);
            requestResponseOutbuffer.append('\n');
            Header[] allHeaders = request.getAllHeaders();
            if (allHeaders != null && allHeaders.length > 0) {
                for (Header current : allHeaders) {
                    requestResponseOutbuffer.append(current.getName()).append('=').append(current.getValue() + "\n");
                }
            }
        }

    }

    /**
     * A null body writes nothing.
     */
    private static void addRequestBodyToOutBuffer(StringBuffer requestResponseOutbuffer, String body) {
        if (body != null) {
            requestResponseOutbuffer.append(body + "\n");
        }
    }

    /**
     * Writes "\nresponse:", the reason phrase (the status code is not written), then one
     * "Name=value" line per header.
     */
    private static void addResponseHeadersToOutBuffer(HttpResponse response, StringBuffer requestResponseOutbuffer) {

        if (response != null) {
            requestResponseOutbuffer.append("\nresponse:\n");
            String responseLine = "";
            if (response.getStatusLine() != null) {
                responseLine = response.getStatusLine().getReasonPhrase();
            }
            requestResponseOutbuffer.append(responseLine);
            requestResponseOutbuffer.append('\n');
            Header[] allHeaders = response.getAllHeaders();
            if (allHeaders != null && allHeaders.length > 0) {
                for (Header current : allHeaders) {
                    requestResponseOutbuffer.append(current.getName()).append('=').append(current.getValue() + "\n");
                }
            }
        }

    }

    /**
     * Reads the whole reader into a string for the transcript; since the original reader is
     * consumed and closed, it returns a new reader over the same text.
     */
    @SuppressWarnings("unused")
    private static Reader addResponseBodyToOutBuffer(StringBuffer requestResponseOutbuffer, Reader reader) throws IOException {
        StringWriter htmlWriter = new StringWriter();
        IOUtils.copy(reader, htmlWriter);
        reader.close();
        String body = htmlWriter.toString();
        requestResponseOutbuffer.append(body);
        htmlWriter.close();
        // now this reader should be readable
        return new BufferedReader(new StringReader(body));

    }
    
}
