// Plain stand-in for Google Play services' maps LatLng: this machine has no Play services app.
package com.google.android.gms.maps.model;

/** A point in degrees. */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
