/*
 * Shows a mission's welcome message with Yes and No buttons inside DashboardActivity. No replaces
 * this screen with MissionFragment. Yes runs a circular reveal on the activity's frame, loads the
 * questions through QuestionTableAsyncTask and replaces this screen with a
 * QuestionsContainerFragment built from the returned bundle. A saved flag marks the instruction
 * screen as shown from onCreate until onDetach, and the mission id from the arguments is stored
 * for later screens.
 */
package com.telrivan.missions.fragments;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.database.QuestionTableAsyncTask;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.MissionDetailResponse;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class InstructionFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ProgressDialog pdDialog;
    /**
     * Only controls whether the preview label is visible.
     */
    private boolean isPreviewMode = false;

    public InstructionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the activity frame transparent so the reveal animation can later colour it, and
        // sets the flag that marks this screen as shown.
        if (getActivity() != null) {
            ((DashboardActivity) getActivity()).setToolbarTitle(getActivity().getResources().getString(R.string.instruction));
            // A screen restored with its activity comes before the activity's layout, so it has no
            // frame yet.
            if (((DashboardActivity) getActivity()).getFrameLayout() != null) {
                ((DashboardActivity) getActivity()).getFrameLayout().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorTransparent));
            }
            new SavedPreference(getActivity()).storeInstructionScreenCalled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_instruction, container, false);

        rootView.findViewById(R.id.btn_instruction_no).setOnClickListener(this);
        rootView.findViewById(R.id.btn_instruction_Yes).setOnClickListener(this);
        pdDialog = TelriVanProgressDialog.progressDialog(getActivity());
        isPreviewMode = getArguments().getBoolean("isPreviewMode", false);
        TextView previewModeText = rootView.findViewById(R.id.preview_mode);
        previewModeText.setVisibility(isPreviewMode ? View.VISIBLE : View.GONE);
        return rootView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            // The stored mission id is later read from SavedPreference, for example by
            // ImageQuestionTypeFragment when naming saved image copies.
            MissionDetailResponse missionDetailResponse = getArguments().getParcelable("missionDetailResponse");
            if (missionDetailResponse != null) {
                new SavedPreference(getActivity()).storeMissionId(missionDetailResponse.getMissionId());
                TextView welcomeMessageTextView = this.rootView.findViewById(R.id.text_instruction_welcome_msg);
                welcomeMessageTextView.setText(missionDetailResponse.getWelcomeMessage());
            }
        }
    }

    @Override
    public void onClick(View view) {
        // A transaction is started for both buttons but is committed only on the No path.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch (view.getId()) {
            case R.id.btn_instruction_Yes: {
                // call the  circular effect
                handleAnimationOnClick();
                break;
            }
            case R.id.btn_instruction_no: {
                fragmentTransaction.replace(R.id.container_for_dashboard_fragment, new MissionFragment(), "missionFragment");
                fragmentTransaction.commit();
                break;
            }
        }

    }

    /*
        @desc method to fetch the questions from internal database
     */
    private void fetchQuestionsFromDatabase() {
        // The arguments and the value 1 are passed to QuestionTableAsyncTask. Only the bundle
        // callback is acted on: it hides the progress dialog and opens the question screen, unless
        // the fragment has left its activity meanwhile (the screen was recreated, say).
        new QuestionTableAsyncTask(getActivity(), getArguments(), 1, new DBSuccessCallback() {
            @Override
            public void onSuccess(List<AllMissionResponseModel> allMissionResponseModels, ArrayList<Steps> arrayListSteps, Bundle bundle) {
            }

            @Override
            public void onSuccess(Bundle bundle) {
                Utils.hideProgressDialog(pdDialog, getActivity());
                if (getActivity() != null)
                    callQuestionContainerFragment(bundle);
            }
        }).execute();
    }

    /**
     * The progress dialog shows first. When circularRevealAnimation returns true, the welcome
     * content is hidden and the frame turns olivine as the animation starts, and questions load
     * when it ends. When it returns false, questions load at once.
     */
    private void handleAnimationOnClick() {
        Utils.showProgressDialog(pdDialog, getActivity());
        if (!Utils.circularRevealAnimation(((DashboardActivity) getActivity()).getFrameLayout(), new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                rootView.findViewById(R.id.childView).setVisibility(View.GONE);
                ((DashboardActivity) getActivity()).getFrameLayout().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorOlivine));

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                if (getActivity() != null)
                    fetchQuestionsFromDatabase();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        })) {
            //call in case when circular reveal animation doesn't work
            fetchQuestionsFromDatabase();
        }
    }

    /**
     * Hides any open progress dialog and clears the shown flag as the fragment leaves its
     * activity.
     */
    @Override
    public void onDetach() {
        Utils.hideProgressDialog(pdDialog, getActivity());
        new SavedPreference(getActivity()).storeInstructionScreenCalled(false);
        super.onDetach();


    }

    /**
     * Stores the mission title from the bundle for the toolbar of later screens.
     * commitAllowingStateLoss keeps the commit from throwing if the database callback arrives
     * after the activity has saved its state.
     */
    private void callQuestionContainerFragment(Bundle questionBundle) {
        new SavedPreference(getActivity()).storeMissionTitle(questionBundle.getString("title"));
        QuestionsContainerFragment questionsContainerFragment = new QuestionsContainerFragment();
        questionsContainerFragment.setArguments(questionBundle);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_for_dashboard_fragment, questionsContainerFragment, "questionContainerFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Turns off any options menu for this fragment as it is destroyed.
        setHasOptionsMenu(false);
    }
}
