package com.ralsalor.integration.notification;

import com.ralsalor.common.util.SymmetricEncryption;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * The persistent properties of one push mediator, one record per MediatorType. Values are stored
 * encrypted when a key is given, and in plain text when the key is null.
 */
@Entity
@Table(name = "NOTIFICATION_MEDIATOR")
@NamedQueries({
	@NamedQuery(name = "MediatorData.getAll", query = "SELECT m FROM MediatorData m"),
	@NamedQuery(name = "MediatorData.getByMediatorStr", query = "SELECT m FROM MediatorData m WHERE m.mediator = ?1")})
public class MediatorData {

	/**
	 * The MediatorType's name.
	 */
	@Id
	private String mediator;

	/**
	 * The properties in the text form of java.util.Properties.
	 */
	@Lob
	private String propertiesText;

	@Transient
	private Properties properties;

	public MediatorData() {
	}

	public MediatorData(MediatorType type) {
		this.mediator = type.name();
	}

	public MediatorType getType() {
		return MediatorType.valueOf(mediator);
	}

	/**
	 * Returns null when the property is not set.
	 */
	public synchronized String getProperty(String name, SecretKeySpec key) {
		String value = getProperties().getProperty(name);
		return value == null || key == null ? value : SymmetricEncryption.decrypt(value, key);
	}

	public synchronized void setProperty(String name, String value, SecretKeySpec key) {
		getProperties().setProperty(name, key == null ? value : SymmetricEncryption.encrypt(value, key));
		StringWriter writer = new StringWriter();
		try {
			properties.store(writer, null);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		propertiesText = writer.toString();
	}

	private Properties getProperties() {
		if (properties == null) {
			properties = new Properties();
			if (propertiesText != null) {
				try {
					properties.load(new StringReader(propertiesText));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return properties;
	}
}
