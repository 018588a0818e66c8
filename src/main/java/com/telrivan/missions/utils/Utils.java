/*
 * Static helpers shared by the screens: showing and hiding the progress, message, validation and
 * popup dialogs, the keyboard and window input mode, the question header of a step and its
 * attachments, the per-user, per-mission answer size and upload flag kept in SavedPreference,
 * Gson (de)serialising of the values stored in the database, files in the app's own storage
 * (sizes, copies, deletion, shrinking photos, paths for new recordings and content Uris), the
 * user's locale, screen size, connectivity, the reveal animation and the device token upload.
 * Dialogs are only shown on a FragmentActivity that is neither finishing nor past saving its state.
 */
package com.telrivan.missions.utils;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.telrivan.missions.AppController;
import com.telrivan.missions.R;
import com.telrivan.missions.fragments.AttachmentFragment;
import com.telrivan.missions.models.ErrorResponseModel;
import com.telrivan.missions.models.Request.DeviceTokenRequestModel;
import com.telrivan.missions.models.Response.conditionalLogics.ConditionalLogic;
import com.telrivan.missions.models.Response.missionQuestions.AnswerOptions;
import com.telrivan.missions.models.Response.missionQuestions.Attachments;
import com.telrivan.missions.network.RestClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Shared by the (de)serialisers below; Gson keeps no state between calls.
     */
    private static final Gson GSON = new Gson();

    /**
     * Private directory (app_telriVan) that the steps copy their media answers into.
     */
    private static final String MEDIA_DIRECTORY = "telriVan";

    /**
     * A question taller than this many lines is cut with an ellipsis and the eye icon offers the
     * full text.
     */
    private static final int QUESTION_MAX_LINES = 3;

    /**
     * Longest side, in pixels, of a photo after reduceBitMapFilePath.
     */
    private static final int REDUCED_IMAGE_MAX_SIDE = 1280;

    private static final int REDUCED_IMAGE_QUALITY = 80;

    private static final Random RANDOM = new Random();

    private Utils() {
    }

    // ---------------------------------------------------------------------------------------
    // Dialogs
    // ---------------------------------------------------------------------------------------

    /**
     * Shows the progress dialog unless it is already showing or the activity is going away.
     */
    public static void showProgressDialog(ProgressDialog progressDialog, Context context) {
        if (progressDialog == null || progressDialog.isShowing()) {
            return;
        }
        Activity activity = findActivity(context);
        if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
            return;
        }
        try {
            progressDialog.show();
        } catch (RuntimeException e) {
            // A window that is already gone cannot take the dialog.
            Log.w(TAG, "progress dialog not shown", e);
        }
    }

    /**
     * Dismisses the progress dialog if it is showing. A dialog of a destroyed activity has lost
     * its window, so it is left alone.
     */
    public static void hideProgressDialog(ProgressDialog progressDialog, Context context) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            return;
        }
        Activity activity = findActivity(context);
        if (activity != null && activity.isDestroyed()) {
            return;
        }
        try {
            progressDialog.dismiss();
        } catch (RuntimeException e) {
            Log.w(TAG, "progress dialog not dismissed", e);
        }
    }

    /**
     * Shows a TelriVanCustomDialog with the message and an OK button.
     */
    public static void showTelriVanCustomDialog(Context context, String message) {
        showDialogFragment(context, TelriVanCustomDialog.newInstance(message));
    }

    /**
     * The message of a server's error body, or the generic error message when the body is empty or
     * not JSON, such as a gateway's error page.
     */
    public static String getErrorMessage(Context context, String errorBody) {
        ErrorResponseModel errorResponseModel = fromJson(errorBody, ErrorResponseModel.class);
        return errorResponseModel != null ? errorResponseModel.getMessage() : context.getString(R.string.error_something_went_wrong);
    }

    /**
     * Shows the "please answer this step" dialog. The screens build their dialog once and pass it
     * here; with null a new one is made with R.string.response_to_proceed_message.
     */
    public static void showStepValidationAlert(FragmentActivity activity, DialogFragment customDialog) {
        if (activity == null) {
            return;
        }
        DialogFragment dialog = customDialog;
        if (dialog == null) {
            dialog = TelriVanCustomDialog.newInstance(activity.getString(R.string.response_to_proceed_message));
        }
        // The same instance can't be added twice, so a dialog already up is left as it is.
        if (dialog.isAdded()) {
            return;
        }
        showDialogFragment(activity, dialog);
    }

    /**
     * Shows a ViewPopup with the full text; type is the title it shows above the text (for
     * example R.string.help for an answer option).
     */
    public static void showViewPopup(Context context, String type, String message) {
        ViewPopup viewPopup = ViewPopup.newInstance(message, type);
        showDialogFragment(context, viewPopup);
    }

    private static void showDialogFragment(Context context, DialogFragment dialog) {
        Activity activity = findActivity(context);
        if (!(activity instanceof FragmentActivity) || dialog == null) {
            Log.w(TAG, "dialog needs a FragmentActivity, got " + context);
            return;
        }
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        if (fragmentActivity.isFinishing() || fragmentActivity.isDestroyed()) {
            return;
        }
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        // After onSaveInstanceState a commit throws, so the dialog is dropped instead.
        if (fragmentManager.isStateSaved()) {
            Log.w(TAG, "dialog dropped, state already saved");
            return;
        }
        dialog.show(fragmentManager, null);
    }

    /**
     * Walks the ContextWrapper chain down to the Activity, or returns null.
     */
    private static Activity findActivity(Context context) {
        Context current = context;
        while (current != null) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            if (current instanceof ContextWrapper) {
                Context base = ((ContextWrapper) current).getBaseContext();
                if (base == current) {
                    break;
                }
                current = base;
            } else {
                break;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Keyboard and window
    // ---------------------------------------------------------------------------------------

    /**
     * Hides the soft keyboard from whatever view of the activity holds the focus.
     */
    public static void hideKeyBoard(Activity activity) {
        hideKeyBoard(null, activity);
    }

    /**
     * Hides the soft keyboard using the window of the given view; with no view, the focused view
     * of the activity is used.
     */
    public static void hideKeyBoard(View view, Context context) {
        if (view == null) {
            Activity activity = findActivity(context);
            if (activity != null) {
                view = activity.getCurrentFocus();
                if (view == null && activity.getWindow() != null) {
                    view = activity.getWindow().getDecorView();
                }
            }
        }
        if (view == null) {
            return;
        }
        Context source = context != null ? context : view.getContext();
        InputMethodManager inputMethodManager = (InputMethodManager) source.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && view.getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Makes the fragment's window resize when the keyboard shows, so the fields stay reachable
     * above it. keepKeyboardHidden keeps the keyboard closed when the screen opens (choice lists,
     * where typing is only for an "other" option); otherwise it follows the focused field.
     */
    public static void resizeWindowOnKeyBoardVisibility(Fragment fragment, boolean keepKeyboardHidden) {
        if (fragment == null || fragment.getActivity() == null || fragment.getActivity().getWindow() == null) {
            return;
        }
        int mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        if (keepKeyboardHidden) {
            mode |= WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        } else {
            mode |= WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
        }
        fragment.getActivity().getWindow().setSoftInputMode(mode);
    }

    // ---------------------------------------------------------------------------------------
    // Question header and attachments
    // ---------------------------------------------------------------------------------------

    /**
     * Fills a step's question header. The bundle holds "question" (the text),
     * "questionComponentId" (id of the TextView in view) and "eyeIconId" (id of the eye icon).
     * When the text needs more than QUESTION_MAX_LINES lines it is cut with an ellipsis and the
     * eye icon shows; tapping it opens the whole question in a ViewPopup. Otherwise the icon is
     * hidden.
     */
    public static void initQuestion(final Context context, View view, Bundle bundle) {
        if (view == null || bundle == null) {
            return;
        }
        final String question = bundle.getString("question");
        View questionView = view.findViewById(bundle.getInt("questionComponentId"));
        final View eyeIcon = view.findViewById(bundle.getInt("eyeIconId"));
        if (!(questionView instanceof TextView)) {
            Log.w(TAG, "initQuestion: no question TextView in the layout");
            return;
        }
        final TextView questionTextView = (TextView) questionView;
        questionTextView.setVisibility(View.VISIBLE);
        questionTextView.setText(question);
        if (eyeIcon == null) {
            return;
        }
        eyeIcon.setVisibility(View.GONE);
        eyeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showViewPopup(context != null ? context : v.getContext(),
                        v.getContext().getString(R.string.utils_question_title), question);
            }
        });
        // Line count is known only after layout, so the check runs once on the first layout.
        questionTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                questionTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (isTruncated(questionTextView)) {
                    questionTextView.setMaxLines(QUESTION_MAX_LINES);
                    questionTextView.setEllipsize(TextUtils.TruncateAt.END);
                    eyeIcon.setVisibility(View.VISIBLE);
                } else {
                    eyeIcon.setVisibility(View.GONE);
                }
            }
        });
    }

    private static boolean isTruncated(TextView textView) {
        if (textView.getLineCount() > QUESTION_MAX_LINES) {
            return true;
        }
        Layout layout = textView.getLayout();
        return layout != null && layout.getLineCount() > 0
                && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
    }

    /**
     * Shows the step's attachments as thumbnails: an AttachmentFragment with the list goes into
     * the view's container_attachments, replacing any earlier one. It goes through the step's own
     * child fragment manager, so it leaves with the step.
     */
    public static void callAttachmentsView(Fragment step, View view, ArrayList<Attachments> attachmentsList) {
        if (step.getActivity() == null || view == null) {
            return;
        }
        View container = view.findViewById(R.id.container_attachments);
        if (container == null) {
            return;
        }
        container.setVisibility(View.VISIBLE);
        FragmentManager fragmentManager = step.getChildFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("attachments", attachmentsList);
        AttachmentFragment attachmentFragment = new AttachmentFragment();
        attachmentFragment.setArguments(bundle);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container_attachments, attachmentFragment, "attachmentFragment");
        // Also after onSaveInstanceState, where commit() would throw.
        transaction.commitAllowingStateLoss();
    }

    // ---------------------------------------------------------------------------------------
    // Sizes and upload flag in SavedPreference
    // ---------------------------------------------------------------------------------------

    /**
     * Adds size bytes to the current user's total for the mission.
     */
    public static void storeSize(Context context, int missionId, long size) {
        if (context == null) {
            return;
        }
        SavedPreference savedPreference = new SavedPreference(context);
        String userId = savedPreference.getUserId();
        Map<String, Map<Integer, Long>> totalSize = savedPreference.getTotalSize();
        if (totalSize == null) {
            totalSize = new HashMap<>();
        }
        Map<Integer, Long> missionSizes = totalSize.get(userId);
        if (missionSizes == null) {
            missionSizes = new HashMap<>();
            totalSize.put(userId, missionSizes);
        }
        Long current = missionSizes.get(missionId);
        missionSizes.put(missionId, (current == null ? 0L : current) + size);
        savedPreference.storeTotalSize(totalSize);
    }

    /**
     * Records whether the current user's answers of the mission are being uploaded; the question
     * container reads it to reopen the sending screen.
     */
    public static void storeUploadingInProgress(Context context, int missionId, boolean isUploading) {
        if (context == null) {
            return;
        }
        SavedPreference savedPreference = new SavedPreference(context);
        String userId = savedPreference.getUserId();
        Map<String, Map<Integer, Boolean>> uploadingData = savedPreference.getIsUploadingData();
        if (uploadingData == null) {
            uploadingData = new HashMap<>();
        }
        Map<Integer, Boolean> missionFlags = uploadingData.get(userId);
        if (missionFlags == null) {
            missionFlags = new HashMap<>();
            uploadingData.put(userId, missionFlags);
        }
        missionFlags.put(missionId, isUploading);
        savedPreference.storeIsUploadingData(uploadingData);
    }

    /**
     * Byte size of the text in UTF-8; 0 for null.
     */
    public static long getSizeOfString(String text) {
        if (text == null) {
            return 0;
        }
        return text.getBytes(Charset.forName("UTF-8")).length;
    }

    // ---------------------------------------------------------------------------------------
    // Gson (de)serialising of stored values
    // ---------------------------------------------------------------------------------------

    /**
     * Writes the sparse array as a JSON object of key to value, in key order, e.g.
     * {"0":"5","1":"9$*,|$ blue"}.
     */
    public static String getSerialisedSparseArray(SparseArray<String> sparseArray) {
        Map<Integer, String> map = new LinkedHashMap<>();
        if (sparseArray != null) {
            for (int i = 0; i < sparseArray.size(); i++) {
                map.put(sparseArray.keyAt(i), sparseArray.valueAt(i));
            }
        }
        return GSON.toJson(map);
    }

    /**
     * Reads what getSerialisedSparseArray wrote; empty or unreadable text gives an empty array.
     */
    public static SparseArray<String> getDeSerialisedSparseArray(String serialised) {
        SparseArray<String> sparseArray = new SparseArray<>();
        Type type = new TypeToken<LinkedHashMap<Integer, String>>() {
        }.getType();
        Map<Integer, String> map = fromJson(serialised, type);
        if (map != null) {
            for (Map.Entry<Integer, String> entry : map.entrySet()) {
                sparseArray.put(entry.getKey(), entry.getValue());
            }
        }
        return sparseArray;
    }

    public static String getSerialisedConditionalLogic(ArrayList<ConditionalLogic> conditionalLogic) {
        return getSerialisedArray(conditionalLogic);
    }

    /**
     * Empty text or JSON null gives an empty list, so a step without logic has no conditions.
     */
    public static ArrayList<ConditionalLogic> getDeSerialisedConditionalLogic(String serialised) {
        Type type = new TypeToken<ArrayList<ConditionalLogic>>() {
        }.getType();
        ArrayList<ConditionalLogic> list = fromJson(serialised, type);
        return list != null ? list : new ArrayList<ConditionalLogic>();
    }

    /**
     * Gson JSON of any list (the step's attachments are stored this way).
     */
    public static String getSerialisedArray(List<?> list) {
        return GSON.toJson(list);
    }

    /**
     * Reads the attachments stored with getSerialisedArray; null when none were stored.
     */
    public static ArrayList<Attachments> getDeSerialisedAttachment(String serialised) {
        Type type = new TypeToken<ArrayList<Attachments>>() {
        }.getType();
        return fromJson(serialised, type);
    }

    public static String getSerialisedAnswerOptions(ArrayList<AnswerOptions> answerOptions) {
        return getSerialisedArray(answerOptions);
    }

    /**
     * Reads the stored answer options; null when none were stored.
     */
    public static ArrayList<AnswerOptions> getDeSerialisedAnswerOptions(String serialised) {
        Type type = new TypeToken<ArrayList<AnswerOptions>>() {
        }.getType();
        return fromJson(serialised, type);
    }

    private static <T> T fromJson(String serialised, Type type) {
        if (TextUtils.isEmpty(serialised)) {
            return null;
        }
        try {
            return GSON.fromJson(serialised, type);
        } catch (JsonParseException e) {
            Log.w(TAG, "unreadable JSON: " + serialised, e);
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Files
    // ---------------------------------------------------------------------------------------

    /**
     * Size of the file in MB (bytes / 1024 / 1024); 0 for a missing file or no path.
     */
    public static float calculateFileSize(String filePath) {
        return calculateFileSizeInBytes(filePath) / (1024f * 1024f);
    }

    /**
     * Size of the file in bytes; 0 for a missing file or no path.
     */
    public static long calculateFileSizeInBytes(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }
        File file = new File(filePath);
        return file.isFile() ? file.length() : 0;
    }

    public static boolean fileExist(String filePath) {
        return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
    }

    /**
     * Deletes the file; true only when a file was there and is gone.
     */
    public static boolean deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return file.exists() && file.delete();
    }

    /**
     * Copies source into destination, creating the destination's directory and replacing an
     * existing file.
     */
    public static void saveFile(File source, File destination) throws IOException {
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        InputStream in = new FileInputStream(source);
        try {
            copy(in, destination);
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, File destination) throws IOException {
        OutputStream out = new FileOutputStream(destination);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Writes the base64 text (the login reply's "encoded" avatar value; a "data:...;base64,"
     * prefix is skipped) as bytes into outputFile and returns it, or null when the text can't be
     * decoded or written.
     */
    public static File downloadFile(String encoded, File outputFile) {
        if (TextUtils.isEmpty(encoded) || outputFile == null) {
            return null;
        }
        String data = encoded;
        if (data.startsWith("data:") && data.contains(",")) {
            data = data.substring(data.indexOf(',') + 1);
        }
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            OutputStream out = new FileOutputStream(outputFile);
            try {
                out.write(bytes);
                out.flush();
            } finally {
                out.close();
            }
            return outputFile;
        } catch (IllegalArgumentException | IOException e) {
            Log.w(TAG, "avatar not written to " + outputFile, e);
            return null;
        }
    }

    /**
     * Writes a smaller JPEG copy of the photo (longest side at most REDUCED_IMAGE_MAX_SIDE,
     * turned upright from its EXIF orientation) and returns the copy's path; the original is
     * left in place. A camera shot (isCameraImage) already lives in the app's storage, so its copy
     * goes beside it; a gallery image's copy goes to the app's cache, never next to the user's
     * own file.
     */
    public static String reduceBitMapFilePath(String filePath, boolean isCameraImage) throws IOException {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).isFile()) {
            throw new FileNotFoundException("No image at " + filePath);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image: " + filePath);
        }
        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > REDUCED_IMAGE_MAX_SIDE * 2) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + filePath);
        }
        float scale = Math.min(1f, (float) REDUCED_IMAGE_MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        int rotation = getExifRotation(filePath);
        if (rotation != 0) {
            matrix.postRotate(rotation);
        }
        Bitmap reduced = bitmap;
        if (scale < 1f || rotation != 0) {
            reduced = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        File directory;
        if (isCameraImage) {
            directory = new File(filePath).getParentFile();
        } else {
            directory = getAppContext().getCacheDir();
        }
        File reducedFile = new File(directory, "reduced_" + System.currentTimeMillis() + "_" + RANDOM.nextInt(10000) + ".jpg");
        OutputStream out = new FileOutputStream(reducedFile);
        try {
            if (!reduced.compress(Bitmap.CompressFormat.JPEG, REDUCED_IMAGE_QUALITY, out)) {
                throw new IOException("Cannot write " + reducedFile);
            }
            out.flush();
        } finally {
            out.close();
            if (reduced != bitmap) {
                reduced.recycle();
            }
            bitmap.recycle();
        }
        return reducedFile.getPath();
    }

    private static int getExifRotation(String filePath) {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * New file for a camera photo. The camera app writes it, so it lives in the app's own
     * external pictures directory, or the private media directory when there is no external one.
     */
    public static File getImagePath() {
        Context context = getAppContext();
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null || (!directory.exists() && !directory.mkdirs())) {
            directory = getMediaDirectory(context);
        }
        return new File(directory, newMediaName(context, "IMG") + ".jpg");
    }

    /**
     * New file in the private media directory for a video recorded by VideoRecorderActivity.
     */
    public static File getVideoPath() {
        Context context = getAppContext();
        return new File(getMediaDirectory(context), newMediaName(context, "VID") + ".mp4");
    }

    /**
     * Path of a new file in the private media directory for a microphone recording.
     */
    public static String getAudioPath(Context context) {
        Context appContext = context != null ? context.getApplicationContext() : getAppContext();
        return new File(getMediaDirectory(appContext), newMediaName(appContext, "AUD") + ".wav").getPath();
    }

    /**
     * Name in the form the steps use for their copies: mission id and user id, then the kind and
     * the current millis, e.g. "12abc_42_AUD_1700000000000".
     */
    private static String newMediaName(Context context, String kind) {
        SavedPreference savedPreference = new SavedPreference(context);
        return savedPreference.getMissionId() + savedPreference.getUserId() + "_" + kind + "_" + System.currentTimeMillis();
    }

    private static File getMediaDirectory(Context context) {
        return new ContextWrapper(context.getApplicationContext()).getDir(MEDIA_DIRECTORY, Context.MODE_PRIVATE);
    }

    /**
     * File path of a picked item. A file Uri gives its path; a content Uri gives the MediaStore
     * DATA column when that names a readable file, otherwise the content is copied into a cache
     * file whose path is returned. Null when nothing can be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
                        return path;
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no DATA column for " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        if (TextUtils.isEmpty(extension)) {
            String segment = uri.getLastPathSegment();
            extension = segment != null && segment.lastIndexOf('.') > 0 ? segment.substring(segment.lastIndexOf('.') + 1) : "tmp";
        }
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + "." + extension);
        try {
            InputStream in = resolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                copy(in, copy);
            } finally {
                in.close();
            }
            return copy.getPath();
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "cannot copy " + uri, e);
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Misc
    // ---------------------------------------------------------------------------------------

    /**
     * Random whole number from min to max, both included.
     */
    public static int randomNumber(int min, int max) {
        if (max < min) {
            int swap = min;
            min = max;
            max = swap;
        }
        return min + RANDOM.nextInt(max - min + 1);
    }

    /**
     * Random six-digit number as text.
     */
    public static String randomNumber() {
        return String.valueOf(randomNumber(100000, 999999));
    }

    /**
     * The text with every occurrence of word (any case) drawn in color.
     */
    public static Spannable getColoredString(String text, String word, int color) {
        SpannableString spannable = new SpannableString(text != null ? text : "");
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(word)) {
            return spannable;
        }
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerWord = word.toLowerCase(Locale.getDefault());
        int start = lowerText.indexOf(lowerWord);
        while (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(color), start, start + lowerWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = lowerText.indexOf(lowerWord, start + lowerWord.length());
        }
        return spannable;
    }

    /**
     * Applies the locale stored in SavedPreference (e.g. "en", "nl_NL", "pt-BR") as the default
     * locale and to the resources of the context and of the application.
     */
    @SuppressWarnings("deprecation")
    public static void updateLocale(Context context) {
        if (context == null) {
            return;
        }
        String userLocale = new SavedPreference(context).getUserLocale();
        if (TextUtils.isEmpty(userLocale)) {
            return;
        }
        Locale locale = Locale.forLanguageTag(userLocale.trim().replace('_', '-'));
        if (TextUtils.isEmpty(locale.getLanguage())) {
            return;
        }
        Locale.setDefault(locale);
        applyLocale(context.getResources(), locale);
        Context appContext = context.getApplicationContext();
        if (appContext != null && appContext.getResources() != context.getResources()) {
            applyLocale(appContext.getResources(), locale);
        }
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Whether the device has a connected network.
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        Context context = AppController.get();
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Reveals the view in a circle growing from its centre, reporting to listener. Returns false,
     * without animating, when it can't run: no view, a view not attached or not laid out, or an
     * API level below 21.
     */
    public static boolean circularRevealAnimation(View view, Animator.AnimatorListener listener) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !view.isAttachedToWindow()) {
            return false;
        }
        int width = view.getWidth();
        int height = view.getHeight();
        if (width == 0 || height == 0) {
            return false;
        }
        int centerX = width / 2;
        int centerY = height / 2;
        float finalRadius = (float) Math.hypot(centerX, centerY);
        try {
            Animator animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, 0, finalRadius);
            animator.setDuration(view.getResources().getInteger(android.R.integer.config_mediumAnimTime));
            if (listener != null) {
                animator.addListener(listener);
            }
            view.setVisibility(View.VISIBLE);
            animator.start();
            return true;
        } catch (IllegalStateException e) {
            Log.w(TAG, "circular reveal not run", e);
            return false;
        }
    }

    /**
     * Uploads the device token for the user's API key; once the server accepts it,
     * SavedPreference remembers that it is uploaded, so it is sent only once.
     */
    public static void callSaveTokenWebService(Context context, String apiKey, String deviceToken) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        DeviceTokenRequestModel model = new DeviceTokenRequestModel(apiKey, deviceToken);
        RestClient.getClient().saveDeviceToken(model).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    new SavedPreference(appContext).storeDeviceTokenUploaded(true);
                } else {
                    Log.w(TAG, "device token refused: HTTP " + response.code());
                }
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Not stored as uploaded, so the missions screen tries again next time.
                Log.w(TAG, "device token not sent", t);
            }
        });
    }

    private static Context getAppContext() {
        Context context = AppController.get();
        if (context == null) {
            throw new IllegalStateException("AppController has not started");
        }
        return context;
    }
}
