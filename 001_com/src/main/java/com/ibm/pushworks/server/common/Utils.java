package com.ibm.pushworks.server.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Utility functions
 */
public class Utils {
	/**
	 * Same "-" as PushConstants.UNIQUE_NAME_SEPARATOR, but defined separately.
	 */
	public static final String DEPLOYABLE_NAME_DELIMITER = "-";

	/**
	 * Check for emptiness
	 * @param s - the given string
	 * @return true if it is empty, false otherwise
	 */
	public static boolean isStringEmpty(String s){
		return (s == null || s.isEmpty());
	}

	/**
	 * Check for emptiness
	 * @param s - the given byte array
	 * @return true if it is empty, false otherwise
	 */
	public static boolean isByteArrayEmpty(byte[] s){
		return (s == null || s.length == 0);
	}

	/**
	 * Check if a given {@link List} is empty or not
	 * @param list - a {@link List} object
	 * @return true if list is empty, false otherwise.
	 */
	public static boolean isEmpty(List list) {
		// A raw List, so any element type is accepted.
		return (list == null || list.size() == 0);
	}


	/**
	 * Given a string in the format "en_US", return the corresponding {@link Locale} object.
	 * @param localeString - some string representation of the locale
	 * @return the corresponding {@link Locale}
	 * @throws Exception {@link Locale} was malformed and not recognized
	 */
	public static Locale parseLocale(String localeString) throws Exception {
		// Only lengths 2 and 5 are accepted, and null input throws NullPointerException. The
		// character at index 2 is never checked, so "en_US" and "en-US" both parse.
		// "en-US,en;q=0.9" is rejected.
		Locale locale = null;
		if(localeString.length() == 2){ // language code size
			locale = new Locale(localeString);
			// getISO3Language throws MissingResourceException for an unknown code, which rejects
			// it.
			locale.getISO3Language(); // to assert locale's validity, return if input is a language code.
		}else if(localeString.length() == 5){ // language[-COUNTRY] format 
			locale = new Locale(localeString.substring(0, 2),
					localeString.substring(3,5));
			locale.getISO3Language(); // to assert locale's validity
			locale.getISO3Country(); // to assert locale's validity
		}else{
			// Bare Exception with no message; the overload taking a String swallows it.
			throw new Exception();
		}
		return locale;
	}

	private static DateFormat getDateFormat(){
		// A new SimpleDateFormat on each call, because the class is not thread-safe. 'Z' is a
		// literal, so the UTC zone must be set or local time would be labeled Z, e.g.
		// "2015-03-01T12:00:00Z".
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat;
	}
	/**
	 * Get the current time in UTC in the ISO8601 format
	 * @return {@link String} representing the current time
	 */
	public static String getCurrentTime_ISO8601() {
		Date date = new Date();
		return getDateFormat().format(date);
	}
	
	public static Date parseTimeStamp(String timeStamp){
	    try {
	        // Returns null when parsing fails. Text after the seconds is ignored, and any real
	        // offset in the input is not read, so the value is taken as UTC.
	        return getDateFormat().parse(timeStamp);
	    } catch (ParseException e) {
	        return null;
	    }
	}
	/**
	 * Given the icon for the platform, return the associated enum for Platform
	 * @param platform - 1 letter string with the correct case (e.g., "A"/Apple)
	 * @return the corresponding {@link Platform}
	 */
	public static Platform getPlatform(String platform) {
		Platform res;
		// Case-sensitive; accepts the letter or the Platform type name. An unknown name returns
		// null, and a null name throws NullPointerException.
		if (platform.equals("A") || platform.equals("Apple")) {
			res = Platform.A;
		} else if (platform.equals("G") || platform.equals("Google")) {
			res = Platform.G;
		} else if (platform.equals("M") || platform.equals("Microsoft")) {
			res = Platform.M;
		} else if (platform.equals("S") || platform.equals("SMS")) {
			res = Platform.S;
		} else if (platform.equals("W") || platform.equals("Windows")) {
			res = Platform.W;
		} else {
			res = null;
		}
		return res;
	}

	/**
	 * Given the user agent string, figure out which device is registering
	 * @param userAgent - the user agent string
	 * @return the corresponding {@link Platform}
	 */
	public static Platform getPlatformFromUserAgent(String userAgent) {
		Platform res;
		// Order matters: "Windows Phone" must be tested before "Windows", since such agents
		// contain both strings.
		if (userAgent.contains("iPhone") ||
				userAgent.contains("iPod") ||
				userAgent.contains("iPad")) {
			res = Platform.A;
		} else if (userAgent.contains("Android")) {
			res = Platform.G;
		} else if (userAgent.contains("Windows Phone")) {
			res = Platform.M;
		} else if (userAgent.contains("SMS")) {
			res = Platform.S;
		} else if (userAgent.contains("Windows")) {
			res = Platform.W;
		} else {
			res = null;
		}
		return res;
	}
	/**
	 * Given the name of the properties file, the key to look up, the arguments to the message, 
	 * and a locale to use, look up the desired message.
	 * @param bundleName
	 *            the resource bundle that is always used
	 * @param messageID
	 *            the message ID to look up
	 * @param params
	 *            the parameters that are required by the message
	 * @param msgLocale
	 *            the locale to use.
	 * @return the fully formatted message.
	 */
	public static String obtainMessage(String bundleName, String messageID, Object[] params, Locale msgLocale) {
		String message = null;
		// getBundle and getString throw MissingResourceException for a missing bundle or key
		// rather than returning null.
		ResourceBundle bundle = ResourceBundle.getBundle(bundleName, msgLocale);
		if (bundle != null) {
			// Get message from the resource bundle.
			message = bundle.getString(messageID);

			// If a value was returned for the message, format it when there
			// are message parameters.
			if (message != null && params != null && params.length > 0) {
				message = MessageFormat.format(message, params);
			}
		}
		return message;
	}	


	/**
	 *Given the name of the properties file, the key to look up, the arguments to the message, 
	 *and a locale to use, look up the desired message. 
	 *@param bundleName
	 *            the resource bundle that is always used
	 * @param messageID
	 *            the message ID to look up
	 * @param params
	 *            the parameters that are required by the message
	 * @param acceptLanguage
	 *           the accept language of the request
	 * @return the fully formatted message.
	 */
	public static String obtainMessage(String bundleName, String messageID, Object[] params, String acceptLanguage) {
		// Falls back to the JVM default locale when acceptLanguage is null or cannot be parsed.
		Locale msgLocale = Locale.getDefault();
		if(acceptLanguage != null) {
			try{
				msgLocale = parseLocale(acceptLanguage);
			}catch(Exception e){
				// unparsable locale: continue with the default locale.
			}
		}
		return obtainMessage(bundleName, messageID, params, msgLocale);
	}

	/**
	 * An unsupported charset name throws UnsupportedEncodingException, which is an IOException.
	 */
	public static String getRawPayload(InputStream is,String charset) throws IOException
	{
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, charset));
			StringBuffer payloadBuffer = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine strips line terminators, so the lines are joined with no separator:
				// "a\nb" becomes "ab".
				payloadBuffer.append(line);
			}
			return payloadBuffer.toString();
		} finally {
			if (reader != null) {
				// Closing the reader also closes the caller's InputStream.
				reader.close();
			}
		}
	}
}
