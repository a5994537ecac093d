/*
 * Stand-in for the game's native library (cocos2dcpp): the native side of SmS, installed as a
 * Robolectric shadow by robolectric.properties. It keeps each call that the app hands to the
 * game, in order, and prints it.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tianjin.weizhuo.haledao360.SmS;

@Implements(SmS.class)
public class ShadowSmS {

	/** What the game received, one "name(argument)" or "name()" an entry. */
	public static final List<String> received = new ArrayList<String>();

	private static void receive(String call) {
		received.add(call);
		System.out.println("cocos2dcpp received " + call);
	}

	@Implementation
	protected static void Setlogin(String authorizationCode) {
		receive("Setlogin(" + authorizationCode + ")");
	}

	@Implementation
	protected static void onResume() {
		receive("onResume()");
	}

	@Implementation
	protected static void onPause() {
		receive("onPause()");
	}

	@Implementation
	protected static void onGetVersion(String str) {
		receive("onGetVersion(" + str + ")");
	}

	@Implementation
	protected static void exitApp() {
		receive("exitApp()");
	}

	@Implementation
	protected static void SetSaveBuy() {
		receive("SetSaveBuy()");
	}
}
