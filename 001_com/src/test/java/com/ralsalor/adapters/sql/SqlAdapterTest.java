/*
 * Tests the SQL adapter Stock against an in-memory Derby database. deploy creates that database
 * with three items and a Java stored procedure before deploying the adapter. Two procedures read
 * the same rows, one by prepared statement and one by stored procedure, and both must return the
 * items with at least 3 in stock, in name order. A third test calls the backend test service
 * directly with a statement that no procedure declares. delete removes the adapter and drops the
 * database, so a later run can create it again.
 */
package com.ralsalor.adapters.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.DynamicProcedureType;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.integration.api.BackendTestService;
import com.ralsalor.test.TestAdapters;
import com.ralsalor.test.TestProject;

/**
 * The procedures of the test adapter Stock read an in-memory Derby database through
 * WL.Server.createSQLStatement / invokeSQLStatement and invokeSQLStoredProcedure, with parameters.
 */
public class SqlAdapterTest {

	@BeforeClass
	public static void deploy() throws Exception {
		// create=true builds the database in memory; it lives until it is dropped or the JVM ends.
		Connection connection = DriverManager.getConnection("jdbc:derby:memory:stock;create=true");
		Statement statement = connection.createStatement();
		statement.execute("create table items (name varchar(20), quantity int)");
		statement.execute("insert into items values ('tea', 5), ('cake', 1), ('bread', 3)");
		// Derby calls the public static itemsInStock of this class by its full name; dynamic
		// result sets 1 matches the one-element ResultSet array.
		statement.execute("create procedure items_in_stock(in minimum int) parameter style java reads sql data dynamic result sets 1"
				+ " language java external name '" + SqlAdapterTest.class.getName() + ".itemsInStock'");
		connection.close();
		StatusMessage deployed = TestAdapters.deploy("Stock");
		assertTrue(deployed.getMessage(), deployed.successful());
	}

	@AfterClass
	public static void delete() throws Exception {
		TestAdapters.delete("Stock");
		try {
			// drop=true frees the in-memory database, so the next create starts again from the
			// three seed rows.
			DriverManager.getConnection("jdbc:derby:memory:stock;drop=true");
		} catch (SQLException dropped) {
			// Derby answers a dropped database with this exception
		}
	}

	/** The stored procedure ITEMS_IN_STOCK of the test database. */
	public static void itemsInStock(int minimum, ResultSet[] items) throws SQLException {
		// Inside a Derby procedure, jdbc:default:connection is the caller's own connection. The
		// result set must stay open for the caller, so nothing is closed here.
		PreparedStatement statement = DriverManager.getConnection("jdbc:default:connection")
				.prepareStatement("select name, quantity from items where quantity >= ? order by name");
		statement.setInt(1, minimum);
		items[0] = statement.executeQuery();
	}

	/**
	 * With minimum 3, tea (5) and bread (3) qualify and cake (1) does not; sorted by name, bread
	 * comes first and tea second with quantity 5.
	 */
	private static void assertItems(String procedure) throws Exception {
		JSONObject result = TestAdapters.result(TestAdapters.invoke("Stock", procedure, "[3]"));
		assertEquals(String.valueOf(result), Boolean.TRUE, result.get("isSuccessful"));
		JSONArray rows = (JSONArray) result.get("resultSet");
		assertEquals(2, rows.size());
		assertEquals("bread", ((JSONObject) rows.get(0)).get("NAME"));
		// Compared as long through Number, whatever numeric type the JSON holds.
		assertEquals(5L, ((Number) ((JSONObject) rows.get(1)).get("QUANTITY")).longValue());
	}

	@Test
	public void readsRowsWithAPreparedStatement() throws Exception {
		assertItems("getItems");
	}

	@Test
	public void readsRowsWithAStoredProcedure() throws Exception {
		assertItems("getItemsByProcedure");
	}

	/** The backend test of /dev/invoke runs a statement that no procedure declares. */
	@Test
	public void theBackendTestRunsAStatement() throws Exception {
		TestProject.enter();
		// the unprotected context that AuthenticationFilter gives a request of /dev
		AuthenticationContext.setThreadContext(AuthenticationContext.createDummyContext());
		try {
			BackendTestService service = (BackendTestService) RssBrokerUtils.getBeanFactory().getBean("dataAccessService");
			JSONObject result = service.testBackendProcedure("Stock", DynamicProcedureType.SQL_STATEMENT,
					JSONArray.parse("[{\"preparedStatement\": \"select name from items where quantity < ?\", \"parameters\": [3]}]"), false, 30).toJSON();
			assertEquals("[{\"NAME\":\"cake\"}]", String.valueOf(result.get("resultSet")));
		} finally {
			AuthenticationContext.clearThreadContext();
			TestProject.leave();
		}
	}
}
