/*
 * Runs adapter JavaScript on Rhino. The constructor builds a shared global scope from the standard
 * objects plus the global imports. compileScript stores an adapter's compiled script, and
 * createAdapterScope runs it in a new scope whose prototype is that global scope. invokeFunction
 * calls a named function in the adapter's session scope and requires an object result. Each
 * compile, scope creation and call pushes a per-thread RuntimeState and then restores it, so code
 * running inside can ask which adapter is active and whether it is being deployed or initialized.
 */
package com.ralsalor.integration.js;

import com.ralsalor.common.js.type.JSObject;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.AdapterSessionContainer;
import com.ralsalor.server.dev.RhinoDebuggerEnabler;
import com.ralsalor.server.util.JSONUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.security.PrivilegedAction;

import org.apache.commons.io.IOUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;

public class JavaScriptManager {

	private static class RuntimeState {
		Adapter adapter;
		boolean beingDeployed;
		boolean beingInitialized;

		public RuntimeState(Adapter adapter) {
			this(adapter, false, false);
		}

		public RuntimeState(Adapter adapter, boolean beingDeployed, boolean beingInitialized) {
			this.adapter = adapter;
			this.beingDeployed = beingDeployed;
			this.beingInitialized = beingInitialized;
		}
	}

	private static final String[] globalImports = new String[] {
		"/integration.js"
	};

	public static final String FILE_SEPERATOR = "/";

	private Scriptable initialScope = null;
	private Scriptable globalScope = null;
	private ContextFactory contextFactory;
	/**
	 * Applied in compileScript; forced to -1, Rhino's interpreted mode, whenever the Rhino
	 * debugger is enabled, here and in the setter.
	 */
	private int optimizationLevel = 9;

	private static ThreadLocal<RuntimeState> currentRuntimeState = new ThreadLocal<RuntimeState>();

	public JavaScriptManager() {
		if (RhinoDebuggerEnabler.isRhinoDebuggerEnabled()) {
			optimizationLevel = -1;
		}
		contextFactory = ContextFactoryHelper.initGlobalContextFactory();
		Context context = contextFactory.enterContext();
		try {
			initialScope = context.initStandardObjects();
			createGlobalScope(context);
		} finally {
			Context.exit();
		}
	}

	public void destroy() {
		contextFactory = null;
	}

	public void setOptimizationLevel(int optimizationLevel) {
		if (RhinoDebuggerEnabler.isRhinoDebuggerEnabled()) {
			this.optimizationLevel = -1;
		} else {
			this.optimizationLevel = optimizationLevel;
		}
	}

	public void addContextFactoryListener(ContextFactory.Listener listener) {
		contextFactory.addListener(listener);
	}

	public void removeContextFactoryListener(ContextFactory.Listener listener) {
		contextFactory.removeListener(listener);
	}

	/**
	 * With a null parent the global scope is top-level, and its prototype lets lookups fall
	 * through to the standard objects. Import definitions land on globalScope, not initialScope.
	 * An IOException while loading an import is rethrown unchecked, which aborts construction.
	 */
	private void createGlobalScope(Context context) {
		globalScope = context.newObject(initialScope);
		globalScope.setPrototype(initialScope);
		globalScope.setParentScope(null);

		for (String importPath: globalImports) {
			try {
				String scriptText = loadScript(importPath);
				Script script = context.compileString(scriptText, importPath, 1, null);
				script.exec(context, globalScope);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Compiles without executing; the script runs later, once per adapter scope, in
	 * createAdapterScope. While compiling, the adapter counts as both deploying and initializing.
	 */
	public void compileScript(Adapter adapter, String js) {
		RuntimeState prev = pushRuntimeState(new RuntimeState(adapter, true, true));
		Script script = null;
		try {
			Context context = contextFactory.enterContext();
			context.setOptimizationLevel(optimizationLevel);
			// An adapter named Orders compiles as <time>/<sha>/Orders-impl.js, so stack traces
			// tell apart builds with a different sha or update time.
			script = context.compileString(js, adapter.getLastUpdateTimeAsString() + "/" + adapter.getSha() + "/" + adapter.getName() + "-impl.js", 1, null);
			adapter.setScript(script);
		} finally {
			popRuntimeState(prev);
			Context.exit();
		}
	}

	/**
	 * Returning the replaced state lets calls nest. For example, invokeFunction pushes (adapter,
	 * false, false). createAdapterScope, reached through getAdapterSessionScope, then pushes
	 * (adapter, false, true), and its pop restores (adapter, false, false) for the call.
	 */
	private RuntimeState pushRuntimeState(RuntimeState state) {
		RuntimeState prev = currentRuntimeState.get();
		currentRuntimeState.set(state);
		return prev;
	}

	private void popRuntimeState(RuntimeState prev) {
		currentRuntimeState.set(prev);
	}

	/**
	 * The adapter's top-level declarations become the new scope's own properties, and other names
	 * fall through to globalScope. An adapter without a compiled script yields an empty scope.
	 */
	public AdapterScope createAdapterScope(Adapter adapter, boolean adapterIsBeingDeployed) {
		Context context = contextFactory.enterContext();
		AdapterScope adapterScope = new AdapterScope();
		adapterScope.setPrototype(globalScope);
		adapterScope.setParentScope(null);

		Script implScript = adapter.getScript();

		if (null != implScript) {
			RuntimeState prev = pushRuntimeState(new RuntimeState(adapter, adapterIsBeingDeployed, true));
			try {
				implScript.exec(context, adapterScope);
			} finally {
				popRuntimeState(prev);
				Context.exit();
			}
		} else {
			Context.exit();
		}

		return adapterScope;
	}

	public Scriptable invokeFunction(Adapter adapter, String functionName, Scriptable paramValues) {
		return invokeFunction(adapter, functionName, false, paramValues);
	}

	public Scriptable invokeInternalFunction(Adapter adapter, String functionName, Scriptable paramValues) {
		return invokeFunction(adapter, functionName, true, paramValues);
	}

	/**
	 * invokeFunction passes false and invokeInternalFunction passes true as
	 * traversePrototypeChain. The session scope serves as both the lookup target and the call's
	 * this object.
	 */
	private Scriptable invokeFunction(Adapter adapter, String functionName, boolean traversePrototypeChain, Scriptable paramValues) {
		Context context = contextFactory.enterContext();
		RuntimeState prev = pushRuntimeState(new RuntimeState(adapter));
		try {
			Scriptable adapterScope = getAdapterSessionScope(adapter);
			Object[] args = ScriptableToArray(paramValues);
			Function function = getFunction(adapterScope, functionName, traversePrototypeChain);
			return callFunction(context, function, adapterScope, args);
		} finally {
			popRuntimeState(prev);
			Context.exit();
		}
	}

	/**
	 * Null or UniqueTag.NOT_FOUND reports "not found", and any other UniqueTag reports an
	 * execution failure. Any other value must be a Function, or the cast throws
	 * ClassCastException.
	 */
	private Function getFunction(Scriptable scope, String functionName, boolean traversePrototypeChain) {
		Object function = JSONUtils.getValue(scope, functionName, traversePrototypeChain, false);
		if (function == null) {
			throw new RuntimeException(String.format("Function [%s] not found.", functionName));
		}
		if (function instanceof UniqueTag) {
			if (function == UniqueTag.NOT_FOUND) {
				throw new RuntimeException(String.format("Function [%s] not found.", functionName));
			} else {
				throw new RuntimeException(String.format("Function execution failed for - [%s]", functionName));
			}
		}

		return (Function)function;
	}

	/**
	 * A function with no return yields Undefined and becomes new JSObject("void"). Objects and
	 * arrays pass through. Null, numbers, strings and booleans raise an error naming their class,
	 * or null.
	 */
	private Scriptable callFunction(Context context, Function function, Scriptable scope, Object... args) {
		Object res = function.call(context, scope, scope, args);
		if (res instanceof Undefined) {
			return new JSObject("void");
		} else if (res instanceof Scriptable){
			return (Scriptable)res;
		} else {
			throw new RuntimeException("Procedure return value must be a Javascript Object, it is currently a " + (res == null ? "null" : res.getClass().getSimpleName()) + ".");
		}
	}

	/**
	 * The state is keyed by adapter name within the current session, and the callback builds a
	 * non-deploying scope.
	 */
	private Scriptable getAdapterSessionScope(final Adapter adapter) {
		AdapterSessionContainer session = AdapterSessionContainer.getSession();
		return (Scriptable) session.getOrCreateAdapterState(adapter.getName(), AdapterScope.class, new PrivilegedAction<AdapterScope>() {
			@Override
			public AdapterScope run() {
				return createAdapterScope(adapter, false);
			}
		});
	}

	/**
	 * A string with ":/" after its first character is opened as a URL. Anything else comes from
	 * the classpath root: "integration.js" becomes "/integration.js", so getResourceAsStream does
	 * not resolve it against this class's package.
	 */
	private String loadScript(String scriptPath) throws IOException {
		InputStream inputStream = null;
		if (scriptPath.indexOf(":/") > 0) {
			URL url = new URL(scriptPath);
			inputStream = url.openStream();
		} else {
			scriptPath = scriptPath.startsWith(FILE_SEPERATOR) ? scriptPath : (FILE_SEPERATOR + scriptPath);
			inputStream  = JavaScriptManager.class.getResourceAsStream(scriptPath);
		}
		Reader reader = new InputStreamReader(inputStream, "UTF-8");
		String out = IOUtils.toString(reader);
		reader.close();
		return out;
	}

	public static Adapter getCurrentAdapter() {
		final RuntimeState current = currentRuntimeState.get();
		if (current == null) {
			return null;
		}

		return current.adapter;
	}

	public static boolean isCurrentAdapterBeingDeployed() {
		return currentRuntimeState.get().beingDeployed;
	}

	public static boolean isCurrentAdapterBeingInitialized() {
		return currentRuntimeState.get().beingInitialized;
	}

	/**
	 * Every id must be an Integer, so a JS array [a, b] with ids 0 and 1 gives {a, b}, while a
	 * named property fails the cast. Null gives no arguments.
	 */
	private Object[] ScriptableToArray(Scriptable paramValues) {
		if (paramValues == null) {
			return new Object[0];	
		}
		Object[] paramKeys = paramValues.getIds();
		Object[] args = new Object[paramKeys.length];
		for (int i=0; i<paramKeys.length; i++) {
			Object value = paramValues.get(((Integer)paramKeys[i]).intValue(), paramValues);
			args[i] = value;
		}
		return args;
	}

}
