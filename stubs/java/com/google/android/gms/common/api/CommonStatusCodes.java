// Plain stand-in for Google Play services' CommonStatusCodes: this machine has no Play services
// app.
package com.google.android.gms.common.api;

/** Status codes shared by the Play services APIs. */
public class CommonStatusCodes {
    public static final int SUCCESS = 0;
}
