package com.telrivan.missions.database;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;

import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One task, two jobs selected by which constructor built it: sync a downloaded mission list, or
 * report whether a mission's exercise has begun.
 */
public class MissionTableAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private int callingConstructor;
    private List<AllMissionResponseModel> response;
    private int missionId;
    private DBSuccessCallback successCallback;
    private boolean isPreview;
    private Bundle bundle = null;

    /**
     * Constructor to insert data to db from response
     */
    public MissionTableAsyncTask(Context context, List<AllMissionResponseModel> response,boolean isPreview, DBSuccessCallback successCallback) {

        this.response = response;

        this.context = context;

        this.successCallback = successCallback;

        this.callingConstructor = 1;

        this.isPreview=isPreview;
    }

    /**
     * Constructor to fetch record data by mission id
     */
    public MissionTableAsyncTask(Context context, int missionId,boolean isPreview, DBSuccessCallback successCallback) {

        this.context = context;

        this.missionId = missionId;

        this.successCallback = successCallback;

        this.callingConstructor = 2;

        // The bundle exists only for the second mode; in the first it stays null.
        bundle = new Bundle();

        this.isPreview=isPreview;


    }

    @Override
    protected Void doInBackground(Void... voids) {

        DBHelper dbHelper = new DBHelper(context);

        switch (callingConstructor) {
            case 1:

                whenCalledFromFirstConstructor(dbHelper);


                break;

            case 2:

                // The result travels in the bundle under "isExerciseBegun" and is delivered on the
                // main thread in onPostExecute.
                bundle.putBoolean("isExerciseBegun", isExerciseBegun(dbHelper, missionId));

                break;
        }

        dbHelper.closeDB();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        switch (callingConstructor) {

            case 1:
                // Hands back the list as re-read from the database after syncing, not the raw
                // server response.
                successCallback.onSuccess(response, null, null);

                break;

            case 2:
                successCallback.onSuccess(bundle);

                break;

        }
    }

    /**
     * Called when mission list data received on homeScreen
     * if there will be no record in database the simply we will insert data to db
     * else we will sync data
     */

    private void whenCalledFromFirstConstructor(DBHelper dbHelper)
    {
        ArrayList<AllMissionResponseModel> missionList = null;
        try {
            missionList=dbHelper.getMissions();
        if (null != missionList && !missionList.isEmpty()) {

            //for main sync algorithm
            //searching for mission id and put in sparse array
            SparseArray<String> sparseArray = new SparseArray<>();

            //initially all mission id and false
            for (int i = 0; i < missionList.size(); i++) {

                // Every stored mission starts marked "NO"; any still "NO" after the loop below is
                // absent from the response and is deleted.
                sparseArray.put(missionList.get(i).getMissionId(), "NO");
            }

            //response list validity checking
            for (AllMissionResponseModel responseModel : response) {

                boolean found = false;

                for (AllMissionResponseModel dbModel : missionList) {

                    //check eath response mission id exist of not in local db

                    if (responseModel.getMissionId() == dbModel.getMissionId()) {

                        //if exist then set found true and update false "Yes"
                        found = true;
                        //making found true to save at sparse array
                        sparseArray.put(responseModel.getMissionId(), "Yes");

                        if(isPreview){

                            // In preview mode a mission keeps its stored status and is marked
                            // begun unless the server says pending and it is not locally in
                            // progress; otherwise it is reset to "none" and not begun.
                            if(!responseModel.getMissionStatus().equalsIgnoreCase("pending") || "In Progress".equalsIgnoreCase(dbModel.getMissionStatus())){
                                responseModel.setMissionStatus(dbModel.getMissionStatus());
                                responseModel.setIsExerciseBegin(1);

                            }else{
                                responseModel.setMissionStatus("none");
                                responseModel.setIsExerciseBegin(0);
                            }
                            dbHelper.updateTableOnStatusChange(responseModel);

                        }else {
                            // A server status other than "none" wins but keeps the local begun
                            // flag.
                            if (!"none".equalsIgnoreCase(responseModel.getMissionStatus())) {
                                responseModel.setIsExerciseBegin(dbModel.getIsExerciseBegin());
                                dbHelper.updateTableOnStatusChange(responseModel);
                            } else {

                                // A server status of "none" must not undo progress made on the
                                // device, so a local "In Progress" is kept.
                                if ("In Progress".equalsIgnoreCase(dbModel.getMissionStatus())) {
                                    responseModel.setMissionStatus("In Progress");
                                    responseModel.setIsExerciseBegin(dbModel.getIsExerciseBegin());
                                    dbHelper.updateTableOnStatusChange(responseModel);
                                } else {
                                    responseModel.setIsExerciseBegin(dbModel.getIsExerciseBegin());
                                    dbHelper.updateTableOnStatusChange(responseModel);
                                }


                            }
                        }

                        //check eath response mission timestamp is not equal to db model timestamp
                        if (!responseModel.getTimeStamp().equalsIgnoreCase(dbModel.getTimeStamp())) {

                            //update row by id if not equal
                            if (!"pending".equalsIgnoreCase(responseModel.getMissionStatus())) {
                                responseModel.setIsExerciseBegin(0);

                            }

                            dbHelper.insertItem(responseModel);

                        }
                        // Mission ids are treated as unique, so matching stops at the first stored
                        // row with the same id.
                        break;

                    }

                }    //end for loop of db model list repeats on eath each response model

                if (!found) {

                    //response mission not matched to db model then insert to db table
                    //now setting mission to false if this missionId will come next time the earlier will be replaced
                    responseModel.setIsExerciseBegin(0);
                    if(isPreview) {
                        responseModel.setMissionStatus("none");
                    }
                    dbHelper.insertItem(responseModel);

                }

            }    //end for loop of response list repeats on eath db model

            //if db model contains id that is not exist in response
            //then delete that column records by mission id

            //checking sparse array has all mission id exist or not
            for (AllMissionResponseModel dbModel : missionList) {

                // Get returns a value for every stored id because each was put as "NO" above, so
                // equalsIgnoreCase never runs on null here.
                if (sparseArray.get(dbModel.getMissionId()).equalsIgnoreCase("NO")) {
                    dbHelper.deleteRow(dbModel);
                }
            }

        } else {
            //if there is no record in db then we will insert data to db

            //now setting mission to false if this missionId will come next time the earlier will be replaced
            for (AllMissionResponseModel allMissionResponseModel : response) {
                if(isPreview) {
                    allMissionResponseModel.setMissionStatus("none");
                }
                allMissionResponseModel.setIsExerciseBegin(0);
                dbHelper.insertItem(allMissionResponseModel);
            }
        }

    }catch(ArrayIndexOutOfBoundsException e)
    {
        e.printStackTrace();

    }

        // Clears the caller's list object before the field is pointed at a fresh list from the
        // database.
        response.clear();
        response = dbHelper.getMissions();


    }

    /**
     * Whether the exercise of the stored mission has been started
     */
    private boolean isExerciseBegun(DBHelper databaseHelper, int missionId) {

        AllMissionResponseModel allMissionResponseModel = databaseHelper.getMission(missionId);

        // Only 1 counts as begun; any other stored value means not begun.
        return (1 == allMissionResponseModel.getIsExerciseBegin());

    }
}
