package com.ralsalor.gadgets.api;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.bean.AppVersionAccessData;
import com.ralsalor.gadgets.bean.Gadget;
import com.ralsalor.gadgets.bean.GadgetApplication;

/**
 * Stores the access rules (block or notify) that the console sets on an application version.
 */
public interface AppVersionAccessService {

	String BEAN_ID = "appVersionAccessService";

	/**
	 * @return the rule of the application's gadget, environment and version, or null
	 */
	AppVersionAccessData getAppVersionAccessData(GadgetApplication app);

	AppVersionAccessData getAppVersionAccessData(Gadget gadget, Environment environment, String version);

	void storeAppVersionAccessData(AppVersionAccessData data);

	void deleteAppVersionAccessData(AppVersionAccessData data);

	/**
	 * Deletes the rule of the given application, if it has one.
	 */
	void deleteAppVersionAccessDataFor(GadgetApplication app);
}
