package com.edu.emgs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The Home tab: the portal's mobile page in a web view, in MediaFragment's layout, with the same
 * offline screen. Back from here leaves the app (MainActivity.onBackPressed).
 */
public class HomeFragment extends MyFragment {

    /**
     * MainActivity checks for 1 to pick this fragment's web view and to show the share item.
     */
    public static final int INDEX = 1;
    private static final String TITLE = "Home";

    /**
     * Static so MainActivity can reach the current Home web view for Back and Share.
     */
    public static WebView myWebView;

    private ProgressBar progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        ConnectivityManager conMgr = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMgr.getActiveNetworkInfo() != null) {
            view = inflater.inflate(R.layout.fragment_media, container, false);

            progress = view.findViewById(R.id.progress_bar);
            progress.setMax(100);
            progress.setProgress(0);

            myWebView = view.findViewById(R.id.webview);
            myWebView.getSettings().setJavaScriptEnabled(true);
            // Lets the portal tell the app from a browser.
            myWebView.getSettings().setUserAgentString("emgs_mobile_app");
            myWebView.loadUrl(getResources().getString(R.string.ConnectHomeURL));
            myWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progress.setProgress(newProgress);
                    super.onProgressChanged(view, newProgress);
                }
            });
            myWebView.setWebViewClient(new WebViewClient() {

                // Links stay in this view. Every portal page can be shared (the root shares the
                // store listing), so the share item is shown again after goTo hid it.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(0);
                    view.loadUrl(url);
                    if (MainActivity.shareItem != null) {
                        MainActivity.shareItem.setVisible(true);
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progress.setVisibility(View.GONE);
                }

                // Swaps browser_layout for the error layout at the same child index.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    View browserLayout = getView().findViewById(R.id.browser_layout);
                    ViewGroup parent = (ViewGroup) browserLayout.getParent();
                    int index = parent.indexOfChild(browserLayout);
                    parent.removeView(browserLayout);

                    RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.fragment_error, parent, false);
                    ((ImageView) rl.findViewById(R.id.error_icon)).setImageResource(R.drawable.alert);
                    ((TextView) rl.findViewById(R.id.error_title)).setText("ERROR");
                    ((TextView) rl.findViewById(R.id.error_desc)).setText("This page is not accessible at this moment! Please try again later.");

                    parent.addView(rl, index);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });
        } else {
            view = inflater.inflate(R.layout.fragment_error, container, false);

            ((ImageView) view.findViewById(R.id.error_icon)).setImageResource(R.drawable.no_connection);
            ((TextView) view.findViewById(R.id.error_title)).setText("No Internet Connection");
            ((TextView) view.findViewById(R.id.error_desc)).setText("To access the latest news, you need to be connected to the internet.");

            TextView error_link = view.findViewById(R.id.error_link);
            error_link.setText("Try Again!");
            error_link.setClickable(true);
            // A new fragment checks connectivity again.
            error_link.setOnClickListener(v -> ((MainActivity) requireActivity()).goTo(new HomeFragment()));
        }

        // Home can be reached by Back and by start-up, not only by its tab, so it paints the tab
        // itself.
        MainActivity main = (MainActivity) requireActivity();
        main.resetButtonColor();
        main.btn_home_selected.setBackgroundColor(ContextCompat.getColor(main, R.color.colorPrimaryDark));

        Tracker t = ((EMGSapplication) main.getApplication()).getTracker(EMGSapplication.TrackerName.APP_TRACKER);
        t.setScreenName(TITLE);
        t.send(new HitBuilders.AppViewBuilder().build());

        return view;
    }

    @Override
    public int getIndex() {
        return INDEX;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }
}
