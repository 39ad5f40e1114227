package com.ralsalor.server.util;

import java.util.regex.Pattern;

/**
 * Phone numbers of SMS subscribers, as users type them and as the runtime keeps them.
 */
public class SMSUtils {

	private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9 ()./-]+");
	private static final Pattern SEPARATORS = Pattern.compile("[ ()./-]");

	/**
	 * True for digits, with a leading + and separators (space, parentheses, dot, slash, dash)
	 * allowed, holding between 3 and 15 digits.
	 */
	public static boolean validatePhoneNumber(String phoneNumber) {
		if (phoneNumber == null || !PHONE_NUMBER.matcher(phoneNumber.trim()).matches()) {
			return false;
		}
		int digits = normalizePhoneNumber(phoneNumber).replace("+", "").length();
		return digits >= 3 && digits <= 15;
	}

	/**
	 * The number without its separators, keeping a leading +.
	 */
	public static String normalizePhoneNumber(String phoneNumber) {
		return SEPARATORS.matcher(phoneNumber.trim()).replaceAll("");
	}
}
