package com.edu.emgs;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;

import java.util.HashMap;

/**
 * The app's Application: starts Parse, creates the notification channel that pushes are posted
 * on, and hands out the analytics trackers. Also holds the state of the last push.
 */
public class EMGSapplication extends Application {

    /**
     * notification_id of the push MainActivity opens on start; 0 when none is pending.
     */
    public static int NOTIFICATION_ID = 0;
    /**
     * Set once a push has been received, opened or dismissed, or the email was verified.
     */
    public static boolean PUSHNOTIFICATION = false;
    public static final String CHANNEL_ID = "emgs_notification";

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(this);

        // Channels exist from API 26 (O); older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * One tracker per name, made on first use, so every screen's hits go to the same one.
     */
    public synchronized Tracker getTracker(TrackerName name) {
        Tracker tracker = trackers.get(name);
        if (tracker == null) {
            tracker = new Tracker();
            trackers.put(name, tracker);
        }
        return tracker;
    }

    /**
     * The app's one request queue, made on first use: a queue made per request keeps its
     * dispatcher threads running.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }
}
