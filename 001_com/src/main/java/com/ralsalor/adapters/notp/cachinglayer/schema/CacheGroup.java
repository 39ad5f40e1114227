/*
 * Names a cache group, its optional timer and its list of policies; a business object points to
 * its group through the same cgName value.
 */
package com.ralsalor.adapters.notp.cachinglayer.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A cache group: its name, timer and cache policies.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CacheGroup")
public class CacheGroup {

	@XmlElement(name = "cgName", required = true)
	private String cgName;

	/**
	 * The timer is kept as text and is null when absent.
	 */
	@XmlElement(name = "timer")
	private String timer;

	@XmlElement(name = "policies", required = true)
	private Policies policies;

	public String getCgName() {
		return cgName;
	}

	public String getTimer() {
		return timer;
	}

	public Policies getPolicies() {
		return policies;
	}
}
