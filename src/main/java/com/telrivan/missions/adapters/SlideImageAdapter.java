/*
 * Pages through images whose paths come from the static
 * ImageQuestionTypeFragment.selectedImagesPath list. The page count and each page's image are read
 * from that list at the moment they are needed. getItemPosition returns POSITION_NONE, so on
 * notifyDataSetChanged the pager rebuilds every page from the list's current contents.
 */
package com.telrivan.missions.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telrivan.missions.R;
import com.telrivan.missions.activities.SlideImageActivity;
import com.telrivan.missions.fragments.ImageQuestionTypeFragment;

public class SlideImageAdapter extends PagerAdapter {

    private final LayoutInflater layoutInflater;

    public SlideImageAdapter(SlideImageActivity slideImageActivity) {
        layoutInflater = LayoutInflater.from(slideImageActivity);
    }

    @Override
    public int getCount() {
        return ImageQuestionTypeFragment.selectedImagesPath.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        // The root of this layout must be a RelativeLayout, as destroyItem casts the page to that
        // type.
        view = layoutInflater.inflate(R.layout.layout_item_slide_image_pager, container, false);
        ImageView zoomImageView = view.findViewById(R.id.image_selected_zoom);

        loadImage(zoomImageView, position);

        // The inflated view is both added to the container and returned as the page key, which is
        // why isViewFromObject compares them by identity.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }

    private void loadImage(final ImageView imageView, int position) {
        Glide.with(imageView.getContext())
                .load(ImageQuestionTypeFragment.selectedImagesPath.get(position))
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .placeholder(R.drawable.ic_place_holder)
                .into(imageView);
    }

    @Override
    public int getItemPosition(Object object) {
        // Treats every page as changed, so removed or reordered paths show up after
        // notifyDataSetChanged.
        return POSITION_NONE;
    }

}
