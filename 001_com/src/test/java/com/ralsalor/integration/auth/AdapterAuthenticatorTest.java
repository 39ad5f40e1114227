/*
 * Deploys the adapter AuthAdapter through AdapterDeployment.deploy("auth", 0) and an application
 * authapp under wl_defaultSecurityTestWeb. It then posts queries to the application through
 * invoke, which keeps the session cookie and the anti-XSRF instance id across calls in its fields.
 * The test walks the realm's flow: the anti-XSRF answer, then authRequired, a wrong password
 * refused, the right one accepted, and finally the protected data. The @After method undeploys the
 * environment, deletes the application and undeploys the adapter, in that order.
 */
package com.ralsalor.integration.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import com.ralsalor.adapters.AdapterDeployment;
import com.ralsalor.test.TestApplications;
import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.common.status.StatusMessage;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.test.WebAppServer;

/**
 * A procedure protected by AdapterAuthRealm (authenticationConfig.xml), queried through the gadget API of
 * a deployed application, answers the challenge of the realm's login procedure, AuthAdapter.onAuthRequired, until
 * the adapter's own procedure logs the user in with WL.Server.setUserIdentity; then it runs as that user.
 */
public class AdapterAuthenticatorTest {

	/**
	 * Null until the first answer sets a cookie; later cookies are appended to it.
	 */
	private String cookie;
	private String instanceId;

	/** A backend query of the application authapp in the session of this test, past the anti-XSRF realm of its security test. */
	private String invoke(String procedure, String parameters) throws Exception {
		HttpURLConnection connection = WebAppServer.open("/apps/services/api/authapp/android/query");
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("x-wl-app-version", "1.0");
		// Neither header is sent on the first call. instanceId is read from the first answer
		// before the second call, which is the first one to send the cookie.
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
			connection.setRequestProperty("WL-Instance-Id", instanceId);
		}
		// Form body with URL-encoded parameters: ["ann","secret"] becomes
		// %5B%22ann%22%2C%22secret%22%5D.
		connection.getOutputStream().write(("adapter=AuthAdapter&procedure=" + procedure + "&parameters=" + URLEncoder.encode(parameters, "UTF-8")).getBytes("UTF-8"));
		String body = WebAppServer.body(connection);
		// The name=value part of each Set-Cookie is appended with "; ", so cookies from later
		// answers join the earlier ones.
		List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
		for (int i = 0; setCookies != null && i < setCookies.size(); i++) {
			cookie = (cookie == null ? "" : cookie + "; ") + setCookies.get(i).split(";")[0];
		}
		return body;
	}

	@After
	public void undeploy() throws Exception {
		// Each step runs in its own transaction, the environment going before the application that
		// holds it.
		AdapterDeployment.inTransaction(new Callable<StatusMessage>() {
			public StatusMessage call() {
				return applications().undeployApplicationEnvironment(new ApplicationEnvironmentId("authapp", Environment.ANDROID, "1.0"));
			}
		});
		AdapterDeployment.inTransaction(new Callable<StatusMessage>() {
			public StatusMessage call() {
				return applications().deleteApplication("authapp");
			}
		});
		AdapterDeployment.undeploy("AuthAdapter");
	}

	private static ApplicationManagementService applications() {
		return (ApplicationManagementService) RssBrokerUtils.getBeanFactory().getBean(ApplicationManagementService.BEAN_ID);
	}

	@Test
	public void theLoginProcedureChallengesUntilTheAdapterLogsTheUserIn() throws Exception {
		AdapterDeployment.deploy("auth", 0);
		final RalsalorApplication application = TestApplications.androidApplication("authapp", "default");
		application.getEnvironments()[0].setSecurityTest("wl_defaultSecurityTestWeb");
		AdapterDeployment.inTransaction(new Callable<StatusMessage>() {
			public StatusMessage call() throws Exception {
				return applications().deployApplication(application);
			}
		});
		String antiXSRF = invoke("getSecretData", "[]");
		// (?s) lets the dots cross line breaks, so the whole body is replaced by the captured
		// instance id.
		instanceId = antiXSRF.replaceAll("(?s).*\"WL-Instance-Id\":\"([^\"]*)\".*", "$1");
		String challenge = invoke("getSecretData", "[]");
		assertTrue(challenge, challenge.contains("\"authRequired\":true"));
		// Before login the answer must not contain the secret value 42.
		assertTrue(challenge, !challenge.contains("42"));

		String refused = invoke("submitAuthentication", "[\"ann\",\"wrong\"]");
		// Wrong credentials keep authRequired true and add the login error.
		assertTrue(refused, refused.contains("\"authRequired\":true") && refused.contains("Invalid login credentials"));

		String accepted = invoke("submitAuthentication", "[\"ann\",\"secret\"]");
		assertTrue(accepted, accepted.contains("\"authRequired\":false"));

		String data = invoke("getSecretData", "[]");
		// The data must come back with the user that the adapter logged in.
		assertTrue(data, data.contains("\"secret\":\"42\""));
		assertTrue(data, data.contains("\"user\":\"ann\""));
	}
}
