/*
 * Shows a mission's check-in step. The user picks a nearby place, sees it on a map with its name
 * and address, and saves it as the step's answer. Device location comes from the fused location
 * client once the map is ready and permission is held, and also from LocationManager callbacks
 * that this class receives as its own listener. That location seeds the place picker and the map
 * marker. The chosen place returns through onActivityResult into the selected-place fields, which
 * drive the address card and marker, and the next menu action saves those fields to the database.
 * Throughout, a coordinate of exactly 0 on either axis means "not set".
 */
package com.telrivan.missions.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.telrivan.missions.R;
import com.telrivan.missions.activities.DashboardActivity;
import com.telrivan.missions.activities.NearByPlaceActivity;
import com.telrivan.missions.callbacks.DBSuccessCallback;
import com.telrivan.missions.database.AnswerTableAsyncTask;
import com.telrivan.missions.models.AnswerModel;
import com.telrivan.missions.models.NearByLocation;
import com.telrivan.missions.models.Response.missionList.AllMissionResponseModel;
import com.telrivan.missions.models.Response.missionQuestions.Steps;
import com.telrivan.missions.utils.HelpType;
import com.telrivan.missions.utils.TelriVanCustomDialog;
import com.telrivan.missions.utils.TelriVanProgressDialog;
import com.telrivan.missions.utils.SavedPreference;
import com.telrivan.missions.utils.Utils;
import com.telrivan.missions.utils.ViewHelpPopup;
import com.telrivan.missions.utils.ViewPopup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements LocationListener so it can register itself for GPS updates. It removes itself after
 * the first fix and again in onStop.
 */
public class CheckInQuestionTypeFragment extends BaseFragment implements LocationListener, View.OnClickListener {

    private FusedLocationProviderClient fusedLocationClient;
    private GoogleMap googleMap = null;
    /**
     * Coordinates of the place chosen in NearByPlaceActivity. A 0 on either axis means no place is
     * chosen, and every check below relies on that.
     */
    private double latitude;
    private double longitude;
    private Steps steps;
    private LocationManager locationManager;
    /**
     * Device coordinates from a last known or live fix. They are used as the picker's start point
     * and marker position while no place is chosen, and 0 means unknown.
     */
    private double currentLatitude;
    private double currentLongitude;
    /**
     * Spinner shown while waiting for a GPS fix. It is dismissed on the first fix, when the
     * provider is disabled, by either GPS alert button, or after two minutes.
     */
    private ProgressDialog locationProgressDialog;
    /**
     * Validation prompt shown when the user tries to proceed without a chosen place.
     */
    private DialogFragment customDialog;
    private int missionId;
    private FrameLayout mapFrameLayout;
    private ImageView checkInIconView;
    private TextView checkInTextView;
    private TextView placeNameTextView;
    private TextView placeAddressTextView;
    private CardView addressCardView;
    private String placeName;
    private String placeAddress;
    /**
     * The GPS-disabled alert, kept so that resuming or re-enabling the provider can dismiss it and
     * a second disable does not stack another one.
     */
    private AlertDialog alert;
    /**
     * Blocking spinner shown while the answer is written to the database.
     */
    private ProgressDialog pdDialog;

    public CheckInQuestionTypeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is needed because the next action that saves the answer arrives through
        // onOptionsItemSelected. The host must be a DashboardActivity, or the casts below throw.
        setHasOptionsMenu(true);
        ((DashboardActivity) getActivity()).unLockDrawer();
        ((DashboardActivity) getActivity()).setToolbarTitle(new SavedPreference(getActivity()).getMissionTitle());
        ((DashboardActivity) getActivity()).showInstruction();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_checkin_question_type, container, false);
        view.findViewById(R.id.btn_check_in_help_question).setOnClickListener(this);
        view.findViewById(R.id.btn_check_in).setOnClickListener(this);
        initLocationProgressDialog();
        pdDialog = TelriVanProgressDialog.progressDialog(getActivity());
        customDialog = TelriVanCustomDialog.newInstance(getString(R.string.response_to_proceed_message));
        // Without arguments, missionId stays 0 and steps stays null. Steps must be present before
        // the answer is saved, since its step id is read there.
        if (getArguments() != null) {
            missionId = getArguments().getInt("missionId");
            steps = getArguments().getParcelable("steps");
        }

        // The question text is rendered only when the step has one. The bundle tells
        // Utils.initQuestion which view ids to fill.
        if (steps != null && !TextUtils.isEmpty(steps.getQuestion())) {
            Bundle bundle = new Bundle();
            bundle.putString("question", steps.getQuestion());
            bundle.putInt("questionComponentId", R.id.tv_question_long);
            bundle.putInt("eyeIconId", R.id.img_view_icon_long_question);
            Utils.initQuestion(getActivity(), view, bundle);
        }

        mapFrameLayout = view.findViewById(R.id.layout_map);
        checkInIconView = view.findViewById(R.id.iv_check_in);
        checkInTextView = view.findViewById(R.id.tv_check_in);
        placeNameTextView = view.findViewById(R.id.tv_place_name);
        placeAddressTextView = view.findViewById(R.id.tv_place_address);
        addressCardView = view.findViewById(R.id.address_card_view);

        // Map setup is asynchronous. When the map is ready, it triggers the permission check and
        // the first location lookup.
        initializingMap();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // No place is chosen yet on first creation, so this hides the map and the address card.
        setSelectedLocation();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_next:
            case R.id.action_preview_next:
                Utils.hideKeyBoard(getView(), getActivity());
                // Proceeding requires a chosen place with a non-empty address. For example, a pick
                // at latitude 12.5, longitude 0, or one with no address, shows the validation
                // alert instead of saving.
                if (latitude != 0 && longitude != 0 && !TextUtils.isEmpty(placeAddress)) {
                    checkInQuestionAnswer();
                } else if (getActivity() != null) {
                    Utils.showStepValidationAlert(getActivity(), customDialog);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the location settings screen lands here, so a still-open GPS alert is
        // closed.
        if (alert != null && alert.isShowing())
            alert.dismiss();

        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // A fresh lookup starts only when neither a device location nor a chosen place is
            // known yet.
            if (0.0 == currentLatitude && 0.0 == currentLongitude && 0.0 == latitude && 0.0 == longitude) {
                getUserCurrentLocation();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 66 is the request code used when starting NearByPlaceActivity in onClick.
        if (requestCode == 66 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                NearByLocation nearByLocation = data.getParcelableExtra("place");
                // Coordinates, name and address change only when the result carries an address;
                // otherwise the earlier pick stays whole and an error dialog is shown.
                if (!TextUtils.isEmpty(nearByLocation.getPlaceAddress())) {
                    latitude = nearByLocation.getLatLng().latitude;
                    longitude = nearByLocation.getLatLng().longitude;
                    placeName = nearByLocation.getPlaceName();
                    placeAddress = nearByLocation.getPlaceAddress();
                } else {
                    Utils.showTelriVanCustomDialog(getActivity(), getString(R.string.error_locating_address_message));
                }
                // Refreshes the card for the new selection, then moves the marker to the chosen
                // place.
                setSelectedLocation();
                setMarker(latitude, longitude);
            } else if (getActivity() != null) {
                Utils.showTelriVanCustomDialog(getActivity(), getString(R.string.error_locating_address_message));
            }
        }
    }

    /**
     * The presence of an address decides which state the screen shows. With an address, the map
     * and card appear and the button becomes a start-over action with a retry icon; without one,
     * both are hidden and the texts cleared.
     */
    private void setSelectedLocation() {
        if (!TextUtils.isEmpty(placeAddress)) {
            mapFrameLayout.setVisibility(View.VISIBLE);
            checkInTextView.setText(getString(R.string.start_over));
            checkInIconView.setImageResource(R.drawable.ic_retry);
            addressCardView.setVisibility(View.VISIBLE);
            placeNameTextView.setText(placeName);
            placeAddressTextView.setText(placeAddress);
        } else {
            mapFrameLayout.setVisibility(View.GONE);
            placeNameTextView.setText("");
            placeAddressTextView.setText("");
            addressCardView.setVisibility(View.GONE);
        }
    }

    private void addingDragListenerOnMarker() {
    }

    private void addingLongPressListenerOnMap() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 101 is the code passed in checkPermission. Only a grant of the first requested
        // permission continues to the location lookup.
        if (requestCode == 101 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getCurrentLocation();
        }
    }

    /**
     * Asks the fused provider for its last known location. Either fine or coarse permission is
     * enough to continue; with neither, it returns silently.
     */
    private void getCurrentLocation() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }

        fusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(),
                new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            // The device location is stored only while no place is chosen. Once a
                            // place is chosen, this falls through to the LocationManager lookup
                            // instead.
                            if (longitude == 0 && latitude == 0) {
                                currentLongitude = location.getLongitude();
                                currentLatitude = location.getLatitude();
                            } else {
                                getUserCurrentLocation();
                            }

                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_check_in:
                // The lookup is asynchronous, so the extras below use whatever coordinates were
                // stored before this tap.
                getCurrentLocation();
                Intent intent = new Intent(getActivity(), NearByPlaceActivity.class);

                // Start-point priority is the chosen place, then the device location, then fixed
                // fallback coordinates when both are unknown (0, 0).
                if (latitude != 0 && longitude != 0) {
                    intent.putExtra("current_latitude", latitude);
                    intent.putExtra("current_longitude", longitude);
                } else if (0.0 == currentLatitude && 0.0 == currentLongitude) {
                    intent.putExtra("current_latitude", 37.0902);
                    intent.putExtra("current_longitude", -95.7129);
                } else {
                    intent.putExtra("current_latitude", currentLatitude);
                    intent.putExtra("current_longitude", currentLongitude);
                }
                // The picked place comes back in onActivityResult under the same request code.
                startActivityForResult(intent, 66);
                break;
            case R.id.btn_check_in_help_question:
                ViewHelpPopup.newInstance(HelpType.CHECK_IN).show(getActivity().getSupportFragmentManager(), null);
                break;
        }
    }

    /**
     * The map is looked up only once. If the map fragment is missing from the layout, nothing
     * happens and no permission check runs.
     */
    private void initializingMap() {
        if (googleMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.location_map);

            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        // If a map was already stored, the new instance is not kept. Either way,
                        // the permission check and location lookup follow.
                        if (googleMap != null) {
                            addingDragListenerOnMarker();
                            addingLongPressListenerOnMap();
                            checkPermission();
                            return;
                        }
                        googleMap = map;
                        // The LocationManager lookups end in setMarker, which needs the map, so
                        // the manager is joined once the map is here.
                        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        addingDragListenerOnMarker();
                        addingLongPressListenerOnMap();
                        checkPermission();
                    }
                });
            }
        }
    }

    /**
     * Reads the last fix of the best enabled provider. If there is none, it registers for GPS
     * updates and shows the fetching spinner, and the fix then arrives in onLocationChanged.
     */
    private void getUserCurrentLocation() {

        if (getActivity() != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (locationManager != null) {
                Criteria criteria = new Criteria();
                String provider = locationManager.getBestProvider(criteria, true);
                Location location = locationManager.getLastKnownLocation(provider);

                if (location != null) {
                    // A last fix moves the marker only while no place is chosen, so it never
                    // overrides the user's pick.
                    if (longitude == 0 && latitude == 0) {
                        currentLongitude = location.getLongitude();
                        currentLatitude = location.getLatitude();
                        setMarker(currentLatitude, currentLongitude);
                    }
                } else {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                    if (customDialog != null && customDialog.isVisible()) {
                        customDialog.dismiss();
                    }

                    if (locationProgressDialog != null && !locationProgressDialog.isShowing()) {
                        showProgressDialog();
                    }
                }
            }
        }
    }

    /**
     * Builds a non-cancelable alert, so the user must either open location settings or dismiss it.
     * Both buttons also close the fetching spinner.
     */
    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setMessage(getString(R.string.text_gps_disabled)).setCancelable(false)
                .setPositiveButton(getString(R.string.text_enable_gps),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (locationProgressDialog != null && locationProgressDialog.isShowing()) {
                                    locationProgressDialog.dismiss();
                                }
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (locationProgressDialog != null && locationProgressDialog.isShowing()) {
                    locationProgressDialog.dismiss();
                }
            }
        });
        // Stored in alert so later callbacks can check whether it is already showing.
        alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Saves the chosen place as this step's answer. It requires steps to be set and relies on
     * onOptionsItemSelected having checked the coordinates and address.
     */
    private void checkInQuestionAnswer() {

        AnswerModel answerModel = new AnswerModel();
        answerModel.setUserId(new SavedPreference(getActivity()).getUserId());
        answerModel.setMissionId(missionId);
        answerModel.setStepId(steps.getStepId());
        answerModel.setLatitude(latitude);
        answerModel.setLongitude(longitude);
        answerModel.setPlaceName(placeName);
        answerModel.setPlaceAddress(placeAddress);
        answerModel.setIsAnswerUploaded(0);
        answerModel.setQuestionType("checkin");

        long size = (long) Math.abs(latitude) * 64L + (long) Math.abs(longitude) * 64L + Utils.getSizeOfString(placeName);

        Utils.storeSize(getActivity(), missionId, size);
        Utils.showProgressDialog(pdDialog, getActivity());
        // On the list callback, a parent QuestionsContainerFragment takes the updated steps and
        // re-renders from this step. The bundle-only callback just hides the spinner.
        new AnswerTableAsyncTask(getActivity(), steps, answerModel, new DBSuccessCallback() {
            @Override
            public void onSuccess(List<AllMissionResponseModel> missionList, ArrayList<Steps> stepsArrayList, Bundle bundle) {
                Utils.hideProgressDialog(pdDialog, getActivity());
                Fragment fragment = getParentFragment();
                if (fragment instanceof QuestionsContainerFragment) {
                    QuestionsContainerFragment containerFragment = (QuestionsContainerFragment) fragment;
                    containerFragment.setStepsArrayList(stepsArrayList);
                    containerFragment.initView(steps);
                }
            }

            @Override
            public void onSuccess(Bundle bundle) {
                Utils.hideProgressDialog(pdDialog, getActivity());
            }
        }).execute();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The save spinner is hidden so it is not left showing after the fragment stops.
        Utils.hideProgressDialog(pdDialog, getActivity());
        // With a location manager but neither permission, it returns before removeUpdates. In
        // every other case, any registered listener is removed so GPS updates stop while the
        // screen is not visible.
        if (locationManager != null
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    /**
     * Only fine location is checked and requested here, although getCurrentLocation also accepts
     * coarse. The answer returns through onRequestPermissionsResult with code 101.
     */
    private void checkPermission() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
        } else {
            getCurrentLocation();
        }
    }

    /**
     * Skips points with 0 on either axis. Otherwise it clears any earlier marker so only one is
     * shown, and zooms to level 16 around the point. googleMap must already be set by onMapReady.
     */
    private void setMarker(double latitude, double longitude) {
        if (0 != latitude && 0 != longitude) {
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
        }
    }

    /**
     * Reverse-geocodes a point to a single address. It returns null when the lookup throws or
     * finds nothing.
     */
    private String getAddressFromLatLng(double lat, double lng) {
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());

        String address = null;
        List<Address> addresses = null;

        try {
            addresses = geocoder.getFromLocation(lat, lng, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (addresses != null && addresses.size() > 0) {
            Address foundAddress = addresses.get(0);
            StringBuilder strAddress = new StringBuilder();
            for (int i = 0; i < foundAddress.getMaxAddressLineIndex(); i++) {
                strAddress.append(foundAddress.getAddressLine(i));
                if (i != foundAddress.getMaxAddressLineIndex() - 1) {
                    strAddress.append(",");
                }
            }

            address = strAddress.toString();
        }
        return address;
    }

    /**
     * Handles the GPS fix requested in getUserCurrentLocation. One fix is enough, so the listener
     * is removed right away.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null || getActivity() == null) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (locationManager != null)
            locationManager.removeUpdates(this);

        currentLongitude = location.getLongitude();
        currentLatitude = location.getLatitude();
        // The marker follows the device only while no place is chosen.
        if (0 == latitude && 0 == longitude) {
            setMarker(currentLatitude, currentLongitude);
        }

        if (locationProgressDialog != null && locationProgressDialog.isShowing()) {
            locationProgressDialog.dismiss();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Closes the GPS alert once the provider is back, then retries the lookup.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
        getUserCurrentLocation();
    }

    /**
     * Shows the GPS alert unless one is already showing. The spinner is closed first because no
     * fix can arrive while the provider is off.
     */
    @Override
    public void onProviderDisabled(String provider) {

        if (locationProgressDialog != null && locationProgressDialog.isShowing()) {
            locationProgressDialog.dismiss();
        }

        if (getActivity() != null) {
            if (alert != null) {
                if (!alert.isShowing()) {
                    showGPSDisabledAlertToUser();
                }
            } else {
                showGPSDisabledAlertToUser();
            }
        }
    }

    /**
     * The spinner is cancelable, so the user can back out of waiting for a fix.
     */
    private void initLocationProgressDialog() {
        locationProgressDialog = new ProgressDialog(getActivity(), R.style.AlertDialog_Holo);
        locationProgressDialog.setIndeterminate(false);
        locationProgressDialog.setCancelable(true);
        locationProgressDialog.setMessage(getResources().getString(R.string.fetching_location));
    }

    /**
     * The delayed task closes the spinner after 120000 ms (two minutes) if no fix has dismissed it
     * first.
     */
    private void showProgressDialog() {
        locationProgressDialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (locationProgressDialog != null && locationProgressDialog.isShowing()) {
                    locationProgressDialog.dismiss();
                }
            }
        }, 120000);
    }

    /**
     * Shows the popup only when the host activity is resumed and not finishing. A null or cast
     * failure is logged and the popup is skipped.
     */
    private void showViewPopup(String message, String type) {
        ViewPopup viewDialog = ViewPopup.newInstance(message, type);
        viewDialog.setCancelable(false);
        try {
            if (getActivity() != null && ((DashboardActivity) getActivity()).isFragmentResumed() && !getActivity().isFinishing()) {
                viewDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        } catch (NullPointerException | ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the validation dialog if it is visible and drops the reference before the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        setHasOptionsMenu(false);

        if (customDialog != null) {
            if (customDialog.isVisible())
                customDialog.dismiss();
            customDialog = null;
        }
        super.onDestroy();
    }
}
