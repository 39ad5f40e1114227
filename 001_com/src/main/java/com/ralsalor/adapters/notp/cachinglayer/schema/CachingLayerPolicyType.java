/*
 * Describes a caching layer backend as read from the descriptor: the service settings, the
 * business objects and the cache groups they refer to by name, and the classes that process the
 * policy and run its procedures and event handlers. The getters of the three class attributes fall
 * back to fixed class names, so a descriptor may omit them.
 */
package com.ralsalor.adapters.notp.cachinglayer.schema;

import com.ralsalor.adapters.notp.schema.BackendConnectionPolicy;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The backend of a caching layer adapter: the service that the caching layer creates for it (its back-end
 * connection, user, service name and URL), its business objects and cache groups.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CachingLayerPolicyType")
public class CachingLayerPolicyType extends BackendConnectionPolicy {

	@XmlElement(name = "username")
	private String username;

	@XmlElement(name = "password")
	private String password;

	@XmlElement(name = "serviceName", required = true)
	private String serviceName;

	@XmlElement(name = "serviceRootUrl", required = true)
	private String serviceRootUrl;

	@XmlElement(name = "backendConnection")
	private String backendConnection;

	@XmlElement(name = "businessObject")
	private List<BusinessObject> businessObject;

	@XmlElement(name = "cacheGroup")
	private List<CacheGroup> cacheGroup;

	@XmlAttribute(name = "processorClass")
	private String processorClass;

	@XmlAttribute(name = "procedureInvokerClass")
	private String procedureInvokerClass;

	@XmlAttribute(name = "eventHandlerInvokerClass")
	private String eventHandlerInvokerClass;

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServiceRootUrl() {
		return serviceRootUrl;
	}

	public String getBackendConnection() {
		return backendConnection;
	}

	/**
	 * The list is created on the first call and the same list is returned each time. It is never
	 * null, and changes to it change this policy.
	 */
	public List<BusinessObject> getBusinessObject() {
		if (businessObject == null) {
			businessObject = new ArrayList<BusinessObject>();
		}
		return businessObject;
	}

	public List<CacheGroup> getCacheGroup() {
		if (cacheGroup == null) {
			cacheGroup = new ArrayList<CacheGroup>();
		}
		return cacheGroup;
	}

	/**
	 * With no processorClass attribute the caching layer's own policy processor is named; a set
	 * value replaces it as written.
	 */
	public String getProcessorClass() {
		return processorClass == null ? "com.ralsalor.adapters.cachinglayer.CachingLayerPolicyProcessor" : processorClass;
	}

	public String getProcedureInvokerClass() {
		return procedureInvokerClass == null ? "com.ralsalor.adapters.cachinglayer.CachingLayer" : procedureInvokerClass;
	}

	/**
	 * Event handlers default to the JavaScript invoker, while procedures default to the caching
	 * layer class above.
	 */
	public String getEventHandlerInvokerClass() {
		return eventHandlerInvokerClass == null ? "com.ralsalor.integration.js.JavaScriptInternalProcedureInvoker" : eventHandlerInvokerClass;
	}
}
