/*
 * Request body for completing a mission; Gson writes the token under api_token and the int id
 * under MissionID.
 */
package com.telrivan.missions.models.Request;

import com.google.gson.annotations.SerializedName;

public class CompleteMissionRequestModel {

    @SerializedName("api_token")
    public String apiToken;

    @SerializedName("MissionID")
    public int missionId;

    public CompleteMissionRequestModel(String apiToken, int missionId) {
        this.apiToken = apiToken;
        this.missionId = missionId;
    }

    public int getMissionId() {
        return missionId;
    }
}
