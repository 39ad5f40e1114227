/*
 * Hands out one EnvironmentDeployer per Environment through a process-wide factory. The factory
 * instance is held in an enum, and each deployer is built on first request and then cached.
 * Several environments map to the same deployer class, so behaviour is shared by type while
 * instances stay separate.
 */
package com.ralsalor.gadgets.deployers.optimization;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.deployers.base.EnvironmentDeployer;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentDeployerFactory {
	
	/**
	 * The JVM creates INSTANCE once, when the enum is first used, so get() always returns the same
	 * factory.
	 */
	private enum Singleton {
        INSTANCE;
        
        private final EnvironmentDeployerFactory singleton =
        		new EnvironmentDeployerFactory();
        public EnvironmentDeployerFactory getSingleton() {
            return singleton;
        }
    }
	
	public static EnvironmentDeployerFactory get() {
        return Singleton.INSTANCE.getSingleton();
    }
	
	private EnvironmentDeployerFactory() {
		
	}
	
	/**
	 * Filled lazily by get(Environment) with no locking around the check-then-put.
	 */
	private final Map<Environment, EnvironmentDeployer> cache =
			new HashMap<Environment, EnvironmentDeployer>();
	
	/**
	 * Each environment gets its own instance. ANDROIDNATIVE gets an AndroidDeployer separate from
	 * ANDROID's, and IOSNATIVE gets a separate IPhoneDeployer. Any value without a case leaves
	 * deployer null, and that null is cached and returned.
	 */
	public EnvironmentDeployer get(Environment env) {
		EnvironmentDeployer deployer = cache.get(env);
		
		if (deployer == null) {
			switch (env) {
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
			case WINDOWSPHONE:
				deployer = new WindowsPhoneDeployer();
				break;
			case WINDOWSPHONE8:
				deployer = new WindowsPhone8Deployer();
				break;
			case WINDOWS8:
				deployer = new Windows8Deployer();
				break;
				
			case ANDROIDNATIVE:
				deployer = new AndroidDeployer();
				break;
			case JAVAMENATIVE:
				deployer = new J2MEDeployer();
				break;
			case IOSNATIVE:
				deployer = new IPhoneDeployer();
				break;
			}
			cache.put(env, deployer);
		}
		return deployer;
	}

}
