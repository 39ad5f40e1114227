/*
 * JPA entity for a gadget keyed by its application id. It holds its per-environment, per-version
 * applications both as an eagerly loaded list and as a lazily built GadgetApplicationMap. The
 * synchronized update and remove methods change the list and the map together, so the two match
 * only while changes go through them.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.DeploymentData;
import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.GadgetRuntimeException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * An application deployed through the console, with its applications for each environment and
 * version. Its unique name is the application id of its deployment data.
 */
@Entity
@Table(name = "GADGET")
@NamedQueries({ @NamedQuery(name = Gadget.QUERY_GET_ALL, query = "SELECT g FROM Gadget g") })
public class Gadget {

	public static final String QUERY_GET_ALL = "Gadget.getAll";

	@Id
	@Column(name = "UNIQUE_NAME")
	private String uniqueName;

	@Column(name = "MAIN_FILE")
	private String mainFile;

	@Column(name = "DISPLAYED_IN_GALLERY")
	private boolean displayedInGalleryIndication;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "LAST_UPDATE_TIME")
	private Date lastUpdateTime;

	// GadgetApplication.gadget owns the relation, so adding to this list alone writes nothing to
	// the database; eager fetch loads every application with the gadget.
	@OneToMany(mappedBy = "gadget", fetch = FetchType.EAGER)
	private List<GadgetApplication> applications = new ArrayList<GadgetApplication>();

	// Not stored; built from the list on first use by getGadgetApplicationMap.
	@Transient
	private GadgetApplicationMap applicationMap;

	public Gadget() {
	}

	public Gadget(DeploymentData deploymentData) {
		init(deploymentData);
	}

	/**
	 * Takes the name and main file from the deployment data.
	 */
	public void init(DeploymentData deploymentData) {
		uniqueName = deploymentData.getApplicationId();
		mainFile = deploymentData.getMainFile();
	}

	/**
	 * Takes over what a redeployment may change: the main file, the gallery indication and the
	 * update time.
	 */
	public void updateGadget(Gadget gadget) {
		mainFile = gadget.getMainFile();
		displayedInGalleryIndication = gadget.isDisplayedInGalleryIndication();
		// The unique name and the application list are left as they are.
		lastUpdateTime = gadget.getLastUpdateTime();
	}

	public boolean isValid() {
		// A null or empty name fails; any other string, even one of spaces, passes.
		return uniqueName != null && uniqueName.length() > 0;
	}

	public void validate() {
		if (!isValid()) {
			throw new GadgetRuntimeException("The application has no id.");
		}
	}

	public synchronized GadgetApplicationMap getGadgetApplicationMap() {
		// Built once, so later changes to the list that bypass the methods below do not reach the
		// map.
		if (applicationMap == null) {
			applicationMap = new GadgetApplicationMap();
			for (GadgetApplication app : applications) {
				applicationMap.put(app);
			}
		}
		return applicationMap;
	}

	/**
	 * Puts the application in place of the one of the same environment and version.
	 */
	public synchronized void updateGadgetApplication(GadgetApplication app) {
		// Calling getGadgetApplicationMap first makes sure applicationMap exists before its direct
		// use below; when no application has that environment and version, old is null and the
		// list removal finds no match.
		GadgetApplication old = getGadgetApplicationMap().get(app.getEnvironment(), app.getVersion());
		applications.remove(old);
		applications.add(app);
		applicationMap.put(app);
	}

	public synchronized void removeGadgetApplication(Environment environment, String version) {
		// Removes from the map first and then drops the same object from the list; a missing entry
		// gives null and leaves the list unchanged.
		applications.remove(getGadgetApplicationMap().remove(environment, version));
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getMainFile() {
		return mainFile;
	}

	public boolean isDisplayedInGalleryIndication() {
		return displayedInGalleryIndication;
	}

	public void setDisplayedInGalleryIndication(boolean displayedInGalleryIndication) {
		this.displayedInGalleryIndication = displayedInGalleryIndication;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	@Override
	public String toString() {
		return uniqueName;
	}
}
