/*
 * Covers the two ways SelectCityActivity is reached. From SplashScreen after its timeout, a tap
 * saves the city and starts MainActivity. From MainActivity's change-city menu, a tap saves the
 * city and returns it as the activity result. open builds the activity from whatever intent the
 * previous screen started and returns its list.
 */
package com.lorvafen.blizzard;

import static com.lorvafen.blizzard.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvafen.blizzard.activity.MainActivity;
import com.lorvafen.blizzard.activity.SelectCityActivity;
import com.lorvafen.blizzard.activity.SplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectCityActivityTest {

	@Before
	public void setUp() {
		serve();
	}

	private ListView open(Intent intent) {
		return Robolectric.buildActivity(SelectCityActivity.class, intent).setup().get().getListView();
	}

	@Test
	public void tapSavesCityAndOpensMain() {
		Robolectric.buildActivity(SplashScreen.class).setup();
		// Running the splash's timeout makes it start the city list, and that intent is then used
		// to build the activity.
		idleFor(SplashScreen.SPLASH_TIME_OUT);
		ListView list = open(nextStarted());
		assertEquals(7, list.getCount());
		// Row 4 is Караганда, whose id 28 is expected in the prefs and the extra below.
		assertEquals("Караганда", ((TextView) list.getChildAt(4).findViewById(R.id.cityName)).getText().toString());

		shadowOf(list).performItemClick(4);
		assertEquals(28, prefs().getInt("city", 0));
		Intent next = nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(28, next.getIntExtra("cityId", 0));
	}

	@Test
	public void fromMainMenuReturnsCityAsResult() {
		// Main starts with city 24, the city that row 1 also stands for.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("cityId", 24)).setup().get();
		// ActionBarSherlock builds its menu on its own window, so optionsMenu fetches it by
		// reflection rather than through the activity.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(main).findItem(R.id.change_city_menu));
		// Main starts the list for a result, so the intent is taken from the for-result queue.
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		ListView list = open(started);
		// The list's context is the SelectCityActivity that owns it.
		Activity select = (Activity) list.getContext();

		shadowOf(list).performItemClick(1);
		assertEquals(24, prefs().getInt("city", 0));
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals(24, shadowOf(select).getResultIntent().getIntExtra("cityId", 0));
	}
}
