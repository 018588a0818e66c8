/*
 * Request body that looks up a community by its code.
 */
package com.telrivan.missions.models.Request;

import com.google.gson.annotations.SerializedName;

public class GetCommunityRequestModel {

    @SerializedName("code")
    public String code;

    @SerializedName("api_token")
    public String apiToken;

    /**
     * Only the code comes from the caller; api_token is always set to the same fixed string.
     */
    public GetCommunityRequestModel(String code) {
        this.code = code;
        this.apiToken = "YOUR_API_TOKEN";
    }
}
