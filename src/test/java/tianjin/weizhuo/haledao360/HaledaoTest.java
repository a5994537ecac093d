/*
 * Checks the haledao game activity under Robolectric by making the static SmS calls the game
 * makes, then reading back what reached the SDK, the game, the dialogs and the toasts. After each
 * SmS call the test idles the main looper. sdkRequest then returns the intent sent to
 * ContainerActivity, whose answer is Matrix's default or a JSON set just before with
 * setNextAnswer. A login answer feeds the token and user lookups, which answer 100 ms later and so
 * need serverAnswers. ShadowSmS.received holds the game's calls in order, starting with the
 * onResume() from launch.
 */
package tianjin.weizhuo.haledao360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.ShadowSmS;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HaledaoTest {

	/**
	 * Kept so tests can pause, resume, stop and destroy the same activity that launch() set up.
	 */
	private ActivityController<haledao> controller;
	private haledao activity;
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

	@Before
	public void launch() {
		// received is a static list shared by all tests; clearing it before setup means each test
		// starts with only what launch produced.
		ShadowSmS.received.clear();
		controller = Robolectric.buildActivity(haledao.class).setup();
		activity = controller.get();
	}

	/** Lets the app server's pending request answer. */
	private void serverAnswers() {
		// One second covers the 100 ms ROUND_TRIP_MILLIS of the app-server tasks, and idleFor
		// advances the looper clock, so their delayed answers run.
		looper.idleFor(Duration.ofSeconds(1));
	}

	private String last() {
		// This would throw on an empty list, but launch always records onResume() first.
		return ShadowSmS.received.get(ShadowSmS.received.size() - 1);
	}

	/** Runs what the call queued and returns the intent that it handed to the SDK. */
	private Intent sdkRequest() {
		looper.idle();
		// If the call started nothing, the intent is null and the next line throws; tests that
		// expect no start call getNextStartedActivity directly instead.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void assertToast(int id, Object... args) {
		// showedToast looks at every toast shown so far, not only the last, so an earlier toast in
		// the same test also satisfies it.
		assertTrue(ShadowToast.showedToast(activity.getString(id, args)));
	}

	@Test
	public void startShowsTheEngineViewAndResumesTheGame() {
		assertTrue(shadowOf(activity).getContentView() instanceof Cocos2dxGLSurfaceView);
		// The resume in launch is the only call the game got, so the lists checked elsewhere begin
		// with onResume().
		assertEquals(Arrays.asList("onResume()"), ShadowSmS.received);
	}

	@Test
	public void versionHandsTheManifestVersionName() {
		SmS.getVersion();
		looper.idle();
		assertEquals("onGetVersion(1.0)", last());
	}

	@Test
	public void pauseAndResumeReachTheGame() {
		controller.pause().resume();
		// Each lifecycle step is forwarded once and in order, after the onResume() from launch.
		assertEquals(Arrays.asList("onResume()", "onPause()", "onResume()"), ShadowSmS.received);
	}

	@Test
	public void backKeyFinishesAndDestroyExitsWithoutKilling() {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
		// Destroy after the back key hands exitApp() to the game but leaves the process alive,
		// unlike quitting through the quit dialog.
		controller.pause().stop().destroy();
		looper.idle();
		assertEquals("exitApp()", last());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void loginHandsTheCodeOnAndExchangesItForTokenAndUser() {
		SmS.go360login();
		Intent login = sdkRequest();
		// The login intent asks for an authorization code. Matrix answers code-N, with N counting
		// across the whole run, hence the pattern.
		assertEquals(1, login.getIntExtra("function_code", 0));
		assertEquals("code", login.getStringExtra("response_type"));
		assertTrue(last().matches("Setlogin\\(code-\\d+\\)"));

		Dialog dialog = ShadowDialog.getLatestDialog();
		ShadowProgressDialog progress = (ShadowProgressDialog) shadowOf(dialog);
		// While the code is exchanged for a token, a progress dialog shows the token title and
		// message; after the token arrives it is retitled for the user lookup.
		assertEquals(activity.getString(R.string.get_token_title), progress.getTitle());
		assertEquals(activity.getString(R.string.get_token_message), progress.getMessage());
		serverAnswers();
		assertEquals(activity.getString(R.string.get_user_title), progress.getTitle());
		assertEquals(activity.getString(R.string.get_user_message), progress.getMessage());
		serverAnswers();
		// token-code-N yields user id code-N, which is valid, so the dialog ends dismissed and no
		// toast shows.
		assertFalse(dialog.isShowing());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void badLoginAnswersHandOnNullAndEachFailureShowsItsToast() {
		// Both a failed errno and text that is not JSON hand Setlogin(null) to the game and show
		// the format error.
		for (String answer : Arrays.asList("{\"errno\":1}", "not json")) {
			Matrix.setNextAnswer(answer);
			SmS.go360login();
			sdkRequest();
			assertEquals("Setlogin(null)", last());
			assertToast(R.string.data_format_error);
		}
		// Needed because showedToast checks all toasts so far: without the reset, the format error
		// toasts from the loop would make the negative check below fail.
		ShadowToast.reset();
		// An empty code parses, so the game receives Setlogin() with an empty argument and only
		// get_code_fail shows.
		Matrix.setNextAnswer("{\"errno\":0,\"data\":{\"code\":\"\"}}");
		SmS.go360login();
		sdkRequest();
		assertEquals("Setlogin()", last());
		assertEquals(activity.getString(R.string.get_code_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowToast.showedToast(activity.getString(R.string.data_format_error)));

		// The app-server tasks seldom answer null, so the token and user failure toasts are
		// reached by calling the listeners directly.
		activity.onGotTokenInfo(null);
		assertEquals(activity.getString(R.string.get_token_fail), ShadowToast.getTextOfLatestToast());
		activity.onGotUserInfo(null);
		assertEquals(activity.getString(R.string.get_user_fail), ShadowToast.getTextOfLatestToast());

		SmS.go360login();
		sdkRequest();
		// An SDK error while the token dialog is up must dismiss it.
		activity.onGotError(1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cancellingTheDialogOrDestroyingDropsThePendingRequest() {
		SmS.go360login();
		sdkRequest();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancelling must drop the pending token request: an answered token would retitle the
		// dialog for the user lookup, so a title still on get_token_title shows the request never
		// answered.
		dialog.cancel();
		serverAnswers();
		assertEquals(activity.getString(R.string.get_token_title), shadowOf(dialog).getTitle());

		SmS.go360login();
		sdkRequest();
		dialog = ShadowDialog.getLatestDialog();
		// Destroying the activity must likewise drop the pending request.
		controller.pause().stop().destroy();
		serverAnswers();
		assertEquals(activity.getString(R.string.get_token_title), shadowOf(dialog).getTitle());
	}

	@Test
	public void purchaseSendsTheItemAndShowsTheUnpaidAnswer() {
		String json = "{\"token\":\"t1\",\"id360\":\"q1\",\"productId\":\"p1\",\"name\":\"n1\","
				+ "\"id\":\"u1\",\"apporderId\":\"o1\"}";
		// Item ids 2, 3 and 4 map to these product names and amounts; the third buyshop argument
		// is 1 throughout.
		List<String[]> items = Arrays.asList(new String[] { "2", "10个哈乐果", "500" },
				new String[] { "3", "30个哈乐果", "1200" }, new String[] { "4", "100个哈乐果", "3000" });
		for (String[] item : items) {
			SmS.buyshop(Integer.parseInt(item[0]), json, 1);
			Intent pay = sdkRequest();
			assertEquals(2, pay.getIntExtra("function_code", 0));
			assertEquals(item[1], pay.getStringExtra("product_name"));
			assertEquals(item[2], pay.getStringExtra("amount"));
			assertEquals("t1", pay.getStringExtra("access_token"));
			assertEquals("q1", pay.getStringExtra("qihoo_user_id"));
			// product_id and app_order_id come from the productId and apporderId keys of the JSON.
			assertEquals("p1", pay.getStringExtra("product_id"));
			assertEquals("u1", pay.getStringExtra("app_user_id"));
			assertEquals("o1", pay.getStringExtra("app_order_id"));
			assertEquals(activity.getString(R.string.pay_callback_toast, 1, "unpaid"),
					ShadowToast.getTextOfLatestToast());
		}
		// Unpaid answers save nothing, so the game's last call is still the onResume() from
		// launch.
		assertEquals("onResume()", last());
	}

	@Test
	public void payAnswersSaveTheBuyOrShowTheirToast() {
		// error_code 0 is success: the game gets SetSaveBuy() and no toast shows, unlike
		// DialogActivity's pay, which toasts even on 0.
		Matrix.setNextAnswer("{\"error_code\":0}");
		SmS.buyshop(2, "{}", 1);
		sdkRequest();
		assertEquals("SetSaveBuy()", last());
		assertEquals(0, ShadowToast.shownToastCount());
		for (int code : new int[] { -1, -2 }) {
			Matrix.setNextAnswer("{\"error_code\":" + code + ",\"error_msg\":\"m\"}");
			SmS.buyshop(2, "{}", 1);
			sdkRequest();
			assertToast(R.string.pay_callback_toast, code, "m");
		}
		// Any other code, such as 7, is taken as malformed.
		Matrix.setNextAnswer("{\"error_code\":7,\"error_msg\":\"m\"}");
		SmS.buyshop(2, "{}", 1);
		sdkRequest();
		assertEquals(activity.getString(R.string.data_format_error), ShadowToast.getTextOfLatestToast());

		// Item 5 has no entry, so nothing reaches the SDK; sdkRequest would throw on the null
		// intent, hence the direct check.
		SmS.buyshop(5, "{}", 1);
		looper.idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void quitKeepsTheGameOnZeroAndOtherwiseExitsAndKills() {
		SmS.quitGame();
		// Button 0 of the quit dialog keeps the game running.
		assertEquals(9, sdkRequest().getIntExtra("function_code", 0));
		assertFalse(activity.isFinishing());

		// setNextAnswer lasts only until the next invokeActivity consumes it, so it is set right
		// before the call it is meant for.
		Matrix.setNextAnswer("{\"which\":1,\"label\":\"quit\"}");
		SmS.quitGame();
		sdkRequest();
		// Button 1 finishes and exits the game, and the destroy that follows also kills the
		// process, unlike the back-key path.
		assertTrue(activity.isFinishing());
		assertEquals("exitApp()", last());
		controller.pause().stop().destroy();
		looper.idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void shareAndProgressMessagesDoNothing() {
		// These share and progress calls start nothing and forward nothing to the game.
		SmS.fenxiang();
		SmS.shiziliang(3);
		SmS.guankashu(1, 2);
		looper.idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(Arrays.asList("onResume()"), ShadowSmS.received);
	}
}
