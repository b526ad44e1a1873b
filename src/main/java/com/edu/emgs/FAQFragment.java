/*
 * Shows the FAQ web page in a WebView when a network is active, otherwise a no-connection screen
 * whose link opens a new FAQFragment. Load progress flows from ProgressChromeClient through
 * setValue into the progress bar. Link clicks stay in the WebView, and a load error replaces the
 * page area with an error layout. The fragment reports its fixed index and title through getIndex
 * and getTitle, and a back press moves to SettingsFragment.
 */
package com.edu.emgs;

import android.content.Context;
import android.net.ConnectivityManager;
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

/**
 * A simple {@link Fragment} subclass.
 */
public class FAQFragment extends MyFragment {

    private WebView myWebView;
    private ProgressBar progress;
    ConnectivityManager conMgr;
    /**
     * Fixed value returned by getIndex.
     */
    public static final int INDEX = 8;
    public static final String TITLE = "FAQs";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view;

        conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network sends the user to the offline layout; reachability of the server
        // is tested only by the load itself, through onReceivedError.
        if (conMgr.getActiveNetworkInfo() != null) {

            view = inflater.inflate(R.layout.fragment_webview, container, false);
            progress = view.findViewById(R.id.progress_bar);
            progress.setMax(100);
            progress.setProgress(0);

            myWebView = view.findViewById(R.id.webview);
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            myWebView.loadUrl(getResources().getString(R.string.FAQServiceURL));
            myWebView.setWebChromeClient(new ProgressChromeClient());
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The bar is shown again at 0 because onPageFinished hid it. Returning true
                    // after loading the URL keeps every followed link inside this WebView.
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(0);
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                    // Replace the browser layout with the error layout at the same position. It is
                    // gone when the view was destroyed or an earlier error already replaced it.
                    View browserLayout = getView() == null ? null : getView().findViewById(R.id.browser_layout);
                    if (browserLayout == null) return;
                    // The index is read before removeView so the error layout goes back into the
                    // same position among its siblings.
                    ViewGroup parent = (ViewGroup) browserLayout.getParent();
                    int index = parent.indexOfChild(browserLayout);
                    parent.removeView(browserLayout);

                    LayoutInflater inflater = getActivity().getLayoutInflater();

                    // attachToRoot is false so the layout gets the parent's layout params but is
                    // inserted only by the addView call at the saved index.
                    RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.fragment_error, parent, false);

                    ImageView error_icon = rl.findViewById(R.id.error_icon);
                    error_icon.setImageResource(R.drawable.alert);
                    TextView error_title = rl.findViewById(R.id.error_title);
                    error_title.setText("ERROR");
                    TextView error_desc = rl.findViewById(R.id.error_desc);
                    error_desc.setText("FAQ page is not accessible at this moment! Please try again later.");

                    parent.addView(rl, index);
                    super.onReceivedError(view, errorCode, description, failingUrl);

                }
            });
        } else {

            // The retry link builds a new FAQFragment, so the connectivity check in onCreateView
            // runs again.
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
            error_link.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).goTo(new FAQFragment());
                }
            });
        }

        // A screen view hit is sent on every onCreateView, whichever layout was chosen.
        Tracker t = ((EMGSapplication) getActivity().getApplication()).getTracker(
                EMGSapplication.TrackerName.APP_TRACKER);

        t.setScreenName(TITLE);

        t.send(new HitBuilders.AppViewBuilder().build());
        return view;
    }

    /**
     * Receives 0 to 100 from ProgressChromeClient; progress is assigned only in the online branch.
     */
    public void setValue(int newValue){
        progress.setProgress(newValue);
    }

    private class ProgressChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int newProgress) {
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }
    /**
     * Back from this page always leads to the settings screen, whichever screen opened the FAQ.
     */
    @Override
    public void backPressed(MainActivity activity) {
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
}
