/*
 * Checks a user name and password against a row that a configured query fetches from a JNDI data
 * source. It then builds an identity from that user name plus the display name read from the same
 * row. init must supply both option keys before login runs. createIdentity depends on the display
 * name that the last login stored on the instance.
 */
package com.ralsalor.core.auth.ext;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.server.auth.api.MissingConfigurationOptionException;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.auth.api.UserNamePasswordLoginModule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.lang3.exception.ExceptionUtils;

@DeviceSSO(supported=true)
public class RDBMSLoginModule extends UserNamePasswordLoginModule {

	private static final long serialVersionUID = -5296166804456761401L;
	public static final String DATASOURCE_NAME = "dsJndiName";
	public static final String PRINCIPAL_QUERY = "principalsQuery";

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(RDBMSLoginModule.class, RalsalorLogger.MessagesBundles.CORE);

	
	private String dataSourceName;
	private String principalQuery;
	private String displayName;

	@Override
	public void init(Map<String, String> options)
			throws MissingConfigurationOptionException {
		// The parent reads its options first; both keys here are then removed from the map, and a
		// missing one throws with that key's name.
		super.init(options);
		dataSourceName = options.remove(DATASOURCE_NAME);
		if (dataSourceName == null)
			throw new MissingConfigurationOptionException(DATASOURCE_NAME);
		principalQuery = options.remove(PRINCIPAL_QUERY);
		if (principalQuery == null)
			throw new MissingConfigurationOptionException(PRINCIPAL_QUERY);
	}

	@Override	
	public boolean login(Map<String,Object> authenticationData) {
		// Fills the inherited username and password fields that the query and the password check
		// below use.
		populateCache(authenticationData);
		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			InitialContext ctx = new InitialContext();
			DataSource ds = (DataSource) ctx.lookup(dataSourceName);
			conn = ds.getConnection();
			logger.debug("login", "Excuting query: " + principalQuery + ", with username: '" + username + "'" );
			// The query must take the user name as its only parameter and return the expected
			// password in column 2 and the display name in column 3; only the first row is read.
			ps = conn.prepareStatement(principalQuery);
			
			ps.setString(1, username);
			rs = ps.executeQuery();
			if (!rs.next()) {
				logger.debug("login", "Query returned no matches from db");
				return false;
			}
				
			String expectedPassword = rs.getString(2);
			logger.debug("login", "Got user password from DB");
			displayName = rs.getString(3);
			// Any lookup, SQL or validation error lands in the catch and is rethrown wrapped, so
			// login then fails by exception rather than by returning false.
			return validatePassword(password, expectedPassword);
			
		} catch (Exception ex) {
			logger.warn(ex, "login", Messages.logger.unhandledException, ex.getLocalizedMessage(),
					ExceptionUtils.getStackTrace(ex)); 			
			throw new RuntimeException(ex);
		} finally {
			// Each resource is closed in its own try, so a close that throws does not stop the
			// others from being closed.
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ignore) {
			}
			try {
				if (ps != null)
					ps.close();
			} catch (SQLException ignore) {
			}
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException ignore) {
			}
		}
	}

	@Override
	public void logout() {
	}

	@Override
	public void abort() {
	}

	@Override
	public UserIdentity createIdentity(String loginModule) {
		// The password is passed as null, so it is not carried into the identity.
		return createUserIdentity(loginModule, username, null, displayName, null, null);
	}
}
