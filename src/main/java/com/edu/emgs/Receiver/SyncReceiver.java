/*
 * Logs the status string from EXTENDED_DATA_STATUS when a broadcast with action BROADCAST_ACTION
 * arrives; LOGD gates the log call, and other actions are ignored.
 */
package com.edu.emgs.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SyncReceiver extends BroadcastReceiver {

    public static final String BROADCAST_ACTION = "com.edu.emgs.BROADCAST";
    public static final String EXTENDED_DATA_STATUS = "com.edu.emgs.STATUS";
    public static final boolean LOGD = true;

    private Intent mServiceIntent;
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(BROADCAST_ACTION)) {
            if (LOGD) Log.e("DATA Handled",intent.getStringExtra(EXTENDED_DATA_STATUS));
        }
    }

    public SyncReceiver() {
    }

}
