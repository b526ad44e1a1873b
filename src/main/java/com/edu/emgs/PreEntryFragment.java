/*
 * Picks a layout by whether the system reports an active network. With one, it loads the checklist
 * URL from resources into a JavaScript-enabled web view whose progress bar follows loading.
 * Without one, it shows the error layout with a retry link that opens a new instance of this
 * fragment. A later load error swaps the browser layout for that same error layout. In both
 * branches the screen view is reported to the app tracker under TITLE.
 */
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The pre-entry checklist page in a web view, laid out like FAQFragment, with the same offline
 * screen. Back returns to the profile it was opened from.
 */
public class PreEntryFragment extends MyFragment {

    /**
     * Used only by the web callbacks, and only the online branch assigns it and registers those
     * callbacks.
     */
    private ProgressBar progress;
    public static final int INDEX = -1;
    public static final String TITLE = "Pre-Entry Checklist";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        ConnectivityManager conMgr = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // This checks only that some network is active, not that the page's server answers; that
        // case reaches onReceivedError instead.
        if (conMgr.getActiveNetworkInfo() != null) {
            view = inflater.inflate(R.layout.fragment_webview, container, false);
            progress = view.findViewById(R.id.progress_bar);
            // A maximum of 100 matches the 0 to 100 range that onProgressChanged passes as
            // newProgress.
            progress.setMax(100);
            progress.setProgress(0);

            WebView myWebView = view.findViewById(R.id.webview);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.loadUrl(getResources().getString(R.string.PreEntryURL));
            myWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progress.setProgress(newProgress);
                    super.onProgressChanged(view, newProgress);
                }
            });
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Each followed link shows the bar again from zero, because onPageFinished hid
                    // it after the previous page.
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(0);
                    // Keeps links inside this view.
                    view.loadUrl(url);
                    // Returning true tells the WebView the app has handled the URL itself.
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progress.setVisibility(View.GONE);
                }

                // Replaces the browser layout with the error layout at the same position.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    View browserLayout = getView().findViewById(R.id.browser_layout);
                    ViewGroup parent = (ViewGroup) browserLayout.getParent();
                    // The index is read before removal, because after removeView the browser
                    // layout no longer has a position in parent.
                    int index = parent.indexOfChild(browserLayout);
                    parent.removeView(browserLayout);

                    // The parent is passed with attach set to false only to supply layout params;
                    // addView below does the attaching.
                    RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.fragment_error, parent, false);
                    ((ImageView) rl.findViewById(R.id.error_icon)).setImageResource(R.drawable.alert);
                    ((TextView) rl.findViewById(R.id.error_title)).setText("ERROR");
                    ((TextView) rl.findViewById(R.id.error_desc)).setText("Pre-entry checklist is not accessible at this moment! Please try again later.");

                    parent.addView(rl, index);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });
        } else {
            view = inflater.inflate(R.layout.fragment_error, container, false);

            ((ImageView) view.findViewById(R.id.error_icon)).setImageResource(R.drawable.no_connection);
            ((TextView) view.findViewById(R.id.error_title)).setText("No Internet Connection");
            ((TextView) view.findViewById(R.id.error_desc)).setText("To view the pre-entry checklist, you need to be connected to the internet.");
            TextView error_link = view.findViewById(R.id.error_link);
            error_link.setText("Try Again!");
            error_link.setClickable(true);
            // Retrying goes through goTo with a new instance, so onCreateView runs the
            // connectivity check again.
            error_link.setOnClickListener(v -> ((MainActivity) requireActivity()).goTo(new PreEntryFragment()));
        }

        // This runs in both branches, so an offline visit is reported too.
        Tracker t = ((EMGSapplication) requireActivity().getApplication()).getTracker(
                EMGSapplication.TrackerName.APP_TRACKER);
        t.setScreenName(TITLE);
        t.send(new HitBuilders.AppViewBuilder().build());
        return view;
    }

    @Override
    public void backPressed(MainActivity activity) {
        // Back always opens a new ProfileFragment.
        activity.goTo(new ProfileFragment());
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
