/*
 * Login reply parsed by Gson and made Parcelable so it can be passed between Android components.
 * Fields are protected so the avatar subclass can copy and parcel them directly. writeToParcel and
 * the Parcel constructor must handle the same fields in the same order, because a Parcel is read
 * back in sequence with no keys.
 */
package com.telrivan.missions.models.Response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class LoginResponseModel implements Parcelable {

    @SerializedName("UserID")
    protected String userId;

    @SerializedName("Username")
    protected String userName;

    @SerializedName("ApiKey")
    protected String apiKey;

    @SerializedName("status")
    protected int status;

    @SerializedName("message")
    protected String message;

    @SerializedName("CanPreview")
    protected boolean canPreview;

    @SerializedName("UserLocale")
    protected String userLocale;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public boolean canPreview() {
        return canPreview;
    }

    public String getUserLocale() {
        return userLocale;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeString(this.userName);
        dest.writeString(this.apiKey);
        dest.writeInt(this.status);
        dest.writeString(this.message);
        // The boolean is stored as 1 or 0; the Parcel constructor turns 1 back into true and reads
        // any other int as false.
        dest.writeInt(this.canPreview ? 1 : 0);
        dest.writeString(this.userLocale);
    }

    /**
     * Both subclass constructors call this one implicitly; it leaves every field null, 0 or false.
     */
    public LoginResponseModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them: userId, userName, apiKey,
     * status, message, canPreview, userLocale.
     */
    protected LoginResponseModel(Parcel in) {
        this.userId = in.readString();
        this.userName = in.readString();
        this.apiKey = in.readString();
        this.status = in.readInt();
        this.message = in.readString();
        this.canPreview = in.readInt() == 1;
        this.userLocale = in.readString();
    }

    /**
     * Android finds this static CREATOR to rebuild instances from a Parcel; newArray only
     * allocates an array of nulls.
     */
    public static final Creator<LoginResponseModel> CREATOR = new Creator<LoginResponseModel>() {
        @Override
        public LoginResponseModel createFromParcel(Parcel source) {
            return new LoginResponseModel(source);
        }

        @Override
        public LoginResponseModel[] newArray(int size) {
            return new LoginResponseModel[size];
        }
    };
}
