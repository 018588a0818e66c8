/*
 * The missions list, opening a mission, the steps flow and the device token, from a signed-in
 * start against the stand-in server.
 */
package com.telrivan.missions;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.database.DBHelper;
import com.telrivan.missions.fragments.CompleteMissionFragment;
import com.telrivan.missions.fragments.ConfirmSubmission;
import com.telrivan.missions.fragments.ImageQuestionTypeFragment;
import com.telrivan.missions.fragments.InstructionFragment;
import com.telrivan.missions.fragments.LongTextQuestionTypeFragment;
import com.telrivan.missions.fragments.MissionFragment;
import com.telrivan.missions.fragments.MultiChoiceQuestionTypeFragment;
import com.telrivan.missions.fragments.SingleChoiceQuestionTypeFragment;
import com.telrivan.missions.fragments.TextDisplayFragment;
import com.telrivan.missions.fragments.UnderDevelopmentFragment;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.network.RestClient;
import com.telrivan.missions.server.StubServer;
import com.telrivan.missions.utils.ConditionalLogicUtils;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.TelriVanCustomDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives DashboardActivity under Robolectric through the missions list, opening a mission, the
 * step screens, conditional step logic and the device-token upload. Each scenario starts from a
 * signIn with an access code, user name, id, API key and preview flag. The helpers here build on
 * the base class: showList signs in, starts the activity and blocks in waitForList until the list
 * has an adapter, and waitForStep polls until the expected step screen is resumed with the
 * expected progress. Server data is changed between taps with completeOnServer, failWith and
 * restartServer, so where those calls sit relative to the UI taps decides what the app loads. The
 * condition checks bypass the UI: holds writes answers through DBHelper and asks
 * ConditionalLogicUtils directly.
 */
public class MissionsTest extends AppTestBase {
    /**
     * API key for the first user, sent both at sign-in and in direct getMissionDetails calls;
     * scenarios that expect a refused list sign in with a different key instead.
     */
    private static final String ALICE_KEY = "ak-alice-7f3c";

    /**
     * Signs in, starts the dashboard with an empty Intent and returns only when the list is ready,
     * so callers can read rows straight away.
     */
    private DashboardActivity showList(String accessCode, String userName, int userId, String apiKey, boolean canPreview) {
        signIn(accessCode, userName, userId, apiKey, canPreview);
        DashboardActivity activity = start(DashboardActivity.class, new Intent());
        waitForList(activity);
        return activity;
    }

    /**
     * The shown fragment must be a MissionFragment with a view whose list_mission RecyclerView
     * already has an adapter. A view alone is not enough, because rows are read right after this
     * returns.
     */
    private static void waitForList(DashboardActivity activity) {
        waitFor("the missions list", () -> shownFragment(activity) instanceof MissionFragment
                && shownFragment(activity).getView() != null
                && ((RecyclerView) shownFragment(activity).getView().findViewById(R.id.list_mission)).getAdapter() != null);
    }

    /** The row of the list at the position, scrolled into view. */
    private static View row(DashboardActivity activity, int position) {
        // Looks list_mission up in the shown fragment's view rather than in the activity, so it
        // reads whichever list fragment is current, the preview list included. It throws if that
        // fragment has no view yet.
        return row((RecyclerView) shownFragment(activity).getView().findViewById(R.id.list_mission), position);
    }

    /** The step progress as shown, e.g. "2 of 13". */
    private static String progress(DashboardActivity activity) {
        // Joins the current-number text and the total text with one space, so "2" and "of 13" give
        // "2 of 13". The total view's text must therefore carry the "of".
        View view = shownFragment(activity).getView();
        return ((TextView) view.findViewById(R.id.tv_current_question_no)).getText() + " "
                + ((TextView) view.findViewById(R.id.tv_total_question_no)).getText();
    }

    /**
     * All conditions must hold at the same moment. A step of the right type but the old progress,
     * or one attached but not yet resumed, keeps the wait going. The label names both the type and
     * the progress, so a timeout says what was expected.
     */
    private static void waitForStep(DashboardActivity activity, Class<? extends Fragment> type, String progress) {
        waitFor(type.getSimpleName() + " at " + progress, () -> step(activity) != null && step(activity).getView() != null
                && step(activity).isResumed() && type.isInstance(step(activity)) && progress.equals(progress(activity)));
    }

    /**
     * Clicks the rowId view inside the view holder at that adapter position of the current step's
     * listId list. findViewHolderForAdapterPosition returns null for a position that is not laid
     * out, so an option far down the list would fail here.
     */
    private static void tapOption(DashboardActivity activity, int listId, int position, int rowId) {
        RecyclerView options = step(activity).getView().findViewById(listId);
        options.findViewHolderForAdapterPosition(position).itemView.findViewById(rowId).performClick();
    }

    /**
     * Searches only the drawer's created children, takes the first whose texts contain the title,
     * and clicks its layout_item_sidebar view rather than the row itself.
     */
    private static void tapDrawerItem(DashboardActivity activity, int titleId) {
        ListView drawer = activity.findViewById(R.id.nav_view);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (texts(drawer.getChildAt(i)).contains(activity.getString(titleId))) {
                drawer.getChildAt(i).findViewById(R.id.layout_item_sidebar).performClick();
                return;
            }
        }
        // Reached when no created child carries the title, so a wrong or hidden item fails at once
        // instead of leaving a later wait to time out.
        throw new AssertionError("no drawer item " + activity.getString(titleId));
    }

    @Test
    public void listShowsEachMissionWithItsDateOrStatusAndState() {
        DashboardActivity activity = showList("RIVER42", "alice", 7, ALICE_KEY, true);
        // Missions appear in server order. The second column is a date unless the mission has
        // expired, in which case the row shows "Expired" there.
        String[][] expected = {
                {"Store visit: every step type", "2024-03-01", "Not Started"},
                {"Coffee corner check", "2024-02-15", "In Progress"},
                {"Parking and access", "2024-02-01", "Pending Submission"},
                {"Opening week survey", "2024-01-08", "Completed"},
                {"Winter promotion", "Expired", "Not Started"}};
        // Colours and icons share expected's indexes, so each row's state text colour and icon are
        // checked together. The expired row keeps the not-started colour and icon.
        int[] colours = {R.color.transparent_darkGreenish, R.color.transparent_red, R.color.transparent_darkYellow,
                R.color.colorLightGreen, R.color.transparent_darkGreenish};
        int[] icons = {R.drawable.ic_mission_state_not_started, R.drawable.ic_mission_state_in_progress,
                R.drawable.ic_mission_state_pending, R.drawable.ic_mission_state_completed_mission,
                R.drawable.ic_mission_state_not_started};
        // Counting the adapter's items first ensures there are no extra rows beyond the five that
        // are checked.
        assertEquals(expected.length, ((RecyclerView) activity.findViewById(R.id.list_mission)).getAdapter().getItemCount());
        for (int i = 0; i < expected.length; i++) {
            View row = row(activity, i);
            assertEquals(Arrays.asList(expected[i][0], expected[i][1]), Arrays.asList(
                    ((TextView) row.findViewById(R.id.text_mission)).getText().toString(),
                    ((TextView) row.findViewById(R.id.text_time_stamp)).getText().toString()));
            TextView state = row.findViewById(R.id.text_mission_state);
            assertEquals(expected[i][2], state.getText().toString());
            assertEquals(ContextCompat.getColor(activity, colours[i]), state.getCurrentTextColor());
            ImageView icon = row.findViewById(R.id.image_mission_state);
            // Compares the resource the background drawable was created from, not the drawable
            // object.
            assertEquals(icons[i], shadowOf(icon.getBackground()).getCreatedFromResId());
        }
        // With missions present the empty message is hidden. The plain list shows no preview
        // banner even though this user is allowed to preview.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_mission_available).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.preview_mode).getVisibility());
    }

    /**
     * Drags the list down far enough to refresh. Robolectric runs the spinner's animation but not
     * the view's onAnimationEnd, where the layout tells its listener, so that call is made here.
     */
    private static void pullDown(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // One DOWN at y 10, ten MOVEs of 80 px each ending at y 810, and an UP at 810: a drag long
        // enough for the layout to start refreshing on release, which the assertion then checks.
        long time = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE, x, 10 + 80 * i, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x, 810, 0));
        assertTrue("spinner shown", swipe.isRefreshing());
        // onAnimationEnd is protected on View, so it is looked up on View by reflection and made
        // accessible.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Every child except the RecyclerView gets the call, so the spinner view is reached
        // without naming its class.
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (!(swipe.getChildAt(i) instanceof RecyclerView)) {
                animationEnd.invoke(swipe.getChildAt(i));
            }
        }
    }

    @Test
    public void pullToRefreshShowsWhatChangedOnTheServer() throws IOException, ReflectiveOperationException {
        DashboardActivity activity = showList("RIVER42", "alice", 7, ALICE_KEY, true);
        assertEquals("Not Started", ((TextView) row(activity, 0).findViewById(R.id.text_mission_state)).getText().toString());
        // Meanwhile the mission is completed on another device.
        completeOnServer("RIVER42", ALICE_KEY, 101);

        // The mission was changed on the server after the list loaded, so only the refresh can
        // show the new state.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        pullDown(swipe);
        // Waiting for refreshing to stop lets the new list arrive; the first row, mission 101,
        // must then read Completed.
        waitFor("the refresh to end", () -> !swipe.isRefreshing());
        assertEquals("Completed", ((TextView) row(activity, 0).findViewById(R.id.text_mission_state)).getText().toString());
    }

    @Test
    public void aCommunityWithoutMissionsShowsTheNoMissionsMessage() {
        // This community's code and key get an empty list from the server, so only the message
        // shows and no error dialog is raised.
        signIn("DOCK3", "erin", 45, "ak-erin-0c61", false);
        DashboardActivity activity = start(DashboardActivity.class, new Intent());
        waitFor("the no-missions message", () -> activity.findViewById(R.id.tv_no_mission_available).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.list_mission).getVisibility());
        assertNull(shownDialog(activity, TelriVanCustomDialog.class));
    }

    @Test
    public void aRefusedListShowsTheServersMessage() {
        // A revoked key makes the server refuse the list. Its message is shown word for word in a
        // dialog, and the list stays hidden behind the empty message.
        signIn("RIVER42", "alice", 7, "ak-revoked", true);
        DashboardActivity activity = start(DashboardActivity.class, new Intent());
        assertEquals("Invalid api token", dialogMessage(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_mission_available).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list_mission).getVisibility());
    }

    @Test
    public void aMissionRefusedWithABodyThatIsNotJsonShowsTheGeneralMessage() throws IOException {
        DashboardActivity activity = showList("RIVER42", "alice", 7, ALICE_KEY, true);
        // failWith runs after the list is shown, so it is the request to open mission 101 that
        // gets the HTML body. The app falls back to its general error string and stays on the
        // list.
        failWith("RIVER42", "<html>Bad gateway</html>");
        clickMission(activity, 101);
        assertEquals(activity.getString(R.string.error_something_went_wrong), dialogMessage(activity));
        assertTrue(shownFragment(activity) instanceof MissionFragment);
    }

    @Test
    public void aGatewaysErrorPageShowsTheGenericMessage() throws IOException {
        signIn("RIVER42", "alice", 7, ALICE_KEY, true);
        // Here failWith comes before start, so the list request itself meets the error page.
        failWith("RIVER42", "<html><body>502 Bad Gateway</body></html>");
        DashboardActivity activity = start(DashboardActivity.class, new Intent());
        assertEquals(activity.getString(R.string.error_something_went_wrong), dialogMessage(activity));
    }

    @Test
    public void thePreviewListStaysInPreviewWhenRecreated() {
        signIn("RIVER42", "alice", 7, ALICE_KEY, true);
        // Keeps the controller so recreate can rebuild the same activity the way a configuration
        // change would.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class, new Intent()).setup();
        waitForList(controller.get());
        tapDrawerItem(controller.get(), R.string.preview);
        // Waits for both the banner and an adapter, so the preview list has fully loaded before
        // recreation.
        waitFor("the preview list", () -> shownFragment(controller.get()).getView().findViewById(R.id.preview_mode)
                .getVisibility() == View.VISIBLE && ((RecyclerView) controller.get().findViewById(R.id.list_mission)).getAdapter() != null);
        DashboardActivity activity = controller.recreate().get();
        waitForList(activity);
        assertEquals(View.VISIBLE, shownFragment(activity).getView().findViewById(R.id.preview_mode).getVisibility());
    }

    @Test
    public void leavingTheListWhileItIsStoredEndsQuietly() {
        signIn("RIVER42", "alice", 7, ALICE_KEY, true);
        // The list's store waits until the user has opened the preview list instead.
        List<Runnable> stores = new ArrayList<>();
        // overrideExecutor collects each AsyncTask's work instead of running it, so storing the
        // list is held back.
        ShadowPausedAsyncTask.overrideExecutor(stores::add);
        DashboardActivity activity = start(DashboardActivity.class, new Intent());
        waitFor("the list's store", () -> !stores.isEmpty());
        // The executor is reset to null so the preview list's own tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        tapDrawerItem(activity, R.string.preview);
        idle();
        // The held stores only run after the preview list is shown. The banner check proves the
        // late store did not swap the plain list back in.
        stores.forEach(Runnable::run);
        waitForList(activity);
        assertEquals(View.VISIBLE, shownFragment(activity).getView().findViewById(R.id.preview_mode).getVisibility());
    }

    @Test
    public void expiredAndCompletedMissionsRefuseWithTheirDialog() {
        DashboardActivity activity = showList("RIVER42", "alice", 7, ALICE_KEY, true);
        // Row 4 is the expired mission and row 3 the completed one, as the list order checks; each
        // click only raises its dialog.
        row(activity, 4).findViewById(R.id.container_for_mission_item).performClick();
        assertEquals(activity.getString(R.string.mission_expired_message), dialogMessage(activity));
        tapDialogOk(activity);
        row(activity, 3).findViewById(R.id.container_for_mission_item).performClick();
        assertEquals(activity.getString(R.string.mission_complete_message), dialogMessage(activity));
        tapDialogOk(activity);
        // After both dialogs are dismissed, the list is still the shown fragment.
        assertTrue(shownFragment(activity) instanceof MissionFragment);
    }

    @Test
    public void noOnTheWelcomeScreenGoesBackToTheList() {
        DashboardActivity activity = showList("RIVER42", "alice", 7, ALICE_KEY, true);
        // Mission 101 is the first row, whose welcome text is checked below.
        clickMission(activity, 101);
        waitFor("the welcome screen", () -> shownFragment(activity) instanceof InstructionFragment && shownFragment(activity).getView() != null);
        View welcome = shownFragment(activity).getView();
        assertEquals("Welcome! Visit the Riverside store and answer each step as you go.",
                ((TextView) welcome.findViewById(R.id.text_instruction_welcome_msg)).getText().toString());
        // Outside preview, the welcome screen hides its banner.
        assertEquals(View.GONE, welcome.findViewById(R.id.preview_mode).getVisibility());
        welcome.findViewById(R.id.btn_instruction_no).performClick();
        waitForList(activity);
        assertEquals("Store visit: every step type", ((TextView) row(activity, 0).findViewById(R.id.text_mission)).getText().toString());
    }

    @Test
    public void yesOpensTheFirstStepWithItsProgress() {
        // Mission 101 has 13 steps and begins with a text display step.
        DashboardActivity activity = openMission("RIVER42", "alice", 7, ALICE_KEY, true, 101);
        assertTrue(step(activity) instanceof TextDisplayFragment);
        assertEquals("1 of 13", progress(activity));
        assertTrue(texts(step(activity).getView()).contains("Read the notes below before you begin."));
    }

    @Test
    public void aMissionWithoutStepsOpensAndGoesToTheConfirmation() throws IOException {
        // restartServer edits the data before serving it. Mission 402 gets an empty Steps array,
        // so Yes has no step to show and goes straight to the confirmation.
        restartServer(data -> mission(data, 402).add("Steps", new JsonArray()));
        signIn("PIER9", "dana", 51, "ak-dana-91d2", true);
        DashboardActivity activity = start(DashboardActivity.class, new Intent());
        clickMission(activity, 402);
        waitFor("the welcome screen", () -> shownFragment(activity) instanceof InstructionFragment && shownFragment(activity).getView() != null);
        shownFragment(activity).getView().findViewById(R.id.btn_instruction_Yes).performClick();
        waitFor("the confirmation", () -> shownFragment(activity) instanceof ConfirmSubmission);
    }

    @Test
    public void leavingWhileTheStepsLoadEndsQuietly() {
        signIn("RIVER42", "alice", 7, ALICE_KEY, true);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class, new Intent()).setup();
        clickMission(controller.get(), 101);
        waitFor("the welcome screen", () -> shownFragment(controller.get()) instanceof InstructionFragment
                && shownFragment(controller.get()).getView() != null);
        // The steps' load waits until the user has left.
        List<Runnable> loads = new ArrayList<>();
        // Holds the steps' load so the activity can be destroyed while it is still pending. The
        // scenario passes if running the load afterwards and idling throw nothing.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        shownFragment(controller.get()).getView().findViewById(R.id.btn_instruction_Yes).performClick();
        waitFor("the steps' load", () -> !loads.isEmpty());
        // Moves through pause, stop and destroy in lifecycle order before the held load runs.
        controller.pause().stop().destroy();
        loads.forEach(Runnable::run);
        idle();
    }

    @Test
    public void theWelcomeScreenTurnedWithTheDeviceComesBack() {
        signIn("RIVER42", "alice", 7, ALICE_KEY, true);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class, new Intent()).setup();
        clickMission(controller.get(), 101);
        waitFor("the welcome screen", () -> shownFragment(controller.get()) instanceof InstructionFragment);
        // The restored welcome screen still begins the mission.
        beginMission(controller.recreate().get());
    }

    @Test
    public void aPendingMissionNotBegunHereShowsItsDialogBeforeTheWelcome() {
        DashboardActivity activity = showList("RIVER42", "alice", 7, ALICE_KEY, true);
        // Mission 103 is pending submission from another device. Its dialog comes first while the
        // list stays shown, and only OK leads on to the welcome screen.
        clickMission(activity, 103);
        assertEquals(activity.getString(R.string.mission_begun_on_other_device_message), dialogMessage(activity));
        assertTrue(shownFragment(activity) instanceof MissionFragment);
        tapDialogOk(activity);
        waitFor("the welcome screen", () -> shownFragment(activity) instanceof InstructionFragment);
        assertTrue(texts(shownFragment(activity).getView()).contains("Tell us how easy it was to reach the store."));
    }

    @Test
    public void aBegunMissionResumesUntilTheServerChangesIt() throws IOException {
        // Mission 102 has 5 steps. Answering step 1 and pressing Next reaches step 2; leaving and
        // reopening must return to 2 of 5.
        DashboardActivity activity = openMission("RIVER42", "alice", 7, ALICE_KEY, true, 102);
        tapOption(activity, R.id.list_view_single_choice, 0, R.id.single_select_parent_view);
        tapAction(activity, R.id.action_next);
        waitForStep(activity, MultiChoiceQuestionTypeFragment.class, "2 of 5");
        tapDrawerItem(activity, R.string.missions);
        waitForList(activity);
        clickMission(activity, 102);
        waitForStep(activity, MultiChoiceQuestionTypeFragment.class, "2 of 5");

        // Only the mission's TimeStamp changes. That alone makes reopening raise the modified
        // dialog and restart the mission at 1 of 5.
        restartServer(data -> mission(data, 102).addProperty("TimeStamp", "1707990000"));
        tapDrawerItem(activity, R.string.missions);
        waitForList(activity);
        clickMission(activity, 102);
        assertEquals(activity.getString(R.string.mission_modified_message), dialogMessage(activity));
        tapDialogOk(activity);
        beginMission(activity);
        waitForStep(activity, SingleChoiceQuestionTypeFragment.class, "1 of 5");
    }

    @Test
    public void stepsWhoseConditionFailsAreSkipped() {
        // alice orders a drink: the extras step follows; two extras bring the "why" step.
        DashboardActivity alice = openMission("RIVER42", "alice", 7, ALICE_KEY, true, 102);
        tapOption(alice, R.id.list_view_single_choice, 0, R.id.single_select_parent_view);
        tapAction(alice, R.id.action_next);
        waitForStep(alice, MultiChoiceQuestionTypeFragment.class, "2 of 5");
        tapOption(alice, R.id.list_view__multi_question_type, 0, R.id.multi_select_parent_view);
        tapOption(alice, R.id.list_view__multi_question_type, 1, R.id.multi_select_parent_view);
        tapAction(alice, R.id.action_next);
        waitForStep(alice, LongTextQuestionTypeFragment.class, "3 of 5");

        // bob orders none: both steps that hang on the drink are skipped.
        DashboardActivity bob = openMission("RIVER42", "bob", 8, "ak-bob-19d2", false, 102);
        tapOption(bob, R.id.list_view_single_choice, 1, R.id.single_select_parent_view);
        tapAction(bob, R.id.action_next);
        // Progress still counts skipped steps, so the next screen shown is 4 of 5 rather than 2 of
        // 5.
        waitForStep(bob, ImageQuestionTypeFragment.class, "4 of 5");
    }

    /**
     * The operators of the server's data the test above does not reach (single EQUALS is shown
     * there), on answers stored as the step screens store them.
     */
    @Test
    public void conditionsOfTheServersDataHoldOnTheStoredAnswers() throws IOException {
        signIn("RIVER42", "alice", 7, ALICE_KEY, true);
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        List<Steps> steps = new ArrayList<>();
        // Steps of missions 101 to 103 are gathered into one list so a condition can name any
        // step. holds derives each step's mission from its id.
        for (int missionId : new int[]{101, 102, 103}) {
            steps.addAll(RestClient.getClient().getMissionDetails(ALICE_KEY, missionId, "1.4").execute().body().getSteps());
        }
        // 10108: multi EQUALS choice 11; 10203: more than one choice of 10202 (GREATER with a value)
        assertEquals(Arrays.asList(true, false), Arrays.asList(
                holds(db, steps, 10108, answer(10104, a -> a.setMultiAnswer("{\"0\":\"12\",\"1\":\"11\"}"))),
                holds(db, steps, 10108, answer(10104, a -> a.setMultiAnswer("{\"0\":\"12\"}")))));
        assertEquals(Arrays.asList(true, false), Arrays.asList(
                holds(db, steps, 10203, answer(10202, a -> a.setMultiAnswer("{\"0\":\"23\",\"1\":\"24\"}"))),
                holds(db, steps, 10203, answer(10202, a -> a.setMultiAnswer("{\"0\":\"23\"}")))));
        // 10109: rate GREATER 3, or else netpromote LESS 5
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(
                holds(db, steps, 10109, answer(10105, a -> a.setRating(4)), answer(10106, a -> a.setRating(9))),
                holds(db, steps, 10109, answer(10105, a -> a.setRating(3)), answer(10106, a -> a.setRating(4))),
                holds(db, steps, 10109, answer(10105, a -> a.setRating(3)), answer(10106, a -> a.setRating(5)))));
        // 10303: rate LESS 5; 10113: textdisplay EQUALS 2
        assertEquals(Arrays.asList(true, false, true, false), Arrays.asList(
                holds(db, steps, 10303, answer(10302, a -> a.setRating(4))),
                holds(db, steps, 10303, answer(10302, a -> a.setRating(5))),
                holds(db, steps, 10113, answer(10101, a -> a.setTextDisplay(2))),
                holds(db, steps, 10113, answer(10101, a -> a.setTextDisplay(1)))));
        // 10205: IMAGENOTUPLOADED of 10204
        assertEquals(Arrays.asList(true, false), Arrays.asList(
                holds(db, steps, 10205),
                holds(db, steps, 10205, answer(10204, a -> a.setImagePath("/photos/receipt.jpg")))));
    }

    /** Logic entries are alternatives, and every condition of an entry must hold, an answered one too. */
    @Test
    public void aLaterLogicEntryCanHoldAndAnUnansweredConditionFailsItsEntry() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        List<Steps> steps = new ArrayList<>();
        // Gson's fromJson accepts these unquoted names and single-quoted strings. Each Steps
        // carries only the fields these conditions need.
        for (String json : new String[]{"{StepID:10102,Type:'longtext'}", "{StepID:10103,Type:'single'}", "{StepID:10108,Type:'image'}",
                // 10190: choice 1 of 10103, or else an image on 10108
                "{StepID:10190,ConditionalLogic:[{LogicConditions:[{QualifierQuestion:10103,Operator:'EQUALS',Order:1,LogicChoices:[{AnswerID:1,Order:1}]}]},"
                        + "{LogicConditions:[{QualifierQuestion:10108,Operator:'IMAGEUPLOADED',Order:1}]}]}",
                // 10191: 10102 contains "clean" and 10103 is choice 2
                "{StepID:10191,ConditionalLogic:[{LogicConditions:[{QualifierQuestion:10102,Operator:'CONTAINS',Order:2,LogicChoices:[{Value:'clean',Order:1}]},"
                        + "{QualifierQuestion:10103,Operator:'EQUALS',Order:1,LogicChoices:[{AnswerID:2,Order:1}]}]}]}"}) {
            steps.add(new Gson().fromJson(json, Steps.class));
        }
        // For 10190, choice 2 fails the first entry, which wants answer 1, but the stored image
        // makes the second entry hold. For 10191, choice 2 satisfies its EQUALS condition, but
        // 10102 has no answer, so CONTAINS fails and the only entry fails.
        AnswerModel choice2 = answer(10103, a -> a.setSingleAnswer("2"));
        assertTrue(holds(db, steps, 10190, choice2, answer(10108, a -> a.setImagePath("/photos/shop.jpg"))));
        assertFalse(holds(db, steps, 10191, choice2));
    }

    /** The helper opens the database for a call that comes first, and again after closeDB. */
    @Test
    public void theDatabaseHelperOpensAgainForCallsAfterItIsClosed() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // deleteQuestions is the first call made on this helper. After closeDB, getMission must
        // reopen the database, and null means nothing is stored for mission 101.
        db.deleteQuestions(101);
        db.closeDB();
        assertNull(db.getMission(101));
    }

    private static AnswerModel answer(int stepId, Consumer<AnswerModel> value) {
        // The step id is set before the consumer fills in the value. holds sets the mission id
        // later.
        AnswerModel answer = new AnswerModel();
        answer.setStepId(stepId);
        value.accept(answer);
        return answer;
    }

    /** Whether the step's condition holds with only the given steps answered. */
    private static boolean holds(DBHelper db, List<Steps> steps, int stepId, AnswerModel... answers) {
        // Every answered flag is reset to 0 first, because the same Steps objects are reused
        // across calls and a flag left from an earlier call would change the result. target ends
        // as the last step with the id, or null if none matches.
        Steps target = null;
        ArrayList<Steps> all = new ArrayList<>();
        for (Steps step : steps) {
            step.setIsAnswered(0);
            all.add(step);
            target = step.getStepId() == stepId ? step : target;
        }
        // The mission is taken from the step id, for example 10108 / 100 = 101.
        int missionId = stepId / 100;
        for (AnswerModel answer : answers) {
            answer.setMissionId(missionId);
            // The flag is 0 when getAnswer finds no stored answer for the mission and step, and 1
            // when it does. Answers from earlier calls stay in the database, so a step id can
            // already have one.
            db.insertOrUpdateAnswerTable(answer, db.getAnswer(missionId, answer.getStepId()) == null ? 0 : 1);
            // The in-memory answered flag mirrors what was written, so checkConditionLogic treats
            // the step as answered.
            for (Steps step : all) {
                if (step.getStepId() == answer.getStepId()) {
                    step.setIsAnswered(1);
                }
            }
        }
        // checkConditionLogic reads the answer values from db for missionId and the answered flags
        // from all.
        return ConditionalLogicUtils.checkConditionLogic(db, missionId, all, target);
    }

    @Test
    public void previewBackClearsTheStepsAnswerAndReturnsToThePreviousStep() {
        DashboardActivity activity = showList("RIVER42", "alice", 7, ALICE_KEY, true);
        tapDrawerItem(activity, R.string.preview);
        waitForList(activity);
        assertEquals(View.VISIBLE, shownFragment(activity).getView().findViewById(R.id.preview_mode).getVisibility());
        // Preview missions can be tried whatever their state.
        assertEquals("Not Started", ((TextView) row(activity, 3).findViewById(R.id.text_mission_state)).getText().toString());
        clickMission(activity, 101);
        waitFor("the welcome screen", () -> shownFragment(activity) instanceof InstructionFragment && shownFragment(activity).getView() != null);
        assertEquals(View.VISIBLE, shownFragment(activity).getView().findViewById(R.id.preview_mode).getVisibility());
        shownFragment(activity).getView().findViewById(R.id.btn_instruction_Yes).performClick();
        waitForStep(activity, TextDisplayFragment.class, "1 of 13");
        tapAction(activity, R.id.action_preview_next);
        waitForStep(activity, LongTextQuestionTypeFragment.class, "2 of 13");
        ((EditText) step(activity).getView().findViewById(R.id.et_detailed_response)).setText("Bright and tidy");
        tapAction(activity, R.id.action_preview_next);
        waitForStep(activity, SingleChoiceQuestionTypeFragment.class, "3 of 13");

        // Previous steps back one screen at a time; going back from a step drops that step's
        // answer.
        tapAction(activity, R.id.action_preview_previous);
        waitForStep(activity, LongTextQuestionTypeFragment.class, "2 of 13");
        tapAction(activity, R.id.action_preview_previous);
        waitForStep(activity, TextDisplayFragment.class, "1 of 13");
        // The long text step's answer went with it, so it comes again.
        tapAction(activity, R.id.action_preview_next);
        waitForStep(activity, LongTextQuestionTypeFragment.class, "2 of 13");
        // The field is empty again, so the text typed earlier was not kept.
        assertEquals("", ((EditText) step(activity).getView().findViewById(R.id.et_detailed_response)).getText().toString());

        // None of it touched the mission outside preview.
        tapDrawerItem(activity, R.string.missions);
        waitForList(activity);
        assertEquals(View.GONE, shownFragment(activity).getView().findViewById(R.id.preview_mode).getVisibility());
        // In the normal list, mission 101 is still Not Started and row 3 is still Completed.
        assertEquals("Not Started", ((TextView) row(activity, 0).findViewById(R.id.text_mission_state)).getText().toString());
        assertEquals("Completed", ((TextView) row(activity, 3).findViewById(R.id.text_mission_state)).getText().toString());
    }

    @Test
    public void aStepOfAnUnknownTypeCanBePassedToTheEnd() throws IOException {
        // The cut mission has two steps. The matrix step is shown as UnderDevelopmentFragment, and
        // Next on it ends at ConfirmSubmission outside preview.
        DashboardActivity activity = openTextAndMatrixMission();
        tapAction(activity, R.id.action_next);
        waitForStep(activity, UnderDevelopmentFragment.class, "2 of 2");
        assertTrue(texts(step(activity).getView()).contains("This step is under development."));
        tapAction(activity, R.id.action_next);
        waitFor("the confirmation", () -> shownFragment(activity) instanceof ConfirmSubmission);

        // In preview the end screen follows instead.
        tapDrawerItem(activity, R.string.preview);
        waitForList(activity);
        clickMission(activity, 101);
        beginMission(activity);
        waitForStep(activity, TextDisplayFragment.class, "1 of 2");
        tapAction(activity, R.id.action_preview_next);
        waitForStep(activity, UnderDevelopmentFragment.class, "2 of 2");
        // In preview, Next on the last step leads to CompleteMissionFragment instead of the
        // confirmation.
        tapAction(activity, R.id.action_preview_next);
        waitFor("the end screen", () -> shownFragment(activity) instanceof CompleteMissionFragment);
    }

    @Test
    public void submittingCompletesAMissionWithAnAnswerOfAnUnknownType() throws IOException {
        DashboardActivity activity = openTextAndMatrixMission();
        tapAction(activity, R.id.action_next);
        waitForStep(activity, UnderDevelopmentFragment.class, "2 of 2");
        tapAction(activity, R.id.action_next);
        waitFor("the confirmation", () -> shownFragment(activity) instanceof ConfirmSubmission);
        // Submitting sends one answer per step, the matrix step's included, so the server records
        // two answers and marks the mission complete.
        activity.findViewById(R.id.btn_submit_now).performClick();
        // The unknown type's answer goes as a plain form answer with its step id, and the mission is marked complete.
        waitFor("the end message", () -> shownFragment(activity) instanceof CompleteMissionFragment
                && texts(shownFragment(activity).getView()).contains("Thank you, your store visit has been received."));
        assertEquals(2, server.answers("alice", 101).size());
        assertEquals(StubServer.COMPLETE, server.missionStatus("alice", 101));
    }

    /** Mission 101 cut to its first step and its step of a type the app does not name, opened at the first. */
    private DashboardActivity openTextAndMatrixMission() throws IOException {
        restartServer(data -> {
            JsonArray steps = mission(data, 101).getAsJsonArray("Steps");
            // Walks backwards so removals do not shift indexes still to be visited. It stops
            // before index 0, so the first step stays whatever its type is.
            for (int i = steps.size() - 1; i > 0; i--) {
                if (!"matrix".equals(steps.get(i).getAsJsonObject().get("Type").getAsString())) {
                    steps.remove(i);
                }
            }
        });
        return openMission("RIVER42", "alice", 7, ALICE_KEY, true, 101);
    }

    @Test
    public void aStoredDeviceTokenIsUploadedOnce() {
        signIn("RIVER42", "alice", 7, ALICE_KEY, true);
        SavedPreference preference = new SavedPreference(RuntimeEnvironment.getApplication());
        // The token is stored before the dashboard starts; once the list is shown, the upload sets
        // the uploaded flag that the wait below polls.
        preference.storeDeviceToken("dt-alice-1");
        DashboardActivity activity = start(DashboardActivity.class, new Intent());
        waitForList(activity);
        waitFor("the upload", preference::isDeviceTokenUploaded);
        assertEquals(Collections.singletonList("dt-alice-1"), server.deviceTokens().get("alice"));
        // Opening the list again must not send the token a second time.
        tapDrawerItem(activity, R.string.missions);
        waitForList(activity);
        // The condition sleeps 300 ms and then returns true, giving background work a moment
        // before the second check; if the sleep is interrupted, the interrupt status is restored.
        waitFor("a moment", () -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return true;
        });
        // The server still holds exactly one copy of the token.
        assertEquals(Collections.singletonList("dt-alice-1"), server.deviceTokens().get("alice"));
    }
}
