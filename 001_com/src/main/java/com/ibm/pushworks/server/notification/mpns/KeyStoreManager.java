/*
 * Loads key stores from in-memory bytes and keeps each loaded store in a per-instance cache, held
 * by a lazily created singleton. Callers must run createInstance before getInstance returns a
 * manager. getKeyStore then looks up the cache by path, type and password, and loads the store
 * only on a miss. Load failures are logged with the password masked, and the caller gets null.
 */
package com.ibm.pushworks.server.notification.mpns;

import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

public class KeyStoreManager {
		
	
	/**
	 * The key is path, type and password joined with no separator, so path "certs/a", type "JKS"
	 * and password "pw" give "certs/aJKSpw". The value can be null after a failed load.
	 */
	private Map<String, KeyStore> keyStoreCache = new HashMap<String, KeyStore>();
	private static KeyStoreManager manager;
	private static PushWorksLogger logger = new PushWorksLogger(KeyStoreManager.class, BaseLogger.MessagesBundles.CORE);
	private static final String ERROR_SSL_KEY_MANAGER_IO = "logger.ssl.KeyManager.io";
	private static final String ERROR_SSL_KEY_MANAGER_PATH = "logger.ssl.KeyManager.path";
	private static final String ERROR_SSL_KEY_MANAGER_CERT = "logger.ssl.KeyManager.cert";
	private static final String ERROR_SSL_KEY_MANAGER_ALGO = "logger.ssl.KeyManager.algo";
	private static final String ERROR_SSL_KEYSTORE = "logger.ssl.KeyManager.generic";
	// the keystore password is never written to the log
	private static final String MASKED_PASSWORD = "********";
	
	
	private KeyStoreManager() {
		//intentionally left empty
	}
	
	/**
	 * Creates the shared manager on the first call and returns that same one on later calls.
	 * getInstance depends on this having run.
	 */
	public static KeyStoreManager createInstance(){
		if(manager == null) manager = new KeyStoreManager();
		return manager;
	}
	
	/**
	 * Returns null until createInstance has been called.
	 */
	public static KeyStoreManager getInstance(){
		return manager;
	}
	
	/**
	 * The bytes are read only on a cache miss. keystorePath is used only in the cache key and in
	 * log messages, so a later call with the same path, type and password gets the cached store
	 * even if keyStoreStream holds different bytes.
	 */
	public KeyStore getKeyStore(byte[] keyStoreStream, String keystorePath, String keyStoreType, String keystorePassword) {
		KeyStore keyStore = null;

		if(keyStoreCache.containsKey(keystorePath + keyStoreType + keystorePassword)) { 
			keyStore = keyStoreCache.get(keystorePath + keyStoreType + keystorePassword);
		}else{
			// A null placeholder is stored before loading. If loading throws, the placeholder
			// stays, and later calls with the same key return null from the cache without trying
			// to load again.
			keyStoreCache.put(keystorePath + keyStoreType + keystorePassword	, keyStore);
			InputStream is = null;
			try{
				KeyStore loaded = KeyStore.getInstance(keyStoreType);
				is = new ByteArrayInputStream(keyStoreStream);
				// A null password makes toCharArray throw NullPointerException, which none of the
				// catches below handle.
				loaded.load(is, keystorePassword.toCharArray());
				keyStore = loaded;
				keyStoreCache.put(keystorePath + keyStoreType + keystorePassword, keyStore);
	        } catch (KeyStoreException e) {
				logger.error("getKeyStore",ERROR_SSL_KEYSTORE, keystorePath, keyStoreType, MASKED_PASSWORD);
	        } catch (NoSuchAlgorithmException e) {
				logger.error("initSsl",ERROR_SSL_KEY_MANAGER_ALGO, keystorePath, keyStoreType, MASKED_PASSWORD);
	        } catch (CertificateException e) {
				logger.error("initSsl",ERROR_SSL_KEY_MANAGER_CERT, keystorePath, keyStoreType, MASKED_PASSWORD);
	        } catch (FileNotFoundException e) {
				logger.error("initSsl",ERROR_SSL_KEY_MANAGER_PATH, keystorePath);
	        } catch (IOException e) {
				logger.error("initSsl",ERROR_SSL_KEY_MANAGER_IO, keystorePath, keyStoreType, MASKED_PASSWORD);
	        } finally {
	            try { if (is != null) is.close(); } catch (IOException e) {}
	        }
		}
		return keyStore;	
	}	
}
