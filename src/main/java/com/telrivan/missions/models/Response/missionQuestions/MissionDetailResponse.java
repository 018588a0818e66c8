/*
 * Parcelable model of a mission's detail: its id, its welcome and end messages and the ordered
 * list of Steps, filled by Gson from the mission detail JSON. writeToParcel and the Parcel
 * constructor must handle the four fields in the same order. Each step is written and rebuilt
 * through its own writeToParcel and CREATOR, so the whole question tree travels in one parcel.
 */
package com.telrivan.missions.models.Response.missionQuestions;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MissionDetailResponse implements Parcelable {

    @SerializedName(value = "MissionID")
    private int missionId;

    @SerializedName(value = "WelcomeMessage")
    private String welcomeMessage;

    @SerializedName(value = "EndMessage")
    private String endMessage;

    @SerializedName(value = "Steps")
    private ArrayList<Steps> steps;

    public String getEndMessage () {
        return endMessage;
    }

    public int getMissionId () {
        return missionId;
    }

    public String getWelcomeMessage () {
        return welcomeMessage;
    }

    public void setMissionId (int missionId) {
        this.missionId = missionId;
    }

    public void setWelcomeMessage (String welcomeMessage) {
        this.welcomeMessage = welcomeMessage;
    }

    public void setEndMessage (String endMessage) {
        this.endMessage = endMessage;
    }

    public ArrayList<Steps> getSteps () {
        return steps;
    }

    public void setSteps (ArrayList<Steps> steps) {
        this.steps = steps;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeInt(this.missionId);
        dest.writeString(this.welcomeMessage);
        dest.writeString(this.endMessage);
        // writeTypedList records a null list as -1, and createTypedArrayList turns that back into
        // null, so a detail without steps keeps steps null rather than empty.
        dest.writeTypedList(this.steps);
    }

    public MissionDetailResponse() {
    }

    protected MissionDetailResponse(Parcel in) {
        this.missionId = in.readInt();
        this.welcomeMessage = in.readString();
        this.endMessage = in.readString();
        this.steps = in.createTypedArrayList(Steps.CREATOR);
    }

    /**
     * Android calls this creator to rebuild the object from a parcel; newArray serves arrays of
     * the type.
     */
    public static final Parcelable.Creator<MissionDetailResponse> CREATOR = new Parcelable.Creator<MissionDetailResponse>() {
        @Override
        public MissionDetailResponse createFromParcel (Parcel source) {
            return new MissionDetailResponse(source);
        }

        @Override
        public MissionDetailResponse[] newArray (int size) {
            return new MissionDetailResponse[size];
        }
    };
}
