package com.telrivan.missions.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.telrivan.missions.R;
import com.telrivan.missions.callbacks.SelectedNearByPlaceCallback;
import com.telrivan.missions.models.NearByLocation;

import java.util.ArrayList;

/**
 *  <h1>{@link NearByPlaceAdapter} class</h1>
 *  <p>
 *  This is the adapter class, which is used for setting up all
 *  the near by list in the recycler view
 *  </p>
 */
public class NearByPlaceAdapter extends RecyclerView.Adapter<NearByPlaceAdapter.NearByPlaceViewHolder> {

    /**
     * {@link NearByPlaceAdapter#nearByPlaceList} is {@link ArrayList} type list,
     * which contains all the near by places
     */
    private ArrayList<NearByLocation> nearByPlaceList;

    /**
     * {@link NearByPlaceAdapter#context} binds the adapter class to the specific context
     */
    private Context context;

    /**
     * {@link NearByPlaceAdapter#selectedNearByPlaceCallback} for passing the selected place back to the caller
     */
    private SelectedNearByPlaceCallback selectedNearByPlaceCallback;


    public NearByPlaceAdapter(Context context, ArrayList<NearByLocation> nearByPlaceList,
                              SelectedNearByPlaceCallback selectedNearByPlaceCallback) {
        this.context = context;
        this.nearByPlaceList = nearByPlaceList;
        this.selectedNearByPlaceCallback = selectedNearByPlaceCallback;
    }


    @Override
    public NearByPlaceAdapter.NearByPlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so width and height from the item XML's root are not applied.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_near_by_place, null);
        return new NearByPlaceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(NearByPlaceViewHolder holder, int position) {
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read from the view tag set on each bind, not captured from the
                // method argument.
                int clickedPosition = (int) view.getTag();
                if (selectedNearByPlaceCallback != null) {
                    selectedNearByPlaceCallback.selectedNearByPlace(nearByPlaceList.get(clickedPosition));
                }
            }
        });
        holder.parentLayout.setTag(position);
        // This uses the holder's adapter position, while the tag above uses the bind argument; the
        // two match during a normal bind.
        NearByLocation nearByLocation = nearByPlaceList.get(holder.getAdapterPosition());
        holder.placeName.setText(nearByLocation.getPlaceName());
        holder.placeAddress.setText(nearByLocation.getPlaceAddress());
    }


    // This method is not in use right now
    private void loadImage(NearByPlaceViewHolder holder) {
        PhotoMetadata photoMetadata = nearByPlaceList.get(holder.getAdapterPosition()).getPhotoMetadata();
        if (photoMetadata != null) {
            String placeAttribution = photoMetadata.getAttributions();
            // The photo URL is cut out of the attribution markup. It takes the text from two
            // characters after the first '=' up to two characters before the first '>'. If the
            // markup lacks either character, substring throws.
            int startIndex = placeAttribution.indexOf("=");
            int endIndex = placeAttribution.indexOf(">") - 1;
            placeAttribution = placeAttribution.substring(startIndex + 2, endIndex);
            Glide.with(holder.placeIcon.getContext())
                    .load(placeAttribution)
                    .asBitmap()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .thumbnail(0.8f)
                    .placeholder(R.drawable.ic_place_holder)
                    .into(holder.placeIcon);
        }
    }


    @Override
    public int getItemCount() {
        return nearByPlaceList.size();
    }


    /**
     * This view holder contains views from XML file
     * <p>
     * These view are used for displaying the Near By places
     * near by current location
     * </p>
     */
    class NearByPlaceViewHolder extends RecyclerView.ViewHolder {
        final RelativeLayout parentLayout;
        final ImageView placeIcon;
        final TextView placeName, placeAddress;

        private NearByPlaceViewHolder(View itemView) {
            super(itemView);
            parentLayout = itemView.findViewById(R.id.layout_parent);
            placeIcon = itemView.findViewById(R.id.iv_place_icon);
            placeName = itemView.findViewById(R.id.tv_place_name);
            placeAddress = itemView.findViewById(R.id.tv_place_address);
        }
    }
}
