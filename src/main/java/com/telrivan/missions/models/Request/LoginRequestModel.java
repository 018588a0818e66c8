/*
 * Login request body; Gson writes the private fields under username and password, so the
 * m-prefixed field names never appear in the JSON.
 */
package com.telrivan.missions.models.Request;

import com.google.gson.annotations.SerializedName;

public class LoginRequestModel {

    @SerializedName("username")
    private String mUserName;

    @SerializedName("password")
    private String mPassword;

    public LoginRequestModel(String userName, String password) {
        this.mUserName = userName;
        this.mPassword = password;
    }
}
