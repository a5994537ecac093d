/*
 * Stand-in for the SDK's sample app-server helpers (the app server is not rebuilt here): a
 * request answers its listener on the main thread one round trip after doRequest returns, and
 * doCancel drops an answer not yet given.
 */
package com.test.sdk.appserver;

import android.os.Handler;
import android.os.Looper;

abstract class AppServerTask {

	/** How long the stand-in's requests take, as a request to the app server would. */
	static final long ROUND_TRIP_MILLIS = 100;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable pending;

	void answerLater(final Runnable answer) {
		doCancel();
		pending = new Runnable() {
			@Override
			public void run() {
				pending = null;
				answer.run();
			}
		};
		handler.postDelayed(pending, ROUND_TRIP_MILLIS);
	}

	public void doCancel() {
		if (pending != null) {
			handler.removeCallbacks(pending);
			pending = null;
		}
	}
}
