package com.obviren.gpsfix;

import com.obviren.gpsfix.inject.BillingViewModel;

import f.b_2;

/**
 * Static field injectors. Each one writes the BillingViewModel straight into the activity's field,
 * replacing any earlier value.
 */
public final class ActivityInjector implements b_2<MainActivity> {

    public static void injectMainActivity(MainActivity instance, BillingViewModel billingViewModel) {
        instance.billingRepository = billingViewModel;
    }

    public static void injectSettingsActivity(SettingsActivity instance, BillingViewModel billingViewModel) {
        instance.billingViewModel = billingViewModel;
    }
}
