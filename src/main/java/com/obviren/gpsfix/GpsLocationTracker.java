/*
 * Subscribes to location updates from one named provider and forwards each fix to
 * MainActivity.onLocationUpdate. Registration happens in the constructor, so a tracker that
 * constructs successfully is already receiving updates. The constructor throws if fine location is
 * not granted, if the platform raises a SecurityException, or if the provider is off; in that case
 * it first opens the system location settings. For the GPS provider it also registers a status
 * listener that refreshes the card's satellite count. stopUpdates must be called on the same
 * tracker, because it removes these exact listener instances.
 */
package com.obviren.gpsfix;

import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.obviren.gpsfix.view.ProviderCardView;

import permissions.Permissions;

public class GpsLocationTracker {

    private final String provider;
    private final ProviderCardView card;
    private final MainActivity activity;

    /**
     * Only fixes are acted on; provider enable, disable and status callbacks are ignored.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(final Location location) {
            GpsLocationTracker.this.activity.onLocationUpdate(location);
        }

        @Override
        public void onProviderDisabled(final String provider) {
        }

        @Override
        public void onProviderEnabled(final String provider) {
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        }
    };

    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // Start, stop and first-fix events are ignored; only satellite status refreshes the
            // count.
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                card.updateSatelliteCount();
            }
        }
    };

    public GpsLocationTracker(final MainActivity activity, final ProviderCardView card, final String provider) throws Exception {
        this.provider = provider;
        this.card = card;
        this.activity = activity;

        try {
            // Check Location permission is granted - if it is, start the updates, otherwise fail
            if (Permissions.hasFineLocation(this.activity.getApplicationContext())) {
                final LocationManager manager = (LocationManager) this.activity.getSystemService(Context.LOCATION_SERVICE);
                final boolean enabled = manager.isProviderEnabled(provider);
                if (enabled) {
                    // Updates at most every 1000 ms with a minimum distance of 0 m, so fixes keep
                    // arriving even when the device does not move.
                    manager.requestLocationUpdates(provider, 1000, 0.0f, locationListener);
                    if (LocationManager.GPS_PROVIDER.equals(provider)) {
                        manager.addGpsStatusListener(gpsStatusListener);
                    }
                } else {
                    final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context rather than an activity context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.activity.getApplicationContext().startActivity(intent);
                    throw new Exception("GPS is disabled. Please turn it on");
                }
            } else {
                throw new Exception("GPS permission is not granted. Please turn it on");
            }
        } catch (SecurityException ex) {
            // A permission revoked between the check and the registration is reported with the
            // same message as a missing permission.
            throw new Exception("GPS permission is not granted. Please turn it on");
        }
    }

    public void stopUpdates() throws Exception {
        try {
            final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            // Only the GPS provider registered a status listener, so only it has one to remove.
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                manager.removeGpsStatusListener(gpsStatusListener);
            }

            manager.removeUpdates(locationListener);
        } catch (SecurityException ex) {
            throw new Exception("GPS permission is not granted. Please turn it on");
        }
    }

}
