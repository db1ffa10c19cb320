/*
 * Plain stand-in for the retired Maps v1 add-on, which no registry serves (README): a grey area
 * that draws no tiles, keeping the centre and zoom it is given.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    GeoPoint center;
    int zoom;
    private final MapController controller = new MapController(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public MapController getController() {
        return controller;
    }

    public int getMaxZoomLevel() {
        return 21;
    }
}
