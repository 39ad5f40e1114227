/*
 * Runs one external node process per adapter name from a zip given as a file or as bytes. The
 * first .js entry is copied into the work area, a port is taken from a range, and the node
 * executable is started with that port, this server's own port and path (from its integration URL)
 * and the adapter name. Settings are read from JNDI under java:comp/env on each call. The process
 * and port are kept in shared maps guarded by the instance lock; stopping frees them, and bean
 * shutdown stops every process.
 */
package com.ralsalor.integration.services.impl;

import com.ralsalor.integration.services.api.NodeProcessManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.DisposableBean;

public class NodeProcessManagerImpl implements NodeProcessManager, DisposableBean {
	
	/**
	 * Keyed by adapter name; a second start for the same name returns the stored port.
	 */
	private transient Map<String, RunningNodeProcess> startedProcesses = new HashMap<String, RunningNodeProcess>();
	/**
	 * Ports held by running processes; genFreePort skips them and stopping removes them.
	 */
	private transient Set<Integer> usedPorts = new HashSet<Integer>();
	/**
	 * Cursor for the next port to try; -1 means not yet set, and genFreePort resets it to the
	 * minimal port.
	 */
	private transient int nextFreePort = -1;
	
	private static class RunningNodeProcess {
		public final Process process;
		public final int port;
		
		public RunningNodeProcess(Process proc, int port) {
			process = proc;
			this.port = port;
		}
	}
	
	// ==============
	// Configuration
	// ==============
	
	public String lookupNodeExecutable() throws NamingException {
		return (String) lookupJndi("node/executable");
	}
	
	public String lookupWorkareaPath() throws NamingException {
		return (String) lookupJndi("node/workarea");
	}
	
	public int lookupMinimalPort() throws NamingException {
		// The JNDI entry must hold an Integer; it is cast and unboxed.
		return (Integer) lookupJndi("node/minPort");
	}
	
	public int lookupMaximalPort() throws NamingException {
		return (Integer) lookupJndi("node/maxPort");
	}
	
	private String lookupOwnApiUrl() throws NamingException {
		return (String) lookupJndi("node/integrationUrl");
	}
	
	private String extractOwnPort() throws NamingException {
		String ownUrl = lookupOwnApiUrl();
		String port = ownUrl.replaceFirst(".*://.*:", "");
		port = port.replaceAll("/.*", "");
		return port;		
	}
	
	private String extractOwnPath() throws NamingException {
		String ownUrl = lookupOwnApiUrl();
		ownUrl = ownUrl.replaceFirst(".*://.*:", "");
		ownUrl = ownUrl.replaceFirst("^[^/]*/","/");
		return ownUrl;		
	}
	
	private Object lookupJndi(String jndiName) throws NamingException {
		Context env = (Context)new InitialContext().lookup("java:comp/env");
		return env.lookup(jndiName);
	}	
	
	// ==================
	// NodeProcessManager
	// ==================
	
	@Override
	public synchronized int startNodeProcess(String adapterName, File data, int debugPort) throws IOException, NamingException {
		// The stored port is returned without checking the process is still alive; data and
		// debugPort are ignored then.
		if (startedProcesses.containsKey(adapterName))
			return startedProcesses.get(adapterName).port;

		File workingDir = new File(lookupWorkareaPath());
		// Extraction runs before a port is taken, so a zip without a .js entry consumes no port.
		String scriptFileName = extractJsFile(data, workingDir);
		int port = genFreePort();
		String ownPort = extractOwnPort();
		String ownPath = extractOwnPath();
		
		String[] cmd = buildCmd(lookupNodeExecutable(), scriptFileName, port, ownPort, ownPath, debugPort, adapterName);
		// The child inherits this process's environment and its output streams, so nothing fills
		// its pipes. It runs in the work area, so relative paths resolve there.
		Process proc = new ProcessBuilder(cmd).directory(workingDir).redirectOutput(Redirect.INHERIT).redirectError(Redirect.INHERIT).start();
	
		// The port is recorded as used only after the process has started.
		startedProcesses.put(adapterName, new RunningNodeProcess(proc, port));
		usedPorts.add(port);
		
		return port;
	}
	
	@Override
	public synchronized int startNodeProcess(String adapterName, byte[] data, int debugPort) throws IOException, NamingException {
		if (startedProcesses.containsKey(adapterName))
			return startedProcesses.get(adapterName).port;

		File workingDir = new File(lookupWorkareaPath());
		String scriptFileName = extractJsFile(data, workingDir);
		int port = genFreePort();
		String ownPort = extractOwnPort();
		String ownPath = extractOwnPath();

		String[] cmd = buildCmd(lookupNodeExecutable(), scriptFileName, port, ownPort, ownPath, debugPort, adapterName);
		Process proc = new ProcessBuilder(cmd).directory(workingDir).redirectOutput(Redirect.INHERIT).redirectError(Redirect.INHERIT).start();
	
		startedProcesses.put(adapterName, new RunningNodeProcess(proc, port));
		usedPorts.add(port);
		
		return port;
	}	
	
	private String[] buildCmd(String nodeExecutable, String scriptFileName, int port, String ownPort, String ownPath, int debugPort,  String adapterName) {
		// Example: debugPort 5858 gives node, --debug=5858, script, port, own port, own path,
		// adapter name; 0 or less omits the flag.
		if (debugPort > 0) {
			return new String[] { nodeExecutable, "--debug=" + debugPort, scriptFileName, Integer.toString(port), ownPort, ownPath, adapterName };
		} else {
			return new String[] { nodeExecutable, scriptFileName, Integer.toString(port), ownPort, ownPath, adapterName };
		}
	}

	@Override
	public synchronized void stopNodeProcess(String adapterName) {
		RunningNodeProcess runningProcess = startedProcesses.get(adapterName);
		if (runningProcess == null)
			return;
	
		// destroy() does not wait for exit; the port is freed at once.
		runningProcess.process.destroy();
	
		startedProcesses.remove(adapterName);
		usedPorts.remove(runningProcess.port);
	}

	private synchronized void stopAllProcesses() {
		for (RunningNodeProcess runningProcess: startedProcesses.values()) {
			runningProcess.process.destroy();
		}
		startedProcesses.clear();
		usedPorts.clear();
	}
	
	// ========
	// Internal
	// ========
	
	private String extractJsFile(File dataFile, File workingDir) throws ZipException, IOException {
		// The first entry ending in .js in the zip's enumeration order is used, and a file of that
		// name in the work area is replaced.
		ZipFile zip = new ZipFile(dataFile);
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while(entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			
			String name = entry.getName();
			if (!name.endsWith(".js"))
				continue;
			
			File adapterJsFile = resolveEntryFile(workingDir, name);
			if (adapterJsFile.exists()) {
				adapterJsFile.delete();
			}
			
			adapterJsFile.createNewFile();
			
			FileOutputStream out = null;
			InputStream in = null;
			try {
				out = new FileOutputStream(adapterJsFile);
				in = zip.getInputStream(entry);
				IOUtils.copy(in, out);
			} finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
			
			// The canonical path is returned so the command finds the script wherever it runs.
			return adapterJsFile.getCanonicalPath();
		}
		throw new RuntimeException("Javascript file not found in " + dataFile.getAbsolutePath());
	}
	
	private String extractJsFile(byte[] data, File workingDir) throws ZipException, IOException {
		ZipEntry entry = null;
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data));
		try {
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName();
				if (!name.endsWith(".js"))
					continue;
				
				File adapterJsFile = resolveEntryFile(workingDir, name);
				if (adapterJsFile.exists()) {
					adapterJsFile.delete();
				}
				
				adapterJsFile.createNewFile();
				
				FileOutputStream out = null;
				try {
				out = new FileOutputStream(adapterJsFile);
				// The copy reads only the current entry, since a ZipInputStream ends each read at
				// the entry's boundary.
				IOUtils.copy(zis, out);
				} finally {
					if (out != null)
						out.close();
				}
				
				return adapterJsFile.getCanonicalPath();
			}
		} finally {
			// Runs on every path, including the early return.
			zis.close();
		}
		
		throw new RuntimeException("Javascript file not found in the given byte array");
	}
	
	private static File resolveEntryFile(File workingDir, String name) throws IOException {
		// Example: base "/srv/work/" and entry "../x.js" resolve to "/srv/x.js", which fails the
		// check; the trailing separator keeps "/srv/workarea/x.js" from passing for base
		// "/srv/work".
		String basePath = new File(workingDir, ".").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		File entryFile = new File(workingDir, name);
		if (!entryFile.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Zip entry is outside of the work area: " + name);
		}
		return entryFile;
	}
	
	private synchronized int genFreePort() throws NamingException {
		int minimalPort = lookupMinimalPort();
		int maximalPort = lookupMaximalPort();

		// After max is handed out the post-increment leaves the cursor at max+1, so it wraps back
		// to min here.
		if (nextFreePort < 0 || nextFreePort > maximalPort) {
			nextFreePort = minimalPort;
		}

		// The range holds max-min+1 ports. Example: 9000 to 9002 is three ports, and three used
		// ports (3 > 2) throws.
		if (usedPorts.size() > maximalPort - minimalPort) {
			throw new IllegalStateException("No more free ports left for adapters in range " + minimalPort + " - " + maximalPort);
		}

		if (!usedPorts.contains(nextFreePort))
			return nextFreePort++;

		// Scans each port in the range once, wrapping from max to min. Example: range 9000-9002,
		// cursor 9001 and 9001, 9002 used, the scan tries 9002, then 9000, returns 9000 and leaves
		// the cursor at 9001.
		for (int i = 0; i <= maximalPort - minimalPort; i++) {
			nextFreePort++;
			if (nextFreePort > maximalPort) {
				nextFreePort = minimalPort;
			}
			if (!usedPorts.contains(nextFreePort)) {
				return nextFreePort++;
			}
		}

		throw new RuntimeException("Couldn't allocate free port for adapter in range " + minimalPort + " - " + maximalPort);
	}

	// ================
	// DisposableBean
	// ================

	@Override
	public void destroy() throws Exception {
		// Spring calls this when the bean is disposed, ending every child process.
		stopAllProcesses();
	}
}
