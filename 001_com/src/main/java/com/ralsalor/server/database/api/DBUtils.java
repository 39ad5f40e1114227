package com.ralsalor.server.database.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs SQL scripts and statements on a connection to a database of one type.
 */
public class DBUtils {

	private final DBType dbType;

	public DBUtils(DBType dbType) {
		this.dbType = dbType;
	}

	/**
	 * Runs each statement of the script, in order. Statements end with ";" at the end of a line;
	 * lines that start with "--" are comments.
	 */
	public void executeScript(Connection connection, InputStream script) throws IOException, SQLException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(script, "UTF-8"));
		try {
			StringBuilder statement = new StringBuilder();
			for (String line; (line = reader.readLine()) != null;) {
				String trimmed = line.trim();
				if (trimmed.length() == 0 || trimmed.startsWith("--")) {
					continue;
				}
				statement.append(trimmed);
				if (trimmed.endsWith(";")) {
					statement.setLength(statement.length() - 1);
					executeQuery(statement.toString(), connection);
					statement.setLength(0);
				} else {
					statement.append('\n');
				}
			}
			if (statement.toString().trim().length() > 0) {
				executeQuery(statement.toString(), connection);
			}
		} finally {
			reader.close();
		}
	}

	/** Runs one statement of this database's SQL. */
	public void executeQuery(String sql, Connection connection) throws SQLException {
		Statement statement = connection.createStatement();
		try {
			statement.execute(sql);
		} finally {
			statement.close();
		}
	}
}
