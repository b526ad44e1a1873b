/*
 * Checks the expiry decision made at launch, through StartTest.launch(). With no network and a
 * stored student with a PIN, the value 11 as storeStudent's third argument sets isAccessExpired
 * and clears isVerfied. The values 9, a null PIN, or an online launch each leave access open. The
 * first test then follows Profile's iKad row to the access-denied alert and on to the verification
 * screen.
 */
package com.edu.emgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launch's offline expiry check and what Profile's card rows then do. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

    @Test
    public void offlineLaunchElevenDaysAfterVerifyingExpiresAccess_cardRowsThenAskToVerify() {
        TestApp.storeStudent(context, "1234", 11);
        TestApp.offline(context);
        StartTest.launch();
        assertTrue(pref.getBoolean("isAccessExpired", false));
        assertFalse(pref.getBoolean("isVerfied", true));

        MainActivity main = TestApp.main();
        main.findViewById(R.id.btn_profile).performClick();
        ListView rows = main.findViewById(R.id.list_featured);
        // Row 1 is the iKad card row, which the expired flag turns into the access-denied alert.
        rows.performItemClick(null, 1, 1);
        assertEquals(context.getString(R.string.message_error_access_denied),
                shadowOf(TestApp.alert()).getMessage());
        TestApp.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(TestApp.shown(main) instanceof VerificationFragment);
    }

    @Test
    public void accessStaysWithinTenDays_withoutAPin_andOnline() {
        TestApp.storeStudent(context, "1234", 9);
        TestApp.offline(context);
        StartTest.launch();
        assertFalse(pref.getBoolean("isAccessExpired", false));

        // Deleting the "studentManager" database makes the next storeStudent call start from an
        // empty table.
        context.deleteDatabase("studentManager");
        // With a null PIN, even 30 does not expire access.
        TestApp.storeStudent(context, null, 30);
        StartTest.launch();
        assertFalse(pref.getBoolean("isAccessExpired", false));

        context.deleteDatabase("studentManager");
        TestApp.storeStudent(context, "1234", 30);
        // Launched online, 30 with a PIN also leaves access open.
        TestApp.online(context);
        StartTest.launch();
        assertFalse(pref.getBoolean("isAccessExpired", false));
    }
}
