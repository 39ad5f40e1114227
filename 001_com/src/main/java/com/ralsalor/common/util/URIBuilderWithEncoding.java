package com.ralsalor.common.util;

import org.apache.http.client.utils.URIBuilder;

/**
 * Builds the request URIs of HttpUtil: a path, query parameters encoded in the charset that is set
 * (setCharset), or a custom query. HttpClient's URIBuilder does the encoding.
 */
public class URIBuilderWithEncoding extends URIBuilder {
}
