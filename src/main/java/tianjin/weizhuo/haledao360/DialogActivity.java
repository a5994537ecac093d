/*
 * Hosts a short-lived activity that runs one SDK flow through Matrix, chosen by the integer extra
 * "start360": login, quit or payment. Each flow builds an intent to ContainerActivity carrying a
 * "function_code" and hands it to Matrix.invokeActivity together with one of three callbacks. The
 * login callback parses an authorization code from the result JSON and passes it to native code
 * through SmS.Setlogin. It then chains a token request and a user-info request, whose listener
 * methods fill mTokenInfo and mQihooUserInfo and share a single progress dialog. The quit callback
 * either just finishes or ends the app through SmS.exitApp, and the pay callback only shows a
 * toast.
 */
package tianjin.weizhuo.haledao360;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;
import com.test.sdk.appserver.QihooUserInfo;
import com.test.sdk.appserver.QihooUserInfoListener;
import com.test.sdk.appserver.QihooUserInfoTask;
import com.test.sdk.appserver.TokenInfo;
import com.test.sdk.appserver.TokenInfoListener;
import com.test.sdk.appserver.TokenInfoTask;
import com.test.sdk.common.SdkAccountListener;
import com.test.sdk.utils.ProgressUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogActivity extends Activity implements SdkAccountListener,
		TokenInfoListener, QihooUserInfoListener {
	/**
	 * Created anew for each login attempt and cancelled from onDestroy or from the progress
	 * dialog's cancel listener.
	 */
	private TokenInfoTask mTokenTask;
	private QihooUserInfoTask mUserInfoTask;

	private boolean mIsLandscape;
	private QihooUserInfo mQihooUserInfo;
	private TokenInfo mTokenInfo;
	private ProgressDialog mProgress;
	/**
	 * Set from the "str" extra in onCreate; getPayIntent reads the keys token, id360, name and id
	 * from it, so it must be assigned before doSdkPay runs.
	 */
	public String strjson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog);
		// Matrix is initialised before any invokeActivity call in the switch below; the init
		// callback only logs its result.
		Matrix.init(this, false, new IDispatcherCallback() {
			@Override
			public void onFinished(String callbackJson) {
				Log.d("TAG", "matrix startup callback,result is " + callbackJson);
			}

		});
		 Intent intents = getIntent();
		// Defaults to -1 when the extra is missing, which matches no case, so the activity only
		// shows its layout.
		int startType = intents.getIntExtra("start360", -1);
		// 1: login, 2: quit, 3: pay with the JSON passed in "str"
		switch (startType) {
		case 1:
			Log.d("ddd", "ggggggg");
			// Requests portrait orientation and a transparent login background.
			Intent intent = getLoginIntent(false, true);
			Matrix.invokeActivity(this, intent, mLoginCallback);
			break;
		case 2:
			doSdkQuit(false);
			break;
		case 3:
			Log.d("aaaa", "buy");
			strjson = intents.getStringExtra("str");
			Log.d("aaaa", "222222222====" + strjson);
			// Portrait, fixed and transparent; strjson was assigned on the line above because
			// getPayIntent parses it.
			doSdkPay(false, true, true);
			break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending token and user-info requests are cancelled here; either task is still null if
		// login never reached that step.
		Matrix.destroy(this);
		if (mTokenTask != null) {
			mTokenTask.doCancel();
		}

		if (mUserInfoTask != null) {
			mUserInfoTask.doCancel();
		}
	}

	/**
	 * Ignores strcode, finishes the activity and passes a fixed string to native SmS.Setlogin.
	 */
	public void Back(String strcode) {
		this.finish();
		SmS.Setlogin("123456");
	}

	@Override
	public void onGotAuthorizationCode(String authorizationCode) {
		if (TextUtils.isEmpty(authorizationCode)) {
			Toast.makeText(this, R.string.get_code_fail, Toast.LENGTH_LONG)
					.show();
		} else {
			clearLoginResult();
			mTokenTask = TokenInfoTask.newInstance();
			mProgress = ProgressUtil.show(this, R.string.get_token_title,
					R.string.get_token_message, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTokenTask != null) {
								mTokenTask.doCancel();
							}
						}
					});
			mTokenTask.doRequest(this, authorizationCode,
					Matrix.getAppKey(this), this);
		}
	}

	@Override
	public void onGotTokenInfo(TokenInfo tokenInfo) {
		if (tokenInfo != null && !TextUtils.isEmpty(tokenInfo.getAccessToken())) {
			this.mTokenInfo = tokenInfo;
			mUserInfoTask = QihooUserInfoTask.newInstance();
			ProgressUtil.setText(mProgress, getString(R.string.get_user_title),
					getString(R.string.get_user_message),
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mUserInfoTask != null) {
								mUserInfoTask.doCancel();
							}
						}
					});
			mUserInfoTask.doRequest(this, tokenInfo.getAccessToken(),
					Matrix.getAppKey(this), this);
		} else {
			ProgressUtil.dismiss(mProgress);
			Toast.makeText(this, R.string.get_token_fail, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onGotUserInfo(QihooUserInfo userInfo) {
		ProgressUtil.dismiss(mProgress);
		if (userInfo != null && userInfo.isValid()) {
			this.mQihooUserInfo = userInfo;
		} else {
			Toast.makeText(this, R.string.get_user_fail, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onGotError(int errCode) {
		ProgressUtil.dismiss(mProgress);
		clearLoginResult();
	}

	private void clearLoginResult() {
		this.mTokenInfo = null;
		this.mQihooUserInfo = null;
	}

	protected void doSdkQuit(boolean isLandScape) {
		Intent intent = getQuitIntent(isLandScape);
		Matrix.invokeActivity(this, intent, mQuitCallback);
	}

	private boolean mShouldGameKillProcessExit = false;
	/**
	 * Bound to the thread that creates the activity; mTestIfTopChooser reposts itself on it every
	 * 200 ms.
	 */
	private Handler mHandlers = new Handler();

	private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
		private boolean mHaveShowedChooser = false;
		private int mTestIfTopChooserCount = 0;

		@Override
		public void onFinished(String data) {
			Log.d("TAG", "mQuitCallback, data is " + data);
			try {
				JSONObject json = new JSONObject(data);
				int which = json.optInt("which", -1);
				String label = json.optString("label");
				Toast.makeText(DialogActivity.this,
						"按钮标识：" + which + "，按钮描述:" + label, Toast.LENGTH_LONG)
						.show();
				switch (which) {
				case 0:
					finish();
					break;
				default:
					doGameKillProcessExit();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Looks at the package of the top task's activity and treats "android" as the chooser
		// being on top. Returns true once more than two checks pass without ever seeing it, or
		// once it was seen and has left the top. Example: if it never appears, calls 1 to 3 raise
		// the count to 3 and return false, and call 4 sees 3 > 2 and returns true.
		private boolean canDoGameKillProcessExit() {
			String topPkgName = "";
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
			if (runningTasks != null) {
				ActivityManager.RunningTaskInfo taskInfo = runningTasks.get(0);
				if (taskInfo != null) {
					ComponentName component = taskInfo.topActivity;
					if (component != null) {
						topPkgName = component.getPackageName();
					}
				}
			}
			Log.d("TAG", "topPkgName = " + topPkgName);
			boolean isCurrTopChooser = "android".equals(topPkgName);
			Log.d("TAG", "isCurrTopChooser = " + isCurrTopChooser);
			if (isCurrTopChooser) {
				mHaveShowedChooser = true;
			}
			boolean ret = false;
			if (mTestIfTopChooserCount > 2 && !mHaveShowedChooser) {
				ret = true;
			} else {
				mTestIfTopChooserCount++;
				Log.d("TAG", "mTestIfTopChooserCount = "
						+ mTestIfTopChooserCount);
				Log.d("TAG", "mHasShowChooser = " + mHaveShowedChooser);
				if (mHaveShowedChooser && !isCurrTopChooser) {
					ret = true;
				}
			}
			return ret;
		}

		// Reposts itself every 200 ms on mHandlers until canDoGameKillProcessExit allows the exit.
		private Runnable mTestIfTopChooser = new Runnable() {

			@Override
			public void run() {
				if (canDoGameKillProcessExit()) {
					doGameKillProcessExit();
				} else {
					mHandlers.postDelayed(mTestIfTopChooser, 200);
				}
			}

		};

		// Finishes this activity, sets the flag, then hands the app exit to native code.
		private void doGameKillProcessExit() {
			Log.d("TAG", "doGameKillProcessExit");
			finish();
			mShouldGameKillProcessExit = true;
			SmS.exitApp();

		}

	};

	/**
	 * Same ContainerActivity target as login and pay, told apart only by function_code: 9 here, 1
	 * for login, 2 for pay.
	 */
	private Intent getQuitIntent(boolean isLandScape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putInt("function_code", 9);

		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	protected void doSdkPay(boolean isLandScape, boolean isFixed,
			boolean isBgTransparent) {
		Intent intent = getPayIntent(isLandScape, isFixed);
		// Added after getPayIntent has copied its bundle into the intent, so it sits beside those
		// extras.
		intent.putExtra("function_code", 2);
		intent.putExtra("login_bg_transparent",
				isBgTransparent);
		Matrix.invokeActivity(this, intent, mPayCallback);
	}

	/**
	 * User-specific fields come from strjson, and optString yields an empty string for an absent
	 * key. Amount, rate, product and app names are fixed, so every purchase sends the same
	 * product.
	 */
	protected Intent getPayIntent(boolean isLandScape, boolean isFixed) {
		JSONObject json = null;
		try {
			json = new JSONObject(strjson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		// 必传参数
		bundle.putString("access_token", json.optString("token"));
		bundle.putString("qihoo_user_id", json.optString("id360"));
		bundle.putString("amount", "100");
		bundle.putString("rate", "1");
		bundle.putString("product_name", "10个哈乐果");
		bundle.putString("product_id", "shopid1010");
		bundle.putString("app_name", "哈乐岛");
		bundle.putString("app_user_name", json.optString("name"));
		bundle.putString("app_user_id", json.optString("id"));

		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			Log.d("TAG", "mPayCallback, data is " + data);
			boolean isCallbackParseOk = false;
			try {
				JSONObject jsonRes = new JSONObject(data);
				int error_code = jsonRes.getInt("error_code");
				switch (error_code) {
				case 0:
				case 1:
				case -1:
				case -2:
					String error_msg = jsonRes.getString("error_msg"); // 状态描述
					String result_msg = getString(R.string.pay_callback_toast,
							error_code, error_msg);
					Toast.makeText(DialogActivity.this, result_msg,
							Toast.LENGTH_SHORT).show();
					isCallbackParseOk = true;
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (!isCallbackParseOk) {
				Toast.makeText(DialogActivity.this,
						getString(R.string.data_format_error),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	public IDispatcherCallback mLoginCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			Log.d("TAG", "mLoginCallback, data is " + data);
			String authorizationCode = parseAuthorizationCode(data);
			finish();
			SmS.Setlogin(authorizationCode);
			onGotAuthorizationCode(authorizationCode);

		}
	};

	/**
	 * Returns data.code only when errno is 0. Example: {"errno":0,"data":{"code":"abc"}} yields
	 * "abc", while {"errno":1} yields null plus a format-error toast. Empty input yields null with
	 * no toast.
	 */
	private String parseAuthorizationCode(String data) {
		String authorizationCode = null;
		if (!TextUtils.isEmpty(data)) {
			boolean isCallbackParseOk = false;
			try {
				JSONObject json = new JSONObject(data);
				int errNo = json.getInt("errno");
				if (errNo == 0) {
					JSONObject dataJson = json.getJSONObject("data");
					if (dataJson != null) {
						authorizationCode = dataJson.getString("code");
						isCallbackParseOk = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (!isCallbackParseOk) {
				Toast.makeText(this, getString(R.string.data_format_error),
						Toast.LENGTH_LONG).show();
			}

		}
		Log.d("TAG", "parseAuthorizationCode=" + authorizationCode);
		return authorizationCode;
	}

	/**
	 * Login bundle with function_code 1 and response_type "code", which is why mLoginCallback
	 * parses an authorization code.
	 */
	public Intent getLoginIntent(boolean isLandScape, boolean isBgTransparent) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putBoolean("login_bg_transparent",
				isBgTransparent);
		bundle.putString("response_type",
				"code");
		bundle.putInt("function_code", 1);

		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

}
