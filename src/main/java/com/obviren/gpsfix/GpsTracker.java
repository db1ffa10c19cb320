/*
 * Starts GPS location updates and GPS status callbacks for a Main activity and forwards them: each
 * new location goes to main.updateLocation, and each satellite-status event goes to
 * main.countSatellites. Both listeners are fields, so stop can unregister the same instances the
 * constructor registered. The constructor and stop both turn a SecurityException into a plain
 * Exception carrying the permission message, so callers handle permission and disabled-GPS
 * failures through one checked type.
 */
package com.obviren.gpsfix;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import permissions.Permissions;

/**
 * Main's tracker: starts GPS updates and GPS status in the constructor, calling back
 * updateLocation and countSatellites. The constructor throws instead of returning a tracker that
 * is not receiving updates.
 */
public class GpsTracker {

    private final Main main;

    /**
     * Only location changes are used; the provider and status callbacks do nothing.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(final Location location) {
            main.updateLocation(location);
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
            // Other GpsStatus events, such as start, stop or first fix, are ignored; only a
            // satellite-status event triggers a recount.
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                main.countSatellites();
            }
        }
    };

    public GpsTracker(final Main main) throws Exception {
        this.main = main;

        try {
            // Checking the permission before any LocationManager call gives a readable message
            // instead of a platform SecurityException.
            if (!Permissions.hasFineLocation(main.getApplicationContext())) {
                throw new Exception("GPS permission is not granted. Please turn it on");
            }
            final LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
            // Nothing is registered yet at this point, so throwing here leaves no listener to
            // clean up.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                throw new Exception("GPS is disabled. Please turn it on");
            }
            // Fixes are requested at most every 1000 ms with a minimum distance of 0, so a
            // receiver that does not move still gets updates.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.0f, locationListener);
            manager.addGpsStatusListener(gpsStatusListener);
        } catch (SecurityException ex) {
            // Gives the same message as the explicit permission check, whichever way the missing
            // permission shows up.
            throw new Exception("GPS permission is not granted. Please turn it on");
        }
    }

    public void stop() throws Exception {
        try {
            final LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
            // The listeners are looked up on a freshly fetched LocationManager and removed by
            // identity, which works because they are the instances that were registered.
            manager.removeGpsStatusListener(gpsStatusListener);
            manager.removeUpdates(locationListener);
        } catch (SecurityException ex) {
            throw new Exception("GPS permission is not granted. Please turn it on");
        }
    }
}
