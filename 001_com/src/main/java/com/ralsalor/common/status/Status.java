package com.ralsalor.common.status;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The collected outcome of a parse or a deployment: a severity, a key, a message, an exception and
 * the statuses added to it. Adding a status raises this one to the worse of the two severities.
 */
public class Status {

	/**
	 * Ordered from the best to the worst.
	 */
	public enum Severity {
		SUCCESS, WARNING, ERROR
	}

	private Severity severity;
	private String key;
	private String message;
	private Throwable exception;
	private final List<Status> children = new ArrayList<Status>();

	public Status(Severity severity) {
		this.severity = severity;
	}

	public static Status createStatus(Severity severity) {
		return new Status(severity);
	}

	public static Status createStatus(Severity severity, String key, String message) {
		Status status = new Status(severity);
		status.key = key;
		status.message = message;
		return status;
	}

	public static Status createStatus(Severity severity, Throwable t) {
		Status status = createStatus(severity, null, t.getMessage() != null ? t.getMessage() : t.toString());
		status.exception = t;
		return status;
	}

	public static Status createStatus(Throwable t) {
		return createStatus(Severity.ERROR, t);
	}

	public void add(Status status) {
		if (status == this) {
			return; // a status that is handed back to its own holder is already there
		}
		children.add(status);
		if (status.getSeverity().compareTo(severity) > 0) {
			severity = status.getSeverity();
		}
	}

	public Severity getSeverity() {
		return severity;
	}

	public boolean isError() {
		return severity == Severity.ERROR;
	}

	/**
	 * True unless an error was recorded; warnings still count as success.
	 */
	public boolean isSuccess() {
		return !isError();
	}

	/**
	 * The messages of this status and of all that were added to it, joined by "; ".
	 */
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		appendMessages(sb);
		return sb.toString();
	}

	private void appendMessages(StringBuilder sb) {
		if (message != null && message.length() > 0) {
			sb.append(sb.length() > 0 ? "; " : "").append(message);
		}
		for (Status child : children) {
			child.appendMessages(sb);
		}
	}

	/**
	 * The exception of this status, else the first one among those added to it.
	 */
	public Throwable getException() {
		Throwable t = exception;
		for (int i = 0; t == null && i < children.size(); i++) {
			t = children.get(i).getException();
		}
		return t;
	}

	@SuppressWarnings("unchecked")
	private JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("severity", severity.name());
		json.put("key", key);
		json.put("message", message);
		JSONArray array = new JSONArray();
		for (Status child : children) {
			array.add(child.toJSONObject());
		}
		json.put("children", array);
		return json;
	}

	public String toJSON() {
		return toJSONObject().toString();
	}
}
