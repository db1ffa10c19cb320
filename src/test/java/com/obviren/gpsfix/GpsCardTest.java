/*
 * Tests the GPS card of MainActivity end to end. It covers the permission request and the start of
 * tracking, the countdown text, what a fix does (display, vibration and stored flags), the
 * satellite bars, the timeout at the end of the countdown, GPS being switched off, and a refused
 * permission. The text and fix helpers are also used by CardsTest and MainTest.
 */
package com.obviren.gpsfix;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.obviren.gpsfix.view.ProviderCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GpsCardTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /**
     * Returns the text of the TextView with the given id inside a card.
     */
    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Builds a current fix with 12 m accuracy. Altitude and speed are left unset, so the cards
     * leave them out unless a test sets them.
     */
    static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Gives access to the last vibration duration and pattern the app requested.
     */
    private ShadowVibrator vibrator() {
        return shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Test
    public void startAsksForPermissionThenTracksUntilTheFix() {
        // GPS is on but no permission is granted, so setup ends in a permission request instead of
        // tracking.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProviderCardView card = activity.findViewById(R.id.cvGPS);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity).grantPermissions(ACCESS_FINE_LOCATION);
        // Reports the grant for request code 1, as the system would after the dialog, which makes
        // the card start tracking.
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(card.stopButton.isEnabled());
        // One second into the 120-second default timeout leaves 119 s, shown as 01:59.
        assertEquals("Time left: 01:59", text(card, R.id.textCountDown));

        Location location = fix(LocationManager.GPS_PROVIDER, 52.5, 13.25);
        location.setAltitude(34);
        // Altitude and speed are set so that they appear in the detail line below.
        location.setSpeed(3);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Location fixed!", text(card, R.id.textLastLocation));
        assertEquals(" lat=52.5, lon=13.25, accuracy=12m, altitude=34m, speed=3m/s", text(card, R.id.textLastLocation1));
        assertFalse(card.stopButton.isEnabled());
        assertTrue(card.startButton.isEnabled());
        // A fix gives a single 200 ms vibration; a timeout instead uses a pattern.
        assertEquals(200, vibrator().getMilliseconds());
        // The fix sets the flag that BillingAdsTest needs before the rating prompt can appear.
        assertTrue(PreferenceStore.instance.isAtLeast(app));
        // After a fix, the "lda" preference holds a positive long.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("lda", 0) > 0);
    }

    @Test
    public void satellitesLightTheBars() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProviderCardView card = activity.findViewById(R.id.cvGPS);
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int svid = 1; svid <= 4; svid++) {
            // Adds four GPS satellites with signal strength 30, elevation 45 and azimuth 90, each
            // with ephemeris and almanac and each used in the fix.
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, true, false, 0, false, 0);
        }
        shadowOf(locationManager).simulateGnssStatus(status.build());
        // Idles half a second so the posted satellite count reaches the bars.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);

        for (int i = 0; i < ProviderCardView.imageIds.length; i++) {
            // With four satellites, bars at indices 0 through 4 must be visible and every later
            // bar invisible.
            assertEquals("bar " + i, i <= 4 ? View.VISIBLE : View.INVISIBLE, card.findViewById(ProviderCardView.imageIds[i]).getVisibility());
        }
        card.stopButton.performClick();
        // Stopping hides the bars again and clears the countdown text.
        assertEquals(View.INVISIBLE, card.findViewById(R.id.img1).getVisibility());
        assertEquals("", text(card, R.id.textCountDown));
    }

    @Test
    public void countdownEndStopsAndVibrates() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProviderCardView card = activity.findViewById(R.id.cvGPS);
        // With the permission already granted, setup starts tracking directly.
        assertTrue(card.stopButton.isEnabled());

        // 121 s passes the 120 s default timeout by one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertFalse(card.stopButton.isEnabled());
        assertEquals(0, card.timeLeft);
        // The pattern is no delay, 400 ms on, 400 ms off, then 200 ms on.
        assertArrayEquals(new long[]{0, 400, 400, 200}, vibrator().getPattern());
        // The countdown ended without a fix, so the fix flag stays false.
        assertFalse(PreferenceStore.instance.isAtLeast(app));
    }

    @Test
    public void gpsOffOpensLocationSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The toast carries the disabled-GPS message, and the system location settings screen is
        // opened.
        assertEquals("GPS is disabled. Please turn it on", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertFalse(((ProviderCardView) activity.findViewById(R.id.cvGPS)).stopButton.isEnabled());
    }

    @Test
    public void refusedPermissionLeavesTrackingOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProviderCardView card = activity.findViewById(R.id.cvGPS);
        // The denial is reported for the same request code 1 used when the permission was granted.
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        card.startButton.performClick();

        // After a refusal, start neither begins tracking nor shows a toast.
        assertFalse(card.stopButton.isEnabled());
        assertNull(ShadowToast.getLatestToast());
    }
}
