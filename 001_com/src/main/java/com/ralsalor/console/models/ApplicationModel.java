/*
 * Builds the console's view of a Gadget by copying its name, main file and last update time. Each
 * GadgetApplication in the gadget's application map becomes one nested EnvironmentModel. Every
 * value is read once, in the constructor, and kept in final fields.
 */
package com.ralsalor.console.models;

import com.ralsalor.gadgets.bean.AuthenticityMode;
import com.ralsalor.gadgets.bean.Gadget;
import com.ralsalor.gadgets.bean.GadgetApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An application as the console lists it: its name, main file, last update and its environments,
 * each with the id by which the console sets its rules.
 */
public class ApplicationModel {

	private final String name;
	private final String mainFile;
	private final Date lastUpdateTime;
	/**
	 * Only the constructor fills this list, in the iteration order of the application map's
	 * values; an empty map gives an empty list.
	 */
	private final List<EnvironmentModel> environments = new ArrayList<EnvironmentModel>();

	public ApplicationModel(Gadget gadget) {
		name = gadget.getUniqueName();
		mainFile = gadget.getMainFile();
		lastUpdateTime = gadget.getLastUpdateTime();
		for (GadgetApplication app : gadget.getGadgetApplicationMap().values()) {
			environments.add(new EnvironmentModel(app));
		}
	}

	public String getName() {
		return name;
	}

	public String getMainFile() {
		return mainFile;
	}

	/**
	 * Returns the stored Date itself, so a caller that changes it changes this model's time.
	 */
	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public List<EnvironmentModel> getEnvironments() {
		return environments;
	}

	/**
	 * One environment and version of the application.
	 */
	public static class EnvironmentModel {

		private final Long id;
		private final String environment;
		private final String version;
		private final String serverVersion;
		private final boolean versionLocked;
		private final AuthenticityMode authenticityMode;
		private final boolean supportsAuthenticity;
		private final boolean supportsRemoteDisable;

		/**
		 * Package-private, so environment models are created only inside this package, as
		 * ApplicationModel's constructor does.
		 */
		EnvironmentModel(GadgetApplication app) {
			id = app.getId();
			environment = app.getEnvironment().getId();
			version = app.getVersion();
			serverVersion = app.getServerVersion();
			// Comparing with Boolean.TRUE turns a null or false lock flag into false, so a missing
			// flag reads as unlocked.
			versionLocked = Boolean.TRUE.equals(app.isVersionLocked());
			authenticityMode = app.getAuthenticityMode();
			supportsAuthenticity = app.isSupportsAuthenticity();
			supportsRemoteDisable = app.isSupportsRemoteDisable();
		}

		public Long getId() {
			return id;
		}

		public String getEnvironment() {
			return environment;
		}

		public String getVersion() {
			return version;
		}

		public String getServerVersion() {
			return serverVersion;
		}

		public boolean isVersionLocked() {
			return versionLocked;
		}

		public AuthenticityMode getAuthenticityMode() {
			return authenticityMode;
		}

		public boolean isSupportsAuthenticity() {
			return supportsAuthenticity;
		}

		public boolean isSupportsRemoteDisable() {
			return supportsRemoteDisable;
		}
	}
}
