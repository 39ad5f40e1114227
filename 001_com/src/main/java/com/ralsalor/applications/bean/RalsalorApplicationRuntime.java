/*
 * Keeps a deployed application's environments in a map keyed by environment id, wrapping each
 * incoming environment in a runtime object that validates itself on construction. The constructor
 * fills that map through setEnvironments, and getEnvironments and getEnvironmentRuntimes both read
 * from it. merge copies in environments that exist only in an older deployment, so a partial
 * upgrade keeps them. The realms string is split into a trimmed array once, at construction.
 */
package com.ralsalor.applications.bean;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.RalsalorApplication;
import com.ralsalor.common.type.RalsalorApplicationEnvironment;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link RalsalorApplicationRuntime} Represents a Ralsalor Application that is deployed to Ralsalor.
 */
public class RalsalorApplicationRuntime extends RalsalorApplication {

	/**
	 * Keyed by each environment's own id, so a later put with the same id replaces the earlier
	 * entry.
	 */
	private Map<ApplicationEnvironmentId, RalsalorApplicationEnvironmentRuntime> environmentsMap = new HashMap<ApplicationEnvironmentId, RalsalorApplicationEnvironmentRuntime>(); 
	
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(RalsalorApplicationRuntime.class, RalsalorLogger.MessagesBundles.CORE);
	
	private String[] userIdentityRealmsArray;
	
	/**
	 * 
	 * Create a app that is identical to the application given as a parameter
	 * 
	 * @param app
	 *            the application used to create this object
	 */
	public RalsalorApplicationRuntime(RalsalorApplication app) {
	
		super(app.getName(), app.getDisplayName(), app.getDescription(),
                app.getAuthorName(), app.getAuthorEmail(), app.getPlatformVersion(), app.getMainFile(), app.getLanguagePreferences(), 
                app.getUserIdentityRealms(), app.getTokenExpirationSeconds(), app.getTargetCategory(), app.getLicenseAppType(), null);
		
		// Each environment's runtime constructor throws a RuntimeException when its protected
		// resource is invalid, so one bad environment fails construction of the whole application.
		setEnvironments(app.getEnvironments());
		
		userIdentityRealmsArray = toArray(app.getUserIdentityRealms());
	}

	public RalsalorApplicationEnvironmentRuntime getApplicationEnvironment(ApplicationEnvironmentId id) {
		return environmentsMap.get(id);
	}
	
	public void updateApplicationEnvironment(RalsalorApplicationEnvironmentRuntime appEnv) {
		environmentsMap.put(appEnv.getId(), appEnv);
	}
	
	public RalsalorApplicationEnvironmentRuntime removeApplicationEnvironment(ApplicationEnvironmentId id) {
		return environmentsMap.remove(id);
	}
	
	public Collection<RalsalorApplicationEnvironmentRuntime> getEnvironmentRuntimes() {
		// Returns the map's live values view, so later puts or removes show through to callers.
		return environmentsMap.values(); 
	}
	
	@Override
	public RalsalorApplicationEnvironment[] getEnvironments() {
		return environmentsMap.values().toArray(new RalsalorApplicationEnvironment[environmentsMap.size()]);
	}
	
	@Override
	public void setEnvironments(RalsalorApplicationEnvironment[] envs) {
		for (RalsalorApplicationEnvironment environment: envs) {
			// If envs holds two environments with the same id, the last one wins.
			environmentsMap.put(environment.getId(), new RalsalorApplicationEnvironmentRuntime(environment));
		}
	}
	
	/**
	 * The method uses the old app provided to update current RalsalorApplicationRuntime instance
	 * 
	 * @param oldApp old application to merge with
	 */
	public void merge(RalsalorApplicationRuntime oldApp) {
		if (oldApp != null) {
			for (RalsalorApplicationEnvironmentRuntime environment: oldApp.getEnvironmentRuntimes()){
				// Only ids missing here are taken from the old application, so new environments
				// override old ones with the same id; the old runtime object is shared, not
				// copied.
				if (this.getApplicationEnvironment(environment.getId()) == null){
					logger.debug("merge", "merging environment '" + environment.getId() + "' from old application into new application");
					this.updateApplicationEnvironment(environment);
				}
			}
		}
	}
	
	public String[] getUserIdentityRealmsArray() {
		return userIdentityRealmsArray;
	}

	public static String[] toArray(String commaSeparatedList) {
		// Null or empty input yields an empty array, never null.
		if ((commaSeparatedList == null) || commaSeparatedList.isEmpty()) {
			return new String[0];
		}
		
		// Example: "a, b ,c" splits to "a", " b ", "c" and trims to a, b, c; inner empty pieces as
		// in "a,,b" remain empty strings, and split drops trailing empty pieces.
		String[] items = commaSeparatedList.split(",");
		
		for (int i = 0; i < items.length; i++) {
			items[i] = items[i].trim();
		}
		return items;
	}
}
