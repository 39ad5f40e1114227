/*
 * Builds and sends HTTP requests to an OData-style gateway service and turns each reply into a
 * Gson JsonObject. The public fetch, create, update, delete and service-function methods use the
 * shared NWGatewayClientContext. They call createHttpRequest to assemble the URL, body, headers
 * and timeouts, then run the request either plainly or as a given UserIdentity, and pass the
 * response to parseResponse. The context carries state between calls: parseResponse and
 * updateToken store any x-csrf-token that comes back, and POST, PUT and DELETE first send a HEAD
 * request to refresh that token before adding it. Each result gets statusCode, statusReason and
 * responseHeaders added to the parsed body.
 */
package com.ralsalor.adapters.nwgateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.util.HttpUtil;
import com.ralsalor.core.Messages;
import com.ralsalor.integration.model.Procedure;
import com.ralsalor.server.auth.api.UserIdentity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.joda.time.DateTime;
import org.mozilla.javascript.Scriptable;

public class NWClient {

    private static final RalsalorServerLogger logger = new RalsalorServerLogger(NWClient.class, RalsalorLogger.MessagesBundles.CORE);

    public static final String PATCH_METHOD = "PATCH";

    /**
     * Sends the named method against the context's current target collection, which this method
     * does not change. Keys become name=value query pairs only when the context is flagged as a
     * function call; otherwise they form the parenthesised key segment. A null userIdentity runs
     * the request through the context's plain execute.
     */
    public JsonObject invokeServiceFunction(NWGatewayClientContext context, UserIdentity userIdentity, JsonObject param, JsonArray keys, String method) {
        // create the HTTP request
        HttpRequestBase request = createHttpRequest(context, userIdentity, param, keys, null, null, null, null, null, null, null,method);
        HttpResponse response = null == userIdentity ? context.execute(request) : context.executeAs(request, userIdentity);
        JsonObject result = parseResponse(response, context);
        return result;
    }

    /**
     * Fetches the document's whole collection with no keys or query options, so the URL's query
     * string holds only the sap-client parameter.
     */
    public JsonObject fetchBO(NWGatewayClientContext context, BusinessObjectDocument bod, UserIdentity userIdentity, JsonObject param) {
        return fetchBO(context, bod.getCollectionName(), userIdentity, param, null,null,null,null,null,null,null,null);
    }

    /**
     * Each optional argument may be null or empty and is then left out of the URL. For example,
     * keys [{Name:"Id",value:"7"}] with property "$value" give root + collection +
     * "(Id='7')/$value", and no Accept: application/json header is sent.
     */
    public JsonObject fetchBO(NWGatewayClientContext context, String tarCollName, UserIdentity userIdentity, JsonObject param, JsonArray keys, JsonArray select, JsonArray expand, String property, String filter, String top, String skip, String custom) {

        // This must come before createHttpRequest, because the URL is read from the context's
        // target collection.
        context.setTargetCollection(tarCollName);
        // create the HTTP request
        HttpRequestBase request = createHttpRequest(context, userIdentity, param, keys, select, expand,property, filter,top, skip, custom, "GET");
        HttpResponse response = null == userIdentity ? context.execute(request) : context.executeAs(request, userIdentity);
        JsonObject result = parseResponse(response, context);
        return result;
    }

    /**
     * PUT goes to the keyed entity URL, with the body taken from param's Content and Content-Type.
     * A HEAD token fetch runs while the request is being built.
     */
    public JsonObject updateBO(NWGatewayClientContext context, String tarCollName, UserIdentity userIdentity, JsonObject param, JsonArray keys) {

        context.setTargetCollection(tarCollName);
        // create the HTTP request
        HttpRequestBase request = createHttpRequest(context, userIdentity, param, keys, null,null,null,null,null,null,null,"PUT");
        HttpResponse response = null == userIdentity ? context.execute(request) : context.executeAs(request, userIdentity);
        JsonObject result = parseResponse(response, context);
        return result;
    }

    /**
     * POST goes to the collection URL itself with no key segment or query string; sap-client
     * travels only as a header.
     */
    public JsonObject createBO(NWGatewayClientContext context, String tarCollName, UserIdentity userIdentity, JsonObject param) {

        context.setTargetCollection(tarCollName);
        
        // create the HTTP request
        HttpRequestBase request = createHttpRequest(context, userIdentity, param, null, null,null,null,null,null,null,null,"POST");
        HttpResponse response = null == userIdentity ? context.execute(request) : context.executeAs(request, userIdentity);
        JsonObject result = parseResponse(response, context);
        return result;
    }


    /**
     * DELETE sends no body; the keyed URL and a freshly fetched CSRF token identify the entity to
     * remove.
     */
    public JsonObject deleteBO(NWGatewayClientContext context, String tarCollName, UserIdentity userIdentity, JsonObject param, JsonArray keys) {

        context.setTargetCollection(tarCollName);
        
        // create the HTTP request
        HttpRequestBase request = createHttpRequest(context, userIdentity, param, keys, null, null,null,null,null,null,null,"DELETE");
        HttpResponse response = null == userIdentity ? context.execute(request) : context.executeAs(request, userIdentity);
        JsonObject result = parseResponse(response, context);
        return result;
    }

    /**
     * A JSON object body becomes the result itself. A JSON body that is an array or primitive is
     * dropped, leaving an empty object. Any other body is kept as text under RETURN. Status and
     * headers are then added to the same object, so a body member named statusCode or
     * responseHeaders is replaced.
     */
    private JsonObject parseResponse(HttpResponse response, NWGatewayClientContext context) {

        JsonObject result = new JsonObject();

        HttpEntity responseEntity = response.getEntity();
        if (responseEntity != null) {
            // Get the response content type and encoding
            String contentType = getContentType(responseEntity);
            if (contentType == null) {
                // Without a Content-Type the body fails the json check below and is returned as
                // text under RETURN.
                contentType = "text/html";

            }

            // A charset taken from Content-Type names the reader's charset. An unknown name
            // raises UnsupportedEncodingException, which is an IOException and is rethrown below.
            String contentEncoding = getContentEncoding(responseEntity);
            if (contentEncoding == null) {
                contentEncoding = "UTF-8";
            }

            InputStream in = null;
            try {
                in = responseEntity.getContent();
                InputStreamReader reader = new InputStreamReader(in, contentEncoding);

                // The lower-case check means Application/JSON is parsed as JSON too.
                if (contentType.toLowerCase().contains("json")) {

                    JsonReader jsonReader = new JsonReader(reader);

                    JsonParser parser = new JsonParser();
                    // Malformed JSON raises Gson's unchecked parse exception, which the
                    // IOException catch does not intercept; the finally block still closes the
                    // stream.
                    JsonElement responseBody = parser.parse(jsonReader);

                    if (responseBody.isJsonObject()) {
                        result = responseBody.getAsJsonObject();
                    }
                } else {
                    result.addProperty("RETURN", getResponseAsString(reader));
                }

            } catch (IOException e) {
                // Read failures are rethrown unchecked with the cause kept, so the public methods
                // declare no checked exceptions.
                throw new RuntimeException("Failed to read the HTTP response: " + e, e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    // A failed close is only logged, because the result has already been read.
                    logger.error(e, "parseResponse", Messages.logger.failedClosingInputStream, response);
                }
            }
        } else {
            result = new JsonObject();
        }

        result.addProperty("statusCode", response.getStatusLine().getStatusCode());
        result.addProperty("statusReason", response.getStatusLine().getReasonPhrase());

        // Get All Response Headers
        Header[] headers = response.getAllHeaders();
        JSONObject jsonHeaders = new JSONObject();
        for (Header h : headers) {
            String headerName = h.getName();
            String headerValue = h.getValue();

            // check if the headerName is XCSRF Token
            if (headerName.equalsIgnoreCase("x-csrf-token")) {
                // Every response, including GET replies to the fetch header, updates the token the
                // context keeps for later modifying calls. If the header repeats, the last value
                // wins.
                context.setXcsrfToken(headerValue);
            }

            // Repeated names are merged. The first value is stored as a string, the second turns
            // it into an array of both, and later ones are appended; two Set-Cookie headers a and
            // b give ["a","b"]. Matching is case-sensitive, so Set-Cookie and set-cookie stay
            // separate keys.
            if (jsonHeaders.containsKey(headerName)) {

                if (jsonHeaders.get(headerName) instanceof JSONArray) {

                    ((JSONArray) jsonHeaders.get(headerName)).add(h.getValue());

                } else {

                    JSONArray headerArray = new JSONArray();
                    headerArray.add((String) jsonHeaders.get(headerName));
                    headerArray.add(headerValue);
                    jsonHeaders.remove(headerName);
                    jsonHeaders.put(headerName, headerArray);
                }
            } else {
                jsonHeaders.put(headerName, headerValue);
            }
        }

        // The headers are collected in an IBM JSONObject and converted so they can be added as a
        // member of the Gson result.
        result.add("responseHeaders", JSONUtils.JSONObjectToGSONObject(jsonHeaders));
        return result;

    }
    /**
     * Builds the URL in a fixed order: key segment, then $select, $expand, $filter, $top, $skip
     * and sap-client, each joined by '&' after the first. custom then replaces the whole query,
     * and property is appended to the key segment. Only GET hands the built query string to
     * HttpUtil.
     */
    protected HttpRequestBase createHttpRequest(NWGatewayClientContext context, UserIdentity userIdentity, JsonObject param, JsonArray keys, JsonArray select, JsonArray expand, String property, String filter, String top, String skip, String custom, String method) {
        List<NameValuePair> query = null;
        String contentAsString = null;
        String contentType = "";
        String keyString = "";
        String queryString = "";

        if(param != null && !param.isJsonNull()) {

            query = getQueryParameters(param);

            // A body is set only when both Content and Content-Type exist and the type is exactly
            // application/json or application/atom+xml. For JSON, Content must be an object, or
            // Gson throws. With any other type contentAsString stays null, but contentType is
            // still passed on.
            if (param.has("Content") && param.has("Content-Type")) {
                contentType = param.get("Content-Type").getAsString();

                if ("application/json".equals(contentType)) {
                    contentAsString = param.get("Content").getAsJsonObject().toString();

                } else if ("application/atom+xml".equals(contentType)) {
                    contentAsString = param.get("Content").getAsString();
                }

            }
        }


        //add key array
        if(keys !=null && keys.size() > 0){


            // Function imports take keys as query pairs:
            // [{Name:"Id",value:"7"},{Name:"Ty",value:"A"}] gives Id='7'&Ty='A'. Here each key
            // must carry a value, whereas the entity branch below accepts a missing one.
            if(context.isFunctionCall()){


                //function call expects key values as query parameters with their names
                for (int i=0; i < keys.size(); i++){

                    JsonObject element = keys.get(i).getAsJsonObject();
                    String value = element.get("value").getAsString();

                    queryString += String.format("%s=%s", element.get("Name").getAsString(), buildValue(value));

                    // A non-object next element gets no separator, and the next pass then throws
                    // at getAsJsonObject.
                    if(i+1 < keys.size() && keys.get(i+1).isJsonObject()){
                        queryString += "&";
                    }

                }

            }else{

                //non function expects key values as part of url
                String keyUrl = "(";
                //example(CardInternalID1='123')
                for (int i=0; i < keys.size(); i++){

                    JsonObject element = keys.get(i).getAsJsonObject();

                    // A missing value yields '' through buildValue, so the pair still reads
                    // Name=''.
                    String value = ""; //value might not be present as part of put
                    if(element.get("value")!=null){
                        value = element.get("value").getAsString();

                    }

                    // With two keys this produces (Id='7',Ty='A'), using commas between pairs
                    // inside one parenthesis.
                    keyUrl += String.format("%s=%s", element.get("Name").getAsString(), buildValue(value));

                    if(i+1 < keys.size() && keys.get(i+1).isJsonObject()){
                        keyUrl += ",";
                    }

                }

                keyUrl += ")";
                keyString = keyUrl;

            }

            //add "/" only in case of a non function call
            if(!context.isFunctionCall()){
                // The trailing slash lets a property such as $value or $count follow directly;
                // with keys but no property the URL ends in ")/".
                keyString += "/";
            }
        }




        // Records whether the next option needs a leading '&'. It starts true only when the
        // function-call branch has already written key pairs.
        boolean alreadyAdded = !queryString.isEmpty(); // the key pairs of a function call come first

        //add select array
        if(select!=null && select.size() > 0){

            //check if query string already has content, if yes then we need to add '&' sign
            if(alreadyAdded){
                queryString +="&$select=";
            }
            else{
                queryString +="$select=";
            }

            alreadyAdded = true;

            for(int i=0; i < select.size(); i++){

                // Items are joined by commas without URL encoding, so ["A","B"] gives $select=A,B.
                String curSelect = select.get(i).getAsString();
                queryString += curSelect;
                //if this is not last element
                if(i+1 < select.size()){
                    queryString += ",";
                }
            }

        }

        //add expand array
        if(expand!=null && expand.size() > 0){

            //check if query string already has content, if yes then we need to add '&' sign
            if(alreadyAdded){
                queryString +="&$expand=";
            }
            else {
                queryString += "$expand=";
            }
            alreadyAdded = true;

            for(int i=0; i < expand.size(); i++){

                String curExpand = expand.get(i).getAsString();
                // Each expand entry is appended as given, so ["ToItems","ToPartner"] gives
                // $expand=ToItems,ToPartner.
                queryString+= curExpand;

                //if this is not last element
                if(i+1 < expand.size()){
                    queryString += ",";
                }
            }

        }


        if(filter!=null && filter.length() > 0){

            //check if query string already has content, if yes then we need to add '&' sign
            if(alreadyAdded){
                queryString +="&$filter=";
            }
            else {
                queryString += "$filter=";
            }
            alreadyAdded = true;

            // The filter text is appended unencoded, exactly as the caller passed it.
            queryString+=filter;
        }

        if(top!=null && top.length() > 0){


            //check if query string already has content, if yes then we need to add '&' sign
            if(alreadyAdded){
                queryString +="&$top=";
            }
            else {
                queryString += "$top=";
            }
            alreadyAdded = true;

            // top and skip are appended as raw strings; no numeric check is made.
            queryString+=top;
        }


        if(skip!=null && skip.length() > 0){

            //check if query string already has content, if yes then we need to add '&' sign
            if(alreadyAdded){
                queryString +="&$skip=";
            }
            else {
                queryString += "$skip=";
            }
            alreadyAdded = true;

            queryString+=skip;
        }



        //check if query string already has content, if yes then we need to add '&' sign
        if(alreadyAdded){
            // sap-client is appended on every call. For example, select [A] and top 5 with client
            // 100 give $select=A&$top=5&sap-client=100.
            queryString +="&sap-client=";
        }
        else {
            queryString += "sap-client=";
        }
        alreadyAdded = true;
        queryString += context.getSapSystemClient();


        //custom url string
        if(custom!=null && custom.length() >0){
            // A non-empty custom string discards everything built above, including sap-client.
            queryString = custom;
        }



        if(property!=null && property.length()>0){

            //property is appended after the key string
            //e.g.:$metadata, $count, $value
            keyString += property;

        }


        HttpRequestBase request;
        if(method.equalsIgnoreCase("GET")) {
            // Only GET gets the query string. The other methods send sap-client as a header
            // instead.
            request = HttpUtil.createGet(context.getExtendedTargetUrl(keyString), query, queryString);

        } else if(method.equalsIgnoreCase("POST")) {
            // POST uses the collection URL, so any keys or property passed in are ignored.
            request = HttpUtil.createPost(context.getTargetUrl(), query, contentAsString, contentType);
            request.addHeader("sap-client", context.getSapSystemClient());

        } else if(method.equalsIgnoreCase("PUT")) {
            request = HttpUtil.createPUT(context.getExtendedTargetUrl(keyString), query, contentAsString, contentType);
            request.addHeader("sap-client", context.getSapSystemClient());

        } else if(method.equalsIgnoreCase(PATCH_METHOD)) {
            // PATCH is not implemented
            throw new IllegalArgumentException("Unsupported HTTP method '" + method + "'. PATCH is not implemented.");

        } else if(method.equalsIgnoreCase("DELETE")) {
            request= HttpUtil.createDELETE(context.getExtendedTargetUrl(keyString), query);
            request.addHeader("sap-client", context.getSapSystemClient());

        } else if(method.equalsIgnoreCase("HEAD")) {
            // HEAD targets the service root, not the collection, matching the URL updateToken
            // uses.
            request= HttpUtil.createHEAD(context.getPath(), query);
            request.addHeader("sap-client", context.getSapSystemClient());

        } else {
            throw new IllegalArgumentException("Unsupported HTTP method '" + method + "'. Only GET/POST/PUT/DELETE/HEAD methods are supported.");
        }

        // JSON is requested except for HEAD and for raw $value reads, whose body is not JSON.
        if(!method.equalsIgnoreCase("HEAD") && (property==null || !property.endsWith("$value"))) {
            request.addHeader("Accept","application/json");
        }

        //For all HTTP methods except GET and HEAD, send the latest CSRF token.
        //GET and HEAD send 'fetch' so the back end returns a CSRF token in the response
        if(!method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("HEAD")){
            //Make a Head call to fetch new XCSRF-Token everytime a modifying method is called
            this.updateToken(context, userIdentity);
            // updateToken has just stored the fresh token in the context. If its response carried
            // none, the previous token is sent.
            request.addHeader("X-CSRF-Token", context.getXcsrfToken());

        }else{

            request.addHeader("X-CSRF-Token", "fetch");

        }

        // Caller headers are added after the defaults. Because addHeader appends, a repeated name
        // such as Accept gives a second header rather than a replacement.
        if(null != param && param.has("Headers")) {
            List<Header> requestHeaders = getHeaders(param);
            for (Header header : requestHeaders) {
                request.addHeader(header);
            }
        }

        logger.debug(null, request.toString());

        RequestConfig.Builder configRequestBuilder = RequestConfig.custom();
        NWGatewayConnectionManager.NWGatewayHttpConnectionManager connMgr = context.getConManager().getHttpConnectionManager();
        // The connection manager's timeouts are the base; positive values from param or the
        // procedure override them below.
        if(connMgr!=null) {

            int connTO = connMgr.getConnectionTimeoutInMilliseconds();
            int socketTO = connMgr.getSocketTimeoutInMilliseconds();

            configRequestBuilder.setConnectTimeout(connTO);
            configRequestBuilder.setSocketTimeout(socketTO);
        }


        //Take the TCP connection timeout from the parameters, if present, otherwise from the current procedure's request timeout.
        int tcpConnectionTimeout = 0; //by default
        // An explicit param value wins even when it is zero, and zero or negative then keeps the
        // base timeout, since only positive values are applied.
        if(param != null && param.has("connectionTimeoutInMilliseconds")){
            tcpConnectionTimeout = param.get("connectionTimeoutInMilliseconds").getAsInt();

        } else {
            try {
                // Any exception while reading the procedure's timeout is logged at debug level and
                // leaves the timeout at 0.
                Procedure procedure = Procedure.getCurrentProcedure();
                if (procedure.getRequestTimoutInMillis()>0) {
                    tcpConnectionTimeout = (int)procedure.getRequestTimoutInMillis();
                }
            } catch (Exception e) {
                logger.debug(e, "createHttpRequest",e.getMessage());
            }
        }

        if(tcpConnectionTimeout>0){
            configRequestBuilder.setConnectTimeout(tcpConnectionTimeout);
        }

        //Take the TCP socket timeout from the parameters, if present, otherwise from the current procedure's request timeout.
        int tcpSocketTimeout = 0; //by default
        // The socket timeout follows the same precedence as the connect timeout above: param, then
        // the procedure's request timeout, then the manager's base value.
        if(param != null && param.has("socketTimeoutInMilliseconds")){
            tcpSocketTimeout = param.get("socketTimeoutInMilliseconds").getAsInt();

        } else {
            try {
                Procedure procedure = Procedure.getCurrentProcedure();
                if (procedure.getRequestTimoutInMillis()>0) {
                    tcpSocketTimeout = (int)procedure.getRequestTimoutInMillis();
                }
            } catch (Exception e) {
                logger.debug(e, "createHttpRequest",e.getMessage());
            }
        }

        if(tcpSocketTimeout>0){
            configRequestBuilder.setSocketTimeout(tcpSocketTimeout);
        }

        // The built config replaces any request config, so every request carries these resolved
        // timeouts.
        request.setConfig(configRequestBuilder.build());

        return request;
    }

    /**
     * Method to Make a Head call to fetch new XCSRF-Token, as the user that the modifying request runs as
     */
    private void updateToken(NWGatewayClientContext nwcontext, UserIdentity userIdentity){

        // This extra round trip runs for each POST, PUT and DELETE while the request is being
        // built, before it is sent.
        HttpRequestBase request = HttpUtil.createHEAD(nwcontext.getPath(), null);

        request.addHeader("X-CSRF-Token","fetch");

        HttpResponse response = null == userIdentity ? nwcontext.execute(request) : nwcontext.executeAs(request, userIdentity);

        // If the reply has no token, the context keeps its previous one.
        if(response.getFirstHeader("x-csrf-token")!=null) {
            nwcontext.setXcsrfToken(response.getFirstHeader("x-csrf-token").getValue());
        }
    }


    /**
     * Formats a key value as an OData literal. Values containing Date( become datetime'...'
     * through ODataFormatUtil. Values shaped like a timestamp become URL-encoded, so
     * 2015-09-17T10:00:00 gives datetime%272015-09-17T10%3A00%3A00%27. Anything else is wrapped in
     * single quotes, with quotes inside it left as they are.
     */
    private String buildValue(String value){

        if(value.contains("Date(")){
            //date time offset: expected input for example: "/Date(1442480559679+000)/"

            //use odata format util
            DateTime time = ODataFormatUtil.parseDateTimeOffsetFromJson(value);
            return String.format("datetime'%s'", ODataFormatUtil.formatDateTimeOffsetForXml(time));
        }
        else if(value.matches("....-..-..T..:..:..")){
            try {
                return URLEncoder.encode(String.format("datetime'%s'", value), "UTF-8");

            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Date URL Encoding Failed");
            }
        }
        else{
            return String.format("'%s'", value);
        }
    }

    private String buildFiltersFromArray(JsonArray filters){

        String filtersAsString="";

        for(int i=0; i < filters.size(); i++ ){

            filtersAsString+=filters.get(i).getAsString();

        }

        try {
            filtersAsString = URLEncoder.encode(filtersAsString,"UTF-8" );

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("URL Encoding Failed");
        }

        return String.format("?$filter=%s", filtersAsString);
    }

    private List<NameValuePair> getQueryParameters(JsonObject param) {

        return null;
    }

    /**
     * Each non-null element must be a two-item array of name and value, such as
     * [["Accept-Language","de"]]; null elements are skipped.
     */
    private List<Header> getHeaders(JsonObject param) {

        List<Header> result = new ArrayList<Header>();
        JsonArray headers = param.getAsJsonArray("Headers");
        if (headers.size() > 0) {
            for (JsonElement element : headers) {
                if (!element.isJsonNull())
                    result.add(new BasicHeader(element.getAsJsonArray().get(0)
                            .getAsString(), element.getAsJsonArray().get(1)
                            .getAsString()));
            }
        }

        return result;
    }

    /**
     * Returns only the media type without parameters, so "application/json; charset=utf-8" gives
     * application/json.
     */
    private String getContentType(HttpEntity entity) {
        // Get the Content-Type header
        Header contentType = entity.getContentType();

        if (contentType != null) {
            // Get the header elements - expecting only one
            HeaderElement[] values = contentType.getElements();
            if (values.length > 0) {
                // Get the header element name - content type
                String name = values[0].getName();
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }

    private String getContentEncoding(HttpEntity entity) {
        // A Content-Encoding token (gzip, identity) is not a charset, so only Content-Type's is read
        Header header = entity.getContentType();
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
     * Reads the identity property of a script object. When present, it is wrapped as a
     * UserIdentity named connect-as; otherwise null is returned, which makes requests use plain
     * execute rather than executeAs.
     */
    protected UserIdentity getConnectAsIdentity(Scriptable src) {
        Scriptable jsIdentity = (Scriptable)JSUtils.getValue(src, "identity", false);
        return jsIdentity == null ? null : new UserIdentity("connect-as", jsIdentity);
    }

    /**
     * Rejoins lines with \n and drops the final one, so "a\r\nb\r\n" becomes "a\nb". An empty body
     * yields "".
     */
    private String getResponseAsString(Reader reader) {
        String jsonStr = "";
        try {
            BufferedReader br = new BufferedReader(reader);
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            if (sb.length() > 0) {
                jsonStr = sb.substring(0, sb.length() - 1);
            }

        } catch (IOException e) {
            throw new RuntimeException("Failed to read from the HTTP response: " + e, e);
        }
        return jsonStr;
    }
}
