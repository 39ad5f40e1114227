package com.ralsalor.core.ilmt;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ralsalor.test.WebAppServer;

/**
 * Licence metering from the start: a minute after the web application starts, RalsalorILMTLogger writes
 * the runtime's metrics as an .slmtag file into the directory that license_metric_logger.properties
 * names (target/slm in the tests), with the servlet container's installation directory.
 */
public class LicenseMeteringStartTest {

	@Test
	public void theStartWritesTheMetricsAsSlmTagFiles() throws Exception {
		WebAppServer.start();
		File dir = new File("target/slm");
		FilenameFilter slmtags = new FilenameFilter() {
			public boolean accept(File parent, String name) {
				return name.endsWith("-security.slmtag");
			}
		};
		long deadline = System.currentTimeMillis() + 90000;
		File[] files;
		while ((files = dir.listFiles(slmtags)) == null || files.length == 0) {
			assertTrue("no .slmtag file in " + dir.getAbsolutePath(), System.currentTimeMillis() < deadline);
			Thread.sleep(1000);
		}
		String content = FileUtils.readFileToString(files[0], "UTF-8");
		assertTrue(content, content.contains("<Type>APPLICATION</Type>"));
		assertTrue(content, content.contains("<InstallPath>" + new File("target").getAbsolutePath() + "</InstallPath>"));
	}
}
