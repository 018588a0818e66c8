/*
 * Finds, on a background thread, the position of one step among the questions stored for a mission
 * and hands it to an optional callback on the main thread.
 */
package com.telrivan.missions.database;

import android.content.Context;
import android.os.AsyncTask;

import com.telrivan.missions.models.Response.missionQuestions.Steps;

import java.util.ArrayList;

public class QuestionPositionAsyncTask extends AsyncTask<Void, Void, Integer> {

    private int stepId;
    private int missionId;
    private Context context;
    private StepPositionCallback stepPositionCallback;


    public QuestionPositionAsyncTask(Context context, int stepId, int missionId, StepPositionCallback stepPositionCallback) {
        this.context = context;
        this.stepId = stepId;
        this.missionId = missionId;
        this.stepPositionCallback = stepPositionCallback;

    }

    @Override
    protected Integer doInBackground(Void... params) {

        DBHelper dbHelper = new DBHelper(context);
        ArrayList<Steps> questions = dbHelper.getQuestions(missionId);
        // The helper is closed right after loading and before the search, since only the list is
        // needed from it.
        dbHelper.closeDB();

        // 1-based position of the step, 0 when not found
        for (int i = 0; i < questions.size(); i++) {

            if (questions.get(i).getStepId() == stepId) {
                // With stored steps 10, 12 and 15 and stepId 12, the match is at index 1, so 2 is
                // returned.
                return i + 1;
            }
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer position) {
        super.onPostExecute(position);
        // With a null callback the position is computed and then dropped.
        if (stepPositionCallback != null) {
            stepPositionCallback.stepPosition(position);
        }

    }

    public interface StepPositionCallback {
        void stepPosition(int position);
    }
}
