/*
 * Holds a GPS tracker reference and a user location with separate latitude and longitude fields.
 */
package com.norvevia.jf.chop;

import com.google.android.gms.maps.model.LatLng;

public class locationExample {

    private GPSTracker gpsTracker;

    LatLng userLocation;
    Double latitude;
    Double longitude;
}
