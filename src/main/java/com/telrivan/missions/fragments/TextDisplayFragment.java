/*
 * Shows a text-display step of a mission, with its attachments and question text, and records it
 * as answered when the user taps next. onCreate sets up the drawer, toolbar title and instructions
 * on the hosting DashboardActivity. onCreateView reads missionId and steps from the arguments and
 * fills the views. Either next action calls storeTextDisplayAnswer, which builds an AnswerModel and
 * saves it through AnswerTableAsyncTask while a progress dialog is shown. On success the parent
 * QuestionsContainerFragment receives the updated step list and moves on.
 */
package com.telrivan.missions.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
 * This fragment is used to view or display text.
 */
public class TextDisplayFragment extends BaseFragment {

    /**
     * missionId and steps are filled only from the arguments in onCreateView, and
     * storeTextDisplayAnswer reads steps, so the "steps" argument has to be supplied.
     */
    private int missionId;
    private Steps steps;
    private ProgressDialog pdDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This lets the fragment receive the next and preview-next menu actions; onDestroy turns
        // it off again.
        setHasOptionsMenu(true);
        ((DashboardActivity) getActivity()).unLockDrawer();
        ((DashboardActivity) getActivity()).setToolbarTitle(new SavedPreference(getActivity()).getMissionTitle());
        ((DashboardActivity) getActivity()).showInstruction();

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_display, container, false);
        pdDialog = TelriVanProgressDialog.progressDialog(getActivity());
        if (getArguments() != null) {
            missionId = getArguments().getInt("missionId");
            steps = getArguments().getParcelable("steps");
        }

        // When no step was passed, the layout is returned as inflated, with the attachments
        // container left in place and no question set.
        if (steps != null) {
            // this method is used to display the images or videos.
            if (steps.getAttachments() != null && !steps.getAttachments().isEmpty()) {
                Utils.callAttachmentsView(this, view, steps.getAttachments());
            } else {
                // Without attachments, the container is set to GONE, so it takes no space above
                // the question.
                view.findViewById(R.id.container_attachments).setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(steps.getQuestion())) {
                ((TextView) view.findViewById(R.id.text_display__question)).setText(steps.getQuestion().trim());
            }
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Both actions take the same path: close the keyboard, then save the step.
            case R.id.action_next:
                Utils.hideKeyBoard(getView(), getActivity());
                storeTextDisplayAnswer();
                break;
            case R.id.action_preview_next:
                Utils.hideKeyBoard(getView(), getActivity());
                storeTextDisplayAnswer();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.hideProgressDialog(pdDialog, getActivity());
    }

    private void storeTextDisplayAnswer() {
        AnswerModel answerModel = new AnswerModel();
        answerModel.setUserId(new SavedPreference(getActivity()).getUserId());
        answerModel.setMissionId(missionId);
        answerModel.setStepId(steps.getStepId());
        answerModel.setIsAnswerUploaded(0);
        // The stored answer is not user input but a value from Utils.randomNumber, given the
        // step's scale minimum and maximum.
        answerModel.setTextDisplay(Utils.randomNumber(steps.getScaleMin(), steps.getScaleMax()));
        answerModel.setQuestionType("textdisplay");

        // The size is 32 times that value; for example, 5 gives 160. It is passed to
        // Utils.storeSize for this mission before the save starts.
        long size = 32 * answerModel.getTextDisplay();
        Utils.storeSize(getActivity(), missionId, size);

        Utils.showProgressDialog(pdDialog, getActivity());
        new AnswerTableAsyncTask(getActivity(), steps, answerModel, new DBSuccessCallback() {
            @Override
            public void onSuccess(List<AllMissionResponseModel> missionModelList, ArrayList<Steps> stepsArrayList, Bundle bundle) {
                Utils.hideProgressDialog(pdDialog, getActivity());
                // Only a QuestionsContainerFragment parent is updated: it gets the new step list,
                // then initView is called with this step. With any other parent, the dialog is
                // just closed.
                Fragment fragment = getParentFragment();
                if (fragment instanceof QuestionsContainerFragment) {
                    QuestionsContainerFragment questionsContainerFragment = (QuestionsContainerFragment) fragment;
                    questionsContainerFragment.setStepsArrayList(stepsArrayList);
                    questionsContainerFragment.initView(steps);
                }
            }

            @Override
            public void onSuccess(Bundle bundle) {
                // This variant only closes the dialog, so the screen stays on this step.
                Utils.hideProgressDialog(pdDialog, getActivity());
            }
        }).execute();
    }

    @Override
    public void onDestroy() {
        setHasOptionsMenu(false);
        super.onDestroy();
    }
}
