/*
 * Exercises iKad verification against EmgsServer in three places: VerificationFragment, reached
 * from Profile's iKad row once isAccessExpired is set; Profile's own verification from its "No
 * iKad" prompt; and ReqVerifIDFragment's request. Each test gets a fresh MainActivity built
 * through an ActivityController, so a test can send it NFC intents or run it through pause, stop
 * and destroy. The "MyPref" preferences and the student database are read back to see what a
 * verification stored. Most tests start with verification(), which stores an expired student and
 * lands on the form. verify() then types, presses and waits for the reply alert, while
 * pressVerify() returns right after the click. The last test calls saveStudentData directly with
 * replies built by reply().
 */
package com.edu.emgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;
import com.edu.emgs.server.EmgsServer;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * iKad verification against the server stand-in: VerificationFragment (reached from Profile once
 * access has expired) and Profile's own verification from its "No iKad" prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class IkadVerificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = app.getSharedPreferences("MyPref", 0);
    /**
     * setup() runs the activity through create, start and resume. The controller is kept so tests
     * can deliver new intents and later destroy the activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity main = controller.get();

    @Before
    public void startServer() throws Exception {
        EmgsServer.start();
        // Granted before each test; one test later denies it again to check the permission
        // message.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** Taps Profile's row of the given position. */
    private void row(int position) {
        // Profile is clicked each time so its list is rebuilt from the current preferences before
        // the row is tapped.
        main.findViewById(R.id.btn_profile).performClick();
        TestApp.idle();
        ((ListView) main.findViewById(R.id.list_featured)).performItemClick(null, position, position);
        TestApp.idle();
    }

    /** A stored student whose access has expired taps the iKad row and confirms the access-denied alert. */
    private VerificationFragment verification() {
        TestApp.storeStudent(app, "1234", 30);
        // isAccessExpired is what turns the iKad row into the access-denied alert. The PIN is
        // stored through Tools.encrypt, so later checks can decrypt it to see whether it was
        // replaced.
        pref.edit().putBoolean("isAccessExpired", true).putString("PIN", Tools.encrypt("1234")).commit();
        row(1);
        // The access-denied alert's negative button opens VerificationFragment, which the cast
        // below requires.
        TestApp.press(AlertDialog.BUTTON_NEGATIVE);
        return (VerificationFragment) TestApp.shown(main);
    }

    /** Types the passport and nationality and presses Verify. */
    private void pressVerify(String passport, String nationality) {
        ((EditText) main.findViewById(R.id.passport_no_field)).setText(passport);
        ((EditText) main.findViewById(R.id.nationality_auto)).setText(nationality);
        // Nothing waits here, so a caller can observe the request while it is still running.
        main.findViewById(R.id.verification_button).performClick();
    }

    /** As pressVerify, then waits for the server's answer. */
    private AlertDialog verify(String passport, String nationality) throws InterruptedException {
        pressVerify(passport, nationality);
        TestApp.awaitReply();
        return TestApp.alert();
    }

    private String message() {
        return shadowOf(TestApp.alert()).getMessage().toString();
    }

    @Test
    public void expiredAccess_iKadVerificationStoresTheStudentWithANewPin_digitalIdOpens() throws Exception {
        verification();
        // The user taps the passport field (Robolectric's getCurrentFocus is what the test sets).
        shadowOf(main).setCurrentFocus(main.findViewById(R.id.passport_no_field));
        // The tag id arrives as a new intent while the passport field has focus. The verification
        // later stores it as "04A21F", two upper-case hex digits per byte.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] {4, (byte) 0xA2, 0x1F}));
        // On success the server's reply opens a dialog asking for a new PIN, rather than a plain
        // alert.
        AlertDialog pinDialog = verify("A1234567", "Indonesia");
        ((EditText) pinDialog.findViewById(R.id.pin_input)).setText("4321");
        TestApp.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.message_success_verified), message());
        TestApp.press(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(TestApp.shown(main) instanceof MyDigitalIDFragment);
        Student s = new DatabaseHandler(app).getStudent(1);
        assertEquals("NUR AISYAH BINTI RAHMAN", Tools.decrypt(s.getFullName()));
        assertEquals("04A21F", Tools.decrypt(s.getIkadID()));
        assertEquals("ID", Tools.decrypt(s.getNationality_code()));
        // The new PIN "4321" replaces "1234" both in the database row and in the preference.
        assertEquals("4321", Tools.decrypt(s.getPin()));
        assertEquals("4321", Tools.decrypt(pref.getString("PIN", null)));
        assertTrue(pref.getBoolean("isVerfied", false) && pref.getBoolean("hasInsurance", false));
        assertFalse(pref.getBoolean("isAccessExpired", true));
    }

    @Test
    public void verifyChecksPermissionNetworkAndForm_beforeAnyRequest() throws Exception {
        verification();
        // Offline is checked first; the next two calls are back online, so only the form content
        // is wrong.
        TestApp.offline(app);
        verify("A1234567", "Indonesia");
        assertEquals(app.getString(R.string.message_alert_no_internet), message());
        TestApp.online(app);
        verify("", "Indonesia");
        assertEquals(app.getString(R.string.message_alert_verification_missing), message());
        // "Atlantis" is not accepted by the nationality check, which gives message_alert_country.
        verify("A1234567", "Atlantis");
        assertEquals(app.getString(R.string.message_alert_country), message());

        // Without the phone permission the screen asks for it; the user denies it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        row(1);
        TestApp.press(AlertDialog.BUTTON_NEGATIVE);
        // After the access-denied alert, the positive button of the next dialog makes the screen
        // request the permission that is read back below.
        TestApp.press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Robolectric does not answer a permission request by itself, so the test calls the
        // callback with the request's own code and a denial.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        verify("A1234567", "Indonesia");
        assertEquals(app.getString(R.string.permission_not_granted), message());
    }

    @Test
    public void serverAnswers_invalidRequestNotFoundAndExpired_showTheirAlerts() throws Exception {
        verification();
        // The server does not find this passport and answers with the "Student not found" title.
        verify("X0000000", "Indonesia");
        assertEquals("Student not found", shadowOf(TestApp.alert()).getTitle().toString());
        TestApp.press(AlertDialog.BUTTON_NEGATIVE);
        // The server answers this passport and nationality pair as expired.
        verify("B7654321", "Nigeria");
        assertEquals(app.getString(R.string.message_alert_expired), message());
        TestApp.press(AlertDialog.BUTTON_NEGATIVE);
        // A device without an id makes an incomplete request: the server's message is shown as sent.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        verify("A1234567", "Indonesia");
        // With a blank ANDROID_ID the request is incomplete, and the server's "Validation failed"
        // is shown as the title.
        assertEquals("Validation failed", shadowOf(TestApp.alert()).getTitle().toString());
    }

    @Test
    public void screenClosedWhileTheStudentIsLookedUp_theLookupStops() throws Exception {
        VerificationFragment ikad = verification();
        pressVerify("A1234567", "Indonesia");
        // Waits until the fragment has created its background task, so there is a task for the
        // destroy to cancel.
        assertTrue(TestApp.await(() -> ikad.verification_transmitter != null));
        // Destroying the activity must cancel the running lookup; the assertion fails if the task
        // is left running.
        controller.pause().stop().destroy();
        assertTrue(ikad.verification_transmitter.isCancelled());
    }

    @Test
    public void profilesNoIkadPrompt_verifiesStoresTheStudentAndSetsIkadAndInsurance() throws Exception {
        // hasIkad false makes the iKad row show the "No iKad" prompt. Its positive button starts
        // verification at once, with no form to fill.
        TestApp.storeServerStudent(app, "1234");
        pref.edit().putBoolean("hasIkad", false).putBoolean("hasInsurance", false).putString("PIN", Tools.encrypt("1234")).commit();
        row(1);
        assertEquals("No iKad", shadowOf(TestApp.alert()).getTitle().toString());
        TestApp.press(AlertDialog.BUTTON_POSITIVE);
        TestApp.awaitReply();
        assertEquals(app.getString(R.string.message_success_verified), message());
        TestApp.press(AlertDialog.BUTTON_NEGATIVE);

        Student s = new DatabaseHandler(app).getStudent(1);
        assertEquals("UNIVERSITI CONTOH KUALA LUMPUR", Tools.decrypt(s.getUniName()));
        // The stored iKad id is "04A2", even though no tag is read in this test.
        assertEquals("04A2", Tools.decrypt(s.getIkadID()));
        assertEquals("1234", Tools.decrypt(s.getPin()));
        assertTrue(pref.getBoolean("hasIkad", false) && pref.getBoolean("hasInsurance", false));
        // With hasIkad now true, the same row opens the iKad card instead of the prompt.
        row(1);
        assertTrue(TestApp.shown(main) instanceof MyIKadFragment);
    }

    @Test
    public void verificationIdRequestWithoutAReply_closesTheLoadingDialog() throws Exception {
        // The fragment is created directly and opened with goTo, without going through any menu.
        ReqVerifIDFragment request = new ReqVerifIDFragment();
        main.goTo(request);
        String[] typed = {"Nur Aisyah", "nur@mail.test", "A1234567", "JIM240001", "Indonesia"};
        int[] fields = {R.id.verf_id_full_name, R.id.verf_id_email_address, R.id.verf_id_pass_number,
                R.id.verf_id_student_pass_ref, R.id.verf_id_nationality_auto};
        for (int i = 0; i < fields.length; i++) ((EditText) main.findViewById(fields[i])).setText(typed[i]);
        // The server is down: the request gets no reply.
        TestApp.serverDown();
        main.findViewById(R.id.request_verf_id_button).performClick();
        TestApp.awaitReply();
        // With no reply, both the loading dialog and isRunning must be cleared; either one left
        // set fails the assertion.
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || request.isRunning());
    }

    /** A verification reply: the given insurance, medical check and iKad expiry, other fields as their keys. */
    private static JSONObject reply(String insurance, String mcAt, String expiry) throws JSONException {
        // Only these three fields change per call. Every other string field holds its own key
        // name, so a stored full name reads "fullname", and the three date fields get one fixed
        // dd/MM/yyyy value.
        JSONObject s = new JSONObject().put("insurance", insurance).put("mc_at", mcAt).put("expired_on", expiry);
        for (String key : ("app_id fullname travel_doc_no gender nationality_label ihe_id ihe_name ihe_addr ihe_city"
                + " ihe_postcode ihe_state student_id insurance_amount mc_status mc_what_todo photo course_name"
                + " student_pass_number").split(" ")) {
            s.put(key, key);
        }
        for (String key : new String[] {"dob", "insurance_started_on", "insurance_voided_on"}) {
            s.put(key, "01/01/2020");
        }
        // The student object sits under "student" next to a new "pin", the shape saveStudentData
        // reads.
        return new JSONObject().put("student", s).put("pin", "4321");
    }

    private String medicalExpiry() {
        // Formats the stored medical expiry as dd/MM/yyyy with Locale.US, so the comparison does
        // not depend on the device locale.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new DatabaseHandler(app).getStudent(1).getMdExpDate());
    }

    private String storedName() {
        return Tools.decrypt(new DatabaseHandler(app).getStudent(1).getFullName());
    }

    @Test
    public void saveStudentData_insuranceSetsTheFlags_medicalExpiryIsCappedByTheIkad_badDateWritesNothing()
            throws Exception {
        VerificationFragment ikad = verification();
        ((EditText) main.findViewById(R.id.nationality_auto)).setText("Indonesia");
        // "2024-01-15" is not in dd/MM/yyyy form, so saveStudentData returns false and leaves the
        // stored name and the expired flag as they were.
        assertFalse(ikad.saveStudentData(reply("Plan A", "2024-01-15", "01/05/2030")));
        assertEquals("Ali Bin Abu", storedName());
        assertTrue(pref.getBoolean("isAccessExpired", false));
        // Medical validity: six months after the check, or the iKad expiry when that is earlier.
        assertTrue(ikad.saveStudentData(reply("", "15/01/2024", "01/05/2030")));
        // Six months after a check in month 01 gives the same day in month 07, which is earlier
        // than an iKad expiry years later. An empty insurance leaves hasInsurance false.
        assertEquals("15/07/2024", medicalExpiry());
        assertFalse(pref.getBoolean("hasInsurance", true));
        // Here the iKad expires before six months have passed since the check, so the medical
        // expiry equals the iKad expiry.
        assertTrue(ikad.saveStudentData(reply("Plan A", "15/01/2024", "01/05/2024")));
        assertEquals("01/05/2024", medicalExpiry());
        assertTrue(pref.getBoolean("hasInsurance", false));
        assertEquals("fullname", storedName());

        // Profile's save sets hasIkad and hasInsurance only with an insurance, and clears them without.
        pref.edit().putBoolean("hasIkad", true).putBoolean("hasInsurance", true).commit();
        // Clicking Profile makes the shown fragment a ProfileFragment, whose own saveStudentData
        // is called next.
        main.findViewById(R.id.btn_profile).performClick();
        assertFalse(((ProfileFragment) TestApp.shown(main)).saveStudentData(reply("", "15/01/2024", "01/05/2030")));
        assertFalse(pref.getBoolean("hasIkad", false) || pref.getBoolean("hasInsurance", false));
    }
}
