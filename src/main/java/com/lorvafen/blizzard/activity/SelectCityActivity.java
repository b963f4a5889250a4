/*
 * Lists city names from a string-array resource. A tap stores the city code at the same index of a
 * parallel int-array resource under "city" in the "blizzard" preferences. If the "requestCode"
 * extra equals CHANGE_CITY_FROM_MENU, the code goes back to the caller as a result; otherwise
 * MainActivity is started with it. In both cases this activity then finishes.
 */
package com.lorvafen.blizzard.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.lorvafen.blizzard.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectCityActivity extends SherlockListActivity {
	/**
	 * Compared against the "requestCode" extra to decide whether to return a result or start
	 * MainActivity.
	 */
	public static final int CHANGE_CITY_FROM_MENU = 1;

	String[] cities;
	/**
	 * Matched to cities by index: row i stores citiesCode[i], so both resource arrays must have
	 * the same length and order.
	 */
	int[] citiesCode;
	ListView cityList;

	private boolean fromMainActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Выбор города");
		
		// A missing extra reads as 0, so any value other than 1 takes the path that starts
		// MainActivity.
		if (getIntent().getExtras().getInt("requestCode", 0) == CHANGE_CITY_FROM_MENU) {
			fromMainActivity = true;
			Log.d("myLog"	, "requestCode=" + getIntent().getExtras().getInt("requestCode"));	
		}
		
		cities = getResources().getStringArray(R.array.cityNames);
		citiesCode = getResources().getIntArray(R.array.cityCodes);
		cityList = getListView();
		
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		
		// Each row is a map with the single key "text", which from and to bind to R.id.cityName.
		for (int i = 0; i < cities.length; i++) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("text", cities[i]);
			data.add(m);
		}
		
		String[] from = { "text" };
		int[] to = { R.id.cityName };

		SimpleAdapter sa = new SimpleAdapter(this, data, R.layout.cityitem,
				from, to);
		cityList.setAdapter(sa);
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SharedPreferences sPref = getSharedPreferences("blizzard", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sPref.edit();
				editor.putInt("city", citiesCode[position]);
				// commit writes synchronously, so the new city is saved before this activity
				// leaves.
				editor.commit();
				if (fromMainActivity == true) {
					Intent i = new Intent();
					i.putExtra("cityId", citiesCode[position]);
					// The caller receives the code under "cityId" with RESULT_OK.
					setResult(RESULT_OK, i);
					finish();
				} else {
					Intent i = new Intent(SelectCityActivity.this,
							MainActivity.class);
					i.putExtra("cityId", citiesCode[position]);
					startActivity(i);
					finish();
				}

			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so no items are added.
		return true;
	}

}
