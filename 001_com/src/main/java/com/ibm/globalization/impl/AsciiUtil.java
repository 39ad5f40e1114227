package com.ibm.globalization.impl;

/**
 * Character class tests over ASCII only, as language tag subtags use them. Letters and digits
 * outside ASCII never match, and an empty string matches nothing.
 */
public final class AsciiUtil {

    private AsciiUtil() {
    }

    public static boolean isAlphaString(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) {
                return false;
            }
        }
        return s.length() > 0;
    }

    public static boolean isNumericString(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return s.length() > 0;
    }
}
