/*
 * Plain stand-in for Google Play services' SupportMapFragment, which can't run here: no Play
 * services and no map tiles on this host. Its view is a plain tinted FrameLayout whose text shows
 * the map's markers and camera. Callers find it by id (a <fragment android:name=
 * "com.google.android.gms.maps.SupportMapFragment"> in a layout) or add newInstance().
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Callbacks waiting for the view; they are answered once onViewCreated has run.
     */
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap googleMap;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        TextView canvas = new TextView(inflater.getContext());
        canvas.setGravity(Gravity.CENTER);
        canvas.setTextColor(Color.DKGRAY);
        frame.addView(canvas, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        googleMap = new GoogleMap(canvas);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dispatchPending();
    }

    @Override
    public void onDestroyView() {
        googleMap = null;
        super.onDestroyView();
    }

    /**
     * Hands the map to callback on the main thread once this fragment's view exists. It must be
     * called on the main thread, as with the real fragment.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (callback == null) {
            throw new NullPointerException("Callback must not be null.");
        }
        pendingCallbacks.add(callback);
        if (googleMap != null) {
            dispatchPending();
        }
    }

    private void dispatchPending() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A view destroyed meanwhile keeps the callbacks for the next view.
                if (googleMap == null) {
                    return;
                }
                List<OnMapReadyCallback> ready = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
                for (OnMapReadyCallback callback : ready) {
                    callback.onMapReady(googleMap);
                }
            }
        });
    }
}
