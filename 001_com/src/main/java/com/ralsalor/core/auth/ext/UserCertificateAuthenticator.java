package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.integration.services.api.PlatformUsageService;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.api.BadConfigurationOptionException;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.RalsaLorAuthenticationException;
import com.ralsalor.server.auth.api.RalsaLorAuthenticator;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 
 * Authenticator that issues and accepts user certificates.
 *
 *	You should create a subclass of {@link com.ralsalor.core.auth.ext.UserCertificatePKIBridge} for your PKI provider
 * and edit the server configuration xml to add:
 * <authenticator name="" realm="">
 *   <authenticator-class="com.ralsalor.core.auth.ext.UserCertificateAuthenticator" />
 *   <config>
 *    <property name="allow-reverse-proxy" value="true/false" />
 *    <property name="dependent-user-auth-realm" value="your outer realm" />
 *     <property name="pki-bridge-class" value="the path to your pki bridge class (e.g. path.to.file.pki.bridge.FooBarPKIBridge)" />
 *    <property name="N1" value="V1" />	
 *    <property name="N2" value="V2" />   ...
 *   </config>
 * </authenticator>
 * 
 * You should replace the "name" and "realm" with the names of your login module/realm names respectively.
 * 
 * The pki-bridge-class configuration property should point to your pki bridge class.
 * 
 * The N/V config properties will be passed in as a map to the pki bridge constructor and should be processed by your custom pki bridge class.
 *
 */
public class UserCertificateAuthenticator extends RalsalorProtocolAuthenticator {
	//Used for Serialization
	private static final long serialVersionUID = 7959925934635332949L;

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(UserCertificateAuthenticator.class, RalsalorLogger.MessagesBundles.CORE);
    
    /**
     * Key used to access the cert chain
     */
    public static final String AUTH_DATA_CERT_CHAIN = "AUTH_DATA_CERT_CHAIN";
    
    public static final String AUTH_DATA_PKI_BRIDGE = "AUTH_DATA_PKI_BRIDGE";
    
    public static final String AUTH_DATA_DEPENDENT_USER_REALM_NAME = "AUTH_DATA_DEPENDENT_USER_REALM_NAME";
    
    public static final String AUTH_DATA_IDENTITY_VALIDITY = "AUTH_DATA_IDENTITY_VALIDITY";
    
    public static final String AUTH_DATA_USED_REVERSE_PROXY = "AUTH_DATA_ALLOW_REVERSE_PROXY";

    /**
     * Name of the config key for the realm the user must log into before a certificate is issued
     */
    public static final String OPTION_NAME_DEPENDENT_AUTH_REALM = "dependent-user-auth-realm";

    /**
     * Name of the config key for the PKI bridge class
     */
	public static final String OPTION_NAME_PKI_BRIDGE_CLASS_NAME = "pki-bridge-class";
	
	/**
	 * Name of the config key for enabling requests that arrive over HTTP through a reverse proxy
	 */
	private static final String OPTION_NAME_ALLOW_REVERSE_PROXY = "allow-reverse-proxy";
	
	/**
	 * Name of the header that the proxy should use to tell us it authenticated the user already
	 */
	private static final String REVERSE_PROXY_HEADER_NAME = "x-wl-identity-established";
	
	/**
	 * String for device id key in payload of gadget request info CSR payload
	 */
	public static final String DEVICE_ID_KEY_CSR_PAYLOAD = "deviceId";
	
	/**
	 * String for app id key in payload of gadget request info CSR payload
	 */
	public static final String APP_ID_KEY_CSR_PAYLOAD = "appId";
	
	/**
	 * Variable the class stores to keep track of the cert chain for the authentication store
	 */
	private X509Certificate[] certChain;
	
	/**
	 * Variable the class stores to keep track the user identity validity state for the authentication store
	 */
	private UserCertificatePKIBridge.UserCertificateIdentityValidity userIdentityValid;
	
	/**
	 * Variable the class stores to keep track of the PKI bridge for the authentication store
	 */
	private UserCertificatePKIBridge pkiBridge;
	
	/**
	 * Variable the class stores to keep track of the dependent realm (defined in the config file) for the authentication store
	 */
	private String dependentUserRealmName;
	
	/**
	 * Variable for the class to know if it is allowed to process reverse proxy requests (defined in the config file)
	 */
	private boolean allowReverseProxy;
	
	/**
	 * Tracks if a reverse proxy header was used for this user (and is allowed to be used)
	 */
	private boolean userSentReverseProxyHeader = false;
	
    protected UserCertificatePKIBridge createPKIBridgeFromClassName(String class_name, Map<String, String> options) throws Exception 
    {
    	logger.entering("createPKIBridgeFromClassName");
    	Class<? extends UserCertificatePKIBridge> pki_bridge_class = null;
    	
    	try
    	{
    		logger.debug("createPKIBridgeFromClassName", "Attempting Class.forName to find " + class_name);
            pki_bridge_class = Class.forName(class_name).asSubclass(UserCertificatePKIBridge.class);
    	}
    	catch (ClassNotFoundException e) 
    	{
    		//Try using getContextClassLoader
    	  	try
        	{
            	logger.debug(e, "createPKIBridgeFromClassName", "Attempting getContextClassLoader to find, Class.forName failed");
                 ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
                 pki_bridge_class = contextClassLoader.loadClass(class_name).asSubclass(UserCertificatePKIBridge.class);
         	}
        	catch (ClassNotFoundException e1) 
        	{
                 throw new Exception("Could not find class pki bridge name specified.", e);
         	}
            
        }
    	catch (ClassCastException e)
    	{
        	/*
        	 * The named class exists but is not a UserCertificatePKIBridge
        	 */
        	throw new Exception("PKI bridge class does not extend UserCertificatePKIBridge", e);
        }
    	
    	if (pki_bridge_class == null)
        {
        	throw new Exception("Could not find class pki bridge name specified");
        }
        
        /*
		 * Get constructor that takes in a map of Strings. It has to exist to use this plugin point!
		 */
        Constructor<? extends UserCertificatePKIBridge> pki_bridge_class_constructor = null;
        
        try
        {
        	pki_bridge_class_constructor = pki_bridge_class.getConstructor(Map.class);
        }
        catch (Exception e)
        {
        	throw new Exception("Could not find the options constructor due to a security exception", e);
        }
        
        if (pki_bridge_class_constructor == null)
        {
        	throw new Exception("Could not find the options constructor. (Class getConstructor returned null)");
        }
        
        /*
         * Use the constructor to create the pki bridge with the configured options
         */
        UserCertificatePKIBridge bridge;
        
        try
        {
          bridge = pki_bridge_class_constructor.newInstance(options);
        }
        catch (Exception e)
        {
        	throw new Exception("Could not use the options constructor.", e);
        }
        
        if (bridge == null)
        {
        	throw new Exception("Could not create instance of PKI Bridge. (Constructor newInstance returned null)");
        }
        
        logger.debug("createPKIBridgeFromClassName", "Was able to load PKI bridge of class " + bridge.getClass().toString());
        logger.exiting("createPKIBridgeFromClassName");
        //All good
        return bridge;
    }
    
    /**
     * Internal method that creates the User Certificate Identity given a gadget request and user identity
     * @param request the gadget request
     * @param identity the user's identity
     * @return the UserCertificateIdentity with the best details we can get
     * @throws Exception the details are inadequate or there are other issues
     */
    private UserCertificateIdentity createUserCertificateIdentityGivenRequest(HttpServletRequest request, UserIdentity identity) throws Exception
    {
    	/*
	  		Get device ID from the request header.
	  	 */
	  		String deviceId =  request.getHeader("x-wl-device-id");
		
			if (deviceId == null || deviceId.isEmpty())
			{
				throw new Exception("Missing device id header");
			}
			
			
			/*
				Get app name from the gadget request info.
			*/
			GadgetAPIRequestCoder.GadgetRequestInfo gadgetInfo = GadgetAPIRequestCoder.decodeGadgetRequestInfo(request);
			String appName = gadgetInfo.getGadgetUniqueName();
			
			if (appName == null || appName.isEmpty())
			{
				throw new Exception("Unable to retreive app details. App name on server is empty or returned null");
			}
			
			UserCertificateIdentity certificate_identity = new UserCertificateIdentity(identity, deviceId, appName);
			
			return certificate_identity;
    }
    
    
    /**
     * Updates the serial number database in the platform
     * @param request
     * @param identity
     * @param cert
     */
    private void updateDeviceDatabaseWithCertificate(HttpServletRequest request, UserCertificateIdentity identity, X509Certificate cert)
    {
    	if (cert == null)
    	{
    		logger.debug("updateDeviceDatabaseWithCertificate", "Certificate sent is null. Not updating database");
    		return;
    	}
    	
    	if (identity == null)
    	{
    		logger.debug("updateDeviceDatabaseWithCertificate", "Identity sent is null. Not updating database");
    		return;
    	}
    	
    	/*
    	  Save the certificate
    	 */
    	RalsalorApplicationEnvironmentRuntime appEnv  =GadgetUtils.getApplicationEnvironmentFrom(request);
    	
    	PlatformUsageService service = (PlatformUsageService) RssBrokerUtils.getBeanFactory().getBean("platformUsageService");
    	
    	service.saveGadgetDeviceSerialNumber(identity.getDeviceId(), appEnv.getName(), cert.getSerialNumber().toString(16));
    }
    
    /**
     * Creates and initializes the authentication result as an error. Also tells the client the access is denied altogether.
     * @param message the error message to send
     * @param response the HTTP response to set the status code on
     * @return the AuthenticationResult to send to the server
     */
    private AuthenticationResult createHardFailureResult(String message, HttpServletResponse response)
    {
    	AuthenticationResult failure_result = AuthenticationResult.createFrom(AuthenticationStatus.FAILURE);
		JSONObject realm_details_json = new JSONObject();
		realm_details_json.put("reason", message);
	    failure_result.setJson(realm_details_json);
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		
		return failure_result;
    }
    
    /**
     * Generates the X509Certificate from the PKI Bridge using the CSR generated by the device
     * @param identityWithCSR the identity with the CSR.
     * @return the X509Certificate for the provided identity and CSR pair
     * @throws Exception if a problem occurs with the PKI
     */
    private X509Certificate getX509CertificateFromPKIBridge(UserCertificateIdentityWithCSR identityWithCSR) throws Exception
    {
    	X509Certificate cert = pkiBridge.generateCertificateFromIdentity(identityWithCSR);
		//Null is like an exception, so we must handle it like one
		if (cert == null)
		{
			logger.debug("processRequestCSRChallenge", "PKI Bridge returned null certificate");
			logger.exiting("processRequestCSRChallenge");
			throw new Exception("Unable to generate certificate. PKI returned null certificate");
		}
		
		return cert;
    }
    
    /**
     * Code path that handles dependent realm requests.
     * @param request the HTTP request from the client
     * @param response the HTTP response that will be sent to the user
     * @return an authentication result for CC
     * @throws ServletException Servlet exception
     * @throws IOException IO Exception
     */
    private AuthenticationResult processRequestDependentRealm(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	logger.entering("processRequestDependentRealm");
    	AuthenticationContext ctx = AuthenticationContext.getCurrentContext();
    	UserIdentity identity = ctx.getIdentityForRealm(dependentUserRealmName);

        if (identity == null) 
        {
            try 
            {
                    /*
                     *  Not logged into the dependent realm yet, so start a login to it.
                     */
                    ctx.login(dependentUserRealmName);
                    
            }
            catch (RalsaLorAuthenticationException ex) 
            {
                    logger.debug(ex, "processRequestDependentRealm", "Caught an authentication exception for a dependent realm. This should be normal for some challenges: " + ex.toString());
                    return ex.getResult();
            }
            
        }
        
        identity = ctx.getIdentityForRealm(dependentUserRealmName);
        
        /*
         *	Figure out if we've crossed the realm yet.
         */
        
       	UserCertificateIdentity certificateIdentity;
        
       	if (identity == null)
       	{
       		logger.debug("processRequestDependentRealm", "Login to dependent realm was not completed in this request. Client interaction required.");
       		logger.exiting("processRequestDependentRealm");
       		return AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
       	}
       	logger.debug("processRequestDependentRealm", "Login to dependent realm was successful. Creating a basic user certificate identity with what I know");
       	try { 
       		certificateIdentity = createUserCertificateIdentityGivenRequest(request, identity); 
       		logger.exiting("processRequestDependentRealm");
       	}
       	catch (Exception e) 
       	{ 
       		logger.debug(e, "processRequestDependentRealm", "Could not create certificate identity after dependent realm challenge: " + ExceptionUtils.getStackTrace(e));
       		logger.exiting("processRequestDependentRealm");
       		return createHardFailureResult("User Certificate Authentication failed. Could not create certificate identity after dependent realm challenge", response);
       	}
       	
       	logger.debug("processRequestDependentRealm", "Checking for reverse proxy being used with a certificate login...");
       	
       	if (userSentReverseProxyHeader)
       	{
       		logger.debug("processRequestDependentRealm", "Reverse proxy in use and user gave a certificate! We have done enough to ensure a full login.");
       		logger.exiting("processRequestDependentRealm");
       		return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
       	}
       	
       	//We just crossed the realm. Let's process the request normally from here.
       	return processRequestValidateIdentity(request, response, certificateIdentity);
	}
    
    private AuthenticationResult processRequestValidateIdentity(HttpServletRequest request, HttpServletResponse response, UserCertificateIdentity identity)
    {
    	//We came back from the realm. Ask the PKI bridge if the identity is valid early before asking user for CSR.
		try 
	   	{
			userIdentityValid = pkiBridge.isIdentityValidForCertificateGeneration(identity);
	   	}
		catch (Exception e) 
	   	{
			logger.debug(e, "processRequestCSR", "PKI Bridge does not consider the user identity as valid due to a thrown exception: " + ExceptionUtils.getStackTrace(e));
			logger.exiting("processRequestCSR");
			return createHardFailureResult("User Certificate Authentication failed. Unable to generate certificate. PKI does not consider the identity as valid due to an exception", response);
		}
	   	
		if (userIdentityValid == UserCertificatePKIBridge.UserCertificateIdentityValidity.NO_USE_DEPENDENT_REALM_ONLY)
		{
			logger.exiting("processRequestCSR");
			return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
		}
		
		
		if (userIdentityValid == UserCertificatePKIBridge.UserCertificateIdentityValidity.NO)
		{
			logger.debug("processRequestCSR", "PKI Bridge does not consider the user identity as valid.");
			logger.exiting("processRequestCSR");
			return createHardFailureResult("User Certificate Authentication failed. Access denied.", response);
		}
		//We were told by the PKI it was valid. Let's ask for a CSR.
        return processRequestCSR(request, response, identity);
    }
    
   
    private AuthenticationResult processRequestCSR(HttpServletRequest request, HttpServletResponse response, UserCertificateIdentity identity)
    {
    	logger.entering("processRequestCSR");
    	String incomingCSR = "";
    	UserCertificateIdentityWithCSR identityWithCSR;
    	/*
        	 * Here we are checking to see if they've sent a CSR, and if they have, we issue a certificate for it.
        	 * If they have not, then we request a certificate signing request.
        	 * 
        	 */
    	
    	Object responseObject = getChallengeResponse(request);
	           
    	//Check for response for CSR
    	if (responseObject == null || !(responseObject instanceof JSONObject))
    	{
    		logger.debug("processRequestCSR", "Did not receive a challenge response for CSR yet. Going to send a CSR request");
    		return processRequestSendCSRChallenge(identity, response);
    	}
    	
    	JSONObject challengeObject = (JSONObject)responseObject;
    	Object csrObject = challengeObject.get("CSR");
    	
    	//If they didn't send us a CSR, then ask for one
    	if (csrObject == null || !(csrObject instanceof String))
    	{
    		logger.debug("processRequestCSR", "Did not receive a challenge response for CSR yet (although received a challenge response object). Going to send a CSR request");
    		return processRequestSendCSRChallenge(identity, response);
    	}

        //Otherwise, let's use that as a CSR!
        incomingCSR = (String)csrObject;
        
        //However, it should not be blank. If it is, then stop the authentication here
        if (incomingCSR.isEmpty())
        {
        	logger.debug("processRequestCSR", "Received an empty CSR. This was unexpected from the user.");
        	return createHardFailureResult("User Certificate Authentication failed. Missing CSR.", response);
        }
           
        //Otherwise, ask the PKI bridge if we should accept this CSR.
        try 
    	{
    		if (!pkiBridge.isCSRValidForCertificateGeneration(incomingCSR))
    		{
    			logger.debug("processRequestCSR", "PKI Bridge considered the CSR to be invalid.");
    			return createHardFailureResult("User Certificate Authentication failed. PKI Bridge considered the CSR to be invalid.", response);
    		}
    	} catch (UserCertificatePKIBridgeException e) 
    	{
			logger.debug(e, "processRequestCSR", "PKI Bridge threw an exception when validating the CSR: " + e.toString());
			return createHardFailureResult("User Certificate Authentication failed. PKI Bridge threw an exception while validating CSR.", response);
		}
        
        identityWithCSR = new UserCertificateIdentityWithCSR(identity, incomingCSR);
        
        //Send the certificate
        return processRequestSendCertificate(request, response, identityWithCSR);
    }
    

	/**
     * Asks the PKI Bridge what CSR requirements are now and sends those to the client for CSR generation.
     * @param identity The user identity to make a CSR for.
     * @param response the servlet response to send
     * @return an authentication result asking for a CSR
     */
    private AuthenticationResult processRequestSendCSRChallenge(UserCertificateIdentity identity, HttpServletResponse response)
    {
    	logger.entering("processRequestSendCSRChallenge");
    	/*
         *	Calculate CSR requirements using PKI Bridge.
         */
    	UserCertificateCSRRequirements csrReqs;
    	
    	try 
    	{
    		csrReqs = pkiBridge.getCSRRequirementsForIdentity(identity);
    	} 
    	catch (UserCertificatePKIBridgeException e) 
    	{
    		logger.debug(e, "processRequestSendCSRChallenge", "PKI Bridge threw an exeception getting CSR requirements: " + ExceptionUtils.getStackTrace(e));
    		logger.exiting("processRequestSendCSRChallenge");
    		return createHardFailureResult("User Certificate Authentication failed. Unable to get CSR requirements. PKI returned an exception", response);
    	}
               
    	
    	//Build the challenge carrying the CSR requirements
    	JSONObject csrChallengeObj = new JSONObject();
    	JSONObject csrIdentityObj = new JSONObject();
    	
    	csrIdentityObj.put("allowed", true); csrIdentityObj.put("entity", "application");
    	csrIdentityObj.put("requirements", csrReqs.createJSONObject());
    	
    	csrChallengeObj.put("ID", csrIdentityObj);

    	AuthenticationResult csrResult = AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
    	csrResult.setJson(csrChallengeObj);
		logger.exiting("processRequestSendCSRChallenge");
		return csrResult;
    }

    /**
     * Generates a certificate from the PKI bridge, sends the certificate to the client, and updates the device database 
     * @param request the HTTP request to read write data from
     * @param response the HTTP response to send the certificate to the client
     * @param identity the identity, with a CSR, to create a certificate from
     * @return an authentication result with the certificate attached
     */
    private AuthenticationResult processRequestSendCertificate(HttpServletRequest request, HttpServletResponse response, UserCertificateIdentityWithCSR identity)
    {
    	logger.entering("processRequestSendCertificate");
    	X509Certificate cert;
    	
    	try 
    	{
			cert = getX509CertificateFromPKIBridge(identity);
		} catch (Exception e) 
		{
			logger.debug(e, "processRequestSendCertificate", "PKI Bridge threw an exeception on certificate generation: " + ExceptionUtils.getStackTrace(e));
			logger.exiting("processRequestSendCertificate");
    		return createHardFailureResult("User Certificate Authentication failed. Unable to generate certificate. PKI returned an exception.", response);
		}
    	
    	String encodedCert = "";
    	
    	try 
    	{
    		encodedCert = Base64.encodeBase64String(cert.getEncoded());
    	}
    	catch(CertificateEncodingException e)
    	{
    		logger.debug(e, "processRequestSendCertificate", "Certificate could not be encoded. Exeption thrown: " + ExceptionUtils.getStackTrace(e));
    		logger.exiting("processRequestSendCertificate");
    		return createHardFailureResult("User Certificate Authentication failed. Certificate could not be encoded.", response);
    	}
    	
    
    	/*
    	 * Store the certificate serial number for this device in the platform database
    	 */
    	updateDeviceDatabaseWithCertificate(request, identity, cert);
    	
    	/*
    	 * Send the certificate along with challenge response
    	 */
    	JSONObject certChallengeObj = new JSONObject();
    	JSONObject certIdentityObj = new JSONObject();
    	
    	certIdentityObj.put("allowed", true); certIdentityObj.put("entity", "application");
    	certChallengeObj.put("certificate", encodedCert);
    	certChallengeObj.put("ID", certIdentityObj);
    	
    	//Remember the issued certificate as the cert chain
    	certChain = new X509Certificate[1];
    	certChain[0] = cert;
    	
    	AuthenticationResult certResult = AuthenticationResult.createFrom(AuthenticationStatus.CLIENT_INTERACTION_REQUIRED);
		certResult.setJson(certChallengeObj);
		logger.exiting("processRequestSendCertificate");
		return certResult;
    }
    
    
    private AuthenticationResult processRequestCertPresented(HttpServletRequest request, HttpServletResponse response)
    {
    	logger.entering("processRequestCertPresented");
    	//If the user has a certificate, we don't need to do anything else.

    	logger.exiting("processRequestCertPresented");
		return AuthenticationResult.createFrom(AuthenticationStatus.SUCCESS);
    }
    
	@Override
    public void init(Map<String, String> options) throws MissingConfigurationOptionException 
	{
		logger.entering("init");
		super.init(options);
		String allow_reverse_proxy_str = UserCertificateUtil.getAuthenticationParameterFromOptions(OPTION_NAME_ALLOW_REVERSE_PROXY, false, options);
		
		allowReverseProxy = allow_reverse_proxy_str != null && allow_reverse_proxy_str.equalsIgnoreCase("true");
		
		//These lines should throw exceptions if the parameters are unavailable.
		String pki_bridge_class_name = UserCertificateUtil.getAuthenticationParameterFromOptionsNotEmpty(OPTION_NAME_PKI_BRIDGE_CLASS_NAME, options);
		dependentUserRealmName = UserCertificateUtil.getAuthenticationParameterFromOptionsNotEmpty(OPTION_NAME_DEPENDENT_AUTH_REALM, options);
        
        //Copy the input options for the PKI bridge constructor, then clear the originals
        Map<String, String> options_deep_copy = new HashMap<String, String>();
        
        for (String key : options.keySet())
        {
        	options_deep_copy.put(key, options.get(key));
        }
         
        options.clear();
        
		try
        {
        	pkiBridge = createPKIBridgeFromClassName(pki_bridge_class_name, options_deep_copy);
        }
        catch(Exception e)
        {
        	String caused_by = "";
        	
        	if (e.getCause() != null)
        	{
        		caused_by = "(" + e.getCause().toString() + ")";
        	}
        	
        	logger.exiting("init");
        	throw new BadConfigurationOptionException(OPTION_NAME_PKI_BRIDGE_CLASS_NAME, e.getMessage() + " " + caused_by);
        }
		
		logger.debug("init", "Initializing the PKI Bridge on launch...");
		try {
			pkiBridge.initializeOnLaunch();
		} catch (UserCertificatePKIBridgeException ex) 
		{
			logger.exiting("init");
			throw new RuntimeException("PKI Bridge threw an exception while trying to initialize on launch: " + ex.toString(), ex);
		}
		logger.exiting("init");
    }

	@Override
	public AuthenticationResult processAuthenticationFailure(HttpServletRequest request,
			HttpServletResponse response, String errorMessage) throws IOException, ServletException {
		logger.entering("processAuthenticationFailure");
		logger.debug("processAuthenticationFailure", "Received authentication failure result: " + errorMessage);
		logger.exiting("processAuthenticationFailure");
		return AuthenticationResult.createFailureResult(new JSONObject(), errorMessage);
	}
	
	@Override
	public AuthenticationResult processRequest(HttpServletRequest request,
			HttpServletResponse response, boolean isAccessToProtectedResource)
			throws IOException, ServletException {
		logger.entering("processRequest");
		//Tell the PKI Bridge to do any per-request initialization it needs to do
		logger.debug("processRequest", "Initializing PKI bridge for request...");
		try {
			pkiBridge.initializeBeforeEachUse();
		} catch (UserCertificatePKIBridgeException e) {
			logger.debug(e, "processRequest", "PKI threw exception initializing before each use: " + ExceptionUtils.getStackTrace(e));
			logger.exiting("processRequest");
			return createHardFailureResult("User Certificate Authentication failed. PKI Bridge threw an exception while initializing before each use.", response);
		}
		/*
		 * If no certificate chain is stored yet, take the one the client presented on the secure connection.
		 */
		if (certChain == null)
		{
			certChain = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
		}
		
		//If they aren't using HTTPS and no reverse proxy is allowed, don't let them log in!
		if (!request.isSecure() && !allowReverseProxy)
		{
			//Instruct the platform to perform a hard failure
			return createHardFailureResult("Cannot use user certificate authentication over HTTP without a reverse proxy", response);
		}
		
		if (certChain != null && certChain.length > 0)
		{
			logger.debug("processRequest", "Received a certificate chain.");
			logger.exiting("processRequest");
			return processRequestCertPresented(request, response);
		}
		
		//If they don't have a certificate chain, and they presented the reverse proxy header, go ahead and let them into the realm.
		if (certChain == null)
		{
			String reverse_proxy_header = request.getHeader(REVERSE_PROXY_HEADER_NAME);
			
			if (reverse_proxy_header != null && reverse_proxy_header.equalsIgnoreCase("certificate"))
			{
				if (allowReverseProxy)
				{
					userSentReverseProxyHeader = true;
					
					logger.debug("processRequest", "Received a reverse proxy header.");
					logger.exiting("processRequest");
					return processRequestDependentRealm(request, response);
				}
			}
		}
		
		/*
			No certificate and no reverse proxy header.
		 */
		
		if (isAccessToProtectedResource)
		{
			/*
				Access to a protected resource starts the login through the dependent realm.
			 */
			logger.exiting("processRequest");
			return processRequestDependentRealm(request, response);
		}
		logger.exiting("processRequest");
		return AuthenticationResult.createFrom(AuthenticationStatus.REQUEST_NOT_RECOGNIZED);
	}

	@Override
    public Map<String,Object> getAuthenticationData()
	{
		/*
		  Exposes the authentication state: cert chain, PKI bridge, dependent realm name, identity validity and reverse proxy use.
		 */
		logger.entering("getAuthenticationData");
		Map<String, Object> auth_data = new HashMap<String, Object>();
		auth_data.put(AUTH_DATA_CERT_CHAIN, certChain);
		auth_data.put(AUTH_DATA_PKI_BRIDGE, pkiBridge);
		auth_data.put(AUTH_DATA_DEPENDENT_USER_REALM_NAME, dependentUserRealmName);
		auth_data.put(AUTH_DATA_IDENTITY_VALIDITY, userIdentityValid);
		auth_data.put(AUTH_DATA_USED_REVERSE_PROXY, userSentReverseProxyHeader);
		logger.exiting("getAuthenticationData");
        return auth_data;
	}

	@Override
	public RalsaLorAuthenticator clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
}
