/*
 * Plain stand-in for Google Play services' GoogleMap, which can't run here: no Play services and
 * no map tiles on this host. It keeps the markers and the camera and draws them as text into the
 * view of its SupportMapFragment, so a screen still shows where the map points.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {

    private final TextView canvas;
    private final List<LatLng> markers = new ArrayList<>();
    private LatLng cameraTarget;
    private float cameraZoom = 2.0f;

    GoogleMap(TextView canvas) {
        this.canvas = canvas;
        render();
    }

    public void addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        markers.add(options.getPosition());
        render();
    }

    /**
     * Moves the camera at once; there is no animation to run here.
     */
    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        render();
    }

    /**
     * Removes every marker; the camera stays where it is.
     */
    public void clear() {
        markers.clear();
        render();
    }

    private void render() {
        StringBuilder text = new StringBuilder();
        for (LatLng marker : markers) {
            text.append(String.format(Locale.US, "\u25BC %.5f, %.5f\n", marker.latitude, marker.longitude));
        }
        if (cameraTarget != null) {
            text.append(String.format(Locale.US, "centre %.5f, %.5f  zoom %.0f",
                    cameraTarget.latitude, cameraTarget.longitude, cameraZoom));
        }
        canvas.setText(text.toString().trim());
    }
}
