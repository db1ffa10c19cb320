/*
 * Main screen with three provider cards (GPS, network and the fused location service) and a banner
 * ad that is removed once the billing view model reports cached products. onCreate binds each card
 * to its map fragment and restores saved state or asks for fine location permission. It also
 * builds the Google API client for the service card and subscribes to cached products to add or
 * drop the banner. Each GPS fix reaches handleLocation through onLocationUpdate. A fix that stops
 * tracking vibrates, records the launch time and sets the flag the rate prompt depends on. The API
 * client connects in onStart and disconnects in onStop, and tracking stops in onStop unless the
 * activity is being recreated.
 */
package com.obviren.gpsfix;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.obviren.gpsfix.app.GFApp;
import com.obviren.gpsfix.inject.BillingViewModel;
import com.obviren.gpsfix.view.ProviderCardView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.location.LocationServices;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import permissions.PermissionRequest;
import permissions.Permissions;

public class MainActivity extends AppCompatActivity {
    private AdController adController;
    /**
     * Child index in adsLayout for the banner: random on a fresh start, restored from the bundle
     * after recreation.
     */
    private int adPosition;
    private AdView adView;
    /**
     * Filled by the app component at the top of onCreate; the billing subscription at the end of
     * onCreate dereferences it.
     */
    BillingViewModel billingRepository;
    private ProviderCardView gpsCard, networkCard, serviceCard;
    private PermissionRequest permissionRequest;
    private GoogleApiClient locationClient;
    private Disposable subscription;

    /**
     * Indexed by ProviderType ordinal and filled in onCreate; saveState and restoreState iterate
     * over it, so every slot must be bound before either runs.
     */
    private ProviderCardView[] cards = new ProviderCardView[ProviderCardView.ProviderType.values().length];

    /**
     * With permission, tracking starts at once. Without it, a request is created only while
     * permissionRequest is null, so repeated taps do not stack prompts.
     */
    private void requestLocationPermission() {
        // once permission is requested, it will be handled by onRequestPermissionsResult method
        if (!Permissions.hasFineLocation(this.getApplicationContext())) {
            if (permissionRequest == null) {
                permissionRequest = new PermissionRequest(this, 1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, R.string.permission_rationale);
                permissionRequest.request();
            }
        } else {
            gpsCard.startTracking(this);
        }
    }

    private boolean stopGpsTracking() {
        // handleLocation treats a fix as final only when this returns true.
        return gpsCard.stopTracking();
    }

    private void updateNetworkLocation() {
        networkCard.showLocation(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede the billing subscription below, which reads billingRepository.
        GFApp.ComponentHolder.getAppComponent().injectMainActivity(this);

        setContentView(R.layout.main);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        FragmentManager fragmentManager = getSupportFragmentManager();

        gpsCard = findViewById(R.id.cvGPS);
        gpsCard.bind(ProviderCardView.ProviderType.GPS, fragmentManager.findFragmentById(R.id.gpsGoogleMapFragment));
        cards[ProviderCardView.ProviderType.GPS.ordinal()] = gpsCard;

        networkCard = findViewById(R.id.cvNetwork);
        networkCard.bind(ProviderCardView.ProviderType.Network, fragmentManager.findFragmentById(R.id.networkGoogleMapFragment));
        cards[ProviderCardView.ProviderType.Network.ordinal()] = networkCard;

        serviceCard = findViewById(R.id.cvService);
        serviceCard.bind(ProviderCardView.ProviderType.Service, fragmentManager.findFragmentById(R.id.serviceGoogleMapFragment));
        cards[ProviderCardView.ProviderType.Service.ordinal()] = serviceCard;

        // GPS buttons
        gpsCard.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts tracking or asks for permission, then refreshes all three cards without a
                // new fix and updates the GPS buttons.
                requestLocationPermission();
                handleLocation(null);
                updateNetworkLocation();
                serviceCard.showLocation(null);
                gpsCard.updateButtons();
            }
        });
        gpsCard.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopGpsTracking();
            }
        });

        if (savedInstanceState != null) { // activity resumed (has bundle)
            for (ProviderCardView card : cards) {
                card.restoreState(savedInstanceState);
            }

            // timeLeft comes from restoreState just above, so this check has to follow the restore
            // loop.
            if (gpsCard.timeLeft != 0) {
                // GPS is tracking already
                requestLocationPermission();
            }

            adPosition = savedInstanceState.getInt("KeyDefaultAdPos");
        } else {
            requestLocationPermission();

            // Math.random() lies in [0, 1), so with three cards the position is 0, 1 or 2; for
            // example, 0.7 × 3 = 2.1 gives 2.
            adPosition = (int) (Math.random() * cards.length);
        }

        // Location Services init
        {
            // The onConnected callback reads locationClient, which is assigned just below; the
            // connection itself only starts in onStart.
            serviceCard.apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnectionSuspended(int i) {
                }

                @Override
                public void onConnected(Bundle bundle) {
                    if (Permissions.hasFineLocation(getApplicationContext())) {
                        Location location = null;
                        try {
                            location = LocationServices.FusedLocationApi.getLastLocation(locationClient);
                            serviceCard.showLocation(location);
                        } catch (SecurityException e) {
                            Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }).addApi(LocationServices.API).build();

            locationClient = serviceCard.apiClient;
        }

        // Reconciles the banner with billing: work happens only when adVisible equals adRemoved,
        // meaning the shown state is wrong. For example, no products and no controller (both
        // false) creates the banner, and products with a controller (both true) removes it.
        subscription =
                this.billingRepository.getCachedProducts().observeOn(AndroidSchedulers.mainThread()).subscribe(list -> {

                    boolean adVisible = adController != null;

                    boolean adRemoved = (list != null && list.size() > 0);

                    if (adRemoved == adVisible) {

                        LinearLayout layout = findViewById(R.id.adsLayout);
                        if (adRemoved) {
                            adController = null;
                            if (adView != null) {
                                layout.removeView(adView);
                                adView.destroy();
                                adView = null;
                            }
                        } else {
                            // Constructing the controller may also show the rate prompt.
                            adController = new AdController(MainActivity.this);

                            adView = new AdView(MainActivity.this);
                            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                            adView.setAdSize(AdSize.SMART_BANNER);
                            layout.addView(adView, adPosition);

                            adView.loadAd(adController.getAdRequest());
                        }
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        // Ids 1 and 2 are the cases handled in onOptionsItemSelected.
        menu.add(0, 1, 0, "Preferences").setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, 2, 0, R.string.more).setIcon(android.R.drawable.ic_menu_help);

        return result;
    }

    @Override
    protected void onDestroy() {
        if (subscription != null) {
            // Disposing keeps billing emissions from touching views after the activity is gone.
            subscription.dispose();
        }

        if (adView != null) {
            adView.destroy();
        }

        // Also stops tracking that onStop left running across a configuration change.
        stopGpsTracking();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown ids and handled ids alike end at return false.
        switch (item.getItemId()) {
            case 1: {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                break;
            }
            case 2: {
                // Starting the view intent throws when no app handles the market scheme; the
                // message is shown as a toast instead.
                try {
                    Uri uri = Uri.parse("market://search?q=pub:\"Example Publisher\"");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pass it to Permission helper and check useful results
        if (permissionRequest != null &&
                !permissionRequest.granted(requestCode, permissions, grantResults).isEmpty()) {

            // Runs only when the helper reports at least one granted permission for this request;
            // requestLocationPermission then finds it held and starts GPS tracking.
            requestLocationPermission();
            handleLocation(null);
            updateNetworkLocation();
            serviceCard.showLocation(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        for (ProviderCardView card : cards) {
            // restoreState in onCreate reads these values back from the same bundle.
            card.saveState(outState);
        }

        outState.putInt("KeyDefaultAdPos", adPosition);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The result arrives in onConnected, which fills the service card.
        locationClient.connect();
        handleLocation(null);
        updateNetworkLocation();
        gpsCard.updateButtons();
    }

    @Override
    protected void onStop() {
        locationClient.disconnect();

        super.onStop();

        // Kept through a configuration change so that the remaining time is saved; onDestroy stops it.
        if (!isChangingConfigurations()) {
            stopGpsTracking();
        }
    }

    /**
     * Process new location when it is updated
     * Notify user about new location
     * refresh UI
     *
     * @param location
     */
    private void handleLocation(Location location) {
        // The card is refreshed even for null. The && short-circuits, so a null location never
        // stops tracking, and the follow-up runs only when stopGpsTracking returns true.
        gpsCard.showLocation(location);
        if (location != null && stopGpsTracking()) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
            if (adController != null) {
                adController.recordLaunchTime();
            }

            // Sets the flag AdController requires before offering the rate prompt.
            PreferenceStore.instance.setAtLeast(getApplicationContext());
        }
    }

    /**
     * Called from GpsLocationTracker's listener: shows the fix on the GPS card and refreshes the
     * other two cards without a location.
     */
    public void onLocationUpdate(Location location) {
        handleLocation(location);
        updateNetworkLocation();
        serviceCard.showLocation(null);
    }
}
