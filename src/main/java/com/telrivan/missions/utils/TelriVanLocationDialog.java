/*
 * Shows a chosen nearby place in a dialog with its name, its address and a map marker, and reports
 * the user's choice through LocationDialogCallback. newInstance stores the place and the callback
 * on the fragment. onCreateDialog fills the views, starts map loading and wires the select and
 * change buttons. onDestroy removes the map fragment.
 */
package com.telrivan.missions.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telrivan.missions.R;
import com.telrivan.missions.models.NearByLocation;

public class TelriVanLocationDialog extends DialogFragment {

    /**
     * Set only by newInstance, and onCreateDialog and the map callback read it without a null
     * check, so the dialog must be created through that factory.
     */
    private NearByLocation place;

    private LocationDialogCallback locationDialogCallback;

    /**
     * Empty constructor required for DialogFragment
     */
    public TelriVanLocationDialog() {
    }

    public static TelriVanLocationDialog newInstance(NearByLocation place, LocationDialogCallback locationDialogCallback) {
        TelriVanLocationDialog dialog = new TelriVanLocationDialog();
        dialog.place = place;
        dialog.locationDialogCallback = locationDialogCallback;
        // With cancel turned off, back presses and outside touches leave the dialog open, so only
        // the two buttons close it.
        dialog.setCancelable(false);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_place_selection);

        //Initialize views
        TextView tvLocation = dialog.findViewById(R.id.tv_location);
        TextView tvAddress = dialog.findViewById(R.id.tv_address);
        tvLocation.setText(place.getPlaceName());
        tvAddress.setText(place.getPlaceAddress());
        // Looks the map fragment up in the activity's fragment manager, and if none with id
        // dialog_map is found, no marker is placed.
        initializingMap();
        TextView btnChange = dialog.findViewById(R.id.btn_change_location);
        TextView btnSelect = dialog.findViewById(R.id.btn_select);

        //Add click to select button
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before reporting the selection, whereas the change button below
                // reports first and dismisses after.
                TelriVanLocationDialog.this.dismiss();
                if(locationDialogCallback != null) {
                    locationDialogCallback.selectLocation(place);
                }
            }
        });

        //Add click to change button
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(locationDialogCallback != null) {
                    locationDialogCallback.changeLocation(place);
                }
                TelriVanLocationDialog.this.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Prepare and initialize Google map with the selected place
     */
    private void initializingMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.dialog_map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Places a single marker at the place and animates the camera there at zoom
                    // level 16.
                    googleMap.addMarker(new MarkerOptions().position(place.getLatLng()));
                    googleMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 16.0f));
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The map fragment with id dialog_map, if one was added, is removed when the dialog goes
        // away, so a later dialog can add it again.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.dialog_map);
        if (fragment != null) {
            // The removal is committed through the activity's support fragment manager.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * Receives the shown place for either choice: selectLocation when the user accepts it, and
     * changeLocation when the user wants a different one.
     */
    public interface LocationDialogCallback {
        void selectLocation(NearByLocation nearByLocation);

        void changeLocation(NearByLocation nearByLocation);
    }
}
