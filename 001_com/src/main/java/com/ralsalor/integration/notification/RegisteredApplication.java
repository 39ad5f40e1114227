/*
 * Persists one application's registration with a push mediator as a JPA entity. The mediator is
 * stored as its MediatorType constant name and turned back into the enum on read, and the
 * mediator's data is stored as a serialized object column. The named queries look rows up by
 * application id, by mediator name, or by both.
 */
package com.ralsalor.integration.notification;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * An application registered with one push mediator, with the data that the mediator made for it
 * (a certificate path and password, a sender key, a gateway id...), stored serialized.
 */
@Entity
@Table(name = "NOTIFICATION_APPLICATION")
@NamedQueries({
	// The mediator parameter of these queries is the stored constant name, such as "Google", not a
	// MediatorType value.
	@NamedQuery(name = "RegisteredApplication.getAll", query = "SELECT a FROM RegisteredApplication a"),
	@NamedQuery(name = "RegisteredApplication.getByApplicationId", query = "SELECT a FROM RegisteredApplication a WHERE a.applicationId = ?1"),
	@NamedQuery(name = "RegisteredApplication.getByPlatformStr", query = "SELECT a FROM RegisteredApplication a WHERE a.mediator = ?1"),
	@NamedQuery(name = "RegisteredApplication.getByApplicationIdAndMediator",
		query = "SELECT a FROM RegisteredApplication a WHERE a.applicationId = ?1 AND a.mediator = ?2")})
public class RegisteredApplication {

	// Filled in by the persistence provider on save, so it is null before then.
	@Id
	@GeneratedValue
	private Long id;

	@Column(nullable = false)
	private String applicationId;

	/**
	 * The MediatorType's name.
	 */
	@Column(nullable = false)
	private String mediator;

	@Lob
	private Serializable data;

	private boolean enabled;

	public RegisteredApplication() {
	}

	/**
	 * The data must be Serializable, or null.
	 */
	public RegisteredApplication(String applicationId, MediatorType mediatorType, Object data, boolean enabled) {
		this.applicationId = applicationId;
		this.mediator = mediatorType.name();
		// A data object that is not Serializable fails here with a ClassCastException, while null
		// passes the cast.
		this.data = (Serializable) data;
		this.enabled = enabled;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public MediatorType getMediatorType() {
		// A stored name that matches no constant throws IllegalArgumentException.
		return MediatorType.valueOf(mediator);
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		// Follows the constructor's cast rule.
		this.data = (Serializable) data;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
