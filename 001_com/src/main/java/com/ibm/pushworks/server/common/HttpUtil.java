package com.ibm.pushworks.server.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;

/**
 * Utility class for common HTTP operations.
 */
public class HttpUtil {
  public static final String UTF_8 = "UTF-8";

  /**
   * Construct {@link HttpGet} object for the given path and query.
   * 
   * @param path
   *          cannot be null.
   * @param query
   *          could be null.
   * @return {@link HttpGet}
   */
  public static HttpGet createGet(String path, List<NameValuePair> query) {
    if(path == null){
      throw new IllegalArgumentException("Path cannot be null.");
    }
    try {
      URIBuilder uriBuilder = new URIBuilder();
      // Port -1 leaves the port out. With no scheme or host set, the built URI is relative: the
      // path plus any query.
      uriBuilder.setPort(-1);
      uriBuilder.setPath(path);
      // The builder encodes the parameters once; a null or empty list gives no query string.
      if( query != null && !query.isEmpty()){
        uriBuilder.setParameters(query);
      }
      URI uri = uriBuilder.build();
      return new HttpGet(uri);
    } catch (URISyntaxException e) {
      // The checked URISyntaxException is wrapped, so callers need no throws clause.
      throw new RuntimeException("Failed to create URI for the GET request: "
          + e, e);
    }

  }
}
