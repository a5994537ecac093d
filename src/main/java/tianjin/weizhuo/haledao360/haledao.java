/*
 * Bridges a Cocos2d-x game activity to the Matrix SDK for login, payment and quit dialogs, and
 * passes results to the SmS class. Requests come in as messages on mHandler, which is handed to
 * SmS.init. Login runs as a chain: mLoginCallback extracts an authorization code,
 * onGotAuthorizationCode swaps it for a TokenInfo, and onGotTokenInfo swaps that for a
 * QihooUserInfo. One progress dialog, mProgress, is shared across those steps. Payment reads buyid
 * and strjson, which the handler stores just before doSdkPay builds the intent. The quit dialog
 * can set a flag that makes onDestroy kill the process.
 */
package tianjin.weizhuo.haledao360;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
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

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three listener interfaces so that this activity receives each step of the login
 * chain directly.
 */
public class haledao extends Cocos2dxActivity implements SdkAccountListener,
		TokenInfoListener, QihooUserInfoListener {

	static {
		// Runs once when the class is loaded, before any instance exists, so the native game code
		// is available by the time Cocos2dxActivity sets up its view.
		System.loadLibrary("cocos2dcpp");
	}
	/**
	 * Holds the what code (2, 3 or 4) of the last pay message, and getPayIntent uses it to choose
	 * the product name and amount; while it is still 0 neither key is set.
	 */
	public int buyid = 0;
    public static final int INIT_FINISH = 10000;
    
    public static final int BILL_FINISH = 10001;
    public static final int QUERY_FINISH = 10002;
    public static final int UNSUB_FINISH = 10003;
    
    public int messageid = 0;
    
    public boolean m_bl;
    public boolean m_blwx;
    public boolean m_blpengyou;
    public static final String APP_ID = "YOUR_WX_APP_ID";
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;//朋友圈回调版本
    
    
    /**
     * Holds the JSON text from the last pay message's obj, and getPayIntent reads its token,
     * id360, productId, name, id and apporderId fields.
     */
    public String strjson;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// SmS.init gets mHandler right after the base activity is created, so pay, login and quit
		// messages can arrive once this returns; Matrix.init only logs its startup result.
		super.onCreate(savedInstanceState);
		SmS.init(mHandler,this);
		Matrix.init(this,false, new IDispatcherCallback() {

			@Override
			public void onFinished(String data) {
				Log.d("TAG", "matrix startup callback,result is " + data);
			}
		});
		 Log.d("Version=====", getVersion());

	}
	
    /**
     * Created on the thread that constructs the activity, so handleMessage and every SDK
     * invocation it starts run on that thread.
     */
    public Handler mHandler = new Handler() {
    	 
        @Override
         public void handleMessage(Message msg) {
            switch (msg.what) {
                // Opens the SDK login screen in portrait with a translucent background, and
                // mLoginCallback receives the result.
                case 360:
                    Intent loginIntent = getLoginIntent(false,
                            true);
                    Matrix.invokeActivity(haledao.this, loginIntent, mLoginCallback);
                  break;
                // The three pay codes share one path; msg.obj must be a String of JSON, because
                // the cast throws ClassCastException otherwise and getPayIntent parses it later.
                case 2:
                case 3:
                case 4:
                	buyid=msg.what;
                	strjson=(String)msg.obj;
                	Log.d("aaaa", "222222222====" + msg.obj);
                	doSdkPay(false, true, true);
                	break;
                // Answers a version query by passing the versionName from getVersion to SmS.
                case 999:
                	SmS.onGetVersion(getVersion());
                	break;
                // Opens the SDK quit dialog in portrait, and mQuitCallback handles the chosen
                // button.
                case 3000:
                	doSdkQuit(false);
                	break;

            }
        }
    };
    
    /**
     * Passes the parsed code, which may be null, to SmS before starting the token exchange;
     * onGotAuthorizationCode stops with a toast if the code is empty.
     */
    public IDispatcherCallback mLoginCallback = new IDispatcherCallback() {

        @Override
        public void onFinished(String data) {
            Log.d("TAG", "mLoginCallback, data is " + data);
            String authorizationCode = parseAuthorizationCode(data);
            SmS.Setlogin(authorizationCode);
            onGotAuthorizationCode(authorizationCode);
        }
    };
    
    /**
     * Joins uid with the current millisecond time, so uid "u1" at 12345 ms gives "u112345", while
     * a null uid gives just "12345".
     */
    private String buildTransaction(final String uid) {
        return (uid == null) ? String.valueOf(System.currentTimeMillis()) : uid
                + System.currentTimeMillis();
    }
    
	@Override
    public Cocos2dxGLSurfaceView onCreateView() {
    	// The arguments to setEGLConfigChooser are red, green, blue, alpha, depth and stencil
    	// sizes, which asks for an RGB565 surface with no alpha and a 16-bit depth buffer.
    	Cocos2dxGLSurfaceView  glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	// 模板缓冲区大小为8
    	glSurfaceView.setEGLConfigChooser(5,6,5,0,16,8);
    	return glSurfaceView;
    }
	
	public static void test(int i) {
		Log.d("aaaa", "Init finish, status code = " + i);
	}

    /**
     * Expects JSON shaped like {"errno":0,"data":{"code":"..."}} and returns the code; a nonzero
     * errno, a missing key or malformed JSON gives null.
     */
    private String parseAuthorizationCode(String data) {
        String code = null;
        if (!TextUtils.isEmpty(data)) {
            boolean isCallbackParseOk = false;
            try {
                JSONObject jsonRes = new JSONObject(data);
                int errorCode = jsonRes.getInt("errno");
                if (errorCode == 0) {
                    JSONObject dataJson = jsonRes.getJSONObject("data");
                    if (dataJson != null) {
                        code = dataJson.getString("code");
                        isCallbackParseOk = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Shows the format-error toast only for non-empty data that failed to parse, so empty
            // or null data returns null without any toast.
            if (!isCallbackParseOk) {
                Toast.makeText(this, getString(R.string.data_format_error),
                        Toast.LENGTH_LONG).show();
            }
        }
        Log.d("TAG", "parseAuthorizationCode=" + code);
        return code;
    }
    
    /**
     * function_code 1 with response_type "code" asks the ContainerActivity to run login and return
     * an authorization code, not a token.
     */
    public Intent getLoginIntent(boolean isLandScape,
            boolean isTranslucent) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putBoolean("login_bg_transparent", isTranslucent);
        bundle.putString("response_type", "code");
        bundle.putInt("function_code", 1);
        Intent intent = new Intent(this, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }
    
    /**
     * Only finishes the activity; the SmS and Matrix teardown happens later in onDestroy.
     */
    private void exitGame() {
        finish();
    }
    
    @Override
    public void onResume() {
    	 Log.d("debug", "onResume");
    	// super runs first so the Cocos2d-x view resumes before SmS is told.
    	super.onResume();
    	 Log.d("debug", "onResume11111");
		SmS.onResume();
    }

    @Override
    public void onPause() {
    	 Log.d("debug", "onPause");
    	super.onPause();
    	 Log.d("debug", "onPause11111");
		SmS.onPause();
    }

	/**
	 * Consumes the back key and closes the game at once, without the SDK quit dialog; every other
	 * key goes to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exitGame();
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
	
	/**
	 * Returns the manifest versionName, or "0" if the package lookup throws.
	 */
	public String getVersion() {
		String versionName = "0";
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			versionName = "0";
		}
		return versionName;
	}
	
	/**
	 * The kill is posted instead of run directly, so it executes after this method returns and
	 * after Matrix.destroy and the task cancels below have run.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SmS.exitApp();
		//需要时强制结束进程
		if (mShouldGameKillProcessExit) {
		    mHandlers.post(new Runnable() {
		        @Override
		        public void run() {
		            android.os.Process.killProcess(android.os.Process.myPid());
		        }
		    });
		}
		Matrix.destroy(this);
		if (mTokenTask != null) {
			mTokenTask.doCancel();
		}
		if (mUserInfoTask != null) {
			mUserInfoTask.doCancel();
		}
	}
	
	/**
     * 通过授权码（code），去应用服务器兑换登录的token
     */
    @Override
    public void onGotAuthorizationCode(String code) {
        // A null or empty code stops the chain here, so no task or dialog is created.
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, R.string.get_code_fail, Toast.LENGTH_LONG).show();
            return;
        }
        // Clears the old token and user info first, so a failed new attempt never leaves stale
        // results behind.
        clearLoginResult();
        mTokenTask = TokenInfoTask.newInstance();
        // Cancelling the dialog cancels only the token request; a later step reuses this same
        // dialog.
        mProgress = ProgressUtil.show(this, R.string.get_token_title,
                R.string.get_token_message, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (mTokenTask != null) {
                            mTokenTask.doCancel();
                        }
                    }
                });
        mTokenTask.doRequest(this, code, Matrix.getAppKey(this), this);
    }

    /**
     * 通过token，去应用服务器换取用户信息
     */
    @Override
    public void onGotTokenInfo(TokenInfo tokenInfo) {
        // Token failure ends the chain, so the shared dialog has to be dismissed here and is not
        // reused.
        if (tokenInfo == null || TextUtils.isEmpty(tokenInfo.getAccessToken())) {
            ProgressUtil.dismiss(mProgress);
            Toast.makeText(this, R.string.get_token_fail, Toast.LENGTH_LONG).show();
            return;
        }
        // The token is kept while the user-info request runs; onGotError clears it if a later step
        // fails.
        mTokenInfo = tokenInfo;
        mUserInfoTask = QihooUserInfoTask.newInstance();
        // Reuses the open dialog with new text, and repoints its cancel action at the user-info
        // task.
        ProgressUtil.setText(mProgress, getString(R.string.get_user_title),
                getString(R.string.get_user_message),
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (mUserInfoTask != null) {
                            mUserInfoTask.doCancel();
                        }
                    }
                });
        mUserInfoTask.doRequest(this, tokenInfo.getAccessToken(), Matrix.getAppKey(this), this);

    }

    @Override
    public void onGotUserInfo(QihooUserInfo userInfo) {
        // Dismisses the dialog first, because this is the last step of the chain whether it
        // succeeds or fails.
        ProgressUtil.dismiss(mProgress);
        if (userInfo == null) {
            Toast.makeText(this, R.string.get_user_fail, Toast.LENGTH_LONG).show();
            return;
        }
        // An invalid user info only triggers a toast, so mQihooUserInfo keeps the null set by
        // clearLoginResult.
        if (userInfo.isValid()) {
            mQihooUserInfo = userInfo;
        } else {
            Toast.makeText(this, R.string.get_user_fail, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onGotError(int errCode) {
        // One handler for errors from either task: it closes the dialog and drops any partial
        // login result.
        ProgressUtil.dismiss(mProgress);
        clearLoginResult();
    }

    private void clearLoginResult() {
        mTokenInfo = null;
        mQihooUserInfo = null;
    }
    
    private boolean mIsLandscape;
    
    /**
     * mTokenTask and mUserInfoTask stay referenced after they finish so that onDestroy can cancel
     * any request still running.
     */
    private TokenInfoTask mTokenTask;
    private QihooUserInfoTask mUserInfoTask;
    private TokenInfo mTokenInfo;
    private QihooUserInfo mQihooUserInfo;
    /**
     * Shared by the token and user-info steps; ProgressUtil receives it whatever its state.
     */
    private ProgressDialog mProgress;
    
    private Handler mHandlers = new Handler();
    /**
     * Set only by doGameKillProcessExit, and read by onDestroy to decide whether to kill the
     * process after teardown.
     */
    private boolean mShouldGameKillProcessExit = false;
    
    /**
     * 退出接口的回调，处理退出界面的结果
     */
    private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
        // mHaveShowedChooser and mTestIfTopChooserCount keep their values across calls to
        // canDoGameKillProcessExit, and their counts feed its forced-exit rule.
        private boolean mHaveShowedChooser;
        private int mTestIfTopChooserCount;
        
        // Checks every 200 ms and exits as soon as canDoGameKillProcessExit returns true; it
        // re-posts itself until then.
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

        @Override
        public void onFinished(String data) {
            Log.d("TAG", "mQuitCallback, data is " + data);
            try {
                JSONObject jsobj = new JSONObject(data);
                String label = jsobj.optString("label");
                // If "which" is missing the value is -1, which falls to the default branch and
                // exits.
                int which = jsobj.optInt("which", -1);
                Toast.makeText(haledao.this, "按钮标识：" + which + "，按钮描述:" + label,
                        Toast.LENGTH_LONG).show();
                // Button 0 closes the dialog and the game keeps running; button 1 and any other
                // value finish the game and mark the process to be killed.
                switch(which) {
                case 0:
                    break;

                case 1:
                default:
                    doGameKillProcessExit();
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reads the package of the foreground task's top activity and treats the package name
        // "android" as a system chooser being on top.
        private boolean canDoGameKillProcessExit() {
            boolean can = true;
            String topPkgName = "";
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningTaskInfo> runningTasks = am.getRunningTasks(1);
            if (runningTasks != null) { 
                RunningTaskInfo taskInfo = runningTasks.get(0);
                if (taskInfo != null) {
                    ComponentName topName = taskInfo.topActivity;
                    if (topName != null) {
                        topPkgName = topName.getPackageName();
                    }
                }
            }
            Log.d("TAG", "topPkgName = " + topPkgName);
            boolean isCurrTopChooser = "android".equals(topPkgName);
            Log.d("TAG", "isCurrTopChooser = " + isCurrTopChooser);
            if (isCurrTopChooser) {
                mHaveShowedChooser = true;
            }
            boolean forceDoIt = false;
            // Gives up waiting after three checks if no chooser has appeared: checks with count 0,
            // 1 and 2 each increment and return false, and at count 3 the method returns true
            // without incrementing.
            if (mTestIfTopChooserCount > 2 && !mHaveShowedChooser) {
                forceDoIt = true;
            }
            // Once a chooser has been seen, the method returns true only on a check where the
            // chooser is no longer on top.
            if (!forceDoIt) {
                mTestIfTopChooserCount++;
                Log.d("TAG", "mTestIfTopChooserCount = " + mTestIfTopChooserCount);
                Log.d("TAG", "mHasShowChooser = " + mHaveShowedChooser);
                //只有显示过chooser且当前前台已不是chooser时才可退出
                can = mHaveShowedChooser && !isCurrTopChooser;
            }
            return can;
        }

        // Sets the flag last, after finish has been called, so that onDestroy, which runs later,
        // sees it and posts the process kill.
        private void doGameKillProcessExit() {
            Log.d("TAG", "doGameKillProcessExit");
            haledao.this.finish();
            SmS.exitApp();
            mShouldGameKillProcessExit = true;
        }
    };
    
    /**
     * The only caller shown is the handler's 3000 case.
     */
    protected void doSdkQuit(boolean isLandScape) {
        Intent intent = getQuitIntent(isLandScape);
        Matrix.invokeActivity(this, intent, mQuitCallback);
    }
    
    private Intent getQuitIntent(boolean isLandScape) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        // function_code 9 selects the SDK quit dialog in the ContainerActivity.
        bundle.putInt("function_code", 9);
        Intent intent = new Intent(this, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }
	
    //定义支付回调接口
    protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {

        // Error code 0 calls SmS.SetSaveBuy without a toast; codes 1, -1 and -2 toast error_msg
        // through pay_callback_toast; any other code or bad JSON gets the format-error toast.
        @Override
        public void onFinished(String data) {
            Log.d("TAG", "mPayCallback, data is " + data);
            String msg = "error";
            boolean isCallbackParseOk = false;
            try {
                JSONObject jsonRes = new JSONObject(data);
                // 支付返回码
                int error_code = jsonRes.getInt("error_code");
                // Any error_code other than the four cases leaves isCallbackParseOk false and so
                // falls to the format-error toast.
                switch (error_code) {
                    case 0:
                    	
                    	isCallbackParseOk = true;
                        SmS.SetSaveBuy();
                        
                        break;

                    // If error_msg is missing, getString throws before isCallbackParseOk is set,
                    // so the catch runs and the format-error toast appears instead.
                    case 1:
                        msg = jsonRes.getString("error_msg");
                        Toast.makeText(haledao.this,
                                haledao.this.getString(R.string.pay_callback_toast, error_code, msg),
                                Toast.LENGTH_SHORT).show();
                        isCallbackParseOk = true;
                        break;

                    case -1:
                        msg = jsonRes.getString("error_msg");
                        Toast.makeText(haledao.this,
                                haledao.this.getString(R.string.pay_callback_toast, error_code, msg),
                                Toast.LENGTH_SHORT).show();
                        isCallbackParseOk = true;
                        break;

                    case -2:
                        msg = jsonRes.getString("error_msg");
                        Toast.makeText(haledao.this,
                                haledao.this.getString(R.string.pay_callback_toast, error_code, msg),
                                Toast.LENGTH_SHORT).show();
                        isCallbackParseOk = true;
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!isCallbackParseOk) {
                Toast.makeText(haledao.this, getString(R.string.data_format_error), Toast.LENGTH_LONG)
                        .show();
            }
        }
    };
    
    /**
     * The function_code and transparency extras are added after getPayIntent has copied its bundle
     * into the intent, so they sit next to the product fields.
     */
    protected void doSdkPay(boolean isLandScape, boolean isFixed, boolean isBgTransparent) {
        Intent intent = getPayIntent(isLandScape, isFixed);
        intent.putExtra("function_code", 2);
        intent.putExtra("login_bg_transparent", isBgTransparent);
        Matrix.invokeActivity(this, intent, mPayCallback);
    }
    
    /**
     * Builds the payment bundle from strjson and buyid, so the handler must set both before this
     * is called.
     */
    protected Intent getPayIntent(boolean isLandScape, boolean isFixed) {
        
    	JSONObject jsonobj = null;
		try {
			jsonobj = new JSONObject(strjson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	Bundle bundle = new Bundle();

        /**
         * 360SDK界面是否以横屏显示
         */        
        bundle.putBoolean("screen_orientation", isLandScape);

        // optString returns an empty string for a missing key, so absent fields are sent as ""
        // instead of throwing.
        bundle.putString("access_token", jsonobj.optString("token"));
        bundle.putString("qihoo_user_id", jsonobj.optString("id360"));

        bundle.putString("rate", "1");
        
        bundle.putString("product_id", jsonobj.optString("productId"));    

        bundle.putString("app_name", "哈乐岛");

        bundle.putString("app_user_name", jsonobj.optString("name"));

        bundle.putString("app_user_id", jsonobj.optString("id"));

        bundle.putString("app_order_id", jsonobj.optString("apporderId"));
        
        /**
         * 支付结果的通知地址
         */ 
        bundle.putString("notify_uri", "203.0.113.10:7001");
        
        // Only buyids 2, 3 and 4 set product_name and amount, to 500, 1200 and 3000 respectively.
        switch (buyid) {
		case 2:
			bundle.putString("product_name", "10个哈乐果");
			bundle.putString("amount", "500");

			break;
		case 3:
			bundle.putString("product_name", "30个哈乐果");
			bundle.putString("amount", "1200");
			break;
		case 4:
			bundle.putString("product_name", "100个哈乐果");
			bundle.putString("amount", "3000");
			break;
		

		}
        Intent intent = new Intent(this, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }
	
}
