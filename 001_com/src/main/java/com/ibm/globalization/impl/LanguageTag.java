package com.ibm.globalization.impl;

import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;

/**
 * A BCP 47 language tag split into its subtags. java.util.Locale decides which prefix of a tag is
 * well formed and splits it, with the subtags in their conventional case; the registry tables in
 * LanguageTagData give the replacements of the normalized form and the macrolanguages.
 */
public final class LanguageTag {
    private final String language;
    private final String script;
    private final String region;
    private final List<String> variants;
    /** Extensions other than private use, each as singleton and value ("u-ca-japanese"), ordered by singleton. */
    private final List<String> extensions;
    /** The private use sequence with its "x-", or "". */
    private final String privateUse;

    private LanguageTag(String language, String script, String region, List<String> variants,
            List<String> extensions, String privateUse) {
        this.language = language;
        this.script = script;
        this.region = region;
        this.variants = variants;
        this.extensions = extensions;
        this.privateUse = privateUse;
    }

    /**
     * Parses the longest valid prefix of the tag; the rest is ignored. When pos is not null, its
     * index is set to the length of that prefix, and its error index too when the prefix is shorter
     * than the tag. A tag without a valid prefix gives the empty tag.
     */
    public static LanguageTag parse(String tag, ParsePosition pos) {
        int len = validPrefixLength(tag);
        if (pos != null) {
            pos.setIndex(len);
            if (len < tag.length()) {
                pos.setErrorIndex(len);
            }
        }
        Locale loc = Locale.ROOT;
        if (len > 0) {
            loc = new Locale.Builder().setLanguageTag(tag.substring(0, len)).build();
        }
        List<String> variants = new ArrayList<String>();
        if (loc.getVariant().length() > 0) {
            Collections.addAll(variants, loc.getVariant().split("_"));
        }
        List<String> extensions = new ArrayList<String>();
        String privateUse = "";
        // Locale keeps its extension keys sorted
        for (Character key : loc.getExtensionKeys()) {
            String extension = key + "-" + loc.getExtension(key);
            if (key.charValue() == Locale.PRIVATE_USE_EXTENSION) {
                privateUse = extension;
            } else {
                extensions.add(extension);
            }
        }
        return new LanguageTag(loc.getLanguage(), loc.getScript(), loc.getCountry(),
                Collections.unmodifiableList(variants), Collections.unmodifiableList(extensions), privateUse);
    }

    /**
     * Returns the length of the longest prefix of the tag, ending at a subtag boundary, that is a
     * well-formed language tag and whose extended language subtag, if any, follows the primary
     * language that the registry gives it. For example "en-US-foo" gives 5 and "en-cmn" gives 2.
     */
    public static int validPrefixLength(String tag) {
        int len = tag.length();
        while (len > 0) {
            try {
                new Locale.Builder().setLanguageTag(tag.substring(0, len));
                break;
            } catch (IllformedLocaleException e) {
                // The error index is where the first bad subtag starts; the prefix ends at the
                // separator before it.
                len = Math.min(e.getErrorIndex(), len) - 1;
            }
        }
        if (len <= 0) {
            return 0;
        }
        String[] subtags = tag.substring(0, len).split("-");
        if (subtags.length > 1 && subtags[0].length() >= 2 && subtags[0].length() <= 3
                && subtags[1].length() == 3 && AsciiUtil.isAlphaString(subtags[0])
                && AsciiUtil.isAlphaString(subtags[1])) {
            String prefix = lookup(LanguageTagData.PreferredExtlangPrefixes, subtags[1].toLowerCase(Locale.ROOT), null);
            if (!subtags[0].equalsIgnoreCase(prefix)) {
                len = subtags[0].length();
            }
        }
        return len;
    }

    /**
     * Returns the macrolanguage that the registry gives the language subtag, or null when it has
     * none. For example "nb" gives "no".
     */
    public static String getMacroLanguage(String language) {
        return lookup(LanguageTagData.MacroLanguages, language.toLowerCase(Locale.ROOT), null);
    }

    /**
     * Returns this tag with the registry's preferred language and region in place of deprecated
     * ones, and without the script that the registry suppresses for the language: "iw-IL" gives
     * "he-IL", "en-Latn-US" gives "en-US" and "de-DD" gives "de-DE". The language is replaced
     * before the script is looked up, so "mo-Latn" gives "ro".
     */
    public LanguageTag getNormalizedLanguageTag() {
        String normLanguage = lookup(LanguageTagData.PreferredLanguageValues, language, language);
        String normScript = script;
        if (normScript.equals(lookup(LanguageTagData.SuppressScripts, normLanguage, null))) {
            normScript = "";
        }
        String normRegion = lookup(LanguageTagData.PreferredRegionValues, region, region);
        return new LanguageTag(normLanguage, normScript, normRegion, variants, extensions, privateUse);
    }

    /**
     * The tables are not sorted as a whole, so they are scanned in full.
     */
    private static String lookup(String[][] table, String key, String notFound) {
        for (String[] row : table) {
            if (row[0].equals(key)) {
                return row[1];
            }
        }
        return notFound;
    }

    public String getLanguage() {
        return language;
    }

    public String getScript() {
        return script;
    }

    public String getRegion() {
        return region;
    }

    public List<String> getVariants() {
        return variants;
    }

    public List<String> getExtensions() {
        return extensions;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        append(buf, language);
        append(buf, script);
        append(buf, region);
        for (String variant : variants) {
            append(buf, variant);
        }
        for (String extension : extensions) {
            append(buf, extension);
        }
        append(buf, privateUse);
        return buf.toString();
    }

    private static void append(StringBuilder buf, String subtags) {
        if (subtags.length() > 0) {
            if (buf.length() > 0) {
                buf.append('-');
            }
            buf.append(subtags);
        }
    }
}
