/*
 * Plain stand-in for the Places SDK's Place, which can't run here: no Google servers on this
 * host. A place as the nearby search returns it: name, address (may be null), position and photos.
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

public final class Place {

    private final String name;
    private final String address;
    private final LatLng latLng;
    private final List<PhotoMetadata> photoMetadatas;

    public Place(String name, String address, LatLng latLng, List<PhotoMetadata> photoMetadatas) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.photoMetadatas = Collections.unmodifiableList(photoMetadatas);
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public List<PhotoMetadata> getPhotoMetadatas() {
        return photoMetadatas;
    }
}
