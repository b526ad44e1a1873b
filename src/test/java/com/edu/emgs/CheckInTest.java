/*
 * Tests QR check-in end to end under Robolectric. qr builds a code's text, and scan shows that
 * text to BarcodeCaptureActivity as camera frames and hands the result to MainActivity. await
 * polls the main looper while Volley's replies arrive from other threads. EmgsServer is started
 * before each test and records the accepted check-ins, which the tests read back through
 * checkins(). Offline check-ins are kept in the CheckInSync preferences and replayed when a
 * connectivity broadcast arrives; the tests check the replay order, the request threads used, and
 * that a refused replay leaves the queue unchanged.
 */
package com.edu.emgs;

import static com.edu.emgs.TestApp.idle;
import static com.edu.emgs.TestApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.edu.emgs.server.EmgsServer;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** QR check-in: the scan, its checks, the check-in against the server, the offline queue. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        EmgsServer.start();
    }

    /** A check-in QR code's text: Base64 of {"type", "loc"[, "rep"]}. */
    static String qr(String type, String loc, String rep) throws Exception {
        // putOpt drops a null rep, so qr("isac", "ISAC Kuala Lumpur", null) encodes exactly
        // {"type":"isac","loc":"ISAC Kuala Lumpur"}, the text the server later records as qr_text.
        String json = new JSONObject().put("type", type).put("loc", loc).putOpt("rep", rep).toString();
        // NO_WRAP keeps the Base64 on one line, so the QR text holds no newline.
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Presses the shown scan button and holds each QR code of texts before the camera (null: a
     * frame with none), as BarcodeCaptureActivity's preview frames (NV21: QR modules in the
     * luminance plane); its result goes back to MainActivity. Returns the Barcode it returned.
     */
    static Barcode scan(MainActivity main, String... texts) throws Exception {
        // Uses btnScanQR when the shown screen has it, and scanQRCert otherwise.
        int button = main.findViewById(R.id.btnScanQR) != null ? R.id.btnScanQR : R.id.scanQRCert;
        main.findViewById(button).performClick();
        // Robolectric records the started activity instead of running it, so the test builds
        // BarcodeCaptureActivity itself from the recorded Intent.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), request.getComponent().getClassName());
        // The camera permission is granted before the activity is set up, so the activity can open
        // the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, request).setup().get();
        Camera.Size size = capture.camera.getParameters().getPreviewSize();
        for (String text : texts) {
            // An NV21 frame is a full luminance plane plus half as many bytes of chroma. A 640×480
            // preview needs 307200 + 153600 = 460800 bytes.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            // An empty BitMatrix has no dark modules, so a null text gives a frame that holds no
            // code.
            BitMatrix code = text == null ? new BitMatrix(size.width, size.height)
                    : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
            for (int i = 0; i < size.width * size.height; i++) {
                // Only the luminance plane is filled, with dark modules as 0 and light ones as
                // 255; the chroma bytes stay 0. Index i maps to column i % width and row i /
                // width.
                frame[i] = (byte) (code.get(i % size.width, i / size.width) ? 0 : 255);
            }
            shadowOf(capture.camera).invokePreviewCallback(frame);
            // The activity must finish on a frame that holds a code and stay open on a frame
            // without one.
            assertEquals(text != null, capture.isFinishing());
        }
        ShadowActivity result = shadowOf(capture);
        // Robolectric does not deliver the result by itself, so the test passes it to MainActivity
        // and then runs the looper.
        shadowOf(main).receiveResult(request, result.getResultCode(), result.getResultIntent());
        idle();
        return result.getResultIntent().getParcelableExtra("Barcode");
    }

    /** Runs the main looper until done holds (Volley answers on other threads), for 10 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s limit. Each round also runs the looper, so callbacks
        // posted from Volley's threads are handled.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /**
     * The server's first student stored under the given student id, MainActivity, Digital ID
     * unlocked and its Check-in button pressed.
     */
    static MainActivity checkInScreen(Context context, String studentId) {
        // Stores the student with PIN 1234 and passport A1234567, which the check-in later sends
        // as travel_doc_no.
        TestApp.storeStudent(context, "1234", 0, "Nur Aisyah Binti Rahman", "A1234567", "Indonesia", "ID", studentId);
        MainActivity main = TestApp.main();
        main.findViewById(R.id.btn_event).performClick();
        // The Digital ID is unlocked with the same PIN before its Check-in button is pressed.
        TestApp.unlockWithPin("1234");
        main.findViewById(R.id.button_checkin).performClick();
        assertTrue(shown(main) instanceof CheckInFragment);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static long dispatchers() {
        // Counts the live Volley NetworkDispatcher threads, so a test can see how many new ones a
        // replay starts.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private static String queue(Context context) {
        // The queue is stored as JSON objects joined by commas, which is why the offline test
        // wraps it in [ ] before parsing. An empty string means nothing is queued.
        return context.getSharedPreferences("CheckInSync", 0).getString("CheckInSync", "");
    }

    @Test
    public void profileCheckInRowScansTheCameraUntilAFrameHoldsACode() throws Exception {
        TestApp.storeServerStudent(context, "1234");
        context.getSharedPreferences("MyPref", 0).edit().putBoolean("authenticated", true).commit();
        MainActivity main = TestApp.main();
        main.findViewById(R.id.btn_profile).performClick();
        idle();
        main.findViewById(R.id.checkin_layout).performClick();
        assertTrue(shown(main) instanceof CheckInFragment);
        assertEquals("A1234567", text(main, R.id.passport_no));

        String code = qr("isac", "ISAC Kuala Lumpur", null);
        // The first frame holds no code and the second does. The returned Barcode's displayValue
        // is the scanned text.
        assertEquals(code, scan(main, null, code).displayValue);
        assertTrue(shown(main) instanceof CheckInSuccessFragment);
        // The reference is filled in only after the server replies, so the test waits for it.
        await(() -> !text(main, R.id.cert_reference).isEmpty());
    }

    @Test
    public void checkInIsPostedShownAndKeptInTheHistory() throws Exception {
        MainActivity main = checkInScreen(context, "ST240001");
        List<JSONObject> accepted = EmgsServer.checkins();
        // The size is taken before the scan, so the new check-in is the first entry past it.
        int before = accepted.size();
        scan(main, qr("isac", "ISAC Kuala Lumpur", null));
        await(() -> accepted.size() > before && !text(main, R.id.cert_reference).isEmpty());

        JSONObject last = accepted.get(accepted.size() - 1);
        assertEquals("A1234567", last.getString("travel_doc_no"));
        // qr_text holds the decoded JSON, not the Base64 text the camera read.
        assertEquals("{\"type\":\"isac\",\"loc\":\"ISAC Kuala Lumpur\"}", last.getString("qr_text"));
        // The reference is the check-in id padded to six digits: id 42 gives EMGS-CI-000042.
        assertEquals(String.format("EMGS-CI-%06d", last.getInt("checkin_id")), text(main, R.id.cert_reference));
        assertEquals("(ISAC) Check-in Details", text(main, R.id.checkin_title2));
        assertEquals("ISAC Kuala Lumpur", text(main, R.id.compName));
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(new Date()), text(main, R.id.date_checkin));
        TextView health = main.findViewById(R.id.health_status);
        assertEquals("Healthy", health.getText().toString());
        assertEquals(Color.parseColor("#28922E"), health.getCurrentTextColor());
        String history = context.getSharedPreferences("CheckInHistory", 0).getString("CheckInHistory", "");
        assertTrue(history, history.contains(text(main, R.id.cert_reference)));
    }

    @Test
    public void offlineCheckInsAreQueuedAndReplayedInOrderWhenTheNetworkReturns() throws Exception {
        MainActivity main = checkInScreen(context, "ST240001");
        TestApp.offline(context);
        scan(main, qr("isac", "ISAC Kuala Lumpur", null));
        // Without a network, the check-in is shown as pending rather than refused.
        assertEquals("Pending confirmation", text(main, R.id.health_status));
        scan(main, qr("iso", "ISO Universiti Contoh", null));
        // Two comma-joined entries wrapped in [ ] parse as an array of two elements.
        assertEquals(2, new org.json.JSONArray("[" + queue(context) + "]").length());

        List<JSONObject> accepted = EmgsServer.checkins();
        int before = accepted.size();
        long dispatchers = dispatchers();
        TestApp.online(context);
        // The connectivity broadcast is what starts the replay.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> queue(context).isEmpty());
        assertEquals(before + 2, accepted.size());
        // The refresh and every replayed request use the app's one request queue: at most its 4 threads.
        assertTrue(dispatchers() - dispatchers <= 4);
        // The check-ins are replayed in the order they were queued: first ISAC, then ISO.
        assertTrue(accepted.get(before).getString("qr_text").contains("ISAC Kuala Lumpur"));
        assertTrue(accepted.get(before + 1).getString("qr_text").contains("ISO Universiti Contoh"));
    }

    @Test
    public void qrChecks_urlAndUnknownTextRefused_clinicPassesTheTwoGuides_serverRefusesOtherTypes() throws Exception {
        MainActivity main = checkInScreen(context, "ST240001");
        // A URL, plain text, and a valid code whose text holds none of the accepted type words are
        // all refused in the app, with a toast, and the check-in screen stays shown.
        for (String refused : new String[] {"https://emgs.example/checkin", "EMGS check-in!",
                qr("event", "Dewan Besar", null)}) {
            // Toasts are cleared on each round, so the toast checked is the one from this scan.
            ShadowToast.reset();
            scan(main, refused);
            assertEquals(refused, "Invalid QR format", ShadowToast.getTextOfLatestToast());
            assertTrue(shown(main) instanceof CheckInFragment);
        }

        // A clinic code first goes through two guide dialogs, so the screen does not change yet.
        scan(main, qr("clinic", "Klinik Contoh", null));
        assertTrue(shown(main) instanceof CheckInFragment);
        // Back out of the guide once: the start dialog comes again.
        for (String button : new String[] {"START", null, "START", "CONTINUE"}) {
            // A null entry cancels the dialog instead of pressing its button. The label assert
            // shows which guide dialog is up.
            if (button == null) {
                TestApp.alert().cancel();
                continue;
            }
            TextView next = TestApp.alert().findViewById(R.id.btnguide_continue);
            assertEquals(button, next.getText().toString());
            next.performClick();
            idle();
        }
        assertTrue(shown(main) instanceof CheckInSuccessFragment);
        // No guide dialog may stay open once the success page is shown.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        await(() -> "(Clinic) Check-in Details".equals(text(main, R.id.checkin_title2)));

        // "Marisol" holds "iso", so the app lets it through; the server knows no "event" check-in.
        scan(main, qr("event", "Marisol Hall", null));
        // This refusal comes from the server's reply, so the test waits for the toast.
        await(() -> "Invalid QR Code, not for check-in".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unknownStudentIsRefused_online_andOnReplay_whichKeepsTheQueue() throws Exception {
        // The info service knows the passport, the check-in service not this student id.
        MainActivity main = checkInScreen(context, "S99");
        String code = qr("isac", "ISAC Kuala Lumpur", null);
        scan(main, code);
        await(() -> "Invalid travel_doc_no or student_id".equals(ShadowToast.getTextOfLatestToast()));

        ShadowToast.reset();
        TestApp.offline(context);
        scan(main, code);
        String queued = queue(context);
        // Offline, the check-in is queued with its student id S99.
        assertTrue(queued, queued.contains("\"student_id\":\"S99\""));
        TestApp.online(context);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> "Invalid travel_doc_no or student_id".equals(ShadowToast.getTextOfLatestToast()));
        // A replay that the server refuses leaves the queued entry in place, so the stored queue
        // is unchanged.
        assertEquals(queued, queue(context));
    }
}
