/*
 * Stand-in for the SDK's sample app-server helpers: gets the user that a token belongs to, or
 * null.
 */
package com.test.sdk.appserver;

public interface QihooUserInfoListener {

	void onGotUserInfo(QihooUserInfo userInfo);
}
