// Plain stand-in for Google Play services' Api: this machine has no Play services app.
package com.google.android.gms.common.api;

/** Names an API that a GoogleApiClient is built with. */
public final class Api {
}
