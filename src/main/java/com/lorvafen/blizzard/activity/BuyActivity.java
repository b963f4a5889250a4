/*
 * Runs the purchase screen for a share or one of its offers, but only when the saved "autorized"
 * preference is non-zero. onCreate parses the share response from the intent, shows name and unit
 * price, builds payment radio buttons from the share's comma-separated method codes, and asks
 * UserActivityLoader for the profile. The profile supplies the balance and club status. The
 * plus/minus buttons and the club checkbox recompute the total and the bonus preview through
 * calculateBonus. The buy button either sends the order directly through ShopLoader or opens
 * DeliveryDialogFragment, which leads to buyWithDelivery. The ShopLoader.Handler callbacks below
 * report the outcome.
 */
package com.lorvafen.blizzard.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.data.ShareData;
import com.lorvafen.blizzard.activity.fragments.DeliveryDialogFragment;
import com.lorvafen.blizzard.activity.loader.ShopLoader;
import com.lorvafen.blizzard.activity.loader.UserActivityLoader;
import com.lorvafen.blizzard.utils.ErrorDialogBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class BuyActivity extends SherlockFragmentActivity implements View.OnClickListener, ShopLoader.Handler{

	RadioGroup rgroup;
	Button buyBtn,plus_btn1,minus_btn1;
	LinearLayout buy_progress_bar;
	ScrollView scroll_content;
	EditText count_te;
	TextView one_price_tv,price_tv,share_name_tv,bonus_club_info;
	CheckBox bonusses_club_check;
	ImageView shareImage;
	/**
	 * price holds the unit price as text, from the offer's "price_out" or the share's
	 * "price_cuppon"; every calculation re-parses it with Integer.valueOf.
	 */
	String price,product,share_type;
	RadioButton  cardRadio,balanceRadio,terminalRadio;
	ShopLoader shopLoader;
	UserActivityLoader userLoader;
	/**
	 * Stays null until onGetProfileComplete runs; calculateBonus reads "bonuses2" from it when the
	 * club box is checked.
	 */
	Document userProfiledoc;
	Spanned share_name; 
	ShareData shareData;
	/**
	 * Account balance from the profile's "bonuses" element; the quantity buttons compare the new
	 * total against it.
	 */
	int balance = 0;
	/**
	 * Bonus amount to deduct, sent with every purchase; calculateBonus resets it to " " and fills
	 * it only in the club branch.
	 */
	String bonus2_balance_minus_num = " ";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Покупка");
		// Unauthorized users get only the error dialog in the else branch, and no layout is
		// inflated, so none of the view fields are set.
		SharedPreferences prefs = getSharedPreferences("blizzard",
				MODE_PRIVATE);
		int autorized = prefs.getInt("autorized", 0);
		if (autorized != 0) {
			setContentView(R.layout.activity_buy);
			rgroup = (RadioGroup)findViewById(R.id.pay_method_group);
			buyBtn = (Button)findViewById(R.id.buy_btn);
			minus_btn1 = (Button)findViewById(R.id.minus_btn1);
			plus_btn1 = (Button)findViewById(R.id.plus_btn1);
			price_tv = (TextView)findViewById(R.id.price_tv);
			share_name_tv = (TextView)findViewById(R.id.share_name_tv);
			one_price_tv = (TextView)findViewById(R.id.one_price_tv);
			buy_progress_bar = (LinearLayout)findViewById(R.id.buy_progress_bar);
			scroll_content = (ScrollView)findViewById(R.id.scroll_content);
			bonus_club_info = (TextView)findViewById(R.id.bonus_club_info);
			bonusses_club_check = (CheckBox)findViewById(R.id.bonusses_club_check);
		
			buyBtn.setOnClickListener(this);
			count_te = (EditText)findViewById(R.id.count_te);
		
			// The "shareResponse" extra must be present, because getExtras() is dereferenced
			// directly.
			shareData = new ShareData(getIntent().getExtras().getString("shareResponse"));
			String payMethod = shareData.getShareDetails().get("pay_metod");
			product = shareData.getShareDetails().get("product");
			share_type =shareData.getShareDetails().get("type");
			
			// With offers, the name and price come from the offer whose id equals the intent's
			// "offer_id" (see getOfferById); otherwise they come from the share itself.
			if (shareData.offers_exists()){
				share_name = Html.fromHtml(getOfferById().get("offer_description")); 
				share_name_tv.setText(share_name);
				price = getOfferById().get("price_out");
				price_tv.setText(""+price+ "тнг.");
				one_price_tv.setText(""+price+ "тнг.");
			}else{
				share_name = Html.fromHtml(shareData.getShareDetails().get("name"));
			    share_name_tv.setText(share_name);
			    price = shareData.getShareDetails().get("price_cuppon");
			    price_tv.setText(""+price+ "тнг.");
			    one_price_tv.setText(""+price+ "тнг.");
			}
			
			// Fills the bonus preview for the starting count read from count_te, before the
			// profile has loaded.
			calculateBonus();
			
			// Each code becomes a radio button; codes other than 2, 3 and 5 add nothing. A
			// non-numeric code makes Integer.valueOf throw.
			String[] pays = payMethod.split(",");
			
			for(int i=0;i<pays.length;i++)
			{
			   switch(Integer.valueOf(pays[i]))
			   {
			   case 2:
				   terminalRadio = new RadioButton(this);
				   terminalRadio.setText("Электронные платежи");
				   rgroup.addView(terminalRadio);
				   // The view id is set to the payment code itself, so
				   // rgroup.getCheckedRadioButtonId() later yields the code that is sent as
				   // pay_method.
				   terminalRadio.setId(2);
				   LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(terminalRadio.getLayoutParams());
				   lp2.setMargins(0, 0, 0, 10);
				   terminalRadio.setCompoundDrawablePadding(10);
				   if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					   terminalRadio.setPadding(100, 0, 0, 0);
				   terminalRadio.setLayoutParams(lp2);
				   terminalRadio.setButtonDrawable(R.drawable.blizzard_terminal);
				   Drawable dr2 = getResources().getDrawable(R.drawable.blizzard_balance);
				   terminalRadio.setCompoundDrawables(dr2, null, null, null);
				   break;
			   case 3:
				    cardRadio = new RadioButton(this);
					cardRadio.setText("Банковские карты");
					rgroup.addView(cardRadio);
					cardRadio.setId(3);
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(cardRadio.getLayoutParams());
					lp1.setMargins(0, 0, 0, 10);
					cardRadio.setCompoundDrawablePadding(10);
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					cardRadio.setPadding(100, 0, 0, 0);
					cardRadio.setLayoutParams(lp1);
					cardRadio.setButtonDrawable(R.drawable.blizzard_credit_card);
					Drawable dr1 = getResources().getDrawable(R.drawable.blizzard_balance);
					cardRadio.setCompoundDrawables(dr1, null, null, null);
					break;
			   case 5:
				   balanceRadio = new RadioButton(this);
				   balanceRadio.setText("Оплата с баланса");
				   rgroup.addView(balanceRadio);
				   balanceRadio.setId(5);
				   LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(balanceRadio.getLayoutParams());
				   lp.setMargins(0, 0, 0, 10);
				   balanceRadio.setCompoundDrawablePadding(10);
				   if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					   balanceRadio.setPadding(100, 0, 0, 0);
				   balanceRadio.setLayoutParams(lp);
				   balanceRadio.setButtonDrawable(R.drawable.blizzard_balance);
				   Drawable dr = getResources().getDrawable(R.drawable.blizzard_balance);
				   balanceRadio.setCompoundDrawables(dr, null, null, null);
				   break;
			   }
			}
			 // The first button added is preselected and greyed; the listener below keeps the
			 // checked button grey and the others black.
			 RadioButton rbtn =	 (RadioButton)rgroup.getChildAt(0);
			 rbtn.setTextColor(Color.GRAY);
			 rbtn.setChecked(true);
			 rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					RadioButton rbtn = (RadioButton)group.findViewById(5);
					if(rbtn != null)
					rbtn.setTextColor(Color.BLACK);
					rbtn = (RadioButton)group.findViewById(3);
					if(rbtn != null)
					rbtn.setTextColor(Color.BLACK);
					rbtn = (RadioButton)group.findViewById(2);
					if(rbtn != null)
					rbtn.setTextColor(Color.BLACK);
					
					rbtn = (RadioButton)group.findViewById(checkedId);
					rbtn.setTextColor(Color.GRAY);
				}});
		
			shopLoader = new ShopLoader(this);
			shopLoader.setHandler(this);
			
			userLoader = new UserActivityLoader(this);
		    // Only the profile callbacks do work here; the edit-profile callbacks are empty
		    // because this screen only reads the profile.
		    userLoader.setHandler(new UserActivityLoader.Handler() {
				@Override
				public void onEditProfileError() {
				}
				@Override
				public void onEditProfileComplete() {
				}
				@Override
				public void onGetProfileError() {
					new ErrorDialogBuilder(BuyActivity.this).showInetDialog();
					
				}
				@Override
				public void onGetProfileComplete(String response) {
					// Swaps the progress bar for the scroll content now that profile data can be
					// shown.
					setProgress(false);
					userProfiledoc = Jsoup.parse(response);
					if(balanceRadio != null)
					   balanceRadio.setText("Оплата с баланса. Ваш баланс "+userProfiledoc.select("bonuses").first().text()+"тг.");
					// The balance is kept as an int for the total-price comparison in onClick.
					balance = Integer.valueOf(userProfiledoc.select("bonuses").first().text());
					LinearLayout bonusses_club_client = (LinearLayout)findViewById(R.id.bonusses_club_client);
			    	// A value of "1" shows the club section, and the text "null" hides it; any
			    	// other value leaves the layout's visibility unchanged.
			    	String is_clubber = userProfiledoc.select("is_in_bonuses2_club").first().text();
			    	if(is_clubber.equals("1"))
			    		bonusses_club_client.setVisibility(View.VISIBLE);
			    	if(is_clubber.equals("null"))
			    		bonusses_club_client.setVisibility(View.GONE);
				}
				@Override
				public void onFailure() {
					new ErrorDialogBuilder(BuyActivity.this).showServerDialog();
				}
			});
		    // Starts the profile request; its result arrives in the handler above.
		    userLoader.getProfile();
		    
		    minus_btn1.setOnClickListener(this);
		    plus_btn1.setOnClickListener(this);
		    
		    // Toggling club membership switches calculateBonus between the earn and deduct
		    // branches.
		    bonusses_club_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					calculateBonus();
				}
			});
		    
		}else{
			AlertDialog.Builder adb3 = new AlertDialog.Builder(this);
			adb3.setTitle("Ошибка");
			adb3.setMessage("Только авторизованные пользователи могут совершать покупки");
			
			adb3.show();
		}
		
	}

	@Override
	public void onClick(View v) {
// Plus and minus share the same steps: adjust the count, write it back, recompute the total, and
// refresh the bonus preview.
switch(v.getId())
{
case R.id.plus_btn1:
	int count1 = getCount();
	count1++;
	count_te.setText(String.valueOf(count1));
	// Example: price "1500" and count 3 gives a total of 4500 shown as "4500тнг."; the text turns
	// black when it does not exceed the balance.
	int newPrice2 = (Integer.valueOf(price)*count1);
	if(newPrice2 <= balance)
		price_tv.setTextColor(Color.BLACK);
	price_tv.setText(""+newPrice2+"тнг.");
	calculateBonus();
	break;
case R.id.minus_btn1:
	int count = getCount();
	// The count never drops below 1 from this button, so a count of 1 stays 1.
	if(count > 1)
		count--;
	count_te.setText(String.valueOf(count));
	int newPrice = Integer.valueOf(price)*count;
	if(newPrice <= balance)
		price_tv.setTextColor(Color.BLACK);
	price_tv.setText(""+newPrice+"тнг.");
	calculateBonus();
	break;
case R.id.buy_btn:
	// A product value of "0" means no delivery, so the order is sent at once; any other value
	// first collects delivery details in the dialog.
	if(product.equals("0"))
		buy();
	else{
		DeliveryDialogFragment Df = new DeliveryDialogFragment().setContext(this);
	    Df.show(getSupportFragmentManager(), "Доставка");	
	}	    
	break;
}
	}



/**
 * Sends the order through ShopLoader; the outcome comes back through onBuyComplete,
 * onBuyByTerminalComplete, onEpayProcess, onBuyError or onFailure.
 */
private void buy(){
	
	SharedPreferences prefs = getSharedPreferences("blizzard",
			Context.MODE_PRIVATE);
	String user_mail = prefs.getString("login", "");
	
	// Club flag for the server: "1" when the club box is checked, otherwise a single space.
	String BONUS_BALANS = " ";
	if(bonusses_club_check.isChecked())
		BONUS_BALANS = "1";
	
	// Refreshes bonus2_balance_minus_num so the deduction matches the current count before it is
	// sent.
	calculateBonus();
	// Blocks repeat taps while the request runs; the complete, error and failure callbacks enable
	// the button again.
	buyBtn.setEnabled(false);
	// The offer overload of buyShare also carries the intent's "offer_id"; both overloads send the
	// same count, payment code, login and bonus values.
	if(shareData.offers_exists()){
		String share_id = shareData.getShareDetails().get("shares_id");
	    int count = getCount();
	    int pay_method = rgroup.getCheckedRadioButtonId();
	    String offer_id = getIntent().getStringExtra("offer_id");
	    shopLoader.buyShare(share_id,offer_id,count,pay_method,user_mail,BONUS_BALANS,bonus2_balance_minus_num);
	}else{
		String share_id = shareData.getShareDetails().get("shares_id");
	    int count = getCount();
	    int pay_method = rgroup.getCheckedRadioButtonId();
	    shopLoader.buyShare(share_id,count,pay_method,user_mail,BONUS_BALANS,bonus2_balance_minus_num);
	} 
}   
	
    /**
     * Fills the delivery map from the dialog with the share id, the raw count_te text, the payment
     * code, the bonus fields and the login as "from_name", then sends it through buyShareDelivery.
     * It uses the deduction value from the last calculateBonus run.
     */
    public void buyWithDelivery(Map<String, String> map){
    	
    	SharedPreferences prefs = getSharedPreferences("blizzard",
				Context.MODE_PRIVATE);
		String user_mail = prefs.getString("login", "");
    	
    	map.put("share_id",shareData.getShareDetails().get("shares_id"));
    	map.put("count",count_te.getText().toString());
    	map.put("pay_method",String.valueOf(rgroup.getCheckedRadioButtonId()));
    	
    	String BONUS_BALANS = " ";
    	if(bonusses_club_check.isChecked())
    		BONUS_BALANS = "1";
    	
    	map.put("BONUS_BALANS", BONUS_BALANS);
    	map.put("bonus2_balance_minus_num", bonus2_balance_minus_num);
    	
    	// Without offers the server still receives an "offer_id" key, set to an empty string.
    	if(shareData.offers_exists())
    		 map.put("offer_id",getIntent().getStringExtra("offer_id"));
    	else
    		 map.put("offer_id","");
    	
    	map.put("from_name", user_mail);
    	
		shopLoader.buyShareDelivery(map); 
    }
	
	/**
	 * Linear search of the share's offers for the one whose "id" equals the intent's "offer_id";
	 * returns null when none matches.
	 */
	private Map<String, String> getOfferById()
	{
		ArrayList<Map<String, String>> arr = shareData.getOffers().getOffers();
		for(int i=0; i<arr.size(); i++)
		{
			if(arr.get(i).get("id").equals(getIntent().getStringExtra("offer_id")))
				return arr.get(i);
		}
		return null;
	}
	
	@Override
	public void onBuyComplete() {
		buyBtn.setEnabled(true);
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Спасибо за покупку!");
		adb.setMessage("Покупка прошла успешно. Оставайтесь с нами!");
		adb.setPositiveButton("Вернуться", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		adb.show();
	}

	@Override
	public void onEpayProcess(String message) {
		String apiUrl = getResources().getString(R.string.ApiURL);
		Log.d("myLog", apiUrl+"/shop?xml=<request><func>getPayForm</func><md5>"+message+"</md5></request>");
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(apiUrl+"/shop?xml=<request><func>getPayForm</func><md5>"+message+"</md5></request>"));
		startActivity(browserIntent);
	}
	
	@Override
	public void onBuyByTerminalComplete(String message) {
		Document doc = Jsoup.parse(message);
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Заказ принят");
		adb.setMessage("Номер вашего заказа:"+doc.select("zakaz_number").first().text()+" \n "+
		"Ваш email: "+doc.select("email_mobile_zakaz").first().text()+" \n "+
		"Сумма к оплате:"+doc.select("price_mobile_zakaz").first().text()+"тг.");
		adb.setPositiveButton("Вернуться", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		adb.show();
	}

	@Override
	public void onBuyError(String message) {
		buyBtn.setEnabled(true);
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Произошла ошибка!");
		adb.setMessage("При покупке поизошла ошибка");
		adb.setPositiveButton("Вернуться", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		adb.show();
	}
	
	@Override
	public void onFailure() {
		buyBtn.setEnabled(true);
		new ErrorDialogBuilder(this).showInetDialog();
	}
	
	/**
	 * The count in count_te; text that is no whole number is taken, and shown, as 1, the least count.
	 */
	private int getCount(){
		try{
			return Integer.valueOf(count_te.getText().toString());
		}catch(NumberFormatException e){
			count_te.setText("1");
			return 1;
		}
	}
	
	/**
	 * Bonus preview for the total price (unit price times count). divide keeps the dividend's
	 * scale 0 and rounds half up, so results are whole numbers.
	 */
	private void calculateBonus(){
		int count = getCount();
		int price_it = Integer.valueOf(price);
		// Only the club branch below deducts bonuses; the others send no deduction.
		bonus2_balance_minus_num = " ";
		
		if(bonusses_club_check.isChecked()){
			price_it = price_it*count;
			// Club example: unit price 1000 and count 2 give a total of 2000; 2000*30 = 60000,
			// divided by 100 gives a cap of 600.
			BigDecimal add_bonus = new BigDecimal(price_it*30);
			add_bonus = add_bonus.divide(new BigDecimal(100),BigDecimal.ROUND_HALF_UP);
			
			int user_bonus = Integer.valueOf(userProfiledoc.select("bonuses2").first().text());
			// Deducts the smaller of the user's club bonuses and the 30% cap; a user with 250
			// bonuses against a cap of 600 has 250 deducted.
			if(user_bonus < add_bonus.intValue())
			{
				bonus_club_info.setText("Будет зачислено бонусов: 0 тнг. \n Будет списано бонусов: "+user_bonus+" тнг.");
				bonus2_balance_minus_num = String.valueOf(user_bonus);
			}
			else
			{
				bonus_club_info.setText("Будет зачислено бонусов: 0 тнг. \n Будет списано бонусов: "+add_bonus+" тнг.");
				bonus2_balance_minus_num = String.valueOf(add_bonus);
			}
		}else if(share_type.equals("2"))
		{
			price_it = price_it*count;
			BigDecimal bonus = new BigDecimal(price_it);
			// Type "2" earns 10% of the total; a total of 1234 gives 123.4, which rounds to 123.
			bonus = bonus.divide(new BigDecimal(10),BigDecimal.ROUND_HALF_UP);
			bonus_club_info.setText("Будет зачислено бонусов: "+bonus.intValue()+" тнг. \nБудет списано бонусов: 0 тнг.");
		}else{
			// The tiers below cover every int, so this starting value of 1 is always replaced.
			BigDecimal bonus = new BigDecimal(1);
			
			price_it = price_it*count;
			// Earn rate falls as the total rises: 5%, 4%, 3%, 2%, then 1%. For example,
			// 14999*5/100 = 749.95 rounds to 750, while 20000*4/100 = 800.
			if (price_it < 15000)
			{
			 bonus = new BigDecimal(price_it*5);
			 bonus = bonus.divide(new BigDecimal(100),BigDecimal.ROUND_HALF_UP);
			}
			if (price_it >= 15000 && price_it <= 29999)
			{
			 bonus = new BigDecimal(price_it*4);
			 bonus = bonus.divide(new BigDecimal(100),BigDecimal.ROUND_HALF_UP);
			}
			if (price_it >= 30000 && price_it <= 49999)
			{
			 bonus = new BigDecimal(price_it*3);
			 bonus = bonus.divide(new BigDecimal(100),BigDecimal.ROUND_HALF_UP);
			}
			if (price_it >= 50000 && price_it <= 69999)
				{
				 bonus = new BigDecimal(price_it*2);
				 bonus = bonus.divide(new BigDecimal(100),BigDecimal.ROUND_HALF_UP);
				}
				if (price_it >= 70000)
				{
				 bonus = new BigDecimal(price_it*1);
				 bonus = bonus.divide(new BigDecimal(100),BigDecimal.ROUND_HALF_UP);
				}
			
			bonus_club_info.setText("Будет зачислено бонусов: "+bonus.intValue()+" тнг. \n Будет списано бонусов: 0 тнг.");
		}
		
	}
	
	/**
	 * true shows only the progress bar, and false shows only the content.
	 */
	private void setProgress(Boolean show){
    	if(show == true){
    		buy_progress_bar.setVisibility(View.VISIBLE);
    		scroll_content.setVisibility(View.GONE);
    	}else{
    		buy_progress_bar.setVisibility(View.GONE);
    		scroll_content.setVisibility(View.VISIBLE);
    	}
    }
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	   getSupportMenuInflater().inflate(R.menu.return_menu, menu);
	   return true;
	 }
	
	  @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	   switch (item.getItemId()) {
	   // действия по нажатию элементов меню
	   case R.id.menu_return_back:
		   finish();
	    break;
	   default:
	    break;
	   }
	   // Every menu item is reported as handled, including ones that match no case.
	   return true;
	 }


}
