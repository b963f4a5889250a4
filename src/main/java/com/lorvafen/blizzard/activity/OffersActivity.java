/*
 * Lists the offers of one share, which ShareData parses from the "share" string extra. A share
 * with both offers and groups is shown in the expandable list through GroupOffersAdapter;
 * otherwise a flat ListView with OffersAdapter is used. goToBuy hands the share text and the
 * chosen offer id to BuyActivity.
 */
package com.lorvafen.blizzard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.ShareData;
import com.lorvafen.blizzard.adapters.GroupOffersAdapter;
import com.lorvafen.blizzard.adapters.OffersAdapter;

public class OffersActivity extends SherlockActivity {

	ExpandableListView expListView;
	ShareData shareData;
	String shareString;
	ListView offerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offers);

		expListView = (ExpandableListView) findViewById(R.id.expandableOfferList);
		offerList = (ListView) findViewById(R.id.offerList);

		shareString = getIntent().getExtras().getString("share");

		shareData = new ShareData(shareString);

		// Only the list chosen here is made visible; the other keeps whatever visibility the
		// layout gives it.
		if (shareData.offers_exists() && shareData.groups_exists()) {
			expListView.setVisibility(View.VISIBLE);
			GroupOffersAdapter adapter = new GroupOffersAdapter(this, shareData);
			expListView.setAdapter(adapter);
		} else {
			offerList.setVisibility(View.VISIBLE);
			OffersAdapter adapter = new OffersAdapter(this, shareData);
			offerList.setAdapter(adapter);
		}
	}

	/**
	 * Passes shareData.toString() as "shareResponse" together with the given offer id.
	 */
	public void goToBuy(String offer_id) {
		Intent intent = new Intent(OffersActivity.this, BuyActivity.class);
		intent.putExtra("shareResponse", shareData.toString());
		intent.putExtra("offer_id", offer_id);
		startActivity(intent);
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
