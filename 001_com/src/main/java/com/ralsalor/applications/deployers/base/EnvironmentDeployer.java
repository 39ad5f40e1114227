package com.ralsalor.applications.deployers.base;

import com.ibm.pushworks.server.core.api.PushEnvironmentInfo;
import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.core.api.PushSmsEnvironmentInfo;
import com.ibm.pushworks.server.exceptions.PushWorksEntityNotFoundException;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.deployers.api.DirectUpdateDeployer;
import com.ralsalor.applications.deployers.api.PushNotificationDeployer;
import com.ralsalor.applications.resources.ApplicationResource;
import com.ralsalor.applications.resources.ApplicationThumbnailResource;
import com.ralsalor.common.lang.ApplicationDeploymentException;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.ByteArrayWrapper;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.common.util.zip.UnZipper;
import com.ralsalor.core.Messages;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.GadgetProps;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.bean.InvalidDeployableException;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.server.bundle.api.RalsalorBundles;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Deployers encapsulate all deploy logic that is specific to an environment. 
 * The deployer knows how to deploy the application to its target environment.
 */
public abstract class EnvironmentDeployer {
	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(EnvironmentDeployer.class, RalsalorLogger.MessagesBundles.CORE);	
	public static final String DEFAULT_THUMBNAIL_FILENAME = "defaultThumbnail.png";
	
	private final Environment environment;
	
	/**
	 * Keyed by appEnv.getId().toString(). deployPrepare fills it, deployCommit reads it, and
	 * destroyPushNotifications removes the entry. A prepare with no later destroy leaves its entry
	 * in place.
	 */
	private HashMap<String, PushEnvironmentInfo> versionCredentialMap;
	/**
	 * A single slot, not keyed per environment. deployCommit uses whatever the latest mobile
	 * deployPrepare on this instance stored, so prepare and commit for different apps must not
	 * interleave on one instance.
	 */
	private PushSmsEnvironmentInfo smsCredentials;
	
	protected EnvironmentDeployer(Environment environment) {
		this.environment = environment;
		versionCredentialMap = new HashMap<String, PushEnvironmentInfo>();
	}
	
	/**
	 * Unpacks and validates the application deployable, and handles some type-specific deployment work, if needed (prepare phase)
	 * @param appEnv application environment
	 * @return the folder where the deployable was installed (usually where it was unzipped)
	 * @throws IOException if the deployable cannot be read, or some IO error occurred
	 * @throws ApplicationDeploymentException for others deploy-ment failures, run-time errors
	 */
	public File deployPrepare(RalsalorApplicationEnvironmentRuntime appEnv) throws IOException, ApplicationDeploymentException, InvalidDeployableException {
		//The resource that is the destination of the deploy.
		ApplicationResource applicationResource = new ApplicationResource(appEnv);
		// Prepare target for deployment
		File deployEnvDir = applicationResource.getFile();
		logger.info("deployPrepare", Messages.logger.applicationDeploymentEnvironment, environment.getId(), deployEnvDir.getAbsolutePath());
		
		// This only logs; deployment goes on even when session independence is configured but this
		// environment lacks it.
		if (environmentDoesNotSupportSessionIndependent()) {
			logger.warn("checkSessionIndependentSupport", Messages.logger.deploy_sessionIndependent_not_supported, appEnv.getName(), environment.getId());
		}
		
		// A RuntimeException or IOException below deletes the whole target directory, including
		// one that existed before this deploy.
		try {
			
			//Warn if the dir already exists; deploying over an existing version is allowed.
			if (deployEnvDir.exists()) {
				logger.warn("deployPrepare", Messages.logger.applicationDeploymentEnvironmentExists, 
						appEnv.getId().toString(), deployEnvDir.getPath());
			}
								
			//Unpacks the folder 
			byte[] deployable = appEnv.getDeployable().getData();
			BufferedInputStream is = new BufferedInputStream(new ByteArrayInputStream(deployable));
			try {
				logger.debug("deployPrepare", "unpacking deployable for: " + appEnv.getId());
				UnZipper.unpack(is, deployEnvDir);
			}
			finally{
				IOUtils.closeQuietly(is);
			}
			
			//Verifies that the folder is not empty, if it is, it means, validation failed durning unpacking.
			File[] listFiles = deployEnvDir.listFiles();
			// listFiles gives null when the directory was never created. Both null and empty mean
			// the unpack produced nothing.
			if(listFiles == null || listFiles.length == 0) {
				throw new InvalidDeployableException(InvalidDeployableException.Code.UNKNOWN);
			}

			//Validation way to throw exception in case of failure.
			validate(appEnv);
			// The deployable bytes are dropped only after unpack and validation succeed, so
			// earlier failures leave them on appEnv.
			appEnv.setDeployable(new ByteArrayWrapper(null)); // Disposable
			
			//Processing the thumbnail, due to being common, it happens whether it is an environment 
			//for desktop or for mobile
			handleThumbnail(appEnv, deployEnvDir);
			
			// Native apps skip direct update. A subclass opts in just by implementing the
			// interface.
			if (!appEnv.isNativeApp() && this instanceof DirectUpdateDeployer) {
				logger.debug("deployPrepare", "deploying direct update resources for: " + appEnv.getId());
				((DirectUpdateDeployer)this).deployDirectUpdate(appEnv, deployEnvDir);				
			}
			
			//Deploying the push part of this application.
			if (this instanceof PushNotificationDeployer) {
				logger.debug("deployPrepare()","Deploy a push notification application " + appEnv.getId());
				versionCredentialMap.put(appEnv.getId().toString(), 
						((PushNotificationDeployer)this).preparePushNotifications(appEnv));
			}
			
			// For mobile environments this always reassigns smsCredentials, including to null when
			// no gateway is set. deployCommit relies on that null to remove the SMS environment.
			if (appEnv.getEnvironment().getEnvironmentCategory() == Environment.EnvironmentCategory.MOBILE) {
				smsCredentials = prepareSMSNotifications(appEnv);	
			}
			
			return deployEnvDir;
			
		} catch (RuntimeException e){			
			//Erases the existing unfinished deployment.
			FileUtils.deleteQuietly(deployEnvDir);
			throw e;
		} catch (IOException e){
			//Erases the existing unfinished deployment.
			FileUtils.deleteQuietly(deployEnvDir);
			throw e;
		}		
	}
	
	private boolean environmentDoesNotSupportSessionIndependent() {
		// True only when the server is configured session-independent and this environment cannot
		// support it.
		return RalsalorConfiguration.getInstance().isSessionIndependent() &&
			   !environment.isSupportedSessionIndependent();
	}
	
	/**
	 * Commits the application deployment
	 * Performs later stages that are not revokable if deploy fails
	 * @param appEnv application environment
	 */
	public void deployCommit(RalsalorApplicationEnvironmentRuntime appEnv) throws IOException {		
		//Deploy push notifications if needed
		if (this instanceof PushNotificationDeployer) {
			// HashMap.get returns null if deployPrepare did not run for this id on this instance.
			logger.debug("deployCommit","Setting up push notifications for: " + appEnv.getId());
			((PushNotificationDeployer)this).setupPushNotifications(appEnv, versionCredentialMap.get(appEnv.getId().toString()));
		}
			
		if (appEnv.getEnvironment().getEnvironmentCategory() == Environment.EnvironmentCategory.MOBILE) {
			logger.debug("deployCommit","setting up sms notifications for: " + appEnv.getId());
			// The credentials come from the latest deployPrepare on this instance, not from
			// appEnv.
			setupSMSNotifications(appEnv, smsCredentials);
		}		
	}
	
	/**
	 * Undeploys this application environment
	 * @param appEnv application environment
	 */
	public void undeploy(RalsalorApplicationEnvironmentRuntime appEnv){
		//Destroy push notifications if needed
		if (this instanceof PushNotificationDeployer){
			// Push cleanup runs before the files are removed. A failure to delete the directory is
			// only logged, never thrown.
			logger.debug("undeploy","Destroy push notifications for: " + appEnv.getId());
			((PushNotificationDeployer)this).destroyPushNotifications(appEnv);
		}
			
		ApplicationResource applicationResource = new ApplicationResource(appEnv);
		
		try {			
			logger.debug("undeploy","deleting application resources from: " + applicationResource.getFile().getAbsolutePath());
			FileUtils.deleteDirectory(applicationResource.getFile());
		} catch (IOException e) {
			logger.warn(e, "undeploy",Messages.logger.deleteAppResourceFolderFailed, applicationResource.getFile()); 
		}
	}	
	
	protected void validate(RalsalorApplicationEnvironmentRuntime appEnv) {
		//do nothing by default	 - env deployers will customize if needed
	}
	
	protected void handleThumbnail(RalsalorApplicationEnvironmentRuntime appEnv, File deployDir) throws IOException {
		
		ApplicationThumbnailResource target = new ApplicationThumbnailResource(appEnv.getName());
		
		File sourceThumbnail =
			new File(deployDir, "meta/thumbnail.png");
		
		//if there is no thumbnail, we use a default one
		if(sourceThumbnail.exists()) {
			// The target is keyed by application name only, so every environment of the same app
			// writes the same thumbnail file.
			FileUtils.copyFile(sourceThumbnail, target.getFile());
		} else {
			logger.debug("handleThumbnail", "no thumbnail found for app environment '" + appEnv.getId() + "'. using default thumbnail");
			String defaultThumbnailPath = "welcome/" + DEFAULT_THUMBNAIL_FILENAME;
			InputStream ins = this.getClass().getClassLoader().getResourceAsStream(defaultThumbnailPath);
			// A missing resource, or one with at most one byte available, fails the deploy and
			// triggers cleanup in deployPrepare.
			if (ins == null || ins.available() <=1) {
				throw new FileNotFoundException("Builder can't load default thumbnail:"+sourceThumbnail);
			}
			FileUtils.copyInputStreamToFile(ins, target.getFile());
		}
	}
	
	/**
	 * This method is responsible for extracting the relevant properties for the gadget client tag.
	 * These properties are then provided to the gadget in order for it to initialize.
	 * @param info the gadget request info
	 * @return the gadget properties
	 */
	public GadgetProps getGadgetProps(GadgetAPIRequestCoder.GadgetRequestInfo info) {
		GadgetProps gprops = new GadgetProps();
		gprops.put("ENVIRONMENT", this.environment.getId());
		
		return gprops;
	}
	
	private PushSmsEnvironmentInfo prepareSMSNotifications(
			RalsalorApplicationEnvironmentRuntime applicationEnvironment) {
		byte[] fileBlob = null;
		PushSmsEnvironmentInfo smsCredentials = null;
		// Returns null when no gateway is configured. If validate() throws a RuntimeException,
		// deployPrepare deletes the deploy directory.
		String smsGateway = applicationEnvironment.getSmsGateway();
		
		//Proceed only if there's an sms gateway
		if(smsGateway != null) {
			// The config comes from the server bundles, not the deployable, and is always attached
			// under the fixed name SMSConfig.xml.
			Collection<InputStream> resources = RalsalorBundles.getInstance().lookupInBundles("conf/SMSConfig.xml");
			fileBlob = GeneralUtil.getFileBlobForPush(resources);
			
			smsCredentials = new PushSmsEnvironmentInfo();
			smsCredentials.setGateway(smsGateway);
			smsCredentials.setGatewayConfigFileName("SMSConfig.xml");
			smsCredentials.setGatewayConfig(fileBlob);
			smsCredentials.setEnabled(applicationEnvironment.isSmsEnabled());
						
			smsCredentials.validate();
		}
		
		return smsCredentials;
	}

	private void setupSMSNotifications(
			RalsalorApplicationEnvironmentRuntime applicationEnvironment,
			PushSmsEnvironmentInfo smsCredentials) {
		
		if(smsCredentials != null) {
			
			// The SMS environment id is derived from the application name alone, the same one
			// destroySMSNotifications uses.
			String applicationName = getPushApplicationName(applicationEnvironment);
			String envName = GadgetUtils.getSMSApplicationId(applicationName);
			PushService pushService = Services.getPushService();
			pushService.createApplication(applicationName);
			pushService.updateEnvironment(applicationName, envName, smsCredentials);
		}else {
			//if the current application environment has no sms gateway configured,
			//and we aren't deploying for iPad, destroy its sms notification environment if it exists.
			if (!applicationEnvironment.getEnvironmentId().equalsIgnoreCase(Environment.IPAD.toString())){
				destroySMSNotifications(applicationEnvironment);
			}
		}
		
	}

	/**
	 * This has the interface's signature, so a subclass implementing PushNotificationDeployer
	 * inherits it. If the push environment is not found, the exception is swallowed and the cached
	 * entry stays in the map.
	 */
	public void destroyPushNotifications(RalsalorApplicationEnvironmentRuntime env) {
		try{
			PushService pushService = Services.getPushService();
			pushService.deleteEnvironment(getPushEnvironmentName(env));
			if(versionCredentialMap.containsKey(env.getId().toString()))
				versionCredentialMap.remove(env.getId().toString());
		} catch (PushWorksEntityNotFoundException e){
			//Supposedly it doesn't exist, therefore doesn't matter
			logger.debug(e, "destroyPushNotifications",e.getMessage());
		}	
	}

	private void destroySMSNotifications(RalsalorApplicationEnvironmentRuntime applicationEnvironment) {
		try{			
			// The id is built from the app name only, matching setupSMSNotifications, so both
			// address the same SMS environment.
			ApplicationEnvironmentId applicationEnvId = applicationEnvironment.getId();
			// An SMS environment is a sibling of a push application.
			String applicationId = GadgetUtils.getSMSApplicationId(applicationEnvId.getName());
			PushService pushService = Services.getPushService();
			pushService.deleteEnvironment(applicationId);
		} catch (PushWorksEntityNotFoundException e) {
			//Supposedly it doesn't exist, therefore doesn't matter
			logger.debug(e, "destroySMSNotifications",e.getMessage());
		}			
	}
	
	/**
	 * The tags string is comma-separated entries of name[:description]. For example,
	 * "news:Daily,alerts" gives news->Daily and alerts->null. StringTokenizer skips empty tokens,
	 * a third ":" part is dropped, and a repeated name keeps its last description. Only the names
	 * are passed to createTag.
	 */
	protected void createPushApplication(
			RalsalorApplicationEnvironmentRuntime applicationEnvironment) {
		
		PushService pushService = Services.getPushService();	
		String applicationId = getPushApplicationName(applicationEnvironment);
		pushService.createApplication(applicationId);
	
		Map<String,String> currentTags = new HashMap<String,String>();
		String tagsString = applicationEnvironment.getTags();
		if (tagsString != null) {
			final String TOKEN_SEPERATOR = ",";
			StringTokenizer tagsStringTokenizer = new StringTokenizer(tagsString, TOKEN_SEPERATOR);
			while (tagsStringTokenizer.hasMoreTokens()) {
				String tagDetails = tagsStringTokenizer.nextToken();
				final String ATTRIBUTE_SEPERATOR = ":";
				StringTokenizer tagDetailTokenizer = new StringTokenizer(tagDetails, ATTRIBUTE_SEPERATOR);
				if (tagDetailTokenizer.hasMoreTokens()) {
					String tagName = tagDetailTokenizer.nextToken();
				
					// Create tag description if it exists
					String tagDescription = null;
					if (tagDetailTokenizer.hasMoreTokens()) {
						tagDescription = tagDetailTokenizer.nextToken();
					}
					currentTags.put(tagName, tagDescription);
				}
			}
		}
		
		// Iterate over currentTags map entries and add to push application
		Set<Map.Entry<String, String>> currentTagEntries = currentTags.entrySet();
		for (Map.Entry<String, String> currentTagEntry : currentTagEntries) {
			pushService.createTag(applicationId, currentTagEntry.getKey());
		}
	}
	
	protected String getPushEnvironmentName(RalsalorApplicationEnvironmentRuntime env) {
		ApplicationEnvironmentId envId = env.getId();
		// Push environments are per name, environment and version, while getPushApplicationName
		// gives one push application per name.
		return GeneralUtil.getDeployableName(envId.getName(), envId.getEnvironment(), envId.getVersion(), false);
	}
	
	protected String getPushApplicationName(RalsalorApplicationEnvironmentRuntime env) {
		return env.getId().getName();
	}
}
