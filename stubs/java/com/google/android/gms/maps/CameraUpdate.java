// Plain stand-in for Google Play services' maps CameraUpdate: this machine has no Play services
// app.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move to a point at a zoom level. */
public class CameraUpdate {
    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
