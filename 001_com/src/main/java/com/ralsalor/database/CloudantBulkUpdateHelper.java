package com.ralsalor.database;

import java.util.List;

/**
 * An interface that contains a method that should be used to update the bulk updated values.
 * Users should implement the method update that gets as input a list of retrieved values and should return the updated list
 *
 * @param <T>
 */
public interface CloudantBulkUpdateHelper<T> {

	/**
	 * This method accepts the list of results retrieved to a "Bulk Update" method and should edit the updated fields for each entity
	 * and return the list to be updated to cloudant.
	 * @param listT The list of Elements that are retrieved from Cloudant as a result of the initial query.
	 * @return List that has the modified entries and should be saved to cloudant.
	 */
	public List<T> update(List<T> listT);
	
	
}
