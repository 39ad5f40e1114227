/*
 * Stand-in for the JSON4J library: the type shared by JSONObject and JSONArray.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.OutputStream;

public interface JSONArtifact {

	String serialize() throws IOException;

	String serialize(boolean verbose) throws IOException;

	void serialize(OutputStream out) throws IOException;
}
