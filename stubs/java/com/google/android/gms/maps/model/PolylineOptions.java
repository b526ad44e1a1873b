// Plain stand-in for Google Play services' maps PolylineOptions: this machine has no Play services
// app.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** The points, width and colour of a new line. */
public class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float width = 10f;
    int color = 0xff000000;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }
}
