package com.ralsalor.authorization.endpoint.authorization;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.impl.LoginConfigurationService;
import com.ralsalor.core.auth.impl.SecurityEntry;
import com.ralsalor.core.auth.impl.SecurityTestArray;
import com.ralsalor.core.util.RssBrokerUtils;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Utility class for creating dynamic "Protected Resource" based on a parsed scope.
 *
 */
public class DynamicResourceGenerator {
	
	protected LoginConfigurationService loginConfigurationService;

	public DynamicResourceGenerator() {
		// Obtain runtime's authentication service/configuration
		loginConfigurationService = RssBrokerUtils.getAuthenticationService().getLoginConfigurationService();
	}

	/**
	 * Generates a "Protected Resource" for the specified scope list.
	 * 
	 * @param scope The scope (set of realms) to include in the new, dynamic 'Protected Resource'
	 * @return The new, dynamic 'Protected Resource' object.
	 */
	public ProtectedResource generateDynamicResource(Scope scope, RalsalorApplicationEnvironmentRuntime worklightappEnvironmentRuntime) {
		ProtectedResource.Type environmentType = RalsalorApplicationEnvironmentRuntime.findEnvironmentType(worklightappEnvironmentRuntime.getEnvironment());
		String securityTestName = worklightappEnvironmentRuntime.getSecurityTest();
		// Get the application's array
		SecurityTestArray securityTestArray = ProtectedResource.getSecurityTest(securityTestName, loginConfigurationService, environmentType);
		
		// Merge the two realm arrays into a new one
		SecurityTestArray mergeArray = createMergedSecurityTestArray(securityTestArray ,  
				scope.getLoginRealms());
	
		// Return the new protected resource
		return ProtectedResource.createDynamicProtectedResource("wl_dynamic_oauth_resource", mergeArray);
	}
	
	/**
	 * Entries from the app's security test keep their own steps. Scope realms not already in it
	 * are added at the highest step found.
	 */
	private static SecurityTestArray createMergedSecurityTestArray(SecurityTestArray securityTestArray, HashSet<String> additionalRealms) {
		
		SecurityTestArray mergedArray = new SecurityTestArray("merged_test_array");
		// Copy the original authorization entries first
		Iterator<SecurityEntry> iterator = securityTestArray.iterator();
		
		// Starts at 1, so added realms get at least step 1. For example, app steps 1, 2 and 3
		// place added realms at step 3.
		int maxStep = 1;
		while(iterator.hasNext()) {
			SecurityEntry realm = iterator.next();
			int step = realm.getStep();
			if(maxStep < step) {
				maxStep = step;
			}
			mergedArray.add(realm);
			
			// In case the additionalRealms contains one of the realms in the app's array,
			// remove it from the additionalRealms list.
			additionalRealms.remove(realm.getName());
		}
		
		// Now add the remaining realms from the oauth test at the highest step found
		for(String realmName : additionalRealms) {
			SecurityEntry securityEntry = new SecurityEntry(realmName, maxStep);
			mergedArray.add(securityEntry);
		}
		
		// The merged array is frozen before it is wrapped in the dynamic resource.
		mergedArray.setUnmodifiable();
		return mergedArray;
	}

	
}
