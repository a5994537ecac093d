/*
 * Bridges native code and Java in both directions. The native declarations are entry points into
 * native code, while the static senders turn calls into Messages on the Handler stored by init.
 * Each sender tags its message with a fixed what code (10, 20, 30, 360, 999 or 3000) or, for
 * buyshop, the caller's id. All senders share the static mHandler.
 */
package tianjin.weizhuo.haledao360;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class SmS {

	/**
	 * DialogActivity calls this with the parsed login code, which is null when parsing failed, or
	 * with a fixed string from Back.
	 */
	public static native void Setlogin(String authorizationCode);

	private static Handler mHandler;
	private static haledao host;

	/**
	 * Must run before any sender below, which dereferences mHandler; context must be a haledao or
	 * the cast throws.
	 */
	public static void init(Handler handler, Context context) {
		mHandler = handler;
		host = (haledao) context;

	}

	public static native void onResume();

	public static native void onPause();

	public static void buyshop(int buyId, String payJson, int my3) {
		Log.d("aaaa", "buyshop = " + buyId + "aaaaaaa" + my3 + "ccccccccccccc"
				+ "====" + payJson);
		// what is the caller's buyId here, so it must not collide with the fixed codes 10, 20, 30,
		// 360, 999 or 3000.
		Message msg = mHandler.obtainMessage();
		msg.what = buyId;
		// arg1 carries my3 and obj carries the pay JSON, so the receiving handler can read both
		// alongside the id.
		msg.arg1 = my3;
		msg.obj = payJson;
		msg.sendToTarget();
	}

	public static void fenxiang() {
		Log.d("aaaa", "fenxiang = " + 30);
		Message msg = mHandler.obtainMessage();
		msg.what = 30;
		msg.arg1 = 0;
		msg.sendToTarget();
	}

	public static void go360login() {
		Log.d("aaaa", "go360login = " + 360);
		Message msg = mHandler.obtainMessage();
		msg.what = 360;
		msg.sendToTarget();
	}

	public static void shiziliang(int my1) {
		Log.d("aaaa", "buyshop = " + my1);
		Message msg = mHandler.obtainMessage();
		msg.what = 10;
		msg.arg1 = my1;
		msg.sendToTarget();
	}

	public static void guankashu(int my1, int my2) {
		Log.d("aaaa", "buyshop = " + my1);
		Message msg = mHandler.obtainMessage();
		msg.what = 20;
		msg.arg1 = my1;
		msg.arg2 = my2;
		msg.sendToTarget();
	}

	public static void getVersion() {
		Message msg = mHandler.obtainMessage();
		msg.what = 999;
		msg.sendToTarget();
	}

	public static native void onGetVersion(String str);

	public static void quitGame() {
		Message msg = mHandler.obtainMessage();
		msg.what = 3000;
		msg.sendToTarget();
	}

	/**
	 * Invoked by DialogActivity's quit flow after it has finished itself.
	 */
	public static native void exitApp();

	public static native void SetSaveBuy();
}
