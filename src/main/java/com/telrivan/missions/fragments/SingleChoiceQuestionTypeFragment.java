/*
 * Shows a single-choice step as a list of answer options. On Next it checks that an option is
 * picked, with its text filled in if it is an "other" option, writes the answer to the local
 * answer table, and lets the parent container move on. The arguments supply missionId and the step
 * parcel. The adapter holds the user's selections, and Next copies its list back into steps before
 * validation reads it. A failed check shows the step validation alert with a dialog prepared in
 * onCreateView.
 */
package com.telrivan.missions.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.adapters.SingleChoiceQuestionTypeAdapter;
import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.database.AnswerTableAsyncTask;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.AnswerOptions;
import com.telrivan.missions.models.Response.missionQuestions.Attachments;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.TelriVanCustomDialog;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SingleChoiceQuestionTypeFragment extends BaseFragment {
    private ProgressDialog pdDialog;
    private int missionId;
    private Steps steps;
    /**
     * Created in initView only when steps is present; Next reads it, so it must exist by then.
     */
    private SingleChoiceQuestionTypeAdapter singleChoiceQuestionTypeAdapter = null;
    /**
     * Built in each onCreateView and dismissed or cleared in onDestroy.
     */
    private DialogFragment customDialog;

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
        View rootView = inflater.inflate(R.layout.fragment_question_type_single_choice, container, false);
        pdDialog = TelriVanProgressDialog.progressDialog(getActivity());
        customDialog = TelriVanCustomDialog.newInstance(getActivity().getString(R.string.response_to_proceed_message));
        if (getArguments() != null) {
            missionId = getArguments().getInt("missionId");
            steps = getArguments().getParcelable("steps");
        }
        if (steps != null) {
            if (!TextUtils.isEmpty(steps.getQuestion())) {
                Bundle bundle = new Bundle();
                bundle.putString("question", steps.getQuestion());
                bundle.putInt("questionComponentId", R.id.tv_question_long);
                bundle.putInt("eyeIconId", R.id.img_view_icon_long_question);
                Utils.initQuestion(getActivity(), rootView, bundle);
            }
            if (steps.getAttachments() != null && !steps.getAttachments().isEmpty()) {
                callAttachmentsView(rootView, steps.getAttachments());
            } else {
                rootView.findViewById(R.id.container_attachments).setVisibility(View.GONE);
            }
            // Without steps no adapter is created.
            initView(rootView);
        }
        Utils.resizeWindowOnKeyBoardVisibility(this, true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_preview_next:
            case R.id.action_next:
                Utils.hideKeyBoard(getView(), getActivity());
                // The adapter's current options replace the step's, because validation and storing
                // read from steps.
                steps.setAnswerOptions(singleChoiceQuestionTypeAdapter.getAnswerOptionList());
                checkBlankFieldValidation();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.hideProgressDialog(pdDialog, getActivity());
    }

    private void callAttachmentsView(View rootView, ArrayList<Attachments> attachmentsList) {
        rootView.findViewById(R.id.container_attachments).setVisibility(View.VISIBLE);
        // Uses this step's child fragment manager, so the AttachmentFragment goes with the step;
        // replace keeps at most one in the container, under a fixed tag.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("attachments", attachmentsList);
        AttachmentFragment attachmentFragment = new AttachmentFragment();
        attachmentFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.container_attachments, attachmentFragment, "attachmentFragment");
        fragmentTransaction.commit();
    }

    private void initView(View rootView) {
        RecyclerView listView = rootView.findViewById(R.id.list_view_single_choice);
        singleChoiceQuestionTypeAdapter = new SingleChoiceQuestionTypeAdapter(getActivity(), steps.getAnswerOptions());
        // With nested scrolling off, the list does not scroll on its own inside an enclosing
        // scrolling layout.
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setNestedScrollingEnabled(false);
        listView.setAdapter(singleChoiceQuestionTypeAdapter);
    }

    private void storeAnswerOptions(int position) {
        AnswerModel model = new AnswerModel();
        SavedPreference savedPreference = new SavedPreference(getActivity());
        model.setUserId(savedPreference.getUserId());
        model.setMissionId(missionId);
        model.setStepId(steps.getStepId());
        model.setIsAnswerUploaded(0);
        model.setQuestionType("single");
        // Any non-empty other-text is appended, whatever getIsOther is. An id of 12 with text
        // gives "12", the separator literal, a space, then the text; with no text it is just "12".
        if (!TextUtils.isEmpty(steps.getAnswerOptions().get(position).getIsOtherText())) {
            model.setSingleAnswer(String.valueOf(steps.getAnswerOptions().get(position).getAnswerId()) + "$*,|$ " +
                    steps.getAnswerOptions().get(position).getIsOtherText());
        } else {
            model.setSingleAnswer(String.valueOf(steps.getAnswerOptions().get(position).getAnswerId()));
        }
        // The answer string's size is added to the mission's stored total before saving.
        long size = Utils.getSizeOfString(model.getSingleAnswer());
        Utils.storeSize(getActivity(), missionId, size);
        Utils.showProgressDialog(pdDialog, getActivity());
        // Same asynchronous save as the audio step: the list form of onSuccess hands refreshed
        // steps to the parent container and calls its initView with this step.
        new AnswerTableAsyncTask(getActivity(), steps, model, new DBSuccessCallback() {
            @Override
            public void onSuccess(List<AllMissionResponseModel> allMissions, ArrayList<Steps> allSteps, Bundle bundle) {
                Utils.hideProgressDialog(pdDialog, getActivity());
                Fragment fragment = getParentFragment();
                if (fragment instanceof QuestionsContainerFragment) {
                    QuestionsContainerFragment questionsContainerFragment = (QuestionsContainerFragment) fragment;
                    questionsContainerFragment.setStepsArrayList(allSteps);
                    questionsContainerFragment.initView(steps);
                }
            }

            @Override
            public void onSuccess(Bundle bundle) {
                Utils.hideProgressDialog(pdDialog, getActivity());
            }
        }).execute();
    }

    private void checkBlankFieldValidation() {
        boolean noneSelected = true;
        int position = 0;
        boolean selectOther = false;
        boolean isFieldBlank = false;
        // The first checked option wins and the loop stops. If none is checked, position ends at
        // the last index but goes unused, because noneSelected stays true.
        for (AnswerOptions answerOption : steps.getAnswerOptions()) {
            position = steps.getAnswerOptions().indexOf(answerOption);
            if (answerOption.isChecked()) {
                noneSelected = false;
                if (answerOption.getIsOther() == 1) {
                    selectOther = true;
                    isFieldBlank = TextUtils.isEmpty(answerOption.getIsOtherText());
                }
                break;
            }
        }
        // Saves only when an option is checked and it is not an "other" option with empty text.
        // For example, a checked other option with blank text shows the alert.
        if (!noneSelected && !(selectOther && isFieldBlank)) {
            storeAnswerOptions(position);
        } else {
            if (getActivity() != null)
                Utils.showStepValidationAlert(getActivity(), customDialog);
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed only if visible, and its reference is cleared before the base
        // class is destroyed.
        setHasOptionsMenu(false);
        if (customDialog != null) {
            if (customDialog.isVisible()) {
                customDialog.dismiss();
            }
            customDialog = null;
        }
        super.onDestroy();
    }
}
