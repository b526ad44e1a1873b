/*
 * Walks face verification, reached from Digital ID's slider, against EmgsServer: the form's field
 * checks, the lookup by passport, the selfie compared with the photo that lookup stored, then
 * registration, PIN creation and Digital ID. The @Before opens the verification screen for every
 * test. lookUp() must run before photo() or takeSelfie(), since the photo is read from MyPref's
 * "photo" key and the face activity is started only after the lookup. Native graphics mode gives
 * real JPEG encoding and decoding, so the bitmaps carry real pixels for the face comparison.
 */
package com.edu.emgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.selfie.FaceActivity;
import com.edu.emgs.server.EmgsServer;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Face verification, reached from Digital ID's slider: the form's checks, the student lookup, the
 * selfie against the student's photo, then registration, the PIN and Digital ID.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceVerificationTest {

    /**
     * The order matches each values array and the order in which the form asks for its fields.
     */
    private static final int[] FIELDS = {R.id.registration_name_field, R.id.passport_no_alt_field,
            R.id.nationality_auto, R.id.reg_email_field, R.id.reg_email_field2};

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void openVerification() throws Exception {
        EmgsServer.start();
        // These permissions are granted up front so no permission prompt comes between the form
        // and the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        main = TestApp.main();
        main.findViewById(R.id.btn_event).performClick();
        TestApp.idle();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        main.findViewById(R.id.btn_next).performClick();
        assertTrue(TestApp.shown(main) instanceof VerificationAltFragment);
    }

    private EditText field(int id) {
        return main.findViewById(id);
    }

    private void pressVerify() {
        main.findViewById(R.id.verification_face).performClick();
        TestApp.idle();
    }

    /** Fills the form for the passport, presses the face button and Continue on its guide. */
    private void lookUp(String passport) throws Exception {
        // Both email fields hold the same address so the match check passes.
        String[] values = {"NUR AISYAH BINTI RAHMAN", passport, "Indonesia", "nur@mail.test", "nur@mail.test"};
        for (int i = 0; i < FIELDS.length; i++) {
            field(FIELDS[i]).setText(values[i]);
        }
        pressVerify();
        TestApp.alert().findViewById(R.id.btnguide_continue).performClick();
        // Waits for the lookup reply before a test reads the stored photo or the started activity.
        TestApp.awaitReply();
    }

    /** The student's photo as the server sent it (kept by the lookup). */
    private Bitmap photo() {
        // The lookup kept the photo as Base64 text, which decodes back to JPEG bytes.
        byte[] jpeg = Base64.decode(context.getSharedPreferences("MyPref", 0).getString("photo", ""), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** Plays the camera: the FaceActivity started takes this picture, and its result goes back. */
    private void takeSelfie(Bitmap picture) throws Exception {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FaceActivity.class.getName(), started.getComponent().getClassName());
        // Built from the very intent the screen started, so it gets the same extras; setup takes
        // it to resumed.
        FaceActivity camera = Robolectric.buildActivity(FaceActivity.class, started).setup().get();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compressed at JPEG quality 90, as a camera would deliver it.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        camera.onPictureTaken(jpeg.toByteArray(), null);
        // Hands the camera's result code and intent back to the screen as an activity result.
        shadowOf(main).receiveResult(started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        TestApp.awaitReply();
    }

    @Test
    public void aMatchingSelfieLeadsToRegistrationThenThePinThenDigitalId() throws Exception {
        lookUp("A1234567");
        // The student's own photo as the selfie is expected to match.
        takeSelfie(photo());
        Intent registration = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals("A1234567", registration.getStringExtra("passportno"));
        assertEquals("nur@mail.test", registration.getStringExtra("email"));

        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class, registration).setup().get();
        TestApp.awaitReply();
        // Enters the code from the last mail the server sent into the email-code dialog.
        TestApp.enterEmailCode(TestApp.lastMail().getString("code"));
        shadowOf(main).receiveResult(registration, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        TestApp.idle();
        assertEquals(context.getString(R.string.createPinDialogTitle), shadowOf(TestApp.alert()).getTitle());
        ((EditText) TestApp.alert().findViewById(R.id.pin_input)).setText("4321");
        TestApp.press(AlertDialog.BUTTON_POSITIVE);
        // The created PIN, 4321, is stored encrypted on student 1.
        assertEquals("4321", Tools.decrypt(new DatabaseHandler(context).getStudent(1).getPin()));
        assertEquals(context.getString(R.string.message_success_verified), shadowOf(TestApp.alert()).getMessage());
        TestApp.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(TestApp.shown(main) instanceof MyDigitalIDFragment);
    }

    @Test
    public void eachFieldIsAskedForInTurn_thenMatchingEmails_thenTheNetwork() {
        // The second email differs from the first, so once all fields are filled the mismatch
        // toast shows.
        String[] values = {"NUR AISYAH BINTI RAHMAN", "A1234567", "Indonesia", "nur@mail.test", "nur@other.test"};
        for (int i = 0; i < FIELDS.length; i++) {
            // Each press flags the first field still empty; filling it moves the error on to the
            // next field.
            pressVerify();
            assertNotNull(field(FIELDS[i]).getError());
            field(FIELDS[i]).setText(values[i]);
        }
        pressVerify();
        assertEquals("Email does not match", ShadowToast.getTextOfLatestToast());
        // The network goes off only after the form is valid, so the next press reaches the
        // no-internet alert.
        TestApp.offline(context);
        pressVerify();
        assertEquals(context.getString(R.string.message_alert_no_internet), shadowOf(TestApp.alert()).getMessage());
    }

    @Test
    public void anotherFaceOrNoRecordShowsItsAlert() throws Exception {
        lookUp("A1234567");
        // Another picture: the photo's negative, every light area dark.
        Bitmap other = photo().copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[other.getWidth() * other.getHeight()];
        other.getPixels(pixels, 0, other.getWidth(), 0, 0, other.getWidth(), other.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // XOR with 0xFFFFFF flips the red, green and blue bits and keeps alpha; for example
            // 0xFF202020 becomes 0xFFDFDFDF.
            pixels[i] ^= 0xFFFFFF;
        }
        other.setPixels(pixels, 0, other.getWidth(), 0, 0, other.getWidth(), other.getHeight());
        takeSelfie(other);
        assertEquals("The face does not match the student's photo", shadowOf(TestApp.alert()).getMessage());
        // No activity is started, so registration is not reached after a mismatch.
        assertNull(shadowOf(main).getNextStartedActivity());

        // A passport with no record gets the not-found alert and, again, starts nothing.
        lookUp("Z0000000");
        assertEquals("Your student record cannot be found.", shadowOf(TestApp.alert()).getMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
