/*
 * Stand-in for the SDK's sample app-server helpers: exchanges an authorization code for a token
 * made from it; an empty code gets no token.
 */
package com.test.sdk.appserver;

import android.content.Context;
import android.text.TextUtils;

public class TokenInfoTask extends AppServerTask {

	public static TokenInfoTask newInstance() {
		return new TokenInfoTask();
	}

	public void doRequest(Context context, String authorizationCode, String appKey,
			final TokenInfoListener listener) {
		final TokenInfo tokenInfo = TextUtils.isEmpty(authorizationCode) ? null
				: new TokenInfo(TokenInfo.PREFIX + authorizationCode);
		answerLater(new Runnable() {
			@Override
			public void run() {
				listener.onGotTokenInfo(tokenInfo);
			}
		});
	}
}
