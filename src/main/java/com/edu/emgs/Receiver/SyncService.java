/*
 * Background service whose recurring work is a self-rescheduling check of App.stopSyncService.
 * onStartCommand posts a runnable that runs at once and again every 10 seconds while the flag is
 * false, and stops the service once it is true. ConnectivityChangeReceiver sets that flag when no
 * network is connected and clears it when one returns. The static syncServiceRunning flag, read
 * through isSyncServiceRunning, is set on each start and cleared by the runnable. The TaskListener
 * callbacks log the kind of result they receive.
 */
package com.edu.emgs.Receiver;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.edu.emgs.App;
import com.edu.emgs.TaskListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service implements TaskListener {
    /**
     * Static so callers can query it without a reference to the service; it is true from
     * onStartCommand until the runnable stops the service.
     */
    private static boolean syncServiceRunning  = false;
    private static int count = 0;
    /**
     * Default shared preferences.
     */
    public static SharedPreferences prefs;
    /**
     * Connection Manager for the device. Used to check for network connectivity.
     */
    private ConnectivityManager conMgr;

    private NotificationManager mNM;

    private final int secondsDelayed = 5;

    public static boolean isSyncServiceRunning() {
        return syncServiceRunning;
    }

    private TaskListener taskListener;
    private final boolean taskRunning=false;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    String dataString ="I am Null";

    Intent localIntent;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // With START_STICKY the system can restart the service with a null intent. The
            // exception is then swallowed, and dataString keeps its previous value.
            this.dataString = intent.getDataString();
        } catch (Exception e ) {
        } finally {

        }
        // Starts the runnable that checks App.stopSyncService (once, however often the service is
        // started).
        syncServiceRunning = true;
        handler.removeCallbacks(runnable);
        handler.post(runnable);
        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }



    /**
     * Registers this service as the task listener, loads the default preferences into the static
     * prefs, and logs when there is no active network; it sends nothing.
     */
    private void inspectionUpload(String packageSource, boolean isNotificationService) {

        taskListener = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);


        if (conMgr.getActiveNetworkInfo() == null) {
            Log.e("ERROR","No internet");
        }
    }

    @Override
    public boolean isRunning() {
        // Returns false regardless of syncServiceRunning.
        return false;
    }

    @Override
    public void onTaskStarted() {

    }
    private void showNotification(){

    }

    @Override
    public void onTaskCompleted(Object result) throws JSONException {
        if (result!=null){
            if(result instanceof JSONArray){
                Log.i("onTaskCompleted_Ser_ARR",String.valueOf(result));

            }else if (result instanceof JSONObject){
                showNotification();
                Log.i("onTaskCompleted_Ser_Jbj",""+result+((JSONObject)result).getInt("entity_id"));

            }else if(result instanceof Integer) {
                if((Integer) result == 200) {
                    Log.i("onTaskCompleted-NotSync", String.valueOf(result));
                } else {
                    Log.i("onTaskCompleted-NotSync", String.valueOf(result));

                }
            }


        }
    }

    @Override
    public void onTaskCancelled() {

    }
    /**
     * Created without a Looper argument, so it posts to the thread that constructs the service,
     * which for a service is the main thread.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Once the flag is set, pending runs are cleared and the service stops. Because checks
            // are 10 s apart, a flag set at 3 s is acted on at the 10 s run.
            if(App.stopSyncService) {
                count=0;
                handler.removeCallbacksAndMessages(null);
                stopSelf();
                syncServiceRunning=false;
            } else {
                handler.postDelayed(this,10*1000);
            }
        }
    };
}
