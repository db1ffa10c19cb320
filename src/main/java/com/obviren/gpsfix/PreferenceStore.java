/*
 * Holds one persistent boolean, 'atLeast', in default shared preferences. MainActivity sets it
 * after a fix that stops tracking, and AdController requires it before prompting for a rating; it
 * reads false until set.
 */
package com.obviren.gpsfix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class PreferenceStore {
    static PreferenceStore instance = new PreferenceStore();

    void setAtLeast(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("atLeast", true);
        edit.apply();
    }

    boolean isAtLeast(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("atLeast", false);
    }
}
