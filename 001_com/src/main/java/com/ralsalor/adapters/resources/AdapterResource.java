/*
 * Turns an adapter archive held as zip bytes into a deployed adapter. process scans the entries in
 * memory, keeps the single root-level XML descriptor, the "-impl.js" script and all other entries
 * as text, and parses the descriptor with AdapterParser. deploy then unpacks the same bytes into a
 * folder named after the adapter and the archive hash under the gadget resources root. For a
 * non-Java adapter it writes a generated REST wrapper class into that folder, and in every case it
 * initializes the adapter's JAX-RS sandbox. The adapter field stays null until process or
 * deploy(Adapter) sets it, and the path helpers need it.
 */
package com.ralsalor.adapters.resources;

import com.ralsalor.adapters.rest.AsmClassGenerator;
import com.ralsalor.adapters.rest.JAXRSSandboxFactory;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.common.util.FileUtilities;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.common.util.zip.UnZipper;
import com.ralsalor.core.auth.impl.LoginConfigurationService;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.bean.InvalidDeployableException;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.model.Procedure;
import com.ralsalor.integration.parser.AdapterParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class AdapterResource {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(AdapterResource.class, RalsalorLogger.MessagesBundles.CORE);

	private static final String BIN = "bin";

	private Adapter adapter;

	/**
	 * Raw zip bytes, read twice, once by the scan in process and once by the unpack in deploy,
	 * each time through a fresh ByteArrayInputStream; the array is kept as given, so it must not
	 * change between those calls.
	 */
	private final byte[] adapterData;

	/**
	 * Content of the last entry whose path ends in "-impl.js", in any folder; stays null if there
	 * is none.
	 */
	private String javaScript;
	
	/**
	 * Hash of the whole archive, taken once in the constructor; it becomes part of the deploy
	 * folder name and is also set on the adapter.
	 */
	private final String sha;
	
	private JAXRSSandboxFactory jaxrsSandboxFac;
	
	private LoginConfigurationService loginConfigService;
	
	public AdapterResource(byte[] adapterData, JAXRSSandboxFactory JAXRSSandboxFac, LoginConfigurationService loginConfig) throws IOException {
		this.adapterData = adapterData;
		// Hashing here means an IOException from reading the bytes surfaces at construction,
		// before any parsing.
		this.sha = GeneralUtil.calculateStreamHash(new ByteArrayInputStream(adapterData));
		this.jaxrsSandboxFac = JAXRSSandboxFac;
		this.loginConfigService = loginConfig;
	}

	public void process(Status status) throws InvalidDeployableException, IOException, AdapterRetrieveException {
		final String MN = "AdapterResource.process.";

		String xml = null;

		Map<String, String> resources = new HashMap<String, String>();

		ByteArrayInputStream bis = new ByteArrayInputStream(adapterData);
		ZipInputStream zis = new ZipInputStream(bis);

		try {
			logger.debug(MN, "unpacking adapter binary");
			ZipEntry entry = null;
			while ((entry = zis.getNextEntry()) != null) {
				String path = entry.getName();
				// Every entry is decoded fully as UTF-8 text before it is classified;
				// ZipInputStream reports end of stream at each entry boundary, so readStr consumes
				// only the current entry.
				String content = readStr(zis);

				// Only a root-level name counts as the descriptor: "Weather.xml" qualifies, while
				// "conf/a.xml" goes to resources; a second root XML aborts with a
				// RuntimeException.
				if (path.endsWith(".xml") && !path.contains("/")) {
					if (xml != null) {
						throw new RuntimeException("Adapters can not contain more than one XML file in it's root folder");
					}
					logger.debug(MN, "found adapter descriptor at '" + path + "': " + content);
					xml = content;
				} else if (path.endsWith("-impl.js")) {
					javaScript = content;
				} else {
					// Directory entries also land here, keyed by their zip path with empty
					// content.
					resources.put(path, content);
				}
			}

		} finally {
			IOUtils.closeQuietly(zis);
		}

		if (xml == null) {
			throw new InvalidDeployableException(InvalidDeployableException.Code.UNKNOWN);
		}

		AdapterParser parser = new AdapterParser();
		logger.debug(MN, "parsing adapter descriptor");
		// The current time is passed to the parser, and on failure the parser's own exception is
		// thrown.
		if (!(parser.parseAdapter(xml, System.currentTimeMillis()))) {
			throw parser.getFailReason();
		}

		adapter = parser.getAdapter();
		logger.debug(MN, "adapter desciptor parsed successfully. name: " + adapter.getName());

		// non-Java adapters need a main JavaScript implementation
		if ((adapter.isJavaAdapter() == false) && StringUtils.isEmpty(javaScript)) {
			throw new InvalidDeployableException(InvalidDeployableException.Code.MISSING_MAIN_JAVASCRIPT_DEPLOYABLE, (adapter.getName()+"-impl.js"));
		}

		// copy any warnings to status
		if (parser.getStatus().getSeverity() == Status.Severity.WARNING) {
			status.add(parser.getStatus());
		}
		
		try {
			adapter.setFiles(resources);
			adapter.setSha(sha);
			deploy();
		} catch (Throwable t) {
			// Any failure while storing files, sha or deploying is wrapped with the adapter name,
			// so the caller can tell which adapter failed.
			throw new AdapterRetrieveException(adapter.getName(), t);
		}
	}

	/**
	 * Unpacks the archive for an adapter that the older deployment (DeployServiceImpl) parsed and builds its
	 * sandbox, as process does.
	 */
	public void deploy(Adapter adapter) throws Exception {
		this.adapter = adapter;
		adapter.setSha(sha);
		deploy();
	}

	/**
	 * Order matters: the folder is resolved before unpacking, its path is set on the adapter
	 * before the wrapper is generated because generation reads it, and the sandbox is initialized
	 * last, after the wrapper class file and application class name exist.
	 */
	private void deploy() throws Exception {
		String path = getPath();
		
		File deployEnvDir = new File(path);
		
		InputStream is = new BufferedInputStream(new ByteArrayInputStream(adapterData));
		try {
			logger.debug("deployPrepare", "unpacking adapter for: " + adapter.getName());
			UnZipper.unpack(is, deployEnvDir);
		} finally {
			IOUtils.closeQuietly(is);
		}

		adapter.setAdapterFolderPath(path);
		
		if(!adapter.isJavaAdapter()) {
			generateJAXRSApplicationForJSAdapter();
		}
		adapter.initializeJAXRSSandbox(jaxrsSandboxFac);
	}
	
	/**
	 * Resolves the folder under the resources root, rejects a name such as "../x" that would land
	 * outside it, and returns the canonical path; an IOException becomes a GadgetRuntimeException.
	 */
	private String getPath() {
		try {
			// Get runtime folder
			File resourceRoot = GadgetUtils.getProps().getGadgetResourcesRootFolder();
			File temp = new File(resourceRoot, getRootPath());

			// Security check
			if (!FileUtilities.isFileInsideDirectory(temp, resourceRoot)) {
				throw new GadgetRuntimeException("Permission denied: It is forbidden to access a resource outside " + resourceRoot);
			}

			return temp.getCanonicalPath();
		} catch (IOException e) {
			throw new GadgetRuntimeException("failed to get directory path for: " + getRootPath());
		}
	}

	private String getRootPath() {
		// Adapter "Weather" with hash "ab12" gives the folder name "Weather-ab12".
		StringBuilder folderName = new StringBuilder(adapter.getName());
		folderName.append("-");
		folderName.append(sha);

		return folderName.toString();
	}

	/**
	 * Decodes the stream as UTF-8 until its end without closing it, which leaves the zip stream
	 * usable for the next entry.
	 */
	private String readStr(InputStream in) throws IOException {
		StringWriter out = new StringWriter();
		IOUtils.copy(new InputStreamReader(in, "UTF-8"), out);
		return out.toString();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public String getJavaScript() {
		return javaScript;
	}

	public byte[] getAdapterData() {
		return adapterData;
	}
	
	private void generateJAXRSApplicationForJSAdapter() throws IOException {
		// The class file ends up at <adapter
		// folder>/bin/com/ralsalor/adapters/rest/JSAdapterRestWrapper.class; parent folders are
		// created and an existing file is overwritten.
		File f = new File(adapter.getAdapterFolderPath() + File.separator + BIN);

		logger.debug("generateJAXRSApplicationForJSAdapter", "Generating Rest Wrapper for: " + adapter.getName());
		
		f = new File(f, AsmClassGenerator.getFileName());
		f.setWritable(true);

		f.getParentFile().mkdirs();
		
		String adapterName = adapter.getName();
		Map<String, Procedure> procedures = adapter.getProcedures();

		byte[] wrapperClsBytes = AsmClassGenerator.generateRestWrapperClass(adapterName, procedures, loginConfigService);

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(f);
			fos.write(wrapperClsBytes);
		} finally {
			IOUtils.closeQuietly(fos);
		}
		// The application class name is fixed; only the wrapper bytes written above differ per
		// adapter.
		adapter.setJAXRSApplicationClass("com.ralsalor.adapters.rest.JSAdapterWinkApplication");
	}
}
