// Plain stand-in for Google Play services' maps Polyline: this machine has no Play services app.
package com.google.android.gms.maps.model;

import java.util.List;

/** A line on the map; remove() takes it off the map's list. */
public class Polyline {
    private final PolylineOptions options;
    private final List<Polyline> onMap;

    public Polyline(PolylineOptions options, List<Polyline> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public void remove() {
        onMap.remove(this);
    }
}
