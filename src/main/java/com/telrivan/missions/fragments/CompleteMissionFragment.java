/*
 * Shows the end-of-mission screen. It loads the mission's end message from the local database into
 * a scrollable text view, and in a separate background task sets the mission's status to "none"
 * and deletes its stored questions. A preview-mode flag from the arguments toggles a label and is
 * passed on when the user goes back to the mission list, which replaces this screen.
 */
package com.telrivan.missions.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.database.DBHelper;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.utils.SavedPreference;

public class CompleteMissionFragment extends Fragment implements View.OnClickListener {


    /**
     * Read from the arguments and forwarded to MissionFragment so the list opens in the same mode.
     */
    private boolean isPreviewMode = false;

    public CompleteMissionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DashboardActivity) getActivity()).unLockDrawer();
        ((DashboardActivity) getActivity()).setToolbarTitle(new SavedPreference(getActivity()).getMissionTitle());
        ((DashboardActivity) getActivity()).showInstruction();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_complete_mission, container, false);

        if (getArguments() != null) {
            // AsyncTask.execute runs tasks one at a time by default, so the end message is read
            // before the update task starts.
            setEndMessage(view, getArguments().getInt("missionId"));
            updateDatabase(getArguments().getInt("missionId"));
        }

        view.findViewById(R.id.btn_back_all_mission).setOnClickListener(this);
        isPreviewMode = getArguments() != null && getArguments().getBoolean("isPreviewMode", false);

        TextView textView = view.findViewById(R.id.preview_mode);
        textView.setVisibility(isPreviewMode ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Resets the stored mission and removes its questions. A missing mission skips both steps, and
     * any exception is logged, in which case closeDB is not reached.
     */
    private void updateDatabase(int missionId){
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    DBHelper dbHelper = new DBHelper(getActivity());
                    AllMissionResponseModel model = dbHelper.getMission(missionId);
                    if(model != null){
                        model.setMissionStatus("none");
                        dbHelper.updateTableOnStatusChange(model);
                        dbHelper.deleteQuestions(model.getMissionId());
                    }
                    dbHelper.closeDB();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * The bundle is filled on the background thread and read in onPostExecute on the main thread.
     * A missing key yields null text.
     */
    private void setEndMessage(View view, int missionId) {

        new AsyncTask<Void, Void, Void>() {
            Bundle bundle = new Bundle();

            @Override
            protected Void doInBackground(Void... voids) {

                DBHelper dbHelper = new DBHelper(getActivity());
                bundle = dbHelper.getWelcomeAndEndMessage(missionId);
                dbHelper.closeDB();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                TextView endMessage = view.findViewById(R.id.tv_end_mission);
                endMessage.setText(bundle.getString("endMessage"));
                endMessage.setMovementMethod(new ScrollingMovementMethod());
            }
        }.execute();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_back_all_mission:
                callMissionFragment();
                break;
        }
    }

    private void callMissionFragment() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        Bundle bundle = new Bundle();
        Fragment missionFragment = MissionFragment.newInstance(isPreviewMode);
        bundle.putString("fragmentTag", "missionFragment");
        missionFragment.getArguments().putAll(bundle);
        fragmentTransaction.replace(R.id.container_for_dashboard_fragment, missionFragment, bundle.getString("fragmentTag"));
        // Allows the commit even after the activity has saved its state, at the cost that this
        // replacement may be lost when that state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
