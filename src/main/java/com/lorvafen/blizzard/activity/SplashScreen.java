/*
 * Runs the app's launch screen: it signs in with the login and password saved in the "blizzard"
 * preferences, then decides where to go next. Sign-in results come back through the
 * LoginActivityLoader callbacks, and both the success callback and the error dialog lead into
 * tryingLocation. If no city code is saved, it starts GPS updates and posts the city picker for
 * SPLASH_TIME_OUT milliseconds later; otherwise it posts the main screen. A GPS fix triggers a
 * reverse-geocoding request whose reply can match a known city name, save its code, cancel the
 * timed fallback and navigate at once. onDestroy stops GPS and drops any pending navigation.
 */
package com.lorvafen.blizzard.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.loader.LoginActivityLoader;
import com.lorvafen.blizzard.utils.ErrorDialogBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class SplashScreen extends Activity implements LoginActivityLoader.LoginLoaderHandler{

	/**
	 * Delay in milliseconds for the scheduled navigation; 2000 gives a two-second splash.
	 */
	public static int SPLASH_TIME_OUT = 2000;
	/**
	 * Parallel to citiesCode: getCityCodeFromGEO pairs cities[i] with citiesCode[i], so both
	 * arrays must have the same order and length.
	 */
	String cities[];
	int citiesCode[];
	
	LoginActivityLoader loginLoader;
	
	TextView authorize_tv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		
		cities = getResources().getStringArray(R.array.cityNames);
		citiesCode = getResources().getIntArray(R.array.cityCodes);
		
		// Must run before loginTrying, because with no saved credentials tryingLocation posts
		// these runnables at once.
		createrunnables();
		
		loginLoader = new LoginActivityLoader(SplashScreen.this);
		loginLoader.setHandler(SplashScreen.this);
		
		authorize_tv = (TextView) findViewById(R.id.authotize_tv);
		
		loginTrying();
		
		authorize_tv.setText("авторизация...");
					
	}
	
	private void loginTrying(){
		SharedPreferences sPref = getSharedPreferences("blizzard", MODE_PRIVATE);
		String login = sPref.getString("login", "");
		String pass = sPref.getString("pass", "");
		
		// Sign-in is tried only when both values are non-empty; if either is missing, the flow
		// goes straight to the location step.
		if(!(login.equals("") || pass.equals(""))){
			loginLoader.signIn(login, pass);
			
		}else
			tryingLocation();
	}
	//вызывается в случае успешной авторизации
	@Override
	public void signInHandler() {
		SharedPreferences sPref = getSharedPreferences("blizzard", MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		Log.d("myLog","signComplete");
		// commit() writes synchronously, so the flag is stored before navigation is scheduled.
		editor.putInt("autorized", 1);
		editor.commit();
		tryingLocation();
		authorize_tv.setText("успешно...");
	}
	//ошибка авторизации
	@Override
	public void signInError() {
		SharedPreferences sPref = getSharedPreferences("blizzard", MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		Log.d("myLog","signError");
		editor.putInt("autorized", 0);
		editor.commit();
		
		// The dialog cannot be dismissed, so the flow only goes on through "retry", which runs
		// loginTrying again, or "continue", which runs the location step.
		AlertDialog.Builder adb = new AlertDialog.Builder(this);	
		adb.setTitle("Ошибка авторизации");
		adb.setMessage("Произошла ошибка при авторизации");
		adb.setPositiveButton("Повторить", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loginTrying();
				authorize_tv.setText("авторизация...");
			}
		});
		
		adb.setNegativeButton("Продолжить", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tryingLocation();
			}
		});
		
		adb.setCancelable(false);
		adb.show();
	
		
		authorize_tv.setText("ошибка авторизации...");
		
	}

	@Override
	public void signInFailure() {
		// Only shows the network error dialog; nothing here schedules a navigation.
		new ErrorDialogBuilder(this).showInetDialog();
	}

	@Override
	public void signOutHandler() {
		
	}

	@Override
	public void signUpComplete() {
		
	}

	@Override
	public void signUpError() {
		
	}
	
	Runnable startMainActivity;
	Runnable startSelectCityActivity;
	private void createrunnables(){
		
		startSelectCityActivity = new Runnable() {
			
			@Override
			public void run() {
				Intent i = new Intent(SplashScreen.this, SelectCityActivity.class);
				i.putExtra("null",0);
				startActivity(i);
				// Finishing takes the splash off the back stack, and the isFinishing check in
				// onSuccess uses this to tell that navigation has already happened.
				finish();
			}
		};
		
		startMainActivity = new Runnable() {
			
			@Override
			public void run() {
				Intent i = new Intent(SplashScreen.this, MainActivity.class);
				// Passes the saved city code, or 0 if none is stored.
				i.putExtra("cityId", getSharedPreferences("blizzard", MODE_PRIVATE).getInt("city", 0));
				startActivity(i);
				finish();
			}
		};
	}
	Handler handler = new Handler();
	LocationManager mlocManager;
	MyLocationListener mlocListener;
	
	private void tryingLocation(){
		// A value of 0 means no city has been saved yet.
		int cityId = getSharedPreferences("blizzard", MODE_PRIVATE).getInt("city", 0);
		
		Log.d("myLog", " cityId"+cityId);
		
		//если городы небыл выбран то получаем текущее местоположение
		if(cityId==0){
			Log.d("myLog", " cityId"+cityId);
			//получаем текущее местоположение
			try{
				mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				mlocListener = new MyLocationListener();
				// A minimum time and distance of 0 deliver every fix, and each fix sends a
				// geocoding request until removeUpdates runs. If this throws, the exception is
				// only printed and the timed fallback below is still posted.
				mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
		
			}catch(Exception e){
				e.printStackTrace();
			}
			//через 2 секунду вызываем
			handler.postDelayed(startSelectCityActivity, SPLASH_TIME_OUT);
		}else{
			//если городы был выбран и сохранён в памяти
			handler.postDelayed(startMainActivity, SPLASH_TIME_OUT);
		}
	}

	//класс для получения местоположения
	public class MyLocationListener implements LocationListener{

		@Override
		public void onLocationChanged(Location loc) {
			
			// The request includes the fix's latitude and longitude and asks for Russian-language
			// results; the reply is matched by substring against the cities array.
			String url = 
				"http://maps.googleapis.com/maps/api/geocode/xml?latlng="+loc.getLatitude() +
				"," +
				loc.getLongitude() +
				"&sensor=true&language=ru";
			
			
			AsyncHttpClient client = new AsyncHttpClient();
			// Timeout of 10000 ms, i.e. 10 seconds.
			client.setTimeout(10000);
			client.get(url, new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(String response) {
					// Stopping updates after the first reply prevents further fixes from sending
					// more requests.
					mlocManager.removeUpdates(mlocListener);
					
					// Cancels the timed fallback so that only this reply's navigation runs.
					handler.removeCallbacks(startMainActivity);
					handler.removeCallbacks(startSelectCityActivity);
					// The splash has already navigated (timeout or an earlier reply): nothing more
					// to open.
					if (isFinishing()) return;
					int cityId = getCityCodeFromGEO(response);
					// 0 means no city name matched, so the picker opens; any positive code has
					// already been saved and leads to the main screen, which reads it back.
					if(cityId<=0){
						handler.postDelayed(startSelectCityActivity, 1 );
					}else
						handler.postDelayed(startMainActivity, 1 );
				}

				@Override
				public void onFailure(Throwable trow, String message) {
					// Only GPS is stopped; the timed fallback posted earlier still opens the city
					// picker when it fires.
					mlocManager.removeUpdates(mlocListener);
				}
				
			});
			
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			Toast.makeText( getApplicationContext(), "Disable", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			Toast.makeText( getApplicationContext(), "Enable",   Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	//получает код города 
	private int getCityCodeFromGEO(String response){
		// Returns the code of the first name in array order that occurs anywhere in the response,
		// or 0 if none does. For example, if the response contains cities[2], citiesCode[2] is
		// saved and returned.
		int result=0;
		for(int i=0;i<cities.length;i++){
			
			if(response.contains(cities[i])){
				// Saving the code makes the next launch take the main-screen branch in
				// tryingLocation.
				SharedPreferences sPref = getSharedPreferences("blizzard", MODE_PRIVATE);
				SharedPreferences.Editor editor = sPref.edit();
				editor.putInt("city", citiesCode[i]);
				editor.commit();
				
				result = citiesCode[i];
				break;
			}
		}
		return result;
	}


	@Override
	public void onDestroy() {
		// mlocManager stays null when the GPS branch never ran, hence the null check.
		super.onDestroy();
		// Leaving the splash stops the GPS and the navigation still pending.
		if (mlocManager != null) mlocManager.removeUpdates(mlocListener);
		handler.removeCallbacks(startMainActivity);
		handler.removeCallbacks(startSelectCityActivity);
	}


	
}
