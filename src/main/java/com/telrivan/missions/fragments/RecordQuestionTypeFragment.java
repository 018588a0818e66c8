/*
 * Records one microphone answer for an audio step to a file, plays it back, deletes it on request,
 * and on Next saves the file path as the step's answer. A Chronometer shows elapsed time, and
 * inValidateViews sets which of the start, stop, play and close buttons are visible. The recorder
 * is built in onStart and released in onStop, so recorder actions rely on onStart having run; its
 * byte limit comes from maxFileSizeInBytes, which onCreateView fills from the step first. Actions
 * that need storage or microphone access go through checkPermissions and, once granted, resume in
 * onRequestPermissionsResult under the same request code.
 */
package com.telrivan.missions.fragments;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.callbacks.SuccessCallback;
import com.telrivan.missions.database.AnswerTableAsyncTask;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.CustomAudioRecorder;
import com.telrivan.missions.utils.HelpType;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;
import com.telrivan.missions.utils.ViewHelpPopup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for button clicks, playback completion, player info and the
 * recorder's size limit.
 */
public class RecordQuestionTypeFragment extends BaseFragment implements MediaPlayer.OnCompletionListener, CustomAudioRecorder.MaxFileSizeReachedListener, MediaPlayer.OnInfoListener, View.OnClickListener {
    /**
     * Step parcel from the arguments; it supplies the question, attachments, maximum size and step
     * id.
     */
    private Steps steps;
    private ProgressDialog pdDialog;
    private View view;
    private MediaPlayer player = null;
    /**
     * Reset to zero by setting its base to the current elapsedRealtime whenever recording or
     * playback stops.
     */
    private Chronometer chronometer;
    /**
     * Offset added to the chronometer base when recordingStart continues a recorder that is not
     * stopped.
     */
    private long timeWhenStopped = 0;
    /**
     * Path of the current recording, set on each new start; it outlives the view and is used for
     * playback, deletion and saving.
     */
    private String audioPath;
    private CustomAudioRecorder audioRecorder;
    /**
     * Byte cap handed to the recorder in initCustomAudioRecorder.
     */
    private long maxFileSizeInBytes;
    /**
     * Set in onFileSizeReached and cleared again in the recorder's onStop callback.
     */
    private boolean fileSizeReached;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getActivity() != null) {
            ((DashboardActivity) getActivity()).unLockDrawer();
            ((DashboardActivity) getActivity()).setToolbarTitle(new SavedPreference(getActivity()).getMissionTitle());
            ((DashboardActivity) getActivity()).showInstruction();
            // Keeps the display awake while this step is shown so the device does not sleep
            // mid-recording; nothing in this class clears the flag.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_record_question_type, container, false);
        // Hardware volume keys then adjust the music stream, the stream used for playback.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        view.findViewById(R.id.btn_help_record_question).setOnClickListener(this);
        pdDialog = TelriVanProgressDialog.progressDialog(getActivity());
        chronometer = view.findViewById(R.id.tv_record_timer);

        if (getArguments() != null) {
            steps = getArguments().getParcelable("steps");
        }
        if (steps != null) {
            if (!TextUtils.isEmpty(steps.getQuestion())) {
                Bundle bundle = new Bundle();
                bundle.putString("question", steps.getQuestion());
                bundle.putInt("questionComponentId", R.id.tv_question_long);
                bundle.putInt("eyeIconId", R.id.img_view_icon_long_question);
                Utils.initQuestion(getActivity(), view, bundle);
            }
            if (steps.getAttachments() != null && !steps.getAttachments().isEmpty()) {
                Utils.callAttachmentsView(this, view, steps.getAttachments());
            } else {
                view.findViewById(R.id.container_attachments).setVisibility(View.GONE);
            }
            // The maximum size is multiplied by 1,000,000, so 5 gives 5,000,000 bytes. This runs
            // before onStart, so initCustomAudioRecorder picks the value up.
            maxFileSizeInBytes = steps.getMaxSize() * 1000000;
        }
        initButtons();
        // Fields survive view recreation, so if a recording path already exists the play/close
        // layout replaces the start-only layout that initButtons just set.
        if (!TextUtils.isEmpty(audioPath)) {
            inValidateViews(4);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_start_recording:
                // Request codes 2, 206 and 4 come back through onRequestPermissionsResult, which
                // runs the same action once everything is granted.
                if (checkPermissions(2)) {
                    recordingStart();
                }
                break;
            case R.id.img_close_recording:
                if (checkPermissions(206))
                    close();
                break;
            case R.id.img_play_recording:
                startPlaying();
                break;
            case R.id.img_stop_recording:
                // The stop button serves both modes: while playing it stops playback, otherwise it
                // puts the recorder into the stopped state.
                if (player != null && player.isPlaying())
                    stopPlaying();
                else if (checkPermissions(4))
                    audioRecorder.setRecorderState(CustomAudioRecorder.STATE_STOPPED);
                break;
            case R.id.btn_help_record_question:
                viewHelpCustomDialog();
                break;
        }
    }

    private void initCustomAudioRecorder() {
        // At 44100 samples per second, mono, 2 bytes per sample, that is 88,200 bytes of samples
        // per second, so a 5,000,000-byte cap holds roughly 56 seconds.
        audioRecorder = new CustomAudioRecorder(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecorder.setThreadMaxFileSizeInBytes(maxFileSizeInBytes);
        audioRecorder.setMaxFileSizeReachedListener(this);
    }

    private void recordingStart() {
        // a stopped recorder starts a new recording file
        if (audioRecorder.getRecorderState() == CustomAudioRecorder.STATE_STOPPED) {
            // Each new start gets a fresh path; the previous recording's file is not deleted here.
            audioPath = Utils.getAudioPath(getActivity());
            audioRecorder.setAudioPath(audioPath);

            // On stop the timer is zeroed and play/close is shown; on error the timer is zeroed,
            // the file is deleted through close and the start button returns.
            audioRecorder.startRecorder(new CustomAudioRecorder.AudioRecorderEventListener() {
                @Override
                public void onStop() {
                    chronometer.stop();
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    if (fileSizeReached) {
                        fileSizeReached = false;
                    }
                    inValidateViews(4);
                }

                @Override
                public void onError(Exception e) {
                    chronometer.stop();
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    close();
                    // close also sets layout 1, but only after its background deletion finishes;
                    // this call shows it at once.
                    inValidateViews(1);
                }
            });

            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
        } else {
            // Continuing an existing recorder: the timer restarts offset by timeWhenStopped and
            // the recorder is set to the resumed state.
            chronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
            chronometer.start();
            audioRecorder.setRecorderState(CustomAudioRecorder.STATE_RESUMED);
        }
        // Both branches end with only the stop button visible.
        inValidateViews(2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_preview_next:
            case R.id.action_next:
                Utils.hideKeyBoard(getView(), getActivity());
                // Any playback or active recording is stopped first. The answer is saved only if
                // the file exists; otherwise a validation alert is shown.
                handleRecorderOnNext();
                if (Utils.fileExist(audioPath)) {
                    saveAudiPathLocalDB();
                } else {
                    if (getActivity() != null)
                        Utils.showStepValidationAlert(getActivity(), null);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleRecorderOnNext() {
        // Playback takes precedence. The recorder is stopped and released only in states 1 or 3,
        // after which audioRecorder stays null until the next onStart.
        if (player != null && player.isPlaying())
            releaseMediaPlayer();
        else if (audioRecorder != null)
            if (audioRecorder.getRecorderState() == CustomAudioRecorder.STATE_RECORDING
                    || audioRecorder.getRecorderState() == CustomAudioRecorder.STATE_RESUMED) {

                audioRecorder.setRecorderState(CustomAudioRecorder.STATE_STOPPED);
                releaseCustomRecorder();
            }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopPlaying();
    }

    private void initButtons() {
        view.findViewById(R.id.img_start_recording).setOnClickListener(this);
        view.findViewById(R.id.img_close_recording).setOnClickListener(this);
        view.findViewById(R.id.img_play_recording).setOnClickListener(this);
        view.findViewById(R.id.img_stop_recording).setOnClickListener(this);
        inValidateViews(1);
    }

    private void viewHelpCustomDialog() {
        ViewHelpPopup viewHelpPopup = ViewHelpPopup.newInstance(HelpType.AUDIO);
        viewHelpPopup.show(getActivity().getSupportFragmentManager(), null);
    }

    private boolean checkPermissions(int requestCode) {
        // All three permissions are needed. Only the denied ones are requested, and false tells
        // the caller to skip its action for now.
        String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO};
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        if (!deniedPermissions.isEmpty()) {
            requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
            return false;
        }
        return true;
    }

    private void startPlaying() {
        // An earlier player is released and a new one created on each call. prepare() runs
        // synchronously; on an IOException the player is released and the user told.
        releaseMediaPlayer();
        player = new MediaPlayer();
        try {
            player.setDataSource(audioPath);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            releaseMediaPlayer();
            Utils.showTelriVanCustomDialog(getActivity(), getString(R.string.error_something_went_wrong));
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Starts audio, restarts the timer from zero and shows layout 5, which adds the
                // stop button to layout 4's.
                player.start();
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
                inValidateViews(5);
            }
        });
        player.setOnCompletionListener(this);
    }

    private void stopPlaying() {
        chronometer.stop();
        chronometer.setBase(SystemClock.elapsedRealtime());
        inValidateViews(4);
        releaseMediaPlayer();
    }

    /**
     * Order matters: the timer is zeroed and the recorder stopped before the file is deleted; the
     * player is released and layout 1 shown only after deletion completes.
     */
    private void close() {
        chronometer.stop();
        chronometer.setBase(SystemClock.elapsedRealtime());
        stopRecording();
        processDelete(new SuccessCallback() {
            @Override
            public void onSuccess() {
                releaseMediaPlayer();
                inValidateViews(1);
            }
        });
    }

    private void processDelete(final SuccessCallback successCallback) {
        // The size is computed as in onCreateView, so 5 gives 5,000,000 bytes. The recorder reads
        // maxFileSizeInBytes only in initCustomAudioRecorder, so this value applies from the next
        // onStart.
        maxFileSizeInBytes = steps.getMaxSize() * 1000000;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // The deletion result is not checked; onPostExecute runs the callback either way.
                return Utils.deleteFile(audioPath);
            }

            @Override
            protected void onPostExecute(Boolean delete) {
                super.onPostExecute(delete);
                Utils.hideProgressDialog(pdDialog, getActivity());
                releaseMediaPlayer();
                successCallback.onSuccess();
            }
        }.execute();
    }

    private void saveAudiPathLocalDB() {
        AnswerModel answerModel = new AnswerModel();
        SavedPreference savedPreference = new SavedPreference(getActivity());
        answerModel.setUserId(savedPreference.getUserId());
        // getArguments is read without a null check, so it must be present when Next is pressed.
        answerModel.setMissionId(getArguments().getInt("missionId"));
        answerModel.setStepId(steps.getStepId());
        answerModel.setIsAnswerUploaded(0);
        answerModel.setQuestionType("record");

        // When the file exists, its byte size is added to the mission's stored total; otherwise an
        // empty path is saved.
        if (Utils.fileExist(audioPath)) {
            answerModel.setAudioPath(audioPath);
            long size = Utils.calculateFileSizeInBytes(audioPath);
            Utils.storeSize(getActivity(), getArguments().getInt("missionId"), size);
        } else answerModel.setAudioPath("");

        Utils.showProgressDialog(pdDialog, getActivity());
        // The database write runs asynchronously. The list form of onSuccess passes the refreshed
        // steps to a parent QuestionsContainerFragment and calls its initView with this step; the
        // bundle form only hides the dialog.
        new AnswerTableAsyncTask(getActivity(), steps, answerModel, new DBSuccessCallback() {
            @Override
            public void onSuccess(List<AllMissionResponseModel> allMissions, ArrayList<Steps> allSteps, Bundle bundle) {
                Utils.hideProgressDialog(pdDialog, getActivity());
                Fragment fragment = getParentFragment();
                if (fragment instanceof QuestionsContainerFragment) {
                    QuestionsContainerFragment questionsContainerFragment = (QuestionsContainerFragment) fragment;
                    questionsContainerFragment.setStepsArrayList(allSteps);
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
    public void onStart() {
        super.onStart();
        // Paired with releaseCustomRecorder in onStop, so each visible period gets a fresh
        // recorder with the current maxFileSizeInBytes.
        initCustomAudioRecorder();
    }

    @Override
    public void onStop() {
        // Hides the dialog and frees the player and recorder before the base class stops.
        Utils.hideProgressDialog(pdDialog, getActivity());
        releaseMediaPlayer();
        releaseCustomRecorder();
        super.onStop();
    }

    private void releaseCustomRecorder() {
        stopRecording();
        // Until the next onStart, recorder actions find no recorder.
        audioRecorder = null;
    }

    private void releaseMediaPlayer() {
        if (player != null) {
            // stop() is called only while playing, but release() always runs; nulling the field
            // lets later checks see that there is no player.
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Compares the info code with MediaRecorder's max-file-size code and only zeroes the
        // timer; returning false marks the info as not handled.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            chronometer.stop();
            chronometer.setBase(SystemClock.elapsedRealtime());
        }
        return false;
    }

    private void stopRecording() {
        if (audioRecorder != null) {
            // Only a recording or resumed recorder is stopped; a stopped or null recorder is left alone.
            if (audioRecorder.getRecorderState() == CustomAudioRecorder.STATE_RESUMED || audioRecorder.getRecorderState() == CustomAudioRecorder.STATE_RECORDING)
                audioRecorder.setRecorderState(CustomAudioRecorder.STATE_STOPPED);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any single denial cancels the action; an empty result array, from an interrupted
        // request, counts as denied.
        boolean denied = grantResults.length == 0;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                denied = true;
                break;
            }
        }
        if (!denied) {
            switch (requestCode) {
                case 206:
                    close();
                    break;
                case 2:
                    recordingStart();
                    break;
                case 3:
                    audioRecorder.setRecorderState(CustomAudioRecorder.STATE_RECORDING);
                    break;
                case 4:
                    stopRecording();
                    break;
            }
        }
    }

    /**
     * Layouts: 1 shows start only, 2 shows stop only, 3 shows start and stop, 4 shows play and
     * close, and 5, while playing, play, stop and close.
     */
    private void inValidateViews(int status) {
        switch (status) {
            case 1:
                view.findViewById(R.id.img_start_recording).setVisibility(View.VISIBLE);
                view.findViewById(R.id.img_close_recording).setVisibility(View.GONE);
                view.findViewById(R.id.img_stop_recording).setVisibility(View.GONE);
                view.findViewById(R.id.img_play_recording).setVisibility(View.GONE);
                break;
            case 2:
                view.findViewById(R.id.img_start_recording).setVisibility(View.GONE);
                view.findViewById(R.id.img_play_recording).setVisibility(View.GONE);
                view.findViewById(R.id.img_stop_recording).setVisibility(View.VISIBLE);
                view.findViewById(R.id.img_close_recording).setVisibility(View.GONE);
                break;
            case 3:
                view.findViewById(R.id.img_start_recording).setVisibility(View.VISIBLE);
                view.findViewById(R.id.img_play_recording).setVisibility(View.GONE);
                view.findViewById(R.id.img_stop_recording).setVisibility(View.VISIBLE);
                view.findViewById(R.id.img_close_recording).setVisibility(View.GONE);
                break;
            case 4:
                view.findViewById(R.id.img_start_recording).setVisibility(View.GONE);
                view.findViewById(R.id.img_play_recording).setVisibility(View.VISIBLE);
                view.findViewById(R.id.img_stop_recording).setVisibility(View.GONE);
                view.findViewById(R.id.img_close_recording).setVisibility(View.VISIBLE);
                break;
            case 5:
                view.findViewById(R.id.img_start_recording).setVisibility(View.GONE);
                view.findViewById(R.id.img_play_recording).setVisibility(View.VISIBLE);
                view.findViewById(R.id.img_stop_recording).setVisibility(View.VISIBLE);
                view.findViewById(R.id.img_close_recording).setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a player is stopped: the timer is zeroed and layout 4 is shown. Without one, the
        // start or recording layout stays.
        if (player != null) {
            stopPlaying();
        }
    }

    @Override
    public void onFileSizeReached(CustomAudioRecorder audioRecorder) {
        // The flag is set on the calling thread, while the timer and dialog work is posted to the
        // UI thread. The message is formatted with the step's maximum size.
        fileSizeReached = true;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chronometer.stop();
                chronometer.setBase(SystemClock.elapsedRealtime());
                String message = String.format(getString(R.string.text_audio_size_exceed), steps.getMaxSize());
                Utils.showTelriVanCustomDialog(getActivity(), message);
            }
        });
    }
}
