/*
 * Lets a student change the email on the locally stored student record (row 1) and receive a new
 * verification code. The view pre-fills the field with the decrypted stored email; submit
 * validates the new address with a regex, checks the network, then sends the new and old email,
 * nationality, passport and passcode to an edit service through a JSONTransmitter. On a valid
 * reply the record is updated with the encrypted new email and the returned code, and an email
 * verification dialog is shown; confirming it marks the email verified, adds a welcome
 * notification, flags the Parse installation and moves to VerificationAltFragment. mRunning and
 * pDialog are shared by the task callbacks from start to completion or cancel. The close button
 * returns to the profile or home screen according to flags held in Tools.
 */
package com.edu.emgs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.edu.emgs.component.TaskListener;
import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.NotificationModel;
import com.edu.emgs.model.Student;
import com.edu.emgs.network.JSONTransmitter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import java.util.AbstractMap;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ResendPasscodeFragment extends MyFragment implements View.OnClickListener, TaskListener{

    /**
     * True between onTaskStarted and completion or cancel, and checked by onDestroy to decide
     * whether to cancel.
     */
    private boolean mRunning;
    private EditText email;
    JSONTransmitter transmitter;
    private ProgressDialog pDialog;
    DatabaseHandler db;
    /**
     * Loaded in onCreateView and read again by onClick for the old email, nationality, passport
     * and passcode.
     */
    Student this_student;
    ConnectivityManager conMgr;

    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_passcode_resend, container, false);
        email = rootView.findViewById(R.id.email_field);
        Button submit_btn = rootView.findViewById(R.id.submit_button);
        submit_btn.setOnClickListener(this);
        Button close_btn = rootView.findViewById(R.id.close_resend_button);
        close_btn.setOnClickListener(this);
        db = new DatabaseHandler(getActivity());
        // Only student row 1 is read; when it is null the email field stays blank.
        this_student = db.getStudent(1);

        if(this_student != null)
        {
            try
            {
                // The stored email is kept encrypted and is decrypted for display; a failure is
                // only logged and leaves the field empty.
                String email_address = Tools.decrypt(this_student.getEmail_id());
                email.setText(email_address);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }

        //Google Analytics
        EMGSapplication application = (EMGSapplication) getActivity().getApplication();
        Tracker mTracker = application.getTracker(EMGSapplication.TrackerName.APP_TRACKER);
        mTracker.setScreenName("Resend Passcode Feedback");
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.submit_button:
                // The text is checked untrimmed, and the regex is anchored at both ends, so a
                // leading or trailing space makes it invalid.
                String _email = email.getText().toString();
                // Format is checked before connectivity, so an invalid address never reaches the
                // network check.
                if (isValidEmail(_email)) {
                    conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (conMgr.getActiveNetworkInfo() != null) {
                        try {
                            JSONObject parameters = new JSONObject();
                            // The new email goes in plain; old email, nationality and passport are
                            // decrypted from their stored form, the passcode is sent as stored and
                            // "response" is a fixed "empty".
                            parameters.put("newemail", _email);
                            parameters.put("oldemail", Tools.decrypt(this_student.getEmail_id()));
                            parameters.put("nationality", Tools.decrypt(this_student.getNationality_code()));
                            parameters.put("passport", Tools.decrypt(this_student.getTravelDoc()));
                            parameters.put("passcode", this_student.getEmail_id_verification_code());
                            parameters.put("response", "empty");

                            // The edit service URL comes from a string resource, and this fragment
                            // receives the task callbacks.
                            transmitter = new JSONTransmitter(getResources().getString(R.string.StudentInfoEditURL), this);
                            transmitter.execute(parameters);
                        }
                        catch (Exception ex)
                        {
                            // No stored student to send the change for
                            ex.printStackTrace();
                            // Any exception from decrypting or building the parameters ends here
                            // and shows the access-denied alert instead of sending.
                            AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), null);
                            ((MainActivity)getActivity()).displayAlert(getResources().getString(R.string.title_error_access_denied), getResources().getString(R.string.message_error_access_denied), R.drawable.fail, null, pair, true);
                        }
                    }
                    else
                    {
                        AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), null);
                        ((MainActivity)getActivity()).displayAlert(getResources().getString(R.string.title_alert_no_internet), getResources().getString(R.string.message_alert_no_internet), R.drawable.alert, null, pair, true);
                    }
                } else {
                    AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), null);
                    ((MainActivity) getActivity()).displayAlert(getResources().getString(R.string.title_error_invalid_email), getResources().getString(R.string.message_error_invalid_email), R.drawable.alert, null, pair, true);
                }
                break;
            case R.id.close_resend_button:
                // The flag is cleared before navigating so it does not affect later visits; when
                // neither flag is set the button does nothing.
                if(Tools.isFromProfile())
                {
                    Tools.setFromProfile(false);
                    ((MainActivity)getActivity()).goTo(new ProfileFragment());
                }
                else if(Tools.isFromRegistration())
                {
                    Tools.setFromRegistration(false);
                    ((MainActivity)getActivity()).goTo(new HomeFragment());
                }
                break;
            default:
                break;
        }

    }

    /**
     * method is used for checking valid email id format.
     *
     * @param email
     * @return boolean true for valid false for invalid
     */
    private boolean isValidEmail(String email) {
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a request in flight is cancelled and dropped.
        if (mRunning) {
            transmitter.cancel(false);
            transmitter = null;
            mRunning = false;
        }
    }

    @Override
    public void onTaskStarted() {
        mRunning = true;
        // The progress dialog cannot be dismissed by the user; a task callback closes it.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    public void onTaskCancelled() {
        mRunning = false;
        // Relies on onTaskStarted having created pDialog before any cancel.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public void onTaskCompleted(JSONObject result) {
        // Dismiss the progress dialog
        if (pDialog.isShowing())
            pDialog.dismiss();

        // Check for success tag
        try {
            // A missing key or a null result is only logged; the progress dialog has already been
            // dismissed above.
            Boolean isValid = result.getBoolean("isValid");

            if (isValid) {
                // On success the service returns the new verification code.
                String _emailcode = result.getString("email_id_verification_code");
                // Writes a Student for row 1 carrying only the encrypted, trimmed new email, the
                // returned code and a 0, with every other field null.
                db.updateStudentInfo(new Student(1, null, null, null, null, null, null, null, Tools.encrypt(email.getText().toString().trim()), null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, _emailcode, 0, null, null));
                // The user confirms the new address through the dialog before it is marked
                // verified.
                showEmailVerificationDialog(_emailcode);
            } else {
                // On failure the alert shows the title and details text sent by the service.
                AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ((MainActivity) getActivity()).displayAlert(result.getString("message_title"), result.getString("message_details"), R.drawable.fail, null, pair, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reset the running variable
        mRunning = false;
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Builds the listener run by the verification dialog and shows the dialog with the code to
     * confirm.
     */
    public void showEmailVerificationDialog(String emailCode)
    {
        // Create an instance of the dialog fragment and show it
        DialogInterface.OnClickListener emailDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try
                {
                    // Marks the stored email as verified and records a welcome notification with
                    // the current time.
                    db.updateEmailIsVerified();
                    Date timestamp = new Date();
                    db.addNotification(new NotificationModel(1, -1, "EMGS", "Your registration was successful!", "You can now use the \"My Notifications\" screen to view all your notifications!", null, null, null, 0, "unread", timestamp));

                    // An installation with a blank id only navigates home; otherwise it is flagged
                    // isEmailVerified and saved in the background, with the save result ignored.
                    // Both branches then carry on to the VerificationAltFragment navigation below.
                    if(ParseInstallation.getCurrentInstallation().getInstallationId().trim().length() == 0)
                        ((MainActivity)getActivity()).goTo(new HomeFragment());
                    else
                    {
                        ParseInstallation.getCurrentInstallation().put("isEmailVerified", true);
                        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                            public void done(ParseException e) {

                            }
                        });
                    }

                    System.out.println("Complete EmailReg");

                    // This navigation runs after either branch above, so it follows the home
                    // navigation when that one ran.
                    VerificationAltFragment v = new VerificationAltFragment();
                    ((MainActivity)requireActivity()).goTo(v);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        };
        // The dialog receives its title resource, the listener above and the code to confirm.
        DialogFragment emailVerificationDialog =  new EmailVerificationDialogFragment(R.string.emailVerificationDialogTitle, emailDialogClickListener, emailCode);
        // Retain the instance across orientation changes.
        emailVerificationDialog.setRetainInstance(true);
        // Shown through the activity's support fragment manager under the tag "dialog".
        emailVerificationDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    public static final String TITLE = "Resend Passcode";
    @Override
    public String getTitle() {
        // Returns the fixed screen title.
        return TITLE;
    }
}
