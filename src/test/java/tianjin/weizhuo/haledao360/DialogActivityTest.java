/*
 * Drives DialogActivity through each start360 mode under Robolectric: 1 logs in, 2 asks to quit, 3
 * pays with the JSON given as str, and no extra just shows the dialog layout. Every test goes
 * through start(), which runs the answer Matrix posted and returns the intent sent to
 * ContainerActivity. That answer is Matrix's default for the function_code, or a JSON set just
 * before with setNextAnswer, and it decides the outcome. What reached the game is read from
 * ShadowSmS.received, and toasts and dialogs from Robolectric's shadows.
 */
package tianjin.weizhuo.haledao360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;

import java.time.Duration;
import java.util.Arrays;

import org.cocos2dx.lib.ShadowSmS;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

	/**
	 * Reassigned by every start() call, so after a second start the checks and direct listener
	 * calls below go to the newest instance.
	 */
	private DialogActivity activity;

	@Before
	public void clearRecord() {
		// received is static and shared by every test in the run, so it must be emptied before
		// each one or earlier calls would break the exact-list checks.
		ShadowSmS.received.clear();
	}

	/** Starts DialogActivity with start360 (none when null) and returns the request it made. */
	private Intent start(Integer start360, String str) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class);
		if (start360 != null) {
			// Without this branch the activity gets no start360 extra at all, the case that
			// withoutStart360ShowsTheDialogLayoutOnly covers; str carries the pay JSON in the pay
			// test and is null elsewhere.
			intent.putExtra("start360", start360).putExtra("str", str);
		}
		// setup() runs create, start, postCreate, resume and visible, so the SDK call has been
		// made by now; Matrix posts its answer to the main looper, which is why the idle below
		// must run before the game or the toasts see anything.
		activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the activity started nothing, as with no start360; otherwise the intent that
		// Matrix.invokeActivity started, which must name ContainerActivity.
		Intent request = shadowOf(activity).getNextStartedActivity();
		if (request != null) {
			assertEquals(ContainerActivity.class.getName(), request.getComponent().getClassName());
		}
		return request;
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void loginFinishesHandsTheCodeOnAndExchangesIt() {
		// Login sends function_code 1 and Matrix answers code-N, where N keeps counting across the
		// whole run because codeCount is never reset, hence the pattern check rather than a fixed
		// value.
		assertEquals(1, start(1, null).getIntExtra("function_code", 0));
		assertTrue(activity.isFinishing());
		assertTrue(ShadowSmS.received.get(0).matches("Setlogin\\(code-\\d+\\)"));
		// One second is well past the 100 ms ROUND_TRIP_MILLIS: TokenInfoTask turns code-N into
		// token-code-N, QihooUserInfoTask turns that back into user id code-N, which isValid
		// accepts, so no failure toast shows and the progress dialog ends dismissed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void loginFailuresShowTheirToasts() {
		// errno 1 is well-formed JSON but a failed login. The next invokeActivity consumes it, and
		// the game then receives Setlogin(null) with two toasts: the format error first and
		// get_code_fail last.
		Matrix.setNextAnswer("{\"errno\":1}");
		start(1, null);
		assertEquals(Arrays.asList("Setlogin(null)"), ShadowSmS.received);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.data_format_error)));
		assertEquals(activity.getString(R.string.get_code_fail), toast());
		// The app-server tasks give null only for an empty code or a token they did not make, so
		// the token and user failure toasts are reached by calling the listeners directly.
		activity.onGotTokenInfo(null);
		assertEquals(activity.getString(R.string.get_token_fail), toast());
		activity.onGotUserInfo(null);
		assertEquals(activity.getString(R.string.get_user_fail), toast());

		// A fresh login leaves the token request's progress dialog up, and onGotError must dismiss
		// it.
		start(1, null);
		activity.onGotError(1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void quitOnZeroFinishesOnlyThisAndOtherwiseExits() {
		// Quit sends function_code 9; the default answer, button 0, finishes only this activity
		// and hands nothing to the game.
		assertEquals(9, start(2, null).getIntExtra("function_code", 0));
		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList(), ShadowSmS.received);

		// Button 1 also finishes, and in addition sends exitApp() to the game.
		Matrix.setNextAnswer("{\"which\":1}");
		start(2, null);
		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList("exitApp()"), ShadowSmS.received);
	}

	@Test
	public void payUsesTheJsonAndShowsEachAnswer() {
		// Only token, id360 and id are checked against the pay intent; product_id and amount come
		// out as shopid1010 and 100 though this JSON holds neither.
		String json = "{\"token\":\"t1\",\"id360\":\"q1\",\"name\":\"n1\",\"id\":\"u1\"}";
		Intent pay = start(3, json);
		assertEquals(2, pay.getIntExtra("function_code", 0));
		assertEquals("t1", pay.getStringExtra("access_token"));
		assertEquals("q1", pay.getStringExtra("qihoo_user_id"));
		assertEquals("u1", pay.getStringExtra("app_user_id"));
		assertEquals("100", pay.getStringExtra("amount"));
		assertEquals("shopid1010", pay.getStringExtra("product_id"));
		// The default pay answer is error_code 1 with error_msg unpaid, formatted into
		// pay_callback_toast as 1 and unpaid.
		assertEquals(activity.getString(R.string.pay_callback_toast, 1, "unpaid"), toast());
		// Codes 0, -1 and -2 all get the same toast with their code and message. Even 0 is only
		// shown: nothing is saved with the game, as the empty received list below confirms.
		for (int code : new int[] { 0, -1, -2 }) {
			Matrix.setNextAnswer("{\"error_code\":" + code + ",\"error_msg\":\"m\"}");
			start(3, json);
			assertEquals(activity.getString(R.string.pay_callback_toast, code, "m"), toast());
		}
		// Any other error_code, such as 7, is treated as a malformed answer.
		Matrix.setNextAnswer("{\"error_code\":7,\"error_msg\":\"m\"}");
		start(3, json);
		assertEquals(activity.getString(R.string.data_format_error), toast());
		assertEquals(Arrays.asList(), ShadowSmS.received);
	}

	@Test
	public void withoutStart360ShowsTheDialogLayoutOnly() {
		// With no start360, nothing goes to the SDK, the content view is the dialog layout's
		// FrameLayout, and the activity stays open.
		assertNull(start(null, null));
		assertTrue(shadowOf(activity).getContentView() instanceof FrameLayout);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backFinishesAndHandsTheFixedCode() {
		start(null, null);
		// Back hands the fixed code 123456 to Setlogin whatever its argument.
		activity.Back("ignored");
		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList("Setlogin(123456)"), ShadowSmS.received);
	}
}
