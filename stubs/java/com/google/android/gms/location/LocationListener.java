// Plain stand-in for Google Play services' location LocationListener: this machine has no Play
// services app.
package com.google.android.gms.location;

import android.location.Location;

/** Receives the locations of a location request. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
