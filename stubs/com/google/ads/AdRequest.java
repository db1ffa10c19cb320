/*
 * Plain stand-in for the legacy AdMob SDK, which no registry serves (README): holds the location
 * an ad may be targeted at.
 */
package com.google.ads;

import android.location.Location;

public class AdRequest {
    Location location;

    public enum ErrorCode {
        NO_FILL
    }

    public AdRequest setLocation(Location location) {
        this.location = location;
        return this;
    }
}
