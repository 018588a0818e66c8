/*
 * Request body that defers a mission's submission. It uses the same api_token and MissionID keys
 * as the complete-mission request, but its fields are private and read through getters.
 */
package com.telrivan.missions.models.Request;

import com.google.gson.annotations.SerializedName;

public class SubmitMissionLaterRequestModel {

    @SerializedName("api_token")
    private String apiKey;

    @SerializedName("MissionID")
    private int missionId;

    public SubmitMissionLaterRequestModel(String apiKey, int missionId) {
        this.apiKey = apiKey;
        this.missionId = missionId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public int getMissionId() {
        return missionId;
    }
}
