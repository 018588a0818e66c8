/*
 * Shows one long free-text question step and lets the user type an answer. When the toolbar's next
 * action is chosen, the answer is stored locally and control goes back to the parent container.
 * The mission id and the Steps object arrive as fragment arguments in onCreateView, and the
 * question text and attachments are drawn from Steps. The EditText is read again when the next
 * action fires. Saving builds an AnswerModel, records its size for the mission and runs
 * AnswerTableAsyncTask, whose callback hides the progress dialog and passes the refreshed step
 * list to a parent QuestionsContainerFragment.
 */
package com.telrivan.missions.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.database.AnswerTableAsyncTask;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.TelriVanCustomDialog;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class LongTextQuestionTypeFragment extends BaseFragment {
    private EditText longText;
    private Steps steps;
    private DialogFragment customDialog;
    private int missionId;
    private ProgressDialog pdDialog;

    /**
     * Enables this fragment's options menu so the next actions reach onOptionsItemSelected, then
     * sets the host's drawer, title (the saved mission title) and instruction control; the host
     * must be a DashboardActivity or the casts throw.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ((DashboardActivity) getActivity()).unLockDrawer();
        ((DashboardActivity) getActivity()).setToolbarTitle(new SavedPreference(getActivity()).getMissionTitle());
        ((DashboardActivity) getActivity()).showInstruction();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_type_long, container, false);
        pdDialog = TelriVanProgressDialog.progressDialog(getActivity());
        customDialog = TelriVanCustomDialog.newInstance(getActivity().getString(R.string.response_to_proceed_message));
        longText = view.findViewById(R.id.et_detailed_response);
        // Hiding keyboard on touch outside the edit text
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the touch unconsumed, so child views still receive it
                // after the keyboard is hidden.
                Utils.hideKeyBoard(getView(), getActivity());
                return false;
            }
        });
        // Allowing scroll in long edit text
        longText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Asks the parent chain not to intercept this gesture, so drags scroll the text
                // inside the field rather than the enclosing layout; returning false keeps the
                // EditText's own touch handling.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // Without arguments, missionId stays 0 and steps stays null, so the question and
        // attachments are skipped; saving reads steps.getStepId(), so this screen expects the
        // steps argument.
        if (getArguments() != null) {
            missionId = getArguments().getInt("missionId");
            steps = getArguments().getParcelable("steps");
        }

        if (steps != null) {
            // Attachments are rendered only for a non-empty list; otherwise the container is
            // hidden so no empty block takes space.
            if (steps.getAttachments() != null && !steps.getAttachments().isEmpty()) {
                Utils.callAttachmentsView(this, view, steps.getAttachments());
            } else {
                view.findViewById(R.id.container_attachments).setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(steps.getQuestion())) {
                // Utils.initQuestion gets the text plus the ids of this layout's question TextView
                // and eye icon, so one helper serves several question layouts.
                Bundle questionBundle = new Bundle();
                questionBundle.putString("question", steps.getQuestion());
                questionBundle.putInt("questionComponentId", R.id.tv_question_long);
                questionBundle.putInt("eyeIconId", R.id.img_view_icon_long_question);
                Utils.initQuestion(getActivity(), view, questionBundle);
            }
        }
        Utils.resizeWindowOnKeyBoardVisibility(this, false);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The normal and preview next actions share one path; any other item goes straight to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_next:
            case R.id.action_preview_next:
                Utils.hideKeyBoard(getView(), getActivity());
                // Whitespace-only input counts as empty and shows the validation alert instead of
                // saving; the trimmed text is what gets stored and measured.
                if (!TextUtils.isEmpty(longText.getText().toString().trim())) {
                    saveLongQuestionTypeAnswer();
                } else {
                    if (getActivity() != null) {
                        Utils.showStepValidationAlert(getActivity(), customDialog);
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveLongQuestionTypeAnswer() {
        AnswerModel answerModel = new AnswerModel();
        answerModel.setUserId(new SavedPreference(getActivity()).getUserId());
        answerModel.setMissionId(missionId);
        answerModel.setStepId(steps.getStepId());
        // 0 marks the answer as not yet uploaded.
        answerModel.setIsAnswerUploaded(0);
        answerModel.setLongTextResponse(longText.getText().toString().trim());
        answerModel.setQuestionType("longtext");
        // calculating size of data entered
        long size = Utils.getSizeOfString(longText.getText().toString().trim());
        // storing size of answers
        Utils.storeSize(getActivity(), missionId, size);
        // The dialog stays up until one of the two task callbacks hides it.
        Utils.showProgressDialog(pdDialog, getActivity());
        new AnswerTableAsyncTask(getActivity(), steps, answerModel, new DBSuccessCallback() {
            @Override
            public void onSuccess(List<AllMissionResponseModel> allMissionResponseModelList, ArrayList<Steps> stepsArrayList, Bundle bundle) {
                Utils.hideProgressDialog(pdDialog, getActivity());
                // Hands the updated step list and this step to the parent container; if the parent
                // is any other type, only the dialog is hidden.
                Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof QuestionsContainerFragment) {
                    QuestionsContainerFragment questionsContainerFragment = (QuestionsContainerFragment) parentFragment;
                    questionsContainerFragment.setStepsArrayList(stepsArrayList);
                    questionsContainerFragment.initView(steps);
                }
            }

            @Override
            public void onSuccess(Bundle bundle) {
                // This outcome only hides the dialog, leaving the screen on the current question.
                Utils.hideProgressDialog(pdDialog, getActivity());
            }
        }).execute();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the dialog when the fragment stops, since the database task may still be running.
        Utils.hideProgressDialog(pdDialog, getActivity());
    }

    @Override
    public void onDestroy() {
        // Removes the menu, dismisses the validation dialog if it is showing and drops the
        // reference.
        setHasOptionsMenu(false);
        if(customDialog!=null){
            if(customDialog.isVisible()) customDialog.dismiss();
            customDialog=null;
        }
        super.onDestroy();
    }
}
