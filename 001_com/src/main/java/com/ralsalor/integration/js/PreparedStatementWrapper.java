/*
 * Holds a prepared statement string, and can only be built while this thread's adapter runtime
 * state has the initializing flag set, which compileScript and createAdapterScope set but function
 * invocation does not.
 */
package com.ralsalor.integration.js;

import com.ralsalor.integration.model.Adapter;

public class PreparedStatementWrapper {

	private String preparedStatementString;

	public PreparedStatementWrapper(String preparedStatement) {
		Adapter adapter = JavaScriptManager.getCurrentAdapter();
		if (adapter != null && JavaScriptManager.isCurrentAdapterBeingInitialized()) {
			// Whitespace-only text is rejected too.
			if (preparedStatement != null && !preparedStatement.trim().isEmpty()) {
				this.preparedStatementString = preparedStatement;
			} else {
				throw new RuntimeException("Prepared statement not defined");
			}
		} else {
			throw new RuntimeException("PreparedStatementWrapper can not be created in this context.");
		}
	}

	public String getPreparedStatementString() {
		return preparedStatementString;
	}

	@Override
	public String toString() {
		return preparedStatementString;
	}

}
