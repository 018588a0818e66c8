/*
 * Plays one video from the "url" argument in a CustomVideoView, with a MediaController, a
 * buffering spinner and a play icon that fades in on pause. onCreateView wires the views and a
 * play/pause listener, then initVideoView sets the URI and registers this fragment for prepare and
 * touch events. Once the video is prepared, onPrepared starts playback, subscribes to info and
 * error events and hides the MediaActivity toolbar; onInfo then drives the spinner. Pausing fades
 * the icon in and shows the toolbar and controller, while playing fades it out and hides them. The
 * host must be a MediaActivity, since several steps cast the activity to it.
 */
package com.telrivan.missions.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.telrivan.missions.R;
import com.telrivan.missions.activities.MediaActivity;
import com.telrivan.missions.views.CustomVideoView;

/**
 * This fragment contains the view of video player.
 */
public class VideoPlayerFragment extends Fragment implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, View.OnTouchListener {

    /**
     * The video view and controller are set up in onCreateView and set to null in onDestroy, so
     * the methods that use them work only between those two calls.
     */
    private CustomVideoView attachmentVideoView;
    private ProgressBar spinner;
    /**
     * This starts as a fresh player that is only given setScreenOnWhilePlaying and then released.
     * onPrepared replaces it with the player the video view actually prepared.
     */
    private MediaPlayer mediaPlayer;
    private ImageView videoPlayIcon;
    private MediaController videoController;
    /**
     * This holds whichever fade animation was loaded last, in or out; each pause or play loads a
     * new one.
     */
    private Animation fadeAnimation;

    public VideoPlayerFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_video_player,
                container, false);
        String url = getArguments().getString("url");
        Log.d(VideoPlayerFragment.class.getSimpleName(), url);
        initBufferBar(rootView);
        videoController = new MediaController(getActivity());
        attachmentVideoView = rootView.findViewById(R.id.video_view_my_take);
        videoPlayIcon = rootView.findViewById(R.id.img_vp_play);
        // The play icon starts hidden and appears only once pauseVideo runs.
        videoPlayIcon.setVisibility(View.GONE);
        mediaPlayer = new MediaPlayer();

        attachmentVideoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                playVideo();
            }

            @Override
            public void onPause() {

                pauseVideo();
            }
        });
        initVideoView(url);

        return rootView;
    }

    /**
     * This method is used to initialize the buffering bar
     *
     * @param view
     */
    private void initBufferBar(View view) {
        spinner = view.findViewById(R.id.spinner);
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        // Playback starts as soon as the video is ready, without waiting for a tap. The info and
        // error listeners are attached to this prepared player only at this point.
        this.mediaPlayer.start();
        this.mediaPlayer.setOnInfoListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        ((MediaActivity) getActivity()).hideToolBarWithAnimation();

    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int error, int extra) {
        // error gives the broad kind and extra gives the detail. Both are only logged, and
        // unlisted codes fall to the default branches.
        switch (error) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e("MediaPlayer", "MEDIA_ERROR_SERVER_DIED");
                break;
            default:
                Log.e("MediaPlayer", "MediaErrorUnknown");
                break;
        }
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                Log.e("MediaPlayer", "MediaErrorIO");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Log.e("MediaPlayer", "MediaErrorMalformed");
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.e("MediaPlayer", "MediaErrorNotValidForProgressivePlayback");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Log.e("MediaPlayer", "MediaErrorTimedOut");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Log.e("MediaPlayer", "MediaErrorUnsupported");
                break;
            default:
                Log.e("MediaPlayer: ", String.valueOf(extra));
        }
        // Returning false marks the error as not handled here, so the video view's own error
        // handling runs afterwards.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // The spinner is shown while the player buffers and hidden when buffering ends or the
        // first frame is drawn. Returning true marks these codes as handled.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                Log.i("MediaPlayer", "MediaInfoBufferingEnd");
                spinner.setVisibility(View.GONE);
                return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.i("MediaPlayer", "MediaInfoBufferingStart");
                spinner.setVisibility(View.VISIBLE);
                return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                spinner.setVisibility(View.GONE);
                Log.i("MediaPlayer", "MediaInfoBufferingEnd");
                return true;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                Log.i("MediaPlayer", "MediaInfoVideoTrackLagging");
                // When the video track lags, playback is paused and then restarted 500 ms later
                // through a Handler on the current thread's looper, unless onDestroy has run.
                attachmentVideoView.pause();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (attachmentVideoView != null) {
                            attachmentVideoView.start();
                        }
                    }
                }, 500);
                return true;
        }
        // Any other info code returns false, which leaves it unhandled.
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // With the play icon showing, a touch toggles playback. Otherwise a touch toggles playback
        // only while the controller is visible, so a touch on a playing video with the controller
        // hidden does not pause it.
        if (videoPlayIcon.getVisibility() == View.VISIBLE) {
            if (attachmentVideoView.isPlaying()) {
                attachmentVideoView.pause();
            } else {
                attachmentVideoView.start();
            }
        } else {
            if (videoController.isShowing()) {
                if (attachmentVideoView.isPlaying()) {
                    attachmentVideoView.pause();
                } else {
                    attachmentVideoView.start();
                }
            }
        }

        // Returning false does not consume the event, so the video view still gets its own touch
        // handling.
        return false;
    }

    /**
     * This method is used to initialize the video view.
     *
     * @param url
     */
    private void initVideoView(String url) {
        Uri uri = Uri.parse(url);
        // The controller is anchored to the video view and controls it. The prepared listener is
        // set before setVideoURI so that the prepare callback reaches onPrepared.
        videoController.setAnchorView(attachmentVideoView);
        videoController.setMediaPlayer(attachmentVideoView);
        attachmentVideoView.setMediaController(videoController);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.release();
        attachmentVideoView.setOnPreparedListener(this);
        attachmentVideoView.setVideoURI(uri);

        attachmentVideoView.setOnTouchListener(this);
        attachmentVideoView.requestFocus();

    }

    /**
     * This method is called whenever video is paused.
     */
    private void pauseVideo() {
        videoPlayIcon.setVisibility(View.VISIBLE);
        // The toolbar and controller appear only when the fade-in ends, not at the moment of
        // pausing.
        fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.android_fade_in_animation);

        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((MediaActivity) getActivity()).showToolbarWithAnimation();
                videoController.show();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        videoPlayIcon.startAnimation(fadeAnimation);

    }

    /**
     * This method is used to run the playing icon animation and hides the video controllers.
     */
    private void playVideo() {
        ((MediaActivity) getActivity()).hideToolBarWithAnimation();
        // The toolbar hides at once, while the icon and controller are hidden only when the
        // fade-out ends.
        fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.android_fade_out_animaton);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                videoPlayIcon.setVisibility(View.GONE);
                videoController.hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        videoPlayIcon.startAnimation(fadeAnimation);
    }


    @Override
    public void onDestroy() {
        // onFinishActivity and popUpBackStack read videoController, so they are meant to be called
        // before this point.
        attachmentVideoView = null;
        videoController = null;
        mediaPlayer = null;
        super.onDestroy();
    }

    /**
     * This finishes the host activity whether or not the controller is showing.
     */
    public void onFinishActivity() {
        if ((videoController.isShowing())) {
            getActivity().finish();
        } else {
            getActivity().finish();
        }
    }

    /**
     * This pops the top entry of the host activity's fragment back stack whether or not the
     * controller is showing.
     */
    public void popUpBackStack() {
        if ((videoController.isShowing())) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }


}
