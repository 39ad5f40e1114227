/*
 * Hosts one JAX-RS application in its own class loader, built from the bin and lib folders under
 * the adapter path. init loads the named Application class, creates it, wraps it when it extends
 * MFPJAXRSApplication, and collects its classes and WLFilter instances. It then builds API docs,
 * calls the application's init hook and starts a REST servlet over it, with the sandbox loader as
 * the thread context loader throughout. handleRequest passes each request through the sorted
 * filters to that servlet and counts requests in flight. dispose turns away new requests and, on a
 * separate thread, waits for requests in flight before destroying the application, loader, servlet
 * and context.
 */
package com.ralsalor.adapters.rest;

import com.ralsalor.adapters.rest.api.WLFilter;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.auth.impl.LoginConfigurationService;
import com.ralsalor.wink.extensions.MFPJAXRSApplication;
import com.ralsalor.wink.extensions.MFPJAXRSApplicationWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.FilterChain;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Application;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;

public class JAXRSSandbox {
	
	private static final int MAX_WAIT_FOR_INIT = 300;
	/**
	 * Seconds the dispose thread waits for requests in flight before tearing down anyway.
	 */
	private static final int MAX_WAIT_FOR_FINISH_SERVING = 300;
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(JAXRSSandbox.class, RalsalorLogger.MessagesBundles.CORE);
	private File sandboxRootFolder, classesFolder, libsFolder;
	private SandboxClassLoader classLoader = null;
	private boolean isInitialized = false;
	private JAXRSSandboxServletContext servletContext;
	private HttpServlet servlet;
	private String jaxrsAppClassName;
	private IWinkRequestInterceptor handler;
	/**
	 * Set when init fails. Once set, handleRequest answers every request with 500 and this
	 * throwable's message.
	 */
	private Throwable initFailedReason = null;
	private JSONArray apiDocJSON;
	
	/**
	 * The object that is served and receives the init and destroy calls: the
	 * MFPJAXRSApplicationWrapper around appInstance, or appInstance itself.
	 */
	private Object appWrapperInstance;
	/**
	 * Each class reported by getClasses plus the class of each singleton; this is the input to the
	 * API documentation.
	 */
	Set<Class<?>> allClasses = new HashSet<Class<?>>();
	/**
	 * WLFilters found in the application, sorted by priority during init; handleRequest copies
	 * them for each request and does not modify this list.
	 */
	private ArrayList<WLFilter> filters = new ArrayList<WLFilter>();
	/**
	 * Released once: by dispose when nothing is in flight, or by the last request that finishes
	 * after dispose was called.
	 */
	private CountDownLatch waitForFinishServing = new CountDownLatch(1);
	private AtomicInteger requestsCount = new AtomicInteger();
	private Object appInstance;
	/**
	 * Volatile so that request threads see the flag set by the disposing thread without locking.
	 */
	private volatile boolean calledDispose = false;
	private Class<?> jaxrsAppClass;
	/**
	 * Class names registered with the sandbox loader as internal packages in the constructor.
	 */
	private static final String[] LIST_OF_PACKAGES_FOR_INTERNAL_CLASS_LOADER = new String[]{
		"com.ralsalor.adapters.rest.JSAdapterWinkApplication",
		"com.ralsalor.adapters.rest.JSAdapterInvoker",
		"com.ralsalor.wink.extensions.MFPJAXRSApplication",
		"com.ralsalor.wink.extensions.MFPJAXRSApplicationWrapper"
	};
	/**
	 * Registered through addPackageToParentOnly, in both dotted and slash-separated forms.
	 */
	private static final String[] LIST_OF_PACKAGES_FOR_PARENT_ONLY_CLASS_LOADER = new String[] {
		"javax.ws.rs",
		"javax/ws/rs",
		"javax.servlet",
		"javax/servlet"
	};
	
	/**
	 * Only sets up the folders and the class loader; nothing is loaded until init runs.
	 * loginService and adapterName are only logged here.
	 */
	public JAXRSSandbox(String path, String jaxrsClassName, IWinkRequestInterceptor handler, ClassLoader parentClassLoader, LoginConfigurationService loginService,
			String adapterName) throws ClassNotFoundException {
		sandboxRootFolder = new File(path);
		classesFolder = new File(sandboxRootFolder, "bin");
		libsFolder = new File(sandboxRootFolder, "lib");
		jaxrsAppClassName = jaxrsClassName;
		
		classLoader = new SandboxClassLoader(libsFolder, classesFolder, parentClassLoader);
		//add internal packages
		for(String p : LIST_OF_PACKAGES_FOR_INTERNAL_CLASS_LOADER){
			classLoader.addInternalPackage(p);
		}
		for(String p : LIST_OF_PACKAGES_FOR_PARENT_ONLY_CLASS_LOADER){
			classLoader.addPackageToParentOnly(p);
		}
		this.handler = handler;
		
		logger.debug("JAXRSSandbox", "created JAXRSSandbox: sandboxRootFolder=" + sandboxRootFolder +
				" classesFolder=" + classesFolder +
				" libsFolder=" + libsFolder +
				" jaxrsAppClassName=" + jaxrsAppClassName +
				" classLoader=" + classLoader +
				" handler=" + handler +
				" loginService=" + loginService +
				" adapterName=" + adapterName);
	}
	
	/**
	 * Must complete before requests are served. The steps are ordered because each uses the one
	 * before: the class feeds the instance, the instance feeds the wrapper, the wrapper feeds the
	 * class and filter lists, and allClasses feeds the API docs.
	 */
	public void init() throws Exception {	
		logger.debug("init", "init()");

		// Only bin is created when absent; the lib folder is handed to the loader as it is.
		if (!classesFolder.exists()) {
			logger.debug("init", "classesFolder not exist, creating it: " + classesFolder);
			classesFolder.mkdir();
		}
		servletContext = new JAXRSSandboxServletContext();
		// The interceptor is stored in the servlet context under the attribute name
		// winkReqHandler.
		servletContext.setAttribute("winkReqHandler", handler);
		
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// Application code and reflection run with the sandbox loader as the context loader. The
		// finally block restores the caller's loader on success or failure.
		Thread.currentThread().setContextClassLoader(classLoader);
		try {
			
			loadJAXRSApplicationClass();
			createJAXRSAppInstance();
			createJAXRSAppWrapperIfNeeded();
	
			generateClassesListAndFiltersList(appWrapperInstance);
			sortFiltersByPriority();
			
			createServiceDoc(allClasses, classLoader);
			
			callApplicationInit();
						
			logger.debug("init", "allClasses=" + allClasses);
			
			servlet = createRestServlet(appWrapperInstance);		
			servlet.init(createServletConfig());
			
			logger.debug("init", "set isInitialized = true");
			// Set only after the servlet is initialized, so dispose skips teardown on a sandbox
			// whose init did not finish.
			isInitialized = true;
			
		} catch (Throwable e) {
			logger.debug(e, "init", "thrown Exception");
			// Kept so that later requests can report why init failed, then rethrown as an
			// Exception or an Error.
			initFailedReason = e;
			if(e instanceof Exception){
				throw (Exception)e;
			}else{
				throw (Error)e;
			}
		}finally{
			Thread.currentThread().setContextClassLoader(cl);
		}
	}
	
	private void sortFiltersByPriority() {
		Collections.sort(filters, new WLFilterPriorityComparator());

	}

	/**
	 * Runs the application's own declared no-arg init, if it has one. The
	 * InvocationTargetException from reflection is unwrapped so callers see the application's
	 * exception itself.
	 */
	private void callApplicationInit() throws Exception{
		try{
			callMethodIfExists(appWrapperInstance, "init");
		}catch(InvocationTargetException e){
			if(e.getCause() instanceof Error){
				throw (Error)e.getCause();
			}else{
				throw (Exception)e.getCause();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private HttpServlet createRestServlet(Object appWrapperInstance)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		// The constructor lookup uses the sandbox loader's Application class because
		// getConstructor matches parameter types by Class identity, and a copy from another loader
		// would not match.
		Class<?> applicationClazz = classLoader.loadClass(Application.class.getName());
		
		return (HttpServlet)classLoader.loadClass("com.ralsalor.wink.extensions.RalsalorWinkRestServlet").
				getConstructor(applicationClazz, String.class).
				newInstance(appWrapperInstance,"rp");
	}

	private void createJAXRSAppWrapperIfNeeded() throws ClassNotFoundException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		// The check uses the sandbox loader's MFPJAXRSApplication class, because a same-named
		// class from another loader is never assignable.
		Class<?> mfpJaxrsAppClass = classLoader.loadClass(MFPJAXRSApplication.class.getName());
		if(mfpJaxrsAppClass.isAssignableFrom(appInstance.getClass())){
			Class<?> applicationClazz = classLoader.loadClass(Application.class.getName());
			appWrapperInstance = classLoader.loadClass(MFPJAXRSApplicationWrapper.class.getName()).getConstructor(applicationClazz).newInstance(appInstance);
		}else{
			appWrapperInstance = appInstance;
		}
		
	}

	private void createServiceDoc(Set<Class<?>> allClasses, SandboxClassLoader classLoader) throws IOException, ClassNotFoundException, JSONException, InstantiationException, IllegalAccessException, IllegalArgumentException, SecurityException, InvocationTargetException, NoSuchMethodException {
		// ServiceDocumenter is loaded by name through the sandbox loader and used through
		// IServiceDocumenter; the JSON it returns becomes apiDocJSON.
		Class<?> sdClass = classLoader.loadClass(ServiceDocumenter.class.getName());
		IServiceDocumenter sd = (IServiceDocumenter)sdClass.newInstance();
		setApiDocJSON(sd.getAPIDocs(allClasses));
	}

	/**
	 * Marks the sandbox as disposing so that new requests get 503. If init never finished, it
	 * returns at once and postDisposeOperation is not run.
	 */
	public void dispose(final Runnable postDisposeOperation) {
		calledDispose = true;
		if(!isInitialized){
			return;
		}
		Runnable destroyOperations = new Runnable(){
			@Override
			public void run() {
				//first wait all serving finished, or a maximum time of MAX_WAIT_FOR_FINISH_SERVING
				try{		
					// Returns when the latch is released or 300 seconds pass, whichever comes
					// first; teardown continues in both cases.
					waitForFinishServing.await(MAX_WAIT_FOR_FINISH_SERVING, TimeUnit.SECONDS);	
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				
				//now we can destroy the jaxrs application
				callDestroyMethod();
				appWrapperInstance = null;
				//dispose internal objects
				classLoader.dispose();
				servlet.destroy();
				servletContext.clear();
				
				//call post-Destroy operations
				postDisposeOperation.run();
			}
		};
		
		// With nothing in flight the latch is released here; otherwise the finally block of the
		// last request in handleRequest releases it.
		if(requestsCount.intValue() == 0){	//if no requests are being served, we can call destroy directly
			waitForFinishServing.countDown();
		}
		
		//destroying the internal objects/resources and calling the jaxrs destroy runs asynchronously
		new Thread(destroyOperations).start();
	}

	/**
	 * Returns the wrapper when one was created, not the raw application; null before init and
	 * after the dispose thread clears it.
	 */
	public Object getJAXRSAppInstance() {
		return appWrapperInstance;
	}

	/**
	 * Calls getClasses and getSingletons by reflection on the served object. A listed filter class
	 * gets a fresh instance, a singleton filter is used as it is, and every entry's class goes
	 * into allClasses. A null set from either method is skipped.
	 */
	@SuppressWarnings("unchecked")
	private void generateClassesListAndFiltersList(Object appInstance) {
		Set<Class<?>> classes = (Set<Class<?>>)invokeMethod(appInstance.getClass(), appInstance, "getClasses");
		if(classes != null) {
			for(Class<?> c : classes){
				if(isFilter(c)){
					filters.add(createFilterInstnace(c));
				}
				
				allClasses.add(c);
			}
		}
		
		Set<Object> instances = (Set<Object>)invokeMethod(appInstance.getClass(), appInstance, "getSingletons");
		if(instances != null) {
			for(Object inst : instances){	
				if(isFilter(inst.getClass())){
					filters.add((WLFilter)inst);
				}
				
				allClasses.add(inst.getClass());
			}
		}
		
	}

	/**
	 * Needs an accessible no-arg constructor; failures are rethrown as Error, which aborts init.
	 */
	private WLFilter createFilterInstnace(Class<?> c) {
		try {
			return (WLFilter)c.newInstance();
		} catch (InstantiationException e) {
			throw new Error(e);
		} catch (IllegalAccessException e) {
			throw new Error(e);
		}
	}

	/**
	 * Compares interface names, not Class objects, so a WLFilter loaded by another class loader
	 * still matches. Only interfaces declared by the class itself are checked, not those of its
	 * superclasses.
	 */
	private boolean isFilter(Class<?> c) {
		
		for(Class<?>  interf : c.getInterfaces()){
			if(interf.getName().equals(WLFilter.class.getName())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks against the sandbox loader's Application class, then creates the application through
	 * its no-arg constructor. Each failure becomes a RuntimeException with a formatted message.
	 */
	private void createJAXRSAppInstance() {
		try {
			Class<?> appCls = classLoader.loadClass(Application.class.getName());
			if(!appCls.isAssignableFrom(jaxrsAppClass)){
				String msg = logger.getFormatter().format(Messages.logger.jaxrsAppNotExtendApplication, jaxrsAppClassName);
				throw new RuntimeException(msg);
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		Object appInstance;
		try {
			appInstance = jaxrsAppClass.newInstance();
		} catch (Exception e) {
			String msg = logger.getFormatter().format(Messages.logger.jaxrsAppNotInstantiatable, jaxrsAppClassName);
			throw new RuntimeException(msg, e);
		}
		
		this.appInstance = appInstance;
	}

	/**
	 * A missing class becomes a RuntimeException with the jaxrsAppNotFound message, which init
	 * records as initFailedReason.
	 */
	private void loadJAXRSApplicationClass() {
		try {
			jaxrsAppClass = classLoader.loadClass(jaxrsAppClassName);
		} catch (ClassNotFoundException e) {
			String msg = logger.getFormatter().
					format(Messages.logger.jaxrsAppNotFound, jaxrsAppClassName);
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * getMethod finds public no-arg methods, including inherited ones.
	 */
	private Object invokeMethod(Class<?> app, Object appInstance, String methodName) {
		try {
			Object objToInvokeOn = appInstance;
			
			return app.getMethod(methodName).invoke(objToInvokeOn);
		} catch (Exception e) {
			// any reflection failure here is rethrown as an Error
			throw new Error(e);
		}
	}
	
	private ServletConfig createServletConfig() {
		logger.debug("createServletConfig", "createServletConfig()");
		return new JAXRSServletConfig(servletContext);
	}
	
	/**
	 * Requests get 500 after a failed init and 503 once dispose was called. Otherwise they run
	 * under the sandbox loader through the filter chain.
	 */
	public void handleRequest(HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		logger.debug("handleRequest", "handleRequest(" + req + "," + resp + ")");
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try{
			
			if(initFailedReason != null){
				logger.debug("handleRequest", "error: isInitialized=false");
				
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "REST Service has not been initialized. Reason: "+ initFailedReason.getMessage()+". look at the server logs for more details.");
				return;
			}
			requestsCount.incrementAndGet(); //overall number of requests handled by the servlet increased by one
			// Checked after the increment, so any request that passes this test is already counted
			// when dispose reads the count.
			if(calledDispose){
				resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "REST Service is being disposed.");
				return;
			}
						
			
			Thread.currentThread().setContextClassLoader(classLoader);

			logger.debug("handleRequest", "call servlet.service("+req+","+resp+")");
			// A fresh array for each request holds the shared filters followed by a final filter
			// that calls the servlet, so the servlet comes after every sorted filter.
			ArrayList<WLFilter> filterList = new ArrayList<WLFilter>();
			filterList.addAll(filters);
			filterList.add(new WLFilter() {
				@Override
				public void doFilter(HttpServletRequest request,
						HttpServletResponse response, FilterChain chain) throws IOException,
						ServletException {
					
					// The servlet handles the request before the chain is continued.
					servlet.service(request, response);
					chain.doFilter(request, response);
				}
			});
			FilterChainImpl chain = new FilterChainImpl(req, filterList.toArray(new WLFilter[]{}));
			
			chain.doFilter(req, resp);
						
		}finally{
			Thread.currentThread().setContextClassLoader(cl);
			int numberOfRequests = requestsCount.decrementAndGet(); //overall number of requests handled by the servlet decreased by one
			if(numberOfRequests == 0 && calledDispose){ //if dispose was already called, notify destroy-method that 
				waitForFinishServing.countDown(); //last request handled, so the destroy-method should no longer wait
			}
		}
	}
	/**
	 * Adds to the live sandbox loader, on top of the fixed list registered in the constructor.
	 */
	public void addInternalPackage(String name) {
		classLoader.addInternalPackage(name);
	}
	
	public JSONArray getApiDocJSON() {
		return apiDocJSON;
	}
	
	private void setApiDocJSON(JSONArray apiDocJSON) {
		this.apiDocJSON = apiDocJSON;
	}

	/**
	 * Anything thrown by the application's destroy is logged and not rethrown, so the rest of
	 * teardown still runs.
	 */
	public void callDestroyMethod() {
		try{
			callMethodIfExists(appWrapperInstance, "destroy");
		}catch(Throwable e){
			logger.errorNoExternalization(e, "dispose", "Error calling dispose() method of the adapter");
		}
		
	}

	/**
	 * Finds only methods declared directly on the object's runtime class, including private ones
	 * through setAccessible. Inherited methods are not found, and a missing method is skipped
	 * silently.
	 */
	private void callMethodIfExists(Object obj, String methodName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException 
	{
		Method method = null;

		try{
			method = obj.getClass().getDeclaredMethod(methodName);
		}catch(NoSuchMethodException e){
			return;
		}
		
		method.setAccessible(true);
		method.invoke(appWrapperInstance);
		method.setAccessible(false);
	}
}
