/*
 * Records a video answer with the camera. VideoQuestionTypeFragment starts it (request code 203)
 * with the "videoPath" extra, the file to write, and "videoMaxSize", the largest file allowed in
 * bytes. The record button starts android.media.MediaRecorder with the SurfaceView as preview and
 * turns into a stop button; stopping, or reaching the size limit, returns RESULT_OK with the
 * video at videoPath. Back, or a recording that failed, returns RESULT_CANCELED and deletes the
 * partial file.
 */
package com.telrivan.missions.activities;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telrivan.missions.R;
import com.telrivan.missions.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

public class VideoRecorderActivity extends AppCompatActivity implements SurfaceHolder.Callback,
        MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {

    private SurfaceView previewView;
    private TextView recordButton;
    private TextView timerText;
    private MediaRecorder mediaRecorder;
    private String videoPath;
    private long videoMaxSize;
    private boolean surfaceReady;
    private long recordingStartedAt;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());

    /**
     * Refreshes the elapsed time once a second while recording.
     */
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - recordingStartedAt) / 1000;
            timerText.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            timerHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder);

        videoPath = getIntent().getStringExtra("videoPath");
        videoMaxSize = getIntent().getLongExtra("videoMaxSize", 0L);
        if (TextUtils.isEmpty(videoPath)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        previewView = findViewById(R.id.surface_video_preview);
        recordButton = findViewById(R.id.btn_record_stop_video);
        timerText = findViewById(R.id.tv_video_timer);
        timerText.setText(String.format(Locale.US, "%02d:%02d", 0, 0));
        previewView.getHolder().addCallback(this);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording()) {
                    stopRecording();
                } else if (surfaceReady) {
                    startRecording();
                } else {
                    Toast.makeText(VideoRecorderActivity.this, getString(R.string.video_recorder_preview_not_ready),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    /**
     * Sets up the recorder for camera video and camcorder sound into videoPath, limited to
     * videoMaxSize bytes, and starts it. Any failure ends the screen without a result.
     */
    private void startRecording() {
        File videoFile = new File(videoPath);
        mediaRecorder = new MediaRecorder();
        // The file is opened here and handed over as a descriptor, as MediaRecorder itself does
        // with a path at prepare(), so it exists whichever recorder writes into it.
        try (RandomAccessFile output = new RandomAccessFile(videoFile, "rw")) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
                mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            } else {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            mediaRecorder.setOutputFile(output.getFD());
            if (videoMaxSize > 0) {
                mediaRecorder.setMaxFileSize(videoMaxSize);
            }
            mediaRecorder.setOrientationHint(getOrientationHint());
            mediaRecorder.setPreviewDisplay(previewView.getHolder().getSurface());
            mediaRecorder.setOnInfoListener(this);
            mediaRecorder.setOnErrorListener(this);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failRecording();
            return;
        }

        recordButton.setText(getString(R.string.video_recorder_stop));
        recordingStartedAt = SystemClock.elapsedRealtime();
        timerHandler.post(timerTick);
    }

    /**
     * Stops a running recording and returns it with RESULT_OK. A recorder that stops without
     * valid data throws, and that counts as a failed recording.
     */
    private void stopRecording() {
        if (stopRecorder() && new File(videoPath).exists()) {
            setResult(RESULT_OK);
            finish();
        } else {
            failRecording();
        }
    }

    /**
     * Back while recording drops the partial video; in both cases no result is returned.
     */
    @Override
    public void onBackPressed() {
        if (isRecording()) {
            // Whether or not anything valid was recorded, the file is deleted.
            stopRecorder();
            Utils.deleteFile(videoPath);
        }
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * The camera is lost when the screen goes away, so a running recording is ended and kept.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isRecording()) {
            stopRecording();
        }
    }

    @Override
    protected void onDestroy() {
        timerHandler.removeCallbacks(timerTick);
        releaseRecorder();
        super.onDestroy();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED && isRecording()) {
            Toast.makeText(this, getString(R.string.video_recorder_max_size_reached), Toast.LENGTH_SHORT).show();
            stopRecording();
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        timerHandler.removeCallbacks(timerTick);
        failRecording();
    }

    /**
     * A recorder is held only from a successful start until it is stopped or fails.
     */
    private boolean isRecording() {
        return mediaRecorder != null;
    }

    /**
     * Stops the timer and the recorder and releases it; false when the recorder had no valid data.
     */
    private boolean stopRecorder() {
        timerHandler.removeCallbacks(timerTick);
        boolean recorded = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            recorded = false;
        }
        releaseRecorder();
        return recorded;
    }

    private void failRecording() {
        releaseRecorder();
        Utils.deleteFile(videoPath);
        Toast.makeText(this, getString(R.string.video_recorder_failed), Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Rotation to store with the video so it plays upright: the back camera's sensor orientation
     * less the screen's rotation. A device that reports no camera information is taken to have
     * the usual sensor orientation of 90 degrees.
     */
    private int getOrientationHint() {
        int sensorOrientation = 90;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    sensorOrientation = info.orientation;
                    break;
                }
            }
        } catch (RuntimeException e) {
            sensorOrientation = 90;
        }
        int degrees;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        return (sensorOrientation - degrees + 360) % 360;
    }
}
