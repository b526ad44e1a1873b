// Plain stand-in for Google Play services' maps UiSettings: this machine has no Play services app.
package com.google.android.gms.maps;

/** The map's on-screen controls. */
public class UiSettings {
    private boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
