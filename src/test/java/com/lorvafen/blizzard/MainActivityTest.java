/*
 * Exercises the main shares screen for a city picked in SelectCityActivity: the list and its
 * images, the sliding category menu, search, the options menu before and after sign-in, changing
 * the city and refreshing. Helpers start MainActivity from the intent the city list starts, keep
 * its controller for lifecycle calls, and read the list back as a string of share ids. Menu
 * actions go through onMenuItemSelected, using real options-menu items or a home item. Tests that
 * set StubServer to down or to error pages reset it in a finally block.
 */
package com.lorvafen.blizzard;

import static com.lorvafen.blizzard.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.loopj.android.http.PersistentCookieStore;
import com.lorvafen.blizzard.activity.*;
import com.lorvafen.blizzard.activity.data.Shares;
import com.lorvafen.blizzard.views.SharesListAdapter;
import com.lorvafen.blizzard.views.SharesListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * These are positions in SelectCityActivity's list, not city ids.
	 */
	static final int ASTANA = 1, KARAGANDA = 4; // rows of the city list
	/**
	 * Held so a test can pause and resume the activity it started.
	 */
	ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		serve();
	}

	/** Picks the city in SelectCityActivity as SplashScreen opens it and starts MainActivity from its intent. */
	private MainActivity start(int row) {
		SelectCityActivity select = Robolectric.buildActivity(SelectCityActivity.class, new Intent().putExtra("null", 0)).setup().get();
		shadowOf(select.getListView()).performItemClick(row);
		controller = Robolectric.buildActivity(MainActivity.class, nextStarted());
		return controller.setup().get();
	}

	private MainActivity loaded(int row) {
		MainActivity main = start(row);
		// "Loaded" here means the sliding category menu has its adapter.
		waitUntil(() -> menuList(main).getExpandableListAdapter() != null);
		return main;
	}

	private static ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.sharesList);
	}

	private static ExpandableListView menuList(MainActivity main) {
		return (ExpandableListView) main.findViewById(R.id.expSlidingListView);
	}

	private static String ids(MainActivity main) {
		List<String> ids = new ArrayList<>();
		ListAdapter a = list(main).getAdapter();
		// Reads shares_id from each item, which is a map; with no adapter the result is "[]".
		for (int i = 0; a != null && i < a.getCount(); i++) ids.add(((Map<?, ?>) a.getItem(i)).get("shares_id").toString());
		return ids.toString();
	}

	private static void select(MainActivity main, int id) {
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(main).findItem(id));
	}

	private static void home(MainActivity main) {
		// A home item stands for the action bar's up button, which toggles the sliding menu.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
	}

	@Test
	public void loadImageShowsTheBitmapOnlyInTheRowOfItsPosition() {
		MainActivity main = loaded(ASTANA);
		// A separate adapter over the same shares lets loadImage be checked on views the list does
		// not own.
		SharesListAdapter a = new SharesListAdapter(main, null, ((SharesListView) list(main)).getShares());
		ImageView second = a.getView(1, null, list(main)).findViewById(R.id.shareImage);
		// loadImage(1) fills only position 1; row 0 keeps the empty_gallery placeholder.
		a.loadImage(1);
		waitUntil(() -> shadowOf(second.getDrawable()).getCreatedFromResId() != R.drawable.empty_gallery);
		ImageView first = a.getView(0, null, list(main)).findViewById(R.id.shareImage);
		assertEquals(R.drawable.empty_gallery, shadowOf(first.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void showsTheCitysSharesWithImagesAndOpensATappedShare() {
		MainActivity main = loaded(ASTANA);
		assertEquals("Астана", main.getTitle().toString());
		assertEquals("[101, 102, 103, 104]", ids(main));
		View row = list(main).getAdapter().getView(0, null, list(main));
		assertEquals("Стрижка и укладка со скидкой 50%", text(row, R.id.shareText));
		ImageView img = row.findViewById(R.id.shareImage);
		// A row starts with the placeholder and swaps in its loaded image later.
		assertEquals(R.drawable.empty_gallery, shadowOf(img.getDrawable()).getCreatedFromResId());
		waitUntil(() -> shadowOf(img.getDrawable()).getCreatedFromResId() != R.drawable.empty_gallery);

		shadowOf(list(main)).performItemClick(2);
		Intent share = nextStarted();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("103", share.getStringExtra("shares_id"));
	}

	@Test
	public void serverNotAnsweringShowsTheInternetError() {
		// With the server not answering, the connection error appears and the progress bar is
		// hidden.
		StubServer.down = true;
		try {
			MainActivity main = start(ASTANA);
			waitUntil(() -> latestDialog() != null);
			assertEquals("Ошибка соединения", title(latestDialog()));
			assertEquals(View.GONE, main.findViewById(R.id.share_progress_bar).getVisibility());
		} finally {
			StubServer.down = false;
		}
	}

	@Test
	public void categoryMenuGroupsCountsAndFilters() {
		MainActivity main = loaded(ASTANA);
		ExpandableListView menu = menuList(main);
		ExpandableListAdapter a = menu.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		// Builds "group: child count ..." for each group, so the whole menu is checked in one
		// string.
		for (int g = 0; g < a.getGroupCount(); g++) {
			sb.append(text(a.getGroupView(g, false, null, menu), R.id.owner_name_tv)).append(':');
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				View child = a.getChildView(g, c, false, null, menu);
				sb.append(' ').append(text(child, R.id.categoty_name)).append(' ').append(text(child, R.id.category_count));
			}
			sb.append(';');
		}
		assertEquals("Красота и здоровье: Салоны красоты 1 Фитнес 1;Развлечения и обучение: Обучение 1;Товары: Электроника 1;", sb.toString());

		// Each home press toggles the menu: shown, hidden, then shown again for the filter step.
		assertFalse(menu.isShown());
		home(main);
		assertTrue(menu.isShown());
		home(main);
		assertFalse(menu.isShown());
		home(main);
		menu.expandGroup(0);
		// Lets the expanded children get laid out so they can be found among the list's child
		// views.
		idleFor(100);
		View fitness = null;
		for (int i = 0; i < menu.getChildCount(); i++) {
			TextView name = menu.getChildAt(i).findViewById(R.id.categoty_name);
			if (name != null && name.getText().toString().equals("Фитнес")) fitness = menu.getChildAt(i);
		}
		// Choosing Фитнес closes the menu and filters the list to its one share, 104.
		menu.performItemClick(fitness, menu.getPositionForView(fitness), 0);
		assertFalse(menu.isShown());
		assertEquals("[104]", ids(main));
		shadowOf(list(main)).performItemClick(0);
		assertEquals("104", nextStarted().getStringExtra("shares_id"));

		// With the menu open, back closes the menu and does not finish the activity.
		home(main);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(menu.isShown());
		assertFalse(main.isFinishing());
	}

	@Test
	public void searchFiltersFromFourCharactersIgnoringCase() {
		MainActivity main = loaded(ASTANA);
		SearchView search = (SearchView) ((ViewGroup) optionsMenu(main).findItem(R.id.menu_search).getActionView()).getChildAt(0);
		// Three characters leave the list alone; the full word in capitals filters it to 103.
		search.setQuery("нау", false);
		assertEquals("[101, 102, 103, 104]", ids(main));
		search.setQuery("НАУШНИКИ", false);
		assertEquals("[103]", ids(main));
		// A short query after a filter keeps that filter; an empty query brings back all four
		// shares.
		search.setQuery("нау", false);
		assertEquals("[103]", ids(main));
		search.setQuery("", false);
		assertEquals("[101, 102, 103, 104]", ids(main));
	}

	@Test
	public void menuFollowsSignInAndItsItemsOpenTheirScreens() {
		MainActivity main = loaded(ASTANA);
		assertNull(optionsMenu(main).findItem(R.id.signOut_menu));
		select(main, R.id.sign_up_menu);
		assertEquals(RegistrationActivity.class.getName(), nextStarted().getComponent().getClassName());
		select(main, R.id.sign_in_menu);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup().get();
		((TextView) login.findViewById(R.id.loginEtv)).setText("club@example.com");
		((TextView) login.findViewById(R.id.passwordEtv)).setText("secret1");
		login.findViewById(R.id.signInBtn).performClick();
		waitUntil(login::isFinishing);
		// Pausing and resuming lets MainActivity see the new sign-in state before its menu is
		// checked.
		controller.pause().resume();
		idleFor(100);
		assertNull(optionsMenu(main).findItem(R.id.sign_in_menu));

		select(main, R.id.map_menu);
		Intent map = nextStarted();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(4, ((Shares) map.getSerializableExtra("shares")).getSize());
		select(main, R.id.user_cuppons_menu);
		assertEquals(CupponsActivity.class.getName(), nextStarted().getComponent().getClassName());
		select(main, R.id.user_profile_menu);
		assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());

		String sid = null;
		// Finds the session cookie the app holds, to match it against StubServer's private
		// sessions map.
		for (org.apache.http.cookie.Cookie c : new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies())
			if (c.getName().equals("PHPSESSID")) sid = c.getValue();
		Map<String, String> sessions = ReflectionHelpers.getStaticField(StubServer.class, "sessions");
		assertEquals("club@example.com", sessions.get(sid));
		select(main, R.id.signOut_menu);
		assertEquals(0, prefs().getInt("autorized", -1));
		// The concatenation is "" only when login and pass are both empty, since a null would
		// print "null".
		assertEquals("", prefs().getString("login", null) + prefs().getString("pass", null));
		String session = sid;
		// Sign-out must both end the server session and reload the list before the sign-in item is
		// checked.
		waitUntil(() -> !sessions.containsKey(session) && main.findViewById(R.id.share_progress_bar).getVisibility() == View.GONE);
		assertNotNull(optionsMenu(main).findItem(R.id.sign_in_menu));
	}

	@Test
	public void changedCityReplacesTheListAndRefreshReloadsIt() {
		MainActivity main = loaded(ASTANA);
		select(main, R.id.change_city_menu);
		Intent request = nextStarted();
		SelectCityActivity select = Robolectric.buildActivity(SelectCityActivity.class, request).setup().get();
		shadowOf(select.getListView()).performItemClick(KARAGANDA);
		assertTrue(select.isFinishing());
		// Robolectric does not pass results between separately built activities, so the city
		// choice is handed back here.
		shadowOf(main).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		waitUntil(() -> main.findViewById(R.id.share_progress_bar).getVisibility() == View.GONE);
		assertEquals("Караганда", main.getTitle().toString());
		assertEquals("[201, 202]", ids(main));

		select(main, R.id.refresh_menu);
		// Refresh shows the progress bar at once and reloads the same two shares.
		assertEquals(View.VISIBLE, main.findViewById(R.id.share_progress_bar).getVisibility());
		waitUntil(() -> main.findViewById(R.id.share_progress_bar).getVisibility() == View.GONE);
		assertEquals("[201, 202]", ids(main));
	}

	@Test
	public void aReplyThatIsNotJsonShowsTheInternetError() {
		StubServer.errorPage = true;
		try {
			start(ASTANA);
			waitUntil(() -> latestDialog() != null);
			assertEquals("Ошибка соединения", title(latestDialog()));
		} finally {
			StubServer.errorPage = false;
		}
	}
}
