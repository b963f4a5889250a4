/*
 * Sends purchase requests to the same XML API and routes the reply to a Handler. Each buy method
 * builds a request document, passing caller strings through escapeXml, and hands it to
 * httpRequest. httpRequest sends the document as the xml parameter of a GET, using a fresh client
 * with the persistent cookies. The reply is parsed with Jsoup, and the text of its first func
 * element picks the Handler method; a reply whose func matches none of the four known values makes
 * no callback. Network failures and unreadable replies go to onFailure.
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

import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ShopLoader {
	
	/**
	 * Func values the server can return; httpRequest compares the reply against each of them.
	 */
	public static final String ON_BUY_SHARE_COMPLETE = "onBuyShareComplete";
	public static final String ON_BUY_SHARE_BY_TERMINAL_COMPLETE = "onBuyShareByTerminalComplete";
	public static final String ON_BUY_SHARE_ERROR = "onBuyShareError";
	public static final String ON_EPAY_PROCESS = "onEpayProcess";
	
	
	 /**
	  * Ten %s slots, filled in order: shareId, offerId, count, pay_method, method_send, to_friend,
	  * user_mail, bonus_programm, BONUS_BALANS and bonus2_balance_minus_num; both buyShare
	  * overloads pass their arguments in this order.
	  */
	 private String template = "<request><func>buyShare</func>"+
								"<shareId>%s</shareId>"+
								"<offerId>%s</offerId>"+
								"<count>%s</count>"+
								"<pay_method>%s</pay_method>"+
								"<method_send>%s</method_send>"+
								"<to_friend>%s</to_friend>"+
								"<user_mail>%s</user_mail>"+
								"<bonus_programm>%s</bonus_programm>"+
								"<BONUS_BALANS>%s</BONUS_BALANS>"+
								"<bonus2_balance_minus_num>%s</bonus2_balance_minus_num>"+
								"</request>";
	 
	 
	 
	 private String template_product = "<request><func>buyShareDelivery</func>"+
								"<shareId>%s</shareId>"+
								"<offerId>%s</offerId>"+
								"<count>%s</count>"+
								"<method_send>%s</method_send>"+
								"<to_friend>%s</to_friend>"+
								"<user_mail>%s</user_mail>"+
								"<bonus_programm>%s</bonus_programm>"+
								"<bonus2_balance_minus_num>%s</bonus2_balance_minus_num>"+
								"</request>";
	String apiUrl;
	AsyncHttpClient client = new AsyncHttpClient();
	Context cntx;
	
	Handler handler;
	
	/**
	 * No client setup happens here, because httpRequest builds a new client for every request.
	 */
	public ShopLoader(Context cntx){
		this.cntx = cntx;
		apiUrl = cntx.getResources().getString(R.string.ApiURL);
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	/**
	 * Always sends method_send 1, to_friend 0 and an empty bonus_programm. count and pay_method
	 * are ints formatted through %s as plain decimals, so count 2 becomes <count>2</count>.
	 */
	public void buyShare(String share_id, String offer_id, int count, int pay_method, String user_mail, String BONUS_BALANS, String bonus2_balance_minus_num){
		
		String bonus_val = "";
		
		String request = String.format(template, escapeXml(share_id), escapeXml(offer_id), count, pay_method, "1", "0", escapeXml(user_mail), bonus_val, escapeXml(BONUS_BALANS), escapeXml(bonus2_balance_minus_num));
		
		Log.d("myLog", request);
		
		httpRequest(request);
	}
	
	/**
	 * Builds the same request as the other overload, with an empty offerId.
	 */
	public void buyShare(String share_id, int count, int pay_method, String user_mail, String BONUS_BALANS, String bonus2_balance_minus_num){
		
		String bonus_val = "";
		String offer_id = "";
		String request = String.format(template, escapeXml(share_id), escapeXml(offer_id), count, pay_method, "1", "0", escapeXml(user_mail), bonus_val, escapeXml(BONUS_BALANS), escapeXml(bonus2_balance_minus_num));
		
		Log.d("myLog", request);
		
		httpRequest(request);
	}
	
	
	/**
	 * deliveryData must hold a delivery key, because its value is read with equals before anything
	 * else. Value 1 sends d_fullname, d_phone, d_adres, d_comment, region_list, cities_list and
	 * othercity. Value 2 sends d_fullname2, d_phone2 and towns instead. For any other value sb
	 * stays empty, and an empty xml parameter is sent.
	 */
	public void buyShareDelivery(Map<String, String> deliveryData){
		
		StringBuilder sb = new StringBuilder();
		
		if(deliveryData.get("delivery").equals("1"))
		{
			sb.append("<request><func>buyShareDelivery</func>");
			
			sb.append("<shareId>"+escapeXml(deliveryData.get("share_id"))+"</shareId>");
			sb.append("<offerId>"+escapeXml(deliveryData.get("offer_id"))+"</offerId>");
			sb.append("<count>"+escapeXml(deliveryData.get("count"))+"</count>");
			sb.append("<pay_method>"+escapeXml(deliveryData.get("pay_method"))+"</pay_method>");
			// The user_mail tag is filled from the from_name key of the map.
			sb.append("<user_mail>"+escapeXml(deliveryData.get("from_name"))+"</user_mail>");
			sb.append("<d_fullname>"+escapeXml(deliveryData.get("d_fullname"))+"</d_fullname>");
			sb.append("<d_phone>"+escapeXml(deliveryData.get("d_phone"))+"</d_phone>");
			sb.append("<d_adres>"+escapeXml(deliveryData.get("d_adres"))+"</d_adres>");
			sb.append("<d_comment>"+escapeXml(deliveryData.get("d_comment"))+"</d_comment>");
			sb.append("<delivery>"+escapeXml(deliveryData.get("delivery"))+"</delivery>");
			sb.append("<region_list>"+ escapeXml(deliveryData.get("region_list")) +"</region_list>");
			sb.append("<cities_list>"+ escapeXml(deliveryData.get("cities_list")) +"</cities_list>");
			sb.append("<othercity>"+ escapeXml(deliveryData.get("othercity")) +"</othercity>");
			sb.append("<BONUS_BALANS>"+ escapeXml(deliveryData.get("BONUS_BALANS")) +"</BONUS_BALANS>");
			sb.append("<bonus2_balance_minus_num>"+ escapeXml(deliveryData.get("bonus2_balance_minus_num")) +"</bonus2_balance_minus_num>");
			sb.append("<method_send>1</method_send>");
			sb.append("<to_friend>0</to_friend>");
			
			sb.append("</request>");
		}
		if(deliveryData.get("delivery").equals("2"))
		{
			sb.append("<request><func>buyShareDelivery</func>");
			
			sb.append("<shareId>"+escapeXml(deliveryData.get("share_id"))+"</shareId>");
			sb.append("<offerId>"+escapeXml(deliveryData.get("offer_id"))+"</offerId>");
			sb.append("<count>"+escapeXml(deliveryData.get("count"))+"</count>");
			sb.append("<pay_method>"+escapeXml(deliveryData.get("pay_method"))+"</pay_method>");
			sb.append("<user_mail>"+escapeXml(deliveryData.get("from_name"))+"</user_mail>");
			sb.append("<d_fullname2>"+escapeXml(deliveryData.get("d_fullname2"))+"</d_fullname2>");
			sb.append("<d_phone2>"+escapeXml(deliveryData.get("d_phone2"))+"</d_phone2>");
			sb.append("<towns>"+escapeXml(deliveryData.get("towns"))+"</towns>");
			sb.append("<delivery>"+escapeXml(deliveryData.get("delivery"))+"</delivery>");
			sb.append("<method_send>1</method_send>");
			sb.append("<BONUS_BALANS>"+ escapeXml(deliveryData.get("BONUS_BALANS")) +"</BONUS_BALANS>");
			sb.append("<bonus2_balance_minus_num>"+ escapeXml(deliveryData.get("bonus2_balance_minus_num")) +"</bonus2_balance_minus_num>");
			sb.append("<to_friend>0</to_friend>");
			
			sb.append("</request>");
		}
		
		httpRequest(sb.toString());

	}
	
	private void httpRequest(String request) {
        
    	RequestParams params = new RequestParams();
        params.put("xml", request);
        
        // Replacing the client on each call leaves the field holding the client of the latest
        // request; the cookie store still carries the cookies saved before.
        client = new AsyncHttpClient();
        client.setTimeout(500000);
        PersistentCookieStore myCookieStore = new PersistentCookieStore(cntx);
        client.setCookieStore(myCookieStore);
        
        client.get(apiUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
            	
                // A body without a func element, such as an error page, ends in the catch and
                // reports onFailure.
                try {
                    Document doc = Jsoup.parse(response);
                    String func;
                    
                    // first() returns null when the reply has no func element, and the call on it
                    // then throws into the catch below.
                    func = doc.select("func").first().text();
                    // These are separate ifs, not else-if, but func holds one value, so at most
                    // one branch runs.
                    if (func.equals(ON_BUY_SHARE_COMPLETE)) {
                    	handler.onBuyComplete();
                    }
                    
                    if (func.equals(ON_EPAY_PROCESS)) {
                        // html() passes the inner markup of the first payForm element to the
                        // handler; a reply without payForm throws and is reported as onFailure.
                        String payForm = doc.select("payForm").first().html();
                        handler.onEpayProcess(payForm);
                    }
                    
                    if (func.equals(ON_BUY_SHARE_BY_TERMINAL_COMPLETE)) {
                    	// Passes the whole reply text, not a parsed part of it.
                    	handler.onBuyByTerminalComplete(response);
                    }

                    if (func.equals(ON_BUY_SHARE_ERROR)) {
                    	// Passes the fixed text Error, not anything taken from the reply.
                    	handler.onBuyError("Error");
                    }
                } catch (Exception e) {
                    // This also catches exceptions thrown inside the handler's own callbacks
                    // above, which then get a second call, onFailure.
                    handler.onFailure();
                }
                
                
            }
            
            @Override
            public void onFailure(Throwable trow, String message) {
                Log.d("myLog", String.valueOf(message));
                // handler is used without a null check here and above, so setHandler must be
                // called before any buy method.
                handler.onFailure();
            }
        });
    }

	/**
	 * Callbacks for buy requests: one for each func value the reply can carry, plus onFailure for
	 * transport or parse errors.
	 */
	public interface Handler{
		public void onBuyComplete();
		public void onEpayProcess(String html);
		public void onBuyError(String Error);
		public void onFailure();
		public void onBuyByTerminalComplete(String response);
	}
}
