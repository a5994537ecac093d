/*
 * Stand-in for the SDK's sample app-server helpers: looks up the user of a token that
 * TokenInfoTask made; any other token gets no user.
 */
package com.test.sdk.appserver;

import android.content.Context;

public class QihooUserInfoTask extends AppServerTask {

	public static QihooUserInfoTask newInstance() {
		return new QihooUserInfoTask();
	}

	public void doRequest(Context context, String accessToken, String appKey,
			final QihooUserInfoListener listener) {
		final QihooUserInfo userInfo = accessToken != null && accessToken.startsWith(TokenInfo.PREFIX)
				? new QihooUserInfo(accessToken.substring(TokenInfo.PREFIX.length())) : null;
		answerLater(new Runnable() {
			@Override
			public void run() {
				listener.onGotUserInfo(userInfo);
			}
		});
	}
}
