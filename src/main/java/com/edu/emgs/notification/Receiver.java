/*
 * Handles Parse push broadcasts by reading the JSON payload stored under the "com.parse.Data"
 * extra and saving a NotificationModel row through DatabaseHandler. Each callback pulls the fields
 * one at a time. On receipt the row is inserted or overwritten as "unread", and a system
 * notification is posted only when the stored settings allow it and the sender matches. On open a
 * missing row is added as "read" and MainActivity is started with the push extras, and on dismiss
 * a missing row is added as "unread". The callbacks also set static fields on EMGSapplication:
 * PUSHNOTIFICATION, and NOTIFICATION_ID on open and on a shown receipt.
 */
package com.edu.emgs.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.edu.emgs.EMGSapplication;
import com.edu.emgs.MainActivity;
import com.edu.emgs.R;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.NotificationModel;
import com.parse.ParsePushBroadcastReceiver;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Receiver extends ParsePushBroadcastReceiver {

    /**
     * Small-icon resource chosen in onPushReceive and handed to sendNotification.
     */
    int drawable;
    /**
     * Set only by onPushReceive; sendNotification depends on it to build its intents and reach the
     * notification service.
     */
    Context context;
    /**
     * A new DatabaseHandler is created on each callback rather than kept between broadcasts.
     */
    DatabaseHandler db;
    Boolean st_notification_on_off, st_notification_subscribe_connect, st_notification_subscribe_emgs;
    /**
     * Counter for system notification ids. It is shared by every receiver instance (each broadcast
     * gets a new one) and starts at 0, so the first notification gets id 1.
     */
    private static int currentNotificationID = 0;

    /**
     * Overrides the Parse callback without calling super, so the only system notification posted
     * is the one built in sendNotification.
     */
    public void onPushReceive(Context context, Intent intent) {

        this.context = context;

        Log.e("Push", "okhotsk");
        Intent i = new Intent(context, MainActivity.class);
        // requireNonNull runs outside the try block, so a push without extras throws
        // NullPointerException out of the receiver instead of being logged.
        i.putExtras(Objects.requireNonNull(intent.getExtras()));
        String data = i.getExtras().getString("com.parse.Data");
        Log.e("Push-data", data);
        // These defaults remain when the keys are missing; an absent "from" keeps the empty
        // string, which selects the EMGS branch below.
        int id = 0;
        String from = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            String title = null, alert = null, picture = null, uri = null, post_image = null;
            int is_important = 0;

            // Each key is read in its own try, so a missing or non-numeric value leaves only that
            // field at null or 0 and the other fields are still read.
            try {
                alert = jsonObject.getString("alert");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                id = jsonObject.getInt("notification_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                from = jsonObject.getString("from");
                Log.e("FROM", "onPushReceive: "+from);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                title = jsonObject.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                picture = jsonObject.getString("picture");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                is_important = jsonObject.getInt("is_important");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                uri = jsonObject.getString("uri");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                post_image = jsonObject.getString("post_image");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The stored date is the time the device received the push, not any time carried in
            // the payload.
            Date date = new Date();

            db = new DatabaseHandler(context);
            // The payload's notification_id is the key. Receiving the same id again overwrites the
            // stored row and resets its status to "unread".
            if (db.isNotificationExist(id)) {
                db.updateNotification(new NotificationModel(0, id, from, title, alert, picture, uri, post_image, is_important, "unread", date));
            } else {
                db.addNotification(new NotificationModel(0, id, from, title, alert, picture, uri, post_image, is_important, "unread", date));
            }

            Log.e("Push-alert", String.valueOf(alert));
            // Settings are read only after saving, so the inbox row exists even when no system
            // notification is shown.
            st_notification_on_off = db.hasSettings("notification_on_off");
            st_notification_subscribe_connect = db.hasSettings("notification_subscribe_connect");
            st_notification_subscribe_emgs = db.hasSettings("notification_subscribe_emgs");

            // The master switch is required in both branches. A sender of "EMGS Connect" also
            // needs the connect subscription, and an empty sender needs the emgs subscription. Any
            // other sender is stored but never shown.
            if (st_notification_on_off && st_notification_subscribe_connect && from.equals("EMGS Connect")) { //if Unchecked, no need to show
                drawable = R.drawable.ic_launcher;
                sendNotification(title, alert, drawable);
                // NOTIFICATION_ID is updated only when a notification is actually posted.
                EMGSapplication.NOTIFICATION_ID = id;
                EMGSapplication.PUSHNOTIFICATION = true;

            } else if (st_notification_on_off && st_notification_subscribe_emgs && from.equals("")){
                drawable = R.drawable.ic_launcher;
                sendNotification(title, alert, drawable);
                EMGSapplication.NOTIFICATION_ID = id;
                EMGSapplication.PUSHNOTIFICATION = true;

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendNotification(String title, String message, int drawable) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. Its intent carries no extras, so a tap simply opens MainActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_push_notification);
        // The channel id comes from EMGSapplication. On Android 8 and later the notification is
        // shown only if a channel with that id exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, EMGSapplication.CHANNEL_ID)
                .setSmallIcon(drawable)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentIntent(resultPendingIntent);
        Notification notification = builder.build();
        // Auto-cancel removes the notification from the shade once it is tapped, and the default
        // sound is added to its defaults.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        // The system id comes from this counter, not from the payload's notification_id. Each push
        // gets a new entry instead of replacing the last one: the first is 1, then 2, and so on.
        currentNotificationID++;
        int notificationId = currentNotificationID;
        // At exactly Integer.MAX_VALUE - 1 this post uses id 0, while the static counter itself
        // keeps its value.
        if (notificationId == Integer.MAX_VALUE - 1) notificationId = 0;
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(notificationId, notification);
    }

    /**
     * Runs when the user taps a Parse notification.
     */
    public void onPushOpen(Context context, Intent intent) {

        Log.e("Push", "okkkkkk");
        Intent i = new Intent(context, MainActivity.class);
        i.putExtras(Objects.requireNonNull(intent.getExtras()));
        String data = i.getExtras().getString("com.parse.Data");
        Log.e("Push-data", data);
        int id = 0;
        try {
            JSONObject jsonObject = new JSONObject(data);


            // Unlike onPushReceive, a missing "from" stays null here.
            String title = null, alert = null, picture = null, uri = null, post_image = null, from = null;
            int is_important = 0;
            try {
                alert = jsonObject.getString("alert");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                id = jsonObject.getInt("notification_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                from = jsonObject.getString("from");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                title = jsonObject.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                picture = jsonObject.getString("picture");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                is_important = jsonObject.getInt("is_important");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                uri = jsonObject.getString("uri");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                post_image = jsonObject.getString("post_image");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Date date = new Date();

            db = new DatabaseHandler(context);
            // The row is added only if absent, marked "read" because the user opened it. An
            // existing row keeps whatever status it already has.
            if (!db.isNotificationExist(id)) {
                db.addNotification(new NotificationModel(0, id, from, title, alert, picture, uri, post_image, is_important, "read", date));
            }
            // Set inside the try, so a payload that fails to parse leaves NOTIFICATION_ID at its
            // previous value, while PUSHNOTIFICATION below is still set.
            EMGSapplication.NOTIFICATION_ID = id;
            Log.e("Push-alert", String.valueOf(alert));
        } catch (Exception e) {
            e.printStackTrace();
        }
        EMGSapplication.PUSHNOTIFICATION = true;
        Log.e("Push-open-id", String.valueOf(EMGSapplication.NOTIFICATION_ID));
        // NEW_TASK is required because the activity is started from a receiver context rather than
        // an Activity. The intent carries the extras copied above, so MainActivity also receives
        // "com.parse.Data".
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }


    /**
     * Runs when the user dismisses a Parse notification. It records the push but neither shows
     * anything nor reads settings.
     */
    @Override
    public void onPushDismiss(Context context, Intent intent) {

        Log.e("Push-Dismiss", ":(");

        Intent i = new Intent(context, MainActivity.class);
        i.putExtras(Objects.requireNonNull(intent.getExtras()));
        String data = i.getExtras().getString("com.parse.Data");
        Log.e("Push-data", data);
        int id = 0;
        try {
            JSONObject jsonObject = new JSONObject(data);


            String title = null, alert = null, picture = null, uri = null, post_image = null, from = null;
            int is_important = 0;
            try {
                alert = jsonObject.getString("alert");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                id = jsonObject.getInt("notification_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                from = jsonObject.getString("from");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                title = jsonObject.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                picture = jsonObject.getString("picture");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                is_important = jsonObject.getInt("is_important");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                uri = jsonObject.getString("uri");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                post_image = jsonObject.getString("post_image");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Date date = new Date();

            db = new DatabaseHandler(context);
            // Adds a missing row as "unread" and leaves an existing row untouched.
            if(!db.isNotificationExist(id)) {
                db.addNotification(new NotificationModel(0, id, from, title, alert, picture, uri, post_image, is_important, "unread", date));
            }

            // PUSHNOTIFICATION is set on dismiss as well, but NOTIFICATION_ID is not changed here.
            EMGSapplication.PUSHNOTIFICATION = true;

            Log.e("Push-alert", String.valueOf(alert));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
