/*
 * Fetches the FAQ list from the API and reports it through a Handler. getFaq sends the fixed
 * request string as the "xml" parameter of a GET. Gson turns the JSON reply into FAQs, and its
 * func is compared with onGetFaqComplete and onGetFaqError to choose the callback. Transport
 * failures call onFailure.
 */
package com.lorvafen.blizzard.activity.loader;

import android.content.Context;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.FAQs;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

public class FaqLoader {
    Context cntx;
    String url;
    /**
     * These three strings are the request that is sent and the func values the reply is matched
     * against. They are instance fields, so changing one on an instance changes what that instance
     * sends or accepts.
     */
    String request = "<request><func>getFaq</func></request>";
    String onGetFaqComplete = "onGetFaqComplete";
    String onGetFaqError = "onGetFaqError";

    Handler handler;

    /**
     * Supply this through setHandler before getFaq's reply arrives, because it is called without a
     * null check.
     */
    public interface Handler{
        void onGetFaqComplete(FAQs faqs);
        void onGetFaqError();
        void onFailure();
    }

    public FaqLoader(Context cntx){
        this.cntx = cntx;
        url = cntx.getResources().getString(R.string.ApiURL);
    }

    public void getFaq(){
        httpRequest();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void httpRequest(){
        RequestParams params = new RequestParams();
        params.put("xml", request);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(0);

        // Cookies persist across requests and app runs, so a session set by the server on an
        // earlier reply is sent again.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(cntx);
        client.setCookieStore(myCookieStore);

        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response){
                // A body Gson cannot parse, an empty body or a missing func ends in the catch and
                // calls onFailure. Unknown func values call nothing, and the error callback
                // carries no message.
                try {
                    Gson gson = new Gson();
                    FAQs faqs = gson.fromJson(response, FAQs.class);
                    if(faqs.func.equals(onGetFaqComplete)){
                        handler.onGetFaqComplete(faqs);
                    }
                    if(faqs.func.equals(onGetFaqError)){
                        handler.onGetFaqError();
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
