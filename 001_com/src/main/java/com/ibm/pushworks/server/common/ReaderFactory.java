package com.ibm.pushworks.server.common;

import java.io.IOException;
import java.io.Reader;

/**
 * {@link Reader} is an exhaustive data source because it can be consumed only once.
 * This interface creates {@link Reader} objects.
 */
public interface ReaderFactory {
  
  /**
   * Each call must return a new Reader positioned at the start, so the source can be read again.
   */
  public Reader getReader() throws IOException ;

}
