/*
 * Reads and edits the user profile through the same XML API. getProfile and editProfile each build
 * a request document and pass it to httpRequest. httpRequest sends the document as the xml
 * parameter of a GET, using a new client that carries the persistent cookies. The first func
 * element of the reply picks the Handler method. A reply with an unknown func value gets no
 * callback, and transport or parse errors go to onFailure.
 */
package com.lorvafen.blizzard.activity.loader;

import static com.lorvafen.blizzard.activity.loader.LoginActivityLoader.escapeXml;

import android.content.Context;
import android.util.Log;

import com.lorvafen.blizzard.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class UserActivityLoader {
	
	/**
	 * Func values of the reply that httpRequest dispatches on.
	 */
	public static final String ON_EDIT_PROFILE_COMPLETE = "onEditProfileComplete";
	public static final String ON_EDIT_PROFILE_ERROR = "onEditProfileError";
	public static final String ON_GET_PROFILE_COMPLETE = "onGetProfileComplete";
	public static final String ON_GET_PROFILE_ERROR = "onGetProfileError";
    
	
	String apiUrl;
	Context cntx;
	
	Handler handler;
	
	public UserActivityLoader(Context cntx){
		this.cntx = cntx;
		apiUrl = cntx.getResources().getString(R.string.ApiURL);
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	public void getProfile(){
		String request = "<request><func>getProfile</func></request>";
		httpRequest(request);
	}
	
	/**
	 * All five fields are sent on every call, each through escapeXml, so the server receives the
	 * full set even when only one has changed.
	 */
	public void editProfile(String fio, String phone, String pol, String city, String birth_date){
		String request = 	"<request><func>editProfile</func>"+
	    					"<fio>"+escapeXml(fio)+"</fio>"+
	    			    	"<phone>"+escapeXml(phone)+"</phone>"+ 
	    			    	"<pol>"+escapeXml(pol)+"</pol>"+
	    					"<city>"+escapeXml(city)+"</city>"+
	    					"<birth_date>"+escapeXml(birth_date)+"</birth_date>"+
	    					"</request>";
		httpRequest(request);
	}
	
	private void httpRequest(String request) {
	        
            // A new client for each request, so the timeouts below apply to this request only.
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(500000);
            // These write the HttpClient socket and connection timeout parameters directly, in
            // milliseconds: 100 s to wait for data and 10 s to connect. Because they are set after
            // setTimeout, they win wherever that call wrote the same keys.
            client.getHttpClient().getParams().setParameter("http.socket.timeout", new Integer(100000));
            client.getHttpClient().getParams().setParameter("http.connection.timeout", new Integer(10000));
            
            PersistentCookieStore myCookieStore = new PersistentCookieStore(cntx);
            client.setCookieStore(myCookieStore);		
		
            RequestParams params = new RequestParams();
            params.put("xml", request);
            
            client.get(apiUrl, params, new AsyncHttpResponseHandler() {
                
            	@Override
            	public void onSuccess(String response) {
                	
                    // A body without a func element, such as an error page, ends in the catch
                    // and reports onFailure.
                    try {
                        Document doc = Jsoup.parse(response);
                    
                        // Logs the whole reply body, profile data included.
                        Log.d("myLog", response);
                    
                        // Throws when the reply has no func element, and the catch turns that into
                        // onFailure.
                        String func = doc.select("func").first().text();
                    
                        if (func.equals(ON_GET_PROFILE_COMPLETE)) {
                        	// Only this callback passes the raw reply on; the other callbacks
                        	// carry no data.
                        	handler.onGetProfileComplete(response);
                        }
                    
                        if (func.equals(ON_GET_PROFILE_ERROR)) {
                        	handler.onGetProfileError();
                        }
                    
                        if (func.equals(ON_EDIT_PROFILE_COMPLETE)) {
                        	handler.onEditProfileComplete();
                        }
                    
                        if (func.equals(ON_EDIT_PROFILE_ERROR)) {
                        	handler.onEditProfileError();
                        }
                    } catch (Exception e) {
                    	handler.onFailure();
                    }
                }

                @Override
                public void onFailure(Throwable trow, String message) {
                	// The failure message is dropped, so the handler cannot tell a network error
                	// from an unreadable reply.
                	handler.onFailure();
                }
            });
        }
	
	/**
	 * setHandler must be called before a request, since httpRequest calls these methods without a
	 * null check.
	 */
	public interface Handler{
		public void onGetProfileComplete(String response);
		public void onEditProfileComplete();
		public void onFailure();
	
		public void onEditProfileError();
		public void onGetProfileError();
	}

}
