/*
 * Hosts the app's screens: five bottom tab buttons each swap a fragment into
 * R.id.fragment_container through goTo, after resetButtonColor clears all five indicator strips
 * and the tapped tab's strip is painted. goTo records the shown fragment, copies its index into
 * the static CURRENT_FRAGMENT_INDEX and points the static myWebView at the Home or Media
 * fragment's static web view. onKeyDown uses that web view for back navigation inside the page,
 * and the share menu item uses its current URL. Other entry points are onNewIntent, which hands
 * scanned NFC tag IDs as hex text to a VerificationFragment, and the connectivity receiver, which
 * is registered in onResume and unregistered in onPause or onDestroy.
 */
package com.edu.emgs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.edu.emgs.Receiver.ConnectivityChangeReceiver;
import com.edu.emgs.component.CustomDialogFragment;
import com.edu.emgs.component.Tools;

import java.util.Map;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    //Receivers
    private ConnectivityChangeReceiver connectivityChangeReceiver = null;

    /**
     * Thin indicator views whose background colour marks the active tab; the LinearLayouts below
     * are the tap targets for the same five tabs.
     */
    View btn_home_selected;
    View btn_media_selected;
    View btn_event_selected;
    View btn_profile_selected;
    View btn_notification_selected;

    LinearLayout button_menu;
    LinearLayout btn_home;
    LinearLayout btn_media;
    LinearLayout btn_event;
    LinearLayout btn_profile;
    LinearLayout btn_notification;

    /**
     * Static so the activity and fragments share one reference; goTo and the menu code reassign it
     * only for the Home and Media indices, so on other screens it keeps its last value.
     */
    public static WebView myWebView;

    /**
     * The fragment last passed to goTo; null until the first goTo call at the end of onCreate.
     */
    private MyFragment current_fragment;

    /**
     * Static copy of the current fragment's getIndex(), compared against HomeFragment.INDEX and
     * MediaFragment.INDEX to decide which web view to use and whether sharing is offered.
     */
    static public int CURRENT_FRAGMENT_INDEX;

    /**
     * Static so MediaFragment's web client can show or hide it; set when the options menu is
     * inflated and null before that.
     */
    public static MenuItem shareItem;

    private final String [][] techList = new String[][] {
            new String[] {
                    NfcA.class.getName(),
                    NfcB.class.getName(),
                    NfcF.class.getName(),
                    NfcV.class.getName(),
                    IsoDep.class.getName(),
                    NdefFormatable.class.getName(),
                    MifareClassic.class.getName(),
                    MifareUltralight.class.getName(),
                    Ndef.class.getName()
            }
    };

    private void actionBarSetup(){
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() returns null when the theme has no action bar, and this call would
        // then throw.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#AE2721")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or every lookup below returns null.
        setContentView(R.layout.activity_main);
        actionBarSetup();

        button_menu = findViewById(R.id.button_menu);
        btn_home = findViewById(R.id.btn_home);
        btn_home_selected = findViewById(R.id.btn_home_selected);

        btn_media = findViewById(R.id.btn_media);
        btn_media_selected = findViewById(R.id.btn_media_selected);

        btn_event = findViewById(R.id.btn_event);
        btn_event_selected = findViewById(R.id.btn_event_selected);

        btn_profile = findViewById(R.id.btn_profile);
        btn_profile_selected = findViewById(R.id.btn_profile_selected);

        btn_notification = findViewById(R.id.btn_notification);
        btn_notification_selected = findViewById(R.id.btn_notification_selected);

        // Resources.getColor(int, Theme) exists from API 23; older devices use the one-argument
        // form. Home is lit at start because HomeFragment is the default screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            btn_home_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark,null));
        }else{
            btn_home_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        // Each tab listener follows the same order: switch fragment, clear all five indicators,
        // then paint its own, so exactly one indicator shows the dark colour afterwards.
        btn_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(new HomeFragment());
                resetButtonColor();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    btn_home_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark,null));
                }else{
                    btn_home_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                }

                Toast.makeText(getApplicationContext(), "Home", Toast.LENGTH_SHORT).show();
            }
        });

        btn_media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(new MediaFragment());
                resetButtonColor();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    btn_media_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark,null));
                }else{
                    btn_media_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                }

                Toast.makeText(getApplicationContext(), "Media", Toast.LENGTH_SHORT).show();
            }
        });

        btn_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This tab is named for events but opens MyDigitalIDFragment and toasts "Digital
                // ID".
                goTo(new MyDigitalIDFragment());
                resetButtonColor();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    btn_event_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark,null));
                }else{
                    btn_event_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                }

                Toast.makeText(getApplicationContext(), "Digital ID", Toast.LENGTH_SHORT).show();
            }
        });

        btn_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(new ProfileFragment());
                resetButtonColor();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    btn_profile_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark,null));
                }else{
                    btn_profile_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                }

                Toast.makeText(getApplicationContext(), "Profile", Toast.LENGTH_SHORT).show();
            }
        });

        // Unlike the other four tabs, this one shows no toast.
        btn_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goTo(new NotificationFragment());
                resetButtonColor();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    btn_notification_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark,null));
                }else{
                    btn_notification_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                }
            }
        });

        // Launch routing: a non-zero notification id opens its detail screen with the id passed
        // under "n_id"; otherwise a fresh registration opens Profile and every other launch opens
        // Home.
        if(EMGSapplication.NOTIFICATION_ID != 0){

            resetButtonColor();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                btn_notification_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark,null));
            }else{
                btn_notification_selected.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            }

            NotificationDetailFragment fragment = new NotificationDetailFragment();

            Bundle bundle_item = new Bundle();
            bundle_item.putInt("n_id",EMGSapplication.NOTIFICATION_ID);
            fragment.setArguments(bundle_item);

            goTo(fragment);
        }else{
            if(Tools.isFromRegistration()){
                // Clearing the flag first means only the first launch after registration lands on
                // Profile.
                Tools.setFromRegistration(false);
                goTo(new ProfileFragment());
            }else goTo(new HomeFragment());
        }

    }

    /**
     * Paints all five indicators with tab_background; callers then paint one tab to mark it
     * active.
     */
    public void resetButtonColor(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            btn_home_selected.setBackgroundColor(getResources().getColor(R.color.tab_background,null));
            btn_media_selected.setBackgroundColor(getResources().getColor(R.color.tab_background,null));
            btn_event_selected.setBackgroundColor(getResources().getColor(R.color.tab_background,null));
            btn_profile_selected.setBackgroundColor(getResources().getColor(R.color.tab_background,null));
            btn_notification_selected.setBackgroundColor(getResources().getColor(R.color.tab_background,null));
        }else{
            btn_home_selected.setBackgroundColor(getResources().getColor(R.color.tab_background));
            btn_media_selected.setBackgroundColor(getResources().getColor(R.color.tab_background));
            btn_event_selected.setBackgroundColor(getResources().getColor(R.color.tab_background));
            btn_profile_selected.setBackgroundColor(getResources().getColor(R.color.tab_background));
            btn_notification_selected.setBackgroundColor(getResources().getColor(R.color.tab_background));
        }
    }

    /**
     * A null fragment is ignored. The first call uses replace so anything already in the container
     * is cleared; later calls remove the current fragment and add the new one in one transaction.
     * commitNow applies the change before returning, so current_fragment and the index below match
     * what was just committed.
     */
    public void goTo(MyFragment fragment){
        if(fragment != null){
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            if(current_fragment != null){
                ft.remove(current_fragment);
                ft.add(R.id.fragment_container, fragment);
                ft.commitNow();
                current_fragment = fragment;
            }
            else {
                current_fragment = fragment;
                ft.replace(R.id.fragment_container, fragment);
                ft.commitNow();
            }

            // Subclasses override getIndex; the MyFragment default returns 0, which matches
            // neither Home nor Media.
            CURRENT_FRAGMENT_INDEX = fragment.getIndex();

            if(CURRENT_FRAGMENT_INDEX == HomeFragment.INDEX){
                myWebView = HomeFragment.myWebView;

                Log.e("Fragment", "Home");
            } if(CURRENT_FRAGMENT_INDEX == MediaFragment.INDEX){
                myWebView = MediaFragment.myWebView;

                Log.e("Fragment", "Media");
            }

            // Every navigation hides Share; it is shown again by onCreateOptionsMenu for Home or
            // Media, and by MediaFragment's web client for pages other than its start URL.
            if(shareItem != null){
                shareItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with page history goes back one page inside the web view and consumes the key; any
        // other key or an empty history falls to the default handling, and an exception is printed
        // and also falls through.
        try {
            // Check if the key event was the Back button and if there's history
            if((myWebView != null ) && (keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
                myWebView.goBack();
                return true;
            }
            // If it wasn't the Back key or there's no web page history, bubble up to the default
            // system behavior (probably exit the activity)
        }catch (Exception e){
            e.printStackTrace();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base, menu);

        // Share starts hidden and is shown below only when Home or Media is current.
        shareItem = menu.findItem(R.id.share);
        shareItem.setVisible(false);

        // Relies on onCreate having already called goTo; with no current fragment this line
        // throws.
        CURRENT_FRAGMENT_INDEX = current_fragment.getIndex();

        if(CURRENT_FRAGMENT_INDEX == HomeFragment.INDEX){
            myWebView = HomeFragment.myWebView;

            Log.e("Fragment", "Home");
        } if(CURRENT_FRAGMENT_INDEX == MediaFragment.INDEX){
            myWebView = MediaFragment.myWebView;

            Log.e("Fragment", "Media");
        }

        if((CURRENT_FRAGMENT_INDEX == HomeFragment.INDEX || CURRENT_FRAGMENT_INDEX == MediaFragment.INDEX) && (shareItem != null)){
            shareItem.setVisible(true);
        }

        return true;
    }

    /**
     * A null view does nothing. The current URL is shared as plain text through a chooser; when it
     * equals the app's start page, with or without the trailing slash, the store listing link is
     * sent in its place.
     */
    private void shareURL(WebView view){

        if(view != null) {
            String shareBody = view.getUrl();

            if(shareBody.equals("https://connect.example/mobile-connect/") || shareBody.equals("https://connect.example/mobile-connect")){
                shareBody = "https://play.google.com/store/apps/details?id=com.edu.emgs";
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            startActivity(Intent.createChooser(sharingIntent, "Share This!"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings opens SettingsFragment; Share refreshes myWebView from the current index before
        // sharing, so it uses the Home or Media view that is showing.
        switch (item.getItemId()) {
            case R.id.settings:
                goTo(new SettingsFragment());
                return true;

            case R.id.share:

                if(CURRENT_FRAGMENT_INDEX == HomeFragment.INDEX){
                    myWebView = HomeFragment.myWebView;

                    Log.e("Fragment", "Home case");
                }

                if(CURRENT_FRAGMENT_INDEX == MediaFragment.INDEX){
                    myWebView = MediaFragment.myWebView;

                    Log.e("Fragment", "Media");
                }
                shareURL(myWebView);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public MyFragment getCurrentFragment(){
        return current_fragment;
    }

    /**
     * Each Map.Entry pairs a String with a click listener and is passed unchanged to
     * CustomDialogFragment. The dialog is shown under the tag "tag" and returned so the caller can
     * dismiss it later.
     */
    public CustomDialogFragment displayAlert(String title,  String message, int icon, Map.Entry<String, DialogInterface.OnClickListener> positiveListener,  Map.Entry<String, DialogInterface.OnClickListener> negativeListener , boolean cancelable){

        FragmentManager fm = getSupportFragmentManager();
        CustomDialogFragment dialogFragment = new CustomDialogFragment(title, message, icon, positiveListener, negativeListener, cancelable);
        dialogFragment.show(fm,"tag");
        dialogFragment.setRetainInstance(true);

        return dialogFragment;
    }

    @Override
    public void onBackPressed() {
        // Only on Home does Back use the default activity behaviour; other screens handle it
        // through backPressed, whose MyFragment default goes to Home, and with no current fragment
        // Back does nothing.
        if(current_fragment instanceof HomeFragment){
            super.onBackPressed();
        }else{
            if(current_fragment != null)current_fragment.backPressed(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.e("many men","many many many many men");

        // Tag intents are acted on only while a VerificationFragment is showing; the tag's
        // EXTRA_ID bytes become hex text for insertTagID.
        if (current_fragment instanceof VerificationFragment) {

            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {

                if(current_fragment instanceof VerificationFragment){
                    ((VerificationFragment) current_fragment).insertTagID(byteArrayToHexString(intent
                            .getByteArrayExtra(NfcAdapter.EXTRA_ID)));
                }
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        if (connectivityChangeReceiver == null) {
            connectivityChangeReceiver = new ConnectivityChangeReceiver();
            //Ask for changes on connectivity
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityChangeReceiver, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();


        // getDefaultAdapter returns null on devices without NFC, so foreground dispatch is only
        // disabled when an adapter exists.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if(adapter  != null) {
            adapter.disableForegroundDispatch(this);
        }

        // Unregister the receiver
        if (connectivityChangeReceiver != null) {
            unregisterReceiver(connectivityChangeReceiver);
            connectivityChangeReceiver = null;
        }

    }

    @Override
    public void onDestroy() {

        // Unregister the receiver
        if (connectivityChangeReceiver != null) {
            unregisterReceiver(connectivityChangeReceiver);
            connectivityChangeReceiver = null;
        }

        super.onDestroy();
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // requireNonNull throws a NullPointerException when no view has focus.
        imm.hideSoftInputFromWindow(Objects.requireNonNull(getCurrentFocus()).getWindowToken(), 0);
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first; masking with 0xff drops
     * the sign. Example: byte -1 gives in = 255, nibbles 15 and 15, so "FF"; bytes {10, -1} give
     * "0AFF"; an empty array gives "".
     */
    private String byteArrayToHexString(byte [] inarray) {
        int i, j, in;
        String [] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        String out= "";

        for(j = 0 ; j < inarray.length ; ++j)
        {
            in = (int) inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out+= hex[i];
            i = in & 0x0f;
            out+= hex[i];
        }
        return out;
    }
}
