/*
 * Shows one article in a WebView when a network is available, loading the URL passed in the
 * "post_link" argument. Otherwise it shows an error layout with a retry link. The WebViewClient
 * keeps followed links inside the same WebView and hides the progress bar when a page finishes. It
 * also swaps in an error layout when loading fails and cancels loads that hit certificate errors,
 * after telling the user why. ProgressChromeClient forwards load progress to setValue, which
 * drives the progress bar. Both branches report a screen view named "Article" to the analytics
 * tracker.
 */
package com.edu.emgs;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SinglePostFragment extends MyFragment
{

    public static final String TITLE = "Article";
    /**
     * Fixed index returned by getIndex for this screen.
     */
    public static final int INDEX = -1;
    private ProgressBar progress;
    ConnectivityManager conMgr;
    private WebView myWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = null;
        conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only checks that some network is active, not that it reaches the page. Later load
        // failures are handled by onReceivedError.
        if (conMgr.getActiveNetworkInfo() != null)
        {
            v = inflater.inflate(R.layout.fragment_webview, container, false);

            progress = v.findViewById(R.id.progress_bar);
            // A max of 100 matches the 0 to 100 range that WebChromeClient reports to
            // onProgressChanged.
            progress.setMax(100);
            progress.setProgress(0);

            myWebView = v.findViewById(R.id.webview);
            WebSettings settings = myWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(false);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);
            String userAgent = "emgs_mobile_app";
            settings.setUserAgentString(userAgent);
            // The arguments must hold "post_link". Surrounding whitespace is trimmed before
            // loading.
            myWebView.loadUrl(getArguments().getString("post_link").trim());
            myWebView.setWebChromeClient(new ProgressChromeClient());
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    // Swap the browser layout for the error layout at the same position
                    View mTargetView = getView().findViewById(R.id.browser_layout);
                    ViewGroup parent = (ViewGroup) mTargetView.getParent();
                    int index = parent.indexOfChild(mTargetView);

                    parent.removeView(mTargetView);

                    // Inflated against the parent but not attached (false), so that addView below
                    // can place it at the saved index and keep the sibling order. For example, if
                    // the browser layout was child 1, the error view becomes child 1.
                    RelativeLayout mErrorView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_error, parent, false);

                    ((ImageView) mErrorView.findViewById(R.id.error_icon)).setImageResource(R.drawable.alert);
                    ((TextView) mErrorView.findViewById(R.id.error_title)).setText("ERROR");
                    ((TextView) mErrorView.findViewById(R.id.error_desc)).setText("Privacy page is not accessible at this moment! Please try again later.");

                    parent.addView(mErrorView, index);

                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    // The default is used when the primary error matches none of the cases. For
                    // example, SSL_EXPIRED gives "The certificate has expired", and SSL_IDMISMATCH
                    // shares the untrusted-authority message.
                    String message = "The date of the certificate is invalid";
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = "The certificate authority is not trusted";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid";
                            break;
                        case SslError.SSL_DATE_INVALID:
                            message = "The date of the certificate is invalid";
                            break;
                        case SslError.SSL_INVALID:
                            message = "SSL certificate error occurred";
                            break;
                    }
                    // The load is cancelled before the dialog is shown, so the dialog only informs
                    // the user. Its cancel button just closes it.
                    handler.cancel();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(message);
                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }

            });
        }
        else
        {
            v = inflater.inflate(R.layout.fragment_error, container, false);
            ((ImageView) v.findViewById(R.id.error_icon)).setImageResource(R.drawable.no_connection);
            ((TextView) v.findViewById(R.id.error_title)).setText("No Internet Connection");
            ((TextView) v.findViewById(R.id.error_desc)).setText("This page is not accessible at this moment! Please try again later.");
            TextView link = v.findViewById(R.id.error_link);
            link.setText("Try Again!");

            link.setClickable(true);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry builds a fresh fragment with the same arguments, so its onCreateView
                    // checks the network again and loads the same "post_link".
                    SinglePostFragment fragment = new SinglePostFragment();
                    fragment.setArguments(getArguments());
                    ((MainActivity) getActivity()).goTo(fragment);
                }
            });


        }


        // Runs after either branch, so offline views are tracked under the same screen name.
        Tracker mTracker = ((EMGSapplication) getActivity().getApplication()).getTracker(EMGSapplication.TrackerName.APP_TRACKER);
        mTracker.setScreenName(TITLE);
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        return v;
    }


    /**
     * Only reached through ProgressChromeClient, which exists only in the online branch where progress
     * is set.
     */
    public void setValue(int newValue) {
        progress.setProgress(newValue);
    }
    @Override
    public void backPressed(MainActivity main) {
        // Back opens a new NotificationDetailFragment.
        main.goTo(new NotificationDetailFragment());
    }
    @Override
    public int getIndex() { return INDEX;}
    @Override
    public String getTitle() {
        return TITLE;
    }

    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Values from 0 to 100 go straight to the progress bar, which was set up with that
            // max.
            SinglePostFragment.this.setValue(progress);
            super.onProgressChanged(view, progress);
        }
    }
}
