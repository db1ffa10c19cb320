/*
 * Tests the Main activity, which tracks through GpsTracker. It checks that a GPS fix is shown and
 * stops tracking, that the countdown still reads in minutes and seconds in a zone with a half-hour
 * offset, and that a disabled GPS provider produces a toast and leaves tracking off.
 */
package com.obviren.gpsfix;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.obviren.gpsfix.GpsCardTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void gpsFixShowsAndStopsTracking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // With the permission granted, setup starts tracking, so the stop button begins enabled.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(main.findViewById(R.id.buttonStopGps).isEnabled());
        assertEquals("No fix", text(main, R.id.textLastLocation));

        // The simulated fix reaches GpsTracker's location listener, which passes it on to
        // main.updateLocation.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.5, 13.25));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Location fixed!", text(main, R.id.textLastLocation));
        // Main's format differs from the card's: no space after the comma, and "accuracy 12m"
        // without an equals sign.
        assertEquals(" lat=52.5,lon=13.25,accuracy 12m", text(main, R.id.textLastLocation1));
        // A fix ends tracking, so only start is enabled afterwards.
        assertFalse(main.findViewById(R.id.buttonStopGps).isEnabled());
        assertTrue(main.findViewById(R.id.buttonStartGps).isEnabled());
    }

    @Test
    public void countdownShowsMinutesLeftInAHalfHourZone() {
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+5:30, so any time-zone shift in formatting would show up in the
        // minutes. After one second of the 120 s timeout, the display must still read 01:59.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(text(main, R.id.textCountDown).startsWith("Time left: 01:5"));
        } finally {
            // Restores the saved zone, so later tests run with the original default.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void gpsOffGivesTheToast() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The toast shows the message GpsTracker throws when the GPS provider is off.
        assertEquals("GPS is disabled. Please turn it on", ShadowToast.getTextOfLatestToast());
        // The tracker failed to start, so the stop button stays disabled.
        assertFalse(main.findViewById(R.id.buttonStopGps).isEnabled());
    }
}
