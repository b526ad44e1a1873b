/*
 * Walks MainActivity's five tabs from last to first, checking that each click shows the matching
 * fragment and paints only that tab's strip, and that Back then returns to Home. It then opens
 * Settings from the menu and checks two things: Back leaves Settings for Home, and a second Back
 * from Home finishes the activity. TABS, STRIPS and SCREENS are parallel arrays that are indexed
 * alike.
 */
package com.edu.emgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tab bar and menu: each tab's screen and strip, Settings, and Back. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Index i of TABS, STRIPS and SCREENS must name the same tab's button, strip and fragment
     * class, and index 0 must be Home, because the test treats tab 0 as the screen that Back
     * returns to.
     */
    private static final int[] TABS = {R.id.btn_home, R.id.btn_media, R.id.btn_event, R.id.btn_profile,
            R.id.btn_notification};
    private static final int[] STRIPS = {R.id.btn_home_selected, R.id.btn_media_selected,
            R.id.btn_event_selected, R.id.btn_profile_selected, R.id.btn_notification_selected};
    private static final Class<?>[] SCREENS = {HomeFragment.class, MediaFragment.class,
            MyDigitalIDFragment.class, ProfileFragment.class, NotificationFragment.class};

    /** Asserts that only the strip of tab number selected is painted. */
    private static void assertStrip(MainActivity main, int selected) {
        for (int i = 0; i < STRIPS.length; i++) {
            // The cast assumes every strip's background is a ColorDrawable; any other drawable
            // fails with a ClassCastException rather than an assertion.
            int colour = ((ColorDrawable) main.findViewById(STRIPS[i]).getBackground()).getColor();
            // For example, with selected 2, strip 2 must be colorPrimaryDark and strips 0, 1, 3
            // and 4 must be tab_background.
            assertEquals(main.getColor(i == selected ? R.color.colorPrimaryDark : R.color.tab_background), colour);
        }
    }

    /**
     * Sends a full down and up pair, then idles the looper so that the fragment change or finish
     * has run before the caller checks.
     */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestApp.idle();
    }

    @Test
    public void eachTabOpensItsScreenAndStrip_settingsOpens_backGoesHomeThenLeaves() {
        MainActivity main = TestApp.main();
        // Counting down leaves Home (i = 0) clicked last and still shown for the Settings part; i
        // = 0 skips Back, since Back on Home would finish the activity.
        for (int i = TABS.length - 1; i >= 0; i--) {
            main.findViewById(TABS[i]).performClick();
            assertEquals(SCREENS[i], TestApp.shown(main).getClass());
            assertStrip(main, i);
            if (i > 0) {
                back(main);
                assertTrue(TestApp.shown(main) instanceof HomeFragment);
                assertStrip(main, 0);
            }
        }

        shadowOf(main).clickMenuItem(R.id.settings);
        assertTrue(TestApp.shown(main) instanceof SettingsFragment);
        back(main);
        assertTrue(TestApp.shown(main) instanceof HomeFragment);
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }
}
