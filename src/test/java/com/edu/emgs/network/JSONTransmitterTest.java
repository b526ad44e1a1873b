/*
 * Runs JSONTransmitter against EmgsServer, which is started before each test. post wraps a
 * TaskListener that records the reply and a done flag. It then polls, idling the main looper
 * between sleeps so that completion callbacks queued there can run. The tests check two things:
 * the validation call returns isValid with a token, and a URL with no service makes
 * onTaskCompleted receive null.
 */
package com.edu.emgs.network;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.edu.emgs.component.TaskListener;
import com.edu.emgs.component.Tools;
import com.edu.emgs.server.EmgsServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JSONTransmitter against the server stand-in: the validation call, and a URL with no service. */
@RunWith(RobolectricTestRunner.class)
public class JSONTransmitterTest {

    @Before
    public void startServer() throws Exception {
        EmgsServer.start();
    }

    /** Posts the JSON through JSONTransmitter and returns what it handed to onTaskCompleted. */
    private static JSONObject post(String url, JSONObject request) throws Exception {
        // One-element arrays let the anonymous listener write results, because it can only capture
        // effectively final locals.
        JSONObject[] reply = new JSONObject[1];
        boolean[] done = new boolean[1];
        new JSONTransmitter(url, new TaskListener() {
            public void onTaskStarted() {
            }

            public void onTaskCompleted(JSONObject output) {
                reply[0] = output;
                done[0] = true;
            }

            public void onTaskCancelled() {
            }

            // Reports running until onTaskCompleted has set the done flag.
            public boolean isRunning() {
                return !done[0];
            }
        }).execute(request);
        // Waits at most 500 × 20 ms = 10 s; assertTrue then fails the test instead of letting it
        // hang.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done[0]);
        return reply[0];
    }

    @Test
    public void validationRepliesWithToken_missingServiceGivesNull() throws Exception {
        // The device fields are joined with "||", encrypted with Tools.encrypt and sent as
        // compound_data.
        String data = "VRID_APP_KEY_PLACEHOLDER||ID||A1234567||maker||model||serial||15||device||480x800||240";
        JSONObject reply = post("https://api.example/apis/validation",
                new JSONObject().put("compound_data", Tools.encrypt(data)));
        assertTrue(reply.getBoolean("isValid"));
        assertFalse(reply.getString("token").isEmpty());

        // An unknown path still completes, handing null to onTaskCompleted rather than throwing.
        assertNull(post("https://api.example/apis/none", new JSONObject()));
    }
}
