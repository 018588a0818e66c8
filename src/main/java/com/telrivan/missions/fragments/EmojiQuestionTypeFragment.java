/*
 * Shows one emoji-type question step and saves the user's emoji choice as its answer. onCreateView
 * reads the mission id and Steps from the arguments and lays out the question text, any
 * attachments and a three-column emoji grid; without steps, no grid or adapter is built. The next
 * menu actions gather the selected emoji names, record their size, and store an AnswerModel
 * through AnswerTableAsyncTask behind a progress dialog. When that task returns the updated step
 * list, it is handed to the parent QuestionsContainerFragment, which redraws with it.
 */
package com.telrivan.missions.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.adapters.EmojiAdapter;
import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.database.AnswerTableAsyncTask;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.EmojiItemModel;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.EmojiItems;
import com.telrivan.missions.utils.TelriVanCustomDialog;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class EmojiQuestionTypeFragment extends BaseFragment {

    private ProgressDialog pdDialog;
    private EmojiAdapter emojiAdapter;
    /**
     * The full emoji set is loaded once in onCreate and handed to the adapter, and the selection
     * is later read back from the adapter's list.
     */
    private List<EmojiItemModel> emojiItemModelist;
    /**
     * Validation dialog built in onCreateView, shown when next is pressed with nothing selected
     * and dismissed in onDestroy.
     */
    private DialogFragment customDialog;
    private int missionId;
    private Steps steps;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enables the next menu actions handled in onOptionsItemSelected.
        setHasOptionsMenu(true);

        ((DashboardActivity)getActivity()).unLockDrawer();
        ((DashboardActivity)getActivity()).setToolbarTitle(new SavedPreference(getActivity()).getMissionTitle());
        ((DashboardActivity)getActivity()).showInstruction();
        emojiItemModelist = EmojiItems.getAllEmojis();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_question_type_emoji, container, false);

        pdDialog = TelriVanProgressDialog.progressDialog(getActivity());

        customDialog = TelriVanCustomDialog.newInstance(getActivity().getString(R.string.response_to_proceed_message));

        if (getArguments() != null){
            missionId = getArguments().getInt("missionId");
            steps = getArguments().getParcelable("steps");
        }

        if (steps!=null){

            // Question
            if (!TextUtils.isEmpty(steps.getQuestion())) {
                Bundle bundle = new Bundle();
                bundle.putString("question", steps.getQuestion());
                // The bundle tells Utils.initQuestion which text view and eye icon in this layout
                // to fill.
                bundle.putInt("questionComponentId", R.id.tv_question_long);
                bundle.putInt("eyeIconId", R.id.img_view_icon_long_question);
                Utils.initQuestion(getActivity(), view, bundle);
            }

            // Attachments
            if (steps.getAttachments() != null && !steps.getAttachments().isEmpty()) {
                Utils.callAttachmentsView(this, view, steps.getAttachments());
            } else {
                view.findViewById(R.id.container_attachments).setVisibility(View.GONE);
            }

            initViews(view);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both next actions run the same check after hiding the keyboard, and the event still goes
        // to the superclass because its result is returned.
        switch (item.getItemId()){
            case R.id.action_next:
            case R.id.action_preview_next:
                Utils.hideKeyBoard(getView(),getActivity());
                checkBlankField();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /***
     * Check if user has selected any emoji or not
     * */

    private void checkBlankField(){
        // Relies on emojiAdapter, which is built in initViews and so exists only when steps were
        // supplied.
        List<EmojiItemModel> emojiItemModelList = emojiAdapter.getEmojiItemModelList();
        StringBuilder stringBuilder = new StringBuilder();
        int count = 0;
        boolean emojiSelected = false;
        for ( EmojiItemModel model : emojiItemModelList){
            if (model.isSelected()){
                // A separator goes before every name but the first, in grid order, so selecting A
                // then B gives "A, B".
                if (count == 0){
                    stringBuilder.append(model.getEmojiName());
                }else{
                    stringBuilder.append(", ");
                    stringBuilder.append(model.getEmojiName());
                }
                emojiSelected = true;
                count++;
            }
        }
        // With nothing selected, no answer is saved and the validation dialog is shown instead,
        // provided the fragment is still attached.
        if(emojiSelected){
            storeEmojiNamesInDB(stringBuilder.toString());
        }else{
           if (getActivity() != null )
                Utils.showStepValidationAlert(getActivity(), customDialog);
        }
    }

    /***
     * Save emojis to DB
     * */

    private void storeEmojiNamesInDB(String emojiNamesString){
        AnswerModel answerModel = new AnswerModel();

        answerModel.setUserId(new SavedPreference(getActivity()).getUserId());
        answerModel.setMissionId(missionId);
        answerModel.setEmoji(emojiNamesString);
        answerModel.setStepId(steps.getStepId());
        // Zero marks the answer as not yet uploaded.
        answerModel.setIsAnswerUploaded(0);
        answerModel.setQuestionType("emoji");

        // The byte size of the joined names is passed to Utils.storeSize for this mission before
        // the answer is saved.
        long answerSize = Utils.getSizeOfString(emojiNamesString); // Emoji name characters
        /* Store size of each emoji name character */
        Utils.storeSize(getActivity(), missionId, answerSize);

        Utils.showProgressDialog(pdDialog, getActivity());

        // AnswerTableAsyncTask gets the step and the answer and reports back through one of two
        // onSuccess forms, and only the one carrying a step list moves the question flow on.
        new AnswerTableAsyncTask(getActivity(), steps, answerModel, new DBSuccessCallback() {

            @Override
            public void onSuccess(List<AllMissionResponseModel> allMissionResponseModels, ArrayList<Steps> stepsArrayList, Bundle args) {
                Utils.hideProgressDialog(pdDialog, getActivity());

                Fragment parentFragment = getParentFragment();
                // Only a QuestionsContainerFragment parent is updated, and the list is set before
                // initView so the redraw uses the new steps.
                if (parentFragment instanceof QuestionsContainerFragment) {
                    QuestionsContainerFragment questionsContainerFragment = (QuestionsContainerFragment) parentFragment;
                    questionsContainerFragment.setStepsArrayList(stepsArrayList);
                    questionsContainerFragment.initView(steps);// updated steps
                }

            }

            @Override
            public void onSuccess(Bundle args) {
                Utils.hideProgressDialog(pdDialog, getActivity());
            }
        }).execute();
    }

    /**
     * Init view
     *
     * */

    private void initViews(View view){
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // Three emoji per row, and fixed size is set because the grid's own dimensions do not
        // depend on the adapter's contents.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        emojiAdapter = new EmojiAdapter(getActivity(),emojiItemModelist);
        recyclerView.setAdapter(emojiAdapter);
    }

    @Override
    public void onDestroy() {
        // Closes the validation dialog if it is on screen and drops the reference so the destroyed
        // fragment no longer holds it.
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
