/*
 * Plain stand-in for the retired Maps v1 add-on, which no registry serves (README): moves its
 * MapView's centre and zoom.
 */
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    public void setZoom(int zoomLevel) {
        mapView.zoom = zoomLevel;
        mapView.invalidate();
    }
}
