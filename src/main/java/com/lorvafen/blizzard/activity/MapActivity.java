/*
 * Shows all shares on a map: the Shares from the "shares" extra is handed to an
 * AllSharesMapFragment, which is placed in map_content. The only menu item finishes the activity.
 */
package com.lorvafen.blizzard.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.Shares;
import com.lorvafen.blizzard.activity.fragments.AllSharesMapFragment;

public class MapActivity extends SherlockFragmentActivity {

	AllSharesMapFragment mapFragment;

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_map);

		mapFragment = new AllSharesMapFragment();
		// The shares are set before the transaction commits, so the fragment has them once it is
		// attached.
		mapFragment.setShares((Shares) getIntent().getExtras().get("shares"));
		getSupportFragmentManager().beginTransaction().replace(R.id.map_content, mapFragment).commit();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.return_menu, menu);
		return true;
	}

	/**
	 * Every item returns true, including unrecognised ids.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_return_back:
			finish();
			break;

		default:
			break;
		}
		return true;
	}
}
