/*
 * A VideoView that reports play and pause. start() and pause() do the VideoView's work first and
 * then tell the PlayPauseListener, so the listener hears about every start and pause, whether it
 * came from the app, a touch or the attached MediaController.
 */
package com.telrivan.missions.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {

    private PlayPauseListener playPauseListener;

    public CustomVideoView(final Context context) {
        super(context);
    }

    public CustomVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null listener stops the reports.
     */
    public void setPlayPauseListener(PlayPauseListener listener) {
        playPauseListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (playPauseListener != null) {
            playPauseListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onPause();
        }
    }

    /**
     * Told after the video view has started or paused playback.
     */
    public interface PlayPauseListener {
        void onPlay();

        void onPause();
    }
}
