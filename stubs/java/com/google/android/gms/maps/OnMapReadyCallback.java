// Plain stand-in for Google Play services' maps OnMapReadyCallback: this machine has no Play
// services app.
package com.google.android.gms.maps;

/** Told when the map can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
