/*
 * Adapts any JAX-RS Application for Wink. Its classes are the wrapped application's classes plus,
 * for MFPJAXRSApplication subclasses, every @Path or @Provider class found by scanning the
 * configured packages. Its singletons always include a Jackson JSON provider. init and destroy
 * reflectively call the wrapped application's own hooks and rethrow what those hooks throw.
 */
package com.ralsalor.wink.extensions;

import com.ralsalor.adapters.rest.ParentLastClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * This is a wrapper for user defined JAX-RS applications used by MFP runtime. 
 * This wrapper enables the use of extensions supported by apache-wink  
 */
public class MFPJAXRSApplicationWrapper extends Application {
	static Logger logger = Logger.getLogger(MFPJAXRSApplicationWrapper.class.getName());
	/**
	 * The wrapped application; every query and lifecycle call is delegated to it.
	 */
	private Application jaxrsApp;
	
	public MFPJAXRSApplicationWrapper(Application jaxrsApp) {
		this.jaxrsApp = jaxrsApp;
	}
	
	@Override
	public final Set<Class<?>> getClasses() {
		try {
			// A set, so a class both listed by the application and found by scanning appears only
			// once.
			HashSet<Class<?>> classesList = new HashSet<Class<?>>();
			
			Set<Class<?>> appClasses = jaxrsApp.getClasses();
			if (appClasses != null){
				classesList.addAll(appClasses);				
			}
			
			if (jaxrsApp instanceof MFPJAXRSApplication){
				MFPJAXRSApplication mfpJAXRSApp = (MFPJAXRSApplication) jaxrsApp;
				
				//add support for package(s) scanning
				String packageToScan = mfpJAXRSApp.getPackageToScan();
				// The single package (the application's own package by default) is scanned first,
				// then each extra package.
				if (packageToScan != null){
					scanPackage(packageToScan, classesList);
				}
				
				String[] packagesToScan = mfpJAXRSApp.getPackagesToScan();
				if (packagesToScan != null){
					for (String p : packagesToScan) {
						scanPackage(p, classesList);
					}					
				}
			}
			return classesList;
		}
		catch (Exception e) {
			// Any failure, including a ClassCastException from scanPackage, escapes as an Error
			// because getClasses declares no checked exceptions.
			throw new Error(e);
		}
	}

	private void scanPackage(String packageToScan, HashSet<Class<?>> classesList) {
		// Assumes this wrapper was loaded by a ParentLastClassLoader, which lists the class names
		// in the package.
		ParentLastClassLoader cloader = (ParentLastClassLoader) this.getClass().getClassLoader();
		Set<String> classNames = cloader.scanPackage(packageToScan);
		for (String className : classNames) {
			try {
				// Resolves through this class's own loader; a class that fails to load or
				// initialize is logged at SEVERE and skipped, so one bad class does not drop the
				// rest.
				Class<?> cls = Class.forName(className);
				if (isJAXRSResource(cls)){
					classesList.add(cls);
				}
			}
			catch (Throwable t) {
				//continue scanning even if errors found
				logger.logp(Level.SEVERE, MFPJAXRSApplicationWrapper.class.getName(), "scanPackage", t.getMessage(), t);
			}
		}
	}
	
	protected boolean isJAXRSResource(Class<?> c){
		return c.getAnnotation(Path.class)!=null || c.getAnnotation(Provider.class)!=null;
	}
	
	@Override
	public final Set<Object> getSingletons() {
		Set<Object> singletones = new HashSet<Object>();
		// The Jackson provider goes in before the application's singletons, all into one set.
		addJACKSONMapper(singletones);
		
		Set<Object> singletonesOfApp = jaxrsApp.getSingletons();
		if (singletonesOfApp != null){
			singletones.addAll(singletonesOfApp);
		}
		
		return singletones;
	}
	
	private void addJACKSONMapper(Set<Object> singletones) {
        ObjectMapper mapper = new ObjectMapper();
        JacksonJaxbJsonProvider jaxbProvider = new JacksonJaxbJsonProvider();
        jaxbProvider.setMapper(mapper);
        singletones.add( jaxbProvider );
	}

	public void init() throws Exception{
		try {
			// getDeclaredMethod sees only methods declared by the concrete class, so an
			// application that inherits MFPJAXRSApplication's empty init without overriding it
			// takes the NoSuchMethodException branch and is only logged. setAccessible lets the
			// protected hook be invoked from here.
			Method initMethod = jaxrsApp.getClass().getDeclaredMethod("init");
			initMethod.setAccessible(true);
			initMethod.invoke(jaxrsApp);
			initMethod.setAccessible(false);
		}
		catch (NoSuchMethodException e) {
			logger.fine("No init method in: " + jaxrsApp + ". Not calling init()");
		}
		catch (InvocationTargetException e) {
			handleInvocationTargetException(e);
		}
	}

	/**
	 * Rethrows the hook's own failure instead of the reflection wrapper: an Error as it is,
	 * anything else cast to Exception.
	 */
	private void handleInvocationTargetException(InvocationTargetException e) throws Error, Exception {
		if (e.getCause() instanceof Error){
			throw (Error) e.getCause();
		}
		else{
			throw (Exception) e.getCause();
		}
	}
	
	public void destroy() throws Exception{
		try {
			// Found the same way as init, so only a destroy declared by the application's own
			// class is called.
			Method destroyMethod = jaxrsApp.getClass().getDeclaredMethod("destroy");
			destroyMethod.setAccessible(true);
			destroyMethod.invoke(jaxrsApp);
			destroyMethod.setAccessible(false);
		}
		catch (NoSuchMethodException e) {
			logger.fine("No destroy method in: " + jaxrsApp + ". Not calling destroy()");
		}
		catch (InvocationTargetException e) {
			handleInvocationTargetException(e);
		}
	}
}
