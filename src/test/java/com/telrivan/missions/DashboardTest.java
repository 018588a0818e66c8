/*
 * The dashboard as a signed-in user reaches it: the drawer's items
 * (missions, community page, welcome message, preview, tutorial, log off), the toolbar button, back
 * on the missions list, and the tutorial.
 */
package com.telrivan.missions;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.activities.LoginActivity;
import com.telrivan.missions.activities.TutorialsActivity;
import com.telrivan.missions.fragments.MissionFragment;
import com.telrivan.missions.utils.InstructionScreenDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.views.CirclePageIndicator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DashboardTest extends AppTestBase {

    /**
     * Shared preferences over the application context. The tests write the avatar path and device
     * token through it before the dashboard starts, and read the stored values back after log off.
     */
    private final SavedPreference preference = new SavedPreference(RuntimeEnvironment.getApplication());

    @Test
    public void drawerHeaderShowsSavedAvatarAndUserName() throws Exception {
        signIn("RIVER42", "bob", 8, "ak-bob-19d2", false);
        // The avatar is a real 8×8 PNG in the cache dir, so the header has an actual file to load,
        // not only a stored path.
        File avatar = new File(RuntimeEnvironment.getApplication().getCacheDir(), "profile1.png");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        preference.storeUserAvatar(avatar.getPath());
        DashboardActivity dashboard = dashboard();

        // bob can't preview and has no mission open: neither item is offered.
        assertEquals(Arrays.asList("Hello", "bob", "Missions", "Community", "Tutorial", "Log Off"), drawerTitles(dashboard));
        View header = ((ListView) dashboard.findViewById(R.id.nav_view)).getChildAt(0);
        ImageView picture = header.findViewById(R.id.image_user_profile);
        // The check waits instead of asserting at once, since the rounded drawable may arrive
        // after the activity starts. A plain placeholder image would fail the instanceof test.
        waitFor("the avatar", () -> picture.getDrawable() instanceof RoundedBitmapDrawable);
    }

    @Test
    public void toolbarButtonOpensAndClosesTheDrawer() {
        signIn("RIVER42", "bob", 8, "ak-bob-19d2", false);
        DashboardActivity dashboard = dashboard();
        DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The toolbar button toggles the drawer. frames() is needed after each click because the
        // slide only advances as the screen is drawn.
        toolbarButton(dashboard).performClick();
        frames(dashboard, () -> drawer.isDrawerOpen(GravityCompat.START));
        toolbarButton(dashboard).performClick();
        // Closing is checked with isDrawerVisible, not isDrawerOpen. A drawer still sliding shut
        // is no longer open but is still visible, so this waits for the slide to finish.
        frames(dashboard, () -> !drawer.isDrawerVisible(GravityCompat.START));
    }

    @Test
    public void previewOpensThePreviewListAndMissionsGoesBack() {
        // alice signs in with the last flag true, and unlike bob she is offered Preview Missions
        // in the drawer.
        signIn("RIVER42", "alice", 7, "ak-alice-7f3c", true);
        DashboardActivity dashboard = dashboard();
        assertTrue(drawerTitles(dashboard).contains("Preview Missions"));
        // 504 becomes drawer row 4 through click(). The preview list is recognised by the mission
        // fragment's preview_mode banner being visible.
        click(dashboard, 504);
        waitFor("the preview list", () -> missionFragment(dashboard) != null
                && missionFragment(dashboard).getView().findViewById(R.id.preview_mode).getVisibility() == View.VISIBLE);
        waitFor("the preview missions", () -> missionTitles(dashboard).contains("Coffee corner check"));

        // Missions (501, row 1) swaps back to a mission fragment whose banner is GONE. The same
        // title shows in both lists, so only the banner tells them apart.
        click(dashboard, 501);
        waitFor("the missions list", () -> missionFragment(dashboard) != null
                && missionFragment(dashboard).getView().findViewById(R.id.preview_mode).getVisibility() == View.GONE);
        waitFor("the missions", () -> missionTitles(dashboard).contains("Coffee corner check"));
    }

    @Test
    public void communityOpensTheStoredUrlThroughTheFallback() {
        signIn("RIVER42", "bob", 8, "ak-bob-19d2", false);
        DashboardActivity dashboard = dashboard();
        click(dashboard, 502);
        // With no browser registered for http in the package manager, the community item falls
        // back to a plain ACTION_VIEW of the URL the server gives for the access code.
        Intent page = nextStarted(dashboard);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(server.communityUrl("RIVER42")), page.getData());
    }

    @Test
    public void communityOpensInACustomTabOfABrowserThatServesThem() {
        String browser = "org.example.browser";
        ShadowPackageManager packages = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers a browser activity for http links, which is what makes the package a candidate
        // for opening the page.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), resolveInfo(browser, false));
        // Registers a CustomTabsService in that same package, so queries see the browser as one
        // that serves custom tabs.
        packages.addResolveInfoForIntent(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(browser),
                resolveInfo(browser, true));
        // The browser's service is not bound here, so the tab opens without a prepared session.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        signIn("RIVER42", "bob", 8, "ak-bob-19d2", false);
        DashboardActivity dashboard = dashboard();
        click(dashboard, 502);
        Intent tab = nextStarted(dashboard);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(browser, tab.getPackage());
        // CustomTabsIntent puts EXTRA_SESSION in every tab intent, even without a bound session.
        // The package check pins the tab to the registered browser.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(Uri.parse(server.communityUrl("RIVER42")), tab.getData());
    }

    @Test
    public void instructionShowsTheOpenMissionsWelcomeMessage() {
        signIn("RIVER42", "bob", 8, "ak-bob-19d2", false);
        DashboardActivity dashboard = dashboard();
        // Instructions is offered only once a mission is open: it is absent before clickMission
        // and beginMission on mission 102, and present after.
        assertFalse(drawerTitles(dashboard).contains("Instructions"));
        clickMission(dashboard, 102);
        beginMission(dashboard);
        assertTrue(drawerTitles(dashboard).contains("Instructions"));

        click(dashboard, 503);
        // The welcome message is shown in an InstructionScreenDialog. The wait holds until the
        // latest dialog is of that type and showing, and only then is its message view read.
        waitFor("the welcome message", () -> ShadowDialog.getLatestDialog() instanceof InstructionScreenDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Stop at the coffee corner and tell us about your drink.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_instruction_message)).getText().toString());
    }

    @Test
    public void logOffKeepsTheSignInFieldsAndReturnsToSignIn() {
        signIn("RIVER42", "bob", 8, "ak-bob-19d2", false);
        // A device token is stored before log off, so the test can show it survives while the API
        // key and base URL are cleared to empty strings.
        preference.storeDeviceToken("token-1");
        DashboardActivity dashboard = dashboard();
        click(dashboard, 506);
        Intent next = nextStarted(dashboard);
        // Log off starts the sign-in screen and finishes the dashboard. The preferences read below
        // are the state log off leaves behind.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
        assertEquals("", preference.getApiKey());
        assertEquals("", preference.getBaseURL());
        assertEquals("token-1", preference.getDeviceToken());
        assertFalse(preference.getFirstTimeLogin());

        // The sign-in screen is started from the very intent log off sent. Its fields must come up
        // filled with the access code and user name signed in with.
        LoginActivity login = start(LoginActivity.class, next);
        assertEquals("RIVER42", ((EditText) login.findViewById(R.id.et_access_code)).getText().toString());
        assertEquals("bob", ((EditText) login.findViewById(R.id.et_user_name)).getText().toString());
    }

    @Test
    public void backOnTheMissionsListAsksBeforeLeaving() {
        signIn("RIVER42", "bob", 8, "ak-bob-19d2", false);
        DashboardActivity dashboard = dashboard();
        dashboard.onBackPressed();
        // Idling the main looper lets the exit confirmation appear. Back alone must not finish the
        // dashboard; only OK in that dialog does.
        ShadowLooper.idleMainLooper();
        assertFalse(dashboard.isFinishing());
        assertEquals("Do you want to exit the app?", dialogMessage(dashboard));
        tapDialogOk(dashboard);
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void tutorialFromTheDrawerPagesThroughAndGoesBack() {
        signIn("RIVER42", "bob", 8, "ak-bob-19d2", false);
        DashboardActivity dashboard = dashboard();
        // 505 is drawer row 5. The tutorial is expected as a started TutorialsActivity intent,
        // which the test then starts by hand.
        click(dashboard, 505);
        Intent intent = nextStarted(dashboard);
        assertEquals(TutorialsActivity.class.getName(), intent.getComponent().getClassName());
        TutorialsActivity tutorial = start(TutorialsActivity.class, intent);
        ViewPager pager = tutorial.findViewById(R.id.tutorial_view_pager);
        CirclePageIndicator indicator = tutorial.findViewById(R.id.tutorial_page_indicator);

        // Page 1: one row per state, each with its icon.
        LinearLayout rows = pager.getChildAt(0).findViewById(R.id.tutorial_detail_layout);
        String[] states = tutorial.getResources().getStringArray(R.array.tutorial_detail_array);
        TypedArray icons = tutorial.getResources().obtainTypedArray(R.array.tutorial_detail_icon_array);
        // Page 1 must hold exactly one row per entry of tutorial_detail_array. Each row must show
        // the entry's text in order and the icon at the same index of tutorial_detail_icon_array,
        // compared by the resource id the drawable was created from.
        assertEquals(states.length, rows.getChildCount());
        for (int i = 0; i < states.length; i++) {
            assertEquals(states[i], ((TextView) rows.getChildAt(i).findViewById(R.id.tutorial_text_view)).getText().toString());
            ImageView icon = rows.getChildAt(i).findViewById(R.id.tutorial_icon_view);
            assertEquals(icons.getResourceId(i, 0), Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // The TypedArray is recycled once read, as the framework requires of obtainTypedArray
        // results.
        icons.recycle();
        // Page 1's dot position is the baseline: each later page must draw its filled dot further
        // right.
        float firstDot = currentDotX(indicator);

        // Page 2: "Next" coloured, the indicator moved on.
        TextView next = tutorial.findViewById(R.id.btn_tutorial_next);
        next.performClick();
        // A second of looper time lets the pager's smooth scroll to the next page finish before
        // the page and the indicator are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
        assertColoured(description(pager, 1), "Next");
        float secondDot = currentDotX(indicator);
        assertTrue(secondDot > firstDot);

        // Page 3: "Swipe down" coloured, Next reads Done and closes the tutorial without opening anything.
        next.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertColoured(description(pager, 2), "Swipe down");
        assertTrue(currentDotX(indicator) > secondDot);
        // On the last page the button reads Done. Tapping it finishes the tutorial and, unlike the
        // first-time flow below, starts nothing.
        assertEquals("Done", next.getText().toString());
        next.performClick();
        assertTrue(tutorial.isFinishing());
        assertNull(nextStarted(tutorial));
    }

    @Test
    public void firstTimeTutorialEndsOnTheDashboard() {
        signIn("RIVER42", "bob", 8, "ak-bob-19d2", false);
        TutorialsActivity tutorial = start(TutorialsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TutorialsActivity.class).putExtra("isFirstTime", true));
        tutorial.findViewById(R.id.btn_tutorial_skip).performClick();
        assertEquals(DashboardActivity.class.getName(), nextStarted(tutorial).getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    // ---------------------------------------------------------------------------------------

    private DashboardActivity dashboard() {
        // Starts the dashboard with an empty intent and waits until the container holds a resumed
        // missions fragment, so every test begins on that list.
        DashboardActivity dashboard = start(DashboardActivity.class, new Intent());
        waitFor("the missions list", () -> missionFragment(dashboard) != null && missionFragment(dashboard).isResumed());
        return dashboard;
    }

    private static MissionFragment missionFragment(DashboardActivity dashboard) {
        // Returns null when the container holds no fragment or another kind, so waitFor conditions
        // can test for null instead of casting blindly.
        Fragment fragment = dashboard.getSupportFragmentManager().findFragmentById(R.id.container_for_dashboard_fragment);
        return fragment instanceof MissionFragment ? (MissionFragment) fragment : null;
    }

    private static List<String> missionTitles(DashboardActivity dashboard) {
        // texts() collects the strings shown under the mission list view.
        return texts(dashboard.findViewById(R.id.list_mission));
    }

    /** Opens the drawer with the toolbar button, unless it is open, and returns its texts. */
    private static List<String> drawerTitles(DashboardActivity dashboard) {
        DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            toolbarButton(dashboard).performClick();
            // Waits for the slide to finish, so the drawer's rows are laid out before their texts
            // are read.
            frames(dashboard, () -> drawer.isDrawerOpen(GravityCompat.START));
        }
        return texts(dashboard.findViewById(R.id.nav_view));
    }

    /** Taps the drawer's item with the id, opening the drawer first. */
    private static void click(DashboardActivity dashboard, int id) {
        // Opens the drawer first, so its ListView has laid-out children to tap.
        drawerTitles(dashboard);
        ListView list = dashboard.findViewById(R.id.nav_view);
        // The item id becomes a row position by subtracting 500: 502 taps child 2, 506 taps child
        // 6. Row 0 is the header read in the first test, so ids and row order must stay in step.
        // The tap goes to the row's layout_item_sidebar, not to the row itself.
        list.getChildAt(id - 500).findViewById(R.id.layout_item_sidebar).performClick();
        // Idles the looper so whatever the tap posts, such as a fragment swap, a started intent or
        // a dialog, has happened before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** Draws the screen frame by frame, as the device does, until the drawer's slide reaches the state. */
    private static void frames(DashboardActivity dashboard, BooleanSupplier state) {
        View screen = dashboard.getWindow().getDecorView();
        // The canvas matches the decor view's size. DrawerLayout advances its settle animation
        // from computeScroll, which runs as the view tree draws, so idling time without drawing
        // would leave the drawer where it was.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Runs at most 100 frames of 16 ms, about 1.6 s of looper time. After that the assertion
        // below reports that the drawer never reached the state.
        for (int frame = 0; frame < 100 && !state.getAsBoolean(); frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
        assertTrue("the drawer did not settle", state.getAsBoolean());
    }

    private static TextView description(ViewPager pager, int page) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Pager children are not kept in page order, so the page is found by its left edge.
            // With no page margin, ViewPager places page n at n times its width: page 2 of a
            // 480-pixel pager sits at 960. Children without a tv_description are skipped.
            if (child.findViewById(R.id.tv_description) != null && child.getLeft() == page * pager.getWidth()) {
                return child.findViewById(R.id.tv_description);
            }
        }
        throw new AssertionError("no page " + page);
    }

    private static void assertColoured(TextView view, String word) {
        Spanned text = (Spanned) view.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Exactly one foreground-colour span must exist. It must cover exactly the word, and its
        // colour must be colorLightGreen.
        assertEquals(1, spans.length);
        assertEquals(word, text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertEquals(view.getContext().getColor(R.color.colorLightGreen), spans[0].getForegroundColor());
    }

    private static ResolveInfo resolveInfo(String packageName, boolean service) {
        // Builds either a service entry or an activity entry for the package, and the shadow
        // package manager returns it for the intent it is registered against. Names are derived
        // from the package name, so the two entries differ.
        ResolveInfo info = new ResolveInfo();
        if (service) {
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = packageName;
            info.serviceInfo.name = packageName + ".TabService";
        } else {
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packageName;
            info.activityInfo.name = packageName + ".Browser";
        }
        return info;
    }

    /** x of the filled dot the indicator draws for the current page. */
    private static float currentDotX(CirclePageIndicator indicator) {
        // Math.max(1, …) keeps the bitmap at least 1×1, since Bitmap.createBitmap rejects a zero
        // width or height, which an indicator not yet laid out would have.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, indicator.getWidth()), Math.max(1, indicator.getHeight()), Bitmap.Config.ARGB_8888));
        indicator.draw(canvas);
        org.robolectric.shadows.ShadowCanvas shadow = Shadows.shadowOf(canvas);
        // Takes the last circle drawn, relying on the indicator painting the filled current-page
        // dot after the page dots.
        return shadow.getDrawnCircle(shadow.getCirclePaintHistoryCount() - 1).centerX;
    }
}
