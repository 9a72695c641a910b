// Stand-in for Google Maps' GoogleMap (Google Play services cannot be had here): a map that keeps
// its markers and its camera (target and zoom) and draws nothing but a plain light view. A tap on
// that view becomes the point that far from the camera's target, at the scale of the camera's
// zoom (256 dp span the whole world at zoom 0, twice as many at each further level), and goes to
// the map's click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnMapClickListener onMapClickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
    }

    /** Moves at once: there is nothing to animate on the plain view. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The plain view draws no layers, so there is no my-location dot to turn on or off. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** The view that the map fragments show: a plain light view whose taps reach the click listener. */
    View createView(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        View view = new View(context);
        view.setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE4));
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && onMapClickListener != null) {
                    float dx = (event.getX() - v.getWidth() / 2f) / density;
                    float dy = (event.getY() - v.getHeight() / 2f) / density;
                    onMapClickListener.onMapClick(pointAt(dx, dy));
                }
                return true;
            }
        });
        return view;
    }

    /** The point dx, dy dp right of and below the camera's target. */
    private LatLng pointAt(float dx, float dy) {
        double degreesPerDp = 360.0 / (256.0 * Math.pow(2, zoom));
        double latitude = target.latitude - dy * degreesPerDp * Math.cos(Math.toRadians(target.latitude));
        double longitude = target.longitude + dx * degreesPerDp;
        return new LatLng(latitude, longitude);
    }
}
