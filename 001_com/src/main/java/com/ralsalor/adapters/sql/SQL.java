/*
 * Base for SQL adapter procedures that turns a JavaScript parameter object into JDBC bind values
 * and turns a statement's outcome back into JavaScript objects. Subclasses call buildSqlParams
 * before binding, then one of the two createInvocationResult methods depending on whether
 * execution returned a result set, and closeResources in their finally block.
 */
package com.ralsalor.adapters.sql;

import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.integration.model.ProcedureInvoker;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public abstract class SQL extends ProcedureInvoker {
	
	/**
	 * Key of the JavaScript array whose elements become the positional bind values.
	 */
	protected static final String PARAMS = "parameters";
	
	/**
	 * Closes the result set before its statement; either may be null when preparation failed
	 * early. A failure on close is rethrown unchecked.
	 */
	protected void closeResources(PreparedStatement ps, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {			
				ps.close();
			}
		}
		catch (SQLException e) {
			throw new RuntimeException("Failed to release a connection to the database", e);
		} 
	}
	
	/**
	 * Returns bind values in the array's own id order; a missing "parameters" entry yields an
	 * empty list.
	 */
	protected List<Object> buildSqlParams(Scriptable param) {
		
		List<Object> res = new ArrayList<Object>();
		Scriptable parameters = (Scriptable) JSUtils.getValue(param, PARAMS,
				false);
		if (parameters != null) {
			Object[] names = parameters.getIds();
			for (int i = 0; i < names.length; i++) {
				// Ids are cast to Integer, so the value must be an array-like object with numeric
				// indexes.
				int name = (Integer) names[i];
				Object value = parameters.get(name, parameters);
				// Java objects wrapped for script use are bound as the underlying Java object.
				if (value instanceof Wrapper) {
					value = ((Wrapper) value).unwrap();

				} else if (value instanceof ScriptableObject) {
					String valueClassName = ((ScriptableObject) value)
							.getClassName();
					// Other script objects are reduced to their primitive value; for a Date that
					// value is read as a Double of epoch milliseconds and bound as a Timestamp.
					value = ScriptableObject
							.getDefaultValue((ScriptableObject) value,
									ScriptRuntime.ScriptableClass);
					if (valueClassName.equals("Date")) {
						value = new Timestamp(((Double) value).longValue());
					}
				}
				else if (value instanceof Undefined) {
                    continue;				    
				}
				res.add(value);
			}
		}
		return res;
	}

	/**
	 * Builds {resultSet: [row, ...]} where each row maps column label to value, e.g. {resultSet:
	 * [{ID: 1, NAME: "a"}]}; an empty result gives an empty array.
	 */
	protected Scriptable createInvocationResultWithResults(ResultSet resultSet) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		int numOfColumns = metaData.getColumnCount();
		// Labels are read once up front; JDBC columns are 1-based, hence i+1. Two columns with the
		// same label leave only the later value in the row.
		String[] columnLabels = new String[numOfColumns];
		for (int i = 0; i < numOfColumns; i++) {
			columnLabels[i] = metaData.getColumnLabel(i+1);
		}

		Scriptable out = createScriptable();
		
		NativeArray resultSetArray = new NativeArray(0);
		out.put("resultSet", out, resultSetArray);
		int index = 0; 
		while (resultSet.next()) {
			Scriptable row = new ScriptableObject() {
				public String getClassName() { return "sql result row"; };
			};
			for (int i = 0; i < columnLabels.length; i++) {
				Object value = resultSet.getObject(i+1);
				// Time values become their string form; every other Date subtype, including
				// Timestamp, is formatted by JSObjectConverter.
				if (value instanceof java.util.Date) {
				    if (value instanceof java.sql.Time) {
        				// Time values are passed on in their string form
        				value = value.toString();
				    } else {				    
				        value = JSObjectConverter.getFormattedDate((java.util.Date)value);
				    }
				}
				row.put(columnLabels[i], row, value);				
			}
			resultSetArray.put(index++, resultSetArray, row);
		}
		return out;
	}
	
	/**
	 * Gives {updateStatementResult: {updateCount: n}}, where n is the JDBC update count.
	 */
	protected Scriptable createInvocationResultWithoutResults(int updateCount) {
		Scriptable out = createScriptable();
		Scriptable updateStatementResult = createScriptable();
		updateStatementResult.put("updateCount", updateStatementResult, updateCount);
		out.put("updateStatementResult", out, updateStatementResult);
		return out;
	}
	
	private Scriptable createScriptable() {
		Scriptable out = new ScriptableObject() {
            public String getClassName() { return "sql"; };
        };
        return out;
	}

}
