// Stand-in for Google Maps' CameraUpdate (Google Play services cannot be had here): a move of the
// camera to a new target, a new zoom, or both. A null target or a NaN zoom leaves that part as it is.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
