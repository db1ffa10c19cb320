/*
 * Keeps GpsStatus listeners in its own list instead of the framework's. On a simulated GNSS status
 * it first lets the base shadow handle the status, then stores it in LocationManager's static
 * GpsStatusTransport field and calls every kept listener with the satellite-status event, which is
 * how GpsTracker's status listener gets called.
 */
package com.obviren.gpsfix;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps GpsStatus listeners as a device with targetSdkVersion 30 does, where Robolectric at sdk 35
 * refuses them; a simulated GNSS status reaches them and getGpsStatus, as on such a device.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {
    private final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<>();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return gpsStatusListeners.add(listener);
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Override
    public void simulateGnssStatus(GnssStatus status) {
        super.simulateGnssStatus(status);
        // Stores the simulated status in the static field that getGpsStatus reads from, so a
        // listener that asks for the status sees these satellites.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "android.location.LocationManager$GpsStatusTransport"), "sGnssStatus", status);
        // Iterates over a copy, so a listener that removes itself during the callback does not
        // disturb the loop.
        for (GpsStatus.Listener listener : new ArrayList<>(gpsStatusListeners)) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }

    /**
     * True while at least one GpsStatus listener is still registered.
     */
    boolean hasGpsStatusListeners() {
        return !gpsStatusListeners.isEmpty();
    }
}
