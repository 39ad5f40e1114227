/*
 * A JAX-RS resource of the test Java adapter. book calls each server API that the adapter can
 * reach (configuration, security, other adapters, push and analytics) and returns what they give
 * back as one JSON object. shelf returns an empty array, but only to a caller that holds an access
 * token of the default scope.
 */
package adapters.library;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.rest.api.AdaptersAPI;
import com.ralsalor.adapters.rest.api.WLServerAPI;
import com.ralsalor.adapters.rest.api.WLServerAPIProvider;
import com.ralsalor.core.auth.OAuthSecurity;

@Path("/books")
public class BooksResource {

	/** A book, with what the server's APIs answer inside the adapter. */
	@GET
	@Path("/{id}")
	@Produces("application/json")
	@OAuthSecurity(enabled = false)
	public String book(@PathParam("id") String id) throws Exception {
		WLServerAPI api = WLServerAPIProvider.getWLServerAPI();
		JSONObject book = new JSONObject();
		book.put("id", id);
		book.put("devMode", api.getConfigurationAPI().getMFPConfigurationProperty("mfp.dev.mode"));
		book.put("securityContext", String.valueOf(api.getSecurityAPI().getSecurityContext()));
		AdaptersAPI adapters = api.getAdaptersAPI();
		// Runs the JavaScript adapter JSGreeter's procedure hello with the single argument
		// "reader" and keeps only the greeting member of its JSON answer.
		book.put("greeting", adapters.getResponseAsJSON(adapters.executeAdapterRequest(adapters.createJavascriptAdapterRequest("JSGreeter", "hello", "reader"))).get("greeting"));
		// Only whether buildNotification returned an object is recorded, as "true" or "false".
		book.put("notification", String.valueOf(api.getPushAPI().buildNotification() != null));
		book.put("subscription", String.valueOf(api.getPushAPI().getUserSubscription("JavaLibrary.news", "reader")));
		// The activity is logged after every value has been collected, so a failure in an earlier
		// call skips it.
		api.getAnalyticsAPI().logActivity("book " + id);
		return book.serialize();
	}

	/** Only with an access token of the default scope. */
	@GET
	@Path("/shelf")
	@Produces("application/json")
	@OAuthSecurity(scope = "")
	public String shelf() {
		return "[]";
	}
}
