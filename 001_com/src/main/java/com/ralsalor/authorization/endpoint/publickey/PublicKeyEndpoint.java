/*
 * Serves GET /v1/publickey, returning the authorization server's CA public key as a JSON object
 * with key type RSA, modulus n and exponent e, and records the call with the analytics SDK.
 */
package com.ralsalor.authorization.endpoint.publickey;

import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.AnalyticNetworkContext;
import com.ralsalor.analytics.AnalyticsSDKProvider;
import com.ralsalor.authorization.server.AuthorizationServer;
import com.ralsalor.core.util.RssBrokerUtils;

import java.security.interfaces.RSAPublicKey;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.apache.commons.codec.binary.Base64;

@Path(PublicKeyEndpoint.PUBLIC_KEY_ENDPOINT)
public class PublicKeyEndpoint {

    @Context
    private HttpServletRequest request;

    static final String PUBLIC_KEY_ENDPOINT = "/v1/publickey";
    static final String KEY_TYPE_ATTRIBUTE = "kty";
    public static final String MODULUS_ATTRIBUTE = "n";
    public static final String EXPONENT_ATTRIBUTE = "e";

    public PublicKeyEndpoint() {
    }

    @GET
    @Produces("application/json; charset=UTF-8")
    public JSONObject getPublicKey() {
        AnalyticsSDKProvider provider = (AnalyticsSDKProvider) RssBrokerUtils.getBeanFactory().getBean("analyticsSDKProvider");
        AnalyticNetworkContext networkContext = provider.getAnalyticsSDK().recordInboundNetworkRequest(request);
        // The CA key must be RSA, since this cast fails otherwise.
        RSAPublicKey publicKey = (RSAPublicKey) AuthorizationServer.getInstance().getCACertificate().getPublicKey();
        JSONObject result = new JSONObject();
        result.put(KEY_TYPE_ATTRIBUTE, "RSA");
        // Values are URL-safe Base64 without padding of BigInteger.toByteArray, which is two's
        // complement and adds a leading zero byte when the top bit is set, so a modulus of exactly
        // 2048 bits encodes 257 bytes.
        result.put(MODULUS_ATTRIBUTE, Base64.encodeBase64URLSafeString(publicKey.getModulus().toByteArray()));
        result.put(EXPONENT_ATTRIBUTE, Base64.encodeBase64URLSafeString(publicKey.getPublicExponent().toByteArray()));
        provider.getAnalyticsSDK().recordAndReportOutboundNetworkResponseEvent(networkContext);
        return result;
    }
}
