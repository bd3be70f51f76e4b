package com.mideno.atpass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mideno.atpass.activities.MainActivity;
import com.mideno.atpass.activities.PINSetupActivity;
import com.mideno.atpass.activities.TokensSelectionActivity;
import com.mideno.atpass.security.PinManager;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a user starts it: MainActivity first, then each screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void eachTestIsANewProcess() {
		freshProcess();
	}

	/** The managers are process-wide singletons: what a new process would have. */
	protected static void freshProcess() {
		ApplicationManager.getInstance().deInitialize();
		PinManager.getInstance().deInitialize();
	}

	/** The token list of an app whose PIN setup was skipped. */
	protected static TokensSelectionActivity tokenList() {
		PINSetupActivity setup = start(PINSetupActivity.class);
		setup.onOptionsItemSelected(new RoboMenuItem(R.id.nav_id_skip));
		return opened(setup, TokensSelectionActivity.class);
	}

	protected static <T extends Activity> T start(Class<T> expected) {
		return opened(Robolectric.buildActivity(MainActivity.class).setup().get(), expected);
	}

	/** The last screen of this class that was started, brought up as the system would. */
	protected static <T extends Activity> T opened(Activity from, Class<T> expected) {
		Intent intent = started(expected);
		assertNotNull(expected.getSimpleName() + " was not opened", intent);
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** The intent that last started a screen of this class, if any; forgets every started intent. */
	protected static Intent started(Class<? extends Activity> screen) {
		idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
				break;
			}
		}
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return intent;
	}

	protected static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	protected static Dialog dialog() {
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}

	/** A view of an activity, a dialog or another view. */
	protected static View view(Object screen, int id) {
		if (screen instanceof View) {
			return ((View) screen).findViewById(id);
		}
		return screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
	}

	protected static String text(Object screen, int id) {
		return ((TextView) view(screen, id)).getText().toString();
	}

	protected static String message(Dialog dialog) {
		return text(dialog, android.R.id.message);
	}

	/** Presses a dialog button: android.R.id.button1 is the positive one, button2 the negative. */
	protected static void press(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
		idle();
	}

	protected static void type(Object screen, int id, String text) {
		((EditText) view(screen, id)).setText(text);
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
