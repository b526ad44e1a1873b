// Plain stand-in for Google Play services' FusedLocationProviderApi: this machine has no Play
// services app, so requests go to android.location.LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/** Requests locations from the platform's GPS (high accuracy) or network provider. */
public class FusedLocationProviderApi {

    /** Hands the last known location, if any, to the listener, then every update until the client disconnects. */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener) {
        LocationManager lm = (LocationManager) client.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        Location last = lm.getLastKnownLocation(provider);
        if (last != null) listener.onLocationChanged(last);
        android.location.LocationListener updates = listener::onLocationChanged;
        lm.requestLocationUpdates(provider, request.fastestInterval,
                request.smallestDisplacement, updates, Looper.getMainLooper());
        client.onDisconnect(() -> lm.removeUpdates(updates));
    }
}
