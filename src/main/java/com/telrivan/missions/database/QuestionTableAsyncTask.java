/*
 * Runs mission-question database work off the main thread and returns the result through a
 * callback. The background step reads the mission detail parcel from the shared bundle, picks one
 * of three paths by the calling event, writes the updated details and flags back into that same
 * bundle, then closes the helper. Paths that call cancel(true) are delivered through onCancelled
 * and the one-argument onSuccess. The other paths reach onPostExecute and the three-argument
 * onSuccess. Both completion paths add isTimeStampChanged to the bundle before calling back.
 */
package com.telrivan.missions.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;

import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.MissionDetailResponse;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.ConditionalLogicUtils;
import com.telrivan.missions.utils.SavedPreference;

import java.util.ArrayList;
import java.util.Iterator;

public class QuestionTableAsyncTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    /**
     * Chooses the path in doInBackground: 0 runs calledFirstTime, 1 runs calledFromInstruction and
     * 2 runs calledFromPendingSubmission. Any other value does no database work but still reports
     * back through onPostExecute.
     */
    private int callingEvent;
    /**
     * Carries the input parcel and the timeStamp in, and is reused as the output, so the callback
     * gets the same bundle with keys added.
     */
    private Bundle bundle = null;
    /**
     * Only calledFirstTime sets this; on every other path it is reported as false.
     */
    private boolean isTimeStampChanged;
    private DBSuccessCallback dbSuccessCallback;

    public QuestionTableAsyncTask(Context context, Bundle bundle, int callingEvent, DBSuccessCallback dbSuccessCallback) {
        this.bundle = bundle;
        this.context = context;
        this.callingEvent = callingEvent;
        this.dbSuccessCallback = dbSuccessCallback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Each run gets a new helper, which is closed after whichever path ran.
        DBHelper dbHelper = new DBHelper(context);
        MissionDetailResponse missionDetailResponse = bundle.getParcelable("missionDetailResponse");
        // When the parcel is missing, all work is skipped, but onPostExecute still fires with
        // isTimeStampChanged false.
        if (missionDetailResponse != null) {
            switch (callingEvent) {
                case 0:
                    calledFirstTime(dbHelper, missionDetailResponse);
                    break;
                case 1:
                    calledFromInstruction(dbHelper, missionDetailResponse);
                    break;
                case 2:
                    calledFromPendingSubmission(dbHelper, missionDetailResponse);
                    break;
                default:
                    break;
            }
        }
        dbHelper.closeDB();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Normal completion; this runs only when no path called cancel(true).
        bundle.putBoolean("isTimeStampChanged", isTimeStampChanged);
        dbSuccessCallback.onSuccess(null, null, bundle);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask runs this instead of onPostExecute once cancel(true) has been called, so the
        // cancelling paths report through the one-argument onSuccess.
        super.onCancelled();
        bundle.putBoolean("isTimeStampChanged", isTimeStampChanged);
        dbSuccessCallback.onSuccess(bundle);
    }

    /**
     * Writes the incoming steps for the mission with the bundle's timeStamp and the given answered
     * flag. When there are no rows yet for this user and mission, the steps are only inserted.
     * Otherwise the mission's old questions are deleted first and the welcome and end messages are
     * refreshed. Example: with 5 stored rows and 3 incoming steps, the 5 are deleted and then the
     * 3 are inserted with the new timeStamp.
     */
    private void updateQuestionTable(DBHelper dbHelper, MissionDetailResponse missionDetailResponse, int isAnsweredStatus) {
        String userId = new SavedPreference(context).getUserId();
        String whereClause = "user_id = '" + userId + "' AND mission_id = " + missionDetailResponse.getMissionId();
        int storedQuestionCount = dbHelper.checkIfRecordExists(DatabaseStructure.MissionQuestion.getTableName(), whereClause);
        if (storedQuestionCount <= 0) {
            for (Steps steps : missionDetailResponse.getSteps()) {
                steps.setTimeStamp(bundle.getInt("timeStamp"));
                steps.setIsAnswered(isAnsweredStatus);
                dbHelper.insertOrUpdateItemQuestionTable(steps, missionDetailResponse.getMissionId(), 1);
            }
        } else {
            dbHelper.deleteQuestions(missionDetailResponse.getMissionId());
            for (Steps steps : missionDetailResponse.getSteps()) {
                steps.setTimeStamp(bundle.getInt("timeStamp"));
                steps.setIsAnswered(isAnsweredStatus);
                dbHelper.insertOrUpdateItemQuestionTable(steps, missionDetailResponse.getMissionId(), 1);
            }
            dbHelper.updateWelcomeAndEndMessage(missionDetailResponse);
        }
    }

    /**
     * Reads the stored mission, changes only its begun flag, and writes the whole model back.
     */
    private void updateExerciseBegin(DBHelper dbHelper, int missionId, int status) {
        AllMissionResponseModel allMissionResponseModel = dbHelper.getMission(missionId);
        allMissionResponseModel.setIsExerciseBegin(status);
        dbHelper.updateTableOnStatusChange(allMissionResponseModel);
    }

    /**
     * First load. It seeds the table if the mission has no rows, then decides whether the stored
     * rows or the incoming steps are used. The total saved to preferences is the number of rows
     * read here.
     */
    private void calledFirstTime(DBHelper dbHelper, MissionDetailResponse missionDetailResponse) {
        DatabaseQueries queries = new DatabaseQueries(context);
        String whereClause = queries.whereClauseQuestionTable(missionDetailResponse.getMissionId());
        // Only an empty table is seeded, and each seeded step starts unanswered.
        if (dbHelper.checkIfRecordExists(DatabaseStructure.MissionQuestion.getTableName(), whereClause) == 0) {
            for (Steps steps : missionDetailResponse.getSteps()) {
                steps.setTimeStamp(bundle.getInt("timeStamp"));
                steps.getScaleLabels();
                steps.setIsAnswered(0);
                dbHelper.insertOrUpdateItemQuestionTable(steps, missionDetailResponse.getMissionId(), 0);
            }
            dbHelper.updateWelcomeAndEndMessage(missionDetailResponse);
        }
        ArrayList<Steps> storedQuestions = dbHelper.getQuestions(missionDetailResponse.getMissionId());
        new SavedPreference(context).storeTotalQuestionLength(storedQuestions.size());
        AllMissionResponseModel storedMission = dbHelper.getMission(missionDetailResponse.getMissionId());

        // The stored timestamp is read from element 0; a mission with no stored questions has none
        // to differ. When the timestamp matches and the status is not "none", the stored rows are
        // kept so their answered flags survive.
        if ((storedQuestions.isEmpty() || bundle.getInt("timeStamp") == storedQuestions.get(0).getTimeStamp()) && !"none".equalsIgnoreCase(storedMission.getMissionStatus())) {

            // The stored rows replace the incoming steps, so answered flags from earlier sessions
            // carry through.
            isTimeStampChanged = false;
            bundle.putBoolean("isExerciseBegun", isExerciseBegun(dbHelper, missionDetailResponse.getMissionId()));
            missionDetailResponse.getSteps().clear();
            missionDetailResponse.setSteps(storedQuestions);
        } else {
            // Either the timestamp differs or the mission status is still "none". The mission row
            // is reset, the questions are rewritten as unanswered, and they are read back so the
            // steps match what the table now holds.
            isTimeStampChanged = true;
            updateMissionTable(dbHelper, storedMission);
            updateQuestionTable(dbHelper, missionDetailResponse, 0);
            missionDetailResponse.setSteps(dbHelper.getQuestions(missionDetailResponse.getMissionId()));
            dbHelper.updateWelcomeAndEndMessage(missionDetailResponse);
        }

        // The flag is read again here because the reset branch above may have changed it. For a
        // begun exercise, only the steps still to show are kept. Example: A is answered, B is
        // unanswered and its condition holds, C is unanswered and its condition fails. Only B
        // remains, and A stays in allSteps so B's condition can still read it.
        if (isExerciseBegun(dbHelper, missionDetailResponse.getMissionId())) {
            ArrayList<Steps> remainingSteps = missionDetailResponse.getSteps();
            // This copy keeps the full list for the condition checks while remainingSteps is pruned
            // in place.
            ArrayList<Steps> allSteps = new ArrayList<>(remainingSteps);
            for (Iterator<Steps> iterator = remainingSteps.iterator(); iterator.hasNext(); ) {
                Steps step = iterator.next();
                if (step.getIsAnswered() == 1)
                    iterator.remove();
            }
            for (Iterator<Steps> iterator = remainingSteps.iterator(); iterator.hasNext(); ) {
                Steps step = iterator.next();
                if (!ConditionalLogicUtils.checkConditionLogic(dbHelper, missionDetailResponse.getMissionId(), allSteps, step))
                    iterator.remove();
            }
            bundle.putParcelable("missionDetailResponse", missionDetailResponse);
            // Sends the result through onCancelled rather than onPostExecute.
            this.cancel(true);
        } else {
            // The exercise has not begun, so the whole step list goes back and onPostExecute
            // reports it.
            bundle.putParcelable("missionDetailResponse", missionDetailResponse);
        }

    }

    /**
     * Moves a mission from "none" to "In Progress"; any other status, or no stored mission, is
     * left as it is. An SQLiteException is printed and swallowed, so the instruction path goes on.
     */
    private void updateMissionStatus(DBHelper dbHelper, MissionDetailResponse missionDetailResponse) {
        try {
            AllMissionResponseModel mission = dbHelper.getMission(missionDetailResponse.getMissionId());
            if (mission != null && "none".equalsIgnoreCase(mission.getMissionStatus())) {
                mission.setMissionStatus("In Progress");
                dbHelper.updateTableOnStatusChange(mission);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a stored value of exactly 1 counts as begun.
     */
    private boolean isExerciseBegun(DBHelper dbHelper, int missionId) {
        AllMissionResponseModel mission = dbHelper.getMission(missionId);
        return 1 == mission.getIsExerciseBegin();
    }

    /**
     * Marks the mission as in progress and begun, then rebuilds the steps from the table rather
     * than from the parcel. The total saved to preferences counts every stored step, because it is
     * taken before answered and condition-failing steps are pruned.
     */
    private void calledFromInstruction(DBHelper dbHelper, MissionDetailResponse missionDetailResponse) {
        updateMissionStatus(dbHelper, missionDetailResponse);
        updateExerciseBegin(dbHelper, missionDetailResponse.getMissionId(), 1);
        if (missionDetailResponse.getSteps() != null)
            missionDetailResponse.getSteps().clear();
        missionDetailResponse.setSteps(dbHelper.getQuestions(missionDetailResponse.getMissionId()));
        SavedPreference savedPreference = new SavedPreference(context);
        savedPreference.storeTotalQuestionLength(missionDetailResponse.getSteps().size());
        ArrayList<Steps> remainingSteps = missionDetailResponse.getSteps();
        ArrayList<Steps> allSteps = new ArrayList<>(remainingSteps);
        for (Iterator<Steps> iterator = remainingSteps.iterator(); iterator.hasNext(); ) {
            Steps step = iterator.next();
            if (step.getIsAnswered() == 1)
                iterator.remove();
        }
        for (Iterator<Steps> iterator = remainingSteps.iterator(); iterator.hasNext(); ) {
            Steps step = iterator.next();
            if (!ConditionalLogicUtils.checkConditionLogic(dbHelper, missionDetailResponse.getMissionId(), allSteps, step))
                iterator.remove();
        }
        bundle.putParcelable("missionDetailResponse", missionDetailResponse);
        // This path always cancels, so it always reports through onCancelled.
        this.cancel(true);

    }

    /**
     * Writes nothing; it only reports whether the exercise was begun, through onCancelled.
     */
    private void calledFromPendingSubmission(DBHelper dbHelper, MissionDetailResponse missionDetailResponse) {
        bundle.putBoolean("isExerciseBegun", isExerciseBegun(dbHelper, missionDetailResponse.getMissionId()));
        this.cancel(true);
    }

    /**
     * Sets the status to "none" and the begun flag to 0, then stores the model through insertItem.
     */
    private void updateMissionTable(DBHelper dbHelper, AllMissionResponseModel mission) {
        mission.setMissionStatus("none");
        if (!"pending".equalsIgnoreCase(mission.getMissionStatus()))
            mission.setIsExerciseBegin(0);
        dbHelper.insertItem(mission);
    }

}
