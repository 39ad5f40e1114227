package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.DeploymentData;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.core.auth.impl.SecurityEntry;
import com.ralsalor.core.auth.impl.SecurityTestArray;
import com.ralsalor.core.clustering.ClusterSynchronizationDAO;
import com.ralsalor.core.util.Services;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.resource.ApplicationMetaResource;

import java.io.IOException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * One environment and version of a gadget. Its unique name is its deployable key; its files lie
 * in the folder "<unique name>-<hash of the stored deployable>" under the resources root, and its
 * deployment data is read from that folder's meta/deployment.data when it was not handed in.
 */
@Entity
@Table(name = "GADGET_APPLICATION")
@NamedQueries({
	@NamedQuery(name = GadgetApplication.QUERY_GET_ALL, query = "SELECT a FROM GadgetApplication a"),
	@NamedQuery(name = GadgetApplication.QUERY_GET_BY_ENVIRONMENT,
		query = "SELECT a FROM GadgetApplication a WHERE a.gadget.uniqueName = ?1 AND a.environmentId = ?2"),
	@NamedQuery(name = GadgetApplication.QUERY_GET_BY_VERSION,
		query = "SELECT a FROM GadgetApplication a WHERE a.gadget.uniqueName = ?1 AND a.environmentId = ?2 AND a.version = ?3") })
public class GadgetApplication {

	public static final String QUERY_GET_ALL = "GadgetApplication.getAll";
	public static final String QUERY_GET_BY_ENVIRONMENT = "GadgetApplication.getByEnvironment";
	public static final String QUERY_GET_BY_VERSION = "GadgetApplication.getByVersion";

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne(optional = false)
	private Gadget gadget;

	@Column(name = "ENVIRONMENT", nullable = false)
	private String environmentId;

	@Column(name = "VERSION")
	private String version;

	@Column(name = "SERVER_VERSION")
	private String serverVersion;

	@Column(name = "VERSION_LOCKED")
	private Boolean versionLocked;

	@Enumerated(EnumType.STRING)
	@Column(name = "AUTHENTICITY_MODE")
	private AuthenticityMode authenticityMode;

	@Transient
	private DeploymentData deploymentData;

	@Transient
	private String invalidReason;

	public GadgetApplication() {
	}

	public GadgetApplication(Gadget gadget, Environment environment, String version, String serverVersion,
			DeploymentData deploymentData) {
		this.gadget = gadget;
		this.environmentId = environment.getId();
		this.version = version;
		this.serverVersion = serverVersion;
		this.deploymentData = deploymentData;
	}

	public Long getId() {
		return id;
	}

	public Gadget getGadget() {
		return gadget;
	}

	public Environment getEnvironment() {
		return Environment.get(environmentId);
	}

	public String getVersion() {
		return version;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	/**
	 * @return the hash of the deployable stored under the application's unique name, which names
	 *         its folder; null when none is stored
	 */
	public String getDeployableHash() {
		ApplicationSynchronizationData data = ClusterSynchronizationDAO.get().findApplicationSynchronizationData(getUniqueName());
		return data == null ? null : data.getDeployableHash();
	}

	/**
	 * @return the application's deployable key: its gadget, environment and, where the environment
	 *         supports multiple versions, its version
	 */
	public String getUniqueName() {
		Environment environment = getEnvironment();
		return GeneralUtil.getDeployableName(gadget.getUniqueName(), environment,
				environment.isSupportMultipleVersion() ? version : null, false);
	}

	public synchronized DeploymentData getDeploymentData() {
		if (deploymentData == null) {
			try {
				deploymentData = DeploymentData.get(new ApplicationMetaResource(this, null).getFile());
			} catch (IOException e) {
				throw new GadgetRuntimeException("Failed reading the deployment data of " + this + ": " + e.getMessage());
			}
		}
		return deploymentData;
	}

	public Boolean isVersionLocked() {
		return versionLocked;
	}

	public void setVersionLock(boolean locked) {
		versionLocked = locked;
	}

	public AuthenticityMode getAuthenticityMode() {
		return authenticityMode;
	}

	public void setAuthenticityMode(AuthenticityMode authenticityMode) {
		this.authenticityMode = authenticityMode;
	}

	public String getAndroidPushSenderKey() {
		return getDeploymentData().getAndroidPushSenderKey();
	}

	/**
	 * @return whether the application's security test checks its authenticity
	 */
	public boolean isSupportsAuthenticity() {
		return hasRealm("wl_authenticityRealm");
	}

	/**
	 * @return whether the application's security test checks for a remote disable
	 */
	public boolean isSupportsRemoteDisable() {
		return hasRealm("wl_remoteDisableRealm");
	}

	private boolean hasRealm(String realm) {
		SecurityTestArray securityTest = getSecurityTest();
		if (securityTest != null) {
			for (SecurityEntry entry : securityTest) {
				if (realm.equals(entry.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	private SecurityTestArray getSecurityTest() {
		String name = getDeploymentData().getSecurityTest();
		return name == null ? null : Services.getAuthService().getLoginConfigurationService().getSecurityTest(name);
	}

	/**
	 * Valid when its deployment data can be read and the security test it names is configured on
	 * the server; otherwise getInvalidReason tells why.
	 */
	public boolean isValid() {
		try {
			if (getDeploymentData().getSecurityTest() != null && getSecurityTest() == null) {
				invalidReason = "The security test '" + getDeploymentData().getSecurityTest()
						+ "' is not defined in the authentication configuration.";
				return false;
			}
		} catch (GadgetRuntimeException e) {
			invalidReason = e.getMessage();
			return false;
		}
		invalidReason = null;
		return true;
	}

	public String getInvalidReason() {
		return invalidReason;
	}

	@Override
	public String toString() {
		return getUniqueName();
	}
}
