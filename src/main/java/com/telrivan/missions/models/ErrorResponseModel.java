/*
 * Body the server sends with a non-2xx status. Utils.getErrorMessage reads it from the error body,
 * and the screens show its message in a dialog.
 */
package com.telrivan.missions.models;

import com.google.gson.annotations.SerializedName;

public class ErrorResponseModel {

    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
