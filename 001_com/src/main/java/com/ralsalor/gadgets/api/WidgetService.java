/*
 * Declares the operations on gadgets and on their applications, each being one environment and
 * version of a gadget. It covers lookups by name or by gadget, environment and version, and
 * deployment of a .wlapp file, which returns a list of applications. It also covers undeployment,
 * storage, and per-application settings for authenticity checks and version locking.
 */
package com.ralsalor.gadgets.api;

import com.ralsalor.common.status.Status;
import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.bean.Gadget;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.integration.notification.RegisteredApplication;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Deploys, looks up and removes the applications (gadgets) of the console and keeps the
 * resource folders on disk in step with the database.
 */
public interface WidgetService {

	Collection<Gadget> getAllGadgets();

	Gadget getGadget(String name);

	GadgetApplication getGadgetApplication(String gadgetName, String environmentId, String version);

	Map<Gadget, List<RegisteredApplication>> getGadgetApplicationsUsingPush();

	void deleteGadget(String gadgetName);

	void deleteGadgets();

	List<GadgetApplication> deployApplication(File wlappFile, Status status);

	void undeployApplication(GadgetApplication gadgetApplication);

	void storeGadgetApplication(GadgetApplication gadgetApplication);

	void setApplicationAuthenticityCheckRule(GadgetApplication app, String action);

	void setApplicationVersionLock(GadgetApplication app, boolean locked);

	/**
	 * The key is the name under which an application's stored deployable is found, the
	 * deployableKey of ApplicationSynchronizationData; the second form builds it from its parts.
	 */
	String getDeployableKey(GadgetApplication app);

	String getDeployableKey(String appId, Environment environment, String version);

	List<GadgetApplication> syncApplicationsFromDBTransaction();
}
