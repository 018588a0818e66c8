/*
 * Lets the user answer an image question step by choosing pictures through GalleryActivity or
 * taking one with the camera, showing them in a grid, and saving them as an answer when a Next
 * menu item is chosen. Chosen paths build up in the static selectedImagesPath list, which the grid
 * adapter is given this fragment to work with. Gallery picks are appended as returned. Camera
 * shots go through checkPermissions, takePicFromCamera, onActivityResult and
 * ReduceClickedImageTask, which shrinks the photo and admits it only if it fits the remaining size
 * budget. On Next each file is copied into private storage and storeDataInDB writes one AnswerModel
 * holding the copies as a comma-joined string.
 */
package com.telrivan.missions.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.activities.GalleryActivity;
import com.telrivan.missions.adapters.SelectedImageAdapter;
import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.database.AnswerTableAsyncTask;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.TelriVanCustomDialog;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ImageQuestionTypeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Request codes tell onActivityResult whether a result came from the camera (202) or from
     * GalleryActivity (201).
     */
    private static final int CLICKED_IMAGE_REQUEST_CODE = 202;
    private static final int SELECTED_IMAGE_REQUEST_CODE = 201;

    /**
     * Static, so it is shared by every instance. onCreate replaces it with an empty list, and
     * onViewStateRestored may swap in a saved one.
     */
    public static ArrayList<String> selectedImagesPath;
    private RecyclerView containerForSelectedImage;
    private int missionId;
    /**
     * File the camera is told to write to. It is kept in the saved state so a camera result can
     * still find the file after the fragment is recreated.
     */
    private String clickImagePath;
    private Steps steps;

    private TelriVanCustomDialog customDialog;
    private ProgressDialog pdDialog;
    /**
     * This result code only refreshes the grid from the current list.
     */
    public static final int CLICKED_IMAGE_CODE = 205;
    /**
     * Matched in onRequestPermissionsResult to resume the camera flow after the user answers the
     * permission prompt.
     */
    private static final int MY_PERMISSOION_WRITE_EXTERNAL_CAMERA_CODE = 204;

    public ImageQuestionTypeFragment() {
        // Required empty public constructor
    }

    /**
     * Resets the image list for each new instance and sets up the host's toolbar and drawer. The
     * casts require the host activity to be a DashboardActivity.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        selectedImagesPath = new ArrayList<>();
        ((DashboardActivity) getActivity()).unLockDrawer();
        ((DashboardActivity) getActivity()).setToolbarTitle(new SavedPreference(getActivity()).getMissionTitle());
        ((DashboardActivity) getActivity()).showInstruction();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_question_type, container, false);
        containerForSelectedImage = view.findViewById(R.id.container_for_selected_image);
        view.findViewById(R.id.btn_choose_from_library).setOnClickListener(this);
        view.findViewById(R.id.btn_take_picture).setOnClickListener(this);
        customDialog = TelriVanCustomDialog.newInstance(getString(R.string.response_to_proceed_message));

        // The grid starts with three columns. setItemSpanCount narrows it to one or two columns
        // when fewer images are chosen.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        containerForSelectedImage.setNestedScrollingEnabled(false);
        containerForSelectedImage.setHasFixedSize(true);
        containerForSelectedImage.setLayoutManager(layoutManager);

        SelectedImageAdapter adapter = new SelectedImageAdapter(this);
        containerForSelectedImage.setAdapter(adapter);

        pdDialog = TelriVanProgressDialog.progressDialog(getActivity());

        // The Steps argument supplies the max size, step id and question text used later, and
        // missionId is the id stored in the answer.
        if (getArguments() != null) {
            missionId = getArguments().getInt("missionId");
            steps = getArguments().getParcelable("steps");
        }

        if (steps != null) {

            // Shared attachment views are filled only when the step has attachments. Otherwise
            // their container is hidden.
            if (steps.getAttachments() != null && !steps.getAttachments().isEmpty()) {
                Utils.callAttachmentsView(this, view, steps.getAttachments());
            } else {
                view.findViewById(R.id.container_attachments).setVisibility(View.GONE);
            }

            // Utils.initQuestion gets the question text plus the ids of the text view and eye icon
            // to use.
            if (!TextUtils.isEmpty(steps.getQuestion())) {
                Bundle questionBundle = new Bundle();
                questionBundle.putString("question", steps.getQuestion());
                questionBundle.putInt("questionComponentId", R.id.tv_question_long);
                questionBundle.putInt("eyeIconId", R.id.img_view_icon_long_question);
                Utils.initQuestion(getActivity(), view, questionBundle);
            }
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_next:
            case R.id.action_preview_next: {
                // Next needs at least one chosen image. Otherwise the validation dialog created in
                // onCreateView is shown and nothing is stored.
                if (selectedImagesPath == null || selectedImagesPath.size() == 0) {
                    if (getActivity() != null) {
                        Utils.showStepValidationAlert(getActivity(), customDialog);
                    }
                } else {

                    // Each chosen file is copied into the private "telriVan" directory. The name
                    // joins the preference mission id, user id, step id and current millis with no
                    // separators, then the copy's index, as copies can be made within one
                    // millisecond: mission 7, user "12", step 3 at 1000 ms gives "71231000_0.jpg".
                    // A copy that throws is logged and reported to the user, and nothing is stored.
                    ArrayList<String> imagePathInternalStorage = new ArrayList<>();
                    int savedMissionId = new SavedPreference(getActivity()).getMissionId();
                    String userId = new SavedPreference(getActivity()).getUserId();
                    for (String imagePath : selectedImagesPath) {
                        //save the image in internal memory
                        File file = new File(imagePath);
                        ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
                        File directory = cw.getDir("telriVan", Context.MODE_PRIVATE);
                        File mypath = new File(directory, savedMissionId + userId + steps.getStepId() + System.currentTimeMillis() + "_" + imagePathInternalStorage.size() + ".jpg");
                        try {

                            Utils.saveFile(file, mypath);
                            imagePathInternalStorage.add(mypath.toString());

                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.d("ImageQuestionType", "exception occur in save file in saving file in internal");
                            Utils.showTelriVanCustomDialog(getActivity(), getString(R.string.error_something_went_wrong));
                            return super.onOptionsItemSelected(item);
                        }

                    }
                    // storeDataInDB splits this comma-joined string back into paths to total their
                    // sizes.
                    String imagePathWithComa = TextUtils.join(",", imagePathInternalStorage);
                    Log.d("ImageQuestionType", "path of coma seprated String is " + imagePathWithComa);
                    storeDataInDB(imagePathWithComa);
                }

            }
        }
        // Runs for every item, whether or not the answer was stored above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any progress dialog still open from the camera or database work when the fragment
        // stops showing.
        Utils.hideProgressDialog(pdDialog,getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_choose_from_library: {


                // The budget left for the gallery is the step's max size minus the sizes of the
                // files already chosen, truncated to int, with at most 12 images in all. Example:
                // max 10, chosen files of 2.5 and 3.2 give (int) 4.3 = 4 left and 12 - 2 = 10 more
                // images.
                int maxSizeAllowedForSelectedImages = steps.getMaxSize();
                int numberOfImageCanBeSelect = 12;
                if (!(selectedImagesPath == null || selectedImagesPath.size() == 0)) {
                    float sizeOfSelectedImage = 0.0f;
                    for (String imagePath : selectedImagesPath) {
                        sizeOfSelectedImage = sizeOfSelectedImage + Utils.calculateFileSize(imagePath);

                    }
                    maxSizeAllowedForSelectedImages = (int) (maxSizeAllowedForSelectedImages - sizeOfSelectedImage);
                    numberOfImageCanBeSelect = 12 - selectedImagesPath.size();

                }
                // GalleryActivity receives the remaining size, the step's full max size and the
                // remaining image count.
                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                intent.putExtra("maxSize", maxSizeAllowedForSelectedImages);
                intent.putExtra("initialMaxSize", steps.getMaxSize());
                intent.putExtra("numberOfImag", numberOfImageCanBeSelect);
                startActivityForResult(intent, SELECTED_IMAGE_REQUEST_CODE);
                break;
            }
            case R.id.btn_take_picture: {

                // The camera opens at once only when all three permissions are held. Otherwise a
                // request is made and onRequestPermissionsResult opens it later.
                if (checkPermissions()) {
                    takePicFromCamera();
                }
                break;
            }
        }
    }

    /*
     * @desc Method to obtain permission dynamically from user
     */
    private boolean checkPermissions() {

        // Only permissions not yet granted are collected, so the system prompt asks for just
        // those.
        final String[] requiredPermissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
        List<String> permissionNeeded = new ArrayList<>();
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    permission) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(permission);
            }
        }
        if (permissionNeeded.isEmpty()) {
            return true;
        } else {
            String[] permission = new String[permissionNeeded.size()];
            permission = permissionNeeded.toArray(permission);
            this.requestPermissions(permission, MY_PERMISSOION_WRITE_EXTERNAL_CAMERA_CODE);
            return false;
        }
    }

    /*
     *@desc method to set the grid view block based on number of selected items
     */
    public void setItemSpanCount(int numberOfImageSelected) {
        // One image gets one column and two images get two. Zero or three or more get three.
        // Callers run this before notifyDataSetChanged so the new span applies to the redraw.
        if (numberOfImageSelected == 1) {
            ((GridLayoutManager) containerForSelectedImage.getLayoutManager()).setSpanCount(1);
        } else if (numberOfImageSelected == 2) {
            ((GridLayoutManager) containerForSelectedImage.getLayoutManager()).setSpanCount(2);
        } else {
            ((GridLayoutManager) containerForSelectedImage.getLayoutManager()).setSpanCount(3);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Gallery picks are appended to the images already chosen, not put in their place.
            case SELECTED_IMAGE_REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> selectedImagesArrayList = data.getStringArrayListExtra("selectedItemList");

                    for (String imagePath : selectedImagesArrayList) {
                        selectedImagesPath.add(imagePath);
                    }

                    if (selectedImagesPath != null) {
                        setItemSpanCount(selectedImagesPath.size());
                        containerForSelectedImage.getAdapter().notifyDataSetChanged();
                    }
                }
                break;
            }
            // Repeats the gallery budget sum for the new photo while a progress dialog shows. With
            // 12 images already chosen, the photo is deleted at once. Otherwise
            // ReduceClickedImageTask checks it against the remaining size.
            case CLICKED_IMAGE_REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    int maxSizeAllowedForSelectedImages = steps.getMaxSize();
                    int numberOfImageCanBeSelect = 12;
                    Utils.showProgressDialog(pdDialog, getActivity());
                    if (!(selectedImagesPath == null || selectedImagesPath.size() == 0)) {
                        float sizeOfSelectedImage = 0.0f;
                        for (String imagePath : selectedImagesPath) {
                            sizeOfSelectedImage = sizeOfSelectedImage + Utils.calculateFileSize(imagePath);

                        }
                        maxSizeAllowedForSelectedImages = (int) (maxSizeAllowedForSelectedImages - sizeOfSelectedImage);
                        numberOfImageCanBeSelect = 12 - selectedImagesPath.size();

                    }

                    if (numberOfImageCanBeSelect == 0) {
                        Utils.hideProgressDialog(pdDialog, getActivity());
                        Toast.makeText(getActivity(), getString(R.string.image_selection_limit_message) + " " + steps.getMaxSize(), Toast.LENGTH_SHORT).show();
                        Utils.deleteFile(clickImagePath);//delete clicked image path if there is no space
                    } else {
                        new ReduceClickedImageTask().execute(maxSizeAllowedForSelectedImages);
                    }
                }
                break;
            }
            // Only redraws the grid with the current list and span count.
            case CLICKED_IMAGE_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    setItemSpanCount(selectedImagesPath.size());
                    containerForSelectedImage.getAdapter().notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * In the background it shrinks the photo with Utils.reduceBitMapFilePath, deletes the
     * full-size file and returns the reduced file's size. If reducing throws, the original file
     * stands in for the reduced one. On the UI thread it hides the progress dialog and either
     * rejects or adds the file; a fragment no longer added only deletes it.
     */
    private class ReduceClickedImageTask extends AsyncTask<Integer, String, Float> {
        String path = null;
        int maxSize;

        @Override
        protected Float doInBackground(Integer... maxSizeAllowedForSelectedImages) {
            maxSize = maxSizeAllowedForSelectedImages[0];
            try {
                path = Utils.reduceBitMapFilePath(clickImagePath, true);
                Utils.deleteFile(clickImagePath);
                return Utils.calculateFileSize(path);
            } catch (IOException e) {
                e.printStackTrace();
                path = clickImagePath;
                return Utils.calculateFileSize(clickImagePath);
            }

        }

        @Override
        protected void onPostExecute(Float sizeMB) {
            super.onPostExecute(sizeMB);
            if (!isAdded()) {
                Utils.deleteFile(path);
                return;
            }
            Utils.hideProgressDialog(pdDialog, getActivity());
            // The float size is compared with the int budget. With a budget of 4, a reduced file
            // of 4.6 is rejected and deleted, and one of 3.9 is added.
            if (sizeMB > maxSize) {
                Toast.makeText(getActivity(), getString(R.string.image_selection_limit_message) + " " + steps.getMaxSize(), Toast.LENGTH_SHORT).show();
                Utils.deleteFile(path);
            } else {
                if (!TextUtils.isEmpty(path)) {
                    selectedImagesPath.add(path);
                }
                if (selectedImagesPath != null) {
                    setItemSpanCount(selectedImagesPath.size());
                    containerForSelectedImage.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The camera target path and the list are saved only when non-empty, so an empty list is never
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (!TextUtils.isEmpty(clickImagePath)) {
            outState.putString("clickedImagePath", clickImagePath);
        }
        if (selectedImagesPath != null && !selectedImagesPath.isEmpty()) {
            outState.putStringArrayList("selectedImagePath", selectedImagesPath);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The saved list replaces the static one only when it is non-empty. Otherwise the list created
     * in onCreate is kept.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {

            if (!TextUtils.isEmpty(savedInstanceState.getString("clickedImagePath"))) {
                clickImagePath = savedInstanceState.getString("clickedImagePath");

            }
            ArrayList<String> selectImagePath = savedInstanceState.getStringArrayList("selectedImagePath");
            if (!(selectImagePath == null || selectImagePath.isEmpty())) {
                selectedImagesPath = selectImagePath;
            }
        }
    }

    /**
     * The camera opens only if no requested permission was denied. One denial ends the flow
     * without a message. An empty grantResults array, from an interrupted request, counts as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        boolean isPermissionNotGranted;
        switch (requestCode) {
            case MY_PERMISSOION_WRITE_EXTERNAL_CAMERA_CODE: {
                isPermissionNotGranted = grantResults.length == 0;
                for (int grantResult : grantResults) {

                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        isPermissionNotGranted = true;
                        break;
                    }
                }

                if (!isPermissionNotGranted) {
                    //call the take pic from camera
                    takePicFromCamera();
                }
                return;
            }
        }
    }

    /********************************************************************
     *<h1>privateMethod</h1>
     *<p>
     * This method is used to take pic from camera.
     *<p/>
     ********************************************************************/
    private void takePicFromCamera() {
        // clickImagePath is set before the camera starts, so the result handler and
        // ReduceClickedImageTask know which file to reduce or delete. The file is passed as a file
        // Uri in EXTRA_OUTPUT.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = Utils.getImagePath();
        clickImagePath = file.getPath();
        Uri photoURI = Uri.fromFile(file);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(cameraIntent, CLICKED_IMAGE_REQUEST_CODE);
    }


    /*
    * @desc method to store Data in database
    * */
    private void storeDataInDB(String imagePathWithComa) {
        // Builds a not-yet-uploaded answer (flag 0) of type "image" with random display text and
        // the comma-joined paths. The byte sizes of the stored copies are totalled and recorded
        // for the mission through Utils.storeSize. After AnswerTableAsyncTask succeeds, a parent
        // QuestionsContainerFragment gets the returned steps and is re-initialised with the
        // current step.
        AnswerModel answerModel = new AnswerModel();
        answerModel.setUserId(new SavedPreference(getActivity()).getUserId());
        answerModel.setMissionId(missionId);
        answerModel.setStepId(steps.getStepId());
        answerModel.setIsAnswerUploaded(0);
        answerModel.setImagePath(imagePathWithComa);
        answerModel.setTextDisplay(Utils.randomNumber());
        answerModel.setQuestionType("image");


        // fetching the separated value from coma separated string
        List<String> items = Arrays.asList(imagePathWithComa.split("\\s*,\\s*"));
        long totalSize = 0;
        for (String imagePath : items) {
            totalSize = totalSize + Utils.calculateFileSizeInBytes(imagePath);
        }


        Utils.storeSize(getActivity(), missionId, totalSize);

        Utils.showProgressDialog(pdDialog, getActivity());
        new AnswerTableAsyncTask(getActivity(), steps, answerModel, new DBSuccessCallback() {
            @Override
            public void onSuccess(List<AllMissionResponseModel> allMissionResponseModels, ArrayList<Steps> arrayListSteps, Bundle bundle) {
                Utils.hideProgressDialog(pdDialog, getActivity());
                Fragment fragment = getParentFragment();
                if (fragment instanceof QuestionsContainerFragment) {
                    ((QuestionsContainerFragment) fragment).setStepsArrayList(arrayListSteps);
                    ((QuestionsContainerFragment) fragment).initView(steps);
                }
            }

            @Override
            public void onSuccess(Bundle bundle) {
                Utils.hideProgressDialog(pdDialog, getActivity());
            }
        }).execute();
    }

    /**
     * Closes the validation dialog if it is showing and drops the reference so the fragment no
     * longer holds it.
     */
    @Override
    public void onDestroy() {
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
