/*
 * Checks the HTML page that ShareMapFragment builds from a coordinates string made of two numbers,
 * a zoom and a title, separated by semicolons. page adds the fragment to a bare FragmentActivity
 * and flushes the transaction so the fragment's view exists. It then returns the data last loaded
 * into the fragment's WebView.
 */
package com.lorvafen.blizzard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.lorvafen.blizzard.activity.fragments.ShareMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareMapFragmentTest {

	static String page(String coordinates) {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ShareMapFragment f = new ShareMapFragment();
		f.setCoordinates(coordinates);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		return shadowOf((WebView) f.getView().findViewById(R.id.share_map_wv)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void pageCarriesNumbersAndEscapedText() {
		// The title holds a quote, a backslash, "</script>" and a newline, and each must be
		// escaped inside the page's JavaScript string.
		String html = page("71.43, 51.16;15;Салон 'Ромашка' \\ </script>\nвход");
		// The zoom 15 is written as 15.0.
		assertTrue(html.contains("center: [71.43,51.16],\tzoom: 15.0}"));
		assertTrue(html.contains("Placemark([71.43,51.16]"));
		// ' becomes \', \ becomes \\, </ becomes <\/, and the newline becomes \n.
		assertTrue(html.contains("balloonContent: ' Салон \\'Ромашка\\' \\\\ <\\/script>\\nвход'"));

		// A word where the second number should be and "x" as the zoom leave both the center and
		// the zoom empty.
		html = page("71.43,север;x;Офис");
		assertTrue(html.contains("center: [],\tzoom: }"));
	}
}
