/*
 * Opens the map for the main list's shares, and also the bare base map, checking markers, the
 * camera target and the info window that leads to a share. The shares come from the intent
 * MainActivity starts. One copy with a malformed place string is added to them before MapActivity
 * is built.
 */
package com.lorvafen.blizzard;

import static com.lorvafen.blizzard.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lorvafen.blizzard.activity.BaseMap;
import com.lorvafen.blizzard.activity.MainActivity;
import com.lorvafen.blizzard.activity.MapActivity;
import com.lorvafen.blizzard.activity.ShareActivity;
import com.lorvafen.blizzard.activity.data.Shares;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	@Before
	public void setUp() {
		serve();
	}

	static GoogleMap map(android.support.v4.app.FragmentActivity a, int id) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(id)).getMap();
	}

	@Test
	public void mainMenuMapShowsSharesWithPlaces() {
		prefs().edit().putInt("city", 28).commit(); // a saved city whose centre is not the default one
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("cityId", 24);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		// Waits for all four shares before opening the map, so that the intent carries them.
		waitUntil(() -> ((ListView) main.findViewById(R.id.sharesList)).getCount() == 4);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(main).findItem(R.id.map_menu));
		Intent next = nextStarted();
		Shares shares = (Shares) next.getSerializableExtra("shares");
		// This copy of the first share has a ya_map whose first part is not a number; the map
		// still ends up with two markers.
		Map<String, String> bad = new HashMap<String, String>(shares.getShareByPosition(0));
		bad.put("ya_map", "71.4,север;15;ул. Абая");
		shares.addShare(bad);

		MapActivity a = Robolectric.buildActivity(MapActivity.class, next).setup().get();
		GoogleMap map = map(a, R.id.map_content);
		assertEquals(2, map.getMarkers().size());
		Marker m = map.getMarkers().get(1);
		// Marker 1 sits at 51.13, 71.41, compared within 1e-9.
		assertEquals(51.13, m.getPosition().latitude, 1e-9);
		assertEquals(71.41, m.getPosition().longitude, 1e-9);
		assertEquals(49.8, map.getCamera().target.latitude, 1e-9);
		assertEquals(73.116667, map.getCamera().target.longitude, 1e-9);

		// The info window's text is the map view's first child; clicking it opens share 101 and
		// finishes the map activity.
		TextView info = (TextView) map.getView().getChildAt(0);
		assertEquals("Стрижка и укладка со скидкой 50%", info.getText().toString());
		info.performClick();
		Intent share = nextStarted();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("101", share.getStringExtra("shares_id"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void baseMapShowsMarkerAtZero() {
		// BaseMap on its own puts one marker titled "Marker" at 0, 0.
		BaseMap a = Robolectric.buildActivity(BaseMap.class).setup().get();
		Marker m = map(a, R.id.frgmCont).getMarkers().get(0);
		assertEquals(0, m.getPosition().latitude, 0);
		assertEquals(0, m.getPosition().longitude, 0);
		assertEquals("Marker", m.getTitle());
	}
}
