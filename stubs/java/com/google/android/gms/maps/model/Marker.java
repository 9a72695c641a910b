// Stand-in for Google Maps' Marker (Google Play services cannot be had here): a marker kept by the
// stand-in GoogleMap, with its position, its title and whether its info window is shown.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker from the options as they are then. */
    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
