/*
 * Shows an event web page in a WebView when the device has an active network, or a "No Internet
 * Connection" screen with a retry link when it has none. onCreateView picks the layout once per
 * view creation. In the online branch, a WebChromeClient feeds load progress into the shared
 * progress bar through setValue. A WebViewClient keeps link clicks inside the WebView, hides the
 * bar when a page finishes, swaps the page area for an error layout on load errors and shows a
 * dialog on certificate errors. Every view creation also reports a screen view to the analytics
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

public class EventFragment extends MyFragment{

    /**
     * Bundle key under which newInstance stores the column count and onCreate reads it back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 when the fragment is created without arguments.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private WebView myWebView;
    private ProgressBar progress;
    private static final String TITLE = "Event";
    ConnectivityManager conMgr;

    /**
     * The count travels in the arguments Bundle rather than a field, so the fragment manager can
     * recreate the fragment through the empty constructor and still find the value.
     */
    @SuppressWarnings("unused")
    public static EventFragment newInstance(int columnCount) {
        EventFragment fragment = new EventFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EventFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null when the fragment is constructed directly, as the retry link does
        // with new EventFragment(), so mColumnCount keeps its default of 1.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view;

        conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that alone chooses
        // between the web layout and the offline layout. Whether the server is reachable is not
        // tested here; failed loads are handled later in onReceivedError.
        if (conMgr.getActiveNetworkInfo() != null) {

            view = inflater.inflate(R.layout.fragment_media, container, false);

            progress = view.findViewById(R.id.progress_bar);
            // A maximum of 100 matches the 0 to 100 range that WebChromeClient reports to
            // onProgressChanged.
            progress.setMax(100);
            progress.setProgress(0);

            myWebView = view.findViewById(R.id.webview);
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // This string replaces the default user agent on every request from this WebView.
            webSettings.setUserAgentString("emgs_mobile_app");

            myWebView.loadUrl(getResources().getString(R.string.ConnectEventURL));
            myWebView.setWebChromeClient(new ProgressChromeClient());
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The bar is shown and reset to 0 here because onPageFinished hid it after the
                    // previous page. Returning true after loading the URL directly keeps every
                    // followed link inside this WebView instead of handing it to another app.
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(0);
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The bar stays hidden until the next link click shows it again.
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                    // Replace the browser layout with the error layout at the same position. It is
                    // gone when the view was destroyed or an earlier error already replaced it.
                    View browserLayout = getView() == null ? null : getView().findViewById(R.id.browser_layout);
                    if (browserLayout == null) return;
                    // The child index is taken before removal so the error layout lands in the
                    // same slot and the order of the siblings is kept.
                    ViewGroup parent = (ViewGroup) browserLayout.getParent();
                    int index = parent.indexOfChild(browserLayout);
                    parent.removeView(browserLayout);

                    LayoutInflater inflater = getActivity().getLayoutInflater();

                    // The parent is passed for layout params only, with attachToRoot false, so
                    // addView below can insert the layout at the saved index.
                    RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.fragment_error, parent, false);

                    ImageView error_icon = rl.findViewById(R.id.error_icon);
                    error_icon.setImageResource(R.drawable.alert);
                    TextView error_title = rl.findViewById(R.id.error_title);
                    error_title.setText("ERROR");
                    TextView error_desc = rl.findViewById(R.id.error_desc);
                    error_desc.setText("This page is not accessible at this moment! Please try again later.");

                    parent.addView(rl, index);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                    // This default message is kept when getPrimaryError matches none of the listed
                    // cases.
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

                    // Tell the user about the certificate error; the page load is cancelled
                    handler.cancel();
                    // The dialog offers only a cancel button, so the user cannot continue past a
                    // certificate error from this screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(message);
                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        } else {

            // The whole view becomes the offline layout; the retry link builds a fresh
            // EventFragment, so onCreateView runs the connectivity check again.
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
                    ((MainActivity) getActivity()).goTo(new EventFragment());
                }
            });
        }

        // A screen view is sent on every onCreateView, online or offline, under the screen name
        // TITLE.
        Tracker t = ((EMGSapplication) getActivity().getApplication()).getTracker(
                EMGSapplication.TrackerName.APP_TRACKER);

        t.setScreenName(TITLE);

        t.send(new HitBuilders.AppViewBuilder().build());
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host implements the interface; otherwise it stays
        // null.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Marker interface with no methods for the host activity to implement.
     */
    public interface OnListFragmentInteractionListener {
    }

    /**
     * Called by ProgressChromeClient with values from 0 to 100. It relies on progress having been
     * assigned in the online branch of onCreateView.
     */
    public void setValue(int newValue){
        progress.setProgress(newValue);
    }

    /**
     * Forwards each WebView load progress update to the progress bar through setValue.
     */
    private class ProgressChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int newProgress) {
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }
}
