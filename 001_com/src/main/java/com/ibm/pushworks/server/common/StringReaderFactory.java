/*
 * Wraps a fixed string so that every getReader call returns a new buffered Reader positioned at
 * its start, letting callers read the same content repeatedly.
 */
package com.ibm.pushworks.server.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Creates a {@link Reader} object for the underlying string.
 */
public class StringReaderFactory implements ReaderFactory{
  
  private final String str;
 
  public StringReaderFactory(String str){
    this.str = str;
  }

  @Override
  public Reader getReader() throws IOException {
    return new BufferedReader(new StringReader(str));
  }
  

}
