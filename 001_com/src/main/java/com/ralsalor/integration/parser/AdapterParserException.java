package com.ralsalor.integration.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A fault in an adapter descriptor. As it passes up through the parts of the descriptor, each
 * part adds where it is, and the message ends with that path, innermost first.
 */
public class AdapterParserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final List<String> location = new ArrayList<String>();

	public AdapterParserException(String message) {
		super(message);
	}

	public AdapterParserException(String message, Throwable cause) {
		super(message, cause);
	}

	public void addLocationElement(String element) {
		location.add(element);
	}

	@Override
	public String getMessage() {
		StringBuilder message = new StringBuilder(super.getMessage());
		for (int i = 0; i < location.size(); i++) {
			message.append(i == 0 ? " (in " : ", in ").append(location.get(i));
		}
		return location.isEmpty() ? message.toString() : message.append(")").toString();
	}
}
