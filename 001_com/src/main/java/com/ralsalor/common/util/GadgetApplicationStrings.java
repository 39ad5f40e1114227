package com.ralsalor.common.util;

import com.ralsalor.common.type.Environment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parts of the name of an application's resource folder, "<deployable key>-<hash>", where the
 * deployable key is "<application id>-<environment id>[-<version>]" and the hash is a whole number
 * that may be negative.
 */
public class GadgetApplicationStrings {

	private static final Pattern KEY_AND_HASH = Pattern.compile("(.+?)-(-?\\d+)");

	private final String gadgetUniqueId;
	private final String environment;
	private final String version;
	private final String hash;

	private GadgetApplicationStrings(String gadgetUniqueId, String environment, String version, String hash) {
		this.gadgetUniqueId = gadgetUniqueId;
		this.environment = environment;
		this.version = version;
		this.hash = hash;
	}

	/**
	 * @return the parts of the folder name, or null when it is no application folder name
	 */
	public static GadgetApplicationStrings parse(String folderName) {
		Matcher matcher = KEY_AND_HASH.matcher(folderName);
		if (!matcher.matches()) {
			return null;
		}
		String[] parts = matcher.group(1).split("-");
		int last = parts.length - 1;
		if (last >= 1 && Environment.get(parts[last]) != null) {
			return new GadgetApplicationStrings(join(parts, last), parts[last], null, matcher.group(2));
		}
		if (last >= 2 && Environment.get(parts[last - 1]) != null) {
			return new GadgetApplicationStrings(join(parts, last - 1), parts[last - 1], parts[last], matcher.group(2));
		}
		return null;
	}

	private static String join(String[] parts, int count) {
		StringBuilder sb = new StringBuilder(parts[0]);
		for (int i = 1; i < count; i++) {
			sb.append('-').append(parts[i]);
		}
		return sb.toString();
	}

	public String getGadgetUniqueId() {
		return gadgetUniqueId;
	}

	public String getEnvironment() {
		return environment;
	}

	public String getVersion() {
		return version;
	}

	public String getHash() {
		return hash;
	}
}
