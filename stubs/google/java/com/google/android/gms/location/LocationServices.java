/*
 * Plain stand-in for Google Play services' LocationServices, which can't run here: no Play
 * services on this host. Hands out the fused location client stand-in.
 */
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
