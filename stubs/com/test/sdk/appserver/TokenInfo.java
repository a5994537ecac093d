/*
 * Stand-in for the SDK's sample app-server helpers: the token that the app server gives for an
 * authorization code.
 */
package com.test.sdk.appserver;

public class TokenInfo {

	static final String PREFIX = "token-";

	private final String accessToken;

	TokenInfo(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
