/*
 * A place near the user, as listed by the place picker and returned to the check-in step under the
 * "place" extra: its name, address, coordinates and (possibly null) photo metadata. Parcelable so
 * it can travel in an Intent; the fields are written and read in the same order.
 */
package com.telrivan.missions.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.PhotoMetadata;

public class NearByLocation implements Parcelable {

    private String placeName;
    private String placeAddress;
    private LatLng latLng;
    private PhotoMetadata photoMetadata;

    public NearByLocation(String placeName, String placeAddress, LatLng latLng, PhotoMetadata photoMetadata) {
        this.placeName = placeName;
        this.placeAddress = placeAddress;
        this.latLng = latLng;
        this.photoMetadata = photoMetadata;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getPlaceAddress() {
        return placeAddress;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public PhotoMetadata getPhotoMetadata() {
        return photoMetadata;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.placeName);
        dest.writeString(this.placeAddress);
        dest.writeParcelable(this.latLng, flags);
        dest.writeParcelable(this.photoMetadata, flags);
    }

    protected NearByLocation(Parcel in) {
        this.placeName = in.readString();
        this.placeAddress = in.readString();
        this.latLng = in.readParcelable(LatLng.class.getClassLoader());
        this.photoMetadata = in.readParcelable(PhotoMetadata.class.getClassLoader());
    }

    public static final Parcelable.Creator<NearByLocation> CREATOR = new Parcelable.Creator<NearByLocation>() {
        @Override
        public NearByLocation createFromParcel(Parcel source) {
            return new NearByLocation(source);
        }

        @Override
        public NearByLocation[] newArray(int size) {
            return new NearByLocation[size];
        }
    };
}
