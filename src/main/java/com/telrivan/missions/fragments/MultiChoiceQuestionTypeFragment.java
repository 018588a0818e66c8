/*
 * Shows a multiple-choice question step as a list of options and, on the next action, validates
 * the checked options, encodes them and stores them as the answer. onCreateView reads the mission
 * id and the Steps object from the arguments and builds the adapter from the step's options.
 * onOptionsItemSelected first copies the adapter's option list back into steps;
 * checkBlankFieldValidation then turns the checked options into a SparseArray of strings and
 * serialises it. storeAnswerOptions saves that string with AnswerTableAsyncTask and reports back
 * to a parent QuestionsContainerFragment.
 */
package com.telrivan.missions.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.adapters.MultiChoiceQuestionTypeAdapter;
import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.database.AnswerTableAsyncTask;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.AnswerOptions;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.TelriVanCustomDialog;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceQuestionTypeFragment extends BaseFragment {
    private Steps steps;
    /**
     * Null until initView runs; holds the option list whose checked state and Other text the user
     * edits.
     */
    private MultiChoiceQuestionTypeAdapter multiChoiceQuestionTypeAdapter = null;
    private int missionId;
    private DialogFragment customDialog;
    private ProgressDialog pdDialog;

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
        View view = inflater.inflate(R.layout.fragment_question_type_multi_choice, container, false);
        pdDialog = TelriVanProgressDialog.progressDialog(getActivity());
        customDialog = TelriVanCustomDialog.newInstance(getActivity().getString(R.string.response_to_proceed_message));
        if (getArguments() != null) {
            missionId = getArguments().getInt("missionId");
            steps = getArguments().getParcelable("steps");
        }
        if (steps != null) {
            if (!TextUtils.isEmpty(steps.getQuestion())) {
                Bundle questionBundle = new Bundle();
                questionBundle.putString("question", steps.getQuestion());
                questionBundle.putInt("questionComponentId", R.id.tv_question__multi_question_type);
                // The eye icon id is shared with the long-text layout, while the question text
                // view id is this layout's own.
                questionBundle.putInt("eyeIconId", R.id.img_view_icon_long_question);
                Utils.initQuestion(getActivity(), view, questionBundle);
            }
            if (steps.getAttachments() != null && !steps.getAttachments().isEmpty()) {
                Utils.callAttachmentsView(this, view, steps.getAttachments());
            } else {
                view.findViewById(R.id.container_attachments).setVisibility(View.GONE);
            }
            // The list is built only when a step was passed, so the adapter exists only in that
            // case.
            initView(view);
        }
        Utils.resizeWindowOnKeyBoardVisibility(this, true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_next:
            case R.id.action_preview_next:
                Utils.hideKeyBoard(getView(), getActivity());
                // Validation reads steps.getAnswerOptions(), so this line puts the adapter's
                // current list there before the check runs.
                this.steps.setAnswerOptions(this.multiChoiceQuestionTypeAdapter.getAnswerOptionList());
                // Check unfilled textfield validation.
                checkBlankFieldValidation();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.hideProgressDialog(pdDialog, getActivity());
    }

    private void initView(View view) {
        RecyclerView multiChoiceRV = view.findViewById(R.id.list_view__multi_question_type);
        multiChoiceQuestionTypeAdapter = new MultiChoiceQuestionTypeAdapter(
                getActivity(),
                steps.getAnswerOptions()
        );
        multiChoiceRV.setHasFixedSize(true);
        multiChoiceRV.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Turning off nested scrolling lets the list move with the enclosing scrolling layout
        // instead of scrolling on its own.
        multiChoiceRV.setNestedScrollingEnabled(false);
        multiChoiceRV.setAdapter(multiChoiceQuestionTypeAdapter);
    }

    /**
     * @param serializedSparseArrayString Serialised sparse array of checked answer ids, "Other" text appended after "$*,|$ "
     */
    private void storeAnswerOptions(String serializedSparseArrayString) {
        AnswerModel answerModel = new AnswerModel();
        answerModel.setUserId(new SavedPreference(getActivity()).getUserId());
        answerModel.setMissionId(missionId);
        answerModel.setStepId(steps.getStepId());
        answerModel.setIsAnswerUploaded(0);
        // The whole selection is stored as one serialised string under question type "multi".
        answerModel.setMultiAnswer(serializedSparseArrayString);
        answerModel.setQuestionType("multi");
        // calculating size of data entered
        long size = 0;
        // Size is taken over the deserialised entries, so answer ids and the separator count as
        // well as Other text; for example, {0:"5", 1:"9$*,|$ blue"} adds the sizes of both
        // strings.
        SparseArray<String> results = Utils.getDeSerialisedSparseArray(serializedSparseArrayString);
        for (int i = 0; i < results.size(); i++) {
            size += Utils.getSizeOfString(results.get(results.keyAt(i)));
        }
        // storing size of answers
        Utils.storeSize(getActivity(), missionId, size);
        Utils.showProgressDialog(pdDialog, getActivity());
        // The progress dialog shown above stays up until a callback or onStop hides it.
        new AnswerTableAsyncTask(getActivity(), steps, answerModel, new DBSuccessCallback() {
            @Override
            public void onSuccess(List<AllMissionResponseModel> allMissionResponseModelList, ArrayList<Steps> stepsArrayList, Bundle bundle) {
                Utils.hideProgressDialog(pdDialog, getActivity());
                Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof QuestionsContainerFragment) {
                    QuestionsContainerFragment questionsContainerFragment = (QuestionsContainerFragment) parentFragment;
                    questionsContainerFragment.setStepsArrayList(stepsArrayList);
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
        // Both flags start false, so a step with no checked option fails validation.
        boolean shouldProcced = false, isOtherValidationNotProper = false;
        SparseArray<String> sparseArray = new SparseArray<>();
        // The key grows only when an entry is stored, so keys run 0, 1, 2 with no gaps whatever
        // options are unchecked.
        int i = 0;
        for (AnswerOptions options : this.steps.getAnswerOptions()) {
            // If answer is "Other" type answer than append other text in last
            if (options.isChecked()) {
                // A checked Other option with empty text stops the loop and shows the alert, even
                // if other options are checked.
                if (options.getIsOther() == 1) {
                    if (TextUtils.isEmpty(options.getIsOtherText())) {
                        shouldProcced = false;
                        isOtherValidationNotProper = true;
                        break;
                    } else {
                        // For example, a checked Other option with id 9 and text "blue" is stored
                        // as "9$*,|$ blue"; a plain option with id 5 is stored as "5".
                        sparseArray.append(i, String.valueOf(options.getAnswerId()) + "$*,|$ " + options.getIsOtherText());
                        i++;
                    }
                } else {
                    sparseArray.append(i, String.valueOf(options.getAnswerId()));
                    i++;
                }
                // Set only after a checked option has been stored.
                shouldProcced = true;
            }
        }
        // Only a clean pass with at least one checked option is saved; every other case shows the
        // validation alert.
        if (shouldProcced && !isOtherValidationNotProper) {
            // insert in database
            storeAnswerOptions(Utils.getSerialisedSparseArray(sparseArray));
        } else {
            if (getActivity() != null) {
                Utils.showStepValidationAlert(getActivity(), customDialog);
            }
        }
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
