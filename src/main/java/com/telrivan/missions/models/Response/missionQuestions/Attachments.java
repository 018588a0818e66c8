/*
 * Parcelable model of one attachment of a step, holding its type, URL and thumbnail strings as
 * read by Gson; it has no setters, so only Gson and the Parcel constructor fill it.
 */
package com.telrivan.missions.models.Response.missionQuestions;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Attachments implements  Parcelable{

    @SerializedName("type")
    private String type;
    @SerializedName("URL")
    private String url;
    @SerializedName("thumbnail")
    private String thumbnail;

    public String getType () {
        return type;
    }

    public String getThumbnail () {
        return thumbnail;
    }

    public String getUrl () {
        return url;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // The Parcel constructor reads these three strings back in this same order, so adding or
        // reordering a field means changing both together.
        dest.writeString(this.type);
        dest.writeString(this.url);
        dest.writeString(this.thumbnail);
    }

    public Attachments() {
    }

    protected Attachments(Parcel in) {
        this.type = in.readString();
        this.url = in.readString();
        this.thumbnail = in.readString();
    }

    /**
     * Steps rebuilds its attachment list through this creator.
     */
    public static final Parcelable.Creator<Attachments> CREATOR = new Parcelable.Creator<Attachments>() {
        @Override
        public Attachments createFromParcel(Parcel source) {
            return new Attachments(source);
        }

        @Override
        public Attachments[] newArray(int size) {
            return new Attachments[size];
        }
    };
}
