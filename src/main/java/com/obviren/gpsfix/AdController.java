/*
 * Builds the banner ad request and may show a one-time prompt asking the user to rate the app. The
 * request is built once in the constructor and handed out unchanged by getAdRequest. When fine
 * location is granted, the device's passive last known location is attached to it. The rating
 * prompt appears only if it was never shown, PreferenceStore's 'atLeast' flag is set, and the
 * installed package file is at least three days old. recordLaunchTime stamps the current time into
 * default shared preferences.
 */
package com.obviren.gpsfix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

import java.io.File;

import permissions.Permissions;

class AdController {
    static final String TAG = AdController.class.getSimpleName();
    final Activity activity;
    private final AdRequest adRequest;

    AdController(Activity activity) {
        this.activity = activity;
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        requestBuilder.addTestDevice("E6CD788376B8CDB55E54640160DFCFB3");
        requestBuilder.addTestDevice("4B9A090D4B94C4ED15530C74921BF685");
        requestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        try {
            if (Permissions.hasFineLocation(activity)) {
                // The passive provider starts no new fix and returns whatever fix was last
                // produced, which may be null, hence the null check.
                Location lastKnownLocation = ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (lastKnownLocation != null) {
                    requestBuilder.setLocation(lastKnownLocation);
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Location", e);
        }
        // The request is assigned before the prompt logic, so it exists even when the prompt code
        // fails.
        adRequest = requestBuilder.build();
        try {
            long timeSinceInstall = getTimeSinceInstall();
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
            // 259200000 ms is 3 × 24 × 3600 × 1000, three days. An install-time error yields 0,
            // which fails this test.
            if (!defaultSharedPreferences.getBoolean("rateAlreadyAsked", false)
                    && PreferenceStore.instance.isAtLeast(this.activity.getApplicationContext()) && timeSinceInstall >= 259200000) {
                // ask for a rating only once, after a first fix and three days after install
                SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                // The flag is written before the dialog is shown, so a dismissed or cancelled
                // prompt is not offered again.
                edit.putBoolean("rateAlreadyAsked", true);
                edit.apply();
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setTitle(R.string.market);
                builder.setMessage(R.string.please_rate);
                builder.setPositiveButton(R.string.rate, new RateClickListener(this));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.create().show();
            }
        } catch (Throwable th) {
            // Failures here are only logged, so constructing the controller, and therefore showing
            // the ad, still succeeds.
            Log.e(AdController.class.getName(), "askForRate", th);
        }
    }

    /**
     * Estimates time since install as now minus the last-modified time of the installed APK file,
     * so reinstalling or updating restarts the count. Any error returns 0.
     */
    private long getTimeSinceInstall() {
        long lastModified;
        long currentTimeMillis;
        try {
            String packageName = this.activity.getPackageName();
            String sourceDir = this.activity.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
            lastModified = new File(sourceDir).lastModified();
            currentTimeMillis = System.currentTimeMillis();
        } catch (Throwable th) {
            Log.e(TAG, "getTimeFromInstall", th);
            return 0;
        }
        return currentTimeMillis - lastModified;
    }

    /**
     * Stores the current wall-clock time in milliseconds under 'lda'; MainActivity calls it after
     * a fix that stops GPS tracking while ads are shown.
     */
    void recordLaunchTime() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        edit.putLong("lda", System.currentTimeMillis());
        edit.apply();
    }

    AdRequest getAdRequest() {
        return adRequest;
    }
}
