/*
 * Runs one SQL statement from a script call: the statement text and bind values are read from the
 * first script argument, the statement is prepared on the given connection, values are bound by
 * position and executed, and the outcome is turned into a result object by the SQL base class. The
 * statement text comes from a plain string in test-backend mode and from a
 * PreparedStatementWrapper otherwise.
 */
package com.ralsalor.adapters.sql;

import com.ralsalor.adapters.AdapterUtil;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.integration.js.PreparedStatementWrapper;
import com.ralsalor.server.integration.api.InvocationResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

public class SQLQuery extends SQL {
	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(SQLQuery.class, RalsalorLogger.MessagesBundles.CORE);
	/**
	 * Set only through the constructor; selects how buildExecuteQuery reads "preparedStatement".
	 */
	private boolean isTestBackendInvocation = false;
	
	/**
	 * Option keys recognised in the argument object; any other key is only reported by
	 * AdapterUtil, not used.
	 */
	private static final List<String> ALLOWED_PARAMETERS;
	
	static {
		String[] elements = {"preparedStatement", PARAMS};
		ALLOWED_PARAMETERS = Collections.unmodifiableList(Arrays.asList(elements));
	}
	
	public SQLQuery(){
		
	}
	
	public SQLQuery(boolean isTestBackendInvocation) {
		this.isTestBackendInvocation = isTestBackendInvocation; 
	}

	@Override
	public com.ralsalor.server.integration.api.InvocationResult invoke(Scriptable parameters, Object connection) {
		
		// Only the first script argument is read.
		Scriptable param = (Scriptable)parameters.get(0, parameters);
		AdapterUtil.warnAboutIgnoredParameters(param, logger, ALLOWED_PARAMETERS);
		
		String executeQuery = buildExecuteQuery(param);
		List<Object> queryParams = buildSqlParams(param);
		
		Connection sqlConnection = (Connection) connection;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Prepare query
			logger.debug("invoke", "Prepare statement: " + executeQuery);
			ps = sqlConnection.prepareStatement(executeQuery);
			// Add params for a prepare statement 
			setStatementParams(ps, queryParams);
			logger.debug("invoke", "Execute the query");
			// execute returns true when the first result is a result set, which becomes the
			// resultSet array; otherwise the update count is reported.
			boolean hasResults = ps.execute();
			Scriptable out;
			if (hasResults) {
				rs = ps.getResultSet();
				logger.debug("invoke", "payload received.");
				out = createInvocationResultWithResults(rs);
			} else {
				int updateCount = ps.getUpdateCount();
				logger.debug("invoke", "No data sent back by query. " + updateCount + " rows were updated.");
				out = createInvocationResultWithoutResults(updateCount);
			}
			return new InvocationResult(out);
		}
		catch (Throwable ex) {
			// Any failure, including from preparing or binding, is rethrown with the statement
			// text appended.
			throw new RuntimeException(ex.getMessage() + ".\nPerformed query:\n" + executeQuery, ex);
		}
		finally {
			// Statement and result set are closed here; the connection is left open.
			closeResources(ps, rs);
		}
	}
	
	private String buildExecuteQuery(Scriptable param){
		
		if(isTestBackendInvocation){
			return getQueryFromParametersValue(param);	
		}else{
			return getQueryFromPreparedStatementVariable(param); 
		}
		
	}
	private String  getQueryFromParametersValue(Scriptable param){

		// In test-backend mode "preparedStatement" holds the SQL text itself.
		return (String)JSUtils.getValue(param, "preparedStatement", true);
	}
	
	
	// Reads the query string from the PreparedStatementWrapper passed as "preparedStatement"
	private String  getQueryFromPreparedStatementVariable(Scriptable param){
		
		String preparedStatementString;

		try{
			NativeJavaObject preparedStatementObj = (NativeJavaObject)JSUtils.getValue(param, "preparedStatement", true);
			// A value that is not a wrapped PreparedStatementWrapper fails a cast, reported as an
			// improperly created statement.
			PreparedStatementWrapper preparedStatement = (PreparedStatementWrapper) preparedStatementObj.unwrap();
			preparedStatementString = preparedStatement.getPreparedStatementString();
		}catch(ClassCastException e){
			throw new RuntimeException("The preparedStatement was not created properly as a prepared statement.");
		}
		return preparedStatementString;
	}
	private void setStatementParams(PreparedStatement ps, List<Object> statementParams) throws SQLException{
		
		// Placeholders are 1-based, so list element 0 binds to the first '?'.
		for(int i=0; i < statementParams.size(); i++){
			ps.setObject(i+1, statementParams.get(i));		
		}
		
	}	
}
