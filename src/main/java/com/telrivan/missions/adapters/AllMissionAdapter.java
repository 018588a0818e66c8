/*
 * Displays a list of missions as rows and, when one is tapped, fetches that mission's details from
 * the REST client and opens the right dashboard screen for it. onBindViewHolder fills a row:
 * setMissionStatus and drawLeftItemView draw the state label and icons, and loadImage loads the
 * picture. A tap goes to handleItemClickListener. For a pending mission it first runs a local
 * MissionTableAsyncTask, then calls callMissionDetailService. That method stores the reply through
 * QuestionTableAsyncTask and then opens the instruction or questions fragment, or shows an alert
 * first. The adapter shares one progress dialog and clickedPosition across all requests, ignores
 * taps while the swipe refresh is running, and expects its context to be a FragmentActivity, since
 * navigation casts it.
 */
package com.telrivan.missions.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.callbacks.SuccessCallback;
import com.telrivan.missions.database.MissionTableAsyncTask;
import com.telrivan.missions.database.QuestionTableAsyncTask;
import com.telrivan.missions.fragments.InstructionFragment;
import com.telrivan.missions.fragments.QuestionsContainerFragment;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.MissionDetailResponse;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.network.RestClient;
import com.telrivan.missions.utils.InternetRetryDialog;
import com.telrivan.missions.utils.TelriVanCustomDialog;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Rows come straight from the list passed in, which the adapter keeps rather than copies, so
 * changes to that list show after the adapter is notified.
 */
public class AllMissionAdapter extends RecyclerView.Adapter<AllMissionAdapter.ViewHolder> {

    private List<AllMissionResponseModel> allMissionList;
    private Context context;
    /**
     * One dialog is shared by every request this adapter starts; each success, error and failure
     * path hides it again.
     */
    private ProgressDialog pdDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Adapter position of the last tapped row. It is set on every tap, even one ignored during a
     * refresh, and is read when a detail request starts.
     */
    private int clickedPosition;
    /**
     * Copied into every bundle handed to the opened fragments and passed to the pending-mission
     * database lookup.
     */
    private boolean isPreviewMode = false;

    public AllMissionAdapter(Context context, List<AllMissionResponseModel> allMissionList,
                             SwipeRefreshLayout swipeRefreshLayout, boolean isPreviewMode) {
        this.allMissionList = allMissionList;
        this.context = context;
        this.pdDialog = TelriVanProgressDialog.progressDialog(context);
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.isPreviewMode = isPreviewMode;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mission_list_item_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        // Reads the model at the holder's adapter position rather than the position argument; the
        // click listener below captures this same model.
        final AllMissionResponseModel allMissionResponseModel = allMissionList.get(holder.getAdapterPosition());
        // The arrow stays hidden until Glide reports the image as ready in loadImage.
        holder.getImageArrow().setVisibility(View.INVISIBLE);
        // Each row's state container is a quarter of the screen height, using integer division: a
        // 1920 px screen gives 480 px.
        holder.getContainerForMissionState().getLayoutParams().height = (Utils.getScreenHeight(context)) / 4;
        holder.getTextMission().setText(allMissionResponseModel.getTitle());
        // Only an exact "Active" shows the start date; any other status, such as "Expired", shows
        // the status text itself.
        if (allMissionResponseModel.getStatus().equals("Active")) {
            holder.getTextTimeStamp().setText(allMissionResponseModel.getStartDate());
        } else {
            holder.getTextTimeStamp().setText(allMissionResponseModel.getStatus());
        }
        // The first row hides its divider line and gets extra top padding. Other rows get the
        // layout's line and no padding back, since a recycled view may once have been row 0.
        if (holder.getAdapterPosition() == 0) {
            holder.getViewLine().setVisibility(View.INVISIBLE);
            int topPadding = (int) context.getResources().getDimension(R.dimen.mission_list_top_margin);
            holder.getParentLayoutMissionItem().setPadding(0, topPadding, 0, 0);
        } else {
            holder.getViewLine().setVisibility(View.VISIBLE);
            holder.getParentLayoutMissionItem().setPadding(0, 0, 0, 0);
        }
        setMissionStatus(holder, allMissionResponseModel);
        loadImage(holder, allMissionResponseModel);
        // A new listener is set on every bind, so a recycled view always acts on the model it was
        // last bound to.
        holder.getParentLayoutMissionItem().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (context != null) {
                    clickedPosition = holder.getAdapterPosition();
                    if (!swipeRefreshLayout.isRefreshing()) {
                        handleItemClickListener(holder, allMissionResponseModel);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return allMissionList != null ? allMissionList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift whenever rows are inserted or removed.
        return position;
    }

    /**
     * Requests one mission's details and, on a successful reply, saves them through
     * QuestionTableAsyncTask before choosing a screen. missionStatus and isExerciseBegun decide
     * the screen, and the holder is kept for the alert path. Each outcome hides the progress
     * dialog shown here.
     */
    private void callMissionDetailService(final ViewHolder holder, final String authToken, final int missionId, final String missionStatus, final boolean isExerciseBegun) {

        Utils.showProgressDialog(pdDialog, context);
        // The tapped mission is taken now, so a later tap can't change which one the reply opens.
        final AllMissionResponseModel mission = allMissionList.get(clickedPosition);
        Call<MissionDetailResponse> missionDetailServiceCall = RestClient.getClient().getMissionDetails(authToken, missionId, "1.4");

        missionDetailServiceCall.enqueue(new Callback<MissionDetailResponse>() {
            @Override
            public void onResponse(@NonNull Call<MissionDetailResponse> call, @NonNull Response<MissionDetailResponse> response) {
                if (response.isSuccessful()) {
                    // The bundle carries the title, the saved timestamp, the reply and the preview
                    // flag to whichever fragment opens next.
                    Bundle bundle = new Bundle();
                    bundle.putString("title", mission.getTitle());
                    // Integer.valueOf throws NumberFormatException if the timestamp string is not
                    // a plain integer.
                    bundle.putInt("timeStamp", Integer.valueOf(mission.getTimeStamp()));
                    bundle.putParcelable("missionDetailResponse", response.body());
                    bundle.putBoolean("isPreviewMode", isPreviewMode);

                    // Both callbacks below route by the same status rules except for one branch;
                    // whichever the task calls finishes the request.
                    new QuestionTableAsyncTask(context, bundle, 0, new DBSuccessCallback() {
                        @Override
                        public void onSuccess(List<AllMissionResponseModel> allMissionResponseModelList, ArrayList<Steps> stepsList, Bundle bundle) {
                            {
                                Utils.hideProgressDialog(pdDialog, context);
                                // Pending missions show an alert if the mission changed or was not
                                // begun on this device, and only otherwise open the question
                                // container. Other statuses that are not empty or "none" show the
                                // changed-mission alert or open the instructions. Empty or "none"
                                // opens the instructions directly. For example, "In Progress" with
                                // an unchanged timestamp opens the instructions here.
                                if (!TextUtils.isEmpty(missionStatus) && "pending".equalsIgnoreCase(missionStatus)) {
                                    if (bundle.getBoolean("isTimeStampChanged")) {
                                        // Action 0 means that confirming the alert opens the
                                        // instruction fragment, even for a pending mission.
                                        showAlertTimeStampChanged(holder, context.getResources().getString(R.string.mission_modified_message), bundle, 0);
                                    } else if (!isExerciseBegun) {
                                        showAlertTimeStampChanged(holder, context.getResources().getString(R.string.mission_begun_on_other_device_message), bundle, 0);
                                    } else {
                                        callQuestionContainerFragment(bundle);
                                    }
                                } else if (!TextUtils.isEmpty(missionStatus) && !"none".equalsIgnoreCase(missionStatus)) {
                                    if (bundle.getBoolean("isTimeStampChanged")) {
                                        showAlertTimeStampChanged(holder, context.getResources().getString(R.string.mission_modified_message), bundle, 0);
                                    } else {
                                        callInstructionFragment(bundle);
                                    }
                                } else {
                                    callInstructionFragment(bundle);
                                }
                            }
                        }

                        @Override
                        public void onSuccess(Bundle bundle) {

                            Utils.hideProgressDialog(pdDialog, context);
                            // Unlike the callback above, this one checks context before routing.
                            if (context != null) {
                                if (!TextUtils.isEmpty(missionStatus) && "pending".equalsIgnoreCase(missionStatus)) {
                                    if (bundle.getBoolean("isTimeStampChanged")) {
                                        showAlertTimeStampChanged(holder, context.getResources().getString(R.string.mission_modified_message), bundle, 0);
                                    } else if (!isExerciseBegun) {
                                        showAlertTimeStampChanged(holder, context.getResources().getString(R.string.mission_begun_on_other_device_message), bundle, 0);
                                    } else {
                                        callQuestionContainerFragment(bundle);
                                    }
                                } else if (!TextUtils.isEmpty(missionStatus) && !"none".equalsIgnoreCase(missionStatus)) {
                                    if (bundle.getBoolean("isTimeStampChanged")) {
                                        showAlertTimeStampChanged(holder, context.getResources().getString(R.string.mission_modified_message), bundle, 0);
                                    } else {
                                        callQuestionContainerFragment(bundle);
                                    }
                                } else {
                                    callInstructionFragment(bundle);
                                }
                            }
                        }
                    }).execute();
                } else {
                    // An HTTP error reply: the dialog shows a message taken from the error body,
                    // or the general message as a fallback.
                    Utils.hideProgressDialog(pdDialog, context);
                    String errorMsg;
                    String message = context.getString(R.string.error_something_went_wrong);
                    try {
                        // errorBody() is consumed once here; a body that can't be read, is empty
                        // or is not JSON shows the general message.
                        errorMsg = response.errorBody().string();
                        message = Utils.getErrorMessage(context, errorMsg);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Utils.showTelriVanCustomDialog(context, message);
                }
            }

            @Override
            public void onFailure(@NonNull Call<MissionDetailResponse> call, @NonNull Throwable t) {

                Utils.hideProgressDialog(pdDialog, context);
                // An IOException means the request never got a reply. The retry dialog repeats the
                // same call with the same arguments, unless a swipe refresh has started in the
                // meantime. Any other throwable shows only the general error.
                if (t instanceof IOException) {

                    DialogFragment dialogFragment = InternetRetryDialog.newInstance(new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            if (!swipeRefreshLayout.isRefreshing()) {
                                callMissionDetailService(holder, authToken, missionId, missionStatus, isExerciseBegun);
                            }
                        }
                    });

                    if (context != null) {
                        // The cast requires a FragmentActivity context, as every navigation path
                        // here does.
                        dialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), null);
                    }
                } else {
                    if (context != null) {
                        Utils.showTelriVanCustomDialog(context, context.getString(R.string.error_something_went_wrong));
                    }
                }
            }
        });
    }

    /**
     * Stores the title in preferences, puts the current preview flag into the bundle whatever it
     * held, and replaces the dashboard container with the instruction fragment. The commit is
     * skipped while the activity is finishing. commitAllowingStateLoss lets it run after state is
     * saved, at the cost of the change being lost on restore.
     */
    private void callInstructionFragment(Bundle bundle) {
        bundle.putBoolean("isPreviewMode", isPreviewMode);
        new SavedPreference(context).storeMissionTitle(bundle.getString("title"));
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        InstructionFragment newInstructionFragment = new InstructionFragment();
        newInstructionFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_for_dashboard_fragment, newInstructionFragment, "instructionFragment");
        if (!((Activity) context).isFinishing()) {
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Same swap as callInstructionFragment, but there is no finishing check and the preview flag
     * already in the bundle is not reset.
     */
    private void callQuestionContainerFragment(Bundle bundle) {
        new SavedPreference(context).storeMissionTitle(bundle.getString("title"));
        QuestionsContainerFragment questionsContainerFragment = new QuestionsContainerFragment();
        questionsContainerFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_for_dashboard_fragment, questionsContainerFragment, "questionContainerFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The match is case-sensitive, unlike the click handler's equalsIgnoreCase checks. Every
     * unmatched value, including "none", draws the not-started look.
     */
    private void setMissionStatus(ViewHolder holder, AllMissionResponseModel allMissionResponseModel) {
        switch (allMissionResponseModel.getMissionStatus()) {
            case "complete":
                drawLeftItemView(holder, context.getResources().getString(R.string.completed),
                        R.color.colorLightGreen, R.drawable.ic_mission_state_completed_mission, R.drawable.drawable_background_text_timestamp_completed_mission);
                break;
            case "In Progress":
                drawLeftItemView(holder, context.getResources().getString(R.string.in_progress),
                        R.color.transparent_red, R.drawable.ic_mission_state_in_progress, R.drawable.drawable_background_text_timestamp_inprogress_mission);
                break;
            case "pending":
                drawLeftItemView(holder, context.getResources().getString(R.string.pending_submission),
                        R.color.transparent_darkYellow, R.drawable.ic_mission_state_pending, R.drawable.drawable_background_text_timestamp_pending_mission);
                break;
            default:
                drawLeftItemView(holder, context.getResources().getString(R.string.not_started),
                        R.color.transparent_darkGreenish, R.drawable.ic_mission_state_not_started, R.drawable.drawable_background_text_timestamp_notstarted_mission);
                break;
        }
    }

    /**
     * Colours and labels the left part of the row. The label is trimmed, and the timestamp
     * container gets a state-specific background. On Lollipop and later the icon is set as the
     * view background, and before that as its image drawable.
     */
    private void drawLeftItemView(ViewHolder holder, String missionState, int textColor, int imageMissionState, int timeStampBackground) {
        holder.getTextMissionState().setTextColor(ContextCompat.getColor(context, textColor));
        holder.getTextMissionState().setText(missionState.trim());
        holder.getContainerForTimeStamp().setBackground(ContextCompat.getDrawable(context, timeStampBackground));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.getImageMissionState().setBackground(ContextCompat.getDrawable(context, imageMissionState));
        } else {
            holder.getImageMissionState().setImageDrawable(ContextCompat.getDrawable(context, imageMissionState));
        }
    }

    /**
     * The checks run in a fixed order. The expired status comes first, so a mission that is both
     * expired and pending shows the expired message. Complete missions only show a message. "none"
     * and "In Progress" fetch the details at once. Pending missions first read the local mission
     * table to learn whether the exercise was begun. Any other status does nothing.
     */
    private void handleItemClickListener(final ViewHolder holder, final AllMissionResponseModel allMissionResponseModel) {

        // check mission status
        if (allMissionResponseModel.getStatus().equalsIgnoreCase("Expired")) {
            if (context != null) {
                Utils.showTelriVanCustomDialog(context, context.getString(R.string.mission_expired_message));
            }
        } else if (allMissionResponseModel.getMissionStatus().equalsIgnoreCase("complete")) {
            if (context != null) {
                Utils.showTelriVanCustomDialog(context, context.getString(R.string.mission_complete_message));
            }
        } else if (allMissionResponseModel.getMissionStatus().equalsIgnoreCase("none")
                || allMissionResponseModel.getMissionStatus().equalsIgnoreCase("In Progress")) {
            // Passing false is harmless here, since isExerciseBegun is only read on the pending
            // path.
            callMissionDetailService(holder, new SavedPreference(context).getApiKey(), allMissionList.get(holder.getAdapterPosition()).getMissionId(), allMissionResponseModel.getMissionStatus(), false);
        } else if (allMissionResponseModel.getMissionStatus().equalsIgnoreCase("pending")) {
            if (context != null) {
                // The dialog is shown before the database task and again when the request starts.
                // If a refresh has begun by the time the task ends, the else branch below hides it
                // instead.
                Utils.showProgressDialog(pdDialog, context);
                new MissionTableAsyncTask(context, allMissionResponseModel.getMissionId(), isPreviewMode, new DBSuccessCallback() {
                    @Override
                    public void onSuccess(List<AllMissionResponseModel> allMissionResponseModelList, ArrayList<Steps> stepsList, Bundle bundle) {

                    }

                    @Override
                    public void onSuccess(Bundle bundle) {

                        if (!swipeRefreshLayout.isRefreshing()) {
                            // The tapped mission's own id, since the row may have left the list
                            // while the database task ran.
                            callMissionDetailService(holder, new SavedPreference(context).getApiKey(),
                                    allMissionResponseModel.getMissionId(), allMissionResponseModel.getMissionStatus(), bundle.getBoolean("isExerciseBegun"));
                        } else {
                            Utils.hideProgressDialog(pdDialog, context);
                        }
                    }
                }).execute();
            }
        }
    }

    /**
     * Uses the Glide builder API: the bitmap is centre-cropped and the transformed result is
     * cached on disk. A half-size thumbnail loads first and the placeholder shows until then. Both
     * listener methods return false, so Glide still handles the result and any error itself. Only
     * a successful load reveals the arrow.
     */
    private void loadImage(final ViewHolder holder, final AllMissionResponseModel model) {

        holder.getImageArrow().setVisibility(View.INVISIBLE);
        Glide.with(holder.getImageMission().getContext()).load(model.getImage()).asBitmap().centerCrop().diskCacheStrategy(DiskCacheStrategy.RESULT)
                .thumbnail(0.5f).listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                holder.getImageArrow().setVisibility(View.VISIBLE);
                return false;
            }
        }).placeholder(R.drawable.ic_place_holder).into(holder.getImageMission());
    }

    /**
     * Finds each row's child views once, when the row is inflated, so binding does no view
     * lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textMission, textTimeStamp, textMissionState;
        private ImageView imageMission, imageMissionState;
        private LinearLayout containerForMissionState, parentLayoutMissionItem;
        private View viewLine;
        private RelativeLayout containerForTimeStamp;
        private ImageView imageArrow;

        ViewHolder(View itemView) {
            super(itemView);
            setImageMissionState(itemView.findViewById(R.id.image_mission_state));
            setImageMission(itemView.findViewById(R.id.image_mission_image));
            setTextMission(itemView.findViewById(R.id.text_mission));
            setTextTimeStamp(itemView.findViewById(R.id.text_time_stamp));
            setTextMissionState(itemView.findViewById(R.id.text_mission_state));
            setContainerForMissionState(itemView.findViewById(R.id.container_for_mission_state));
            setContainerForTimeStamp(itemView.findViewById(R.id.container_for_timestamp_mission));
            setViewLine(itemView.findViewById(R.id.viewLine));
            setParentLayoutMissionItem(itemView.findViewById(R.id.container_for_mission_item));
            setImageArrow(itemView.findViewById(R.id.img_arrow));


        }

        TextView getTextMission() {
            return textMission;
        }

        void setTextMission(TextView textMission) {
            this.textMission = textMission;
        }

        TextView getTextTimeStamp() {
            return textTimeStamp;
        }

        void setTextTimeStamp(TextView textTimeStamp) {
            this.textTimeStamp = textTimeStamp;
        }

        TextView getTextMissionState() {
            return textMissionState;
        }

        void setTextMissionState(TextView textMissionState) {
            this.textMissionState = textMissionState;
        }

        ImageView getImageMission() {
            return imageMission;
        }

        void setImageMission(ImageView imageMission) {
            this.imageMission = imageMission;
        }

        ImageView getImageMissionState() {
            return imageMissionState;
        }

        void setImageMissionState(ImageView imageMissionState) {
            this.imageMissionState = imageMissionState;
        }

        LinearLayout getContainerForMissionState() {
            return containerForMissionState;
        }

        void setContainerForMissionState(LinearLayout containerForMissionState) {
            this.containerForMissionState = containerForMissionState;
        }

        RelativeLayout getContainerForTimeStamp() {
            return containerForTimeStamp;
        }

        void setContainerForTimeStamp(RelativeLayout containerForTimeStamp) {
            this.containerForTimeStamp = containerForTimeStamp;
        }

        View getViewLine() {
            return viewLine;
        }

        void setViewLine(View viewLine) {
            this.viewLine = viewLine;
        }

        LinearLayout getParentLayoutMissionItem() {
            return parentLayoutMissionItem;
        }

        void setParentLayoutMissionItem(LinearLayout parentLayoutMissionItem) {
            this.parentLayoutMissionItem = parentLayoutMissionItem;
        }

        ImageView getImageArrow() {
            return imageArrow;
        }

        void setImageArrow(ImageView imageArrow) {
            this.imageArrow = imageArrow;
        }
    }

    /**
     * Shows a message dialog whose confirm callback runs the given action. Action 0 opens the
     * instructions, 1 opens the question container, and 2 requests the details again with a null
     * status. Every caller in this adapter passes 0. If the dialog cannot be shown, no navigation
     * happens at all.
     */
    private void showAlertTimeStampChanged(final ViewHolder holder, String message, final Bundle bundle, final int action) {
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        TelriVanCustomDialog alertDialog = TelriVanCustomDialog.newInstance(message, false, new SuccessCallback() {
            @Override
            public void onSuccess() {
                switch (action) {
                    case 0:
                        callInstructionFragment(bundle);
                        break;
                    case 1:
                        callQuestionContainerFragment(bundle);
                        break;
                    case 2:
                        if (!swipeRefreshLayout.isRefreshing()) {
                            callMissionDetailService(holder, new SavedPreference(context).getApiKey(),
                                    allMissionList.get(holder.getAdapterPosition()).getMissionId(), null, false);
                        }
                        break;
                }
            }
        });
        try {
            // The dialog appears only while the activity is not finishing and a DashboardActivity
            // reports its fragment as resumed. If the context is another Activity, the cast
            // throws, the catch below logs it, and nothing is shown.
            if (context != null && !((Activity) context).isFinishing() && ((DashboardActivity) context).isFragmentResumed()) {
                // The isAdded check keeps this dialog instance from being shown twice.
                if (!alertDialog.isAdded()) {
                    alertDialog.show(fragmentManager, null);
                }
            }
        } catch (ClassCastException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
