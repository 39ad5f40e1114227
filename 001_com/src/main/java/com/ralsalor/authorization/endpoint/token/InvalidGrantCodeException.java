/*
 * Checked exception whose getMessage returns the text given to its constructor, kept in its own
 * field instead of being passed to Exception.
 */
package com.ralsalor.authorization.endpoint.token;

public class InvalidGrantCodeException extends Exception {
    private static final long serialVersionUID = 7873856421705706195L;
    
    private final String message; 
    
    public InvalidGrantCodeException (String message){
        this.message = message;
    }
    
    /**
     * @return the message
     */
    @Override
    public String getMessage() {
        return message;
    }
   
    
    
}
