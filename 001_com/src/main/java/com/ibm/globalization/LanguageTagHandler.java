package com.ibm.globalization;

import com.ibm.globalization.impl.AsciiUtil;
import com.ibm.globalization.impl.LanguageTag;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class is used for canonicalizing or getting equivalent or predecessor
 * language tags for a language tag.
 */
public class LanguageTagHandler {

    public static LanguageTagHandler DEFAULT = new LanguageTagHandler();

    /**
     * Canonicalize the input language tag.
     * 
     * @param tag the input language tag
     * 
     * @return the canonical language tag
     */
    public String normalize(String tag) {
        // Steps run in a fixed order: parse, normalize, then apply at most one regex rule from
        // NORMALIZATION_MAP. The map is keyed by the normalized language, so the rules only ever
        // see normalized text.
        LanguageTag languageTag = LanguageTag.parse(tag, null);
        LanguageTag norm = languageTag.getNormalizedLanguageTag();
        String normTag = norm.toString();
        String[][] mapData = NORMALIZATION_MAP.get(norm.getLanguage());
        if (mapData != null) {
            for (String[] map : mapData) {
                // Rules are anchored with "^" and end in "($|-.*)", so a region matches only as a
                // whole subtag, and any trailing subtags are carried over through $1. For example,
                // "zh-CN-x-a" becomes "zh-Hans-CN-x-a", but "zh-CNX" is left unchanged.
                String modified = normTag.replaceFirst(map[0], map[1]);
                if (!normTag.equals(modified)) {
                    normTag = modified;
                    // Only the first rule that changes the tag is applied; later rules never see
                    // its output.
                    break;
                }
            }
        }
        return normTag;
    }

    /**
     * Returns an ordered list of the specified input tag and its
     * predecessor language tags to be used for PII resource bundle
     * lookup. When the input tag has a script, every candidate keeps it.
     * 
     * @param tag the language tag
     * 
     * @return the unmodifiable list
     */
    public List<String> candidateListForPIILookup(String tag) {
        String baseTag = getBaseLanguageTag(tag);
        List<String> candidateList = new LinkedList<String>();

        String candidate = baseTag;
        // When the input has a script, the walk stops as soon as truncation removes it. For
        // example, "zh-Hant-TW" yields "zh-Hant-TW", "zh-TW", "zh-Hant" and never reaches "zh".
        boolean hasScript = (getScript(baseTag).length() > 0);

        // This is looked up once from the base language. That holds because truncateSubtag never
        // removes the first subtag while anything remains.
        String[][] aliasData = ALIAS_MAP.get(getLanguage(candidate));
        while (candidate.length() > 0
                && (!hasScript || getScript(candidate).length() > 0)) {
            candidateList.add(candidate);

            // Add the alias tag, if any
            if (aliasData != null) {
                for (String[] map : aliasData) {
                    // At most one alias is added per candidate, placed right after it. The nb and
                    // no tables point at each other, but an alias is never itself aliased, so this
                    // cannot cycle.
                    String alias = candidate.replaceFirst(map[0], map[1]);
                    if (!candidate.equals(alias)) {
                        candidateList.add(alias);
                        break;
                    }
                }
            }

            // Truncation yields "" once only the language was left, which ends the loop. Every
            // candidate is at most "" or shorter than the previous one.
            candidate = truncateSubtag(candidate);
        }

        return Collections.unmodifiableList(candidateList);
    }

    /**
     * Returns an ordered list of the specified tag's fallback
     * entries to be used for PII resource bundle lookup.
     * 
     * @param tag the language tag
     * 
     * @return the unmodifiable list
     */
    public List<String> fallbackTagsForPIILookup(String tag) {
        String baseTag = getBaseLanguageTag(tag);
        List<String> fallbackTags = new LinkedList<String>();

        // Order of entries: macro-language tag, base without script, macro tag without script. The
        // contains checks keep the first occurrence of each tag.
        String macroTag = getMacroLanguageEquivalent(baseTag);
        if (macroTag != null) {
            // Normalizing can insert a script, for example "zh-TW" becomes "zh-Hant-TW". That is
            // why the script check below is made on the normalized macro tag.
            macroTag = normalize(macroTag);
            fallbackTags.add(macroTag);
        }

        // Drop Script
        if (getScript(baseTag).length() > 0) {
            String noScriptTagString = truncateScript(baseTag);
            if (!fallbackTags.contains(noScriptTagString)) {
                fallbackTags.add(noScriptTagString);
            }
        }

        // Drop script from the macro language tag
        if (macroTag != null && getScript(macroTag).length() > 0) {
            String macroNoScriptTagString = truncateScript(macroTag).toString();
            if (!fallbackTags.contains(macroNoScriptTagString)) {
                fallbackTags.add(macroNoScriptTagString);
            }
        }

        return Collections.unmodifiableList(fallbackTags);
    }

    /**
     * Returns an ordered list of the specified input tag and its
     * predecessor language tags to be used for locale resource
     * bundle lookup.
     * 
     * @param tag the language tag
     * 
     * @return the unmodifiable list
     */
    public List<String> candidateListForLocaleLookup(String tag) {
        String baseTag = getBaseLanguageTag(tag);
        List<String> candidateList = new LinkedList<String>();

        String candidate = baseTag;
        boolean hasRegion = (getRegion(baseTag).length() > 0);
        boolean hasScript = (getScript(baseTag).length() > 0);

        String[][] aliasData = ALIAS_MAP.get(getLanguage(candidate));
        // For every subtag present in the input, region or script, the walk stops once truncation
        // removes it. For example, "sr-Latn-ME" yields "sr-Latn-ME", its alias "sr-ME", and
        // nothing shorter.
        while (candidate.length() > 0
               && (!hasRegion || getRegion(candidate).length() > 0)
               && (!hasScript || getScript(candidate).length() > 0)) {
            candidateList.add(candidate);

            // Add the alias tag, if any
            if (aliasData != null) {
                for (String[] map : aliasData) {
                    String alias = candidate.replaceFirst(map[0], map[1]);
                    if (!candidate.equals(alias)) {
                        candidateList.add(alias);
                        break;
                    }
                }
            }

            candidate = truncateSubtag(candidate);
        }

        return Collections.unmodifiableList(candidateList);
    }

    /**
     * Returns an ordered list of the specified tag's fallback
     * entries to be used for locale resource bundle
     * lookup. 
     * 
     * @param tag the language tag
     * 
     * @return the unmodifiable list
     */
    public List<String> fallbackTagsForLocaleLookup(String tag) {
        String baseTag = getBaseLanguageTag(tag);
        List<String> fallbackTags = new LinkedList<String>();

        String macroTag = getMacroLanguageEquivalent(baseTag);
        if (macroTag != null) {
            macroTag = normalize(macroTag);
            fallbackTags.add(macroTag);
        }

        // These record which subtags the base tag has. Only when both are present is the extra
        // entry with both dropped added.
        boolean hasRegion = false;
        boolean hasScript = false;
        // Drop Region
        if (getRegion(baseTag).length() > 0) {
            hasRegion = true;
            String noRegionTagString = truncateRegion(baseTag);
            if (!fallbackTags.contains(noRegionTagString)) {
                fallbackTags.add(noRegionTagString);
            }

            if (macroTag != null && getRegion(macroTag).length() > 0) {
                String macroNoRegionTagString = truncateRegion(macroTag).toString();
                if (!fallbackTags.contains(macroNoRegionTagString)) {
                    fallbackTags.add(macroNoRegionTagString);
                }
            }
        }

        // Drop Script
        if (getScript(baseTag).length() > 0) {
            hasScript = true;
            String noScriptTagString = truncateScript(baseTag);
            if (!fallbackTags.contains(noScriptTagString)) {
                fallbackTags.add(noScriptTagString);
            }

            if (macroTag != null && getScript(macroTag).length() > 0) {
                String macroNoScriptTagString = truncateScript(macroTag).toString();
                if (!fallbackTags.contains(macroNoScriptTagString)) {
                    fallbackTags.add(macroNoScriptTagString);
                }
            }
        }

        if (hasRegion && hasScript) {
            // Drop script+region
            String noScriptRegionTagString = truncateRegion(truncateScript(baseTag));
            if (!fallbackTags.contains(noScriptRegionTagString)) {
                fallbackTags.add(noScriptRegionTagString);
            }

            if (macroTag != null && getScript(macroTag).length() > 0) {
                String macroNoScriptTagString = truncateRegion(truncateScript(macroTag));
                if (!fallbackTags.contains(macroNoScriptTagString)) {
                    fallbackTags.add(macroNoScriptTagString);
                }
            }
        }

        return Collections.unmodifiableList(fallbackTags);
    }

    /**
     * Returns the substring from the input String that contains only
     * the base language tag portion (appearing before extensions or
     * separator).
     */
    static String getBaseLanguageTag(String languageTag) {
        int endIdx = 0;
        int sepIdx;
        // Scans the subtags left to right. The first subtag of length 0 or 1 (a singleton, or an
        // empty one from "--") ends the base tag. For example, "en-US-u-ca-japanese" becomes
        // "en-US".
        for (int start = 0; start < languageTag.length(); start = sepIdx + 1) {
            sepIdx = languageTag.indexOf('-', start);
            if (sepIdx < 0) {
                endIdx = languageTag.length();
            } else {
                endIdx = sepIdx;
            }
            if (endIdx - start <= 1) {
                // Stop to process when extension or private use sequence
                // is detected
                endIdx = start == 0 ? 0 : start - 1;
                break;
            }
            if (sepIdx < 0) {
                break;
            }
        }
        // If no singleton is found, endIdx equals the length and the input is returned as is. This
        // includes "", where the loop never runs.
        if (endIdx < languageTag.length()) {
            languageTag = languageTag.substring(0, endIdx);
        }
        return languageTag;
    }

    /**
     * Returns the substring from the input String that starts with
     * extensions or private use sequence (appearing after the base 
     * language tag or extensions preceding the private use sequence).
     * If extensions/private use sequence does not exist, returns empty 
     * string.
     */
    static String getExtensionsAndPrivateUse(String languageTag) {
        int endIdx = 0;
        int sepIdx;
        for (int start = 0; start < languageTag.length(); start = sepIdx + 1) {
            sepIdx = languageTag.indexOf('-', start);
            if (sepIdx < 0) {
                endIdx = languageTag.length();
            } else {
                endIdx = sepIdx;
            }
            if (endIdx - start <= 1) {
                // Stop to process when extension or private use sequence
                // is detected
                endIdx = start == 0 ? 0 : start - 1;
                break;
            }
            if (sepIdx < 0) {
                break;
            }
        }
        if (endIdx < languageTag.length()) {
            // The result keeps the leading hyphen: "en-US-u-ca" gives "-u-ca". When the tag starts
            // with a singleton, the whole input is returned.
            languageTag = languageTag.substring(endIdx);
        } else {
            languageTag = "";
        }
        return languageTag;
    }

    /**
     * Returns the substring from the input String that contains
     * only the language portion.
     */
    static String getLanguage(String languageTag) {
        String language = null;
        int sepIdx  = languageTag.indexOf('-');
        if (sepIdx < 0) {
            language = languageTag;
        } else {
            language = languageTag.substring(0, sepIdx);
        }
        return language;
    }

    /**
     * Returns the substring from the input String that contains
     * only the script portion.
     */
    static String getScript(String languageTag) {
        int sepIdx = languageTag.indexOf('-');
        if (sepIdx < 0) {
            return "";
        }

        int start = sepIdx + 1;
        int end = languageTag.length();
        sepIdx = languageTag.indexOf('-', start);
        // Only the second subtag is tested, and a script must be exactly 4 ASCII letters. Because
        // start is at least 1, a found separator is always greater than 0.
        if (sepIdx > 0) {
            end = sepIdx;
        }
        String subtag = languageTag.substring(start, end);
        if (subtag.length() == 4 && AsciiUtil.isAlphaString(subtag)) {
            return subtag;
        }
        return "";
    }

    /**
     * Returns the substring from the input String that contains
     * only the region portion.
     */
    static String getRegion(String languageTag) {
        int sepIdx = languageTag.indexOf('-');
        if (sepIdx < 0) {
            return "";
        }

        int start = sepIdx + 1;
        sepIdx = languageTag.indexOf('-', start);
        int end = sepIdx < 0 ? languageTag.length() : sepIdx;
        boolean sawScript = false;
        String subtag = languageTag.substring(start, end);
        if (subtag.length() == 4 && AsciiUtil.isAlphaString(subtag)) {
            sawScript = true;
        } else {
            // A region is 2 letters or 3 digits, for example "es-419" gives "419". It is taken
            // from the second subtag, or from the third when the second is a script. "de-1996" has
            // no region.
            if ((subtag.length() == 2 && AsciiUtil.isAlphaString(subtag)) 
                || (subtag.length() == 3 && AsciiUtil.isNumericString(subtag))) {
                // Region
                return subtag;
            }
        }

        if (sawScript) {
            // Get region after script
            if (end + 1 < languageTag.length()) {
                start = end + 1;
                sepIdx = languageTag.indexOf('-', start);
                end = sepIdx < 0 ? languageTag.length() : sepIdx;

                subtag = languageTag.substring(start, end);
                if ((subtag.length() == 2 && AsciiUtil.isAlphaString(subtag)) 
                    || (subtag.length() == 3 && AsciiUtil.isNumericString(subtag))) {
                    // Region
                    return subtag;
                }
            }
        }
        return "";
    }

    /**
     * Truncate the script from the input tag and return the result.
     */
    static String truncateScript(String languageTag) {
        // split drops trailing empty strings, so "zh-" gives ["zh"] and is returned unchanged.
        // Only a 4-letter second subtag is removed.
        String[] subtags = languageTag.split("-");
        if (subtags.length < 2) {
            return languageTag;
        }

        boolean hasScript = false;
        if (subtags[1].length() == 4 && AsciiUtil.isAlphaString(subtags[1])) {
            // Script
            hasScript = true;
        }
        if (!hasScript) {
            return languageTag;
        }
        StringBuilder tagBuf = new StringBuilder(subtags[0]);
        for (int i = 2; i < subtags.length; i++) {
            tagBuf.append('-');
            tagBuf.append(subtags[i]);
        }
        return tagBuf.toString();
    }

    /**
     * Truncate the region from the input tag and return the result.
     */
    static String truncateRegion(String languageTag) {
        String[] subtags = languageTag.split("-");
        if (subtags.length < 2) {
            return languageTag;
        }

        int regionIdx = -1;
        int idx = 1;
        if (subtags[idx].length() == 4 && AsciiUtil.isAlphaString(subtags[idx])) {
            idx++;
        }
        if (idx < subtags.length) {
            // This uses the same region rule as getRegion, so truncateRegion removes exactly the
            // subtag that getRegion reports. For example, "zh-Hant-TW" becomes "zh-Hant".
            if ((subtags[idx].length() == 2 && AsciiUtil.isAlphaString(subtags[idx])) 
                || (subtags[idx].length() == 3 && AsciiUtil.isNumericString(subtags[idx]))) {
                regionIdx = idx;
            }
        }
        if (regionIdx == -1) {
            return languageTag;
        }

        StringBuilder tagBuf = new StringBuilder(subtags[0]);
        for (int i = 1; i < subtags.length; i++) {
            if (i != regionIdx) {
                tagBuf.append('-');
                tagBuf.append(subtags[i]);
            }
        }
        return tagBuf.toString();
    }

    /**
     * Truncate the last subtag from the input tag and return the result.
     * If the input has zero or one subtag, an empty string is returned.
     */
    static String truncateSubtag(String languageTag) {
        String[] subtags = languageTag.split("-");
        if (subtags.length <= 1) {
            return "";
        }

        int newLastIdx = subtags.length - 2;
        // A singleton left at the end would start an empty extension, so it is dropped too. For
        // example, "en-US-u-ca" becomes "en-US". After an earlier "x", single-letter subtags are
        // private-use content and are kept: "en-x-a-b" becomes "en-x-a".
        if (subtags[newLastIdx].length() == 1) {
            // The new last subtag would be a singleton
            boolean hasPrivUse = false;
            for (int i = 0; i < newLastIdx; i++) {
                if (subtags[i].length() == 1
                    && (subtags[i].charAt(0) == 'x' || subtags[i].charAt(0) == 'X')) {
                    // Private use singleton found earlier, so keep this subtag.
                    hasPrivUse = true;
                    break;
                }
            }
            if (!hasPrivUse) {
                // Truncate the singleton subtag.
                newLastIdx--;
            }
        }
        // This is reached for input like "x-foo", where the only remaining subtag is the dropped
        // singleton.
        if (newLastIdx < 0) {
            return "";
        }

        StringBuilder tagBuf = new StringBuilder(subtags[0]);
        for (int i = 1; i <= newLastIdx; i++) {
            tagBuf.append('-');
            tagBuf.append(subtags[i]);
        }
        return tagBuf.toString();
    }

    /**
     * Returns the input tag with its language replaced by the macro
     * language code, or null if no macro language was found.
     */
    static String getMacroLanguageEquivalent(String languageTag) {
        String language = getLanguage(languageTag);
        String macroLanguage = LanguageTag.getMacroLanguage(language);
        if (macroLanguage == null) {
            return null;
        }
        int sepIdx = languageTag.indexOf('-');
        if (sepIdx < 0) {
            return macroLanguage;
        }

        // Everything after the language, including the leading hyphen, is kept. For example, a tag
        // "L-Hant-TW" becomes the macro code followed by "-Hant-TW".
        return macroLanguage + languageTag.substring(sepIdx);
    }

    /*----------------------------------------------------------
     *  Normalization mappings, keyed by primary language code
     *----------------------------------------------------------*/

    private final static String[][] NORM_PA = {
        {"^pa-PK($|-.*)",   "pa-Arab-PK$1"},
        {"^pa-IN($|-.*)",   "pa-Guru-IN$1"}
    };

    private final static String[][] NORM_SR = {
        {"^sr-RS($|-.*)",   "sr-Cyrl-RS$1"},
        {"^sr-ME($|-.*)",   "sr-Latn-ME$1"}
    };

    /**
     * Each rule here has its inverse in ALIAS_ZH. Changing one table without the other breaks the
     * pairing between normalized tags and their aliases in the candidate lists.
     */
    private final static String[][] NORM_ZH = {
        {"^zh-CN($|-.*)",   "zh-Hans-CN$1"},
        {"^zh-TW($|-.*)",   "zh-Hant-TW$1"},
        {"^zh-HK($|-.*)",   "zh-Hant-HK$1"},
        {"^zh-MO($|-.*)",   "zh-Hant-MO$1"},
        {"^zh-SG($|-.*)",   "zh-Hans-SG$1"}
    };

    private final static Object[][] NORM_DATA = {
        {"pa", NORM_PA},
        {"sr", NORM_SR},
        {"zh", NORM_ZH}
    };

    private final static Map<String, String[][]> NORMALIZATION_MAP;
    static {
        Map<String, String[][]> normMap = new HashMap<String, String[][]>();
        for (Object[] mapdata : NORM_DATA) {
            normMap.put((String)mapdata[0], (String[][]) mapdata[1]);
        }
        NORMALIZATION_MAP = Collections.unmodifiableMap(normMap);
    }

    /*----------------------------------------------------------
     *  Alias mappings, keyed by primary language code
     *----------------------------------------------------------*/

    private final static String[][] ALIAS_PA = {
        {"^pa-Arab-PK($|-.*)",  "pa-PK$1"},
        {"^pa-Guru-IN($|-.*)",  "pa-IN$1"}
    };

    private final static String[][] ALIAS_SR = {
        {"^sr-Cyrl-RS($|-.*)",  "sr-RS$1"},
        {"^sr-Latn-ME($|-.*)",  "sr-ME$1"}
    };

    private final static String[][] ALIAS_ZH = {
        {"^zh-Hans-CN($|-.*)",  "zh-CN$1"},
        {"^zh-Hant-TW($|-.*)",  "zh-TW$1"},
        {"^zh-Hant-HK($|-.*)",  "zh-HK$1"},
        {"^zh-Hant-MO($|-.*)",  "zh-MO$1"},
        {"^zh-Hans-SG($|-.*)",  "zh-SG$1"}
    };

    private final static String[][] ALIAS_NB = {
        {"^nb($|-.*)",          "no$1"}
    };

    private final static String[][] ALIAS_NO = {
        {"^no($|-.*)",          "nb$1"}
    };

    private final static Object[][] ALIAS_DATA = {
        {"pa", ALIAS_PA},
        {"sr", ALIAS_SR},
        {"zh", ALIAS_ZH},
        {"nb", ALIAS_NB},
        {"no", ALIAS_NO}
    };

    private final static Map<String, String[][]> ALIAS_MAP;
    static {
        Map<String, String[][]> aliasMap = new HashMap<String, String[][]>();
        for (Object[] mapdata : ALIAS_DATA) {
            aliasMap.put((String)mapdata[0], (String[][]) mapdata[1]);
        }
        ALIAS_MAP = Collections.unmodifiableMap(aliasMap);
    }
}
