// Plain stand-in for the Parse SDK's ParsePushBroadcastReceiver: the push service is not
// reachable here; pushes arrive as broadcasts carrying the push JSON in "com.parse.Data".
package com.parse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Dispatches push broadcasts by action to the onPush* methods. */
public class ParsePushBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.parse.push.intent.RECEIVE".equals(action)) {
            onPushReceive(context, intent);
        } else if ("com.parse.push.intent.OPEN".equals(action)) {
            onPushOpen(context, intent);
        } else if ("com.parse.push.intent.DELETE".equals(action)) {
            onPushDismiss(context, intent);
        }
    }

    protected void onPushReceive(Context context, Intent intent) {
    }

    protected void onPushOpen(Context context, Intent intent) {
    }

    protected void onPushDismiss(Context context, Intent intent) {
    }
}
