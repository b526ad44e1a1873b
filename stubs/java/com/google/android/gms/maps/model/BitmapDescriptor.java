// Plain stand-in for Google Play services' maps BitmapDescriptor: this machine has no Play
// services app.
package com.google.android.gms.maps.model;

/** A marker icon: the default pin in the given hue. */
public class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
