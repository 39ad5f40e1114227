package com.ralsalor.authorization.endpoint.testtoken;

public enum TestTokenFormat {
	HEADER,	// Response has a single Authorization header with the access token and the id token
	TOKEN	// A JSON with the access token and the id token
}
