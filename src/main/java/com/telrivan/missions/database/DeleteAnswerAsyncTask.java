/*
 * Clears the stored answer for one step of a mission on a background thread and marks that step as
 * unanswered again.
 */
package com.telrivan.missions.database;

import android.content.Context;
import android.os.AsyncTask;

import com.telrivan.missions.models.Response.missionQuestions.AnswerOptions;
import com.telrivan.missions.models.Response.missionQuestions.Steps;

public class DeleteAnswerAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    private int missionId;

    private Steps step;


    public DeleteAnswerAsyncTask(Context context, int missionId,  Steps step) {

        this.missionId = missionId;

        this.context = context;

        this.step=step;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();


    }

    @Override
    protected Void doInBackground(Void... voids) {

        DBHelper dbHelper = new DBHelper(context);
        DatabaseQueries databaseQueries= new DatabaseQueries(context);

        // Acts only when a matching answer row exists for the current user, mission and step;
        // otherwise the question row is left untouched.
        if (dbHelper.checkIfRecordExists(DatabaseStructure.MissionAnswer.getTableName(),databaseQueries.whereClauseAnswerTable(missionId,step.getStepId()))!=0) {
            dbHelper.deleteAnswer(step.getStepId());
            // The options are unchecked and isAnswered is set to 0 on the same Steps object the
            // caller passed in, so the caller sees the change before the question row is rewritten
            // from it.
            if(step.getAnswerOptions()!=null)
            {
                for(AnswerOptions answerOptions: step.getAnswerOptions())
                {
                    answerOptions.setChecked(false);
                }
            }
            step.setIsAnswered(0);
            dbHelper.insertOrUpdateItemQuestionTable(step, missionId, 1);
        }

        dbHelper.closeDB();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        super.onPostExecute(aVoid);
    }
}
