/*
 * Dialog button handler that dismisses its dialog and opens the system location-source settings
 * through the activity of the fragment it was built with.
 */
package com.edu.emgs;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsClickListener implements DialogInterface.OnClickListener {
    final FindClinicFragment thisFragment;

    LocationSettingsClickListener(FindClinicFragment thisFragment){
        this.thisFragment = thisFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        thisFragment.getActivity().startActivity(intent);
    }
}
