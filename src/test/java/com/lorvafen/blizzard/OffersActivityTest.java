/*
 * Checks the offers screen reached from a share's "Выбрать" button. offersOf builds OffersActivity
 * from the intent that BuyActivityTest.pressBuy returns. buyAndCheck taps a row's buy button and
 * inspects the BuyActivity intent that follows. Share 101's offers show in an expandable list of
 * groups and share 104's in a flat list; in both, the chosen offer's id and template must reach
 * BuyActivity.
 */
package com.lorvafen.blizzard;

import static com.lorvafen.blizzard.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;

import com.lorvafen.blizzard.activity.BuyActivity;
import com.lorvafen.blizzard.activity.OffersActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OffersActivityTest {

	/**
	 * Starts the stub server before each test, ahead of building any screen.
	 */
	@Before
	public void setUp() {
		serve();
	}

	/** Opens the share's page, presses "Выбрать" and starts the offers screen it asked for. */
	static OffersActivity offersOf(String id) {
		return Robolectric.buildActivity(OffersActivity.class, BuyActivityTest.pressBuy(id)).setup().get();
	}

	/**
	 * The row must be an offer row holding the buy button, either a child view of the expandable
	 * list or a row of the flat list.
	 */
	static void buyAndCheck(View row, String offerId) {
		row.findViewById(R.id.offer_offer_item_buyBtn).performClick();
		Intent buy = nextStarted();
		assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals(offerId, buy.getStringExtra("offer_id"));
		// The shareResponse extra must carry the chosen offer's template element, for example
		// "<tmpl><id>1013</id>" in the grouped test.
		assertTrue(buy.getStringExtra("shareResponse").contains("<tmpl><id>" + offerId + "</id>"));
	}

	@Test
	public void groupedOffersBuyTheChosenOffer() {
		OffersActivity a = offersOf("101");
		assertEquals(View.VISIBLE, a.findViewById(R.id.expandableOfferList).getVisibility());
		ExpandableListAdapter ad = ((android.widget.ExpandableListView) a.findViewById(R.id.expandableOfferList)).getExpandableListAdapter();
		assertEquals(2, ad.getGroupCount());
		// Group index 1 is the second of the two groups.
		assertEquals("Мужской зал", ShareActivityTest.text(ad.getGroupView(1, false, null, null).findViewById(R.id.offer_group_item_tv)));
		assertEquals(2, ad.getChildrenCount(0));
		assertEquals(1, ad.getChildrenCount(1));
		// Group 1 has a single child, at index 0, and it is offer 1013.
		buyAndCheck(ad.getChildView(1, 0, true, null, null), "1013");
	}

	@Test
	public void flatOffersWithoutGroups() {
		OffersActivity a = offersOf("104");
		assertEquals(View.VISIBLE, a.findViewById(R.id.offerList).getVisibility());
		ListAdapter ad = ((android.widget.ListView) a.findViewById(R.id.offerList)).getAdapter();
		assertEquals(2, ad.getCount());
		// A null convertView makes the adapter inflate a fresh row rather than reuse one.
		View row = ad.getView(1, null, null);
		assertTrue(ShareActivityTest.text(row.findViewById(R.id.offer_offer_item_tv)).contains("3 месяца"));
		buyAndCheck(row, "1042");
	}
}
