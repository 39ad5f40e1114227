/*
 * Holds one entry's name, the NWGatewayConnectionManager it belongs to, its collection name, an
 * optional host and a set of permission flags. Its ordering, which the repository's sorted set
 * relies on, is built from the collection name plus the service's serviceRootUrl, ignoring case.
 * The name plays no part in that ordering.
 */
package com.ralsalor.adapters.nwgateway;

import org.apache.http.HttpHost;

/**
 * This class represents a business object document and stores properties as well as permissions to access or modify the document.
 * 
 */
public class BusinessObjectDocument implements Comparable<BusinessObjectDocument> {
	String		name;
	String		SID;

	String			collectionName;

	private	NWGatewayConnectionManager	service;
	private HttpHost	host;
	private boolean		createable;
	private boolean		updatable;
	private boolean		deleteable;
	private	boolean		subscribable;
	
	/**
	 * getSingle and getSet are separate flags that setAllowedOperations does not touch.
	 */
	private	boolean		getSingle;
	private	boolean		getSet;
	
	
	

	public String getCollectionName() {
		return collectionName;
	}

	public BusinessObjectDocument(String name, NWGatewayConnectionManager service, String collectionName) {
		super();
		this.name = name;
		this.service = service;
		this.collectionName = collectionName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	

	public HttpHost getHost() {
		return host;
	}

	public void setHost(HttpHost host) {
		this.host = host;
	}

	public boolean isCreateable() {
		return createable;
	}

	public void setCreateable(boolean createable) {
		this.createable = createable;
	}

	public boolean isUpdatable() {
		return updatable;
	}

	public void setUpdatable(boolean updatable) {
		this.updatable = updatable;
	}

	public boolean isDeleteable() {
		return deleteable;
	}

	public void setDeleteable(boolean deleteable) {
		this.deleteable = deleteable;
	}

	public boolean isSubscribable() {
		return subscribable;
	}

	public void setSubscribable(boolean subscribable) {
		this.subscribable = subscribable;
	}

	/**
	 * Expects at least four entries in the fixed order create, update, delete, subscribe; for
	 * example, {true,false,true,false} allows create and delete only. A shorter array throws
	 * ArrayIndexOutOfBoundsException after the flags before the missing entry have been set.
	 */
	public void setAllowedOperations(boolean[] allowedOperations) {
		this.setCreateable(allowedOperations[0]);
		this.setUpdatable(allowedOperations[1]);
		this.setDeleteable(allowedOperations[2]);
		this.setSubscribable(allowedOperations[3]);
	}

	public NWGatewayConnectionManager getService() {
		return service;
	}

	public void setService(NWGatewayConnectionManager service) {
		this.service = service;
	}

	/**
	 * Compares the other document's key against this one's, which reverses the usual order. With
	 * this key "A"+root and the other "B"+root, the result is positive, so B sorts before A. Two
	 * documents with the same collection and root URL compare as equal even if their names differ.
	 * A null service on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(BusinessObjectDocument other) {
		String tmp = other.getCollectionName() + other.getService().serviceRootUrl;
		return tmp.compareToIgnoreCase(getCollectionName() + this.service.serviceRootUrl);
	}

	public boolean isGetSet() {
		return getSet;
	}

	public void setGetSet(boolean getSet) {
		this.getSet = getSet;
	}

	public boolean isGetSingle() {
		return getSingle;
	}

	public void setGetSingle(boolean getSingle) {
		this.getSingle = getSingle;
	}
}
