/*
 * Unchecked, message-only exception thrown when a Cloudant bulk update reports document errors.
 */
package com.ralsalor.database;

public class CloudantTransactionException extends RuntimeException {

  private static final long serialVersionUID = 373246514494725238L;

  public CloudantTransactionException(String message) {
    super(message);
  }

}
