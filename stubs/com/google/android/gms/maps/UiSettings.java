// Plain stand-in for the Google Maps Android API class UiSettings (values are only kept).
package com.google.android.gms.maps;

/**
 * Only stores each flag for its getter; unlike the Maps API, no map control changes.
 */
public final class UiSettings {
    private boolean myLocationButton = true;
    private boolean zoomControls;
    private boolean rotateGestures = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGestures;
    }
}
