/*
 * Keeps a Context and reads the API URL from string resources when constructed; it sends nothing.
 */
package com.lorvafen.blizzard.activity.loader;

import android.content.Context;

import com.lorvafen.blizzard.R;

public class CupponsLoader {
	Context cntx;
	String apiUrl;	

	public CupponsLoader(Context cntx){
		this.cntx = cntx;
		
		apiUrl = cntx.getResources().getString(R.string.ApiURL);		
	}
	
}
