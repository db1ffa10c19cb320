/*
 * Dagger members injector for MainActivity: injectMembers hands the activity to the application
 * component, and the two static helpers store a supplied BillingViewModel in the matching field of
 * MainActivity or SettingsActivity.
 */
package com.obviren.gpsfix;

import com.obviren.gpsfix.app.GFApp;
import com.obviren.gpsfix.inject.BillingViewModel;

import dagger.MembersInjector;

public final class ActivityInjector implements MembersInjector<MainActivity> {

    public static void injectMainActivity(MainActivity instance, BillingViewModel billingViewModel) {
        instance.billingRepository = billingViewModel;
    }

    @Override
    public void injectMembers(MainActivity instance) {
        GFApp.ComponentHolder.getAppComponent().injectMainActivity(instance);
    }

    public static void injectSettingsActivity(SettingsActivity instance, BillingViewModel billingViewModel) {
        instance.billingViewModel = billingViewModel;
    }
}
