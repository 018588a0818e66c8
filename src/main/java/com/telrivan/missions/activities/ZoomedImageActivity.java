/*
 * Shows an answer option's image full screen. The image comes from the "url" extra (a web address
 * or a local path) and is loaded with Glide; a pinch zooms it between 1x and 4x, a double tap
 * returns it to 1x, and the close button or Back leaves.
 */
package com.telrivan.missions.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telrivan.missions.R;

public class ZoomedImageActivity extends AppCompatActivity {

    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;

    private ImageView zoomedImageView;
    private float scale = MIN_SCALE;
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoomed_image);

        zoomedImageView = findViewById(R.id.iv_zoomed_image);
        findViewById(R.id.btn_close_zoomed_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            // Nothing to show: say so and leave instead of showing an empty screen.
            Toast.makeText(this, getString(R.string.zoomed_image_missing), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Glide.with(this)
                .load(url)
                .asBitmap()
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .placeholder(R.drawable.ic_place_holder)
                .into(zoomedImageView);

        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(scale * detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setScale(MIN_SCALE);
                return true;
            }
        });
        zoomedImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleGestureDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Scales the image about its centre, kept within MIN_SCALE and MAX_SCALE.
     */
    private void setScale(float newScale) {
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, newScale));
        zoomedImageView.setScaleX(scale);
        zoomedImageView.setScaleY(scale);
    }
}
