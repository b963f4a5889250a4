/*
 * Renders a Yandex map in a WebView with a single placemark at the centre. setCoordinates splits a
 * semicolon-separated string into coordinates, zoom and a balloon description. onCreateView
 * reduces the first two to plain numeric lists, escapes the description, and builds a page that
 * loads the maps API and creates the map inside a full-size div. These fields are read when the
 * view is created, so setCoordinates must come first.
 */
package com.lorvafen.blizzard.activity.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.utils.Logger;

public class ShareMapFragment extends Fragment {

	WebView wv;
	String coords = "";
	String zoom = "";
	String desc = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root,
			Bundle saveInstanceBundle) {
		
		View vi = inflater.inflate(R.layout.share_map_fragment, root, false);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		getActivity().getWindowManager().getDefaultDisplay();
		// The padded screen sizes are only logged. The WebView's size comes from the layout and
		// the div's style.
		int height = metrics.heightPixels + 50;
		
		int width = metrics.widthPixels + 50;
		
		Logger.d(width);
		Logger.d(height);
		
		wv = (WebView) vi.findViewById(R.id.share_map_wv);
		((LinearLayout.LayoutParams)wv.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
		wv.requestLayout();
		
		// desc goes into a single-quoted JS string inside a script block
		String safeDesc = desc.replace("\\", "\\\\").replace("'", "\\'").replace("</", "<\\/")
				.replace("\n", "\\n").replace("\r", "\\r");
		
		// coords and zoom go into the script as numeric literals
		String mapCoords = numberList(coords);
		String mapZoom = numberList(zoom);
		
		// The API is loaded with longitude-first order, so coords must list longitude before
		// latitude.
		String map =	"<script src='https://api-maps.yandex.ru/2.0/?coordorder=longlat&load=package.full&lang=ru-RU' type='text/javascript'></script>"+
						"	<script>"+
						"   var Share_map;ymaps.ready(function(){ "+
						"Share_map = new ymaps.Map('yandex_map', {"+
						"	center: ["+mapCoords+"],"+
						"	zoom: "+mapZoom+"}),"+
						"	myPlacemark = new ymaps.Placemark(["+mapCoords+"], {"+
						"	balloonContent: ' "+safeDesc+"'"+
						"}, {iconImageHref: 'http://cdn.example/images/pmlbm3.png',"+
						"	iconImageSize: [37,42]"+ 
						"	});"+
						"	Share_map.controls.add('smallZoomControl');"+
						"	Share_map.geoObjects.add(myPlacemark);"+
						"	});"+"	</script>";
		
		String div = "<div id='yandex_map' class='yandex_map' style='width:100%; height:100%;'>";

        wv.setWebViewClient(new WebViewClient());
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
		
		String html = "<html><body></body><style><style type='text/css'>html { height: 100% }body { height: 100%; margin: 0; padding: 0 } </style></style>"+map+div+"</html>";
		
		wv.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
		
		return vi;	
	}
	
	/**
	 * Example: " 76.9, 43.25" becomes "76.9,43.25" and "12" becomes "12.0". Any part that is not a
	 * number, including an empty string, makes the whole result empty.
	 */
	private static String numberList(String value) {
		StringBuilder sb = new StringBuilder();
		try {
			for (String part : value.split(",")) {
				if (sb.length() > 0) sb.append(',');
				sb.append(Double.parseDouble(part.trim()));
			}
		} catch (NumberFormatException e) {
			return "";
		}
		return sb.toString();
	}
	
	public void setCoordinates( String coord){
		// With fewer than three parts the swallowed index exception stops the copying. So
		// "76.9,43.25;12" sets coords and zoom but keeps the previous desc, and a description
		// containing ';' is cut at it.
		String arr[] = coord.split(";");
		try{
			coords = arr[0];
			zoom = arr[1];
			desc = arr[2];
		}catch(Exception e){
			
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

}
