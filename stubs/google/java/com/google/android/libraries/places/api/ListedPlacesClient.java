/*
 * Part of the plain stand-in for the Places SDK, which can't run here: no Google servers on this
 * host. The PlacesClient that Places.createClient returns: it answers a nearby search from the
 * fixed list of places below (around the app's fallback point in south-east Kansas), sorted by
 * great-circle (haversine) distance from the asked point.
 */
package com.google.android.libraries.places.api;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class ListedPlacesClient implements PlacesClient {

    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private static final List<Place> PLACES = Collections.unmodifiableList(Arrays.asList(
            place("Union Street Coffee House", "812 Union St, Coffeyville, KS 67337", 37.03721, -95.61642,
                    "<a href=\"https://maps.google.com/maps/contrib/104512873460192837465\">Dana Whitfield</a>"),
            place("Coffeyville Public Library", "311 W 10th St, Coffeyville, KS 67337", 37.03412, -95.62051,
                    null),
            place("Elm Street Post Office", "104 W 8th St, Coffeyville, KS 67337", 37.03598, -95.61874,
                    null),
            place("Main Street Diner", "915 N Walnut St, Coffeyville, KS 67337", 37.04193, -95.61710,
                    "<a href=\"https://maps.google.com/maps/contrib/117733029184467520913\">Marco Ortega</a>"),
            place("Montgomery County Fairgrounds", "2100 N Buckeye St, Independence, KS 67301", 37.24650, -95.70522,
                    null),
            place("Community Health Clinic", "1400 W 4th St, Coffeyville, KS 67337", 37.03260, -95.63488,
                    null),
            place("Lincoln Elementary School", "700 W 4th St, Coffeyville, KS 67337", 37.03301, -95.62602,
                    null),
            place("Verdigris River Boat Ramp", null, 37.02890, -95.58870,
                    null)
    ));

    @Override
    public Task<List<Place>> searchNearby(final LatLng center, int maxResultCount) {
        if (center == null) {
            throw new NullPointerException("center must not be null");
        }
        List<Place> places = new ArrayList<>(PLACES);
        Collections.sort(places, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Double.compare(distanceMeters(center, a.getLatLng()), distanceMeters(center, b.getLatLng()));
            }
        });
        // Nothing limits the distance: all eight listed places come back, nearest first, cut only
        // by maxResultCount, and a negative count keeps them all. The real Places nearby search
        // only returns places inside the circular area its request names.
        if (maxResultCount >= 0 && places.size() > maxResultCount) {
            places = new ArrayList<>(places.subList(0, maxResultCount));
        }
        return Tasks.forResult(places);
    }

    private static double distanceMeters(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    private static Place place(String name, String address, double lat, double lng, String photoAttribution) {
        List<PhotoMetadata> photos = new ArrayList<>();
        if (photoAttribution != null) {
            photos.add(new PhotoMetadata(photoAttribution));
        }
        return new Place(name, address, new LatLng(lat, lng), photos);
    }
}
