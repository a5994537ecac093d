/*
 * Stand-in for the payment and sign-in SDK's entry point (a sign-in and billing service is not
 * rebuilt here). invokeActivity starts the intent it is given, as the SDK shows its screen, then
 * answers on the main thread by the intent's function_code: login (1) with a fresh code, pay (2)
 * unpaid, quit (9) with button 0. Only a test's own call to setNextAnswer changes the next answer.
 */
package com.qihoopay.insdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

public final class Matrix {

	private static int codeCount;
	private static String nextAnswer;

	private Matrix() {
	}

	public static void init(Activity activity, boolean isLandscape, IDispatcherCallback callback) {
		answer(callback, "{\"errno\":0}");
	}

	public static void destroy(Context context) {
	}

	public static String getAppKey(Context context) {
		return "stand-in-app-key";
	}

	/** For tests only: the JSON that the next invokeActivity answers instead of its own. */
	public static void setNextAnswer(String json) {
		nextAnswer = json;
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		context.startActivity(intent);
		String answer = nextAnswer;
		nextAnswer = null;
		if (answer == null) {
			switch (intent.getIntExtra("function_code", 0)) {
			case 1:
				answer = "{\"errno\":0,\"data\":{\"code\":\"code-" + (++codeCount) + "\"}}";
				break;
			case 2:
				answer = "{\"error_code\":1,\"error_msg\":\"unpaid\"}";
				break;
			case 9:
				answer = "{\"which\":0,\"label\":\"back to game\"}";
				break;
			default:
				answer = "{\"errno\":-1}";
				break;
			}
		}
		answer(callback, answer);
	}

	private static void answer(final IDispatcherCallback callback, final String data) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onFinished(data);
			}
		});
	}
}
