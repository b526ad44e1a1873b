/*
 * Shows a privacy policy web page in a WebView when a network is active, or an offline error
 * screen with a retry link when it is not, and logs a screen view to the analytics tracker in both
 * cases. While pages load, ProgressChromeClient feeds the progress bar through setValue, and the
 * bar is hidden when a page finishes. Links clicked inside the page load in the same view. If a
 * load fails, the browser layout is replaced in place by an inflated error layout. Back navigation
 * always goes to the settings screen.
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
 * 
 * Description: Displays the Privacy information from website
 * 
 * 
 */
public class PrivacyFragment extends MyFragment {

	public static final String TITLE = "Privacy Policy";
	public static final int INDEX = -1;
	private WebView 		myWebView;
	private ProgressBar 	progress;
	/**
	 * Assigned on every onCreateView and read only there.
	 */
	ConnectivityManager 	conMgr;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		View rootView;
		conMgr = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// A null active network info counts as offline. A network that is present but not
		// connected still takes the WebView branch, and its load failures then reach
		// onReceivedError.
		if (conMgr.getActiveNetworkInfo() != null) {
			// There is internet connection
			rootView = inflater.inflate(R.layout.fragment_webview, container,
					false);

			// The progress and myWebView fields are assigned only in this branch, so setValue
			// works only after this point.
			progress = rootView.findViewById(R.id.progress_bar);
			// The 0..100 range matches the progress values that WebChromeClient reports.
			progress.setMax(100);
			progress.setProgress(0);
			myWebView = rootView.findViewById(R.id.webview);
			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.loadUrl(getResources().getString(
					R.string.PrivacyServiceURL));

			// custom progress bar
			myWebView.setWebChromeClient(new ProgressChromeClient());

			// Keeps navigation inside this WebView and shows or hides the progress bar around each
			// load.
			myWebView.setWebViewClient(new WebViewClient() {

				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					// onPageFinished hid the bar, so it is shown again and reset here. Returning
					// true after the explicit loadUrl makes the new page open in this same view.
					progress.setVisibility(View.VISIBLE);
					progress.setProgress(0);
					view.loadUrl(url);
					return true;
				}

				public void onPageFinished(WebView view, String url) {
					// Hidden after every load. The next link click in shouldOverrideUrlLoading
					// makes it visible again.
					progress.setVisibility(View.GONE);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {

					// The browser layout is gone when the view was destroyed or an earlier error
					// already replaced it.
					View v = getView();
					View browserLayout = v == null ? null : v.findViewById(R.id.browser_layout);
					if (browserLayout == null) return;
					// The child index is read before removal so the error layout can be added at
					// the same slot. For example, if the browser layout was child 1 of 3, the
					// error layout becomes child 1, and sibling order is kept.
					ViewGroup parent = (ViewGroup) browserLayout.getParent();
					int index = parent.indexOfChild(browserLayout);
					parent.removeView(browserLayout);

					// The parent is passed only to resolve layout params. With attachToRoot false,
					// addView below decides the position.
					RelativeLayout errorLayout = (RelativeLayout) getActivity()
							.getLayoutInflater().inflate(
									R.layout.fragment_error, parent, false);
					ImageView ic = errorLayout
							.findViewById(R.id.error_icon);
					TextView message = errorLayout
							.findViewById(R.id.error_title);
					TextView details = errorLayout
							.findViewById(R.id.error_desc);

					ic.setImageResource(R.drawable.alert);
					message.setText("ERROR");
					details.setText("Privacy page is not accessible at this moment! Please try again later.");
					parent.addView(errorLayout, index);
					super.onReceivedError(view, errorCode, description,
							failingUrl);

				}

			});

		} else {
			// There is no internet connection
			rootView = inflater.inflate(R.layout.fragment_error, container,
					false);

			// Offline branch: the error layout is the whole fragment view, so progress and
			// myWebView stay unassigned.
			ImageView ic = rootView.findViewById(R.id.error_icon);
			TextView message = rootView
					.findViewById(R.id.error_title);
			TextView details = rootView.findViewById(R.id.error_desc);
			TextView link = rootView.findViewById(R.id.error_link);

			ic.setImageResource(R.drawable.no_connection);
			message.setText("No Internet Connection");
			details.setText("To access the latest news, you need to be connected to the internet.");

			link.setText("Try Again!");
			link.setClickable(true);
			// Retry hands a fresh PrivacyFragment to MainActivity.goTo, which runs the
			// connectivity check again. The cast requires the host activity to be a MainActivity.
			link.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((MainActivity) getActivity())
							.goTo(new PrivacyFragment());
				}
			});

		}
		// Runs after both branches, so one screen-view hit is sent per onCreateView, whether
		// online or offline.
		EMGSapplication application = (EMGSapplication) getActivity()
				.getApplication();
		Tracker tracker = application
				.getTracker(EMGSapplication.TrackerName.APP_TRACKER);
		tracker.setScreenName(PrivacyFragment.TITLE);
		tracker.send(new HitBuilders.AppViewBuilder().build());

		return rootView;
	}

	/**
	 * Forwards a load percentage of 0–100 from ProgressChromeClient to the bar.
	 */
	public void setValue(int progress) {
		this.progress.setProgress(progress);
	}

	private class ProgressChromeClient extends WebChromeClient {

		public void onProgressChanged(WebView view, int newProgress) {
			setValue(newProgress);
			super.onProgressChanged(view, newProgress);
		}

	}

	@Override
	public void backPressed(MainActivity activity) {
		// Back always opens a new SettingsFragment instead of returning to any earlier screen.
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
