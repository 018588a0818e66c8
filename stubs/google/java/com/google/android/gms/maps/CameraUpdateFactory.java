/*
 * Plain stand-in for Google Play services' CameraUpdateFactory (maps), which can't run here: no
 * Play services on this host. Builds the camera moves handed to GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Centres the camera on latLng at the given zoom, kept within the maps' range of 2 to 21.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate(latLng, Math.max(2.0f, Math.min(21.0f, zoom)));
    }
}
