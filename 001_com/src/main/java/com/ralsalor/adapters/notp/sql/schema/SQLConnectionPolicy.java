/*
 * Maps the SQL adapter's connection-policy element: either a nested DataSourceDefinition or a JNDI
 * name, plus the three class-name attributes. JAXB builds the nested object along with this one
 * through field access, and the getters return what was read.
 */
package com.ralsalor.adapters.notp.sql.schema;

import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The database of an SQL adapter: a data source in JNDI, or a JDBC driver and URL. Text values
 * may name configuration properties as ${name}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SQLConnectionPolicy")
public class SQLConnectionPolicy extends BackendConnectionPolicy {

	/**
	 * Both database elements are optional, so either getter can return null; this class does not
	 * choose between them or reject having both.
	 */
	@XmlElement(name = "dataSourceDefinition")
	private DataSourceDefinition dataSourceDefinition;

	@XmlElement(name = "dataSourceJNDIName")
	private String dataSourceJNDIName;

	@XmlAttribute(name = "processorClass")
	private String processorClass;

	@XmlAttribute(name = "procedureInvokerClass")
	private String procedureInvokerClass;

	@XmlAttribute(name = "eventHandlerInvokerClass")
	private String eventHandlerInvokerClass;

	public DataSourceDefinition getDataSourceDefinition() {
		return dataSourceDefinition;
	}

	public String getDataSourceJNDIName() {
		return dataSourceJNDIName;
	}

	public String getProcessorClass() {
		// A missing attribute selects the SQL processor, while an empty value is returned as the
		// empty string.
		return processorClass == null ? "com.ralsalor.adapters.sql.SQLConnectionPolicyProcessor" : processorClass;
	}

	public String getProcedureInvokerClass() {
		return procedureInvokerClass == null ? "com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker" : procedureInvokerClass;
	}

	public String getEventHandlerInvokerClass() {
		return eventHandlerInvokerClass == null ? "com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker" : eventHandlerInvokerClass;
	}
}
