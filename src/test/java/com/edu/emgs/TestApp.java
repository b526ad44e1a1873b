package com.edu.emgs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;
import com.edu.emgs.server.EmgsServer;

import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared test helpers: launching MainActivity, the shown fragment, a stored student, no network. */
final class TestApp {

    /** A 1x1 PNG in Base64, as the servers send the student's photo. */
    static final String PHOTO = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    private TestApp() {
    }

    /** MainActivity started as the launcher would, on Home. */
    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs what is queued on the main looper. */
    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** The fragment in MainActivity's container. */
    static Fragment shown(MainActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Stores student row 1 as verification does (text fields encrypted with Tools.encrypt), last
     * verified daysAgo days ago, with a photo and the given PIN (null for none), and the MyPref flags
     * isVerfied, isAccessExpired false, hasInsurance and hasIkad.
     */
    static void storeStudent(Context context, String pin, int daysAgo) {
        storeStudent(context, pin, daysAgo, "Ali Bin Abu", "P1234567", "Yemen", "YE", "S99");
    }

    /** As storeStudent, as the server stand-in's first record (NUR AISYAH, ID, A1234567, ST240001). */
    static void storeServerStudent(Context context, String pin) {
        storeStudent(context, pin, 0, "Nur Aisyah Binti Rahman", "A1234567", "Indonesia", "ID", "ST240001");
    }

    /** As storeStudent, with the given name, passport, nationality, its code and student id. */
    static void storeStudent(Context context, String pin, int daysAgo, String name, String passport,
            String nationality, String natCode, String studentId) {
        Date day = new Date(System.currentTimeMillis() - daysAgo * 86400000L);
        Date year = new Date(System.currentTimeMillis() + 365 * 86400000L);
        new DatabaseHandler(context).addStudent(new Student(1, e("A123"), e(name), e(passport),
                day, e("M"), e(nationality), e(natCode), null, e("U1"), e("Test University"), e("1 Jalan"),
                e("Kuala Lumpur"), e("50000"), e("WP"), year, e("04A2"), e(studentId), day, year,
                e("Basic"), e("500"), e("Passed"), day, year, e("None"), PHOTO, e(pin), day, null, 0,
                e("Computing"), e("SP1")));
        context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putBoolean("isVerfied", true).putBoolean("isAccessExpired", false)
                .putBoolean("hasInsurance", true).putBoolean("hasIkad", true).commit();
    }

    private static String e(String plain) {
        return Tools.encrypt(plain);
    }

    /** The alert shown last (CustomDialogFragment and the app's AlertDialogs). */
    static AlertDialog alert() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the alert shown last. */
    static void press(int button) {
        alert().getButton(button).performClick();
        idle();
    }

    /** At the biometric prompt shown, presses "Use PIN", types the PIN and presses Proceed. */
    static void unlockWithPin(String pin) {
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, "Use PIN");
        ((EditText) alert().findViewById(R.id.pin_input)).setText(pin);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Takes the device off the network. */
    static void offline(Context context) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** Puts the device back on a connected network. */
    static void online(Context context) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Idles the main looper until done holds (replies come on other threads), 10 s at most. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        return done.getAsBoolean();
    }

    /** Idles the main looper until the app's progress dialog has closed: the server has replied. */
    static void awaitReply() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog shown = ShadowDialog.getLatestDialog();
            if (!(shown instanceof ProgressDialog) || !shown.isShowing()) return;
            Thread.sleep(20);
        }
    }

    /** Stops the server stand-in, as when the servers can't be reached; EmgsServer.start() serves again. */
    static void serverDown() {
        ((com.sun.net.httpserver.HttpServer) System.getProperties().remove(EmgsServer.class.getName())).stop(0);
    }

    /** The mail the server stand-in sent last: {to, code}. */
    static JSONObject lastMail() {
        List<JSONObject> outbox = EmgsServer.outbox();
        return outbox.get(outbox.size() - 1);
    }

    /** Types the code into the email-code dialog shown and presses Verify; returns the dialog. */
    static AlertDialog enterEmailCode(String code) {
        AlertDialog dialog = alert();
        ((EditText) dialog.findViewById(R.id.email_code_input)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }
}
