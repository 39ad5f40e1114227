package com.ralsalor.core.auth.ext;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;

/**
 * The mobile device of a client: its id, model and operating system.
 */
public class Device implements Serializable {

	private static final long serialVersionUID = -3478286389373442271L;

	private final String id;
	private final String model;
	private final String os;

	public Device(String id, String model, String os) {
		this.id = id;
		this.model = model;
		this.os = os;
	}

	/**
	 * From the device JSON that the client sends: {"id", "model", "os"}. The id is required.
	 */
	public static Device getFrom(JSONObject json) {
		String id = (String) json.get("id");
		if (id == null)
			throw new IllegalArgumentException("The device data has no id: " + json);
		return new Device(id, (String) json.get("model"), (String) json.get("os"));
	}

	public String getId() {
		return id;
	}

	public String getModel() {
		return model;
	}

	public String getOs() {
		return os;
	}

	@Override
	public String toString() {
		return "Device [id=" + id + ", model=" + model + ", os=" + os + "]";
	}
}
