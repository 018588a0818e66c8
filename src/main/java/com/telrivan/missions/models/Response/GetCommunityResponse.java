/*
 * Gson target for the community lookup reply: details such as id, name, key, url, folder and code,
 * two timestamps, and a numeric status with a message. Fields are public and are also exposed
 * through getters.
 */
package com.telrivan.missions.models.Response;

import com.google.gson.annotations.SerializedName;

public class GetCommunityResponse {
    /**
     * Arrives as a String, like show_in_dash, so callers must parse it themselves.
     */
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("key")
    public String key;

    /**
     * The field URL differs in case from its JSON key url; the annotation keeps them mapped.
     */
    @SerializedName("url")
    public String URL;

    @SerializedName("show_in_dash")
    public String showInDash;

    @SerializedName("folder")
    public String folder;

    @SerializedName("code")
    public String code;

    /**
     * The field cratedAt is filled from the key created_at, and its getter keeps the same
     * spelling.
     */
    @SerializedName("created_at")
    public String cratedAt;

    @SerializedName("updated_at")
    public String updatedAt;

    /**
     * The only int here, so a reply without a status key leaves it 0.
     */
    @SerializedName("status")
    public int status;

    @SerializedName("message")
    public String message;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getURL() {
        return URL;
    }

    public String getShowInDash() {
        return showInDash;
    }

    public String getFolder() {
        return folder;
    }

    public String getCode() {
        return code;
    }

    public String getCratedAt() {
        return cratedAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
