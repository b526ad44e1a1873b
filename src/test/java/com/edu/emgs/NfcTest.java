/*
 * Sends NFC tag intents to a running MainActivity through its ActivityController and checks where
 * the tag id ends up. On Home the tag changes nothing. On the verification screen it fills the
 * iKad field as upper-case hex. That screen is reached by storing a student, setting
 * isAccessExpired and dismissing Profile's access-denied alert.
 */
package com.edu.emgs;

import static com.edu.emgs.TestApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** An NFC tag held to the phone while MainActivity runs. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {

    private static Intent tag(byte... id) {
        // Builds the intent the activity receives when a tag is read, with the raw id bytes under
        // EXTRA_ID.
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id);
    }

    @Test
    public void aTagFillsTheIKadFieldOfVerificationAsUpperCaseHex_elsewhereItIsDropped() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        controller.newIntent(tag((byte) 0x04, (byte) 0xA2));
        // A tag read on Home leaves Home on screen.
        assertTrue(shown(main) instanceof HomeFragment);

        // A student whose access expired is sent from Profile's list to Verification.
        TestApp.storeStudent(main, "1234", 0);
        main.getSharedPreferences("MyPref", 0).edit().putBoolean("isAccessExpired", true).commit();
        main.findViewById(R.id.btn_profile).performClick();
        ((ListView) main.findViewById(R.id.list_featured)).performItemClick(null, 1, 1);
        TestApp.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(main) instanceof VerificationFragment);

        controller.newIntent(tag((byte) 0x04, (byte) 0xA2, (byte) 0x0f, (byte) 0xff));
        // Each byte becomes two upper-case hex digits, keeping a leading zero, so 0x0f reads "0F"
        // and 0xff reads "FF".
        assertEquals("04A20FFF", ((EditText) main.findViewById(R.id.ikad_id)).getText().toString());
        // A tapped push notification (no action) reaching this screen is dropped too.
        controller.newIntent(new Intent(main, MainActivity.class));
        assertTrue(shown(main) instanceof VerificationFragment);
    }
}
