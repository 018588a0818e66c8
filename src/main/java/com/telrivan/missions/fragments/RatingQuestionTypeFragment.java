/*
 * Shows one rating-scale question step: a row of numbered check boxes from the step's minimum to
 * maximum scale, an optional "no rating" box and an optional "explain why" text field. The user's
 * choice is kept in the fields rating and isNoAllowRate, which the star and no-rating listeners
 * both update. When the toolbar's next action is chosen, those fields are checked and the answer
 * is saved to the local answer table on a background task. After the save, the parent questions
 * container is asked to show the next step.
 */
package com.telrivan.missions.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.AsyncLayoutInflater;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.database.AnswerTableAsyncTask;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.Attachments;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.TelriVanCustomDialog;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RatingQuestionTypeFragment extends BaseFragment {
    /**
     * Step data read from the "steps" argument in onCreateView; it stays null when no arguments
     * were passed, and then no scale is built.
     */
    private Steps steps;
    private int missionId;
    /**
     * Selected scale value, or -1 while nothing is selected or after "no rating" is checked. It
     * lives on the fragment rather than the views, so it survives view re-creation and is used to
     * restore the stars after inflation.
     */
    private int rating = -1;
    private ProgressDialog pdDialog;
    /**
     * Lowest scale value; the next action treats any rating below it, including -1, as no answer.
     */
    private int minScale;
    private DialogFragment customDialog;
    private EditText editExplainWhy;
    private LinearLayout editExplainWhyLayout;
    /**
     * True while the "no rating" box is checked; a star click clears it and unchecks that box.
     */
    private boolean isNoAllowRate = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The casts below need the host activity to be a DashboardActivity; any other host throws
        // ClassCastException here.
        super.onCreate(savedInstanceState);
        // inflate the menu
        setHasOptionsMenu(true);
        // unlocking drawer
        ((DashboardActivity) getActivity()).unLockDrawer();
        // setting activity title
        ((DashboardActivity) getActivity()).setToolbarTitle(new SavedPreference(getActivity()).getMissionTitle());

        ((DashboardActivity) getActivity()).showInstruction();
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Star and no-rating views are not in this layout; they are inflated asynchronously and
        // added to the grid later.
        View view = inflater.inflate(R.layout.fragment_rating_question_type, container, false);

        final TextView ratingText = view.findViewById(R.id.text_selected_rating);
        final GridLayout containerForRatingStar = view.findViewById(R.id.container_for_rating_star);
        final TextView textYourRating = view.findViewById(R.id.text_your_rating);
        final TextView textRatingDescription = view.findViewById(R.id.text_rating_description);
        editExplainWhy = view.findViewById(R.id.et_explain_why);
        editExplainWhyLayout = view.findViewById(R.id.edit_explain_why_layout);
        TextView textExplainWhy = view.findViewById(R.id.text_explain_why);
        final LinearLayout containerForTextYourRating = view.findViewById(R.id.container_for_text_your_rating);

        // setting column count
        settingColumnCount(containerForRatingStar);

        // initialize progress dialog
        pdDialog = TelriVanProgressDialog.progressDialog(getActivity());

        // initializing custom dialog
        customDialog = TelriVanCustomDialog.newInstance(getActivity().getString(R.string.response_to_proceed_message));

        // Arguments hold "missionId" and the parcelable "steps"; without them both keep their
        // defaults and only the bare layout is returned.
        if (getArguments() != null) {
            missionId = getArguments().getInt("missionId");
            steps = getArguments().getParcelable("steps");
        }


        if (steps != null) {
            final int maxScale = steps.getScaleMax();
            minScale = steps.getScaleMin();
            Object scaleLabels = steps.getScaleLabels();
            // A value of 1 turns on the explain-why field; any other value leaves it hidden.
            int isWhy = steps.getIsWhy();


            if (!TextUtils.isEmpty(steps.getQuestion())) {
                Bundle bundle = new Bundle();
                bundle.putString("question", steps.getQuestion());
                bundle.putInt("questionComponentId", R.id.tv_question_long);
                bundle.putInt("eyeIconId", R.id.img_view_icon_long_question);
                Utils.initQuestion(getActivity(), view, bundle);
            }


            // attachments
            if (steps.getAttachments() == null || steps.getAttachments().isEmpty())
                view.findViewById(R.id.container_attachments).setVisibility(View.GONE);
            else
                callAttachmentsView(view, steps.getAttachments());

            //convert ArrayList<String> to HashMap
            final HashMap<String, String> scaleLabel;
            // Scale labels arrive either as a list or as a map. A list is turned into a map keyed
            // by position as a string, so ["Bad","Good"] becomes {"0":"Bad","1":"Good"}. A label
            // is later looked up by the selected rating value, not by its position.
            if (scaleLabels instanceof ArrayList) {
                scaleLabel = new HashMap<>();
                for (int i = 0; i < ((ArrayList) scaleLabels).size(); i++) {
                    scaleLabel.put(i + "", ((ArrayList) scaleLabels).get(i) + "");
                }
            } else {
                // Unchecked cast: any other non-null type throws ClassCastException here, while a
                // null label object leaves the map null.
                scaleLabel = (HashMap<String, String>) scaleLabels;
            }

            // inflating rating stars
            inflatingRatingStar(minScale, maxScale, containerForRatingStar, ratingText, textYourRating,
                    textRatingDescription, scaleLabel, containerForTextYourRating);

            // checking for no rating button
            inflatingNoAllowRateButton(maxScale, containerForRatingStar, textYourRating, textRatingDescription,
                    ratingText, containerForTextYourRating);


            // checking and adding edit text field for explaining why
            addingExplainWhyEditText(isWhy, textExplainWhy);
        }

        // resize window
        Utils.resizeWindowOnKeyBoardVisibility(this, false);


        return view;
    }


    // inflating additional field to explain why
    private void addingExplainWhyEditText(int isWhy, TextView textExplainWhy) {
        // Only reveals the field, which the layout hides by default; the next action then makes
        // text mandatory because it checks the field's visibility.
        if (isWhy == 1) {
            editExplainWhyLayout.setVisibility(View.VISIBLE);
            editExplainWhy.setVisibility(View.VISIBLE);
            textExplainWhy.setVisibility(View.VISIBLE);
            editExplainWhy.setMovementMethod(new ScrollingMovementMethod());
            // Stops the scrolling parent from taking the gesture, so a long answer can scroll
            // inside the field. Returning false lets the EditText still handle the touch normally.
            editExplainWhy.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    editExplainWhy.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }
    }

    // inflating no allow rate button
    @SuppressLint("InflateParams")
    private void inflatingNoAllowRateButton(final int maxScale, final GridLayout containerForRatingStar,
                                            final TextView textYourRating, final TextView textRatingDescription,
                                            final TextView ratingText, final LinearLayout containerForTextYourRating) {
        // The flag is compared as the string "1"; null or any other value leaves the button out.
        if (steps.getAllowNoRate() != null && steps.getAllowNoRate().equals("1")) {
            AsyncLayoutInflater inflater = new AsyncLayoutInflater(getActivity());
            inflater.inflate(R.layout.layout_no_rating_button, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(@NonNull View view, int resid, @Nullable ViewGroup parent) {
                    final CheckBox checkboxNoRating = view.findViewById(R.id.checkBox_no_rating);
                    // String tag that lets a star click find this box with findViewWithTag and
                    // uncheck it.
                    checkboxNoRating.setTag("btn_no_rating");
                    checkboxNoRating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // Checking "no rating" unchecks every star and hides the rating
                            // readout. Unchecking only restores the text colour and leaves the
                            // stars empty until one is clicked.
                            if (isChecked) {
                                // changing the color to sky and unchecking the star button and turn no rating button color to white
                                for (int index = minScale; index <= maxScale; index++) {
                                    CheckBox checkBox = containerForRatingStar.findViewWithTag(index);
                                    checkBox.setChecked(false);
                                    checkBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorSky));
                                }

                                checkboxNoRating.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));

                                containerForTextYourRating.setVisibility(View.GONE);
                                textYourRating.setVisibility(View.GONE);
                                textRatingDescription.setVisibility(View.GONE);
                                ratingText.setText("");
                                ratingText.setVisibility(View.GONE);

                                // setting no allow rate to true
                                rating = -1;
                                isNoAllowRate = true;
                            } else {
                                checkboxNoRating.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_rating));
                                isNoAllowRate = false;
                            }
                        }
                    });
                    // Added after its stars are queued, so it usually ends up after them in the
                    // grid.
                    containerForRatingStar.addView(view);
                    // Restores the previous state on view re-creation. If the value is true, this
                    // call also fires the listener above and clears the stars again.
                    checkboxNoRating.setChecked(isNoAllowRate);
                }
            });
        }
    }


    /**
     * Queues one inflation per scale value. Each star is added to the grid when its inflation
     * finishes, so the grid fills after onCreateView returns.
     */
    @SuppressLint("InflateParams")
    private void inflatingRatingStar(final int minScale, final int maxScale, final GridLayout containerForRatingStar,
                                     final TextView ratingText, final TextView textYourRating, final TextView textRatingDescription,
                                     final HashMap<String, String> scaleLabels, final LinearLayout containerForTextYourRating) {
        // inflating all the layout for rating star
        AsyncLayoutInflater inflater = new AsyncLayoutInflater(getActivity());
        for (int i = minScale; i <= maxScale; i++) {
            // Copied into a final local so each callback keeps its own scale value.
            final int finalScale = i;
            inflater.inflate(R.layout.layout_rating_item, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(@NonNull View view, int resid, @Nullable ViewGroup parent) {
                    final CheckBox checkBox = view.findViewById(R.id.checkBox1);
                    checkBox.setText(String.format(Locale.ENGLISH, "%d", finalScale));
                    // The tag is a boxed Integer. findViewWithTag(index) matches it by equals, so
                    // the loops below can find stars by number.
                    checkBox.setTag(finalScale);

                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A click fills the scale up to the tapped value. For example, with
                            // min 1, max 5 and a tap on 3, stars 1 to 3 are checked and white, 4
                            // and 5 are unchecked and sky-coloured, and rating becomes 3.
                            int value = (int) view.getTag();

                            // enabling check box from start to value
                            for (int index = minScale; index <= value; index++) {
                                CheckBox checkBox = containerForRatingStar.findViewWithTag(index);
                                checkBox.setChecked(true);
                                checkBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
                            }

                            // disabling check box from value + 1 till end
                            for (int index = value + 1; index <= maxScale; index++) {
                                CheckBox checkBox = containerForRatingStar.findViewWithTag(index);
                                checkBox.setChecked(false);
                                checkBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorSky));
                            }
                            rating = value;
                            containerForTextYourRating.setVisibility(View.VISIBLE);
                            ratingText.setText(String.format(Locale.ENGLISH, "%d", rating));
                            textYourRating.setVisibility(View.VISIBLE);
                            textRatingDescription.setVisibility(View.VISIBLE);
                            ratingText.setVisibility(View.VISIBLE);

                            isNoAllowRate = false;
                            CheckBox checkBoxNoRate = containerForRatingStar.findViewWithTag("btn_no_rating");
                            if (checkBoxNoRate != null && checkBoxNoRate.isChecked())
                                checkBoxNoRate.setChecked(false);

                            // labels may hold non-string values, so convert through Object
                            String description = String.valueOf((Object) scaleLabels.get(value + ""));
                            if (TextUtils.isEmpty(description) || description.equals("null"))
                                textRatingDescription.setText("");
                            else if (description.equals(value + "") || description.equals(value + ".0"))
                                textRatingDescription.setText("");
                            else
                                textRatingDescription.setText(description);

                        }
                    });

                    // When a star arrives after a rating already exists (for example after the
                    // view was rebuilt), the block below re-applies its checked state, colour and
                    // description.
                    containerForRatingStar.addView(view);

                    // changing the color and setting description
                    if (rating != -1) {
                        checkBox.setChecked(finalScale <= rating);
                        containerForTextYourRating.setVisibility(View.VISIBLE);
                        ratingText.setText(String.format(Locale.ENGLISH, "%d", rating));
                        textYourRating.setVisibility(View.VISIBLE);
                        textRatingDescription.setVisibility(View.VISIBLE);
                        ratingText.setVisibility(View.VISIBLE);
                        checkBox.setTextColor(ContextCompat.getColor(getActivity(), finalScale <= rating ? R.color.colorWhite : R.color.colorSky));

                        String description = String.valueOf((Object) scaleLabels.get(rating + ""));

                        if (TextUtils.isEmpty(description) || description.equals("null"))
                            textRatingDescription.setText("");
                        else if (description.equals(rating + "") || description.equals(rating + ".0"))
                            textRatingDescription.setText("");
                        else
                            textRatingDescription.setText(description);
                    }

                }
            });
        }
    }


    // setting the column for star as per screen size
    private void settingColumnCount(GridLayout containerForRatingStar) {
        // Columns are the screen width in dp divided by the star width in dp, cut to an int and
        // capped at 6. For example, a 360 dp width and a star width of 50 dp give 7, which is then
        // capped to 6.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        int columns = (int) (dpWidth / (getActivity().getResources().getDimension(R.dimen.rating_question_each_star_width) / density));
        if (columns > 6) columns = 6;
        containerForRatingStar.setColumnCount(columns);
    }

    /**
     * Puts an AttachmentFragment into the attachments container through this step's child fragment
     * manager, so it goes with the step. The fragment is tagged "attachmentFragment" and gets the attachment list as its
     * "attachments" argument.
     */
    private void callAttachmentsView(View view, ArrayList<Attachments> attachments) {
        view.findViewById(R.id.container_attachments).setVisibility(View.VISIBLE);
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("attachments", attachments);
        AttachmentFragment fragment = new AttachmentFragment();
        fragment.setArguments(bundle);
        transaction.replace(R.id.container_attachments, fragment, "attachmentFragment");
        transaction.commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both next actions validate the same way. A rating of at least minScale is needed unless
        // "no rating" is checked. The explain-why text must be non-blank whenever that field is
        // visible. Any failure shows the proceed-message dialog instead of saving.
        switch (item.getItemId()) {
            case R.id.action_next:
            case R.id.action_preview_next:
                // hide key board
                Utils.hideKeyBoard(getView(), getActivity());

                // select at list 1 rating check and explain why field
                if (!isNoAllowRate) {
                    if (editExplainWhy.getVisibility() == View.VISIBLE) {
                        if (!(rating < minScale || editExplainWhy.getText().toString().trim().equals(""))) {
                            storeRatingInLocalDB();
                        } else
                            Utils.showStepValidationAlert(getActivity(), customDialog);
                    } else {
                        if (rating < minScale) {
                            Utils.showStepValidationAlert(getActivity(), customDialog);
                        } else {
                            storeRatingInLocalDB();
                        }
                    }
                } else {
                    if (editExplainWhy.getVisibility() == View.VISIBLE) {
                        if (editExplainWhy.getText().toString().trim().equals("")) {
                            if (getActivity() != null)
                                Utils.showStepValidationAlert(getActivity(), customDialog);
                        } else {
                            storeRatingInLocalDB();
                        }
                    } else {
                        storeRatingInLocalDB();
                    }
                }
                break;
        }
        // Always passes the item on to the superclass, whether the answer was saved or not.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the answer as not yet uploaded, with question type "rate" and the current rating
     * (which is -1 when "no rating" was chosen).
     */
    private void storeRatingInLocalDB() {
        AnswerModel answerModel = new AnswerModel();
        answerModel.setUserId(new SavedPreference(getActivity()).getUserId());
        answerModel.setMissionId(missionId);
        answerModel.setStepId(steps.getStepId());
        answerModel.setRating(rating);
        answerModel.setIsAnswerUploaded(0);
        answerModel.setQuestionType("rate");

        // disk usage; no rating (-1) counts 0
        long length = Math.max(rating, 0) * 32;

        if (editExplainWhy.getVisibility() == View.VISIBLE) {
            answerModel.setRatingWhyResponse(editExplainWhy.getText().toString());
            length += Utils.getSizeOfString(editExplainWhy.getText().toString());
        } else {
            // A hidden explain-why field saves a null response, even if text was typed earlier.
            answerModel.setRatingWhyResponse(null);
        }

        // set disk usage
        Utils.storeSize(getActivity(), missionId, length);

        Utils.showProgressDialog(pdDialog, getActivity());
        // The save runs on a background task; the progress dialog shown just before is hidden in
        // either success callback.
        new AnswerTableAsyncTask(getActivity(), steps, answerModel, new DBSuccessCallback() {
            @Override
            public void onSuccess(List<AllMissionResponseModel> missions, ArrayList<Steps> stepsArrayList, Bundle bundle) {
                Utils.hideProgressDialog(pdDialog, getActivity());
                Fragment fragment = getParentFragment();
                if (fragment instanceof QuestionsContainerFragment) {
                    QuestionsContainerFragment questionsContainerFragment = (QuestionsContainerFragment) fragment;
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


    @Override
    public void onStop() {
        super.onStop();
        // Hides a progress dialog left open by an unfinished save, so it does not stay on screen
        // after the fragment stops.
        Utils.hideProgressDialog(pdDialog, getActivity());
    }


    @Override
    public void onDestroy() {
        // Dismisses the validation dialog if it is still showing and drops the reference before
        // the fragment goes away.
        setHasOptionsMenu(false);
        if (customDialog != null) {
            if (customDialog.isVisible())
                customDialog.dismiss();
            customDialog = null;
        }
        super.onDestroy();
    }
}
