package com.ibm.globalization;

import com.ibm.globalization.impl.LocaleHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Class with helper methods for the internal locale resolution algorithm.
 */
public class CultureHelper {
    /**
     * Default instance of this helper class
        */
    public static final CultureHelper INSTANCE
            = new CultureHelper(LanguageTagHandler.DEFAULT);

    /**
     * Locales installed on the system
     */
    private static volatile Set<String> AVAILABLE_SYSTEM_LOCALES = null;

    private LanguageTagHandler _langtagHandler;

    public CultureHelper(LanguageTagHandler langtagHandler) {
        _langtagHandler = langtagHandler;
    }

    /**
     * Every range's own candidates are tried before any range's fallbacks, so a lower-priority
     * direct match wins over a higher-priority fallback. Tags are matched by exact string, so
     * availableLocales must be non-null and hold tags in the form the handler produces.
     */
    public Locale resolveLocaleByAcceptLanguage(Set<String> availableLocales,
            String acceptLanguage) {
        LanguagePriorityList lplst = LanguagePriorityList
                .forAcceptLanguage(acceptLanguage);

        lplst.normalize(_langtagHandler);

        /*
         * For each languages, generate candidate list and do lookup if entry is in
         * available locale set.
         */
        for (LanguagePriority entry : lplst) {
            // The list is sorted by descending priority, so after the first q=0 entry every later
            // one is also 0. A wildcard also ends the scan, and entries after it are never tried.
            if (entry.isWildcardRange() || entry.getPriority() <= 0.0f) {
                // wildcard or unsupported algorithm
                break;
            }

            String tag = entry.getLanguageRange();

            List<String> candidates = _langtagHandler
                    .candidateListForLocaleLookup(tag);
            for (String candidate : candidates) {
                if (availableLocales.contains(candidate)) {
                        // The requested tag is passed on so that its extensions carry over to the
                        // returned Locale.
                        return createLocale(candidate, tag);
                    }
                }
            }

        /*
         * Generate fallback tags for each languages and generate candidate list. Do
         * lookup if entry is in available locale set.
         */
        for (LanguagePriority entry : lplst) {
            if (entry.isWildcardRange() || entry.getPriority() <= 0.0f) {
                // wildcard
                break;
            }

            String tag = entry.getLanguageRange();

            List<String> fallbacks = _langtagHandler
                    .fallbackTagsForLocaleLookup(tag);
            for (String fallback : fallbacks) {

                List<String> fallbackCandidates = _langtagHandler
                        .candidateListForLocaleLookup(fallback);
                for (String fallbackCandidate : fallbackCandidates) {
                    if (availableLocales.contains(fallbackCandidate)) {
                        return createLocale(fallbackCandidate, tag);
                    }
                }
            }
        }

        // Null when no candidate or fallback is in the set, including when no range survived
        // parsing.
        return null;
    }

    /**
     * Same two-pass order as resolveLocaleByAcceptLanguage, but with no set to filter against. The
     * caller gets an unmodifiable list.
     */
    public List<String> getLookupOrderByAcceptLanguage(String acceptLanguage) {
        LanguagePriorityList lplst = LanguagePriorityList
                .forAcceptLanguage(acceptLanguage);

        lplst.normalize(_langtagHandler);

        List<String> order = new LinkedList<String>();

        /*
         * For each languages, generate candidate list and do lookup if entry is in
         * available locale set.
         */
        for (LanguagePriority entry : lplst) {
            if (entry.isWildcardRange() || entry.getPriority() <= 0.0f) {
                // wildcard or unsupported algorithm
                break;
            }

            String tag = entry.getLanguageRange();

            List<String> candidates = _langtagHandler
                    .candidateListForLocaleLookup(tag);
            for (String candidate : candidates) {
                // A repeated candidate keeps its first, highest-priority position.
                if (!order.contains(candidate)) {
                    order.add(candidate);
                }
            }
        }

        /*
         * Generate fallback tags for each languages and generate candidate list.
         * Insert to order list if a candidate is not yet in the list.
         */
        for (LanguagePriority entry : lplst) {
            if (entry.isWildcardRange() || entry.getPriority() <= 0.0f) {
                // wildcard
                break;
            }

            String tag = entry.getLanguageRange();

            List<String> fallbacks = _langtagHandler
                    .fallbackTagsForLocaleLookup(tag);
            for (String fallback : fallbacks) {
                List<String> fallbackCandidates = _langtagHandler
                        .candidateListForLocaleLookup(fallback);
                for (String fallbackCandidate : fallbackCandidates) {
                    if (!order.contains(fallbackCandidate)) {
                        order.add(fallbackCandidate);
                    }
                }
            }
        }

        return Collections.unmodifiableList(order);
    }

    private static Locale createLocale(String baseTag, String originalTag) {
        String tag = null;
        // Only a substituted base tag needs the requested tag's extensions and private use
        // appended. An exact match already contains them.
        if (baseTag.equals(originalTag)) {
            tag = baseTag;
        } else {
            tag = baseTag + LanguageTagHandler.getExtensionsAndPrivateUse(originalTag);
        }

        return LocaleHelper.toLocale(tag);
    }

    /**
     * Built once from the installed Locales and reused afterwards. The volatile field plus the
     * class lock keep concurrent first callers from building it twice.
     */
    private static Set<String> getAvailableSystemLocales() {
        if (AVAILABLE_SYSTEM_LOCALES == null) {
            synchronized (CultureHelper.class) {
                if (AVAILABLE_SYSTEM_LOCALES == null) {
                    Locale[] localeArray = Locale.getAvailableLocales();

                    Set<String> locales = new HashSet<String>(
                            localeArray.length);

                    for (Locale loc : localeArray) {
                        String tag = LocaleHelper.toLanguageTag(loc);
                        locales.add(tag);
                    }
                    AVAILABLE_SYSTEM_LOCALES = locales;
                }
            }
        }
        return AVAILABLE_SYSTEM_LOCALES;
    }

    /**
     * Resolves an Accept-Language header value against the locales
     * installed on the system.
     * Useful when dealing with Accept-Language header values in
     * HTTP requests, as the Accept-Language header might
     * not contain locales available and are more expressive in
     * multiple locales.
     * Honors the priority set for each language in the string.
     * @param acceptLanguage header value field.
     * @return resolved Locale.
     */
    public static Locale resolveLocale(String acceptLanguage) {
        // A null set selects the locales installed on the system.
        return resolveLocale(null, acceptLanguage);
    }

    /**
     * Returns the locale which best matches Accept-Language
     * header value given a set of available locales.
     * @param  availableLocales Set of available locales
     * @param acceptLanguage header value field.
     * @return resolved Locale.
     */
    public static Locale resolveLocale(Set<String> availableLocales,
            String acceptLanguage) {
        if (availableLocales == null) {
            availableLocales = getAvailableSystemLocales();
        }

        return INSTANCE.resolveLocaleByAcceptLanguage(availableLocales,
                acceptLanguage);
    }

    /**
     * Returns the locale order for searching resources based on
     * the Accept-Language header value alone. Useful in cases where the
     * search is not restrained by the set of available locales
     * of a particular resource bundle.
     * 
     * @param acceptLanguage header value field.
     * @return List of BCP 47 locale tags.
     */
    public static List<String> getLookupOrder(String acceptLanguage) {
        return INSTANCE.getLookupOrderByAcceptLanguage(acceptLanguage);
    }
}
