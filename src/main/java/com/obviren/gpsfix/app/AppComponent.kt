package com.obviren.gpsfix.app

import com.obviren.gpsfix.MainActivity
import com.obviren.gpsfix.SettingsActivity

/**
 * Injects the shared BillingViewModel into both activities.
 */
interface AppComponent {
    fun injectMainActivity(activity: MainActivity)

    fun injectSettingsActivity(activity: SettingsActivity)
}
