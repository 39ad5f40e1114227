/*
 * Holds the per-connection state that NWClient reads and writes: the service root URL, the
 * sap-client value, the target collection, the CSRF token and the function-call flag, plus the
 * HttpClientContext that runs requests. URLs are built by plain concatenation of root, collection
 * and extension, so the slash between root and collection must be part of one of them. The token
 * and target collection are overwritten by later calls, so a context reflects its most recent
 * request.
 */
package com.ralsalor.adapters.nwgateway;

import com.ralsalor.adapters.http.HttpClientContext;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.server.auth.api.UserIdentity;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class NWGatewayClientContext {

    private static final RalsalorServerLogger logger = new RalsalorServerLogger(NWGatewayClientContext.class, RalsalorLogger.MessagesBundles.CORE);

    private String serviceRootUrl;
    /**
     * The default 001 is overwritten by the constructor with its client argument, even when that
     * is null.
     */
    String sapSystemClient = "001";

    private HttpClientContext httpContext;
    private String xcsrfToken;
    private String adapterName;
    private String userName;
    private String procedure;
    private String interest;
    private String targetCollection;//technical entity set name for example "SalesOrderCollection"
    private NWGatewayConnectionManager conManager;

    /**
     * createHttpRequest reads this flag to choose between key query pairs and a URL key segment.
     */
    private boolean functionCall = false; //by default assumes is not a function call

    public void setConManager(NWGatewayConnectionManager conManager) {
        this.conManager = conManager;
    }

    public String getXcsrfToken() {
        return xcsrfToken;
    }

    /**
     * Written from response headers and by the HEAD token fetch; read when adding X-CSRF-Token to
     * POST, PUT and DELETE requests.
     */
    public void setXcsrfToken(String xcsrfToken) {
        this.xcsrfToken = xcsrfToken;
    }

    public String getPath() {
        return serviceRootUrl;
    }

    public void setPath(String serviceRootUrl) {
        this.serviceRootUrl = serviceRootUrl;
    }

    public String getSapSystemClient() {
        return sapSystemClient;
    }

    public void setSapSystemClient(String sapSystemClient) {
        this.sapSystemClient = sapSystemClient;
    }

    public HttpClientContext getHttpContext() {
        return httpContext;
    }

    public void setHttpContext(HttpClientContext httpContext) {
        this.httpContext = httpContext;
    }

    public String getAdapterName() {
        return adapterName;
    }

    public void setAdapterName(String adapterName) {
        this.adapterName = adapterName;
    }

    public String getProcedure() {
        return procedure;
    }

    public void setProcedure(String procedure) {
        this.procedure = procedure;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public NWGatewayConnectionManager getConManager() {
        return conManager;
    }


    /**
     * The token and target collection start null; the token stays null until a response carries
     * one.
     */
    public NWGatewayClientContext(HttpClientContext httpContext, String client, String path, NWGatewayConnectionManager nwGatewayConnectionManager) {
        this.setHttpContext(httpContext);
        this.sapSystemClient = client;
        this.serviceRootUrl = path;
        this.conManager= nwGatewayConnectionManager;
    }

    public HttpResponse execute(HttpRequestBase request) {
        HttpResponse result = this.httpContext.execute(request);
        return result;
    }

    /**
     * An IOException is logged at debug level and rethrown wrapped in an unchecked exception. A plain
     * execute does not go through this catch.
     */
    public HttpResponse executeAs(HttpRequestBase request, UserIdentity connectAsIdentity) {
        HttpResponse response;
        try {
            response = this.httpContext.executeAs(request, connectAsIdentity);
            return response;
        } catch (IOException e) {
            logger.debug(e, "executeAs", "Error while executing request");
            throw new RuntimeException("Error while executing request", e);
        }

    }

    @Override
    public String toString() {
        // The CSRF token and target collection are not included in the text.
        return String.format("NWGatewayClientContext, %s, %s, %s, %s, %s, %s", this.serviceRootUrl, this.sapSystemClient,  this.userName,  this.adapterName, this.procedure, this.interest);
    }

    public String getTargetCollection() {
        return targetCollection;
    }

    public void setTargetCollection(String targetCollection) {
        this.targetCollection = targetCollection;
    }

    //service root url followed by the collection, e.g. http://gateway.example/sap/opu/odata/sap/SERVICE_NAME/SalesOrderCollection
    public String getTargetUrl(){

        // With no collection set, the URL ends in the text null, because Java string concatenation
        // turns a null reference into "null".
        return this.serviceRootUrl + this.targetCollection;
    }

    /**
     * extension is the key segment plus any property, so "(Id='7')/" gives root + collection +
     * "(Id='7')/".
     */
    public String getExtendedTargetUrl(String extension){

        return this.serviceRootUrl + this.targetCollection +  extension;
    }

    public boolean isFunctionCall() {
        return functionCall;
    }

    public void setFunctionCall(boolean functionCall) {
        this.functionCall = functionCall;
    }
}
