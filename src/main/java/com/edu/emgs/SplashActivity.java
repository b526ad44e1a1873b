/*
 * Shows an animated splash screen, checks how long ago the locally stored student was verified,
 * then sends the user on to the next screen. onCreate clears the authentication flag in the shared
 * preferences and reads student 1 from DatabaseHandler. When the device is offline and that
 * verification is too old, it marks access as expired in the same preferences. When the splash
 * animation ends, it opens WelcomeActivity or MainActivity depending on a stored setting.
 * updateStudentDetails encrypts decrypted student fields and device details into one string and
 * posts it through JSONTransmitter, whose reply reaches onTaskCompleted and rewrites the same
 * preference flags.
 */
package com.edu.emgs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.edu.emgs.component.AnimationDrawableOnFinished;
import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;
import com.edu.emgs.network.JSONTransmitter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SplashActivity extends AppCompatActivity implements com.edu.emgs.component.TaskListener
{
    private static final int SPLASH_TIME_OUT = 2000;

    private static final String TAG = "Splash";

    /**
     * Limit, in the day count computed in onCreate, beyond which an offline launch marks access
     * expired; the comparison is strict greater-than, so exactly 30 is still allowed.
     */
    private static final int EXPIRY_PERIOD = 30;

    /**
     * Set in onCreate and reused by the animation callback and by updateStudentDetails, so
     * updateStudentDetails depends on onCreate having run first.
     */
    DatabaseHandler db;
    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Shared pref mode
    private static final int PRIVATE_MODE = 0;

    // Shared preferences file name
    private static final String PREF_NAME = "MyPref";

    /**
     * Key of the boolean that onTaskCompleted reads from the validation service response.
     */
    private static final String VALIDATION_STATUS = "isValid";

    /**
     * JSON field name under which the encrypted compound string is posted.
     */
    public static final String DATA_TAG = "compound_data";
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    JSONTransmitter transmitter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        ImageView splash_screen = findViewById(R.id.splash_img);

        // Loading splash screen
        AnimationDrawable splash = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? (AnimationDrawable) getResources().getDrawable(R.drawable.splash_animation, null) : (AnimationDrawable) getResources().getDrawable(R.drawable.splash_animation);

        /// init pref
        pref = this.getSharedPreferences(PREF_NAME, PRIVATE_MODE);

        editor = pref.edit();

        // Any stored authenticated flag is cleared on every launch, so each app start begins
        // unauthenticated; the log line below prints whether or not the flag was set.
        if(pref.getBoolean("authenticated", false) == true)
        {   editor.putBoolean("authenticated", false);
            editor.apply();
        }
        Log.e("authenticated", "FALSE");

        db = new DatabaseHandler(this);

        try
        {
            // Only the student with id 1 is read; a null student or a null PIN means no
            // registration and skips the expiry check entirely.
            Student student = db.getStudent(1);
            if(student != null)
            {
                if(student.getPin() != null)
                {
                    //This means that the student has been registered
                    //we now determine if the number of grace periods has been exhausted
                    //first, we get number of days past since registration here;

                    Date lastVerified = student.getVerified_at();
                    // The day count is the elapsed time plus two ten-day terms, floored: a
                    // verification 11 days ago gives floor((10 + 11 + 10) days) = 31, which
                    // exceeds EXPIRY_PERIOD, while 5 days ago gives 25 and passes.
                    double expiryPeriod = Math.floor((86400000 * 10 + (new Date().getTime() + 86400000 * 10 - lastVerified.getTime())) / 86400000.0);

                    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                    // Any active network skips the expiry check and only prints a line, so online
                    // launches leave the expiry flags as they were.
                    if (activeNetwork != null) // connected to the internet or cellular network
                    {
                        System.out.println("Sync Student Data");
                    }
                    else
                    {
                        //if the user is not online, then we seek to determine
                        //if it is still valid

                        if(expiryPeriod > EXPIRY_PERIOD)
                        {
                            //Grace Periods are over
                            pref = this.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                            editor = pref.edit();
                            // onTaskCompleted writes these same keys with the same spelling, so
                            // both paths set an identical expired state.
                            editor.putBoolean("isVerfied", false);
                            editor.putBoolean("isAccessExpired", true);
                            editor.apply();
                        }
                    }
                }
            }

        }catch (Exception e)
        {
            // Any exception in the block lands here with this one message, for example a null
            // verified date; the splash then still proceeds to the animation below.
            Log.d(TAG, "onCreate:  Student not found");
        }

        AnimationDrawableOnFinished anim = new AnimationDrawableOnFinished(splash)
        {
            @Override
            public void onAnimationFinish()
            {
                Class<?> classToGoTo;

                // A null value for this setting sends the user to WelcomeActivity; any stored
                // value goes straight to MainActivity.
                if (db.getSettings("WelcomeActivity") == null)
                {
                    classToGoTo = WelcomeActivity.class;
                }
                else
                {
                    classToGoTo = MainActivity.class;
                }
                 Intent mainIntent = new Intent(getApplicationContext(), classToGoTo);
                 mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                 SplashActivity.this.startActivity(mainIntent);
                 // Finishing removes the splash so that Back from the next screen does not return
                 // here.
                 SplashActivity.this.finish();
            }
        };

        splash_screen.setBackground(anim);
        anim.start();
        anim.setOneShot(true);//to run the anim just once
    }


    /**
     * Relies on db from onCreate; a missing student or a failing decrypt throws into the outer
     * catch, and then nothing is sent.
     */
    public void updateStudentDetails()
    {
        //Sends the encrypted student and device details to the validation service.
        try
        {
            Student student = db.getStudent(1);
            String nationalityCode = Tools.decrypt(student.getNationality_code());
            String Ikad = Tools.decrypt(student.getIkadID());
            String travelDocumentNumber = Tools.decrypt(student.getTravelDoc());

            String deviceModel = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;
            String deviceId = Build.SERIAL;
            String systemVersion = Build.VERSION.RELEASE;
            // Can be null below Android Q without READ_PHONE_STATE; string concatenation then
            // inserts the text "null" into the compound string.
            String imei = getDeviceId(this);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = getWindowManager();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            // Screen Resolution
            String screenResolution = String.valueOf(displayMetrics.widthPixels) + "x" + String.valueOf(displayMetrics.heightPixels);
            String pixelDensity = String.valueOf(displayMetrics.densityDpi);


            // The field order and the "||" separators here make up the format the service
            // receives, so reordering or adding fields changes what it parses.
            String compoundData = Ikad + "DBA5821A9E9||" + nationalityCode + "||" + travelDocumentNumber + "||" +
                    manufacturer + "||" + deviceModel + "||" + deviceId + "||" + systemVersion + "||" +
                    imei + "||" + screenResolution + "||" + pixelDensity;

            Log.e("MY BEAUTIFUL STRING ", "compound data prepared");


            try {
                JSONObject postData = new JSONObject();
                // Only the encrypted form is posted, under DATA_TAG; because this activity is
                // passed as the listener, the reply comes back through onTaskCompleted.
                postData.put(DATA_TAG, Tools.encrypt(compoundData));

                transmitter = new JSONTransmitter(getResources().getString(R.string.ValidationServiceURL), this);
                transmitter.execute(postData);

            } catch (Exception error) {
                // The inner handler covers building and sending the request; both handlers log by
                // exception type and then print the stack trace.
                if (error instanceof JSONException)//unable to add json parameter
                {
                    Log.e("JSON ERROR", "Unable to add JSON parameter to the request");
                } else if (error instanceof NullPointerException) //missing object or not initialized
                {
                    Log.e("NULL POINTER ERROR", "Trying to call method of a null Object");
                } else
                {
                    Log.e("UNKNOWN ERROR", "An unknown error occured");
                }
                error.printStackTrace();
            }

        } catch (Exception exception) {
            if (exception instanceof JSONException)//unable to add json parameter
            {
                Log.e("JSON ERROR", "Unable to add JSON parameter to the request");
            } else if (exception instanceof NullPointerException) //missing object or not initialized
            {
                Log.e("NULL POINTER ERROR", "Trying to call method of a null Object");
            } else
            {
                Log.e("UNKNOWN ERROR", "An unknown error occured");
            }
            exception.printStackTrace();
        }


    }


    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onTaskStarted()
    {

    }

    @Override
    public void onTaskCompleted(JSONObject output)
    {
        try
        {
            // A missing key, a non-boolean value or a null output throws into the empty catch and
            // leaves the preferences unchanged.
            boolean isEligible = output.getBoolean(VALIDATION_STATUS); //true means is valid

            pref = this.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = pref.edit();

            // A valid reply clears isAccessExpired but does not set isVerfied back to true; an
            // invalid one clears isVerfied and sets access expired, which matches the offline
            // expiry branch in onCreate.
            if (isEligible)
            {
                editor.putBoolean("isAccessExpired", false);
            }
            else
            {
                editor.putBoolean("isVerfied", false);
                editor.putBoolean("isAccessExpired", true);
            }
            editor.apply();
        }
        catch (Exception exception)
        {
        }
    }

    @Override
    public void onTaskCancelled()
    {

    }

    @Override
    public boolean isRunning()
    {
        // Always reports not running, whatever the transmitter's state.
        return false;
    }


    /**
     * Returns ANDROID_ID on Android Q and later; below that it returns null when READ_PHONE_STATE
     * is not granted, otherwise the telephony device ID, falling back to ANDROID_ID when that is
     * null.
     */
    public static String getDeviceId(Context context) {

        String deviceId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } else {
            final TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                return null;
            }

            // The first getDeviceId call only decides on the fallback; the value is then read
            // again.
            if (mTelephony.getDeviceId() != null) {

                deviceId = mTelephony.getDeviceId();
            } else {
                deviceId = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        }

        return deviceId;
    }

}
