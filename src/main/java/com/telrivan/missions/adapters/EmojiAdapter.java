/*
 * Shows a grid of emoji images in a RecyclerView and lets the user toggle each one's selected flag
 * by tapping it. The adapter keeps the caller's list and changes the models' selected flags in
 * place, so the selections can be read back from the same objects through getEmojiItemModelList.
 * Each cell's background drawable shows the selection state. It is applied again on every bind and
 * on every tap.
 */
package com.telrivan.missions.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telrivan.missions.R;
import com.telrivan.missions.models.EmojiItemModel;

import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.GridViewHolder> {
    private Context context;
    /**
     * Shared with the caller, not copied: taps change the selected flags of these model objects
     * directly.
     */
    private List<EmojiItemModel> emojiItemModelList;

    public EmojiAdapter(Context context, List<EmojiItemModel> emojiItemModelList) {
        this.context = context;
        this.emojiItemModelList = emojiItemModelList;
    }

    public List<EmojiItemModel> getEmojiItemModelList() {
        return emojiItemModelList;
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_emoji_item, parent, false);
        return new GridViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        // Holders are recycled, so both the image and the background are set from the model on
        // every bind. Otherwise a reused cell would keep the previous emoji's selected look.
        holder.getEmojiImageView().setImageResource(emojiItemModelList.get(position).getDrawable());
        setImageBackground(holder, emojiItemModelList.get(position));
        holder.getEmojiImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time from the holder rather than from the
                // bind-time parameter, so the toggle lands on the item the holder shows now.
                if (emojiItemModelList.get(holder.getAdapterPosition()).isSelected()) {
                    emojiItemModelList.get(holder.getAdapterPosition()).setSelected(false);
                } else {
                    emojiItemModelList.get(holder.getAdapterPosition()).setSelected(true);
                }

                // Only the background of this cell is redrawn directly; the adapter is not
                // notified, because nothing else about the cell changes.
                setImageBackground(holder, emojiItemModelList.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a model if the list is reordered.
        return position;
    }

    @Override
    public int getItemCount() {
        return emojiItemModelList.size();
    }

    /**
     * Picks the selected or normal background drawable from the model's flag; every bind and every
     * tap goes through here.
     */
    private void setImageBackground(GridViewHolder holder, EmojiItemModel emojiItemModel) {
        if (emojiItemModel.isSelected()) {
            holder.getEmojiImageView().setBackground(ContextCompat.getDrawable(context, R.drawable.drawable_background_emoji_selected));
        } else {
            holder.getEmojiImageView().setBackground(ContextCompat.getDrawable(context, R.drawable.drawable_background_emoji_normal));
        }
    }

    static class GridViewHolder extends RecyclerView.ViewHolder {
        private ImageView emojiImageView;

        public GridViewHolder(View itemView) {
            super(itemView);
            setEmojiImageView(itemView.findViewById(R.id.emoji_image_view));
        }

        public ImageView getEmojiImageView() {
            return emojiImageView;
        }

        public void setEmojiImageView(ImageView emojiImageView) {
            this.emojiImageView = emojiImageView;
        }
    }
}
