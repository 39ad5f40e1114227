package com.ralsalor.adapters.nwgateway;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Date and time values of OData version 2: the JSON form "/Date(milliseconds[+-offset minutes])/" and the
 * form of datetime literals.
 */
public class ODataFormatUtil {

	private static final Pattern JSON_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d+)?\\)/");
	private static final DateTimeFormatter XML_DATE_TIME = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

	/**
	 * The instant of a JSON date, in the time zone of its offset (UTC without one).
	 */
	public static DateTime parseDateTimeOffsetFromJson(String value) {
		Matcher m = JSON_DATE.matcher(value.trim());
		if (!m.find()) {
			throw new IllegalArgumentException("Not an OData JSON date: " + value);
		}
		int offsetMinutes = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
		return new DateTime(Long.parseLong(m.group(1)), DateTimeZone.forOffsetMillis(offsetMinutes * 60000));
	}

	/**
	 * The local date and time of the value in its own time zone, as a datetime literal takes it.
	 */
	public static String formatDateTimeOffsetForXml(DateTime time) {
		return XML_DATE_TIME.print(time);
	}
}
