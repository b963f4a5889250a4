// Stand-in for Google Maps' UiSettings: keeps the flags it is given.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Flags start false and affect nothing; Google Maps starts them true and applies them.
     */
    public boolean zoomControls, compass, myLocationButton, rotateGestures, scrollGestures, tiltGestures, zoomGestures;

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
}
