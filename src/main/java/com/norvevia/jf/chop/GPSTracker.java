/*
 * Keeps the device position in two fields for callers that read latitude and longitude after
 * building a tracker. The constructor records in canGetLocation whether either provider is
 * enabled, then calls getLocation. That call registers this object as listener on each enabled
 * provider and seeds the coordinates from a cached fix. Later fixes arrive through
 * onLocationChanged, which overwrites both fields. Until a fix is stored the getters return 0.0,
 * and when neither location permission is granted nothing is registered at all.
 */
package com.norvevia.jf.chop;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

// Reads the device's position from the GPS or the network provider.
public class GPSTracker implements LocationListener {

    private final Context mContext;
    LocationManager locationManager;
    public boolean canGetLocation = false;
    /**
     * Both coordinates default to 0.0 and keep that value until the first fix reaches
     * onLocationChanged.
     */
    double latitude;
    double longitude;

    public GPSTracker(Context context) {
        mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // This only reflects provider switches at construction time, not permissions, so it can be
        // true while getLocation still returns null. The empty provider callbacks below never
        // update it.
        canGetLocation = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Running getLocation here means that, when a cached fix exists, the coordinates are
        // already filled as soon as the constructor returns.
        getLocation();
    }

    // Registers for updates and reads the last known position, GPS first, when permitted.
    public Location getLocation() {
        // The method bails out only when both permissions are missing; either one alone lets it go
        // on to register.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Location location = null;
        // GPS comes first, so its cached fix wins; the network provider's fix is used only when
        // GPS had none or was off.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // Asks for updates at most every 60000 ms and only after a move of 10 m or more,
                // on each enabled provider.
                locationManager.requestLocationUpdates(provider, 60000, 10, this);
                if (location == null) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        }
        // Copies the cached fix into latitude and longitude, so the getters agree with the
        // returned Location.
        if (location != null) {
            onLocationChanged(location);
        }
        return location;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    // Offers to open the location settings.
    public void showSettingsAlert() {
        // The dialog is built on mContext, so the tracker has to be created with a context that
        // can show windows, such as an Activity.
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.gps_tracker_title))
                .setMessage(mContext.getString(R.string.gps_tracker_message))
                .setPositiveButton(mContext.getString(R.string.gps_tracker_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings screen. Nothing here recomputes
                        // canGetLocation when the user comes back.
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(mContext.getString(R.string.gps_tracker_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
