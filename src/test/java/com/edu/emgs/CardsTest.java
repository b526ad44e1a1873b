/*
 * Opens the pages reached from Profile's list and Settings' list in a Robolectric MainActivity,
 * with a student stored beforehand through TestApp.storeStudent. Rows are chosen by position
 * through row(), which runs the looper so that the chosen fragment is shown before the asserts.
 * Back presses check that each page returns to the list it came from. The iKad tests check that
 * the card stays hidden until the PIN is entered, and that a PIN dialog does not survive a
 * recreation of the activity.
 */
package com.edu.emgs;

import static com.edu.emgs.TestApp.idle;
import static com.edu.emgs.TestApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

/** The cards and pages of Profile's list (iKad, insurance, pre-entry) and Settings' About. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    private final MainActivity main = TestApp.main();

    /**
     * Passes the position as the item id as well. idle then commits the fragment change.
     */
    private void row(int position) {
        ((ListView) main.findViewById(R.id.list_featured)).performItemClick(null, position, position);
        idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void iKadCardIsDrawnWithTheStudentsPhotoAndShownOnlyAfterThePin() {
        // Stores the student with the same "1234" that unlockWithPin enters later, before Profile
        // is opened, so the pages have data to show.
        TestApp.storeStudent(main, "1234", 0);
        main.findViewById(R.id.btn_profile).performClick();
        row(1);

        assertTrue(shown(main) instanceof MyIKadFragment);
        ImageView card = main.findViewById(R.id.my_ikad);
        // The card is already drawn but stays invisible until the PIN unlocks it.
        assertEquals(View.INVISIBLE, card.getVisibility());
        // The card is drawn only when every stored field decrypts; the photo is drawn on it scaled.
        String drawn = shadowOf(((BitmapDrawable) card.getDrawable()).getBitmap()).getDescription();
        assertTrue(drawn, drawn.contains(" bytes scaled to "));

        TestApp.unlockWithPin("1234");
        assertEquals(View.VISIBLE, card.getVisibility());
        main.onBackPressed();
        assertTrue(shown(main) instanceof ProfileFragment);
    }

    @Test
    public void aPinDialogOpenAtRotationGoesWithTheIKadCard() {
        // A controller, unlike TestApp.main(), allows recreate() to rebuild the activity as a
        // rotation would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.storeStudent(controller.get(), "1234", 0);
        controller.get().findViewById(R.id.btn_profile).performClick();
        ((ListView) controller.get().findViewById(R.id.list_featured)).performItemClick(null, 1, 1);
        // Dismissing the biometric prompt with its negative button brings up the PIN dialog, which
        // is still open when the activity is rebuilt.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, "Use PIN");
        idle();
        controller.recreate();
        idle();
        // After recreation, the latest dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void insuranceCardPreEntryPageAndAbout() {
        TestApp.storeStudent(main, "1234", 0);
        main.findViewById(R.id.btn_profile).performClick();
        row(2);
        assertTrue(shown(main) instanceof MyInsuranceCardFragment);
        // Each label puts its own prefix before the stored value, such as "Name: " before the
        // name.
        assertEquals("Name: Ali Bin Abu", text(R.id.insurance_name));
        assertEquals("Passport number: P1234567", text(R.id.insurance_passport));
        assertEquals("Insurance: Basic", text(R.id.insurance_type));
        assertEquals("Amount: 500", text(R.id.insurance_amount));

        main.onBackPressed();
        row(3);
        assertTrue(shown(main) instanceof PreEntryFragment);
        // The pre-entry page loads the URL kept in the PreEntryURL string resource.
        assertEquals(main.getString(R.string.PreEntryURL),
                shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());

        // Settings is opened from the options menu, and its row at position 1 is the About page.
        shadowOf(main).clickMenuItem(R.id.settings);
        row(1);
        assertTrue(shown(main) instanceof LegalInfoFragment);
        assertEquals("Version 1.0", text(R.id.legal_version));
        assertEquals(main.getString(R.string.legal_text), text(R.id.legal_text));
        main.onBackPressed();
        assertTrue(shown(main) instanceof SettingsFragment);
    }
}
