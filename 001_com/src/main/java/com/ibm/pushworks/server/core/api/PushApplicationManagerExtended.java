package com.ibm.pushworks.server.core.api;

import com.ibm.pushworks.server.entities.PushEnvironment;
import com.ibm.pushworks.server.entities.PushTag;
import com.ibm.pushworks.server.exceptions.PushWorksException;

import java.util.List;

/**
 * Adds entity-based operations to the name-based PushApplicationManager: fetching a
 * PushEnvironment, and creating, updating, reading and listing PushTag objects. Its createTag
 * overload takes a whole PushTag, so a tag can be created with more than just a name.
 */
public interface PushApplicationManagerExtended extends PushApplicationManager {

	/**
	 * Gets an environment.
	 * @param environmentName The environment name.
	 * @return The environment.
	 * @throws PushWorksException If an error occurred.
	 */
	public PushEnvironment getEnvironment(String environmentName) throws PushWorksException;

	
	/**
	 * Creates a tag.
	 * @param applicationName
	 * @param tag
	 * @return true if tag was created, false otherwise.
	 * @throws PushWorksException
	 */
	public boolean createTag(String applicationName, PushTag tag) throws PushWorksException;

	
	/**
	 * Updates tag (only description can be updated).
	 * @param appName
	 * @param tag
	 * @throws PushWorksException
	 */
	public PushTag updateTag(String appName, PushTag tag) throws  PushWorksException;


	/**
	 * Gets tag by name.
	 * @param appName
	 * @param tagName
	 * @return
	 * @throws PushWorksException
	 */
	public PushTag getTag(String appName, String tagName) throws PushWorksException;


	/**
	 * Gets all tags of application.
	 * @param applicationName
	 * @return
	 * @throws PushWorksException
	 */
	public List<PushTag> getAllTags(String applicationName) throws PushWorksException;


}
