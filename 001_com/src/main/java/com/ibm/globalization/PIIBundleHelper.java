/*
 * Turns an Accept-Language header into an ordered list of language tags and loads ResourceBundles
 * for them through a custom Control that expands each tag with the LanguageTagHandler.
 * getBundleByAcceptLanguage tries the requested tags, then their fallback tags, and returns the
 * first bundle whose locale is not root, or else a root bundle. getLookupOrderByAcceptLanguage
 * builds the same ordering as a flat list of candidate tags without loading anything. The static
 * methods delegate to a shared instance built on LanguageTagHandler.DEFAULT.
 */
package com.ibm.globalization;

import com.ibm.globalization.impl.LocaleHelper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class is used for retrieving ResourceBundle for PII.
 */
public class PIIBundleHelper {

    public static PIIBundleHelper INSTANCE = new PIIBundleHelper(LanguageTagHandler.DEFAULT);

    private LanguageTagHandler _langtagHandler;
    private ResourceBundle.Control _rbcontrol;

    public PIIBundleHelper(LanguageTagHandler langtagHandler) {
        _langtagHandler = langtagHandler;

        // The control is an inner class, so its candidate lists come from this instance's handler.
        _rbcontrol = new LookupControl();
    }

    public ResourceBundle getBundleByAcceptLanguage(String baseName, String acceptLanguage,
                                            ClassLoader loader) {

        LanguagePriorityList lplst = LanguagePriorityList.forAcceptLanguage(acceptLanguage);
        lplst.normalize(_langtagHandler);

        List<String> order = new LinkedList<String>();

        // Entries up to the first wildcard or zero-priority range are used.

        for (LanguagePriority entry : lplst) {
            // The first wildcard or zero-priority entry ends the pass, so entries after it are
            // ignored even if their priority is positive.
            if (entry.isWildcardRange() || entry.getPriority() <= 0.0f) {
                break;
            }
            String tag = entry.getLanguageRange();
            if (!order.contains(tag)) {
                order.add(tag);
            }
        }

        // Fallbacks are added in a second pass so that every requested tag is tried before any
        // fallback. For example, "zh-Hant-TW, fr" gives zh-Hant-TW and fr first, then zh-Hant-TW's
        // fallbacks, such as the script-dropped zh-TW.
        for (LanguagePriority entry : lplst) {
            if (entry.isWildcardRange() || entry.getPriority() <= 0.0f) {
                break;
            }
            String tag = entry.getLanguageRange();
            List<String> fallbacks = _langtagHandler.fallbackTagsForPIILookup(tag);

            for (String fallback : fallbacks) {
                if (!order.contains(fallback)) {
                    order.add(fallback);
                }
            }
        }

        ResourceBundle resolved = null;
        ResourceBundle rootBundle = null;

        if (order.isEmpty()) {
            // With no usable entries, the empty tag is requested once, and the check on
            // request.equals("") below ends the loop on its result.
            order.add("");  // lookup default bundle
        }
        for (String request : order) {
            ResourceBundle bundle = null;
            Locale loc = LocaleHelper.toLocale(request);

            try {
                if (loader == null) {
                    bundle = ResourceBundle.getBundle(baseName, loc, _rbcontrol);
                } else {
                    bundle = ResourceBundle.getBundle(baseName, loc, loader, _rbcontrol);
                }
            } catch (MissingResourceException e) {
                // The Control's candidate list always ends with root, so getBundle throws only
                // when no candidate loads, not even root. One such failure aborts the whole
                // lookup.
                throw new MissingResourceException("Can't find bundle for base name: "
                                                   + baseName + ", accept-language: "
                                                   + acceptLanguage,
                                                   e.getClassName(), e.getKey());
            }

            Locale actual = bundle.getLocale();

            // If we got a bundle with actual language, returned that
            if (!actual.equals(Locale.ROOT)) {
                // A non-root locale means some candidate in the chain matched, so lower-priority
                // requests are not tried.
                resolved = bundle;
                break;
            }

            // Kept as the last resort in case no later request finds a real match.
            rootBundle = bundle;
            List<String> candidates = _langtagHandler.candidateListForPIILookup(request);

            // Root is accepted as the English content. For example, "en-US" has candidates en-US
            // and en, so it stops here with the root bundle instead of moving on to the next
            // request.
            if (candidates.contains("en") || request.equals("")) {
                // No bundle for "en" or the default request exists beyond
                // the root bundle, so use the root bundle.
                resolved = bundle;
                break;
            }
        }
        if (resolved == null) {
            // This happens only when every request fell through to root without an "en" candidate,
            // so rootBundle is the one from the last request.
            resolved = rootBundle;
        }
        return resolved;
    }

    /**
     * Candidates are the handler's PII chain for the locale followed by root. Bundle names use
     * LocaleHelper's suffix instead of the default naming.
     */
    private class LookupControl extends  ResourceBundle.Control {

        @Override
        public List<Locale> getCandidateLocales(String baseName, Locale locale) {
            List<Locale> result = new LinkedList<Locale>();

            if (!locale.equals(Locale.ROOT)) {
                String tag = LocaleHelper.toLanguageTag(locale);
                List<String> candidates = _langtagHandler.candidateListForPIILookup(tag);

                for (String candidate : candidates) {
                    result.add(LocaleHelper.toLocale(candidate));
                }
            }
            result.add(Locale.ROOT);  // append root
            return result;
        }

        @Override
        public Locale getFallbackLocale(String baseName, Locale locale) {
            // No fallback locale
            return null;
        }

        @Override
        public String toBundleName(String baseName, Locale locale) {
            String suffix = LocaleHelper.toLocaleSuffix(locale);
            return baseName + suffix;
        }
    }

    /**
     * Expands every usable entry into its candidate chain, then each of its fallbacks into their
     * chains. A duplicate keeps its first position, so the list mirrors the order in which
     * getBundleByAcceptLanguage would try the tags.
     */
    public List<String> getLookupOrderByAcceptLanguage(String acceptLanguage) {
        LanguagePriorityList lplst = LanguagePriorityList.forAcceptLanguage(acceptLanguage);
        lplst.normalize(_langtagHandler);

        List<String> order = new LinkedList<String>();

        for (LanguagePriority entry : lplst) {
            if (entry.isWildcardRange() || entry.getPriority() <= 0.0f) {
                break;
            }
            String tag = entry.getLanguageRange();
            List<String> candidates = _langtagHandler.candidateListForPIILookup(tag);

            for (String candidate : candidates) {
                if (!order.contains(candidate)) {
                    order.add(candidate);
                }
            }
        }

        for (LanguagePriority entry : lplst) {
            if (entry.isWildcardRange() || entry.getPriority() <= 0.0f) {
                break;
            }
            String tag = entry.getLanguageRange();
            List<String> fallbacks = _langtagHandler.fallbackTagsForPIILookup(tag);

            for (String fallback : fallbacks) {
                List<String> fallbackCandidates = _langtagHandler.candidateListForPIILookup(fallback);
                for (String fallbackCandidate : fallbackCandidates) {
                    if (!order.contains(fallbackCandidate)) {
                        order.add(fallbackCandidate);
                    }
                }
            }
        }

        return Collections.unmodifiableList(order);
    }


    // Static methods delegating to the singleton
    public static ResourceBundle getBundle(String baseName, String acceptLanguage,
            ClassLoader loader) {
        return INSTANCE.getBundleByAcceptLanguage(baseName, acceptLanguage, loader);
    }

    public static ResourceBundle getBundle(String baseName, String acceptLanguage) {
        return INSTANCE.getBundleByAcceptLanguage(baseName, acceptLanguage, null);
    }

    public static List<String> getLookupOrder(String acceptLanguage) {
        return INSTANCE.getLookupOrderByAcceptLanguage(acceptLanguage);
    }
}
