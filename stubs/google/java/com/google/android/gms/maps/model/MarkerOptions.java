/*
 * Plain stand-in for Google Play services' MarkerOptions (maps), which can't run here: no Play
 * services on this host. Describes a marker to add to a GoogleMap; only its position is used.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
