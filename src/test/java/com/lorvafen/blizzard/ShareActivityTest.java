/*
 * Tests ShareActivity against the stub server's shares. The four action-bar tabs hold the details,
 * the description page, a map marker and the comments; other tests cover a share without offers,
 * bad coordinates, the countdown and an unknown id. open starts the activity with a shares_id
 * extra and polls until four tabs exist or a dialog appears. tab selects a tab, runs due
 * main-looper tasks and flushes fragment transactions so the tab's views can be found. Other tests
 * reuse open and text.
 */
package com.lorvafen.blizzard;

import static com.lorvafen.blizzard.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lorvafen.blizzard.activity.BuyActivity;
import com.lorvafen.blizzard.activity.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	@Before
	public void setUp() {
		serve();
	}

	/** Starts the share as MainActivity does and waits for its tabs or a dialog. */
	static ShareActivity open(String id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("shares_id", id);
		ShareActivity a = Robolectric.buildActivity(ShareActivity.class, i).setup().get();
		// An unknown share never builds tabs, so a dialog also ends the wait; otherwise the wait
		// would time out.
		waitUntil(() -> a.getSupportActionBar().getTabCount() == 4 || latestDialog() != null);
		return a;
	}

	static void tab(ShareActivity a, int i) {
		ActionBar bar = a.getSupportActionBar();
		bar.selectTab(bar.getTabAt(i));
		// idleFor(0) runs the tasks already due, then executePendingTransactions applies the tab's
		// fragment change.
		idleFor(0);
		a.getSupportFragmentManager().executePendingTransactions();
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void showsShareInFourTabs() {
		ShareActivity a = open("101");
		// The comments tab title carries the count, 2, which matches the comment adapter's count
		// further down.
		assertEquals("Отзывы (2)", a.getSupportActionBar().getTabAt(3).getText());
		tab(a, 0);
		assertEquals("Стрижка и укладка со скидкой 50%", text(a.findViewById(R.id.shareName)));
		TextView old = (TextView) a.findViewById(R.id.old_price_tv);
		assertEquals("10000тнг", text(old));
		// The old price is shown struck through by its paint flag.
		assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("5000тнг", text(a.findViewById(R.id.new_price_tv)));
		assertEquals("-50%", text(a.findViewById(R.id.skidka_tv)));
		assertEquals("12", text(a.findViewById(R.id.bounght_count)));
		// Days, then hours, minutes and seconds, for example "3дн. 5:07:09".
		assertTrue(text(a.findViewById(R.id.timer_tv)).matches("\\d+дн\\. \\d+:\\d+:\\d+"));
		ImageView img = (ImageView) a.findViewById(R.id.shareImage);
		// The image starts as the empty_gallery placeholder and changes once the download has been
		// decoded and posted back to the main thread.
		waitUntil(() -> shadowOf(img.getDrawable()).getCreatedFromResId() != R.drawable.empty_gallery);

		assertEquals("Выбрать", text(a.findViewById(R.id.buyBtn)));
		a.findViewById(R.id.call_btn).performClick();
		assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());

		tab(a, 1);
		// The description is loaded into the WebView as data, and the shadow keeps the last such
		// load.
		String page = shadowOf((WebView) a.findViewById(R.id.share_fragment_description_wv)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.startsWith("<p>Салон «Ромашка» приглашает"));
		assertTrue(page.contains("<div class=\"tab_osoben\"><h2 class=\"h2_osob\">Особенности</h2><ul>"));

		tab(a, 2);
		// The map fragment sits in the tab content container, and the stub map's getMarkers
		// exposes what the screen added.
		Marker m = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.share_tab_content)).getMap().getMarkers().get(0);
		assertEquals(51.16, m.getPosition().latitude, 1e-9);
		assertEquals(71.43, m.getPosition().longitude, 1e-9);
		assertEquals("Салон «Ромашка»", m.getTitle());

		tab(a, 3);
		ListView comments = (ListView) a.findViewById(R.id.share_comment_list);
		assertEquals(2, comments.getAdapter().getCount());
		View row = comments.getAdapter().getView(0, null, comments);
		assertEquals("Мастер сделал всё быстро и аккуратно.", text(row.findViewById(R.id.comment_tv)));
		assertEquals("Спасибо за отзыв!", text(row.findViewById(R.id.answer_tv)).trim());
		// The user name is followed by spaces before the rest of the line.
		assertTrue(text(row.findViewById(R.id.comment_user_tvs)).startsWith("aigul   "));
	}

	@Test
	public void buyWithoutOffersAndMalformedMap() {
		ShareActivity a = open("104");
		tab(a, 2);
		// Share 104's coordinates cannot be shown on the map, and a toast says so.
		assertEquals("Невозможно отобразить на карте", ShadowToast.getTextOfLatestToast());

		a = open("201");
		tab(a, 0);
		// Share 201 has no offers, so the button reads "Купить" instead of "Выбрать" and goes
		// straight to BuyActivity with an empty offer_id.
		assertEquals("Купить", text(a.findViewById(R.id.buyBtn)));
		a.findViewById(R.id.buyBtn).performClick();
		Intent buy = nextStarted();
		assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("", buy.getStringExtra("offer_id"));
		assertTrue(buy.getStringExtra("shareResponse").contains("<shares_id>201</shares_id>"));
	}

	@Test
	public void countdownToANoonDeadline() throws Exception {
		ShareActivity a = open("103");
		tab(a, 0);
		// Seconds left until the deadline, with the date read in the default time zone.
		long left = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-03-01 12:00:00").getTime() - System.currentTimeMillis()) / 1000;
		// Splitting on non-digits turns "3дн. 5:07:09" into 3, 5, 07 and 09.
		String[] p = text(a.findViewById(R.id.timer_tv)).split("\\D+");
		// Those parts give ((3*24+5)*60+7)*60+9 = 277629 seconds, which must be within 120 of the
		// expected time left.
		assertEquals(left, ((Long.parseLong(p[0]) * 24 + Long.parseLong(p[1])) * 60 + Long.parseLong(p[2])) * 60 + Long.parseLong(p[3]), 120);
	}

	@Test
	public void unknownShareShowsServerMessage() {
		open("999");
		// Share 999 is unknown to the server, and its message is shown in the dialog.
		assertEquals("Акция не найдена", message(latestDialog()));
	}
}
