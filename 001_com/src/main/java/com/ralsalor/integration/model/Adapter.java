/*
 * Holds the parsed form of one adapter: its name, description, procedures, event sources, compiled
 * script, file contents, invoker classes and connection manager, plus a cache of compiled XSLT
 * templates. Invokers are built by reflection from the configured invoker classes, with the
 * adapter itself passed to their constructors. toJSON turns the procedure names and the connection
 * manager's connectivity details into a JSON summary, so the connection manager must be set before
 * it is called. Java adapters also get a JAX-RS sandbox, which initializeJAXRSSandbox builds from
 * the application class, name and folder path set beforehand. The instance can be attached to and
 * read back from a servlet request.
 */
package com.ralsalor.integration.model;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.rest.JAXRSSandbox;
import com.ralsalor.adapters.rest.JAXRSSandboxFactory;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.integration.mapping.Extractor;
import com.ralsalor.integration.notification.EventSource;
import com.ralsalor.integration.parser.AdapterParserException;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Templates;

import org.mozilla.javascript.Script;

public class Adapter implements Serializable {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(Adapter.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Name of the adapter.
	 */
	private String name;

	/**
	 * The realm of the authentication chain expected to collect credentials.
	 * Informational.
	 */
	private String authenticationRealm;
	/**
	 * User description of the adapter. Informational.
	 */
	private String description;

	/**
	 * Transient, so it is left out of the serialized form; it stays null until
	 * initializeJAXRSSandbox runs.
	 */
	private transient JAXRSSandbox jaxRSSandbox;

	/**
	 * Transient like the sandbox. toJSON calls getConnectivityDetails on it without a null check,
	 * so it must be set before a summary is built.
	 */
	private transient ConnectionManager connectionManager;

	private transient InvocationPostProcessor invocationPostProcessor;

	/**
	 * The name of the extractor associated with this adapter.
	 */
	private String extractorName;

	/**
	 * A structure satisfying the Extractor interface for this adapter.
	 */
	private Class<Extractor> extractorClass;

	/**
	 * A structure satisfying the ProcedureInvoker interface for this adapter
	 * procedures.
	 */
	private Class<? extends ProcedureInvoker> procedureInvokerClass;

	/**
	 * A structure satisfying the ProcedureInvoker interface for this adapter
	 * event handlers.
	 */
	private Class<? extends ProcedureInvoker> eventHandlerInvokerClass;

	/**
	 * Created lazily by getProcedures as a LinkedHashMap, so the procedure names in toJSON keep
	 * the order in which procedures were added.
	 */
	private Map<String, Procedure> procedures;

	/**
	 * Created lazily by getEventSources as a HashMap, so its iteration order is not defined.
	 */
	private Map<String, EventSource> eventSources;

	/**
	 * This is the compiled "JavaScript" code of the adapter.
	 */
	private Script script;

	/**
	 * This maps file name to its content
	 */
	private Map<String, String> files;
	
	/**
	 * The modification time of this adapter.
	 */
	private final Date lastUpdateTime;

	/**
	 * The physical folder name to which this adapter is linked.
	 */
	private String adapterFolderPath;

	/**
	 * The platform version of adapter execution.
	 */
	private String platformVersion;

	/**
	 * The sha string value of the adapter.
	 */
	private String sha;

	/**
	 * Formats dates as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
	 */
	private transient SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	/**
	 * Compiled xslts
	 */
	private ConcurrentHashMap<String, Templates> templatesPool = new ConcurrentHashMap<String, Templates>();

	/**
	 * A non-negative value is read as epoch milliseconds: 0 gives 1970-01-01T00:00:00.000Z. Any
	 * negative value, such as -1, falls back to the current time. The field is final and cannot
	 * change afterwards.
	 */
	public Adapter(long adapterFileDate) {
		if (adapterFileDate >= 0) {
			this.lastUpdateTime = new Date(adapterFileDate);
		} else {
			this.lastUpdateTime = new Date();
		}
	}

	public String getName() {
		return name;
	}

	public Script getScript() {
		return script;
	}

	public void setScript(Script script) {
		this.script = script;
	}

	public Map<String, String> getFiles() {
		return files;
	}

	public void setFiles(Map<String, String> files) {
		this.files = files;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public InvocationPostProcessor getInvocationPostProcessor() {
		return invocationPostProcessor;
	}

	public void setInvocationPostProcessor(InvocationPostProcessor invocationPostProcessor) {
		this.invocationPostProcessor = invocationPostProcessor;
	}

	public String getExtractorName() {
		return extractorName;
	}

	public void setExtractorName(String extractorName) {
		this.extractorName = extractorName;
	}

	public Class<Extractor> getExtractorClass() {
		return extractorClass;
	}

	public void setExtractorClass(Class<Extractor> extractorClass) {
		this.extractorClass = extractorClass;
	}

	public Class<? extends ProcedureInvoker> getProcedureInvokerClass() {
		return procedureInvokerClass;
	}

	public void setProcedureInvokerClass(Class<? extends ProcedureInvoker> procedureInvokerClass) {
		this.procedureInvokerClass = procedureInvokerClass;
	}

	public Class<? extends ProcedureInvoker> getEventHandlerInvokerClass() {
		return eventHandlerInvokerClass;
	}

	public void setEventHandlerInvokerClass(Class<? extends ProcedureInvoker> eventHandlerInvokerClass) {
		this.eventHandlerInvokerClass = eventHandlerInvokerClass;
	}

	/**
	 * Looks up a public constructor taking (Adapter, String) and passes this adapter and the
	 * procedure name. Any failure is wrapped in AdapterParserException, including a null invoker
	 * class, a missing constructor or an exception thrown by the constructor.
	 */
	public ProcedureInvoker instantiateProcedureInvoker(String procedureName) {
		try {
			Constructor<? extends ProcedureInvoker> constructor = getProcedureInvokerClass().getConstructor(
					new Class[] { Adapter.class, String.class });
			return constructor.newInstance(new Object[] { this, procedureName });
		} catch (Exception e) {
			throw new AdapterParserException("The procedure invoker class for BackendConnectionPolicy in adapter "
					+ getName() + " could " + "not be instanciated.", e);
		}
	}

	/**
	 * First tries a (Adapter, String) constructor with only the handler name. If that fails, the
	 * failure is logged at debug level and a (Adapter, String, String) constructor is tried with
	 * the event source and handler names. AdapterParserException is thrown only when both attempts
	 * fail.
	 */
	public ProcedureInvoker instantiateEventHandlerInvoker(String eventSourceName, String handlerName) {
		try {
			Constructor<? extends ProcedureInvoker> constructor = getEventHandlerInvokerClass().getConstructor(
					new Class[] { Adapter.class, String.class });
			return constructor.newInstance(new Object[] { this, handlerName });
		} catch (Exception e) {
			logger.debug(e, "instantiateEventHandlerInvoker", e.getMessage());
			try {
				Constructor<? extends ProcedureInvoker> constructor = getEventHandlerInvokerClass().getConstructor(
						new Class[] { Adapter.class, String.class, String.class });
				return constructor.newInstance(new Object[] { this, eventSourceName, handlerName });
			} catch (Exception e1) {
				throw new AdapterParserException("The event handler invoker class for BackendConnectionPolicy in adapter "
						+ getName() + " could " + "not be instanciated.", e1);
			}
		}
	}

	public Map<String, Procedure> getProcedures() {
		if (procedures == null) {
			procedures = new LinkedHashMap<String, Procedure>();
		}
		return procedures;
	}

	public Map<String, EventSource> getEventSources() {
		if (eventSources == null) {
			eventSources = new HashMap<String, EventSource>();
		}
		return eventSources;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * Returns the absolute path of the adapter folder on the server as a string
	 * 
	 * @return a string of the absolute path of the adapter
	 */
	public String getAdapterFolderPath() {
		return adapterFolderPath;
	}

	/**
	 * Depends on setAdapterFolderPath having run; a null path makes the File constructor throw
	 * NullPointerException.
	 */
	public URI getAdapterFolderPathAsUri() {
		return new File(this.getAdapterFolderPath()).toURI();
	}

	/**
	 * Normalizes the path so that file names can be appended directly: on a system whose separator
	 * is '/', "/adapters/foo" becomes "/adapters/foo/", and a path that already ends with it is
	 * kept as is. A null argument fails on endsWith.
	 */
	public void setAdapterFolderPath(String adapterFolderPath) {
		// make sure that adapterFolderPath ends with file separator.
		if (!adapterFolderPath.endsWith(File.separator)) {
			adapterFolderPath = adapterFolderPath + File.separator;
		}
		this.adapterFolderPath = adapterFolderPath;
	}

	public void setPlatformVersion(String version) {
		this.platformVersion = version;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	/**
	 * The cache is keyed by the XSL string and returns null on a miss. Callers compile the
	 * stylesheet and store it with setTemplates, where a second put for the same key replaces the
	 * first. The concurrent map allows parallel requests to read and store templates.
	 */
	public Templates getTemplates(String xsl) {
		return templatesPool.get(xsl);
	}

	public void setTemplates(String xsl, Templates templates) {
		templatesPool.put(xsl, templates);
	}

	public String getSha() {
		return sha;
	}

	public void setSha(String sha) {
		this.sha = sha;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so access to the shared formatter is serialized. The
	 * time zone is set to UTC on every call so that the literal 'Z' in the pattern is correct: a
	 * time of 0 formats as 1970-01-01T00:00:00.000Z.
	 */
	public String getLastUpdateTimeAsString() {
		synchronized (dateFormat) {
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			return dateFormat.format(getLastUpdateTime());
		}
	}

	/**
	 * Builds a JSON string with name, lastUpdateTime, description, procedure names in map order,
	 * platformVersion and a connectivityDetails object built from the connection manager's
	 * entries.
	 */
	public String toJSON() {
		String lastUpdateTimeAsStr = getLastUpdateTimeAsString();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("name", getName());
		jsonObj.put("lastUpdateTime", lastUpdateTimeAsStr);
		jsonObj.put("description", getDescription());
		JSONArray procedures = new JSONArray(this.getProcedures().size());
		Set<String> allProcedures = this.getProcedures().keySet();
		for (String next : allProcedures) {
			procedures.add(next);
		}
		jsonObj.put("procedures", procedures);
		jsonObj.put("platformVersion", this.getPlatformVersion());
		JSONObject connectivityTable = new JSONObject();
		for (ConnectionManager.ConnectivityEntry entry : this.getConnectionManager().getConnectivityDetails()) {
			String key = entry.getKey();
			// A trailing colon is dropped only from keys of two or more characters: "http:"
			// becomes "http" and "Type:" becomes "Type", while ":" alone and null keys are put
			// unchanged.
			if (key != null && key.length() >= 2) {
				// if the key has at least 2 characters - like http: - strip a trailing : char
				int lastCharacter = key.length() - 1;
				char lastChar = key.charAt(lastCharacter);
				if (lastChar == ':') {
					key = key.substring(0, lastCharacter);
				}
			}
			connectivityTable.put(key, entry.getValue());
		}
		jsonObj.put("connectivityDetails", connectivityTable);
		return jsonObj.toString();
	}

	// //////////////////////// JAVA ADAPTER /////////////////////////////

	private String jaxrsApplicationClass = null;
	/**
	 * Stays false unless setJavaAdapter changes it; the JAX-RS fields below apply to Java
	 * adapters.
	 */
	private boolean javaAdapter = false;

	public void setJAXRSApplicationClass(String jaxrsApplicationClass) {
		this.jaxrsApplicationClass = jaxrsApplicationClass;
	}

	public boolean isJavaAdapter() {
		return this.javaAdapter;
	}

	public void setJavaAdapter(boolean javaAdapter) {
		this.javaAdapter = javaAdapter;
	}

	/**
	 * Creates the JAX-RS sandbox for this adapter
	 * 
	 * @param jaxrsSandboxFac
	 *            - the factory that creates the sandbox.
	 * 
	 * @throws Exception
	 */
	public void initializeJAXRSSandbox(JAXRSSandboxFactory jaxrsSandboxFac) throws Exception {
		// The application class, name and folder path are read at call time, so their setters must
		// run first or null values are passed to the factory. Exceptions from the factory
		// propagate unchanged.
		this.jaxRSSandbox = jaxrsSandboxFac.createJAXRSSandbox(this.jaxrsApplicationClass, this.name,
				this.adapterFolderPath);
	}

	public JAXRSSandbox getJAXRSSandbox() {
		return this.jaxRSSandbox;
	}

	/**
	 * Request attribute key under which putOnRequest stores the adapter and getFromRequest reads
	 * it.
	 */
	private static final String ADAPTER_INSTANCE = "ADAPTER_INSTANCE";

	public void putOnRequest(HttpServletRequest req) {
		req.setAttribute(ADAPTER_INSTANCE, this);
	}

	/**
	 * Returns null when putOnRequest has not run on this request, because getAttribute returns
	 * null for an absent attribute.
	 */
	public static Adapter getFromRequest(HttpServletRequest req) {
		return (Adapter) req.getAttribute(ADAPTER_INSTANCE);
	}

}
