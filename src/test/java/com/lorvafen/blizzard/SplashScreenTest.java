/*
 * Tests SplashScreen's routing. With no stored login it starts SelectCityActivity after
 * SPLASH_TIME_OUT. With a stored login it signs in and starts MainActivity with the saved city,
 * and a failed sign-in shows a dialog. A GPS fix simulated through Robolectric's LocationManager
 * shadow lets the geocoder's reply choose a city before the timeout. A reply after the timeout
 * starts nothing, and destroying the screen removes its location listeners. start writes login,
 * password and city to the prefs before the activity is built.
 */
package com.lorvafen.blizzard;

import static com.lorvafen.blizzard.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.lorvafen.blizzard.activity.MainActivity;
import com.lorvafen.blizzard.activity.SelectCityActivity;
import com.lorvafen.blizzard.activity.SplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Before
	public void setUp() {
		serve();
	}

	private SplashScreen start(String login, String pass, int city) {
		// commit writes the prefs before the activity is created and reads them.
		prefs().edit().putString("login", login).putString("pass", pass).putInt("city", city).commit();
		return Robolectric.buildActivity(SplashScreen.class).setup().get();
	}

	@Test
	public void withoutLoginRoutesToCityChoiceAfterTimeout() {
		SplashScreen splash = start("", "", 0);
		assertEquals("авторизация...", ((TextView) splash.findViewById(R.id.authotize_tv)).getText().toString());

		idleFor(SplashScreen.SPLASH_TIME_OUT);
		assertEquals(SelectCityActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void storedLoginSignsInAndOpensSavedCity() {
		start("user@example.com", "secret2", 28);
		// "autorized" turns 1 once the stored login has been accepted.
		waitUntil(() -> prefs().getInt("autorized", 0) == 1);

		// Even after a successful sign-in, MainActivity starts only when the timeout runs.
		idleFor(SplashScreen.SPLASH_TIME_OUT);
		Intent next = nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(28, next.getIntExtra("cityId", 0));
	}

	@Test
	public void wrongPasswordShowsDialogAndContinueRoutesOn() {
		// The flag is preset to 1 so the test can show that a rejected password resets it to 0.
		prefs().edit().putInt("autorized", 1).commit();
		start("user@example.com", "wrong", 24);
		waitUntil(() -> latestDialog() != null);
		AlertDialog dialog = latestDialog();
		assertEquals("Ошибка авторизации", title(dialog));
		assertEquals(0, prefs().getInt("autorized", -1));

		// The negative button lets the screen carry on, and after the timeout it still opens
		// MainActivity with the stored city 24.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleFor(SplashScreen.SPLASH_TIME_OUT);
		Intent next = nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(24, next.getIntExtra("cityId", 0));
	}

	@Test
	public void signInTransportFailureShowsInternetDialog() {
		// down is a static switch that makes the stub server fail requests, and the finally block
		// clears it for later tests.
		StubServer.down = true;
		try {
			start("user@example.com", "secret2", 24);
			waitUntil(() -> latestDialog() != null);
			assertEquals("Ошибка соединения", title(latestDialog()));
		} finally {
			StubServer.down = false;
		}
	}

	private static ShadowLocationManager gps() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	private static void fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		gps().simulateLocation(fix);
	}

	/** A GPS fix at lat,lng; the geocoder's reply (before the timeout) decides the next screen. */
	private Intent afterFix(double lat, double lng) {
		// uptimeMillis follows the looper's simulated clock, which idleFor advances.
		long t0 = SystemClock.uptimeMillis();
		start("", "", 0);
		fix(lat, lng);
		waitUntil(() -> {
			// Each poll moves the simulated clock by 1 ms, so the timeout is not reached unless
			// the reply takes that many polls.
			idleFor(1);
			return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
		});
		// Being under the timeout shows that the geocoder's reply, not the timer, started the next
		// screen.
		assertTrue(SystemClock.uptimeMillis() - t0 < SplashScreen.SPLASH_TIME_OUT);
		return nextStarted();
	}

	@Test
	public void gpsFixNearCityOpensMainWithIt() {
		// The point 49.81, 73.10 is matched to Караганда, city 28, which is saved and passed on as
		// the title of MainActivity.
		Intent next = afterFix(49.81, 73.10);
		assertEquals(28, prefs().getInt("city", 0));
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(28, next.getIntExtra("cityId", 0));
		assertEquals("Караганда", Robolectric.buildActivity(MainActivity.class, next).setup().get().getTitle().toString());
	}

	@Test
	public void gpsFixFarFromCitiesOpensCityChoice() {
		// No city matches this point, so nothing is saved and the city list opens.
		Intent next = afterFix(47.0, 60.0);
		assertEquals(0, prefs().getInt("city", 0));
		assertEquals(SelectCityActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void geocodeReplyAfterTheTimeoutOpensNothingMore() {
		start("", "", 0);
		idleFor(SplashScreen.SPLASH_TIME_OUT);
		assertEquals(SelectCityActivity.class.getName(), nextStarted().getComponent().getClassName());
		fix(49.81, 73.10);
		// Waits until the screen has dropped its location listeners after the fix, then runs one
		// more millisecond so a posted reply could act.
		waitUntil(() -> gps().getLocationUpdateListeners().isEmpty());
		idleFor(1);
		assertNull(nextStarted());
	}

	@Test
	public void leavingStopsTheGps() {
		prefs().edit().putString("login", "").putString("pass", "").putInt("city", 0).commit();
		// Runs the full teardown so that the listener removal on leaving can be checked.
		Robolectric.buildActivity(SplashScreen.class).setup().pause().stop().destroy();
		assertTrue(gps().getLocationUpdateListeners().isEmpty());
	}
}
