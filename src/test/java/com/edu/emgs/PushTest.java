/*
 * Drives the push receiver through real broadcasts and checks three results: the notification
 * table, the system notifications posted and the static NOTIFICATION_ID. Each test first calls
 * switches to leave exactly the wanted settings rows. push then builds a JSON payload and
 * broadcasts it under a RECEIVE, OPEN or DELETE action, idling so the receiver finishes before the
 * asserts. posts wraps a RECEIVE push and requires a new system notification to appear exactly
 * when NOTIFICATION_ID becomes the pushed id.
 */
package com.edu.emgs;

import static com.edu.emgs.TestApp.idle;
import static com.edu.emgs.TestApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.Settings;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes as the Parse stand-in delivers them: broadcasts to notification.Receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the rows the receiver writes, and switches writes settings rows through it that the
     * receiver then consults.
     */
    private final DatabaseHandler db = new DatabaseHandler(app);
    /**
     * Its shadow counts posted notifications, so later checks compare sizes before and after a
     * push instead of relying on absolute counts.
     */
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @After
    public void noPendingPush() {
        // NOTIFICATION_ID is static, so without this reset a value set by one test would carry
        // into the next.
        EMGSapplication.NOTIFICATION_ID = 0;
    }

    private void push(String action, int id, String title, String from) {
        // The payload is built by plain concatenation without escaping, so title and from must not
        // contain quotes. A null from omits the key, which is how a push with no sender is
        // modelled; for example, id 7 and title First give
        // {"notification_id":7,"title":"First","alert":"Hello","from":"…"}.
        String json = "{\"notification_id\":" + id + ",\"title\":\"" + title + "\",\"alert\":\"Hello\""
                + (from == null ? "" : ",\"from\":\"" + from + "\"") + "}";
        // The action suffix completes the intent action, so RECEIVE becomes
        // com.parse.push.intent.RECEIVE, and the payload travels in the com.parse.Data extra.
        app.sendBroadcast(new Intent("com.parse.push.intent." + action).putExtra("com.parse.Data", json));
        // Idling lets the broadcast be delivered and handled before the caller asserts.
        idle();
    }

    /** Leaves exactly the named switch rows, as the Settings switches do. */
    private void switches(String... options) {
        // Each of the three switch rows is deleted first, so repeated calls never stack rows and
        // any option left out of options ends up absent.
        for (String option : new String[] {"notification_on_off", "notification_subscribe_connect",
                "notification_subscribe_emgs"}) {
            if (db.hasSettings(option)) db.deleteSettings(db.getSettings(option).getId());
        }
        for (String option : options) {
            // Each named option gets exactly one row, with value yes and the current time.
            Settings row = new Settings();
            row.setOption(option);
            row.setValue("yes");
            row.setCreateDateTime(new Date());
            db.addSettings(row);
        }
    }

    @Test
    public void receivedIsStoredAndPosted_repeatUpdates_openedOpensItsDetail_dismissedIsUnread() {
        switches("notification_on_off", "notification_subscribe_connect", "notification_subscribe_emgs");
        // With all three switches on, a push from the connect sender posts one system
        // notification, records id 7 and is stored as unread.
        push("RECEIVE", 7, "First", "EMGS Connect");
        assertEquals(1, shadowOf(manager).size());
        assertEquals(7, EMGSapplication.NOTIFICATION_ID);
        assertEquals("unread", db.getNotificationByNotification_id(7).getStatus());
        // A second RECEIVE with the same notification_id replaces the stored row instead of adding
        // one, so the table still holds one row, now titled Second.
        push("RECEIVE", 7, "Second", "EMGS Connect");
        assertEquals(1, db.getAllNotification().size());
        assertEquals("Second", db.getNotificationByNotification_id(7).getTitle());

        // An OPEN push stores its row and starts an activity. MainActivity built from that started
        // intent must open on the detail fragment for this notification.
        push("OPEN", 8, "Opened", null);
        assertEquals("Opened", db.getNotificationByNotification_id(8).getTitle());
        Intent started = shadowOf(app).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertTrue(shown(main) instanceof NotificationDetailFragment);
        assertEquals("Opened", ((TextView) main.findViewById(R.id.notification_title)).getText().toString());

        // A DELETE push still stores its row and leaves it unread.
        push("DELETE", 9, "Dismissed", null);
        assertEquals("unread", db.getNotificationByNotification_id(9).getStatus());
    }

    @Test
    public void pushesReceivedByNewReceiversStack() {
        switches("notification_on_off", "notification_subscribe_connect");
        // The receivers are called directly, skipping the broadcast, with distinct ids 1 and 2.
        // Two notifications must remain, so a second Receiver instance does not replace what the
        // first posted.
        for (int id = 1; id <= 2; id++) {
            new com.edu.emgs.notification.Receiver().onPushReceive(app, new Intent().putExtra("com.parse.Data",
                    "{\"notification_id\":" + id + ",\"from\":\"EMGS Connect\"}"));
        }
        assertEquals(2, shadowOf(manager).size());
    }

    /** Whether a RECEIVE push from the sender posts a system notification and sets NOTIFICATION_ID. */
    private boolean posts(int id, String from) {
        // Taking the count before the push lets several calls share one test while earlier posts
        // stay in the shadow.
        int before = shadowOf(manager).size();
        // Clearing the id first means NOTIFICATION_ID == id below can hold only if this push set
        // it.
        EMGSapplication.NOTIFICATION_ID = 0;
        push("RECEIVE", id, "Push " + id, from);
        // The row is stored whatever the switches say; only posting depends on them.
        assertEquals(id, db.getNotificationByNotification_id(id).getNotification_id());
        boolean posted = shadowOf(manager).size() > before;
        // Posting and setting NOTIFICATION_ID must go together: both happen or neither does.
        assertEquals(posted, EMGSapplication.NOTIFICATION_ID == id);
        return posted;
    }

    @Test
    public void aPushIsShownOnlyWithTheMasterSwitchAndItsSendersSubscription() {
        // With everything on, the connect sender and a push without from both post, while any
        // other sender does not.
        switches("notification_on_off", "notification_subscribe_connect", "notification_subscribe_emgs");
        assertTrue(posts(1, "EMGS Connect"));
        assertTrue(posts(2, null));
        assertFalse(posts(3, "Someone else"));

        // With the master switch off, nothing posts whatever the subscriptions are.
        switches("notification_subscribe_connect", "notification_subscribe_emgs");
        assertFalse(posts(4, "EMGS Connect"));
        assertFalse(posts(5, null));

        // A push without from depends on the second subscription alone, and the connect sender
        // depends on the first.
        switches("notification_on_off", "notification_subscribe_emgs");
        assertFalse(posts(6, "EMGS Connect"));
        assertTrue(posts(7, null));

        switches("notification_on_off", "notification_subscribe_connect");
        assertTrue(posts(8, "EMGS Connect"));
        assertFalse(posts(9, null));
    }
}
