/*
 * Checks the coupon list and the single-coupon page against the stub server: a bought coupon's row
 * and page, image clearing when a row is reused, and the dialogs for no session, another user's
 * coupon, and a screen closed before its reply arrives.
 */
package com.lorvafen.blizzard;

import static com.lorvafen.blizzard.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorvafen.blizzard.activity.CupponDataActivity;
import com.lorvafen.blizzard.activity.CupponsActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CupponsActivityTest {

	@Before
	public void setUp() {
		serve();
	}

	@Test
	public void boughtCupponIsListedAndTapShowsItsPage() {
		signIn("club@example.com", "secret1");
		CupponsActivity a = Robolectric.buildActivity(CupponsActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.cuppons_list_view);
		waitUntil(() -> list.getAdapter() != null);
		int i = 0;
		View row = list.getAdapter().getView(i, null, list);
		// Walks the rows by position until coupon 100001 turns up, since its place in the list is
		// not fixed.
		while (!text(row, R.id.cuppon_uniqe_number).equals("НОМЕР КУПОНА: 100001"))
			row = list.getAdapter().getView(++i, null, list);
		assertEquals("Ужин в ресторане «Шахтёр»|дата покупки: \n1/15/2026|до: \n12/31/2030|Цена: 3000 тнг.", text(row, R.id.cuppon_name)
				+ "|" + text(row, R.id.cuppon_add_time) + "|" + text(row, R.id.last_time_cuppons) + "|" + text(row, R.id.cuppon_price));

		// The tap passes the coupon's id "1", not its printed number, to CupponDataActivity.
		list.performItemClick(row, i, i);
		Intent next = nextStarted();
		assertEquals("1", next.getStringExtra("cuppon_id"));
		CupponDataActivity data = Robolectric.buildActivity(CupponDataActivity.class, next).setup().get();
		WebView wv = (WebView) data.findViewById(R.id.cuppon_data_wv);
		// The page arrives as HTML data with a base URL, so the test waits for that call before
		// reading the content.
		waitUntil(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("Купон № 100001"));

		ImageView img = row.findViewById(R.id.cuppon_image);
		// Waits until the row's own image replaces the empty_gallery placeholder.
		waitUntil(() -> shadowOf(img.getDrawable()).getCreatedFromResId() != R.drawable.empty_gallery);
		ImageLoader.getInstance().clearMemoryCache(); // as for rows scrolled in from afar
		// Reusing the row for another position (i == 0 ? 1 : 0 is never i) must restore the
		// placeholder, so the row does not keep the earlier coupon's picture.
		list.getAdapter().getView(i == 0 ? 1 : 0, row, list);
		assertEquals("another coupon's image is cleared", R.drawable.empty_gallery, shadowOf(img.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void withoutSessionShowsServerMessage() {
		Robolectric.buildActivity(CupponsActivity.class).setup();
		waitUntil(() -> latestDialog() != null);
		assertEquals("Войдите, чтобы увидеть свои купоны", message(latestDialog()));
	}

	@Test
	public void othersCupponShowsServerErrorDialog() {
		// Signed in as a different user, opening coupon 1 gives the server error dialog.
		signIn("user@example.com", "secret2");
		Robolectric.buildActivity(CupponDataActivity.class, new Intent().putExtra("cuppon_id", "1")).setup();
		waitUntil(() -> latestDialog() != null);
		assertEquals("Ошибка сервера", title(latestDialog()));
	}

	@Test
	public void leavingBeforeTheReplyShowsNoDialog() {
		signIn("user@example.com", "secret2");
		// Finishing right after create and then waiting 1500 ms checks that a late reply shows no
		// dialog.
		Robolectric.buildActivity(CupponDataActivity.class, new Intent().putExtra("cuppon_id", "1")).create().get().finish();
		settle(1500);
		assertNull(latestDialog());
	}
}
