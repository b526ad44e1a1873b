// Plain stand-in for Google Play services' maps MarkerOptions: this machine has no Play services
// app.
package com.google.android.gms.maps.model;

/** Where a new marker goes and what its info window says. */
public class MarkerOptions {
    LatLng position;
    String title;
    String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
