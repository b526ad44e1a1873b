/*
 * Onboarding screen. It first stores three notification settings with the value "yes" when they
 * are missing from the local database, then shows five full-screen slides in a ViewPager, each a
 * WebView loading a bundled HTML page. The page-change listener redraws the dot indicator and
 * switches the Next/Start label and the Skip button's visibility. Next on the last page records a
 * "WelcomeActivity" setting the first time; then, as Skip does, it starts MainActivity and
 * finishes this activity. The layouts array sets the page count and order, and both the dots and
 * the adapter index it by position.
 */
package com.edu.emgs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Settings;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Date;

import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Holds the WebView of whichever page was instantiated last. ViewPager builds neighbouring
     * pages in advance, so this is not necessarily the visible page.
     */
    public WebView myWebView;
    private GoogleApiClient client;

    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    private int[] layouts;
    private Button btnSkip, btnNext;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Lets the layout extend under the status bar, which changeStatusBarColor later makes
            // transparent.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        setContentView(R.layout.activity_welcome);


        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        btnSkip = findViewById(R.id.btn_skip);
        btnNext = findViewById(R.id.btn_next);

        DatabaseHandler db = new DatabaseHandler(this);

        Date date = new Date();
        // Each default is added only when absent, so later launches keep the user's choices. One
        // Date stamps all three, and a failed insert is printed without stopping the screen.
        if(!db.hasSettings("notification_on_off")){
            Settings settings_notification_on_off = new Settings();
            settings_notification_on_off.setOption("notification_on_off");
            settings_notification_on_off.setValue("yes");
            settings_notification_on_off.setCreateDateTime(date);
            try {
                db.addSettings(settings_notification_on_off);
                System.out.println("Settings notification_on_off Saved");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(!db.hasSettings("notification_subscribe_connect")){
            Settings settings_notification_subscribe_connect = new Settings();
            settings_notification_subscribe_connect.setOption("notification_subscribe_connect");
            settings_notification_subscribe_connect.setValue("yes");
            settings_notification_subscribe_connect.setCreateDateTime(date);
            try {
                db.addSettings(settings_notification_subscribe_connect);
                System.out.println("Settings notification_subscribe_connect Saved");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(!db.hasSettings("notification_subscribe_emgs")){
            Settings settings_notification_subscribe_emgs = new Settings();
            settings_notification_subscribe_emgs.setOption("notification_subscribe_emgs");
            settings_notification_subscribe_emgs.setValue("yes");
            settings_notification_subscribe_emgs.setCreateDateTime(date);
            try {
                db.addSettings(settings_notification_subscribe_emgs);
                System.out.println("Settings st_notification_subscribe_emgs Saved");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // layouts of all welcome sliders
        layouts = new int[]{
                R.layout.welcome_slide4,
                R.layout.welcome_slide1,
                R.layout.welcome_slide2,
                R.layout.welcome_slide3,
                R.layout.welcome_slide5};

        // adding bottom dots
        addBottomDots(0);

        // making notification bar transparent
        changeStatusBarColor();

        // Attached after layouts is assigned, because getCount and the page listener read its
        // length.
        MyViewPagerAdapter myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip does not record the "WelcomeActivity" setting; only finishing through Next
                // on the last page does.
                launchHomeScreen();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checking for last page
                // if last page home screen will be launched
                int current = getItem(+1);
                // With five layouts, Next on page 3 gives 4, which is less than 5, so it moves on.
                // On page 4 it gives 5, so the setting is saved and the home screen opens.
                if (current < layouts.length) {
                    // move to next screen
                    viewPager.setCurrentItem(current);
                } else {
                    DatabaseHandler db = new DatabaseHandler(WelcomeActivity.this);

                    // Written only when no such setting exists, so repeat completions keep the
                    // first record and its creation time. The value is JSON text with show "0" and
                    // show_again "30"; a false return from addSettings only skips the log line.
                    if(!db.hasSettings("WelcomeActivity")){
                        try {
                            JSONObject settings = new JSONObject();

                            Settings settings_first_time_show = new Settings();
                            settings_first_time_show.setOption("WelcomeActivity");
                            settings.put("show", "0");
                            settings.put("show_again", "30");
                            settings_first_time_show.setValue(settings.toString());
                            settings_first_time_show.setCreateDateTime(new Date());
                            if (db.addSettings(settings_first_time_show)) {
                                System.out.println("Settings Saved");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    launchHomeScreen();
                }
            }
        });
    }

    /**
     * Rebuilds every dot on each page change. All dots get colorsInactive[currentPage] and the
     * current one gets colorsActive[currentPage], so both arrays need an entry for every page
     * index. Example: on page 2 every dot is inactive[2] except dot 2, which is active[2].
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[layouts.length];

        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            // Html.fromHtml turns the numeric entity into the single character shown as each dot.
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        // Guards the highlight when layouts is empty.
        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }

    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    /**
     * finish removes this screen from the back stack, so Back from MainActivity does not return
     * here.
     */
    private void launchHomeScreen() {
        startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
        finish();
    }

    //  viewpager change listener
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // The last index is layouts.length − 1, which is 4 for five slides.
            addBottomDots(position);

            // changing the next button text
            if (position == layouts.length - 1) {
                // last page
                btnNext.setText(getString(R.string.start));
                btnSkip.setVisibility(View.GONE);
            } else {
                // still pages are left
                btnNext.setText(getString(R.string.next));
                btnSkip.setVisibility(View.VISIBLE);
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
     * Making notification bar transparent
     */
    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor only takes effect when the window draws the system bar
            // backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * View pager adapter
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        public MyViewPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The view is inflated unattached and added explicitly, as PagerAdapter requires. It
            // is also returned as the page key, which isViewFromObject compares by identity and
            // destroyItem removes.
            View view = layoutInflater.inflate(layouts[position], container, false);
            container.addView(view);

            // Every slide layout must contain R.id.web_book1; otherwise findViewById returns null
            // and the next call throws.
            myWebView = view.findViewById(R.id.web_book1);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            myWebView.setWebViewClient(new WebViewClient());
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setSupportZoom(false);
            webSettings.setAllowContentAccess(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setBlockNetworkImage(false);

            // Asset pages follow the pager position, not the layout names. Position 0 uses
            // welcome_slide4 but loads welcome-screen.html, and positions above 4 load nothing.
            if(position==0) {
                myWebView.loadUrl("file:///android_asset/screen/welcome-screen.html");
            }

            if(position==1) {
                myWebView.loadUrl("file:///android_asset/screen/welcome-screen2.html");
            }

            if(position==2) {
                myWebView.loadUrl("file:///android_asset/screen/welcome-screen3.html");
            }

            if(position==3) {
                myWebView.loadUrl("file:///android_asset/screen/welcome-screen4.html");
            }

            if(position==4) {
                myWebView.loadUrl("file:///android_asset/screen/welcome-screen5.html");
            }


            return view;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every requested URL in the same view and returns true, marking the navigation
            // as handled.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(final WebView view, String url) {

        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
