/*
 * Installs and removes one application's deployed files and its notification registrations for a
 * single environment, and subclasses add behaviour by overriding validate or by implementing
 * DirectUpdateDeployer or PushNotificationDeployer. deploy moves the unpacked temp folder into the
 * application's resource folder, validates it, and copies the thumbnail. It then runs direct
 * update, push setup and SMS setup in that order, and if a runtime or I/O error occurs it deletes
 * the new folder and rethrows. undeploy works in the other direction: it removes access data, push
 * and SMS registrations, and then the resource folders.
 */
package com.ralsalor.gadgets.deployers.base;

import com.ralsalor.applications.resources.ApplicationThumbnailResource;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.GadgetInstumentedException;
import com.ralsalor.gadgets.GadgetProps;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.deployers.api.DirectUpdateDeployer;
import com.ralsalor.gadgets.deployers.api.PushNotificationDeployer;
import com.ralsalor.gadgets.resource.ApplicationPreviewResource;
import com.ralsalor.gadgets.resource.ApplicationResource;
import com.ralsalor.gadgets.resource.WebResource;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.gadgets.utils.GadgetsMessages;
import com.ralsalor.integration.notification.Dispatcher;
import com.ralsalor.integration.notification.MediatorType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * This class is a base class for an environment deployer. 
 * <br/><Br/>Environment basically holds the specific implementation for each supported environment 
 * (see {@link Environment}). 
 */
public abstract class EnvironmentDeployer {

	/**
	 * Used for the warnings in undeploy and to format the message of the exception thrown by
	 * validate.
	 */
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(EnvironmentDeployer.class, RalsalorLogger.MessagesBundles.CORE);

    public static final String DEFAULT_THUMBNAIL_FILENAME = "defaultThumbnail.png";

    /**
     * Fixed at construction, and read here only by getGadgetProps.
     */
    private final Environment environment;

    protected EnvironmentDeployer(Environment environment) {
        this.environment = environment;
    }

    /**
     * The temp folder is moved rather than copied, so after a move it no longer exists at its old
     * path. updateDB is passed unchanged to the push and SMS registration calls.
     */
    public void deploy(GadgetApplication gadgetApplication, File deployTempDir, boolean updateDB) throws IOException {
        ApplicationResource applicationResource = new ApplicationResource(gadgetApplication);
        File deployDir = applicationResource.getFile();
        try {
            // The old folder is removed first because commons-io moveDirectory refuses to move
            // onto a destination that already exists.
            if (deployDir.exists())
                FileUtils.forceDelete(deployDir);

            FileUtils.moveDirectory(deployTempDir, deployDir);

            // Runs after the move because validate resolves the main file through resources that
            // point into the deployed folder.
            validate(gadgetApplication);

            //copy the thumbnail
            handleThumbnail(gadgetApplication, deployDir);

            // Direct Update
            if (gadgetApplication.getDeploymentData().isNativeApp() == false && this instanceof DirectUpdateDeployer) {
                ((DirectUpdateDeployer) this).deployDirectUpdate(gadgetApplication, deployDir);
            }

            // Push Notifications
            if (this instanceof PushNotificationDeployer) {
                ((PushNotificationDeployer) this).setupPushNotifications(gadgetApplication, updateDB);
            }

            // SMS Notifications
            setupSMSNotifications(gadgetApplication, updateDB);
        }
        catch (RuntimeException e) {
            // On either kind of failure the new application folder is deleted and the same
            // exception is rethrown, so a failed deploy leaves no folder behind.
            FileUtils.deleteQuietly(deployDir);
            throw e;
        }
        catch (IOException e) {
            FileUtils.deleteQuietly(deployDir);
            throw e;
        }
    }

    /**
     * Steps run in a fixed order: access data, push, SMS, then files. Failures to delete folders
     * are only logged, so undeploy still finishes.
     */
    public void undeploy(GadgetApplication gadgetApplication) {
        GadgetUtils.getAppVersionAccessService().deleteAppVersionAccessDataFor(gadgetApplication);

		// Push Notifications
		if (this instanceof PushNotificationDeployer) {
			((PushNotificationDeployer) this).destroyPushNotifications(gadgetApplication);
		}

		// SMS Notifications
		destroySMSNotifications(gadgetApplication);

        ApplicationResource applicationResource = new ApplicationResource(gadgetApplication);
        try {
            FileUtils.deleteDirectory(applicationResource.getFile());
        }
        catch (IOException e) {
            // Just log and continue with undeploy
            logger.warn(e, "undeploy", "logger.deleteAppResourceFolderFailed", applicationResource.getFile());
        }

        // Also deletes this resource's folders of other deployable hashes ("<prefix>-<hash>"), not
        // just the current folder.
        for (File file : applicationResource.getFile().getParentFile().listFiles()) {
            // Pattern.quote makes the prefix match literally. With prefix "app", the names
            // "app-123" and "app--45" (a negative hash) match, but "app-x1" does not.
            if (file.isDirectory() && file.getName().matches(Pattern.quote(applicationResource.getPrefix()) + "--?[0-9]+")) {
                try {
                    FileUtils.deleteDirectory(file);
                } catch (IOException e) {
                    // Just log
                    logger.warn(e, "undeploy", "logger.deleteOldeAppResourceFoldFailed", file);
                }
            }
        }
    }

    /**
     * Skips native apps and main files given as http or https URLs. Otherwise the main file must
     * exist under "default", or a GadgetInstumentedException is thrown.
     */
    protected void validate(GadgetApplication gadgetApplication) {
        if (gadgetApplication.getDeploymentData().isNativeApp())
            return;

        String mainFileName = gadgetApplication.getDeploymentData().getMainFile();

        if (mainFileName != null && (mainFileName.startsWith("http:") || mainFileName.startsWith("https:")))
            return;

        ApplicationResource mainResource;
        // Environments that support web resources resolve the main file through WebResource, and
        // the others use a preview resource at "default/<mainFile>".
        if (gadgetApplication.getEnvironment().isSupportWebResources()) {
            mainResource = WebResource.getMainFileResource(gadgetApplication, "default");
        }
        else {
            mainResource = new ApplicationPreviewResource(gadgetApplication, "default/" + gadgetApplication.getDeploymentData().getMainFile());
        }

        File mainFile = mainResource.getFile();
        if (!mainFile.exists()) {
            throw new GadgetInstumentedException(logger.getFormatter().format("Main file ''{0}'' doesn''t exist. ",
                    gadgetApplication.getGadget().getMainFile()), null, GadgetsMessages.GADGET_APPLICATION_FILE_NOT_FOUND);
        }
    }

    /**
     * The target is keyed by the gadget's unique name. The packaged meta/thumbnail.png is used
     * when present, and otherwise the classpath image welcome/defaultThumbnail.png.
     */
    protected void handleThumbnail(GadgetApplication gadgetApplication, File deployDir) throws IOException {
        //copy the thumbnail
        ApplicationThumbnailResource targetResource = new ApplicationThumbnailResource(gadgetApplication.getGadget().getUniqueName());
        File sourceThumbnail = new File(deployDir, "meta/thumbnail.png");
        if (sourceThumbnail.exists()) {
            FileUtils.copyFile(sourceThumbnail, targetResource.getFile());
        } else {
            String defaultThumbnailPath = "welcome/" + DEFAULT_THUMBNAIL_FILENAME;
            InputStream ins = getClass().getClassLoader().getResourceAsStream(defaultThumbnailPath);
            // A stream that reports fewer than 2 available bytes counts as missing, and it is
            // closed before the exception is thrown.
            if (ins != null && ins.available() > 1) {
                FileUtils.copyInputStreamToFile(ins, targetResource.getFile());
            } else {
                if (ins != null)
                    ins.close();
                // The message names the missing packaged thumbnail path, not the classpath
                // default.
                throw new FileNotFoundException("Builder can't load default thumbnail:" + sourceThumbnail);
            }
        }
    }

    /**
     * The base version sets only ENVIRONMENT, to the id of the environment given at construction.
     */
    public GadgetProps getGadgetProps(GadgetAPIRequestCoder.GadgetRequestInfo info) {
        GadgetProps gprops = new GadgetProps();
        gprops.put("ENVIRONMENT", environment.getId());

        return gprops;
    }

	/**
	 * When a gateway is set, the app is registered under its unique name. When none is set, any
	 * earlier SMS registration is removed, so a redeploy without a gateway clears it. Without a
	 * Dispatcher instance nothing happens.
	 */
	private void setupSMSNotifications(GadgetApplication gadgetApplication, boolean updateDB) {
		String smsGateway = gadgetApplication.getDeploymentData().getSMSGateway();
		if (smsGateway != null) {
			Dispatcher dispatcher = Dispatcher.getInstance();
			if (dispatcher != null) {
				dispatcher.registerApplication(MediatorType.SMS, gadgetApplication.getUniqueName(), smsGateway, updateDB);
			}
		} else {
			destroySMSNotifications(gadgetApplication);
		}
	}

	private void destroySMSNotifications(GadgetApplication gadgetApplication) {
		Dispatcher dispatcher = Dispatcher.getInstance();
		if (dispatcher != null) {
			dispatcher.unregisterApplication(MediatorType.SMS, gadgetApplication.getUniqueName());
		}
	}
}
