package com.ralsalor.applications.deployers.base;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.resources.ApplicationDirectUpdateResource;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.security.directupdate.ZipFileSigner;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.type.SkinDeploymentData;
import com.ralsalor.core.auth.WLKeyStoreManager;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Supplies handleDirectUpdate for subclasses but does not itself implement DirectUpdateDeployer.
 */
public abstract class MobileApplicationDeployer extends EnvironmentDeployer {
	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(MobileApplicationDeployer.class, RalsalorLogger.MessagesBundles.CORE);
	private ZipFileSigner zipFileSigner;

	protected MobileApplicationDeployer(Environment environment) {
		super(environment);
	}
		
	protected void handleDirectUpdate(RalsalorApplicationEnvironmentRuntime applicationEnvironment, File deployTempDir) throws IOException {
		
		//list all skins in www folder
		File www = new File(deployTempDir, "www");
		// listFiles returns null when www is missing or is not a directory, and the next line then
		// throws NullPointerException.
		File[] listFiles = www.listFiles();
				
		List<String> skinList = new ArrayList<String>(listFiles.length);
		
		//the files in the first level are the skin folders/skin names
		for (File file : listFiles) {
			if(file.isDirectory()) {
				skinList.add(file.getName());
			}
		}
		
		//init the zip file signer
		initZipSigner();

		//for each skin, zip, sign and save in apps folder (appsDir)
		for (String skin : skinList) {
			
			//create ApplicationDirectUpdate zip for this skin and its delta zip
			ApplicationDirectUpdateResource directUpdateResource = new ApplicationDirectUpdateResource(applicationEnvironment, skin);
			// The delta zip is written from stored skin data before the full zip is built. It is
			// signed only if the file was actually written.
			ApplicationDirectUpdateResource deltaDirectUpdateResource = new ApplicationDirectUpdateResource(applicationEnvironment, skin, true);
			writeDeltaZipToFile(applicationEnvironment, skin, deltaDirectUpdateResource);
			
			//zip the skin folder into the direct update resource
			try{
				directUpdateResource.zipToTarget(new File(www, skin));
			}catch (IOException ioe) {
				throw new IOException("Failed preparing direct update resource for application '" + applicationEnvironment + "'", ioe);
			}
			
			//sign the directUpdateResource file and the delta zip file.
			try {
				zipFileSigner.sign(directUpdateResource.getFile());
				if(deltaDirectUpdateResource.getFile().exists()){
					zipFileSigner.sign(deltaDirectUpdateResource.getFile());
				}
			} catch (Exception e) {
				// Signing failures become unchecked, so the RuntimeException handler in
				// deployPrepare deletes the deploy directory.
				throw new RuntimeException("Failed to sign the zip file",e);
			}
		}
	}
	
	private void initZipSigner() {
		RalsalorConfiguration conf = RalsalorConfiguration.getInstance();
		// Alias and password are read from configuration on each call, so every handleDirectUpdate
		// uses the current key settings.
		String privateKeyAlias = conf.getStringProperty("wl.ca.key.alias");
		String privateKeyPassword = conf.getStringProperty("wl.ca.key.alias.password");
		WLKeyStoreManager wlKeyStoreManager = (WLKeyStoreManager) RssBrokerUtils.getBeanFactory().getBean("keyStoreManager");
		KeyStore keyStore = wlKeyStoreManager.getKeyStore(WLKeyStoreManager.WLKeystoreType.CA_KEYSTORE);	
		Signature signature;
		try {
			// SHA256withRSA is a standard Java signature algorithm name, so this catch is not
			// expected to fire.
			signature = Signature.getInstance("SHA256withRSA");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(); // should not happen
		}
		zipFileSigner = new ZipFileSigner(signature, keyStore, privateKeyAlias, privateKeyPassword);
	}
	
	private SkinDeploymentData getSkinDeploymentData(RalsalorApplicationEnvironmentRuntime applicationEnvironment, String skinName) {
		SkinDeploymentData[] skins = applicationEnvironment.getSkinsData();
		for (SkinDeploymentData skin : skins) {
			if(skin.getSkinName().equals(skinName)) {
				return skin;
			}
		}
		// writeDeltaZipToFile treats a null result as a skin with no delta, so a skin folder
		// under www may lack a matching entry.
		return null;
	}
	
	private void writeDeltaZipToFile(RalsalorApplicationEnvironmentRuntime applicationEnvironment, String skin, ApplicationDirectUpdateResource deltaDirectUpdateResource) {
		SkinDeploymentData skinData = getSkinDeploymentData(applicationEnvironment, skin);
		byte[] deltaZip = skinData != null ? skinData.getDeltaZipBlob() : null;
		// A null or empty blob means no delta. A write failure is logged at debug and the skin
		// continues without a delta.
		if(deltaZip != null && deltaZip.length > 0){
			try {
				FileUtils.writeByteArrayToFile(deltaDirectUpdateResource.getFile(), deltaZip);
			} catch (IOException e) {
				logger.debug(e, "writeDeltaZipToFile", e.getMessage()); 
			}
		}
	}
}
