/*
 * Lists the places near a point for a check-in step. CheckInQuestionTypeFragment starts it
 * (request code 66) with the "current_latitude" and "current_longitude" extras; the places come
 * from the Places client's nearby search, nearest first, into a NearByPlaceAdapter. Tapping a place
 * shows it in TelriVanLocationDialog: select returns it as the "place" extra with RESULT_OK, and
 * change closes the dialog and leaves the list up for another pick.
 */
package com.telrivan.missions.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.telrivan.missions.R;
import com.telrivan.missions.adapters.NearByPlaceAdapter;
import com.telrivan.missions.callbacks.SelectedNearByPlaceCallback;
import com.telrivan.missions.models.NearByLocation;
import com.telrivan.missions.utils.TelriVanLocationDialog;

import java.util.ArrayList;
import java.util.List;

public class NearByPlaceActivity extends AppCompatActivity implements SelectedNearByPlaceCallback,
        TelriVanLocationDialog.LocationDialogCallback {

    /**
     * How many places the list offers at most.
     */
    private static final int MAX_NEARBY_PLACES = 20;

    private final ArrayList<NearByLocation> nearByPlaceList = new ArrayList<>();
    private NearByPlaceAdapter nearByPlaceAdapter;
    private ProgressBar progressBar;
    private TextView emptyTextView;
    /**
     * True while a TelriVanLocationDialog is up, so a second tap can't stack another dialog (and a
     * second map fragment with the same id).
     */
    private boolean dialogShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_by_place);

        Toolbar toolbar = findViewById(R.id.near_by_place_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.near_by_places_title));
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = findViewById(R.id.progress_near_by_places);
        emptyTextView = findViewById(R.id.tv_no_near_by_places);
        RecyclerView recyclerView = findViewById(R.id.rv_near_by_places);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        nearByPlaceAdapter = new NearByPlaceAdapter(this, nearByPlaceList, this);
        recyclerView.setAdapter(nearByPlaceAdapter);

        double latitude = getIntent().getDoubleExtra("current_latitude", 0);
        double longitude = getIntent().getDoubleExtra("current_longitude", 0);
        loadNearByPlaces(new LatLng(latitude, longitude));
    }

    /**
     * Asks the Places client for the places nearest to center and shows them in the list.
     */
    private void loadNearByPlaces(LatLng center) {
        progressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        PlacesClient placesClient = Places.createClient(this);
        placesClient.searchNearby(center, MAX_NEARBY_PLACES).addOnSuccessListener(this,
                new OnSuccessListener<List<Place>>() {
                    @Override
                    public void onSuccess(List<Place> places) {
                        nearByPlaceList.clear();
                        for (Place place : places) {
                            // Only the first photo is kept, as NearByLocation holds one.
                            List<PhotoMetadata> photos = place.getPhotoMetadatas();
                            PhotoMetadata photoMetadata = photos == null || photos.isEmpty() ? null : photos.get(0);
                            nearByPlaceList.add(new NearByLocation(place.getName(), place.getAddress(),
                                    place.getLatLng(), photoMetadata));
                        }
                        nearByPlaceAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        emptyTextView.setVisibility(nearByPlaceList.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    @Override
    public void selectedNearByPlace(NearByLocation selectedNearByPlace) {
        if (dialogShowing || isFinishing()) {
            return;
        }
        dialogShowing = true;
        TelriVanLocationDialog.newInstance(selectedNearByPlace, this)
                .show(getSupportFragmentManager(), "locationDialog");
    }

    @Override
    public void selectLocation(NearByLocation nearByLocation) {
        dialogShowing = false;
        Intent data = new Intent();
        data.putExtra("place", nearByLocation);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void changeLocation(NearByLocation nearByLocation) {
        // The dialog closes itself; the list stays as it is for another pick.
        dialogShowing = false;
    }
}
