package com.ralsalor.core.auth.ext;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Random tokens for challenges and instance ids.
 */
public class SecureRandomUtil {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * 130 random bits, written in base 32.
	 */
	public static String getRandomToken() {
		return new BigInteger(130, random).toString(32);
	}
}
