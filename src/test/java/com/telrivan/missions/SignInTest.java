/*
 * The launcher with a signed-in user, signing in (first and later sign-in, empty
 * fields, a wrong password, a server that can't be reached) and the crash report.
 */
package com.telrivan.missions;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.activities.LoginActivity;
import com.telrivan.missions.activities.SplashActivity;
import com.telrivan.missions.activities.TutorialsActivity;
import com.telrivan.missions.utils.InternetRetryDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.SendLogActivity;
import com.telrivan.missions.utils.TelriVanCustomDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each test drives the activities with the base class's helpers and its server, then checks which
 * screen was started next, which dialog shows, and what SavedPreference holds afterwards.
 */
public class SignInTest extends AppTestBase {

    /**
     * Built on the same application context the activities use, so its getters read back what
     * sign-in stored; JUnit creates it afresh for each test.
     */
    private final SavedPreference preference = new SavedPreference(RuntimeEnvironment.getApplication());

    @Test
    public void launcherOpensDashboardWhenSignedIn() {
        // The signed-in state is put in place before the splash starts, so the splash takes the
        // signed-in path.
        signIn("RIVER42", "bob", 8, "ak-bob-19d2", false);
        SplashActivity splash = start(SplashActivity.class, new Intent());
        // Two seconds of main-looper time let any delayed hand-off posted by the splash run before
        // the next started activity is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(DashboardActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstSignInOpensTutorialAndLaterOnesTheDashboardWithFieldsPrefilled() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // The access code is typed in lower case, yet the stored base URL is the one the server
        // gives for RIVER42, while the user id below keeps the typed case followed by an
        // underscore and 7.
        Intent next = submit(login, "river42", "alice", "alice-pass");
        assertEquals(TutorialsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFirstTime", false));
        assertTrue(login.isFinishing());

        assertEquals(server.communityUrl("RIVER42"), preference.getBaseURL());
        assertEquals("river42_7", preference.getUserId());
        assertEquals("ak-alice-7f3c", preference.getApiKey());
        // Preview is allowed for this user and refused for the second one further down, so the
        // flag is replaced at each sign-in.
        assertTrue(preference.canPreview());
        assertEquals("en", preference.getUserLocale());
        // The stored locale is also applied to the activity's resources, so the configuration's
        // first locale reads en.
        assertEquals("en", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Both pictures of the reply were written out; the avatar's path is the one stored.
        File[] thumbs = login.getCacheDir().listFiles((dir, name) -> name.startsWith("profile_thumb"));
        // Exactly one cached file starts with profile_thumb, and it must be a PNG.
        assertEquals(1, thumbs.length);
        assertPng(thumbs[0]);
        // Here the stored avatar is a local file path, unlike the URL stored for the second user
        // below.
        assertPng(new File(preference.getUserAvatar()));

        // Signed off again (as the drawer's log off does): the next sign-in starts from prefilled fields.
        preference.logout();
        // A fresh LoginActivity after logout shows the last access code and user name but an empty
        // password, so logout keeps those two values.
        LoginActivity again = start(LoginActivity.class, new Intent());
        assertEquals("river42", text(again, R.id.et_access_code));
        assertEquals("alice", text(again, R.id.et_user_name));
        assertEquals("", text(again, R.id.et_password));
        // Another user of the device: no tutorial; his avatar comes as a URL, which is stored as it is.
        next = submit(again, null, "bob", "bob-pass");
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("river42_8", preference.getUserId());
        assertFalse(preference.canPreview());
        assertEquals(server.baseUrl() + "media/avatar-bob.png", preference.getUserAvatar());
    }

    @Test
    public void emptyFieldIsRefusedAndNothingIsSent() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // A user name of spaces only counts as empty and is refused.
        fill(login, "RIVER42", "   ", "alice-pass");
        login.findViewById(R.id.btn_login).performClick();
        ShadowLooper.idleMainLooper();

        Dialog dialog = shownDialog(login, TelriVanCustomDialog.class);
        assertNotNull(dialog);
        assertEquals("Please enter User name.", message(dialog));
        assertEquals("Please enter User name.", String.valueOf(((EditText) login.findViewById(R.id.et_user_name)).getError()));
        // Only the field at fault gets an error; the valid access code stays without one.
        assertNull(((EditText) login.findViewById(R.id.et_access_code)).getError());
        // Nothing was sent: the access code, stored before any request, is not, and no screen follows.
        assertEquals("", preference.getAccessCode());
        // A further second of looper time gives any delayed request or start the chance to happen
        // before checking that none did.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(nextStarted(login));
    }

    @Test
    public void unknownAccessCodeAndWrongPasswordShowTheServersMessage() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        fill(login, "NOPE1", "alice", "alice-pass");
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the lookup's error", () -> shownDialog(login, TelriVanCustomDialog.class) != null);
        assertEquals("Invalid access code", message(shownDialog(login, TelriVanCustomDialog.class)));
        // The dialog is dismissed so the wait below cannot be satisfied by this earlier one.
        shownDialog(login, TelriVanCustomDialog.class).findViewById(R.id.btn_custom_dialog_ok).performClick();
        ShadowLooper.idleMainLooper();

        // Null keeps the user name typed above, now paired with another user's password, so the
        // login step itself fails.
        fill(login, "RIVER42", null, "bob-pass");
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the login's error", () -> shownDialog(login, TelriVanCustomDialog.class) != null);
        assertEquals("Invalid user name or password", message(shownDialog(login, TelriVanCustomDialog.class)));
        assertEquals("", preference.getApiKey());
        assertNull(nextStarted(login));
    }

    @Test
    public void aLoginErrorWithoutABodyShowsTheGeneralMessage() throws IOException {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // For RIVER42 the server is set to fail with an empty body; the activity then shows the
        // general error string.
        failWith("RIVER42", "");
        fill(login, "RIVER42", "alice", "alice-pass");
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the login's error", () -> shownDialog(login, TelriVanCustomDialog.class) != null);
        assertEquals(login.getString(R.string.error_something_went_wrong), message(shownDialog(login, TelriVanCustomDialog.class)));
        assertNull(nextStarted(login));
    }

    @Test
    public void unreachableServerOffersRetryThatRepeatsTheStep() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        // Stopping the server before the tap makes the request fail to connect rather than receive
        // an error reply.
        server.stop();
        fill(login, "HARBOR7", "carol", "carol-pass");
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the retry dialog", () -> shownDialog(login, InternetRetryDialog.class) != null);
        assertNull(nextStarted(login));

        // Restarting on the same port keeps every URL already derived from the server valid for
        // the retried request.
        server.start(server.port());
        // Retry runs the failed step again; with the server back, sign-in completes and the
        // tutorial opens as for a first sign-in.
        shownDialog(login, InternetRetryDialog.class).findViewById(R.id.btn_internet_retry).performClick();
        waitFor("the next screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(TutorialsActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("ak-carol-5be0", preference.getApiKey());
    }

    @Test
    public void crashReportIsSentThenTheAppRestarts() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE; stack.trace in the app's files directory is the trace
        // the report below must begin with.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("stack.trace", 0)) {
            out.write("java.lang.IllegalStateException: boom\n\tat com.telrivan.missions.X.y(X.java:1)\n".getBytes());
        }
        // setup() takes the activity through create, start and resume, which is enough to send the
        // report without any tap.
        SendLogActivity sendLog = Robolectric.buildActivity(SendLogActivity.class).setup().get();
        waitFor("the report's reply", () -> shownDialog(sendLog, TelriVanCustomDialog.class) != null);

        List<Map<String, String>> reports = server.errorReports();
        assertEquals(1, reports.size());
        String detail = reports.get(0).get("error_detail");
        // The report begins with the trace as written and appends device and app details; the
        // detail string is the failure message if an assertion fails.
        assertTrue(detail, detail.startsWith("java.lang.IllegalStateException: boom\n"));
        assertTrue(detail, detail.contains("Android Version :") && detail.contains("Device :")
                && detail.contains("App Version :") && detail.contains("Is internet connected :"));
        // The trace file is deleted once the report is sent.
        assertFalse(new File(sendLog.getFilesDir(), "stack.trace").exists());

        // Confirming the reply dialog starts the splash screen again and finishes this activity.
        shownDialog(sendLog, TelriVanCustomDialog.class).findViewById(R.id.btn_custom_dialog_ok).performClick();
        assertEquals(SplashActivity.class.getName(), nextStarted(sendLog).getComponent().getClassName());
        assertTrue(sendLog.isFinishing());
    }

    /** Fills the fields (null leaves one as it is), taps Login and waits for the next screen. */
    private Intent submit(LoginActivity login, String accessCode, String userName, String password) {
        fill(login, accessCode, userName, password);
        login.findViewById(R.id.btn_login).performClick();
        // peekNextStartedActivity leaves the intent queued, so it is still there for nextStarted
        // to read.
        waitFor("the next screen", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        return nextStarted(login);
    }

    private static void fill(LoginActivity login, String accessCode, String userName, String password) {
        // The two arrays run in parallel: index 0 is the access code, 1 the user name, 2 the
        // password.
        int[] ids = {R.id.et_access_code, R.id.et_user_name, R.id.et_password};
        String[] values = {accessCode, userName, password};
        for (int i = 0; i < ids.length; i++) {
            // A null value skips its field, so text already there, typed or prefilled, stays.
            if (values[i] != null) {
                ((EditText) login.findViewById(ids[i])).setText(values[i]);
            }
        }
    }

    private static String text(LoginActivity login, int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }

    private static void assertPng(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The first four bytes must be 0x89 and the letters PNG, the start of the eight-byte PNG
        // signature; the path is the failure message.
        assertTrue(file.getPath(), bytes.length > 8 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G');
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_custom_dialog_message)).getText().toString();
    }
}
