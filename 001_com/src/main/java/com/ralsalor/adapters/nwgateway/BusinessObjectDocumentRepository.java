/*
 * Keeps one shared, sorted, concurrent set of BusinessObjectDocument entries ordered by their
 * compareTo. It offers adding, removing and a lookup that also checks the name.
 */
package com.ralsalor.adapters.nwgateway;

import java.util.concurrent.ConcurrentSkipListSet;

/**
 * This class stores the collection of BusinessObjectDocument objects
 */
public class BusinessObjectDocumentRepository {

	private ConcurrentSkipListSet<BusinessObjectDocument> BusinessObjectDocuments = new ConcurrentSkipListSet<BusinessObjectDocument>();

	/**
	 * Static fields initialize in textual order, so initialized is already false when instance
	 * calls getInstance. That call then creates the instance and sets the flag.
	 */
	private static boolean initialized = false;
	private static BusinessObjectDocumentRepository instance = getInstance();

	public void addBusinessObjectDocument(BusinessObjectDocument bod) {
		BusinessObjectDocuments.add(bod);
	}

	public static BusinessObjectDocumentRepository getInstance() {
		if (!initialized) {
			instance = new BusinessObjectDocumentRepository();
			initialized = true;
		}
		return instance;
	}

	public BusinessObjectDocument addBusinessObjectDocument2(String name, NWGatewayConnectionManager service, String collectionName) {
		// An empty collection name falls back to the document name; a null one throws
		// NullPointerException.
		if(collectionName.isEmpty()){
			collectionName = name;
		}
		BusinessObjectDocument bod = new BusinessObjectDocument(name, service, collectionName);
		// The set treats equal keys as duplicates. If a document with the same collection and root
		// URL is already stored, this one is not added, yet it is still returned.
		addBusinessObjectDocument(bod);
		return bod;
	}

	public boolean removeBusinessObjectDocument(BusinessObjectDocument bod) {
		if (BusinessObjectDocuments.contains(bod)) {
			return BusinessObjectDocuments.remove(bod);
		}
		return false;
	}
	
	public BusinessObjectDocument findBOD(String name, NWGatewayConnectionManager service, String collectionName){
		BusinessObjectDocument bo = null;
		
		// ceiling returns the first stored document not before the probe in the set's order, which
		// may carry a different key. The name check then rejects any document whose name differs,
		// ignoring case. The probe's collection name is not defaulted to the name here.
		bo = BusinessObjectDocuments.ceiling(new BusinessObjectDocument(name, service, collectionName));
		if(bo != null && bo.getName().equalsIgnoreCase(name)){
			return bo;
		} else {
			return null;
		}
	}

}
