/*
 * JPA entity for one row of PUSH_ENV: a named environment that belongs to exactly one application
 * and targets one platform. Named queries find environments by owning application name, by
 * environment name, or all of them. Configuration is kept in two lazily loaded large-object
 * columns, one text and one binary. Calling setApplication also caches the application's name in a
 * field that is never persisted.
 */
package com.ibm.pushworks.server.entities;

import com.ibm.pushworks.server.common.Platform;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * The unique pair lets the same environment name appear under different applications but only once
 * within one application.
 */
@Entity
@Table(name = "PUSH_ENV", uniqueConstraints = 
@UniqueConstraint(columnNames = { "ENV_NAME", "APPLICATION_ID" }))
@NamedQueries({
	// Binds the parameter to the application name only, so only environments of that
	// application match.
	@NamedQuery(name = PushEnvironment.QUERY_GET_ALL_ENVIRONMENTS_OF_APP,
			query = "SELECT e FROM PushEnvironment e WHERE e.application.name = :application_name"),
	@NamedQuery(name = PushEnvironment.QUERY_GET_BY_ENVIRONMENT_ID,
			query = "SELECT e FROM PushEnvironment e WHERE e.name = :name"),
	@NamedQuery(name = PushEnvironment.QUERY_GET_ALL_ENVIRONMENTS, query = "SELECT e FROM PushEnvironment e")
	})
public class PushEnvironment extends PushResource {

	public static final String QUERY_GET_ALL_ENVIRONMENTS_OF_APP = "PushEnvironment.getEnvironmentsOfApp";
	// Despite its name, this query matches on the environment name, which is unique only per
	// application, so it can return more than one row.
	public static final String QUERY_GET_BY_ENVIRONMENT_ID = "PushEnvironment.getById";
	public static final String  QUERY_GET_ALL_ENVIRONMENTS = "PushEnvironment.getAll";
	
	private static final long serialVersionUID = -5847644126207550648L;

	/**
	 * internal generated ID
	 */
	@Id
	@GeneratedValue
	@Column(name = "ID", nullable = false)
	private Long id;

	@Column(name = "ENV_NAME", nullable = false)
	private String name;

	// New instances start enabled unless setEnabled(false) is called.
	@Column(name = "ENABLED")
	private boolean enabled = true;

	// Eager fetch loads the application with every environment; PERSIST cascade also saves a new,
	// unsaved application when the environment is persisted.
	@ManyToOne(optional = false, cascade = { CascadeType.PERSIST, CascadeType.REFRESH }, fetch=FetchType.EAGER)
	@JoinColumn(name = "APPLICATION_ID", referencedColumnName = "ID", nullable = false)
	private PushApplication application;

	// Stored as the enum constant's name, at most 15 characters, so renaming a constant stops
	// existing rows from mapping.
	@Column(name = "PLATFORM", nullable = false, length = 15)
	@Enumerated(EnumType.STRING)
	private Platform platform;
	
	@Basic(fetch=FetchType.LAZY)
	@Lob
	@Column(name = "CONFIGSTR")
	private String configStr;
	
	@Basic(fetch=FetchType.LAZY)
	@Lob
	@Column(name = "CONFIGDATA", length=Integer.MAX_VALUE)
	private byte[] configData;
	
	// Because mapping uses field access, loading from the database does not call setApplication,
	// so this stays null on loaded entities.
	@Transient
	private String appName = null;		// name of the application last set on this environment

	private final String mfpEntityType = "PushEnvironment";
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setPlatform(Platform platform) {
		this.platform = platform;
	}

	public Platform getPlatform() {
		return this.platform;
	}
	
	public byte[] getConfigData() {
		
		return this.configData;
	}

	public void setConfigData(byte[] configData) {
		
		this.configData = configData;
	}
	
	
	public String getConfigStr() {
		return configStr;
	}

	public void setConfigStr(String configStr) {
		this.configStr = configStr;
	}
	
	public PushApplication getApplication()
	{
		return this.application;
	}

	public void setApplication(PushApplication application)
	{
		// A null application is stored first, then throws NullPointerException on the next line.
		this.application = application;
		this.appName = application.getName();
	}	
	
	@Override
	public Long getId() {
		return this.id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}
}
