/*
 * Runs a student identity check in two steps, a records lookup and then a face match, and
 * afterwards sets the student's PIN. On create, the form is filled from the decrypted local
 * profile row with id 1. The face button checks the form, shows a full-screen guide, then
 * getStudentInfo fetches the record and its Base64 photo into the static bm_target and launches
 * FaceActivity. onActivityResult decodes the selfie into bm_source and calls getFaceVerify, which
 * posts both images. On a match it opens RegistrationActivity, and the return from there leads to
 * popupPIN and then onPinNextPressed. The separate verification_alt_button path encrypts a
 * "||"-joined string of device data for a transmitter, and saveStudentData turns a server response
 * into the same row 1.
 */
package com.edu.emgs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.edu.emgs.component.CountryAutoCompleteTextView;
import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;
import com.edu.emgs.network.JSONTransmitter;
import com.edu.emgs.network.VerificationJSONTransmitter;
import com.edu.emgs.selfie.Application;
import com.edu.emgs.selfie.FaceActivity;
import com.parse.Parse;
import com.parse.ParseInstallation;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks only for verification_alt_button, through onClick. Receives the PIN entered in
 * SetPinDialogFragment through onPinNextPressed.
 */
public class VerificationAltFragment extends MyFragment implements View.OnClickListener, SetPinDialogFragment.PinCallback {

    public static final String TITLE = "Verification";
    public static final int INDEX = 10;
    private static final String PREF_NAME = "MyPref";
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
    WebView wv_guide, wv_guide2;
    /**
     * Static, so the flag is shared by every instance and outlives recreation. onCreateView sets
     * it when READ_PHONE_STATE is already granted, and onRequestPermissionsResult sets or clears
     * it. onClick will not build the device payload while it is false.
     */
    private static boolean CAN_GET_DEVICE_ID = false;
    /**
     * Equals REQUEST_SELFIE (1), but permission results and activity results arrive through
     * different callbacks, so the two codes do not meet.
     */
    private static final int PERMISSIONS_REQUEST_PHONE = 1;
    /**
     * Shared by every instance; both parsing and formatting in saveStudentData use day/month/year,
     * so "07/02/2020" reads as 7 February and not July 2.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    private static final String VALIDATION_STATUS = "isValid";
    private static final String TAG_ERROR = "error";
    private static final String TAG_ERROR_TITLE = "message_title";
    private static final String TAG_ERROR_MESSAGE = "message_details";
    private static final String TAG_FOUND = "found";
    Button verifyButton;
    Button btn_continue,btn_continue2;
    RelativeLayout guidelines_form;
    LinearLayout signup_form;
    EditText fullname,email_address;
    CountryAutoCompleteTextView nationality;
    EditText passport_number;
    /**
     * Reassigned in saveStudentData each time it writes the verified/expired/insurance flags to
     * MyPref.
     */
    SharedPreferences.Editor editor;
    private ConnectivityManager conMgr;
    /**
     * Read by isRunning, onAttach and onDestroy; the popupPIN save callback resets it to false.
     */
    private boolean mRunning;
    /**
     * Loading dialog owned by displayLoadingDialog and closeLoadingDialog, separate from the
     * progress dialog used by the network calls.
     */
    private ProgressDialog pDialog;
    JSONTransmitter transmitter;
    VerificationJSONTransmitter verification_transmitter;
    public static final int REQUEST_CODE_EMAIL = 2;
    EditText email_address2;
    private static final String DATA_TAG = "compound_data";
    DatabaseHandler db;
    /**
     * Profile row with id 1, loaded in onViewCreated; null when the database has no such row.
     */
    Student this_student;
    EditText verf_id;
    SharedPreferences pref;
    Button requestIDButton;
    /**
     * Request code for FaceActivity; onActivityResult matches it to run the selfie branch.
     */
    public static final int REQUEST_SELFIE = 1;
    String FaceVerifyURL = "https://biometric.example/faceverify";
    TextView tvLivenessResult;
    JSONObject response_object;
    private static final String TAG_STUDENT = "student";
    private static final String TAG_PIN = "pin";
    private static final String TAG_GENDER = "gender";
    private static final String TAG_TOKEN = "token";
    private static final String TAG_PHOTO = "photo";
    private static final String TAG_COURSE_NAME = "course_name";
    private static final String TAG_STUDENT_PASS_NUMBER = "student_pass_number";
    private static final String TAG_MD_STATUS = "mc_status";
    private static final String TAG_WHAT_TO_DO = "mc_what_todo";
    private static final String TAG_MD_DATE = "mc_at";
    private static final String TAG_IKAD_EXPIRY = "expired_on";
    private static final String TAG_INS_TYPE = "insurance";
    private static final String TAG_INS_START = "insurance_started_on";
    private static final String TAG_INS_VOID = "insurance_voided_on";
    private static final String TAG_INS_AMOUNT = "insurance_amount";
    private static final String TAG_STUDENT_ID = "student_id";
    private static final String TAG_NATIONALITY = "nationality";
    private static final String TAG_UNI_ID = "ihe_id";
    private static final String TAG_UNI_NAME = "ihe_name";
    private static final String TAG_UNI_ADDR = "ihe_addr";
    private static final String TAG_UNI_CITY = "ihe_city";
    private static final String TAG_UNI_POST_CODE = "ihe_postcode";
    private static final String TAG_UNI_STATE = "ihe_state";
    private static final String TAG_DOB = "dob";
    private static final String TAG_TRAVEL_DOC = "travel_doc_no";
    private static final String TAG_FULL_NAME = "fullname";
    private static final String TAG_NATIONALITY_LABEL = "nationality_label";
    private static final String TAG_APP_ID = "app_id";
    /**
     * Shared by getStudentInfo and getFaceVerify: each call replaces it with a new dialog, and
     * that call's response or error callback dismisses it.
     */
    private ProgressDialog progress;
    /**
     * Reference photo decoded from the student record in getStudentInfo; getFaceVerify
     * JPEG-encodes it as photo2verify, so it must be set first.
     */
    private static Bitmap bm_target;
    /**
     * Selfie decoded in onActivityResult; static like bm_target, so both bitmaps survive the
     * fragment being rebuilt.
     */
    private static Bitmap bm_source;
    /**
     * Ends in "nationality=" so getStudentInfo can append the selected country code directly,
     * followed by the passport parameter.
     */
    String StudentInfoURL = "https://mobileapp.example/apis/infoStudent.php?nationality=";
    private static final String TAG_CALLER = "caller";

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public VerificationAltFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so fields such as progress, photoBytes
        // and mRunning persist while the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_verification_alt,
                container, false);
        fullname = view.findViewById(R.id.registration_name_field);
        passport_number = view.findViewById(R.id.passport_no_alt_field);
        verf_id = view.findViewById(R.id.verf_id);
        nationality = view.findViewById(R.id.nationality_auto);
        email_address = view.findViewById(R.id.reg_email_field);
        email_address2 = view.findViewById(R.id.reg_email_field2);
        wv_guide = view.findViewById(R.id.wbv_guidelines);
        wv_guide2 = view.findViewById(R.id.wbvguide_guidelines);
        verifyButton = view.findViewById(R.id.verification_alt_button);
        btn_continue = view.findViewById(R.id.btn_continue);
        guidelines_form = view.findViewById(R.id.guidelines_form);
        signup_form = view.findViewById(R.id.signup_form);
        WebView stepsWebView = view.findViewById(R.id.wbv_steps);
        stepsWebView.loadUrl("file:///android_asset/steps_no_nfc.html");
        // Only this button uses the fragment as its listener; the face button gets its own lambda
        // in onViewCreated.
        verifyButton.setOnClickListener(this);
        final int permissionCheck =
                ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_PHONE_STATE);
        // Without READ_PHONE_STATE, an explanation dialog comes first, and its OK button starts
        // the system request. Until the answer arrives in onRequestPermissionsResult,
        // CAN_GET_DEVICE_ID stays false.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Log.e("PERMISSION", "GET_ACCOUNTS NOT GRANTED");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.message_request_for_phone))).setTitle(Html.fromHtml(getResources().getString(R.string.title_permission_ask_phone)));
            builder.setPositiveButton(R.string.message_ok, (dialog, id) -> {
                dialog.dismiss();
                // Uses the fragment's requestPermissions, so the answer comes back to this
                // fragment's onRequestPermissionsResult with PERMISSIONS_REQUEST_PHONE.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSIONS_REQUEST_PHONE);
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else { // Permission has already been granted
            CAN_GET_DEVICE_ID = true;
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        db = new DatabaseHandler(getActivity());
        // Row id 1 is the only profile slot; saveStudentData inserts or updates that same id.
        this_student = db.getStudent(1);
        // Any exception here ends the prefill silently, whether from a null this_student or a
        // failed decrypt. The fields after the failing one stay empty and popupPIN is not reached.
        try {
            // BooleanUtils.toBoolean gives false for null or unrecognised text, so a missing flag
            // never opens the PIN dialog.
            Boolean is_email_verified = BooleanUtils.toBoolean(this_student.getEmail_id_is_verified());
            System.out.println(is_email_verified);
            // Locale.US makes the upper-casing independent of the device language, so letters such
            // as "i" always map to "I".
            fullname.setText(Tools.decrypt(this_student.getFullName()).toUpperCase(Locale.US));
            nationality.setText(Tools.decrypt(this_student.getNationality()).toUpperCase(Locale.US));
            passport_number.setText(Tools.decrypt(this_student.getTravelDoc()).toUpperCase(Locale.US));
            email_address.setText(Tools.decrypt(this_student.getEmail_id()));
            email_address2.setText(Tools.decrypt(this_student.getEmail_id()));
            // A student whose e-mail is already verified skips the selfie flow and goes straight
            // to setting a PIN.
            if (is_email_verified) {
                popupPIN();
            }
        } catch (Exception e) {
        }

        // Looked up through the activity rather than this fragment's view, then cleared so no
        // earlier result shows.
        tvLivenessResult = getActivity().findViewById(R.id.tvLivenessResult);
        tvLivenessResult.setText("");
        Button verification_face = view.findViewById(R.id.verification_face);
        // Checks connectivity, then the fields in order: name, passport, nationality, e-mail,
        // confirmation, match. Only the first failure is reported, so one tap marks at most one
        // field.
        verification_face.setOnClickListener(v -> {

            conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network; that case goes
            // to the no-internet alert below.
            if (netInfo != null)
            {
                String pass_user_name = fullname.getText().toString();
                String pass_email_id = email_address.getText().toString();
                String pass_confirm_email_id = email_address2.getText().toString();
                String pass_nationality = nationality.getText().toString();
                String passport_text = passport_number.getText().toString();

                if (TextUtils.isEmpty(pass_user_name)) {
                    fullname.setError("Please enter Fullname");
                } else if (TextUtils.isEmpty(passport_text)) {
                    passport_number.setError("Please enter Passport No");
                } else if (TextUtils.isEmpty(pass_nationality)) {
                    nationality.setError("Please enter Nationality");
                } else if (TextUtils.isEmpty(pass_email_id)) {
                    email_address.setError("Please enter Email Address");
                } else if (TextUtils.isEmpty(pass_confirm_email_id)) {
                    email_address2.setError("Please enter Email Address");
                } else if (!email_address2.getText().toString().equals(email_address.getText().toString())) {
                    Toast.makeText(getActivity(), "Email does not match", Toast.LENGTH_SHORT).show();
                } else {
                    System.out.println("Email matched");

                    // Full-screen material theme so the guide page fills the display before the
                    // record lookup.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_NoActionBar_Fullscreen);
                    LayoutInflater inflater = getLayoutInflater();
                    @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.fragment_popup_selfie, null);
                    dialogBuilder.setView(dialogView);

                    WebView wv_guide = dialogView.findViewById(R.id.wbvguide_guidelines);
                    // Returning false lets the WebView load tapped links itself instead of handing
                    // them to another app.
                    wv_guide.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            System.out.println("hello");
                            return false;
                        }
                    });
                    wv_guide.loadUrl("https://connect.example/ikad-verification-on-mobile-app-ios");
                    Button btn_continue = dialogView.findViewById(R.id.btnguide_continue);
                    // Dismisses the guide and starts the record lookup. alertDialog is assigned a
                    // few lines below, before the dialog is shown, so it is set by the time this
                    // can be tapped.
                    btn_continue.setOnClickListener(continueButton -> {
                        alertDialog.dismiss();
                        getStudentInfo();
                    });

                    // Stored in the field because the continue-button lambda needs a reference to
                    // the dialog it must dismiss.
                    alertDialog = dialogBuilder.create();
                    alertDialog.show();
                    // Applied after show(), once the window exists. The current attributes are
                    // copied and only width and height are forced to MATCH_PARENT.
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                    alertDialog.getWindow().setAttributes(layoutParams);
                }

            } else {
                // The OK button only dismisses; nothing is retried automatically.
                AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), (dialog, i) -> dialog.dismiss());
                ((MainActivity) getActivity()).displayAlert(getResources().getString(R.string.title_alert_no_internet), getResources().getString(R.string.message_alert_no_internet), R.drawable.alert, null, pair, true);
            }
        });


    }

    /**
     * Holds the selfie guide dialog from creation until its continue button dismisses it.
     */
    AlertDialog alertDialog;

    /**
     * Returns false at the first permission not granted: with CAMERA granted and location denied,
     * it stops on location. A null context or null array skips the loop and yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Unmutes the system stream muted in getStudentInfo before FaceActivity started. This runs
        // for every result code, so sound returns on cancel too, and a failure here is ignored.
        if (requestCode == REQUEST_SELFIE) {
            try {
                AudioManager audio = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
                // unmute the system sound stream again
                audio.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            } catch (Exception ignored) {
            }
            // On success the selfie arrives as raw bytes under the "photoBytes" extra; it is kept
            // in the field for the life of the retained fragment.
            if (resultCode == Activity.RESULT_OK) {
                photoBytes = data.getByteArrayExtra("photoBytes");
                // Only when Application.WHICH equals 3 is the selfie decoded and verified; any
                // other value clears both bitmaps, so no comparison can run.
                if (Application.WHICH == 3) {
                    bm_source = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                    // Because preScale prepends, the image is mirrored first and then rotated 90°.
                    // A 640x480 frame becomes a mirrored 480x640 portrait.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    matrix.preScale(-1, 1);
                    // Only a landscape bitmap (wider than tall) is transformed; a portrait selfie
                    // is used as decoded.
                    if (bm_source.getWidth() > bm_source.getHeight())
                        bm_source = Bitmap.createBitmap(bm_source, 0, 0, bm_source.getWidth(), bm_source.getHeight(), matrix, false);
                    ImageView imgView = requireActivity().findViewById(R.id.imageViewLiveness);
                    imgView.setImageBitmap(bm_source);
                    imgView.setVisibility(View.VISIBLE);
                    // Needs bm_target from getStudentInfo and the bm_source just set; both are
                    // encoded in the request body.
                    getFaceVerify();
                } else {
                    bm_target = bm_source = null;
                }

            }


        }

        // Return from RegistrationActivity, started after a successful face match; the PIN dialog
        // opens whatever result code came back.
        if (requestCode == REQUEST_CODE_EMAIL) {

            System.out.println("back to digital ID");
            try {
                popupPIN();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Base64.DEFAULT tolerates line breaks in the input. BitmapFactory returns null when the bytes
     * are not a decodable image.
     */
    private Bitmap convertBase64ToBitmap(String base64Str) {
        byte[] decodedBytes = Base64.decode(base64Str.getBytes(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Quality 100 JPEG, and NO_WRAP keeps the Base64 text on one line so it can sit inside a JSON
     * string value.
     */
    public static String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteFormat = stream.toByteArray();
        return Base64.encodeToString(byteFormat, Base64.NO_WRAP);
    }

    /**
     * With a blank Parse installation id, the PIN dialog shows at once. Otherwise the installation
     * is tagged with the passport and registration flags and saved in the background, and the
     * dialog shows from the save callback.
     */
    public void popupPIN() {
        final DialogFragment pinFragment = new SetPinDialogFragment(R.string.createPinDialogTitle, this);
        if (ParseInstallation.getCurrentInstallation().getInstallationId().trim().length() == 0) {
            pinFragment.setRetainInstance(true);
            pinFragment.show(getChildFragmentManager(), "dialog");
        } else {
            ParseInstallation.getCurrentInstallation().put("passport_no", passport_number.getText().toString().trim());
            ParseInstallation.getCurrentInstallation().put("emgs_registration", "yes");
            ParseInstallation.getCurrentInstallation().put("emgs_registration_connect", "yes");
            // The callback ignores the exception argument, so the dialog, the setFromDigitalID
            // flag and the loading-dialog cleanup happen whether or not the save succeeded.
            ParseInstallation.getCurrentInstallation().saveInBackground(e -> {
                Tools.setFromDigitalID(true);
                pinFragment.setRetainInstance(true);
                pinFragment.show(getChildFragmentManager(), "dialog");
                closeLoadingDialog();
                mRunning = false;
            });
        }

    }

    /**
     * Looks up the student by selected country code and passport. On a usable record it saves
     * profile fields, decodes the reference photo and launches FaceActivity; otherwise it shows an
     * alert and a red status line.
     */
    public void getStudentInfo() {
        tvLivenessResult.setText("");
        System.out.println("GetStudentInfo");

        // Indeterminate dialog, dismissed first in the response handler, in the JSON catch and in
        // the error listener.
        progress = ProgressDialog.show(getContext(), "Waiting", "Checking Student Information",
                true);
        // Uri.encode escapes the passport text, so "A 123" is sent as "A%20123"; the country code
        // is appended as returned by the view.
        StringRequest request = new StringRequest(Request.Method.GET, StudentInfoURL + nationality.getCountryCodeOfSelected() + "&passport=" + Uri.encode(passport_number.getText().toString()) + "&p=YOUR_ACCESS_KEY",

                response -> {
                    try {
                        progress.dismiss();
                        System.out.println("DB Response" + response);
                        JSONObject obj = new JSONObject(response);

                        // Checks the raw text for an "error" key before any field access;
                        // getString then shows that key's value in the toast.
                        if (response.contains("\"error\"")) {
                            String error = obj.getString(TAG_ERROR);
                            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();

                            tvLivenessResult.setText("No Student Record Found");
                            tvLivenessResult.setVisibility(View.VISIBLE);
                            tvLivenessResult.setTextColor(Color.RED);

                            AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair1 = new AbstractMap.SimpleEntry<>(getResources().getString(R.string.message_ok), null);
                            ((MainActivity) getActivity()).displayAlert("Oops!", "Your student record cannot be found.", R.drawable.alert, null, pair1, true);

                        } else if ((obj.has(TAG_FULL_NAME) && obj.has(TAG_TRAVEL_DOC) && obj.has("entity_id") && obj.has(TAG_COURSE_NAME) && obj.has(TAG_UNI_NAME) && obj.has(TAG_GENDER))
                                || obj.has("jim_application_id") || (obj.has("mc_application_id") && obj.has(TAG_PHOTO))) {

                            String name = obj.getString(TAG_FULL_NAME);
                            String travel_doc = obj.getString(TAG_TRAVEL_DOC);
                            String entity_id = obj.getString("entity_id");
                            String course_name = obj.getString(TAG_COURSE_NAME);
                            String mc_application_id = "";
                            String ihe_name = obj.getString(TAG_UNI_NAME);
                            String gender = obj.getString(TAG_GENDER);
                            String pass_student_ref_no = "";
                            try {
                                // optString gives "" when the key is absent. getString on
                                // mc_application_id throws if that key is absent, and the catch
                                // leaves it "" while pass_student_ref_no keeps its value.
                                pass_student_ref_no = obj.optString("jim_application_id");
                                mc_application_id = obj.getString("mc_application_id");
                            } catch (Exception e) {
                                System.out.println();
                            }
                            String photo = obj.getString("photo");

                            // An empty photo string ends the flow with a toast: nothing is saved
                            // and the camera is not opened.
                            if (photo.length() == 0) {
                                Toast.makeText(getActivity(), "Photo does not exist", Toast.LENGTH_SHORT).show();
                            } else {
                                // Profile fields are written to MyPref with apply(), so the write
                                // finishes in the background.
                                SharedPreferences.Editor editor = requireActivity().getSharedPreferences(PREF_NAME, PRIVATE_MODE).edit();
                                editor.putString("fullname", name);
                                editor.putString("travel_doc_no", travel_doc);
                                editor.putString("mc_application_id", mc_application_id);
                                editor.putString("course_name", course_name);
                                editor.putString("pass_student_ref_no", pass_student_ref_no);
                                editor.putString("gender", gender);
                                editor.putString("photo", photo);
                                editor.putString("entity_id", entity_id);
                                editor.putString("ihe_name", ihe_name);
                                editor.apply();
                                // This is where bm_target gets its only value in this flow;
                                // getFaceVerify encodes it later.
                                bm_target = convertBase64ToBitmap(photo);

                                try {

                                    // Missing permissions are requested through the activity with
                                    // code 1. The request does not block, so FaceActivity is
                                    // launched right after it.
                                    String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
                                    if (!hasPermissions(getContext(), PERMISSIONS)) {
                                        ActivityCompat.requestPermissions(requireActivity(), PERMISSIONS, 1);
                                    }

                                    // Replaces the process VM policy with one that has no checks
                                    // enabled.
                                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                                    // mute the system sound stream while the selfie is taken
                                    AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                                    // Muted only for the selfie; onActivityResult unmutes when the
                                    // REQUEST_SELFIE result arrives.
                                    audio.setStreamMute(AudioManager.STREAM_SYSTEM, true);

                                    // Started from the fragment, so the result returns to this
                                    // fragment's onActivityResult with REQUEST_SELFIE.
                                    startActivityForResult(new Intent(getContext(), FaceActivity.class), REQUEST_SELFIE);


                                } catch (Exception e) {
                                }
                            }
                        } else {
                            AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair1 = new AbstractMap.SimpleEntry<>(getResources().getString(R.string.message_ok), null);
                            ((MainActivity) getActivity()).displayAlert("Error", "Incomplete Student Information. Please contact administrator.", R.drawable.alert, null, pair1, true);
                        }
                    } catch (JSONException e) {
                        System.out.println("DB Exception: " + e);
                        progress.dismiss();
                        AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair1 = new AbstractMap.SimpleEntry<>(getResources().getString(R.string.message_ok), null);
                        ((MainActivity) getActivity()).displayAlert("Oops", "Your student record cannot be found.", R.drawable.alert, null, pair1, true);
                        tvLivenessResult.setText("Record Not Found!");
                        tvLivenessResult.setVisibility(View.VISIBLE);
                        tvLivenessResult.setTextColor(Color.RED);

                    }
                }, volleyError -> {
            // A network or timeout failure only closes the dialog; the user sees no alert.
            progress.dismiss();
            System.out.println(volleyError);
        }) {
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        };

        // 5000 ms first timeout. Volley's default single retry with backoff multiplier 1 lets the
        // retry wait 5000 + 5000×1 = 10000 ms.
        int MY_SOCKET_TIMEOUT_MS = 5000;
        request.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        ((EMGSapplication) requireActivity().getApplication()).getRequestQueue().add(request);

    }

    /**
     * Posts the selfie and reference photo. The reply decides success (open registration), a
     * face-match or liveness alert, or a skip when the service quota is exhausted.
     */
    public void getFaceVerify() {
        System.out.println();
        System.out.println("getFaceVerify");
        progress = ProgressDialog.show(getContext(), "Please Wait", "Verifying Student",
                true);
        JSONObject jsonBody = new JSONObject();
        try {
            // The id is an MD5 of code, underscore, passport; for code "XX" and passport "A123",
            // the hashed text is "XX_A123".
            jsonBody.put("student_id", Tools.md5(nationality.getCountryCodeOfSelected() + "_" + passport_number.getText().toString()));
            // Both bitmaps must be non-null here, since encoding calls compress on them.
            jsonBody.put("selfy", getEncoded64ImageStringFromBitmap(bm_source));
            jsonBody.put("photo2verify", getEncoded64ImageStringFromBitmap(bm_target));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, FaceVerifyURL, jsonBody, response -> {
            progress.dismiss();
            System.out.println("Liveness Response : " + response.toString());
            // Errors are spotted in the serialized reply text, not by reading a status field.
            if (response.toString().contains("\"status\":\"error\"")) {
                String error = response.optString("message");

                // A quota message only shows a toast; the status line and registration stay as
                // they were.
                if (error.contains("MAX_API_CALL_EXCEEDED")) {
                    Toast.makeText(getActivity(), "Skipping liveness: " + error, Toast.LENGTH_SHORT).show();
                } else {
                    progress.dismiss();
                    Toast.makeText(getActivity(), "Student Verification Failed", Toast.LENGTH_SHORT).show();
                    AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair1 = new AbstractMap.SimpleEntry<>(getResources().getString(R.string.message_ok), null);
                    ((MainActivity) getActivity()).displayAlert("Invalid Student", "Student Verification Failed", R.drawable.alert, null, pair1, true);
                    tvLivenessResult.setText("Student Verification Failed");
                    tvLivenessResult.setVisibility(View.VISIBLE);
                    tvLivenessResult.setTextColor(Color.RED);
                }

            } else {
                // optString returns "" for missing keys, so an absent flag counts as not "true" in
                // the checks below.
                String liveFaceDetected = response.optString("liveFaceDetected");
                String photoMatch = response.optString("photoMatch");
                String photoMatchScore = response.optString("photoMatchScore");
                String spoofConfidence = response.optString("spoofConfidence");
                // Liveness is checked first, and photo match only after it passes.
                if (liveFaceDetected.contains("true")) {
                    if (photoMatch.contains("true")) {

                        tvLivenessResult.setText("Student Is Verified");
                        tvLivenessResult.setVisibility(View.VISIBLE);
                        tvLivenessResult.setTextColor(getResources().getColor(R.color.tab_background_selected_color));
                        // Hiding the face button after success stops a second verification from
                        // this screen.
                        Button verification_face = getView().findViewById(R.id.verification_face);
                        verification_face.setVisibility(View.GONE);
                        Context context = Parse.getApplicationContext();
                        // Both check-in stores are reset to empty strings, so entries held on the
                        // device before this verification are not kept.
                        SharedPreferences prfs = context.getSharedPreferences("CheckInHistory", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prfs.edit();
                        editor.putString("CheckInHistory", "");
                        editor.apply();
                        SharedPreferences prfs2 = context.getSharedPreferences("CheckInSync", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor2 = prfs2.edit();
                        editor2.putString("CheckInSync", "");
                        editor2.apply();
                        // Passes the form values as typed; returning from this activity triggers
                        // the REQUEST_CODE_EMAIL branch and then popupPIN.
                        Intent intent = new Intent(getActivity(), RegistrationActivity.class);
                        intent.putExtra("name", fullname.getText().toString());
                        intent.putExtra("passportno", passport_number.getText().toString());
                        intent.putExtra("nationality", nationality.getText().toString());
                        intent.putExtra("email", email_address.getText().toString());

                        startActivityForResult(intent, REQUEST_CODE_EMAIL);
                    } else {
                        progress.dismiss();
                        // The photoMatch_error text is shown in the alert and status line as the
                        // server sent it.
                        if (response.toString().contains("photoMatch_error")) {
                            String error = response.optString("photoMatch_error");
                            AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair1 = new AbstractMap.SimpleEntry<>(getResources().getString(R.string.message_ok), null);
                            ((MainActivity) getActivity()).displayAlert("Oops!", error, R.drawable.alert, null, pair1, true);
                            tvLivenessResult.setText(error);
                            tvLivenessResult.setVisibility(View.VISIBLE);
                            tvLivenessResult.setTextColor(Color.RED);
                        } else if (response.toString().contains("liveness_error\":false")) {
                            String error = response.optString("liveness_error");
                            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                            AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<>(getResources().getString(R.string.message_ok), (dialog, which) -> dialog.dismiss());
                            ((MainActivity) getActivity()).displayAlert("Oops!", "The face does not match the student's photo", R.drawable.alert, null, pair, true);

                        }

                    }
                } else {
                    progress.dismiss();
                    // Not live: shows the server's liveness_error text if present; with no such
                    // key the user sees no message.
                    if (response.toString().contains("liveness_error")) {
                        String error = response.optString("liveness_error");
                        AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair1 = new AbstractMap.SimpleEntry<>(getResources().getString(R.string.message_ok), null);
                        ((MainActivity) getActivity()).displayAlert("Oops!", error, R.drawable.alert, null, pair1, true);
                        tvLivenessResult.setText(error);
                        tvLivenessResult.setTextColor(Color.RED);
                        tvLivenessResult.setVisibility(View.VISIBLE);
                    }
                }
            }


        }, error -> {
            // Transport failure or timeout: the dialog closes and a generic alert appears.
            progress.dismiss();
            System.out.println("Error getting response Liveness" + error);
            AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<>(getResources().getString(R.string.message_ok), null);
            ((MainActivity) getActivity()).displayAlert("Error", "Error getting response Liveness", R.drawable.alert, null, pair, true);
        });


        ((EMGSapplication) requireActivity().getApplication()).getRequestQueue().add(jsonObjectRequest);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("onRequestPermissionsR", "R VerificationAltFragment " + requestCode);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == PERMISSIONS_REQUEST_PHONE) {
            CAN_GET_DEVICE_ID = true;
        } else {
            CAN_GET_DEVICE_ID = false;
            Toast.makeText(getActivity(), "Phone permission request denied ", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup happens only while mRunning is set, cancelling the transmitter without
        // interrupting it and dropping the dialog reference.
        if (mRunning) {
            transmitter.cancel(false);
            transmitter = null;
            mRunning = false;
            pDialog = null;
        }
    }

    /**
     * On Android Q and later, returns Settings.Secure.ANDROID_ID. Earlier versions need
     * READ_PHONE_STATE (else null) and use the telephony device id, falling back to ANDROID_ID
     * when that is null.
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

    /**
     *  Invoked to deliver a click event to this instance
     */
    @Override
    public void onClick(View v) {
        NetworkInfo netInfo;
        conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        netInfo = conMgr.getActiveNetworkInfo();
        switch (v.getId()) {
            case R.id.verification_alt_button:
                // Without the phone permission, the alert's OK opens this app's system settings
                // page instead of sending anything.
                if (CAN_GET_DEVICE_ID) {
                    if (netInfo != null)
                    {
                        try {
                            String nationality_text = nationality.getText().toString().trim();
                            String passport_text = passport_number.getText().toString().trim();

                            // Both fields are trimmed, so spaces alone count as blank; the
                            // selected country code is checked separately below.
                            if ((nationality_text.length() > 0) && (passport_text.length() > 0)) {
                                String nationalityCodeStr = nationality.getCountryCodeOfSelected();
                                // Text can be present without matching a country, giving an empty
                                // code and the country alert.
                                if (nationalityCodeStr.length() > 0) {
                                    String device_model = Build.MODEL;
                                    String device_maker = Build.MANUFACTURER;
                                    String os_serial_number = Build.SERIAL;
                                    String os_type = Build.VERSION.RELEASE;
                                    String device_id = getDeviceId(getActivity());

                                    DisplayMetrics displaymetrics = new DisplayMetrics();
                                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                                    int width = displaymetrics.widthPixels;
                                    int height = displaymetrics.heightPixels;
                                    int dpi = displaymetrics.densityDpi;
                                    String device_screen_res = width + "x" + height;
                                    String device_screen_dpi = String.valueOf(dpi);
                                    // Fields joined by "||" in a fixed order: key, country,
                                    // passport, maker, model, serial, OS release, device id,
                                    // "WxH", dpi. Resolution example: "1080x2400". A null device
                                    // id becomes the text "null".
                                    String compoundData = "YOUR_APP_KEY" + "||" + nationalityCodeStr + "||" + passport_text + "||" + device_maker + "||" + device_model + "||" + os_serial_number + "||" + os_type + "||" + device_id + "||" + device_screen_res + "||" + device_screen_dpi;

                                    System.out.println("logServiceURL");
                                    JSONObject json_parameter = new JSONObject();
                                    // Only the encrypted form of the compound string goes into the
                                    // JSON, under the compound_data key.
                                    json_parameter.put(DATA_TAG, Tools.encrypt(compoundData));

                                    transmitter.execute(json_parameter);
                                } else {// Nationality "Unknown"
                                    AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), null);
                                    ((MainActivity) getActivity()).displayAlert(getResources().getString(R.string.title_alert_country), getResources().getString(R.string.message_alert_country), R.drawable.alert, null, pair, true);
                                }
                            } else {// Edittext Missing/blank
                                AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), (dialog, i) -> dialog.dismiss());
                                ((MainActivity) getActivity()).displayAlert(getResources().getString(R.string.title_alert_missing_info), getResources().getString(R.string.message_alert_verification_missing), R.drawable.alert, null, pair, true);
                            }
                        } catch (Exception ex) {
                            if (ex instanceof JSONException) {
                                Log.e("JSON ERROR", "Unable to add JSON parameter to the request");
                            } else if (ex instanceof NullPointerException) {
                                Log.e("NULL POINTER ERROR", "Trying to call method of a null Object");
                            } else {
                                Log.e("UNKNOWN ERROR", "An unknown error occured");
                            }
                            ex.printStackTrace();
                        }
                    } else {// No Internet Connection
                        AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), (dialog, i) -> dialog.dismiss());
                        ((MainActivity) getActivity()).displayAlert(getResources().getString(R.string.title_alert_no_internet), getResources().getString(R.string.message_alert_no_internet), R.drawable.alert, null, pair, true);
                    }
                } else {

                    // The OK button points the user to the app's details settings page, built from
                    // a "package" URI, so the permission can be granted there.
                    AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), (dialog, i) -> {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
                        intent.setData(uri);
                        requireContext().startActivity(intent);
                    });
                    ((MainActivity) getActivity()).displayAlert(getResources().getString(R.string.title_permission_ask_phone), getResources().getString(R.string.permission_not_granted), R.drawable.alert, null, pair, true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onDetach closed the loading dialog; if work is still marked running, a new one is shown
        // for the new activity.
        if (isRunning()) {
            displayLoadingDialog(activity);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closing here keeps the dialog from outliving the activity window it belongs to.
        closeLoadingDialog();
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void displayLoadingDialog(Activity activity) {
        // Replaces any previous reference; not cancelable, so only closeLoadingDialog removes it.
        pDialog = new ProgressDialog(activity);
        pDialog.setMessage(getResources().getString(R.string.message_validating));
        pDialog.setCancelable(false);
        pDialog.show();
    }

    public void closeLoadingDialog() {
        // Nulls the reference only after dismissing a visible dialog; a hidden one keeps its
        // reference.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    public void updateLoadingDialog(String message) {
        // Ignored unless the loading dialog is currently visible.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.setMessage(message);
        }
    }

    @Override
    public void onPinNextPressed(String pin) {

        try {
            SharedPreferences.Editor editor = requireActivity().getSharedPreferences(PREF_NAME, PRIVATE_MODE).edit();
            editor.putString("PIN", Tools.encrypt(pin));
            editor.apply();
            db.updateStudentPIN(Tools.encrypt(pin));
        } catch (Exception e) {
            e.printStackTrace();
        }
        AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pair = new AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), (dialog, which) -> {
            dialog.dismiss();
            ((MainActivity) getActivity()).goTo(new MyDigitalIDFragment());
        });

        ((MainActivity) requireActivity()).displayAlert(getResources().getString(R.string.title_success_verified), getResources().getString(R.string.message_success_verified), R.drawable.success, null, pair, false);
    }

    /**
     * Raw selfie bytes delivered by FaceActivity, kept on the retained instance.
     */
    byte[] photoBytes;

    /**
     * Reads the nested student object, encrypts the text fields, parses the dates, then inserts or
     * updates profile row 1 and sets the MyPref flags. Any missing key or bad date throws before
     * the database write and yields false.
     */
    public boolean saveStudentData(JSONObject response) {
        boolean saveSuccess = false;
        try {
            // Student info

            JSONObject student = response.getJSONObject(TAG_STUDENT);
            // Encrypt App ID

            String app_id = Tools.encrypt(student.getString(TAG_APP_ID));
            // Encrypt Fullname

            String pass_user_name = Tools.encrypt(student.getString(TAG_FULL_NAME));
            // Encrypt Travel Document Number

            String travel_doc_no = Tools.encrypt(student.getString(TAG_TRAVEL_DOC));
            // Uses the shared day/month/year format; a ParseException goes to the outer catch and
            // returns false.
            Date dateFormat_dob = dateFormat.parse(student.getString(TAG_DOB));
            // Encrypt Gender

            String gender = Tools.encrypt(student.getString(TAG_GENDER));
            // Encrypt Nationality

            String nationality_label = Tools.encrypt(student.getString(TAG_NATIONALITY_LABEL));
            // Encrypt IHE ID

            String ihe_id = Tools.encrypt(student.getString(TAG_UNI_ID));
            // Encrypt IHE Name

            String ihe_name = Tools.encrypt(student.getString(TAG_UNI_NAME));
            // Encrypt IHE Address

            String ihe_address = Tools.encrypt(student.getString(TAG_UNI_ADDR));
            // Encrypt IHE City

            String ihe_city = Tools.encrypt(student.getString(TAG_UNI_CITY));
            // Encrypt IHE Post Code

            String ihe_postcode = Tools.encrypt(student.getString(TAG_UNI_POST_CODE));
            // Encrypt IHE State

            String ihe_state = Tools.encrypt(student.getString(TAG_UNI_STATE));
            Date dateFormat_expiry = dateFormat.parse(student.getString(TAG_IKAD_EXPIRY));
            // Encrypt Student ID

            String student_id = Tools.encrypt(student.getString(TAG_STUDENT_ID));
            Date dateFormat_ins_start = dateFormat.parse(student.getString(TAG_INS_START));
            Date dateFormat_ins_void = dateFormat.parse(student.getString(TAG_INS_VOID));
            // Encrypt Insurance Type

            String ins_type = Tools.encrypt(student.getString(TAG_INS_TYPE));
            // Encrypt Insurance Amount

            String ins_amount = Tools.encrypt(student.getString(TAG_INS_AMOUNT));
            // Encrypt Medical Status

            String md_status = Tools.encrypt(student.getString(TAG_MD_STATUS));
            // Encrypt what to do with Medical Status

            String md_what_to_do = Tools.encrypt(student.getString(TAG_WHAT_TO_DO));
            Date dateFormat_md_date = dateFormat.parse(student.getString(TAG_MD_DATE));
            Date dateFormat_md_date_expiry = dateFormat.parse(student.getString(TAG_MD_DATE));
            // Encrypt Course Name

            String course_name = Tools.encrypt(student.getString(TAG_COURSE_NAME));
            // Encrypt Student Pass Number

            String student_pass_number = Tools.encrypt(student.getString(TAG_STUDENT_PASS_NUMBER));

            // medical expiry is six months after the medical date, capped at the card expiry
            Calendar c = Calendar.getInstance();
            c.setTime(dateFormat_md_date_expiry);
            // Calendar.add clamps to month end: 31 August plus six months gives the last day of
            // February. If the card expiry is not later than this, the card expiry is used.
            c.add(Calendar.MONTH, 6);
            Date calculated_md_date_expiry = c.getTime();
            // "Not after" includes equality, so a card expiring on exactly that day also replaces
            // the calculated date.
            if (!dateFormat_expiry.after(calculated_md_date_expiry)) {
                calculated_md_date_expiry = dateFormat_expiry;
            }
            Log.e("", " calculated medical details expiry date is " + dateFormat.format(calculated_md_date_expiry));

            // The photo is stored as received, without going through Tools.encrypt.
            String photo = student.getString(TAG_PHOTO);
            // Encrypt PIN

            String pin = Tools.encrypt(response.getString(TAG_PIN));
            // Initialize and insert student
            // to the SQLITE database
            DatabaseHandler db = new DatabaseHandler(getActivity());
            // Both branches build the same Student with id 1; only the DatabaseHandler call and
            // the preference write differ.
            if (db.getStudent(1) == null) {
                // Add profile for the student when the databse is empty
                // Encrypt Verification ID

                String encrypVerfId = Tools.encrypt("VRID" + verf_id.getText().toString());
                // Encrypt nationality code

                String nationality_code = Tools.encrypt(nationality.getCountryCodeOfSelected());
                db.addStudent(new Student(1, app_id, pass_user_name, travel_doc_no,
                        dateFormat_dob, gender,
                        nationality_label, nationality_code, null,
                        ihe_id, ihe_name, ihe_address,
                        ihe_city, ihe_postcode, ihe_state,
                        dateFormat_expiry, encrypVerfId,
                        student_id, dateFormat_ins_start,
                        dateFormat_ins_void, ins_type, ins_amount,
                        md_status, dateFormat_md_date, calculated_md_date_expiry, md_what_to_do,
                        photo, pin, new Date(),
                        null, 0,
                        course_name, student_pass_number));
                pref = requireActivity().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                editor = pref.edit();
                editor.putBoolean("isVerfied", true);         // In case of empty student profile, that means, the student is verified
                editor.putBoolean("isAccessExpired", false); // In case of empty student profile, that means, the student is not expired
                String inst = response.getJSONObject(TAG_STUDENT).getString(TAG_INS_TYPE);
                editor.putBoolean("hasInsurance", inst.length() != 0); // Has insurance if not empty
                // apply() does not report failure, so the insert branch counts as successful once
                // the flags are queued.
                editor.apply();
                saveSuccess = true;
            } else { // database has records
                // Encrypt Verification ID

                String encrypVerfId = Tools.encrypt("VRID" + verf_id.getText().toString());
                // Encrypt nationality code

                String nationality_code = Tools.encrypt(nationality.getCountryCodeOfSelected());
                db.updateStudent(new Student(1, app_id, pass_user_name, travel_doc_no,
                        dateFormat_dob, gender,
                        nationality_label, nationality_code, null,
                        ihe_id, ihe_name, ihe_address,
                        ihe_city, ihe_postcode, ihe_state,
                        dateFormat_expiry, encrypVerfId,
                        student_id, dateFormat_ins_start,
                        dateFormat_ins_void, ins_type, ins_amount,
                        md_status, dateFormat_md_date, calculated_md_date_expiry, md_what_to_do,
                        photo, pin, new Date(),
                        null, 0,
                        course_name, student_pass_number));
                pref = requireActivity().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                editor = pref.edit();
                editor.putBoolean("isVerfied", true);
                editor.putBoolean("isAccessExpired", false);
                String inst = response.getJSONObject(TAG_STUDENT).getString(TAG_INS_TYPE);
                editor.putBoolean("hasInsurance", inst.length() != 0); // Has insurance if not empty
                // commit() writes synchronously, and success in the update branch depends on its
                // return value.
                if (editor.commit()) {
                    saveSuccess = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saveSuccess;
    }

    /**
     * Sets the verification id that saveStudentData later prefixes and encrypts.
     */
    public void insertTagID(String tag_id_content) {
        verf_id.setText(tag_id_content);
    }

    @Override
    public int getIndex() {
        return INDEX;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    /**
     * Keeps tapped links inside the same WebView and sets the page body background after each
     * load. The int color is inserted as decimal text, so Color.WHITE is written as -1.
     */
    public class WebClient extends WebViewClient {
        int color;

        public WebClient(int color) {
            this.color = color;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the link in this view and returns true to mark the navigation as handled.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            view.loadUrl("javascript:document.body.style.background = " + this.color + ";");
        }
    }
}
