/*
 * One stored answer to a mission step, as a row of the mission answer table. The question
 * fragments fill it and save it through AnswerTableAsyncTask; DBHelper writes and reads its
 * columns, and SendingMissionFragment turns it into an upload. Only the fields of the step's
 * question type are set; the others keep their defaults (null text, 0 numbers).
 */
package com.telrivan.missions.models;

public class AnswerModel {

    private String userId;
    private int missionId;
    private int stepId;
    /**
     * Comma-joined names of the chosen emoji.
     */
    private String emoji;
    private int rating;
    private String ratingWhyResponse;
    /**
     * Answer id, followed by "$*,|$ " and the other-text when the option takes free text.
     */
    private String singleAnswer;
    /**
     * Serialised sparse array of the chosen answer ids (see Utils.getSerialisedSparseArray).
     */
    private String multiAnswer;
    private String placeName;
    private String placeAddress;
    private double latitude;
    private double longitude;
    private String longTextResponse;
    private int textDisplay;
    private String audioPath;
    private String videoPath;
    /**
     * Comma-joined paths of the stored images.
     */
    private String imagePath;
    /**
     * 0 while the answer is only stored on the device, 1 once the server has it.
     */
    private int isAnswerUploaded;
    /**
     * Empty, not null, for an answer saved without a type (a step of a type the app does not name), so
     * SendingMissionFragment's switch over it takes its default case instead of failing.
     */
    private String questionType = "";

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getEmoji() {
        return emoji;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getRatingWhyResponse() {
        return ratingWhyResponse;
    }

    public void setRatingWhyResponse(String ratingWhyResponse) {
        this.ratingWhyResponse = ratingWhyResponse;
    }

    public String getSingleAnswer() {
        return singleAnswer;
    }

    public void setSingleAnswer(String singleAnswer) {
        this.singleAnswer = singleAnswer;
    }

    public String getMultiAnswer() {
        return multiAnswer;
    }

    public void setMultiAnswer(String multiAnswer) {
        this.multiAnswer = multiAnswer;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getPlaceAddress() {
        return placeAddress;
    }

    public void setPlaceAddress(String placeAddress) {
        this.placeAddress = placeAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getLongTextResponse() {
        return longTextResponse;
    }

    public void setLongTextResponse(String longTextResponse) {
        this.longTextResponse = longTextResponse;
    }

    public int getTextDisplay() {
        return textDisplay;
    }

    public void setTextDisplay(int textDisplay) {
        this.textDisplay = textDisplay;
    }

    /**
     * Takes the number as text (the image step passes Utils.randomNumber()); text that is not a
     * whole number leaves 0.
     */
    public void setTextDisplay(String textDisplay) {
        int value = 0;
        if (textDisplay != null) {
            try {
                value = Integer.parseInt(textDisplay.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        this.textDisplay = value;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getIsAnswerUploaded() {
        return isAnswerUploaded;
    }

    public void setIsAnswerUploaded(int isAnswerUploaded) {
        this.isAnswerUploaded = isAnswerUploaded;
    }

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }
}
