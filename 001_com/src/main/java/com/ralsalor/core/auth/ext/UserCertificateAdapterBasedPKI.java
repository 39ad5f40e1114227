/*
 * Puts each user-certificate PKI decision in this bridge into a server adapter procedure whose
 * qualified name comes from the bridge's parameters. initializeOnLaunch turns those names into
 * ProcedureQName fields, and it must run first, since each later method invokes those fields. The
 * init, certificate generation and identity-from-certificate procedures are required; the optional
 * ones stay null when missing or unparsable, and a null makes the matching method fall back to the
 * superclass. Each operation builds a JSON object, calls AdapterUtil.invokeProcedure with a fresh
 * request id, throws if the call is not successful, and reads named members from the result as a
 * Rhino Scriptable.
 */
package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.AdapterUtil;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.integration.model.RequestIdGenerator;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.ProcedureQName;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.UniqueTag;

public class UserCertificateAdapterBasedPKI extends UserCertificatePKIBridge {

    //
    // SUN Tool Version UID
    //

    private static final long serialVersionUID = 5733683199333177272L;


    //
    // PUT Parameters Here
    //

    private static final String PARAMETER_CSR_REQUIREMENTS_PROCEDURE = "adapter-pki-bridge-csr-requirements-procedure";
    /**
     * Parameter keys read by initializeOnLaunch; each value must parse as a ProcedureQName, and
     * any other text counts as not configured.
     */
    private static final String PARAMETER_IDENTITY_FROM_CERTIFICATE_PROCEDURE = "adapter-pki-bridge-identity-from-certificate-procedure";
    private static final String PARAMETER_CERTIFICATE_GENERATION_PROCEDURE = "adapter-pki-bridge-certificate-generation-procedure";
    private static final String PARAMETER_CERTIFICATE_VALIDATION_PROCEDURE = "adapter-pki-bridge-certificate-validation-procedure";
    private static final String PARAMETER_IDENTITY_VALIDATION_PROCEDURE = "adapter-pki-bridge-identity-validation-procedure";
    private static final String PARAMETER_CSR_VALIDATION_PROCEDURE = "adapter-pki-bridge-csr-validation-procedure";
    private static final String PARAMETER_INIT_PROCEDURE = "adapter-pki-bridge-init-procedure";


    //
    // Private Fields
    //

    private RequestIdGenerator requestIdGenerator = new RequestIdGenerator();

    /**
     * All seven are null until initializeOnLaunch runs; only the optional ones may still be null
     * afterwards, and each method checks for that.
     */
    private ProcedureQName initProcedure;
    private ProcedureQName identityValidationProcedure;
    private ProcedureQName certificateGenerationProcedure;
    private ProcedureQName certificateValidationProcedure;
    private ProcedureQName identityFromCertificateProcedure;
    private ProcedureQName csrRequirementsProcedure;
    private ProcedureQName csrValidationProcedure;

    // Logger
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(UserCertificateAdapterBasedPKI.class, RalsalorLogger.MessagesBundles.CORE);


    //
    // Constructor
    //

    public UserCertificateAdapterBasedPKI(Map<String, String> options) {
        super(options);
    }


    //
    // Private Methods
    //

    private ProcedureQName getProcedureFromString(String procedure) throws UserCertificatePKIBridgeException {
        // A missing parameter and an unparsable one both throw the same exception type, so the
        // callers' catch blocks handle both in one way.
        if (procedure == null) {
            throw new UserCertificatePKIBridgeException("Procedure given is not given");
        }

        ProcedureQName procedureObj = ProcedureQName.parse(procedure);

        if (procedureObj == null) {
            throw new UserCertificatePKIBridgeException("Procedure given is not valid");
        }

        return procedureObj;
    }

    /**
     * Reads one member of a Rhino object; Java null, UniqueTag.NOT_FOUND and UniqueTag.NULL_VALUE
     * all become "", so callers never get null, and any other value is turned into text with
     * toString.
     */
    private String getStringFromScriptable (Scriptable s, String key) throws UserCertificatePKIBridgeException {
        Object resultObject = s.get(key, s);

        if (resultObject == null) {
            return "";
        }

        // Missing or null values count as empty
        if (resultObject == UniqueTag.NOT_FOUND || resultObject == UniqueTag.NULL_VALUE) {
            return "";
        }

        return resultObject.toString();
    }

    /**
     * Same as getStringFromScriptable but treats "" as an error, so a missing, null or empty
     * member throws with the key name in the message.
     */
    private String getNonEmptyStringFromScriptable (Scriptable s, String key) throws UserCertificatePKIBridgeException {
        String resultString = getStringFromScriptable(s, key);

        if (resultString.length() == 0) {
            throw new UserCertificatePKIBridgeException(key + " in scriptable is empty string");
        }

        return resultString;
    }

    /**
     * Turns a nested JSON object member into a string map; a missing or null member gives an empty
     * map, and a non-object value, such as a plain string, throws.
     */
    private Map<String, String> getStringHashMapFromScriptable (Scriptable s, String key) throws UserCertificatePKIBridgeException {
        Map<String, String> out = new HashMap<>();

        Object jsonMap = s.get(key, s);

        if ((jsonMap == UniqueTag.NOT_FOUND) || (jsonMap == UniqueTag.NULL_VALUE)) {
            // No one specified it to exist, just skip it
            return out;
        }

        if (!(jsonMap instanceof Scriptable)) {
            throw new UserCertificatePKIBridgeException("Received something other than a JSON Object for " + key);
        }

        // Parse out the JSON object to look for the named elements
        Scriptable jsonMapScriptable = (Scriptable) jsonMap;
        // The ids may not all be strings, so each one is turned into a string before it is used as
        // a key.
        Object[] ids = jsonMapScriptable.getIds();

        for (Object id: ids) {
            String valkey = id.toString();
            // Empty keys are skipped, but any other key whose value is null or empty makes the
            // whole call throw, because the non-empty helper is used; for example
            // {"ou":"Sales","":"x"} gives {ou=Sales}, while {"ou":""} throws.
            String val = valkey.isEmpty()?"":getNonEmptyStringFromScriptable(jsonMapScriptable, valkey);

            if ((valkey.isEmpty()) || (val.isEmpty()))
                continue;

            out.put(valkey, val);
        }

        return out;
    }


    //
    // Public Methods
    //

    @Override
    public void initializeOnLaunch()
            throws UserCertificatePKIBridgeException {

        // Get the parameters
        String initProcedureStr = getParameterFromKey(PARAMETER_INIT_PROCEDURE, false);
        // Every parameter is read up front, before any name is parsed.
        String identityValidationStr = getParameterFromKey(PARAMETER_IDENTITY_VALIDATION_PROCEDURE, false);
        String certificateValidationStr = getParameterFromKey(PARAMETER_CERTIFICATE_VALIDATION_PROCEDURE, false);
        String certificateGenerationStr = getParameterFromKey(PARAMETER_CERTIFICATE_GENERATION_PROCEDURE, true);
        String identityFromCertificateStr = getParameterFromKey(PARAMETER_IDENTITY_FROM_CERTIFICATE_PROCEDURE, true);
        String csrRequirementsStr = getParameterFromKey(PARAMETER_CSR_REQUIREMENTS_PROCEDURE, false);
        String csrValidationStr = getParameterFromKey(PARAMETER_CSR_VALIDATION_PROCEDURE, false);


        // Generate the ProcedureQNames
        try {
            // A missing or bad init procedure stops the launch, since initializeBeforeEachUse
            // invokes it on every use.
            initProcedure = getProcedureFromString(initProcedureStr);
        } catch (UserCertificatePKIBridgeException e) {
            throw new UserCertificatePKIBridgeException("Could not accept the parameter list adapter procedure", e);
        }

        try {
            // Optional: on failure, the reason is only logged at debug level and the field stays
            // null, which selects the superclass default.
            identityValidationProcedure = getProcedureFromString(identityValidationStr);
        } catch (UserCertificatePKIBridgeException e) {
            logger.debug(e, "initializeOnLaunch", "Could not get identity validation adapter procedure. Using default");
        }

        try {
            // Required: there is no superclass fallback in generateCertificateFromIdentity, so a
            // bad value stops the launch.
            certificateGenerationProcedure = getProcedureFromString(certificateGenerationStr);
        } catch (UserCertificatePKIBridgeException e) {
            throw new UserCertificatePKIBridgeException("Could not accept the certificate generation adapter procedure", e);
        }

        try {
            // Optional: a null field makes isCertificateValid use the superclass check.
            certificateValidationProcedure = getProcedureFromString(certificateValidationStr);
        } catch (UserCertificatePKIBridgeException e) {
            logger.debug(e, "initializeOnLaunch", "Could not get certificate validation adapter procedure. Using default");
        }

        try {
            // Required, because createIdentityFromCertificate invokes this procedure with no
            // fallback.
            identityFromCertificateProcedure = getProcedureFromString(identityFromCertificateStr);
        } catch (UserCertificatePKIBridgeException e) {
            throw new UserCertificatePKIBridgeException("Could not accept the identity from certificate adapter procedure", e);
        }

        try {
            // Optional: a null field makes getCSRRequirementsForIdentity return the superclass
            // requirements.
            csrRequirementsProcedure = getProcedureFromString(csrRequirementsStr);
        } catch (UserCertificatePKIBridgeException e) {
            logger.debug(e, "initializeOnLaunch", "Could not get CSR requirements adapter procedure. Using default");
        }

        try {
            // Optional: a null field makes isCSRValidForCertificateGeneration use the superclass
            // check.
            csrValidationProcedure = getProcedureFromString(csrValidationStr);
        } catch (UserCertificatePKIBridgeException e) {
            logger.debug(e, "initializeOnLaunch", "Could not get CSR validation adapter procedure. Using default");
        }
    }

    @Override
    public void initializeBeforeEachUse() throws UserCertificatePKIBridgeException {
        // Build a JSON object and invoke an adapter
        JSONObject paramResult = new JSONObject();

        // Every available parameter is copied as a flat key-to-string member, so the init
        // procedure sees the same settings as this bridge.
        Map<String, String> availableOptions = getAllAvailableParameters();

        for (String key: availableOptions.keySet()) {
            paramResult.put(key, availableOptions.get(key));
        }

        // Runs before each use and needs initProcedure set by initializeOnLaunch; every invocation
        // in this class takes its next id from the same generator.
        InvocationResult resultInit = AdapterUtil.invokeProcedure(initProcedure, requestIdGenerator.getNextRequestId(), paramResult);

        // Only success is checked; the init result's content is ignored, and a failure is rethrown
        // with the adapter's failure attached.
        if (resultInit.isSuccess() == false) {
            throw new UserCertificatePKIBridgeException("Adapter invocation for init procedure failed (not successful)", resultInit.getFailure());
        }
    }

    // See if this identity could be used to generate a certificate
    @Override
    public UserCertificateIdentityValidity isIdentityValidForCertificateGeneration (UserCertificateIdentity identity) throws UserCertificatePKIBridgeException {
        // Null means no identity validation procedure was configured, so the superclass decides.
        if (identityValidationProcedure == null) {
            return super.isIdentityValidForCertificateGeneration(identity);
        }

        // Build a JSON object and invoke an adapter
        InvocationResult resultIdentityValidation = AdapterUtil.invokeProcedure(identityValidationProcedure, requestIdGenerator.getNextRequestId(), identity.createJSONObject());

        if (resultIdentityValidation.isSuccess() == false) {
            throw new UserCertificatePKIBridgeException("Adapter invocation for identity validation failed (not successful)", resultIdentityValidation.getFailure());
        }

        try {
            Scriptable result = resultIdentityValidation.toScriptable();
            // The "valid" member must be non-empty and match a UserCertificateIdentityValidity
            // constant name exactly, in case too; an unknown name makes valueOf throw
            // IllegalArgumentException.
            String resultString = getNonEmptyStringFromScriptable(result, "valid");
            UserCertificateIdentityValidity resultEnum = UserCertificatePKIBridge.UserCertificateIdentityValidity.valueOf(resultString);

            if (resultEnum == null)
                throw new UserCertificatePKIBridgeException("Adapter invocation for identity validation failed (did not return a valid string)");

            return resultEnum;
        } catch (Throwable e) {
            throw new UserCertificatePKIBridgeException("Adapter invocation for identity validation failed (did not return string)", e);
        }
    }

    // See if the server will let us use this CSR
    @Override
    public boolean isCSRValidForCertificateGeneration (String csr_base64) throws UserCertificatePKIBridgeException {
        // Null means no CSR validation procedure was configured, so the superclass decides.
        if (csrValidationProcedure == null) {
            return super.isCSRValidForCertificateGeneration(csr_base64);
        }

        // Build a JSON object and invoke an adapter
        JSONObject csr = new JSONObject();
        // The CSR is passed unchanged as the "csr" member of the adapter's input.
        csr.put("csr", csr_base64);
        InvocationResult resultCSRValidation = AdapterUtil.invokeProcedure(csrValidationProcedure, requestIdGenerator.getNextRequestId(), csr);

        if (resultCSRValidation.isSuccess() == false) {
            throw new UserCertificatePKIBridgeException("Adapter invocation for csr validation failed (not successful)", resultCSRValidation.getFailure());
        }

        try {
            Scriptable result = resultCSRValidation.toScriptable();
            String resultString = getNonEmptyStringFromScriptable(result, "valid");
            // Only "YES" in any letter case counts as valid; "yes" gives true, while "Y", "true"
            // or "1" give false.
            return (resultString.equalsIgnoreCase("YES") ? true : false);
        } catch (Throwable e) {
            throw new UserCertificatePKIBridgeException("Adapter invocation for identity validation failed (did not return string)", e);
        }
    }

    @Override
    public X509Certificate generateCertificateFromIdentity (UserCertificateIdentityWithCSR identity) throws UserCertificatePKIBridgeException {

        // Build a JSON object and invoke an adapter
        InvocationResult resultGeneration = AdapterUtil.invokeProcedure(certificateGenerationProcedure, requestIdGenerator.getNextRequestId(), identity.createJSONObject());

        if (resultGeneration.isSuccess() == false) {
            throw new UserCertificatePKIBridgeException("Adapter invocation for certificate generation procedure failed (not successful)", resultGeneration.getFailure());
        }

        // Parse out the result
        Scriptable result = resultGeneration.toScriptable();
        // The adapter must return the certificate as base64 text in a non-empty
        // "certificateBase64" member.
        String resultCertificateString = getNonEmptyStringFromScriptable(result, "certificateBase64");

        byte[] resultCertificateBinary = Base64.decodeBase64(resultCertificateString);

        if (resultCertificateBinary == null) {
            throw new UserCertificatePKIBridgeException("Adapter invocation for certificate generation failed ('certificateBase64' is not valid base 64)");
        }

        // Build the certificate object
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(resultCertificateBinary);
            // The decoded bytes must form one X.509 certificate; anything the factory cannot read
            // ends in CertificateException, which is rethrown without its cause.
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);

            return cert;
        } catch (CertificateException e) {
            throw new UserCertificatePKIBridgeException("Adapter invocation for certificate generation failed ('certificateBase64' is not in a valid format for a certificate)");
        }
    }

    @Override
    public boolean isCertificateValid (X509Certificate certificate) throws UserCertificatePKIBridgeException {
        // Null means no certificate validation procedure was configured, so the superclass
        // decides.
        if (certificateValidationProcedure == null) {
            return super.isCertificateValid(certificate);
        }

        // Build the simple representation of the certificate
        X509CertificateContents simpleCert = new X509CertificateContents(certificate);

        // Build a JSON object and invoke an adapter
        InvocationResult resultValidation = AdapterUtil.invokeProcedure(certificateValidationProcedure, requestIdGenerator.getNextRequestId(), simpleCert.createJSONObject());

        if (resultValidation.isSuccess() == false) {
            throw new UserCertificatePKIBridgeException("Adapter invocation for certificate validation procedure failed (not successful)", resultValidation.getFailure());
        }

        // Parse out the result
        Scriptable result = resultValidation.toScriptable();
        // Unlike the CSR check, parsing is not wrapped, so a missing "valid" member reaches the
        // caller as the helper's own exception.
        String resultValidString = getNonEmptyStringFromScriptable(result, "valid");

        // The same rule as the CSR check: only a case-insensitive "YES" means valid.
        return (resultValidString.equalsIgnoreCase("YES") ? true : false);
    }

    @Override
    public UserCertificateIdentity createIdentityFromCertificate (X509Certificate certificate) throws UserCertificatePKIBridgeException {
        // Build the simple representation of the certificate
        X509CertificateContents simpleCert = new X509CertificateContents(certificate);

        // Build a JSON object and invoke an adapter
        InvocationResult resultConversion = AdapterUtil.invokeProcedure(identityFromCertificateProcedure, requestIdGenerator.getNextRequestId(), simpleCert.createJSONObject());

        if (resultConversion.isSuccess() == false) {
            throw new UserCertificatePKIBridgeException("Adapter invocation for identity from certificate procedure failed (not successful)", resultConversion.getFailure());
        }

        // Parse out the result

        Scriptable result = resultConversion.toScriptable();
        // Only userName is required; displayName, appId and deviceId become "" when the adapter
        // omits them or returns null.
        String resultUserName = getNonEmptyStringFromScriptable(result, "userName");
        String resultDisplayName = getStringFromScriptable(result, "displayName");
        String resultAppId = getStringFromScriptable(result, "appId");
        String resultDeviceId = getStringFromScriptable(result, "deviceId");
        Map<String, String> attributes = getStringHashMapFromScriptable(result, "attributes");

        // Values are copied unchanged into a Map<String, Object>, the map type the identity
        // constructor takes.
        Map<String, Object> convertedAttributes = new HashMap<>();

        for (String key: attributes.keySet()) {
            convertedAttributes.put(key, attributes.get(key));
        }

        // deviceId comes before appId in this argument list, the reverse of the order they are
        // read above; the two null arguments are passed as they stand.
        return new UserCertificateIdentity(resultUserName, resultDisplayName, convertedAttributes, null, null, resultDeviceId, resultAppId);
    }

    @Override
    public UserCertificateCSRRequirements getCSRRequirementsForIdentity(UserCertificateIdentity identity)
            throws UserCertificatePKIBridgeException {

        // Null means no CSR requirements procedure was configured, so the superclass requirements
        // are returned.
        if (csrRequirementsProcedure == null) {
            return super.getCSRRequirementsForIdentity(identity);
        }

        // Build a JSON object and invoke an adapter
        InvocationResult resultRequirements = AdapterUtil.invokeProcedure(csrRequirementsProcedure, requestIdGenerator.getNextRequestId(), identity.createJSONObject());

        if (resultRequirements.isSuccess() == false) {
            throw new UserCertificatePKIBridgeException("Adapter invocation for csr requirements procedure failed (not successful)", resultRequirements.getFailure());
        }

        // Parse out the result
        Scriptable result = resultRequirements.toScriptable();
        // commonName must be non-empty, while the two map members may be absent and then give
        // empty maps.
        String resultCNString = getNonEmptyStringFromScriptable(result, "commonName");
        Map<String, String> convertedAdditionalSubject = getStringHashMapFromScriptable(result, "additionalSubject");
        Map<String, String> convertedAdditionalAttributes = getStringHashMapFromScriptable(result, "additionalAttributes");

        // Any exception from the requirements constructor is wrapped, so callers only need to
        // handle UserCertificatePKIBridgeException.
        try {
            return new UserCertificateCSRRequirements(resultCNString, convertedAdditionalSubject, convertedAdditionalAttributes);
        } catch (Exception e) {
            throw new UserCertificatePKIBridgeException("Got an exception trying to form CSR Requirements object", e);

        }
    }
}
