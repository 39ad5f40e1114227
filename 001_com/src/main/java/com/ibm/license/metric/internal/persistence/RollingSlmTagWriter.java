/*
 * Appends each metric to the current file by cutting off the closing tag, writing the record and
 * writing the tag again, so the file is complete XML after every call. The size is checked before
 * the file is opened: a roll moves or deletes the current file, and the open then creates an empty
 * one that gets the header first. The public methods are all synchronized on the writer, so the
 * setters cannot change a setting in the middle of a write.
 */
package com.ibm.license.metric.internal.persistence;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.ibm.license.metric.InstanceDetails;
import com.ibm.license.metric.Metric;
import com.ibm.license.metric.MetricPersistenceException;
import com.ibm.license.metric.SoftwareIdentity;

/**
 * Writes the metrics of one software identity into XML files of the parent directory: BASE.slmtag
 * is the current file, and when a metric would make it larger than the maximum file size it
 * becomes BASE_1.slmtag, the older ones move up by one, and those past the maximum file number
 * are deleted. Each file is one SlmTag element: the software identity, then the metrics.
 */
public class RollingSlmTagWriter {

	private static final String EXTENSION = ".slmtag";
	private static final String ENCODING = "UTF-8";
	private static final String END = "</SlmTag>\n";

	private final SoftwareIdentity softwareIdentity;
	private File parentDir;
	private int maxFileSize;
	private int maxFileNumber;

	public RollingSlmTagWriter(SoftwareIdentity softwareIdentity, String parentDir, int maxFileSize, int maxFileNumber)
			throws MetricPersistenceException, UnsupportedEncodingException {
		if (softwareIdentity == null) {
			throw new MetricPersistenceException(new NullPointerException("A null value has been provided instead of SoftwareIdentity object."));
		}
		this.softwareIdentity = softwareIdentity;
		this.parentDir = new File(parentDir);
		this.maxFileSize = maxFileSize;
		this.maxFileNumber = maxFileNumber;
	}

	public synchronized void setParentDir(File parentDir) {
		this.parentDir = parentDir;
	}

	public synchronized void setMaxFileSize(int maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public synchronized void setMaxFileNumber(int maxFileNumber) {
		this.maxFileNumber = maxFileNumber;
	}

	/**
	 * Index 0 names the current file, BASE.slmtag; index 2 gives BASE_2.slmtag.
	 */
	private File file(int index) {
		return new File(parentDir, softwareIdentity.getSlmtagFileBaseName() + (index == 0 ? "" : "_" + index) + EXTENSION);
	}

	public synchronized void logMetric(Metric metric) throws MetricPersistenceException {
		try {
			parentDir.mkdirs();
			// Encoded first, so the size limit is checked in bytes rather than characters.
			byte[] record = metricElement(metric).getBytes(ENCODING);
			byte[] end = END.getBytes(ENCODING);
			File current = file(0);
			// Only an existing file is rolled, so a new file takes its first metric whatever its
			// size; with a maximum of 1000, a file of 900 bytes and a record of 150 bytes, 1050
			// passes the maximum and the file rolls.
			if (current.exists() && current.length() + record.length > maxFileSize) {
				roll();
			}
			RandomAccessFile out = new RandomAccessFile(current, "rw");
			try {
				// An empty file is new and gets the header; an existing one ends with END, which
				// is cut off so that the record goes where the closing tag was.
				if (out.length() == 0) {
					out.write(header().getBytes(ENCODING));
				} else {
					out.setLength(out.length() - end.length);
					out.seek(out.length());
				}
				out.write(record);
				out.write(end);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new MetricPersistenceException(e);
		}
	}

	/** Moves each file up by one; the one that would pass the maximum file number is deleted. */
	private void roll() throws IOException {
		// With a maximum file number of 3, BASE_2 is deleted, then BASE_1 becomes BASE_2 and BASE
		// becomes BASE_1; with a maximum of 1 the current file itself is deleted.
		File last = file(maxFileNumber - 1);
		if (last.exists() && !last.delete()) {
			throw new IOException("Cannot delete " + last);
		}
		// Going from the highest index down frees each target name before the rename into it.
		for (int index = maxFileNumber - 2; index >= 0; index--) {
			File from = file(index);
			if (from.exists() && !from.renameTo(file(index + 1))) {
				throw new IOException("Cannot rename " + from);
			}
		}
	}

	private String header() {
		InstanceDetails instance = softwareIdentity.getInstanceDetails();
		// The header leaves SlmTag open; logMetric writes the closing tag after the metrics.
		StringBuilder header = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SlmTag>\n<SoftwareIdentity>");
		element(header, "PersistentId", softwareIdentity.getPersistentId());
		element(header, "Name", softwareIdentity.getName());
		if (instance != null) {
			element(header, "InstanceName", instance.getName());
			element(header, "InstallPath", instance.getInstallPath());
			element(header, "InstanceId", instance.getInstanceId());
		}
		return header.append("</SoftwareIdentity>\n").toString();
	}

	private static String metricElement(Metric metric) {
		// logTime is the moment the record is built, in UTC.
		StringBuilder element = new StringBuilder("<Metric logTime=\"").append(format(new Date())).append("\">");
		element(element, "Type", metric.getType());
		element(element, "SubType", metric.getSubType());
		element(element, "Value", String.valueOf(metric.getValue()));
		element(element, "PeriodStart", format(metric.getPeriodStart()));
		element(element, "PeriodEnd", format(metric.getPeriodEnd()));
		return element.append("</Metric>\n").toString();
	}

	private static void element(StringBuilder xml, String name, String text) {
		xml.append('<').append(name).append('>');
		if (text != null) {
			// Ampersands are escaped first so the entities added next are not escaped again; null
			// text gives an empty element.
			xml.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		xml.append("</").append(name).append('>');
	}

	private static String format(Date date) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The time is written in UTC with a literal Z; a null date gives null, which element
		// writes as an empty element.
		return format.format(new Date(date.getTime()));
	}
}
