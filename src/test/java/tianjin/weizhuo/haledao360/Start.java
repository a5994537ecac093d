/*
 * Looks up the package's launch intent through the package manager, loads the class it names and
 * runs that activity through setup, so startup follows the manifest rather than a class named in
 * code.
 */
package tianjin.weizhuo.haledao360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: launches the launcher activity as Android's
 * launcher does; the engine's stand-in prints what it receives. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// This is null if the manifest declares no MAIN/LAUNCHER activity, and the next line would
		// then throw.
		Intent launch = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the declared class is not an Activity.
		Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() drives create, start, postCreate, resume and visible, and passing the launch
		// intent gives the activity the intent it would get from the launcher.
		Robolectric.buildActivity(activity, launch).setup();
	}
}
