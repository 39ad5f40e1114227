package com.ralsalor.gadgets.serving;

import com.ibm.globalization.LanguageTagHandler;
import com.ibm.globalization.PIIBundleHelper;
import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.bean.RalsalorApplicationRuntime;
import com.ralsalor.applications.resources.ApplicationResource;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.core.util.Services;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.xml.sax.SAXException;

/**
 * Shared GET/POST flow: block WEB-INF/META-INF, match the path, resolve the app environment, then
 * let the subclass respond. A WebServingException becomes an HTTP error with its status and
 * message.
 */
public abstract class WebServingServletBase extends HttpServlet {

    private static final long serialVersionUID = 7482168992046254592L;

    private static final RalsalorServerLogger logger = new RalsalorServerLogger(WebServingServletBase.class,
	    RalsalorLogger.MessagesBundles.CORE);

    /**
     * Minimum file size in bytes (4096) before gzip is used. Also used as the gzip buffer size.
     */
    protected static final int MIN_DEFLATE_SIZE = 1024 * 4;

    /**
     * Parsed messages.json per language code, shared by all instances and requests.
     */
    private static HashMap<String, JSONObject> translations = new HashMap<String, JSONObject>();


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	doGetOrPost(req, resp);
    }

    protected void doGetOrPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	String pathInfo;
	// A null path info becomes "", which fails the match and gives 404 rather than an exception.
	pathInfo = GeneralUtil.coalesce(new String[] { req.getPathInfo(), "" });

	// Checked against servlet path plus path info, so a WEB-INF or META-INF folder anywhere in the full path counts.
	if (isForbidden(req.getServletPath() + pathInfo)) {
	    resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
	    return;
	}

	Matcher m = getURLMatcher(pathInfo);

	if (m.matches()) {
	    try {
		WebServingRequestInfo servingRequest = getWebServingRequest(m);
		RalsalorApplicationEnvironmentRuntime appEnv = getApplicationEnvironment(servingRequest);
		respondToRequest(req, resp, servingRequest, appEnv);
	    } catch (WebServingException e) {
		logger.debug(e, "doGetOrPost", e.getMessage());
		resp.sendError(e.getHttpStatusCode(), e.getMessage());
	    }
	} else {
	    resp.sendError(HttpServletResponse.SC_NOT_FOUND, "The requested path: " + pathInfo + " is not supported.");
	}
    }

    protected abstract void respondToRequest(HttpServletRequest req, HttpServletResponse resp,
	    WebServingRequestInfo servingRequest, RalsalorApplicationEnvironmentRuntime appEnv) throws IOException,
	    WebServingException;

    protected void sendResourceResponse(HttpServletRequest req, HttpServletResponse resp,
	    RalsalorApplicationEnvironmentRuntime appEnv, String relativePath) throws IOException, WebServingException {
	// Runs before any file lookup, so "a/../b" or "a\..\b" never reaches the resource.
	if (containsParentSegment(relativePath)) {
	    throw new WebServingException(HttpServletResponse.SC_BAD_REQUEST, "Invalid resource path.");
	}
	ApplicationResource resource = getApplicationResource(appEnv, relativePath);
	writeResponse(req, resp, relativePath, resource.getFile(), appEnv);
    }


    /**
     * Return a regex matcher that will also match a URL whose caller will be decoded using the method {@link #getWebServingRequest(Matcher)}
     *
     * @param pathInfo
     *            The path info to check
     * @return a matcher object that matches the pathInfo
     * @see #getWebServingRequest(Matcher)
     */
    protected abstract Matcher getURLMatcher(String pathInfo);


    /**
     * Get a WebServingRequestInfo object according to a matched URL matcher obtained by the method {@link #getURLMatcher(String)}.
     *
     * @param m
     *            the match object
     * @return the WebServingRequestInfo extracted from the match
     * @throws WebServingException
     */
    protected abstract WebServingRequestInfo getWebServingRequest(Matcher m) throws WebServingException;


    /**
     * Get the application resource from the application environment and the requested path
     *
     * @param appEnv
     *            the application environment
     * @param relativePath
     *            the requested path
     * @return the application resource
     */
    protected abstract ApplicationResource getApplicationResource(RalsalorApplicationEnvironmentRuntime appEnv,
	    String relativePath) throws WebServingException;


    protected RalsalorApplicationEnvironmentRuntime getApplicationEnvironment(WebServingRequestInfo servingRequest)
	    throws WebServingException {
	String appName = servingRequest.getAppName();
	Environment env = servingRequest.getEnvironment();
	String version = servingRequest.getVersion();

	RalsalorApplicationEnvironmentRuntime appEnv = Services.getApplicationManagementService()
		.getApplicationEnvironment(new ApplicationEnvironmentId(appName, env, version));

	// The version appears in the message only for environments that support multiple versions.
	if (appEnv == null) {
	    throw new WebServingException(HttpServletResponse.SC_NOT_FOUND, "Could not find application "
		    + appName
		    + "-"
		    + env.getId()
		    + (env.isSupportMultipleVersion() ? "-" + version : ""));
	}

	return appEnv;
    }

    private void writeResponse(HttpServletRequest req, HttpServletResponse response, String relativePath, File file,
	    RalsalorApplicationEnvironmentRuntime appEnv) throws IOException {
	if (!file.exists()) {
	    response.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}
	if (file.isDirectory()) {
	    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
	    return;
	}

	String octetContentType = "application/octet-stream";

	// With no container mapping for the name, the type falls back to octet-stream and the file is
	// sent as a download.
	String mimeType = GeneralUtil.coalesce(new String[] { getServletContext().getMimeType(relativePath), octetContentType });
	response.setContentType(mimeType);
	if (response.getContentType().equals(octetContentType)) {
	    response.setHeader("Content-Disposition", "attachment;filename=" + file.getName());
	}
	String webXFrameOptions = appEnv.getWebXFrameOptions();
	// "no_use" (or no value) means no X-Frame-Options header is sent.
	if (webXFrameOptions != null && !"no_use".equals(webXFrameOptions)) {
	    response.setHeader("X-Frame-Options", webXFrameOptions);
	}
	boolean acceptsDeflate = acceptsDeflate(req);
	// Size on disk, used only for the gzip decision. No Content-Length is set, and ralsalor.js
	// can grow with the injected text.
	long contentLength = file.length();

	boolean willDeflate = willDeflate(acceptsDeflate, mimeType, contentLength);

	OutputStream output = null;
	InputStream input = null;
	try {
	    if (willDeflate) {
		// Header is set before the stream is first obtained and written, while headers can still
		// change.
		response.setHeader("Content-Encoding", "gzip");
		output = new GZIPOutputStream(response.getOutputStream(), MIN_DEFLATE_SIZE);
	    } else {
		output = response.getOutputStream();
	    }
	    // Any name ending in "ralsalor.js" gets the message prefix. A failure while building it
	    // falls back to the file as stored.
	    if (file.getName().endsWith("ralsalor.js")) {

		try {
		    String acceptLanguageHeaderString = req.getHeader("Accept-Language");

		    RalsalorApplicationRuntime application =
			    Services.getApplicationManagementService().getApplication(appEnv.getName());

		    input = getModifiedRalsalorJS(file, acceptLanguageHeaderString, application.getLanguagePreferences());

		} catch (Exception e) {
		    logger.debug(e, "writeResponse",
			    "writeResponse failed to inject translated JSON into ralsalor.js.  Falling back to original ralsalor.js");
		    input = FileUtils.openInputStream(file);
		}

	    } else {
		input = FileUtils.openInputStream(file);
	    }

	    IOUtils.copy(input, output);

	} finally {
	    IOUtils.closeQuietly(input);
	    IOUtils.closeQuietly(output);
	}
    }

    /**
     * Example: a 5000-byte text/css file to a client sending "gzip" is compressed; a 3000-byte one
     * is not.
     */
    private boolean willDeflate(boolean acceptsDeflate, String mimeType, long contentLength) {
	return acceptsDeflate && deflatable(mimeType) && contentLength >= MIN_DEFLATE_SIZE;
    }

    private boolean deflatable(String mimetype) {
	return mimetype.startsWith("text/") || mimetype.equals("application/postscript") //
		|| mimetype.startsWith("application/ms") || mimetype.startsWith("application/vnd") //
		|| mimetype.endsWith("xml") || mimetype.endsWith("javascript") || mimetype.endsWith("json");
    }

    private boolean isForbidden(String path) {
	// Check for WEB-INF and META-INF directories (case insensitive)
	String lpath = path.toLowerCase();
	return lpath.contains("/web-inf/") || lpath.contains("/meta-inf/");
    }

    /**
     * Splits on both "/" and "\", and trims each segment, so " .. " also counts. Null has no
     * segments and passes.
     */
    private static boolean containsParentSegment(String path) {
	if (path == null) {
	    return false;
	}
	for (String segment : path.split("[/\\\\]")) {
	    if (segment.trim().equals("..")) {
		return true;
	    }
	}
	return false;
    }

    private boolean acceptsDeflate(HttpServletRequest req) {
	String ae = req.getHeader("Accept-Encoding");
	// A substring test, so any Accept-Encoding value containing "gzip" qualifies.
	return ae != null && ae.contains("gzip");
    }

    protected InputStream getModifiedRalsalorJS(File ralsalorJSfile, String acceptLanguageHeader, String languagePrefs)
	    throws MalformedURLException, SAXException, IOException {

	// If there is no Accept-Language header pass an 'en' list
	List<String> order = new ArrayList<String>();
	// Replaced entirely by the header's lookup order when an Accept-Language header exists.
	order.add("en");

	if (acceptLanguageHeader != null) {
	    PIIBundleHelper lookupHelper = new PIIBundleHelper(new LanguageTagHandler());
	    order = lookupHelper.getLookupOrderByAcceptLanguage(acceptLanguageHeader);
	}

	return injectTranslatedStrings(ralsalorJSfile, order, languagePrefs);
    }


    /**
     * Returns the contents of ralsalor.js file, modified to contain certain localized strings
     * 
     * @param ralsalorJSfile
     *            path to ralsalor.js
     * @return the contents of ralsalor.js file, modified to contain certain localized strings
     * @throws IOException
     * @throws SAXException
     * @throws MalformedURLException
     */
    protected InputStream injectTranslatedStrings(File ralsalorJSfile, List<String> order, String languagePrefs)
	    throws MalformedURLException, SAXException, IOException {

	// Output is the client messages object, its language code, then the unchanged file text, so
	// WL.ClientMessages exists before ralsalor.js runs.
	StringBuilder fileContents = new StringBuilder();

	JSONObject translationData = getTranslatedStrings(ralsalorJSfile, order, languagePrefs);
	JSONObject messagesJSONcontent = (JSONObject) translationData.get("messages");
	fileContents.append("var WL = WL ? WL : {};").append("WL.ClientMessages = ").append(messagesJSONcontent.toString())
		.append(';');
	fileContents.append("WL.ClientMessages.lang = \"").append((String) translationData.get("language")).append("\";");
	fileContents.append(FileUtils.readFileToString(ralsalorJSfile, "UTF-8"));

	return new ByteArrayInputStream(fileContents.toString().getBytes("UTF-8"));

    }

    /**
     * Lookup order with server preferences: exact client locale found in the preferences, then its
     * two-letter prefix in the preferences, then the first preference with a file. Without
     * preferences: any client locale with a file, then its prefix. Last resort is "en", which is
     * null when no messages.json exists.
     */
    private JSONObject getTranslatedStrings(File ralsalorJSfile, List<String> acceptedLanguages, String languagePrefs)
	    throws IOException {
	JSONObject translationData = null;
	List<String> acceptedLanguagesTransient = new ArrayList<String>();
	acceptedLanguagesTransient.addAll(acceptedLanguages);

	// Chinese script and region tags map to the folder names "zh" and "zh-TW", on a copy so the
	// caller's list is unchanged.
	for (int index = 0; index < acceptedLanguages.size(); index++) {
	    String lang = acceptedLanguages.get(index);
	    if (lang.contains("zh-Hans")) {
		acceptedLanguagesTransient.set(index, "zh");
	    } else if (lang.contains("zh-Hant") || lang.contains("zh-HK")) {
		acceptedLanguagesTransient.set(index, "zh-TW");
	    }
	}

	if (languagePrefs != null && languagePrefs.trim().length() > 0) {
	    String[] languagePrefsOrder = languagePrefs.split(",");

	    for (int i = 0; i < languagePrefsOrder.length; i++) {
		languagePrefsOrder[i] = languagePrefsOrder[i].trim();
		if (languagePrefsOrder[i].contains("zh-Hans")) {
		    languagePrefsOrder[i] = "zh";

		}
		if (languagePrefsOrder[i].contains("zh-Hant") || languagePrefsOrder[i].contains("zh-HK")) {
		    languagePrefsOrder[i] = "zh-TW";
		}
	    }

	    for (String deviceLocale : acceptedLanguagesTransient) {
		translationData = getTranslatedStringsFromList(ralsalorJSfile, deviceLocale, languagePrefsOrder);
		if (translationData != null) {
		    return translationData;
		}
	    }

	    // Now if there is no match found then try a fallback to supported language/server's preferred language.
	    // Specifically, if the locale is longer than 2 characters, such as en-us, chop off the country code

	    for (String deviceLocale : acceptedLanguagesTransient) {
		if (deviceLocale.length() > 2) {
		    // Example: client "fr-CA", preferences "de, fr": "fr-CA" matches nothing, "fr" matches
		    // the second preference.
		    translationData = getTranslatedStringsFromList(ralsalorJSfile, deviceLocale.substring(0, 2), languagePrefsOrder);
		    if (translationData != null) {
			return translationData;
		    }
		}
	    }

	    for (String pref : languagePrefsOrder) {
		translationData = getTranslationFileContentsForLang(ralsalorJSfile, pref);
		if (translationData != null) {
		    return translationData;
		}
	    }

	} else { // no language preferences

	    for (String deviceLocale : acceptedLanguagesTransient) {
		translationData = getTranslationFileContentsForLang(ralsalorJSfile, deviceLocale);
		if (translationData != null) {
		    return translationData;
		}
	    }

	    // Now if there is no match found then try a fallback to supported language/server's preferred language.
	    // Specifically, if the locale is longer than 2 characters, such as en-us, chop off the country code
	    for (String deviceLocale : acceptedLanguagesTransient) {

		if (deviceLocale.length() > 2) {
		    translationData = getTranslationFileContentsForLang(ralsalorJSfile, deviceLocale.substring(0, 2));
		    if (translationData != null) {
			return translationData;
		    }
		}
	    }
	}
	// Return the default translation, English
	return getTranslationFileContentsForLang(ralsalorJSfile, "en");
    }

    private JSONObject getTranslatedStringsFromList(File ralsalorJSfile, String lang, String[] preferredLangOrder)
	    throws IOException {

	for (String preferredLang : preferredLangOrder) {
	    if (preferredLang.equals(lang)) {
		JSONObject translationData = getTranslationFileContentsForLang(ralsalorJSfile, lang);
		if (translationData != null) {
		    return translationData;
		}
	    }
	}
	return null;
    }

    private JSONObject getTranslationFileContentsForLang(File ralsalorJSfile, String lang) throws IOException {
	JSONObject translationData = new JSONObject();
	// Cached languages skip the disk; a missing file is not cached and is checked again on each
	// call.
	synchronized (translations) {
	    if (translations.containsKey(lang)) {
		translationData.put("messages", translations.get(lang));
		translationData.put("language", lang);
		return translationData;

	    }
	}

	File messagesJSONFile;

	// "en" and "en-US" share the base messages.json. Others use a folder per code, two levels
	// above ralsalor.js, e.g. ".../common/js/ralsalor.js" gives
	// ".../common/ralsalor/messages/fr/messages.json".
	if (lang.equals("en") || lang.equals("en-US")) {
	    messagesJSONFile =
		    new File(ralsalorJSfile.getParentFile().getParentFile(), "ralsalor" + File.separatorChar + "messages"
			    + File.separatorChar + "messages.json");
	} else {
	    messagesJSONFile =
		    new File(ralsalorJSfile.getParentFile().getParentFile(), "ralsalor" + File.separatorChar + "messages"
			    + File.separatorChar + lang + File.separatorChar
			    + "messages.json");

	}

	if (messagesJSONFile.exists()) {
	    String s = readFileToStringStripBOM(messagesJSONFile, "UTF-8");
	    JSONObject parsed = JSONObject.parse(s);
	    synchronized (translations) {
		translations.put(lang, parsed);
	    }

	    translationData.put("messages", parsed);
	    translationData.put("language", lang);
	    return translationData;
	} else {
	    return null;
	}
    }

    private String readFileToStringStripBOM(final File messagesJSONFile, final String locale) throws IOException {

	// BOMInputStream drops a leading UTF-8 byte order mark so the JSON parser does not see it. The
	// second argument is used as the charset name.
	final BOMInputStream bomIn = new BOMInputStream(new FileInputStream(messagesJSONFile));
	ByteArrayOutputStream oas = new ByteArrayOutputStream();
	IOUtils.copy(bomIn, oas);

	oas.flush();
	String t = oas.toString(locale);

	oas.close();
	bomIn.close();
	oas = null;
	return t;

    }
}
