/*
 * Looks up the status of an application from a passport number and nationality, and can remember
 * both in a local "rememberme" settings record. onClick checks connectivity and input, builds the
 * service URL from the resolved country code and the encoded passport, and starts a
 * JSONTransmitter that reports back through the TaskListener callbacks here. onTaskStarted shows a
 * blocking progress dialog. onTaskCompleted turns the reply into a StatusInfo, a History list and
 * an optional ApplicationIssues list, then opens an AppStatusBaseFragment with them. The retained
 * mRunning flag lets a re-created activity show the dialog again while a request is still running.
 */
package com.edu.emgs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.edu.emgs.component.CountryAutoCompleteTextView;
import com.edu.emgs.component.TaskListener;
import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.ApplicationIssues;
import com.edu.emgs.model.History;
import com.edu.emgs.model.Settings;
import com.edu.emgs.model.StatusInfo;
import com.edu.emgs.network.JSONTransmitter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStatusFragment extends MyFragment implements View.OnClickListener, TaskListener {
    /**
     * Position and title returned by getIndex and getTitle to the MyFragment host.
     */
    public final static int INDEX=2;
    public final static String TITLE="Application Status";
    EditText passport_number;
    CountryAutoCompleteTextView nationality;
    Button submitButton;
    JSONTransmitter transmitter;
    Settings st;
    CheckBox remember_me_checkbox;
    /**
     * Last passport and country text read by onClick, either from the form fields or from Tools
     * when arriving from the profile.
     */
    String passport_num = "";
    String country_name ="";
    DatabaseHandler db;
    /**
     * True from onTaskStarted until onTaskCompleted or onTaskCancelled; onAttach reads it to
     * decide whether to rebuild the dialog.
     */
    private boolean mRunning;
    /**
     * Holds at most one dialog; closeLoadingDialog sets it to null, so a second close does
     * nothing.
     */
    private ProgressDialog pDialog;

    /**
     * Boolean key in the reply. True leads to the results screen; false leads to the server's own
     * title and message in an alert.
     */
    private static final String TAG_VALID = "isValid";

    /**
     * Request keys. The reply uses different keys, such as TAG_PASSPORT_NUMBER, for the same data.
     */
    private static final String TAG_TRAVEL_DOC = "travel_doc_no";
    private static final String TAG_NATIONALITY = "nationality";
    private static final String TAG_APP_ID = "applicant_id";
    private static final String TAG_NAME = "applicant_fullname";
    private static final String TAG_TYPE = "type";
    private static final String TAG_PASSPORT_NUMBER = "applicant_traveldocno";
    private static final String TAG_STATUS = "status_title";
    private static final String TAG_REMARK = "remark";
    private static final String TAG_DATE = "created_at";
    /**
     * Status history array in the reply. Its first entry supplies the current status, remark,
     * progress colour and completeness.
     */
    private static final String TAG_STATUS_HISTORY_ARRAY = "status_historys";
    private static final String TAG_APPLICATION_ISSUES_ARRAY = "application_issues";
    private static final String TAG_MEDICAL_STATUS = "medical_status";
    private static final String TAG_COMPLETENESS = "complete";
    private static final String TAG_PERCENT_DESC = "percent_desc";
    private static final String TAG_ERROR_TITLE = "message_title";
    private static final String TAG_ERROR_MESSAGE = "message_details";
    /**
     * Parses each issue's updated_at as a 24-hour date and time. A value that doesn't match throws
     * ParseException, which onTaskCompleted turns into its generic error alert.
     */
    private static final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // Keeps this instance, with mRunning and the transmitter, across activity re-creation such
        // as rotation, so the running task's callback still reaches a live fragment.
        setRetainInstance(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_app_status_form, container, false);


        passport_number = v.findViewById(R.id.passport_no_field);

        nationality = v.findViewById(R.id.nationality_auto);

        remember_me_checkbox = v.findViewById(R.id.remember_me_checkbox);

        submitButton = v.findViewById(R.id.check_status_button);

        db = new DatabaseHandler(getActivity());

        // A stored record with a positive id means the user opted in. Its value is a JSON object
        // with "passport" and nationality keys, written by the checkbox listener below.
        st = db.getSettings("rememberme");

        if(st!=null && st.getId()>0){

            String values = st.getValue();

            // The box is checked before the listener is attached below, so restoring it here does
            // not save the record again.
            remember_me_checkbox.setChecked(true);

            try{

                // If the stored value is malformed, the exception is only printed: the box stays
                // checked and the fields stay empty.
                JSONObject results = new JSONObject(values);

                passport_number.setText(results.getString("passport"));

                nationality.setText(results.getString(TAG_NATIONALITY));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        WebView instruction = v.findViewById(R.id.app_status_instruction);
        // Loads the bundled instruction page from the app's assets.
        instruction.loadUrl("file:///android_asset/instruction.html");




        submitButton.setOnClickListener(this);


        // Profile hand-off: the fields are filled from Tools and the click is fired at once. This
        // has to run after setOnClickListener, or performClick would reach no listener. onClick
        // then clears the profile flag.
        if(Tools.isFromProfile()){

            passport_number.setText(Tools.getPassport_no());
            nationality.setText(Tools.getNationality());

            submitButton.performClick();

        }

        // Saves when the box is checked and no record exists, and deletes when it is unchecked and
        // one exists; any other combination does nothing. The passport is trimmed and upper-cased
        // with Locale.US, so " ab123 " is saved as "AB123".
        remember_me_checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            db = new DatabaseHandler(getActivity());
            // When checkbox is checked, if there is no setting in DB, save the passport and nationality in DB.
            if (remember_me_checkbox.isChecked() && !db.hasSettings("rememberme")) {
                String p = passport_number.getText().toString().trim().toUpperCase(Locale.US);
                String n = nationality.getText().toString();
                System.out.println("P AND N "+p+"---n:"+n);
                // Display error message when either passport or nationality is missing and un-check CheckBox
                if(p.length()<=0||n.length()<=0){
                    // Unchecking calls this listener again. That call finds the box unchecked and
                    // no record, so it does nothing.
                    remember_me_checkbox.setChecked(false);
                    SimpleEntry<String, DialogInterface.OnClickListener> positiveButtonInfo = new SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), null);
                    ((MainActivity)requireActivity()).displayAlert(getResources().getString(R.string.title_alert_missing_info), getResources().getString(R.string.message_alert_check_status), R.drawable.alert, null, positiveButtonInfo, true);
                }else{
                    try {
                        JSONObject f = new JSONObject();
                        Settings st = new Settings();
                        st.setOption("rememberme");
                        f.put("passport", p);
                        f.put(TAG_NATIONALITY, n);
                        st.setValue(f.toString());
                        st.setCreateDateTime(new Date());
                        // The result of the insert is only logged; a failed save leaves the box
                        // checked with nothing stored.
                        if (db.addSettings(st)) {
                            System.out.println("Settings Saved");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (!remember_me_checkbox.isChecked() && db.hasSettings("rememberme")) {
                // The record is read again only to get the id that deleteSettings needs.
                st = db.getSettings("rememberme");
                if (db.deleteSettings(st.getId())) {
                    System.out.println("Settins deleted");
                }
            }
        });
        return v;
    }

    @Override
    public void onClick(View v) {
        // Query remote server to check application status if there is internet connection
        ConnectivityManager cm = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the only case treated as offline, and it leads to the alert in
        // the else branch.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            try {
                if (v.getId() == R.id.check_status_button) {
                    if(!Tools.isFromProfile()){
                        // On the form path the raw text is used untrimmed, so whitespace-only
                        // input passes the empty check below.
                        passport_num = passport_number.getText().toString();
                        country_name = nationality.getText().toString();
                    }else{
                        // On the profile path the passport comes trimmed from Tools. country_name
                        // is read from the field before the field is reset; the onCreateView
                        // hand-off has already put Tools' nationality there.
                        passport_num = Tools.getPassport_no().trim();
                        passport_number.setText(Tools.getPassport_no().trim());
                        country_name = nationality.getText().toString();
                        nationality.setText(Tools.getNationality().trim());
                        // Clearing the flag makes later presses read the form fields again.
                        Tools.setFromProfile(false);
                    }
                    if (passport_num.length() != 0 && country_name.length() != 0) {
                        // An empty code is treated as no country found, even when the nationality
                        // text is non-empty.
                        String countryCode = nationality.getCountryCodeOfSelected();
                        // A country code was resolved for the selected nationality
                        if (countryCode.length() > 0) {
                            /************************* Send request to get a JSON response from server *****************************/
                            JSONObject obj = new JSONObject();
                            // The same passport and country code go into the JSON body passed to
                            // execute.
                            obj.put(TAG_TRAVEL_DOC, passport_num); // Building request JSONObject
                            obj.put(TAG_NATIONALITY, countryCode);
                            Log.e("aaaaaaaaaaa",obj.getString(TAG_TRAVEL_DOC)+"  "+obj.getString(TAG_NATIONALITY));
                            // Country code and passport number are appended as path segments, base
                            // + countryCode + "/" + passport_num. The passport goes in as typed, with no
                            // trim or upper-casing on this path, encoded so it stays one segment.
                            transmitter = new JSONTransmitter(getResources().getString(R.string.StatusServiceURL_v2)+countryCode+"/"+Uri.encode(passport_num), this);
                            // This fragment was passed to the transmitter as its TaskListener, so
                            // the start, completion and cancellation come back to the callbacks
                            // below.
                            transmitter.execute(obj);
                        } else { // No country was found
                            // Display an alert message
                            SimpleEntry<String, DialogInterface.OnClickListener> positiveButtonInfo = new SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), null);
                            ((MainActivity) requireActivity()).displayAlert(getResources().getString(R.string.title_alert_country), getResources().getString(R.string.message_alert_country),
                                    R.drawable.alert, null, positiveButtonInfo, true);
                        }
                    } else {
                        // Display an alert message
                        SimpleEntry<String, DialogInterface.OnClickListener> positiveButtonInfo = new SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), null);
                        ((MainActivity) requireActivity()).displayAlert(getResources().getString(R.string.title_alert_missing_info), getResources().getString(R.string.message_alert_check_status),
                                R.drawable.alert, null, positiveButtonInfo, true);
                    }
                }
            } catch (Exception e) {
                // Handling JSON errors
                if (e instanceof JSONException) {
                    Log.e("JSON ERROR", "Unable to add JSON parameter to the request");
                }
                // Handling NullPointerException
                else if (e instanceof NullPointerException) {
                    Log.e("NULL POINTER ERROR", "Trying to call method of a null Object");
                } else { // Handling other Exceptions
                    Log.e("UNKNOWN ERROR", "An unknown error occured");
                }
                // Every failure while building or starting the request ends here, is logged by
                // type and printed only. No alert is shown and no dialog is opened.
                e.printStackTrace();
            }
        }
        else{ // No internet connection
            // Here the OK button dismisses the dialog itself; the other alerts pass a null
            // listener.
            SimpleEntry<String, DialogInterface.OnClickListener> positiveButtonInfo = new SimpleEntry<>(getResources().getString(R.string.message_ok), (dialog, which) -> dialog.dismiss());
            ((MainActivity)requireActivity()).displayAlert(getResources().getString(R.string.title_alert_no_internet), getResources().getString(R.string.message_alert_no_internet), R.drawable.alert, null, positiveButtonInfo, true);

        }
    }

    // this method is called when the task starts
    @Override
    public void onTaskStarted() {
        // The flag is set before the dialog appears, so an onAttach after this point shows the
        // dialog again.
        mRunning = true;
        displayLoadingDialog(getActivity());
    }

    @Override
    public void onTaskCancelled() {
        // Only the flag is cleared here; the dialog is closed by onDetach or onTaskCompleted.
        mRunning = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // After re-creation the retained flag rebuilds the dialog on the new activity, because
        // onDetach closed the one on the old activity.
        if(isRunning()){
            displayLoadingDialog(activity);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dismisses the dialog before its activity goes away, so no dialog is left on a closed
        // window.
        closeLoadingDialog();
    }

    // this method is called after the task is completed
    @Override
    public void onTaskCompleted(JSONObject jsonObject) {
        // A null reply means the request brought no body, handled by the else branch at the end.
        if(jsonObject!=null){
            try {
                // If the key is missing, getBoolean throws and the catch shows the generic error
                // alert.
                if(jsonObject.getBoolean(TAG_VALID)){
                    AppStatusBaseFragment f = new AppStatusBaseFragment();
                    Bundle b = new Bundle();

                    ArrayList<History> history_array = new ArrayList<>();

                    JSONArray history = jsonObject.getJSONArray(TAG_STATUS_HISTORY_ARRAY);
                    // Index 0 is taken as the current status. An empty history array throws here,
                    // which also ends in the generic alert.
                    JSONObject obj = history.getJSONObject(0);

                    String app_id = jsonObject.getString(TAG_APP_ID);
                    String app_name = jsonObject.getString(TAG_NAME);
                    String app_type = jsonObject.getString(TAG_TYPE);
                    String passport_no = jsonObject.getString(TAG_PASSPORT_NUMBER);
                    String status = obj.getString(TAG_STATUS);
                    String remark = obj.getString(TAG_REMARK);
                    String medical_status = jsonObject.getString(TAG_MEDICAL_STATUS);
                    String color = obj.getString("progress_color");
                    String percent_desc = jsonObject.getString(TAG_PERCENT_DESC);

                    // Completeness and colour come from the first history entry. Name, type,
                    // passport, medical status and percent description come from the top level.
                    StatusInfo student_info = new StatusInfo(app_name, passport_no, app_id, app_type, status, remark, medical_status, color,  percent_desc, obj.getInt(TAG_COMPLETENESS));
                    // Copies every entry, including index 0, in reply order into History(date,
                    // status, remark, completeness). Any missing key aborts the whole navigation.
                    for (int i = 0; i < history.length(); i++) {
                        JSONObject h = history.getJSONObject(i);
                        String s = h.getString(TAG_STATUS);
                        String r = h.getString(TAG_REMARK);
                        String d = h.getString(TAG_DATE);
                        int c = h.getInt(TAG_COMPLETENESS);
                        History h1 = new History(d, s, r, c);
                        history_array.add(h1);
                    }
                    ArrayList<ApplicationIssues> application_array = new ArrayList<>();
                    Gson gobj = new GsonBuilder().setPrettyPrinting().create();
                    Log.e("RESULT1",jsonObject.toString());
                    // The pretty-printed form is only printed to the console and is not used
                    // further.
                    String sobj = gobj.toJson(jsonObject);
                    System.out.println(sobj);
                    // Issues are optional. The bundle key is set only when the array is present,
                    // so the receiving screen gets no issues entry otherwise.
                    if(jsonObject.has(TAG_APPLICATION_ISSUES_ARRAY)){
                        JSONArray application = jsonObject.getJSONArray(TAG_APPLICATION_ISSUES_ARRAY);
                        Log.e("RESULT2",jsonObject.toString());
                        for (int i = 0; i < application.length(); i++){
                            ApplicationIssues applicationIssues = new ApplicationIssues();
                            JSONObject app = application.getJSONObject(i);
                            applicationIssues.setLabel(app.getString("label"));
                            applicationIssues.setStatus(app.getString("status"));
                            applicationIssues.setComment(app.getString("comment"));
                            // A date that doesn't parse throws and cancels the navigation, even
                            // when the rest of the reply is valid.
                            applicationIssues.setUpdated_at(datetimeFormat.parse(app.getString("updated_at")));
                            applicationIssues.setIssue_history(app.getString("issue_history"));
                            application_array.add(applicationIssues);
                            Log.e("RESULT3 level-- "+i, app.getString("label"));
                            Log.e("RESULT3-issue_history--"+i, app.getString("issue_history"));

                        }
                        Log.e("RESULT4",jsonObject.toString());
                        b.putSerializable(TAG_APPLICATION_ISSUES_ARRAY, application_array);
                    }
                    // These keys are what the receiving fragments read; AppSummaryFragment reads
                    // "StatusInfo".
                    b.putParcelable("StatusInfo", student_info);
                    b.putSerializable("history", history_array);
                    f.setArguments(b);
                    ((MainActivity)requireActivity()).goTo(f);
                }
                else{   // The server reported the request as invalid; show its message
                    SimpleEntry<String, DialogInterface.OnClickListener> positiveButtonInfo = new SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), (DialogInterface dialog, int which) -> { dialog.dismiss(); });
                    MainActivity mainActivity = (MainActivity)requireActivity();
                    // A reply with isValid false but no title or message key throws here and falls
                    // into the generic alert.
                    mainActivity.displayAlert(jsonObject.getString(TAG_ERROR_TITLE), jsonObject.getString(TAG_ERROR_MESSAGE), R.drawable.alert, null, positiveButtonInfo, true);
                    // Moves focus back to the submit button so the user can try again.
                    submitButton.requestFocus();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A reply that can't be read is told to the user, not only printed.
                SimpleEntry<String, DialogInterface.OnClickListener> positiveButtonInfo = new SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), null);
                ((MainActivity) requireActivity()).displayAlert("ERROR", "Your application status is not available at this moment! Please try again later.", R.drawable.alert, null, positiveButtonInfo, true);
            } finally {
                // Runs after both branches and after errors, so the blocking dialog never stays
                // open once a reply is handled.
                closeLoadingDialog();
                mRunning = false;
            }
        } else {
            // The request failed and brought no reply: close the dialog so the user can try again.
            closeLoadingDialog();
            mRunning = false;
        }
    }

    public boolean isRunning() {
        // Read by onAttach after re-creation.
        return mRunning;
    }

    public void displayLoadingDialog(Activity activity){
        // Each call builds a new dialog on the given activity and stores it as the current one.
        pDialog = new ProgressDialog(activity);
        pDialog.setMessage(getResources().getString(R.string.message_checking));
        // Not cancelable, so the user can't dismiss it while the request runs. Only
        // closeLoadingDialog ends it.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public void closeLoadingDialog(){
        // The guard makes repeated calls from onDetach and onTaskCompleted harmless.
        if(pDialog!=null&&pDialog.isShowing()){
            pDialog.dismiss();
            pDialog = null;
        }
    }

    @Override
    public void backPressed(MainActivity activity) {
        // Back always opens ProfileFragment, whatever screen came before.
        activity.goTo(new ProfileFragment());
    }

    @Override
    public int getIndex() {
        return INDEX;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

}
