package com.ralsalor.authorization.dao;

/**
 * DAO interface for ClientInstanceDAO beans.
 */
public interface IClientInstanceDAO {

	/**
	 * The unique name of the bean
	 */
	public final static String BEAN_ID = "clientInstanceDAO";
	/**
	 * Shared by both DAO caches: at most 20000 entries, each expiring 30 minutes after it was
	 * written, whether or not it is read.
	 */
	public final static long CACHE_MAXIMUM_SIZE = 20000;
	/**
	 * A change written without going through this DAO's cache stays invisible for up to 30
	 * minutes.
	 */
	public final static long CACHE_EXPIRATION_TIME_MINUTES = 30;
	
	/**
	 * Loads a ClientInstance from cache if exists and from the database otherwise
	 * @param clientId the client instance id.
	 * @return Returns the matching ClientInstance for a given client ID
	 */
	ClientInstance getClientInstance(String clientId);
	
	/**
	 * Stores a client instance in the database.
	 * 
	 * @param clientInstance The ClientInstance instance to store in the database.
	 */
	void store(ClientInstance clientInstance);
	
	/**
	 * Loads a ClientInstance from the database.
	 * @param clientId the client instance id.
	 * @return Returns the matching ClientInstance for the given clientID 
	 * @throws ClientNotFoundException - if the clientId could not be loaded
	 */
	ClientInstance loadClientInstanceFromDB(String clientId) throws ClientNotFoundException;

	/**
	 * stores or updates a client instance in the database.
	 * 
	 * @param clientInstance The ClientInstance instance to store in the database.
	 * @param shouldUpdate should or not the clientInstance be updated.
	 */
	void storeOrUpdate(ClientInstance clientInstance, boolean shouldUpdate);

	/**
	 * Exception which rises when client is not found in storage
	 */
	public class ClientNotFoundException extends Exception {
		/**
		 * Checked exception: inside a cache loader it arrives wrapped in an ExecutionException.
		 */
		private static final long serialVersionUID = -5246611031798696697L;
	}
}
