/*
 * Stand-in for the SDK's sample app-server helpers: the user that a token belongs to; valid when
 * it has an id.
 */
package com.test.sdk.appserver;

import android.text.TextUtils;

public class QihooUserInfo {

	private final String id;

	QihooUserInfo(String id) {
		this.id = id;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(id);
	}
}
