/*
 * Saves one answer off the main thread, marks its step answered, then works out which of the
 * mission's steps are still to be asked. doInBackground inserts or updates the answer row, flags
 * the step in the question table, reloads the mission's steps, drops those already answered and
 * those whose conditional logic fails, then closes the database. onPostExecute passes the
 * remaining steps to the callback on the main thread, with the mission list and bundle arguments
 * left null.
 */
package com.telrivan.missions.database;

import android.content.Context;
import android.os.AsyncTask;

import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.ConditionalLogicUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class AnswerTableAsyncTask extends AsyncTask<Void, Void, Void> {

    private Steps steps;
    private ArrayList<Steps> stepsArrayList;
    private DBSuccessCallback dbSuccessCallback;
    private Context context;
    private AnswerModel answerModel;

    public AnswerTableAsyncTask(Context context, Steps steps, AnswerModel answerModel, DBSuccessCallback dbSuccessCallback) {
        this.steps = steps;
        this.context = context;
        this.dbSuccessCallback = dbSuccessCallback;
        this.answerModel = answerModel;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(Void... params) {

        DBHelper dbHelper = new DBHelper(context);
        DatabaseQueries databaseQueries = new DatabaseQueries(context);
        // A result of 0 means no row matches this mission and step pair, so the answer is
        // inserted; any other value updates the existing row.
        int isAnswerAvailable = dbHelper.checkIfRecordExists(DatabaseStructure.MissionAnswer.getTableName(),databaseQueries.whereClauseAnswerTable(answerModel.getMissionId(),answerModel.getStepId()));
        if(isAnswerAvailable == 0){
            //not available, so insert into table
            dbHelper.insertOrUpdateAnswerTable(answerModel,0);
        }else{
            //update available record
            dbHelper.insertOrUpdateAnswerTable(answerModel,1);
        }
        updateMissionQuestionTable(dbHelper);
        stepsArrayList = dbHelper.getQuestions(answerModel.getMissionId());
        // The copy is taken before filtering, so conditional logic still sees the answered steps
        // that are removed from the working list below.
        ArrayList<Steps> original = new ArrayList<>(stepsArrayList);

        //drop steps that are already answered
        Iterator<Steps> iterator = stepsArrayList.iterator();
        while (iterator.hasNext()){
            Steps model = iterator.next();
            if(model.getIsAnswered() == 1){
                iterator.remove();
            }
        }

        //check conditional logic
        Iterator<Steps> stepsIterator = stepsArrayList.iterator();
        while (stepsIterator.hasNext()){
            Steps step = stepsIterator.next();
            // Runs on the list already stripped of answered steps; removing through the iterator
            // avoids a concurrent modification error.
            if(!ConditionalLogicUtils.checkConditionLogic(dbHelper,answerModel.getMissionId(),
                    original,step)){
                stepsIterator.remove();
            }
        }

        dbHelper.closeDB();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        dbSuccessCallback.onSuccess( null,stepsArrayList,null);
    }

    /**
     * Sets isAnswered on the step object passed to the constructor, so the caller's instance
     * changes too, then writes it with mode 1 for this mission.
     */
    private void updateMissionQuestionTable(DBHelper dbHelper) {

        // update the question table to state for this step is "answer"
        // change isAnswered('0' -> '1`)
        steps.setIsAnswered(1);
        dbHelper.insertOrUpdateItemQuestionTable(steps, answerModel.getMissionId(), 1);
    }
}
