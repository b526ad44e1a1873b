/*
 * Checks that the stored student is replaced by the server's record when Digital ID is pulled to
 * refresh or a connectivity broadcast arrives. It also checks that nothing changes when the server
 * answers with an error. A local server starts before each test, and real view animations and draw
 * traversals are turned on, then off again afterwards, because these settings are static and would
 * otherwise affect later tests. Results are polled with TestApp.await and read from the decrypted
 * student row, MyPref and the card's name view.
 */
package com.edu.emgs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.edu.emgs.component.Tools;
import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Student;
import com.edu.emgs.server.EmgsServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/**
 * The stored student refreshed from the student-info service: Digital ID's pull-to-refresh and the
 * connectivity receiver. Views are really drawn, so the refresh spinner's animation ends and the
 * pull reaches the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudentSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        EmgsServer.start();
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void tearDown() {
        ShadowView.setUseRealViewAnimations(false);
        ShadowView.setUseRealDrawTraversals(false);
    }

    /** The server's first student, stored under an old name. */
    private void storeOldName() {
        // Matches the server's first student in passport, nationality and entity id but not in
        // name, so a rewrite shows in the name alone.
        TestApp.storeStudent(context, "1234", 0, "Old Name", "A1234567", "Indonesia", "ID", "ST240001");
    }

    private Student stored() {
        // Opens a new handler on each call, so polling always reads the latest row.
        return new DatabaseHandler(context).getStudent(1);
    }

    /** Opens Digital ID, unlocks it, pulls its card down and lets go. */
    private static MainActivity pullDigitalId() {
        MainActivity main = TestApp.main();
        // The event tab opens Digital ID, which asks for the PIN that storeStudent stored.
        main.findViewById(R.id.btn_event).performClick();
        TestApp.unlockWithPin("1234");
        SwipeRefreshLayout layout = main.findViewById(R.id.swiperefreshprofile);
        // A synthetic drag goes down at y 100, moves in 50-pixel steps to 900 and lifts at 900,
        // which is long enough to start a refresh.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 900; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
        // Three simulated seconds let the spinner animation end and the refresh request go out.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return main;
    }

    private static String name(MainActivity main) {
        return ((TextView) main.findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void pullToRefreshRewritesTheStudentAndTheCard() throws Exception {
        storeOldName();
        MainActivity main = pullDigitalId();
        // The rewrite happens asynchronously, so the test polls until the decrypted name changes.
        assertTrue(TestApp.await(() -> "NUR AISYAH BINTI RAHMAN".equals(Tools.decrypt(stored().getFullName()))));
        assertEquals("NUR AISYAH BINTI RAHMAN", name(main));
        // The refresh also saves the entity id and the pass reference from the reply into MyPref.
        assertEquals("ST240001", pref.getString("entity_id", null));
        assertEquals("JIM240001", pref.getString("pass_student_ref_no", null));
    }

    @Test
    public void connectivityBroadcastRewritesTheStudent() throws Exception {
        storeOldName();
        TestApp.main();
        // The system connectivity action alone, sent while MainActivity is running, triggers the
        // same refresh.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(TestApp.await(() -> "NUR AISYAH BINTI RAHMAN".equals(Tools.decrypt(stored().getFullName()))));
        Student student = stored();
        assertEquals("FEMALE", Tools.decrypt(student.getGender()));
        assertEquals("Bachelor of Computer Science", Tools.decrypt(student.getCourseName()));
        assertEquals("Indonesia", Tools.decrypt(student.getNationality()));
        assertEquals("UNIVERSITI CONTOH KUALA LUMPUR", pref.getString("ihe_name", null));
        // The preference keeps gender as the server's code string, while the row holds the
        // decrypted text.
        assertEquals("2", pref.getString("gender", null));
    }

    @Test
    public void anErrorReplyChangesNothing() throws Exception {
        // The default stored student, for whom the server sends an error reply.
        TestApp.storeStudent(context, "1234", 0);
        MainActivity main = pullDigitalId();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // await must come back false, meaning neither a fullname preference nor any change to the
        // stored name appears while it waits.
        assertFalse(TestApp.await(() -> pref.contains("fullname") || !"Ali Bin Abu".equals(Tools.decrypt(stored().getFullName()))));
        assertEquals("ALI BIN ABU", name(main));
        assertEquals("Yemen", Tools.decrypt(stored().getNationality()));
    }
}
