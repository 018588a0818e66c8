/*
 * Plain stand-in for Google Play services' CameraUpdate (maps), which can't run here: no Play
 * services on this host. A camera move made by CameraUpdateFactory: a target and a zoom level.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
