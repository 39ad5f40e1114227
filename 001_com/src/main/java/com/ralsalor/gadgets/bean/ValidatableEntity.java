package com.ralsalor.gadgets.bean;

/**
 * Entity validation interface.
 * <p>
 * An entity can implement this to make sure it can be persisted to the
 * database.
 * </p>
 */
public interface ValidatableEntity {
	
    /**
     * An entity should implement this method in which it validates it's
     * data before persisting the instance.
     * 
     * @throws IllegalArgumentException 
     *          if the object is in an invalid state.
     */
	public void validate();

}
