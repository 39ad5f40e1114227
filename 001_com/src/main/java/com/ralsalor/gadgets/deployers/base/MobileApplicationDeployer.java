/*
 * Gives the deployers of mobile environments a way to build signed direct update archives.
 * handleDirectUpdate walks the skin folders under the deployed www folder and zips each one into
 * the application's direct-update folder. It then signs each zip with a signer built once per call
 * from the CA keystore and from the key alias and password in the server configuration.
 */
package com.ralsalor.gadgets.deployers.base;

import com.ralsalor.common.security.directupdate.ZipFileSigner;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.util.zip.Zipper;
import com.ralsalor.core.auth.WLKeyStoreManager;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.resource.ApplicationResource;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Signature;

import org.apache.commons.io.IOUtils;

/**
 * Supplies handleDirectUpdate to the deployers of mobile environments.
 */
public abstract class MobileApplicationDeployer extends EnvironmentDeployer {

	protected MobileApplicationDeployer(Environment environment) {
		super(environment);
	}

	/**
	 * Zips each skin folder under www into "direct-update/<unique name>-<skin>.zip" of the
	 * application and signs it with the CA key (wl.ca.key.alias).
	 */
	protected void handleDirectUpdate(GadgetApplication gadgetApplication, File deployDir) throws IOException {
		ZipFileSigner zipFileSigner = createZipSigner();
		for (File skin : new File(deployDir, "www").listFiles()) {
			// Plain files directly under www are skipped; only folders count as skins.
			if (!skin.isDirectory()) {
				continue;
			}
			// The anonymous subclass points the resource at direct-update; for example, a skin
			// named default of gadget shop gives shop-default.zip there.
			File zip = new ApplicationResource(gadgetApplication, gadgetApplication.getUniqueName() + "-" + skin.getName() + ".zip") {
				@Override
				protected String getLocalPath() {
					return "direct-update";
				}
			}.getFile();
			// The folder is created only when it is absent, and a failed mkdirs stops the deploy
			// with an IOException.
			if (!zip.getParentFile().isDirectory() && !zip.getParentFile().mkdirs()) {
				throw new IOException("Failed creating " + zip.getParentFile());
			}
			// The zipper gets ZipFileSigner's padding string, and the zip is closed before
			// signing, so the signer works on the finished file.
			Zipper zipper = new Zipper(new FileOutputStream(zip), ZipFileSigner.getPaddingString());
			try {
				zipper.addFolder(skin, true);
			} finally {
				IOUtils.closeQuietly(zipper);
			}
			try {
				zipFileSigner.sign(zip);
			} catch (Exception e) {
				// A signing failure becomes unchecked and ends the loop, leaving any later skins
				// unzipped.
				throw new RuntimeException("Failed to sign the zip file", e);
			}
		}
	}

	private ZipFileSigner createZipSigner() {
		RalsalorConfiguration conf = RalsalorConfiguration.getInstance();
		WLKeyStoreManager keyStoreManager = (WLKeyStoreManager) RssBrokerUtils.getBeanFactory().getBean("keyStoreManager");
		try {
			return new ZipFileSigner(Signature.getInstance("SHA256withRSA"),
					keyStoreManager.getKeyStore(WLKeyStoreManager.WLKeystoreType.CA_KEYSTORE),
					conf.getStringProperty("wl.ca.key.alias"), conf.getStringProperty("wl.ca.key.alias.password"));
		} catch (java.security.NoSuchAlgorithmException e) {
			// SHA256withRSA is a standard JCA algorithm name, so its absence is treated as
			// unrecoverable.
			throw new RuntimeException(e);
		}
	}
}
