/*
 * Extends the login reply with avatar and thumbnail strings, either parsed from UserAvatar and
 * UserAvatarThumb or attached to an existing reply by the copying constructor. It writes its own
 * Parcel layout, with the two avatar strings right after userName, instead of calling the parent's
 * writeToParcel. That layout must be read back through this class's own constructor and CREATOR.
 */
package com.telrivan.missions.models.Response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class LoginResponseModelWithUserAvtar extends LoginResponseModel implements Parcelable {

    @SerializedName("UserAvatar")
    private String userAvatar;

    @SerializedName("UserAvatarThumb")
    private String userAvatarThumb;

    /**
     * Copies each of the seven inherited fields by hand; a field added to the parent stays at its
     * default here unless it is also copied.
     */
    public LoginResponseModelWithUserAvtar(LoginResponseModel loginResponseModel, String userAvatar, String userAvatarThumb) {

        this.userId = loginResponseModel.userId;
        this.userName = loginResponseModel.userName;
        this.apiKey = loginResponseModel.apiKey;
        this.status = loginResponseModel.status;
        this.message = loginResponseModel.message;
        this.canPreview = loginResponseModel.canPreview;
        this.userLocale = loginResponseModel.userLocale;

        this.userAvatar = userAvatar;
        this.userAvatarThumb = userAvatarThumb;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getUserAvatarThumb() {
        return userAvatarThumb;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is userId, userName, userAvatar, userAvatarThumb, apiKey, status, message,
        // canPreview, userLocale; the parent's reader would take userAvatar as apiKey.
        dest.writeString(this.userId);
        dest.writeString(this.userName);
        dest.writeString(this.userAvatar);
        dest.writeString(this.userAvatarThumb);
        dest.writeString(this.apiKey);
        dest.writeInt(this.status);
        dest.writeString(this.message);
        dest.writeInt(this.canPreview ? 1 : 0);
        dest.writeString(this.userLocale);
    }

    public LoginResponseModelWithUserAvtar() {
    }

    /**
     * Mirrors writeToParcel field for field; the implicit super() runs the no-arg parent
     * constructor, not the parent's Parcel one.
     */
    protected LoginResponseModelWithUserAvtar(Parcel in) {
        this.userId = in.readString();
        this.userName = in.readString();
        this.userAvatar = in.readString();
        this.userAvatarThumb = in.readString();
        this.apiKey = in.readString();
        this.status = in.readInt();
        this.message = in.readString();
        this.canPreview = in.readInt() == 1;
        this.userLocale = in.readString();
    }

    /**
     * Hides the parent's CREATOR, so unparceling this type goes through the avatar-aware
     * constructor.
     */
    public static final Parcelable.Creator<LoginResponseModelWithUserAvtar> CREATOR = new Parcelable.Creator<LoginResponseModelWithUserAvtar>() {
        @Override
        public LoginResponseModelWithUserAvtar createFromParcel(Parcel source) {
            return new LoginResponseModelWithUserAvtar(source);
        }

        @Override
        public LoginResponseModelWithUserAvtar[] newArray(int size) {
            return new LoginResponseModelWithUserAvtar[size];
        }
    };
}
