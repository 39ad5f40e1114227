/*
 * Checks that LicenseMetricLogger, given a directory, a size limit and a file count, writes the
 * metrics of a software identity as XML files and rolls them. The test logs 200 metrics into files
 * of at most 10 KiB, kept three at a time, then checks the file names, each file's size, and that
 * the current file ends with the last value logged.
 */
package com.ibm.license.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;

/** Licence metrics are written as .slmtag files in the configured directory, rolled by size and count. */
public class LicenseMetricLoggerTest {

	/** The started runtime's metering goes on with the configuration read from the class path. */
	@After
	public void restoreConfiguration() throws Exception {
		LicenseMetricLogger.setLoggerConfiguration(new LoggerConfiguration());
	}

	@Test
	public void writesRollingSlmTagFiles() throws Exception {
		File dir = new File("target/slm-test");
		// Removing the directory first keeps files of an earlier run out of the listing.
		FileUtils.deleteDirectory(dir);
		LicenseMetricLogger.setLoggerConfiguration(new LoggerConfiguration(dir.getPath(), 10 * 1024, 3));
		SoftwareIdentity identity = new SoftwareIdentity("TestPersistentId", "Test software", new InstanceDetails("", "/opt/server", "security"));
		LicenseMetricLogger logger = LicenseMetricLogger.getLogger(identity);
		Date start = new Date(0);
		// Values run from 0 to 199, so the last metric written carries 199.
		for (long i = 0; i < 200; i++) {
			logger.log(new Metric("CLIENT_DEVICE", "Active Devices", i, start, new Date()));
		}

		String[] names = dir.list();
		// dir.list returns names in no set order; once sorted, the unsuffixed current file comes
		// first, because '.' sorts before '_'.
		Arrays.sort(names);
		// The names join the lower-cased persistent id with the last InstanceDetails argument; the
		// rolled files get _1 and _2.
		assertEquals(Arrays.asList("testpersistentid-security.slmtag", "testpersistentid-security_1.slmtag", "testpersistentid-security_2.slmtag"),
				Arrays.asList(names));
		for (String name : names) {
			assertTrue(name, new File(dir, name).length() <= 10 * 1024);
		}
		Document current = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, names[0]));
		int metrics = current.getElementsByTagName("Metric").getLength();
		// This takes one Value per Metric, so the last Value element belongs to the newest metric,
		// which shows that the newest entries go to the unsuffixed file.
		assertEquals("199", current.getElementsByTagName("Value").item(metrics - 1).getTextContent());
		assertEquals("testpersistentid", current.getElementsByTagName("PersistentId").item(0).getTextContent());
	}
}
