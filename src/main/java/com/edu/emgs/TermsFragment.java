/*
 * Shows the terms and conditions page in a WebView when the device has an active network, or an
 * offline error screen with a retry link otherwise. Connectivity is checked once, when the view is
 * created, so a connection lost later shows up only through the WebView's error callback, which
 * swaps the browser layout for an error layout. ProgressChromeClient passes load progress to
 * setValue, which updates the progress bar; the WebViewClient shows the bar again when a link is
 * followed and hides it when a page finishes. Each view creation records a screen view under
 * TITLE, and Back goes to SettingsFragment.
 */
package com.edu.emgs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TermsFragment  extends MyFragment
{
    public static final int INDEX = -1;
    public static final String TITLE = "Terms & Conditions";

    ConnectivityManager conMgr;

    /**
     * An inner class so it can reach the fragment's bar through setValue; WebView reports progress
     * from 0 to 100, which matches the maximum set below.
     */
    private class ProgressChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView webView, int progress)
        {
            setValue(progress);
            super.onProgressChanged(webView, progress);
        }
    }

    private WebView myWebView;

    private ProgressBar progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;

        // A null active network selects the offline error layout instead of the browser.
        this.conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = this.conMgr.getActiveNetworkInfo();

        if (activeNetwork != null)
        {
            view = inflater.inflate(R.layout.fragment_webview, container, false);

            // progress bar
            progress = view.findViewById(R.id.progress_bar);
            progress.setMax(100);
            progress.setProgress(0);

            myWebView = view.findViewById(R.id.webview);

            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            myWebView.loadUrl(getResources().getString(R.string.TermsServiceURL));

            myWebView.setWebChromeClient(new ProgressChromeClient());

            myWebView.setWebViewClient(new WebViewClient()
            {
                // Loading the URL into the same WebView and returning true keeps every followed
                // link inside this fragment, and the bar restarts at zero for the new page.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(0);
                    view.loadUrl(url);
                    return true;
                }

                // Hides the bar after each page; shouldOverrideUrlLoading makes it visible again
                // for the next one.
                public void onPageFinished(WebView view, String url)
                {
                    progress.setVisibility(View.GONE);
                }

                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl)
                {
                    // The browser layout is swapped for the error layout at the same child index,
                    // so the error view keeps the browser's position in the parent. It is gone when
                    // the view was destroyed or an earlier error already replaced it.
                    View relative = getView() == null ? null : getView().findViewById(R.id.browser_layout);
                    if (relative == null) return;
                    ViewGroup viewGroup = ((ViewGroup)relative.getParent());
                    int index = viewGroup.indexOfChild(relative);
                    viewGroup.removeView(relative);

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    // Inflated with viewGroup for its layout parameters but not attached, so that
                    // addView below can insert it at the saved index.
                    RelativeLayout errorLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_error, viewGroup, false);

                    ImageView error_icon = errorLayout.findViewById(R.id.error_icon);
                    error_icon.setImageResource(R.drawable.alert);

                    TextView error_title = errorLayout.findViewById(R.id.error_title);
                    error_title.setText("ERROR");

                    TextView error_desc = errorLayout.findViewById(R.id.error_desc);
                    error_desc.setText("Terms page is not accessible at this moment! Please try again later.");

                    viewGroup.addView(errorLayout, index);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

            });
        }
        else
        {
            // Offline branch: no WebView or progress bar exists here, only the error layout.
            view = inflater.inflate(R.layout.fragment_error, container, false);
            ImageView error_icon = view.findViewById(R.id.error_icon);
            error_icon.setImageResource(R.drawable.no_connection);

            TextView error_title = view.findViewById(R.id.error_title);
            error_title.setText("No Internet Connection");

            TextView error_desc = view.findViewById(R.id.error_desc);
            error_desc.setText("To access the latest news, you need to be connected to the internet.");

            TextView error_link = view.findViewById(R.id.error_link);
            error_link.setText("Try Again!");
            error_link.setClickable(true);
            // Retry builds a fresh TermsFragment through MainActivity, which runs the connectivity
            // check again; the cast expects the host activity to be MainActivity.
            error_link.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view2)
                {
                    ((MainActivity)getActivity()).goTo(new TermsFragment());
                }
            });
        }


        //tracker
        EMGSapplication application = (EMGSapplication) getActivity().getApplication();
        // Runs in both branches, so offline visits are tracked under the same screen name.
        Tracker mTracker = application.getTracker(EMGSapplication.TrackerName.APP_TRACKER);
        mTracker.setScreenName(TITLE);
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        return view;
    }

    /**
     * Expects the online layout: progress is assigned only there, and ProgressChromeClient, its
     * caller, is created only in that branch.
     */
    public void setValue(int progressLevel)
    {
        progress.setProgress(progressLevel);
    }

    @Override
    public int getIndex()
    {
        return INDEX;
    }

    @Override
    public String getTitle()
    {
        return TITLE;
    }

    /**
     * Back always opens a new SettingsFragment rather than returning to whatever screen came
     * before.
     */
    @Override
    public void backPressed(MainActivity mainActivity)
    {
        mainActivity.goTo(new SettingsFragment());
    }
}
