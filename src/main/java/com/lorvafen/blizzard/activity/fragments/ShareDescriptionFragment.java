/*
 * Shows an HTML description in a zoomable WebView with JavaScript enabled. setDescription must be
 * called before the view is created, since html is read there and a null value would throw on
 * replace.
 */
package com.lorvafen.blizzard.activity.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvafen.blizzard.R;

public class ShareDescriptionFragment extends Fragment{
	
	WebView wv;
	String html;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View vi = inflater.inflate(R.layout.share_description_fragment, container , false);
		
		wv = (WebView) vi.findViewById(R.id.share_fragment_description_wv);
		wv.setWebViewClient(new WebViewClient());
		WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true); 
        webSettings.setSupportZoom(true);
		
        String osob_pattern = "<h2 class=\"h2_osob\">Особенности</h2>";

        // Every copy of the heading is removed, then one copy is inserted right after each opening
        // tab_osoben div. So a heading placed anywhere ends up as that div's first child.
        String osob = html.replace(osob_pattern, "");
        osob = osob.replace("<div class=\"tab_osoben\">", "<div class=\"tab_osoben\">"+ osob_pattern);
		wv.loadDataWithBaseURL("", osob, "text/html", "UTF-8", null);
		
		return vi;
	}
	
	public void setDescription(String html){
		this.html = html;
	}
	

}
