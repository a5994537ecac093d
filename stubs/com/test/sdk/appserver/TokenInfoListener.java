/*
 * Stand-in for the SDK's sample app-server helpers: gets the token that an authorization code
 * was exchanged for, or null.
 */
package com.test.sdk.appserver;

public interface TokenInfoListener {

	void onGotTokenInfo(TokenInfo tokenInfo);
}
