/*
 * Model of one answer choice for a question step. Gson fills its id, text, image, thumbnail and
 * the IsOther and IsExclusive ints; three more fields that no JSON key names hold the checked
 * flag, the disabled flag and the text kept with isOther. It implements java.io.Serializable
 * rather than Parcelable because Steps writes its answer options with Parcel.writeList, which
 * stores such elements by Java serialization. Every non-transient field, including the checked and
 * disabled state, survives that round trip.
 */
package com.telrivan.missions.models.Response.missionQuestions;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AnswerOptions implements Serializable {

    @SerializedName("AnswerID")
    private int answerId;

    @SerializedName("AnswerText")
    private String answerText;

    @SerializedName("Image")
    private String image;

    @SerializedName("ImageThumbnail ")
    private String imageThumbnail;

    @SerializedName("IsOther")
    private int isOther;

    @SerializedName("IsExclusive ")
    private int isExclusive;

    /**
     * Starts false and changes only through setChecked, or through a JSON key named isChecked,
     * since Gson also maps unannotated fields by their names.
     */
    private boolean isChecked = false;

    private boolean isDisabled = false;

    private String isOtherText;

    public String getIsOtherText() {
        return isOtherText;
    }

    public void setIsOtherText(String isOtherText) {
        this.isOtherText = isOtherText;
    }

    public int getAnswerId () {
        return answerId;
    }

    public String getAnswerText () {
        return answerText;
    }

    public String getImage () {
        return image;
    }

    public String getImageThumbnail () {
        return imageThumbnail;
    }

    public int getIsExclusive () {
        return isExclusive;
    }

    public int getIsOther () {
        return isOther;
    }

    public boolean isChecked () {
        return isChecked;
    }

    public void setChecked (boolean checked) {
        isChecked = checked;
    }

    public void setAnswerId (int answerId) {
        this.answerId = answerId;
    }

    public void setAnswerText (String answerText) {
        this.answerText = answerText;
    }

    public void setImage (String image) {
        this.image = image;
    }

    public void setImageThumbnail (String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public void setIsOther (int isOther) {
        this.isOther = isOther;
    }

    public void setIsExclusive (int isExclusive) {
        this.isExclusive = isExclusive;
    }

    public boolean isDisabled () {
        return isDisabled;
    }

    public void setDisabled (boolean disabled) {
        isDisabled = disabled;
    }

}
