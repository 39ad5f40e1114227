/*
 * Hands out one shared factory and, for each environment value, one cached deployer instance. The
 * JVM creates the factory when the nested enum is first used through get(). get(Environment) then
 * builds the matching deployer on the first request for that value and returns the cached one
 * afterwards.
 */
package com.ralsalor.applications.deployers.optimization;

import com.ralsalor.applications.deployers.base.EnvironmentDeployer;
import com.ralsalor.common.type.Environment;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentDeployerFactory {
	
	private enum Singleton
	{
		INSTANCE;
		
		private final EnvironmentDeployerFactory singleton;
		private Singleton()
		{
			singleton = new EnvironmentDeployerFactory();
		}
		public EnvironmentDeployerFactory getSingleton()
		{
			return singleton;
		}
	}
	public static EnvironmentDeployerFactory get(){
		return Singleton.INSTANCE.getSingleton();
	}
	private EnvironmentDeployerFactory(){
	}
	
	/**
	 * Keyed by environment value, so two environments that map to the same class still hold
	 * separate instances.
	 */
	private final Map<Environment, EnvironmentDeployer> cache = new HashMap<Environment, EnvironmentDeployer>(); 
	
	/**
	 * On a cache miss the switch picks the class and stores the result, so ANDROID and
	 * ANDROIDNATIVE end up with two AndroidDeployer objects, both built with Environment.ANDROID;
	 * an environment without a case returns null.
	 */
	public EnvironmentDeployer get(Environment env) {
		EnvironmentDeployer deployer = cache.get(env);
		if (deployer == null) {
			switch(env) {
				case AIR:
					deployer = new AirDeployer();
					break;
				case ANDROID:
					deployer = new AndroidDeployer();
					break;
				case BLACKBERRY:
					deployer = new BlackberryDeployer();
					break;
				case BLACKBERRY10:
					deployer = new Blackberry10Deployer();
					break;
				case EMBEDDED:
					deployer = new DesktopBrowserDeployer();
					break;
				case IPAD: 
					deployer = new IPadDeployer();
					break;
				case IPHONE:
					deployer = new IPhoneDeployer();
					break;
				case MOBILEWEBAPP:
					deployer = new MobileWebAppDeployer();
					break;
				case COMMON:
					deployer = new CommonDeployer();
					break;
				case WINDOWSPHONE8:
					deployer = new WindowsPhone8Deployer();
					break;
				// Both Windows 8 variants map to Windows8Deployer, whose constructor always passes
				// WINDOWS8.
				case WINDOWS8 : 
				case WINDOWSPHONEUNIVERSAL:
					deployer = new Windows8Deployer();
					break;
					
				// Native environments reuse the non-native deployer classes, so the base class
				// receives the non-native environment; J2MEDeployer is the only class used just
				// for a native value.
				case ANDROIDNATIVE:
					deployer = new AndroidDeployer();
					break;
				case JAVAMENATIVE:
					deployer = new J2MEDeployer();
					break;
				case IOSNATIVE:
					deployer = new IPhoneDeployer();
					break;
				case WINDOWSPHONE8NATIVE: 
					deployer = new WindowsPhone8Deployer();
					break;
				case WINDOWS8NATIVE :
				case WINDOWSPHONEUNIVERSALNATIVE:
					deployer = new Windows8Deployer();
					break;
				default:
					break;
		}
			
			cache.put(env, deployer);
		}
		return deployer;
	}
}
