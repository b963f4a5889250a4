/*
 * Shows one deal: its name, image, countdown, coupons bought, old and new price and discount, all
 * taken from the string map passed to setShare, which must run before the view is created. The buy
 * button hands control back to the host, which must be a ShareActivity because it is cast to one.
 * It calls goToOffers when offers_exists is "1" and goToBuy otherwise. The call button opens the
 * dialer with a fixed number.
 */
package com.lorvafen.blizzard.activity.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.ShareActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class ShareFragment extends Fragment{
	
	TextView shareTv, timer_tv, bounght_count, old_price_tv, skidka_tv, new_price_tv;
    String url, name = "", shares_id = "", price = "", price_cuppon="", econom="", skidka = "" ; //skidka процент скидки
    String offers_exists = "", last_time_can_buy="", now_time = "", cuppons_bought = "";
    
    ImageView img;
    Button buyBtn, call_btn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceBundle) {
		
	        View vi = inflater.inflate(R.layout.share_fragment, container , false);
	        
	        img = (ImageView) vi.findViewById(R.id.shareImage);
	        shareTv = (TextView) vi.findViewById(R.id.shareName);
	        shareTv.setText(Html.fromHtml(name));
	        buyBtn = (Button) vi.findViewById(R.id.buyBtn);
	        timer_tv = (TextView) vi.findViewById(R.id.timer_tv);
	        bounght_count = (TextView) vi.findViewById(R.id.bounght_count);
	        old_price_tv = (TextView) vi.findViewById(R.id.old_price_tv);
	        skidka_tv = (TextView) vi.findViewById(R.id.skidka_tv);
	        new_price_tv = (TextView) vi.findViewById(R.id.new_price_tv);
	        call_btn = (Button) vi.findViewById(R.id.call_btn);
	        
	        call_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent dial = new Intent();
					dial.setAction(Intent.ACTION_DIAL);
					// ACTION_DIAL only opens the dialer with the number filled in. The user still
					// has to start the call.
					dial.setData(Uri.parse("tel:80000000000"));
					startActivity(dial); 
				}
			});
	        
	        // Only the exact string "1" selects offers. A map without this key leaves the field
	        // null, and equals would then throw.
	        if(offers_exists.equals("1")){
	        	buyBtn.setText("Выбрать");
	        }else buyBtn.setText("Купить");
	        
	        buyBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(offers_exists.equals("1")){
						((ShareActivity)getActivity()).goToOffers();
					}
					else {
						ShareActivity activity = (ShareActivity) getActivity();
						activity.goToBuy();
					}
				}
			});
	        
	        // The raw deadline text is set first so it stays visible if either date below fails to
	        // parse.
	        timer_tv.setText(last_time_can_buy);
	        try{
		        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        Calendar c = Calendar.getInstance();
		  
		        c.setTime(df.parse(last_time_can_buy));
		        Date dat1 = c.getTime();
		        // now_time goes through the Date(String) constructor and not through df, so it
		        // must be in a form that constructor accepts. Otherwise it throws, and the raw
		        // deadline stays on screen.
		        Date dat2 = new Date(now_time);		        
		        // Worked example: a difference of 90,061,000 ms gives 1 day, 1 hour, 1 minute and
		        // 1 second. The fields are not zero-padded, and a deadline already passed gives
		        // negative values.
		        Long diffDat    = dat1.getTime() -   dat2.getTime();
		        int seconds = (int) (diffDat / 1000)    % 60;
		        int minutes = (int) ((diffDat / (60 * 1000))  % 60);
		        int hours   = (int) ((diffDat / (60 * 60 * 1000)) % 24);
		        int days    = (int) (diffDat / (24 * 60 * 60 * 1000));
		        timer_tv.setText(days+"дн. "+hours+":"+minutes+":"+seconds);	
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	        
	        bounght_count.setText(cuppons_bought);
	        old_price_tv.setText(price+"тнг");
	        // OR-ing in the strike-through flag keeps the view's existing paint flags.
	        old_price_tv.setPaintFlags(old_price_tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	        skidka_tv.setText("-"+skidka+"%");
	        new_price_tv.setText(price_cuppon+"тнг");
	        
	        new ImageLoader(getActivity()).DisplayImage(url, img);
	 
	        return vi;
	 }
	 
	 /**
	  * Each field is replaced by the map's value, so a missing key sets it to null and does not
	  * keep the empty default.
	  */
	 public void setShare(Map <String, String> map){
		 
		 this.url = map.get("img_url"); 
		 this.name = map.get("name");
		 this.shares_id = map.get("shares_id");
		 this.price = map.get("price");
		 this.price_cuppon = map.get("price_cuppon");
		 this.econom = map.get("econom");
		 this.skidka = map.get("skidka");
		 this.offers_exists = map.get("offers_exists");
		 this.last_time_can_buy = map.get("last_time_can_buy");
		 this.now_time = map.get("now_time");
		 this.cuppons_bought = map.get("cuppons_bought");
	 }

}
