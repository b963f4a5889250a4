/*
 * Asks the API for the user's active coupons or for all of them, and reports the reply through a
 * Handler given by setHandler. Both public calls send a fixed XML request as the "xml" parameter
 * of a GET. Gson reads the JSON reply into Cuppons, and its func field chooses the callback.
 * Transport failures and unreadable replies both end in onFailure.
 */
package com.lorvafen.blizzard.activity.loader;

import android.content.Context;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.Cuppons;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

public class CupponActivityLoader {
	Context cntx;
	Handler handler;
	String apiUrl;
	
	private String get_active_template = "<request><func>getMyActiveCuppons</func></request>"; 
	private String get_all_template    = "<request><func>getMyAllCuppons</func></request>"; 
	
	public static final String ON_GET_ACTIVE_CUPPONS_COMPLETE = "onGetActiveCupponsComplete";
	public static final String ON_GET_ACTIVE_CUPPONS_ERROR    = "onGetActiveCupponsError";	
	public static final String ON_GET_ALL_CUPPONS_COMPLETE = "onGetAllCupponsComplete";
	public static final String ON_GET_ALL_CUPPONS_ERROR    = "onGetAllCupponsError";		

	/**
	 * The response code calls these methods without a null check, so setHandler must be called
	 * before a reply arrives.
	 */
	public interface Handler{
		void onGetActiveCuppons      (Cuppons cuppons);
		void onGetActiveCupponsError (String message);

		void onGetAllCupponsComplete      (Cuppons cuppons);
		void onGetAllCupponsError          (String message);
		void onFailure();
	}
	
	public CupponActivityLoader(Context cntx){
		this.cntx = cntx;

		apiUrl = cntx.getResources().getString(R.string.ApiURL);
	}
	

	public void setHandler (Handler handler) {
		this.handler = handler;
	}

	
	public void getActiveCuppons(){
		httpRequest(get_active_template);
	}
	
	public void getAllCuppons(){
		httpRequest(get_all_template);
	}

	private void httpRequest(String request) {
		RequestParams params = new RequestParams();
		params.put("xml", request);
		AsyncHttpClient client = new AsyncHttpClient();
		// The timeout is 50000 ms, so a request may wait up to 50 seconds before onFailure.
		client.setTimeout(50000);
		// Each request builds a new client and cookie store. The store keeps cookies on the
		// device, so a session cookie set by one reply is sent with later requests.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(cntx);
		client.setCookieStore(myCookieStore);
		
		client.get(apiUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response){
				try {
					Gson gson = new Gson();
					Cuppons cuppons = gson.fromJson(response, Cuppons.class);
					// The func values all differ, so at most one of these checks matches. A null
					// func or a null parsed object throws and ends in onFailure.
					if(cuppons.func.equals(ON_GET_ACTIVE_CUPPONS_COMPLETE)){
						handler.onGetActiveCuppons(cuppons);
					}
					if(cuppons.func.equals(ON_GET_ACTIVE_CUPPONS_ERROR)){
						handler.onGetActiveCupponsError(cuppons.message);
					}
					if(cuppons.func.equals(ON_GET_ALL_CUPPONS_COMPLETE)){
						handler.onGetAllCupponsComplete(cuppons);
					}
					if(cuppons.func.equals(ON_GET_ALL_CUPPONS_ERROR)){
						handler.onGetAllCupponsError(cuppons.message);
					}
				} catch (Exception e) {
					handler.onFailure();
				}					
			}
			
			@Override
			public void onFailure(Throwable throwable, String response) {
				handler.onFailure();
			}			
		});		
	}	

}
