// Plain stand-in for the Google Maps Android API class Marker.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private String snippet;
    /** Shared with the owning map: slot 0 holds the marker whose info window is open. */
    private final Marker[] open;
    private final Runnable redraw;

    /** Made by GoogleMap.addMarker; open and redraw belong to that map. */
    public Marker(MarkerOptions options, Marker[] open, Runnable redraw) {
        position = options.getPosition();
        icon = options.getIcon();
        title = options.getTitle();
        this.open = open;
        this.redraw = redraw;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void showInfoWindow() {
        open[0] = this;
        redraw.run();
    }

    public void hideInfoWindow() {
        if (open[0] == this) {
            open[0] = null;
            redraw.run();
        }
    }

    public boolean isInfoWindowShown() {
        return open[0] == this;
    }
}
