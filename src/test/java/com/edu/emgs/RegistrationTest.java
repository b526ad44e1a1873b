/*
 * Tests email registration against a local server that is started before each test. It covers the
 * form's validation alerts, the mailed verification code and the verify-email path from Profile.
 * register builds RegistrationActivity with name, passport, nationality and email extras, so it
 * sends at once, and TestApp.awaitReply waits for the server reply before the asserts.
 * TestApp.lastMail exposes the mail the server recorded, including its code, and enterEmailCode
 * types a code into the verification dialog. Results are read from the student row, the
 * notification table and the MyPref preferences.
 */
package com.edu.emgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;
import com.edu.emgs.server.EmgsServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Registering the email: the form's checks, the mailed code, and Profile's Verify email button. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Keys read below, such as isVerfied, must match the app's exactly, spelling included.
     */
    private final SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    private final DatabaseHandler db = new DatabaseHandler(context);

    @Before
    public void startServer() throws Exception {
        // Each test needs the server running before register or submit sends anything.
        EmgsServer.start();
    }

    /** Fills the form, presses Submit and returns the message of the alert that follows. */
    private static String submit(Activity form, String email, String email2, String country, String passport)
            throws Exception {
        ((EditText) form.findViewById(R.id.reg_email_field)).setText(email);
        ((EditText) form.findViewById(R.id.reg_email_field2)).setText(email2);
        ((EditText) form.findViewById(R.id.nationality_auto)).setText(country);
        ((EditText) form.findViewById(R.id.info_passport_no_field)).setText(passport);
        // A click runs the form's checks; awaitReply then covers any server round trip before the
        // alert is read.
        form.findViewById(R.id.submit_reg_button).performClick();
        TestApp.awaitReply();
        // Returns the message of whichever alert TestApp.alert gives after the reply.
        return shadowOf(TestApp.alert()).getMessage().toString();
    }

    /** RegistrationActivity as VerificationAltFragment starts it after a face match: filled in, it sends at once. */
    private RegistrationActivity register(String passport) throws Exception {
        Intent intent = new Intent(context, RegistrationActivity.class).putExtra("name", "NUR AISYAH BINTI RAHMAN")
                .putExtra("passportno", passport).putExtra("nationality", "Indonesia").putExtra("email", "nur@mail.test");
        // setup takes the activity through create and resume, where the filled-in extras start the
        // send, and awaitReply then waits for the answer.
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        TestApp.awaitReply();
        return activity;
    }

    @Test
    public void aMatchedStudentVerifiesTheEmailWithTheMailedCode() throws Exception {
        RegistrationActivity activity = register("A1234567");
        // The recorded mail supplies the recipient and the real code, so the test never hard-codes
        // the code.
        JSONObject mail = TestApp.lastMail();
        assertEquals("nur@mail.test", mail.getString("to"));
        assertEquals(context.getString(R.string.emailVerificationDialogTitle), shadowOf(TestApp.alert()).getTitle());

        // Appending a digit makes a wrong code. The dialog must stay open with an error on its
        // input, and the student must stay unverified.
        AlertDialog dialog = TestApp.enterEmailCode(mail.getString("code") + "0");
        assertTrue(dialog.isShowing());
        assertNotNull(((EditText) dialog.findViewById(R.id.email_code_input)).getError());
        assertEquals(0, db.getStudent(1).getEmail_id_is_verified());

        // With the right code, the dialog closes and the stored email decrypts back to the entered
        // address. The verified flag becomes 1, a success notification is stored, isVerfied is set
        // and the activity finishes with RESULT_OK.
        TestApp.enterEmailCode(mail.getString("code"));
        assertFalse(dialog.isShowing());
        Student student = db.getStudent(1);
        assertEquals("nur@mail.test", Tools.decrypt(student.getEmail_id()));
        assertEquals(1, student.getEmail_id_is_verified());
        assertEquals("Your registration was successful!", db.getAllNotification().get(0).getTitle());
        assertTrue(pref.getBoolean("isVerfied", false));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openedWithoutDetailsTheFormWaitsForSubmit() {
        // Without the extras nothing is sent, so no alert appears before Submit is pressed.
        Robolectric.buildActivity(RegistrationActivity.class).setup();
        assertNull(TestApp.alert());
    }

    @Test
    public void eachFormErrorShowsItsAlert() throws Exception {
        // The server's own refusal: no student has this passport.
        Activity form = register("Z0000000");
        // The alert shows the server's text unchanged, so this string must match the server's
        // message word for word.
        assertEquals("No student matches this nationality and passport number.", shadowOf(TestApp.alert()).getMessage());
        String good = "nur@mail.test";
        // Each submit breaks one rule and keeps the rest valid; here an empty first email field
        // gives the missing-info alert.
        assertEquals(context.getString(R.string.message_alert_missing_info), submit(form, "", good, "Indonesia", "A1234567"));
        // Two well-formed but different addresses give the mismatch alert.
        assertEquals(context.getString(R.string.message_alert_email_not_match),
                submit(form, good, "nur@other.test", "Indonesia", "A1234567"));
        // Equal fields holding an address with nothing after the @ give the invalid-email alert.
        assertEquals(context.getString(R.string.message_error_invalid_email), submit(form, "nur@", "nur@", "Indonesia", "A1234567"));
        // A prefix of a known country is not accepted as the nationality.
        assertEquals(context.getString(R.string.message_alert_country), submit(form, good, good, "Indonesi", "A1234567"));
        // Going offline comes last because it holds for every later submit; even fully valid input
        // then gets the no-internet alert.
        TestApp.offline(context);
        assertEquals(context.getString(R.string.message_alert_no_internet), submit(form, good, good, "Indonesia", "A1234567"));
    }

    @Test
    public void profilesVerifyEmailButtonTakesTheCodeThenOpensVerification() {
        // Stores a student with PIN 1234, marks the user authenticated and removes isVerfied, so
        // the verified state must be reached through the dialog.
        TestApp.storeStudent(context, "1234", 0);
        pref.edit().putBoolean("authenticated", true).remove("isVerfied").commit();
        // Rewrites student 1 with an encrypted email and the code 482915, which the dialog must
        // accept below; every other field is passed as null.
        db.updateStudentInfo(new Student(1, null, null, null, null, null, null, null, Tools.encrypt("ali@mail.test"),
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, "482915", 0, null, null));
        MainActivity main = TestApp.main();
        // Idling after each click lets the Profile fragment and then the verification dialog
        // appear before the next step.
        main.findViewById(R.id.btn_profile).performClick();
        TestApp.idle();
        main.findViewById(R.id.verify_email).performClick();
        TestApp.idle();
        assertEquals(context.getString(R.string.emailVerificationDialogTitle), shadowOf(TestApp.alert()).getTitle());

        // The stored code is accepted. The flow then marks the email verified, stores the success
        // notification, sets isVerfied and moves on to VerificationAltFragment.
        TestApp.enterEmailCode("482915");
        assertTrue(TestApp.shown(main) instanceof VerificationAltFragment);
        assertEquals(1, db.getStudent(1).getEmail_id_is_verified());
        assertEquals("Your registration was successful!", db.getAllNotification().get(0).getTitle());
        assertTrue(pref.getBoolean("isVerfied", false));
    }
}
