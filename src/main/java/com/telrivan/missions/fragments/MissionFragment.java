/*
 * Loads the user's mission list from the server, stores it through MissionTableAsyncTask and shows
 * the result in a RecyclerView, with pull-to-refresh and a no-missions message. Every resume and
 * every swipe calls callAllMissionWebService. A non-empty reply goes to
 * handleMissionTableDatabase, whose callback fills the list; an empty reply, a server error or a
 * failed call hides the list and shows the message instead. Two loading indicators share the work:
 * the progress dialog for ordinary loads and the swipe spinner for pulls, and each exit path
 * clears whichever is active. The preview flag set at creation is copied into GlobalSingleton and
 * passed on to the database task and the adapter.
 */
package com.telrivan.missions.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.adapters.AllMissionAdapter;
import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.callbacks.SuccessCallback;
import com.telrivan.missions.database.MissionTableAsyncTask;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.network.RestClient;
import com.telrivan.missions.utils.GlobalSingleton;
import com.telrivan.missions.utils.InternetRetryDialog;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MissionFragment extends Fragment {
    /**
     * Kept so the asynchronous callbacks can reach the list and message views after onCreateView
     * has returned.
     */
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog pdDialog;
    /**
     * Read in onCreate from the arguments newInstance sets, so a fragment the system recreates
     * keeps it; a fragment built any other way stays in normal mode.
     */
    private boolean isPreviewMode = false;

    public static MissionFragment newInstance(boolean isPreviewMode) {
        MissionFragment missionFragment = new MissionFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("isPreviewMode", isPreviewMode);
        missionFragment.setArguments(arguments);
        return missionFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPreviewMode = getArguments() != null && getArguments().getBoolean("isPreviewMode", false);
        // Publishes the preview flag globally before any view is built, so other code reading
        // GlobalSingleton sees this screen's mode.
        GlobalSingleton.getInstance().isPreviewMode = isPreviewMode;
        ((DashboardActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.missions));
        ((DashboardActivity) getActivity()).hideInstruction();
        ((DashboardActivity) getActivity()).unLockDrawer();
        // This screen contributes no menu items.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mission, container, false);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marking the spinner as active before the call makes callAllMissionWebService
                // skip the progress dialog, so a pull shows only the spinner.
                swipeRefreshLayout.setRefreshing(true);
                callAllMissionWebService();
            }
        });
        pdDialog = TelriVanProgressDialog.progressDialog(getActivity());
        TextView tvPreviewMode = rootView.findViewById(R.id.preview_mode);
        tvPreviewMode.setVisibility(isPreviewMode ? View.VISIBLE : View.GONE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((DashboardActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.missions));
        ((DashboardActivity) getActivity()).hideInstruction();
        SavedPreference preference = new SavedPreference(getActivity());
        // Uploads the device token only when the saved flag says it has not been uploaded yet and
        // both the API key and the token are stored.
        if (!preference.isDeviceTokenUploaded() && !TextUtils.isEmpty(preference.getApiKey()) && !TextUtils.isEmpty(preference.getDeviceToken())) {
            Utils.callSaveTokenWebService(getActivity(), preference.getApiKey(), preference.getDeviceToken());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back to this screen refreshes the list.
        callAllMissionWebService();
    }

    private void callAllMissionWebService() {
        // For example, on resume the spinner is idle, so the dialog appears; after a swipe the
        // spinner is refreshing, so no dialog is shown.
        if (!swipeRefreshLayout.isRefreshing()) {
            Utils.showProgressDialog(pdDialog, getActivity());
        }
        // The request is keyed by the saved API key; enqueue runs it asynchronously, and on
        // Android Retrofit delivers the callbacks on the main thread.
        Call<List<AllMissionResponseModel>> allMissionCall = RestClient.getClient().getMissions(new SavedPreference(getActivity()).getApiKey());
        allMissionCall.enqueue(new Callback<List<AllMissionResponseModel>>() {
            @Override
            public void onResponse(Call<List<AllMissionResponseModel>> call, Response<List<AllMissionResponseModel>> response) {
                if (response.isSuccessful()) {
                    // If the fragment is no longer attached when a successful reply arrives, the
                    // reply is dropped.
                    if (getActivity() != null) {
                        if (!response.body().isEmpty()) {
                            // Indicators stay on here; the database task's callback clears them
                            // once the list is stored.
                            handleMissionTableDatabase(response.body());
                        } else {
                            if (swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            Utils.hideProgressDialog(pdDialog, getActivity());
                            rootView.findViewById(R.id.list_mission).setVisibility(View.GONE);
                            rootView.findViewById(R.id.tv_no_mission_available).setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // A non-success HTTP status also shows the empty state, then tries to read the
                    // server's message.
                    Utils.hideProgressDialog(pdDialog, getActivity());
                    rootView.findViewById(R.id.list_mission).setVisibility(View.GONE);
                    rootView.findViewById(R.id.tv_no_mission_available).setVisibility(View.VISIBLE);
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    try {
                        // The error body is read as text and Utils.getErrorMessage gives the
                        // server's message, or the generic one for an empty or non-JSON body; an
                        // IOException while reading is only printed.
                        String errorResponse = response.errorBody().string();
                        if (getActivity() != null) {
                            Utils.showTelriVanCustomDialog(getActivity(), Utils.getErrorMessage(getActivity(), errorResponse));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<AllMissionResponseModel>> call, Throwable t) {
                Utils.hideProgressDialog(pdDialog, getActivity());
                rootView.findViewById(R.id.list_mission).setVisibility(View.GONE);
                rootView.findViewById(R.id.tv_no_mission_available).setVisibility(View.VISIBLE);
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // An IOException means the request never got a reply, so a retry dialog is offered
                // whose onSuccess reruns the whole request, indicator logic included.
                if (t instanceof IOException) {
                    if (getActivity() != null) {
                        // Posting to a Handler defers showing the dialog to a later main-loop
                        // pass, after this callback has returned.
                        new Handler().post(new Runnable() {
                            public void run() {
                                final DialogFragment internetRetryDialog = InternetRetryDialog.newInstance(new SuccessCallback() {
                                    @Override
                                    public void onSuccess() {
                                        callAllMissionWebService();
                                    }
                                });
                                try {
                                    // The dialog is shown only if the activity is not finishing
                                    // and reports isFragmentResumed. A null activity by the time
                                    // the runnable runs, or a host that is not a
                                    // DashboardActivity, ends in the caught exceptions.
                                    if (!getActivity().isFinishing() && ((DashboardActivity) getActivity()).isFragmentResumed()) {
                                        internetRetryDialog.show(getActivity().getSupportFragmentManager(), null);
                                    }
                                } catch (NullPointerException | ClassCastException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } else {
                    // Any other failure shows the generic error message, also deferred and only
                    // while an activity is attached.
                    new Handler().post(new Runnable() {
                        public void run() {
                            if (getActivity() != null) {
                                Utils.showTelriVanCustomDialog(getActivity(), getString(R.string.error_something_went_wrong));
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the progress dialog when the fragment leaves its activity, since a request may
        // still be pending.
        Utils.hideProgressDialog(pdDialog, getActivity());
    }

    /**
     * @param body List of {@link AllMissionResponseModel}
     */
    private void handleMissionTableDatabase(List<AllMissionResponseModel> body) {
        // The database task receives the raw reply and the preview flag; the success callback
        // builds the list from the list the task returns, not from body.
        new MissionTableAsyncTask(getActivity(), body, isPreviewMode, new DBSuccessCallback() {
            @Override
            public void onSuccess(List<AllMissionResponseModel> allMissionResponseModelList, ArrayList<Steps> stepsArrayList, Bundle bundle) {
                Utils.hideProgressDialog(pdDialog, getActivity());
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // A screen left while the list was stored has no list to fill.
                if (getActivity() == null) {
                    return;
                }
                RecyclerView recyclerView = rootView.findViewById(R.id.list_mission);
                rootView.findViewById(R.id.tv_no_mission_available).setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // Each load installs a new adapter and layout manager; the adapter also receives
                // the swipe layout and the preview flag.
                AllMissionAdapter allMissionAdapter = new AllMissionAdapter(getActivity(), allMissionResponseModelList, swipeRefreshLayout, isPreviewMode);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setAdapter(allMissionAdapter);
            }

            @Override
            public void onSuccess(Bundle bundle) {
                // This outcome only stops the indicators; the list and the no-missions message
                // keep their previous visibility.
                Utils.hideProgressDialog(pdDialog, getActivity());
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }).execute();
    }
}
