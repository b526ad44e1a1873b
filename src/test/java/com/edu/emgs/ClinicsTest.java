/*
 * Drives the clinics map screen, opened from the profile list, and checks its markers, the route
 * drawn after a marker tap, the geo: intent sent by the navigate button, and the removal of
 * location updates on leaving. Each test opens the screen with clinics(), then reaches the map
 * through map(), which waits on the asynchronous map callback. When a route is expected, locate()
 * must run before the screen is opened or the permission is granted, since the fix it seeds
 * becomes the route's first point. The last test shows that without a fix no route is drawn, and
 * that offline only one marker remains.
 */
package com.edu.emgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.edu.emgs.server.EmgsServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The panel clinics' map (Profile's clinics row): markers, the route to a clinic, Navigate, permission. */
@RunWith(RobolectricTestRunner.class)
public class ClinicsTest {

    /**
     * The Robolectric application, so the permissions and location shadows set on it are the ones
     * the activity sees.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Runs before every test, ahead of any screen being opened.
        EmgsServer.start();
    }

    /** Grants location and puts the device at 3.139, 101.6869 (GPS, as the stand-in asks). */
    private void locate() {
        // Both location permissions are granted here, so the screen skips its permission dialog;
        // the second test leaves them out to see that dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(3.139);
        here.setLongitude(101.6869);
        // Seeded as the GPS provider's last known fix; the first test expects the route to start
        // at exactly these coordinates, within 1e-6.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Opens Profile's clinics row. */
    private static MainActivity clinics() {
        MainActivity main = TestApp.main();
        main.findViewById(R.id.btn_profile).performClick();
        // Runs the queued main-looper work so the profile screen is in place before its list is
        // clicked.
        TestApp.idle();
        ((ListView) main.findViewById(R.id.list_featured)).performItemClick(null, 4, 4);
        TestApp.idle();
        return main;
    }

    private static GoogleMap map(MainActivity main) {
        // A one-element array lets the callback hand the map out, since a lambda can only capture
        // effectively final locals; it stays null if the callback has not run by the idle below.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) TestApp.shown(main).getChildFragmentManager()
                .findFragmentById(R.id.clinicmapview)).getMapAsync(m -> map[0] = m);
        TestApp.idle();
        return map[0];
    }

    @Test
    public void clinicsArrive_aTapDrawsTheRoute_navigateOpensTheMapsApp() throws Exception {
        locate();
        MainActivity main = clinics();
        GoogleMap map = map(main);
        // Markers arrive asynchronously, so the count is polled until it reaches four rather than
        // read once.
        assertTrue(TestApp.await(() -> map.getMarkers().size() == 4));
        // Index 1 is the second marker; its title and snippet come from the clinic data.
        Marker clinic = map.getMarkers().get(1);
        assertEquals("Klinik Contoh Ampang", clinic.getTitle());
        assertEquals("12 Jalan Ampang, 50450 Kuala Lumpur", clinic.getSnippet());

        long tapped = System.nanoTime();
        map.clickMarker(clinic);
        // The route is fetched without holding up the screen, then drawn.
        assertTrue(System.nanoTime() - tapped < 400_000_000L);
        // The tapped marker is recoloured to the green hue; a delta of 0 asks for an exact match.
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, clinic.getIcon().hue, 0);
        assertTrue(TestApp.await(() -> map.getPolylines().size() == 1));
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // The route starts at the seeded fix, 3.139, 101.6869, and ends at the clinic, 3.1601,
        // 101.7189, the same point the geo: link uses below.
        assertEquals(3.139, route.get(0).latitude, 1e-6);
        assertEquals(101.6869, route.get(0).longitude, 1e-6);
        assertEquals(3.1601, route.get(route.size() - 1).latitude, 1e-6);
        assertEquals(101.7189, route.get(route.size() - 1).longitude, 1e-6);

        // A maps app that opens geo: links.
        ComponentName maps = new ComponentName("com.maps.example", "com.maps.example.Map");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        // Registers an activity with an ACTION_VIEW, DEFAULT and geo filter so the navigate
        // button's intent has a handler to resolve to.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(maps, geo);
        View navigate = main.findViewById(R.id.navigate_path);
        assertEquals(View.VISIBLE, navigate.getVisibility());
        navigate.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The data carries the clinic's coordinates and its title as the query, with each space
        // percent-encoded as %20.
        assertEquals("geo:3.1601,101.7189?q=Klinik%20Contoh%20Ampang", view.getDataString());

        // Leaving the map stops its location updates.
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one listener is registered while the map is shown; the back press must remove
        // it.
        assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
        main.onBackPressed();
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutPermissionTheAppAsks_deniedToasts_grantedFollowsTheLocation() throws Exception {
        // No permission is granted in this test, so opening the screen shows the ask dialog first.
        MainActivity main = clinics();
        assertEquals(context.getString(R.string.title_permission_ask),
                shadowOf(TestApp.alert()).getTitle().toString());
        TestApp.press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // The request is answered directly with a denied result, which must show the denial toast.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        TestApp.idle();
        assertEquals("Location permission is denied", ShadowToast.getTextOfLatestToast());

        main = clinics();
        TestApp.press(AlertDialog.BUTTON_POSITIVE);
        asked = shadowOf(main).getLastRequestedPermission();
        // The fix is seeded before the grant is delivered, so it is available when the grant is
        // handled.
        locate();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        TestApp.idle();
        GoogleMap map = map(main);
        // Once the grant is handled, the map's my-location layer is on and a tap draws a route.
        assertTrue(map.isMyLocationEnabled());
        map.clickMarker(map.getMarkers().get(0));
        assertTrue(TestApp.await(() -> map.getPolylines().size() == 1));
    }

    @Test
    public void noLocationDrawsNoRoute_offlineNoClinicsAndATapWarns() throws Exception {
        // Only fine location is granted and no last known fix is seeded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = clinics();
        GoogleMap map = map(main);
        assertTrue(TestApp.await(() -> map.getMarkers().size() == 4));
        map.clickMarker(map.getMarkers().get(2));
        // Checked straight after the tap, with no wait: without a fix no route is drawn, yet the
        // marker still turns green.
        assertTrue(map.getPolylines().isEmpty());
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, map.getMarkers().get(2).getIcon().hue, 0);

        locate();
        // The network is switched off before the screen is reopened; a tap then brings up the
        // no-internet alert instead of a route.
        TestApp.offline(context);
        main = clinics();
        GoogleMap offline = map(main);
        offline.clickMarker(offline.getMarkers().get(0));
        assertEquals(context.getString(R.string.title_alert_no_internet), shadowOf(TestApp.alert()).getTitle().toString());
        assertTrue(offline.getPolylines().isEmpty());
        // The 500 ms pause and idle let pending background work finish before the markers are
        // counted.
        Thread.sleep(500);
        TestApp.idle();
        assertEquals(1, offline.getMarkers().size());
    }
}
