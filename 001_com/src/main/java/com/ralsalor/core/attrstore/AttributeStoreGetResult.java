package com.ralsalor.core.attrstore;

/**
 * Simple holder for the results from AttributeStore retrieval.
 */
public class AttributeStoreGetResult {
	/**
	 * The deserialized data from the back end store
	 */
	AttributeStore attributeStore;
	/**
	 * The native storage representation from the back end storage. Needed by the insert/update method to work properly. 
	 */
	Object nativeStorage;
	
	/**
	 * Construct with the deserialized and real storage representation of the AttributeStore
	 */
	AttributeStoreGetResult(AttributeStore attributeStore, Object realStorage){
		this.attributeStore = attributeStore;
		this.nativeStorage = realStorage;
	}

}
