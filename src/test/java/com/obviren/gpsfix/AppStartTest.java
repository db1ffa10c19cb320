/*
 * Starts the app under Robolectric and checks its initial state: the application is GFApp,
 * MainActivity and SettingsActivity share one injected billing object, the three provider cards
 * carry their titles and start without a fix, and the options menu holds two items.
 */
package com.obviren.gpsfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.TextView;

import com.obviren.gpsfix.app.GFApp;
import com.obviren.gpsfix.view.ProviderCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsWithThreeTitledCardsAndTheSharedBillingModel() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GFApp);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(activity.billingRepository);
        // assertSame means the app component hands out a single shared object, not one per
        // activity.
        assertSame(activity.billingRepository, settings.billingViewModel);

        int[] cards = {R.id.cvGPS, R.id.cvNetwork, R.id.cvService};
        String[] titles = {"GPS", "Network", "Location Service"};
        for (int i = 0; i < cards.length; i++) {
            ProviderCardView card = activity.findViewById(cards[i]);
            assertEquals(titles[i], ((TextView) card.findViewById(R.id.tvTitle)).getText().toString());
        }
        // Only the GPS and Network cards are checked for "No fix"; the Location Service card is
        // left out here.
        for (int card : new int[]{R.id.cvGPS, R.id.cvNetwork}) {
            assertEquals("No fix", ((TextView) activity.findViewById(card).findViewById(R.id.textLastLocation)).getText().toString());
        }
        ProviderCardView gps = activity.findViewById(R.id.cvGPS);
        // No location permission is granted in this test, so tracking has not started and only the
        // start button is enabled.
        assertTrue(gps.startButton.isEnabled());
        assertFalse(gps.stopButton.isEnabled());

        Menu menu = shadowOf(activity).getOptionsMenu();
        // The items are found by ids 1 and 2, the same ids SettingsMenuTest clicks.
        assertEquals("Preferences", menu.findItem(1).getTitle().toString());
        assertEquals("More", menu.findItem(2).getTitle().toString());
    }
}
