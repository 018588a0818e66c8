/*
 * The image, video and record steps (issue 11) on Robolectric's devices: images and videos in its
 * MediaStore, the camera as the app the step starts, its MediaRecorder, AudioRecord and
 * MediaPlayer; the files are real files. dave's missions 301, 302 and 303 start with an image, a
 * video and a record step, each followed by a longtext step.
 */
package com.telrivan.missions;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.activities.GalleryActivity;
import com.telrivan.missions.activities.SlideImageActivity;
import com.telrivan.missions.database.DBHelper;
import com.telrivan.missions.fragments.ImageQuestionTypeFragment;
import com.telrivan.missions.fragments.LongTextQuestionTypeFragment;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.utils.TelriVanCustomDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaStepsTest extends AppTestBase {

    @Test
    public void galleryPicksWithinTheStepsSizeAndNextStoresPrivateCopies() throws IOException {
        // Taken in the order: shelf, counter, door. Shelf and counter are noise, which shrinks
        // badly: about 0.7 MB each, so the step's 1 MB holds only one of them.
        addGalleryImage("counter.jpg", 2000, image(1280, 960, true));
        addGalleryImage("door.jpg", 3000, image(300, 200, false));
        addGalleryImage("shelf.jpg", 1000, image(960, 1280, true));
        DashboardActivity activity = openStep(301);
        Fragment step = step(activity);
        assertTrue(step instanceof ImageQuestionTypeFragment);

        next(activity);
        assertNotNull(shownDialog(activity, TelriVanCustomDialog.class));
        shownDialog(activity, TelriVanCustomDialog.class).dismiss();
        idle();

        step.getView().findViewById(R.id.btn_choose_from_library).performClick();
        Intent galleryIntent = nextStarted(activity);
        assertEquals(GalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
        GalleryActivity gallery = start(GalleryActivity.class, galleryIntent);
        GridView grid = gallery.findViewById(R.id.gridView);
        assertEquals(3, grid.getAdapter().getCount());

        // Newest first: door, counter, shelf. The shelf would take the choice over 1 MB.
        tapGalleryImage(grid, 0);
        assertEquals("1 photo selected", ((TextView) gallery.findViewById(R.id.text_selectedImage)).getText().toString());
        tapGalleryImage(grid, 1);
        assertEquals("2 photos selected", ((TextView) gallery.findViewById(R.id.text_selectedImage)).getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
        tapGalleryImage(grid, 2);
        assertEquals(gallery.getString(R.string.image_selection_limit_message) + 1, ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) grid.getChildAt(2).findViewById(R.id.checkBox1)).isChecked());
        assertEquals("2 photos selected", ((TextView) gallery.findViewById(R.id.text_selectedImage)).getText().toString());

        shadowOf(gallery).clickMenuItem(R.id.menu_done);
        assertTrue(gallery.isFinishing());
        Intent result = shadowOf(gallery).getResultIntent();
        List<String> picked = result.getStringArrayListExtra("selectedItemList");
        assertEquals(2, picked.size());
        assertArrayEquals(new int[]{300, 200}, bounds(picked.get(0)));
        assertArrayEquals(new int[]{1280, 960}, bounds(picked.get(1)));
        shadowOf(activity).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), result);
        idle();
        assertEquals(2, selectedGrid(step).getAdapter().getItemCount());

        next(activity);
        waitFor("the next step", () -> step(activity) instanceof LongTextQuestionTypeFragment);
        AnswerModel answer = new DBHelper(activity).getAnswer(301, 30101);
        assertEquals("image", answer.getQuestionType());
        List<String> stored = Arrays.asList(answer.getImagePath().split(","));
        assertEquals(2, stored.size());
        File privateDir = activity.getDir("telriVan", 0);
        for (int i = 0; i < stored.size(); i++) {
            File copy = new File(stored.get(i));
            assertEquals(privateDir, copy.getParentFile());
            assertArrayEquals(bounds(picked.get(i)), bounds(copy.getPath()));
        }
    }

    @Test
    public void aCameraPhotoIsShrunkAndAdmittedOnlyWithinTheRemainingSize() throws IOException {
        DashboardActivity activity = openStep(301);
        Fragment step = step(activity);

        File first = takePhoto(activity, step, image(2000, 1500, false));
        waitFor("the photo in the grid", () -> selectedGrid(step).getAdapter().getItemCount() == 1);
        assertFalse(first.exists());
        String[] kept = first.getParentFile().list();
        assertEquals(1, kept.length);

        // What is left of the step's 1 MB, truncated to whole MB, is nothing.
        File second = takePhoto(activity, step, image(300, 200, false));
        waitFor("the refusal", () -> (activity.getString(R.string.image_selection_limit_message) + " 1")
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(second.exists());
        assertArrayEquals(kept, first.getParentFile().list());
        assertEquals(1, selectedGrid(step).getAdapter().getItemCount());

        next(activity);
        waitFor("the next step", () -> step(activity) instanceof LongTextQuestionTypeFragment);
        String stored = new DBHelper(activity).getAnswer(301, 30101).getImagePath();
        assertEquals(activity.getDir("telriVan", 0), new File(stored).getParentFile());
        assertArrayEquals(new int[]{1280, 960}, bounds(stored));
    }

    @Test
    public void chosenPhotosOpenInSlidesAndRemovedOnesLeaveTheGrid() throws IOException {
        addGalleryImage("door.jpg", 2000, image(300, 200, false));
        addGalleryImage("shelf.jpg", 1000, image(200, 300, false));
        DashboardActivity activity = openStep(301);
        Fragment step = step(activity);
        step.getView().findViewById(R.id.btn_choose_from_library).performClick();
        Intent galleryIntent = nextStarted(activity);
        GalleryActivity gallery = start(GalleryActivity.class, galleryIntent);
        GridView grid = gallery.findViewById(R.id.gridView);
        tapGalleryImage(grid, 0);
        tapGalleryImage(grid, 1);
        shadowOf(gallery).clickMenuItem(R.id.menu_done);
        shadowOf(activity).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        idle();
        RecyclerView selected = selectedGrid(step);
        assertEquals(2, selected.getChildCount());

        selected.getChildAt(1).findViewById(R.id.image_finaly_selected).performClick();
        Intent slidesIntent = nextStarted(activity);
        assertEquals(SlideImageActivity.class.getName(), slidesIntent.getComponent().getClassName());
        SlideImageActivity slides = start(SlideImageActivity.class, slidesIntent);
        assertEquals("2 of 2", slides.getSupportActionBar().getTitle().toString());
        shadowOf(slides).clickMenuItem(1);
        assertEquals("1 of 1", slides.getSupportActionBar().getTitle().toString());
        slides.onBackPressed();
        assertTrue(slides.isFinishing());
        shadowOf(activity).receiveResult(slidesIntent, shadowOf(slides).getResultCode(), shadowOf(slides).getResultIntent());
        idle();
        assertEquals(1, selected.getChildCount());

        selected.getChildAt(0).findViewById(R.id.btn_cross).performClick();
        idle();
        assertEquals(0, selected.getAdapter().getItemCount());
        next(activity);
        assertNotNull(shownDialog(activity, TelriVanCustomDialog.class));
        assertNull(new DBHelper(activity).getAnswer(301, 30101));
    }

    // ---------------------------------------------------------------------------------------

    private DashboardActivity openStep(int missionId) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        DashboardActivity activity = openMission("STUDIO5", "dave", 41, "ak-dave-6a21", false, missionId);
        idle();
        return activity;
    }

    private static Fragment step(DashboardActivity activity) {
        return shownFragment(activity).getChildFragmentManager().findFragmentById(R.id.container_question_frame);
    }

    private static void next(DashboardActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_next).getActionView().performClick();
        idle();
    }

    private static RecyclerView selectedGrid(Fragment step) {
        return step.getView().findViewById(R.id.container_for_selected_image);
    }

    private static void tapGalleryImage(GridView grid, int position) {
        grid.getChildAt(position).findViewById(R.id.imageView1).performClick();
        idle();
    }

    /** Taps Take picture and plays the camera app: writes the photo where asked and returns OK. */
    private static File takePhoto(DashboardActivity activity, Fragment step, byte[] jpeg) throws IOException {
        step.getView().findViewById(R.id.btn_take_picture).performClick();
        Intent camera = nextStarted(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        idle();
        return photo;
    }

    /** A JPEG of the given size: one colour, or noise, which compresses badly. */
    private static byte[] image(int width, int height, boolean noisy) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (noisy) {
            Random random = new Random(width * 31L + height);
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0xff000000 | random.nextInt(0x1000000);
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } else {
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
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(jpeg);
        }
    }

    private static int[] bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
