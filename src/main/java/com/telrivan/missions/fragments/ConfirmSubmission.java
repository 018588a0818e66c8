/*
 * Shows the screen where a finished mission is either sent now or queued for later, with a message
 * giving the stored answer size for that mission. onCreateView reads the mission id and preview
 * flag from the arguments, builds the message from the per-user, per-mission byte total, and wires
 * both buttons. Submit now swaps in SendingMissionFragment, while submit later calls the server,
 * then marks the local mission "Pending Submission" on a background thread and swaps in
 * MissionFragment. In preview mode both buttons instead delete stored question answers and go
 * back. The host activity must be a DashboardActivity, since several calls cast to it.
 */
package com.telrivan.missions.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.callbacks.SuccessCallback;
import com.telrivan.missions.database.DBHelper;
import com.telrivan.missions.models.Request.SubmitMissionLaterRequestModel;
import com.telrivan.missions.models.Response.SubmitMissionLaterResponseModel;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.network.RestClient;
import com.telrivan.missions.utils.InternetRetryDialog;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfirmSubmission extends Fragment {

    /**
     * Read from the arguments in onCreateView and checked by both click listeners at click time,
     * so it can be set after they are registered.
     */
    private boolean isPreviewMode = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This screen has no menu, and the three calls below cast the host to DashboardActivity,
        // which throws for any other activity.
        setHasOptionsMenu(false);

        ((DashboardActivity) getActivity()).unLockDrawer();
        ((DashboardActivity) getActivity()).setToolbarTitle(new SavedPreference(getActivity()).getMissionTitle());
        ((DashboardActivity) getActivity()).showInstruction();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_submission, container, false);

        // One dialog instance is created per view and shared by the submit-later request, its
        // retries and the later database update, which each show or hide it.
        final ProgressDialog progressDialog = TelriVanProgressDialog.progressDialog(getActivity());

        if (getArguments() != null) {
            final int missionId = getArguments().getInt("missionId");

            // "0bytes" when no size is recorded for this mission.
            String totalSize = getTotalSize(missionId);

            String message = getString(R.string.submit_mission_now_immediate_message) + " " + totalSize+ ". "
                    + getString(R.string.submit_mission_later_archieve_message) + "\n \n"
                    + getString(R.string.submit_mission_later_with_wifi_message);

            ((TextView) view.findViewById(R.id.tv_confirm_submission)).setText(message);

            onClickSubmitNow(view, missionId);

            onClickSubmitLater(view, missionId, progressDialog);

            isPreviewMode = getArguments().getBoolean("isPreviewMode", false);

            TextView tvPreviewMode = view.findViewById(R.id.preview_mode);

            tvPreviewMode.setVisibility(isPreviewMode ? View.VISIBLE : View.GONE);
        }


        return view;
    }

    /**
     *  Fetch total size of the stored answers of a mission and return it in human readable form
     */

    private String getTotalSize(int missionId) {

        SavedPreference savedPref = new SavedPreference(getActivity());

        // The outer map is keyed by user id and the inner map by mission id, holding a byte count.
        Map<String, Map<Integer, Long>> totalMap = savedPref.getTotalSize();

        if (totalMap != null && !totalMap.isEmpty()) {

            Map<Integer, Long> totalSizeOfAnswerInBytes = totalMap.get(savedPref.getUserId());

            if (totalSizeOfAnswerInBytes != null && !totalSizeOfAnswerInBytes.isEmpty()) {

                long size = totalSizeOfAnswerInBytes.containsKey(missionId) ? totalSizeOfAnswerInBytes.get(missionId) : 0;

                String readableSize;
                // Sizes of 1024 bytes and below stay in bytes, so 1024 gives "1024bytes", and only
                // larger values are scaled.
                if(size>1024){
                    readableSize = getConvertedSize(size);
                }
                else{
                    readableSize = size+"bytes";
                }
                return readableSize;
            }
        }

        // Reached when no totals are stored at all or none are stored for the current user, so
        // nothing of this mission has been stored either.
        return "0bytes";
    }

    /**
     *  Human Readable file size
     */

    private String getConvertedSize(long sizeInBytes) {

        float value = sizeInBytes;

        int index = 0;

        DecimalFormat df = new DecimalFormat();

        // Rounds to at most two decimals in the default locale's pattern, so 1536 bytes shows as
        // 1.5 KB.
        df.setMaximumFractionDigits(2);

        // Stays null only if the loop never runs, which the caller rules out by calling this only
        // for sizes above 1024.
        String stringValue = null;

        /** 1kb = 1024bytes **/

        String [] power = {"KB", "MB", "GB"};

        // Each pass divides by 1024 once more and moves one unit up, stopping once the value is
        // 1024 or less. For 3,145,728 bytes the first pass gives 3072 (KB), which is still above
        // 1024, so the second pass gives 3 and returns "3 MB".
        while (value > 1024){

            switch (index){

                case 0:

                    // Restarts from the raw byte count, which equals the starting value because
                    // this case only runs on the first pass.
                    value = sizeInBytes;
                    value = value / 1024;
                    stringValue = df.format(value) + " " + power[index];
                    break;

                case 1:

                    value = value / 1024;
                    stringValue = df.format(value) + " " + power[index];
                    break;

                case 2:

                    value = value / 1024;
                    stringValue = df.format(value) + " " + power[index];
                    break;
            }
            index++;
        }

        return stringValue;
    }

    /**
     * Passes the mission id on to SendingMissionFragment under the same argument key this fragment
     * read it from.
     */
    private void onClickSubmitNow(View view, final int missionId) {
        view.findViewById(R.id.btn_submit_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPreviewMode) {

                    SendingMissionFragment sendingMissionFragment = new SendingMissionFragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                    Bundle arguments = new Bundle();
                    arguments.putString("fragmentTag", "sendingMissionFragment");
                    arguments.putInt("missionId", missionId);

                    sendingMissionFragment.setArguments(arguments);
                    // Replaces this fragment in the dashboard container and tags it with the same
                    // string passed in its arguments.
                    transaction.replace(R.id.container_for_dashboard_fragment, sendingMissionFragment, arguments.getString("fragmentTag"));
                    // commitAllowingStateLoss lets the swap go through even after the activity has
                    // saved its state, at the cost that the change can be lost if that state is
                    // later restored.
                    transaction.commitAllowingStateLoss();
                } else {
                    /* Delete all questions answers in preview mode */
                    updateDatabase();
                }
            }
        });
    }

    private void onClickSubmitLater(View view, final int missionId, final ProgressDialog progressDialog) {
        view.findViewById(R.id.btn_submit_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPreviewMode) {
                    // The request carries the stored API key and the mission id, and the id is
                    // read back from this model after success to update the local record.
                    SubmitMissionLaterRequestModel submitMissionLaterRequestModel = new SubmitMissionLaterRequestModel(new SavedPreference(getActivity()).getApiKey(), missionId);
                    callSubmissionLaterWebServie(progressDialog, submitMissionLaterRequestModel);
                } else {
                    updateDatabase();
                }
            }
        });
    }

    /**
     * Calls deleteQuestionAnswersRecord on a background thread, then goes back through the
     * activity's back handling once done, if the fragment is still attached. A failing delete is
     * only logged, so the back step still runs.
     */
    private void updateDatabase() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    DBHelper dbHelper = new DBHelper(getActivity());

                    dbHelper.deleteQuestionAnswersRecord();

                    dbHelper.closeDB();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        }.execute();
    }

    /**
     * Shows the shared progress dialog and sends the submit-later request asynchronously. Every
     * outcome hides the dialog, either in the error branches or after the local update on success.
     * Network failures offer a retry that calls this method again with the same request and
     * dialog.
     */
    private void callSubmissionLaterWebServie(final ProgressDialog progressDialog, final SubmitMissionLaterRequestModel submitMissionLaterRequestModel) {

        Utils.showProgressDialog(progressDialog, getActivity());

        Call<SubmitMissionLaterResponseModel> call = RestClient.getClient().getSubmitMissionLater(submitMissionLaterRequestModel);

        call.enqueue(new Callback<SubmitMissionLaterResponseModel>() {
            @Override
            public void onResponse(Call<SubmitMissionLaterResponseModel> call, Response<SubmitMissionLaterResponseModel> response) {
                if (response.isSuccessful()) {

                    // The local update needs a live activity for its database helper and fragment
                    // swap, so it is skipped if the fragment was detached while the request was in
                    // flight.
                    if (getActivity() != null)
                        updateMissionDB(submitMissionLaterRequestModel.getMissionId(), progressDialog); // Update mission database

                } else { // In case error response

                    Utils.hideProgressDialog(progressDialog, getActivity());
                    //  Get your error response here

                    try {
                        // The error body is read as a string and Utils.getErrorMessage gives the
                        // server's message, or the generic one for an empty or non-JSON body; only
                        // an IOException from reading it is caught.
                        String errorBodyString = response.errorBody().string();

                        if (getActivity() != null)
                            Utils.showTelriVanCustomDialog(getActivity(), Utils.getErrorMessage(getActivity(), errorBodyString)); // Show Your error dialog

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<SubmitMissionLaterResponseModel> call, Throwable t) {

                Utils.hideProgressDialog(progressDialog, getActivity());

                // An IOException marks a transport problem such as no connection, which gets a
                // retry dialog, while any other throwable gets a generic error message.
                if (t instanceof IOException) {
                    if (getActivity() != null)
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                showInternetAlert(new SuccessCallback() {
                                    @Override
                                    public void onSuccess() {
                                        callSubmissionLaterWebServie(progressDialog, submitMissionLaterRequestModel);
                                    }
                                });
                            }
                        });

                } else {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null)
                                Utils.showTelriVanCustomDialog(getActivity(), getString(R.string.error_something_went_wrong)); // Show Your error dialog
                        }
                    });
                }
            }
        });

    }

    /**
     * Loads the mission from the local database, sets its status to "Pending Submission" and
     * writes it back with insertItem, all off the main thread. Afterwards the progress dialog is
     * hidden and, if the fragment is still attached, the mission list replaces this screen.
     */
    private void updateMissionDB(final int missionId, final ProgressDialog progressDialog) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                DBHelper dbHelper = new DBHelper(getActivity());
                AllMissionResponseModel missionResponseModel = dbHelper.getMission(missionId);
                missionResponseModel.setMissionStatus("Pending Submission");
                dbHelper.insertItem(missionResponseModel);
                dbHelper.closeDB();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Utils.hideProgressDialog(progressDialog, getActivity());
                if (getActivity() != null)
                    callMissionFragment();
            }
        }.execute();
    }

    /**
     * Replaces this screen with a new MissionFragment in the dashboard container, tagged
     * missionFragment, with state loss allowed as in submit now.
     */
    private void callMissionFragment() {
        MissionFragment missionFragment = new MissionFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        Bundle arguments = new Bundle();
        arguments.putString("fragmentTag", "missionFragment");

        missionFragment.setArguments(arguments);
        transaction.replace(R.id.container_for_dashboard_fragment, missionFragment, arguments.getString("fragmentTag"));
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the retry dialog only when the activity is not finishing and DashboardActivity reports
     * the fragment as resumed. A null or non-dashboard activity lands in the catch and is only
     * logged.
     */
    private void showInternetAlert(final SuccessCallback successCallback) {
        DialogFragment internetRetryDialog = InternetRetryDialog.newInstance(new SuccessCallback() {
            @Override
            public void onSuccess() {
                successCallback.onSuccess();
            }
        });

        try {

            if (!getActivity().isFinishing() && ((DashboardActivity) getActivity()).isFragmentResumed()) {

                // Shown without a tag, and pressing retry in the dialog forwards to the callback
                // passed in.
                internetRetryDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        } catch (NullPointerException | ClassCastException e) {
            e.printStackTrace();
        }
    }

}
