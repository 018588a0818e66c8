/*
 * Pages through a question's attachments in a ViewPager, inflating one view per attachment. Images
 * load their url, while videos load their thumbnail with a video icon over it. Tapping a video
 * page replaces the activity's frame_media_container with a VideoPlayerFragment that receives the
 * video url. The context passed in must be a FragmentActivity for playback to open. Each page
 * object is the inflated view itself, which is what isViewFromObject compares against.
 */
package com.telrivan.missions.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.telrivan.missions.R;
import com.telrivan.missions.fragments.VideoPlayerFragment;
import com.telrivan.missions.models.Response.missionQuestions.Attachments;

import java.util.ArrayList;

public class MediaAdapter extends PagerAdapter {
    private LayoutInflater layoutInflater;
    private ArrayList<Attachments> attachments;
    private Context context;
    public MediaAdapter(Context context, ArrayList<Attachments> attachments) {
        this.context = context;
        this.attachments = attachments;
        // Fetched once here and reused for every page inflated in instantiateItem.
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View itemView = layoutInflater.inflate(R.layout.layout_media_item, container, false);

        ImageView imageView = itemView.findViewById(R.id.img_view);
        ImageView imageViewIcon = itemView.findViewById(R.id.img_media_video_icon);
        // The icon starts hidden; only the Glide listener shows it, and only for videos, once the
        // load finishes or fails. A type other than "image" or "video" gets no load and no icon.
        imageViewIcon.setVisibility(View.GONE);

        // A switch on a null String throws NullPointerException, so every attachment needs a
        // non-null type.
        switch (attachments.get(position).getType()) {
            case "image":
                imageViewIcon.setVisibility(View.GONE);
                loadImage(attachments.get(position).getUrl(), attachments.get(position).getType(), imageViewIcon, imageView);
                break;
            case "video":
                // Videos show their thumbnail here; the url itself is kept for the player.
                loadImage(attachments.get(position).getThumbnail(), attachments.get(position).getType(), imageViewIcon, imageView);
                break;
        }

        // The listener is attached to every page but acts only for videos, so image pages ignore
        // taps.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (attachments.get(position).getType()) {
                    case "video":
                        openVideoPlayer(attachments.get(position).getUrl());
                        break;
                }
            }
        });

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires layout_media_item's root to be a RelativeLayout; any other root type
        // throws ClassCastException here.
        container.removeView((RelativeLayout) object);
    }

    private void openVideoPlayer(String videoUrl) {
        // The context must be a FragmentActivity whose layout contains frame_media_container, or
        // the cast or the replace fails.
        FragmentTransaction fragmentTransaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
        Fragment videoPlayerFragment = new VideoPlayerFragment();
        Bundle bundle = new Bundle();
        Log.d("MediaAdapter", videoUrl);
        // The player fragment reads the video address from the "url" argument key.
        bundle.putString("url", videoUrl);
        videoPlayerFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.frame_media_container, videoPlayerFragment, "videoPlayerFragment");
        // Adding the transaction to the back stack lets Back pop the player and bring back the
        // content it replaced.
        fragmentTransaction.addToBackStack("videoPlayerFragment");
        fragmentTransaction.commit();
    }

    private void loadImage(String url, final String mediaType, final ImageView videoIconImageView, final ImageView imageView) {
        // The default placeholder suits images; video pages switch to the video background so the
        // page reads as a video while loading.
        int placeholderImage = R.drawable.ic_mission_background_img;
        switch (mediaType) {
            case "video":
                placeholderImage = R.drawable.ic_background_video;
                break;
        }

        // SOURCE caches the downloaded original, and the bitmap is center-cropped into the view.
        // The listener then sets the icon's visibility by media type once the request ends.
        Glide.with(imageView.getContext())
                .load(url)
                .asBitmap()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(placeholderImage)
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {

                        // On failure the same fallback drawable as the placeholder is set. A video
                        // page still shows its icon, so it stays tappable-looking and can open the
                        // player.
                        switch (mediaType) {
                            case "image":
                                imageView.setImageResource(R.drawable.ic_mission_background_img);
                                videoIconImageView.setVisibility(View.GONE);
                                break;
                            case "video":
                                imageView.setImageResource(R.drawable.ic_background_video);
                                videoIconImageView.setVisibility(View.VISIBLE);
                                break;
                        }
                        // Returning false lets Glide go on with its normal failure handling for
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        switch (mediaType) {
                            case "image":
                                // The bitmap is set directly. Returning false below also lets
                                // Glide deliver it to the target, so both end with the same image.
                                imageView.setImageBitmap(resource);
                                videoIconImageView.setVisibility(View.GONE);
                                break;
                            case "video":
                                imageView.setImageBitmap(resource);
                                videoIconImageView.setVisibility(View.VISIBLE);
                                break;
                        }
                        return false;
                    }
                })
                .into(imageView);
    }
}
