/*
 * Lets the user answer a video question step, either by picking a video from the device library or
 * by recording one in VideoRecorderActivity, and then saves the answer locally. The path of the
 * chosen video is held in selectedVideo, which onActivityResult sets, the cross button clears, and
 * the thumbnail and play buttons read. On Next, the video is copied into the app's private
 * "telriVan" directory and an AnswerModel pointing at the copy is written through
 * AnswerTableAsyncTask. When that write succeeds, the parent QuestionsContainerFragment gets the
 * updated step list and moves on. Library and recorder launches both first pass a runtime
 * permission check, and a denied request resumes through onRequestPermissionsResult.
 */
package com.telrivan.missions.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.activities.MediaActivity;
import com.telrivan.missions.activities.VideoRecorderActivity;
import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.database.AnswerTableAsyncTask;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.HelpType;
import com.telrivan.missions.utils.TelriVanCustomDialog;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;
import com.telrivan.missions.utils.ViewHelpPopup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Request codes used here: 201 is the library picker result, 203 is the recorder result, 204 asks
 * for recording permissions and 206 asks for the library read permission.
 */
public class VideoQuestionTypeFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout containerImagesTakeBtn;
    private String selectedVideo;
    /**
     * Output path chosen just before the recorder is launched, so the 203 result can read it back.
     */
    private String recordedVideoPath = null;
    private Steps steps;
    private DialogFragment customDialog;
    private ImageView crossImage, playVideo, videoThumbnail;
    private int missionId;
    private ProgressDialog pdDialog;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the options menu so the Next actions reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        ((DashboardActivity) getActivity()).unLockDrawer();
        ((DashboardActivity) getActivity()).setToolbarTitle(new SavedPreference(getActivity()).getMissionTitle());
        ((DashboardActivity) getActivity()).showInstruction();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_question_type, container, false);
        view.findViewById(R.id.btn_choose_from_library_video).setOnClickListener(this);
        view.findViewById(R.id.btn_video_help_question).setOnClickListener(this);
        view.findViewById(R.id.btn_record_video).setOnClickListener(this);
        // Sizes the thumbnail frame before the views inside it are looked up.
        setHeightOfVideoThumbnail(view.findViewById(R.id.container_video_view));
        playVideo = view.findViewById(R.id.btn_play_video);
        crossImage = view.findViewById(R.id.btn_cross_image);
        videoThumbnail = view.findViewById(R.id.video_thumbnail);
        playVideo.setOnClickListener(this);
        crossImage.setOnClickListener(this);

        /*Initializing Dialog*/
        customDialog = TelriVanCustomDialog.newInstance(getActivity().getString(R.string.response_to_proceed_message));
        pdDialog = TelriVanProgressDialog.progressDialog(getActivity());
        /*retrieving for arguments*/
        if (getArguments() != null) {
            // missionId from the arguments is the one stored in the answer row; the Next handler
            // reads a separate mission id from SavedPreference for the file name only.
            missionId = getArguments().getInt("missionId");
            steps = getArguments().getParcelable("steps");
        }
        // With no steps argument, the question text and attachment views are left as the layout
        // defines them.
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
                // The attachments area is collapsed entirely when the step has none, rather than
                // showing an empty block.
                view.findViewById(R.id.container_attachments).setVisibility(View.GONE);
            }
        }
        containerImagesTakeBtn = view.findViewById(R.id.container_images_take_btn);
        /*showing the already selected video, if any*/
        if (!TextUtils.isEmpty(selectedVideo)) {
            showVideo();
        } else {
            hideImageView();
        }
        return view;
    }

    private void setHeightOfVideoThumbnail(FrameLayout thumbnailContainer) {
        ViewGroup.LayoutParams params = thumbnailContainer.getLayoutParams();
        // Uses a third of the screen height, e.g. 1920 px tall gives 640 px; it changes the
        // existing params object in place.
        params.height = Utils.getScreenHeight(getActivity()) / 3;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_next:
            case R.id.action_preview_next:
                // Both Next actions share one path: a chosen video is copied and stored, otherwise
                // the user is prompted to answer first.
                if (!TextUtils.isEmpty(selectedVideo)) {
                    SavedPreference savedPreference = new SavedPreference(getActivity());
                    /*retrieving mission_id*/
                    int savedMissionId = savedPreference.getMissionId();
                    String userId = savedPreference.getUserId();
                    File videoFile = new File(selectedVideo);
                    File root = new ContextWrapper(getActivity().getApplicationContext()).getDir("telriVan", Context.MODE_PRIVATE);
                    // The name joins mission id, user id, step id and the current millis as text,
                    // e.g. 12, "u7", 3 and 5000 give "12u735000.mp4"; the time part keeps repeated
                    // saves for one step from reusing a name.
                    File outFile = new File(root, savedMissionId + userId + steps.getStepId() + System.currentTimeMillis() + ".mp4");
                    try {
                        // A failed copy is logged and reported to the user, and nothing is
                        // stored.
                        Utils.saveFile(videoFile, outFile);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Log.d("VideoQuestionFragment", "exception occur in save file in saving file in internal");
                        Utils.showTelriVanCustomDialog(getActivity(), getString(R.string.error_something_went_wrong));
                        break;
                    }
                    String path = outFile.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        storeDataInDB(path);
                    }
                    Log.d("VideoQuestionFragment", "exception occur in save file in saving file in internal");
                } else {
                    // The check keeps the same DialogFragment instance from being shown while it
                    // is already added, which the fragment manager would reject.
                    if (customDialog != null && (!customDialog.isVisible() && !customDialog.isAdded())) {
                        customDialog.show(getActivity().getSupportFragmentManager(), null);
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the answer row for this step and saves it off the main thread; the progress dialog
     * stays up until one of the callbacks fires.
     */
    private void storeDataInDB(String path) {
        String userId = new SavedPreference(getActivity()).getUserId();
        AnswerModel answerModel = new AnswerModel();
        answerModel.setUserId(userId);
        answerModel.setMissionId(missionId);
        answerModel.setStepId(steps.getStepId());
        // 0 marks the answer as stored locally but not yet uploaded.
        answerModel.setIsAnswerUploaded(0);
        answerModel.setVideoPath(path);
        answerModel.setQuestionType("video");
        // Size is measured on the private copy, in bytes, and added to the mission's stored size
        // total.
        long fileSize = Utils.calculateFileSizeInBytes(path);
        Log.d("calculatedFileSize", String.valueOf(fileSize));
        /*storing the file size for the mission*/
        Utils.storeSize(getActivity(), missionId, fileSize);
        Utils.showProgressDialog(pdDialog, getActivity());
        new AnswerTableAsyncTask(getActivity(), steps, answerModel, new DBSuccessCallback() {
            @Override
            public void onSuccess(List<AllMissionResponseModel> allMissionResponseModels, ArrayList<Steps> stepsList, Bundle bundle) {
                Utils.hideProgressDialog(pdDialog, getActivity());
                // Only a QuestionsContainerFragment parent is told about the new step list and
                // asked to re-initialise from this step; any other parent gets no follow-up.
                Fragment fragment = getParentFragment();
                if (fragment instanceof QuestionsContainerFragment) {
                    ((QuestionsContainerFragment) fragment).setStepsArrayList(stepsList);
                    ((QuestionsContainerFragment) fragment).initView(steps);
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
        // Hiding here keeps the progress dialog from outliving the visible screen when the task is
        // still running.
        Utils.hideProgressDialog(pdDialog, getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Library pick: the content Uri is resolved to a file path so it can be size-checked,
            // thumbnailed and later copied.
            if (requestCode == 201 && data.getData() != null) {
                Uri uri = data.getData();
                String videoPath = Utils.getPathFromUri(getActivity().getApplicationContext(), uri);
                float fileSizeInMb = Utils.calculateFileSize(videoPath);
                long maxSizeOfVideo = steps.getMaxSize();
                // Compared with the step's max size, which the toast presents in MB; an oversized
                // pick leaves any earlier selection unchanged.
                if (fileSizeInMb > maxSizeOfVideo) {
                    String message = getString(R.string.video_recording_too_long) + " " + maxSizeOfVideo + " MB. " + getString(R.string.try_recording_shorter_video);

                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                } else {
                    selectedVideo = videoPath;
                    showVideo();
                }
            }
            // Recorder result: the video is expected at the path that was handed to the recorder,
            // so no Intent data is read.
            if (requestCode == 203) {
                selectedVideo = recordedVideoPath;
                showVideo();
            }
        }
    }

    /**
     * The worker thread only posts the thumbnail work back to the UI thread, so the bitmap is
     * still created on the main thread; the views are made visible right away, before the
     * thumbnail is set.
     */
    private void showVideo() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showVideoThumbnailOnImageView(selectedVideo);
                    }
                });
            }
        };
        thread.start();
        visibleImageView();

    }

    private void showVideoThumbnailOnImageView(String selectedVideo) {
        if (selectedVideo != null) {
            // A null result, e.g. for an unreadable file, falls back to the placeholder drawable.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(selectedVideo, MediaStore.Images.Thumbnails.MINI_KIND);
            if (thumb != null) {
                videoThumbnail.setImageBitmap(thumb);
            } else {
                videoThumbnail.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_mission_background_img));
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_choose_from_library_video:
                // Acts right away only when every permission is already granted; otherwise the
                // action resumes from onRequestPermissionsResult.
                if (checkPermissions(206)) {
                    chooseFromLibrary();
                }
                break;
            case R.id.btn_record_video:
                if (checkPermissions(204)) {
                    recordFromCustomCamera();
                }
                break;
            case R.id.btn_video_help_question:
                viewHelpCustomDialog();
                break;
            case R.id.btn_play_video:
                // Play is ignored when no video is selected.
                if (!TextUtils.isEmpty(selectedVideo)) {
                    Intent intent = new Intent(getActivity(), MediaActivity.class);
                    intent.putExtra("videoQuestion", "videoQuestion");
                    intent.putExtra("videoPath", selectedVideo);
                    startActivity(intent);
                }
                break;
            case R.id.btn_cross_image:
                // Clearing the path also makes Next show the prompt dialog again.
                selectedVideo = null;
                hideImageView();
                break;
        }
    }

    /*checks the runtime permissions and requests the missing ones*/
    private boolean checkPermissions(int requestCode) {
        // The library needs only read access, while recording also needs write storage, camera and
        // microphone.
        String[] permissions;
        if (requestCode == 206) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        }
        // Only the permissions still missing are requested, and false tells the caller to wait for
        // the result callback.
        List<String> permissionReq = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionReq.add(permission);
            }
        }
        if (!permissionReq.isEmpty()) {
            requestPermissions(permissionReq.toArray(new String[permissionReq.size()]), requestCode);
            return false;
        }
        return true;
    }

    private void recordFromCustomCamera() {
        Intent intent = new Intent(getActivity(), VideoRecorderActivity.class);
        // The max size is converted to bytes, e.g. 50 becomes 50 * 1024 * 1024 = 52,428,800; the
        // 1024L keeps the product in long arithmetic.
        intent.putExtra("videoMaxSize", steps.getMaxSize() * 1024L * 1024);
        // The path is fixed before launch and kept in recordedVideoPath for the 203 result.
        recordedVideoPath = Utils.getVideoPath().getPath();
        intent.putExtra("videoPath", recordedVideoPath);
        startActivityForResult(intent, 203);
    }

    private void chooseFromLibrary() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Limits the picker to content already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, 201);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        /*receiving the permission result*/
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The action runs only if the request came back with results and none of them denied.
        boolean hasPermission = grantResults.length > 0;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                hasPermission = false;
                break;
            }
        }
        switch (requestCode) {
            case 204:
                if (hasPermission) recordFromCustomCamera();
                break;
            case 206:
                if (hasPermission) chooseFromLibrary();
        }
    }

    /**
     * Selected state: thumbnail, play and cross shown, capture buttons hidden; hideImageView is
     * the exact reverse.
     */
    private void visibleImageView() {
        crossImage.setVisibility(View.VISIBLE);
        playVideo.setVisibility(View.VISIBLE);
        videoThumbnail.setVisibility(View.VISIBLE);
        containerImagesTakeBtn.setVisibility(View.GONE);
    }

    private void hideImageView() {
        crossImage.setVisibility(View.GONE);
        playVideo.setVisibility(View.GONE);
        videoThumbnail.setVisibility(View.GONE);
        containerImagesTakeBtn.setVisibility(View.VISIBLE);
    }

    private void viewHelpCustomDialog() {
        // Opens the video-specific help popup.
        ViewHelpPopup viewHelpPopup = ViewHelpPopup.newInstance(HelpType.VIDEO);
        viewHelpPopup.show(getActivity().getSupportFragmentManager(), null);
    }


    @Override
    public void onDestroy() {
        // The menu is switched off and the prompt dialog dismissed and dropped before the fragment
        // goes away.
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
