/*
 * Shows a form that collects a student's name, nationality, email, passport number and pass
 * reference, checks them on the device, then sends them as one encrypted string to a verification
 * web service. onClick checks for a network and validates the fields, then joins them with "||",
 * encrypts the result and hands it to a JSONTransmitter, passing this fragment as its
 * TaskListener. The onTask callbacks share the mRunning flag and the pDialog progress dialog: the
 * flag is set when the task starts and cleared on completion, cancel or destroy. Because the
 * instance is retained, onAttach uses that flag to put the loading dialog back on a recreated
 * activity, and onDetach closes the old one.
 */
package com.edu.emgs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.edu.emgs.component.CountryAutoCompleteTextView;
import com.edu.emgs.component.TaskListener;
import com.edu.emgs.component.Tools;
import com.edu.emgs.network.JSONTransmitter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.AbstractMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReqVerifIDFragment extends MyFragment implements View.OnClickListener, TaskListener {

    /**
     * JSON key under which the single encrypted payload string is sent.
     */
    private static final String DATA_TAG = "verificationRequestData";
    /**
     * Keys read from the service reply: a boolean outcome plus a title and details text that are
     * shown in the result alert for both outcomes.
     */
    private static final String VALIDATION_STATUS = "isValid";
    private static final String TAG_ERROR_TITLE = "message_title";
    private static final String TAG_ERROR_MESSAGE = "message_details";
    public static final int INDEX = -1;

    /**
     * True from onTaskStarted until the task completes, is cancelled or the fragment is destroyed;
     * onAttach reads it through isRunning.
     */
    private boolean mRunning;
    /**
     * The loading dialog currently shown, or null when none is open.
     */
    private ProgressDialog pDialog;
    private ConnectivityManager conMgr;
    SharedPreferences.Editor editor;
    SharedPreferences pref;

    JSONTransmitter transmitter;
    JSONObject response_object;

    Button requestButton;
    TextView steps_details;
    EditText full_name, email_address, pass_number, pass_ref_number;
    CountryAutoCompleteTextView nationality;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across activity recreation keeps mRunning and the transmitter
        // alive, which is what lets onAttach re-show the loading dialog for a request still in
        // flight.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_request_verf_id, container, false);
        requestButton = rootView.findViewById(R.id.request_verf_id_button);
        full_name = rootView.findViewById(R.id.verf_id_full_name);
        email_address = rootView.findViewById(R.id.verf_id_email_address);
        pass_number = rootView.findViewById(R.id.verf_id_pass_number);
        pass_ref_number = rootView.findViewById(R.id.verf_id_student_pass_ref);
        nationality =rootView.findViewById(R.id.verf_id_nationality_auto);
        WebView webView = rootView.findViewById(R.id.verf_id_wbv_steps);
        // The step-by-step instructions are a static HTML page bundled in the app assets.
        webView.loadUrl("file:///android_asset/steps_verification_id.html");

        // The request button is the only view routed to onClick.
        requestButton.setOnClickListener(this);

        //Google Analytics
        EMGSapplication application = (EMGSapplication) getActivity().getApplication();
        // Sends one analytics screen view each time the view is created.
        Tracker mTracker = application.getTracker(EMGSapplication.TrackerName.APP_TRACKER);
        mTracker.setScreenName("Request Verification ID");
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a request in flight needs stopping; the transmitter and dialog references are
        // dropped so the destroyed fragment holds neither.
        if (mRunning) {
            transmitter.cancel(false);
            transmitter = null;
            mRunning = false;
            pDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means no connection, so the no-internet alert is shown and no
        // field is checked.
        if (conMgr.getActiveNetworkInfo() != null) {
            switch (v.getId()) {
                case R.id.request_verf_id_button:
                    try {
                        String name = full_name.getText().toString().trim();
                        String nationality_id = nationality.getText().toString().trim();
                        String email = email_address.getText().toString().trim();
                        String passport_num = pass_number.getText().toString().trim();
                        String passport_ref = pass_ref_number.getText().toString().trim();

                        // Every field must be non-empty after trimming; a single blank field leads
                        // to the missing-info alert.
                        if (name.length() > 0 && nationality_id.length() > 0 && email.length() > 0 && passport_num.length() > 0 && passport_ref.length() > 0) {
                            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                // The code comes from the autocomplete's selection rather than the
                                // typed text, and an empty code leads to the country alert instead
                                // of a request.
                                String nationality_code = nationality.getCountryCodeOfSelected();
                                if (nationality_code.length() > 0) {
                                    String rawDataStr = email + "||" + name + "||" + passport_num + "||" + nationality_code + "||" + passport_ref;

                                    // Only the encrypted form of the joined string is put into the
                                    // request.
                                    rawDataStr = Tools.encrypt(rawDataStr);
                                    Log.e("MY BEAUTIFUL STRING ", rawDataStr);

                                    JSONObject parameters = new JSONObject();
                                    parameters.put(DATA_TAG, rawDataStr);

                                    // The service URL comes from a string resource, and this
                                    // fragment receives the task callbacks.
                                    transmitter = new JSONTransmitter(getResources().getString(R.string.getVerIDServiceURL), this);
                                    transmitter.execute(parameters);
                                }
                                else {
                                    // The OK button has no listener of its own.
                                    AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), null);
                                    ((MainActivity)getActivity()).displayAlert(getResources().getString(R.string.title_alert_country), getResources().getString(R.string.message_alert_country), R.drawable.alert, null, pair, true);
                                }
                            }
                            else {
                                AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), null);
                                ((MainActivity)getActivity()).displayAlert(getResources().getString(R.string.title_error_invalid_email), getResources().getString(R.string.message_error_invalid_email), R.drawable.alert, null, pair, true);
                            }
                        }
                        else {
                            AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            ((MainActivity)getActivity()).displayAlert(getResources().getString(R.string.title_alert_missing_info), getResources().getString(R.string.message_alert_verification_missing), R.drawable.alert, null, pair, true);
                        }
                    }
                    catch(Exception e) {
                        // A JSONException can only come from putting the parameter; every
                        // exception here is logged and the user sees no alert.
                        if(e instanceof JSONException) {
                            Log.e("JSON ERROR", "Unable to add JSON parameter to the request");
                        }
                        else if(e instanceof NullPointerException) {
                            Log.e("NULL POINTER ERROR", "Trying to call method of a null Object");
                        }
                        else {
                            Log.e("UNKNOWN ERROR", "An unknown error occured");
                        }

                        e.printStackTrace();
                    }
                break;

                default: break;
            }

        }
        else {
            // Shown instead of any validation when there is no active network.
            AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ((MainActivity)getActivity()).displayAlert(getResources().getString(R.string.title_alert_no_internet), getResources().getString(R.string.message_alert_no_internet), R.drawable.alert, null, pair, true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // On re-attach after recreation the old dialog is gone, so a still-running request gets a
        // fresh loading dialog on the new activity.
        if(this.isRunning()) {
            this.displayLoadingDialog(activity);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Closes the dialog tied to the departing activity so it does not outlive it.
        closeLoadingDialog();
    }

    @Override
    public void onTaskStarted() {
        // The flag is set before the dialog opens, so isRunning already reports true while it
        // shows.
        mRunning = true;
        displayLoadingDialog(getActivity());
    }

    @Override
    public void onTaskCancelled() {
        mRunning = false;
        closeLoadingDialog();
    }

    @Override
    public void onTaskCompleted(JSONObject result) {
        // Check for success tag
        try {
            // If the reply has no boolean under this key, getBoolean throws before the dialog is
            // closed, and only the finally block closes it.
            Boolean isValid = result.getBoolean(VALIDATION_STATUS);

            // The loading dialog is closed before the result alert so the alert is not shown
            // beneath it.
            closeLoadingDialog();
            if (isValid) {
                // On success, pressing OK dismisses the alert and navigates to the home screen.
                AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((MainActivity)getActivity()).goTo(new HomeFragment());
                    }
                });
                // Both outcomes show the title and details text supplied by the service.
                String title = result.getString(TAG_ERROR_TITLE);
                String details = result.getString(TAG_ERROR_MESSAGE);
                ((MainActivity)getActivity()).displayAlert(title, details, R.drawable.success, null, pair, false);
            }
            else {
                AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), null);
                String title = result.getString(TAG_ERROR_TITLE);
                String details = result.getString(TAG_ERROR_MESSAGE);
                ((MainActivity)getActivity()).displayAlert(title, details, R.drawable.fail, null, pair, true);
                // On failure focus returns to the request button so the user can correct and
                // resend.
                requestButton.requestFocus();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Reset the running variable, and close the dialog when no reply or a bad one came
            closeLoadingDialog();
            mRunning = false;
        }
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Builds a new dialog on the given activity each time; it cannot be cancelled by the user, so
     * it stays until a callback closes it.
     */
    public void displayLoadingDialog(Activity hostActivity) {
        pDialog = new ProgressDialog(hostActivity);
        pDialog.setMessage(getResources().getString(R.string.message_validating));
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * Does nothing when there is no dialog; a dialog is dismissed and forgotten only while it is
     * showing.
     */
    public void closeLoadingDialog() {
        if(pDialog != null) {
            if(pDialog.isShowing()) {
                pDialog.dismiss();
                pDialog = null;
            }
        }
    }

    /**
     * Changes the message only while a dialog is showing; otherwise the text is dropped.
     */
    public void updateLoadingDialog(String newText) {
        if(pDialog != null) {
            if(pDialog.isShowing()) {
                pDialog.setMessage(newText);
            }
        }
    }

    @Override
    public int getIndex() {
        // Returns the fixed INDEX constant of -1.
        return INDEX;
    }

    public static final String TITLE = "Request Verification ID";
    @Override
    public String getTitle() {
        // Returns the fixed screen title.
        return TITLE;
    }
}
