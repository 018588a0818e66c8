/*
 * Answering the textdisplay, longtext, single, multi, rate, netpromote and
 * emoji steps of an opened mission, and a step's attachments. The missions of access code LANTERN3
 * in the stand-in server's data each hold one step of a type, then a closing textdisplay step.
 */
package com.telrivan.missions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.activities.MediaActivity;
import com.telrivan.missions.activities.ZoomedImageActivity;
import com.telrivan.missions.database.DBHelper;
import com.telrivan.missions.fragments.SlideAttachmentsFragment;
import com.telrivan.missions.fragments.VideoPlayerFragment;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.TelriVanCustomDialog;
import com.telrivan.missions.views.CustomVideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Each test opens one mission of access code LANTERN3 as the same signed-in user, drives the step
 * fragment the dashboard shows, and checks both the screen and what was stored in the database and
 * preferences.
 */
public class StepsTest extends AppTestBase {

    /**
     * Set by open and read by every helper below, so open must run first in each test.
     */
    private DashboardActivity activity;
    /**
     * The mission opened last; answer and isAnswered look rows up under it.
     */
    private int missionId;

    private void open(int missionId) {
        this.missionId = missionId;
        // User number 41 is why storedSize looks up the key LANTERN3_41, the access code and the
        // number joined by an underscore.
        activity = openMission("LANTERN3", "dave", 41, "ak-dave-3e8a", false, missionId);
    }

    private Fragment step() {
        return step(activity);
    }

    private <T extends View> T inStep(int id) {
        return step().getView().findViewById(id);
    }

    private View row(int listId, int position) {
        RecyclerView list = inStep(listId);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // position must be on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(View view) {
        // Idling after the click runs whatever the click posted before the test inspects the
        // result.
        view.performClick();
        idle();
    }

    private AnswerModel answer(int stepId) {
        // A new DBHelper per call reads the database as it is now; null means nothing is stored
        // for the step.
        return new DBHelper(activity).getAnswer(missionId, stepId);
    }

    private Long storedSize() {
        Map<String, Map<Integer, Long>> sizes = new SavedPreference(activity).getTotalSize();
        // Null when either map or the entry is missing, which assertRefused takes as nothing
        // stored.
        return sizes == null || sizes.get("LANTERN3_41") == null ? null : sizes.get("LANTERN3_41").get(missionId);
    }

    private int isAnswered(int stepId) {
        try (Cursor cursor = new DBHelper(activity).getReadableDatabase().rawQuery(
                "SELECT is_answered FROM mission_question WHERE mission_id = ? AND step_id = ?",
                new String[]{String.valueOf(missionId), String.valueOf(stepId)})) {
            // moveToFirst's result is not checked, so the query must return a row for the step or
            // getInt fails.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /** Next on a step not (fully) answered: the validation dialog, nothing stored, same step. */
    private void assertRefused(int stepId) {
        // Kept so assertSame can prove the step did not change after the refusal.
        Fragment before = step();
        next(activity);
        Dialog dialog = shownDialog(activity, TelriVanCustomDialog.class);
        assertNotNull("validation dialog", dialog);
        assertEquals(activity.getString(R.string.response_to_proceed_message), dialogMessage(activity));
        // The dialog must close on OK; a dialog left showing could be found again by a later
        // shownDialog in the same test.
        tapDialogOk(activity);
        assertFalse(dialog.isShowing());
        assertNull(answer(stepId));
        assertNull(storedSize());
        assertEquals(0, isAnswered(stepId));
        assertSame(before, step());
    }

    /** Next on an answered step: the closing step shows; returns the stored answer of the step. */
    private AnswerModel assertStoredAndNextShown(int stepId, String type, long size) {
        // Captured so the wait can tell the new step from the old one.
        Fragment before = step();
        next(activity);
        // The wait also needs a fragment with a view, since texts reads from getView.
        waitFor("the next step", () -> step() != before && step() != null && step().getView() != null);
        assertTrue(texts(step().getView()).contains("That was all for this round."));
        // Every mission here is one step then the closing step, so the closing step is number 2.
        assertEquals("2", ((TextView) shownFragment(activity).getView().findViewById(R.id.tv_current_question_no)).getText().toString());
        AnswerModel answer = answer(stepId);
        assertEquals(type, answer.getQuestionType());
        // Long.valueOf boxes the expected size, so it compares as a Long with the possibly null
        // value storedSize returns.
        assertEquals(Long.valueOf(size), storedSize());
        assertEquals(1, isAnswered(stepId));
        return answer;
    }

    @Test
    public void textDisplayStoresItsValueOnNext() {
        open(301);
        assertTrue(texts(step().getView()).contains("Look at the stall photos and the clip."));
        // The total counts the closing step too.
        assertEquals("of 2", ((TextView) shownFragment(activity).getView().findViewById(R.id.tv_total_question_no)).getText().toString());
        // ScaleMin and ScaleMax are both 1, so the stored value is 1 and its size 32.
        assertEquals(1, assertStoredAndNextShown(30101, "textdisplay", 32).getTextDisplay());
        // Its attachments left with it.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("attachmentFragment"));
    }

    @Test
    public void longTextRefusesBlankTextAndStoresTheTrimmedText() {
        open(302);
        // The same field is used after the refusal, which shows a refused Next keeps the step's
        // view.
        EditText text = inStep(R.id.et_detailed_response);
        // Spaces only count as blank text.
        text.setText("   ");
        assertRefused(30201);
        text.setText("  The crêpe stall  ");
        // Size in UTF-8 bytes: the ê takes two.
        assertEquals("The crêpe stall", assertStoredAndNextShown(30201, "longtext", 16).getLongTextResponse());
    }

    @Test
    public void singleChoiceNeedsAnOptionAndTheTextOfOther() {
        open(303);
        assertEquals(Arrays.asList("With a smile", "Not at all", "Other"), texts(inStep(R.id.list_view_single_choice)));
        assertRefused(30301);
        // Row 2 is Other; picking it shows its text field, and Next is refused until the field
        // holds text.
        tap(row(R.id.list_view_single_choice, 2).findViewById(R.id.single_select_parent_view));
        View otherField = row(R.id.list_view_single_choice, 2).findViewById(R.id.single_select_is_other_view);
        assertEquals(View.VISIBLE, otherField.getVisibility());
        assertRefused(30301);
        ((EditText) otherField.findViewById(R.id.et_single_select)).setText("A wave");
        // The answer is the option's code, the separator $*,|$, a space and the typed text: 2 + 5
        // + 1 + 6 = 14 characters, the expected size.
        assertEquals("63$*,|$ A wave", assertStoredAndNextShown(30301, "single", 14).getSingleAnswer());
    }

    @Test
    public void singleChoiceAttachmentsGoWithTheStep() throws IOException {
        // Copies the key named Attachments  (with its trailing space) from the first step of
        // mission 301 into that of mission 303, so a single-choice step carries three attachments.
        restartServer(data -> mission(data, 303).getAsJsonArray("Steps").get(0).getAsJsonObject().add("Attachments ",
                mission(data, 301).getAsJsonArray("Steps").get(0).getAsJsonObject().get("Attachments ")));
        open(303);
        assertEquals(3, ((ViewGroup) inStep(R.id.inflated_view)).getChildCount());
        // Row 0 alone needs no text, so its two-character code is the whole answer and size 2.
        tap(row(R.id.list_view_single_choice, 0).findViewById(R.id.single_select_parent_view));
        assertStoredAndNextShown(30301, "single", 2);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("attachmentFragment"));
    }

    @Test
    public void multiChoiceStoresTheCheckedOptionsWithTheTextOfOther() {
        open(304);
        assertRefused(30401);
        // Rows 0, 2 and 4 are checked; row 4 asks for text like Other.
        tap(row(R.id.list_view__multi_question_type, 0).findViewById(R.id.multi_select_parent_view));
        tap(row(R.id.list_view__multi_question_type, 2).findViewById(R.id.multi_select_parent_view));
        tap(row(R.id.list_view__multi_question_type, 4).findViewById(R.id.multi_select_parent_view));
        // Refused while row 4's text is empty; once filled, the three entries add up to 2 + 2 + 13
        // = 17.
        assertRefused(30401);
        ((EditText) row(R.id.list_view__multi_question_type, 4).findViewById(R.id.et_multi_select)).setText("Honey");
        // Size: "71", "73" and "75$*,|$ Honey".
        assertEquals("{\"0\":\"71\",\"1\":\"73\",\"2\":\"75$*,|$ Honey\"}",
                assertStoredAndNextShown(30401, "multi", 17).getMultiAnswer());
    }

    @Test
    public void multiChoiceExclusiveOptionClearsAndDisablesTheOthers() {
        open(304);
        tap(row(R.id.list_view__multi_question_type, 0).findViewById(R.id.multi_select_parent_view));
        // Row 3 is exclusive: checking it unchecks row 0 and disables every other row, which the
        // loop checks for all five positions.
        tap(row(R.id.list_view__multi_question_type, 3).findViewById(R.id.multi_select_parent_view));
        for (int position = 0; position < 5; position++) {
            View row = row(R.id.list_view__multi_question_type, position);
            assertEquals(position == 3, ((CompoundButton) row.findViewById(R.id.radio_btn_multi_select)).isChecked());
            assertEquals(position == 3, row.findViewById(R.id.multi_select_parent_view).isEnabled());
        }
        // Tapping it again clears it and enables every option.
        tap(row(R.id.list_view__multi_question_type, 3).findViewById(R.id.multi_select_parent_view));
        assertTrue(row(R.id.list_view__multi_question_type, 0).findViewById(R.id.multi_select_parent_view).isEnabled());
        // Row 0 is not restored when row 3 is cleared, so nothing is checked and Next is refused.
        assertRefused(30401);
        tap(row(R.id.list_view__multi_question_type, 3).findViewById(R.id.multi_select_parent_view));
        // Only row 3 is stored, one two-character entry, hence size 2.
        assertEquals("{\"0\":\"74\"}", assertStoredAndNextShown(30401, "multi", 2).getMultiAnswer());
    }

    private GridLayout scale(int count) {
        // The count includes the No rating box as well as the scores.
        GridLayout grid = inStep(R.id.container_for_rating_star);
        // The scores and the no-rating box are inflated off the main thread.
        waitFor("the scale", () -> grid.getChildCount() == count);
        return grid;
    }

    @Test
    public void ratingShowsTheScaleFromMinToMaxAndNeedsTheWhy() {
        open(305);
        // Six boxes: the scores 2 to 6 and No rating.
        GridLayout grid = scale(6);
        assertEquals(Arrays.asList("2", "3", "4", "5", "6", "No rating"), texts(grid));
        assertRefused(30501);
        // Tapping 4 checks every score up to it, 2 to 4, and shows the label for 4.
        tap(grid.findViewWithTag(4));
        for (int score = 2; score <= 6; score++) {
            assertEquals(score <= 4, ((CheckBox) grid.findViewWithTag(score)).isChecked());
        }
        assertEquals("Fair", ((TextView) inStep(R.id.text_rating_description)).getText().toString());
        // A score alone is refused; the explanation is required too.
        assertRefused(30501);
        ((EditText) inStep(R.id.et_explain_why)).setText("Fresh fish");
        // The expected size is the score 4 at 32 each, 128, plus the 10 bytes of Fresh fish: 138.
        AnswerModel answer = assertStoredAndNextShown(30501, "rate", 4 * 32 + 10);
        assertEquals(4, answer.getRating());
        assertEquals("Fresh fish", answer.getRatingWhyResponse());
    }

    @Test
    public void ratingNoRatingClearsTheScoreAndStillNeedsTheWhy() {
        open(305);
        GridLayout grid = scale(6);
        tap(grid.findViewWithTag(5));
        // No rating after a score unchecks the scale and hides the your-rating row, yet Next still
        // needs the explanation.
        tap(grid.findViewWithTag("btn_no_rating"));
        assertFalse(((CheckBox) grid.findViewWithTag(2)).isChecked());
        assertEquals(View.GONE, inStep(R.id.container_for_text_your_rating).getVisibility());
        assertRefused(30501);
        ((EditText) inStep(R.id.et_explain_why)).setText("No prices");
        next(activity);
        // This wait polls the stored answer instead of using assertStoredAndNextShown, so no size
        // is asserted here.
        waitFor("the next step", () -> answer(30501) != null && texts(step().getView()).contains("That was all for this round."));
        // A no-rating answer is stored as -1.
        assertEquals(-1, answer(30501).getRating());
        assertEquals("No prices", answer(30501).getRatingWhyResponse());
    }

    /** A step keeps its scale labels, of either shape, and its conditional logic through a parcel, as in saved state. */
    @Test
    public void aStepKeepsItsLabelsAndLogicThroughAParcel() {
        // Gson's fromJson parses leniently, so the single quotes and unquoted names are accepted;
        // ScaleLabels here is a JSON object.
        Steps parsed = new Gson().fromJson("{Type:'rate',ScaleLabels:{'2':'Fair'},ConditionalLogic:[{LogicConditions:[]}]}", Steps.class);
        Steps stored = new Steps();
        stored.setType("rate");
        // The stored form passes the labels as a string holding a JSON array.
        stored.setScaleLabels("['Low','High']");
        // The object comes back as a map keyed by score, the array as a list.
        assertEquals("{2=Fair}", reparcel(parsed).getScaleLabels().toString());
        assertEquals("[Low, High]", reparcel(stored).getScaleLabels().toString());
        assertEquals(1, reparcel(parsed).getConditionalLogic().size());
    }

    private static Steps reparcel(Steps step) {
        Parcel parcel = Parcel.obtain();
        step.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed before reading, or createFromParcel would start at the end of
        // what was written.
        parcel.setDataPosition(0);
        return Steps.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void netPromoterScoreRunsFromZeroToTenWithItsLabels() {
        open(306);
        // Twelve boxes: the scores 0 to 10 and No rating.
        GridLayout grid = scale(12);
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "No rating"), texts(grid));
        assertRefused(30601);
        tap(grid.findViewWithTag(10));
        assertEquals("Certainly", ((TextView) inStep(R.id.text_rating_description)).getText().toString());
        // The expected size counts the score 10 at 64 each, 640, where a rate step counts 32 per
        // point.
        assertEquals(10, assertStoredAndNextShown(30601, "netpromote", 10 * 64).getRating());
    }

    @Test
    public void netPromoterNoRatingIsAnAnswerWhereAllowed() throws IOException {
        // Without labels a score shows none, when tapped and when the grid is built again.
        restartServer(data -> mission(data, 306).getAsJsonArray("Steps").get(0).getAsJsonObject().remove("ScaleLabels"));
        open(306);
        scale(12);
        // With ScaleLabels removed the chosen score shows an empty description.
        tap(inStep(R.id.container_for_rating_star).findViewWithTag(8));
        assertEquals("", ((TextView) inStep(R.id.text_rating_description)).getText().toString());
        Fragment score = step();
        // Detaching and attaching with commitNow rebuilds the fragment's view at once, so the grid
        // is filled again and scale must wait for it.
        score.getFragmentManager().beginTransaction().detach(score).commitNow();
        score.getFragmentManager().beginTransaction().attach(score).commitNow();
        GridLayout grid = scale(12);
        // The selection of 8 and its number survive the rebuild.
        assertTrue(((CheckBox) grid.findViewWithTag(8)).isChecked());
        assertEquals("8", ((TextView) inStep(R.id.text_selected_rating)).getText().toString());
        assertEquals("", ((TextView) inStep(R.id.text_rating_description)).getText().toString());
        tap(grid.findViewWithTag(7));
        tap(grid.findViewWithTag("btn_no_rating"));
        // No rating clears 7, and Next then stores -1 for this step.
        assertFalse(((CheckBox) grid.findViewWithTag(7)).isChecked());
        next(activity);
        waitFor("the next step", () -> answer(30601) != null && texts(step().getView()).contains("That was all for this round."));
        assertEquals(-1, answer(30601).getRating());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void netPromoterRowsFitTheScreenAtAnyDensity() {
        // xxhdpi changes pixels per dp, not the 320 dp width: 5 × 56 = 280 dp fits a row, 6 × 56 =
        // 336 dp does not.
        open(306);
        // 320 dp wide: five boxes of 56 dp a row.
        assertEquals(5, scale(12).getColumnCount());
    }

    @Test
    public void emojiStoresTheSelectedNamesInGridOrder() {
        open(307);
        View angry = row(R.id.recycler_view, 1).findViewById(R.id.emoji_image_view);
        // The second tap unselects the same emoji, so nothing is selected and Next is refused.
        tap(angry);
        tap(angry);
        assertRefused(30701);
        tap(row(R.id.recycler_view, 3).findViewById(R.id.emoji_image_view));
        tap(row(R.id.recycler_view, 0).findViewById(R.id.emoji_image_view));
        // Row 3 was tapped before row 0, yet row 0's name comes first; afraid, cool is 12
        // characters, the expected size.
        assertEquals("afraid, cool", assertStoredAndNextShown(30701, "emoji", 12).getEmoji());
    }

    /** Whether the image view shows a downloaded picture, not a placeholder or fallback resource. */
    private static boolean loaded(ImageView image) {
        // getCreatedFromResId returns -1 for a drawable not built from a resource, which tells a
        // downloaded bitmap from a bundled one.
        return image.getDrawable() instanceof BitmapDrawable && Shadows.shadowOf(image.getDrawable()).getCreatedFromResId() == -1;
    }

    /** The thumbnails of the step's attachments, in order, once their pictures have loaded. */
    private ViewGroup thumbnails(int count) {
        ViewGroup row = inStep(R.id.inflated_view);
        // The count is checked at once; only the pictures are waited for.
        assertEquals(count, row.getChildCount());
        waitFor("the thumbnails", () -> {
            for (int i = 0; i < count; i++) {
                if (!loaded(row.getChildAt(i).findViewById(R.id.img_inflated))) {
                    return false;
                }
            }
            return true;
        });
        return row;
    }

    private MediaActivity openAttachment(ViewGroup thumbnails, int position) {
        tap(thumbnails.getChildAt(position).findViewById(R.id.img_inflated));
        // The tap only records the intent; start creates MediaActivity from it, and idling lets
        // its fragment appear.
        Intent intent = nextStarted(activity);
        assertEquals(MediaActivity.class.getName(), intent.getComponent().getClassName());
        MediaActivity media = start(MediaActivity.class, intent);
        idle();
        return media;
    }

    private static Fragment media(MediaActivity media) {
        return media.getSupportFragmentManager().findFragmentById(R.id.frame_media_container);
    }

    @Test
    public void imageAttachmentOpensTheSlidesAtThatImage() {
        open(301);
        // Three attachments; the one at position 1 is the video.
        ViewGroup thumbnails = thumbnails(3);
        // Only the video's thumbnail has the play icon.
        for (int i = 0; i < 3; i++) {
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, thumbnails.getChildAt(i).findViewById(R.id.img_video_icon).getVisibility());
        }
        // Opening the third picture shows all three in the pager, at page 2.
        MediaActivity media = openAttachment(thumbnails, 2);
        assertTrue(media(media) instanceof SlideAttachmentsFragment);
        ViewPager pager = media(media).getView().findViewById(R.id.view_Pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // The video's page plays it over the slides; back returns to them.
        pager.setCurrentItem(1, false);
        // The play icon shows once the thumbnail has loaded.
        View[] videoPage = new View[1];
        // A ViewPager's children are not kept in page order, so the video page is found by its
        // visible icon; the one-element array lets the lambda hand it out.
        waitFor("the video page", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).findViewById(R.id.img_media_video_icon).getVisibility() == View.VISIBLE) {
                    videoPage[0] = pager.getChildAt(i);
                }
            }
            return videoPage[0] != null;
        });
        // Tapping the video page replaces the slides with the video player in the same container.
        tap(videoPage[0].findViewById(R.id.img_view));
        assertTrue(media(media) instanceof VideoPlayerFragment);
        // The first back returns to the slides, so the player was added on top of them; the second
        // back leaves the screen.
        media.onBackPressed();
        waitFor("the slides", () -> media(media) instanceof SlideAttachmentsFragment);
        media.onBackPressed();
        assertTrue(media.isFinishing());
    }

    @Test
    public void anAttachmentTurnedWithTheDeviceStaysOneBackFromTheStep() {
        open(301);
        tap(thumbnails(3).getChildAt(2).findViewById(R.id.img_inflated));
        // recreate tears down and rebuilds the activity as a rotation does; a single back still
        // finishes it, so the slides are not added twice.
        MediaActivity media = Robolectric.buildActivity(MediaActivity.class, nextStarted(activity)).setup().recreate().get();
        idle();
        assertTrue(media(media) instanceof SlideAttachmentsFragment);
        media.onBackPressed();
        assertTrue(media.isFinishing());
    }

    @Test
    public void videoAttachmentPlaysInTheVideoPlayer() throws Exception {
        open(301);
        MediaActivity media = openAttachment(thumbnails(3), 1);
        assertTrue(media(media) instanceof VideoPlayerFragment);
        CustomVideoView video = media(media).getView().findViewById(R.id.video_view_my_take);
        ShadowVideoView shadowVideo = Shadows.shadowOf(video);
        String url = server.baseUrl() + "media/stall-tour.mp4";
        // The video view is given the attachment's full URL.
        assertEquals(url, shadowVideo.getVideoURIString());
        // The video view hands its prepared player to the fragment, which plays and hides the toolbar.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Registering a 5000 ms clip with no preparation delay lets the shadow player accept this
        // source and prepare at once; onPrepared is then called by hand.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(url);
        player.prepare();
        shadowVideo.getOnPreparedListener().onPrepared(player);
        assertTrue(player.isPlaying());
        assertFalse(media.getSupportActionBar().isShowing());
        // Pausing shows the play icon and, once it has faded in, the toolbar.
        video.pause();
        View playIcon = media(media).getView().findViewById(R.id.img_vp_play);
        assertEquals(View.VISIBLE, playIcon.getVisibility());
        waitFor("the toolbar", () -> {
            // Each poll advances the main looper by 100 ms, which is what drives the fade-in
            // forward.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return media.getSupportActionBar().isShowing();
        });
        // Back from the video leaves the screen here, since the player was the first thing shown.
        media.onBackPressed();
        assertTrue(media.isFinishing());
    }

    @Test
    public void aLaggingVideoLeftBeforeItGoesOnLeavesQuietly() throws IOException {
        open(301);
        tap(thumbnails(3).getChildAt(1).findViewById(R.id.img_inflated));
        ActivityController<MediaActivity> screen = Robolectric.buildActivity(MediaActivity.class, nextStarted(activity)).setup();
        ShadowVideoView video = Shadows.shadowOf((CustomVideoView) media(screen.get()).getView().findViewById(R.id.video_view_my_take));
        // The same registration as above, so prepare succeeds for the attachment's URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getVideoURIString()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getVideoURIString());
        player.prepare();
        video.getOnPreparedListener().onPrepared(player);
        // The video track lags, so the player pauses it for half a second; the user leaves first.
        Shadows.shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, 0);
        // Leaving detaches the views, which drops the play icon's fade-in as on a device.
        media(screen.get()).getView().findViewById(R.id.img_vp_play).clearAnimation();
        // The screen goes through pause, stop and destroy in order, as when the user leaves.
        screen.pause().stop().destroy();
        // A second of looper time, past the half-second pause, runs anything posted for after it;
        // with no assertion, the test passes as long as nothing throws.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void optionImageOpensZoomed() {
        open(303);
        View option = row(R.id.list_view_single_choice, 0);
        // An option with a picture shows it in place of the radio button.
        assertEquals(View.GONE, option.findViewById(R.id.radio_btn_single_select).getVisibility());
        tap(option.findViewById(R.id.img_single_select));
        Intent intent = nextStarted(activity);
        assertEquals(ZoomedImageActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the picture's full URL under the extra url.
        assertEquals(server.baseUrl() + "media/smile.png", intent.getStringExtra("url"));
        Activity zoomed = start(ZoomedImageActivity.class, intent);
        ImageView image = zoomed.findViewById(R.id.iv_zoomed_image);
        // The zoomed picture must be a downloaded bitmap; the close button then finishes the
        // activity.
        waitFor("the picture", () -> loaded(image));
        tap(zoomed.findViewById(R.id.btn_close_zoomed_image));
        assertTrue(zoomed.isFinishing());
    }
}
