/*
 * Request body pairing the user's api token with a device token under the keys api_token and dt;
 * it has no getters, so only serialization reads the fields.
 */
package com.telrivan.missions.models.Request;

import com.google.gson.annotations.SerializedName;

public class DeviceTokenRequestModel {

    @SerializedName("api_token")
    private String apiKey;

    @SerializedName("dt")
    private String deviceToken;

    public DeviceTokenRequestModel(String apiKey, String deviceToken) {
        this.apiKey = apiKey;
        this.deviceToken = deviceToken;
    }
}
