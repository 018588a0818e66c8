/*
 * Submitting a mission, as dana of PIER9. Each step the app shows is answered as its
 * step screen stores an answer (the size added, AnswerTableAsyncTask, then the container is handed
 * the remaining steps), which brings the app to ConfirmSubmission after the last step; the tests
 * press its buttons and check the screens and what the stand-in server recorded.
 */
package com.telrivan.missions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.database.AnswerTableAsyncTask;
import com.telrivan.missions.database.DBHelper;
import com.telrivan.missions.fragments.CompleteMissionFragment;
import com.telrivan.missions.fragments.ConfirmSubmission;
import com.telrivan.missions.fragments.MissionFragment;
import com.telrivan.missions.fragments.QuestionsContainerFragment;
import com.telrivan.missions.fragments.SendingMissionFragment;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.server.StubServer;
import com.telrivan.missions.utils.InternetRetryDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric tests that drive DashboardActivity on the main looper and poll with waitFor until a
 * screen, the local database or the server's record reaches the expected state. Each test signs
 * in, opens a mission and answers it through answerEveryStep, then acts on the screen that
 * follows. The helpers at the end build answers, read the mission list and check the uploaded
 * fields and files.
 */
public class SubmitTest extends AppTestBase {

    private static final String CODE = "PIER9";
    private static final String USER = "dana";
    private static final int USER_ID = 51;
    private static final String API_KEY = "ak-dana-91d2";
    /**
     * Mission ids on the server. Their step ids here are the mission id times 100 plus the step's
     * position, as 40101 to 40111 under 401 and 40201 under 402, and answers are looked up by
     * those step ids.
     */
    private static final int EVERY_KIND = 401;
    private static final int QUICK_NOTE = 402;
    private static final String NOTE = "Add a fish smoker.";

    @Test
    public void submitNowUploadsEveryAnswerKindAndCompletesTheMission() throws IOException {
        // A size stored by another user for the same mission id doesn't count.
        signIn("RIVER42", "alice", 7, "ak-alice-7f3c", true);
        // This size is stored while the other code's user is signed in, under the same mission id.
        // The expected 12.2 KB further down only holds if the confirmation ignores it.
        Utils.storeSize(RuntimeEnvironment.getApplication(), EVERY_KIND, 5_000_000);
        DashboardActivity activity = openMission(CODE, USER, USER_ID, API_KEY, true, EVERY_KIND);
        File dir = activity.getFilesDir();
        // Each file gets its own seed, so the bytes differ from file to file and a file uploaded
        // under the wrong step or name fails the byte comparison in assertFiles.
        byte[] stall1 = bytes(1024, 1), stall2 = bytes(1024, 2), view = bytes(2048, 3), sounds = bytes(1024, 4);

        // One entry per step of the mission, keyed by step id. answerEveryStep fails on a null
        // answer if the container shows a step that has no entry here.
        Map<Integer, AnswerModel> answers = new LinkedHashMap<>();
        Map<Integer, Long> sizes = new LinkedHashMap<>();
        answer(answers, sizes, 40101, "textdisplay", 32).setTextDisplay(1);
        answer(answers, sizes, 40102, "longtext", 26).setLongTextResponse("Oysters on ice, very busy.");
        // The expected sent values show how a single answer is split: "62 , By ferry" as the value
        // and "By ferry" again as other_40103.
        answer(answers, sizes, 40103, "single", 16).setSingleAnswer("62$*,|$ By ferry");
        // The JSON holds one entry per chosen option. The second carries extra text, which is
        // expected under other_40104_73, keyed by that option's id, while value_40104 lists both
        // ids.
        answer(answers, sizes, 40104, "multi", 20).setMultiAnswer("{\"0\":\"71\",\"1\":\"73$*,|$ Smoked eel\"}");
        AnswerModel rate = answer(answers, sizes, 40105, "rate", 4 * 32 + 19);
        rate.setRating(4);
        rate.setRatingWhyResponse("Caught this morning");
        answer(answers, sizes, 40106, "netpromote", 9 * 64).setRating(9);
        answer(answers, sizes, 40107, "emoji", 11).setEmoji("smile, cool");
        answer(answers, sizes, 40108, "image", 2048).setImagePath(
                write(new File(dir, "stall-1.jpg"), stall1) + "," + write(new File(dir, "stall-2.jpg"), stall2));
        answer(answers, sizes, 40109, "video", 2048).setVideoPath(write(new File(dir, "harbour.mp4"), view));
        answer(answers, sizes, 40110, "record", 1024).setAudioPath(write(new File(dir, "sounds.m4a"), sounds));
        // The sizes add up to 32+26+16+20+147+576+11+2048+2048+1024+6542 = 12,490 bytes, where
        // 6542 is 51*64*2+14. 12,490 / 1024 is about 12.197, which the confirmation shows as 12.2
        // KB.
        AnswerModel checkin = answer(answers, sizes, 40111, "checkin", 51 * 64 * 2 + 14);
        checkin.setPlaceName("Pier Fish Hall");
        checkin.setPlaceAddress("2 Quay Street");
        checkin.setLatitude(51.5);
        checkin.setLongitude(-3.25);
        // Answers the eleven steps in the order the container shows them and returns once the
        // screen after the last step has a view.
        answerEveryStep(activity, answers, sizes);

        // 12,490 bytes stored for dana and this mission.
        assertTrue(confirmMessage(activity), confirmMessage(activity).startsWith(
                "Submit now to send your answers right away. The total size of your answers is 12.2 KB. "));

        // Submit now replaces the confirmation with the sending screen. The drawer stays locked
        // closed for the whole upload.
        activity.findViewById(R.id.btn_submit_now).performClick();
        waitFor("the sending screen", () -> shownFragment(activity) instanceof SendingMissionFragment);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // Pressing the toolbar button twice while uploading gives two toasts and leaves the drawer
        // closed.
        toolbarButton(activity).performClick();
        toolbarButton(activity).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Please wait while your mission is being uploaded.", ShadowToast.getTextOfLatestToast());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // waitFor polls, so the progress text is only sampled. A count can be skipped between two
        // polls, so the checks below only pin the first value and require every seen value to lie
        // in 1 to 11.
        List<String> progress = new ArrayList<>();
        waitFor("the end of the mission", () -> {
            TextView line = activity.findViewById(R.id.tv_progress_bar_text);
            if (line != null && line.length() > 0 && !progress.contains(line.getText().toString())) {
                progress.add(line.getText().toString());
            }
            return shownFragment(activity) instanceof CompleteMissionFragment;
        });
        // The first line shows one of the 11 answers done, one per entry in answers.
        assertEquals("Completed 1 of 11", progress.get(0));
        for (String line : progress) {
            assertTrue(progress.toString(), line.matches("Completed ([1-9]|1[01]) of 11"));
        }
        // The end message can appear after the fragment itself, so it gets its own wait.
        waitFor("the end message", () -> texts(shownFragment(activity).getView())
                .contains("Thank you, your pier market answers have been received."));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        // Sent answers are keyed by step id. Comparing the key sets checks that every answered
        // step, and no other, reached the server.
        Map<Integer, StubServer.StepAnswer> sent = server.answers(USER, EVERY_KIND);
        assertEquals(answers.keySet(), sent.keySet());
        assertEquals("1", field(sent, 40101, "value_40101"));
        assertEquals("Oysters on ice, very busy.", field(sent, 40102, "value_40102"));
        assertEquals("62 , By ferry", field(sent, 40103, "value_40103"));
        assertEquals("By ferry", field(sent, 40103, "other_40103"));
        assertEquals(Arrays.asList("71", "73"), field(sent, 40104, "value_40104"));
        assertEquals("Smoked eel", field(sent, 40104, "other_40104_73"));
        assertEquals("4", field(sent, 40105, "value_40105"));
        assertEquals("Caught this morning", field(sent, 40105, "why_40105"));
        assertEquals("9", field(sent, 40106, "value_40106"));
        assertEquals(Arrays.asList("smile", "cool"), field(sent, 40107, "value_40107"));
        assertFiles(sent.get(40108), "value_40108", "stall-1.jpg", stall1, "stall-2.jpg", stall2);
        assertFiles(sent.get(40109), "value_40109", "harbour.mp4", view);
        assertFiles(sent.get(40110), "value_40110", "sounds.m4a", sounds);
        assertEquals("Pier Fish Hall, 2 Quay Street", field(sent, 40111, "value_40111"));
        assertEquals("51.5,-3.25", field(sent, 40111, "location_40111"));
        // Every uploaded answer also carries the overwrite field set to yes.
        for (StubServer.StepAnswer stepAnswer : sent.values()) {
            assertEquals("yes", stepAnswer.fields().get("overwrite"));
        }
        assertEquals(StubServer.COMPLETE, server.missionStatus(USER, EVERY_KIND));

        // Every stored answer is marked uploaded, and the mission's stored questions are cleared.
        DBHelper dbHelper = new DBHelper(activity);
        // After a successful upload each stored answer is flagged 1. The failing submit-now test
        // expects 0 instead.
        for (AnswerModel stored : dbHelper.getAnswers(EVERY_KIND)) {
            assertEquals(1, stored.getIsAnswerUploaded());
        }
        // Clearing the stored questions finishes after the end screen appears, so the check polls
        // until getQuestion returns null.
        waitFor("the questions cleared", () -> dbHelper.getQuestion(EVERY_KIND) == null);

        // Back from the end screen, the mission's row should read Completed once the list has
        // redrawn.
        activity.findViewById(R.id.btn_back_all_mission).performClick();
        waitFor("the list showing the mission completed", () -> "Completed".equals(missionState(activity, EVERY_KIND)));
    }

    @Test
    public void submitLaterMarksTheMissionPendingAndKeepsTheAnswersToSendLater() {
        DashboardActivity activity = openMission(CODE, USER, USER_ID, API_KEY, true, QUICK_NOTE);
        answerTheNote(activity);
        // The only stored size is the note's length, 18 characters. Under 1 KB the message shows
        // plain bytes with no space, as 18bytes.
        assertTrue(confirmMessage(activity), confirmMessage(activity).contains("The total size of your answers is 18bytes. "));

        // Submit later only records the mission as pending on the server. No answers are sent, and
        // the app returns to the missions list.
        activity.findViewById(R.id.btn_submit_later).performClick();
        waitFor("the missions list", () -> shownFragment(activity) instanceof MissionFragment);
        assertEquals(StubServer.PENDING, server.missionStatus(USER, QUICK_NOTE));
        assertTrue(server.answers(USER, QUICK_NOTE).isEmpty());
        waitFor("the list showing the mission pending", () -> "Pending Submission".equals(missionState(activity, QUICK_NOTE)));

        // Opened again, the pending mission goes straight back to the submission choice.
        clickMission(activity, QUICK_NOTE);
        // Reopening a pending mission skips the steps entirely and shows the confirmation again.
        // Submit now then sends the answers kept from before.
        waitFor("the submission choice", () -> shownFragment(activity) instanceof ConfirmSubmission);
        activity.findViewById(R.id.btn_submit_now).performClick();
        waitFor("the end of the mission", () -> shownFragment(activity) instanceof CompleteMissionFragment);
        assertEquals(NOTE, field(server.answers(USER, QUICK_NOTE), 40201, "value_40201"));
        assertEquals(StubServer.COMPLETE, server.missionStatus(USER, QUICK_NOTE));
    }

    @Test
    public void previewEndsTheMissionWithoutSendingAnything() {
        signIn(CODE, USER, USER_ID, API_KEY, true);
        DashboardActivity activity = start(DashboardActivity.class, new Intent());
        // The list is ready once the note mission's row is drawn.
        waitFor("the missions list", () -> missionState(activity, QUICK_NOTE) != null);
        // The test expects the following wait to find the preview list after this navigation
        // click.
        activity.onNavigationItemClick(activity.getWindow().getDecorView(), 504);
        waitFor("the preview list", () -> shownFragment(activity) instanceof MissionFragment
                && previewMarkShown(activity) && missionState(activity, QUICK_NOTE) != null);
        clickMission(activity, QUICK_NOTE);
        // Starts the mission from the preview list. The steps are answered as in a normal run.
        beginMission(activity);
        answerTheNote(activity);

        // In preview the last step leads to the end screen, not to the submission choice.
        assertTrue(String.valueOf(shownFragment(activity)), shownFragment(activity) instanceof CompleteMissionFragment);
        // The preview mark stays visible on the end screen as well as on the list.
        assertTrue(previewMarkShown(activity));
        waitFor("the end message", () -> texts(shownFragment(activity).getView()).contains("Thanks for your note."));
        DBHelper dbHelper = new DBHelper(activity);
        // Preview still clears the stored questions, but the server records neither answers nor a
        // status change.
        waitFor("the questions cleared", () -> dbHelper.getQuestion(QUICK_NOTE) == null);
        assertTrue(server.answers(USER, QUICK_NOTE).isEmpty());
        assertEquals(StubServer.NOT_STARTED, server.missionStatus(USER, QUICK_NOTE));

        // Going back returns to the preview list, where the row still shows the mission as not
        // started.
        activity.findViewById(R.id.btn_back_all_mission).performClick();
        waitFor("the preview list again", () -> shownFragment(activity) instanceof MissionFragment
                && previewMarkShown(activity) && "Not Started".equals(missionState(activity, QUICK_NOTE)));
    }

    @Test
    public void serverErrorsShowTheServersMessage() throws IOException {
        DashboardActivity activity = openMission(CODE, USER, USER_ID, API_KEY, true, QUICK_NOTE);
        answerTheNote(activity);
        // The mission is completed on the server before either button is pressed, so both requests
        // come back with the server's own refusal message.
        completeOnServer(CODE, API_KEY, QUICK_NOTE);

        activity.findViewById(R.id.btn_submit_later).performClick();
        // The refusal shows as a dialog while the confirmation stays in place.
        assertEquals("This mission has already been submitted", dialogMessage(activity));
        assertTrue(shownFragment(activity) instanceof ConfirmSubmission);
        // Dismisses the first dialog before submit now raises the second one.
        tapDialogOk(activity);

        activity.findViewById(R.id.btn_submit_now).performClick();
        assertEquals("This mission has already been submitted", dialogMessage(activity));
        // Submit now has already moved to the sending screen with the single step counted. The
        // stored answer stays flagged 0, and the server holds no answers.
        assertTrue(shownFragment(activity) instanceof SendingMissionFragment);
        assertEquals("Completed 1 of 1", ((TextView) activity.findViewById(R.id.tv_progress_bar_text)).getText().toString());
        assertEquals(0, new DBHelper(activity).getAnswer(QUICK_NOTE, 40201).getIsAnswerUploaded());
        assertTrue(server.answers(USER, QUICK_NOTE).isEmpty());
    }

    @Test
    public void aGatewaysErrorPageOnSubmitLaterShowsTheGenericMessage() throws IOException {
        DashboardActivity activity = openMission(CODE, USER, USER_ID, API_KEY, true, QUICK_NOTE);
        answerTheNote(activity);
        // The server now replies with an HTML page instead of its usual response. The dialog shows
        // the app's generic error string rather than that page.
        failWith(CODE, "<html><body>502 Bad Gateway</body></html>");
        activity.findViewById(R.id.btn_submit_later).performClick();
        assertEquals(activity.getString(R.string.error_something_went_wrong), dialogMessage(activity));
        assertTrue(shownFragment(activity) instanceof ConfirmSubmission);
    }

    @Test
    public void aMissionWithoutAStoredSizeConfirmsNoBytes() throws IOException {
        // The note's step becomes one the app has no screen for, which stores no size, while
        // another of dana's missions has one.
        restartServer(data -> mission(data, QUICK_NOTE).getAsJsonArray("Steps").get(0).getAsJsonObject()
                .addProperty("Type", "matrix"));
        signIn(CODE, USER, USER_ID, API_KEY, true);
        // A size stored for a different mission must not leak into this one's total.
        Utils.storeSize(RuntimeEnvironment.getApplication(), EVERY_KIND, 2048);
        DashboardActivity activity = openMission(CODE, USER, USER_ID, API_KEY, true, QUICK_NOTE);
        // With no step screen to answer, pressing next moves past the step without storing a size.
        // The total is then 0, shown as 0bytes.
        tapAction(activity, R.id.action_next);
        waitFor("the confirmation", () -> shownFragment(activity) instanceof ConfirmSubmission);
        assertTrue(((TextView) activity.findViewById(R.id.tv_confirm_submission)).getText().toString().contains(" 0bytes. "));
    }

    @Test
    public void unreachableServerOffersARetryThatRepeatsTheCall() throws Exception {
        DashboardActivity activity = openMission(CODE, USER, USER_ID, API_KEY, true, QUICK_NOTE);
        answerTheNote(activity);
        // With the server stopped, submit later fails to connect and the retry dialog appears over
        // the confirmation.
        server.stop();

        activity.findViewById(R.id.btn_submit_later).performClick();
        waitFor("the retry offer", () -> shownDialog(activity, InternetRetryDialog.class) != null);
        assertTrue(shownFragment(activity) instanceof ConfirmSubmission);
        // The server is back before retry is pressed, so the repeated call succeeds and the
        // mission becomes pending.
        startServer();
        shownDialog(activity, InternetRetryDialog.class).findViewById(R.id.btn_internet_retry).performClick();
        waitFor("the missions list", () -> shownFragment(activity) instanceof MissionFragment);
        assertEquals(StubServer.PENDING, server.missionStatus(USER, QUICK_NOTE));
    }

    @Test
    public void reopeningAMissionWhoseUploadWasCutResumesSending() throws Exception {
        signIn(CODE, USER, USER_ID, API_KEY, true);
        // Built through a controller so the test can later pause, stop and destroy this activity
        // while its upload is still unfinished.
        ActivityController<DashboardActivity> first = Robolectric.buildActivity(DashboardActivity.class, new Intent()).setup();
        DashboardActivity activity = first.get();
        clickMission(activity, QUICK_NOTE);
        beginMission(activity);
        answerTheNote(activity);
        server.stop();
        // The upload cannot reach the stopped server. The retry dialog opens over the sending
        // screen, and the stored answer stays unsent.
        activity.findViewById(R.id.btn_submit_now).performClick();
        waitFor("the retry offer", () -> shownDialog(activity, InternetRetryDialog.class) != null);
        assertTrue(shownFragment(activity) instanceof SendingMissionFragment);
        // The user leaves instead of retrying.
        first.pause().stop().destroy();

        startServer();
        // A fresh activity after the restart. Opening the same mission goes straight to the
        // sending screen and finishes the upload left over from the first activity.
        DashboardActivity again = start(DashboardActivity.class, new Intent());
        clickMission(again, QUICK_NOTE);
        waitFor("the sending screen", () -> shownFragment(again) instanceof SendingMissionFragment);
        waitFor("the end of the mission", () -> shownFragment(again) instanceof CompleteMissionFragment);
        assertEquals(NOTE, field(server.answers(USER, QUICK_NOTE), 40201, "value_40201"));
        assertEquals(StubServer.COMPLETE, server.missionStatus(USER, QUICK_NOTE));
    }

    @Test
    public void leavingWhileTheMissionIsMarkedCompleteEndsQuietly() {
        signIn(CODE, USER, USER_ID, API_KEY, true);
        // Kept as a controller so the activity can be destroyed while the mark-complete reply is
        // still outstanding.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class, new Intent()).setup();
        DashboardActivity activity = controller.get();
        clickMission(activity, QUICK_NOTE);
        beginMission(activity);
        answerTheNote(activity);
        activity.findViewById(R.id.btn_submit_now).performClick();
        // The step's answer has reached the server, so the next call is the one marking the
        // mission complete.
        waitFor("the answer", () -> !server.answers(USER, QUICK_NOTE).isEmpty());
        // The server holds the mark-complete call while the user leaves.
        synchronized (server) {
            // The upload flag for this mission sits in a map keyed by sign-in code and user id,
            // here PIER9_51, and then by mission id. The test takes FALSE as the sign that the
            // mark-complete call has begun.
            waitFor("the mark-complete call", () -> Boolean.FALSE.equals(new SavedPreference(activity)
                    .getIsUploadingData().get(CODE + "_" + USER_ID).get(QUICK_NOTE)));
            // The activity is destroyed while the test still holds the server's monitor. Leaving
            // the block lets the server go on.
            controller.pause().stop().destroy();
        }
        // Once the server has recorded the mission as complete, its reply is given 500 ms to reach
        // the destroyed activity. The test passes if nothing fails in that time.
        waitFor("the completed mission", () -> StubServer.COMPLETE.equals(server.missionStatus(USER, QUICK_NOTE)));
        long end = System.currentTimeMillis() + 500;
        waitFor("the server's reply", () -> System.currentTimeMillis() > end);
    }

    // ---------------------------------------------------------------------------------------

    /** Answers the quick-note mission's one longtext step, which brings up what follows it. */
    private static void answerTheNote(DashboardActivity activity) {
        // The note mission has only step 40201. Its size is the note's length, 18.
        Map<Integer, AnswerModel> answers = new LinkedHashMap<>();
        Map<Integer, Long> sizes = new LinkedHashMap<>();
        answer(answers, sizes, 40201, "longtext", NOTE.length()).setLongTextResponse(NOTE);
        answerEveryStep(activity, answers, sizes);
    }

    private static AnswerModel answer(Map<Integer, AnswerModel> answers, Map<Integer, Long> sizes,
                                      int stepId, String type, long size) {
        // Only the question type is set here. Callers add the fields for that type, and
        // answerEveryStep adds the user, mission and step ids.
        AnswerModel answer = new AnswerModel();
        answer.setQuestionType(type);
        // A repeated step id replaces the earlier answer and size.
        answers.put(stepId, answer);
        sizes.put(stepId, size);
        return answer;
    }

    /**
     * Answers each step the container shows as its step screen stores an answer: the size added,
     * the answer saved through AnswerTableAsyncTask, the container handed the remaining steps.
     */
    private static void answerEveryStep(DashboardActivity activity, Map<Integer, AnswerModel> answers, Map<Integer, Long> sizes) {
        // Supplies the signed-in user's id for each answer.
        SavedPreference preference = new SavedPreference(activity);
        while (true) {
            // A null step with the container still shown means its step screen is not ready yet.
            // Any other fragment means the steps are over.
            waitFor("a step or what follows the steps", () -> step(activity) != null
                    || !(shownFragment(activity) instanceof QuestionsContainerFragment));
            if (!(shownFragment(activity) instanceof QuestionsContainerFragment)) {
                waitFor("the screen after the steps", () -> shownFragment(activity).getView() != null);
                return;
            }
            QuestionsContainerFragment container = (QuestionsContainerFragment) shownFragment(activity);
            Fragment stepScreen = step(activity);
            // The step screen's arguments say which step it shows and for which mission. The
            // matching answer is looked up by that step's id.
            Steps steps = stepScreen.getArguments().getParcelable("steps");
            int missionId = stepScreen.getArguments().getInt("missionId");
            AnswerModel answer = answers.get(steps.getStepId());
            answer.setUserId(preference.getUserId());
            answer.setMissionId(missionId);
            answer.setStepId(steps.getStepId());
            answer.setIsAnswerUploaded(0);
            // Stores this step's size for the mission before the answer is saved.
            Utils.storeSize(activity, missionId, sizes.get(steps.getStepId()));
            new AnswerTableAsyncTask(activity, steps, answer, new DBSuccessCallback() {
                @Override
                public void onSuccess(List<AllMissionResponseModel> missions, ArrayList<Steps> remaining, Bundle bundle) {
                    // Gives the container the steps that are still left, then calls initView with
                    // the step just answered. The loop then waits for a different step screen or
                    // for the container to go away.
                    container.setStepsArrayList(remaining);
                    container.initView(steps);
                }

                // This overload is left empty; only the overload that carries the remaining steps
                // moves the container on.
                @Override
                public void onSuccess(Bundle bundle) {
                }
            }).execute();
            // Compares by identity, so the wait ends when any new step screen is shown, or when
            // the step screen is gone because the container has left.
            waitFor("the step after " + steps.getStepId(), () -> step(activity) != stepScreen);
        }
    }

    private static String confirmMessage(DashboardActivity activity) {
        // Fails at once unless the confirmation is the fragment being shown.
        assertTrue(shownFragment(activity) instanceof ConfirmSubmission);
        return ((TextView) activity.findViewById(R.id.tv_confirm_submission)).getText().toString();
    }

    /** The state the list's row of the mission shows, or null while the list has no such row. */
    private static String missionState(DashboardActivity activity, int missionId) {
        RecyclerView list = activity.findViewById(R.id.list_mission);
        // The row is found by the mission's title from the local database, so a mission not stored
        // yet also yields null.
        AllMissionResponseModel mission = new DBHelper(activity).getMission(missionId);
        if (list == null || mission == null) {
            return null;
        }
        // Only rows attached to the RecyclerView are searched. A row scrolled out of view reads as
        // absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(mission.getTitle())) {
                return ((TextView) row.findViewById(R.id.text_mission_state)).getText().toString();
            }
        }
        return null;
    }

    private static boolean previewMarkShown(DashboardActivity activity) {
        View view = shownFragment(activity).getView();
        // False while the fragment has no view yet. The preview_mode view is expected to exist in
        // every layout checked here.
        return view != null && view.findViewById(R.id.preview_mode).getVisibility() == View.VISIBLE;
    }

    private static Object field(Map<Integer, StubServer.StepAnswer> sent, int stepId, String name) {
        // A missing step fails with its id. The field value is either a string or a list, as the
        // callers compare.
        assertNotNull("no answer for step " + stepId, sent.get(stepId));
        return sent.get(stepId).fields().get(name);
    }

    private static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each value wraps modulo 256. For example, seed 2 at i = 200 gives 402, which is
            // stored as 146 unsigned.
            bytes[i] = (byte) (i * seed + seed);
        }
        return bytes;
    }

    private static String write(File file, byte[] bytes) throws IOException {
        // The absolute path returned is the one the answer refers to, and image paths are joined
        // with a comma.
        Files.write(file.toPath(), bytes);
        return file.getAbsolutePath();
    }

    /** The answer's files: each under the field, with the names and bytes given in pairs. */
    private static void assertFiles(StubServer.StepAnswer answer, String field, Object... namesAndBytes) {
        assertNotNull(answer);
        // The arguments come in name and bytes pairs, so four arguments mean two files. Files must
        // arrive in the same order as the pairs.
        assertEquals(namesAndBytes.length / 2, answer.files().size());
        for (int i = 0; i < answer.files().size(); i++) {
            StubServer.UploadedFile file = answer.files().get(i);
            assertEquals(field, file.field());
            assertEquals(namesAndBytes[2 * i], file.fileName());
            assertArrayEquals((byte[]) namesAndBytes[2 * i + 1], file.bytes());
        }
    }
}
