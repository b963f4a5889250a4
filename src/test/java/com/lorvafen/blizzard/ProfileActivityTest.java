/*
 * Drives ProfileActivity against the stub server. Tests cover the profile shown after sign-in, the
 * prefilled edit dialog opened from it, a saved edit that goes to the server and comes back, and
 * an unparseable reply that raises the connection-error dialog. openProfileAndEdit builds the
 * activity, waits for the asynchronous load to fill the email field, taps edit and flushes
 * fragment transactions so the "edit_profile" fragment's view can be found. SPINNERS fixes the
 * order gender, city, day, month, year, and both the prefill check and the picks array follow it.
 */
package com.lorvafen.blizzard;

import static com.lorvafen.blizzard.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvafen.blizzard.activity.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
	static final int[] SPINNERS = {R.id.pol_spinner, R.id.city_spinner, R.id.day_spinner, R.id.month_spinner, R.id.year_spinner};
	ProfileActivity a;

	@Before
	public void setUp() {
		serve();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private View openProfileAndEdit() {
		a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		// email_tv stays empty until the profile reply has been applied, so a filled email marks a
		// finished load.
		waitUntil(() -> !text(R.id.email_tv).isEmpty());
		a.findViewById(R.id.edit_profile_btn).performClick();
		// The dialog fragment is added by a transaction that is not yet applied, and without this
		// flush findFragmentByTag returns null.
		a.getSupportFragmentManager().executePendingTransactions();
		return a.getSupportFragmentManager().findFragmentByTag("edit_profile").getView();
	}

	private static Spinner spinner(View v, int id) {
		return (Spinner) v.findViewById(id);
	}

	@Test
	public void showsSignedInUserAndPrefillsEditDialog() {
		signIn("user@example.com", "secret2");
		View d = openProfileAndEdit();
		assertEquals("user@example.com|Иван Петров|12-11-1985|Мужской|Караганда|+77027654321|500тг.|0шт.",
				String.join("|", text(R.id.email_tv), text(R.id.fio_tv), text(R.id.birth_date_tv), text(R.id.pol_tv),
						text(R.id.town_tv), text(R.id.phone_tv), text(R.id.bonuses_tv), text(R.id.free_cup_tv)));
		assertEquals("Иван Петров", ((EditText) d.findViewById(R.id.fio_etv)).getText().toString());
		assertEquals("+77027654321", ((EditText) d.findViewById(R.id.phone_etv)).getText().toString());
		String picked = "";
		// Each selection is followed by "|", so five spinners give a string with a trailing
		// separator.
		for (int id : SPINNERS) picked += spinner(d, id).getSelectedItem() + "|";
		assertEquals("Мужской|Караганда|12|11|1985|", picked);
	}

	@Test
	public void savedEditIsSentAndReloaded() {
		// nanoTime makes each run's address new, so signUp does not land on an address the server
		// already holds.
		String email = "edit" + System.nanoTime() + "@example.com";
		signUp(email, "secret9");
		signIn(email, "secret9");

		View d = openProfileAndEdit();
		((EditText) d.findViewById(R.id.fio_etv)).setText("Анна Ким & <Ltd>");
		((EditText) d.findViewById(R.id.phone_etv)).setText("+77770001122");
		// Each value is an index into the matching spinner; the final assertion expects them back
		// as Женский, Алматы, day 7, month 9 and 1995.
		int[] picks = {2, 5, 6, 8, 55};
		for (int i = 0; i < 5; i++) spinner(d, SPINNERS[i]).setSelection(picks[i]);
		d.findViewById(R.id.edit_profile_btn).performClick();
		// The saved profile is reloaded asynchronously, so the test waits for the new name before
		// reading the other fields.
		waitUntil(() -> text(R.id.fio_tv).equals("Анна Ким & <Ltd>"));
		assertEquals("+77770001122|Женский|Алматы|7-9-1995", String.join("|", text(R.id.phone_tv), text(R.id.pol_tv),
				text(R.id.town_tv), text(R.id.birth_date_tv)));
	}

	@Test
	public void aProfileReplyThatDoesNotParseShowsTheInternetError() {
		// errorPage is a static switch on the stub server, and the finally block clears it so
		// later tests get normal replies.
		StubServer.errorPage = true;
		try {
			Robolectric.buildActivity(ProfileActivity.class).setup();
			waitUntil(() -> latestDialog() != null);
			// A reply that does not parse gives the same title as a failed connection.
			assertEquals("Ошибка соединения", title(latestDialog()));
		} finally {
			StubServer.errorPage = false;
		}
	}
}
