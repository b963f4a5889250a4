/*
 * Shows the share list for one city and lets the user narrow it by category or by name. Loading
 * runs through MainActivityLoader callbacks in a fixed order: loadShares leads to getAllShareList,
 * which stores the full list in the shares field and only then requests categories. That order
 * lets getAllCategoryList keep just the categories that some loaded share points to through its
 * "podcateg" value. The shares field stays the unfiltered source; category clicks, sliding-menu
 * child clicks and the search box each build a new Shares subset from it and pass that to
 * sharesList. The options menu is rebuilt from the stored "autorized" flag each time it is
 * prepared.
 */
package com.lorvafen.blizzard.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.fedorvlasov.lazylist.FileCache;
import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.Categories;
import com.lorvafen.blizzard.activity.data.Shares;
import com.lorvafen.blizzard.activity.loader.LoginActivityLoader;
import com.lorvafen.blizzard.activity.loader.MainActivityLoader;
import com.lorvafen.blizzard.adapters.ExpandableCategoryAdapter;
import com.lorvafen.blizzard.utils.ArrayUtils;
import com.lorvafen.blizzard.utils.ErrorDialogBuilder;
import com.lorvafen.blizzard.views.SharesListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Map;

public class MainActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener,
		MainActivityLoader.MainLoaderHandler {

	/**
	 * Created in onCreate; every later handler reads it without a null check.
	 */
	private SlidingMenu slidingMenu;
	LinearLayout share_progress_bar;
	MainActivityLoader mainLoader;
	/**
	 * Only the categories that match at least one loaded share; rebuilt on each category load.
	 */
	private Categories categories;
	/**
	 * Full list from the last share load, and the source for every filter; null until
	 * getAllShareList first runs, which is why the search listeners check it.
	 */
	private Shares shares;
	SharesListView sharesList;
	/**
	 * City code from the launching intent or from SelectCityActivity; refresh reuses it, and it
	 * stays 0 if the activity started without extras.
	 */
	int cityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		sharesList = (SharesListView) findViewById(R.id.sharesList);
		sharesList.setCacheColorHint(Color.TRANSPARENT);

		share_progress_bar = (LinearLayout) findViewById(R.id.share_progress_bar);

		mainLoader = new MainActivityLoader(MainActivity.this);
		mainLoader.setHandler(this);
		// Without extras nothing loads and the title keeps its default; the list stays empty until
		// a city is chosen from the menu.
		if (getIntent().getExtras() != null) {
			cityId = getIntent().getExtras().getInt("cityId");
			// cityCodes and cityNames are read as parallel arrays: the position of the code in one
			// gives the name in the other, so a code at index 2 selects the third name. A negative
			// index leaves the title unchanged.
			int[] arr = getResources().getIntArray(R.array.cityCodes);
			int index = ArrayUtils.indexOf(arr, cityId);
			String[] cityArr = getResources().getStringArray(R.array.cityNames);
			if (index >= 0) {
				setTitle(cityArr[index]);
			}
			// The list stays hidden behind the progress bar until getAllShareList or failure calls
			// setProgress(false).
			setProgress(true);
			mainLoader.loadShares(String.valueOf(cityId));
		}

		// set slidingmenu
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setMenu(R.layout.slidingmenu_expandable);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setIcon(R.drawable.ik3);

		// The position is resolved against the Shares that sharesList currently holds, not the
		// shares field, so a filtered list still opens the share that was tapped.
		sharesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent i = new Intent(MainActivity.this, ShareActivity.class);
				i.putExtra("shares_id", sharesList.getShares().getShareByPosition(position).get("shares_id"));
				startActivity(i);
			}
		});
	}

	/**
	 * true shows the progress bar and hides the list; false does the reverse.
	 */
	private void setProgress(Boolean flag) {
		if (flag) {
			sharesList.setVisibility(View.GONE);
			share_progress_bar.setVisibility(View.VISIBLE);
		}
		if (!flag) {
			share_progress_bar.setVisibility(View.GONE);
			sharesList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reacts only to clicks from categoryListView. Category id "0" restores the full list. Any
	 * other id keeps shares whose "podcateg" equals it as a string, so "5" matches "5" but not
	 * "05". The content is shown again afterwards.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		switch (parent.getId()) {
		case R.id.categoryListView:

			String categ_id = categories.getCategoryByPosition(position).get("id");
			Log.d("myLog", String.valueOf(categ_id));
			Shares sorted_shares = new Shares();
			if (!categ_id.equals("0")) {
				for (int index = 0; index < shares.getSize(); index++) {
					Map<String, String> map = shares.getShareByPosition(index);
					if (map.get("podcateg").equals(categ_id)) {
						sorted_shares.addShare(map);
					}
				}
				sharesList.setShares(sorted_shares);
			} else {
				sharesList.setShares(shares);
			}
			slidingMenu.showContent();
			break;

		default:
			break;
		}

	}

	/* (non-Javadoc)
	 * @see com.lorvafen.blizzard.activity.loader.MainActivityLoader.MainLoaderHandler#getAllShareList(com.lorvafen.blizzard.activity.data.Shares)
	 */
	@Override
	public void getAllShareList(Shares shares) {
		// The shares field must be set before loadCategory is called, because getAllCategoryList
		// reads it to filter categories.
		setProgress(false);
		this.shares = shares;
		sharesList.setShares(shares);
		mainLoader.loadCategory();
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.blizzard.activity.loader.MainActivityLoader.MainLoaderHandler#getAllCategoryList(com.lorvafen.blizzard.activity.data.Categories)
	 */
	@Override
	public void getAllCategoryList(Categories categ) {
		setProgress(false);
		// Keeps a category only if some share's "podcateg" and the category's "id", both parsed
		// with Integer.valueOf, are equal. Here "05" and "5" do match, unlike in the string
		// filters. A non-numeric value throws NumberFormatException.
		categories = new Categories();

		for (int i = 0; i < categ.getSize(); i++) {
			boolean flag = false;

			// The inner loop keeps scanning after a match; flag only records whether any match
			// occurred.
			for (int y = 0; y < shares.getSize(); y++) {

				int shareId = Integer.valueOf(shares.getShareByPosition(y).get("podcateg"));
				int categId = Integer.valueOf(categ.getCategoryByPosition(i).get("id"));

				if (shareId == categId) {
					flag = true;
				}
			}
			if (flag == true) {
				categories.addCategory(categ.getCategoryByPosition(i));
			}
		}

		// The new Categories starts empty, so ownersList is copied over from the loaded set.
		categories.ownersList = categ.ownersList;
		ExpandableCategoryAdapter expAdapter = new ExpandableCategoryAdapter(categories, MainActivity.this, shares);
		ExpandableListView expSlidingListView = (ExpandableListView) findViewById(R.id.expSlidingListView);
		expSlidingListView.setAdapter(expAdapter);

		expSlidingListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				// The category id comes from the podcategory_id TextView inside the clicked row,
				// not from the adapter positions. It is then filtered with the same "0" and
				// string-equality rules as onItemClick. Returning false leaves the click
				// unconsumed.
				String categ_id = ((TextView) v.findViewById(R.id.podcategory_id)).getText().toString();
				Log.d("myLog", String.valueOf(categ_id));
				Shares sorted_shares = new Shares();
				if (!categ_id.equals("0")) {
					for (int index = 0; index < shares.getSize(); index++) {
						Map<String, String> map = shares.getShareByPosition(index);
						if (map.get("podcateg").equals(categ_id)) {
							sorted_shares.addShare(map);
						}
					}
					sharesList.setShares(sorted_shares);
				} else {
					sharesList.setShares(shares);
				}
				slidingMenu.showContent();
				return false;
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.blizzard.activity.loader.MainActivityLoader.MainLoaderHandler#failure()
	 */
	@Override
	public void failure() {
		// Also hides the progress bar, so a failed load does not leave it showing.
		new ErrorDialogBuilder(this)
		.showInetDialog();
		setProgress(false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; unknown ids go to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent();
			} else {
				slidingMenu.showMenu();
			}

			break;

		case R.id.map_menu:
			Intent map_intent = new Intent(this, MapActivity.class);
			// Sends the full shares field, not the filtered view, and it is null if no load has
			// finished yet.
			map_intent.putExtra("shares", shares);
			startActivity(map_intent);
			break;

		case R.id.user_cuppons_menu:
			Intent intent4 = new Intent(this, CupponsActivity.class);
			startActivity(intent4);
			break;

		case R.id.user_profile_menu:
			Intent intent3 = new Intent(this, ProfileActivity.class);
			startActivity(intent3);
			break;

		case R.id.change_city_menu:
			Intent intent = new Intent(this, SelectCityActivity.class);
			// The same constant is sent both as an extra and as the request code that
			// onActivityResult matches.
			intent.putExtra("requestCode", SelectCityActivity.CHANGE_CITY_FROM_MENU);
			startActivityForResult(intent, SelectCityActivity.CHANGE_CITY_FROM_MENU);
			break;

		case R.id.signOut_menu:
			// The stored flag and credentials are reset first, so the onPrepareOptionsMenu
			// triggered by supportInvalidateOptionsMenu inflates the signed-out menu.
			SharedPreferences sPref = getSharedPreferences("blizzard", MODE_PRIVATE);
			SharedPreferences.Editor edit = sPref.edit();
			edit.putInt("autorized", 0);
			edit.putString("login", "");
			edit.putString("pass", "");
			edit.commit();

			LoginActivityLoader loginActivityLoader = new LoginActivityLoader(this);
			// Only signOutHandler and signInFailure react; both hide the progress bar that is
			// shown right after signOut starts.
			loginActivityLoader.setHandler(new LoginActivityLoader.LoginLoaderHandler() {

				@Override
				public void signUpError() {
				}

				@Override
				public void signUpComplete() {
				}

				@Override
				public void signOutHandler() {
					setProgress(false);
				}

				@Override
				public void signInError() {
				}

				@Override
				public void signInHandler() {
				}

				@Override
				public void signInFailure() {
					setProgress(false);
				}
			});
			loginActivityLoader.signOut();
			setProgress(true);

			supportInvalidateOptionsMenu();
			break;

		case R.id.sign_in_menu:
			Intent i = new Intent(MainActivity.this, LoginActivity.class);
			startActivity(i);
			break;

		case R.id.sign_up_menu:
			Intent registrationIntent = new Intent(MainActivity.this, RegistrationActivity.class);
			startActivity(registrationIntent);
			break;

		case R.id.refresh_menu:

			// Reloads shares for the current cityId; getAllShareList then chains a fresh category
			// load.
			setProgress(true);
			mainLoader.loadShares(String.valueOf(cityId));
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the sliding menu if it is open and otherwise finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent();
			} else {
				finish();
			}
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			menuToggle();
		}
		return false;
	}

	public void menuToggle() {
		if (this.slidingMenu.isMenuShowing()) {
			this.slidingMenu.showContent();
		} else {
			this.slidingMenu.showMenu();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The menu is cleared and inflated again on each call so that it matches the "autorized" flag:
	 * a non-zero value selects autorized_menu, and 0 or a missing value selects main. Both menus
	 * must contain menu_search, because searchItem is used without a null check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		SharedPreferences sPref = getSharedPreferences("blizzard", MODE_PRIVATE);
		int autorized = sPref.getInt("autorized", 0);
		if (autorized != 0) {
			getSupportMenuInflater().inflate(R.menu.autorized_menu, menu);
		} else {
			getSupportMenuInflater().inflate(R.menu.main, menu);
		}
		final MenuItem searchItem = menu.findItem(R.id.menu_search);
		final SearchView mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

			}
		});
		// On focus loss the search collapses, the query is cleared and the full list is restored.
		mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					if (shares != null) {
						searchItem.collapseActionView();
						mSearchView.setQuery("", false);
						sharesList.setShares(shares);
					}
				}
			}
		});

		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				if (shares != null) {
					// An empty query restores the full list, and more than three characters
					// triggers searchShare. One to three characters leave the current list as it
					// is: "pizz" filters, "piz" does not.
					if (newText.length() == 0) {
						sharesList.setShares(shares);
					}
					if (newText.length() > 3) {
						searchShare(newText);
					}
				}
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
		});
		mSearchView.setQueryHint("Поиск акций...");
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Matches case-insensitively on a substring of "name" against the full shares list, so a
	 * search ignores any category filter currently applied.
	 */
	private void searchShare(String newText) {
		String nameShare;
		Shares searchableShares = new Shares();

		for (int i = 0; i < shares.getSize(); i++) {
			nameShare = shares.getShareByPosition(i).get("name");
			if (nameShare.toLowerCase().contains(newText.toLowerCase())) {
				searchableShares.addShare(shares.getShareByPosition(i));
			}
		}
		sharesList.setShares(searchableShares);
	}

	/**
	 * Prepares the menu again so that returning from login or sign-up shows the items for the
	 * current flag.
	 */
	protected void onResume() {
		super.onResume();
		supportInvalidateOptionsMenu();
	}

	/**
	 * Clears the lazylist FileCache, resets "autorized" to 0 so the next start shows the
	 * signed-out menu, and then ends the process.
	 */
	public void onDestroy() {
		super.onDestroy();
		FileCache filecache = new FileCache(this);
		filecache.clear();
		SharedPreferences sPref = getSharedPreferences("blizzard", MODE_PRIVATE);
		SharedPreferences.Editor edit = sPref.edit();
		edit.putInt("autorized", 0);
		edit.commit();
		System.gc();
		System.exit(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is the one the change-city menu item starts SelectCityActivity with.
		if (resultCode == RESULT_OK) {
			// Only RESULT_OK is handled, and data must then carry "cityId". The title is updated
			// as in onCreate, a new load starts, and detaching the adapter keeps the old city's
			// shares off screen.
			switch (requestCode) {
			case SelectCityActivity.CHANGE_CITY_FROM_MENU:
				cityId = data.getExtras().getInt("cityId");
				int[] arr = getResources().getIntArray(R.array.cityCodes);
				int index = ArrayUtils.indexOf(arr, cityId);
				String[] cityArr = getResources().getStringArray(R.array.cityNames);
				if (index >= 0) {
					setTitle(cityArr[index]);
				}
				mainLoader.loadShares(String.valueOf(cityId));
				setProgress(true);
				sharesList.setAdapter(null);
				break;

			default:
				break;
			}
		}
	}

}
