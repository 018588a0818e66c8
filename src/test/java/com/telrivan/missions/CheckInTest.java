/*
 * The check-in step: the device location from the fused client, the nearby places
 * around it, the place dialog, and the chosen place stored as the step's answer. Mission 103
 * starts with a check-in step for bob.
 */
package com.telrivan.missions;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.activities.NearByPlaceActivity;
import com.telrivan.missions.database.DBHelper;
import com.telrivan.missions.fragments.CheckInQuestionTypeFragment;
import com.telrivan.missions.fragments.RatingQuestionTypeFragment;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.NearByLocation;
import com.telrivan.missions.utils.TelriVanCustomDialog;
import com.telrivan.missions.utils.TelriVanLocationDialog;
import com.telrivan.missions.utils.ViewHelpPopup;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests drive the app only through the AppTestBase helpers. The place picker is built as its
 * own activity from the intent the dashboard recorded, so its result code and intent are handed
 * back to the dashboard by hand through receiveResult, and the step reacts only after that.
 */
public class CheckInTest extends AppTestBase {
    /** Where the device is: the Elm Street Post Office of the stand-in places. */
    private static final double DEVICE_LATITUDE = 37.03598;
    /**
     * Paired with DEVICE_LATITUDE: openCheckIn(true) stores both as the GPS provider's last known
     * location, and the first test expects the picker intent to carry exactly these values, within
     * 1e-9.
     */
    private static final double DEVICE_LONGITUDE = -95.61874;

    @Test
    public void checkInAtANearbyPlaceStoresIt() {
        // With true, the location permissions are granted and the last known location is seeded
        // before the dashboard starts, so the check-in step has a device location when it first
        // appears.
        DashboardActivity activity = openCheckIn(true);
        Fragment step = step(activity);
        assertTrue(step instanceof CheckInQuestionTypeFragment);

        // The help popup is opened, its text checked and then closed with its OK button, so it no
        // longer covers the step when check-in is tapped.
        step.getView().findViewById(R.id.btn_check_in_help_question).performClick();
        idle();
        Dialog help = shownDialog(activity, ViewHelpPopup.class);
        assertTrue(texts(help.getWindow().getDecorView())
                .contains(activity.getString(R.string.dialog_help_check_in)));
        help.findViewById(R.id.btn_view_popup_ok).performClick();
        idle();

        // The places are looked up around the device location, nearest first.
        step.getView().findViewById(R.id.btn_check_in).performClick();
        // The tap only records the picker intent; nextStarted takes it off the queue of started
        // activities, which also lets the later nextStarted call see the second launch.
        Intent pickerIntent = nextStarted(activity);
        assertEquals(NearByPlaceActivity.class.getName(), pickerIntent.getComponent().getClassName());
        assertEquals(DEVICE_LATITUDE, pickerIntent.getDoubleExtra("current_latitude", 0), 1e-9);
        assertEquals(DEVICE_LONGITUDE, pickerIntent.getDoubleExtra("current_longitude", 0), 1e-9);
        // setup runs the picker's lifecycle on the recorded intent, so it reads current_latitude
        // and current_longitude and looks up places around that point.
        NearByPlaceActivity picker = start(NearByPlaceActivity.class, pickerIntent);
        List<String> names = placeNames(picker);
        // The post office is at the device point itself, so as the nearest place it must be the
        // first row.
        assertEquals("Elm Street Post Office", names.get(0));
        assertEquals("Union Street Coffee House", names.get(1));

        Dialog dialog = pick(picker, "Union Street Coffee House");
        List<String> shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown.contains("Union Street Coffee House"));
        assertTrue(shown.contains("812 Union St, Coffeyville, KS 67337"));
        // The coordinates are only part of a longer text in the dialog, so they are searched for
        // in all texts joined rather than matched as one entry.
        assertTrue(String.join("\n", shown).contains("37.03721, -95.61642"));
        dialog.findViewById(R.id.btn_select).performClick();
        idle();
        // Select ends the picker, leaving its result code and result intent on the shadow for the
        // next line to deliver.
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(pickerIntent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        idle();

        // The step's view is read again after the result, since the card and map shown here start
        // hidden, as the test without a location shows.
        View view = step.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.address_card_view).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_map).getVisibility());
        List<String> screen = texts(view);
        assertTrue(screen.contains("Union Street Coffee House"));
        assertTrue(screen.contains("812 Union St, Coffeyville, KS 67337"));
        assertTrue(screen.contains(activity.getString(R.string.start_over)));
        // On the step the coordinates follow a down-pointing triangle inside a longer text, hence
        // the joined search again.
        assertTrue(String.join("\n", screen).contains("\u25BC 37.03721, -95.61642"));

        // Starting over looks around the chosen place.
        view.findViewById(R.id.btn_check_in).performClick();
        // Start over reopens the picker around the place already chosen, not around the device
        // location seeded earlier.
        Intent again = nextStarted(activity);
        assertEquals(37.03721, again.getDoubleExtra("current_latitude", 0), 1e-9);
        assertEquals(-95.61642, again.getDoubleExtra("current_longitude", 0), 1e-9);
        // A second pick without an address leaves the first place whole.
        NearByPlaceActivity second = start(NearByPlaceActivity.class, again);
        // The boat ramp has no address, so this pick must not replace the coffee house.
        pick(second, "Verdigris River Boat Ramp").findViewById(R.id.btn_select).performClick();
        idle();
        shadowOf(activity).receiveResult(again, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        idle();
        // The error dialog that the addressless pick raises is dismissed directly, without its OK
        // button, to clear the screen for Next.
        shownDialog(activity, TelriVanCustomDialog.class).dismiss();

        // Next saves the answer and moves on; waitFor is needed because the rating step may appear
        // only after later looper work.
        next(activity);
        waitFor("the next step", () -> step(activity) instanceof RatingQuestionTypeFragment);
        // The stored answer is looked up by mission 103 and step 10301, the check-in step this
        // mission opens with.
        AnswerModel answer = new DBHelper(activity).getAnswer(103, 10301);
        assertEquals("checkin", answer.getQuestionType());
        // These values are the coffee house's, showing the later addressless pick left the stored
        // place whole.
        assertEquals(37.03721, answer.getLatitude(), 1e-9);
        assertEquals(-95.61642, answer.getLongitude(), 1e-9);
        assertEquals("Union Street Coffee House", answer.getPlaceName());
        assertEquals("812 Union St, Coffeyville, KS 67337", answer.getPlaceAddress());
    }

    @Test
    public void changeReturnsToTheListForAnotherPick() {
        DashboardActivity activity = openCheckIn(true);
        step(activity).getView().findViewById(R.id.btn_check_in).performClick();
        Intent pickerIntent = nextStarted(activity);
        NearByPlaceActivity picker = start(NearByPlaceActivity.class, pickerIntent);

        Dialog first = pick(picker, "Elm Street Post Office");
        // Change closes the place dialog but keeps the picker open, so the list stays for another
        // tap.
        first.findViewById(R.id.btn_change_location).performClick();
        idle();
        assertNull(shownDialog(picker, TelriVanLocationDialog.class));
        assertFalse(picker.isFinishing());

        Dialog second = pick(picker, "Main Street Diner");
        assertTrue(texts(second.getWindow().getDecorView()).contains("915 N Walnut St, Coffeyville, KS 67337"));
        second.findViewById(R.id.btn_select).performClick();
        idle();
        // The picker returns the chosen place as a NearByLocation parcelable under the extra key
        // place, with RESULT_OK.
        NearByLocation place = shadowOf(picker).getResultIntent().getParcelableExtra("place");
        assertEquals("Main Street Diner", place.getPlaceName());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    @Test
    public void nextWithoutAPlaceAsksForOne() {
        // No device location: the picker opens at the fallback point.
        DashboardActivity activity = openCheckIn(false);
        // Next before any place is chosen shows the proceed message and keeps the check-in step.
        next(activity);
        assertNotNull(shownDialog(activity, TelriVanCustomDialog.class));
        assertTrue(texts(shownDialog(activity, TelriVanCustomDialog.class).getWindow().getDecorView())
                .contains(activity.getString(R.string.response_to_proceed_message)));
        shownDialog(activity, TelriVanCustomDialog.class).dismiss();
        idle();

        step(activity).getView().findViewById(R.id.btn_check_in).performClick();
        Intent pickerIntent = nextStarted(activity);
        // With no location seeded, these are the values the picker intent carries instead of a
        // device point.
        assertEquals(37.0902, pickerIntent.getDoubleExtra("current_latitude", 0), 1e-9);
        assertEquals(-95.7129, pickerIntent.getDoubleExtra("current_longitude", 0), 1e-9);

        // A place without an address is no answer.
        NearByPlaceActivity picker = start(NearByPlaceActivity.class, pickerIntent);
        pick(picker, "Verdigris River Boat Ramp").findViewById(R.id.btn_select).performClick();
        idle();
        shadowOf(activity).receiveResult(pickerIntent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        idle();
        // An addressless place gives the locating error and no card; the step stays without an
        // answer.
        Dialog error = shownDialog(activity, TelriVanCustomDialog.class);
        assertTrue(texts(error.getWindow().getDecorView())
                .contains(activity.getString(R.string.error_locating_address_message)));
        assertEquals(View.GONE, step(activity).getView().findViewById(R.id.address_card_view).getVisibility());
        error.dismiss();
        idle();

        // Next again still finds no answer: the dialog returns, the step stays, and getAnswer
        // gives null.
        next(activity);
        assertNotNull(shownDialog(activity, TelriVanCustomDialog.class));
        assertTrue(step(activity) instanceof CheckInQuestionTypeFragment);
        assertNull(new DBHelper(activity).getAnswer(103, 10301));
    }

    @Test
    public void aGpsFixArrivingLaterIsWhereThePlacesAreLookedUp() {
        DashboardActivity activity = openCheckIn(false);
        // Back on the step with no location known, it asks GPS for a fix and waits for it.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A pause then resume of the dashboard, with no location known, makes the step ask GPS for
        // a fix and show a waiting dialog.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        idle();
        // getLatestDialog returns the dialog shown most recently, here the waiting dialog, which
        // is not looked up by fragment class.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertTrue(texts(waiting.getWindow().getDecorView()).contains(activity.getString(R.string.fetching_location)));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.24650);
        fix.setLongitude(-95.70522);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to the GPS listeners the step registered; idling runs
        // them, which closes the waiting dialog.
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        assertFalse(waiting.isShowing());

        step(activity).getView().findViewById(R.id.btn_check_in).performClick();
        Intent pickerIntent = nextStarted(activity);
        // The picker now starts from the fix that arrived, not from the fallback point.
        assertEquals(37.24650, pickerIntent.getDoubleExtra("current_latitude", 0), 1e-9);
        assertEquals(-95.70522, pickerIntent.getDoubleExtra("current_longitude", 0), 1e-9);
        NearByPlaceActivity picker = start(NearByPlaceActivity.class, pickerIntent);
        assertEquals("Montgomery County Fairgrounds", placeNames(picker).get(0));
    }

    /** Opens mission 103 for bob with the location permission granted, the device somewhere or nowhere. */
    private DashboardActivity openCheckIn(boolean deviceLocated) {
        Application application = RuntimeEnvironment.getApplication();
        // Both permissions are granted on the application before any activity exists, so the step
        // never has to ask for them.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (deviceLocated) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(DEVICE_LATITUDE);
            here.setLongitude(DEVICE_LONGITUDE);
            here.setTime(System.currentTimeMillis());
            LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider gets a last known location; with false no provider has one.
            shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        }
        // Preview is off for bob, so the step shows the ordinary Next action that next() taps.
        DashboardActivity activity = openMission("RIVER42", "bob", 8, "ak-bob-19d2", false, 103);
        // The extra idle lets the step finish reading the location once the first step is shown.
        idle();
        return activity;
    }

    /** The names the place list shows, in order. */
    private static List<String> placeNames(NearByPlaceActivity picker) {
        List<String> names = new ArrayList<>();
        RecyclerView list = picker.findViewById(R.id.rv_near_by_places);
        // The list fills only when the nearby lookup has replied, so the rows are read after this
        // wait.
        waitFor("the nearby places", () -> list.getAdapter().getItemCount() > 0);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // row scrolls each position into view first, so its view holder exists before its name
            // is read.
            names.add(((TextView) row(list, position).findViewById(R.id.tv_place_name)).getText().toString());
        }
        return names;
    }

    /** Taps the place's row and returns the place dialog it shows. */
    private static Dialog pick(NearByPlaceActivity picker, String name) {
        RecyclerView list = picker.findViewById(R.id.rv_near_by_places);
        // The row is found by the first position holding the name in placeNames, so a repeated
        // name would always pick its first row.
        row(list, placeNames(picker).indexOf(name)).findViewById(R.id.layout_parent).performClick();
        idle();
        // A tap that shows no place dialog leaves this null, and the next line fails the test.
        Dialog dialog = shownDialog(picker, TelriVanLocationDialog.class);
        assertNotNull(dialog);
        return dialog;
    }
}
