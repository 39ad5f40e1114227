package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

/**
 * The application of a client: its id and version.
 */
public class Application implements Serializable {

	private static final long serialVersionUID = 5946390817407553338L;

	private final String id;
	private final String version;

	public Application(String id, String version) {
		this.id = id;
		this.version = version;
	}

	/**
	 * From the application JSON that the client sends: {"id", "version"}.
	 */
	public static Application getFrom(JSONObject json) {
		return new Application((String) json.get("id"), (String) json.get("version"));
	}

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}
}
