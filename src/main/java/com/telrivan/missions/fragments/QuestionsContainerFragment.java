/*
 * Shows a mission's question steps one at a time and routes to the end-of-mission screens once
 * none are left. onCreateView takes the steps and mission id from the "missionDetailResponse"
 * argument on first creation, or from saved state after recreation, and then calls initView.
 * initView always shows element 0 of stepsArrayList in the child container, so which step appears
 * next depends on the list last given to setStepsArrayList. At the same time an async position
 * lookup fills the "N of total" labels and the progress bar. An empty list instead reads per-user,
 * per-mission flags from SavedPreference and replaces the whole dashboard container with a
 * sending, confirm-submission or completed screen.
 */
package com.telrivan.missions.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.database.QuestionPositionAsyncTask;
import com.telrivan.missions.models.Response.missionQuestions.MissionDetailResponse;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.SavedPreference;

import java.util.ArrayList;
import java.util.Map;

public class QuestionsContainerFragment extends Fragment {

    private View rootView;
    private int missionId;
    /**
     * Steps still to show, with the head as the current one. initView calls isEmpty on it, so it
     * must be set before initView runs. Empty means the mission's questions are done.
     */
    private ArrayList<Steps> stepsArrayList;
    private ProgressBar questionProgressBar;
    private ImageView screenIcon;

    /**
     * Read again from the arguments on every onCreateView rather than from saved state, so it
     * defaults to false when the argument is absent.
     */
    private boolean isPreviewMode = false;

    public QuestionsContainerFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the reference as given. The next initView call shows element 0 of this list.
     */
    public void setStepsArrayList(ArrayList<Steps> stepsArrayList) {
        this.stepsArrayList = stepsArrayList;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The host activity is cast to DashboardActivity, so this fragment can only be attached to
        // that activity. The dashboard frame turns transparent, the toolbar shows the saved
        // mission title, and the drawer is unlocked.
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            if (((DashboardActivity) getActivity()).getFrameLayout() != null) {
                ((DashboardActivity) getActivity()).getFrameLayout().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorTransparent));
            }
            ((DashboardActivity) getActivity()).setToolbarTitle(new SavedPreference(getActivity()).getMissionTitle());
            ((DashboardActivity) getActivity()).showInstruction();
            ((DashboardActivity) getActivity()).unLockDrawer();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_question_container, container, false);
        questionProgressBar = rootView.findViewById(R.id.question_progress_bar);
        screenIcon = rootView.findViewById(R.id.img_screen_icon);

        // A null bundle means first creation, so the data comes from the arguments. Otherwise the
        // state written in onSaveInstanceState is used.
        if (savedInstanceState == null) {
            MissionDetailResponse missionDetailResponse = getArguments().getParcelable("missionDetailResponse");
            if (missionDetailResponse != null) {
                missionId = missionDetailResponse.getMissionId();
                // Persisting the id lets other code read the current mission from SavedPreference.
                new SavedPreference(getActivity()).storeMissionId(missionId);
                stepsArrayList = missionDetailResponse.getSteps();
            }
        } else {
            // The restored list is taken only when the key holds a non-null list.
            if (savedInstanceState.getParcelableArrayList("stepArrayList") != null) {
                stepsArrayList = savedInstanceState.getParcelableArrayList("stepArrayList");
            }
            // getInt yields 0 if the key was never written.
            missionId = savedInstanceState.getInt("missionId");
        }

        // Fragment arguments survive recreation, so this read works in both branches above.
        isPreviewMode = getArguments().getBoolean("isPreviewMode", false);

        TextView tvPreviewMode = rootView.findViewById(R.id.preview_mode);
        tvPreviewMode.setVisibility(isPreviewMode ? View.VISIBLE : View.GONE);

        // No step precedes the first one shown after the view is created.
        initView(null);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the remaining list lets a recreated fragment resume on the same head step.
        outState.putParcelableArrayList("stepArrayList", stepsArrayList);
        outState.putInt("missionId", missionId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Expects a View visibility constant such as View.VISIBLE or View.GONE. It does nothing when
     * no view has been created yet.
     */
    public void showProgressBar(int progressBarState) {
        if (rootView != null) {
            rootView.findViewById(R.id.progress_bar_layout).setVisibility(progressBarState);
        }
    }

    /**
     * With steps left, refreshes the progress labels for the head step and shows it. With none,
     * picks the end screen from the nested upload-flag map.
     */
    public void initView(Steps previousStep) {
        SavedPreference savedPreference = new SavedPreference(getContext());
        if (!stepsArrayList.isEmpty()) {
            refreshProgressLayout(stepsArrayList.get(0).getStepId());
            includeLayout(stepsArrayList, 0, missionId, previousStep);
        } else {
            // The map is keyed by user id, then by mission id. For example, {u1: {42: true}} with
            // user u1 and mission 42 goes to sendingMission. Mission 42 mapped to false, mission
            // 7, an unknown user or an empty map each fall through to confirmSubmission.
            if (savedPreference.getIsUploadingData() != null && !savedPreference.getIsUploadingData().isEmpty()) {
                Map<String, Map<Integer, Boolean>> isUploadingDataMap = savedPreference.getIsUploadingData();
                if (isUploadingDataMap.containsKey(savedPreference.getUserId())) {
                    Map<Integer, Boolean> missionIdBooleanMap = isUploadingDataMap.get(savedPreference.getUserId());
                    if (missionIdBooleanMap.containsKey(missionId)) {
                        if (missionIdBooleanMap.get(missionId)) {
                            sendingMission();
                        } else {
                            confirmSubmission();
                        }
                    } else {
                        confirmSubmission();
                    }
                } else {
                    confirmSubmission();
                }
            } else {
                confirmSubmission();
            }
        }
    }

    /**
     * The position arrives later through the callback, so the labels update after this method
     * returns. The callback writes to whatever rootView holds at that moment.
     */
    public void refreshProgressLayout(int stepId) {
        final SavedPreference savedPreference = new SavedPreference(getContext());
        // The stepId parameter holds the step id passed by the caller, while this.missionId is
        // the real mission id. The callback position becomes the current question number shown
        // in initProgress.
        new QuestionPositionAsyncTask(getActivity(), stepId, this.missionId, position -> {
            initProgress(rootView, savedPreference.getTotalQuestionLength(), position);

        }).execute();
    }

    /**
     * Preview mode skips the confirmation screen and goes straight to the completed screen. Both
     * paths replace the activity-level dashboard container, which removes this fragment.
     */
    private void confirmSubmission() {
        if (isPreviewMode) {
            completedMission(missionId);
        } else {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            Bundle args = new Bundle();
            Fragment selectedFragment = new ConfirmSubmission();
            args.putString("fragmentTag", "confirmSubmissionFragment");
            args.putInt("missionId", missionId);
            args.putBoolean("isPreviewMode", isPreviewMode);
            selectedFragment.setArguments(args);
            transaction.replace(R.id.container_for_dashboard_fragment, selectedFragment, args.getString("fragmentTag"));
            // commitAllowingStateLoss does not throw if the activity's state was already saved,
            // but the change may be lost on restore.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * The id is passed in, but the preview flag still comes from the field.
     */
    private void completedMission(int missionId) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Bundle args = new Bundle();
        Fragment selectedFragment = new CompleteMissionFragment();
        args.putString("fragmentTag", "completedMissionFragment");
        args.putInt("missionId", missionId);
        args.putBoolean("isPreviewMode", isPreviewMode);
        selectedFragment.setArguments(args);
        transaction.replace(R.id.container_for_dashboard_fragment, selectedFragment, args.getString("fragmentTag"));
        transaction.commitAllowingStateLoss();
    }

    /**
     * Unlike the other two end screens, no preview flag is passed here.
     */
    private void sendingMission() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Bundle args = new Bundle();
        Fragment selectedFragment = new SendingMissionFragment();
        args.putString("fragmentTag", "sendingMissionFragment");
        args.putInt("missionId", missionId);
        selectedFragment.setArguments(args);
        transaction.replace(R.id.container_for_dashboard_fragment, selectedFragment, args.getString("fragmentTag"));
        transaction.commitAllowingStateLoss();
    }

    @SuppressLint("InflateParams")
    public void includeLayout(final ArrayList<Steps> stepsArrayList, final int index, final int missionId, Steps previousStep) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Bundle args = new Bundle();
        args.putInt("missionId", missionId);
        args.putParcelable("steps", stepsArrayList.get(index));
        args.putInt("size", stepsArrayList.size());
        args.putBoolean("isPreviewMode", isPreviewMode);
        // The loading overlay is shown before the step fragment is built. Nothing in this method
        // hides it again.
        showProgressBar(View.VISIBLE);

        final Fragment selectedFragment;

        // Stays -1 when the step type matches none of the strings below, which sends the second
        // switch to its default, the under-development screen.
        int stepTypeIndex = -1;

        // A String switch throws NullPointerException if getType() returns null. Matching is exact
        // and case-sensitive.
        switch (stepsArrayList.get(index).getType()) {
            case "checkin":
                stepTypeIndex = 1;
                break;

            case "image":
                stepTypeIndex = 2;
                break;

            case "longtext":
                stepTypeIndex = 3;
                break;

            case "multi":
                stepTypeIndex = 4;
                break;

            case "netpromote":
                stepTypeIndex = 5;
                break;

            case "rate":
                stepTypeIndex = 6;
                break;

            case "record":
                stepTypeIndex = 7;
                break;

            case "video":
                stepTypeIndex = 8;
                break;

            case "single":
                stepTypeIndex = 9;
                break;

            case "emoji":
                stepTypeIndex = 10;
                break;

            case "textdisplay":
                stepTypeIndex = 0;
        }

        // Each case sets the header icon, creates the step fragment and stores its tag in args.
        // The default case leaves the icon from the previous step in place.
        switch (stepTypeIndex) {
            case 0:
                screenIcon.setImageResource(R.drawable.ic_text_display_dialog);
                selectedFragment = new TextDisplayFragment();
                args.putString("fragmentTag", "textDisplayFragment");
                selectedFragment.setArguments(args);
                break;

            case 1:
                screenIcon.setImageResource(R.drawable.ic_location_dialog);
                selectedFragment = new CheckInQuestionTypeFragment();
                args.putString("fragmentTag", "questionTypeCheckInFragment");
                selectedFragment.setArguments(args);
                break;

            case 2:
                screenIcon.setImageResource(R.drawable.ic_image_dialog);
                selectedFragment = new ImageQuestionTypeFragment();
                args.putString("fragmentTag", "questionTypeImageFragment");
                selectedFragment.setArguments(args);
                break;

            case 3:
                screenIcon.setImageResource(R.drawable.ic_long_question_type);
                selectedFragment = new LongTextQuestionTypeFragment();
                args.putString("fragmentTag", "questionTypeLongFragment");
                selectedFragment.setArguments(args);
                break;

            case 4:
                screenIcon.setImageResource(R.drawable.ic_multi_select);
                selectedFragment = new MultiChoiceQuestionTypeFragment();
                args.putString("fragmentTag", "questionTypeMultiChoiceFragment");
                selectedFragment.setArguments(args);
                break;

            case 5:
                screenIcon.setImageResource(R.drawable.ic_nps_question_type);
                selectedFragment = new NpsQuestionTypeFragment();
                args.putString("fragmentTag", "questionTypeNpsFragment");
                selectedFragment.setArguments(args);
                break;

            case 6:
                screenIcon.setImageResource(R.drawable.ic_star_dialog);
                selectedFragment = new RatingQuestionTypeFragment();
                args.putString("fragmentTag", "questionTypeRatingFragment");
                selectedFragment.setArguments(args);
                break;

            case 7:
                screenIcon.setImageResource(R.drawable.ic_record_question_type);
                selectedFragment = new RecordQuestionTypeFragment();
                args.putString("fragmentTag", "questionTypeRecordAudioFragment");
                selectedFragment.setArguments(args);
                break;

            case 8:
                screenIcon.setImageResource(R.drawable.ic_video_dialog);
                selectedFragment = new VideoQuestionTypeFragment();
                args.putString("fragmentTag", "questionTypeVideoFragment");
                selectedFragment.setArguments(args);
                break;

            case 9:
                screenIcon.setImageResource(R.drawable.ic_single_select);
                selectedFragment = new SingleChoiceQuestionTypeFragment();
                args.putString("fragmentTag", "questionTypeSingleChoiceFragment");
                selectedFragment.setArguments(args);
                break;

            case 10:
                screenIcon.setImageResource(R.drawable.ic_emoji);
                selectedFragment = new EmojiQuestionTypeFragment();
                args.putString("fragmentTag", "questionTypeEmojiFragment");
                selectedFragment.setArguments(args);
                break;

            default:
                selectedFragment = new UnderDevelopmentFragment();
                args.putString("fragmentTag", "underDevelopmentFragment");
                selectedFragment.setArguments(args);
        }

        // In preview mode the previous step is passed along to the next fragment
        if (previousStep != null && isPreviewMode) {
            args.putParcelable("previousStep", previousStep);
            selectedFragment.setArguments(args);
        }

        // The same tag string names both the fragment and, in preview mode, its back-stack entry.
        transaction.replace(R.id.container_question_frame, selectedFragment, args.getString("fragmentTag"));
        if (isPreviewMode) {
            // In preview mode every step is kept on the back stack
            transaction.addToBackStack(args.getString("fragmentTag"));
        }
        // A plain commit throws IllegalStateException if it runs after the activity has saved its
        // state, unlike the end-screen transactions above.
        transaction.commit();
    }

    /**
     * Fills "of total" and the current number, then sets the bar to step as a rounded percentage
     * of sizeOfQuestion.
     */
    private void initProgress(View rootView, int sizeOfQuestion, int step) {
        TextView totalQuestionNo = rootView.findViewById(R.id.tv_total_question_no);
        TextView tvCurrentQuestionNumber = rootView.findViewById(R.id.tv_current_question_no);
        // trim removes the separating space if the "of" string resource is empty.
        totalQuestionNo.setText((getResources().getString(R.string.of) + " " + sizeOfQuestion).trim());
        tvCurrentQuestionNumber.setText(String.valueOf(step));
        // step * 100 is an int product divided as a float, and adding 0.5 before the cast rounds
        // half up. For example, step 3 of 8 gives 300 / 8.0 = 37.5, which becomes 38.0 and then
        // 38. With sizeOfQuestion 0 the division gives NaN for step 0, which casts to 0, and
        // Infinity otherwise, which casts to Integer.MAX_VALUE.
        questionProgressBar.setProgress((int) ((step * 100 / (float) sizeOfQuestion) + 0.5));
    }
}
