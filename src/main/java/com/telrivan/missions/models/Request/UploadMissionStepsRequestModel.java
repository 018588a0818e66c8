/*
 * Request body that names a mission step to upload. Every field, including the ids and the
 * overwrite flag, is a public String written under its annotated key, and no constructor sets
 * them, so each one stays null unless assigned.
 */
package com.telrivan.missions.models.Request;

import com.google.gson.annotations.SerializedName;

public class UploadMissionStepsRequestModel {

    @SerializedName("api_token")
    public String apiToken;

    @SerializedName("MissionID")
    public String missionId;

    @SerializedName("StepID")
    public String stepId;

    @SerializedName("overwrite")
    public String overWrite;
}
