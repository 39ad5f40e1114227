/*
 * Holds the JDBC settings of an SQL adapter's database, which JAXB fills through field access.
 * driverClass and url are marked required, user and password are optional, and each getter returns
 * the text as read or null.
 */
package com.ralsalor.adapters.notp.sql.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A JDBC driver, the URL of the database and the user to connect as.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataSourceDefinition")
public class DataSourceDefinition {

	@XmlElement(name = "driverClass", required = true)
	private String driverClass;

	@XmlElement(name = "url", required = true)
	private String url;

	@XmlElement(name = "user")
	private String user;

	@XmlElement(name = "password")
	private String password;

	public String getDriverClass() {
		return driverClass;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
