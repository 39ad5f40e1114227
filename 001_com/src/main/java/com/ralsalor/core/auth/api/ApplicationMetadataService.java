package com.ralsalor.core.auth.api;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells which application a request comes from; null when it can't be told.
 */
public interface ApplicationMetadataService {

	ApplicationMetadata getApplicationMetadata(HttpServletRequest request);
}
