/*
 * Checks the check-in history screen, opened by the History button, using CheckInTest's helpers to
 * scan QR codes and wait for results. The first test builds history by scanning. The second writes
 * entries straight into the "CheckInHistory" preference as comma-joined JSON objects and checks
 * how the list and detail screens render them. history() and open() both assert which fragment is
 * shown, so a wrong navigation step fails at once. The list is looked up again after each back
 * press instead of reusing the old reference.
 */
package com.edu.emgs;

import static com.edu.emgs.CheckInTest.await;
import static com.edu.emgs.CheckInTest.qr;
import static com.edu.emgs.CheckInTest.scan;
import static com.edu.emgs.TestApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.emgs.server.EmgsServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The check-in history: its list, a row's detail, and the stored entries' format. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void server() throws Exception {
        EmgsServer.start();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private ListView history() {
        main.findViewById(R.id.btnHistory).performClick();
        assertTrue(shown(main) instanceof HistoryFragment);
        // The history list shares the id list_featured with other lists, so this returns whichever
        // list is shown; the assertion above pins it to history.
        return main.findViewById(R.id.list_featured);
    }

    private void open(ListView rows, int row) {
        rows.performItemClick(null, row, row);
        assertTrue(shown(main) instanceof HistoryDetailFragment);
    }

    @Test
    public void liaisonCheckInIsListedWithItsRepresentative_itsDetailScansTheNext_backToCheckIn() throws Exception {
        main = CheckInTest.checkInScreen(context, "ST240001");
        scan(main, qr("airport_liaison", "KLIA", "Encik Ahmad"));
        // Waits until the certificate reference is filled in, which means the scan's check-in
        // completed, before reading it.
        await(() -> !text(R.id.cert_reference).isEmpty());
        String cert = text(R.id.cert_reference);
        // Two back presses return to the screen whose History button history() clicks.
        main.onBackPressed();
        main.onBackPressed();

        ListView rows = history();
        assertEquals(1, rows.getCount());
        // A liaison entry's row names both the location and the representative from its QR code,
        // unlike the "Check-in at" rows of the other types.
        assertEquals("Handover to (KLIA) representative (Encik Ahmad)", rows.getItemAtPosition(0));
        open(rows, 0);
        assertEquals("Handover to representative \n(Encik Ahmad)", text(R.id.checkin_title2));
        assertEquals(cert, text(R.id.cert_reference));

        // Scanning from the detail screen records a second check-in, which the list shows after
        // one back press.
        scan(main, qr("iso", "ISO Universiti Contoh", null));
        await(() -> "(ISO) Check-in Details".equals(text(R.id.checkin_title2)));
        main.onBackPressed();
        assertEquals(2, ((ListView) main.findViewById(R.id.list_featured)).getCount());
        main.onBackPressed();
        assertTrue(shown(main) instanceof CheckInFragment);
    }

    @Test
    public void storedEntries_rowsByType_detailTitlesAndHealthColours_aLiaisonWithoutRepEndsTheList() throws Exception {
        main = CheckInTest.checkInScreen(context, "ST240001");
        history();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoHistory).getVisibility());
        main.onBackPressed();

        // Each row holds the QR type, location, health status, expected detail title and expected
        // health colour. The liaison entry has only three values because the loop below reads just
        // the first three rows.
        String[][] entries = {{"iso", "ISO UM", "Potential Risk", "(ISO) Check-in Details", "#F88420"},
                {"clinic", "Klinik Contoh", "Infected", "(Clinic) Check-in Details", "#E80000"},
                {"isac", "ISAC KL", "Pending confirmation", "(ISAC) Check-in Details", "#000000"},
                {"airport_liaison", "KLIA", "Healthy"}};
        StringBuilder stored = new StringBuilder();
        for (String[] e : entries) {
            // The objects are joined with commas and no surrounding brackets. created_at itself
            // holds a comma between the time and the date.
            stored.append(stored.length() == 0 ? "" : ",").append(new JSONObject().put("qr_type", e[0])
                    .put("qr_location", e[1]).put("created_at", "9:05:01 AM,Mar 04, 2025")
                    .put("certificate", "").put("health", e[2]));
        }
        context.getSharedPreferences("CheckInHistory", 0).edit().putString("CheckInHistory", stored.toString()).commit();

        ListView rows = history();
        // Four entries are stored but only three rows are listed; the liaison entry without a
        // representative is not among them.
        assertEquals(3, rows.getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Check-in at " + entries[i][1], rows.getItemAtPosition(i));
            open(rows, i);
            assertEquals(entries[i][3], text(R.id.checkin_title2));
            // created_at is split at its first comma: the part after it becomes the date and the
            // part before it the time.
            assertEquals("Mar 04, 2025", text(R.id.date_checkin));
            assertEquals("9:05:01 AM", text(R.id.time_checkin));
            assertEquals(Color.parseColor(entries[i][4]),
                    ((TextView) main.findViewById(R.id.health_status)).getCurrentTextColor());
            main.onBackPressed();
            // The list is looked up afresh after returning, so the next click goes to the list now
            // on screen.
            rows = main.findViewById(R.id.list_featured);
        }
    }
}
