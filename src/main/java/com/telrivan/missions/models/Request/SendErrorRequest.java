/*
 * Crash report that SendLogActivity posts to the error-report server: the saved stack trace with
 * the device details, the addresses that receive it, and the subject line.
 */
package com.telrivan.missions.models.Request;

import com.google.gson.annotations.SerializedName;

public class SendErrorRequest {

    @SerializedName("error_detail")
    private String errorDetail;

    /**
     * Comma-separated list of addresses.
     */
    @SerializedName("emails")
    private String emails;

    @SerializedName("subject")
    private String subject;

    public SendErrorRequest(String errorDetail, String emails, String subject) {
        this.errorDetail = errorDetail;
        this.emails = emails;
        this.subject = subject;
    }

    @Override
    public String toString() {
        return "SendErrorRequest{subject='" + subject + "', emails='" + emails + "', errorDetail='" + errorDetail + "'}";
    }
}
