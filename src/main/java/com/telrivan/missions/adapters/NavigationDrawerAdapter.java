/*
 * Builds navigation drawer rows from a list of DrawerItemModel entries. The entry whose id is 500
 * becomes a profile row with a greeting, the user's name and a photo loaded by URL and drawn as a
 * circle. Every other entry becomes an icon-and-title row whose visibility comes from the model.
 * The imageUrl field carries the profile URL from getView to loadImage, so it must be set just
 * before loadImage runs. Tapping a visible row passes the tapped view and the entry's id to the
 * OnNavigationItemClickListener given at construction.
 */
package com.telrivan.missions.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.telrivan.missions.R;
import com.telrivan.missions.callbacks.OnNavigationItemClickListener;
import com.telrivan.missions.models.DrawerItemModel;
import com.telrivan.missions.views.TelriVanImageView;
import com.telrivan.missions.views.TelriVanTextView;
import com.telrivan.missions.views.TelriVanTextViewBold;

import java.util.List;

/**
 * <h1>{@link NavigationDrawerAdapter} class</h1>
 * The user name icons and images are handled by this class
 */
public class NavigationDrawerAdapter extends BaseAdapter {

    /**
     * Receives the tapped view and the entry's id for each click on a visible row.
     */
    private final OnNavigationItemClickListener onNavigationItemClickListener;
    private final List<DrawerItemModel> drawerItemModelArrayList;
    private LayoutInflater mInflater;

    /**
     * Written by getView for the profile row and read by loadImage; it holds the last profile URL
     * bound.
     */
    private String imageUrl;

    /**
     * <h1>{@link NavigationDrawerAdapter#NavigationDrawerAdapter} constructor</h1>
     * A constructor of {@link NavigationDrawerAdapter} class type
     *
     * @param context                      the context of the caller fragment/activity
     * @param drawerItemModelArrayList     the list of navigation drawer types with icon, name / image and name
     * @param onNavigationItemClickListener this call back will help to identify the item clicked by the user in the  navigation drawer
     */
    public NavigationDrawerAdapter(Context context, List<DrawerItemModel> drawerItemModelArrayList,
                                   OnNavigationItemClickListener onNavigationItemClickListener) {
        this.drawerItemModelArrayList = drawerItemModelArrayList;
        this.onNavigationItemClickListener = onNavigationItemClickListener;
        // Taken from the context's system service once and reused for every row.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return drawerItemModelArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the DrawerItemModel.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder mViewHolder;
        if (convertView == null) {
            // Inflated with a null parent, so the root's layout attributes are not resolved
            // against a parent; the lint warning for this is suppressed on the method.
            convertView = mInflater.inflate(R.layout.nav_item_layout, null);
            mViewHolder = new ViewHolder();
            mViewHolder.greetTextView = convertView.findViewById(R.id.tv_greet);
            mViewHolder.userNameTextView = convertView.findViewById(R.id.tv_user_name);
            mViewHolder.iconNameTextView = convertView.findViewById(R.id.tv_icon_name);
            mViewHolder.userImageView = convertView.findViewById(R.id.image_user_profile);
            mViewHolder.iconImageView = convertView.findViewById(R.id.image_side_bar_icon);
            mViewHolder.itemLayout = convertView.findViewById(R.id.layout_item_sidebar);

            convertView.setTag(mViewHolder);
        }else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // Each branch sets the visibility of every view, because a recycled row may still be laid
        // out for the other kind of entry.
        if(500 == drawerItemModelArrayList.get(position).getId()){
            mViewHolder.itemLayout.setVisibility(View.VISIBLE);
            Log.d("ImageUrl", drawerItemModelArrayList.get(position).getUrl());

            // Stored in the field just before loadImage, which reads it instead of taking a
            // parameter.
            imageUrl = drawerItemModelArrayList.get(position).getUrl();
            mViewHolder.iconImageView.setVisibility(View.GONE);
            mViewHolder.iconNameTextView.setVisibility(View.GONE);

            mViewHolder.userImageView.setVisibility(View.VISIBLE);
            mViewHolder.greetTextView.setVisibility(View.VISIBLE);
            mViewHolder.userNameTextView.setVisibility(View.VISIBLE);

            loadImage(mViewHolder.userImageView);

            mViewHolder.userNameTextView.setText(drawerItemModelArrayList.get(position).getName());
        }else {    // IF ID NOT BE 500 , THEN THE LAYOUT SHOULD BE ICONS AND NAME
            // The model's visibility value is applied to the row, its icon and its title, so the
            // model decides whether an icon row shows at all.
            mViewHolder.itemLayout.setVisibility(drawerItemModelArrayList.get(position).getVisibility());
            mViewHolder.userImageView.setVisibility(View.GONE);
            mViewHolder.greetTextView.setVisibility(View.GONE);
            mViewHolder.userNameTextView.setVisibility(View.GONE);

            mViewHolder.iconImageView.setVisibility(drawerItemModelArrayList.get(position).getVisibility());
            // The icon is a drawable resource id from the model and the text is its title.
            mViewHolder.iconImageView.setImageResource(drawerItemModelArrayList.get(position).getDrawable());
            mViewHolder.iconNameTextView.setVisibility(drawerItemModelArrayList.get(position).getVisibility());
            mViewHolder.iconNameTextView.setText(drawerItemModelArrayList.get(position).getTitle());
        }

        // A click listener is attached only to visible rows; the id is looked up at tap time from
        // the position captured in this call.
        if (mViewHolder.itemLayout.getVisibility() == View.VISIBLE) {
            mViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavigationItemClickListener.onNavigationItemClick(v,
                            drawerItemModelArrayList.get(position).getId());
                }
            });
        }
        return convertView;
    }

    /**
     * Caches a row's views on its tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private TelriVanTextView greetTextView, iconNameTextView;
        private TelriVanTextViewBold userNameTextView;
        private RelativeLayout itemLayout;
        private  TelriVanImageView userImageView, iconImageView;
    }


    private void loadImage(final TelriVanImageView userImageView){
        // First load: the cropped photo with a placeholder while it loads, with the cropped result
        // cached on disk.
        Glide.with(userImageView.getContext())
                .load(imageUrl)
                .asBitmap()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .placeholder(R.drawable.ic_place_holder)
                .into(userImageView);

        // Second load of the same URL, through a BitmapImageViewTarget that replaces the default
        // setResource so the bitmap can be wrapped before it is shown.
        Glide.with(userImageView.getContext())
                .load(imageUrl)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(userImageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(userImageView.getContext().getResources(), resource);
                        // A circular RoundedBitmapDrawable clips the square, centre-cropped bitmap
                        // to a circle, so the profile photo is drawn round.
                        circularBitmapDrawable.setCircular(true);
                        userImageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }
}
