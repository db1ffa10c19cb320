/*
 * Tests the timeout preference and the options menu. The default timeout is 120000 ms, and picking
 * the first entry makes a new MainActivity count down from under a minute. Menu item 1 opens
 * SettingsActivity. Menu item 2 opens a market search for the publisher, and when no activity can
 * handle that intent, it shows a toast instead.
 */
package com.obviren.gpsfix;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.obviren.gpsfix.GpsCardTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

    @Test
    public void chosenTimeoutStartsTheCountdown() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference timeout = (ListPreference) settings.findPreference(settings.getString(R.string.key_timeout));
        // The default of 120000 ms is the two minutes behind the 01:59 countdown seen in the other
        // tests.
        assertEquals("120000", timeout.getValue());
        // The chosen value is stored in the preferences, where a MainActivity started later reads
        // it.
        timeout.setValueIndex(0);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With the first entry chosen, one second in the countdown already reads "00:5x", under a
        // minute.
        assertTrue(text(activity.findViewById(R.id.cvGPS), R.id.textCountDown).startsWith("Time left: 00:5"));
    }

    @Test
    public void menuOpensPreferencesAndTheMarket() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(1);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(2);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Item 2 searches the market for the publisher's apps.
        assertEquals("market://search?q=pub:\"Example Publisher\"", market.getDataString());

        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. The same click must then end in a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(2);
        assertNotNull(ShadowToast.getLatestToast());
    }
}
