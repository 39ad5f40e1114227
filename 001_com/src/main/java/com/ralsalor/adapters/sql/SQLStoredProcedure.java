/*
 * Calls a stored procedure from a script call: the procedure name and positional arguments come
 * from the first script argument, a JDBC call string with one placeholder per argument is built
 * and prepared, arguments are bound in order, and the outcome is converted by the SQL base class.
 * Only input values are bound.
 */
package com.ralsalor.adapters.sql;

import com.ralsalor.adapters.AdapterUtil;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.server.integration.api.InvocationResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.mozilla.javascript.Scriptable;

public class SQLStoredProcedure extends SQL {
	private static RalsalorServerLogger logger = new RalsalorServerLogger(SQLStoredProcedure.class, RalsalorLogger.MessagesBundles.CORE);
	private static final String PROCEDURE = "procedure";
	
	/**
	 * Option keys recognised in the argument object; others are only reported.
	 */
	private static final List<String> ALLOWED_PARAMETERS;
	
	static {
		String[] elements = {PROCEDURE, PARAMS};
		ALLOWED_PARAMETERS = Collections.unmodifiableList(Arrays.asList(elements));
	}

	@Override
	public com.ralsalor.server.integration.api.InvocationResult invoke(Scriptable parameters, Object connection) {
		Scriptable param = (Scriptable)parameters.get(0, parameters);
		AdapterUtil.warnAboutIgnoredParameters(param, logger, ALLOWED_PARAMETERS);
		
		String procedureName = buildProcedureName(param);
		List<Object> procedureParams = buildSqlParams(param);
		
		Connection sqlConnection = (Connection) connection;
		CallableStatement proc = null;
		ResultSet rs = null;
		try {
			// Prepare procedure
			logger.debug("invoke", "Prepare procedure: " + procedureName);
			// The placeholder count follows the bound list size, so undefined values dropped by
			// buildSqlParams reduce it.
			int numParams = procedureParams.size();
			proc = sqlConnection.prepareCall(getProcedurePrepareName(procedureName, numParams));
			// Set procedure input params
			setProcedureParams(proc, procedureParams);
			logger.debug("invoke", "Execute the procedure");
			boolean hasResults = proc.execute();
			Scriptable out;
			if (hasResults) {
				rs = proc.getResultSet();
				out = createInvocationResultWithResults(rs);
				logger.debug("invoke", "payload received.");
			} else {
				int updateCount = proc.getUpdateCount();
				logger.debug("invoke", "No data sent back by stored procedure. " + updateCount + " rows were updated.");
				out = createInvocationResultWithoutResults(updateCount);
			}
			return new InvocationResult(out);
		}
		catch (Throwable ex) {
			logger.debug(ex, "invoke", "caught exception. re-throwing: " + ex.getMessage());
			throw new RuntimeException("Failed to retrieve data with procedure : " + procedureName, ex);
		}
		finally {
			// Closes statement and result set; the connection stays open.
			closeResources(proc, rs);
		}
	}
	
	private String buildProcedureName(Scriptable param) {
		return (String) JSUtils.getValue(param, PROCEDURE, true);
	}
	
	/**
	 * Builds JDBC escape syntax, e.g. name "getUsers" with 2 params gives "{ call getUsers(?,?)
	 * }", and 0 params gives "{ call getUsers() }".
	 */
	private String getProcedurePrepareName(String procedureName, int numParams) throws SQLException {
		StringBuilder sb = new StringBuilder();
		sb.append("{ call ").append(procedureName);
		sb.append("(");
		if (numParams > 0) {
			for (int n = 0; n < numParams; n++) {
				sb.append("?,");
			}
			// Removes the trailing comma left by the loop.
			sb.setLength(sb.length() - 1);
		}
		sb.append(")");
		sb.append(" }");
		return sb.toString();
	}
	
	private void setProcedureParams(CallableStatement proc, List<Object> procedureParams) throws SQLException {
		for (int i = 0; i < procedureParams.size(); i++) {
			Object paramValue = procedureParams.get(i);
			// Values bind by position starting at 1, matching the placeholders.
			proc.setObject(i+1, paramValue);
		}

	}	

}
