/*
 * The image, video and record steps on Robolectric's devices: images and videos in its
 * MediaStore, the camera as the app the step starts, its MediaRecorder, AudioRecord and
 * MediaPlayer; the files are real files. frank's missions 501, 502 and 503 start with an image, a
 * video and a record step, each followed by a longtext step.
 */
package com.telrivan.missions;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.activities.GalleryActivity;
import com.telrivan.missions.activities.MediaActivity;
import com.telrivan.missions.activities.SlideImageActivity;
import com.telrivan.missions.activities.VideoRecorderActivity;
import com.telrivan.missions.database.DBHelper;
import com.telrivan.missions.fragments.ImageQuestionTypeFragment;
import com.telrivan.missions.fragments.LongTextQuestionTypeFragment;
import com.telrivan.missions.fragments.RecordQuestionTypeFragment;
import com.telrivan.missions.fragments.VideoQuestionTypeFragment;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.utils.TelriVanCustomDialog;
import com.telrivan.missions.utils.Utils;
import com.telrivan.missions.utils.ViewHelpPopup;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaStepsTest extends AppTestBase {

    @After
    public void silenceTheMicrophone() {
        // ShadowAudioRecord's source is static, so it is cleared after each test to keep the voice
        // test's fake microphone out of the others.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void galleryPicksWithinTheStepsSizeAndNextStoresPrivateCopies() throws IOException {
        // Taken in the order: shelf, counter, door. Shelf and counter are noise, which shrinks
        // badly: about 0.7 MB each, so the step's 1 MB holds only one of them.
        addGalleryImage("counter.jpg", 2000, image(1280, 960, true));
        addGalleryImage("door.jpg", 3000, image(300, 200, false));
        addGalleryImage("shelf.jpg", 1000, image(960, 1280, true));
        DashboardActivity activity = openStep(501);
        Fragment step = step(activity);
        assertTrue(step instanceof ImageQuestionTypeFragment);

        // Next with nothing chosen shows the custom dialog instead of moving on. The dialog is
        // dismissed and the looper idled before the library button is tapped.
        next(activity);
        assertNotNull(shownDialog(activity, TelriVanCustomDialog.class));
        shownDialog(activity, TelriVanCustomDialog.class).dismiss();
        idle();

        step.getView().findViewById(R.id.btn_choose_from_library).performClick();
        Intent galleryIntent = nextStarted(activity);
        assertEquals(GalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
        GalleryActivity gallery = start(GalleryActivity.class, galleryIntent);
        GridView grid = gallery.findViewById(R.id.gridView);
        // All three inserted images must reach the gallery's grid.
        assertEquals(3, grid.getAdapter().getCount());

        // Newest first: door, counter, shelf. The shelf would take the choice over 1 MB.
        tapGalleryImage(grid, 0);
        assertEquals("1 photo selected", ((TextView) gallery.findViewById(R.id.text_selectedImage)).getText().toString());
        tapGalleryImage(grid, 1);
        assertEquals("2 photos selected", ((TextView) gallery.findViewById(R.id.text_selectedImage)).getText().toString());
        // No toast yet, because door and counter together stay within the limit.
        assertNull(ShadowToast.getTextOfLatestToast());
        tapGalleryImage(grid, 2);
        // The third tap is refused with the limit message followed by the step's size in MB. The
        // checkbox stays clear and the count stays at 2.
        assertEquals(gallery.getString(R.string.image_selection_limit_message) + 1, ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) grid.getChildAt(2).findViewById(R.id.checkBox1)).isChecked());
        assertEquals("2 photos selected", ((TextView) gallery.findViewById(R.id.text_selectedImage)).getText().toString());

        shadowOf(gallery).clickMenuItem(R.id.menu_done);
        assertTrue(gallery.isFinishing());
        Intent result = shadowOf(gallery).getResultIntent();
        List<String> picked = result.getStringArrayListExtra("selectedItemList");
        assertEquals(2, picked.size());
        // Result paths come in tap order. bounds() checks each file's pixel size, so the door
        // (300×200) is first and the counter (1280×960) second, both unchanged by the gallery.
        assertArrayEquals(new int[]{300, 200}, bounds(picked.get(0)));
        assertArrayEquals(new int[]{1280, 960}, bounds(picked.get(1)));
        // Hands the gallery's result to the dashboard as if the gallery had returned. The idle
        // lets the step fill its selected-images grid.
        shadowOf(activity).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), result);
        idle();
        assertEquals(2, selectedGrid(step).getAdapter().getItemCount());

        next(activity);
        waitFor("the next step", () -> step(activity) instanceof LongTextQuestionTypeFragment);
        // The answer for mission 501, step 50101, holds the picked images as comma-separated
        // paths.
        AnswerModel answer = new DBHelper(activity).getAnswer(501, 50101);
        assertEquals("image", answer.getQuestionType());
        List<String> stored = Arrays.asList(answer.getImagePath().split(","));
        assertEquals(2, stored.size());
        // Each stored path must be a copy in the app's private telriVan dir. It must have the same
        // pixel size as the picked file at the same index, so the order is kept.
        File privateDir = activity.getDir("telriVan", 0);
        for (int i = 0; i < stored.size(); i++) {
            File copy = new File(stored.get(i));
            assertEquals(privateDir, copy.getParentFile());
            assertArrayEquals(bounds(picked.get(i)), bounds(copy.getPath()));
        }
    }

    @Test
    public void aCameraPhotoIsShrunkAndAdmittedOnlyWithinTheRemainingSize() throws IOException {
        DashboardActivity activity = openStep(501);
        Fragment step = step(activity);

        File first = takePhoto(activity, step, image(2000, 1500, false));
        waitFor("the photo in the grid", () -> selectedGrid(step).getAdapter().getItemCount() == 1);
        // Once the photo is in the grid, the camera's own file is gone and its folder holds
        // exactly one file, which is recorded as the kept listing.
        assertFalse(first.exists());
        String[] kept = first.getParentFile().list();
        assertEquals(1, kept.length);

        // What is left of the step's 1 MB, truncated to whole MB, is nothing.
        File second = takePhoto(activity, step, image(300, 200, false));
        waitFor("the refusal", () -> (activity.getString(R.string.image_selection_limit_message) + " 1")
                .equals(ShadowToast.getTextOfLatestToast()));
        // A refused photo is deleted too, and the folder's listing stays exactly as it was after
        // the first photo.
        assertFalse(second.exists());
        assertArrayEquals(kept, first.getParentFile().list());
        assertEquals(1, selectedGrid(step).getAdapter().getItemCount());

        next(activity);
        waitFor("the next step", () -> step(activity) instanceof LongTextQuestionTypeFragment);
        String stored = new DBHelper(activity).getAnswer(501, 50101).getImagePath();
        assertEquals(activity.getDir("telriVan", 0), new File(stored).getParentFile());
        // The stored picture is the shrunk one: the 2000×1500 photo comes out as 1280×960, keeping
        // the 4:3 ratio.
        assertArrayEquals(new int[]{1280, 960}, bounds(stored));
    }

    @Test
    public void chosenPhotosOpenInSlidesAndRemovedOnesLeaveTheGrid() throws IOException {
        // door is newer than shelf, so gallery positions 0 and 1 are door, then shelf.
        addGalleryImage("door.jpg", 2000, image(300, 200, false));
        addGalleryImage("shelf.jpg", 1000, image(200, 300, false));
        DashboardActivity activity = openStep(501);
        Fragment step = step(activity);
        pickFromGallery(activity, gallery -> {
            tapGalleryImage(gallery.findViewById(R.id.gridView), 0);
            tapGalleryImage(gallery.findViewById(R.id.gridView), 1);
        });
        RecyclerView selected = selectedGrid(step);
        // getChildCount counts the grid's laid-out thumbnails, which is what removal in the slides
        // must change.
        assertEquals(2, selected.getChildCount());

        // Tapping the second thumbnail opens the slides at that picture, titled "2 of 2".
        selected.getChildAt(1).findViewById(R.id.image_finaly_selected).performClick();
        Intent slidesIntent = nextStarted(activity);
        assertEquals(SlideImageActivity.class.getName(), slidesIntent.getComponent().getClassName());
        // The slides are built through a controller, which is kept so the screen can be taken
        // through pause, stop and destroy below.
        ActivityController<SlideImageActivity> slidesScreen = Robolectric.buildActivity(SlideImageActivity.class, slidesIntent).setup();
        SlideImageActivity slides = slidesScreen.get();
        assertEquals("2 of 2", slides.getSupportActionBar().getTitle().toString());
        // Menu item 1 removes the picture shown, leaving one. The slides' result handed back below
        // makes the step drop it from its grid as well.
        shadowOf(slides).clickMenuItem(1);
        assertEquals("1 of 1", slides.getSupportActionBar().getTitle().toString());
        slides.onBackPressed();
        assertTrue(slides.isFinishing());
        shadowOf(activity).receiveResult(slidesIntent, shadowOf(slides).getResultCode(), shadowOf(slides).getResultIntent());
        // Gone, as on a device; here it would still draw the list the step goes on changing.
        slidesScreen.pause().stop().destroy();
        idle();
        assertEquals(1, selected.getChildCount());

        // The cross empties the grid. Next then shows the dialog again, and no answer row exists
        // for mission 501.
        selected.getChildAt(0).findViewById(R.id.btn_cross).performClick();
        idle();
        assertEquals(0, selected.getAdapter().getItemCount());
        next(activity);
        assertNotNull(shownDialog(activity, TelriVanCustomDialog.class));
        assertNull(new DBHelper(activity).getAnswer(501, 50101));
    }

    @Test
    public void doneInAGalleryWithoutImagesPicksNothing() {
        DashboardActivity activity = openStep(501);
        // With no images in the MediaStore, the gallery shows the text_no_image message. Done
        // still ends it, and the step gets no pictures.
        pickFromGallery(activity, gallery -> assertEquals(gallery.getString(R.string.text_no_image), dialogMessage(gallery)));
        assertEquals(0, selectedGrid(step(activity)).getAdapter().getItemCount());
    }

    @Test
    public void aSecondTapOnTheCrossOfAPhotoBeingRemovedRemovesNothing() throws IOException {
        DashboardActivity activity = openStep(501);
        Fragment step = step(activity);
        takePhoto(activity, step, image(300, 200, false));
        waitFor("the photo in the grid", () -> selectedGrid(step).getAdapter().getItemCount() == 1);
        View cross = selectedGrid(step).getChildAt(0).findViewById(R.id.btn_cross);
        // Two taps on the same cross before idling: the grid must simply end empty, so the second
        // tap finds nothing left to remove.
        cross.performClick();
        cross.performClick();
        idle();
        assertEquals(0, selectedGrid(step).getAdapter().getItemCount());
    }

    @Test
    public void aLibraryVideoOverTheStepsSizeIsRefusedAndAGoodOneIsStored() throws IOException {
        // 1536 KB of zeros is over the step's 1 MB; the good video is 512 KB of seeded random
        // bytes.
        Uri tooLarge = addLibraryVideo("queue.mp4", new byte[1536 * 1024]);
        Uri good = addLibraryVideo("entrance.mp4", video(512 * 1024));
        DashboardActivity activity = openStep(502);
        Fragment step = step(activity);
        assertTrue(step instanceof VideoQuestionTypeFragment);
        View view = step.getView();

        // The help button shows a ViewHelpPopup containing the video help text. It is dismissed
        // and idled before the picks.
        view.findViewById(R.id.btn_video_help_question).performClick();
        idle();
        Dialog help = shownDialog(activity, ViewHelpPopup.class);
        assertTrue(texts(help.getWindow().getDecorView()).contains(activity.getString(R.string.dialog_help_video)));
        help.dismiss();
        idle();

        pickVideo(activity, view, tooLarge);
        assertEquals("The video is larger than the allowed size of 1 MB. Please try recording a shorter video.",
                ShadowToast.getTextOfLatestToast());
        // After the refusal, no thumbnail shows.
        assertEquals(View.GONE, view.findViewById(R.id.video_thumbnail).getVisibility());

        pickVideo(activity, view, good);
        assertEquals(View.VISIBLE, view.findViewById(R.id.video_thumbnail).getVisibility());
        // With a video chosen, the thumbnail shows and the buttons for taking one are hidden.
        assertEquals(View.GONE, view.findViewById(R.id.container_images_take_btn).getVisibility());
        view.findViewById(R.id.btn_play_video).performClick();
        Intent play = nextStarted(activity);
        assertEquals(MediaActivity.class.getName(), play.getComponent().getClassName());
        // Play starts MediaActivity with a path whose bytes must equal video(512 * 1024). Because
        // video() seeds its Random with the size, this second call yields the same bytes as the
        // first.
        String picked = play.getStringExtra("videoPath");
        assertArrayEquals(video(512 * 1024), Files.readAllBytes(new File(picked).toPath()));

        // The cross clears the choice: Next asks for a video again.
        view.findViewById(R.id.btn_cross_image).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.video_thumbnail).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.container_images_take_btn).getVisibility());
        next(activity);
        assertNotNull(shownDialog(activity, TelriVanCustomDialog.class));
        shownDialog(activity, TelriVanCustomDialog.class).dismiss();
        idle();

        // The same Uri is picked again after the cross, and Next then stores the answer and moves
        // on.
        pickVideo(activity, view, good);
        next(activity);
        waitFor("the next step", () -> step(activity) instanceof LongTextQuestionTypeFragment);
        AnswerModel answer = new DBHelper(activity).getAnswer(502, 50201);
        assertEquals("video", answer.getQuestionType());
        File stored = new File(answer.getVideoPath());
        // The stored video is a byte-for-byte copy placed in the private telriVan dir.
        assertEquals(activity.getDir("telriVan", 0), stored.getParentFile());
        assertArrayEquals(video(512 * 1024), Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void aChosenPhotoGoneBeforeNextIsReportedAndNotStored() throws IOException {
        addGalleryImage("door.jpg", 1000, image(300, 200, false));
        DashboardActivity activity = openStep(501);
        Intent result = pickFromGallery(activity, gallery -> tapGalleryImage(gallery.findViewById(R.id.gridView), 0));
        // The picked file is deleted between choosing and Next. Next must then show
        // error_something_went_wrong, stay on the image step and store nothing.
        assertTrue(new File(result.getStringArrayListExtra("selectedItemList").get(0)).delete());
        next(activity);
        assertEquals(activity.getString(R.string.error_something_went_wrong), dialogMessage(activity));
        assertTrue(step(activity) instanceof ImageQuestionTypeFragment);
        assertNull(new DBHelper(activity).getAnswer(501, 50101));
    }

    @Test
    public void aPhotoStillShrinkingWhenTheStepIsLeftIsDropped() throws IOException {
        DashboardActivity activity = openStep(501);
        Fragment step = step(activity);
        File first = takePhoto(activity, step, image(2000, 1500, false));
        waitFor("the photo in the grid", () -> selectedGrid(step).getAdapter().getItemCount() == 1);
        // The folder listing after the first photo is the baseline that the dropped photo must
        // leave unchanged.
        String[] kept = first.getParentFile().list();
        // The second photo, which has no room left, is still being shrunk when back leaves the step.
        List<Runnable> shrinking = new ArrayList<>();
        // overrideExecutor queues AsyncTask work in the list instead of running it, so the second
        // photo's shrinking stays pending until it is run by hand.
        ShadowPausedAsyncTask.overrideExecutor(shrinking::add);
        takePhoto(activity, step, image(300, 200, false));
        // Back leaves the step while that work is still queued. isAdded() being false confirms the
        // step fragment is gone before the queued task runs.
        activity.onBackPressed();
        idle();
        assertFalse(step.isAdded());
        // Runs the first queued task, the shrink started by the second photo. Afterwards the
        // folder must list the same files as before, so the late result is dropped.
        shrinking.get(0).run();
        idle();
        assertArrayEquals(kept, first.getParentFile().list());
    }

    @Test
    public void aChosenVideoGoneBeforeNextIsReportedAndNotStored() throws IOException {
        Uri video = addLibraryVideo("entrance.mp4", video(512 * 1024));
        DashboardActivity activity = openStep(502);
        pickVideo(activity, step(activity).getView(), video);
        // Utils.getPathFromUri gives the file behind the MediaStore Uri. Deleting it means the
        // chosen video is gone by the time Next copies it.
        assertTrue(new File(Utils.getPathFromUri(activity, video)).delete());
        next(activity);
        assertEquals(activity.getString(R.string.error_something_went_wrong), dialogMessage(activity));
        assertTrue(step(activity) instanceof VideoQuestionTypeFragment);
        assertNull(new DBHelper(activity).getAnswer(502, 50201));
    }

    @Test
    public void theRecorderRecordsToTheGivenPathWithinTheStepsSize() {
        DashboardActivity activity = openStep(502);
        Fragment step = step(activity);
        step.getView().findViewById(R.id.btn_record_video).performClick();
        Intent recorderIntent = nextStarted(activity);
        assertEquals(VideoRecorderActivity.class.getName(), recorderIntent.getComponent().getClassName());
        String videoPath = recorderIntent.getStringExtra("videoPath");
        // The recorder is given the output path and the step's size in bytes: 1024 × 1024 =
        // 1048576.
        assertEquals(1024L * 1024, recorderIntent.getLongExtra("videoMaxSize", 0));

        VideoRecorderActivity recorder = start(VideoRecorderActivity.class, recorderIntent);
        TextView record = recorder.findViewById(R.id.btn_record_stop_video);
        record.performClick();
        // Before the preview surface exists, a record tap only shows the not-ready toast.
        assertEquals(recorder.getString(R.string.video_recorder_preview_not_ready), ShadowToast.getTextOfLatestToast());

        // The device's camera preview comes up.
        SurfaceView preview = recorder.findViewById(R.id.surface_video_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The callbacks are copied before the loop, so a callback that adds or removes one cannot
        // break the iteration. Calling surfaceCreated stands in for the preview coming up.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        record.performClick();
        assertEquals(recorder.getString(R.string.video_recorder_stop), record.getText().toString());
        // mediaRecorder is a private field of the activity, read by reflection to reach its
        // shadow.
        MediaRecorder mediaRecorder = ReflectionHelpers.getField(recorder, "mediaRecorder");
        ShadowMediaRecorder device = shadowOf(mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, device.getState());
        // The recorder must be limited to the 1048576 bytes passed in the intent, and its output
        // file must exist at videoPath.
        assertEquals(1024L * 1024, device.getMaxFileSize());
        assertTrue(new File(videoPath).exists());

        // The recorder reports the size limit: the video is done.
        device.getInfoListener().onInfo(mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        assertEquals(recorder.getString(R.string.video_recorder_max_size_reached), ShadowToast.getTextOfLatestToast());
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        shadowOf(activity).receiveResult(recorderIntent, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        waitFor("the thumbnail", () -> step.getView().findViewById(R.id.video_thumbnail).getVisibility() == View.VISIBLE);

        next(activity);
        waitFor("the next step", () -> step(activity) instanceof LongTextQuestionTypeFragment);
        File stored = new File(new DBHelper(activity).getAnswer(502, 50201).getVideoPath());
        assertEquals(activity.getDir("telriVan", 0), stored.getParentFile());
        // The stored video must be a file in the private telriVan dir.
        assertTrue(stored.isFile());
    }

    @Test
    public void aVoiceRecordingHoldsWhatTheMicrophoneDeliversUpToTheStepsSize() throws IOException {
        // The fake microphone fills every buffer with a running count modulo 251 carried across
        // reads. Each byte's expected value therefore depends only on its place in the whole
        // stream, which the check on the saved data relies on.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int next;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = (byte) (next++ % 251);
                }
                // Each read reports the full requested size, so the recorder always gets full
                // buffers.
                return sizeInBytes;
            }
        });
        // Only storage is granted here, unlike openStep, so that Start has to ask for
        // RECORD_AUDIO.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Mission 503 opens on the record step; the idle lets the step finish coming up.
        DashboardActivity activity = openMission("STUDIO5", "frank", 61, "ak-frank-6a21", false, 503);
        idle();
        Fragment step = step(activity);
        assertTrue(step instanceof RecordQuestionTypeFragment);
        View view = step.getView();

        view.findViewById(R.id.btn_help_record_question).performClick();
        idle();
        Dialog help = shownDialog(activity, ViewHelpPopup.class);
        assertTrue(texts(help.getWindow().getDecorView()).contains(activity.getString(R.string.dialog_help_audio)));
        help.dismiss();
        idle();

        // Start asks for the microphone first and records once it is granted.
        view.findViewById(R.id.img_start_recording).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Grants the permission in the shadow app and then reports the grant to the activity. The
        // step must then be recording, with only the stop button showing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(R.id.img_stop_recording), shownButtons(view));

        // A second passes on the device; then stop.
        File recording = recording(activity);
        // Advances the simulated clock by one second. The wait accepts the file once it holds the
        // 44-byte header plus 88200 bytes.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        waitFor("a second of sound", () -> recording.length() >= 44 + 88200);
        view.findViewById(R.id.img_stop_recording).performClick();
        waitFor("the stopped recording", () -> shownButtons(view).equals(
                Arrays.asList(R.id.img_play_recording, R.id.img_close_recording)));
        byte[] wav = Files.readAllBytes(recording.toPath());
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // Each byte after the 44-byte header must equal its offset in the data modulo 251, the
        // pattern the source produced, so any shifted or altered byte fails.
        for (int i = 44; i < wav.length; i++) {
            assertEquals((byte) ((i - 44) % 251), wav[i]);
        }

        List<MediaPlayer> players = new ArrayList<>();
        // The create listener keeps every MediaPlayer the step makes, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Registers media info, 1000 ms long, for the recording's data source; the shadow player
        // needs this to prepare and play that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        view.findViewById(R.id.img_play_recording).performClick();
        idle();
        assertTrue(players.get(0).isPlaying());
        assertEquals(DataSource.toDataSource(recording.getPath()), shadowOf(players.get(0)).getDataSource());
        // Play again while playing: the first player is let go.
        view.findViewById(R.id.img_play_recording).performClick();
        idle();
        // The first player ends in END, the state after release, while the second one plays.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());

        view.findViewById(R.id.img_close_recording).performClick();
        waitFor("the discarded recording", () -> shownButtons(view).equals(Arrays.asList(R.id.img_start_recording)));
        // Close deletes the recording and leaves only Start showing.
        assertFalse(recording.exists());

        // A recording stops by itself at the step's 1 MB.
        view.findViewById(R.id.img_start_recording).performClick();
        // Twelve simulated seconds are more than the size limit allows. The step must stop by
        // itself, show the max-size dialog and offer play and close.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(12));
        waitFor("the size limit", () -> shownDialog(activity, TelriVanCustomDialog.class) != null);
        assertTrue(texts(shownDialog(activity, TelriVanCustomDialog.class).getWindow().getDecorView())
                .contains("The recording has reached the maximum size of 1 MB."));
        waitFor("the stopped recording", () -> shownButtons(view).equals(
                Arrays.asList(R.id.img_play_recording, R.id.img_close_recording)));
        File limited = recording(activity);
        // The limited recording is exactly 1000000 bytes long, header included.
        assertEquals(1000000, limited.length());
        shownDialog(activity, TelriVanCustomDialog.class).dismiss();
        idle();

        next(activity);
        waitFor("the next step", () -> step(activity) instanceof LongTextQuestionTypeFragment);
        AnswerModel answer = new DBHelper(activity).getAnswer(503, 50301);
        assertEquals("record", answer.getQuestionType());
        // The answer for mission 503, step 50301, points at that limited recording.
        assertEquals(limited.getPath(), answer.getAudioPath());
    }

    @Test
    public void theRecordStepPausedBeforeAnyRecordingStillOffersOnlyStart() {
        signIn("STUDIO5", "frank", 61, "ak-frank-6a21", false);
        // Built through a controller so the dashboard can be paused and resumed while on the
        // record step.
        ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class).setup();
        clickMission(screen.get(), 503);
        beginMission(screen.get());
        screen.pause().resume();
        // After a pause and resume with nothing recorded, only Start shows.
        assertEquals(Arrays.asList(R.id.img_start_recording), shownButtons(step(screen.get()).getView()));
    }

    // ---------------------------------------------------------------------------------------

    private DashboardActivity openStep(int missionId) {
        // Grants camera, storage and microphone up front, so no step reached through here stops at
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // Opens the given mission as frank and idles, so the first step is shown before the test
        // reads it.
        DashboardActivity activity = openMission("STUDIO5", "frank", 61, "ak-frank-6a21", false, missionId);
        idle();
        return activity;
    }

    private static RecyclerView selectedGrid(Fragment step) {
        return step.getView().findViewById(R.id.container_for_selected_image);
    }

    private static void tapGalleryImage(GridView grid, int position) {
        // Taps the image view inside the grid cell rather than the cell itself. The idle lets the
        // selection count and any toast update.
        grid.getChildAt(position).findViewById(R.id.imageView1).performClick();
        idle();
    }

    /**
     * Taps Choose from library, lets the choice be made in the gallery, taps Done, which ends the
     * gallery, and hands its result to the step; returns that result.
     */
    private static Intent pickFromGallery(DashboardActivity activity, Consumer<GalleryActivity> choose) {
        step(activity).getView().findViewById(R.id.btn_choose_from_library).performClick();
        Intent galleryIntent = nextStarted(activity);
        GalleryActivity gallery = start(GalleryActivity.class, galleryIntent);
        // The caller's consumer makes the choice while the gallery is showing, and it may tap
        // nothing at all.
        choose.accept(gallery);
        shadowOf(gallery).clickMenuItem(R.id.menu_done);
        assertTrue(gallery.isFinishing());
        Intent result = shadowOf(gallery).getResultIntent();
        shadowOf(activity).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), result);
        idle();
        return result;
    }

    /** Taps Take picture and plays the camera app: writes the photo where asked and returns OK. */
    private static File takePhoto(DashboardActivity activity, Fragment step, byte[] jpeg) throws IOException {
        step.getView().findViewById(R.id.btn_take_picture).performClick();
        Intent camera = nextStarted(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the photo to the file path of the EXTRA_OUTPUT Uri the step passed, as a camera
        // app does. An empty result intent is enough because the file is where the step asked for
        // it.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        idle();
        return photo;
    }

    /** Taps Choose from library and plays the picker, which answers with the video's MediaStore Uri. */
    private static void pickVideo(DashboardActivity activity, View view, Uri video) {
        view.findViewById(R.id.btn_choose_from_library_video).performClick();
        Intent picker = nextStarted(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker must ask for any video type through ACTION_GET_CONTENT. Its answer carries
        // the video's Uri as data.
        assertEquals("video/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(video));
        idle();
    }

    private static byte[] video(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes equal sizes give equal bytes: video(524288) always returns
        // the same 512 KB, so tests can rebuild the expected content.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static Uri addLibraryVideo(String name, byte[] content) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // Inserts the row first to get a Uri, then writes the content through the resolver, so the
        // video has real bytes behind it.
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(content);
        }
        return uri;
    }

    /** The recording the record step is making or made: the one sound file in its media folder. */
    private static File recording(DashboardActivity activity) {
        // Fails unless the folder holds exactly one .wav file, so a leftover recording would be
        // caught.
        File[] sounds = activity.getDir("telriVan", 0).listFiles((dir, name) -> name.endsWith(".wav"));
        assertEquals(1, sounds.length);
        return sounds[0];
    }

    /** The record step's buttons that show, in layout order. */
    private static List<Integer> shownButtons(View view) {
        List<Integer> shown = new ArrayList<>();
        // The fixed order start, stop, play, close is the order in which results are compared.
        for (int id : new int[]{R.id.img_start_recording, R.id.img_stop_recording, R.id.img_play_recording,
                R.id.img_close_recording}) {
            if (view.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.add(id);
            }
        }
        return shown;
    }

    /** A JPEG of the given size: one colour, or noise, which compresses badly. */
    private static byte[] image(int width, int height, boolean noisy) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (noisy) {
            // The seed comes from the size, so the same size always gives the same noise. Random
            // colours with full alpha compress badly as JPEG.
            Random random = new Random(width * 31L + height);
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0xff000000 | random.nextInt(0x1000000);
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } else {
            // A single colour compresses to a small file.
            bitmap.eraseColor(0xffc08040);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Saves the picture in the device's MediaStore as a camera app would. */
    private static void addGalleryImage(String name, long dateTaken, byte[] jpeg) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // DATE_TAKEN is what orders the gallery, newest first, in the tests above.
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(jpeg);
        }
    }

    private static int[] bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the dimensions. A file that cannot be decoded yields -1
        // for both.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }
}
