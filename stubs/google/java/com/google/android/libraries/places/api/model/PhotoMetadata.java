/*
 * Plain stand-in for the Places SDK's PhotoMetadata, which can't run here: no Google servers on
 * this host. Describes a photo of a place by its attribution markup (an HTML link to its author).
 */
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class PhotoMetadata implements Parcelable {

    private final String attributions;

    public PhotoMetadata(String attributions) {
        this.attributions = attributions;
    }

    public String getAttributions() {
        return attributions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(attributions);
    }

    public static final Creator<PhotoMetadata> CREATOR = new Creator<PhotoMetadata>() {
        @Override
        public PhotoMetadata createFromParcel(Parcel in) {
            return new PhotoMetadata(in.readString());
        }

        @Override
        public PhotoMetadata[] newArray(int size) {
            return new PhotoMetadata[size];
        }
    };
}
