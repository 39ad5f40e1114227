package com.ralsalor.common.lang;

import java.util.Arrays;

/**
 * A dotted version such as "7.1.0.00.20150101-1234". Parts are compared one by one, as numbers
 * where both are numbers and as text otherwise; a missing part counts as "0".
 */
public class Version implements Comparable<Version> {

	private final String[] parts;

	public Version(String version) {
		this(version.trim().split("\\."));
	}

	private Version(String[] parts) {
		this.parts = parts;
	}

	/**
	 * The first n parts of this version.
	 */
	public Version getPrefix(int n) {
		return new Version(Arrays.copyOf(parts, Math.min(n, parts.length)));
	}

	public boolean equals3Digits(Version other) {
		return other != null && getPrefix(3).compareTo(other.getPrefix(3)) == 0;
	}

	public boolean isSmallerThan(Version other) {
		return compareTo(other) < 0;
	}

	public boolean isGreaterOrEqual(Version other) {
		return compareTo(other) >= 0;
	}

	@Override
	public int compareTo(Version other) {
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
			String a = i < parts.length ? parts[i] : "0";
			String b = i < other.parts.length ? other.parts[i] : "0";
			if (a.matches("\\d+") && b.matches("\\d+")) {
				a = a.replaceFirst("^0+(?=.)", "");
				b = b.replaceFirst("^0+(?=.)", "");
				if (a.length() != b.length()) {
					return a.length() - b.length();
				}
			}
			int c = a.compareTo(b);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(sb.length() > 0 ? "." : "").append(part);
		}
		return sb.toString();
	}
}
