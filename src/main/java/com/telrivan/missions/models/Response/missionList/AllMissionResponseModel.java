/*
 * Gson model for one mission in a mission list, holding its id, two status strings, title, image
 * and the start, sort and end dates plus timestamp as raw strings with no date parsing. Gson fills
 * the fields by reflection from their SerializedName keys, and the getters and setters only read
 * and write them. A key missing from the JSON leaves its field at the Java default, 0 or null.
 */
package com.telrivan.missions.models.Response.missionList;

import com.google.gson.annotations.SerializedName;

public class AllMissionResponseModel {

    @SerializedName("MissionID")
    private int missionId;

    @SerializedName("MissionStatus ")
    private String missionStatus;

    @SerializedName("Status ")
    private String status;

    @SerializedName("Title")
    private String title;

    @SerializedName("StartDate")
    private String startDate;

    @SerializedName("SortDate")
    private String sortDate;

    @SerializedName("TimeStamp")
    private String timeStamp;

    @SerializedName("Image")
    private String image;

    @SerializedName("EndDate")
    private String endDate;

    /**
     * Has no SerializedName, so Gson only fills it from a JSON key equal to the field name;
     * otherwise it stays 0 until setIsExerciseBegin is called.
     */
    private int isExerciseBegin;

    public int getMissionId () {
        return missionId;
    }

    public String getMissionStatus () {
        return missionStatus;
    }

    public String getStatus () {
        return status;
    }

    public String getTitle () {
        return title;
    }

    public String getStartDate () {
        return startDate;
    }

    public String getSortDate () {
        return sortDate;
    }

    public String getTimeStamp () {
        return timeStamp;
    }

    public String getImage () {
        return image;
    }

    public String getEndDate () {
        return endDate;
    }

    public void setMissionId (int missionId) {
        this.missionId = missionId;
    }

    public void setMissionStatus (String missionStatus) {
        this.missionStatus = missionStatus;
    }

    public void setStatus (String status) {
        this.status = status;
    }

    public void setTitle (String title) {
        this.title = title;
    }

    public void setStartDate (String startDate) {
        this.startDate = startDate;
    }

    public void setSortDate (String sortDate) {
        this.sortDate = sortDate;
    }

    public void setTimeStamp (String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setImage (String image) {
        this.image = image;
    }

    public void setEndDate (String endDate) {
        this.endDate = endDate;
    }

    public int getIsExerciseBegin() {
        return isExerciseBegin;
    }

    public void setIsExerciseBegin(int isExerciseBegin) {
        this.isExerciseBegin = isExerciseBegin;
    }
}
