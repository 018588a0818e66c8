/*
 * Plain stand-in for Google Play services' OnMapReadyCallback (maps), which can't run here: no
 * Play services on this host. Receives the map once SupportMapFragment has it ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
