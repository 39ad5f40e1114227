package com.ralsalor.authorization.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Encrypts and decrypts short texts, such as grant codes, with an AES key derived from the key
 * bytes it is given (SHA-256 of them). The encrypted form is URL-safe Base64 of a random IV and
 * the AES/GCM cipher text, so it can travel in a query parameter; a text that was changed does not
 * decrypt.
 */
public class Crypter {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	public Crypter(byte[] keyBytes) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyBytes);
		key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public String encrypt(String data) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.encodeBase64URLSafeString(result);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @throws IllegalArgumentException when the text was not encrypted with this key, or was changed
	 */
	public String decrypt(String encrypted) {
		byte[] bytes = Base64.decodeBase64(encrypted);
		if (bytes.length <= IV_LENGTH) {
			throw new IllegalArgumentException("Not an encrypted text");
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
			return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("The text does not decrypt with this key", e);
		}
	}
}
