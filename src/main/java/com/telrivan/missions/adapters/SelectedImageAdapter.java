/*
 * Shows the images chosen for an image question as thumbnails, reading their paths from the static
 * selectedImagesPath list in ImageQuestionTypeFragment, which this adapter shares with that
 * fragment and changes directly. Tapping a thumbnail opens SlideImageActivity at that position,
 * and the fragment gets the result through its request code. Tapping a thumbnail's cross removes
 * the path from the shared list. The adapter then gives the fragment the new count through
 * setItemSpanCount and notifies the removal.
 */
package com.telrivan.missions.adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telrivan.missions.R;
import com.telrivan.missions.activities.SlideImageActivity;
import com.telrivan.missions.fragments.ImageQuestionTypeFragment;
import com.telrivan.missions.utils.Utils;

import static com.telrivan.missions.fragments.ImageQuestionTypeFragment.selectedImagesPath;

/**
 * <h1>{@link SelectedImageAdapter} class</h1>
 * This adapter is used to show the images selected from local storage in
 * Answer the question screen
 *
 */
public class SelectedImageAdapter extends RecyclerView.Adapter<SelectedImageAdapter.GridViewHolder> {


    private final ImageQuestionTypeFragment imageQuestionTypeFragment;
    /**
     * Read once in the constructor, so the fragment must already be attached for getActivity to
     * return its activity; it sizes every thumbnail.
     */
    private final int screenWidth;

    public SelectedImageAdapter(ImageQuestionTypeFragment imageQuestionTypeFragment) {
        this.imageQuestionTypeFragment = imageQuestionTypeFragment;
        screenWidth = Utils.getScreenWidth(imageQuestionTypeFragment.getActivity());
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(imageQuestionTypeFragment.getActivity())
                .inflate(R.layout.layout_selected_image_item, null);
        return new GridViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final GridViewHolder holder, int position) {
        holder.imageSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(imageQuestionTypeFragment.getActivity(), SlideImageActivity.class);
                // getAdapterPosition is read at tap time, so after earlier removals it still gives
                // this row's current index in the list.
                intent.putExtra("position", holder.getAdapterPosition());
                // The request code is how the fragment recognises the result coming back from the
                // slide viewer.
                imageQuestionTypeFragment.startActivityForResult(intent, ImageQuestionTypeFragment.CLICKED_IMAGE_CODE);
            }
        });

        holder.btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeItem(holder.getAdapterPosition());
            }
        });
        loadImage(holder);
    }

    private void loadImage(GridViewHolder holder) {

        Glide.with(holder.imageSelected.getContext())
                .load(selectedImagesPath.get(holder.getAdapterPosition()))
                .asBitmap()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .thumbnail(0.8f)
                .placeholder(R.drawable.ic_place_holder)
                .into(holder.imageSelected);
    }

    @Override
    public int getItemCount() {
        return selectedImagesPath.size();
    }

    class GridViewHolder extends RecyclerView.ViewHolder {

        final ImageView imageSelected, btnCross;

        private GridViewHolder(View itemView) {
            super(itemView);
            imageSelected = itemView.findViewById(R.id.image_finaly_selected);
            btnCross = itemView.findViewById(R.id.btn_cross);
            // Each thumbnail is 3/10 of the screen width; multiplying first keeps integer maths
            // usable, e.g. 1080 * 3 / 10 = 324, while 3 / 10 first would give 0.
            imageSelected.getLayoutParams().width = screenWidth * 3 / 10;
        }
    }

    private void removeItem(int position) {
        // The position comes from getAdapterPosition, which is NO_POSITION (-1) while the row is
        // mid-removal; a second tap on its cross then removes nothing.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // The shared list changes first, so setItemSpanCount and getItemCount already see the
        // count without this image.
        selectedImagesPath.remove(position);
        imageQuestionTypeFragment.setItemSpanCount(selectedImagesPath.size());
        // notifyItemRemoved moves each later row down one index, which is why the click listeners
        // read getAdapterPosition instead of the bound position.
        notifyItemRemoved(position);
    }
}
