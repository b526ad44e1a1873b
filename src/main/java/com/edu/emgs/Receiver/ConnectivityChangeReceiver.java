/*
 * Reacts to connectivity-change broadcasts by scanning the device's network states, and starts a
 * data sync on the first connected state it sees while its isConnected flag is false. The sync
 * only runs when a local student record exists and the "isVerfied" preference is true.
 * getStudentInfo sends a GET request with the decrypted nationality and travel document. It stores
 * the returned profile in the "MyPref" preferences and the local database, then calls
 * sendCheckInSync. sendCheckInSync replays queued check-ins from the "CheckInSync" preferences one
 * POST at a time, using the shared App.SYNCTIME counter as the index and advancing it from each
 * response callback. When no network is connected, it sets App.stopSyncService, which SyncService
 * polls, and stops that service.
 */
package com.edu.emgs.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.edu.emgs.App;
import com.edu.emgs.EMGSapplication;
import com.edu.emgs.R;
import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;
import com.parse.Parse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "NetworkChangeReceiver";

    /**
     * Per-instance flag that keeps repeated connected broadcasts from restarting the sync. It only
     * does so for as long as this same receiver object receives the broadcasts.
     */
    private boolean isConnected = false;
    /**
     * Preferences file read here for "isVerfied" and "PIN", and written with the synced profile
     * fields.
     */
    private static final String PREF_NAME = "MyPref";
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;

    /**
     * Rebuilt on each check; it names SyncService and is used here only to stop that service when
     * no network is connected.
     */
    private Intent mServiceIntent;
    private Intent mPicServiceIntent;

    String id = "0";
    String uuid = null;

    JSONObject obj;
    /**
     * db and this_student are set when the receiver is constructed, using Parse's application
     * context. this_student is read once with key 1, so later changes to that record are not seen
     * by this instance, and it may be null.
     */
    DatabaseHandler db = new DatabaseHandler(Parse.getApplicationContext());
    final Student this_student = db.getStudent(1);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only the connectivity action is handled; any other action is ignored.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.e(LOG_TAG, "Trying to sync");
            try {
                // Any exception thrown by getStudentInfo ends here and is only printed.
                isNetworkAvailable(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns whether any network entry is CONNECTED; onReceive ignores the result and relies on
     * the side effects. Example: entries [mobile DISCONNECTED, wifi CONNECTED] with isConnected
     * false. At i = 1 the flag flips, a sync may start, isAvailable becomes true and the loop
     * ends.
     */
    private boolean isNetworkAvailable(Context context) throws Exception {
        boolean isAvailable = false;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        mServiceIntent = new Intent(context, SyncService.class);
        mServiceIntent.setData(Uri.parse("www.google.com"));

        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        // Now you are connected to Internet!
                        if (!isConnected) {
                            Log.e(LOG_TAG, "Now you are connected to Internet!");
                            isConnected = true;

                            // Clearing the flag keeps SyncService's polling runnable from stopping
                            // the service.
                            App.stopSyncService=false;
                            SharedPreferences spsync = Parse.getApplicationContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);

                            // Sync needs both a stored student, because getStudentInfo
                            // dereferences this_student, and the verified flag under the key
                            // spelled "isVerfied".
                            if(this_student != null && spsync.getBoolean("isVerfied", false)) {
                                getStudentInfo();
                            }


                        }
                        isAvailable = true;
                        // The first connected entry is enough, so the remaining entries are not
                        // inspected.
                        break;
                    }
                }
            }
        }

        // Also reached when the manager or its array is null. Resetting isConnected lets the next
        // connection sync again. Setting App.stopSyncService makes SyncService's runnable stop
        // itself, and the service is also stopped directly.
        if (!isAvailable) {
            Log.e(LOG_TAG, "You are not connected to Internet!");
            Toast.makeText(context, context.getResources().getString(R.string.alert_no_internet_message), Toast.LENGTH_LONG).show();
            isConnected = false;
            App.stopSyncService=true;
            context.stopService(mServiceIntent);
        }

        return isAvailable;
    }


    /**
     * Only logs when the stored PIN is shorter than four characters; it stores and sends nothing.
     */
    public void syncStudent(){
        SharedPreferences pref = Parse.getApplicationContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // An absent PIN reads as "", so a length below 4 means no PIN (a stored one is encrypted).
        String pin = pref.getString("PIN", "");
        if(pin.length()<4){
            Log.e("start","newly installed");
        }

    }

    /**
     * Returns as soon as the request is queued; the profile is stored later, in Volley's response
     * callback. Stored values are encrypted, so the nationality code and travel document go
     * through Tools.decrypt and are upper-cased before being sent.
     */
    public void getStudentInfo() throws Exception {
        System.out.println("GetStudentInfo SYNC");

        String nat = Tools.decrypt(this_student.getNationality_code()).toUpperCase();
        String pass = Tools.decrypt(this_student.getTravelDoc()).toUpperCase();
        // Uri.encode escapes each value, so characters such as spaces or '&' cannot split the
        // query string.
        String url = "https://api.example/apis/infoStudent.php?nationality="+Uri.encode(nat)+"&passport="+Uri.encode(pass)+"&p=YOUR_API_PASSWORD";
        StringRequest studentInfoRequest = new StringRequest(
                Request.Method.GET, url, response -> {
            try {
                System.out.println("SDB Response"+response);
                JSONObject jobj = new JSONObject(response);
                // Detection is a substring test on the raw text: any occurrence of the quoted key
                // "error" means nothing is stored. The getString result is discarded.
                if (response.contains("\"error\"")) {
                    jobj.getString("error");
                } else {
                    // All eight keys must be present, or only a log line results. "nationality" is
                    // not in this check; if it is missing, getString throws below and the catch
                    // ends processing after App.STUDENT_ID has already been set.
                    if (jobj.has("fullname") && jobj.has("travel_doc_no") && jobj.has("entity_id") && jobj.has("course_name") && jobj.has("ihe_name") && jobj.has("gender") && jobj.has("mc_application_id") && jobj.has("photo")) {
                        String s_fullname = jobj.getString("fullname");
                        String s_travel_doc_no = jobj.getString("travel_doc_no");
                        String s_entity_id = jobj.getString("entity_id");
                        String s_course_name = jobj.getString("course_name");
                        String s_ihe_name = jobj.getString("ihe_name");
                        String s_gender = jobj.getString("gender");
                        String s_mc_application_id = jobj.getString("mc_application_id");
                        String photo = jobj.getString("photo");


                        // Shared global, set before the remaining fields are processed.
                        App.STUDENT_ID = s_entity_id;

                        String s_nat_code = jobj.getString("nationality");
                        String s_nat_name = null;
                        String countryCode = s_nat_code;
                        // Loads the bundled countries.json array with json-simple to turn the
                        // nationality code into a country name.
                        JSONParser parser = new JSONParser();
                        AssetManager assetManager = Parse.getApplicationContext().getAssets();
                        try {
                            InputStream inputStream = assetManager.open("countries.json");
                            int size = inputStream.available();
                            byte[] buffer = new byte[size];
                            inputStream.read(buffer);
                            inputStream.close();
                            String jsonStr = new String(buffer, StandardCharsets.UTF_8);

                            JSONArray countries = (JSONArray) parser.parse(jsonStr);

                            for (Object jobject : countries) {
                                org.json.simple.JSONObject country = (org.json.simple.JSONObject) jobject;
                                String country_name = (String) country.get("country_name");

                                String country_code = (String) country.get("country_code");
                                // Matching uses contains on each entry's code, and later matches
                                // overwrite earlier ones, so the last matching entry wins.
                                // s_nat_name stays null when nothing matches or the asset cannot
                                // be read or parsed.
                                if (country_code.contains(countryCode)) {
                                    System.out.println(country_name);
                                    s_nat_name=country_name;
                                }

                            }
                        } catch (IOException | ParseException e) {
                            e.printStackTrace();
                        }

                        // Writes the raw profile values to "MyPref" and blanks
                        // "pass_student_ref_no". commit writes synchronously before the database
                        // update below.
                        SharedPreferences sharedPref = Parse.getApplicationContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("course_name", s_course_name);
                        editor.putString("pass_student_ref_no", "");
                        editor.putString("gender", s_gender);
                        editor.putString("photo", photo);
                        editor.putString("fullname", s_fullname);
                        editor.putString("entity_id", s_entity_id);
                        // A name of two characters or fewer is not written, so the previously
                        // stored ihe_name stays.
                        if (s_ihe_name.length() > 2) {
                            editor.putString("ihe_name", s_ihe_name);
                        }
                        editor.commit();
                        // Any code containing "1" becomes "MALE"; anything else, such as "2" or
                        // "", becomes "FEMALE". The preferences above keep the raw code.
                        if(s_gender.contains("1")){
                            s_gender="MALE";
                        } else {
                            s_gender="FEMALE";
                        }

                        System.out.println(Tools.encrypt(s_fullname));
                        System.out.println(Tools.encrypt(this_student.getTravelDoc()).toUpperCase());
                        System.out.println(Tools.encrypt(s_course_name));
                        // The record is built with key 1 and encrypted fields. photo is stored as
                        // received, and every field the response does not supply is null, or 0 for
                        // the numeric one.
                        Student student = new Student(1, Tools.encrypt(s_mc_application_id), Tools.encrypt(s_fullname), Tools.encrypt(s_travel_doc_no),
                                null, Tools.encrypt(s_gender), Tools.encrypt(s_nat_name), Tools.encrypt(s_nat_code),
                                null, null, Tools.encrypt(s_ihe_name), null, null,
                                null, null, null, null, null,
                                null, null, null, null, null,
                                null, null, null, photo, null,
                                null, null, 0, Tools.encrypt(s_course_name), null);
                        db.updateStudentInfoSync(student);
                        // Queued check-ins are replayed only after the profile sync succeeds.
                        sendCheckInSync();
                        
                        
                    } else {
                        Log.e("Data Sync", "Incomplete Student Information. Please contact administrator.");
                    }
                }
            } catch (JSONException e) {
                System.out.println("DB Exception: "+e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        },
                error -> System.out.println(error)) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        };
        // Timeout of 5000 ms, with Volley's default retry count and backoff multiplier.
        studentInfoRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ((EMGSapplication) Parse.getApplicationContext()).getRequestQueue().add(studentInfoRequest);

    }

    /**
     * The queue is stored as JSON objects separated by commas without brackets, so wrapping it in
     * "[...]" yields an array. entryIndex captures App.SYNCTIME at call time, so each callback
     * refers to the entry it sent. Example with three entries: indexes 0 and 1 succeed, SYNCTIME
     * rises to 2, and success at index 2 (= length − 1) clears the queue and resets SYNCTIME to 0.
     */
    public void sendCheckInSync(){
        System.out.println("APP SYNCTIME: "+App.SYNCTIME);
        final int entryIndex = App.SYNCTIME;


        SharedPreferences spSyncData = Parse.getApplicationContext().getSharedPreferences("CheckInSync", Context.MODE_PRIVATE);
        String info = spSyncData.getString("CheckInSync", "");

        System.out.println("Info spSyncData before"+info);
        System.out.println("{\"checkinData\":["+info+"]}");
        System.out.println(info.length());
        // An empty queue sends nothing.
        if(info.length() != 0){
            try {

                try {

                    org.json.JSONArray jArray = new org.json.JSONArray("["+info+"]");

                    System.out.println("Retry number: "+entryIndex);
                    // If entryIndex is beyond the array, getJSONObject throws, the inner catch
                    // prints it, and no request is sent.
                    final String consumer_id = jArray.getJSONObject(entryIndex).getString("consumer_id");
                    // Read only to require the key; the value actually posted is App.SECURE_HASH.
                    jArray.getJSONObject(entryIndex).getString("secure_hash");
                    final String lat = jArray.getJSONObject(entryIndex).getString("lat");
                    final String lng = jArray.getJSONObject(entryIndex).getString("lng");
                    final String travel_doc_no = jArray.getJSONObject(entryIndex).getString("travel_doc_no");
                    final String student_id = jArray.getJSONObject(entryIndex).getString("student_id");
                    final String checkin_at = jArray.getJSONObject(entryIndex).getString("checkin_at");

                    final String qr_type = jArray.getJSONObject(entryIndex).getString("qr_type");
                    final String qr_location = jArray.getJSONObject(entryIndex).getString("qr_location");

                    StringRequest checkInRequest = new StringRequest(
                            Request.Method.POST,
                            "https://checkin.example/mobileApi/checkin",
                            response -> {
                                System.out.println(response);
                                try {
                                    JSONObject obj = new JSONObject(response);
                                    // Outcomes are found by substring tests in this order, and the
                                    // first match wins. The two invalid-input cases and the final
                                    // error only show a toast, leaving the queue and SYNCTIME
                                    // unchanged.
                                    if (response.contains("Invalid travel_doc_no or student_id")) {
                                        Toast.makeText(Parse.getApplicationContext(), "Invalid travel_doc_no or student_id", Toast.LENGTH_LONG).show();
                                    } else if (response.contains("Invalid QR Code, not for check-in")) {
                                        Toast.makeText(Parse.getApplicationContext(), "Invalid QR Code, not for check-in", Toast.LENGTH_LONG).show();
                                    } else if (response.contains("calchash")) {
                                        // Stores the hash returned by the server and resends the
                                        // same entry, because SYNCTIME is unchanged. getParams
                                        // reads App.SECURE_HASH when the new request is built, so
                                        // the resend carries the new hash.
                                        App.SECURE_HASH = obj.getString("calchash");
                                        System.out.println("failed:"+entryIndex);
                                        sendCheckInSync();
                                    } else if (response.contains("checkin_id")) {
                                        // More entries remain, so the index advances and the next
                                        // entry is sent.
                                        if(entryIndex<jArray.length()-1){
                                            App.SYNCTIME++;
                                            sendCheckInSync();
                                        } else {
                                            Toast.makeText(Parse.getApplicationContext(), "Successfully Check-in", Toast.LENGTH_LONG).show();
                                            SharedPreferences sp = Parse.getApplicationContext().getSharedPreferences("CheckInSync", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sp.edit();
                                            // The whole queue is cleared only after the last entry
                                            // succeeds; apply writes asynchronously.
                                            editor.putString("CheckInSync", "");
                                            editor.apply();
                                            App.SYNCTIME = 0;
                                        }
                                    } else {
                                        Toast.makeText(Parse.getApplicationContext(), "Error Check-in", Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                            },
                            error -> {
                                // The queue and SYNCTIME are left as they are, so the next sync
                                // resumes at the same entry.
                                Toast.makeText(Parse.getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                                System.out.println(error);
                            }){
                        // Volley calls this when it builds the POST body. qr_text is rebuilt as a
                        // small JSON object from the stored type and location.
                        @Override protected Map<String, String> getParams() {
                            // Posting parameters to the above URL
                            Map<String, String> params = new HashMap<>();
                            params.put("consumer_id", consumer_id);
                            params.put("secure_hash", App.SECURE_HASH);
                            params.put("lat", lat);
                            params.put("lng", lng);
                            params.put("qr_text", "{\"type\":\""+qr_type+"\",\"loc\":\""+qr_location+"\"}");
                            params.put("travel_doc_no", travel_doc_no);
                            params.put("student_id", student_id);
                            params.put("checkin_at", checkin_at);
                            System.out.println(params);
                            return params;
                        }
                    };
                    ((EMGSapplication) Parse.getApplicationContext()).getRequestQueue().add(checkInRequest);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Throwable t) {
                // Catches any Throwable escaping the inner block, such as runtime errors, and only
                // logs it.
                Log.e("My App", "Could not parse malformed JSON: \"" + obj + "\"");
            }
        }
    }

}
