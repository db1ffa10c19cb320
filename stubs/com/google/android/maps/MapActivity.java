/*
 * Plain stand-in for the retired Maps v1 add-on, which no registry serves (README): an Activity.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
