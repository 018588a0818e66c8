/*
 * Shows a placeholder layout for a step that has no other view, and lets the user move past it.
 * onCreateView reads missionId and steps from the arguments, and it enables the menu on every
 * step, the last one included. Choosing next or preview-next calls storeAnswer,
 * which saves a bare AnswerModel through AnswerTableAsyncTask while a progress dialog is shown. On
 * success the parent QuestionsContainerFragment gets the refreshed step list and re-initialises
 * from this step.
 */
package com.telrivan.missions.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.database.AnswerTableAsyncTask;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is used to show the steps which are under development.
 */
public class UnderDevelopmentFragment extends BaseFragment {

    private int missionId;
    private Steps steps;
    private ProgressDialog pdDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DashboardActivity) getActivity()).unLockDrawer();
        ((DashboardActivity) getActivity()).setToolbarTitle(new SavedPreference(getActivity()).getMissionTitle());
        ((DashboardActivity) getActivity()).showInstruction();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_under_developemnt, container, false);
        pdDialog = TelriVanProgressDialog.progressDialog(getActivity());
        if (getArguments() != null) {
            missionId = getArguments().getInt("missionId");
            steps = getArguments().getParcelable("steps");
            // Next is offered on the last step too, so the user can always go on.
            setHasOptionsMenu(true);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_next:
                // Both actions go straight to saving without touching the keyboard.
                storeAnswer();
                break;
            case R.id.action_preview_next:
                storeAnswer();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is hidden when the view is torn down, so a save still running when the user
        // leaves does not keep it on screen.
        Utils.hideProgressDialog(pdDialog, getActivity());
    }

    private void storeAnswer() {
        // Only the user, mission and step ids are set; the upload flag, answer value and question
        // type keep whatever defaults AnswerModel has.
        AnswerModel answerModel = new AnswerModel();
        answerModel.setUserId(new SavedPreference(getActivity()).getUserId());
        answerModel.setMissionId(missionId);
        answerModel.setStepId(steps.getStepId());

        Utils.showProgressDialog(pdDialog, getActivity());
        new AnswerTableAsyncTask(getActivity(), steps, answerModel, new DBSuccessCallback() {
            @Override
            public void onSuccess(List<AllMissionResponseModel> missionModelList, ArrayList<Steps> stepsArrayList, Bundle bundle) {
                Utils.hideProgressDialog(pdDialog, getActivity());
                // Only a QuestionsContainerFragment parent is updated: it gets the step list, then
                // initView is called for this step.
                Fragment fragment = getParentFragment();
                if (fragment instanceof QuestionsContainerFragment) {
                    QuestionsContainerFragment questionsContainerFragment = (QuestionsContainerFragment) fragment;
                    questionsContainerFragment.setStepsArrayList(stepsArrayList);
                    questionsContainerFragment.initView(steps);
                }
            }

            @Override
            public void onSuccess(Bundle bundle) {
                // This closes the dialog without moving on.
                Utils.hideProgressDialog(pdDialog, getActivity());
            }
        }).execute();
    }
}
