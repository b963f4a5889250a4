/*
 * Shows a Google map: onCreate puts a new SupportMapFragment in the frgmCont container, and
 * onResume fetches its map into mMap once one is available. setupMap and doZoom share mMap and act
 * only when it is non-null.
 */
package com.lorvafen.blizzard.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lorvafen.blizzard.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class BaseMap extends FragmentActivity {
    SupportMapFragment frag;
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_map);
        frag = new SupportMapFragment();
        // commit is asynchronous, so the fragment's map may still be null when onResume first
        // runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.frgmCont, frag).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The marker at latitude 0, longitude 0 is added once, on the first resume that has a map.
        if (mMap == null) {
            // getMap can return null before the map is ready; mMap then stays null and the next
            // resume retries.
            mMap = frag.getMap();
            if (mMap != null)
                mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(0, 0))
                        .title("Marker"));
        }
    }
    //需要setup的方法 暂时未调用
    private void setupMap() {
        if (mMap == null) {
            mMap = frag.getMap();
            if (mMap != null) {
                doZoom();
            }
        }
    }

    private void doZoom() {
        if (mMap != null) {
            // Animates to latitude 45.4249, longitude -75.694968 at zoom level 17.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.4249,-75.694968), 17.0f));
        }
    }
}
