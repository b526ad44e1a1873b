/*
 * Checks the launch sequence twice within one test. The first launch reaches WelcomeActivity,
 * whose last page writes a WelcomeActivity settings row and starts MainActivity on Home. A second
 * launch then goes straight to MainActivity.
 */
package com.edu.emgs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.edu.emgs.data.DatabaseHandler;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: Splash, the Welcome pages on the first run, then MainActivity on Home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Sends the launcher intent to SplashActivity and returns what it starts once its animation ends. */
    static Intent launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Ten simulated seconds cover the splash animation, after which the splash must be
        // finishing and must have started its next activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunWelcomesThenHome_laterRunsGoStraightToMain() {
        Intent next = launch();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        DatabaseHandler db = new DatabaseHandler(welcome);
        // The three notification switch rows already exist when Welcome opens, so notifications
        // begin switched on.
        for (String option : new String[] {"notification_on_off", "notification_subscribe_connect",
                "notification_subscribe_emgs"}) {
            assertTrue(option, db.hasSettings(option));
        }
        Button nextButton = welcome.findViewById(R.id.btn_next);
        // Four clicks page forward without writing the row; after them the button reads Start, and
        // the fifth click writes it.
        for (int page = 1; page < 5; page++) {
            nextButton.performClick();
            assertNull(db.getSettings("WelcomeActivity"));
        }
        assertEquals(welcome.getString(R.string.start), nextButton.getText().toString());
        nextButton.performClick();
        assertNotNull(db.getSettings("WelcomeActivity"));
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof HomeFragment);

        // With the row now stored, a second launch skips Welcome.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
