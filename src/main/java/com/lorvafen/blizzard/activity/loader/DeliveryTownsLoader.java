/*
 * Loads the delivery towns from the API and passes the parsed DeliveryTowns to a Handler.
 * loadTowns sends a fixed XML request as the "xml" parameter of a GET. Gson reads the JSON reply,
 * and its func field chooses between onDeliveryComplete and onDeliveryError. A network failure
 * calls onFailure.
 */
package com.lorvafen.blizzard.activity.loader;

import android.content.Context;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.DeliveryTowns;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

public class DeliveryTownsLoader {
    Context cntx;
    Handler handler;
    String url;

    private String request = "<request><func>getDeliveryTowns</func></request>";

    /**
     * Supply this through setHandler before calling loadTowns, because the response code calls it
     * without a null check.
     */
    public interface Handler{
        void onDeliveryComplete(DeliveryTowns deliveryTowns);

        void onDeliveryError();

        void onFailure();

    }

    public DeliveryTownsLoader(Context cntx){
        this.cntx = cntx;
        url = cntx.getResources().getString(R.string.ApiURL);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void loadTowns(){
        httpRequest(request);
    }

    private void httpRequest(String request){
        RequestParams params = new RequestParams();
        params.put("xml", request);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(0);

        // Cookies go into a persistent store built from the context, so a session cookie saved
        // from earlier replies is sent with this request.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(cntx);
        client.setCookieStore(myCookieStore);

        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response){
                // An unparseable body, or one giving a null object or null func, ends in the catch
                // and reaches handler.onFailure. Any other func value calls nothing.
                try {
                    Gson gson = new Gson();
                    DeliveryTowns deliveryTowns = gson.fromJson(response, DeliveryTowns.class);
                    if(deliveryTowns.func.equals("onDeliveryComplete")){
                        handler.onDeliveryComplete(deliveryTowns);
                    }else if(deliveryTowns.func.equals("onDeliveryError")){
                        // Only the func value is used here, so no details from the reply reach the
                        // handler.
                        handler.onDeliveryError();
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
