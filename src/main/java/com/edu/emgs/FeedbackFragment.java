/*
 * Collects a contact message (subject, description, name and email) and posts it as JSON to the
 * feedback service through JSONTransmitter. onCreateView fills the name from the stored student
 * record. When GET_ACCOUNTS is granted it also fills the email from the primary device account;
 * otherwise it explains the need and requests the permission, and onRequestPermissionsResult does
 * the same fill on a grant. The send button checks the fields, the email format and connectivity
 * before starting the transmitter. Its TaskListener callbacks show a progress dialog, keep
 * mRunning, and on completion show the server's reply; onDestroy uses mRunning to cancel an
 * unfinished send.
 */
package com.edu.emgs;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.edu.emgs.component.TaskListener;
import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;
import com.edu.emgs.network.JSONTransmitter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.AbstractMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class FeedbackFragment extends MyFragment implements View.OnClickListener, TaskListener {

    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CONTACTS = 0;
    private EditText subject;
    private EditText description;
    private EditText email;
    private EditText name;
    JSONTransmitter transmitter;
    private ProgressDialog pDialog;
    /**
     * True from onTaskStarted until completion, cancellation or onDestroy; isRunning returns it.
     */
    private boolean mRunning;
    public static final String TITLE = "Contact Us";
    ConnectivityManager conMgr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);

        Button send = view.findViewById(R.id.contact_us_send_button);
        send.setOnClickListener(this);

        SpannableString faq = new SpannableString(getResources().getString(R.string.feedback_faq_instruction));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // what should happen when the link is clicked
                ((MainActivity) getActivity()).goTo(new FAQFragment());
            }
        };

        // The clickable span covers characters 38 to 41 of the resource text. The offsets are
        // fixed, so a change to that text can move the link onto other words, or make setSpan
        // throw if the text gets shorter than 42 characters.
        faq.setSpan(clickableSpan, 38, 42, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView faq_link = view.findViewById(R.id.feedback_faq_link);
        faq_link.setText(faq);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        faq_link.setMovementMethod(LinkMovementMethod.getInstance());

        description = view.findViewById(R.id.contactus_desc_field);
        subject = view.findViewById(R.id.contactus_subject_field);
        email = view.findViewById(R.id.contactus_email_field);

        name = view.findViewById(R.id.contactus_name_field);

        DatabaseHandler db = new DatabaseHandler(getActivity());
        // Student record 1 holds the encrypted full name; if decryption fails, the stack trace is
        // printed and the name field stays empty for the user to fill.
        Student student = db.getStudent(1);
        if (student != null) {
            try {
                name.setText(Tools.decrypt(student.getFullName()));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Without GET_ACCOUNTS the email is not filled yet; the dialog's OK button starts the
        // system request, and the answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e("PERMISSION", "GET_ACCOUNTS NOT GRANTED");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.message_request_for_contact)))
                    .setTitle(Html.fromHtml(getResources().getString(R.string.title_permission_ask_contact)));
            builder.setPositiveButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // User clicked OK button
                    requestPermissions(new String[]{android.Manifest.permission.GET_ACCOUNTS}, PERMISSIONS_REQUEST_CONTACTS);
                }
            });

            builder.create().show();
        } else {
            AccountManager am = AccountManager.get(getActivity());
            Account account = Tools.getPrimaryAccount(am);
            // The account name is used only when Patterns.EMAIL_ADDRESS accepts it, so a non-email
            // account name leaves the field empty.
            if (account != null && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                email.setText(account.name);
            }
        }

        description.setMovementMethod(new ScrollingMovementMethod());

        Tracker t = ((EMGSapplication) getActivity().getApplication()).getTracker(
                EMGSapplication.TrackerName.APP_TRACKER);
        t.setScreenName("Contact Us Feedback");
        t.send(new HitBuilders.AppViewBuilder().build());

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Log.e("onRequestPermissionsR", "R FeedbackFragment " + requestCode);
        // A grant for any other request code, or an empty result array, also ends in the denial
        // toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == PERMISSIONS_REQUEST_CONTACTS) {
            AccountManager am = AccountManager.get(getActivity());
            Account account = Tools.getPrimaryAccount(am);
            if (account != null && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                email.setText(account.name);
            }
        } else {
            // Permission request was denied.
            Toast.makeText(getActivity(), "Contact permission request denied ",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.contact_us_send_button) {
            // Empty fields are checked first, then the email format, then the network; each
            // failure shows its own alert and stops before anything is sent.
            boolean isFilled = (subject.getText().length() != 0
                    && description.getText().length() != 0
                    && name.getText().length() != 0
                    && email.getText().length() != 0);
            if (isFilled) {
                String address = email.getText().toString();
                String tname = name.getText().toString();
                if (isValidEmail(address)) {
                    conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (conMgr.getActiveNetworkInfo() != null) {
                        try {
                            JSONObject contactObject = new JSONObject();
                            contactObject.put("subject", subject.getText());
                            contactObject.put("message", description.getText());
                            contactObject.put("email", address);
                            contactObject.put("name", tname);
                            contactObject.put("response", "empty");
                            // A new transmitter is made for each send, with this fragment as its
                            // TaskListener, so its callbacks update the dialog and mRunning here.
                            transmitter = new JSONTransmitter(getResources().getString(R.string.FeedbackServiceURL), this);
                            transmitter.execute(contactObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The entry pairs the OK label with no click listener.
                        AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> entry = new AbstractMap.SimpleEntry(getResources().getString(R.string.message_ok), null);
                        ((MainActivity) getActivity()).displayAlert(getResources().getString(R.string.title_alert_no_internet), getResources().getString(R.string.message_alert_no_internet), R.drawable.alert, null, entry, true);
                    }
                } else {
                    AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> entry = new AbstractMap.SimpleEntry(getResources().getString(R.string.message_ok), null);
                    ((MainActivity) getActivity()).displayAlert(getResources().getString(R.string.title_error_invalid_email), getResources().getString(R.string.message_error_invalid_email), R.drawable.alert, null, entry, true);
                }
            } else {
                AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> entry = new AbstractMap.SimpleEntry(getResources().getString(R.string.message_ok), null);
                ((MainActivity) getActivity()).displayAlert(getResources().getString(R.string.title_alert_missing_info), getResources().getString(R.string.message_alert_feedback), R.drawable.alert, null, entry, true);
            }
        }
    }

    private boolean isValidEmail(String email) {
        // The pattern allows a local part of letters, digits, underscore, hyphen and plus with
        // optional dot-separated parts, then "@", a domain label and a final dot part of two or
        // more letters. A domain with no dot, or one ending in a single letter or in digits, is
        // rejected. The pattern is compiled again on every call.
        Pattern pattern = Pattern
                .compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        return pattern.matcher(email).matches();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The transmitter is cancelled, and its dialog closed, only while a send is in progress,
        // as tracked by mRunning.
        if (mRunning) {
            // pDialog is set in onTaskStarted, which is also where mRunning becomes true, so it is
            // non-null here.
            pDialog.dismiss();
            transmitter.cancel(false);
            // The reference is dropped after cancelling, and the next send creates a new
            // transmitter.
            transmitter = null;
            mRunning = false;
        }
    }

    @Override
    public void onTaskStarted() {
        mRunning = true;
        // The dialog cannot be cancelled by the user; onTaskCompleted or onDestroy closes it.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    public void onTaskCancelled() {
        // Clears the running state that onDestroy and isRunning read.
        mRunning = false;
    }

    @Override
    public void onTaskCompleted(JSONObject json) {
        // The dialog is dismissed only if it is still showing.
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
        try {
            // The alert shows the reply's "response" string, and OK goes to the home screen. With
            // no reply, or no such key, an error alert says the message may not have been sent.
            AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> entry = new AbstractMap.SimpleEntry(getResources().getString(R.string.message_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ((MainActivity) getActivity()).goTo(new HomeFragment());
                }
            });
            ((MainActivity) getActivity()).displayAlert(getResources().getString(R.string.title_success_feedback_submitted), json.getString("response"), R.drawable.success, null, entry, false);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> entry = new AbstractMap.SimpleEntry(getResources().getString(R.string.message_ok), null);
            ((MainActivity) getActivity()).displayAlert("ERROR", "Your message could not be sent at this moment! Please try again later.", R.drawable.alert, null, entry, true);
        }

        // The flag is cleared after either alert, so onDestroy no longer tries to dismiss the
        // dialog or cancel the transmitter.
        mRunning = false;
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }
}
