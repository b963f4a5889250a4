/*
 * Shows shares as markers on a Google map and opens a share's screen when its info window is
 * tapped. The host passes data in through setShares before onActivityCreated runs. That callback
 * then sets up the info-window adapter and click listener and calls fillMarkers, which parses each
 * share's "ya_map" field into a position. markerShares links each added Marker back to its share
 * map, so the click listener can read "shares_id" from it.
 */
package com.lorvafen.blizzard.activity.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorvafen.blizzard.R;
import com.lorvafen.blizzard.activity.ShareActivity;
import com.lorvafen.blizzard.activity.data.Shares;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

public class AllSharesMapFragment extends SupportMapFragment{
	
	/**
	 * Filled only by fillMarkers, so a share that got no marker has no entry here.
	 */
	Map<Marker, Map<String,String>> markerShares = new HashMap<Marker, Map<String,String>>();
	
	LayoutInflater inflater;
	
	GoogleMap map;
	Shares shares;
	
	/**
	 * Must be called before onActivityCreated; if shares is still null then, no listeners or
	 * markers are set up.
	 */
	public void setShares(Shares shares){
		this.shares = shares;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		inflater = this.getLayoutInflater(savedInstanceState);
		
		map = getMap();
        if (map != null) {
        	map.setMyLocationEnabled(true);
        }
        
        if (map != null && this.shares!=null){
        	map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter(){

        		@Override
				public View getInfoWindow(Marker marker) {
					return null;
				}

				@Override
				public View getInfoContents(Marker marker) {
					TextView tv  = new TextView(getActivity());
					String snippet = marker.getSnippet();
					tv.setText(Html.fromHtml(snippet));
					
					return tv;
				}
        		
        	});
        	
        	map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){

				@Override
				public void onInfoWindowClick(Marker marker) {
					// The tapped marker's share id goes to ShareActivity, and the hosting activity
					// is finished, so going back does not return to this map.
					Intent intent = new Intent(getActivity(), ShareActivity.class);
			    	Map<String,String> shareMap = markerShares.get(marker);
			    	String shares_id = shareMap.get("shares_id");
			    	intent.putExtra("shares_id", shares_id);
			    	startActivity(intent);
			    	getActivity().finish();
					
				}
        		
        	});
        	
	        fillMarkers();
        }
        
	}
	
	
	
	private void fillMarkers() {
		
		for (int i=0; i<shares.getSize();i++){
			try{
				Map<String,String> share = shares.getShareByPosition(i);
				// ya_map is split on ';'. Part 0 holds "lon,lat" with longitude first, and part 2
				// holds the text tested below. For "71.4,51.1;x;addr" the marker goes to lat 51.1,
				// lon 71.4. A missing part or an unparseable number throws, and the catch skips
				// this share.
				String[] arr = share.get("ya_map").split(";");
				String coordinates = arr[0];
				String[] coordinates_parts = coordinates.split(",");
				Double lat = Double.valueOf(coordinates_parts[1]);
				Double lon = Double.valueOf(coordinates_parts[0]);
				
				// online-only and delivery shares get no marker
				if (!arr[2].contains("Онлайн доступ") && !arr[2].contains("Доставка")){
					String balloonContent = share.get("name");
					
					Marker marker = map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pmlbm3))
                        .position(new LatLng(lat, lon)).snippet(balloonContent));
					markerShares.put(marker, share);
				}
				
				// Camera and UI settings are applied for each share that parses. The stored "city"
				// id, 0 if never saved, picks the centre at zoom 10.
				SharedPreferences sPref = getActivity().getSharedPreferences("blizzard",Context.MODE_PRIVATE);
				int city = sPref.getInt("city", 0);
				
				Double[] latlong = getCityCoordinates(city);
				map.animateCamera( CameraUpdateFactory.newLatLngZoom(new LatLng( latlong[0], latlong[1]), 10.0f) );
				
                map.getUiSettings().setZoomControlsEnabled(true);
    			map.getUiSettings().setZoomGesturesEnabled(true);
    			map.getUiSettings().setMyLocationButtonEnabled(true);
    			map.getUiSettings().setRotateGesturesEnabled(false);
			}catch(Exception e){
				
			}
			
		}
	

	}
	
	// map center for the saved city id
	private Double[] getCityCoordinates(int city) {
		// Only the listed ids have their own coordinates. Any other id, including 0, falls to
		// default, which repeats case 24.
		Double[] latlong = new Double[2];
			switch(city){
				case 1:
					latlong[0] = 53.291667; latlong[1] = 69.391667;
				break;
				case 24:
					latlong[0] = 51.180100; latlong[1] = 71.445980;
				break;
				case 25:
					latlong[0] = 52.315556; latlong[1] = 76.956389;	
				break;
				case 26:
					latlong[0] = 54.862222; latlong[1] = 69.140833;	
				break;
				case 28:
					latlong[0] = 49.80000; latlong[1] = 73.116667;
				break;
				case 33:
					latlong[0] = 43.250000; latlong[1] = 76.900000;
				break;	
				case 37: 
					latlong[0] = 51.233333; latlong[1] = 51.366667;	
				break;
				default:
					latlong[0] = 51.180100; latlong[1] = 71.445980;
					
			}
		return latlong;
	}

}
