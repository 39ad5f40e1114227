/*
 * A JPA entity for one row of the ATTRIBUTE_STORE table, keyed by tenant, consumer and client
 * together, that holds a serialized attribute store and its expiration time. The payload can
 * arrive as raw bytes, as a Base64 string or inside a JSON document, and
 * getSerializedAttributeStore returns bytes in every case. Transient fields carry a document id,
 * revision, platform version and entity type, which the relational mapping ignores. Named queries
 * look up or delete one key, or purge expired rows.
 */
package com.ralsalor.core.attrstore.db;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.constants.WlPlatformVersion;
import com.ralsalor.core.attrstore.AttributeStoreUtils;
import com.ralsalor.database.CloudantExclude;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.codec.binary.Base64;

@Entity
@Table(name="ATTRIBUTE_STORE")
@IdClass(AttributeStoreEntityId.class)
@NamedQueries({
    // Each named query uses positional parameters, so callers must bind tenant as ?1, consumer as
    // ?2 and client as ?3.
    @NamedQuery(name=AttributeStoreEntity.QUERY_GET_BY_TENANT_CONSUMER_CLIENT, 
                query="SELECT a FROM AttributeStoreEntity a WHERE a.tenantId = ?1 AND a.consumerId = ?2 AND a.clientId = ?3"),
    @NamedQuery(name=AttributeStoreEntity.QUERY_DELETE_WHERE_STALE, 
                query="DELETE FROM AttributeStoreEntity a WHERE a.expirationTime < ?1"),
    @NamedQuery(name=AttributeStoreEntity.QUERY_DELETE_BY_TENANT_CONSUMER_CLIENT,
                query="DELETE FROM AttributeStoreEntity a WHERE a.tenantId = ?1 AND a.consumerId = ?2 AND a.clientId = ?3"),
})
public class AttributeStoreEntity {
	
	  // Each constant's toString gives the Java field name, so CONSUMER_ID yields "consumerId".
	  public enum IndexFields {

	 		  	CONSUMER_ID ("consumerId"),
				TENANT_ID("tenantId"),
				EXPIRATION_TIME("expirationTime");

	    	private String str;

	        IndexFields(String str) {
	            this.str = str;
	        }

	        public String toString() {
	            return str;
	        }
	    }
	  
	  // Builds a new list on each call, in declaration order: consumerId, tenantId,
	  // expirationTime.
	  public static List<String> getIndexFields(){
		  List<String> indexFields = new ArrayList<String>();
		  for(IndexFields field: IndexFields.values()){
			  indexFields.add(field.toString());
		  }
		  return indexFields;
	  }
	
	public static final String QUERY_GET_BY_TENANT_CONSUMER_CLIENT = "AttributeStoreEntity.getByTenantConsumerClient";
	public static final String QUERY_DELETE_WHERE_STALE = "AttributeStoreEntity.deleteWhereExpired";
	public static final String QUERY_DELETE_BY_TENANT_CONSUMER_CLIENT = "AttributeStoreEntity.deleteByTenantConsumerClient";

	public AttributeStoreEntity() {
	}
	
	// Leaves _id and the Base64 form null.
	public AttributeStoreEntity(String tenantId, String consumerId, String clientId, byte[] attributeStore, long expirationTime) {
		setClientId(clientId);
		setConsumerId(consumerId);
		setTenantId(tenantId);
		setSerializedAttributeStore(attributeStore);
		setExpiration(expirationTime);
	}
	
	// Keeps the Base64 text undecoded, so attributeStore stays null and each read decodes it
	// again; _id is derived from the same three key parts.
	public AttributeStoreEntity(String tenantId, String consumerId, String clientId, String attributeStore, long expirationTime) {
		setClientId(clientId);
		setConsumerId(consumerId);
		setTenantId(tenantId);
		setSerializedBase64AttributeStore(attributeStore);
		setExpiration(expirationTime);
		_id = AttributeStoreUtils.getCloudantId(tenantId, consumerId, clientId);
	}

	// The data grid's form: the JSON needs a Base64 string under "AttributeStore" and a number
	// under "expiration"; an absent "wl-version" leaves the version null.
	public AttributeStoreEntity(String tenantId, String consumerId, String clientId, String attrStore_JSON) {
		setClientId(clientId);
		setConsumerId(consumerId);
		setTenantId(tenantId);
		JSONObject attrStoreObject = null;
		try {
			attrStoreObject = JSONObject.parse(attrStore_JSON);
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to parse attribute store JSON", e);
		}
		setSerializedAttributeStore(Base64.decodeBase64((String) attrStoreObject.get("AttributeStore")));
		// If "expiration" is absent, the null Long fails when unboxed to long; if it holds a value
		// that isn't a Long, the cast fails.
		setExpiration((Long) attrStoreObject.get("expiration"));
		setWlPlatformVersion((String) attrStoreObject.get("wl-version"));
	}
	
	// Marked transient, so the relational mapping ignores _id and _rev.
	@Transient
	private String _id;
	
	@Transient
	private String _rev;
	
	// Defaults to the running platform version when the object is built; the JSON constructor
	// overwrites it.
	@Transient
	private String wlPlatformVersion = WlPlatformVersion.getInstance().getVersion().toString();
	
	// Always the simple class name, "AttributeStoreEntity".
	@Transient
	private String mfpEntityType = AttributeStoreEntity.class.getSimpleName();
	
	public void setSerializedBase64AttributeStore(String attributeStore) {
		base64AttributeStore = attributeStore;
	}
	
	// Raw bytes win when both forms are set; otherwise the Base64 string is decoded anew on each
	// call.
	public byte[] getSerializedAttributeStore() {
		if (attributeStore != null) {
			return attributeStore;
		} else {
			return Base64.decodeBase64(base64AttributeStore);
		}
	}
	
	public void setSerializedAttributeStore(byte[] attributeStore) {
		this.attributeStore = attributeStore;
	}
	
	public long getExpiration() {
		return expirationTime;
	}
	
	public void setExpiration(long expirationTime) {
		this.expirationTime = expirationTime;
	}
	
	public String getClientId() {
		return clientId;
	}
	
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	public String getConsumerId() {
		return consumerId;
	}
	
	public void setConsumerId(String consumerId) {
		this.consumerId = consumerId;
	}
	
	public String getTenantId() {
		return tenantId;
	}
	
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
	
	public String get_rev() {
		return _rev;
	}
	
	public void set_rev(String revision) {
		this._rev = revision;
	}

	public String getWlPlatformVersion() {
		return wlPlatformVersion;
	}

	public void setWlPlatformVersion(String wlPlatformVersion) {
		this.wlPlatformVersion = wlPlatformVersion;
	}
	
//columns for ATTRIBUTE_STORE table	
	  @Id
	  @Column(name="CLIENT_ID",nullable=false)
	  @Basic(optional=false)
	  private String clientId;
	
	  @Id
	  @Column(name="CONSUMER_ID",nullable=false)
	  @Basic(optional=false)
	  private String consumerId;
	  
	  @Id
	  @Column(name="TENANT_ID",nullable=false)
	  @Basic(optional=false)
	  private String tenantId;
	  
	  // The annotation keeps the raw bytes out of documents sent to Cloudant, while @Lob stores
	  // them as a large binary column.
	  @CloudantExclude
	  @Column(name="ATTRIBUTES", nullable=true, length=1000000)
	  @Basic(optional=false)
	  @Lob ()
	  private byte[] attributeStore;
	  
	  // Transient, so JPA never writes the Base64 form; it only backs the byte getter.
	  @Transient
	  private String base64AttributeStore;
	  
	  // A primitive long, so an entity built without an expiration holds 0.
	  @Column(name="EXPIRATION_TIME",nullable=false)
	  @Basic(optional=false)
	  private long expirationTime;

}
