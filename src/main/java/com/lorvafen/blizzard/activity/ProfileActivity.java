/*
 * Shows the signed-in user's profile. onCreate calls UserActivityLoader.getProfile, and the
 * response arrives in onGetProfileComplete, which parses it with Jsoup into the text views and
 * keeps the parsed Document in doc. The edit button opens EditProfileDialog with doc and the same
 * loader. A successful edit calls onEditProfileComplete, which shows progress and fetches the
 * profile again, so the views always come from a fresh response. Both error callbacks hide the
 * progress bar; onFailure and onEditProfileError also show the network dialog.
 */
package com.lorvafen.blizzard.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.fragments.EditProfileDialog;
import com.lorvafen.blizzard.activity.loader.UserActivityLoader;
import com.lorvafen.blizzard.utils.ArrayUtils;
import com.lorvafen.blizzard.utils.ErrorDialogBuilder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ProfileActivity extends SherlockFragmentActivity implements View.OnClickListener,
		UserActivityLoader.Handler {

	TextView email_tv;
	TextView fio_tv;
	TextView birth_date_tv;
	TextView pol_tv;
	TextView town_tv;
	TextView phone_tv;
	TextView bonuses_tv;
	TextView free_cup_tv;
	Button edit_profile_btn;
	LinearLayout profile_progress_bar;
	LinearLayout profile_content;

	/**
	 * The last parsed profile response; null until the first response arrives, and given unchanged
	 * to the edit dialog.
	 */
	Document doc;
	String apiUrl;
	WebView wv;
	UserActivityLoader userLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		setTitle("Профиль");
		profile_progress_bar = (LinearLayout) findViewById(R.id.profile_progress_bar);
		profile_content = (LinearLayout) findViewById(R.id.profile_content);

		email_tv = (TextView) findViewById(R.id.email_tv);
		fio_tv = (TextView) findViewById(R.id.fio_tv);
		birth_date_tv = (TextView) findViewById(R.id.birth_date_tv);
		pol_tv = (TextView) findViewById(R.id.pol_tv);
		town_tv = (TextView) findViewById(R.id.town_tv);
		phone_tv = (TextView) findViewById(R.id.phone_tv);
		bonuses_tv = (TextView) findViewById(R.id.bonuses_tv);
		free_cup_tv = (TextView) findViewById(R.id.free_cup_tv);

		edit_profile_btn = (Button) findViewById(R.id.edit_profile_btn);

		userLoader = new UserActivityLoader(this);
		userLoader.setHandler(this);
		// The request starts immediately; results come back through this activity's Handler
		// callbacks.
		userLoader.getProfile();

		edit_profile_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_profile_btn:
			EditProfileDialog editDialog = new EditProfileDialog();
			// If the button is tapped before the first response, doc is still null when it is
			// passed.
			editDialog.setContext(this).setProfileResponse(doc).setUserLoader(userLoader);
			editDialog.show(getSupportFragmentManager(), "edit_profile");
			break;

		default:
			break;
		}

	}

	/**
	 * Each value is taken from the first element with that tag name. Elements.first() returns null
	 * when nothing matches, so every tag read here must be present in the response.
	 */
	private void parseResponse(String response) {
		doc = Jsoup.parse(response);
		String login = "Логин: " + doc.select("username").first().text();
		String fio = "Имя: " + doc.select("fio").first().text();
		String bonuses = "Баланс: " + doc.select("bonuses").first().text();

		@SuppressWarnings("unused")
		String s = "<div style='width:100%'><h2>" + login + "</h2><br/><h3>" + fio + "</h3><br/><h3>" + bonuses + "тг.</h3></div>";

		email_tv.setText(doc.select("email").first().text());
		fio_tv.setText(doc.select("fio").first().text());
		birth_date_tv.setText(doc.select("birth_date").first().text());

		String pol = doc.select("pol").first().text();
		// "1" and "2" map to the two labels; any other value leaves pol_tv with its earlier text.
		if (pol.equals("1")){pol_tv.setText("Мужской");}
		if(pol.equals("2")){pol_tv.setText("Женский");}

		String town_id = doc.select("town_id").first().text();
		// An empty town_id is skipped; otherwise it must be numeric. Its position in cityCodes
		// selects the name at the same index of cityNames, and a negative index leaves town_tv
		// unchanged.
		if (!town_id.equals("")) {
			int id = Integer.valueOf(town_id);
			String[] towns = getResources().getStringArray(R.array.cityNames);
			int[] towns_code = getResources().getIntArray(R.array.cityCodes);
			int index = ArrayUtils.indexOf(towns_code, id);
			if (index >= 0) {
				town_tv.setText(towns[index]);
			}
		}
		phone_tv.setText(doc.select("phone").first().text());
		// The raw values get fixed unit suffixes appended.
		bonuses_tv.setText(doc.select("bonuses").first().text() + "тг.");
		free_cup_tv.setText(doc.select("free_cup").first().text() + "шт.");
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.blizzard.activity.loader.UserActivityLoader.Handler#onGetProfileComplete(java.lang.String)
	 */
	@Override
	public void onGetProfileComplete(String response) {
		// The content is made visible before it is filled.
		setProgress(false);
		parseResponse(response);
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.blizzard.activity.loader.UserActivityLoader.Handler#onGetProfileError()
	 */
	@Override
	public void onGetProfileError() {
		setProgress(false);

	}

	/* (non-Javadoc)
	 * @see com.lorvafen.blizzard.activity.loader.UserActivityLoader.Handler#onFailure()
	 */
	@Override
	public void onFailure() {
		setProgress(false);
		new ErrorDialogBuilder(this)
		.showInetDialog();
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.blizzard.activity.loader.UserActivityLoader.Handler#onEditProfileComplete()
	 */
	@Override
	public void onEditProfileComplete() {
		// The changes are not applied locally; the profile is loaded again from the loader.
		setProgress(true);
		userLoader.getProfile();
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.blizzard.activity.loader.UserActivityLoader.Handler#onEditProfileError()
	 */
	@Override
	public void onEditProfileError() {
		setProgress(false);
		new ErrorDialogBuilder(this)
		.showInetDialog();
	}

	/**
	 * true shows the progress bar over hidden content; false does the reverse.
	 */
	private void setProgress(Boolean flag) {
		if (flag) {
			profile_progress_bar.setVisibility(View.VISIBLE);
			profile_content.setVisibility(View.GONE);
		} else {
			profile_progress_bar.setVisibility(View.GONE);
			profile_content.setVisibility(View.VISIBLE);
		}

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
