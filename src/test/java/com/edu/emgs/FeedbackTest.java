/*
 * Drives the Contact form reached from Settings through Robolectric and checks it against
 * EmgsServer, which is started before each test so its list of received feedback can be read
 * afterwards. contact() opens the form, send() fills its four fields in order and presses Send,
 * and alertTitle() reads whichever alert the form raised. Every check comes after TestApp.idle()
 * or TestApp.awaitReply(), so the UI thread and any server round trip have finished. One test
 * follows a sent form to Home; the other walks the form's refusals and then a failing server.
 */
package com.edu.emgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.edu.emgs.server.EmgsServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contact EMGS (Settings' Contact row): the form, its checks, and the server's reply. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Before
    public void startServer() throws Exception {
        EmgsServer.start();
    }

    /** Opens Settings' Contact row. */
    private static MainActivity contact() {
        MainActivity main = TestApp.main();
        shadowOf(main).clickMenuItem(R.id.settings);
        ((ListView) main.findViewById(R.id.list_featured)).performItemClick(null, 5, 5);
        TestApp.idle();
        return main;
    }

    /** Fills in name, email, subject and message, and presses Send. */
    private static void send(MainActivity main, String... fields) {
        int[] ids = {R.id.contactus_name_field, R.id.contactus_email_field, R.id.contactus_subject_field,
                R.id.contactus_desc_field};
        // fields needs at least four values, matched by index to name, email, subject and message;
        // fewer throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < ids.length; i++) ((EditText) main.findViewById(ids[i])).setText(fields[i]);
        main.findViewById(R.id.contact_us_send_button).performClick();
        TestApp.idle();
    }

    private static String alertTitle() {
        return shadowOf(TestApp.alert()).getTitle().toString();
    }

    @Test
    public void nameComesFromTheStudent_aSentFormShowsTheReply_okGoesHome() throws Exception {
        TestApp.storeStudent(RuntimeEnvironment.getApplication(), "1234", 0);
        MainActivity main = contact();
        EditText name = main.findViewById(R.id.contactus_name_field);
        // The name field arrives already filled from the student stored above, so the test reads
        // it back rather than typing it.
        assertEquals("Ali Bin Abu", name.getText().toString());

        send(main, name.getText().toString(), "ali@mail.test", "Visa renewal", "When is my pass ready?");
        TestApp.awaitReply();
        List<JSONObject> received = EmgsServer.feedback();
        // The newest feedback is the last list entry, so feedback from earlier sends to the same
        // server does not matter.
        JSONObject sent = received.get(received.size() - 1);
        assertEquals("Ali Bin Abu", sent.getString("name"));
        assertEquals("When is my pass ready?", sent.getString("message"));
        assertEquals(main.getString(R.string.title_success_feedback_submitted), alertTitle());
        assertEquals("Thank you, Ali Bin Abu. We have received your message and will reply to ali@mail.test.",
                shadowOf(TestApp.alert()).getMessage().toString());
        TestApp.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(TestApp.shown(main) instanceof HomeFragment);
    }

    @Test
    public void missingFieldBadEmailOfflineOrServerDownIsToldAndNothingIsSent() throws Exception {
        MainActivity main = contact();
        assertEquals("", ((EditText) main.findViewById(R.id.contactus_name_field)).getText().toString());
        // Counting now lets the later check prove that none of the four refused attempts reached
        // the server.
        int before = EmgsServer.feedback().size();

        send(main, "", "ali@mail.test", "Visa", "When?");
        assertEquals(main.getString(R.string.title_alert_missing_info), alertTitle());
        send(main, "Ali", "ali@mail.test", "Visa", "");
        assertEquals(main.getString(R.string.title_alert_missing_info), alertTitle());
        // An address with no dot after the @ is the case the email check rejects here.
        send(main, "Ali", "ali@mail", "Visa", "When?");
        assertEquals(main.getString(R.string.title_error_invalid_email), alertTitle());
        TestApp.offline(main);
        send(main, "Ali", "ali@mail.test", "Visa", "When?");
        assertEquals(main.getString(R.string.title_alert_no_internet), alertTitle());
        assertEquals(before, EmgsServer.feedback().size());

        TestApp.online(main);
        // The server is taken down only after going back online, so this send passes every local
        // check and the ERROR alert comes from the failed request.
        TestApp.serverDown();
        send(main, "Ali", "ali@mail.test", "Visa", "When?");
        TestApp.awaitReply();
        assertEquals("ERROR", alertTitle());
    }
}
