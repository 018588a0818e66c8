/*
 * Base of the tests: starts the stand-in server on the port the app's settings name, runs the app under
 * Robolectric, and waits for the app's network and database work by idling the main looper.
 */
package com.telrivan.missions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.database.DBHelper;
import com.telrivan.missions.fragments.InstructionFragment;
import com.telrivan.missions.fragments.QuestionsContainerFragment;
import com.telrivan.missions.server.StubServer;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.TelriVanCustomDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    private HttpServer bare;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(StubServer.DEFAULT_DATA).start(StubServer.settingsPort());
    }

    @After
    public void stopServer() {
        server.stop();
        if (bare != null) {
            bare.stop(0);
        }
    }

    /**
     * Puts a bare server in the stand-in's place, as a proxy in front of a failing server: the
     * community lookup still gives the community's URL, every other call gets a 502 with the body.
     */
    protected void failWith(String accessCode, String body) throws IOException {
        String lookup = "{\"url\":\"" + server.communityUrl(accessCode) + "\"}";
        server.stop();
        bare = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), server.port()), 0);
        bare.createContext("/", exchange -> {
            boolean isLookup = exchange.getRequestURI().getPath().equals("/api/community");
            byte[] bytes = (isLookup ? lookup : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(isLookup ? 200 : 502, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        bare.start();
    }

    /** Serves the data file with the given change instead, as if the server's data had been edited. */
    protected void restartServer(Consumer<JsonObject> edit) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(StubServer.DEFAULT_DATA)).getAsJsonObject();
        edit.accept(data);
        Path file = Files.createTempFile("data", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, data.toString());
        server.stop();
        server = new StubServer(file).start(StubServer.settingsPort());
    }

    protected static JsonObject mission(JsonObject data, int missionId) {
        for (JsonElement community : data.getAsJsonArray("communities")) {
            for (JsonElement mission : community.getAsJsonObject().getAsJsonArray("missions")) {
                if (mission.getAsJsonObject().get("MissionID").getAsInt() == missionId) {
                    return mission.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no mission " + missionId);
    }

    /** Idles the main looper until the condition holds, letting network replies and AsyncTasks arrive. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Stores what a successful sign-in stores, as LoginActivity does, for tests that start signed in. */
    protected void signIn(String accessCode, String userName, int userId, String apiKey, boolean canPreview) {
        SavedPreference preference = new SavedPreference(RuntimeEnvironment.getApplication());
        preference.storeAccessCode(accessCode);
        preference.storeUserName(userName);
        preference.storeBaseURL(server.communityUrl(accessCode));
        preference.storeUserID(accessCode + "_" + userId);
        preference.storeApiKey(apiKey);
        preference.storeCanPreview(canPreview);
        preference.storeFirstTimeLogin(false);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the given one started, or null. */
    protected static Intent nextStarted(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** The dialog of the topmost shown DialogFragment of the given class, or null. */
    protected static Dialog shownDialog(FragmentActivity activity, Class<? extends DialogFragment> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return ((DialogFragment) fragment).getDialog();
            }
        }
        return null;
    }

    /** Every visible text under the view. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The fragment shown in the dashboard's container. */
    protected static Fragment shownFragment(DashboardActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_for_dashboard_fragment);
    }

    /**
     * Waits for the missions list and taps the row of the mission, found by the title the list
     * stored for it.
     */
    protected static void clickMission(DashboardActivity activity, int missionId) {
        RecyclerView list = activity.findViewById(R.id.list_mission);
        waitFor("the missions list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        String title = new DBHelper(activity).getMission(missionId).getTitle();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            View row = row(list, position);
            TextView text = row.findViewById(R.id.text_mission);
            if (text != null && title.equals(text.getText().toString())) {
                row.findViewById(R.id.container_for_mission_item).performClick();
                return;
            }
        }
        fail("no row for mission " + missionId);
    }

    /** The list's row at the position, scrolled into view. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Signs in, starts the dashboard, opens the mission from the list, taps Yes on its welcome
     * screen and waits for its first step.
     */
    protected DashboardActivity openMission(String accessCode, String userName, int userId, String apiKey,
                                            boolean canPreview, int missionId) {
        signIn(accessCode, userName, userId, apiKey, canPreview);
        DashboardActivity activity = start(DashboardActivity.class, new Intent());
        clickMission(activity, missionId);
        beginMission(activity);
        return activity;
    }

    /** Taps Yes on the welcome screen of the mission just opened and waits for its first step. */
    protected static void beginMission(DashboardActivity activity) {
        waitFor("the welcome screen", () -> shownFragment(activity) instanceof InstructionFragment
                && shownFragment(activity).getView() != null);
        shownFragment(activity).getView().findViewById(R.id.btn_instruction_Yes).performClick();
        waitFor("the first step", () -> step(activity) != null
                && ((TextView) shownFragment(activity).getView().findViewById(R.id.tv_current_question_no)).length() > 0);
    }

    /** The step shown inside the opened mission; null while no mission's steps are shown. */
    protected static Fragment step(DashboardActivity activity) {
        Fragment shown = shownFragment(activity);
        if (!(shown instanceof QuestionsContainerFragment) || !shown.isAdded()) {
            return null;
        }
        return shown.getChildFragmentManager().findFragmentById(R.id.container_question_frame);
    }

    /** Taps Next on the step and lets the app act on it. */
    protected static void next(DashboardActivity activity) {
        tapAction(activity, R.id.action_next);
        idle();
    }

    /** Taps a toolbar action of the step (next, preview next, preview back) as the user does. */
    protected static void tapAction(DashboardActivity activity, int itemId) {
        idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
        assertTrue("action shown", item != null && item.isVisible());
        item.getActionView().performClick();
    }

    protected static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's message dialog and returns its message. */
    protected static String dialogMessage(FragmentActivity activity) {
        waitFor("a dialog", () -> shownDialog(activity, TelriVanCustomDialog.class) != null);
        return ((TextView) shownDialog(activity, TelriVanCustomDialog.class).findViewById(R.id.tv_custom_dialog_message))
                .getText().toString();
    }

    protected static void tapDialogOk(FragmentActivity activity) {
        shownDialog(activity, TelriVanCustomDialog.class).findViewById(R.id.btn_custom_dialog_ok).performClick();
        idle();
    }

    /** The toolbar's navigation button, which opens the drawer. */
    protected static View toolbarButton(FragmentActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button in the toolbar");
    }

    /** Marks the mission complete on the server as another device of the user would. */
    protected void completeOnServer(String accessCode, String apiKey, int missionId) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.communityUrl(accessCode) + "mission/complete")
                .openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"api_token\":\"" + apiKey + "\",\"MissionID\":" + missionId + "}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
