// Stand-in for Google Maps' OnMapReadyCallback (Google Play services cannot be had here): told the
// map once a map fragment's getMapAsync has it ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
