/*
 * Deploys adapter archives on this server and keeps the local data/adapters folders in step with
 * the adapter records held by ClusterSynchronizationDAO. A deploy first writes the archive and its
 * hash into the synchronization table, then runs the same syncAdaptersFromDB pass that
 * syncAdaptersFromDBTransaction runs, so deploying is always a database write followed by a sync.
 * The sync compares folder names of the form "<name>-<hash>" with the table's name-to-hash map,
 * deletes local adapters missing from the table, and unpacks, compiles and registers those whose
 * folder is missing or has another hash. retrieveAdapter parses and compiles an archive (and may
 * start a Node.js process), and deploy registers the result with the resource factory and adapter
 * manager. Both entry points run inside RssBrokerUtils.doInTransaction with REQUIRED propagation,
 * and deploy and sync take the same write lock on top of this object's monitor.
 */
package com.ralsalor.integration.services.impl;

import com.ralsalor.adapters.node.NodeConnectionManager;
import com.ralsalor.adapters.resources.AdapterResourceFactory;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.common.util.FileUtilities;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.core.util.Services;
import com.ralsalor.core.RalsalorDirectories;
import com.ralsalor.core.clustering.ClusterSynchronizationDAO;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.bean.AdapterSynchronizationData;
import com.ralsalor.gadgets.bean.InvalidDeployableException;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.integration.model.Procedure;
import com.ralsalor.integration.parser.AdapterDeployException;
import com.ralsalor.integration.parser.AdapterJsValidator;
import com.ralsalor.integration.parser.AdapterParser;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.integration.services.api.DeployService;
import com.ralsalor.integration.services.api.NodeProcessManager;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DeployServiceImpl implements DeployService {
	
	/**
	 * Key inside injected.properties that carries the adapter's folder path; it is written by
	 * handleAdapterFolderPath and read back by getAdapterFolderPathFromProperties.
	 */
	private static final String FOLDER_PATH_PROPERTY = "adapter.folderPath";
	/**
	 * Name of the properties entry added at the archive root; retrieveAdapter also accepts any
	 * entry whose path ends with this name.
	 */
	private static final String INJECTED_PROPERTIES = "injected.properties";
	
	private final static RalsalorServerLogger logger = new RalsalorServerLogger(DeployServiceImpl.class, RalsalorLogger.MessagesBundles.CORE);
	/**
	 * Fair lock; only its write side is used in this class, and it is reentrant, so deployAdapter
	 * can hold it while syncAdaptersFromDB takes it again on the same thread.
	 */
	private final ReentrantReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock(true);
	private AdapterManager adapterManager;
	private NodeProcessManager nodeProcessManager;
	private AdapterResourceFactory adapterResourceFactory;

    private RssBrokerUtils rssBrokerUtils;
	
	public void setAdapterManager(AdapterManager adapterManager) {
		this.adapterManager = adapterManager;
	}
	
	public void setNodeProcessManager(NodeProcessManager nodeProcessManager){
		this.nodeProcessManager = nodeProcessManager;
	}

	public void setAdapterResourceFactory(AdapterResourceFactory adapterResourceFactory) {
		this.adapterResourceFactory = adapterResourceFactory;
	}

    public void setRssBrokerUtils(RssBrokerUtils rssBrokerUtils) {
        this.rssBrokerUtils = rssBrokerUtils;
    }

    private ReentrantReadWriteLock getReadwritelock()
	{
        return READ_WRITE_LOCK;
    }

    /**
     * Security realms are checked strictly here (true), so a procedure naming an undefined
     * security test aborts the deploy instead of only being logged.
     */
    @Override
    public synchronized void deployAdapter(File adapterFile, Status status, String adapterFolderPath) throws IOException {
        try{
        	getReadwritelock().writeLock().lock();
            RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new DeployAdapterTransaction(adapterFile, adapterFolderPath, status, true));}
        finally{
            getReadwritelock().writeLock().unlock();}
    }

    /**
     * Transaction body for deployAdapter: store the archive in the synchronization table, then
     * sync from the table so this node deploys through the same path every cluster node uses.
     */
    private class DeployAdapterTransaction implements PrivilegedAction<List<Adapter>> {
        private final File adapterFile;
        private final String adapterFolderPath;
        private final Status status;
        private final boolean failOnInvalidSecurityRealms;

        public DeployAdapterTransaction(File adapterFile, String adapterFolderPath, Status status, boolean failOnInvalidSecurityRealms) {
            this.adapterFile = adapterFile;
            this.adapterFolderPath = adapterFolderPath;
            this.status = status;
            this.failOnInvalidSecurityRealms = failOnInvalidSecurityRealms;
        }

        @Override
        public List<Adapter> run() {
            try {
                persistDeployable();
                return syncAdaptersFromDB(status);
            } catch (Exception e) {
                throw new AdapterDeployException(e.getMessage(), e);
            }
        }

        /**
         * The archive is fully parsed and compiled here before anything is stored, so an archive
         * that would not deploy never reaches the table.
         */
        private void persistDeployable() throws IOException, InvalidDeployableException {
            File zip = handleAdapterFolderPath(adapterFile, adapterFolderPath);
            try {
                Adapter adapter = retrieveAdapter(zip, status, adapterFolderPath, failOnInvalidSecurityRealms);
                saveAdapterSynchronizationData(adapter.getName(), zip);
            } finally {
                // handleAdapterFolderPath returns a new file only when it appended
                // injected.properties; that copy is removed, while the caller's own file is left
                // in place.
                if (zip != adapterFile) {
                    FileUtils.deleteQuietly(zip);
                }
            }
        }

        /**
         * Skips the store when the table already holds the same hash; in that case the sync that
         * follows finds the "<name>-<hash>" folder present and does not redeploy.
         */
        private void saveAdapterSynchronizationData(String adapterName, File zip) throws IOException {
            String deployableHash = GeneralUtil.calculateFileHash(zip);
            AdapterSynchronizationData adapterSynchronizationData =
                    ClusterSynchronizationDAO.get().findAdapterSynchronizationData(adapterName);
            if (adapterSynchronizationData != null) {
                if (deployableHash.equals(adapterSynchronizationData.getDeployableHash())) {//same adapter file
                    return;
                }
                adapterSynchronizationData.setDeployableHash(deployableHash);
                adapterSynchronizationData.setDeployable(FileUtils.readFileToByteArray(zip));
            }
            else {
                adapterSynchronizationData = new AdapterSynchronizationData(adapterName, zip);
            }
            ClusterSynchronizationDAO.get().store(adapterSynchronizationData);
        }
    }

    /**
     * Load adapters from DB and remove adapter folders that doesn't exist in DB.
     * Remark: this code is responsible for cluster sync from DB.
     * @param status
     * @throws IOException
     * @throws InvalidDeployableException
     * @return list of deployed adapters
     */
    private synchronized List<Adapter> syncAdaptersFromDB(Status status) throws IOException, InvalidDeployableException {
        // Errors for a missing or unlistable data directory are only added to status and an empty
        // list is returned; the caller decides whether a non-success status is fatal.
        List<Adapter> deployedAdapters = new LinkedList<Adapter>();
        File dataAdaptersDir = RalsalorDirectories.getDataAdapters();
        if (!dataAdaptersDir.isDirectory()) {
            logger.error("init", "logger.getOrCreateDataAdapersDirFailed", dataAdaptersDir.getAbsolutePath());
            status.add(Status.createStatus(Status.Severity.ERROR));
            return Collections.emptyList();
        }
        String[] adaptersList = dataAdaptersDir.list();
        if (adaptersList == null) {
            logger.error("init", "logger.dataAdapersDirListFilesFailed", dataAdaptersDir.getAbsolutePath());
            status.add(Status.createStatus(Status.Severity.ERROR));
            return Collections.emptyList();
        }

        //lets compare the adapters on file system with hashCodes that saved in DB
        //find adapters to remove
        Collection<String> adaptersOnFilesystem = Arrays.asList(adaptersList);
        Map<String, String> adaptersSyncKeyAndHash = ClusterSynchronizationDAO.get().getAllAdaptersKeysAndHash();
        // Decided by adapter name only, so a folder whose name is in the table but whose hash is
        // old is not removed here; getAdaptersToDeploy picks it up and saveAdapterZip replaces the
        // folder.
        Collection<String> adaptersToRemove = getAdaptersToRemove(adaptersOnFilesystem, adaptersSyncKeyAndHash);
        // Example: table {bankDemo: abc} and folder bankDemo-def give nothing to remove and
        // bankDemo to deploy, while folder oldDemo-123 with no table entry gives oldDemo to
        // remove.
        Collection<String> adaptersToDeploy = getAdaptersToDeploy(adaptersOnFilesystem, adaptersSyncKeyAndHash);
        // The write lock is taken only when there is something to change, so a sync that finds
        // everything matching touches nothing.
        if (adaptersToRemove.size() > 0 || adaptersToDeploy.size() > 0) {
            try {
                getReadwritelock().writeLock().lock();

                //Remove adapters that don't reside in DB
                for (String adapterName : adaptersToRemove) {
                    deleteAdapterInternal(adapterName);
                }

                //deploy adapters from db
                for (String adapterName : adaptersToDeploy) {
                    AdapterSynchronizationData adapterSynchronizationData = ClusterSynchronizationDAO.get().findAdapterSynchronizationData(adapterName);
                    File adapterFile = null;
                    try {
                        // A null record (name removed from the table meanwhile) or a failed read
                        // leaves adapterFile null, which the catch block turns into an IOException
                        // that ends the whole sync.
                        adapterFile = adapterSynchronizationData.getDeployableAsFile();
                        // Non-strict realm check: from the table, a missing security test is only
                        // logged; the folder path comes from the injected.properties inside the
                        // stored archive.
                        Adapter adapter = retrieveAdapter(adapterFile, status, null, false);
                        String serverVersion = RalsalorConfiguration.getInstance().getServerShortVersion();
                        String adapterPlatformVersion = adapter.getPlatformVersion();
                        // The archive's platform version must equal the server's short version
                        // exactly; a mismatch goes through the cleanup below and is then rethrown.
                        if (!serverVersion.equals(adapterPlatformVersion)) {
                            throw new InvalidDeployableException(InvalidDeployableException.Code.INVALID_DEPLOYABLE_VERSION,
                                    "adapter",
                                    adapterPlatformVersion,
                                    serverVersion, serverVersion);
                        }
                        String name = adapter.getName();
                        // The folder is written only after parsing and the version check pass, so
                        // a rejected archive leaves no "<name>-<hash>" folder behind.
                        saveAdapterZip(name, adapterFile, adapter.getAdapterFolderPath());
                        deploy(adapter, adapterFile);
                        logger.info("syncAdaptersFromDB", "logger.deployAdapterSuccess", name);
                        deployedAdapters.add(adapter);
                    } catch (Exception e) {
                        //Catch the exception.
                        //Continue loop to deploy the next adapters.
                        if (adapterFile != null) {
                            // Other failures stop only this adapter: it is logged, removed from
                            // the table, undeployed and its Node.js process stopped, and the loop
                            // goes on with the next name.
                            logger.warn(e, "syncAdaptersFromDB", "logger.deployAdapterDbFailed", adapterFile.getAbsolutePath());
                        }
                        else {
                            throw new IOException("Failed synchronizing adapters from database.", e);
                        }
                        //delete adapter from DB synchronization table
                        ClusterSynchronizationDAO.get().deleteAdapterSynchronizationData(adapterName);
                        //undeploy the adapter from adapter-manager
                        adapterManager.deleteAdapter(adapterName);
                        nodeProcessManager.stopNodeProcess(adapterName);

                        // A version mismatch is fatal and is rethrown.
                        if (e instanceof InvalidDeployableException) {
                            InvalidDeployableException ide = (InvalidDeployableException) e;
                            if (ide.getCode() == InvalidDeployableException.Code.INVALID_DEPLOYABLE_VERSION) {
                                throw ide;
                            }
                        }
                    } finally {
                        // Removes the temporary file taken from the table in every case;
                        // deleteQuietly also accepts the null left when the read failed.
                        FileUtils.deleteQuietly(adapterFile);
                    }
                }
            } finally {
                getReadwritelock().writeLock().unlock();
            }

        }
        return deployedAdapters;
    }

    /**
     * Returns adapters names that should be removed because the adapter was removed from the DB.
     * @param adaptersOnFilesystem adapter folder names, each made of the adapter's name and its hash: bankDemo-9e8dcaac74fde87c69ffb96a34f2f959
     * @param adaptersSyncKeyAndHash Map of adapter name to hash key
     * @return names of the adapters to remove
     */
    private Collection<String> getAdaptersToRemove(Collection<String> adaptersOnFilesystem, Map<String, String> adaptersSyncKeyAndHash) {
        // A set, so several folders with the same name but different hashes give one removal.
        Collection<String> ans = new HashSet<String>();
        for (Iterator<String> iterator = adaptersOnFilesystem.iterator(); iterator.hasNext(); ) {
            // A folder name that has no "-<hex>" part throws here and ends the whole sync.
            String[] adapterNameHash = getAdapterNameAndHashFromFolderName(iterator.next());
            String adapterName = adapterNameHash[0];
            if (!adaptersSyncKeyAndHash.containsKey(adapterName)) {
                ans.add(adapterName);
            }
        }
        return ans;
    }

    /**
     * Find the adapters that should be deployed: new adapters in DB and  adapters with folder name that is not matching the name in the DB
     * @param adaptersOnFilesystem adapter folder names, each made of the adapter's name and its hash: bankDemo-9e8dcaac74fde87c69ffb96a34f2f959
     * @param adaptersSyncKeyAndHash Map of adapter name to hash key
     * @return names of the adapters to deploy
     */
    private Collection<String> getAdaptersToDeploy(Collection<String> adaptersOnFilesystem, Map<String, String> adaptersSyncKeyAndHash) {
        Collection<String> ans = new LinkedList<String>();
        //Iterate on db to see if file-system missing an adapter that is in db OR has wrong version
        for (String deployableKey : adaptersSyncKeyAndHash.keySet()) {
            // Present on disk only when a folder named exactly "<key>-<hash from table>" exists;
            // any other hash or no folder counts as needing deployment.
            if (!adaptersOnFilesystem.contains(deployableKey + "-" + adaptersSyncKeyAndHash.get(deployableKey))) {
               ans.add(deployableKey);
            }
        }
        return ans;
    }

    /**
     * Get adapter name and hash from adapter folder name
     * @param folderName Adapter foldername ( possibly with hash information)
     * @return name and hash for adapter.
     * Example: from bankDemo-9e8dcaac74fde87c69ffb96a34f2f959 it will return {bankDemo, 9e8dcaac74fde87c69ffb96a34f2f959}
     */
    private String[] getAdapterNameAndHashFromFolderName(String folderName) {
        // The greedy name group splits at the last hyphen that is followed by hex digits; for
        // bankDemo-9e8dcaac74fde87c69ffb96a34f2f959 that is the hyphen after bankDemo.
        Pattern p = Pattern.compile("(.+)-([0-9a-f]+)");
        Matcher matcher = p.matcher(folderName);
        // find() does not need the whole name to match, only some "-<hex>" part in it.
        if (matcher.find()) {
            return new String[]{matcher.group(1), matcher.group(2)};
        }
        throw new RuntimeException("Failed extracting adapter name from adapter folder");
    }

    private void deleteAdapterInternal(String adapterName) {
        try {
            File[] listFiles = RalsalorDirectories.getDataAdapters().listFiles();
            for (File file : listFiles) {
                // The quoted name plus "-[0-9a-f]+" must match the whole folder name, so deleting
                // "bank" does not touch "bankDemo-…" folders.
                if (file.isDirectory() && file.getName().matches(Pattern.quote(adapterName) + "-[0-9a-f]+")) {
                    deleteAdapterDataFolder(file.getName());
                }
            }
        } finally {
            // Runs even when a folder fails to delete, so the adapter is always undeployed and its
            // Node.js process stopped; the success log is reached only when nothing threw.
            adapterManager.deleteAdapter(adapterName);
            nodeProcessManager.stopNodeProcess(adapterName);
        }
	    logger.info("deleteAdapterInternal", "logger.deleteAdapterSuccessful", adapterName);
    }

    @Override
    public void deleteAdapter(String adapterName)
    {
        // The table row goes first; other nodes then see the name missing from the table and
        // remove their own copy on their next sync.
        ClusterSynchronizationDAO.get().deleteAdapterSynchronizationData(adapterName);
        deleteAdapterInternal(adapterName);
    }

    @Override
	public InputStream getAdapterArchive(String adapterName) throws FileNotFoundException {
		File zip = getAdapterZip(adapterName);
		// Null when no folder for this adapter exists or its folder is empty; the caller owns and
		// must close the returned stream.
		return zip == null ? null : new FileInputStream(zip);
	}
	
	/**
	 * Startup pass: deploys from the first file of each data/adapters subfolder without consulting
	 * the synchronization table and without the version check, with each folder's failure logged
	 * and skipped.
	 */
	public void init() {
		// Initializing adapters which are existing in the data/adapters dir.
		File dataAdaptersDir = RalsalorDirectories.getDataAdapters();
		if(!dataAdaptersDir.isDirectory()) { 
			logger.error("init", "logger.getOrCreateDataAdapersDirFailed", dataAdaptersDir.getAbsolutePath());
			return;
		}
		File[] adapterFolders = dataAdaptersDir.listFiles();
		if(adapterFolders == null) {
			logger.error("init", "logger.dataAdapersDirListFilesFailed", dataAdaptersDir.getAbsolutePath());
			return;
		}

		Status status = Status.createStatus(Status.Severity.SUCCESS);

		for(File adapterFolder : adapterFolders) {
			if(!adapterFolder.isDirectory()) continue;
			
			File[] files = adapterFolder.listFiles();
			if(files == null || files.length == 0) continue;
			
			try {
				// Each folder is expected to hold only the archive written by saveAdapterZip; if
				// several files exist, only the first listed one is used.
				Adapter adapter = retrieveAdapter(files[0], status, null, false);
				deploy(adapter, files[0]);
			} 
			
			catch(Exception e) {
				logger.warn(e, "init", "logger.deployAdapterFailed", files[0].getAbsolutePath());
			}
		}
	}

	/**
	 * Deploys the adapter as the MXBean's deployment (AdapterManagementServiceBean) prepares one: its REST sandbox
	 * over the unpacked archive, and its adapter scope, where its script creates its event sources and handlers.
	 */
	private void deploy(Adapter adapter, File adapterFile) throws Exception {
		// The archive bytes go to the resource factory before the script scope is created and the
		// adapter manager registers the adapter, and this order is kept.
		adapterResourceFactory.createAdapterResource(FileUtils.readFileToByteArray(adapterFile)).deploy(adapter);
		adapterManager.getJavaScriptManager().createAdapterScope(adapter, true);
		adapterManager.deployAdapter(adapter, null);
	}

	private Adapter retrieveAdapter(File adapterFile, Status status, String adapterFolderPath, boolean failOnInvalidSecurityRealm) throws IOException, InvalidDeployableException {
		String xml = null;
		String js = null;
		Map<String,String> resources = new HashMap<String,String>();
		
		// Each entry is read fully as UTF-8 text; the entry streams are closed with the ZipFile in
		// the finally block.
		ZipFile zip = new ZipFile(adapterFile);
		try {
			for(Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = entries.nextElement();
				String path = entry.getName();
				// Directory entries are read too and end up in resources with empty content unless
				// their path ends in one of the suffixes tested below.
				String content = readStr(zip.getInputStream(entry));
				if(path.endsWith(".xml")) {
					if(xml != null) {
						throw new RuntimeException("Adapters can not contain more than one XML file");
					}
					xml = content;
				}
				else if(path.endsWith(".js")){
					//note that this override a previous js file (if exists)
					js = content;
				} else if(adapterFolderPath == null && path.endsWith(INJECTED_PROPERTIES)) {
					// Only consulted when no folder path was passed in, so an explicit argument
					// wins over the path stored in the archive.
					adapterFolderPath = getAdapterFolderPathFromProperties(content);
				} else {
					// Everything not .xml, .js or injected.properties becomes an adapter file
					// keyed by its path in the archive.
					resources.put(path, content);
				}
			}
		} finally {
			zip.close();
		}
		
		if(xml == null) {
			throw new RuntimeException("Missing xml file");
		}
		
		AdapterParser parser = new AdapterParser();
		Adapter adapter = null;
		// The file's last-modified time goes to the parser together with the XML.
		if(!parser.parseAdapter(xml, adapterFile.lastModified())) {
			// The parser's own exception is thrown as is.
			throw parser.getFailReason();
		}

		adapter = parser.getAdapter();

		for(Procedure p : adapter.getProcedures().values()){
			String securityTestName = p.getSecurityTest();
			// Each procedure's security test must be known to the login service;
			// failOnInvalidSecurityRealm picks between aborting and only logging the error.
			if(securityTestName != null && Services.getLoginService().getSecurityTest(securityTestName) == null){
				String error = MessageFormat.format("Procedure ''{0}'' in adapter ''{3}'' requires security test ''{1}'' which is not defined in {2}.",
						p.getName(), securityTestName, "authenticationConfig.xml", adapter.getName());
				if(failOnInvalidSecurityRealm) {
					throw new RuntimeException(error);
				} else {
					logger.errorNoExternalization("retrieveAdapter", error);
				}
			}
		}
		
		// Only a WARNING parse status is passed to the caller's status; other severities are not
		// copied.
		if(parser.getStatus().getSeverity() == Status.Severity.WARNING) {
			status.add(parser.getStatus());
		}
		ConnectionManager connectionManager = adapter.getConnectionManager();
		if (connectionManager instanceof NodeConnectionManager){
			try{
				NodeConnectionManager manager = (NodeConnectionManager) connectionManager;
				// Port 0 means no process yet, so a Node.js process is started from this archive
				// and its returned port stored; retrieveAdapter therefore has this side effect,
				// which the sync failure path undoes with stopNodeProcess.
				if (manager.getPort() == 0){
					int port = nodeProcessManager.startNodeProcess(adapter.getName(), adapterFile, ((NodeConnectionManager) connectionManager).getDebugPort());
					((NodeConnectionManager) connectionManager).setPort(port);					
				}
			} catch (Exception e) {
				throw new RuntimeException("Failed to start Node.js adapter", e);
			}
		} else {
			// Only non-Node adapters get the JavaScript check, the folder path and a compiled
			// script; the last .js entry read is the one used.
			AdapterJsValidator.validate(adapter, js);
			if(adapterFolderPath != null) {
				adapter.setAdapterFolderPath(adapterFolderPath);
			}
			adapterManager.getJavaScriptManager().compileScript(adapter, js);			
		}
		
		adapter.setFiles(resources);
		
		return adapter;
	}
	
	/**
	 * Returns null both when the content cannot be loaded and when the folder path key is absent.
	 */
	private String getAdapterFolderPathFromProperties(String content) {
		Properties p = new Properties();
		try{
			p.load(new StringReader(content));
		} catch (IOException e){
			logger.errorNoExternalization("getAdapterFolderPathFromProperties", e.getLocalizedMessage());
			return null;
		}
		return p.getProperty(FOLDER_PATH_PROPERTY, null);
	}

	private String readStr(InputStream in) throws IOException {
		StringWriter out = new StringWriter();
		// Decodes as UTF-8 without closing the stream; retrieveAdapter closes it with the ZipFile.
		IOUtils.copy(new InputStreamReader(in, "UTF-8"), out);
		return out.toString();
	}
	
	// Handling of zip archives.
	private void saveAdapterZip(String adapterId, File zip,String adapterFolderPath) throws IOException
    {
        // Removes every "<adapterId>-<hash>" folder so only one such folder is left; mkdirs
        // below fails, and this throws, if the target folder still exists.
        for(File file: RalsalorDirectories.getDataAdapters().listFiles()) { // to prevent having two adapterId-hash folders try to delete them all
            if(file.getName().matches(Pattern.quote(adapterId) + "-[0-9a-f]+"))
                deleteAdapterDataFolder(file.getName());
        }
		// The hash is taken from the file passed in, before any properties entry is appended
		// below, so the folder name matches that file's hash.
		File folder = new File(RalsalorDirectories.getDataAdapters(), adapterId + "-" + GeneralUtil.calculateFileHash(zip));
		FileOutputStream output = null;
		FileInputStream in = null;
		try {
			if(zip != null) {
				// mkdirs returns false when the folder already exists, so a folder left over by
				// the loop above makes this throw.
				if(!folder.mkdirs()) {
					throw new RuntimeException("Failed to create folder '" + folder.getAbsolutePath() + "'");
				}
				// May substitute a copy with injected.properties appended; the copy's name is then
				// the name used inside the folder.
				zip = handleAdapterFolderPath(zip, adapterFolderPath);
				File out = new File(folder, zip.getName());
				output = new FileOutputStream(out);
				in = new FileInputStream(zip);
				IOUtils.copy(in, output);
			}
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(output);
		}		
	}

    /**
     * Copy and adapter zip make it contain an injected.properties with the relevant folderPath to point this adapter
     * @param zip The adapter zip
     * @param adapterFolderPath The folder path of the adapter
     * @return a copied adapter zip that has a properties file inside it
     */
    private File handleAdapterFolderPath(File zip, String adapterFolderPath) {
        // Without a folder path the archive is returned unchanged and no copy is made.
        if(adapterFolderPath != null) {
            ZipFile zFile = null;
            try {
                zFile = new ZipFile(zip);
                // Only a root-level entry with this exact name counts, so an archive that already
                // carries one is returned unchanged.
                ZipEntry entry = zFile.getEntry(INJECTED_PROPERTIES);
                if(entry == null) {
                    // Backslashes are doubled because Properties.load treats them as escapes:
                    // C:\adapters\bank is written as C:\\adapters\\bank and loads back as
                    // C:\adapters\bank.
                    String content = FOLDER_PATH_PROPERTY + "=" + adapterFolderPath.replace("\\", "\\\\");
                    // Returns a different file from the input, which callers tell apart by
                    // reference to decide whether to delete it.
                    zip = FileUtilities.appendToZip(zip, INJECTED_PROPERTIES, content, "adapter-", ".zip");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                if(zFile != null) {
                    try {
                        zFile.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return zip;
    }

	public File deleteAdapterDataFolder(String adapterName) {
		// Takes the full folder name "<name>-<hash>" and not the plain adapter name, despite the
		// parameter's name; the folder is returned whether or not it existed.
		File folder = new File(RalsalorDirectories.getDataAdapters(), adapterName);
		if(folder.exists()) {
			delete(folder);
		}
		
		return folder;
	}

	private File getAdapterZip(String adapterId) {
		// The adapter's folder is named "<adapterId>-<hash>", as saveAdapterZip makes it.
		for (File folder : RalsalorDirectories.getDataAdapters().listFiles()) {
			// Any folder whose name has no "-<hex>" part makes this throw, ending the lookup; the
			// first file of the first matching folder is returned.
			if(folder.isDirectory() && getAdapterNameAndHashFromFolderName(folder.getName())[0].equals(adapterId)) {
				File[] files = folder.listFiles();
				if(files.length != 0) {
					return files[0];
				}
			}
		}
		
		return null;
	}
	
	private void delete(File file) {
		try {
			FileUtils.forceDelete(file);
		} catch (IOException e) {
			// The IOException is not attached as the cause, so only the path reaches the caller.
			throw new RuntimeException("Failed to delete file '" + file.getAbsolutePath() + "'");
		}
	}

    /**
     * Synchronize adapters transaction.
     * @return List of the adapters that were deployed.
     */
    @Override
    public List<Adapter> syncAdaptersFromDBTransaction() {
        // Entry point for cluster synchronization; unlike deployAdapter it writes nothing to the
        // table and only applies what the table holds.
        return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new ClusterSyncAdaptersTransaction());
    }

    /**
     * Each instance makes a fresh SUCCESS status, so the errors checked in run come only from this
     * one sync.
     */
    private class ClusterSyncAdaptersTransaction implements PrivilegedAction<List<Adapter>> {
        private final Status status;

        public ClusterSyncAdaptersTransaction() {
            status = Status.createStatus(Status.Severity.SUCCESS);
        }

        @Override
        public List<Adapter> run() {
            try {
                List<Adapter> adapters = syncAdaptersFromDB(status);
                // A non-success status becomes an exception, carrying the status exception when
                // one is set and the status message otherwise; the outer catch wraps it once more.
                if (!status.isSuccess()) {
                    if (status.getException() != null) {
                        throw new RuntimeException(status.getException());
                    }
                    throw new RuntimeException(status.getMessage());
                }
                return adapters;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
