/*
 * Starts SyncService through Robolectric's service controller and advances the main looper's
 * clock. It checks that the service keeps running while App.stopSyncService is false and stops
 * itself within ten simulated seconds of the flag being set.
 */
package com.edu.emgs.Receiver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.edu.emgs.App;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SyncService runs until App.stopSyncService is set, then stops itself on its next tick. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    @Test
    public void runsUntilTheStopFlagIsSet() {
        // The flag is static, so it is cleared before the start and again at the end to leave the
        // default for other tests.
        App.stopSyncService = false;
        SyncService service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1).get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(SyncService.isSyncServiceRunning());
        // isStoppedBySelf separates the service calling stopSelf from being stopped from outside.
        assertFalse(shadowOf(service).isStoppedBySelf());

        App.stopSyncService = true;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(SyncService.isSyncServiceRunning());
        App.stopSyncService = false;
    }
}
