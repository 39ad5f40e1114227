package com.ralsalor.core.auth.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A login module: its class and options, how long its logins last, whether they are audited,
 * and the device login module that its single sign-on follows.
 */
@XmlType(propOrder = { "className", "parameter" })
public class LoginModuleType {

	@XmlAttribute(required = true)
	protected String name;
	@XmlAttribute
	protected String expirationInSeconds;
	@XmlAttribute
	protected String ssoDeviceLoginModule;
	@XmlAttribute
	protected Boolean audit;
	@XmlElement(required = true)
	protected String className;
	protected List<ParameterType> parameter = new ArrayList<ParameterType>();

	public String getName() {
		return name;
	}

	public String getExpirationInSeconds() {
		return expirationInSeconds;
	}

	public String getSsoDeviceLoginModule() {
		return ssoDeviceLoginModule;
	}

	public void setSsoDeviceLoginModule(String ssoDeviceLoginModule) {
		this.ssoDeviceLoginModule = ssoDeviceLoginModule;
	}

	/**
	 * False when the attribute is absent.
	 */
	public boolean isAudit() {
		return audit != null && audit;
	}

	public String getClassName() {
		return className;
	}

	public List<ParameterType> getParameter() {
		return parameter;
	}
}
