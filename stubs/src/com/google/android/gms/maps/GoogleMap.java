// Stand-in for Google Maps' GoogleMap (no tiles, no Google service): keeps markers, camera and
// settings; each marker's info window is a child of the map view, and a click on it goes to the
// info-window click listener.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final ViewGroup view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraUpdate camera;
    private boolean myLocationEnabled;
    private InfoWindowAdapter adapter;
    private OnInfoWindowClickListener clickListener;

    GoogleMap(ViewGroup view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        markers.add(marker);
        // The info window is built as soon as the marker is added, using the adapter set at that
        // moment, unlike Google Maps, which asks the adapter only when the window is shown.
        View info = adapter == null ? null : adapter.getInfoWindow(marker);
        if (info == null && adapter != null) {
            info = adapter.getInfoContents(marker);
        }
        if (info == null) {
            TextView tv = new TextView(view.getContext());
            String t = marker.getTitle(), s = marker.getSnippet();
            tv.setText(s == null ? t : t == null ? s : t + "\n" + s);
            info = tv;
        }
        info.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onInfoWindowClick(marker);
            }
        });
        view.addView(info);
        return marker;
    }

    /**
     * Stores the update at once with no animation.
     */
    public void animateCamera(CameraUpdate update) { camera = update; }
    public UiSettings getUiSettings() { return uiSettings; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { this.adapter = adapter; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { clickListener = listener; }

    public List<Marker> getMarkers() { return markers; }
    public CameraUpdate getCamera() { return camera; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    /** The map's view: child i is the info window of getMarkers().get(i). */
    public ViewGroup getView() { return view; }
}
