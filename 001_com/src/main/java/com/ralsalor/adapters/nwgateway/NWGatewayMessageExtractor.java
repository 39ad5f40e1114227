/*
 * Message extractor for the gateway adapter, inheriting all HTTP extraction unchanged.
 */
package com.ralsalor.adapters.nwgateway;

import com.ralsalor.adapters.http.HttpMessageExtractor;

public final class NWGatewayMessageExtractor extends HttpMessageExtractor {

}
