package com.ibm.pushworks.server.core.api;

import com.ibm.pushworks.server.beans.PushCredentials;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.exceptions.PushWorksException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Public interface for managing Push applications and environments.
 */
public interface PushApplicationManager {
	
	/**
	 * Creates a push application.
	 * @param applicationName
	 * @return true when application is created, false when application already exists.
	 * @throws PushWorksException
	 */
	public boolean createApplication(String applicationName) throws PushWorksException; 
	
	/**
	 * Deletes an application.
	 * @param applicationName
	 * @throws PushWorksException
	 */
	public void deleteApplication(String applicationName) throws PushWorksException; 
	
	/**
	 * Checks whether applicationId exists
	 * @param applicationName
	 * @return
	 * @throws PushWorksException
	 */
	public boolean applicationExists(String applicationName) throws PushWorksException; 
	
	/**
	 * Verifies if application exists.
	 * @param applicationName - name to be validated
	 * @throws PushWorksException - if application doesn't exist
	 */
	public void verifyIfApplicationExists(String applicationName) throws PushWorksException;
	
	
	/**
	 * Gets the All push applications (only IDs) stored in push server. 
	 * @return the application IDs
	 * @throws PushWorksException 
	 */
	public Collection<String> getAllApplications() throws PushWorksException;


	/**
	 * Creates/Updates environment to an application for different platforms (Android, iOS, etc.). 
	 * @param applicationName 
	 * @param environmentName Custom enviroment name 
	 * @param pushCredentials credentials the platform needs to communicate with push server in order to deliver notifications
	 * @throws PushWorksException 
	 */
	public void updateEnvironment(String applicationName, String environmentName, PushCredentials pushCredentials) throws PushWorksException;


	/**
	 * Updates whether the environment is enabled.
	 * @param oldEnvironmentName 
	 * @param isEnabled
	 * @throws PushWorksException 
	 */
	public void updateEnvironment(String oldEnvironmentName, boolean isEnabled) throws PushWorksException;

	
	/**
	 * Deletes the environment with the {@code environmentName} from the database
	 * @param environmentName
	 * @throws PushWorksException
	 */
	public void deleteEnvironment(String environmentName) throws PushWorksException;


	/**
	 * Checks whether environment exists
	 * @param environmentName
	 * @return
	 * @throws PushWorksException
	 */
	public boolean environmentExists(String environmentName) throws PushWorksException;


	/**
	 * Checks whether environment is enabled
	 * @param environmentName
	 * @return
	 * @throws PushWorksException
	 */
	public boolean isEnabled(String environmentName) throws PushWorksException;


	/**
	 * Retrieves the types of platforms associated with an environment
	 * @param environmentName
	 * @return
	 * @throws PushWorksException 
	 */
	public List<Platform> getPlatforms(String environmentName) throws PushWorksException;

	/**
	 * Gets all environments in the current server.
	 * @return
	 * @throws PushWorksException
	 */
	public Map<String, PushCredentials> getAllEnvironments() throws PushWorksException;


	/**
	 * Gets the application that has the environmentName.
	 * @param environmentName The environment name.
	 * @return An application.
	 * @throws PushWorksException In case of error.
	 */
	public String getApplicationOfEnvironment(String environmentName) throws PushWorksException;


	/**
	 * Creates a tag.
	 * @param applicationName
	 * @param tagName
	 * @return true if tag was created, false otherwise.
	 * @throws PushWorksException
	 */
	public boolean createTag(String applicationName, String tagName) throws PushWorksException;


	/**
	 * Deletes a tag.
	 * @param applicationName
	 * @param tagName
	 * @throws PushWorksException
	 */
	public void deleteTag(String applicationName, String tagName) throws PushWorksException;


	/**
	 * Checks whether tag exists in application.
	 * @param applicationName
	 * @param tagName
	 * @return true if tag exists, false otherwise.
	 * @throws PushWorksException
	 */
	public boolean tagExists(String applicationName, String tagName) throws PushWorksException;
	

	
}
