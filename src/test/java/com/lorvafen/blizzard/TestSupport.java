package com.lorvafen.blizzard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvafen.blizzard.activity.LoginActivity;
import com.lorvafen.blizzard.activity.RegistrationActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared steps of the tests: the stub server, the main looper, prefs, menus and dialogs. */
public class TestSupport {

	public static void serve() {
		StubServer.start();
	}

	/** Lets the app's HTTP callbacks and AsyncTasks reach the paused main looper until cond holds. */
	public static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets replies reach the main looper for millis of real time, where no screen shows their arrival. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("blizzard", Context.MODE_PRIVATE);
	}

	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	public static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	public static String title(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	/** The options menu an ActionBarSherlock activity built on its window. */
	public static Menu optionsMenu(Activity activity) {
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
				ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	/** Signs in through LoginActivity as a user does; its session cookie then goes with later calls. */
	public static void signIn(String login, String pass) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.loginEtv)).setText(login);
		((EditText) a.findViewById(R.id.passwordEtv)).setText(pass);
		a.findViewById(R.id.signInBtn).performClick();
		waitUntil(a::isFinishing);
	}

	/** Fills RegistrationActivity's form and taps its button; returns once its answer dialog shows. */
	public static RegistrationActivity signUp(String login, String pass) {
		AlertDialog before = latestDialog();
		RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		((EditText) a.findViewById(R.id.loginEtv)).setText(login);
		((EditText) a.findViewById(R.id.passwordEtv)).setText(pass);
		((EditText) a.findViewById(R.id.again_passwordEtv)).setText(pass);
		a.findViewById(R.id.signUpBtn).performClick();
		waitUntil(() -> latestDialog() != before);
		return a;
	}
}
