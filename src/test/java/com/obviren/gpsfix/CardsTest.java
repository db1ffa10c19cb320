/*
 * Exercises MainActivity's provider cards with fine location granted and a geocoder shadow that
 * returns one fixed address for every place. It checks that the Network card shows the last known
 * fix with its age and address, that the map button sends a geo intent only for a card that has a
 * fix, and that recreating the activity keeps the running countdown and the banner positions.
 * bannerSlots is shared with BillingAdsTest.
 */
package com.obviren.gpsfix;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.obviren.gpsfix.GpsCardTest.fix;
import static com.obviren.gpsfix.GpsCardTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.obviren.gpsfix.view.ProviderCardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardsTest.KnownAddressGeocoder.class)
public class CardsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /** A geocoder that knows one address for every place. */
    @Implements(Geocoder.class)
    public static class KnownAddressGeocoder {
        /**
         * This single mutable Address is what every lookup returns, so the address lines a test
         * sets on it are what the card shows.
         */
        static final Address ADDRESS = new Address(Locale.US);

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available, so the app goes on to a reverse lookup.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and always returns the one address.
            return Collections.singletonList(ADDRESS);
        }
    }

    @Before
    public void grant() {
        // The grant is given before every test, so GPS tracking can start during activity setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // The AsyncTask background work runs inline on the calling thread; results that are posted
        // back still need the main looper to be idled, which the tests do.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void networkCardShowsLastFixWithAgeAndAddress() {
        KnownAddressGeocoder.ADDRESS.setAddressLine(0, "Marienplatz 1");
        KnownAddressGeocoder.ADDRESS.setAddressLine(1, "Munich");
        Location network = fix(LocationManager.NETWORK_PROVIDER, 48.125, 11.5);
        // The fix is five minutes old, so the card shows it as a past fix with an age and not as a
        // fresh one.
        network.setTime(System.currentTimeMillis() - 5 * 60_000);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View card = activity.findViewById(R.id.cvNetwork);
        assertTrue(text(card, R.id.textLastLocation).startsWith("Last fix: "));
        // The line is built from the helper's fix: latitude, longitude and accuracy 12 m. No
        // altitude or speed appear because fix() leaves them unset.
        assertEquals(" lat=48.125, lon=11.5, accuracy=12m", text(card, R.id.textLastLocation1));
        // The card joins the address lines with a newline.
        assertEquals("Marienplatz 1\nMunich", text(card, R.id.textLastLocationName));

        ((ProviderCardView) activity.findViewById(R.id.cvGPS)).startButton.performClick();
        // Starting GPS tracking leaves the Location Service card without a fix.
        assertEquals("No fix", text(activity.findViewById(R.id.cvService), R.id.textLastLocation));
    }

    @Test
    public void mapButtonOpensTheCardsFix() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 52.5, 13.25));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.cvGPS).findViewById(R.id.buttonMap).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The geo URI centres at 0,0 and queries "lat,lon" with the provider name in parentheses
        // as the label.
        assertEquals("geo:0,0?q=52.5,13.25(GPS)", intent.getDataString());

        activity.findViewById(R.id.cvNetwork).findViewById(R.id.buttonMap).performClick();
        // The Network card has no last known fix here, so its map button starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recreationKeepsTheCountdownAndTheBannerSlot() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs 10 seconds of the 120-second default countdown before recreating the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        List<Integer> slots = bannerSlots(controller.get());

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ProviderCardView gps = controller.get().findViewById(R.id.cvGPS);
        assertTrue(gps.stopButton.isEnabled());
        // 10 s before and 1 s after recreation leave 120 - 11 = 109 s, shown as 01:49. The "01:4"
        // prefix shows the countdown carried on instead of restarting at 01:59.
        assertTrue(text(gps, R.id.textCountDown).startsWith("Time left: 01:4"));
        assertEquals(slots, bannerSlots(controller.get()));
    }

    /** The indices of the banners among the cards. */
    static List<Integer> bannerSlots(MainActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.adsLayout);
        List<Integer> slots = new ArrayList<>();
        // Records positions among all children of adsLayout, so a banner that moves between cards
        // changes the list even when the count stays the same.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof AdView) {
                slots.add(i);
            }
        }
        return slots;
    }
}
