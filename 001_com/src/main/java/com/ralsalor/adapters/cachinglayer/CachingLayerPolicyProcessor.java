/*
 * Turns a caching-layer backend policy into a JSON configuration and hands it to a new
 * CachingLayerConnectionManager. That manager's constructor sends the configuration over JMS as a
 * service-create request. The config holds connection and default-user settings. It also holds one
 * entry per business object, with its allowed operations as 1/0 flags, and one entry per cache
 * group, with its timer and policy names.
 */
package com.ralsalor.adapters.cachinglayer;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.notp.cachinglayer.schema.BusinessObject;
import com.ralsalor.adapters.notp.cachinglayer.schema.CacheGroup;
import com.ralsalor.adapters.notp.cachinglayer.schema.CachingLayerPolicyType;
import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;
import com.ralsalor.integration.model.ConnectionManager;
import com.ralsalor.integration.processors.ConnectionPolicyProcessor;

import java.io.IOException;
import java.util.List;

/**
 * Implementation of a ConnectionPolicyProcessor mapping the needed connectivity properties into the CachingLayerConnectionManager instances.
 */
public class CachingLayerPolicyProcessor implements ConnectionPolicyProcessor{

	/**
	 * The main logic of the class
	 * It maps the connection policy to configuration details used by the Connection Manager
	 */
	@Override
	public ConnectionManager getConnectionPolicy(BackendConnectionPolicy connectionPolicy) {
		// Any other policy subtype is rejected with a RuntimeException naming the expected and the
		// actual class.
		if (!(connectionPolicy instanceof CachingLayerPolicyType)){
			throw new RuntimeException(new StringBuilder().append("Invalid BackendConnectionPolicy. expected").append(CachingLayerPolicyType.class).append(" found ").append(connectionPolicy.getClass().getName()).toString());
		}
		CachingLayerPolicyType type = ((CachingLayerPolicyType)connectionPolicy);
		String user = type.getUsername();
		String password = type.getPassword();
		String serviceName = type.getServiceName();
		String serviceRootURL = type.getServiceRootUrl();
		String connection = type.getBackendConnection();
		List<CacheGroup> cacheGroups = type.getCacheGroup();
		
		JSONObject config = new JSONObject();
		config.put("Connection"	  , connection   );
		config.put("DefaultUser"  , user         );
		config.put("DefaultPassword" , password );
		config.put("ServiceName"  , serviceName  );
		config.put("Url"          , serviceRootURL  );
		
		
		JSONArray businessArray = new JSONArray();
		JSONArray cacheGroupArray = new JSONArray();

		for (BusinessObject bo : type.getBusinessObject()) {
			JSONObject temp = new JSONObject();
			temp.put("Name"             , bo.getName()		     );
			temp.put("CollectionName"   , bo.getCollectionName() );
			JSONObject methods = new JSONObject();
			// Each allowed-operation string becomes 1 or 0 through booleanAsInt. The update flag
			// is stored under the key change.
			methods.put("create"    , booleanAsInt(bo.getAllowedOperations().getCreate() ));
			methods.put("change"    , booleanAsInt(bo.getAllowedOperations().getUpdate() ));
			methods.put("delete"    , booleanAsInt(bo.getAllowedOperations().getDelete() ));
			methods.put("getSingle" , booleanAsInt(bo.getAllowedOperations().getGetSingle()));
			methods.put("getSet"    , booleanAsInt(bo.getAllowedOperations().getGetSet() ));
			temp.put("Methods"          , methods);
			// MethodNames is always an empty object; CacheGroup carries the business object's
			// cache group name.
			temp.put("MethodNames"      , new JSONObject());
			temp.put("CacheGroup"       , bo.getCgName());
			businessArray.add(temp);
		}
		
		for (int i=0; i<cacheGroups.size(); i++) {
			JSONObject cg = new JSONObject();
			CacheGroup group = cacheGroups.get(i);
			cg.put("Name"    , group.getCgName());
			cg.put("Timer"   , group.getTimer());
			JSONArray policies = new JSONArray();
			// Policy names are copied in order into a JSON array.
			for (String element : group.getPolicies().getPolicy()) {
				policies.add(element);
			}
			cg.put("Policies", policies);
			cacheGroupArray.add(cg);
		}
		
		config.put("BusinessObjects", businessArray);
		config.put("CacheGroups", cacheGroupArray);
		
		try {
			// print a copy without the password
			JSONObject printable = (JSONObject) config.clone();
			printable.remove("DefaultPassword");
			System.out.println( "" + printable.serialize());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Added after printing, so the printed output has no OPCODE. The manager's constructor
		// sends config at once, so every key must be set before the next line.
		config.put("OPCODE", "MSG_SRV_CREATE");
		
		return new CachingLayerConnectionManager(config);
	}
	
	
	/**
	 * Case-insensitive: "TRUE" gives 1, while "false" or "yes" gives 0. A null string throws
	 * NullPointerException.
	 */
	private int booleanAsInt(String s) {
		if (s.equalsIgnoreCase("true"))
			return 1;
		else
			return 0;
	}


}
