/*
 * Checks the screens that show web pages. Home and Media load the URLs from their string
 * resources, Share sends the current page, and Back steps through the WebView's history instead of
 * leaving. An offline screen's Try Again opens a fresh screen, and a page error shows the error
 * view once. Robolectric's ShadowWebView records loads, history and goBack calls, and the tests
 * read those records because there is no real browser engine.
 */
package com.edu.emgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home and Media: the page each loads, Share, Back through the web history, the offline screen. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Presses Share and returns the text the chooser was given. */
    private static String share(MainActivity main) {
        // The Share item must start a chooser; the shared text lives in the wrapped intent under
        // EXTRA_INTENT, so both levels are unwrapped.
        shadowOf(main).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The page opens a link as when the user taps it; the history a browser would keep is recorded. */
    private static void tapLink(WebView web, String url) {
        // The shadow keeps no history of its own, so this pushes the current URL and then the new
        // one; that history lets Back reach goBack instead of closing the screen.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        // Calls the app's own client as the engine would on a tap, so the app can note the new
        // page URL that Share later sends.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        shadowOf(web).pushEntryToHistory(url);
    }

    @Test
    public void homeAndMediaLoadTheirPages_shareThePage_backStepsThroughHistory() {
        MainActivity main = TestApp.main();
        WebView home = main.findViewById(R.id.webview);
        assertEquals(context.getString(R.string.ConnectHomeURL), shadowOf(home).getLastLoadedUrl());
        // On Home's start page, Share sends this fixed store URL rather than the page URL; after a
        // link is tapped, it sends the tapped URL.
        assertEquals("https://play.google.com/store/apps/details?id=com.edu.emgs", share(main));
        tapLink(home, "https://connect.example/news/1/");
        assertEquals("https://connect.example/news/1/", share(main));

        // Only the key-down event is sent, so the goBack count checked next relies on the activity
        // handling Back on key down.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(home).getGoBackInvocations());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.btn_media).performClick();
        WebView media = main.findViewById(R.id.webview);
        assertEquals(context.getString(R.string.ConnectMediaURL), shadowOf(media).getLastLoadedUrl());
        // Unlike Home, Media shares its own page URL before any link is tapped.
        assertEquals(context.getString(R.string.ConnectMediaURL), share(main));
        tapLink(media, "https://connect.example/media/2/");
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(media).getGoBackInvocations());
        // With history present, Back stays on Media; without history, TabsTest shows that Back
        // returns Home.
        assertTrue(TestApp.shown(main) instanceof MediaFragment);
    }

    @Test
    public void offlineTryAgainOpensTheScreenAgain() {
        TestApp.offline(context);
        MainActivity main = TestApp.main();
        // While offline, the current fragment is the offline Home; assertNotSame below shows that
        // Try Again installs a new fragment instead of reloading this one.
        MyFragment offlineHome = main.getCurrentFragment();
        TestApp.online(context);
        main.findViewById(R.id.error_link).performClick();
        assertNotSame(offlineHome, TestApp.shown(main));
        assertEquals(context.getString(R.string.ConnectHomeURL),
                shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());

        TestApp.offline(context);
        // Shows that Try Again reopens the screen that failed, Media here, and not Home.
        main.findViewById(R.id.btn_media).performClick();
        TestApp.online(context);
        main.findViewById(R.id.error_link).performClick();
        assertTrue(TestApp.shown(main) instanceof MediaFragment);
        assertEquals(context.getString(R.string.ConnectMediaURL),
                shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void aFailedPageShowsTheErrorOnce_laterFailuresAndOnesAfterLeavingAreIgnored() {
        MainActivity main = TestApp.main();
        // Covers each page fragment that is built on a WebView.
        for (MyFragment page : new MyFragment[] {new MediaFragment(), new FAQFragment(), new TermsFragment(),
                new PrivacyFragment(), new EventFragment()}) {
            main.goTo(page);
            WebView web = main.findViewById(R.id.webview);
            WebViewClient client = shadowOf(web).getWebViewClient();
            // The first error on a fresh page must replace the page with the error view titled
            // "ERROR".
            client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timeout", shadowOf(web).getLastLoadedUrl());
            assertEquals("ERROR", ((TextView) main.findViewById(R.id.error_title)).getText().toString());
            // The second error, and the one after Settings has replaced the page, are not asserted
            // on; the test only requires that they raise nothing.
            client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timeout", shadowOf(web).getLastLoadedUrl());
            main.goTo(new SettingsFragment());
            client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timeout", shadowOf(web).getLastLoadedUrl());
        }
    }
}
