// Plain stand-in for Google Play services' maps BitmapDescriptorFactory: this machine has no Play
// services app.
package com.google.android.gms.maps.model;

/** Makes marker icons. */
public class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_GREEN = 120f;

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(HUE_RED);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
