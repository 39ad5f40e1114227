/*
 * Deploys Windows Phone 8 environments, native ones included, with direct update delegated to the
 * base class and MPNS push support. preparePushNotifications builds credentials only for MPNS
 * environments: they are unauthenticated by default, or authenticated with the server's SSL
 * keystore when a key alias is set. setupPushNotifications registers the result or removes push
 * when it is null.
 */
package com.ralsalor.applications.deployers.optimization;

import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushMpnsEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushService;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.deployers.api.DirectUpdateDeployer;
import com.ralsalor.applications.deployers.api.PushNotificationDeployer;
import com.ralsalor.applications.deployers.base.MobileApplicationDeployer;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.core.auth.WLKeyStoreManager;
import com.ralsalor.core.util.Services;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public class WindowsPhone8Deployer extends MobileApplicationDeployer implements DirectUpdateDeployer, PushNotificationDeployer {
	
	protected WindowsPhone8Deployer() {
		super(Environment.WINDOWSPHONE8);
	}

	@Override
	public void deployDirectUpdate(RalsalorApplicationEnvironmentRuntime appEnv, File deployTempDir) throws IOException {
		handleDirectUpdate(appEnv, deployTempDir);
	}
	
	/**
	 * Returns null when the environment is not MPNS, so setupPushNotifications removes push for
	 * it.
	 */
	@Override
	public PushEnvironmentInfo preparePushNotifications(RalsalorApplicationEnvironmentRuntime env) {
		if (env.isMPNS() ){
			PushMpnsEnvironmentInfo credentials = new PushMpnsEnvironmentInfo();
			// Credentials start unauthenticated and are switched only after every keystore field
			// is filled.
			credentials.setAuthenticated(false);
			credentials.setEnabled(env.isPushEnabled());
			
			String mpnsKeyAlias = env.getMpnsKeyAlias();
			// Without a key alias the keystore is skipped, and the unauthenticated credentials are
			// still validated and returned.
			if( mpnsKeyAlias != null ) { 
				credentials.setKeyAlias( mpnsKeyAlias );
				credentials.setKeyAliasPassword( env.getMpnsKeyAliasPassword() );
				credentials.setServiceName( env.getMpnsServiceName() );
				RalsalorConfiguration conf = RalsalorConfiguration.getInstance();
				// The keystore is the server's SSL keystore, and its path, type and password come
				// from the configuration properties that this keystore type names.
				WLKeyStoreManager.WLKeystoreType keyStoreType = WLKeyStoreManager.WLKeystoreType.SSL_KEYSTORE;
				String path = conf.getStringProperty( keyStoreType.getPathPropertyName() );
				// The configured path is looked up across the bundles, and
				// GeneralUtil.getFileBlobForPush turns the streams it finds into the blob sent
				// with the credentials.
				Collection<InputStream> resources = RalsalorBundles.getInstance().lookupInBundles( path );
				byte[] fileBlob = GeneralUtil.getFileBlobForPush(resources);  
				credentials.setKeystoreFileName( path );
				credentials.setKeystore( fileBlob );
				credentials.setKeystoreType( conf.getStringProperty( keyStoreType.getTypePropertyName() ) );
				credentials.setKeystorePassword( conf.getStringProperty( keyStoreType.getPasswordPropertyName() ) );
				credentials.setAuthenticated(true);
				
			}
			
			// Validation covers both outcomes, with keystore fields or without them.
			credentials.validate();
			return credentials;
		}
		return null;
	}

	/**
	 * Non-null credentials create the push application and update its environment; null removes
	 * push notifications for the environment.
	 */
	@Override
	public void setupPushNotifications(RalsalorApplicationEnvironmentRuntime env,PushEnvironmentInfo credentials) {
		if (credentials != null) {
			createPushApplication(env);
			PushService pushService = Services.getPushService();
			pushService.updateEnvironment(getPushApplicationName(env), getPushEnvironmentName(env), credentials);
		} else {
			destroyPushNotifications(env);
		}
	}

}
