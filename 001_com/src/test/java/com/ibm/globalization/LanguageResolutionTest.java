package com.ibm.globalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;

/** An Accept-Language header picks bundles and locales through LanguageTagHandler, PIIBundleHelper and CultureHelper. */
public class LanguageResolutionTest {

	private static final String BUNDLE = LanguageResolutionTest.class.getName() + "$Msgs";

	@Test
	public void acceptLanguagePicksBundle() {
		ClassLoader loader = getClass().getClassLoader();
		// zh-TW is normalized to zh-Hant-TW, whose alias zh-TW has a bundle
		assertEquals("zh-TW", PIIBundleHelper.getBundle(BUNDLE, "zh-tw", loader).getString("m"));
		// nn has no bundle; its macrolanguage no does, under its alias nb
		assertEquals("nb", PIIBundleHelper.getBundle(BUNDLE, "nn-NO, de;q=0.5", loader).getString("m"));
		assertEquals("root", PIIBundleHelper.getBundle(BUNDLE, "en-US, nb", loader).getString("m"));
	}

	@Test
	public void acceptLanguageIsSortedTrimmedAndDeduplicated() {
		LanguagePriorityList list = LanguagePriorityList.forAcceptLanguage(
				"fr;q=0.5, en-US-foo, de;q=0.5, 123, EN-us;q=0.2, it;q=7");
		list.normalize(LanguageTagHandler.DEFAULT);
		assertEquals("en-US, it, fr;q=0.5, de;q=0.5", list.toString());
	}

	@Test
	public void tagsAreNormalizedFromTheRegistryTables() {
		LanguageTagHandler handler = LanguageTagHandler.DEFAULT;
		assertEquals("he-IL", handler.normalize("iw-il"));
		assertEquals("en-US", handler.normalize("EN-Latn-US"));
		assertEquals("de-DE-u-co-phonebk", handler.normalize("de-DD-u-co-phonebk"));
		assertEquals("yue-HK", handler.normalize("zh-yue-HK"));
		assertEquals("zh-Hans-CN-x-a", handler.normalize("zh-CN-x-a"));
		assertEquals("en", handler.normalize("en-cmn"));
	}

	@Test
	public void lookupOrderListsCandidatesThenFallbacks() {
		assertEquals(Arrays.asList("sr-Latn-ME", "sr-ME", "fr-CA", "sh-Latn-ME", "sr-Latn", "sh-Latn", "sh-ME", "sr", "sh", "fr"),
				CultureHelper.getLookupOrder("sr-ME, fr-CA;q=0.8, *;q=0.5, de;q=0.4"));
	}

	@Test
	public void localeIsResolvedFromAvailableTags() {
		Set<String> available = new HashSet<String>(Arrays.asList("fr", "de-AT", "pt"));
		// a direct match of a lower priority wins over a fallback of a higher one
		assertEquals(new Locale("de", "AT"), CultureHelper.resolveLocale(available, "fr-CA, de-AT;q=0.5"));
		// a fallback keeps the extensions of the requested tag
		assertEquals("fr-u-nu-latn", CultureHelper.resolveLocale(available, "fr-CA-u-nu-latn, es").toLanguageTag());
		assertNull(CultureHelper.resolveLocale(available, "es, pt;q=0"));
	}

	public static class Msgs extends ListResourceBundle {
		@Override
		protected Object[][] getContents() {
			return new Object[][] {{"m", "root"}};
		}
	}

	public static class Msgs_zh_TW extends ListResourceBundle {
		@Override
		protected Object[][] getContents() {
			return new Object[][] {{"m", "zh-TW"}};
		}
	}

	public static class Msgs_nb extends ListResourceBundle {
		@Override
		protected Object[][] getContents() {
			return new Object[][] {{"m", "nb"}};
		}
	}
}
