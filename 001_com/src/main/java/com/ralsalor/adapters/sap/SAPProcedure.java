/*
 * Runs one SAP remote function for a script call and returns its exports as a script object.
 * invoke reads the function name and the import values from the first script argument and fills
 * the function's import list. It then executes the function on the client of the
 * SapConnectionWrapper passed in as the connection and walks the export list by its metadata.
 * handleStructure and handleTable turn structure and table exports into JSON, and nested
 * structures are handled by recursion. Field types that no switch handles are left out of the
 * result.
 */
package com.ralsalor.adapters.sap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sap.mw.jco.IMetaData;
import com.sap.mw.jco.JCO.Function;
import com.sap.mw.jco.JCO.Structure;
import com.sap.mw.jco.JCO.Table;
import com.ralsalor.adapters.nwgateway.JSONUtils;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.integration.model.ProcedureInvoker;
import com.ralsalor.server.integration.api.InvocationResult;

import java.util.Date;
import java.util.Map.Entry;
import java.util.Set;

import org.mozilla.javascript.Scriptable;

public class SAPProcedure extends ProcedureInvoker {

	private static final long serialVersionUID = 6125810347032438096L;

	@Override
	public InvocationResult invoke(Scriptable invocationDataScriptable, Object connection) {

		// The first argument holds the function name and its import parameters
		Scriptable sapRequest = (Scriptable)invocationDataScriptable.get(0,invocationDataScriptable);
		// The request must carry a FunctionName string and an Imports object. Both are read
		// directly from the converted JSON, with no fallback.
		JsonObject jsonRequest = JSONUtils.JSONObjectToGSONObject((JSONObject)JSObjectConverter.scriptableToJSON(sapRequest));
		String functionName = jsonRequest.get("FunctionName").getAsString();
		JsonObject imports = jsonRequest.getAsJsonObject("Imports");

		SapConnectionWrapper connectionWrapper = (SapConnectionWrapper)connection;
		SapConnectionManager connectionManager = connectionWrapper.getConnectionManager();

		// createFunction upper-cases the name and throws a RuntimeException when the repository
		// has no such function.
		Function function = connectionWrapper.getConnectionManager().createFunction(functionName);
		
		Set<Entry<String, JsonElement>> importsSet = imports.entrySet();
		
		for (Entry<String, JsonElement> importEntry : importsSet) {
			String name = importEntry.getKey();
			JsonElement value = importEntry.getValue();
			// Primitive values are set as strings under the import name. Null and array values are
			// neither primitive nor object, so they are skipped.
			if (value.isJsonPrimitive()) {
				function.getImportParameterList().setValue(value.getAsString(), name);
			} else if (value.isJsonObject()) {
				Structure inputStructure = function.getImportParameterList().getStructure(name);

				JsonObject structureObject = value.getAsJsonObject();
				Set<Entry<String, JsonElement>> structureSet = structureObject.entrySet();
				for (Entry<String, JsonElement> structureEntry : structureSet) {
					// Each structure field is read with getAsString, so field values must be JSON
					// primitives; a nested object here makes Gson throw.
					inputStructure.setValue(structureEntry.getValue().getAsString(), structureEntry.getKey());
				}
				
			}
		}

		// Exports are read only after this call, because execution is what fills the export list.
		connectionManager.executeFunction(function,connectionWrapper.getClient());
		
		JSONObject result = new JSONObject();
		
		IMetaData metaData = function.getExportParameterList().getMetaData();
		for (int i = 0; i < metaData.getFieldCount() ; i++) {
			// Example: a CHAR export named EV_NAME and a table export named ET_ROWS become the key
			// EV_NAME with its string and the key ET_ROWS with an array of row objects. An export
			// of any other type, such as a date, is dropped.
			switch (metaData.getType(i)) {
			case IMetaData.TYPE_STRING:
			case IMetaData.TYPE_CHAR:
				String name = function.getExportParameterList().getName(i);
				String value = function.getExportParameterList().getString(i);
				result.put(name, value);
				break;
			case IMetaData.TYPE_STRUCTURE:
				Structure structure = function.getExportParameterList().getStructure(i);
				JSONObject structureObject = handleStructure(structure);
				result.put(function.getExportParameterList().getName(i), structureObject);
				break;
			case IMetaData.TYPE_TABLE:
				Table table = function.getExportParameterList().getTable(i);
				JSONArray tableArray = handleTable(table);
				result.put(function.getExportParameterList().getName(i), tableArray);
				break;
			}
		}
		
		return new InvocationResult(JSObjectConverter.jsonToScriptable(result));
	}
	
	private JSONObject handleStructure(Structure structure) {
		JSONObject structureObject = new JSONObject();
		IMetaData metaData = structure.getMetaData();
		for (int i = 0; i < metaData.getFieldCount() ; i++) {
			switch (metaData.getType(i)) {
			case IMetaData.TYPE_STRING:
			case IMetaData.TYPE_CHAR:
				structureObject.put(metaData.getName(i), structure.getField(i).getString());
				break;
			// Date and time fields become Date.toString text, or an empty string when the field
			// holds no value.
			case IMetaData.TYPE_DATE:
				Date date = structure.getField(i).getDate();
				structureObject.put(metaData.getName(i), date != null ? date.toString() : "");
				break;
			case IMetaData.TYPE_TIME:
				Date time = structure.getField(i).getTime();
				structureObject.put(metaData.getName(i), time != null ? time.toString() : "");
				break;
			// Nested structures recurse, so the JSON keeps the same nesting as the SAP structure.
			case IMetaData.TYPE_STRUCTURE:
				Structure fieldStructure =  structure.getField(i).getStructure();
				JSONObject fieldObject = handleStructure(fieldStructure);
				structureObject.put(metaData.getName(i), fieldObject);
				break;
			}
		}
		return structureObject;
	}

	private JSONArray handleTable(Table table) {
		JSONArray tableArray = new JSONArray();
		// An empty table yields an empty array. Otherwise the cursor moves to the first row, and
		// the do-while reads rows until nextRow returns false.
		if (table.getNumRows() > 0) {
			table.firstRow();
			IMetaData rowMetaData = table.getMetaData();
			do {
				JSONObject rowObject = new JSONObject();
				for (int i = 0; i < rowMetaData.getFieldCount() ; i++) {
					// Only STRING and CHAR columns are copied, so a row object can hold fewer keys
					// than the table has columns.
					switch (rowMetaData.getType(i)) {
					case IMetaData.TYPE_STRING:
					case IMetaData.TYPE_CHAR:
						rowObject.put(rowMetaData.getName(i), table.getField(i).getString());
						break;
					}
				}
				tableArray.add(rowObject);
			} while (table.nextRow());
		}
		return tableArray;
	}
}
