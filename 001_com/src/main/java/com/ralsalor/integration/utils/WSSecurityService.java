/*
 * Signs one element of a SOAP message and checks every signature in a SOAP message, using keys and
 * certificates from the server's SSL key store. To sign, the message is parsed, the element with
 * the given id is found and marked as a DOM ID, and an enveloped signature is placed in the
 * Header, which is created if the message has none. The signature uses a SHA-256 digest and
 * exclusive canonicalization, and it carries the signer's X.509 certificate. To validate, every
 * Id-like attribute in the message is registered on each validation context. X509KeySelector then
 * takes the public key from the carried certificate when the same certificate is also in the SSL
 * key store.
 */
package com.ralsalor.integration.utils;

import com.ralsalor.core.auth.WLKeyStoreManager;
import com.ralsalor.core.auth.WLKeyStoreManager.WLKeystoreType;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Signs an element of a SOAP message with a key of the server's SSL key store (bean
 * keyStoreManager), and checks the signatures of a SOAP message, for the adapters'
 * WL.Server.signSoapMessage and validateSignature. The signature goes into the message's
 * soap Header; the key's password is the key store's.
 */
public class WSSecurityService {

	private static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP12_ENV_NS = "http://www.w3.org/2003/05/soap-envelope";
	private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	/**
	 * The class keeps no state between calls, so this one shared instance serves every caller.
	 */
	private static final WSSecurityService instance = new WSSecurityService();

	public static WSSecurityService getInstance() {
		return instance;
	}

	/**
	 * The elementId is matched against wsu:Id, Id, id or ID attributes. keyStoreAlias must name a
	 * private-key entry in the SSL key store, and that entry's certificate is embedded in the
	 * signature.
	 */
	public String signSoapMessage(String soapMessage, String elementId, String keyStoreAlias) {
		try {
			Document doc = parse(soapMessage);
			Element signed = findById(doc, elementId);
			if (signed == null) {
				throw new IllegalArgumentException("The SOAP message has no element with the id " + elementId);
			}
			KeyStore keyStore = sslKeyStore();
			// The key is read with the key store's own password property, and null is passed when
			// that property is not set.
			String password = RalsalorConfiguration.getInstance().getStringPropertySuppressEmptyWarning(WLKeystoreType.SSL_KEYSTORE.getPasswordPropertyName());
			Key key = keyStore.getKey(keyStoreAlias, password == null ? null : password.toCharArray());
			if (!(key instanceof PrivateKey)) {
				throw new IllegalArgumentException("The key store holds no private key under the alias " + keyStoreAlias);
			}
			XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
			// The "#elementId" URI resolves only because findById has already marked the matching
			// attribute as an ID. The enveloped transform leaves the Signature element out of the
			// digest in case it ends up inside the signed element.
			Reference reference = factory.newReference("#" + elementId, factory.newDigestMethod(DigestMethod.SHA256, null),
					Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
			// The signature algorithm follows the key type. A key whose algorithm is "EC" gets
			// ECDSA-SHA256, and any other key, for example "RSA", gets RSA-SHA256.
			String algorithm = "EC".equals(key.getAlgorithm()) ? "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256"
					: "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
			SignedInfo info = factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
					factory.newSignatureMethod(algorithm, null), Collections.singletonList(reference));
			KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
			// The certificate is what X509KeySelector later looks up in the SSL key store when it
			// checks this signature.
			X509Certificate certificate = (X509Certificate) keyStore.getCertificate(keyStoreAlias);
			KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(Collections.singletonList(certificate))));
			// With this context, the signature element is appended as the last child of the
			// Header.
			DOMSignContext context = new DOMSignContext((PrivateKey) key, header(doc));
			factory.newXMLSignature(info, keyInfo).sign(context);
			StringWriter out = new StringWriter();
			// The whole modified document is serialized, not only the signed element.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Failed to sign the SOAP message: " + e, e);
		}
	}

	/**
	 * @throws RuntimeException when the message holds no signature or one that does not match
	 */
	public void validateSignature(String soapMessage) {
		try {
			Document doc = parse(soapMessage);
			// This finds ds:Signature elements anywhere in the document, not only in the Header.
			NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			if (signatures.getLength() == 0) {
				throw new RuntimeException("The SOAP message is not signed");
			}
			XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
			// Every signature must validate, and the first one that fails stops the loop with an
			// exception.
			for (int i = 0; i < signatures.getLength(); i++) {
				// Each signature gets its own context so that unmarshalling starts from that
				// Signature node.
				DOMValidateContext context = new DOMValidateContext(new X509KeySelector(), signatures.item(i));
				// References of the form "#id" can only be dereferenced after their attributes are
				// registered as IDs, so this must run before validate.
				markIds(doc.getDocumentElement(), context);
				if (!factory.unmarshalXMLSignature(context).validate(context)) {
					throw new RuntimeException("The signature of the SOAP message is not valid");
				}
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Failed to validate the SOAP message: " + e, e);
		}
	}

	/** The server's SSL key store (bean keyStoreManager). */
	private static KeyStore sslKeyStore() throws Exception {
		// The key store is looked up again through the bean factory on each call, including each
		// certificate check made during validation.
		WLKeyStoreManager manager = (WLKeyStoreManager) RssBrokerUtils.getBeanFactory().getBean("keyStoreManager");
		return manager.getKeyStore(WLKeystoreType.SSL_KEYSTORE);
	}

	/**
	 * Namespace awareness is required for the namespaced lookups that follow. Loading of external
	 * entities, external DTDs and XInclude content is turned off.
	 */
	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/** The element whose Id, wsu:Id or id attribute is the id; it is marked as an ID for the reference. */
	private static Element findById(Document doc, String id) {
		// Elements are scanned in document order and the first match wins. Within each element,
		// wsu:Id is tested before the unqualified Id, id and ID.
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element element = (Element) all.item(i);
			if (id.equals(element.getAttributeNS(WSU_NS, "Id"))) {
				// Marking the attribute as an ID lets the signer resolve "#id" against this
				// element.
				element.setIdAttributeNS(WSU_NS, "Id", true);
				return element;
			}
			for (String name : new String[] { "Id", "id", "ID" }) {
				if (id.equals(element.getAttribute(name))) {
					element.setIdAttribute(name, true);
					return element;
				}
			}
		}
		return null;
	}

	/**
	 * The walk recurses through the whole subtree, so its stack depth equals how deeply the
	 * elements are nested. An element with several matching attributes has each of them
	 * registered.
	 */
	private static void markIds(Element element, DOMValidateContext context) {
		if (element.hasAttributeNS(WSU_NS, "Id")) {
			context.setIdAttributeNS(element, WSU_NS, "Id");
		}
		for (String name : new String[] { "Id", "id", "ID" }) {
			if (element.hasAttribute(name)) {
				// Unprefixed attributes are in no namespace, so null is passed as their namespace
				// URI.
				context.setIdAttributeNS(element, null, name);
			}
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				markIds((Element) children.item(i), context);
			}
		}
	}

	/** The envelope's Header, made when the message has none. */
	private static Element header(Document doc) {
		Element envelope = doc.getDocumentElement();
		// The SOAP 1.2 namespace is used only when the root element is in it; any other root is
		// treated as SOAP 1.1.
		String ns = SOAP12_ENV_NS.equals(envelope.getNamespaceURI()) ? SOAP12_ENV_NS : SOAP_ENV_NS;
		// This searches all descendants, so the first Header in document order is returned.
		NodeList headers = envelope.getElementsByTagNameNS(ns, "Header");
		if (headers.getLength() > 0) {
			return (Element) headers.item(0);
		}
		// A new Header reuses the envelope's prefix. For example, soapenv:Envelope gets
		// soapenv:Header. It is inserted as the first child so that it comes before the Body.
		Element header = doc.createElementNS(ns, envelope.getPrefix() == null ? "Header" : envelope.getPrefix() + ":Header");
		envelope.insertBefore(header, envelope.getFirstChild());
		return header;
	}

	/** Takes the key of the certificate that the signature carries, when the server's SSL key store holds that certificate. */
	private static class X509KeySelector extends javax.xml.crypto.KeySelector {
		/**
		 * The method returns the public key of the first X509Data certificate that the SSL key
		 * store also holds. The purpose and the algorithm are not consulted.
		 */
		@Override
		public javax.xml.crypto.KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, javax.xml.crypto.AlgorithmMethod method,
				javax.xml.crypto.XMLCryptoContext context) throws javax.xml.crypto.KeySelectorException {
			if (keyInfo != null) {
				for (Object info : keyInfo.getContent()) {
					if (info instanceof javax.xml.crypto.dsig.keyinfo.X509Data) {
						for (Object data : ((javax.xml.crypto.dsig.keyinfo.X509Data) info).getContent()) {
							if (data instanceof X509Certificate && isTrusted((X509Certificate) data)) {
								final java.security.PublicKey key = ((X509Certificate) data).getPublicKey();
								return new javax.xml.crypto.KeySelectorResult() {
									public Key getKey() {
										return key;
									}
								};
							}
						}
					}
				}
			}
			// validate wraps this exception, so the caller gets the "Failed to validate"
			// RuntimeException rather than the "not valid" one.
			throw new javax.xml.crypto.KeySelectorException("The signature carries no trusted certificate");
		}

		private static boolean isTrusted(X509Certificate certificate) {
			try {
				// getCertificateAlias returns the alias of a key store entry whose certificate
				// equals this one, or null when there is none. Any key store error counts as no
				// match.
				return sslKeyStore().getCertificateAlias(certificate) != null;
			} catch (Exception e) {
				return false;
			}
		}
	}
}
