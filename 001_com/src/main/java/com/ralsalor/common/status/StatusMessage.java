package com.ralsalor.common.status;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * The outcome of one runtime operation: a severity, a message, an optional detailed message (such
 * as a stack trace) and the time it was made. A plain bean, so that it maps to JMX open types.
 */
public class StatusMessage {

	/**
	 * Ordered from the worst to the best.
	 */
	public enum Severity {
		FATAL_ERROR, ERROR, WARNING, INFO
	}

	private Severity severity;
	private String message;
	private String detailedMessage;
	private long timestamp;

	public StatusMessage() {
		this.timestamp = System.currentTimeMillis();
	}

	public static StatusMessage createStatusMessage(Severity severity) {
		return createStatusMessage(severity, null, (String) null);
	}

	public static StatusMessage createStatusMessage(Severity severity, String message) {
		return createStatusMessage(severity, message, (String) null);
	}

	public static StatusMessage createStatusMessage(Severity severity, String message, Throwable t) {
		return createStatusMessage(severity, message, t == null ? null : throwable2String(t));
	}

	public static StatusMessage createStatusMessage(Severity severity, String message, String detailedMessage) {
		StatusMessage sm = new StatusMessage();
		sm.setSeverity(severity);
		sm.setMessage(message);
		sm.setDetailedMessage(detailedMessage);
		return sm;
	}

	public static StatusMessage createInfoMessage(String message) {
		return createStatusMessage(Severity.INFO, message);
	}

	public static StatusMessage createWarningMessage(String message) {
		return createStatusMessage(Severity.WARNING, message);
	}

	public static StatusMessage createErrorMessage(String message) {
		return createStatusMessage(Severity.ERROR, message);
	}

	public static StatusMessage createErrorMessage(String message, Throwable t) {
		return createStatusMessage(Severity.ERROR, message, t);
	}

	/**
	 * The stack trace of t as text.
	 */
	public static String throwable2String(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * The first message of the worst severity in the list; null entries are passed over, and a
	 * list with none but nulls gives null.
	 */
	public static StatusMessage getFirstWorst(List<StatusMessage> messages) {
		StatusMessage worst = null;
		for (StatusMessage sm : messages) {
			if (sm != null && (worst == null || sm.getSeverity().compareTo(worst.getSeverity()) < 0)) {
				worst = sm;
			}
		}
		return worst;
	}

	/**
	 * True for INFO and WARNING, false for ERROR and FATAL_ERROR.
	 */
	public boolean successful() {
		return severity == Severity.INFO || severity == Severity.WARNING;
	}

	public Severity getSeverity() {
		return severity;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDetailedMessage() {
		return detailedMessage;
	}

	public void setDetailedMessage(String detailedMessage) {
		this.detailedMessage = detailedMessage;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return severity + ": " + message + (detailedMessage == null ? "" : "\n" + detailedMessage);
	}
}
