package com.ralsalor.core.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Splits strings into collections, dropping empty parts.
 */
public class CollectionUtils {

	public static HashSet<String> convertSpaceSeparatedStringToHashSet(String text) {
		return new HashSet<String>(split(text, " "));
	}

	/** The parts of the text between the separators; an empty list for null. */
	public static List<String> split(String text, String separator) {
		List<String> parts = new ArrayList<String>();
		if (text != null) {
			for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
				if (part.length() > 0) {
					parts.add(part);
				}
			}
		}
		return parts;
	}
}
