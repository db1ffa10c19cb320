/*
 * Robolectric shadow of android.compat.Compatibility for SDK 30 and up. It answers isChangeEnabled
 * for one change ID from the test application's targetSdkVersion, and hands every other ID to the
 * stock ShadowCompatibility.
 */
package com.obviren.gpsfix;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

/**
 * Blocks the GpsStatus APIs only above targetSdkVersion 30, as Android does on a device.
 */
@Implements(className = "android.compat.Compatibility", isInAndroidSdk = false, minSdk = 30)
public class TargetSdkCompatibilityShadow extends ShadowCompatibility {
    private static final long BLOCK_GPS_STATUS_USAGE = 144027538L;

    @Implementation
    protected static boolean isChangeEnabled(long changeId) {
        if (changeId == BLOCK_GPS_STATUS_USAGE) {
            // A target of exactly 30 gives false, so the change is off; 31 gives true.
            return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30;
        }
        return ShadowCompatibility.isChangeEnabled(changeId);
    }
}
