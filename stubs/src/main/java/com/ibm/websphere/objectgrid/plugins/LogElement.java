/*
 * Stand-in for the data grid client (ObjectGrid): one change of a LogSequence: its key, its new value and
 * its type.
 */
package com.ibm.websphere.objectgrid.plugins;

public interface LogElement {

	/** The kind of a change, by its code. */
	final class Type {
		public static final Type INSERT = new Type(0);
		public static final Type UPDATE = new Type(1);
		public static final Type DELETE = new Type(2);
		public static final Type UPSERT = new Type(9);

		private final int code;

		private Type(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	Object getKey();

	Object getCurrentValue();

	Type getType();
}
