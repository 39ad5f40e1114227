package com.ralsalor.common.xml;

/**
 * The runtime's name for the push service's reader factory over a string.
 */
public class StringReaderFactory extends com.ibm.pushworks.server.common.StringReaderFactory {

	public StringReaderFactory(String str) {
		super(str);
	}
}
