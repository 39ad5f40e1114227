package com.ralsalor.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES encryption of short texts under a key made from a password. The same password always gives
 * the same key, so texts stored under it can be read again after a restart. Each text is encrypted
 * with a fresh random IV, which is kept in front of the cipher text; the result is Base64.
 */
public class SymmetricEncryption {

	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom random = new SecureRandom();

	public enum Strength {
		STRONG(256);

		private final int keyBits;

		private Strength(int keyBits) {
			this.keyBits = keyBits;
		}
	}

	private SymmetricEncryption() {
	}

	public static SecretKeySpec createKey(String password, Strength strength) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(Arrays.copyOf(digest, strength.keyBits / 8), ALGORITHM);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public static String encrypt(String text, SecretKeySpec key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.encodeBase64String(result);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public static String decrypt(String encryptedText, SecretKeySpec key) {
		try {
			byte[] data = Base64.decodeBase64(encryptedText);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
