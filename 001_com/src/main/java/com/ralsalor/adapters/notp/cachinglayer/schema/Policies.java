/*
 * Wraps the list of policy strings of a cache group, one per policy element.
 */
package com.ralsalor.adapters.notp.cachinglayer.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The cache policies of a cache group.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Policies")
public class Policies {

	@XmlElement(name = "policy")
	private List<String> policy;

	/**
	 * The list is created on the first call, so callers get an empty, modifiable list rather than
	 * null when no policy element was read.
	 */
	public List<String> getPolicy() {
		if (policy == null) {
			policy = new ArrayList<String>();
		}
		return policy;
	}
}
