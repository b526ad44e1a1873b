/*
 * Opens the Digital ID tab through btn_event and checks three states: no stored student, a student
 * without a PIN, and a student with one. pref is the MyPref file that also holds the PIN and the
 * "authenticated" flag, so the asserts read what the screen wrote. type() writes into the current
 * alert's pin_input, so a PIN dialog must be showing before it is called.
 */
package com.edu.emgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import android.hardware.biometrics.BiometricPrompt;

import androidx.viewpager.widget.ViewPager;

import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The Digital ID tab: the slider before verification, setting a PIN, and the unlocked card. */
@RunWith(RobolectricTestRunner.class)
public class DigitalIdTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

    private static MainActivity digitalId() {
        MainActivity main = TestApp.main();
        main.findViewById(R.id.btn_event).performClick();
        TestApp.idle();
        return main;
    }

    private static void type(String text) {
        ((EditText) TestApp.alert().findViewById(R.id.pin_input)).setText(text);
    }

    @Test
    public void notVerified_theSliderEndsInVerification() {
        MainActivity main = digitalId();
        ViewPager slider = main.findViewById(R.id.view_pager);
        // The third page, index 2, is where btn_next is visible and leads to verification.
        slider.setCurrentItem(2);
        View next = main.findViewById(R.id.btn_next);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        assertTrue(TestApp.shown(main) instanceof VerificationAltFragment);
    }

    @Test
    public void verifiedWithoutPin_setsAFourDigitPin() {
        // A student stored with a null PIN makes the tab open the "No Stored PIN" alert.
        TestApp.storeStudent(context, null, 0);
        MainActivity main = digitalId();
        assertEquals("No Stored PIN", shadowOf(TestApp.alert()).getTitle());
        // The negative button on that alert leads to the PIN dialog that the lines below type
        // into.
        TestApp.press(AlertDialog.BUTTON_NEGATIVE);
        type("123");
        // Three digits keep the positive button disabled; the fourth digit enables it.
        assertFalse(TestApp.alert().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        type("1234");
        TestApp.press(AlertDialog.BUTTON_POSITIVE);
        // The new PIN is stored encrypted in two places, on student 1 in the database and under
        // MyPref's "PIN" key, and both decrypt to 1234.
        assertEquals("1234", Tools.decrypt(new DatabaseHandler(context).getStudent(1).getPin()));
        assertEquals("1234", Tools.decrypt(pref.getString("PIN", null)));
        // Closes the alert that follows, which lands on the card screen.
        TestApp.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(TestApp.shown(main) instanceof MyDigitalIDFragment);
    }

    @Test
    public void verifiedWithPin_showsTheCardOnceUnlocked() {
        TestApp.storeStudent(context, "1234", 0);
        MainActivity main = digitalId();
        // Before unlocking, the card already shows the stored name, passport and a QR image, with
        // tvViewDigital still visible.
        assertEquals("ALI BIN ABU", ((TextView) main.findViewById(R.id.name)).getText().toString());
        assertEquals("P1234567", ((TextView) main.findViewById(R.id.passport_no)).getText().toString());
        assertNotNull(((ImageView) main.findViewById(R.id.qr_code)).getDrawable());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvViewDigital).getVisibility());

        // The user turns down the fingerprint ("Use PIN"): the PIN dialog opens.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, "Use PIN");
        // A wrong PIN keeps the dialog open and leaves "authenticated" false.
        type("4321");
        TestApp.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestApp.alert().isShowing());
        assertFalse(pref.getBoolean("authenticated", false));
        type("1234");
        TestApp.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(TestApp.alert().isShowing());
        // The right PIN sets "authenticated", shows browser_layout and hides tvViewDigital.
        assertTrue(pref.getBoolean("authenticated", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.browser_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tvViewDigital).getVisibility());

        // showQR and hideQR swap student_info1 and student_info2 back and forth.
        main.findViewById(R.id.button_showQR).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.student_info2).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.student_info1).getVisibility());
        main.findViewById(R.id.button_hideQR).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.student_info2).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.student_info1).getVisibility());
        main.findViewById(R.id.button_checkin).performClick();
        assertTrue(TestApp.shown(main) instanceof CheckInFragment);
        // The QR code's refresh loop ended with the card's screen.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
