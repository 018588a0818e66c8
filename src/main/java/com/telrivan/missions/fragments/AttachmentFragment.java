/*
 * Shows a horizontal strip of attachment thumbnails taken from the fragment's "attachments"
 * argument, and opens MediaActivity when one is tapped. onCreateView inflates the container, and
 * when the list is not empty, initHorizontalView adds one item view per attachment in list order.
 * Each item loads its thumbnail through Glide with a placeholder and fallback chosen by type. Its
 * click passes the full list plus that item's index, so the media screen starts at the tapped
 * attachment.
 */
package com.telrivan.missions.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.telrivan.missions.R;
import com.telrivan.missions.activities.MediaActivity;
import com.telrivan.missions.models.Response.missionQuestions.Attachments;

import java.util.ArrayList;

public class AttachmentFragment extends Fragment {

    public AttachmentFragment() {
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_attachments, container, false);
        // No arguments, a missing list or an empty list all leave the container empty.
        if (getArguments() != null) {
            ArrayList<Attachments> attachmentsList = getArguments().getParcelableArrayList("attachments");
            if (attachmentsList != null && !attachmentsList.isEmpty()) {
                initHorizontalView(view, attachmentsList);
            }
        }
        return view;
    }

    private void initHorizontalView(View view, ArrayList<Attachments> attachmentsList) {
        LinearLayout layout = view.findViewById(R.id.inflated_view);
        // count is the item's 0-based index; for example, the third attachment opens MediaActivity
        // at position 2.
        int count = 0;
        for (Attachments attachments : attachmentsList) {
            inflateAttachmentItem(layout, attachments, count, attachmentsList);
            count++;
        }
    }


    private void inflateAttachmentItem(LinearLayout layout, final Attachments attachments, final int position, final ArrayList<Attachments> attachmentsList) {
        LayoutInflater layoutInflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Each item is inflated without a parent and then appended, so items appear in list order.
        View details = layoutInflater.inflate(R.layout.layout_attachments, null, false);
        layout.addView(details);
        final ImageView imgInflated = details.findViewById(R.id.img_inflated);
        imgInflated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position and the list are captured when the item is built, not read when it is
                // tapped.
                openMediaActivity(position, attachmentsList);
            }
        });

        loadImage(details, imgInflated, attachments, attachmentsList);
    }


    private void loadImage(final View inflatedView, final ImageView imageView, final Attachments attachments, final ArrayList<Attachments> attachmentsList) {
        // Types other than "video" and "image" keep the image placeholder.
        int placeholder = R.drawable.ic_mission_background_img;

        switch (attachments.getType()) {
            case "video":
                placeholder = R.drawable.ic_background_video;
                break;
            case "image":
                placeholder = R.drawable.ic_mission_background_img;
                break;
        }
        // The thumbnail is decoded as a bitmap, center-cropped and cached on disk in its source
        // form.
        Glide.with(imageView.getContext()).
                load(attachments.getThumbnail()).asBitmap().
                centerCrop().placeholder(placeholder).diskCacheStrategy(DiskCacheStrategy.SOURCE).listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {

                // On a failed load, the view gets the type's default drawable, and a video also
                // shows the video icon overlay so it stays recognizable. Other types are left
                // untouched here.
                switch (attachments.getType()) {
                    case "video":
                        imageView.setImageResource(R.drawable.ic_background_video);
                        inflatedView.findViewById(R.id.img_video_icon).setVisibility(View.VISIBLE);
                        break;
                    case "image":
                        imageView.setImageResource(R.drawable.ic_mission_background_img);
                        break;
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                // Both known types set the bitmap themselves, and the video icon is shown for
                // video and hidden for image. Returning false also lets Glide hand the bitmap to
                // the target, so other types still get the picture.
                switch (attachments.getType()) {
                    case "video":
                        imageView.setImageBitmap(bitmap);
                        inflatedView.findViewById(R.id.img_video_icon).setVisibility(View.VISIBLE);
                        break;
                    case "image":
                        imageView.setImageBitmap(bitmap);
                        inflatedView.findViewById(R.id.img_video_icon).setVisibility(View.GONE);
                        break;
                }
                return false;
            }
        }).into(imageView);
    }


    /**
     * The whole list is sent along with the index, so the media screen receives every attachment
     * and the one to start from.
     */
    private void openMediaActivity(int position, ArrayList<Attachments> attachmentsList) {
        Intent mediaIntent = new Intent(getActivity(), MediaActivity.class);
        mediaIntent.putParcelableArrayListExtra("attachments", attachmentsList);
        mediaIntent.putExtra("position", position);
        startActivity(mediaIntent);
    }
}
