package com.ralsalor.core.attrstore;

import java.io.IOException;
import java.util.Map;

/**
 * Per-session handle on one client's attributes, keyed by name. Reads, writes and deletes go
 * through it, commit returns a boolean outcome, and expired attributes can be listed separately.
 * It also gives back the tenant, consumer, client and session ids it belongs to.
 */
public interface IDistributedAttributeStoreHandler {

	public AttributeData get(String key) throws IOException, SessionDoesNotExistException;
	
	public Map<String, AttributeData> getAll() throws IOException, SessionDoesNotExistException;
	
	public AttributeData set(String key, AttributeData data) throws IOException, SessionDoesNotExistException;
	
	public AttributeData delete(String key) throws IOException, SessionDoesNotExistException;
	
	public void deleteAll() throws IOException, SessionDoesNotExistException;
	
	public boolean commit() throws IOException, SessionDoesNotExistException;
	
	public Map<String, AttributeData> getExpiredAttributes();
	
	public String getTenantId();
	
	public String getClientId();

	public String getConsumerId();

	public String getSessionId();
}
