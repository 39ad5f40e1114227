/*
 * Keeps deployed applications consistent across the database, the local resources folder and an
 * in-memory cache of gadgets, and deploys, undeploys and deletes them. A deploy unzips the
 * uploaded archive, validates each deployable and saves its bytes and hash as synchronization data
 * and its gadget and application rows in the database. It then runs a sync that compares database
 * rows with folders on disk, undeploys folders the database no longer knows, and unpacks and
 * deploys stored deployables that have no matching folder. Changes run inside a transaction and
 * under the write half of one fair read-write lock. The sync also runs once at start-up, before
 * the cache is filled from the database.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.lang.MapRunnable;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.common.type.DeploymentData;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.util.FileUtilities;
import com.ralsalor.common.util.GadgetApplicationStrings;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.common.util.zip.UnZipper;
import com.ralsalor.core.util.Services;
import com.ralsalor.core.auth.impl.SecurityTestArray;
import com.ralsalor.core.clustering.ClusterSynchronizationDAO;
import com.ralsalor.core.exceptions.InconsistentStateException;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.GadgetDeployException;
import com.ralsalor.gadgets.GadgetEnvironmentMgr;
import com.ralsalor.gadgets.GadgetInstumentedException;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.api.WidgetService;
import com.ralsalor.gadgets.deployers.base.EnvironmentDeployer;
import com.ralsalor.gadgets.deployers.optimization.EnvironmentDeployerFactory;
import com.ralsalor.gadgets.resource.GadgetDeploymentDataResource;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.gadgets.utils.GadgetsMessages;
import com.ralsalor.integration.notification.NotificationDAO;
import com.ralsalor.integration.notification.RegisteredApplication;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.InitializingBean;

public class WidgetServiceBean implements WidgetService, InitializingBean {
	
	public static final String BEAN_ID = "widgetService";
	
	/**
	 * Injected through its setter; every lookup, store and delete of gadgets and applications goes
	 * through it, so it must be set before afterPropertiesSet runs.
	 */
	private	GadgetDAO gadgetDAO						= null;
	/**
	 * Injected through its setter; afterPropertiesSet uses it to check that widget resources
	 * exist.
	 */
	private GadgetEnvironmentMgr envMgr 			= null;
	/**
	 * Gadgets keyed by unique name. A ConcurrentHashMap lets readers look up entries without
	 * locking, while loads in getGadget and populateDployedGadgets synchronize on the map itself
	 * so a name is loaded from the database only once.
	 */
	private final Map<String, Gadget> deployedGadgetsCache = new ConcurrentHashMap<String, Gadget>();

	/**
	 * Hashes of stored deployables whose sync deploy threw; later syncs skip them. It is a plain
	 * HashSet, read and written only while the write lock is held, and nothing in this class
	 * removes entries.
	 */
	private final Collection<String> deployableHashesFailedToDeploy = new HashSet<String>();
	
	/**
	 * Fairness is on, so waiting threads take the lock roughly in arrival order and a stream of
	 * readers cannot starve a deploy waiting for the write lock.
	 */
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
	
	/**
	 * Environments that getGadgetApplicationsUsingPush checks for registered push applications;
	 * applications in any other environment are ignored there.
	 */
	private static final Set<Environment> PUSH_ENVS = 
		Collections.unmodifiableSet(new HashSet<Environment>(Arrays.asList(Environment.ANDROID, Environment.IPAD, Environment.IPHONE, Environment.BLACKBERRY, Environment.WINDOWSPHONE8,
			Environment.ANDROIDNATIVE, Environment.IOSNATIVE)));
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(WidgetServiceBean.class,
			RalsalorLogger.MessagesBundles.CORE);
	/**
	 * Created in afterPropertiesSet and reused by every later call to
	 * syncApplicationsFromDBTransaction.
	 */
	private ClusterSyncApplicationTransaction clusterSyncApplicationTransaction;
	
	public void setGadgetEnvironmentManager(GadgetEnvironmentMgr gadgetEnvironmentManager) {
		this.envMgr = gadgetEnvironmentManager;
	}
	
	public void setGadgetDAO(GadgetDAO gadgetDAO) {
		this.gadgetDAO = gadgetDAO;
	}


	/**
	 * Runs the start-up sync first so stale folders are removed and missing deployables are
	 * unpacked, then fills the cache. A sync failure is only logged, so the cache is still
	 * populated and resources still validated.
	 */
	@Override
	public void afterPropertiesSet() {
		try {
			clusterSyncApplicationTransaction = new ClusterSyncApplicationTransaction();
			
			//start-up time sync.
			syncApplicationsFromDBTransaction();
		} catch (Exception e) {
			logger.error(e, "afterPropertiesSet", "logger.application.failedDeploy");
		}
		populateDployedGadgets();
		envMgr.validateWidgetResourcesExist();
	}
	
	
	/**
	 * Returns the one lock that deploy, undeploy, delete and sync take in this class.
	 */
	public ReentrantReadWriteLock getReadwritelock() {
		return readWriteLock;
	}
	
	/**
	 * Returns the cache's live values view, so gadgets added or removed later show up in a view
	 * already returned.
	 */
	@Override
	public Collection<Gadget> getAllGadgets() {
		return deployedGadgetsCache.values();
	}
	
	/**
	 * Only gadgets that pass isValid are cached; invalid ones are logged and left out, though
	 * getGadget can still load them from the database on demand. An invalid application inside a
	 * valid gadget is only warned about and stays in the gadget.
	 */
	private void populateDployedGadgets() {
		synchronized (deployedGadgetsCache) {
			List<Gadget> allGadgets = gadgetDAO.getAllGadgets();
			for (Gadget gadget : allGadgets) {
				if (gadget.isValid()) {
					deployedGadgetsCache.put(gadget.getUniqueName(), gadget);
					GadgetApplicationMap gadgetApplications = gadget.getGadgetApplicationMap();
					for (GadgetApplication gadgetApp : gadgetApplications.values()) {
						if (!gadgetApp.isValid()) {
							logger.warn("populateDployedGadgets", "logger.envIsNotValid",
									gadgetApp.getUniqueName(), gadgetApp.getInvalidReason());
						}
					}
				}
				else {
					logger.warn("populateDployedGadgets", "logger.appIsNotValid", gadget);
				}
			}
		}
	}

	/**
	 * Returns the {@link Gadget} with the given name, loading it
	 * from the DB into the cache if it is not cached yet.
	 */
	
	@Override
	public Gadget getGadget(String name) {
		
		// Get the gadget reference from the cache. 
		Gadget gadget = deployedGadgetsCache.get(name);
		// Double-checked lookup: the fast path reads the concurrent map with no lock, and the
		// second get inside the synchronized block stops two threads that both missed from loading
		// and caching the same gadget twice.
		if (gadget == null) {
			// Gadget wasn't in the cache, load it from the DB.
			synchronized (deployedGadgetsCache) {
				gadget = deployedGadgetsCache.get(name);
				if (gadget == null) {
					
					// Get the gadget from the DB.
					gadget = gadgetDAO.getGadget(name);
					// An unknown name is an error rather than a null result, so callers such as
					// getGadgetApplication never receive a null gadget.
					if (gadget == null) {
						throw new GadgetInstumentedException("There is no application in the DB with the id '" + name + "'.",
								null, GadgetsMessages.GADGET_NOT_FOUND,
								name);
					}
					
					// Store the gadget in the cache.
					deployedGadgetsCache.put(name, gadget);
				}
			}
		}
		return gadget;
	}
	
	/**
	 * Resolves the gadget through the cache (throwing if it is unknown) and then looks up the
	 * environment and version in its application map; that lookup may return null.
	 */
	@Override
	public GadgetApplication getGadgetApplication(String gadgetName, String environmentId, String version) {
		return getGadget(gadgetName).getGadgetApplicationMap().get(Environment.get(environmentId), version);
	}
	
	/**
	 * Returns a Map<Gadget, List<RegisteredApplication>> which 
	 * contains all the Applications and Environments with Registered devices for push notification. 
	 */
	@Override
	public Map<Gadget, List<RegisteredApplication>> getGadgetApplicationsUsingPush() {
		// The notification DAO is fetched from the bean factory on each call rather than injected.
		NotificationDAO notificationDAO = (NotificationDAO) RssBrokerUtils.getBeanFactory().getBean("notificationDAO");
		Map<String, RegisteredApplication> registeredApplications = new HashMap<String, RegisteredApplication>();
		for (RegisteredApplication registeredApplication : notificationDAO.getRegisteredApplications()) {
			// The key joins application id and mediator type, so several registrations with the
			// same id and type collapse to the last one read, while the same id under different
			// mediator types is kept once per type.
			String uId = registeredApplication.getApplicationId() + "_"
					+ registeredApplication.getMediatorType().name();
			registeredApplications.put(uId, registeredApplication);
		}
		
		Map<Gadget, List<RegisteredApplication>> map = new HashMap<Gadget, List<RegisteredApplication>>();
		// For each cached gadget, collects every registration whose application id equals the
		// unique name of one of its push-environment applications.
		for (Gadget application : getAllGadgets()) {
			ArrayList<RegisteredApplication> regapps = new ArrayList<RegisteredApplication>();
			for (GadgetApplication gadgetApp : application.getGadgetApplicationMap().values()) {
				String uniqueName = gadgetApp.getUniqueName();
				//first filter according to the supported push environments
				if (PUSH_ENVS.contains(gadgetApp.getEnvironment())) {
					//Find the registered applications that have that uniqueName
					for (RegisteredApplication registeredApplication : registeredApplications.values()) {
						if(registeredApplication.getApplicationId().equals(uniqueName)) {
							regapps.add(registeredApplication);
						}

					}
				}
			}
			// Gadgets with no matching registration are left out of the map, so an empty map means
			// no push users at all.
			if(!regapps.isEmpty()) {
				map.put(application, regapps);

			}
		}
		return map;
	}
	
	/**
	 * Takes the write lock, then in a transaction undeploys every application of the stored
	 * gadget, drops it from the cache, deletes its database row and removes its resource folder.
	 * undeployApplication takes the write lock again, which succeeds because the lock is reentrant
	 * for its holder.
	 */
	@Override
	public void deleteGadget(final String gadgetName) {
		try {
			getReadwritelock().writeLock().lock();
			RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
				
				@Override
				public Object run() {
					logger.debug("deleteGadget", "Deleting gadget: " + gadgetName);
					// The gadget is read from the database, not the cache, so its applications are
					// the persisted set.
					Gadget persistentGadget = gadgetDAO.getGadget(gadgetName);
					if (persistentGadget == null) {
						throw new GadgetInstumentedException(
								"There is no application in the DB with the id '" + gadgetName + "'.", null,
								GadgetsMessages.GADGET_NOT_FOUND, gadgetName);
					}
					for (GadgetApplication app : persistentGadget.getGadgetApplicationMap().values()) {
						undeployApplication(app);
					}
					
					// The cache entry must go here because undeploy keeps a gadget cached while
					// its database row still exists.
					deployedGadgetsCache.remove(gadgetName);
					
					gadgetDAO.delete(persistentGadget);
					
					// Delete application resources from file system
					String dirPath = new GadgetDeploymentDataResource(gadgetName).getDirPath();
					// A failed folder delete is only logged; the database deletion already done in
					// this transaction is kept.
					try {
						FileUtils.forceDelete(new File(dirPath));
					}
					catch (IOException e) {
						logger.warn("deleteGadget", "logger.deleteGadgetFailed", dirPath);
					}
					logger.infoNoExternalization("deleteGadget",
							"Deleted application '" + gadgetName + "' successfully.");
					return null;
				}
			});
		}
		finally {
			getReadwritelock().writeLock().unlock();
		}
	}
	
	/**
	 * Iterates the live cache view while deleteGadget removes entries from it; ConcurrentHashMap
	 * iterators tolerate this and do not throw ConcurrentModificationException.
	 */
	@Override
	public void deleteGadgets() {
		Collection<Gadget> gadgets = getAllGadgets();
		for (Gadget temp : gadgets) {
			deleteGadget(temp.getUniqueName());
		}
	}
	
	/**
	 * Runs the whole deploy under the write lock inside a transaction; failures surface as
	 * GadgetDeployException carrying the given status.
	 */
	@Override
	public List<GadgetApplication> deployApplication(File wlappFile, Status status) {
		try {
			getReadwritelock().writeLock().lock();
			return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED,
					new DeployApplicationTransaction(wlappFile, status));
		}
		finally {
			getReadwritelock().writeLock().unlock();
		}
	}
	
	/**
	 * Undeploys one environment and version under the write lock within a transaction that joins
	 * any surrounding one.
	 */
	@Override
	public void undeployApplication(GadgetApplication gadgetApplication) {
		try {
			getReadwritelock().writeLock().lock();
			RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED,
					new UndeployApplicationTransaction(gadgetApplication));
		}
		finally {
			getReadwritelock().writeLock().unlock();
		}
		
		
	}
	
	/**
	 * Shared base for transactions that deploy from unpacked deployables and that reconcile disk
	 * with the database; subclasses only supply run.
	 */
	private abstract class ApplicationTransaction implements PrivilegedAction<List<GadgetApplication>> {
		
		/**
		 * Reinitializes the stored gadget from the deployment data and caches it before deploying,
		 * then deploys the matching stored application with its environment's deployer and writes
		 * the result back into the cached gadget. The caller owns deployTempDir and deletes it.
		 */
		protected GadgetApplication handleSingleEnvironmentDeployable(File deployTempDir,
				DeploymentData deploymentData, boolean updateDB) throws InvalidDeployableException, IOException {
			
			Environment environment = Environment.get(deploymentData.getEnvironment());
			
			Gadget gadget = gadgetDAO.getGadget(deploymentData.getApplicationId());
			
			//reinitializes the gadget with the deployment data
			gadget.init(deploymentData);
			//update the deployedCache:
			deployedGadgetsCache.put(gadget.getUniqueName(), gadget);
			
			GadgetApplication gadgetApplication = gadgetDAO.getGadgetApplication(gadget.getUniqueName(), environment,
					deploymentData.getVersion());
			
			//deploy the application with the deployer of its environment
			EnvironmentDeployer deployer = EnvironmentDeployerFactory.get().get(environment);
			deployer.deploy(gadgetApplication, deployTempDir, updateDB);
			//update the GadgetApplication in the gadget.
			gadget.updateGadgetApplication(gadgetApplication);
			
			logger.info("handleSingleEnvironmentDeployable", "logger.deployApp", gadgetApplication);
			
			return gadgetApplication;
		}
		
		/**
		 * Reconciles in two phases: under the read lock it computes folders to remove and
		 * deployables to unpack; only if either list is non-empty does it take the write lock to
		 * act. A deploy caller already holds the write lock, and a ReentrantReadWriteLock lets the
		 * write holder also take the read lock.
		 */
		public synchronized List<GadgetApplication> syncApplicationsStateFromDB(boolean updateDB) throws IOException,
				InvalidDeployableException {
			
			Collection<String> appsToRemove = null, appsToDeploy = null;
			try {
				getReadwritelock().readLock().lock();
				List<GadgetApplication> allApplications = gadgetDAO.getAllApplications();
				Collection<String> appsOnFilesystem = getApplicationNamesOnFilesystem();
				appsToRemove = getAppsToRemove(appsOnFilesystem, allApplications);
				appsToDeploy = getAppsToDeploy(appsOnFilesystem, allApplications);
			}
			finally {
				getReadwritelock().readLock().unlock();
			}
			
			List<GadgetApplication> ans = new LinkedList<GadgetApplication>();
			
			// Skipping the write lock when nothing differs keeps the start-up sync and no-op syncs
			// from blocking readers.
			if (appsToDeploy.size() > 0 || appsToRemove.size() > 0) {
				try {
					getReadwritelock().writeLock().lock();
					for (String appStr : appsToRemove) {
						GadgetApplication app = null;
						
						try {
							// A folder name that does not parse, or names a gadget not in the
							// database, throws here; the folder is then deleted directly from the
							// resources root and no undeploy runs.
							app = getGadgetApplicationFromString(appStr);
						}
						catch (GadgetInstumentedException e) {
							logger.debug(e, "syncApplicationsStateFromDB", e.getLocalizedMessage());
							//we'll delete the unused application if it exists.
							File unusedApp = new File(GadgetUtils.getProps().getGadgetResourcesRoot(), appStr);
							FileUtils.deleteQuietly(unusedApp);
						}
						if (app != null) {
							// Run directly rather than through undeployApplication, since this
							// code already holds the write lock and is inside the caller's
							// transaction.
							new UndeployApplicationTransaction(app).run();
							logger.info("syncApplicationsStateFromDB", "logger.removedToSync", appStr);
						}
					}
					
					for (String appStr : appsToDeploy) {
						ByteArrayInputStream input = null;
						File deployTempDir = null;
						ApplicationSynchronizationData syncData = null;
						try {
							syncData = ClusterSynchronizationDAO.get().findApplicationSynchronizationData(appStr);
							// A deployable that failed before is skipped by hash, so the same
							// stored bytes are not unpacked on every sync; a newly saved
							// deployable with a different hash is tried again.
							if (deployableHashesFailedToDeploy.contains(syncData.getDeployableHash())) {
								continue;
							}
							// The temporary directory is created under the resources root and
							// deleted in the finally block whether or not the deploy succeeds.
							deployTempDir = FileUtilities.createTemporaryDirectory("tmp_", "",
									GadgetUtils.getProps().getGadgetResourcesRoot());
							
							input = new ByteArrayInputStream(syncData.getDeployable());
							UnZipper.unpack(input, deployTempDir);
							DeploymentData deploymentData = DeploymentData.get(new File(deployTempDir, "meta"));
							
							String deployableVersion = deploymentData.getPlatformVersion();
							
							String serverVersion = RalsalorConfiguration.getInstance().getServerShortVersion();
							
							// The short server version must equal the platform version in the
							// deployable's meta data; a mismatch is rethrown below after the hash
							// is marked failed.
							if (!serverVersion.equals(deployableVersion)) {
								throw new InvalidDeployableException(InvalidDeployableException.Code.INVALID_DEPLOYABLE_VERSION, "application", deployableVersion,
										serverVersion, serverVersion);
							}
							GadgetApplication deployedApp = handleSingleEnvironmentDeployable(deployTempDir, deploymentData,
									updateDB);
							ans.add(deployedApp);
						}
						catch (Exception e) {
							// The hash is marked failed before the exception type is checked, so
							// even a rethrown version mismatch is not retried on later syncs.
							if (syncData != null) {
								deployableHashesFailedToDeploy.add(syncData.getDeployableHash());
							}
							// Only a version mismatch stops the loop and leaves the method; any
							// other error is logged and the next deployable is still tried.
							if (e instanceof InvalidDeployableException) {
								InvalidDeployableException ide = (InvalidDeployableException) e;
								if (ide.getCode() == InvalidDeployableException.Code.INVALID_DEPLOYABLE_VERSION) {
									throw ide;
								}
							}
							logger.errorNoExternalization("syncApplicationsStateFromDB",
									"Exception in syncApplicationsStateFromDB. Reason: " + e.getLocalizedMessage());
						}
						finally {
							logger.debug("syncApplicationsStateFromDB", "logger.deploy.sync.cleanup.start");
							IOUtils.closeQuietly(input);
							FileUtils.deleteQuietly(deployTempDir);
							logger.debug("syncApplicationsStateFromDB", "logger.deploy.sync.cleanup.end");
						}
					}
				}
				finally {
					getReadwritelock().writeLock().unlock();
				}
			}
			
			// The invalid-environment check is applied to the deployed results only, after the
			// write lock is released.
			for (GadgetApplication app : ans) {
				if (!app.isValid()) {
					logger.warn("syncApplicationsStateFromDB", "logger.envIsNotValid", app.getUniqueName(),
							app.getInvalidReason());
				}
			}
			return ans;
		}
		
		/**
		 * Splits a folder name into gadget id, environment and version and returns the matching
		 * cached application, which may be null; a name that does not parse throws
		 * GadgetRuntimeException.
		 */
		private GadgetApplication getGadgetApplicationFromString(String appStr) {
			GadgetApplicationStrings appStrings = GadgetApplicationStrings.parse(appStr);
			if (appStrings == null) {
				throw new GadgetRuntimeException("Application name " + appStr + " is not a valid GadgetApplication unique id");
			}
			Gadget g = getGadget(appStrings.getGadgetUniqueId());
			return (g.getGadgetApplicationMap().get(Environment.get(appStrings.getEnvironment()),
					appStrings.getVersion()));
		}
		
		/**
		 * Starts from every folder on disk and drops each one whose key matches a database
		 * application, so what remains is removal candidates. Only the key is compared, not the
		 * hash, so a folder of an older deployable of a known application is not returned here.
		 */
		private Collection<String> getAppsToRemove(Collection<String> appsOnFilesystem, List<GadgetApplication> allApplications) {
			//if apps exist on the filesystem but do not exist in the DB they should be removed.
			Collection<String> ans = new HashSet<String>(appsOnFilesystem);
			HashSet<String> appsOnDB = new HashSet<String>();
			
			for (GadgetApplication app : allApplications) {
				String deployableKey = getDeployableKey(app);
				appsOnDB.add(deployableKey);
			}
			
			// parse cannot return null here because getApplicationNamesOnFilesystem kept only
			// names that parse.
			for (Iterator<String> iterator = ans.iterator(); iterator.hasNext();) {
				String appNameAndHash = iterator.next();
				GadgetApplicationStrings parse = GadgetApplicationStrings.parse(appNameAndHash);
				Environment environment = Environment.get(parse.getEnvironment());
				String version = parse.getVersion();
				if (appsOnDB.contains(getDeployableKey(parse.getGadgetUniqueId(), environment, version))) {
					//the app exists in DB, keep it:
					iterator.remove();
					
				}
			}
			return ans;
		}
		
		/**
		 * Returns keys of database applications that have stored synchronization data but no
		 * folder named after the key and current hash. For key K with stored hash H, a folder
		 * named exactly "K-H" means it is already deployed, while any other folder name leaves K
		 * in the result.
		 */
		private Collection<String> getAppsToDeploy(Collection<String> appsOnFilesystem,
				List<GadgetApplication> allApplications) {
			Collection<String> ans = new LinkedList<String>();
			Map<String, String> keysAndHash = ClusterSynchronizationDAO.get().getAllAppsKeysAndHash();
			
			for (GadgetApplication gadgetApplication : allApplications) {
				String deployableKey = getDeployableKey(gadgetApplication);
				// Applications without stored synchronization data are skipped, since there is
				// nothing to unpack for them.
				if (keysAndHash.containsKey(deployableKey)
						&& !appsOnFilesystem.contains(deployableKey + "-" + keysAndHash.get(deployableKey))) {
					ans.add(deployableKey);
				}
			}
			
			return ans;
		}
		
		/**
		 * Returns names of entries in the resources root that parse as application unique ids;
		 * entries that do not parse are ignored rather than treated as removal candidates.
		 */
		private Collection<String> getApplicationNamesOnFilesystem() {
			File resourceRoot = GadgetUtils.getProps().getGadgetResourcesRoot();
			Collection<File> listFiles = new LinkedList<File>();
			for (File file : resourceRoot.listFiles()) {
				GadgetApplicationStrings parse = GadgetApplicationStrings.parse(file.getName());
				if (parse != null) {
					listFiles.add(file);
				}
			}
			Collection<String> appsOnFS = GeneralUtil.map(listFiles, new MapRunnable<File, String>() {
				
				@Override
				public String run(File obj) {
					return obj.getName();
				}
			});
			return appsOnFS;
		}
	}
	
	/**
	 * Builds the key from deployment data through the same three-argument form, so keys from an
	 * uploaded deployable and from a stored application agree.
	 */
	protected String getDeployableKey(DeploymentData deploymentData) {
		String appId = deploymentData.getApplicationId();
		Environment environment = Environment.get(deploymentData.getEnvironment());
		String version = deploymentData.getVersion();
		
		return getDeployableKey(appId, environment, version);
	}
	
	/**
	 * Builds the key from the application's gadget name, environment and version through the
	 * three-argument form.
	 */
	@Override
	public String getDeployableKey(GadgetApplication app) {
		String appId = app.getGadget().getUniqueName();
		Environment environment = app.getEnvironment();
		String version = app.getVersion();
		
		return getDeployableKey(appId, environment, version);
	}
	
	/**
	 * The version takes part in the key only when the environment supports multiple versions;
	 * otherwise null is passed, so every version in that environment shares one key and one
	 * synchronization record.
	 */
	@Override
	public String getDeployableKey(String appId, Environment environment, String version) {
		return GeneralUtil.getDeployableName(appId, environment, (environment.isSupportMultipleVersion() ? version : null),
				false);
	}
	
	/**
	 * Runs the shared sync transaction with updateDB false; the same transaction object is used by
	 * every call.
	 */
	@Override
	public List<GadgetApplication> syncApplicationsFromDBTransaction() {
		return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, clusterSyncApplicationTransaction);
	}
	
	private class ClusterSyncApplicationTransaction extends ApplicationTransaction {
		@Override
		public List<GadgetApplication> run() {
			// The checked exceptions of the sync are wrapped as RuntimeException so they pass
			// through the PrivilegedAction signature.
			try {
				return (syncApplicationsStateFromDB(false));
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
			catch (InvalidDeployableException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Deploys one uploaded archive, which may be a single deployable or a bundle of deployables,
	 * and records outcomes in the caller's status.
	 */
	private class DeployApplicationTransaction extends ApplicationTransaction {
		
		private final File wlappFile;
		private final Status status;
		
		public DeployApplicationTransaction(File wlappFile, Status status) {
			this.wlappFile = wlappFile;
			this.status = status;
		}
		
		@Override
		public List<GadgetApplication> run() {
			logger.debug("run()", "logger.deployment.info.start.run");
			File deployTempDir = null;
			try {
				try {
					
					// The outer archive is unpacked only to decide whether it is a bundle; an
					// empty result throws InvalidDeployableException.
					deployTempDir = unzipAndTestNonEmpty(wlappFile); // may throw InvalidDeployableException
					Collection<File> listFiles = FileUtils.listFiles(deployTempDir, new String[] { ".wlapp".substring(1) },
							false);
					// An archive counts as a bundle only when every top-level entry is a file with
					// the deployable extension. An archive holding two such files gives 2 equals
					// 2, and each file is deployed; one holding a meta and a www folder gives 0
					// against 2, so the upload itself is deployed.
					if (listFiles.size() == deployTempDir.listFiles().length) {
						for (File deployable : listFiles) {
							logger.debug("run()", "logger.deployment.info.start.app");
							handleDeployable(deployable);
							logger.debug("run()", "logger.deployment.info.end.app");
						}
					}
					else {
						logger.debug("run()", "logger.deployment.info.start.app");
						handleDeployable(wlappFile);
						logger.debug("run()", "logger.deployment.info.end.app");
					}
					// handleDeployable only writes database rows and synchronization data; this
					// sync with updateDB true is what unpacks them to disk and runs the
					// environment deployers.
					List<GadgetApplication> result = syncApplicationsStateFromDB(true);
					logger.debug("run()", "logger.deployment.info.start.cleanfolders");
					
					DeployableFolderCleanupTask.cleanFolders();
					logger.debug("run()", "logger.deployment.info.end.cleanfolders");
					
					// Invalid applications do not fail the deploy; each one becomes a warning
					// entry in the status.
					for (GadgetApplication app : result) {
						if (!app.isValid()) {
							String message = logger.getFormatter().format("logger.envIsNotValid", app.getUniqueName(),
									app.getInvalidReason());
							status.add(Status.createStatus(Status.Severity.WARNING, "failed", message));
						}
					}
					
					return result;
				}
				catch (Throwable e) {
					// Any Throwable, including errors from the steps above, is reduced to its real
					// cause, added to the status and rethrown as GadgetDeployException.
					status.add(Status.createStatus(GeneralUtil.getRealCause(e)));
					throw new GadgetDeployException(status);
				}
			}
			finally {
				// Cleanup runs on success and failure: the outer temporary directory is removed
				// asynchronously and the uploaded file is deleted, with a failed delete only
				// logged.
				deleteDeployTempDir(deployTempDir);
				if (wlappFile != null && wlappFile.exists()) {
					try {
						FileUtils.forceDelete(wlappFile);
					}
					catch (IOException e) {
						logger.warn("run", "logger.deleteTempDeploymentFailed", wlappFile);
					}
				}
				logger.debug("run()", "logger.deployment.info.end.run");
			}
			
		}
		
		/**
		 * Accepts null so callers can invoke it from a finally block even when unzipping failed
		 * before a directory existed.
		 */
		private void deleteDeployTempDir(File deployTempDir) {
			if (deployTempDir != null) {
				FileUtilities.removeAsynchronously(deployTempDir);
			}
		}
		
		/**
		 * The steps are ordered: unzip, validate, check the version lock, save synchronization
		 * data, then write database rows. A locked or invalid deployable therefore throws before
		 * anything is stored.
		 */
		private void handleDeployable(File deployable) throws InvalidDeployableException, IOException {
			File deployTempDir = null;
			try {
				deployTempDir = unzipAndTestNonEmpty(deployable);
				//validation is performed before the version lock, as we can only perform a versionlock check after we've got the DeploymentData.
				DeploymentData deploymentData = validateDeployable(deployTempDir); // may throw InvalidDeployableException
				
				//version lock check might throw a GadgetDeployException in case the application
				//is version locked
				checkVersionlock(deploymentData);
				
				saveApplicationSynchronizationData(deploymentData, deployable); // create appSyncData and persist in the DB
				
				deployApplicationToDatabase(deploymentData); // Create a Gadget entry in the DB
			}
			finally {
				deleteDeployTempDir(deployTempDir);
			}
			
		}
		
		/**
		 * Creates or updates the gadget row first because a new application row refers to its
		 * gadget.
		 */
		private void deployApplicationToDatabase(DeploymentData deploymentData) throws IOException {
			Gadget gadget = createOrUpdatePersistedGadget(deploymentData);
			persistGadgetApplicationIfNeeded(gadget, deploymentData);
		}
		
		/**
		 * A newly built Gadget from the deployment data is either stored as new or used only as
		 * the source for updating the existing one. validate runs in both cases before any status
		 * entry is added, and only a new gadget is passed to store.
		 */
		private Gadget createOrUpdatePersistedGadget(DeploymentData deploymentData) throws IOException {
			Gadget gadget = gadgetDAO.getGadget(deploymentData.getApplicationId());
			// update the gadget info
			boolean isGadgetUpdate = false;
			if (gadget == null) { // New gadget
				gadget = createGadget(deploymentData);
			}
			else {
				gadget.updateGadget(createGadget(deploymentData));
				isGadgetUpdate = true;
			}
			gadget.validate();
			if (isGadgetUpdate) {
				status.add(Status.createStatus(Status.Severity.SUCCESS, "updated", "new Gadget updated"));
			}
			else { // New gadget
				status.add(Status.createStatus(Status.Severity.SUCCESS, "deployed", "new Gadget deployed"));
				gadgetDAO.store(gadget);
			}
			return gadget;
		}
		
		/**
		 * An application that already exists for this id, environment and version is left
		 * unchanged; only a new one is built, checked for validity and stored.
		 */
		private void persistGadgetApplicationIfNeeded(Gadget gadget, DeploymentData deploymentData) {
			String appId = deploymentData.getApplicationId();
			Environment environment = Environment.get(deploymentData.getEnvironment());
			String version = deploymentData.getVersion();
			GadgetApplication app = gadgetDAO.getGadgetApplication(appId, environment, version);
			if (app == null) { // New application
				// New applications record the full server version, while the sync check compares
				// the short version.
				String serverVersion = RalsalorConfiguration.getInstance().getServerVersion();
				app = new GadgetApplication(gadget, environment, version, serverVersion, deploymentData);
				// An invalid new application throws instead of being stored; deploy wraps this
				// into GadgetDeployException.
				if (!app.isValid()) {
					throw new RuntimeException(app.getInvalidReason());
				}
				gadgetDAO.store(app);
			}
		}
		
		/**
		 * Unpacks into a new temporary directory and rejects an archive that unpacks to nothing;
		 * the caller must delete the returned directory.
		 */
		private File unzipAndTestNonEmpty(File deployable) throws IOException,
				InvalidDeployableException {
			File deployTempDir = FileUtilities.createTemporaryDirectory("deployApplication");
			UnZipper.unpack(deployable, deployTempDir);
			// If something goes wrong in the unzip, make sure zip not empty
			if (deployTempDir.listFiles().length == 0) {
				throw new InvalidDeployableException(InvalidDeployableException.Code.UNKNOWN);
				
			}
			
			return deployTempDir;
		}
		
		/**
		 * Checks run in order and the first failure throws with its own code: meta folder,
		 * deployment.data file, www folder for non-native apps whose environment supports web
		 * resources, the configured security test, and preview folder for non-native apps.
		 */
		private DeploymentData validateDeployable(File deployTempDir) throws InvalidDeployableException {
			File meta = new File(deployTempDir, "meta");
			if (!meta.exists()) {
				throw new InvalidDeployableException(InvalidDeployableException.Code.MISSING_META_FOLDER);
			}
			
			if (!new File(meta, "deployment.data").exists()) {
				throw new InvalidDeployableException(InvalidDeployableException.Code.MISSING_DEPLOYMENT_DATA_FILE);
			}
			
			DeploymentData deploymentData = null;
			try {
				// An IOException while reading the meta data becomes INVALID_DEPLOYMENT_DATA_FILE;
				// the other checks inside this try throw their own exceptions unchanged.
				deploymentData = DeploymentData.get(new File(deployTempDir, "meta"));
				Environment environment = Environment.get(deploymentData.getEnvironment());
				if (!deploymentData.isNativeApp() && environment.isSupportWebResources()
						&& !new File(deployTempDir, "www").exists()) {
					throw new InvalidDeployableException(InvalidDeployableException.Code.MISSING_WWW_FOLDER);
				}
				
				String securityTestRequired = deploymentData.getSecurityTest();
				if (securityTestRequired != null) {
					//Verify that the requested securty test is configured on the server.
					SecurityTestArray securityTest = Services.getLoginService().getSecurityTest(securityTestRequired);
					// A deployable naming a security test that the login service does not know
					// fails with a plain RuntimeException rather than an
					// InvalidDeployableException code.
					if (securityTest == null) {
						throw new RuntimeException("application descriptor uses a security test:" + securityTestRequired
								+ ". However, authentication config xml does not "
								+ "contain a security test element with that name.");
					}
				}
				
			}
			catch (IOException e) {
				throw new InvalidDeployableException(InvalidDeployableException.Code.INVALID_DEPLOYMENT_DATA_FILE, e);
			}
			
			if (!deploymentData.isNativeApp() && !new File(deployTempDir, "preview").exists()) {
				throw new InvalidDeployableException(InvalidDeployableException.Code.MISSING_PREVIEW_FOLDER);
				
			}
			return deploymentData;
		}
		
		/**
		 * Throws a GadgetDeployException in case the stored application
		 * for the given deployment data is version locked.
		 */
		private void checkVersionlock(DeploymentData data) {
			String applicationId = data.getApplicationId();
			Environment environment = Environment.get(data.getEnvironment());
			String version = data.getVersion();
			
			GadgetApplication gadgetApplication = GadgetUtils.getGadgetDAO().getGadgetApplication(applicationId, environment, version);
			
			// Boolean.TRUE.equals treats a null lock flag as unlocked, so only a stored
			// application explicitly locked blocks the deploy; a new application is never locked.
			if (gadgetApplication != null && Boolean.TRUE.equals(gadgetApplication.isVersionLocked())){
					
				throw new GadgetDeployException(Status.createStatus(Status.Severity.ERROR, "",
						MessageFormat.format(
								"Application ''{0}'' with environment {1} is locked. (Use the Ralsalor Console to unlock the application.)", 
								applicationId, environment)));
				
					
			}
			
			
		}
		
		/**
		 * Every gadget built here is shown in the gallery and stamped with the current time.
		 */
		private Gadget createGadget(DeploymentData deploymentData) throws IOException {
			Gadget gadget = new Gadget(deploymentData);
			gadget.setDisplayedInGalleryIndication(true);
			gadget.setLastUpdateTime(new Date());
			return gadget;
		}
	}
	
	/**
	 * Undoes one application: environment deployer, cached gadget, synchronization data and
	 * database row, in that order.
	 */
	private class UndeployApplicationTransaction implements PrivilegedAction<Void> {
		
		private final GadgetApplication gadgetApplication;
		
		public UndeployApplicationTransaction(GadgetApplication gadgetApplication) {
			this.gadgetApplication = gadgetApplication;
		}
		
		@Override
		public Void run() {
			//undeploy the application.
			EnvironmentDeployer deployer = EnvironmentDeployerFactory.get().get(gadgetApplication.getEnvironment());
			// The deployer's undeploy runs first, before any cache or database changes.
			deployer.undeploy(gadgetApplication);
			// The cached gadget for this name must exist, since its entry is read directly and
			// changed in place.
			Gadget gadget = gadgetApplication.getGadget();
			//update the cache
			deployedGadgetsCache.get(gadget.getUniqueName()).removeGadgetApplication(gadgetApplication.getEnvironment(),
					gadgetApplication.getVersion());
			//delete the app sync data
			ClusterSynchronizationDAO.get().deleteApplicationSynchronizationData(
					getDeployableKey(gadgetApplication));
			//delete the gadget application from DB
			GadgetApplication attachedGadgetApp = gadgetDAO.getGadgetApplicationById(gadgetApplication.getId());
			// The row is re-read by id and deleted only if still present, so undeploying an
			// already deleted application does not fail here.
			if (attachedGadgetApp != null) {
				gadgetDAO.deleteGadgetApplication(attachedGadgetApp);
			}
			//remove the gadget from the cache if it no longer exists in the DB
			if (gadgetDAO.getGadget(gadget.getUniqueName()) == null) {
				// Once the gadget row is gone the cache entry is dropped; otherwise the
				// application's own gadget, with this environment and version removed, replaces
				// the cached entry.
				deployedGadgetsCache.remove(gadget.getUniqueName());
			}
			else {
				//The gadget has changed, update it.
				gadget.removeGadgetApplication(gadgetApplication.getEnvironment(), gadgetApplication.getVersion());
				deployedGadgetsCache.put(gadget.getUniqueName(), gadget);
			}
			return null;
		}
	}
	
	/**
	 * Stores the application, then updates the cached copy of its gadget, loading it from the
	 * database first if it is not cached.
	 */
	@Override
	public void storeGadgetApplication(GadgetApplication ga) {
		gadgetDAO.store(ga);
		//Update the persistent gadget in the deployedGadgetCache:
		getGadget(ga.getGadget().getUniqueName()).updateGadgetApplication(ga);
	}
	
	/**
	 * Maps the action to an AuthenticityMode by upper-casing it, so "x" becomes "X". The mode is
	 * written only when it differs from the stored one, and then the synchronization timestamp is
	 * bumped.
	 */
	@Override
	public void setApplicationAuthenticityCheckRule(final GadgetApplication app, final String action) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				GadgetApplication attachedApp = gadgetDAO.getGadgetApplicationById(app.getId());
				AuthenticityMode currentState = attachedApp.getAuthenticityMode();
				try 
				{
					AuthenticityMode newState = AuthenticityMode.valueOf(action.toUpperCase());
					if ( !newState.equals(currentState) )
					{
						attachedApp.setAuthenticityMode(newState);
						storeGadgetApplication(attachedApp);
						ClusterSynchronizationDAO.get().updateAppSyncTimestamp(attachedApp.getUniqueName());
						logger.info("run", "logger.enforceAuthenticity", attachedApp, action);
					}
				
					return null;
				}
				catch (Exception e)
				{
					// Any failure, including an action with no matching mode, is logged and
					// rethrown as a RuntimeException with a fixed message, dropping the original
					// cause.
					String error = "Fail to set authenticity mode to " + action + "."; 
					logger.errorNoExternalization("run", error);
					throw new RuntimeException(error);
				}
			}
		});
	}
	
	/**
	 * Unlike the authenticity rule, the lock flag is written and the synchronization timestamp
	 * bumped on every call, even when unchanged.
	 */
	@Override
	public void setApplicationVersionLock(final GadgetApplication app, final boolean locked) {
			RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				GadgetApplication attachedApp = gadgetDAO.getGadgetApplicationById(app.getId());
				attachedApp.setVersionLock(locked);
				storeGadgetApplication(attachedApp);
				ClusterSynchronizationDAO.get().updateAppSyncTimestamp(attachedApp.getUniqueName());
				return null;
			}
		});
	}
	
	/**
	 * Stores the deployable bytes and the hash of its properties under its deployable key,
	 * creating or replacing the record as needed.
	 */
	public void saveApplicationSynchronizationData(DeploymentData deploymentData, File deployable) throws IOException {
		String deployableKey = getDeployableKey(deploymentData);
		// The hash comes from the deployment properties, not the archive bytes, so two archives
		// with equal properties count as the same deployable.
		String deployableHash = String.valueOf(deploymentData.getPropertiesHash());
		
		// Look for existing application synchronization data for this application:
		ApplicationSynchronizationData appSynchData = ClusterSynchronizationDAO.get().findApplicationSynchronizationData(
				deployableKey);
		// Check if application synchronization data with the specified hash already exists in the DB:
		if (appSynchData != null) { // If existing application synchronization data for this application is found
			// If the hash of the existing application synchronization data is the same as the hash of the application to be deployed
			// then the application to be deployed is precisely the same as the existing one so do not update the
			// synchronization data in the DB:
			if (deployableHash.equals(appSynchData.getDeployableHash())) {
				// Equal hashes, say "17" against "17", return without writing, so the stored bytes
				// stay as they were.
				return;
			}
			else { // The hash differs, so replace the stored deployable and its hash
				// A different hash replaces both the hash and the stored bytes of the existing
				// record.
				appSynchData.setDeployableHash(deployableHash);
				appSynchData.setDeployable(FileUtils.readFileToByteArray(deployable));
			}
		}
		else { // If existing application synchronization data is not found for this application; create and persist it:
			appSynchData = new ApplicationSynchronizationData(deployableKey, deployableHash,
					deployable);
		}
		ClusterSynchronizationDAO.get().store(appSynchData);
	}
	
	/**
	 * Looks up the stored application by gadget name, environment and version and throws
	 * InconsistentStateException naming its deployable key when none exists.
	 */
	public synchronized void touchLastPersistentPropertyChange(GadgetApplication app) {
		GadgetApplication persistentApp = gadgetDAO.getGadgetApplication(app.getGadget().getUniqueName(),
				app.getEnvironment(), app.getVersion());
		if (persistentApp == null) {
			throw new InconsistentStateException(MessageFormat.format(
					"Failed updating lastPersistentPropertyChange: application not found in database: {0}",
					getDeployableKey(app)), null);
		}
	}
	
}
