package com.edu.emgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The check-in of a scanned QR code ("qrdata": Base64 JSON with "type", "loc" and, for a liaison,
 * "rep"). Online it posts the check-in; offline it queues it in "CheckInSync" for
 * ConnectivityChangeReceiver to replay and shows it as pending. The result is added to
 * "CheckInHistory" and shown in the history-detail views.
 */
public class CheckInSuccessFragment extends HistoryDetailFragment {

    private static final String CHECKIN_URL = "https://checkin.example/mobileApi/checkin";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history_detail, container, false);
        v.findViewById(R.id.scanQRCert).setOnClickListener(l -> gotoDigitalCheckIn());
        Context app = requireContext().getApplicationContext();
        try {
            JSONObject qr = new JSONObject(new String(Base64.decode(requireArguments().getString("qrdata"), Base64.DEFAULT)));
            qr_type = qr.getString("type");
            qr_location = qr.getString("loc");
            qr_rep = qr.optString("rep", null);
            Date now = new Date();
            created_at = new SimpleDateFormat("h:mm:ss aa,MMM dd, yyyy").format(now);
            String[] latLng = lastLocation(app);

            // The fields ConnectivityChangeReceiver.sendCheckInSync sends.
            Map<String, String> params = new HashMap<>();
            params.put("consumer_id", Objects.toString(VerificationFragment.getDeviceId(app), ""));
            params.put("secure_hash", App.SECURE_HASH);
            params.put("lat", latLng[0]);
            params.put("lng", latLng[1]);
            params.put("qr_text", new JSONObject().put("type", qr_type).put("loc", qr_location).toString());
            params.put("travel_doc_no", App.PASSPORT_NO);
            params.put("student_id", App.STUDENT_ID);
            params.put("checkin_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));

            NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network != null && network.isConnected()) {
                post(app, params, true);
            } else {
                // Queued in the entry format sendCheckInSync reads back.
                JSONObject queued = new JSONObject(params);
                queued.remove("qr_text");
                queued.put("qr_type", qr_type).put("qr_location", qr_location);
                append(app, "CheckInSync", queued);
                done(app, v, "", "Pending confirmation");
            }
        } catch (IllegalArgumentException | JSONException e) {
            Toast.makeText(app, "Invalid QR format", Toast.LENGTH_LONG).show();
        }
        return v;
    }

    /** Posts the check-in form; a "calchash" reply is sent again once with that hash. */
    private void post(Context app, Map<String, String> params, boolean retry) {
        StringRequest request = new StringRequest(Request.Method.POST, CHECKIN_URL, response -> {
            try {
                if (response.contains("Invalid travel_doc_no or student_id")) {
                    Toast.makeText(app, "Invalid travel_doc_no or student_id", Toast.LENGTH_LONG).show();
                } else if (response.contains("Invalid QR Code, not for check-in")) {
                    Toast.makeText(app, "Invalid QR Code, not for check-in", Toast.LENGTH_LONG).show();
                } else if (retry && response.contains("calchash")) {
                    App.SECURE_HASH = new JSONObject(response).getString("calchash");
                    params.put("secure_hash", App.SECURE_HASH);
                    post(app, params, false);
                } else if (response.contains("checkin_id")) {
                    JSONObject reply = new JSONObject(response);
                    done(app, getView(), reply.optString("certificate"), reply.optString("health"));
                } else {
                    Toast.makeText(app, "Error Check-in", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(app, "Error Check-in", Toast.LENGTH_LONG).show();
            }
        }, error -> Toast.makeText(app, error.toString(), Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        ((EMGSapplication) app).getRequestQueue().add(request);
    }

    /** Adds the check-in to the history and shows it in v (null once the screen is gone). */
    private void done(Context app, View v, String cert, String status) throws JSONException {
        certificate = cert;
        health = status;
        createdAtParts = created_at.split(",");
        append(app, "CheckInHistory", new JSONObject().put("qr_type", qr_type).put("qr_location", qr_location)
                .put("created_at", created_at).put("certificate", certificate).put("health", health)
                .putOpt("qr_rep", qr_rep));
        if (v != null) {
            showEntry(v);
        }
    }

    /** Appends an entry to the comma-joined JSON objects kept under the preference file's name. */
    private static void append(Context app, String name, JSONObject entry) {
        SharedPreferences pref = app.getSharedPreferences(name, Context.MODE_PRIVATE);
        String old = pref.getString(name, "");
        pref.edit().putString(name, old.isEmpty() ? entry.toString() : old + "," + entry).apply();
    }

    /** The last known {lat, lng}, "0" for both when there is none or no permission. */
    private static String[] lastLocation(Context app) {
        try {
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (l == null) {
                l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (l != null) {
                return new String[]{String.valueOf(l.getLatitude()), String.valueOf(l.getLongitude())};
            }
        } catch (RuntimeException e) {
            // no location permission or provider
        }
        return new String[]{"0", "0"};
    }
}
