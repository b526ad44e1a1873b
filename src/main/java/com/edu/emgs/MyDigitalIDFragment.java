/*
 * Shows the student's digital i-Kad card. It loads student row 1 from the local database, decrypts
 * its fields with Tools.decrypt and falls back to values in the "MyPref" shared preferences when a
 * field is null. The card is filled only when a student row exists and the "isVerfied" flag is
 * set. Without a stored PIN the user is sent to SetPinDialogFragment; with one, a biometric prompt
 * or the PIN dialog sets a persisted "authenticated" flag that reveals browser_layout. A Handler
 * loop redraws a QR code, pull-to-refresh fetches fresh data over Volley into both the row and the
 * preferences, and a three-page ViewPager of local HTML screens ends by opening
 * VerificationAltFragment.
 */
package com.edu.emgs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.edu.emgs.component.CustomDialogFragment;
import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.parse.Parse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Implements PinCallback so SetPinDialogFragment, opened by popupPIN, hands the new PIN back
 * through onPinNextPressed.
 */
public class MyDigitalIDFragment extends MyFragment implements SetPinDialogFragment.PinCallback {

    public static final int INDEX = 3;
    public static final String TITLE = "My i-Kad";
    /**
     * Bundle key under which onSaveInstanceState keeps the digits typed into the PIN dialog; the
     * view methods read it back into pin_val when the view is rebuilt.
     */
    private static final String PIN_VALUE = "pin_value";
    /**
     * Assigned in onCreate from the application context and reassigned from the activity in the
     * view methods; both calls name the same "MyPref" file, so every read sees the same values.
     */
    private SharedPreferences pref;
    private static final String PREF_NAME = "MyPref";
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
    /**
     * Reused by both the biometric success path and the PIN dialog listener to write the
     * "authenticated" flag.
     */
    private SharedPreferences.Editor editor;
    /**
     * Kept so onSaveInstanceState can ask the open PIN dialog for the digits typed so far; stays
     * null until showPinDialog runs.
     */
    private PinDialogFragment newFragment;
    /**
     * Runs the QR code's refresh loop until the fragment is destroyed.
     */
    private final Handler handler = new Handler();
    /**
     * PIN digits restored from saved state and passed to the PIN dialog, so a rotation keeps
     * partial input; empty when nothing was saved.
     */
    private String pin_val = "";
    /**
     * Restored in onCreate from the "Dialog" entry of saved state and shown again when present.
     */
    CustomDialogFragment dialog;
    DatabaseHandler db;
    TextView  tv_name, tv_passport_no, tv_course, tv_gender, tv_country, tv_Uniname,tv_viewDigital;
    ImageView digitalprofile_photo;
    /**
     * Student row with id 1, the only row this fragment reads; most of its text fields are stored
     * encrypted and go through Tools.decrypt before display, but the photo does not.
     */
    Student this_student;
    private static final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    private ViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    private Button btnSkip, btnNext;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    /**
     * Layout ids of the welcome pages; its length fixes the page count, the dot count and the
     * index at which Next leaves the pager.
     */
    private int[] layouts;
    /**
     * Points at the WebView of whichever page the adapter inflated last, which need not be the
     * page on screen.
     */
    public WebView myWebView;
    CardView roundCardView2;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Decrypted PIN from the student row; null, empty or blank means no PIN has been set.
     */
    String PINfromdb;
    LinearLayout student_info1, student_info2, button_showQR, button_hideQR;
    Button checkin;
    private ImageView qr_code;
    TextView lbl_digital_title;
    ImageView lbl_digital_logo;


    LinearLayout ikad_need_to_be_verified;
    LinearLayout browser_layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view is looked up here once, except tv_name and the other detail labels, which are
        // looked up only in the stored-PIN branch below.
        View view = inflater.inflate(R.layout.fragment_my_digital_id, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swiperefreshprofile);

        viewPager = view.findViewById(R.id.view_pager);
        dotsLayout = view.findViewById(R.id.layoutDots);
        btnSkip = view.findViewById(R.id.btn_skip);
        btnNext = view.findViewById(R.id.btn_next);
        tv_viewDigital = view.findViewById(R.id.tvViewDigital);
        browser_layout = view.findViewById(R.id.browser_layout);
        student_info1 = view.findViewById(R.id.student_info1);
        student_info2 = view.findViewById(R.id.student_info2);
        ikad_need_to_be_verified  = view.findViewById(R.id.ikad_need_to_be_verified);
        checkin = view.findViewById(R.id.button_checkin);
        button_showQR =  view.findViewById(R.id.button_showQR);
        button_hideQR =  view.findViewById(R.id.button_hideQR);
        lbl_digital_title =  view.findViewById(R.id.lbl_digital_title);
        lbl_digital_logo = view.findViewById(R.id.lbl_digital_logo);
        digitalprofile_photo = view.findViewById(R.id.digitalprofile_photo);
        roundCardView2 = view.findViewById(R.id.roundCardView2);
        qr_code = view.findViewById(R.id.qr_code);

        //Show Hide Navigation Bar
        Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).setShowHideAnimationEnabled(false);
        ((AppCompatActivity) requireActivity()).getSupportActionBar().show();

        //Get the user info from the table student
        db = new DatabaseHandler(getActivity());
        // Reads row 1 only; a null result sends control to the final branch, which just hides
        // browser_layout and leaves the card unfilled.
        this_student = db.getStudent(1);

        // Debug output of the preferences that later serve as fallbacks for gender and course.
        System.out.println(pref.getAll().containsKey("PIN"));
        System.out.println(pref.getString("gender",""));
        System.out.println(pref.getString("mc_application_id",""));
        System.out.println(pref.getString("course_name",""));

        // SharedPreferences.getString throws ClassCastException when the key holds a non-string
        // value; the catch then sets the student id to empty.
        try {
            App.STUDENT_ID = (pref.getString("entity_id", ""));
        } catch (Exception ex) {
            App.STUDENT_ID = "";
        }

        // Both a stored student and the "isVerfied" preference are required; the same gate guards
        // onViewCreated and the pull-to-refresh request.
        if(this_student != null && pref.getBoolean("isVerfied", false) ) {

            // Until the user authenticates, tv_viewDigital stays visible and browser_layout stays
            // hidden; the success paths swap the two.
            browser_layout.setVisibility(View.GONE);
            tv_viewDigital.setVisibility(View.VISIBLE);


            try {
                // If decryption throws, PINfromdb keeps its previous value, which is null on a
                // freshly built fragment, so the no-PIN alert below is shown.
                PINfromdb = Tools.decrypt(this_student.getPin());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Null, empty and whitespace-only PINs all count as missing; the null test must come
            // first so the string calls never run on null.
            if (PINfromdb == null || PINfromdb.equals("") || PINfromdb.trim().equals("")) {
                // Dismisses the alert and then opens the PIN creation dialog; any failure there is
                // only printed.
                DialogInterface.OnClickListener listener = (dialog, which) -> {
                    dialog.dismiss();

                    try  {
                        MyDigitalIDFragment.this.popupPIN();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                };
                // Pairs the OK label with its listener, the form displayAlert takes for a button;
                // the other button slot is passed null.
                AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> pos_btn = new AbstractMap.SimpleEntry<>(getResources().getString(R.string.message_ok), listener);
                ((MainActivity) requireActivity()).displayAlert("No Stored PIN", "Please make sure you create valid PIN number", R.drawable.alert, null, pos_btn, false);

            } else {
                // Stored-PIN branch: the card header is revealed and the verify prompt hidden
                // before the fields are filled.
                lbl_digital_title.setVisibility(View.VISIBLE);
                lbl_digital_logo.setVisibility(View.VISIBLE);
                ikad_need_to_be_verified.setVisibility(View.GONE);

                Log.d("authenticated_1", "onCreateView: ");

                //QR Code Generation
                qr_code = view.findViewById(R.id.qr_code);
                // The runnable reschedules itself from finally, so the QR image is redrawn every
                // 500000 ms (8 minutes 20 seconds) even after a failed draw; onDestroy clears the
                // handler to stop it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Built from the stored values without Tools.decrypt, unlike the
                            // labels; nationality code "A" and travel document "B" give the QR
                            // content "A:B".
                            String code = this_student.getNationality_code()+":"+this_student.getTravelDoc();
                            qrGeneration(code);
                        } catch (Exception e) {
                        } finally {
                            handler.postDelayed(this, 500000);
                        }
                    }
                });

                // Each field is filled in its own try, so a decryption failure in one leaves the
                // rest of the card filled.
                tv_name = view.findViewById(R.id.name);
                try {
                    tv_name.setText(Tools.decrypt(this_student.getFullName()).toUpperCase());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                tv_passport_no = view.findViewById(R.id.passport_no);
                try {
                    tv_passport_no.setText(Tools.decrypt(this_student.getTravelDoc()).toUpperCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                tv_country = view.findViewById(R.id.country);
                try {
                    tv_country.setText(Tools.decrypt(this_student.getNationality()).toUpperCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                tv_gender = view.findViewById(R.id.gender);



                try {
                    System.out.println("gender");
                    System.out.println(pref.getString("gender",""));

                    // A null gender in the row falls back to the "gender" preference: any value
                    // containing "1" shows MALE, and anything else, including an empty or missing
                    // value, shows FEMALE. A stored gender is shown decrypted but not upper-cased.
                    if (this_student.getGender() == null){

                        if(pref.getString("gender","").contains("1")){
                            tv_gender.setText("MALE");
                        }else{
                            tv_gender.setText("FEMALE");
                        }



                    }else{
                        tv_gender.setText(Tools.decrypt(this_student.getGender()));
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

                tv_course = view.findViewById(R.id.course);
                try {
                    // A null course in the row falls back to the "course_name" preference,
                    // upper-cased, which is empty when that key is missing.
                    if (this_student.getCourseName()==null){
                        tv_course.setText(pref.getString("course_name","").toUpperCase());
                    }else{
                        tv_course.setText(Tools.decrypt(this_student.getCourseName()).toUpperCase());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                tv_Uniname = view.findViewById(R.id.uniname);
                try {
                    // With no university in the row, the "ihe_name" preference is shown as stored.
                    // getStudentInfo writes that key only for names longer than two characters;
                    // without it a prompt to verify is shown at text size 10.
                    if (this_student.getUniName()==null){
                        if (pref.getAll().containsKey("ihe_name")) {
                            tv_Uniname.setText(pref.getString("ihe_name",""));
                        }else{
                            tv_Uniname.setText("Please Verify iKad for this information");
                            tv_Uniname.setTextSize(10);
                        }

                    }else{
                        tv_Uniname.setText(Tools.decrypt(this_student.getUniName()).toUpperCase());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }



                try {
                    // The photo is a Base64 string from the row, or else from the "photo"
                    // preference, decoded with default flags. BitmapFactory returns null for bytes
                    // it cannot decode, which leaves the image view empty; Base64.decode throws on
                    // malformed input, which the catch below prints.
                    if (this_student.getPhoto() == null){
                        String strStudentphoto=(pref.getString("photo", ""));
                        System.out.println("photo1");
                        System.out.println(strStudentphoto);
                        byte[] decodedString = Base64.decode(strStudentphoto, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        RoundImage roundedImage = new RoundImage(decodedByte);
                        digitalprofile_photo.setImageBitmap(decodedByte);
                    }else{
                        String strStudentphoto = this_student.getPhoto();
                        System.out.println("photo2");
                        System.out.println(strStudentphoto);
                        byte[] decodedString = Base64.decode(strStudentphoto, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        RoundImage roundedImage = new RoundImage(decodedByte);
                        digitalprofile_photo.setImageBitmap(decodedByte);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Re-fetched through the activity; it names the same "MyPref" file that onCreate
                // opened.
                pref = requireActivity().getSharedPreferences(MyDigitalIDFragment.PREF_NAME, MyDigitalIDFragment.PRIVATE_MODE);

                // The persisted flag from an earlier biometric or PIN success skips the prompt on
                // later visits.
                if (pref.contains("authenticated") && pref.getBoolean("authenticated", false)) {

                    System.out.println("after authenticate go here?");

                    browser_layout.setVisibility((View.VISIBLE));
                    tv_viewDigital.setVisibility(View.GONE);


                } else {

                    // Restores digits typed into the PIN dialog before recreation, so
                    // showFingerPrint can hand them to the PIN dialog again.
                    if (savedInstanceState != null) {

                        pin_val = savedInstanceState.getString(PIN_VALUE);

                    }
                    // Starts biometric authentication; its error path, which includes the "Use
                    // PIN" button, falls back to the PIN dialog.
                    showFingerPrint();

                }
            }
        } else {
            browser_layout.setVisibility(View.GONE);
        }

        // The listener is set outside the verification checks, so check-in is reachable in every
        // branch.
        checkin.setOnClickListener(view1 -> {
            try {

                gotoDigitalCheckIn();

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // student_info1 is hidden first, but it still reports its size from the last layout pass,
        // so the QR card takes exactly the footprint of the text card.
        button_showQR.setOnClickListener(view1 -> {
            try {
                student_info1.setVisibility(View.GONE);
                System.out.println("Student Info: "+ student_info1.getWidth());
                ViewGroup.LayoutParams params = student_info2.getLayoutParams();
                params.height = student_info1.getHeight();
                params.width = student_info1.getWidth();
                student_info2.setLayoutParams(params);

                student_info2.setVisibility(View.VISIBLE);
                button_showQR.setVisibility(View.GONE);
                button_hideQR.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Restores the text card and the show button; the QR card keeps the size copied onto it
        // earlier.
        button_hideQR.setOnClickListener(view1 -> {
            try {
                student_info1.setVisibility(View.VISIBLE);
                student_info2.setVisibility(View.GONE);
                button_showQR.setVisibility(View.VISIBLE);
                button_hideQR.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The spinner is shown for a fixed 2000 ms and cleared before the network call starts, so
        // it does not track the request.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(true);

            new Handler().postDelayed(() -> {

                swipeRefreshLayout.setRefreshing(false);
                try {
                    // Same gate as the card: no request is sent for a missing or unverified
                    // student.
                    if(this_student != null && pref.getBoolean("isVerfied", false) ) {


                        getStudentInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 2000);
        });


        return view;
    }

    /**
     * Copies the decrypted, upper-cased identity into the static App fields, then opens
     * CheckInFragment.
     */
    private void gotoDigitalCheckIn() {


        // Reads row 1 afresh instead of using this_student, so it does not depend on whether the
        // card was filled.
        DatabaseHandler db = new DatabaseHandler(getActivity());
        Student this_student = db.getStudent(1);
        try {

            App.NAME = Tools.decrypt(this_student.getFullName()).toUpperCase();
            App.NATIONALITY = Tools.decrypt(this_student.getNationality()).toUpperCase();
            App.PASSPORT_NO = Tools.decrypt(this_student.getTravelDoc()).toUpperCase();
            // The student id has its own try, so a failure there keeps the name, nationality and
            // passport already set. If the outer block fails partway, the values set before the
            // failure stay in place.
            try{
                App.STUDENT_ID = Tools.decrypt(this_student.getStudentId()).toUpperCase();
            }catch (Exception e){

            }
        }catch (Exception e){
            System.out.println(e);
        }

        // Navigation runs whatever the decryption outcome.
        MyFragment checkinFragment = new CheckInFragment();
        ((MainActivity)requireActivity()).goTo(checkinFragment);


    }

    /**
     * Renders the text as a 564 by 564 QR matrix and copies it pixel by pixel into an RGB_565
     * bitmap, which is 318096 setPixel calls. Set bits become black and the rest white; a
     * WriterException is printed and the previous image is kept.
     */
    private void qrGeneration(String qrCode) {

        com.google.zxing.qrcode.QRCodeWriter writer = new com.google.zxing.qrcode.QRCodeWriter();
        try {
            // The loops use the matrix's own width and height, so the bitmap follows whatever size
            // the encoder returns.
            BitMatrix bitMatrix = writer.encode(qrCode, BarcodeFormat.QR_CODE, 564, 564);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            // qr_code is looked up in onCreateView before the refresh loop's first run.
            qr_code.setImageBitmap(bmp);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so pref is ready when the view code reads it.
        pref = requireActivity().getApplicationContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);

        if (savedInstanceState != null) {

            // A dialog saved under "Dialog" is shown again on the activity's fragment manager with
            // tag "tag".
            dialog = savedInstanceState.getParcelable("Dialog");

            if(dialog != null) {

                dialog.show(getActivity().getSupportFragmentManager(), "tag");

            }

        }
    }


    /**
     * Opens the PIN dialog prefilled with pinVal. When the dialog calls its listener, the
     * "authenticated" flag is persisted and tv_viewDigital is swapped for browser_layout.
     */
    private void showPinDialog(String pinVal) {
        DialogInterface.OnClickListener listener = (dialog, which) -> {

            editor = pref.edit();
            editor.putBoolean("authenticated", true);
            editor.apply();

            browser_layout.setVisibility((View.VISIBLE));
            tv_viewDigital.setVisibility(View.GONE);


        };

        newFragment = new PinDialogFragment(R.string.pinDialogTitle, listener, pinVal);
        // Retained across configuration changes; newFragment keeps a reference so its typed digits
        // can be saved.
        newFragment.setRetainInstance(true);
        newFragment.show(getChildFragmentManager(), "dialog");
    }

    private void showFingerPrint() {
        // Callbacks are delivered on the main executor, so they can touch views directly.
        Executor executor = ContextCompat.getMainExecutor(requireContext());

        final BiometricPrompt biometricPrompt = new BiometricPrompt(MyDigitalIDFragment.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Log.i("onAuthenticationError", "TRUE");
                // Any error, including cancellation and the "Use PIN" negative button, opens the
                // PIN dialog with the saved digits.
                showPinDialog(pin_val);

            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);


                Log.i("onAuthenticatSucceeded", "TRUE");


                // Persisting the flag lets later visits skip the prompt, as checked in
                // onCreateView and onViewCreated.
                editor = pref.edit();
                editor.putBoolean("authenticated", true);
                editor.apply();

                browser_layout.setVisibility((View.VISIBLE));
                tv_viewDigital.setVisibility(View.GONE);

            }

            @Override
            public void onAuthenticationFailed() {
                // A single unrecognised biometric only logs; the prompt stays open for another
                // try.
                super.onAuthenticationFailed();

                Log.i("onAuthenticationFailed", "TRUE");

            }
        });

        // BiometricPrompt requires negative button text when device credentials are not allowed;
        // pressing it ends in onAuthenticationError.
        final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock feature")
                .setSubtitle("Unlock using your biometric credential")
                .setNegativeButtonText("Use PIN")
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Repeats the card fill of onCreateView behind the same gate, using the labels looked up
        // there. It does not start the biometric prompt; it only restores pin_val.
        if(this_student != null && pref.getBoolean("isVerfied", false) ) {


            lbl_digital_title.setVisibility(View.VISIBLE);
            lbl_digital_logo.setVisibility(View.VISIBLE);
            ikad_need_to_be_verified.setVisibility(View.GONE);


            Log.d("authenticated_1", "onCreateView: ");

            //QR Code Generation, in place of the loop onCreateView started
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String code = this_student.getNationality_code()+":"+this_student.getTravelDoc();
                        qrGeneration(code);
                    } catch (Exception e) {
                        System.out.println(e);
                    } finally {
                        handler.postDelayed(this, 500000);
                    }
                }
            });

            // Each label is filled in its own try, so a failure in one field does not stop the
            // rest.
            try {
                tv_name.setText(Tools.decrypt(this_student.getFullName()).toUpperCase());

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                tv_passport_no.setText(Tools.decrypt(this_student.getTravelDoc()).toUpperCase());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                tv_country.setText(Tools.decrypt(this_student.getNationality()).toUpperCase());
            } catch (Exception e) {
                e.printStackTrace();
            }



            try {
                System.out.println("gender");
                System.out.println(pref.getString("gender",""));

                // Same fallbacks as in onCreateView: a null gender uses the preference, where a
                // value containing "1" means MALE.
                if (this_student.getGender() == null){

                    if(pref.getString("gender","").contains("1")){
                        tv_gender.setText("MALE");
                    }else{
                        tv_gender.setText("FEMALE");
                    }



                }else{
                    tv_gender.setText(Tools.decrypt(this_student.getGender()));
                }


            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                if (this_student.getCourseName()==null){
                    tv_course.setText(pref.getString("course_name","").toUpperCase());
                }else{
                    tv_course.setText(Tools.decrypt(this_student.getCourseName()).toUpperCase());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                if (this_student.getUniName()==null){
                    if (pref.getAll().containsKey("ihe_name")) {
                        tv_Uniname.setText(pref.getString("ihe_name",""));
                    }else{
                        tv_Uniname.setText("Please Verify iKad for this information");
                        tv_Uniname.setTextSize(10);
                    }

                }else{
                    tv_Uniname.setText(Tools.decrypt(this_student.getUniName()).toUpperCase());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }



            try {
                if (this_student.getPhoto() == null){
                    String strStudentphoto=(pref.getString("photo", ""));
                    System.out.println("photo1");
                    System.out.println(strStudentphoto);
                    byte[] decodedString = Base64.decode(strStudentphoto, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    RoundImage roundedImage = new RoundImage(decodedByte);
                    digitalprofile_photo.setImageBitmap(decodedByte);
                }else{
                    String strStudentphoto = this_student.getPhoto();
                    System.out.println("photo2");
                    System.out.println(strStudentphoto);
                    byte[] decodedString = Base64.decode(strStudentphoto, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    RoundImage roundedImage = new RoundImage(decodedByte);
                    digitalprofile_photo.setImageBitmap(decodedByte);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            pref = requireActivity().getSharedPreferences(MyDigitalIDFragment.PREF_NAME, MyDigitalIDFragment.PRIVATE_MODE);

            if (pref.contains("authenticated") && pref.getBoolean("authenticated", false)) {

                browser_layout.setVisibility((View.VISIBLE));
                tv_viewDigital.setVisibility(View.GONE);


            } else {

                // Only pin_val is restored here; the prompt itself was started by onCreateView.
                if (savedInstanceState != null) {

                    pin_val = savedInstanceState.getString(PIN_VALUE);

                }
            }
        } else {
            browser_layout.setVisibility(View.GONE);
        }

        // layouts of all welcome sliders
        layouts = new int[]{
                R.layout.welcome_slide4,
                R.layout.welcome_slide1,
                R.layout.welcome_slide2};

        // adding bottom dots
        addBottomDots(0);



        // Set up after layouts is assigned, because getCount and addBottomDots both read its
        // length.
        myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        // Moves one page back; only the upper bound is checked, so on the first page the value -1
        // is passed to the ViewPager.
        btnSkip.setOnClickListener(v -> {
            int current = getItem(-1);
            if (current <  layouts.length) {
                viewPager.setCurrentItem(current);
            }


        });

        // With three pages, getItem(+1) gives 1 or 2 from pages 0 and 1 and the pager advances.
        // From page 2 it gives 3, which is not below layouts.length, so VerificationAltFragment
        // opens instead.
        btnNext.setOnClickListener(v -> {
            // past the last page, go to verification

            int current = getItem(+1);
            if (current < layouts.length) {
                // move to next screen
                viewPager.setCurrentItem(current);
                System.out.println("Slider page: " + current);
            } else {
                System.out.println("Slider end");
                MyFragment mFragment = new VerificationAltFragment();
                ((MainActivity) requireActivity()).goTo(mFragment);
            }
        });
    }



    //  viewpager change listener
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Redraws every dot on each page change, so the highlight follows swipes as well as
            // button presses.
            addBottomDots(position);

            // the next button is shown only on the last page
            if (position == layouts.length - 1) {
                btnNext.setVisibility(View.VISIBLE);
            } else {
                // still pages are left
                btnNext.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Rebuilds the dots from scratch on each call: every dot gets the inactive colour for the
     * current page, then the current dot gets that page's active colour. Both colour arrays need
     * at least layouts.length entries; for page 1, all three dots use colorsInactive[1] and dot 1
     * uses colorsActive[1].
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[layouts.length];

        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(getContext());
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        // Guards only against an empty layout list; currentPage must still be below dots.length.
        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }

    /**
     * Offset from the current page with no clamping; callers compare the result with
     * layouts.length.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }



    /**
     * View pager adapter
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        /**
         * Fetched again on every instantiateItem.
         */
        private LayoutInflater layoutInflater;

        public MyViewPagerAdapter() {
        }


        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page layout must hold a WebView with id web_book1. Its HTML comes from the
            // app's assets, chosen by position: 0, 1 and 2 map to the three welcome screens, and
            // any other position leaves the WebView blank.
            layoutInflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(layouts[position], container, false);
            container.addView(view);
            myWebView = view.findViewById(R.id.web_book1);

            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            myWebView.setWebViewClient(new WebViewClient());

            WebSettings settings = myWebView.getSettings();
            settings.setSupportZoom(false);
            settings.setAllowContentAccess(true);
            // LOAD_NO_CACHE makes each load read the asset again rather than a cached copy.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setBlockNetworkImage(false);

            if(position==0)
                myWebView.loadUrl("file:///android_asset/screen/welcome-digitalscreen.html");

            if(position==1)
                myWebView.loadUrl("file:///android_asset/screen/welcome-digitalscreen2.html");

            if(position==2)
                myWebView.loadUrl("file:///android_asset/screen/welcome-digitalscreen3.html");

            return view;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // suffices.
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added once the pager drops that page.
            View view = (View) object;
            container.removeView(view);
        }
    }

    /**
     * Keeps every requested URL in the same WebView by loading it itself and returning true.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the digits currently in the PIN dialog, if one has been opened, under PIN_VALUE
        // for the view code to read back.
        super.onSaveInstanceState(outState);

        if (newFragment != null) {
            outState.putString(MyDigitalIDFragment.PIN_VALUE, newFragment.getPinVal());
        }



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every pending post on handler, which ends the QR refresh loop.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Fetches the student's record by nationality code and passport, both decrypted and
     * upper-cased. When Volley delivers the response on the main thread, the preferences, database
     * row 1 and card labels are updated. A decryption failure throws before any request is queued.
     */
    public void getStudentInfo() throws Exception {

        System.out.println("GetStudentInfo SYNC");
        String myurl = "https://api.example/apis/infoStudent.php?nationality=";
        myurl = myurl + Tools.decrypt(this_student.getNationality_code()).toUpperCase();
        myurl = myurl + "&passport=" + (Tools.decrypt(this_student.getTravelDoc()).toUpperCase());
        myurl = myurl + "&p=YOUR_API_PASSWORD";
        // Logs the URL only up to the "&p=" parameter, keeping the password part out of the log.
        System.out.println("SWIPE REQUEST" + myurl.substring(0, myurl.indexOf("&p=")));

        StringRequest stringRequest = new StringRequest(Request.Method.GET, myurl,
                response -> {

                    System.out.println("SWIPE Response" + response);
                    try {

                        // Parsed before the error check, so a body that is not a JSON object goes
                        // to the JSONException catch and changes nothing.
                        JSONObject jObj = new JSONObject(response);

                        // the server reported an error
                        if (response.contains("\"error\"")) {
                            String errorMsg = jObj.getString("error");
                            Toast.makeText(Parse.getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                        } else if (jObj.has("fullname") && jObj.has("travel_doc_no") && jObj.has("entity_id") && jObj.has("course_name") && jObj.has("ihe_name") && jObj.has("gender") && jObj.has("jim_application_id") && jObj.has("mc_application_id") && jObj.has("photo") ) {


                            // Reached only when all nine listed keys are present; a reply missing
                            // any of them is just logged as incomplete.
                            String mc_appln_id, gender, jim_appid, photo;

                            // JIM MC
                            String fullname = jObj.getString("fullname");
                            String passport = jObj.getString("travel_doc_no");
                            String studentid_entity = jObj.getString("entity_id");
                            String course_name = jObj.getString("course_name");
                            String ihe_name = (jObj.getString("ihe_name"));

                            // New MC
                            gender = jObj.getString("gender");
                            jim_appid = jObj.getString("jim_application_id");
                            mc_appln_id = jObj.getString("mc_application_id");
                            photo = jObj.getString("photo");

                            App.STUDENT_ID = studentid_entity;
                            // nationality is not among the checked keys, so when it is absent
                            // getString throws JSONException and the rest of the update is
                            // skipped.
                            String country_code = jObj.getString("nationality");

                            String country_name = null;

                            JSONParser parser = new JSONParser();
                            AssetManager manager = Parse.getApplicationContext().getAssets();

                            try {

                                // Reads the whole countries.json asset, sized by available(), and
                                // scans every entry. An entry matches when its country_code
                                // contains the reported code, and the last match wins; for a
                                // reported code "X", entries "X" and "XY" both match. With no
                                // match, country_name stays null.
                                InputStream file = manager.open("countries.json");
                                byte[] data = new byte[file.available()];
                                file.read(data);
                                file.close();

                                JSONArray json = (JSONArray) parser.parse(new String(data, StandardCharsets.UTF_8));

                                for (Object o : json) {

                                    org.json.simple.JSONObject country_obj = (org.json.simple.JSONObject) o;

                                    String country_name_obj = (String) country_obj.get("country_name");
                                    String country_code_obj = (String) country_obj.get("country_code");

                                    if (country_code_obj.contains(country_code)) {

                                        country_name = country_name_obj;

                                        System.out.println(country_name_obj);
                                    }

                                }

                            } catch (IOException | ParseException ex) {
                                ex.printStackTrace();
                            }


                            // Opened from the application context; it is the same "MyPref" file
                            // that pref uses.
                            SharedPreferences entPref = Parse.getApplicationContext().getSharedPreferences(MyDigitalIDFragment.PREF_NAME, MyDigitalIDFragment.PRIVATE_MODE);
                            SharedPreferences.Editor prefsEditor = entPref.edit();
                            prefsEditor.putString("course_name", course_name);
                            prefsEditor.putString("pass_student_ref_no", jim_appid);
                            prefsEditor.putString("gender", gender);
                            prefsEditor.putString("photo", photo);
                            prefsEditor.putString("fullname", fullname);
                            prefsEditor.putString("entity_id",studentid_entity);

                            // A university name of two characters or fewer is not written, so any
                            // earlier stored value remains.
                            if (ihe_name.length() > 2) {
                                prefsEditor.putString("ihe_name", ihe_name);
                            }


                            prefsEditor.apply();


                            // Same mapping as the display fallback: a gender code containing "1"
                            // becomes MALE, anything else FEMALE.
                            String gender_msc = "FEMALE";
                            if (gender.contains("1")) {
                                gender_msc = "MALE";
                            }
                            System.out.println(Tools.encrypt(fullname));
                            System.out.println(Tools.encrypt(this_student.getTravelDoc()).toUpperCase());
                            System.out.println(Tools.encrypt(course_name));
                            // Rewrites row 1 with the fetched values passed through Tools.encrypt;
                            // only the fields received are filled, and the rest are passed as null
                            // or 0.
                            db.updateStudentInfoSync(new Student(1, Tools.encrypt(mc_appln_id), Tools.encrypt(fullname),
                                    Tools.encrypt(passport), null, Tools.encrypt(gender_msc), Tools.encrypt(country_name), Tools.encrypt(country_code), null, null,
                                    Tools.encrypt(ihe_name), null, null, null, null, null, null, null,
                                    null, null, null, null, null, null, null,
                                    null, null, null, null, null, 0, Tools.encrypt(course_name),null));
                            // The card below is redrawn from the refreshed row.
                            this_student = db.getStudent(1);


                            // Same field-by-field fill as the view methods, but the fallbacks read
                            // entPref, which now holds the values just fetched.
                            try {
                                tv_name.setText(Tools.decrypt(this_student.getFullName()).toUpperCase());

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                tv_passport_no.setText(Tools.decrypt(this_student.getTravelDoc()).toUpperCase());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                tv_country.setText(Tools.decrypt(this_student.getNationality()).toUpperCase());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }



                            try {
                                System.out.println("gender");
                                System.out.println(entPref.getString("gender",""));

                                if (this_student.getGender() == null){

                                    if(entPref.getString("gender","").contains("1")){
                                        tv_gender.setText("MALE");
                                    }else{
                                        tv_gender.setText("FEMALE");
                                    }



                                }else{
                                    tv_gender.setText(Tools.decrypt(this_student.getGender()));
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            try {
                                if (this_student.getCourseName()==null){
                                    tv_course.setText(entPref.getString("course_name","").toUpperCase());
                                }else{
                                    tv_course.setText(Tools.decrypt(this_student.getCourseName()).toUpperCase());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            try {
                                if (this_student.getUniName()==null){
                                    if (entPref.getAll().containsKey("ihe_name")) {
                                        tv_Uniname.setText(entPref.getString("ihe_name",""));
                                    }else{
                                        tv_Uniname.setText("Please Verify iKad for this information");
                                        tv_Uniname.setTextSize(10);
                                    }
                                }else{
                                    tv_Uniname.setText(Tools.decrypt(this_student.getUniName()).toUpperCase());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                if (this_student.getPhoto() == null){
                                    String strStudentphoto = entPref.getString("photo", "");
                                    System.out.println("photo1");
                                    System.out.println(strStudentphoto);
                                    byte[] decodedString = Base64.decode(strStudentphoto, Base64.DEFAULT);
                                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                    RoundImage roundedImage = new RoundImage(decodedByte);

                                    digitalprofile_photo.setImageBitmap(decodedByte);
                                }else {
                                    String strStudentphoto = this_student.getPhoto();
                                    System.out.println("photo2");
                                    System.out.println(strStudentphoto);

                                    byte[] decodedString = Base64.decode(strStudentphoto, Base64.DEFAULT);
                                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                    RoundImage roundedImage = new RoundImage(decodedByte);

                                    digitalprofile_photo.setImageBitmap(decodedByte);
                                }



                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            System.out.println("Done swipeup");

                        } else {
                            // A reply without one of the required keys changes nothing locally.
                            Log.e("Data Sync", "Incomplete Student Information. Please contact administrator.");
                        }
                    } catch (JSONException e) {
                        // Both catches only print, so a failure partway leaves the preferences and
                        // the row as the earlier steps left them.
                        System.out.println("DB Exception: " + e);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }, System.out::println) {

            // Sends no form parameters; the query string in the URL carries everything.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                return params;
            }
        };
        // A 5000 ms timeout and one retry, so at most two attempts are made.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        ((EMGSapplication) Parse.getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    //Function - Create/ Update Pin Validation
    public void popupPIN() {


        // Passes this fragment as the PinCallback, so the chosen PIN comes back through
        // onPinNextPressed; the dialog is retained across configuration changes.
        DialogFragment setPinDialog = new SetPinDialogFragment(R.string.createPinDialogTitle, this);
        setPinDialog.setRetainInstance(true);
        setPinDialog.show(getChildFragmentManager(), "dialog");
    }

    @Override
    public void onPinNextPressed(String pinValue) {

        // The PIN is encrypted and written both to the "PIN" preference and to the student row;
        // onCreateView decrypts the row copy to decide whether a PIN exists. A failure is only
        // printed, and the success alert still follows.
        try {
            SharedPreferences pref = requireActivity().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("PIN", Tools.encrypt(pinValue));
            editor.apply();

            DatabaseHandler db = new DatabaseHandler(getActivity());
            db.updateStudentPIN(Tools.encrypt(pinValue));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // OK opens a fresh MyDigitalIDFragment, whose onCreateView now finds the stored PIN and
        // takes the card path.
        DialogInterface.OnClickListener listener = (dialog, which) -> {

            dialog.dismiss();
            MyFragment mfragment = new MyDigitalIDFragment();
            ((MainActivity)getActivity()).goTo(mfragment);

        };

        AbstractMap.SimpleEntry<String, DialogInterface.OnClickListener> btn = new AbstractMap.SimpleEntry<>(getResources().getString(R.string.message_ok), listener);
        ((MainActivity) requireActivity()).displayAlert(getResources().getString(R.string.title_success_verified), getResources().getString(R.string.message_success_verified), R.drawable.success,null, btn, false);

    }


    //overrideable
    @Override
    public int getIndex() {

        // Returns the INDEX constant, 3, as getTitle returns TITLE.
        return INDEX;
    }

    @Override
    public String getTitle() {

        return TITLE;
    }
}
