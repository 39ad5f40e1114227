/*
 * Converts between BCP 47 language tags and Locale objects, and builds underscore-joined locale
 * suffixes. When the static initializer finds the Locale methods forLanguageTag, toLanguageTag and
 * getScript, conversions go through them by reflection. Otherwise a fallback path is used. It
 * stores a script in the Locale variant after '#' and maps ja_JP_JP and th_TH_TH to their Unicode
 * calendar and numbering extensions. getScript and getVariant undo that variant encoding, so each
 * must stay consistent with toLocale.
 */
package com.ibm.globalization.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class LocaleHelper {
    /**
     * Each method field stays null when its lookup fails, and a null field selects the fallback
     * path in every method that uses it.
     */
    private static Method mForLanguageTag = null;
    private static Method mToLanguageTag = null;
    private static Method mGetScript = null;

    static {
        try {
            // Lookups run in order and exceptions are swallowed, so a failure on a later line
            // leaves the earlier fields set.
            mForLanguageTag = Locale.class.getMethod("forLanguageTag", String.class);
            mToLanguageTag = Locale.class.getMethod("toLanguageTag", (Class[]) null);
            mGetScript = Locale.class.getMethod("getScript", (Class[]) null);
        } catch (NoSuchMethodException nsme) {
        } catch (IllegalArgumentException iae) {
        } catch (SecurityException se) {
        }
    }

    public static Locale toLocale(String langtag) {
        Locale loc = null;

        if (mForLanguageTag == null) {
            LanguageTag lang = LanguageTag.parse(langtag, null);
            String language = lang.getLanguage();
            String region = lang.getRegion();
            String script = lang.getScript();

            boolean isJaJP = false;
            // The assignment inside the condition records which pair matched, and that choice
            // picks both the extension to search for and the returned Locale.
            if ((isJaJP = language.equals("ja") && region.equals("JP")) || language.equals("th") && region.equals("TH")) {
                if (script.length() == 0 && lang.getVariants().isEmpty()) {
                    List<String> extensions = lang.getExtensions();
                    if (!extensions.isEmpty()) {
                        String specialExt = isJaJP ? "-ca-japanese" : "-nu-thai";
                        Iterator<String> iter = extensions.iterator();
                        while (iter.hasNext()) {
                            String ext = iter.next();
                            if (ext.startsWith("u-")) {
                                int idx = ext.indexOf(specialExt);
                                // For ext "u-ca-japanese", idx is 1 and 1 + 12 equals the length
                                // 13, so ja_JP_JP is returned; the trailing check rejects a longer
                                // key such as "-ca-japanesex", and idx > 0 holds because ext
                                // starts with "u-".
                                if (idx > 0 && (idx + specialExt.length() == ext.length() || ext.charAt(idx + specialExt.length()) == '-')) {
                                    return isJaJP ? new Locale("ja", "JP", "JP") : new Locale("th", "TH", "TH");
                                }
                            }
                        }
                    }
                }
            }

            // Variants are joined with '_' and the script is appended as "#Script", so variants
            // [polyton] with script Grek give "polyton_#Grek".
            StringBuilder variantBuf = new StringBuilder();
            if (!lang.getVariants().isEmpty()) {
                Iterator<String> variants = lang.getVariants().iterator();
                while (variants.hasNext()) {
                    String var = variants.next();
                    if (variantBuf.length() > 0) {
                        variantBuf.append("_");
                    }
                    variantBuf.append(var);
                }
            }
            if (script.length() > 0) {
                if (variantBuf.length() > 0) {
                    variantBuf.append("_");
                }
                variantBuf.append('#');
                variantBuf.append(script);
            }

            loc = new Locale(language, region, variantBuf.toString());
        } else {
            try {
                // Passing null as the target invokes the static method.
                loc = (Locale) mForLanguageTag.invoke(null, langtag);
            } catch (IllegalArgumentException e) {
                // Reflective failures are rethrown unchecked so callers need no checked
                // exceptions.
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }

        return loc;
    }

    public static String toLanguageTag(Locale loc) {
        String tag = null;
        if (mToLanguageTag == null) {

            // These two cases reverse the special Locale forms that toLocale creates.
            if (loc.getLanguage().equals("ja") && loc.getCountry().equals("JP") && loc.getVariant().equals("JP")) {
                return "ja-JP-u-ca-japanese";
            }

            if (loc.getLanguage().equals("th") && loc.getCountry().equals("TH") && loc.getVariant().equals("TH")) {
                return "th-TH-u-nu-thai";
            }

            StringBuilder buf = new StringBuilder();
            buf.append(loc.getLanguage());

            String script = getScript(loc);
            if (script.length() > 0) {
                buf.append("-");
                buf.append(script);
            }

            if (loc.getCountry().length() > 0) {
                buf.append("-");
                buf.append(loc.getCountry());
            }

            String variant = getVariant(loc);
            if (variant.length() > 0) {
                // Underscores joining multiple variants become hyphens to match tag syntax.
                variant = variant.replace('_', '-');
                buf.append("-");
                buf.append(variant);
            }

            tag = buf.toString();
        } else {
            try {
                tag = (String) mToLanguageTag.invoke(loc, (Object[]) null);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        return tag;
    }

    /**
     * Without a language, the suffix is empty whatever the other fields hold.
     */
    public static String toLocaleSuffix(Locale loc) {
        String language = loc.getLanguage();
        if (language.length() == 0) {
            return "";
        }

        StringBuilder buf = new StringBuilder("_");
        buf.append(language);

        String script = getScript(loc);
        if (script.length() > 0) {
            buf.append("_");
            buf.append(script);
        }

        String region = loc.getCountry();
        String variant = getVariant(loc);
        if (region.length() > 0) {
            buf.append("_");
            buf.append(region);
        }

        if (variant.length() > 0) {
            // The extra underscore keeps the variant in its position when the region is empty, so
            // en with variant POSIX gives "_en__POSIX".
            if (region.length() == 0) {
                buf.append("_");
            }
            buf.append("_");
            buf.append(variant);
        }
        return buf.toString();
    }

    private static String getScript(Locale loc) {
        String script = "";
        // The fallback reads the script that toLocale encoded. For "polyton_#Grek", idx is 7 and
        // the script is "Grek", while a variant starting with '#' is all script.
        if (mGetScript == null) {
            String variant = loc.getVariant();
            if (variant.length() > 0) {
                if (variant.charAt(0) == '#') {
                    script = variant.substring(1);
                } else {
                    int idx = variant.indexOf("_#");
                    // A '#' at index 0 is handled by the branch above, so only a positive index
                    // marks a script after real variants.
                    if (idx > 0) {
                        script = variant.substring(idx + 2);
                    }
                }
            }
        } else {
            try {
                script = (String) mGetScript.invoke(loc, (Object[]) null);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        return script;
    }

    private static String getVariant(Locale loc) {
        String variant = loc.getVariant();
        // The variant is trimmed only on the fallback path, where it can hold the encoded script.
        // Otherwise loc.getVariant() is returned unchanged.
        if (mGetScript == null) {
            if (variant.length() > 0) {
                if (variant.charAt(0) == '#') {
                    variant = "";
                } else {
                    int idx = variant.indexOf("_#");
                    if (idx > 0) {
                        variant = variant.substring(0, idx);
                    }
                }
            }
        }
        return variant;
    }
}
