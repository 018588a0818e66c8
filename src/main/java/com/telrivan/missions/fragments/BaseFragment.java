/*
 * Builds a question toolbar whose buttons are chosen from the fragment arguments. Preview mode
 * swaps the normal next button for the preview one. A previous button appears only when a
 * previousStep argument is present. Going back deletes the current step's stored answer, pops one
 * child fragment of a QuestionsContainerFragment parent, and refreshes its progress to the
 * previous step.
 */
package com.telrivan.missions.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.telrivan.missions.R;
import com.telrivan.missions.database.DeleteAnswerAsyncTask;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.Utils;

public class BaseFragment extends Fragment {


    public BaseFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu, menu);
        // getArguments() must be set, because it is read here without a null check. A missing
        // isPreviewMode reads as false.
        boolean isPreviewMode = getArguments().getBoolean("isPreviewMode");
        final Steps previousStep = getArguments().getParcelable("previousStep");

        final MenuItem actionNext = menu.findItem(R.id.action_next);
        final MenuItem actionPreviousPreview = menu.findItem(R.id.action_preview_previous);
        final MenuItem actionNextPreview = menu.findItem(R.id.action_preview_next);

        if (isPreviewMode) {
            actionNext.setVisible(false);
            actionNextPreview.setVisible(true);
            // Items with a custom action view do not send taps to onOptionsItemSelected on their
            // own, so each listener forwards the tap.
            actionNextPreview.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOptionsItemSelected(actionNextPreview);
                }
            });
        } else {
            actionNext.setVisible(true);
            actionNextPreview.setVisible(false);
            actionNext.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOptionsItemSelected(actionNext);
                }
            });
        }

        //Showing back arrow on toolbar
        if (previousStep != null) {
            actionPreviousPreview.setVisible(true);
            actionPreviousPreview.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The arguments are read at tap time. The answer delete runs asynchronously,
                    // so it may finish after the pop below.
                    int missionId = getArguments().getInt("missionId");
                    Steps stepOfAnswerToClear = getArguments().getParcelable("steps");
                    if (stepOfAnswerToClear != null) {
                        new DeleteAnswerAsyncTask(getActivity(), missionId, stepOfAnswerToClear).execute();
                    }
                    Utils.hideKeyBoard(getView(), getActivity());
                    Fragment parentFragment = getParentFragment();
                    // Only a QuestionsContainerFragment parent gets the pop and the progress
                    // refresh; with any other parent, the screen stays where it is.
                    if (parentFragment instanceof QuestionsContainerFragment) {
                        parentFragment.getChildFragmentManager().popBackStack();
                        ((QuestionsContainerFragment) parentFragment).refreshProgressLayout(previousStep.getStepId());
                    }
                }
            });
        } else {
            actionPreviousPreview.setVisible(false);
        }
    }
}
