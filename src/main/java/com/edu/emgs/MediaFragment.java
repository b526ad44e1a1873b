/*
 * Shows the media site in a web view when a network is active, or an offline error layout with a
 * retry link when none is. onCreateView loads the URL from R.string.ConnectMediaURL and attaches a
 * chrome client that passes load percentage to the progress bar through setValue. It also attaches
 * a web client that keeps link clicks inside the view, shows or hides MainActivity.shareItem,
 * swaps in an error panel on load errors and cancels loads on certificate errors with a dialog.
 * The web view is static so MainActivity can read it for back navigation and sharing, and each
 * view creation sends an analytics screen hit named "Media".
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Shows the media pages in a web view.
 * Use the {@link MediaFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MediaFragment extends MyFragment{
    /**
     * Key under which newInstance stores the column count in the arguments bundle.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    ConnectivityManager conMgr;
    /**
     * Returned by getIndex; MainActivity compares its CURRENT_FRAGMENT_INDEX with this value to
     * find the media web view.
     */
    public static final int INDEX = 13;
    private static final String TITLE = "Media";

    /**
     * Set only when the host context implements the listener interface, and cleared on detach.
     */
    private OnListFragmentInteractionListener mListener;

    /**
     * Replaced each time onCreateView runs with a network available; in the offline branch it
     * keeps any earlier value.
     */
    public static WebView myWebView;

    /**
     * Load indicator shown while a page loads and hidden by onPageFinished.
     */
    private ProgressBar progress;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MediaFragment() {
    }

    @SuppressWarnings("unused")
    public static MediaFragment newInstance(int columnCount) {
        // Uses arguments rather than constructor parameters because the fragment manager recreates
        // fragments through the empty constructor.
        MediaFragment fragment = new MediaFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setShowHideAnimationEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        View view;

        // Internet Connectivity Management
        conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // If Internet connectivity is available...

        if (conMgr.getActiveNetworkInfo() != null) {

            // Inflating the layout for this fragment
            view = inflater.inflate(R.layout.fragment_media, container, false);

            progress = view.findViewById(R.id.progress_bar);
            // Range 0..100 matches the percentage WebChromeClient reports.
            progress.setMax(100);
            progress.setProgress(0);

            // Initiate the web view webView
            myWebView = view.findViewById(R.id.webview);
            // Activating the JavaScript function needed for the web view
            myWebView.getSettings().setJavaScriptEnabled(true);
            // Setting an user agent string to differentiate if this web access
            // is from an Android mobile app or not
            myWebView.getSettings().setUserAgentString("emgs_mobile_app");

            // Start loading the media site into the webview window.
            myWebView.loadUrl(getResources().getString(R.string.ConnectMediaURL));

            // ProgressChromeClient extends WebChromeClient, so it receives progress callbacks rather
            // than navigation ones.
            myWebView.setWebChromeClient(new ProgressChromeClient());
            // Setting a WebViewClient object so that when user click a link in web,
            // that other web page will still open up in this WebView window

            myWebView.setWebViewClient(new WebViewClient() {

                // Resets the progress bar, loads the URL in this same view and returns true so the
                // WebView does not load it a second time. Share is shown for any URL other than
                // the media start URL and hidden on that URL; when shareItem is null neither
                // branch runs.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(0);

                    view.loadUrl(url);

                    String mediaUrl = view.getContext().getString(R.string.ConnectMediaURL);
                    if(!url.equals(mediaUrl) && MainActivity.shareItem != null){
                        MainActivity.shareItem.setVisible(true);
                    }else if(url.equals(mediaUrl) && MainActivity.shareItem != null){
                        MainActivity.shareItem.setVisible(false);
                    }

                    return true;
                }

                // Hides the bar at the end of each load; the next link click makes it visible
                // again.
                public void onPageFinished(WebView view, String url) {
                    //hide loading image
                    progress.setVisibility(View.GONE);

                }

                // Swaps browser_layout for the error layout at the same child index, so sibling
                // order is kept. Nothing is swapped once the view is destroyed or an earlier error
                // already removed browser_layout.
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                    View browserLayout = getView() == null ? null : getView().findViewById(R.id.browser_layout);
                    if (browserLayout == null) return;
                    ViewGroup container = (ViewGroup)browserLayout.getParent();
                    int index = container.indexOfChild(browserLayout);

                    container.removeView(browserLayout);

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    // Inflated with the container for its layout parameters but not attached, so
                    // addView can place it at the saved index.
                    RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.fragment_error, container, false);

                    ImageView error_image = rl.findViewById(R.id.error_icon);
                    error_image.setImageResource(R.drawable.alert);

                    TextView error_title = rl.findViewById(R.id.error_title);
                    error_title.setText("ERROR");

                    TextView error_desc = rl.findViewById(R.id.error_desc);
                    error_desc.setText("This page is not accessible at this moment! Please try again later.");

                    container.addView(rl, index);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                public void onReceivedSslError( WebView view, final SslErrorHandler handler, SslError error) {

                    // Starts with the date message, which SSL_DATE_INVALID and unknown codes keep;
                    // for example SSL_EXPIRED gives "The certificate has expired", and
                    // SSL_IDMISMATCH shares the untrusted-authority message.
                    String message = "The date of the certificate is invalid";
                    switch (error.getPrimaryError())
                    {
                        case SslError.SSL_DATE_INVALID:
                            break;

                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired";
                            break;

                        case SslError.SSL_IDMISMATCH:
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted";
                            break;

                        case SslError.SSL_INVALID:
                            message = "SSL certificate error occurred";
                            break;

                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid";
                            break;

                        default:
                            break;
                    }

                    // The load is cancelled before the dialog appears, and the dialog's only
                    // button just dismisses it.
                    handler.cancel();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setMessage(message);
                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
        else {
            // Inflating the layout for the error window
           view = inflater.inflate(R.layout.fragment_error, container, false);

           ImageView error_image = view.findViewById(R.id.error_icon);
           error_image.setImageResource(R.drawable.no_connection);

           TextView error_title = view.findViewById(R.id.error_title);
           error_title.setText("No Internet Connection");

           TextView error_desc = view.findViewById(R.id.error_desc);
           error_desc.setText("To access the latest news, you need to be connected to the internet.");

           TextView error_link = view.findViewById(R.id.error_link);

           error_link.setText("Try Again!");
           error_link.setClickable(true);

            error_link.setOnClickListener(new View.OnClickListener() {
               @Override
                public void onClick(View view)
               {
                   ((MainActivity)getActivity()).goTo(new MediaFragment());
               }
           });
        }

        // Runs after either branch, so the screen hit is sent whether the page or the offline
        // layout is shown.
        EMGSapplication application = (EMGSapplication) getActivity().getApplication();
        Tracker t = application.getTracker(EMGSapplication.TrackerName.APP_TRACKER);

        t.setScreenName(TITLE);
        t.send(new HitBuilders.AppViewBuilder().build());

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the fragment does not hold the activity after detaching.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
    }

    /**
     * Receives progress callbacks only and passes each percentage to setValue.
     */
    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Fed by ProgressChromeClient with the load percentage, 0..100.
     */
    public void setValue(int progress){
        // Writes to the progress bar field; the parameter of the same name is the 0..100
        // percentage.
        this.progress.setProgress(progress);
    }

    @Override
    public int getIndex(){
        return INDEX;
    }

}
