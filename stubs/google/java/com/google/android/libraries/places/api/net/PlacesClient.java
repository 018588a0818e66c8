/*
 * Plain stand-in for the Places SDK's PlacesClient, which can't run here: no Google servers on
 * this host. Its one call is a nearby search; Places.createClient gives the working client.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public interface PlacesClient {

    /**
     * Up to maxResultCount places, the nearest to center first.
     */
    Task<List<Place>> searchNearby(LatLng center, int maxResultCount);
}
