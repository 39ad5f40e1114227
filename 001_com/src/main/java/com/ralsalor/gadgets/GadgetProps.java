package com.ralsalor.gadgets;

import com.ibm.json.java.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties that an application's client receives when it starts (environment, latest
 * version, download link ...), by name.
 */
public class GadgetProps {

	private final Map<String, Object> props = new LinkedHashMap<String, Object>();

	public void put(String name, Object value) {
		props.put(name, value);
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		json.putAll(props);
		return json;
	}
}
