// Plain stand-in for Google Play services' LocationServices: this machine has no Play services
// app, so the fused location API hands on to android.location.LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** Entry point of the location API. */
public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
