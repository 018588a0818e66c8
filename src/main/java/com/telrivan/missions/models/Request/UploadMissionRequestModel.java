/*
 * Mutable holder for one mission-step upload: an api key, mission and step ids, string parts for
 * overwrite, value, location, why and other-answer, and the question type. Only the default
 * constructor exists, so each field starts as null or 0 until its setter runs, and callers must
 * set every field they later read. No field has a SerializedName annotation, unlike the annotated
 * request models here.
 */
package com.telrivan.missions.models.Request;

public class UploadMissionRequestModel {

    private String apiKey;

    /**
     * An int here, while UploadMissionStepsRequestModel holds the mission and step ids as Strings.
     */
    private int missionId;

    /**
     * Also an int, so an unset step id reads as 0, not null.
     */
    private int stepId;

    /**
     * A String, not a boolean; the class checks no format, and the same holds for isOther.
     */
    private String overWrite;

    /**
     * Each of the step-id fields below is a plain String set by its own setter; the class does not
     * check how they relate to stepId.
     */
    private String valueStepID;

    private String locationStepId;

    private String isOther;

    private String whyStepID;

    private String otherValueAnswered;

    private String questionType;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public int getMissionId() {
        return missionId;
    }

    public void setMissionId(int missionId) {
        this.missionId = missionId;
    }

    public int getStepId() {
        return stepId;
    }

    public void setStepId(int stepId) {
        this.stepId = stepId;
    }

    public String getOverWrite() {
        return overWrite;
    }

    public void setOverWrite(String overWrite) {
        this.overWrite = overWrite;
    }

    public String getValueStepID() {
        return valueStepID;
    }

    public void setValueStepID(String valueStepID) {
        this.valueStepID = valueStepID;
    }

    public String getLocationStepId() {
        return locationStepId;
    }

    public void setLocationStepId(String locationStepId) {
        this.locationStepId = locationStepId;
    }

    public String getIsOther() {
        return isOther;
    }

    public void setIsOther(String isOther) {
        this.isOther = isOther;
    }

    public String getWhyStepID() {
        return whyStepID;
    }

    public void setWhyStepID(String whyStepID) {
        this.whyStepID = whyStepID;
    }

    public String getOtherValueAnswered() {
        return otherValueAnswered;
    }

    public void setOtherValueAnswered(String otherValueAnswered) {
        this.otherValueAnswered = otherValueAnswered;
    }

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }
}
