/*
 * Issues X.509 user certificates from Base64-encoded PKCS#10 requests, signing them with a CA
 * certificate and private key loaded from a PKCS12 keystore. initializeOnLaunch must run before
 * anything else: it passes each configured option through handleUserSpecifiedParameter into
 * fields, then loads caCert and caPrivateKey, and generateCertificateFromIdentity reads all of
 * these. Issuing checks the request's signature and that its single CN equals the user name, then
 * builds a certificate whose subject holds only that CN. createIdentityFromCertificate goes the
 * other way, using the certificate's DN as the user name and, when extensions are enabled, reading
 * back the device and app ids that issuing wrote.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.common.lang.Pair;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * User Certificate PKI bridge implementation.<br/>
 * This bridge generates user certificates from a CSR, signed by a CA loaded from a PKCS12 file.<br/>
 */
public class UserCertificateEmbeddedPKI extends UserCertificatePKIBridge {

	private static final long serialVersionUID = 4532356996728933411L;
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(UserCertificateEmbeddedPKI.class, RalsalorLogger.MessagesBundles.CORE);

	
	
	public static final String CERTIFICATE_GENERATION_ALGORITHM = "SHA256withRSA";
	public static final String KEYSTORE_ALGORITHM = "PKCS12";
	/**
	 * Validity period used when the days option is absent.
	 */
	public static final int DEFAULT_DAYS_BEFORE_EXPIRE = 365;
	
	public static final String EMBEDDED_PKI_BRIDGE_CRL_URI = "embedded-pki-bridge-crl-uri";
	public static final String EMBEDDED_PKI_BRIDGE_CA_P12_PASSWORD = "embedded-pki-bridge-ca-p12-password";
	public static final String EMBEDDED_PKI_BRIDGE_CA_P12_FILE_PATH = "embedded-pki-bridge-ca-p12-file-path";
	public static final String EMBEDDED_PKI_BRIDGE_ADD_CERT_EXTENSIONS = "embedded-pki-bridge-add-cert-extensions";
	public static final String EMBEDDED_PKI_ORGANIZATION = "embedded-pki-bridge-organization";
	public static final String EMBEDDED_PKI_DAYS_BEFORE_EXPIRE = "embedded-pki-bridge-days-before-expire";
	
	/**
	 * Device and app ids are written under these OIDs as non-critical UTF8String extensions and
	 * read back from them in createIdentityFromCertificate.
	 */
	public static final String EXTENSION_DEFAULT_OID_APP_ID = "1.3.6.1.4.1.2.6.256.2";
	public static final String EXTENSION_DEFAULT_OID_DEVICE_ID = "1.3.6.1.4.1.2.6.256.1";
	
	
	/**
	 * Shared by every call to generateCertificateFromIdentity as the source of serial numbers.
	 */
	private static SecureRandom secureRandom = new SecureRandom();
	private static BouncyCastleProvider bouncyCastleProvider = new BouncyCastleProvider();
	
	static {
	    // Registered once per class load so that the verify and generate calls below can name this
	    // provider.
	    Security.addProvider(bouncyCastleProvider);		
	}
	
	  
	
	/**
	 * Replaced by the configured value during initialization and may become null there;
	 * getCSRRequirementsForIdentity checks for null before using it.
	 */
	private String organizationName = "";
	private boolean enableRalsalorExtensions = false;

	private String caKeyLocation;
	private String caKeyPassword;
	/**
	 * handleUserSpecifiedParameter maps null to "", so after initialization an empty value means
	 * no CRL distribution point is added.
	 */
	private String crlURI;
	/**
	 * Stays 0 until initializeOnLaunch sets it to the configured or default value.
	 */
	private int certificateExpiryDays;

	private PrivateKey caPrivateKey;
	private X509Certificate caCert;
	
	
	
	public UserCertificateEmbeddedPKI(Map<String, String> options) {
		super(options);
	}
	
	
	/**
	 * Returns the text of a UTF8String extension, or null when either argument is null, the
	 * extension is absent, its value is not an octet string wrapping a UTF8String, or parsing
	 * fails.
	 */
	protected String getExtensionStringFromCertificate(X509Certificate cert, String oid) {
		if( cert == null) {
			return null;
		}
		
		if( oid == null) {
			return null;
		}
		
		String result = null;
		logger.entering( "getExtensionStringFromCertificate" );
		
		logger.debug( "getExtensionStringFromCertificate", 
				"Checking for oid " + oid + "..." );

		// getExtensionValue returns the DER OCTET STRING that wraps the extension's value, so two
		// decodes are needed: the outer stream yields the octet string and the inner stream yields
		// the UTF8String written at issue.
		byte[] oidFound = cert.getExtensionValue(oid);
		if( oidFound == null || oidFound.length == 0) {
			logger.debug( "getExtensionStringFromCertificate", 
					"Did not find a reference to oid " + oid );
			logger.exiting(  "getExtensionStringFromCertificate" );
			return null;	
		}
		
		logger.debug( "getExtensionStringFromCertificate", 
				"Found instance of oid " + oid + ". Checking for object" );
		
		ByteArrayInputStream inStream = new ByteArrayInputStream(oidFound);
		ASN1InputStream asnInputStream = new ASN1InputStream(inStream);
		
		try {
			DERObject derObject = asnInputStream.readObject();
            if( derObject instanceof DEROctetString)  {
                DEROctetString derUTF8String = (DEROctetString)derObject;
                ByteArrayInputStream inOctetStream = new ByteArrayInputStream(derUTF8String.getOctets());
                ASN1InputStream asnOctetInputStream = new ASN1InputStream(inOctetStream);
                // get wrapped object.
                derObject = asnOctetInputStream.readObject();
                if( derObject instanceof DERUTF8String ) {
                    result = ((DERUTF8String)derObject).getString();
                }
                asnOctetInputStream.close();
            }			
		} catch (IOException err) {
			logger.debug( err, "getExtensionStringFromCertificate", 
					"Couldn't parse " + oid + " from " +
					"certificate. Returning null. " +
					"IOException: " + err.toString() );		
		} finally {
			IOUtils.closeQuietly(asnInputStream);
		}		
		
		logger.exiting(  "getExtensionStringFromCertificate" );
		return result;
	}
	
	/**
	 * Uses one password for both the store and the key. Trusted-certificate entries are skipped,
	 * and the loop stops at the first key entry that yields a certificate or a key, so with
	 * several key entries the result depends on alias enumeration order.
	 */
	public static Pair<X509Certificate, PrivateKey> parseKeystoreForCertificate(InputStream keystore_contents, String password) 
		throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(keystore_contents, password.toCharArray());
		
		Enumeration<String> enumeration = keyStore.aliases();
		
		X509Certificate cert = null;
		PrivateKey privateKey = null;
		
		while( enumeration.hasMoreElements() && cert == null && privateKey == null) {
			String alias = enumeration.nextElement();

			if( keyStore.isKeyEntry(alias) ) {
				cert = (X509Certificate)keyStore.getCertificate(alias);
				privateKey = (PrivateKey)keyStore.getKey(alias, password.toCharArray());
				
			}
		}
		   
		// A keystore with no key entries ends the loop with both values null and fails here.
		if (cert == null ) {
			throw new Exception("Default certificate missing");
		}
		
		if (privateKey == null) {
			throw new Exception("Private key missing");
		}
		   
		return new Pair<X509Certificate, PrivateKey>(cert, privateKey);
	}
	
	
	
	/**
	 * Stores one option value in its field after validating it, and throws on an invalid value.
	 * Unknown keys are ignored, and the method returns true whenever it does not throw.
	 */
	private boolean handleUserSpecifiedParameter(String parameter_key, String value) 
		throws UserCertificatePKIBridgeException {
		if(parameter_key.equals(EMBEDDED_PKI_BRIDGE_CA_P12_FILE_PATH)) {
			caKeyLocation = value;
				
			// A missing or empty path is rejected, since the keystore file is opened from it.
			if(caKeyLocation == null || caKeyLocation.isEmpty()) {
				throw new UserCertificatePKIBridgeException("CA Key Location is null or empty");
			}
		} else if(parameter_key.equals(EMBEDDED_PKI_BRIDGE_CA_P12_PASSWORD)) {
			caKeyPassword = value;
					
			// Only null is rejected; an empty password is accepted and passed to the keystore.
			if(caKeyPassword == null) {
				throw new UserCertificatePKIBridgeException("CA Key Password is null");
			}
		} else if(parameter_key.equals(EMBEDDED_PKI_BRIDGE_CRL_URI)) {
			if(value == null) {
				value = "";
			}
			crlURI = value;					
		} else if(parameter_key.equals(EMBEDDED_PKI_DAYS_BEFORE_EXPIRE)) { 
			// Examples: null keeps 365; "30" gives 30; "abc" and "-1" throw; "0" is accepted.
			int days = DEFAULT_DAYS_BEFORE_EXPIRE;
			if(value == null) {
				// do nothing. leave default in place 
			} else {
				
				try {
					days = Integer.parseInt(value);
				} catch(NumberFormatException ex) {
					throw new UserCertificatePKIBridgeException("Expiry day is not a valid integer", ex);
				}
				
				if( days < 0 ) {
					throw new UserCertificatePKIBridgeException("Expiry day is not a positive integer");
				}
			}
			
			certificateExpiryDays = days;
		} else if(parameter_key.equals(EMBEDDED_PKI_ORGANIZATION)) {
			this.organizationName = value;
			if( organizationName != null ) {
				organizationName = organizationName.trim();
			}
		} else if(parameter_key.equals(EMBEDDED_PKI_BRIDGE_ADD_CERT_EXTENSIONS)) {
			if( value == null ) {
				value = "";
			}
			// Only "true", in any letter case, enables the extensions; null or any other text
			// leaves them off.
			this.enableRalsalorExtensions = value.equalsIgnoreCase("true");
		}
		
		return true;
	}	
	
	
	@Override   
	public void initializeOnLaunch()
			throws UserCertificatePKIBridgeException {

		// Only the file path is fetched as required. The handler rejects a null password, so a
		// null result from the password lookup fails initialization.
		handleUserSpecifiedParameter( EMBEDDED_PKI_BRIDGE_CA_P12_FILE_PATH, getParameterFromKeyNotEmpty( EMBEDDED_PKI_BRIDGE_CA_P12_FILE_PATH ) );
		handleUserSpecifiedParameter( EMBEDDED_PKI_BRIDGE_CRL_URI, getParameterFromKey( EMBEDDED_PKI_BRIDGE_CRL_URI, false /*not required*/ ) );
		handleUserSpecifiedParameter( EMBEDDED_PKI_BRIDGE_CA_P12_PASSWORD, getParameterFromKey( EMBEDDED_PKI_BRIDGE_CA_P12_PASSWORD, false /*not required*/ ) );
		handleUserSpecifiedParameter( EMBEDDED_PKI_ORGANIZATION, getParameterFromKey( EMBEDDED_PKI_ORGANIZATION, false /*not required*/ ) );
		handleUserSpecifiedParameter( EMBEDDED_PKI_BRIDGE_ADD_CERT_EXTENSIONS, getParameterFromKey( EMBEDDED_PKI_BRIDGE_ADD_CERT_EXTENSIONS, false /*not required*/ ) );
		handleUserSpecifiedParameter( EMBEDDED_PKI_DAYS_BEFORE_EXPIRE, getParameterFromKey( EMBEDDED_PKI_DAYS_BEFORE_EXPIRE, false /*not required*/ ) );
		
		FileInputStream caKeyStream = null;
		try {
			// Any failure in opening or parsing the file, including a wrong password, is wrapped
			// in the bridge exception; the stream is closed in every case.
			caKeyStream = new FileInputStream(caKeyLocation);
			Pair<X509Certificate, PrivateKey> caCertAndPrivateKey =
					parseKeystoreForCertificate(caKeyStream, caKeyPassword);
			
			caCert = caCertAndPrivateKey.getKey1();
			caPrivateKey = caCertAndPrivateKey.getKey2();
		} catch(Exception e) {
			throw new UserCertificatePKIBridgeException("Encountered a " + e.getClass() + " exception trying to get the ca certificate and private key", e);
		} finally {
			IOUtils.closeQuietly(caKeyStream);
		}
	}

	
	@Override
	public UserCertificateIdentityValidity isIdentityValidForCertificateGeneration(
			UserCertificateIdentity identity)
			throws UserCertificatePKIBridgeException {
		// UserCertificateIdentity turns a null user name into "", so the empty check covers
		// identities built without a name.
		if(identity == null || identity.getUserName() == null || identity.getUserName().isEmpty()) {
			logger.debug("isIdentityValidForCertificateGeneration", "Returning false for valid identity check. Username is null or empty");
			return UserCertificateIdentityValidity.NO_USE_DEPENDENT_REALM_ONLY;
		}

		return UserCertificateIdentityValidity.YES;
	}
	
	
	

	/**
	 * Decodes and verifies the CSR, checks its subject against the identity, and then signs a new
	 * certificate with the CA loaded by initializeOnLaunch.
	 */
	@Override
	public X509Certificate generateCertificateFromIdentity(UserCertificateIdentityWithCSR identity)
			throws UserCertificatePKIBridgeException {
		
		logger.entering("generateCertificateFromUserCertificateIdentity");
				
		PKCS10CertificationRequest req;
		// This is outside any try block, so decoding or parsing errors propagate as they are and
		// are not wrapped in the bridge exception.
		req = new PKCS10CertificationRequest(Base64.decodeBase64(identity.getCSR()));
		
		boolean signatureValid;
		try {
			// A valid signature shows that the requester holds the private key matching the public
			// key being certified.
			signatureValid = req.verify(bouncyCastleProvider.getName());
		} catch(Exception e) {
			throw new UserCertificatePKIBridgeException("Unable to verify the CSR signature: " + e.toString(), e);
		}
		if(!signatureValid) {
			throw new UserCertificatePKIBridgeException("The CSR signature is not valid");
		}
		
		X509Name subject = req.getCertificationRequestInfo().getSubject();
		List<?> commonNames = subject.getValues(X509Name.CN);
		// There must be exactly one CN and it must equal the user name. For example,
		// "CN=alice,O=x" passes for user alice, while a subject with two CNs, or with "CN=bob",
		// throws.
		if(commonNames == null || commonNames.size() != 1 || !identity.getUserName().equals(commonNames.get(0))) {
			throw new UserCertificatePKIBridgeException("The CSR subject does not match the user identity");
		}
		
		// Only the checked common name is certified; the other attributes of the CSR's subject are not.
		String clientDN = "CN=" + Rdn.escapeValue(identity.getUserName());
		
		logger.debug("generateCertificateFromUserCertificateIdentity", "Creating certificate for user with distinguised name: " + clientDN);
		
		// Rdn.escapeValue escapes separator characters, so a user name such as "a,b" becomes one
		// RDN value instead of adding extra RDNs.
		X500Principal clientPrincipal = new X500Principal(clientDN);

		X509Certificate userCertificate = null;
		
		try {
			Date startDate = new Date(System.currentTimeMillis());
		
			Calendar cal = Calendar.getInstance();
			cal.setTime(startDate);
			// Validity is counted in hours; for example, 365 days adds 8760 hours to the start
			// time.
			cal.add(Calendar.HOUR, 24*certificateExpiryDays);
			Date expiryDate = cal.getTime();		
			// Draws a random 64-bit serial number in the range 0 to 2^64-1.
			BigInteger serialNumber = new BigInteger(64, secureRandom);
			if( serialNumber.compareTo(new BigInteger("0")) < 0 ) {
				serialNumber = serialNumber.negate();
			}
			
			X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
			certGen.setSerialNumber(serialNumber);
			// Using the CA's subject as the issuer lets the new certificate chain to caCert.
			certGen.setIssuerDN(caCert.getSubjectX500Principal());
			certGen.setNotBefore(startDate);
			certGen.setNotAfter(expiryDate);
			certGen.setSubjectDN(clientPrincipal);
			certGen.setPublicKey(req.getPublicKey());
			
			// Adds a non-critical CRL distribution point holding the configured URI as its full
			// name.
			if(!crlURI.isEmpty()) {
				logger.debug("generateCertificateFromUserCertificateIdentity", "Setting CRL for new certificate to: " + crlURI);
				DistributionPointName distributionPointName = new DistributionPointName(
						DistributionPointName.FULL_NAME, new GeneralName(GeneralName.uniformResourceIdentifier, crlURI));
				
				DistributionPoint crl = new DistributionPoint(distributionPointName, null, null);				
				
				certGen.addExtension(X509Extensions.CRLDistributionPoints, false, 
						new CRLDistPoint(new DistributionPoint[]{crl}));
			}

			// Copies the identity's device and app ids into the certificate, so
			// createIdentityFromCertificate can recover them when the flag is still on.
			if( enableRalsalorExtensions ) {
				certGen.addExtension(EXTENSION_DEFAULT_OID_DEVICE_ID, false, new DERUTF8String(identity.getDeviceId()));
				certGen.addExtension(EXTENSION_DEFAULT_OID_APP_ID, false, new DERUTF8String(identity.getAppId()));
			}
			
			certGen.setSignatureAlgorithm(CERTIFICATE_GENERATION_ALGORITHM);
			
			// Signs with the CA private key using SHA256withRSA through the Bouncy Castle
			// provider.
			userCertificate = certGen.generate(caPrivateKey, bouncyCastleProvider.getName());
			
		} catch(Exception e) {
			// Any failure while building or signing the certificate reaches the caller as a bridge
			// exception.
			throw new UserCertificatePKIBridgeException("Received an exception attempting to create the certificate: " + e.toString(), e);
		}
		
		logger.exiting("generateCertificateFromUserCertificateIdentity");
		
		return userCertificate;
	}
	
	

	/**
	 * Reports every certificate, including null, as valid without inspecting it.
	 */
	@Override
	public boolean isCertificateValid(X509Certificate certificate)
			throws UserCertificatePKIBridgeException {
		
		logger.entering("isCertificateValid");
		logger.exiting("isCertificateValid");
		
		return true;
	}

	@Override
	public UserCertificateIdentity createIdentityFromCertificate(X509Certificate certificate) 
			throws UserCertificatePKIBridgeException {

		
		logger.entering("createUserCertificateIdentityFromCertificate");
		UserCertificateIdentity newCertificateIdentity = null;
		
		if( certificate == null ) {
			throw new UserCertificatePKIBridgeException("Certificate passed to createUserCertificateIdentityFromCertificate is null.");
		}
		
		// The DN taken here becomes both the user name and the display name below. Attributes and
		// roles are null and are turned into empty collections by the identity.
		X509CertificateContents simpleCert = new X509CertificateContents(certificate);
		String dn = simpleCert.getDN();
		String deviceId = null;
		String appId = null;
		
		// When extensions are disabled, the ids stay null even if the certificate carries them.
		if( enableRalsalorExtensions ) {
			deviceId = getExtensionStringFromCertificate( certificate, EXTENSION_DEFAULT_OID_DEVICE_ID );
			appId = getExtensionStringFromCertificate( certificate, EXTENSION_DEFAULT_OID_APP_ID );
		}
		
		newCertificateIdentity = new UserCertificateIdentity(dn, dn /* use dn as username*/, null, null, null, deviceId, appId);
		
		logger.exiting( "createUserCertificateIdentityFromCertificate" );
		return newCertificateIdentity;
	}

	/**
	 * Asks for a CSR whose CN is the user name, plus an O entry when an organization is
	 * configured. Any failure, such as a null identity, is wrapped in the bridge exception.
	 */
	@Override
	public UserCertificateCSRRequirements getCSRRequirementsForIdentity(
			UserCertificateIdentity identity)
			throws UserCertificatePKIBridgeException {
		try {
			Map<String, String> additionalSubject = new HashMap<String, String>();
			if( organizationName != null && organizationName.isEmpty() == false) {
				additionalSubject.put("O", organizationName);
			}
			return new UserCertificateCSRRequirements(identity.getUserName(), 
					additionalSubject,
					null);
		} catch (Exception e) {
			throw new UserCertificatePKIBridgeException("Error getting CSR Requirements for identity: " + e.toString(), e);
		}
	}
}
