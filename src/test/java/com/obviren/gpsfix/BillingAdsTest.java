/*
 * Checks the billing and ads side of MainActivity. An unpaid app shows one ad banner, and a
 * purchase delivered through the billing manager removes it. BillingModel starts subscribers with
 * an empty list, forwards only lists that differ from the last one, and drops its manager once the
 * last subscriber is disposed while still replaying the cached list. The rating prompt appears
 * only after a fix has been recorded and the app is older than three days, and it appears only
 * once.
 */
package com.obviren.gpsfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import billing.BillingModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.disposables.Disposable;

@RunWith(RobolectricTestRunner.class)
public class BillingAdsTest {
    /**
     * An OK response code is the only one for which onPurchasesUpdated forwards the purchases.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    private final Context app = RuntimeEnvironment.getApplication();

    /** A purchase the store would report; only the tests hand one to the manager. */
    private static List<Purchase> purchased() throws Exception {
        // Each call parses a new Purchase from the same JSON and signature. The second identical
        // update must still count as unchanged, so the model compares lists by content, not by
        // identity.
        return Collections.singletonList(new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.obviren.gpsfix\","
                + "\"productId\":\"remove_ads\",\"purchaseState\":0,\"purchaseToken\":\"token\"}", "signature"));
    }

    @Test
    public void unpaidShowsTheBannerAndAPurchaseRemovesIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted main-thread work, such as billing setup and banner insertion, before the
        // banners are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, CardsTest.bannerSlots(activity).size());

        // Delivers the purchase through the same callback the billing client uses, on the
        // activity's shared manager.
        activity.billingRepository.getManager().onPurchasesUpdated(OK, purchased());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, CardsTest.bannerSlots(activity).size());
    }

    @Test
    public void modelForwardsOnlyChangedLists() throws Exception {
        BillingModel model = new BillingModel(app);
        List<List<Purchase>> seen = new ArrayList<>();
        // The first value a subscriber gets is the cached list, which is empty while nothing has
        // been bought.
        Disposable subscription = model.getCachedProducts().subscribe(seen::add);
        model.getManager().onPurchasesUpdated(OK, purchased());
        model.getManager().onPurchasesUpdated(OK, purchased());
        // Two identical updates yield a single entry after the initial empty list: [[],
        // purchased].
        assertEquals(List.of(List.of(), purchased()), seen);

        subscription.dispose();
        // Disposing the only subscription releases the manager, so getManager returns null.
        assertNull(model.getManager());
        List<List<Purchase>> later = new ArrayList<>();
        model.getCachedProducts().subscribe(later::add);
        // A new subscriber still receives the last purchase list first, so the cache outlives the
        // manager.
        assertEquals(purchased(), later.get(0));
    }

    @Test
    public void ratingIsAskedOnceAfterAFixAndThreeDays() throws Exception {
        File apk = File.createTempFile("gpsfix", ".apk");
        // The apk's last-modified time is set four days back and made the package's sourceDir, so
        // the app's age, read from that file, is past three days.
        apk.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600_000L);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk.getPath();

        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The app is old enough, but no fix has been recorded yet, so no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Records that a fix happened, the same flag a real GPS fix sets in GpsCardTest.
        PreferenceStore.instance.setAtLeast(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.please_rate), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the Play market page for this package.
        assertEquals("market://details?id=com.obviren.gpsfix", shadowOf(activity).getNextStartedActivity().getDataString());

        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog on a third start is still the earlier one, so no second prompt was
        // shown.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
