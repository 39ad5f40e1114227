package com.ralsalor.adapters.notp.schema;

/**
 * How a procedure's backend answer is transformed into its result.
 */
public enum TransformationOptions {
	DEFAULT
}
