/*
 * Shows one stored check-in history entry and lets the user scan a new check-in code from the same
 * screen. onCreateView parses the stored history and copies the chosen entry into fields, and
 * showEntry then puts those fields into the views. Scanning starts in gotoDigitalCheckIn, and the
 * result returns in onActivityResult. There the code is validated and passed to
 * CheckInSuccessFragment. Clinic codes first go through the showStart and showGuide dialogs, which
 * share the barcode field and both dialog fields.
 */
package com.edu.emgs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.parse.Parse;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the fields of one history entry between onCreateView and showEntry. It also holds the
 * scanned barcode and the two dialogs shared by onActivityResult, showStart and showGuide.
 */
public class HistoryDetailFragment extends MyFragment {
    String health,qr_type,qr_location,created_at,certificate,qr_rep;
    String[] createdAtParts;
    Barcode barcode;
    int historyIndex;
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
    /**
     * Request code for the scanner activity; onActivityResult acts only on results that carry it.
     */
    public static final int RC_BARCODE_CAPTURE = 9001;
    // Shared preferences file name
    private static final String PREF_NAME = "MyPref";
    private static final String DATA_TAG = "uuid";
    AlertDialog alertDialog,alertDialog2;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history_detail, container, false);
        Button btnScanQR = v.findViewById(R.id.scanQRCert);
        btnScanQR.setOnClickListener(l -> gotoDigitalCheckIn()); 
        // The qrdata argument must be a decimal integer string giving the entry's position in
        // stored history; parseInt throws on anything else.
        String qrData = getArguments().getString("qrdata");
        System.out.println("qrdata is: "+ qrData);
        historyIndex=Integer.parseInt(qrData);
        SharedPreferences pref = requireActivity().getApplicationContext().getSharedPreferences("CheckInHistory", PRIVATE_MODE);
        String storedHistory = pref.getString("CheckInHistory", null);
        System.out.println("Info CheckInHistory before"+storedHistory);

        try {
            // History is stored as comma-joined JSON objects without brackets, so wrapping it in [
            // ] yields one array; an index past its end makes getJSONObject throw JSONException,
            // which is caught below.
            JSONArray jsonArray = new JSONArray("["+storedHistory+"]");
            // Every pass reads the entry at historyIndex, not at i, so the fields end up the same
            // as after a single read.
            for (int i = 0; i < jsonArray.length(); i++) {
                System.out.println("count==" + i);
                qr_type = jsonArray.getJSONObject(historyIndex).getString("qr_type");
                qr_location = jsonArray.getJSONObject(historyIndex).getString("qr_location");
                created_at = jsonArray.getJSONObject(historyIndex).getString("created_at");
                certificate = jsonArray.getJSONObject(historyIndex).getString("certificate");
                health = jsonArray.getJSONObject(historyIndex).getString("health");
                createdAtParts=created_at.split(",");
                // qr_rep has its own try because entries can lack that key; only its failure is
                // swallowed, and the fields read before it stay set.
                try{
                    qr_rep = jsonArray.getJSONObject(historyIndex).getString("qr_rep");
                }catch (Exception e){
                    System.out.println("REP:" + e);

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the parse whether or not it succeeded, reading whatever the fields hold.
        showEntry(v);
        return v;
    }

    /** Fills the history-detail views from the entry fields read above. */
    void showEntry(View v) {
        TextView name = v.findViewById(R.id.name);
        TextView compName = v.findViewById(R.id.compName);
        TextView checkInDate = v.findViewById(R.id.date_checkin);
        TextView checkInTime = v.findViewById(R.id.time_checkin);
        TextView healthStatus = v.findViewById(R.id.health_status);
        TextView phone = v.findViewById(R.id.phone);
        TextView checkin_title2 = v.findViewById(R.id.checkin_title2);
        TextView cert_reference = v.findViewById(R.id.cert_reference);
        cert_reference.setText(certificate);
        SharedPreferences prefs = requireActivity().getApplicationContext().getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // App.PHONE is replaced with the saved number prefixed by a plus sign only when one is
        // saved; an empty saved value leaves App.PHONE unchanged.
        if(!prefs.getString("phone", "").isEmpty()){
            App.PHONE="+"+prefs.getString("phone", "");
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm:ss aa");
        name.setText(App.NAME);
        System.out.println("qr_type==" + qr_type);
        // The branches are tried in order and the first substring match wins; a type matching none
        // leaves the title text that the layout gives it.
        if(qr_type.contains("airport_liaison")){
            checkin_title2.setText("Handover to representative \n"+"("+qr_rep+")");
        }else if(qr_type.contains("isac")){
            checkin_title2.setText("(ISAC) Check-in Details");
        }else if(qr_type.contains("iso")){
            checkin_title2.setText("(ISO) Check-in Details");
        }else if(qr_type.contains("clinic")){
            checkin_title2.setText("(Clinic) Check-in Details");
        }
        compName.setText(qr_location);
        // created_at is split on commas: the first piece is the time, and pieces two and three are
        // rejoined with a comma as the date, e.g. "T,D1, D2" gives time "T" and date "D1, D2".
        checkInDate.setText(createdAtParts[1]+","+createdAtParts[2]);
        checkInTime.setText(createdAtParts[0]);
        healthStatus.setText(health);
        // Each status phrase sets its own text colour; the checks are independent, so text holding
        // several phrases takes the colour of the last matching check.
        if(healthStatus.getText().toString().contains("Healthy")){
            healthStatus.setTextColor(Color.parseColor("#28922E"));
        }
        if(healthStatus.getText().toString().contains("Potential Risk")){
            healthStatus.setTextColor(Color.parseColor("#F88420"));
        }
        if(healthStatus.getText().toString().contains("Infected")){
            healthStatus.setTextColor(Color.parseColor("#E80000"));
        }if(healthStatus.getText().toString().contains("Pending confirmation")){
            healthStatus.setTextColor(Color.parseColor("#000000"));
        }
        // The view with the id phone is given App.PASSPORT_NO.
        phone.setText(App.PASSPORT_NO);
    }
    /**
     * Starts the scanner with autofocus on, flash off and a title; the outcome comes back to
     * onActivityResult under RC_BARCODE_CAPTURE.
     */
    void gotoDigitalCheckIn(){
        Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        intent.putExtra("Title", "Check-in");

        startActivityForResult(intent, RC_BARCODE_CAPTURE);
    }

    /**
     * Back returns to the history list by giving the activity a new HistoryFragment, the same as
     * close.
     */
    @Override
    public void backPressed(MainActivity activity) {
        activity.goTo(new HistoryFragment());
    }

    public void close() {
        MainActivity activity = (MainActivity)requireActivity();
        activity.goTo(new HistoryFragment());
    }

    /**
     * Decodes Base64 text and builds a String with the platform default charset; malformed input
     * throws IllegalArgumentException, which onActivityResult catches.
     */
    private String decodeBase64(String encStr) {
        byte[] bytes = Base64.decode(encStr.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        return new String(bytes);
    }

    /**
     * Handles only a successful scan with data under RC_BARCODE_CAPTURE. It stores the code in
     * barcode so that showGuide can pass it on later.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ProfileFragment", "onActivityResult: ");
        if (requestCode == RC_BARCODE_CAPTURE ) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    barcode = data.getParcelableExtra("Barcode");
                    Log.d("onActivityResult", "Barcode read: " + barcode.displayValue);
                    try {
                        // Any value that parses as a URL is refused before any decoding.
                        if (URLUtil.isValidUrl(barcode.displayValue)) {
                            Toast.makeText(Parse.getApplicationContext(),"Invalid QR format", Toast.LENGTH_LONG).show();
                        }else if(barcode.displayValue.length() > 10 && barcode.displayValue.length() < 100 && (decodeBase64(barcode.displayValue).contains("isac") || decodeBase64(barcode.displayValue).contains("airport_liaison")  || decodeBase64(barcode.displayValue).contains("iso") || decodeBase64(barcode.displayValue).contains("clinic"))) {
                            // Clinic codes go through the start and guide dialogs before the
                            // success screen; other types go straight there.
                            if (decodeBase64(barcode.displayValue).contains( "clinic")){
                                showStart();
                            }else {
                                Log.d("ProfileFragment11", barcode.displayValue);

                                CheckInSuccessFragment checkInSuccessFragment = new CheckInSuccessFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("qrdata", barcode.displayValue);
                                checkInSuccessFragment.setArguments(bundle);
                                MainActivity activity = (MainActivity)requireActivity();
                                activity.goTo(checkInSuccessFragment);
                            }
                        }else{  Toast.makeText(Parse.getApplicationContext(),"Invalid QR format", Toast.LENGTH_LONG).show();}
                    }catch (Exception e){
                        System.out.println(e);
                        Toast.makeText(Parse.getApplicationContext(),"Invalid QR format", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Log.d("onActivityResult", "No barcode captured, intent data is null");
                }
            }
        }
    }
    /**
     * Shows a full-screen dialog with the bundled guidance page; START opens showGuide on top of
     * it. The dialog is kept in alertDialog so that showGuide can close it later.
     */
    public void showStart()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_NoActionBar_Fullscreen);
        View dialogView = getLayoutInflater().inflate(R.layout.fragment_popup_selfie, null);
        dialogBuilder.setView(dialogView);
        WebView webView = dialogView.findViewById(R.id.wbvguide_guidelines);
        // Returning false makes the WebView load each followed link itself instead of passing it
        // to another app.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println("hello");
                return false;
            }
        });
        webView.loadUrl("file:///android_asset/medical_guidance.html");
        Button button = dialogView.findViewById(R.id.btnguide_continue);
        button.setText("START");
        button.setOnClickListener(l -> showGuide());
        alertDialog = dialogBuilder.create();
        alertDialog.setOnCancelListener(l -> alertDialog.dismiss());
        alertDialog.show();
        // The window's current attributes are copied and only width and height are changed so the
        // dialog fills the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        alertDialog.getWindow().setAttributes(lp);

    }

    /**
     * Shows a second full-screen dialog with a remote guide page. CONTINUE relies on showStart
     * having set alertDialog and on onActivityResult having set barcode. It closes both dialogs
     * and opens the success screen with the scanned value.
     */
    public void showGuide()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_NoActionBar_Fullscreen);
        View dialogView = getLayoutInflater().inflate(R.layout.fragment_popup_selfie, null);
        dialogBuilder.setView(dialogView);
        WebView webView = dialogView.findViewById(R.id.wbvguide_guidelines);
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println("hello");
                return false;
            }
        });
        webView.loadUrl("https://portal.example/ikad-verification-guide");
        Button button = dialogView.findViewById(R.id.btnguide_continue);
        button.setText("CONTINUE");
        button.setOnClickListener(l -> {
            alertDialog.dismiss();
            alertDialog2.dismiss();
            Log.d("ProfileFragment11", barcode.displayValue);
            CheckInSuccessFragment checkInSuccessFragment = new CheckInSuccessFragment();
            Bundle bundle = new Bundle();
            bundle.putString("qrdata", barcode.displayValue);
            checkInSuccessFragment.setArguments(bundle);
            MainActivity activity = (MainActivity)requireActivity();
            activity.goTo(checkInSuccessFragment);
        });
        alertDialog2   = dialogBuilder.create();

        alertDialog2.show();
        // Backing out of the guide reopens the start dialog; the one still open under the guide is
        // dismissed first, while alertDialog still refers to it.
        alertDialog2.setOnCancelListener(l->{
            alertDialog.dismiss();
            showStart();
            alertDialog2.dismiss();
        });
        // Same sizing as in showStart, applied to alertDialog2 after it is shown.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog2.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        alertDialog2.getWindow().setAttributes(lp);

    }
}
