/*
 * Stand-in for the SDK's sample app-server helpers: the listener that gets the login's
 * authorization code.
 */
package com.test.sdk.common;

public interface SdkAccountListener {

	void onGotAuthorizationCode(String authorizationCode);

	void onGotError(int errCode);
}
