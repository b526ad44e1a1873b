/*
 * Shows a map of clinic locations and routes to them. onCreateView sends one clinic request when a
 * network is active and asks for location permission, and onViewCreated asks for the map
 * asynchronously. onMapReady stores the map, adds a fixed marker and draws any clinic reply that
 * came earlier through pendingClinics. When location permission is held, it also connects a Google
 * API client whose location updates keep mCurrentLocation current. Tapping a marker turns it green
 * and, once a location and a network exist, fetches driving directions on a worker thread and
 * posts a blue polyline to the UI thread. The navigate button then hands the selected marker to an
 * external map app as a geo URI.
 */
package com.edu.emgs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.edu.emgs.component.TaskListener;
import com.edu.emgs.network.GMapV2Direction;
import com.edu.emgs.network.JSONTransmitter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.AbstractMap;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Acts as the listener for the clinic request, the navigate button, marker taps, map readiness,
 * API client connection and platform location updates, so the callbacks below share their state
 * through the fields.
 */
public class FindClinicFragment extends MyFragment implements TaskListener, View.OnClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, LocationListener {
    /**
     * TITLE and INDEX are what getTitle and getIndex return.
     */
    public static final String 	TITLE = "EMGS Panel Clinics";
    private static final String DATA_TAG = "compound_data";
    public static final int  	INDEX = 7;
    /**
     * Used for both camera moves in onMapReady, whether centred on the user's fix or on the fixed
     * position.
     */
    private static final int 	ZOOM_LEVEL = 12;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not compare
     * against it.
     */
    private static final int	ACCESS_FINE_LOCATION_REQUEST = 1;

    /**
     * Keys of the clinic reply: an array under "clinic", where each entry holds a name, an
     * address, a latitude and a longitude.
     */
    private static final String TAG_CLINIC = "clinic";
    private static final String TAG_CLINIC_NAME = "clinic_name";
    private static final String TAG_CLINIC_ADDRESS = "clinic_add";
    private static final String TAG_CLINIC_LAT = "clinic_latitude";
    private static final String TAG_CLINIC_LONG = "clinic_longitude";


    /* constants */
    private static final int UPDATE_INTERVAL = 10000; // 10 sec
    /**
     * UPDATE_INTERVAL, FASTEST_INTERVAL and DISPLACEMENT are only read by createLocationRequest.
     */
    private static final int FASTEST_INTERVAL = 5000; // 5 sec
    private static final int DISPLACEMENT = 10; // 10 meters

    /* Flag to utter the GPS currently running or not */
    private final boolean mRequestingLocationUpdates = false;

    /* bunch of location related apis */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Null until the first location update arrives. Both location callbacks write it, and
     * onMapReady and onMarkerClick read it.
     */
    private Location mCurrentLocation;
    private LocationRequest mLocationRequest;
    private LatLng myPosition;
    /**
     * The marker currently shown green. onClick navigates to it, and the worker thread compares
     * against it before drawing a route.
     */
    private Marker mLastSelectedMarker;
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /* Findmap parameters */
    SupportMapFragment mapFragment;
    GoogleMap 	map;
    ConnectivityManager conMgr;
    NetworkInfo netInfo;
    JSONTransmitter transmitter;
    /**
     * Holds a clinic reply that arrived while map was still null, until onMapReady draws it.
     */
    JSONObject pendingClinics;

    /* Location for Scicom Building */
    private static final LatLng SCICOM_POSITION = new LatLng(3.157148, 101.709499);
    /**
     * Replaced on every marker tap and cleared at the end of onMarkerClick. The worker thread
     * keeps its own reference, so clearing this does not stop it.
     */
    GMapV2Direction md;
    /**
     * The route currently on the map, removed before the next route is requested.
     */
    Polyline line = null;
    private Button button;
    /**
     * The layout inflated by onCreateView.
     */
    private View rootView;

    /**
     * The network state is read once here, so the clinics are only requested if a connection
     * exists when the view is created.
     */
    @SuppressLint("MissingPermission")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        conMgr = (ConnectivityManager) 	getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        netInfo = conMgr.getActiveNetworkInfo();
        rootView = inflater.inflate(R.layout.fragment_find_clinic, container, false);
        button = rootView.findViewById(R.id.navigate_path);
        button.setOnClickListener(this);

        /* Analytic Tracker */
        EMGSapplication application = (EMGSapplication) getActivity().getApplication();
        Tracker mTracker = application.getTracker(EMGSapplication.TrackerName.APP_TRACKER);
        mTracker.setScreenName("EMGS Panel Clinics Location");
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        /* Load the clinics only when there is a network connection */
        if(netInfo != null)
        {
            // The request body has a single key whose value is an empty string.
            JSONObject data = new JSONObject();
            try {
                data.put(DATA_TAG, "");
            } catch (JSONException e) {
                Log.e("JSON ERROR", "Unable to add JSON parameter to the request");
                e.printStackTrace();
            }
            // The URL comes from resources, and this fragment gets the reply through the
            // TaskListener callbacks.
            transmitter = new JSONTransmitter(getResources().getString(R.string.getClinicsURL), this);
            // The reply arrives in onTaskCompleted; one that comes before the map is ready is
            // drawn by onMapReady.
            transmitter.execute(data);
        }
        // The dialog appears if either fine or coarse permission is missing, but its OK button
        // asks for fine location only.
        if (ActivityCompat.checkSelfPermission(getContext(),	Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED	|| ActivityCompat.checkSelfPermission(
                getContext(),Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("PERMISSION", "ACCESS_COARSE_LOCATION NOT GRANTED");
            AlertDialog.Builder	builder	= new AlertDialog.Builder(getActivity());
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.message_request_for_location)))
                    .setTitle(Html.fromHtml(getResources().getString(R.string.title_permission_ask)));
            builder.setPositiveButton(R.string.message_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,

                                            	int id) {
                            // User clicked OK button
                            dialog.dismiss();
                            // This is the fragment's own requestPermissions, so the answer reaches
                            // onRequestPermissionsResult below.
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},ACCESS_FINE_LOCATION_REQUEST);

                        }
                    });
            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }


        // Only the child fragment is looked up here. The map itself is requested in onViewCreated,
        // after the view exists.
        mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.clinicmapview));

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("onRequestPermissionsR", "R  "+requestCode);
        // Only the first grant result is checked. On a grant, onMapReady runs again with the
        // stored map, so the location client gets built now that permission is held.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onMapReady(map);
        } else {
            Toast.makeText(getActivity(), "Location permission is denied",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The map arrives later in onMapReady. The order onCreateView, then onViewCreated is what
        // makes mapFragment non-null here.
        mapFragment.getMapAsync(this);
        Log.e("onViewCreated", "noooooooooooooooo");
    }

    @Override
    public void onDestroyView() {
        try {
            // The map fragment is removed through the activity's fragment manager, and any
            // exception from that is dropped.
            SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.clinicmapview);
            if(f != null)
            {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(f);
                ft.commit();
            }
        } catch (Exception e) { }
        // The location client goes with the map, and its location updates stop.
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.clinicmapview);
        // The map fragment is only removed here if it is still resumed.
        if (f != null && f.isResumed())
            getFragmentManager().beginTransaction().remove(f).commit();

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

    }
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /* When the map is ready, add the marker */
    @Override
    public void onMapReady(GoogleMap map) {


        Log.e("GMap", " onMapReady");
        try{

            // Stored so that onTaskCompleted, onRequestPermissionsResult and the route drawing can
            // reach the map.
            this.map = map;
            this.map.setOnMarkerClickListener(this);


            this.map.getUiSettings().setZoomControlsEnabled(true);
            // Fixed marker at SCICOM_POSITION, which is also the fallback camera target below.
            map.addMarker(new MarkerOptions().position(SCICOM_POSITION).title(getResources().getString(R.string.emgs_label)));
            // The pending reply is cleared after drawing, so a later call to onMapReady does not
            // add those markers twice.
            if (pendingClinics != null) {
                onTaskCompleted(pendingClinics);
                pendingClinics = null;
            }



            // The location client is only built and connected when at least one location
            // permission is held. Every call builds a new client, in place of the one before.
            if (ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
                buildGoogleApiClient();
               mGoogleApiClient.connect();
                // Shows the device position layer, which the permission check just above allows.
                this.map.setMyLocationEnabled(true);
            }
            /* Set the map focus to current user location */
            if(mCurrentLocation != null)
            {
                myPosition = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, ZOOM_LEVEL));


            }else{
                this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(SCICOM_POSITION, ZOOM_LEVEL));
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only connection callbacks are registered, so a connection failure reaches no method here.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity().getBaseContext())
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API).build();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // A fresh request is made on every connection, including the reconnection after a
        // permission grant.
        mLocationRequest = createLocationRequest();

        if (ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(),Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
             // Each fix from the fused provider overwrites mCurrentLocation through this anonymous
             // listener, not through onLocationChanged below.
             LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, new com.google.android.gms.location.LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            mCurrentLocation = location;
                        }
                    });
            Log.e("API_GPS", "Connection to Google API Connected");
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("API_GPS", "Connection to Google API suspended");
    }

    /**
     * Asks for high-accuracy fixes about every 10 s, no faster than every 5 s, and only after at
     * least 10 m of movement.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return mLocationRequest;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Does the same as the fused listener in onConnected: the newest fix replaces the last.
        mCurrentLocation = location;

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.navigate_path)
        {
            if(mLastSelectedMarker != null){
                // Builds a URI such as "geo:3.157148,101.709499?q=" followed by the encoded marker title.
                Uri gmmIntentUri = Uri.parse("geo:"+mLastSelectedMarker.getPosition().latitude+","+mLastSelectedMarker.getPosition().longitude+"?q="+Uri.encode(mLastSelectedMarker.getTitle()));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                mapIntent.setData(gmmIntentUri);
                // The intent is only started if some app can handle a geo URI, so a device without
                // one just does nothing.
                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        }

    }


    @Override
    public void onTaskStarted() {

    }

    /**
     * With a null map the result is kept in pendingClinics, which also overwrites any earlier
     * pending reply. When both map and result are null, pendingClinics becomes null.
     */
    @Override
    public void onTaskCompleted(JSONObject result) {
        // A failed request brings a null result, which draws nothing.
        if(map != null && result != null)
        {
            try {
                // A reply without the "clinic" array throws here, and no markers are added.
                JSONArray clinics = result.getJSONArray(TAG_CLINIC);
                // looping through all clinics
                for (int i = 0; i < clinics.length(); i++) {
                    // A missing or non-numeric coordinate in an entry throws, which ends the loop.
                    // Markers already added stay on the map.
                    LatLng pos = new LatLng(clinics.getJSONObject(i).getDouble(TAG_CLINIC_LAT),clinics.getJSONObject(i).getDouble(TAG_CLINIC_LONG));

                    // Each marker's info window is opened as it is added. The Maps API shows only
                    // one window at a time, so the last clinic's window stays open.
                    map.addMarker(new MarkerOptions().position(pos).snippet(clinics.getJSONObject(i).getString(TAG_CLINIC_ADDRESS)).title(clinics.getJSONObject(i).getString(TAG_CLINIC_NAME))).showInfoWindow();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            pendingClinics = result;
        }
    }
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Every path returns false, so the map's default tap behaviour (centring and info window)
        // happens as well.
        try {
            Log.e("MARKER", "Clicked");

            if(mLastSelectedMarker != null){
                // The previous selection goes back to the default icon, so only one marker is
                // green.
                mLastSelectedMarker.setIcon(BitmapDescriptorFactory.defaultMarker());
            }
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
            mLastSelectedMarker = marker;
            // If no location has arrived yet, the marker stays highlighted and selected, no route is
            // drawn, and the user is told.
            if (mCurrentLocation == null) {
                Toast.makeText(getActivity(), "Your location is not known yet", Toast.LENGTH_SHORT).show();
                return false;
            }
            Log.e("MYLOC", mCurrentLocation.getLatitude()+","+mCurrentLocation.getLongitude());
            myPosition = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

            // A final copy of the tapped position, which the worker-thread lambda below uses.
            LatLng markerPosition = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);

            //Checking Internet connection
            if  (conMgr.getActiveNetworkInfo() != null){
                try{
                    //Requesting navigation button
                    button.setVisibility(View.VISIBLE);

                    Log.e("MARKER", "LINE");
                    //Remove previous line
                    if(line!=null)
                        line.remove();

                    //Poll for the directions document on a worker thread while it is still loading,
                    //so the UI thread never waits for it
                    md = 	new GMapV2Direction();
                    // directions and from are effectively final copies for the lambda, so later
                    // taps that replace md or myPosition do not change this thread's inputs.
                    GMapV2Direction directions = md;
                    LatLng from = myPosition;
                    new Thread(() -> {
                        try{
                            // getDocument may return null while the directions are still loading.
                            // It is re-read through getDoc after waits of 500 ms and then 1000 ms
                            // each, so a route is drawn if a document is available within 5500 ms.
                            Document document 	=	directions.getDocument(from, markerPosition, "driving");
                            // The worst case waits 500 + 5 × 1000 = 5500 ms. For example, a
                            // document that appears after 1200 ms is picked up by the read after
                            // the second wait, at 1500 ms.
                            for (int wait : new int[] {500, 1000, 1000, 1000, 1000, 1000}) {
                                if (document != null) break;
                                Thread.sleep(wait);
                                document	=	directions.getDoc();
                            }
                            // When no document came, the null is stored back through setDoc and no
                            // route is drawn.
                            if(document == null){
                                directions.setDoc(document);
                                return;
                            }
                            ArrayList<LatLng> directionPoint = directions.getDirection(document);
                            PolylineOptions rectLine = new PolylineOptions().width(10).color(Color.BLUE);
                            for(int i = 0 ; i < directionPoint.size() ; i++) {
                                rectLine.add(directionPoint.get(i));
                            }
                            // Drawn on the UI thread, unless another marker was tapped meanwhile.
                            rootView.post(() -> {
                                if (mLastSelectedMarker == marker) line = map.addPolyline(rectLine);
                            });
                            //Store the document for later using
                            directions.setDoc(document);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }).start();
                }catch(Exception e){
                    e.printStackTrace();
                    return false;

                }
            }else{
                //No Internet connection
                AbstractMap.SimpleEntry<String, android.content.DialogInterface.OnClickListener> actionBtn = new AbstractMap.SimpleEntry<String, android.content.DialogInterface.OnClickListener>(getResources().getString(R.string.message_ok), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ((MainActivity)getActivity()).displayAlert(getResources().getString(R.string.title_alert_no_internet), getResources().getString(R.string.message_alert_no_internet), R.drawable.alert, null, actionBtn, true);
            }


        }catch(Exception e){
            e.printStackTrace();
        }

        // Clears md however the tap ended. A thread already started still finishes with its own
        // reference.
        md = null;
        return false;
    }


    @Override
    public void backPressed(MainActivity activity) {
        // Back navigation from this screen always goes to a new SettingsFragment.
        activity.goTo(new SettingsFragment());
    }

    @Override
    public int getIndex() {
        return INDEX;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public boolean isRunning() {
        // Always false.
        return false;
    }

    @Override
    public void onTaskCancelled() {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

}
