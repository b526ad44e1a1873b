/*
 * Shows the stored student's profile with a menu of related screens, and runs the two-step iKad
 * verification that refreshes the stored student record. onCreateView reads student row 1 from
 * DatabaseHandler and the MyPref preferences, decrypts the stored fields with Tools, and picks a
 * guest, register, verify-email or full-profile layout. Menu and card taps are gated by the
 * hasIkad, hasInsurance and isAccessExpired preferences, and some of them start getVerification.
 * That call sends encrypted device data to the validation service through JSONTransmitter.
 * onTaskCompleted forwards the returned token through VerificationJSONTransmitter, and
 * onVerificationCompleted hands a found student to saveStudentData, which rewrites row 1 and the
 * preference flags. mRunning and the shared progress dialog track a request from onTaskStarted
 * until a result, cancellation or failure.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.edu.emgs.component.CountryAutoCompleteTextView;
import com.edu.emgs.component.CustomDialogFragment;
import com.edu.emgs.component.TaskListener;
import com.edu.emgs.component.Tools;
import com.edu.emgs.component.Utility;
import com.edu.emgs.component.VerificationListener;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.FeaturedList;
import com.edu.emgs.model.NotificationModel;
import com.edu.emgs.model.Student;
import com.edu.emgs.network.JSONTransmitter;
import com.edu.emgs.network.VerificationJSONTransmitter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.parse.ParseInstallation;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.BooleanUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends MyFragment implements AdapterView.OnItemClickListener, View.OnClickListener, TaskListener, VerificationListener {
    /**
     * Returned by getIndex, and TITLE is returned by getTitle.
     */
    public static final int INDEX = 10;
    private static final String TITLE = "Profile";
    /**
     * Labels for the featured menu. Position i pairs with imageId[i] in the FeaturedList adapter,
     * and onItemClick switches on the same positions 0 to 5. Reordering one of these means
     * reordering the other array and the switch cases too.
     */
    public static final String[] title = {"Check Application Status", "My Int'l Student Card",
            "My Insurance Card", "Pre-Entry Checklist",
            "EMGS Panel Clinics", "Contact EMGS"};
    /**
     * Icons for the menu rows, one per entry of title and in the same order.
     */
    private static final Integer[] imageId = {R.drawable.outline_fact_check_24, R.drawable.outline_assignment_ind_24,
            R.drawable.outline_health_and_safety_24, R.drawable.outline_local_airport_24,
            R.drawable.outline_local_hospital_24, R.drawable.outline_phone_in_talk_24};

    /**
     * Holds the last alert returned by MainActivity.displayAlert from the access and insurance
     * checks. onCreate shows a dialog again if a saved state carries one under the "Dialog" key.
     */
    CustomDialogFragment dialog;


    /**
     * Filled from the student row's email-verified value in onCreateView. It chooses between the
     * verify-email layout and the full profile.
     */
    boolean isEmail_verified = false;
    SharedPreferences pref;
    CardView roundCardView;
    ImageView profile_image;
    Button appstatus, register_now, verify_email;
    TextView profile_name, profile_email, profile_nationality, profile_passport, profile_registration_info, tvViewProfileVerify;
    EditText passport_number;
    private ProgressDialog pDialog;
    /**
     * Decrypted PIN of the stored student. A null, empty or blank value makes onCreateView use the
     * guest layout.
     */
    String PINfromdb;
    /**
     * Name of the private preference file that every preference read and write in this class uses.
     */
    private static final String PREF_NAME = "MyPref";
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
    SharedPreferences.Editor editor;
    ListView list,list_featured;
    FeaturedList adapter;
    Bitmap output;
    /**
     * True while a validation or verification request is in flight. onTaskStarted and
     * onVerificationStarted set it, and the cancellation and failure paths clear it. onDestroy
     * reads it to decide whether to cancel the transmitter.
     */
    private boolean mRunning;

    AlertDialog alertDialog;

    DatabaseHandler db;
    /**
     * Key of the validation response's boolean that decides whether the verification step runs.
     */
    private static final String VALIDATION_STATUS = "isValid";
    private static final String TAG_ERROR = "error";
    private static final String TAG_ERROR_TITLE = "message_title";
    private static final String TAG_ERROR_MESSAGE = "message_details";
    /**
     * Keys of the student object inside the verification response, read one by one in
     * saveStudentData.
     */
    private static final String TAG_FULL_NAME = "fullname";
    private static final String TAG_DOB = "dob";
    private static final String TAG_GENDER = "gender";
    private static final String TAG_TRAVEL_DOC = "travel_doc_no";
    private static final String TAG_NATIONALITY = "nationality";
    private static final String TAG_NATIONALITY_LABEL = "nationality_label";
    private static final String TAG_UNI_ID = "ihe_id";
    private static final String TAG_UNI_NAME = "ihe_name";
    private static final String TAG_UNI_ADDR = "ihe_addr";
    private static final String TAG_UNI_CITY = "ihe_city";
    private static final String TAG_UNI_POST_CODE = "ihe_postcode";
    private static final String TAG_UNI_STATE = "ihe_state";
    private static final String TAG_IKAD_EXPIRY = "expired_on";
    private static final String TAG_INS_START = "insurance_started_on";
    private static final String TAG_INS_VOID = "insurance_voided_on";
    private static final String TAG_STUDENT_ID = "student_id";
    private static final String TAG_INS_TYPE = "insurance";
    private static final String TAG_INS_AMOUNT = "insurance_amount";
    private static final String TAG_MD_STATUS = "mc_status";
    private static final String TAG_WHAT_TO_DO = "mc_what_todo";
    private static final String TAG_MD_DATE = "mc_at";
    private static final String TAG_COURSE_NAME = "course_name";
    private static final String TAG_STUDENT_PASS_NO = "student_pass_number";
    private static final String TAG_PHOTO = "photo";
    /**
     * The PIN, student, app id, caller, token and found keys are used in the request and response
     * handling below.
     */
    private static final String TAG_PIN = "pin";
    private static final String TAG_STUDENT = "student";
    private static final String TAG_APP_ID = "app_id";
    private static final String TAG_CALLER = "caller";
    private static final String TAG_TOKEN = "token";
    private static final String TAG_FOUND = "found";
    /**
     * Key under which getVerification sends the encrypted, joined device string.
     */
    private static final String DATA_TAG = "compound_data";

    /**
     * Parses the dd/MM/yyyy dates of the verification response and formats the computed medical
     * expiry for the log. Locale.US keeps the parsing the same on every device locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    /**
     * Latest verification response. It is kept in a field so that the success alert's OK handler
     * can pass it to saveStudentData after the callback has returned.
     */
    JSONObject response_object;
    /**
     * Static, so a permission outcome carries over to later instances of this fragment.
     * getVerification sets it true when READ_PHONE_STATE is already held, and
     * onRequestPermissionsResult sets it from the user's answer.
     */
    private static boolean CAN_GET_DEVICE_ID = false;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_PHONE = 1;

    private ConnectivityManager conMgr;
    /**
     * Task for the validation request. onDestroy cancels it while mRunning is true.
     */
    JSONTransmitter transmitter;
    /**
     * Task for the second step, started from onTaskCompleted with the token returned by
     * validation.
     */
    VerificationJSONTransmitter verification_transmitter;
    /**
     * Student row 1, read in onCreateView. It is null when no student is stored, and onItemClick
     * treats that as not registered.
     */
    Student this_student;
    CountryAutoCompleteTextView nationality;

    /**
     * Layout sections toggled as a group in onCreateView. They are made visible in the
     * authenticated branch and hidden again when the email is not verified.
     */
    LinearLayout top_profile, preentry_layout, checkin_layout;

    LinearLayout card_profile, insuranceCard_Click, studentCard_Click, profile_info;

    Button verifyButton, requestIDButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the application context, so the preference handle does not depend on this
        // fragment's lifetime.
        pref = requireActivity().getApplicationContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);

        // When the fragment is recreated with a saved state holding a parcelable dialog under
        // "Dialog", that dialog is shown again on the activity's fragment manager with tag "tag".
        if (savedInstanceState != null) {
            dialog = savedInstanceState.getParcelable("Dialog");
            if (dialog != null) {
                dialog.show(requireActivity().getSupportFragmentManager(), "tag");
            }
        }
    }

    /**
     * Inflates the profile and picks one layout from the stored data. With no student row, a blank
     * PIN, or an "authenticated" preference that is missing or false, only the featured menu and
     * the info area are shown. When authenticated, a null decrypted email shows the register
     * button, an unverified email shows the verify button with the menu, and otherwise the full
     * profile appears with photo, details and cards. The menu and the nav highlight are set up in
     * every case.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = layoutInflater.inflate(R.layout.fragment_profile, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setShowHideAnimationEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        tvViewProfileVerify = view.findViewById(R.id.tvViewProfileVerify);

        profile_registration_info = view.findViewById(R.id.profile_registration_info);
        profile_image = view.findViewById(R.id.profile_image);

        roundCardView = view.findViewById(R.id.roundCardView);
        profile_name = view.findViewById(R.id.profile_name);
        profile_nationality = view.findViewById(R.id.profile_nationality);
        profile_passport = view.findViewById(R.id.profile_passport);
        profile_email = view.findViewById(R.id.profile_email);

        register_now = view.findViewById(R.id.register_now);
        register_now.setOnClickListener(this);

        appstatus = view.findViewById(R.id.appstatus);
        appstatus.setOnClickListener(this);

        verify_email = view.findViewById(R.id.verify_email);
        verify_email.setOnClickListener(this);

        top_profile = view.findViewById(R.id.top_profile);
        card_profile = view.findViewById(R.id.card_profile);
        profile_info = view.findViewById(R.id.profile_info);

        preentry_layout = view.findViewById(R.id.preentry_layout);

        checkin_layout = view.findViewById(R.id.checkin_layout);

        studentCard_Click = view.findViewById(R.id.studentCard_Click);

        insuranceCard_Click = view.findViewById(R.id.insuranceCard_Click);

        list_featured = view.findViewById(R.id.list_featured);

        db = new DatabaseHandler(getActivity());

        // Row id 1 is the only student row this class reads or writes.
        this_student = db.getStudent(1);
        if (this_student != null) {
            try {
                // The stored PIN is encrypted. If decryption throws, PINfromdb keeps its earlier
                // value, which is null on a fresh fragment, and the check below then treats it as
                // having no PIN.
                PINfromdb = Tools.decrypt(this_student.getPin());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A PIN made only of spaces fails the trim check, so it counts as no PIN.
            if (PINfromdb != null && !PINfromdb.equals("") && !PINfromdb.trim().equals("")) {



                // A missing "authenticated" key and a false one end in the same guest layout. The
                // contains check only splits them into two separate branches.
                if(pref.contains("authenticated")){


                    if (pref.getBoolean("authenticated", false)) {


                        System.out.println("RIGHT HERE2");
                        // Authenticated: the header, cards and info are shown and the featured
                        // menu is hidden. The email checks further down can reverse this.
                        top_profile.setVisibility(View.VISIBLE);
                        card_profile.setVisibility(View.VISIBLE);
                        profile_info.setVisibility(View.VISIBLE);
                        list_featured.setVisibility(View.GONE);

                        // Card taps go through the goto helpers, which check hasIkad and
                        // hasInsurance before navigating. Any exception is printed so a tap never
                        // crashes the screen.
                        studentCard_Click.setOnClickListener(view1 -> {

                            try {

                                gotoStudentCard();

                            } catch (Exception e) {

                                e.printStackTrace();

                            }

                        });


                        insuranceCard_Click.setOnClickListener(view1 -> {

                            try {

                                gotoInsuranceCard();

                            } catch (Exception e) {

                                e.printStackTrace();

                            }
                        });

                        // Check-in and pre-entry navigate without preference checks. Check-in
                        // first copies the student's details into App.
                        checkin_layout.setOnClickListener(view1 -> {
                            try {

                                gotoDigitalCheckIn();

                            } catch (Exception e) {

                                e.printStackTrace();

                            }
                        });

                        preentry_layout.setOnClickListener(view1 -> {
                            try {

                                gotoPreentry();

                            } catch (Exception e) {

                                e.printStackTrace();

                            }
                        });


                        try {


                            Log.e("isEmail_verified", "+" + this_student.getEmail_id_is_verified());
                            Log.e("getEmail_id()", "+" + "sssssss " + " " + Tools.decrypt(this_student.getEmail_id()));
                            // The stored flag is converted with BooleanUtils.toBoolean, and the
                            // result selects the verify-email or full-profile branch below.
                            isEmail_verified = BooleanUtils.toBoolean(this_student.getEmail_id_is_verified());


                            // A null decrypted email means the row has no registration email yet.
                            // Only the register button stays, and all personal fields and the
                            // photo are hidden, while the header and cards set above stay visible.
                            if (Tools.decrypt(this_student.getEmail_id()) == null) {

                                register_now.setVisibility(View.VISIBLE);
                                verify_email.setVisibility(View.GONE);
                                appstatus.setVisibility(View.GONE);

                                profile_name.setVisibility(View.GONE);
                                profile_nationality.setVisibility(View.GONE);
                                profile_passport.setVisibility(View.GONE);
                                profile_email.setVisibility(View.GONE);

                                profile_image.setVisibility(View.GONE);
                                roundCardView.setVisibility(View.GONE);

                            } else if (!isEmail_verified && Tools.decrypt(this_student.getEmail_id()) != null) {

                                register_now.setVisibility(View.GONE);
                                verify_email.setVisibility(View.VISIBLE);
                                appstatus.setVisibility(View.GONE);

                                profile_name.setVisibility(View.GONE);
                                profile_nationality.setVisibility(View.GONE);
                                profile_passport.setVisibility(View.GONE);
                                profile_email.setVisibility(View.GONE);

                                profile_image.setVisibility(View.GONE);
                                roundCardView.setVisibility(View.GONE);

                                profile_registration_info.setText(getResources().getString(R.string.email_verification_text));

                                top_profile.setVisibility(View.GONE);
                                card_profile.setVisibility(View.GONE);
                                profile_info.setVisibility(View.VISIBLE);
                                list_featured.setVisibility(View.VISIBLE);

                            } else {
                                System.out.println("goes here");
                                System.out.println("photo");
                                System.out.println(this_student.getPhoto());
                                // The photo is a Base64 string taken from the row, or from the
                                // "photo" preference when the row's photo is null. Any exception
                                // while decoding or drawing it is caught here, so the text fields
                                // below are still filled.
                                try {

                                    SharedPreferences prefs1 = getContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);

                                    if (this_student.getPhoto() == null) {

                                        String photo = prefs1.getString("photo", "");
                                        System.out.println("photo1");
                                        System.out.println(photo);
                                        byte[] b = Base64.decode(photo, Base64.DEFAULT);
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);

                                        RoundImage roundedImage = new RoundImage(bitmap);
                                        profile_image.setImageDrawable(roundedImage);
                                        roundCardView.setVisibility(View.VISIBLE);

                                    } else {
                                        String photo = this_student.getPhoto();
                                        System.out.println("photo2");
                                        System.out.println(photo);
                                        byte[] b = Base64.decode(photo, Base64.DEFAULT);
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);

                                        RoundImage roundedImage = new RoundImage(bitmap);
                                        profile_image.setImageDrawable(roundedImage);
                                        roundCardView.setVisibility(View.VISIBLE);
                                    }

                                } catch (Exception e) {

                                }
                                // Fields are stored encrypted. They are shown decrypted and
                                // upper-cased with Locale.US, except the email, which keeps its
                                // case.
                                profile_name.setText(String.format("%s", Tools.decrypt(this_student.getFullName()).toUpperCase(Locale.US)));
                                profile_nationality.setText(Tools.decrypt(this_student.getNationality()).toUpperCase(Locale.US));
                                profile_passport.setText(Tools.decrypt(this_student.getTravelDoc()).toUpperCase(Locale.US));
                                profile_email.setText(Tools.decrypt(this_student.getEmail_id()));

                                // Tools keeps the passport number and nationality. onClick sets
                                // them again before opening AppStatusFragment.
                                Tools.setPassport_no(Tools.decrypt(this_student.getTravelDoc()));
                                Tools.setNationality(Tools.decrypt(this_student.getNationality()));

                                appstatus.setVisibility(View.VISIBLE);
                                verify_email.setVisibility(View.GONE);
                                register_now.setVisibility(View.GONE);

                                profile_registration_info.setVisibility(View.GONE);

                                TextView uniname = view.findViewById(R.id.profile_uniname);

                                try {

                                    // The university name comes from the row, or else from the
                                    // "ihe_name" preference. Failing both, a prompt to verify the
                                    // iKad is shown at 10sp, since setTextSize with one argument
                                    // uses scaled pixels.
                                    if(this_student.getUniName() == null) {

                                        if (pref.getAll().containsKey("ihe_name")) {

                                            uniname.setText(pref.getString("ihe_name", ""));

                                        } else {

                                            uniname.setText("Please Verify iKad for this information");
                                            uniname.setTextSize(10);
                                        }

                                    }else {

                                        uniname.setText(Tools.decrypt(this_student.getUniName()).toUpperCase());

                                    }

                                }catch (Exception e){

                                    e.printStackTrace();

                                }

                                try {

                                    TextView textView = view.findViewById(R.id.txt_Profile_insurance);
                                    System.out.println(this_student.getInsVoid());
                                    // This formatter prints a two-digit day, a short month name
                                    // and a four-digit year, using the device locale, unlike the
                                    // shared dateFormat. A null void date throws, and the catch
                                    // leaves the label with its layout text.
                                    String insValid = new SimpleDateFormat("dd MMM yyyy").format(this_student.getInsVoid());

                                    textView.setText("Valid Till:\n" + insValid);

                                }catch (Exception e){

                                    System.out.println();

                                }

                            }

                        } catch (Exception e) {

                            e.printStackTrace();

                        }
                    }else{
                        // Authentication flag is false: guest layout with only the info area and
                        // the featured menu. Register, verify and status buttons are all hidden.
                        register_now.setVisibility(View.GONE);
                        top_profile.setVisibility(View.GONE);
                        card_profile.setVisibility(View.GONE);
                        profile_info.setVisibility(View.VISIBLE);
                        list_featured.setVisibility(View.VISIBLE);

                        profile_name.setVisibility(View.GONE);
                        profile_nationality.setVisibility(View.GONE);
                        profile_passport.setVisibility(View.GONE);
                        profile_email.setVisibility(View.GONE);

                        profile_image.setVisibility(View.GONE);
                        roundCardView.setVisibility(View.GONE);

                        verify_email.setVisibility(View.GONE);
                        appstatus.setVisibility(View.GONE);
                    }
                }else{
                    // No "authenticated" key at all: the same guest layout as a false flag.
                    register_now.setVisibility(View.GONE);
                    top_profile.setVisibility(View.GONE);
                    card_profile.setVisibility(View.GONE);
                    profile_info.setVisibility(View.VISIBLE);
                    list_featured.setVisibility(View.VISIBLE);

                    profile_name.setVisibility(View.GONE);
                    profile_nationality.setVisibility(View.GONE);
                    profile_passport.setVisibility(View.GONE);
                    profile_email.setVisibility(View.GONE);

                    profile_image.setVisibility(View.GONE);
                    roundCardView.setVisibility(View.GONE);

                    verify_email.setVisibility(View.GONE);
                    appstatus.setVisibility(View.GONE);
                }

            } else {
                // Blank or undecryptable PIN: guest layout. register_now is not touched here, so
                // it keeps its layout visibility.
                top_profile.setVisibility(View.GONE);
                card_profile.setVisibility(View.GONE);
                profile_info.setVisibility(View.VISIBLE);
                list_featured.setVisibility(View.VISIBLE);

                profile_name.setVisibility(View.GONE);
                profile_nationality.setVisibility(View.GONE);
                profile_passport.setVisibility(View.GONE);
                profile_email.setVisibility(View.GONE);

                profile_image.setVisibility(View.GONE);
                roundCardView.setVisibility(View.GONE);

                verify_email.setVisibility(View.GONE);
                appstatus.setVisibility(View.GONE);
            }
        }else{
            // No student row: the same guest layout as a blank PIN.
            top_profile.setVisibility(View.GONE);
            card_profile.setVisibility(View.GONE);
            profile_info.setVisibility(View.VISIBLE);
            list_featured.setVisibility(View.VISIBLE);

            profile_name.setVisibility(View.GONE);
            profile_nationality.setVisibility(View.GONE);
            profile_passport.setVisibility(View.GONE);
            profile_email.setVisibility(View.GONE);

            profile_image.setVisibility(View.GONE);
            roundCardView.setVisibility(View.GONE);

            verify_email.setVisibility(View.GONE);
            appstatus.setVisibility(View.GONE);
        }

        // The menu is built in every layout, even while it is hidden, so its click handling is
        // always wired to onItemClick.
        adapter = new FeaturedList(getActivity(), title, imageId);

        list = view.findViewById(R.id.list_featured);

        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        Utility.setListViewHeightBasedOnChildren(list);

        ((MainActivity) requireActivity()).resetButtonColor();
        // getColor with a theme argument needs API 23. Older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((MainActivity) getActivity()).btn_profile_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark, null));
        } else {
            ((MainActivity) getActivity()).btn_profile_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        return view;
    }

    /**
     * Handles the status, register and verify-email buttons. Each one calls
     * Tools.setFromProfile(true) before it acts.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.appstatus:
                Tools.setFromProfile(true);
                try {
                    // Decryption errors are printed, but navigation to AppStatusFragment still
                    // happens.
                    Tools.setPassport_no(Tools.decrypt(this_student.getTravelDoc()));
                    Tools.setNationality(Tools.decrypt(this_student.getNationality()));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((MainActivity) getActivity()).goTo(new AppStatusFragment());

                break;
            case R.id.register_now:
                Tools.setFromProfile(true);
                VerificationAltFragment fragment = new VerificationAltFragment();

                ((MainActivity) requireActivity()).goTo(fragment);
                break;
            case R.id.verify_email:
                Tools.setFromProfile(true);
                // The verification code stored on the student row goes to
                // EmailVerificationDialogFragment along with the listener that marks the email
                // verified. this_student is not null-checked here; the button is only made visible
                // in a branch where it was read.
                showEmailVerificationDialog(this_student.getEmail_id_verification_code());
                break;

        }

    }

    /**
     * Maps list positions 0 to 5 to screens. Positions 0, 4 and 5 navigate directly, while 1 to 3
     * (student card, insurance card, pre-entry) pass through the checks below. A position outside
     * 0 to 5 leaves fragment set to this one.
     */
    @Override
    public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {

        MyFragment fragment = this;
        switch (position) {

            case 0:
                fragment = new AppStatusFragment();
                break;

            case 1:
                fragment = new MyIKadFragment();
                break;

            case 2:
                fragment = new MyInsuranceCardFragment();
                break;

            case 3:
                fragment = new PreEntryFragment();
                break;

            case 4:
                fragment = new FindClinicFragment();
                break;

            case 5:
                fragment = new FeedbackFragment();
                break;

        }

        // The checks run in order: no student row, then expired access, then missing insurance for
        // position 2, then missing iKad for position 1. Position 3 opens once the first two checks
        // pass. For example, position 2 with hasInsurance false and hasIkad true shows the
        // no-insurance alert.
        if (position == 1 || position == 2 || position == 3) {

            if (this_student == null) {

                // No stored student: OK closes the alert and opens VerificationAltFragment so the
                // user can register.
                AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> b1
                        = new AbstractMap.SimpleEntry<>(getString(R.string.message_ok), (dialog, which) -> {
                    dialog.dismiss();
                    VerificationAltFragment fragment1 = new VerificationAltFragment();
                    ((MainActivity) requireActivity()).goTo(fragment1);
                });
                dialog = ((MainActivity) requireActivity()).displayAlert(getResources().getString(R.string.title_error_access_denied),
                        getResources().getString(R.string.message_error_access_denied),
                        R.drawable.fail,
                        null,
                        b1,
                        true);


            } else if (pref.getBoolean("isAccessExpired", false)) {

                AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> b1
                        = new AbstractMap.SimpleEntry<>(getString(R.string.message_ok), (dialog1, which) -> {
                    dialog1.dismiss();
                    // Before goTo, which detaches this fragment from the activity.
                    getActivity().invalidateOptionsMenu();
                    ((MainActivity) requireActivity()).goTo(new VerificationFragment());
                });
                dialog = ((MainActivity) requireActivity()).displayAlert(getResources().getString(R.string.title_error_access_denied),
                        getResources().getString(R.string.message_error_access_denied),
                        R.drawable.fail,
                        null,
                        b1,
                        true);

            } else if (!pref.getBoolean("hasInsurance", false) && position == 2) {

                // Neither insurance nor iKad: the user is asked whether to verify, and YES runs
                // getVerification from this screen.
                if (!pref.getBoolean("hasIkad", false)) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                    alertDialogBuilder.setTitle("No iKad");
                    alertDialogBuilder
                            .setMessage("You haven't verify your iKad Information. Would you like to continue?")
                            .setNegativeButton("NO",
                                    (dialog, which) -> dialog.dismiss()
                            )
                            .setPositiveButton("YES",
                                    (dialogInterface, i) -> {

                                        dialogInterface.dismiss();
                                        getVerification();

                                    }
                            );
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.show();

                } else {

                    // iKad verified but no insurance: a plain alert whose OK listener is null, so
                    // it only closes.
                    AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> b1
                            = new AbstractMap.SimpleEntry<>(getString(R.string.message_ok), null);
                    dialog = ((MainActivity) requireActivity())
                            .displayAlert(
                                    getResources().getString(R.string.title_alert_no_insurance),
                                    getResources().getString(R.string.message_alert_no_insurance),
                                    R.drawable.alert,
                                    null,
                                    b1,
                                    true
                            );

                }

            } else if (!pref.getBoolean("hasIkad", false) && position == 1) {

                // Student card without an iKad: the same verify prompt as the insurance case.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                alertDialogBuilder.setTitle("No iKad");
                alertDialogBuilder
                        .setMessage("You haven't verify your iKad Information. Would you like to continue?")
                        .setNegativeButton("NO",
                                (dialog, which) -> dialog.dismiss()
                        )
                        .setPositiveButton("YES",
                                (dialogInterface, i) -> {

                                    dialogInterface.dismiss();
                                    getVerification();

                                }
                        );
                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();

            } else {

                ((MainActivity) requireActivity()).goTo(fragment);

            }

        } else {

            ((MainActivity) requireActivity()).goTo(fragment);

        }

    }

    /**
     * Shows the email-code dialog. On validation the listener swaps the buttons and marks the
     * email verified in the database. It then adds a welcome notification and flags the Parse
     * installation and the isVerfied preference, and finally opens VerificationAltFragment. An
     * exception at any step skips the steps after it and is printed.
     */
    private void showEmailVerificationDialog(String emailVerificationCode) {
        DialogInterface.OnClickListener showEmailVerificationOnValidate =

                (dialog, which) -> {
                    try {
                        appstatus.setVisibility(View.VISIBLE);
                        verify_email.setVisibility(View.GONE);
                        db.updateEmailIsVerified();
                        Date currentDate = new Date();

                        // The notification is built from positional arguments, with the status
                        // "unread" and the time taken just above.
                        db.addNotification(new NotificationModel(
                                1,
                                -1,
                                "EMGS",
                                "Your registration was successful!",
                                "You can now use the \"My Notifications\" screen to view all your notifications!",
                                null,
                                null,
                                null,
                                0,
                                "unread",
                                currentDate)
                        );
                        // The flag is pushed only when the installation id is not empty. The save
                        // runs in the background, and its empty callback discards the result.
                        if (!ParseInstallation.getCurrentInstallation().getInstallationId().equals("")) {
                            ParseInstallation.getCurrentInstallation().put("isEmailVerified", true);
                            ParseInstallation.getCurrentInstallation().saveInBackground(e -> {
                            });
                        }
                        SharedPreferences pref = getContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                        SharedPreferences.Editor editor = pref.edit();
                        // This is the same "isVerfied" key that saveStudentData sets.
                        editor.putBoolean("isVerfied", true);
                        editor.apply();

                        System.out.println("RegistrationActivity finish here");

                        System.out.println("Complete EmailReg");

                        VerificationAltFragment fragment1 = new VerificationAltFragment();

                        ((MainActivity) requireActivity()).goTo(fragment1);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                };
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        EmailVerificationDialogFragment emailVerificationDialogFragment =
                new EmailVerificationDialogFragment(
                        R.string.emailVerificationDialogTitle,
                        showEmailVerificationOnValidate,
                        emailVerificationCode);
        // Retaining the instance keeps the dialog, with its listener and code, across activity
        // recreation such as rotation.
        emailVerificationDialogFragment.setRetainInstance(true);
        emailVerificationDialogFragment.show(fragmentManager, "dialog");
    }

    @Override
    public void backPressed(MainActivity mainActivity) {
        // Back always opens HomeFragment rather than returning to the previous screen.
        mainActivity.goTo(new HomeFragment());
    }


    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public int getIndex() {
        return INDEX;
    }


    public String getMyData() {
        return "EmailRegistration";
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * On API 29 and later it returns ANDROID_ID, because the telephony device id is restricted
     * there. Earlier versions need READ_PHONE_STATE and return null without it; they prefer
     * TelephonyManager.getDeviceId and fall back to ANDROID_ID when that is null.
     */
    public static String getDeviceId(Context context) {

        String deviceId;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        } else {

            final TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                return null;

            }

            if (mTelephony.getDeviceId() != null) {

                deviceId = mTelephony.getDeviceId();

            } else {

                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            }

        }

        return deviceId;

    }


    /**
     * Any result other than a grant for PERMISSIONS_REQUEST_PHONE clears CAN_GET_DEVICE_ID and
     * shows a toast. An empty result from a cancelled request counts the same way. The outcome is
     * only recorded here, so getVerification runs again only when the user taps again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("onRequestPermissionsR", "R VerificationAltFragment " + requestCode);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == PERMISSIONS_REQUEST_PHONE) {
            CAN_GET_DEVICE_ID = true;

        } else {
            CAN_GET_DEVICE_ID = false;

            Toast.makeText(getActivity(), "Phone permission request denied ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If a request is marked running, the validation task is cancelled without interrupting its
     * thread, and the transmitter and dialog references are dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mRunning) {
            this.transmitter.cancel(false);
            this.transmitter = null;
            this.mRunning = false;
            this.pDialog = null;
        }
    }

    /**
     * Builds a device-bound validation request and starts JSONTransmitter, whose callbacks
     * continue in onTaskStarted and onTaskCompleted. Preconditions are checked in order: phone
     * permission, an active network, a non-empty decrypted nationality and passport, then a
     * non-empty nationality code. Each failed check shows its own alert instead of sending.
     */
    public void getVerification(){
        // Without the permission, a rationale dialog is shown and its OK requests the permission.
        // The code below still runs at once with the current CAN_GET_DEVICE_ID, so while that flag
        // is false this call ends in the alert that opens app settings.
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            CAN_GET_DEVICE_ID = true;

        } else {
            Log.e("PERMISSION", "GET_ACCOUNTS NOT GRANTED");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.message_request_for_phone))).setTitle(Html.fromHtml(getResources().getString(R.string.title_permission_ask_phone)));
            builder.setPositiveButton(R.string.message_ok, (dialog, which) -> {

                dialog.dismiss();
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSIONS_REQUEST_PHONE);

            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        System.out.println("getVerification");
        conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, which leads to the
        // no-internet alert.
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (CAN_GET_DEVICE_ID) {
            if (netInfo != null) {
                try {
                    // getNationality and getNationality_code are separate fields of the row, and
                    // both must decrypt to non-empty text before anything is sent.
                    String nationalityCode = Tools.decrypt(this_student.getNationality());
                    String passport_number = Tools.decrypt(this_student.getTravelDoc());
                    System.out.println(nationalityCode);
                    System.out.println(passport_number);
                    if (nationalityCode.length() > 0 && passport_number.length() > 0) {
                        String nationalityAbbrCODE = Tools.decrypt(this_student.getNationality_code());
                        System.out.println(nationalityAbbrCODE);
                        if (nationalityAbbrCODE.length() > 0) {
                            String deviceModel = Build.MODEL;
                            String deviceManufacturer = Build.MANUFACTURER;
                            String deviceSerial = Build.SERIAL;
                            String deviceOS = Build.VERSION.RELEASE;
                            TelephonyManager mngr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                            final String deviceID = getDeviceId(getContext());
                            DisplayMetrics metrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int width = metrics.widthPixels;
                            int height = metrics.heightPixels;
                            int density = metrics.densityDpi;
                            // Fields are joined with "||" in a fixed order: the fixed leading
                            // string, nationality code, upper-cased passport, manufacturer, model,
                            // serial, OS release, device id, width x height and density. For
                            // example, a 1080 by 2340 screen at 440 dpi ends the string with
                            // "1080x2340||440". A null device id is joined as the text "null". The
                            // whole string is then encrypted.
                            String compoundData = "VRID_APP_KEY_PLACEHOLDER" + "||" + nationalityAbbrCODE + "||" + passport_number.toUpperCase() + "||" + deviceManufacturer + "||" + deviceModel + "||" + deviceSerial + "||" + deviceOS + "||" + deviceID + "||" + width + "x" + height + "||" + density;
                            compoundData = Tools.encrypt(compoundData);
                            Log.e("MY BEAUTIFUL STRING0 ", compoundData);
                            JSONObject validation_request = new JSONObject();
                            validation_request.put(DATA_TAG, compoundData);

                             /* Call AsyncTask */
                            transmitter = new JSONTransmitter(getResources().getString(R.string.ValidationServiceURL), ProfileFragment.this);
                            // The fragment is passed as the TaskListener, so results come back
                            // through onTaskStarted, onTaskCancelled and onTaskCompleted.
                            transmitter.execute(validation_request);
                        } else {
                            AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> b1
                                    = new AbstractMap.SimpleEntry<>(getString(R.string.message_ok), null);
                            ((MainActivity) getActivity())
                                    .displayAlert(
                                            getResources().getString(R.string.title_alert_country),
                                            getResources().getString(R.string.message_alert_country),
                                            R.drawable.alert,
                                            null,
                                            b1,
                                            true);
                        }
                    } else {
                        AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> b1
                                = new AbstractMap.SimpleEntry<>(getString(R.string.message_ok), (dialog, which) -> dialog.dismiss());
                        ((MainActivity) getActivity())
                                .displayAlert(
                                        getResources().getString(R.string.title_alert_missing_info),
                                        getResources().getString(R.string.message_alert_verification_missing),
                                        R.drawable.alert,
                                        null,
                                        b1,
                                        true);
                    }
                } catch (Exception e) {

                    // Errors are only logged by type. No alert is shown, and mRunning and the
                    // dialog stay as they were.
                    if (e instanceof JSONException) {
                        Log.e("JSON ERROR", "Unable to add JSON parameter to the request");

                    } else {
                        if (e instanceof NullPointerException) {
                            Log.e("NULL POINTER ERROR", "Trying to call method of a null Object");
                        } else {
                            Log.e("UNKNOWN ERROR", "An unknown error occured");
                        }
                    }
                    e.printStackTrace();
                }
            } else {
                AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> b1
                        = new AbstractMap.SimpleEntry<>(getString(R.string.message_ok),
                        (dialog, which) -> dialog.dismiss());
                ((MainActivity) getActivity())
                        .displayAlert(
                                getResources().getString(R.string.title_alert_no_internet),
                                getResources().getString(R.string.message_alert_no_internet),
                                R.drawable.alert,
                                null,
                                b1,
                                true
                        );
            }
        } else {
            // Permission not held: OK opens this app's system settings page, where the user can
            // grant it.
            AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> b1
                    = new AbstractMap.SimpleEntry<>(getString(R.string.message_ok), (dialog, which) -> {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                getContext().startActivity(intent);
            });
            ((MainActivity) getActivity())
                    .displayAlert(
                            getResources().getString(R.string.title_permission_ask_phone),
                            getResources().getString(R.string.permission_not_granted),
                            R.drawable.alert,
                            null,
                            b1,
                            true);
        }
    }

    @Override
    public boolean isRunning() {
        return this.mRunning;
    }

    /**
     * Shows a non-cancelable progress dialog that stays up across both requests.
     * closeLoadingDialog and updateLoadingDialog act only while it is showing, so calling them
     * twice does no harm.
     */
    public void displayLoadingDialog(Activity activity) {
        this.pDialog = new ProgressDialog(activity);
        this.pDialog.setMessage(getResources().getString(R.string.message_validating));
        this.pDialog.setCancelable(false);
        this.pDialog.show();
    }

    public void closeLoadingDialog() {
        if ((this.pDialog != null) && (this.pDialog.isShowing())) {
            this.pDialog.dismiss();
            this.pDialog = null;
        }
    }

    public void updateLoadingDialog(String msg) {
        if ((this.pDialog != null) && (this.pDialog.isShowing())) {
            this.pDialog.setMessage(msg);
        }
    }

    /**
     * Called when the validation request starts. It opens the loading dialog that
     * onVerificationStarted later retitles.
     */
    @Override
    public void onTaskStarted() {
        this.mRunning = true;
        displayLoadingDialog(getActivity());
    }

    @Override
    public void onTaskCancelled() {
        // Cancelling the validation clears the running flag and closes the dialog, so no second
        // step follows.
        this.mRunning = false;
        closeLoadingDialog();
    }

    /**
     * When isValid is true, the nationality code and passport from row 1 are re-encrypted and sent
     * to the verification service with the caller "emgs" and the server's token. The loading
     * dialog stays open across this hand-off.
     */
    @Override
    public void onTaskCompleted(JSONObject validation_output) {
        try {
            // A missing isValid key throws and reaches the catch at the end, which closes the
            // dialog.
            boolean result = validation_output.getBoolean(VALIDATION_STATUS);
            if (result) {
                System.out.println("Validation Result");
                JSONObject verification_request = new JSONObject();
                String nationalityCode = Tools.decrypt(this_student.getNationality_code());
                String passport_number = Tools.decrypt(this_student.getTravelDoc());
                System.out.println(passport_number);
                System.out.println(nationalityCode);
                // nationalityCode here comes from getNationality_code, unlike the check in
                // getVerification, which uses getNationality.
                if (nationalityCode.length() > 0 && passport_number.length() > 0) {
                    verification_request.put(ProfileFragment.TAG_NATIONALITY, Tools.encrypt(nationalityCode));
                    verification_request.put(ProfileFragment.TAG_TRAVEL_DOC, Tools.encrypt(passport_number));
                    verification_request.put(ProfileFragment.TAG_CALLER, Tools.encrypt("emgs"));
                    verification_request.put(ProfileFragment.TAG_TOKEN, Tools.encrypt(validation_output.getString(ProfileFragment.TAG_TOKEN)));
                    System.out.println("VerificationStart");
                    verification_transmitter = new VerificationJSONTransmitter(getResources().getString(R.string.VerificationServiceURL), this);
                    verification_transmitter.execute(verification_request);
                } else {
                    // Empty code or passport: nothing is sent and a country alert is shown.
                    this.mRunning = false;
                    AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> b1
                            = new AbstractMap.SimpleEntry<>(getString(R.string.message_ok), null);
                    ((MainActivity) requireActivity())
                            .displayAlert(
                                    getResources().getString(R.string.title_alert_country),
                                    getResources().getString(R.string.message_alert_country),
                                    R.drawable.alert,
                                    null,
                                    b1,
                                    true);
                }
            } else {
                // When isValid is false, the server's message_title and message_details are shown
                // as plain text. A missing key throws, and the catch below closes the dialog.
                AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> b1
                        = new AbstractMap.SimpleEntry<>(getString(R.string.message_ok), null);
                closeLoadingDialog();
                String error_title = validation_output.getString(ProfileFragment.TAG_ERROR_TITLE);
                String error_message = validation_output.getString(ProfileFragment.TAG_ERROR_MESSAGE);
                ((MainActivity) requireActivity())
                        .displayAlert(
                                error_title,
                                error_message,
                                R.drawable.fail,
                                null,
                                b1,
                                true);
                this.mRunning = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeLoadingDialog();
            this.mRunning = false;
        }
    }

    @Override
    public void onVerificationStarted() {
        // The dialog from the validation step is reused and only its message changes.
        this.mRunning = true;
        updateLoadingDialog(getResources().getString(R.string.message_verifying));
    }

    @Override
    public void onVerificationCancelled() {


        // Cancelling the verification clears the running flag and closes the dialog without saving
        // anything.
        this.mRunning = false;
        closeLoadingDialog();
    }

    /**
     * Outcomes: found with error "expired" shows the expired alert; found with isValid as the
     * string "false" shows a toast; any other found response shows a success alert whose OK saves
     * the data. Not found shows the server's title and message after decrypting them. A failure
     * while handling any of these falls back to the undecrypted title and message.
     */
    @Override
    public void onVerificationCompleted(JSONObject verification_output) {
        try {
            System.out.println("Check result here");
            System.out.println(verification_output);
            // Gson serializes the JSONObject only for console output.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String json = gson.toJson(verification_output);
            System.out.println(json);
            // Stored in a field so that the OK listener below can read it after this method
            // returns.
            response_object = verification_output;
            try {
                Boolean check = response_object.getBoolean(TAG_FOUND);
                System.out.println("Check found here");
                System.out.println(response_object.getBoolean(TAG_FOUND));
                if (check) {

                    // The "expired" case is only checked when the key is present, so a found
                    // response without an error key goes on to the next checks.
                    boolean condition = response_object.has(TAG_ERROR) && response_object.getString(TAG_ERROR).equals("expired");
                    if (condition) {
                        AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> b1
                                = new AbstractMap.SimpleEntry<>(getString(R.string.message_ok), null);
                        ((MainActivity) requireActivity())
                                .displayAlert(
                                        getResources().getString(R.string.title_alert_expired),
                                        getResources().getString(R.string.message_alert_expired),
                                        R.drawable.alert,
                                        null,
                                        b1,
                                        true);

                        if (verifyButton != null) {
                            verifyButton.requestFocus();
                        }
                        closeLoadingDialog();
                        this.mRunning = false;

                    } else {

                        // Matched on the raw JSON text, so only the string value "false" triggers
                        // this. A boolean false prints without quotes and does not match.
                        if (response_object.toString().contains("\"isValid\":\"false\"")) {
                            Toast.makeText(getActivity(), "Problem with server verification.", Toast.LENGTH_SHORT).show();
                            closeLoadingDialog();
                            this.mRunning = false;
                        } else {

                            // Read only to confirm that a student object exists. A missing one
                            // throws into the inner catch.
                            JSONObject mStudent = response_object.getJSONObject(TAG_STUDENT);
                            System.out.println("after Verification");
                            AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> b1
                                    = new AbstractMap.SimpleEntry<>(getString(R.string.message_ok), (dialog, which) -> {
                                this.mRunning = false;
                                closeLoadingDialog();
                                saveStudentData(response_object);
                            });
                            ((MainActivity) requireActivity())
                                    .displayAlert(
                                            getResources().getString(R.string.title_success_verified),
                                            getResources().getString(R.string.message_success_verified),
                                            R.drawable.success,
                                            null,
                                            b1,
                                            false);
                        }
                    }
                } else {

                    // Not found: the title and message arrive encrypted and are decrypted before
                    // they are shown.
                    String error_title = Tools.decrypt(response_object.getString(ProfileFragment.TAG_ERROR_TITLE));
                    String error_message = Tools.decrypt(response_object.getString(ProfileFragment.TAG_ERROR_MESSAGE));
                    AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> b1
                            = new AbstractMap.SimpleEntry<>(getString(R.string.message_ok), null);
                    ((MainActivity) getActivity())
                            .displayAlert(
                                    error_title,
                                    error_message,
                                    R.drawable.fail,
                                    null,
                                    b1,
                                    true);
                    if (verifyButton != null) {
                        verifyButton.requestFocus();
                    }
                    closeLoadingDialog();
                    this.mRunning = false;
                }
            } catch (Exception e) {
                // Inner failure, such as a missing key or a failed decrypt: the undecrypted title
                // and message are shown. If those keys are missing too, the outer catch only
                // closes the dialog.
                String error_title = response_object.getString(ProfileFragment.TAG_ERROR_TITLE);
                String error_message = response_object.getString(ProfileFragment.TAG_ERROR_MESSAGE);
                AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> b1
                        = new AbstractMap.SimpleEntry<>(getString(R.string.message_ok), null);
                ((MainActivity) getActivity())
                        .displayAlert(
                                error_title,
                                error_message,
                                R.drawable.fail,
                                null,
                                b1,
                                true);
                if (verifyButton != null) {
                    verifyButton.requestFocus();
                }
                closeLoadingDialog();
                this.mRunning = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeLoadingDialog();
            this.mRunning = false;
        }
    }

    /**
     * Reads every field of the student object, encrypting the text values and parsing the
     * dd/MM/yyyy dates. It then writes them to student row 1 together with the PIN from
     * preferences and the current time, and updates the isVerfied, isAccessExpired, hasInsurance
     * and hasIkad flags. It returns true only when the insurance type is non-empty. A missing key
     * or an unparsable date throws before the database is touched, and the method then returns
     * false.
     */
    public boolean saveStudentData(JSONObject data) {
        try {
            JSONObject valid_student = data.getJSONObject(TAG_STUDENT);
            String app_ID = Tools.encrypt(valid_student.getString(TAG_APP_ID));

            String full_name = Tools.encrypt(valid_student.getString(TAG_FULL_NAME));

            String passport_number = Tools.encrypt(valid_student.getString(TAG_TRAVEL_DOC));

            Date dob = dateFormat.parse(valid_student.getString(TAG_DOB));

            String gender = Tools.encrypt(valid_student.getString(TAG_GENDER));

            String nationality_label = Tools.encrypt(valid_student.getString(TAG_NATIONALITY_LABEL));

            String uni_ID = Tools.encrypt(valid_student.getString(TAG_UNI_ID));

            String uni_NAME = Tools.encrypt(valid_student.getString(TAG_UNI_NAME));

            String uni_ADDR = Tools.encrypt(valid_student.getString(TAG_UNI_ADDR));

            String uni_CITY = Tools.encrypt(valid_student.getString(TAG_UNI_CITY));

            String uni_POST_code = Tools.encrypt(valid_student.getString(TAG_UNI_POST_CODE));

            String uni_STATE = Tools.encrypt(valid_student.getString(TAG_UNI_STATE));
            Date ikad_expiry = dateFormat.parse(valid_student.getString(TAG_IKAD_EXPIRY));

            String student_ID = Tools.encrypt(valid_student.getString(TAG_STUDENT_ID));

            Date ins_start = dateFormat.parse(valid_student.getString(TAG_INS_START));

            Date ins_void = dateFormat.parse(valid_student.getString(TAG_INS_VOID));

            String ins_type = Tools.encrypt(valid_student.getString(TAG_INS_TYPE));

            String ins_amount = Tools.encrypt(valid_student.getString(TAG_INS_AMOUNT));

            String md_status = Tools.encrypt(valid_student.getString(TAG_MD_STATUS));

            String md_what_todo = Tools.encrypt(valid_student.getString(TAG_WHAT_TO_DO));
            // The medical date is parsed twice: md_at is stored as it is, and m_Date is the base
            // for the computed expiry.
            Date md_at = dateFormat.parse(valid_student.getString(TAG_MD_DATE));
            Date m_Date = dateFormat.parse(valid_student.getString(TAG_MD_DATE));
            String course_title = Tools.encrypt(valid_student.getString(TAG_COURSE_NAME));

            String student_p_no = Tools.encrypt(valid_student.getString(TAG_STUDENT_PASS_NO));

            // Medical validity: six months after the check, but never past the iKad expiry
            Date newDate = m_Date;
            Calendar c = Calendar.getInstance();
            c.setTime(newDate);
            // Calendar.add keeps the day of month where it can and clamps it otherwise. For
            // example, the 31st plus six months lands on the 30th when the target month has 30
            // days.
            c.add(Calendar.MONTH, 6);
            newDate = c.getTime();

            Date finalDate = newDate;
            // When the iKad expiry is on or before the six-month date, it is used instead. For
            // example, a check in month 1 gives month 7, and an iKad ending in month 5 makes month
            // 5 the stored expiry.
            if (!ikad_expiry.after(newDate)) {
                finalDate = ikad_expiry;
            }

            Log.e("", " calculated medical details expiry date is " + dateFormat.format(finalDate));
            // The photo is kept as the Base64 string the server sends, which onCreateView decodes
            // later.
            String photo_data = valid_student.getString(TAG_PHOTO);

            SharedPreferences prefs = getContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);

            // The PIN comes from the "PIN" preference, which holds it encrypted as the student row
            // does.
            String pin = prefs.getString("PIN" , Tools.encrypt(""));

            // A fresh DatabaseHandler is opened here, shadowing the db field.
            DatabaseHandler db = new DatabaseHandler(getActivity());

            Student ikad_data = db.getStudent(1);


            String ikad_id = ikad_data.getIkadID();
            // The nationality code and iKad id are taken from the existing row, not from the
            // response.
            String nationality_code = Tools.encrypt(Tools.decrypt(ikad_data.getNationality_code()));
            if (ikad_data == null) {
                db.addStudent(new Student(
                        1, app_ID, full_name, passport_number, dob, gender, nationality_label, nationality_code,
                        null, uni_ID, uni_NAME, uni_ADDR, uni_CITY, uni_POST_code, uni_STATE, ikad_expiry,
                        ikad_id, student_ID, ins_start, ins_void, ins_type, ins_amount, md_status, md_at, finalDate,
                        md_what_todo, photo_data, pin, new Date(), null, 0, course_title, student_p_no));
                // Reassigns the pref and editor fields, so later reads in this fragment use the
                // same preference file as before.
                pref = requireActivity().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                editor = pref.edit();
                editor.putBoolean("isVerfied", true);
                editor.putBoolean("isAccessExpired", false);

                // A non-empty insurance type sets hasInsurance and hasIkad to true. An empty one
                // sets both to false, so the student card also shows the iKad prompt.
                if (valid_student.getString(TAG_INS_TYPE).length() != 0) {
                    editor.putBoolean("hasInsurance", true);
                    editor.putBoolean("hasIkad", true);
                    editor.apply();
                    return true;

                } else {
                    editor.putBoolean("hasInsurance", false);
                    editor.putBoolean("hasIkad", false);
                    editor.apply();
                }

            } else {

                // Replaces row 1 with the response data, keeping the existing iKad id and
                // nationality code.
                db.updateStudent(new Student(
                        1, app_ID, full_name, passport_number, dob, gender, nationality_label, nationality_code,
                        null, uni_ID, uni_NAME, uni_ADDR, uni_CITY, uni_POST_code, uni_STATE, ikad_expiry,
                        ikad_id, student_ID, ins_start, ins_void, ins_type, ins_amount, md_status, md_at, finalDate,
                        md_what_todo, photo_data, pin, new Date(), null, 0, course_title, student_p_no));

                pref = requireActivity().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                editor = pref.edit();
                editor.putBoolean("isVerfied", true);
                editor.putBoolean("isAccessExpired", false);

                if (valid_student.getString(TAG_INS_TYPE).length() != 0) {
                    editor.putBoolean("hasInsurance", true);
                    editor.putBoolean("hasIkad", true);
                    // commit writes to disk before returning true, while the other paths use
                    // apply, which writes in the background.
                    editor.commit();
                    return true;

                } else {
                    editor.putBoolean("hasInsurance", false);
                    editor.putBoolean("hasIkad", false);
                    editor.apply();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Copies the decrypted name, nationality, passport and student id of row 1 into App's static
     * fields in upper case, then opens CheckInFragment. If one of the first three fails, the
     * fields after it keep their earlier values, yet navigation still happens. A failure on the
     * student id alone is ignored.
     */
    private void gotoDigitalCheckIn() {

        Student s = new DatabaseHandler(getActivity()).getStudent(1);

        try {
            App.NAME = Tools.decrypt(s.getFullName()).toUpperCase();
            App.NATIONALITY = Tools.decrypt(s.getNationality()).toUpperCase();
            App.PASSPORT_NO = Tools.decrypt(s.getTravelDoc()).toUpperCase();

            try {
                App.STUDENT_ID = Tools.decrypt(s.getStudentId()).toUpperCase();

            } catch (Exception e) {

            }
        } catch (Exception e) {
            System.out.println(e);
        }


        CheckInFragment fragment = new CheckInFragment();

        ((MainActivity) requireActivity()).goTo(fragment);

    }

    private void gotoPreentry() {

        PreEntryFragment fragment = new PreEntryFragment();

        ((MainActivity) requireActivity()).goTo(fragment);

    }

    /**
     * Opens MyIKadFragment only when hasIkad is set. Otherwise it asks whether to run
     * getVerification.
     */
    private void gotoStudentCard() {

        if (!pref.getBoolean("hasIkad", false)) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

            alertDialogBuilder.setTitle("No iKad");
            alertDialogBuilder
                    .setMessage("You haven't verify your iKad Information. Would you like to continue?")
                    .setNegativeButton("NO",
                            (dialog, id) -> dialog.dismiss()
                    )
                    .setPositiveButton("YES",
                            (dialogInterface, i) -> {

                                dialogInterface.dismiss();
                                getVerification();

                            }
                    );
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

        } else {

            MyIKadFragment fragment = new MyIKadFragment();

            ((MainActivity) requireActivity()).goTo(fragment);

        }

    }

    /**
     * Same checks as position 2 in onItemClick: with neither insurance nor iKad it offers
     * verification, with an iKad but no insurance it shows the no-insurance alert, and otherwise
     * it opens MyInsuranceCardFragment.
     */
    private void gotoInsuranceCard() {

        if (!pref.getBoolean("hasInsurance", false)) {

            if (!pref.getBoolean("hasIkad", false)) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                alertDialogBuilder.setTitle("No iKad");
                alertDialogBuilder
                        .setMessage("You haven't verify your iKad Information. Would you like to continue?")
                        .setNegativeButton("NO",
                                (dialog, id) -> dialog.dismiss()
                        )
                        .setPositiveButton("YES",
                                (dialogInterface, i) -> {

                                    dialogInterface.dismiss();
                                    getVerification();

                                }
                        );
                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();

            } else {

                AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> b1
                        = new AbstractMap.SimpleEntry<>(getString(R.string.message_ok), null);
                // The alert is kept in the dialog field, as in onItemClick.
                dialog = ((MainActivity) requireActivity())
                        .displayAlert(
                                getResources().getString(R.string.title_alert_no_insurance),
                                getResources().getString(R.string.message_alert_no_insurance),
                                R.drawable.alert,
                                null,
                                b1,
                                true
                        );

            }

        } else {

            MyInsuranceCardFragment fragment = new MyInsuranceCardFragment();

            ((MainActivity) requireActivity()).goTo(fragment);

        }

    }
}
