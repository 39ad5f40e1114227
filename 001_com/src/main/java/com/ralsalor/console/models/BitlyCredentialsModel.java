package com.ralsalor.console.models;

/**
 * The bit.ly account that the console uses to shorten application links.
 */
public class BitlyCredentialsModel {

	private final String username;
	private final String apiKey;

	public BitlyCredentialsModel(String username, String apiKey) {
		this.username = username;
		this.apiKey = apiKey;
	}

	public String getUsername() {
		return username;
	}

	public String getApiKey() {
		return apiKey;
	}
}
