/*
 * Checks the Notifications tab using rows written straight into the app database through
 * DatabaseHandler. It covers the list's order and opening a row, which marks it read and shows its
 * text. It also covers the link that opens the post in a WebView, and the offline screen with its
 * retry link. Robolectric's WebView shadow records the last URL loaded, which is how the tests see
 * that a post opened.
 */
package com.edu.emgs;

import static com.edu.emgs.TestApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.emgs.data.DatabaseHandler;
import com.edu.emgs.model.NotificationModel;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Notifications tab: the stored list, a notification's detail and its post. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Each test gets its own activity from TestApp.main(), created when the test instance is made.
     */
    private final MainActivity main = TestApp.main();

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void listNewestFirst_rowOpensDetailMarkedRead_linkOpensThePost_backReturnsToTheDetail() {
        DatabaseHandler db = new DatabaseHandler(main);
        long now = System.currentTimeMillis();
        // The second argument is the notification id that getNotificationByNotification_id(12)
        // later looks up. The older row is dated 86400000 ms, one day, before now.
        db.addNotification(new NotificationModel(0, 11, "", "Older", "Old news", null, null, null, 0, "unread",
                new Date(now - 86400000L)));
        db.addNotification(new NotificationModel(0, 12, "EMGS Connect", "Newer", "Read this", null,
                "https://connect.example/post/12", null, 0, "unread", new Date(now)));

        main.findViewById(R.id.btn_notification).performClick();
        ListView list = main.findViewById(R.id.notification_list);
        assertEquals(2, list.getCount());
        // The list is ordered newest first by date, so "Newer", though inserted second, sits at
        // position 0.
        assertEquals("Newer", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);

        assertTrue(shown(main) instanceof NotificationDetailFragment);
        assertEquals("Read this", text(R.id.notification_alert));
        assertEquals("read", db.getNotificationByNotification_id(12).getStatus());
        // Only notification 12 is marked read; 11 stays unread, which gives a count of one.
        assertEquals(1, db.getUnreadNotificationCount());

        main.findViewById(R.id.notification_link).performClick();
        assertTrue(shown(main) instanceof SinglePostFragment);
        assertEquals("https://connect.example/post/12",
                shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        // Back returns from the post to the detail, not to the list.
        main.onBackPressed();
        assertTrue(shown(main) instanceof NotificationDetailFragment);
        assertEquals("Newer", text(R.id.notification_title));
    }

    @Test
    public void offlineThePostShowsTheOfflineScreen_tryAgainOpensThePostOnceOnline() {
        new DatabaseHandler(main).addNotification(new NotificationModel(0, 5, "", "Post", "Read this", null,
                "https://connect.example/post/5", null, 0, "unread", new Date()));
        main.findViewById(R.id.btn_notification).performClick();
        ((ListView) main.findViewById(R.id.notification_list)).performItemClick(null, 0, 0);
        TestApp.offline(main);
        main.findViewById(R.id.notification_link).performClick();
        // With no network the link shows the error screen instead of the post.
        assertEquals("No Internet Connection", text(R.id.error_title));

        TestApp.online(main);
        // The retry link, pressed once back online, opens the post at the notification's URL.
        main.findViewById(R.id.error_link).performClick();
        assertTrue(shown(main) instanceof SinglePostFragment);
        assertEquals("https://connect.example/post/5",
                shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
