/*
 * Shows an eleven-point (0 to 10) rating question and saves the chosen score to the local answer
 * table. The user can also pick an explicit no-rating option when the step allows it. onCreateView
 * reads missionId and the Steps from the arguments and renders the question and attachments. It
 * then asynchronously inflates the numbered check boxes and the optional no-rating box into one
 * grid. Their listeners keep the shared fields rating and isNoAllowRate consistent with each
 * other and with the rating labels. The next menu action checks those fields and calls
 * storeRatingInDb, whose async task returns the refreshed step list to the parent
 * QuestionsContainerFragment.
 */
package com.telrivan.missions.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.AsyncLayoutInflater;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import java.util.Locale;

public class NpsQuestionTypeFragment extends BaseFragment {

    /**
     * True while the no-rating box is checked; it lets the next action save without a numeric
     * score.
     */
    private boolean isNoAllowRate = false;
    private ProgressDialog pdDialog;
    private int missionId;
    private DialogFragment customDialog;
    /**
     * Selected score from 0 to 10, or -1 when nothing is picked. It is read by the menu handler
     * and storeRatingInDb and kept across view recreation, so a rebuilt grid can show the earlier
     * choice again.
     */
    private int rating = -1;
    private Steps steps;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The host must be a DashboardActivity, since the casts below fail for any other activity.
        // setHasOptionsMenu is what makes the next actions reach onOptionsItemSelected.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ((DashboardActivity) getActivity()).unLockDrawer();
        ((DashboardActivity) getActivity()).setToolbarTitle(new SavedPreference(getActivity()).getMissionTitle());
        ((DashboardActivity) getActivity()).showInstruction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nps_question_typefragment, container, false);

        TextView ratingText = v.findViewById(R.id.text_selected_rating);
        GridLayout containerForRatingStar = v.findViewById(R.id.container_for_rating_star);
        final TextView textYourRating = v.findViewById(R.id.text_your_rating);
        final TextView textRatingDescription = v.findViewById(R.id.text_rating_description);
        final LinearLayout containerForTextYourRating = v.findViewById(R.id.container_for_text_your_rating);
        // The column count is set before any rating box is added, so the asynchronously inflated
        // views flow into the final grid shape.
        settingColumnCount(containerForRatingStar);

        pdDialog = TelriVanProgressDialog.progressDialog(getActivity());
        customDialog = TelriVanCustomDialog.newInstance(getActivity().getString(R.string.response_to_proceed_message));

        if (getArguments() != null) {
            missionId = getArguments().getInt("missionId");
            steps = getArguments().getParcelable("steps");
        }

        if (steps != null) {
            // Raw list whose index equals the score, so scaleLabels.get(7) is the label for rating
            // 7; a score past the list's end has no label.
            final ArrayList scaleLabels = (ArrayList) steps.getScaleLabels();

            // The question block is only set up when the step has text; otherwise the layout's
            // default question views are left as they are.
            if (!TextUtils.isEmpty(steps.getQuestion())) {
                // Put the Data into the Bundle
                Bundle data = new Bundle();
                data.putString("question", steps.getQuestion());
                data.putInt("questionComponentId", R.id.tv_question_long);
                data.putInt("eyeIconId", R.id.img_view_icon_long_question);
                Utils.initQuestion(getActivity(), v, data);
            }

            if (steps.getAttachments() != null && !steps.getAttachments().isEmpty()) {
                Utils.callAttachmentsView(this, v, steps.getAttachments());
            } else {
                v.findViewById(R.id.container_attachments).setVisibility(View.GONE);
            }

            // The stars are requested before the no-rating button. Both are added to the same
            // grid, and the button is found later by its string tag, not by position.
            inflatingRatingStar(11, containerForRatingStar, ratingText, textYourRating, textRatingDescription, scaleLabels, containerForTextYourRating);
            inflatingNoAllowRateButton(11, containerForRatingStar, textYourRating, textRatingDescription, ratingText, containerForTextYourRating);
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_preview_next:
            case R.id.action_next:

                Utils.hideKeyBoard(getView(), getActivity());

                // A numeric score is required unless the no-rating box is checked. In that case
                // rating was reset to -1, and storeRatingInDb saves -1 as the rating.
                if (!isNoAllowRate) {
                    if (rating > -1) {
                        storeRatingInDb();
                    } else if (getActivity() != null) {
                        Utils.showStepValidationAlert(getActivity(), customDialog);
                    }
                }
                else {
                    storeRatingInDb();
                }

                break;
        }
        // The item is always passed on to the superclass, even after handling the next action
        // here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the progress dialog when the fragment stops, so it does not stay on screen if the
        // save callback has not yet arrived.
        Utils.hideProgressDialog(pdDialog, getActivity());
    }

    private void settingColumnCount(GridLayout containerForRatingStar) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = getResources().getDisplayMetrics().density;
        // Converts the screen width from pixels to dp. For example, 1080 px at density 3 gives 360
        // dp.
        float widthInDp = metrics.widthPixels / density;
        float width = getActivity().getResources().getDimension(R.dimen.rating_question_each_star_width) / density;

        // Number of boxes per row is the dp width divided by the per-box width in dp, then capped
        // at six. With 360 and a width of 50 this gives 7, which the cap reduces to 6.
        int count = (int) (widthInDp / width);
        count = count > 6 ? 6 : count;
        containerForRatingStar.setColumnCount(count);
    }

    @SuppressLint("InflateParams")
    private void inflatingNoAllowRateButton(final int maxScale, final GridLayout containerForRatingStar, final TextView textYourRating, final TextView textRatingDescription, final TextView ratingText, final LinearLayout containerForTextYourRating) {

        // The no-rating button is only shown when allowNoRate is "1"
        if (steps.getAllowNoRate().equals("1")) {
            new AsyncLayoutInflater(getActivity()).inflate(R.layout.layout_no_rating_button, null, new AsyncLayoutInflater.OnInflateFinishedListener() {

                @Override
                public void onInflateFinished( View view, int resid, ViewGroup parent) {
                    final CheckBox checkBox = view.findViewById(R.id.checkBox_no_rating);
                    // A string tag keeps this box apart from the rating boxes, whose tags are the
                    // Integers 0 to 10. It is how the star click handler finds it with
                    // findViewWithTag.
                    checkBox.setTag("btn_no_rating");

                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // Checking no-rating clears every numeric box and hides all score
                            // text. It also resets rating to -1, so the two choices never hold at
                            // the same time.
                            if (isChecked) {
                                for (int i = 0; i < maxScale; i++) {
                                    CheckBox ratingCheckBox = containerForRatingStar.findViewWithTag(i);
                                    ratingCheckBox.setChecked(false);
                                }

                                checkBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
                                containerForTextYourRating.setVisibility(View.GONE);
                                textYourRating.setVisibility(View.GONE);
                                textRatingDescription.setVisibility(View.GONE);
                                ratingText.setText("");
                                ratingText.setVisibility(View.GONE);
                                rating = -1;
                                isNoAllowRate = true;
                            } else {
                                checkBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_rating));
                                isNoAllowRate = false;
                            }

                        }
                    });

                    containerForRatingStar.addView(view);
                    // The listener is attached first, so restoring a saved checked state fires it
                    // and reapplies the hidden-score layout after the view is rebuilt.
                    checkBox.setChecked(isNoAllowRate);
                }
            });
        }
    }

    @SuppressLint("InflateParams")
    private void inflatingRatingStar(final int maxScale, final GridLayout containerForRatingStar, final TextView ratingText, final TextView textYourRating, final TextView textRatingDescription, final ArrayList scaleLabels, final LinearLayout containerForTextYourRating) {
        AsyncLayoutInflater asyncLayoutInflater = new AsyncLayoutInflater(getActivity());
        for (int i = 0; i < maxScale; i++) {
            // A final copy of the loop index is needed because each inflation callback runs later
            // and must know which score its box represents.
            final int finalI = i;

            asyncLayoutInflater.inflate(R.layout.layout_rating_item, null, new AsyncLayoutInflater.OnInflateFinishedListener() {

                @Override
                public void onInflateFinished(View view, int resid, ViewGroup parent) {
                    final CheckBox ratingCheckBox = view.findViewById(R.id.checkBox1);
                    ratingCheckBox.setText(String.format(Locale.ENGLISH, "%d", finalI));
                    // The Integer tag is both the score value read back on click and the key other
                    // handlers use to find this box.
                    ratingCheckBox.setTag(finalI);

                    ratingCheckBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick( View view) {

                            // Clicking score n fills boxes 0..n and clears n+1..10. Tapping 3, for
                            // example, checks 0 to 3 in white and leaves 4 to 10 unchecked in sky
                            // colour, like a filled bar.
                            int current = (int) ratingCheckBox.getTag();

                            for (int i = 0; i <= current; i++) {
                                CheckBox ratingCheckBox = containerForRatingStar.findViewWithTag(i);
                                ratingCheckBox.setChecked(true);
                                ratingCheckBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
                            }
                            for (int i = current + 1; i < maxScale; i++) {
                                CheckBox ratingCheckBox = containerForRatingStar.findViewWithTag(i);
                                ratingCheckBox.setChecked(false);
                                ratingCheckBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorSky));
                            }
                            rating = current;

                            ratingText.setText(String.format(Locale.ENGLISH, "%d", current));
                            containerForTextYourRating.setVisibility(View.VISIBLE);
                            textYourRating.setVisibility(View.VISIBLE);
                            ratingText.setVisibility(View.VISIBLE);
                            textRatingDescription.setVisibility(View.VISIBLE);
                            // Picking a number cancels no-rating. The null check covers steps
                            // whose allowNoRate is not "1", where that box is never added.
                            isNoAllowRate = false;
                            CheckBox checkBox = containerForRatingStar.findViewWithTag("btn_no_rating");
                            if (checkBox != null) {
                                if (checkBox.isChecked()) {
                                    checkBox.setChecked(false);
                                }
                            }

                            // String.valueOf turns a null or missing label into the text "null",
                            // which is treated as no label.
                            String ratingDesciption = String.valueOf(current < scaleLabels.size() ? scaleLabels.get(current) : null);
                            if (ratingDesciption != null && !ratingDesciption.equals("null")) {
                                // A label that only repeats the number, such as "7" or "7.0" when
                                // labels arrive as decimals, is hidden rather than shown twice
                                // beside the score.
                                if (ratingDesciption.equals("" + current) || ratingDesciption.equals(current + ".0")) {
                                    textRatingDescription.setText("");
                                } else {
                                    textRatingDescription.setText(String.valueOf(scaleLabels.get(current)));
                                }
                            } else {
                                textRatingDescription.setText("");
                            }

                        }
                    });

                    containerForRatingStar.addView(view);
                    // Restore path for a rebuilt view. When a score was kept from before, each
                    // newly added box sets its own checked state and colour. It also reapplies the
                    // score text and description, using the same label rules as the click handler.
                    if (rating != -1) {
                        ratingCheckBox.setChecked(finalI <= rating ? true : false);
                        containerForTextYourRating.setVisibility(View.VISIBLE);
                        ratingText.setText(String.format(Locale.ENGLISH, "%d", rating));
                        containerForTextYourRating.setVisibility(View.VISIBLE);
                        textYourRating.setVisibility(View.VISIBLE);
                        ratingText.setVisibility(View.VISIBLE);
                        textRatingDescription.setVisibility(View.VISIBLE);
                        ratingCheckBox.setTextColor(ContextCompat.getColor(getActivity(), (finalI <= rating) ? R.color.colorWhite : R.color.colorSky));
                        String ratingDesciption = String.valueOf(rating < scaleLabels.size() ? scaleLabels.get(rating) : null);
                        if (ratingDesciption != null && !ratingDesciption.equals("null")) {
                            if (ratingDesciption.equals("" + rating) || ratingDesciption.equals(rating + ".0")) {
                                textRatingDescription.setText("");
                            } else {
                                textRatingDescription.setText(String.valueOf(scaleLabels.get(rating)));
                            }
                        } else {
                            textRatingDescription.setText("");
                        }
                    }
                }
            });

        }
    }

    /**
     * Builds the answer row for this user, mission and step with the upload flag at 0 and type
     * "netpromote". It then runs the database task behind the progress dialog.
     */
    private void storeRatingInDb() {

        AnswerModel model = new AnswerModel();
        model.setUserId(new SavedPreference(getActivity()).getUserId());
        model.setMissionId(missionId);
        model.setStepId(steps.getStepId());
        model.setRating(rating);
        model.setIsAnswerUploaded(0);
        model.setQuestionType("netpromote");
        // Size recorded for the mission is the score times 64; a rating of 7 gives 448, and no
        // rating (-1) gives 0.
        long size = Math.max(rating, 0) * 64L;

        Utils.storeSize(getActivity(),missionId,size);
        Utils.showProgressDialog(pdDialog ,getActivity());

        new AnswerTableAsyncTask(getActivity(), steps, model, new DBSuccessCallback() {
            @Override
            public void onSuccess( List<AllMissionResponseModel> data, ArrayList<Steps> stepsArrayList, Bundle bundle) {
                Utils.hideProgressDialog(pdDialog , getActivity());
                Fragment fragment = getParentFragment();

                if (fragment instanceof QuestionsContainerFragment) {
                    QuestionsContainerFragment questionsContainerFragment = (QuestionsContainerFragment) fragment;
                    questionsContainerFragment.setStepsArrayList(stepsArrayList);
                    questionsContainerFragment.initView(steps);
                }
            }

            @Override
            public void onSuccess( Bundle data) {
                Utils.hideProgressDialog(pdDialog , getActivity());
            }
        }).execute();
    }

    @Override
    public void onDestroy() {
        // Turns the options menu off and dismisses the validation dialog if it is showing. The
        // dialog reference is dropped so it is not held after the fragment is gone.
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
