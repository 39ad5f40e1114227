package com.ralsalor.server.util;

/**
 * The phone numbers of SMS subscriptions: a number may hold digits, "-", "+" and white space, and
 * is kept as its digits, with its "+".
 */
public class SMSUtils {

	private SMSUtils() {
	}

	public static boolean validatePhoneNumber(String phoneNumber) {
		return phoneNumber != null && phoneNumber.matches("[-+\\s0-9]*[0-9][-+\\s0-9]*");
	}

	public static String normalizePhoneNumber(String phoneNumber) {
		return phoneNumber.replaceAll("[-\\s]", "");
	}
}
