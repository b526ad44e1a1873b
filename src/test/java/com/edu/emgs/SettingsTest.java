/*
 * Tests the Settings list inside MainActivity by clicking the settings menu item and then rows of
 * its ListView by position, idling after each click so the fragment change finishes. Row positions
 * are fixed: 0 opens the notification switches, 2, 3 and 6 open web pages, and 7 is Reset PIN.
 * Reset PIN appears only once a student is stored, which raises the count from 7 to 8. Results are
 * checked in the database, the MyPref preferences, the WebView's last loaded URL and the fragment
 * shown.
 */
package com.edu.emgs;

import static com.edu.emgs.TestApp.idle;
import static com.edu.emgs.TestApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Settings menu: Reset PIN, the notification switches, the web pages and Back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final MainActivity main = TestApp.main();
    private final DatabaseHandler db = new DatabaseHandler(main);

    private ListView settings() {
        // Reopening the menu rebuilds the list, so its count reflects whether a student is stored
        // at that moment.
        shadowOf(main).clickMenuItem(R.id.settings);
        idle();
        return main.findViewById(R.id.list_featured);
    }

    private void row(int position) {
        ((ListView) main.findViewById(R.id.list_featured)).performItemClick(null, position, position);
        idle();
    }

    @Test
    public void resetPinIsOfferedToAVerifiedStudentAndStoresTheNewPin() {
        assertEquals(7, settings().getCount());
        // Storing a student adds the Reset PIN row at position 7.
        TestApp.storeStudent(main, "1234", 0);
        assertEquals(8, settings().getCount());

        row(7);
        ((EditText) TestApp.alert().findViewById(R.id.pin_input)).setText("9876");
        TestApp.press(AlertDialog.BUTTON_POSITIVE);
        // The PIN is kept encrypted in both MyPref and the student row. The inequality proves the
        // preference does not hold the plain digits.
        String stored = main.getSharedPreferences("MyPref", 0).getString("PIN", null);
        assertEquals("9876", Tools.decrypt(stored));
        assertNotEquals("9876", stored);
        assertEquals("9876", Tools.decrypt(db.getStudent(1).getPin()));
        // Pressing the negative button next ends on MyDigitalIDFragment.
        TestApp.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(main) instanceof MyDigitalIDFragment);
    }

    @Test
    public void aResetPinDialogOpenAtRotationGoesWithSettings() {
        // The PIN dialog is opened directly on a fresh activity, and recreate acts like a
        // rotation. The dialog must not stay showing once its activity is replaced.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.storeStudent(controller.get(), "1234", 0);
        SettingsFragment settings = new SettingsFragment();
        controller.get().goTo(settings);
        settings.popupPIN();
        idle();
        controller.recreate();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void switchesAddAndDeleteTheirRows_theMasterEnablesTheOthers() {
        settings();
        row(0);
        Switch master = main.findViewById(R.id.notification_on_off);
        Switch connect = main.findViewById(R.id.notification_subscribe_connect);
        Switch emgs = main.findViewById(R.id.notification_subscribe_emgs);
        // With no master row, both subscription switches start disabled.
        assertFalse(connect.isEnabled() || emgs.isEnabled());

        // Each click adds or deletes its option row at once, and the master also enables or
        // disables the other two.
        master.performClick();
        assertTrue(db.hasSettings("notification_on_off"));
        assertTrue(connect.isEnabled() && emgs.isEnabled());
        connect.performClick();
        emgs.performClick();
        assertTrue(db.hasSettings("notification_subscribe_connect") && db.hasSettings("notification_subscribe_emgs"));
        // A second click on the same switch deletes its row again.
        emgs.performClick();
        assertFalse(db.hasSettings("notification_subscribe_emgs"));

        // Turning the master off deletes its row and disables both subscriptions again.
        master.performClick();
        assertFalse(db.hasSettings("notification_on_off"));
        assertFalse(connect.isEnabled() || emgs.isEnabled());
        // Back from the switch screen returns to the settings list.
        main.onBackPressed();
        assertTrue(shown(main) instanceof SettingsFragment);
    }

    @Test
    public void termsPrivacyAndFaqLoadTheirPagesOrShowTheOfflineScreen_backGoesToSettings() {
        // rows and pages are parallel arrays: row 2 loads the terms URL, row 3 the privacy URL and
        // row 6 the FAQ URL.
        int[] rows = {2, 3, 6};
        int[] pages = {R.string.TermsServiceURL, R.string.PrivacyServiceURL, R.string.FAQServiceURL};
        settings();
        for (int i = 0; i < rows.length; i++) {
            row(rows[i]);
            assertEquals(main.getString(pages[i]), shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
            main.onBackPressed();
            assertTrue(shown(main) instanceof SettingsFragment);
        }
        // Offline, the same rows show an error screen with no WebView instead of loading a page,
        // and Back still returns to Settings.
        TestApp.offline(main);
        for (int row : rows) {
            row(row);
            assertNull(main.findViewById(R.id.webview));
            assertEquals("No Internet Connection", ((TextView) main.findViewById(R.id.error_title)).getText().toString());
            main.onBackPressed();
            assertTrue(shown(main) instanceof SettingsFragment);
        }
    }
}
