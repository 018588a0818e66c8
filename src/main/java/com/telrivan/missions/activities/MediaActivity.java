/*
 * Shows mission media full screen. It reads an "attachments" list and a "position" index from the
 * intent. An item of type "image" at that position opens SlideAttachmentsFragment with the whole
 * list; an item of type "video" opens VideoPlayerFragment for its URL. Separately, a non-empty
 * "videoQuestion" extra plays "videoPath". Every fragment replaces the content of
 * frame_media_container and is added to the back stack, and onBackPressed walks that stack. The
 * toolbar title comes from the saved mission title, and public methods slide the toolbar out and
 * back.
 */
package com.telrivan.missions.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.telrivan.missions.R;
import com.telrivan.missions.fragments.SlideAttachmentsFragment;
import com.telrivan.missions.fragments.VideoPlayerFragment;
import com.telrivan.missions.models.Response.missionQuestions.Attachments;
import com.telrivan.missions.utils.SavedPreference;

import java.util.ArrayList;

public class MediaActivity extends AppCompatActivity {

    /**
     * Kept as a field because the hide and show methods animate it directly.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        toolbar = findViewById(R.id.media_activity_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        SavedPreference savedPreference = new SavedPreference(this);
        setToolbarTitle(savedPreference.getMissionTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ArrayList<Attachments> attachmentsArrayList = getIntent().getParcelableArrayListExtra("attachments");
        // position defaults to 0 and is not range-checked, so it must be a valid index into the
        // list.
        int position = getIntent().getIntExtra("position", 0);

        // A re-created activity gets its fragments and back stack back from the saved state, so
        // the viewers are opened on the first creation only.
        if (savedInstanceState == null && attachmentsArrayList != null && !attachmentsArrayList.isEmpty()) {
            // The type string selects the viewer. Any other type opens nothing, which leaves the
            // container empty.
            switch (attachmentsArrayList.get(position).getType()) {
                case "image":
                    loadSlideAttachmentFragment(attachmentsArrayList);
                    break;
                case "video":
                    openVideoPlayer(attachmentsArrayList.get(position).getUrl());
                    break;
                default:
                    break;
            }
        }
        // This check is independent of the attachments. If both apply, a second transaction
        // replaces the first fragment, and both stay on the back stack.
        if (savedInstanceState == null && !TextUtils.isEmpty(getIntent().getStringExtra("videoQuestion")))
            openVideoPlayer(getIntent().getStringExtra("videoPath"));
    }

    @Override
    public void onBackPressed() {

        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frame_media_container);
        // A count of one or less means only the fragment added in onCreate remains, so the
        // activity closes instead of popping to an empty container. When the top fragment is the
        // video player, it handles the close itself.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            if (frag instanceof VideoPlayerFragment) {
                ((VideoPlayerFragment) frag).onFinishActivity();
            } else
                finish();
        } else {
            // With deeper stacks, one entry is popped. A visible video player performs the pop
            // itself through popUpBackStack.
            if (frag instanceof VideoPlayerFragment) {
                ((VideoPlayerFragment) frag).popUpBackStack();
            } else
                getSupportFragmentManager().popBackStack();
        }
    }

    private void loadSlideAttachmentFragment(ArrayList<Attachments> attachmentsArrayList) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment slideAttachmentsFragment = new SlideAttachmentsFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("attachments", attachmentsArrayList);
        // The start position is passed along so the slider opens on the tapped item.
        args.putInt("position", getIntent().getIntExtra("position", 0));
        slideAttachmentsFragment.setArguments(args);
        transaction.replace(R.id.frame_media_container, slideAttachmentsFragment, "slideAttachmentFragment");
        transaction.addToBackStack("slideAttachmentFragment");
        transaction.commit();
    }

    public void setToolbarTitle(String title) {
        // A null title leaves the existing toolbar title unchanged.
        if (title != null)
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(title);
    }

    public void hideToolBarWithAnimation() {
        // Translating by minus the toolbar's bottom moves it fully above its top edge. For
        // example, a bottom of 168 px gives translationY −168.
        toolbar.animate().translationY(-toolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    public void showToolbarWithAnimation() {
        // A translation of 0 returns the toolbar to its laid-out position.
        toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
        if (getSupportActionBar() != null)
            getSupportActionBar().show();
    }

    /**
     * Show the video player on this activity
     *
     * @param url the video url to play
     */
    private void openVideoPlayer(String url) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment videoPlayerFragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        videoPlayerFragment.setArguments(args);
        transaction.replace(R.id.frame_media_container, videoPlayerFragment, "videoPlayerFragment");
        transaction.addToBackStack("videoPlayerFragment");
        // Unlike commit, commitAllowingStateLoss does not throw if the activity's state has
        // already been saved.
        transaction.commitAllowingStateLoss();
    }
}
