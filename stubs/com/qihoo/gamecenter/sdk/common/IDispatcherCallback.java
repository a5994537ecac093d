/*
 * Stand-in for the payment and sign-in SDK's callback (the SDK is not served by any registry):
 * it is handed the SDK's answer as JSON.
 */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {

	void onFinished(String data);
}
