/*
 * Checks the Profile tab's states and the rows of its list. The tab shows only its list for a
 * guest and for a stored student before "authenticated" is set. It shows a verify-email prompt
 * once the student also has an email, and the full card header once that email is verified.
 * profile() clicks the tab again so each state is rebuilt from the current preferences and
 * database, and row() taps a list position. The row tests set hasIkad and hasInsurance to see
 * which alert each card row raises. One test calls ProfileFragment's callbacks directly.
 */
package com.edu.emgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;
import com.edu.emgs.server.EmgsServer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Profile tab: its four states, its list's gates and the screens its rows open. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    private final MainActivity main = TestApp.main();

    /** Opens the Profile tab afresh. */
    private void profile() {
        main.findViewById(R.id.btn_profile).performClick();
        TestApp.idle();
    }

    private int shown(int id) {
        return main.findViewById(id).getVisibility();
    }

    private void row(int position) {
        ((ListView) main.findViewById(R.id.list_featured)).performItemClick(null, position, position);
        TestApp.idle();
    }

    /** The alert on screen now. */
    private static ShadowAlertDialog alert() {
        // Asserting that the alert is showing stops the test from reading a dialog already
        // dismissed in an earlier step.
        assertTrue(TestApp.alert().isShowing());
        return shadowOf(TestApp.alert());
    }

    @Test
    public void guestUntilPinAndUnlock_thenVerifyEmail_thenTheFullProfile() {
        profile();
        assertEquals(View.VISIBLE, shown(R.id.list_featured));
        assertEquals(View.GONE, shown(R.id.top_profile));

        TestApp.storeStudent(context, "1234", 0);
        profile();
        assertEquals(View.VISIBLE, shown(R.id.list_featured));
        assertEquals(View.GONE, shown(R.id.top_profile));

        pref.edit().putBoolean("authenticated", true).commit();
        DatabaseHandler db = new DatabaseHandler(context);
        // Gives student 1 an encrypted email; together with "authenticated" this makes the tab ask
        // for email verification.
        db.updateStudentInfo(new Student(1, null, null, null, null, null, null, null, Tools.encrypt("ali@mail.test"),
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, "ABC123", 0, null, null));
        profile();
        assertEquals(View.VISIBLE, shown(R.id.verify_email));
        assertEquals(View.GONE, shown(R.id.top_profile));
        assertEquals(context.getString(R.string.email_verification_text),
                ((TextView) main.findViewById(R.id.profile_registration_info)).getText().toString());

        // Marking the email verified moves the tab to its full view and hides the list.
        db.updateEmailIsVerified();
        profile();
        assertEquals(View.VISIBLE, shown(R.id.top_profile));
        assertEquals(View.GONE, shown(R.id.list_featured));
        // The stored name is shown in upper case.
        assertEquals("ALI BIN ABU", ((TextView) main.findViewById(R.id.profile_name)).getText().toString());
        assertTrue(((ImageView) main.findViewById(R.id.profile_image)).getDrawable() instanceof RoundImage);
        assertEquals("TEST UNIVERSITY", ((TextView) main.findViewById(R.id.profile_uniname)).getText().toString());
        Date insuranceEnd = db.getStudent(1).getInsVoid();
        // The insurance end date is read back from the database and formatted with "dd MMM yyyy"
        // in the default locale, the same way the label is expected to show it.
        assertEquals("Valid Till:\n" + new SimpleDateFormat("dd MMM yyyy").format(insuranceEnd),
                ((TextView) main.findViewById(R.id.txt_Profile_insurance)).getText().toString());
        main.findViewById(R.id.studentCard_Click).performClick();
        assertTrue(TestApp.shown(main) instanceof MyIKadFragment);
    }

    @Test
    public void cardRowsAreGatedByStudentIkadAndInsurance() {
        profile();
        // With no stored student, row 2 raises access denied, and its negative button opens
        // VerificationAltFragment rather than VerificationFragment.
        row(2);
        assertEquals(context.getString(R.string.message_error_access_denied), alert().getMessage());
        TestApp.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(TestApp.shown(main) instanceof VerificationAltFragment);

        TestApp.storeStudent(context, "1234", 0);
        pref.edit().putBoolean("hasIkad", false).commit();
        profile();
        row(1);
        assertEquals("No iKad", alert().getTitle());
        TestApp.alert().dismiss();

        pref.edit().putBoolean("hasInsurance", false).commit();
        row(2);
        // The insurance row also shows "No iKad" while hasIkad is false, so the iKad check comes
        // before the insurance check.
        assertEquals("No iKad", alert().getTitle());
        TestApp.alert().dismiss();

        pref.edit().putBoolean("hasIkad", true).commit();
        // With an iKad but no insurance, the insurance row shows the no-insurance message instead.
        row(2);
        assertEquals(context.getString(R.string.message_alert_no_insurance), alert().getMessage());
    }

    @Test
    public void aVerificationReplyWithIsValidFalse_closesTheLoadingDialog() throws Exception {
        profile();
        ProfileFragment profile = (ProfileFragment) TestApp.shown(main);
        // onTaskStarted shows the loading dialog, so the check below proves that
        // onVerificationCompleted closes it when isValid is the string "false".
        profile.onTaskStarted();
        profile.onVerificationCompleted(new JSONObject().put("found", true).put("isValid", "false"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || profile.isRunning());
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        EmgsServer.start();
        TestApp.storeStudent(context, "1234", 0);
        // The screens are listed by row position 0 to 5, and profile() runs before each tap to
        // return to the list.
        Class<?>[] screens = {AppStatusFragment.class, MyIKadFragment.class, MyInsuranceCardFragment.class,
                PreEntryFragment.class, FindClinicFragment.class, FeedbackFragment.class};
        for (int i = 0; i < screens.length; i++) {
            profile();
            row(i);
            assertEquals(screens[i], TestApp.shown(main).getClass());
        }
    }
}
