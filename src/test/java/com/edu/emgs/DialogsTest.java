/*
 * Checks that the PIN and email-code dialogs call the given listener, counted in accepted, only
 * for the expected entry, and otherwise stay open with an error on the field. enter() shows a
 * dialog only on its first call, so a second call retypes into the same open alert. The PIN test
 * also shows that a PIN kept encrypted under MyPref's "PIN" key takes over from the stored
 * student's PIN.
 */
package com.edu.emgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.edu.emgs.component.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PIN and email-code dialogs: only the expected entry runs their listener. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private final MainActivity main = TestApp.main();
    /**
     * Counts listener calls; JUnit builds a new instance for each test, so it starts at 0 every
     * time.
     */
    private int accepted;
    private final DialogInterface.OnClickListener listener = (dialog, which) -> accepted++;

    /** Shows the dialog if it is not shown yet, types the text and presses its first button. */
    private AlertDialog enter(DialogFragment dialog, int field, String text) {
        // The isAdded guard lets a retry reuse the dialog already showing instead of adding the
        // fragment twice.
        if (!dialog.isAdded()) dialog.show(main.getSupportFragmentManager(), "dialog");
        AlertDialog alert = TestApp.alert();
        ((EditText) alert.findViewById(field)).setText(text);
        TestApp.press(AlertDialog.BUTTON_POSITIVE);
        return alert;
    }

    @Test
    public void pinDialogTakesTheMyPrefPin_elseTheStudentsPin() {
        // The stored student's PIN, 1234, is the one accepted while MyPref holds no PIN.
        TestApp.storeStudent(main, "1234", 0);
        PinDialogFragment pin = new PinDialogFragment(R.string.pinDialogTitle, listener, "");
        AlertDialog alert = enter(pin, R.id.pin_input, "4321");
        assertTrue(alert.isShowing());
        assertNotNull(((EditText) alert.findViewById(R.id.pin_input)).getError());
        assertEquals(0, accepted);
        enter(pin, R.id.pin_input, "1234");
        assertFalse(alert.isShowing());
        assertEquals(1, accepted);

        // commit writes synchronously, so the new dialog reads 5555 and now rejects the student's
        // 1234.
        main.getSharedPreferences("MyPref", 0).edit().putString("PIN", Tools.encrypt("5555")).commit();
        pin = new PinDialogFragment(R.string.pinDialogTitle, listener, "");
        alert = enter(pin, R.id.pin_input, "1234");
        assertTrue(alert.isShowing());
        enter(pin, R.id.pin_input, "5555");
        assertFalse(alert.isShowing());
        assertEquals(2, accepted);
    }

    @Test
    public void setPinDialogRecreatedWithTheEmptyConstructorCloses() {
        new SetPinDialogFragment().show(main.getSupportFragmentManager(), "dialog");
        TestApp.idle();
        // After idle no fragment carries the tag, so a dialog built with the empty constructor
        // removes itself.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void emailCodeDialogTakesOnlyTheExpectedCode() {
        EmailVerificationDialogFragment code =
                new EmailVerificationDialogFragment(R.string.emailVerificationDialogTitle, listener, "ABC123");
        AlertDialog alert = enter(code, R.id.email_code_input, "ABC124");
        assertTrue(alert.isShowing());
        assertNotNull(((EditText) alert.findViewById(R.id.email_code_input)).getError());
        assertEquals(0, accepted);
        // The code with surrounding spaces is accepted, so the entry is trimmed before it is
        // compared.
        enter(code, R.id.email_code_input, " ABC123 ");
        assertFalse(alert.isShowing());
        assertEquals(1, accepted);
    }
}
