/*
 * Receives the results of database work: either loaded missions and steps with a bundle, or a
 * bundle alone.
 */
package com.telrivan.missions.callbacks;

import android.os.Bundle;

import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.Steps;

import java.util.ArrayList;
import java.util.List;

public interface DBSuccessCallback {
    void onSuccess(List<AllMissionResponseModel> allMissionResponseModelList, ArrayList<Steps> items, Bundle bundle);
    void onSuccess(Bundle bundle);
}
