/*
 * Loads the preference screen from R.xml.preferences after the app component has injected
 * billingViewModel.
 */
package com.obviren.gpsfix;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obviren.gpsfix.app.GFApp;
import com.obviren.gpsfix.inject.BillingViewModel;

/**
 * Shows the timeout preference that the countdown reads.
 */
public class SettingsActivity extends PreferenceActivity {
    /**
     * Set by the app component during onCreate. AppStartTest expects it to be the very instance
     * MainActivity holds as billingRepository.
     */
    BillingViewModel billingViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GFApp.ComponentHolder.getAppComponent().injectSettingsActivity(this);
        addPreferencesFromResource(R.xml.preferences);
    }
}
