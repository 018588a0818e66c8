package com.telrivan.missions.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * This a SavedPreference class , which used for storing the different kind of data in a preference file
 */

public class SavedPreference {

    private SharedPreferences preferences;

    /**
     * Constructor for SavedPreference class
     *
     * @param context Application context
     */
    public SavedPreference(Context context) {
        // With a null context, preferences stays null, and every other method on this object then
        // throws a NullPointerException.
        if (context != null) {
            preferences = context.getSharedPreferences("com.telrivan.missions", Context.MODE_PRIVATE);
        }
    }

    /**
     * Stores base URL in a preference
     *
     * @param url base URL
     */
    public void storeBaseURL(String url) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("url", url);
        // apply() writes asynchronously; a read right after it still sees the new value in memory.
        editor.apply();
    }

    /**
     * Returns the saved base URL from preference file
     *
     * @return saved base URL
     */
    public String getBaseURL() {
        return preferences.getString("url", "");
    }

    /**
     * Stores the user id in a preference
     *
     * @param userID user id of a user
     */
    public void storeUserID(String userID) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_id", userID);
        editor.apply();
    }

    /**
     * Returns the stored user id from preference
     *
     * @return the stored user id
     */
    public String getUserId() {
        return preferences.getString("user_id", "");
    }

    /**
     * Stores the current user avatar
     *
     * @param userAvatar user avatar
     */
    public void storeUserAvatar(String userAvatar) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_avatar", userAvatar);
        editor.apply();
    }

    /**
     * Returns the saved user avatar
     *
     * @return the saved user avatar
     */
    public String getUserAvatar() {
        return preferences.getString("user_avatar", "");
    }

    /**
     * Stores the user name
     *
     * @param userName user name
     */
    public void storeUserName(String userName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_name", userName);
        editor.apply();
    }

    /**
     * Returns the saved user name
     *
     * @return the saved user name
     */
    public String getUserName() {
        return preferences.getString("user_name", "");
    }

    /**
     * Stores the server API call key
     *
     * @param apiKey Server call API key
     */
    public void storeApiKey(String apiKey) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("api_key", apiKey);
        editor.apply();
    }

    /**
     * Returns the saved API key
     *
     * @return the saved API key
     */
    public String getApiKey() {
        return preferences.getString("api_key", "");
    }

    /**
     * Stores the current mission id
     *
     * @param missionID current mission id
     */
    public void storeMissionId(int missionID) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("mission_id", missionID);
        editor.apply();
    }

    /**
     * Returns the saved mission id
     *
     * @return saved mission id
     */
    public int getMissionId() {
        // Returns 0 when no mission id was stored.
        return preferences.getInt("mission_id", 0);
    }

    /**
     * Stores user access code
     *
     * @param code user access code
     */
    public void storeAccessCode(String code) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("access_code", code);
        editor.apply();
    }

    /**
     * Returns the saved user access code
     *
     * @return the saved user access code
     */
    public String getAccessCode() {
        return preferences.getString("access_code", "");
    }

    /**
     * Stores the current mission title
     *
     * @param missionTitle current mission title
     */
    public void storeMissionTitle(String missionTitle) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mission_title", missionTitle);
        editor.apply();
    }

    /**
     * Stored the missionId and questionId mapped with the total file size
     * @param totalSize combination id mapped with file sizes
     */
    @SuppressLint("UseSparseArrays")
    void storeTotalSize(Map<String, Map<Integer, Long>> totalSize) {
        // Stored as JSON, because SharedPreferences cannot hold nested maps.
        Gson gson = new Gson();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("total_size_combination", gson.toJson(totalSize));
        editor.apply();
    }

    /**
     * Get the missionId and questionId with their combination respective file size
     *
     * @return the combination Id mapped with file size
     */
    public Map<String, Map<Integer, Long>> getTotalSize() {
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Map<Integer, Long>>>() {
        }.getType();
        // Gson returns null for an empty string, so callers get null when nothing was stored.
        return gson.fromJson(preferences.getString("total_size_combination", ""), type);
    }

    /**
     * Stores the uploading state per combination id and question
     *
     * @param isUploadingData combination id mapped with uploading flags
     */
    @SuppressLint("UseSparseArrays")
    void storeIsUploadingData(Map<String, Map<Integer, Boolean>> isUploadingData) {
        Gson gson = new Gson();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("is_uploading_data", gson.toJson(isUploadingData));
        editor.apply();
    }
    /**
     * Returns the saved uploading state per combination id and question
     *
     * @return combination id mapped with uploading flags
     */
    public Map<String, Map<Integer, Boolean>> getIsUploadingData() {
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Map<Integer, Boolean>>>() {
        }.getType();
        // Returns null when nothing was stored, as with getTotalSize.
        return gson.fromJson(preferences.getString("is_uploading_data", ""), type);
    }

    /**
     * Returns the saved mission title
     *
     * @return the saved mission title
     */
    public String getMissionTitle() {
        return preferences.getString("mission_title", "");
    }

    /**
     * Clear the preferences
     *
     * @return Whether the preferences have been cleared or not
     */
    public boolean logout() {
        String userName = getUserName();
        String accessCode = getAccessCode();
        String deviceToken = getDeviceToken();
        boolean isFirstTimeLogin = getFirstTimeLogin();
        Map<String, Map<Integer, Long>> totalSize = getTotalSize();
        // The kept values are read before this clear, because clear() wipes them.
        preferences.edit().clear().apply();
        // An absent or empty map is not stored again.
        if(totalSize != null && !totalSize.isEmpty()) {
            storeTotalSize(totalSize);
        }
        storeUserName(userName);
        storeAccessCode(accessCode);
        storeDeviceToken(deviceToken);
        storeFirstTimeLogin(isFirstTimeLogin);
        return true;
    }

    public void storeDeviceToken(String deviceToken) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("device_token", deviceToken);
        editor.apply();
    }

    public String getDeviceToken() {
        return preferences.getString("device_token", "");
    }

    public void storeTotalQuestionLength(int totalQuestionLength){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("total_question_length", totalQuestionLength);
        editor.apply();
    }

    public int getTotalQuestionLength() {
        return preferences.getInt("total_question_length", 0);
    }

    public void storeInstructionScreenCalled(boolean isInstructionScreenCalled){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("instruction_screen_called", isInstructionScreenCalled);
        editor.apply();
    }

    public boolean isInstructionScreenCalled() {
        return preferences.getBoolean("instruction_screen_called", false);
    }

    public void storeDeviceTokenUploaded(boolean deviceTokenUploaded) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isDeviceTokenUploaded", deviceTokenUploaded);
        editor.apply();
    }

    public boolean isDeviceTokenUploaded() {
        return preferences.getBoolean("isDeviceTokenUploaded", false);
    }

    public void storeFirstTimeLogin(boolean isFirstTimeLogin) {
        SharedPreferences.Editor editor = preferences.edit();
        // The key is spelled "fist_time_login"; changing it would lose values already saved.
        editor.putBoolean("fist_time_login", isFirstTimeLogin);
        editor.apply();

    }

    public boolean getFirstTimeLogin(){
        // The default is true, so a fresh install counts as a first login.
        return preferences.getBoolean("fist_time_login",true);
    }

    public void storeCanPreview(boolean canPreview) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("can_preview", canPreview);
        editor.apply();
    }

    public boolean canPreview(){
        return preferences.getBoolean("can_preview",false);
    }

    public void storeUserLocale(String userLocale){

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("UserLocale", userLocale);
        editor.apply();
    }

    public String getUserLocale(){
        // Falls back to "en" when no locale was stored.
        return preferences.getString("UserLocale", "en");
    }


}
