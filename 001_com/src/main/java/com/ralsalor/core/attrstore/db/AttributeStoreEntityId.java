/*
 * A three-part key of tenant, consumer and client whose equality and hash code both work on the
 * field values, null fields included, so equal keys find the same entry in hashed collections.
 */
package com.ralsalor.core.attrstore.db;

import java.io.Serializable;

/**
 * The key of an AttributeStoreEntity: its tenant, consumer and client.
 */
public class AttributeStoreEntityId implements Serializable {

	private static final long serialVersionUID = 1L;

	public String tenantId;
	public String consumerId;
	public String clientId;

	public AttributeStoreEntityId() {
	}

	public AttributeStoreEntityId(String tenantId, String consumerId, String clientId) {
		this.tenantId = tenantId;
		this.consumerId = consumerId;
		this.clientId = clientId;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AttributeStoreEntityId)) {
			return false;
		}
		AttributeStoreEntityId id = (AttributeStoreEntityId) other;
		// String.valueOf turns a null field into the text "null", so two keys with null in the
		// same field compare equal instead of throwing.
		return String.valueOf(tenantId).equals(String.valueOf(id.tenantId))
				&& String.valueOf(consumerId).equals(String.valueOf(id.consumerId))
				&& String.valueOf(clientId).equals(String.valueOf(id.clientId));
	}

	@Override
	public int hashCode() {
		// String concatenation also renders null as "null", so keys that are equal under equals
		// join to the same text and share a hash code.
		return (tenantId + "-" + consumerId + "-" + clientId).hashCode();
	}

	@Override
	public String toString() {
		return tenantId + "-" + consumerId + "-" + clientId;
	}
}
