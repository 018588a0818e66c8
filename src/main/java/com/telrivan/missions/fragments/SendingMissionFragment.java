/*
 * Uploads a mission's saved answers one at a time and then marks the mission complete. getAnswer
 * reads every answer for the mission from the local database on a background thread, updates the
 * progress bar, and sends the first answer not yet uploaded. Plain answers go through
 * callWebService as form fields, and recordings, images and videos go through the multipart
 * methods. A successful upload makes updateDatabase flag that answer as uploaded and call
 * getAnswer again, so the loop continues until nothing is pending. Then the in-progress flag is
 * cleared, callMarkMissionWebService reports completion, and completedMission swaps in the
 * completion screen.
 */
package com.telrivan.missions.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.callbacks.SuccessCallback;
import com.telrivan.missions.database.DBHelper;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.Request.CompleteMissionRequestModel;
import com.telrivan.missions.models.Request.UploadMissionRequestModel;
import com.telrivan.missions.models.Response.UploadMissionResponse;
import com.telrivan.missions.network.RestClient;
import com.telrivan.missions.utils.InternetRetryDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Must be hosted by a DashboardActivity, because onCreate, showInternetAlert and onStop cast the
 * activity to that class.
 */
public class SendingMissionFragment extends Fragment {

    /**
     * Both are recomputed from the database on every getAnswer round, and only the round that sets
     * them reads them.
     */
    int totalAnswer, answerNotUploaded;

    /**
     * Locks the drawer and sets the toolbar to the stored mission title before any view exists, so
     * the user cannot navigate away through the drawer while uploads run.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        ((DashboardActivity) getActivity()).lockDrawer();
        ((DashboardActivity) getActivity()).setToolbarTitle(new SavedPreference(getActivity()).getMissionTitle());
    }

    /**
     * Uploading starts as soon as the view is inflated, using the missionId argument.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sending_mission, container, false);
        // Without arguments no mission id is known, so the screen shows the layout and uploads
        // nothing.
        if (getArguments() != null) {
            getAnswer(view, getArguments().getInt("missionId"));
        }
        return view;
    }

    /**
     * Runs one round of the upload loop. It is called once from onCreateView and again from
     * updateDatabase after each successful upload, each time re-reading the answers so the pending
     * count comes from the database rather than from memory.
     */
    private void getAnswer(final View view, final int missionId) {
        // Built fresh on every round and filled only in onPostExecute on the main thread.
        final ArrayList<AnswerModel> pendingAnswers = new ArrayList<>();
        new AsyncTask<Void, Void, ArrayList<AnswerModel>>() {
            ArrayList<AnswerModel> answerModelArrayList = null;

            @Override
            protected ArrayList<AnswerModel> doInBackground(Void... voids) {
                // The database is read in doInBackground to keep the query off the main thread,
                // and the helper is closed before the list is returned.
                DBHelper dbHelper = new DBHelper(getActivity());
                dbHelper.getAnswers(missionId);
                answerModelArrayList = dbHelper.getAnswers(missionId);
                dbHelper.closeDB();
                return answerModelArrayList;
            }


            @Override
            protected void onPostExecute(final ArrayList<AnswerModel> answerModelArrayList) {
                super.onPostExecute(answerModelArrayList);

                // A null list ends the round with no upload, no progress update and no completion
                // call.
                if (answerModelArrayList != null) {
                    // Counts every answer, uploaded or not. Example: 5 answers, 2 still with the
                    // flag 0, give totalAnswer 5 and answerNotUploaded 2.
                    totalAnswer = answerModelArrayList.size();
                    for (AnswerModel answerModel : answerModelArrayList) {
                        if (answerModel.getIsAnswerUploaded() == 0) {
                            pendingAnswers.add(answerModel);
                        }
                    }
                    answerNotUploaded = pendingAnswers.size();

                    // The bar shows the answer being sent, which is the uploaded count plus one.
                    // With 5 total and 2 pending that is 4 of 5. Once nothing is pending the
                    // number would be 6, above the total, so the bar keeps its last value.
                    if (totalAnswer >= ((totalAnswer - answerNotUploaded) + 1))
                        initProgress(view, totalAnswer, (totalAnswer - answerNotUploaded) + 1);

                    // A non-zero pending count means another upload. Zero means every answer is
                    // flagged as uploaded and the mission can be reported complete.
                    if (answerNotUploaded != 0) {
                        // Records that this mission has an upload under way. It is cleared only in
                        // the branch where nothing is left pending.
                        Utils.storeUploadingInProgress(getActivity(), missionId, true);

                        // Only the first pending answer is sent this round. The rest are picked up
                        // by later rounds after updateDatabase re-reads the table.
                        AnswerModel answer = pendingAnswers.get(0);

                        // Holds the fields shared by every question type. Each case below then
                        // adds the value fields for its type and picks the sending method.
                        UploadMissionRequestModel requestModel = new UploadMissionRequestModel();
                        requestModel.setApiKey(new SavedPreference(getActivity()).getApiKey());
                        requestModel.setQuestionType(answer.getQuestionType());
                        requestModel.setMissionId(answer.getMissionId());
                        requestModel.setStepId(answer.getStepId());
                        // A question type not listed here, such as a step the app has no screen
                        // for, is sent as a plain form answer with its step id.
                        switch (answer.getQuestionType()) {
                            case "single": {
                                requestModel.setValueStepID(answer.getSingleAnswer());
                                callWebService(view, requestModel);
                            }
                            break;
                            case "multi": {
                                requestModel.setValueStepID(answer.getMultiAnswer());
                                callWebService(view, requestModel);
                            }
                            break;
                            case "textdisplay": {
                                requestModel.setValueStepID(String.valueOf(answer.getTextDisplay()));
                                callWebService(view, requestModel);
                            }
                            break;
                            case "rate": {
                                requestModel.setValueStepID(String.valueOf(answer.getRating()));
                                requestModel.setWhyStepID(answer.getRatingWhyResponse());
                                callWebService(view, requestModel);
                            }
                            break;
                            case "netpromote": {
                                requestModel.setValueStepID(String.valueOf(answer.getRating()));
                                callWebService(view, requestModel);
                            }
                            break;
                            case "emoji": {
                                requestModel.setValueStepID(answer.getEmoji());
                                callWebService(view, requestModel);
                            }
                            break;
                            case "checkin": {
                                // Checkin answers send the place as "name, address" and the
                                // position as "latitude,longitude", for example "12.5,-3.25".
                                requestModel.setValueStepID(answer.getPlaceName() + ", " + answer.getPlaceAddress());
                                requestModel.setLocationStepId(String.valueOf(answer.getLatitude()) + "," + String.valueOf(answer.getLongitude()));
                                callWebService(view, requestModel);
                            }
                            break;
                            case "longtext": {
                                requestModel.setValueStepID(answer.getLongTextResponse());
                                callWebService(view, requestModel);
                            }
                            break;
                            // For the three media types the value field holds a local file path
                            // rather than an answer, and the multipart methods open that file.
                            case "record": {
                                requestModel.setValueStepID(answer.getAudioPath());
                                sendingAudioThroughMultipart(view, requestModel);
                            }
                            break;
                            case "image": {
                                // An image answer may hold several paths separated by commas.
                                // sendingImageThroughMultipart splits them.
                                requestModel.setValueStepID(answer.getImagePath());
                                sendingImageThroughMultipart(view, requestModel);
                            }
                            break;
                            case "video": {
                                requestModel.setValueStepID(answer.getVideoPath());
                                sendingVideoThroughMultipart(view, requestModel);
                            }
                            break;
                            default: {
                                callWebService(view, requestModel);
                            }
                            break;
                        }
                    } else {

                        // Reached when the re-read table has no pending answers, including after
                        // the last successful upload.
                        Utils.storeUploadingInProgress(getActivity(), missionId, false);

                        SavedPreference preference = new SavedPreference(getActivity());
                        // Completion is sent with the stored API key and the mission id this round
                        // was started for.
                        CompleteMissionRequestModel completeMissionRequestModel = new CompleteMissionRequestModel(preference.getApiKey(), missionId);
                        callMarkMissionWebService(completeMissionRequestModel);
                    }
                }
            }
        }.execute();

    }

    /**
     * Writes the "completed N of M" text and the matching percentage to the bar in the given view,
     * so it needs the view this fragment inflated.
     */
    private void initProgress(View view, int totalAnswers, int currentAnswerNumber) {
        // Built from the two string resources and the numbers, so with 4 and 5 it reads as the
        // completed text, 4, the of text and 5, separated by spaces.
        String progressText = getString(R.string.completed) + " " + String.valueOf(currentAnswerNumber) + " " + getString(R.string.of) + " " + String.valueOf(totalAnswers);
        ProgressBar uploadingProgressBar = view.findViewById(R.id.uploading_progress_bar);
        TextView textView = view.findViewById(R.id.tv_progress_bar_text);
        textView.setText(progressText);
        // The product is divided as a float, so the added 0.5 rounds it. Example: 2 of 3 gives
        // 66.67, shown as 67. A totalAnswers of 0 would divide by zero, but the caller only
        // gets here with a non-negative pending count, so the total is at least 1.
        double progressPercent = (float) currentAnswerNumber * 100 / totalAnswers;
        uploadingProgressBar.setProgress((int) (progressPercent + 0.5));
    }


    /**
     * Sends one non-media answer as a form map. Four keys are common to every type, and the value
     * keys are named after the step id, so step 7 produces value_7 and, for some types, other_7,
     * why_7 or location_7.
     */
    private void callWebService(final View view, final UploadMissionRequestModel requestModel) {

        // Values are either strings or lists of strings, because the multi and emoji cases put a
        // list under one key.
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put("api_token", requestModel.getApiKey());
        parameters.put("MissionID", String.valueOf(requestModel.getMissionId()));
        // Every upload, form or multipart, sends overwrite as "yes", so re-sending an answer after
        // a retry replaces the same step's answer.
        parameters.put("overwrite", "yes");
        parameters.put("StepID", String.valueOf(requestModel.getStepId()));

        switch (requestModel.getQuestionType()) {
            // A multi answer is stored in serialised form, and Utils.getDeSerialisedSparseArray
            // turns it back into option strings keyed by position. Only the values are sent, in
            // key order.
            case "multi": {

                SparseArray<String> array;
                array = Utils.getDeSerialisedSparseArray(requestModel.getValueStepID());


                ArrayList<String> optionsWithText = new ArrayList<>();

                for (int i = 0; i < array.size(); i++) {
                    int key = array.keyAt(i);
                    String option = array.get(key);

                    // Empty slots are skipped, so unchecked positions add nothing to the list.
                    if (!TextUtils.isEmpty(option)) {
                        // An option with free text embeds the marker "$*,|$ " between id and text.
                        // Split with limit 2 cuts at the first comma, so "12$*,|$ Blue" gives
                        // "12$*" and "|$ Blue". After the markers are removed, this yields id 12
                        // and an other_7_12 entry of "Blue" when the step is 7.
                        if (option.contains("$*,|$ ")) {
                            String options[] = option.split("$*,|$ ", 2);
                            String answerId = options[0].trim().replace("$*", "");
                            String otherText = options[1].trim().replace("|$", "");
                            parameters.put("other_" + String.valueOf(requestModel.getStepId()) + "_" + answerId, otherText.trim());
                            optionsWithText.add(answerId);
                        } else {
                            optionsWithText.add(array.get(key));
                        }
                    }


                }

                // The whole list goes under the one value key, for example ["3", "12"] when option
                // 12 carried text.
                parameters.put("value_" + String.valueOf(requestModel.getStepId()), optionsWithText);
            }
            break;
            // A single answer with free text is parsed the same way as a multi option, but its
            // other key carries no option id.
            case "single": {
                String singleValue = requestModel.getValueStepID();
                // An empty single answer adds no value key, so only the four common fields are
                // sent.
                if (!TextUtils.isEmpty(singleValue)) {
                    if (singleValue.contains("$*,|$ ")) {
                        String options[] = singleValue.split("$*,|$ ", 2);
                        String otherText = options[1].trim().replace("|$", "");
                        parameters.put("other_" + String.valueOf(requestModel.getStepId()), otherText.trim());
                        String answerId = options[0].trim().replace("$*", "");
                        // The value joins id and text. With "12$*,|$ Blue" the text before the
                        // final trim is " Blue", so the value is "12 , Blue" while other_ gets
                        // "Blue".
                        parameters.put("value_" + String.valueOf(requestModel.getStepId()), answerId + " ," + otherText);
                    } else {
                        parameters.put("value_" + String.valueOf(requestModel.getStepId()), requestModel.getValueStepID());
                    }
                }
            }
            break;
            case "checkin": {
                // The location string built in getAnswer is sent alongside the place text.
                parameters.put("location_" + String.valueOf(requestModel.getStepId()), requestModel.getLocationStepId());
                parameters.put("value_" + String.valueOf(requestModel.getStepId()), requestModel.getValueStepID());
            }
            break;
            case "emoji": {
                // The stored emojis are a comma-separated string. Splitting on commas with any
                // surrounding spaces turns "a , b" into the list ["a", "b"].
                String[] separated = requestModel.getValueStepID().split("\\s*,\\s*");
                List emojiList = Arrays.asList(separated);
                parameters.put("value_" + String.valueOf(requestModel.getStepId()), emojiList);
            }
            break;
            case "rate": {
                // Rate answers add the reason text under why_. Netpromote answers fall to the
                // default case and send only the rating.
                parameters.put("why_" + String.valueOf(requestModel.getStepId()), requestModel.getWhyStepID());
                parameters.put("value_" + String.valueOf(requestModel.getStepId()), requestModel.getValueStepID());
            }
            break;
            default: {
                parameters.put("value_" + String.valueOf(requestModel.getStepId()), requestModel.getValueStepID());
            }
            break;
        }


        // The reply arrives later through the callback, and the next upload is started only from
        // its success branch. So one request is in flight at a time per chain.
        RestClient.getClient().uploadMission(parameters).enqueue(new Callback<UploadMissionResponse>() {
            @Override
            public void onResponse(@NonNull Call<UploadMissionResponse> call, @NonNull Response<UploadMissionResponse> response) {
                // Success continues the loop: the answer is flagged in the database and getAnswer
                // picks the next one.
                if (response.isSuccessful()) {
                    updateDatabase(view, requestModel.getMissionId(), requestModel.getStepId());

                } else {
                    // A server error shows its message and stops the loop. The answer keeps its
                    // not-uploaded flag, since updateDatabase is not called.
                    try {
                        String json = response.errorBody().string();
                        if (getActivity() != null)
                            Utils.showTelriVanCustomDialog(getActivity(), Utils.getErrorMessage(getActivity(), json));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A lost connection offers the retry dialog, as the media uploads do, and retry sends
            // the same answer again.
            @Override
            public void onFailure(@NonNull Call<UploadMissionResponse> call, @NonNull Throwable t) {
                if (t instanceof IOException && getActivity() != null) {
                    // Posting defers the dialog to a later pass of the calling thread's looper
                    // rather than showing it inside the callback.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            showInternetAlert(new SuccessCallback() {
                                @Override
                                public void onSuccess() {
                                    callWebService(view, requestModel);
                                }
                            });
                        }
                    });
                }
            }
        });
    }


    /**
     * Sends one video file as a multipart part named value_ plus the step id, with the common
     * fields as text parts. Success and retry follow the same path as callWebService.
     */
    private void sendingVideoThroughMultipart(final View view, final UploadMissionRequestModel requestModel) {
        // The value field holds the file path set in getAnswer, and the file is read when the
        // request body is written.
        File file = new File(requestModel.getValueStepID());
        RequestBody paramFile = RequestBody.create(MediaType.parse("video/*"), file);
        MultipartBody.Part videoPart = MultipartBody.Part.createFormData("value_" + String.valueOf(requestModel.getStepId()), file.getName(), paramFile);

        // The common fields are wrapped as text/plain bodies so they travel as form parts next to
        // the file.
        RequestBody apikey = RequestBody.create(MediaType.parse("text/plain"), requestModel.getApiKey());
        RequestBody stepid = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(requestModel.getStepId()));
        RequestBody missionid = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(requestModel.getMissionId()));
        RequestBody canOverWrite = RequestBody.create(MediaType.parse("text/plain"), "yes");
        Map<String, RequestBody> map = new HashMap<>();
        map.put("api_token", apikey);
        map.put("MissionID", missionid);
        map.put("overwrite", canOverWrite);
        map.put("StepID", stepid);

        // Media goes through the media client, not the one used for plain answers.
        RestClient.getMediaClient().uploadFile(map, videoPart).enqueue(new Callback<UploadMissionResponse>() {
            @Override
            public void onResponse(@NonNull Call<UploadMissionResponse> call, @NonNull Response<UploadMissionResponse> response) {
                if (response.isSuccessful()) {
                    updateDatabase(view, requestModel.getMissionId(), requestModel.getStepId());

                } else {
                    try {
                        String json = response.errorBody().string();
                        if (getActivity() != null)
                            Utils.showTelriVanCustomDialog(getActivity(), Utils.getErrorMessage(getActivity(), json));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<UploadMissionResponse> call, @NonNull Throwable t) {
                // Only an IOException, treated as a lost connection, offers retry, and the retry
                // re-sends the same file. Other failures show a generic error and stop the loop.
                if (t instanceof IOException) {
                    if (getActivity() != null) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                showInternetAlert(new SuccessCallback() {
                                    @Override
                                    public void onSuccess() {
                                        sendingVideoThroughMultipart(view, requestModel);
                                    }
                                });
                            }
                        });
                    }
                } else {
                    // Here the activity check is inside the posted runnable, so it is done when
                    // the dialog is about to be shown.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null)
                                Utils.showTelriVanCustomDialog(getActivity(), getString(R.string.error_something_went_wrong));
                        }
                    });

                }
            }
        });
    }

    /**
     * Sends a recording the same way as a video: one file part named value_ plus the step id, the
     * four text parts, and the same retry rules.
     */
    private void sendingAudioThroughMultipart(final View view, final UploadMissionRequestModel requestModel) {
        File file = new File(requestModel.getValueStepID());
        RequestBody paramFile = RequestBody.create(MediaType.parse("video/*"), file);
        MultipartBody.Part audioPart = MultipartBody.Part.createFormData("value_" + String.valueOf(requestModel.getStepId()), file.getName(), paramFile);
        RequestBody apikey = RequestBody.create(MediaType.parse("text/plain"), requestModel.getApiKey());
        RequestBody stepid = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(requestModel.getStepId()));
        RequestBody missionid = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(requestModel.getMissionId()));
        RequestBody canOverWrite = RequestBody.create(MediaType.parse("text/plain"), "yes");
        Map<String, RequestBody> map = new HashMap<>();
        map.put("api_token", apikey);
        map.put("MissionID", missionid);
        map.put("overwrite", canOverWrite);
        map.put("StepID", stepid);

        RestClient.getMediaClient().uploadFile(map, audioPart).enqueue(new Callback<UploadMissionResponse>() {
            @Override
            public void onResponse(@NonNull Call<UploadMissionResponse> call, @NonNull Response<UploadMissionResponse> response) {
                if (response.isSuccessful()) {
                    updateDatabase(view, requestModel.getMissionId(), requestModel.getStepId());
                } else {
                    try {
                        String json = response.errorBody().string();
                        if (getActivity() != null)
                            Utils.showTelriVanCustomDialog(getActivity(), Utils.getErrorMessage(getActivity(), json));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<UploadMissionResponse> call, @NonNull Throwable t) {
                if (t instanceof IOException) {
                    if (getActivity() != null) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                showInternetAlert(new SuccessCallback() {
                                    @Override
                                    public void onSuccess() {
                                        sendingAudioThroughMultipart(view, requestModel);
                                    }
                                });
                            }
                        });
                    }
                } else {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null)
                                Utils.showTelriVanCustomDialog(getActivity(), getString(R.string.error_something_went_wrong));
                        }
                    });

                }
            }
        });
    }

    /**
     * Sends every image of one answer in a single request. Each path in the comma-separated value
     * becomes its own part under the same array-style name.
     */
    private void sendingImageThroughMultipart(final View view, final UploadMissionRequestModel requestModel) {

        // Commas with any surrounding spaces separate the paths, so "a.jpg , b.jpg" gives two
        // files.
        String[] separated = requestModel.getValueStepID().split("\\s*,\\s*");
        List<String> values = Arrays.asList(separated);
        List<MultipartBody.Part> imageParts = new ArrayList<>();

        for (int i = 0; i < values.size(); i++) {
            RequestBody paramFile;
            File file = new File(values.get(i));
            paramFile = RequestBody.create(MediaType.parse("image/*"), file);
            // The step id and "[]" are joined before conversion, so step 7 gives the part name
            // "value_7[]" for every image.
            MultipartBody.Part imagePart = MultipartBody.Part.createFormData("value_" + String.valueOf(requestModel.getStepId() + "[]"), file.getName(), paramFile);
            imageParts.add(imagePart);
        }


        RequestBody apikey = RequestBody.create(MediaType.parse("text/plain"), requestModel.getApiKey());

        RequestBody stepid = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(requestModel.getStepId()));
        RequestBody missionid = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(requestModel.getMissionId()));
        RequestBody canOverWrite = RequestBody.create(MediaType.parse("text/plain"), "yes");
        Map<String, RequestBody> map = new HashMap<>();
        map.put("api_token", apikey);
        map.put("MissionID", missionid);
        map.put("overwrite", canOverWrite);
        map.put("StepID", stepid);


        // uploadFiles takes the list of parts, unlike uploadFile used for a single recording or
        // video.
        RestClient.getMediaClient().uploadFiles(map, imageParts).enqueue(new Callback<UploadMissionResponse>() {
            @Override
            public void onResponse(@NonNull Call<UploadMissionResponse> call, @NonNull Response<UploadMissionResponse> response) {
                if (response.isSuccessful()) {
                    updateDatabase(view, requestModel.getMissionId(), requestModel.getStepId());
                } else {
                    try {
                        String json = response.errorBody().string();
                        if (getActivity() != null)
                            Utils.showTelriVanCustomDialog(getActivity(), Utils.getErrorMessage(getActivity(), json));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<UploadMissionResponse> call, @NonNull Throwable t) {
                if (t instanceof IOException) {
                    if (getActivity() != null) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                showInternetAlert(new SuccessCallback() {
                                    @Override
                                    public void onSuccess() {
                                        sendingImageThroughMultipart(view, requestModel);
                                    }
                                });
                            }
                        });
                    }
                } else {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null)
                                Utils.showTelriVanCustomDialog(getActivity(), getString(R.string.error_something_went_wrong));
                        }
                    });

                }
            }
        });


    }


    /**
     * Shows the retry dialog and runs the given callback when the user retries. Retry is the only
     * way a failed chain continues, because onFailure starts no new request itself.
     */
    private void showInternetAlert(SuccessCallback successCallback) {
        DialogFragment retryDialog = InternetRetryDialog.newInstance(new SuccessCallback() {
            @Override
            public void onSuccess() {
                successCallback.onSuccess();
            }
        });

        try {
            // The dialog is shown only while the activity is not finishing and reports its
            // fragment as resumed. Otherwise nothing is shown and that upload chain stops.
            if (!getActivity().isFinishing() && ((DashboardActivity) getActivity()).isFragmentResumed()) {
                retryDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        } catch (NullPointerException | ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks one answer as uploaded and then starts the next round. Both the read and the write
     * happen on a background thread.
     */
    private void updateDatabase(final View view, final int missionId, final int stepId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                DBHelper dbHelper = new DBHelper(getActivity());
                // The answer is looked up again by mission and step id, and only its uploaded flag
                // is changed before it is written back.
                AnswerModel answerModel = dbHelper.getAnswer(missionId, stepId);
                answerModel.setIsAnswerUploaded(1);
                dbHelper.insertOrUpdateAnswerTable(answerModel, 1);
                dbHelper.closeDB();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread after the write, so the next getAnswer already sees this
                // answer as uploaded.
                getAnswer(view, missionId);

            }
        }.execute();

    }

    /**
     * Replaces this screen in the dashboard container with CompleteMissionFragment, passing the
     * mission id and the tag it is registered under.
     */
    private void completedMission(int missionID) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle bundle = new Bundle();
        Fragment fragment = new CompleteMissionFragment();
        bundle.putString("fragmentTag", "completedMissionFragment");
        bundle.putInt("missionId", missionID);
        fragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.container_for_dashboard_fragment, fragment, bundle.getString("fragmentTag"));
        // Allowing state loss lets the replace go through even if the activity has already saved
        // its state when the completion reply arrives.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Cancels the activity's shared toast, so it does not stay up after this screen stops. A text
     * toast has no view to ask whether it is showing (getView() is null), and cancelling one that
     * is gone does nothing.
     */
    @Override
    public void onStop() {
        if (getActivity() != null) {
            Toast toast = ((DashboardActivity) getActivity()).toast;
            if (toast != null) {
                toast.cancel();
            }
        }
        super.onStop();
    }

    /**
     * Reports the mission as complete once every answer is uploaded. Success moves to the
     * completion screen, a server error shows its message, and a lost connection offers a retry
     * that repeats this call.
     */
    private void callMarkMissionWebService(final CompleteMissionRequestModel markMissionCompleteModel) {
        RestClient.getClient().markMissionComplete(markMissionCompleteModel).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // A screen left meanwhile has no activity to switch, so the reply is dropped.
                    if (getActivity() != null)
                        completedMission(markMissionCompleteModel.getMissionId());

                } else {
                    try {
                        String json = response.errorBody().string();
                        if (getActivity() != null)
                            Utils.showTelriVanCustomDialog(getActivity(), Utils.getErrorMessage(getActivity(), json));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (t instanceof IOException) {

                    // This dialog is shown through the fragment's own child manager, unlike the
                    // upload retries that use the activity's manager through showInternetAlert.
                    InternetRetryDialog.newInstance(new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            callMarkMissionWebService(markMissionCompleteModel);
                        }
                    }).show(getChildFragmentManager(), null);

                } else {
                    // Any failure other than a lost connection shows a generic error, and the
                    // completion call is not repeated.
                    Utils.showTelriVanCustomDialog(getActivity(), getString(R.string.error_something_went_wrong));
                }
            }
        });
    }
}
