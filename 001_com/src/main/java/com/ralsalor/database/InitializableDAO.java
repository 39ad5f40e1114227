package com.ralsalor.database;

/**
 * Dao interface denoting that it will require initialization after dependency injection
 *
 */
public interface InitializableDAO {
	
	/**
	 * Initialization method
	 */	
	public void init();

}
