/*
 * Loads one share by the "shares_id" extra through a ShareLoader, parses the response with
 * AsyncJsoupParser, and shows the share in four action-bar tabs. While it loads, a progress layout
 * replaces the tab container. A document with no func element, or whose first func says
 * getShareError, produces an error dialog. Otherwise the ShareData built from the document feeds
 * the share, description and comments fragments, and the tabs are created. onTabSelected swaps the
 * container's fragment by tab position, and back navigation cancels the loader first.
 */
package com.lorvafen.blizzard.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.ShareData;
import com.lorvafen.blizzard.activity.fragments.ShareCommentsFragment;
import com.lorvafen.blizzard.activity.fragments.ShareDescriptionFragment;
import com.lorvafen.blizzard.activity.fragments.ShareFragment;
import com.lorvafen.blizzard.activity.loader.ShareLoader;
import com.lorvafen.blizzard.utils.AsyncJsoupParser;
import com.lorvafen.blizzard.utils.ErrorDialogBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.jsoup.nodes.Document;

public class ShareActivity extends SherlockFragmentActivity implements
		ShareLoader.ShareLoaderHandler, ActionBar.TabListener {

	ShareLoader shareLoader;
	LinearLayout share_progress_layout;
	FrameLayout share_tab_content;
	/**
	 * Created once per activity, filled in onShareLoadSucces, and swapped into the container by
	 * onTabSelected.
	 */
	ShareDescriptionFragment sdf = new ShareDescriptionFragment();
	ShareFragment sf = new ShareFragment();
	ShareCommentsFragment scf = new ShareCommentsFragment();
	SupportMapFragment smf = new SupportMapFragment();
	String shares_id;
	Button buyShareBtn;
	ShareData shareData;
	/**
	 * Holds the raw response, and is set only after a successful parse.
	 */
	public String shareResponse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		shares_id = getIntent().getExtras().getString("shares_id");
		shareLoader = new ShareLoader(this);
		share_progress_layout = (LinearLayout) findViewById(R.id.share_progress_bar);
		share_tab_content = (FrameLayout) findViewById(R.id.share_tab_content);
		getShare();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	private void setProgress(Boolean flag) {
		if (flag) {
			share_progress_layout.setVisibility(View.VISIBLE);
			share_tab_content.setVisibility(View.GONE);
		} else {
			share_progress_layout.setVisibility(View.GONE);
			share_tab_content.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called only after shareData is set and has non-null details. The order in which tabs are
	 * added fixes their positions.
	 */
	private void createTabs() {
		if (shareData.getShareDetails() != null) {
			getSupportActionBar().setTitle(
					Html.fromHtml(shareData.getShareDetails().get("name")));
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.Tab tab1 = actionBar.newTab();
		tab1.setText("Акция");
		tab1.setTabListener(this);
		// Adding the tab with selected set to true selects it, so the share fragment is shown
		// first.
		actionBar.addTab(tab1, true);

		ActionBar.Tab tab2 = actionBar.newTab();
		tab2.setText("Описание");
		tab2.setTabListener(this);
		actionBar.addTab(tab2, false);
		// to map
		ActionBar.Tab tab3 = actionBar.newTab();
		tab3.setText("На карте");
		tab3.setTabListener(this);
		actionBar.addTab(tab3, false);

		ActionBar.Tab tab4 = actionBar.newTab();
		// The comment count is read once, when the tab is created.
		tab4.setText("Отзывы (" + shareData.getComments().size() + ")");
		tab4.setTabListener(this);
		actionBar.addTab(tab4, false);
	}

	/**
	 * The handler is registered before loadShare, so the result reaches this activity.
	 */
	private void getShare() {
		setProgress(true);
		shareLoader.setHandler(this);
		shareLoader.loadShare(shares_id);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.return_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_return_back:
			// As on back: stops the pending load so no callback arrives after leaving.
			shareLoader.cancel();
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fTran) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fTran) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fTran) {
		// Positions 0 to 3 follow the order in which createTabs adds the tabs.
		switch (tab.getPosition()) {
		case 0:
			fTran.replace(R.id.share_tab_content, sf);
			break;
		case 1:
			fTran.replace(R.id.share_tab_content, sdf);
			break;
		case 2:
			// Built fresh on each selection and reads shareData once its activity is created.
			SupportMapFragment mMapFragment = new SupportMapFragment() {
				@Override
				public void onActivityCreated(final Bundle savedInstanceState) {
					super.onActivityCreated(savedInstanceState);
					GoogleMap map = getMap();
					// With no map, nothing is drawn and no message is shown.
					if (map != null) {

						try {

							// Parsed as "lon,lat;zoom;title". For example, "30.3,59.9;14;Office"
							// gives lat 59.9, lon 30.3, zoom 14 and the title "Office". A missing
							// part or a bad number falls into the catch and shows a toast.
							String[] arr = shareData.getCoordinates()
									.split(";");
							String[] coords = arr[0].split(",");
							Double lat = Double.valueOf(coords[1]);
							Double lon = Double.valueOf(coords[0]);

							map.addMarker(new MarkerOptions()
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.pmlbm3))
									.position(new LatLng(lat, lon))
									.title(arr[2]));
							map.animateCamera(CameraUpdateFactory
									.newLatLngZoom(new LatLng(lat, lon), Integer
											.valueOf(arr[1])));

							map.getUiSettings().setZoomControlsEnabled(true);
							map.getUiSettings().setCompassEnabled(true);
							map.getUiSettings().setMyLocationButtonEnabled(true);
							map.getUiSettings().setRotateGesturesEnabled(true);
							map.getUiSettings().setScrollGesturesEnabled(true);
							map.getUiSettings().setTiltGesturesEnabled(true);
							map.getUiSettings().setZoomGesturesEnabled(true);
							map.setMyLocationEnabled(true);
						} catch (Exception e) {
							Toast.makeText(ShareActivity.this,
									"Невозможно отобразить на карте",
									Toast.LENGTH_LONG).show();
						}
					}
				}
			};

			fTran.replace(R.id.share_tab_content, mMapFragment);
			break;
		case 3:
			fTran.replace(R.id.share_tab_content, scf);
			break;
		default:
			break;
		}

	}

	@Override
	public void onShareDataSucces(ShareData shareData) {
		// ignore shareData
	}

	@Override
	public void onBackPressed() {
		// Cancels before leaving, so no load callback arrives for a closed screen.
		shareLoader.cancel();
		super.onBackPressed();
	}

	@Override
	public void onShareLoadSucces(final String response) {
		try {
			// Only exceptions thrown within this try reach the retry dialog. "Повтор" calls
			// getShare, which shows progress again and reloads; "Отмена" finishes.
			new AsyncJsoupParser(response, new AsyncJsoupParser.Handler() {

				@Override
				public void onSucces(Document doc) {
					// A result that arrives while the activity is finishing is dropped.
					if (!isFinishing()) {

						// A document with no func element is treated as a response in an unknown
						// format.
						if (doc.select("func").size() < 1) {
							new ErrorDialogBuilder(ShareActivity.this,
									"Ошибка", "Неверный формат ответа");
							setProgress(false);
						} else {

							// Only the first func decides the outcome. The error text comes from
							// the first message element.
							if (doc.select("func").first().text()
									.equals("getShareError")) {
								new ErrorDialogBuilder(
										ShareActivity.this,
										"Ошибка",
										doc.select("message").first().text());
								setProgress(false);

							} else {
								// shareData must be set before createTabs, which reads it.
								shareData = new ShareData(doc, response);
								// Missing details give a dialog that can only finish the activity;
								// the tabs are never created.
								if (shareData.getShareDetails() == null) {
									AlertDialog.Builder adb = new AlertDialog.Builder(
											ShareActivity.this);

									adb.setTitle("Ошибка отображения");
									adb.setMessage("Невозможно отобразить акцию");
									adb.setPositiveButton(
											"Вернуться",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													ShareActivity.this.finish();
												}

											});
									adb.setCancelable(false);
									adb.show();
								} else {
									createTabs();
									shareResponse = response;
									sf.setShare(shareData.getShareDetails());
									sdf.setDescription(shareData
											.getDescription());
									scf.setComments(shareData.getComments());
									shareData.getOffers().getGroups();
									shareData.getOffers().getOffers();
									// Progress is hidden only after every fragment has its data.
									setProgress(false);
								}
							}

						}
					}
				}
			});
		} catch (Exception e) {
			setProgress(false);
			e.printStackTrace();
			AlertDialog.Builder adb = new AlertDialog.Builder(ShareActivity.this);
			adb.setTitle("Ошибка!");
			adb.setMessage("Ошибка сервера");
			adb.setPositiveButton("Повтор",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							getShare();
						}

					});
			adb.setNegativeButton("Отмена",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ShareActivity.this.finish();
						}

					});
			adb.setCancelable(false);
			adb.show();

		}

	}

	@Override
	public void onShareLoadFailure(String message) {
		setProgress(false);
		// Load failures show the network dialog instead of the loader's message.
		new ErrorDialogBuilder(ShareActivity.this).showInetDialog();
	}

	/**
	 * Needs a successful load first, because shareData is set only in onShareLoadSucces. The share
	 * goes to OffersActivity as its toString text.
	 */
	public void goToOffers() {
		Intent i = new Intent(ShareActivity.this, OffersActivity.class);
		i.putExtra("share", shareData.toString());
		startActivity(i);
	}

	public void goToBuy() {
		Intent intent = new Intent(this, BuyActivity.class);
		intent.putExtra("shareResponse", shareData.toString());
		// An empty offer_id is passed with the share text.
		intent.putExtra("offer_id", "");
		startActivity(intent);
	}

}
