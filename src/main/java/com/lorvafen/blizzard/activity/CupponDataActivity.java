/*
 * Shows one coupon: it posts an XML "printMyCuppon" request for the coupon id passed in the intent
 * and renders the returned HTML in a WebView with JavaScript off and link loading blocked. A
 * progress panel replaces the WebView from the moment the request is sent until a callback runs. A
 * response containing the server's error marker, or a network failure, raises an error dialog
 * instead. Both callbacks do nothing once the activity is finishing.
 */
package com.lorvafen.blizzard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.utils.ErrorDialogBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

public class CupponDataActivity extends Activity {
	
	WebView cuppon_data_wv;
	LinearLayout cuppon_progress_bar;
	
	/**
	 * String.format puts the id in as given, so id 42 yields
	 * <request><func>printMyCuppon</func><cuppon_id>42</cuppon_id></request>.
	 */
	String print_cuppon_template = "<request><func>printMyCuppon</func><cuppon_id>%s</cuppon_id></request>";
	String ApiUrl;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuppon_data);
        // The launching intent must carry a "cuppon_id" string extra, as CupponsActivity supplies.
        String cuppon_id = getIntent().getExtras().getString("cuppon_id");
        
        ApiUrl = getResources().getString(R.string.ApiURL);
        
        cuppon_data_wv = (WebView)findViewById(R.id.cuppon_data_wv);
        cuppon_progress_bar = (LinearLayout)findViewById(R.id.cuppon_progress_bar);
        
        
        // Block any link navigation inside the coupon view
        cuppon_data_wv.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url)
        	{
        	            // Returning true tells the WebView the host handled the URL, so the view
        	            // never leaves the coupon HTML.
        	            return true;
        	}
        });
        cuppon_data_wv.setClickable(false);
        WebSettings webSettings = cuppon_data_wv.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setSupportZoom(true);
        
        String request = String.format(print_cuppon_template, cuppon_id);
        
        AsyncHttpClient client = new AsyncHttpClient();
        // Timeout in milliseconds: 50 seconds.
        client.setTimeout(50000);
        // PersistentCookieStore keeps cookies in the app's preferences, so this request carries
        // cookies saved by earlier requests that used it.
        final PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
        client.setCookieStore(myCookieStore);
        RequestParams params = new RequestParams();
        // The whole XML document travels as the "xml" query parameter of a GET request.
        params.put("xml", request);
        // Shown before the request starts; each callback below hides it again.
        setProgress(true);
        client.get(ApiUrl, params, new AsyncHttpResponseHandler() {
   
                        @Override
                        public void onSuccess(String response) {
                                // The user has left the screen: nothing to show.
                                if (isFinishing()) return;
                                Log.d("myLog","response = " + response);
                                // The server reports a coupon error inside the response body, so
                                // any body containing this marker anywhere is treated as an error.
                                if(response.contains("onPrintCupponError")){                                
                                    new ErrorDialogBuilder(CupponDataActivity.this).showServerDialog();
                                    setProgress(false);
                                } else {
                                    // An empty base URL gives relative links nothing to resolve
                                    // against; the body is read as UTF-8 HTML.
                                    cuppon_data_wv.loadDataWithBaseURL("", response, "text/html", "UTF-8", null);
                                    setProgress(false);
                                }
                            
                        }
                       @Override
                        public void onFailure(Throwable e, String content) {                          
                          if (isFinishing()) return;
                          setProgress(false);
                          new ErrorDialogBuilder(CupponDataActivity.this).showInetDialog();
                        }

                    });
        
    }
    
    /**
     * Keeps exactly one of the progress panel and the WebView visible.
     */
    private void setProgress(Boolean progress){
    	if(progress){
    		cuppon_progress_bar.setVisibility(View.VISIBLE);
    		cuppon_data_wv.setVisibility(View.GONE);    		  		
    	} else {
    		cuppon_progress_bar.setVisibility(View.GONE);
    		cuppon_data_wv.setVisibility(View.VISIBLE);  
    	}
    	
    }
    
}
