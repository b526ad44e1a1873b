/*
 * Exercises the application-status screens end to end under Robolectric, against the EmgsServer
 * started before each test. Each test opens the form through Profile's list, types a passport and
 * a nationality, presses Check and waits for the reply before it checks the views and alerts. The
 * order matters: the form's views exist only after the fragment change has run. The tests also
 * cover the remember-me setting stored through DatabaseHandler, and the path where a logged-in
 * student's Profile submits the form by itself.
 */
package com.edu.emgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;
import com.edu.emgs.server.EmgsServer;
import com.github.lzyzsd.circleprogress.DonutProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Application status: the form of Profile's first row, its answers from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStatusTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own
     * MainActivity.
     */
    private final MainActivity main = TestApp.main();

    @Before
    public void startServer() throws Exception {
        // The hand-over flags are static, so an earlier test in this JVM can leave fromProfile set.
        Tools.setFromProfile(false);
        EmgsServer.start();
    }

    /** Opens the form from Profile's first row. */
    private void form() {
        main.findViewById(R.id.btn_profile).performClick();
        // Runs the main looper so the Profile fragment is attached before its list is looked up.
        TestApp.idle();
        ((ListView) main.findViewById(R.id.list_featured)).performItemClick(null, 0, 0);
        TestApp.idle();
    }

    private EditText field(int id) {
        return main.findViewById(id);
    }

    /** Types the passport and nationality and presses Check; waits for the server's answer. */
    private void check(String passport, String nationality) throws InterruptedException {
        field(R.id.passport_no_field).setText(passport);
        field(R.id.nationality_auto).setText(nationality);
        main.findViewById(R.id.check_status_button).performClick();
        // Waits for the reply before the caller reads the result views.
        TestApp.awaitReply();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String message() {
        return shadowOf(TestApp.alert()).getMessage().toString();
    }

    @Test
    public void knownApplicationShowsSummaryHistoryIssuesAndWhatThePercentageMeans() throws Exception {
        form();
        // The passport is typed in lower case, and the application is still found.
        check("a1234567", "Indonesia");
        assertTrue(TestApp.shown(main) instanceof AppStatusBaseFragment);
        assertEquals("100%", ((DonutProgress) main.findViewById(R.id.donut_progress_1)).getText());
        assertEquals("NUR AISYAH BINTI RAHMAN", text(R.id.summary_name_val));
        assertEquals("EMGS2400101", text(R.id.summary_number_val));
        assertEquals("Student Pass Endorsed", text(R.id.summary_status_val));
        ListView history = main.findViewById(R.id.app_history_list);
        assertEquals(3, history.getCount());
        assertEquals("Application Received", history.getItemAtPosition(2));
        assertEquals("Passport copy: Resolved", ((ListView) main.findViewById(R.id.app_issues_list)).getItemAtPosition(0));
        main.findViewById(R.id.lin_layer_percent).performClick();
        assertEquals("What does the percentage mean?", shadowOf(TestApp.alert()).getTitle().toString());
    }

    @Test
    public void formErrorsAndServerDown_rememberMeStoresRefillsAndDeletes() throws Exception {
        form();
        // The form checks are tried in turn: an empty passport, then an unknown country, then no
        // network. Each has its own alert message.
        check("", "Indonesia");
        assertEquals(app.getString(R.string.message_alert_check_status), message());
        check("A1234567", "Atlantis");
        assertEquals(app.getString(R.string.message_alert_country), message());
        TestApp.offline(app);
        check("A1234567", "Indonesia");
        assertEquals(app.getString(R.string.message_alert_no_internet), message());
        TestApp.online(app);
        // With the server failing, the progress dialog must be closed and the fragment must no
        // longer report that it is running.
        TestApp.serverDown();
        check("A1234567", "Indonesia");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(((AppStatusFragment) TestApp.shown(main)).isRunning());

        DatabaseHandler db = new DatabaseHandler(app);
        // Remember me with an empty passport is refused with the same message as Check, and the
        // box ends up unchecked.
        field(R.id.passport_no_field).setText("");
        CheckBox remember = main.findViewById(R.id.remember_me_checkbox);
        remember.performClick();
        assertEquals(app.getString(R.string.message_alert_check_status), message());
        assertFalse(remember.isChecked());
        // The spaces are trimmed and the letter is upper-cased before the passport and nationality
        // are stored together as JSON.
        field(R.id.passport_no_field).setText(" e1234567 ");
        remember.performClick();
        assertEquals("{\"passport\":\"E1234567\",\"nationality\":\"Indonesia\"}", db.getSettings("rememberme").getValue());

        // Reopening the form refills both fields from the stored setting and checks the box.
        // Unchecking the box deletes the setting, so getSettings returns null.
        form();
        assertEquals("E1234567", field(R.id.passport_no_field).getText().toString());
        assertEquals("Indonesia", field(R.id.nationality_auto).getText().toString());
        remember = main.findViewById(R.id.remember_me_checkbox);
        assertTrue(remember.isChecked());
        remember.performClick();
        assertNull(db.getSettings("rememberme"));
    }

    @Test
    public void fromProfileItSubmitsByItself_rejectedAndUnknownApplicationsAnswered() throws Exception {
        // Sets up a logged-in student whose email is verified. It sets the authenticated flag in
        // MyPref, then stores a Student whose argument 9 is the encrypted email, argument 30 is
        // the code "ABC123" and argument 31 is the flag 0, which updateEmailIsVerified then marks.
        TestApp.storeServerStudent(app, "1234");
        app.getSharedPreferences("MyPref", 0).edit().putBoolean("authenticated", true).commit();
        DatabaseHandler db = new DatabaseHandler(app);
        db.updateStudentInfo(new Student(1, null, null, null, null, null, null, null, Tools.encrypt("nur@mail.test"),
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, "ABC123", 0, null, null));
        db.updateEmailIsVerified();
        main.findViewById(R.id.btn_profile).performClick();
        TestApp.idle();
        // From Profile, the app-status button submits the form by itself, so the test only waits
        // for the reply.
        main.findViewById(R.id.appstatus).performClick();
        TestApp.awaitReply();
        assertEquals("NUR AISYAH BINTI RAHMAN", text(R.id.summary_name_val));

        // Back returns to the form, which check then fills in again.
        main.onBackPressed();
        check("E12345678", "China");
        // A rejected application shows REJECTED in the donut instead of a percentage.
        assertEquals("REJECTED", ((DonutProgress) main.findViewById(R.id.donut_progress_1)).getText());
        main.onBackPressed();
        // A passport with no match gets the titled alert rather than a summary.
        check("X0000000", "China");
        assertEquals("No application found", shadowOf(TestApp.alert()).getTitle().toString());
        assertEquals("No application matches this nationality and passport number.", message());
    }
}
