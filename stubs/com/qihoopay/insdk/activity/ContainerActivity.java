/*
 * Stand-in for the payment and sign-in SDK's screen: a plain activity that the app's login, pay
 * and quit intents name. The answer comes from the Matrix stand-in.
 */
package com.qihoopay.insdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
