/*
 * Plain stand-in for the legacy AdMob SDK, which no registry serves (README): no ad ever loads,
 * as offline, so its listener is never called and show() has nothing to show.
 */
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {

    public InterstitialAd(Activity activity, String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void show() {
    }
}
