/*
 * Fills a grid with images from local file paths and lets the user pick up to maxNumberOfImages of
 * them, keeping the total size of the picked files at or under maxSize. Tapping an image toggles
 * its pick. A new pick is turned into a reduced copy through Utils.reduceBitMapFilePath, and the
 * copy's path and size are recorded. Undoing a pick takes that size off the total and passes the
 * copy to Utils.deleteFile. One shared checkbox listener writes each position's checked state into
 * a map, and getView reads it back so recycled cells show the right state; the pick count drives
 * the host's label, and getCheckedItems returns the reduced paths.
 */
package com.telrivan.missions.adapters;

import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telrivan.missions.R;
import com.telrivan.missions.activities.GalleryActivity;
import com.telrivan.missions.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Custom adapter to show images from local storage with check box features.
 */
public class MultipleSelectorImageAdapter extends BaseAdapter {

    /**
     * Image paths, one per grid cell; a cell's position indexes this list.
     */
    private final ArrayList<String> mUrlList;
    private final AppCompatActivity mContext;
    /**
     * Running total of the reduced copies' sizes, in whatever unit Utils.calculateFileSize
     * returns, compared against maxSize.
     */
    private float mSelectedImagesSize = 0;
    /**
     * Number of accepted picks; addSelectedItem raises it before the limit check and every undo
     * lowers it again.
     */
    private int mNumberOfImageSelected = 0;
    /**
     * Checked state per grid position, written only through mCheckedChangeListener; it keeps the
     * state of positions whose cells have been recycled.
     */
    private final SparseBooleanArray mSparseBooleanArray;
    /**
     * Maps a grid position to the path of its reduced copy; an entry exists only while that pick
     * is accepted.
     */
    private final SparseArray<String> selectedImage;
    private final TextView mTotalSelectedImage;
    /**
     * maxSize caps mSelectedImagesSize and maxNumberOfImages caps mNumberOfImageSelected.
     */
    private final int maxSize, maxNumberOfImages;

    public MultipleSelectorImageAdapter(AppCompatActivity context, ArrayList<String> urlList,
                                        TextView totalSelectedImage, int maxSize, int maxNumberOfImages) {
        mContext = context;
        mSparseBooleanArray = new SparseBooleanArray();
        mUrlList = urlList;
        mTotalSelectedImage = totalSelectedImage;
        this.maxSize = maxSize;
        this.maxNumberOfImages = maxNumberOfImages;
        selectedImage = new SparseArray<>();
    }

    @Override
    public int getCount() {
        return mUrlList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the path.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GridItemHolder gridItemHolder;
        // A new cell is inflated and its views are cached in a GridItemHolder on the view's tag; a
        // recycled cell reuses that holder.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            convertView = layoutInflater.inflate(R.layout.layout_item_multi_image_selector, parent, false);
            gridItemHolder = new GridItemHolder();
            gridItemHolder.checkBox = convertView.findViewById(R.id.checkBox1);
            gridItemHolder.imageView = convertView.findViewById(R.id.imageView1);
            convertView.setTag(gridItemHolder);
        } else {
            gridItemHolder = (GridItemHolder) convertView.getTag();
        }
        // Restores this position's checked state first, since a recycled cell may still show the
        // state of the position it held before.
        maintainingCheckItemOnScroll(gridItemHolder.checkBox, position);

        // The listener is set again on each bind so that it captures this call's position rather
        // than the one the recycled cell was first built for.
        gridItemHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox decides the toggle: checked means this tap undoes the pick,
                // unchecked means it adds one, and the label is refreshed after either.
                if (gridItemHolder.checkBox.isChecked()) {
                    removeSelectedItem(gridItemHolder.checkBox, position);
                } else {
                    addSelectedItem(gridItemHolder.checkBox, position);
                }
                showTextView();
            }
        });
        // RESULT caches the cropped bitmap on disk, and thumbnail(0.8f) shows a copy at 80% of the
        // size while the full load runs.
        Glide.with(gridItemHolder.imageView.getContext())
                .load(mUrlList.get(position))
                .asBitmap()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .thumbnail(0.8f)
                .placeholder(R.drawable.ic_place_holder)
                .into(gridItemHolder.imageView);
        return convertView;
    }

    private void maintainingCheckItemOnScroll(CheckBox checkBox, int position) {
        // The tag must hold the new position before setChecked runs, because the shared listener
        // fires on setChecked and writes to whatever position the tag holds; with a stale tag the
        // state would land on the cell's previous position.
        checkBox.setTag(position);
        checkBox.setOnCheckedChangeListener(mCheckedChangeListener);
        checkBox.setChecked(mSparseBooleanArray.get(position));
        // The checkbox is only seen while checked; INVISIBLE keeps its space so the cell layout
        // does not shift.
        if (mSparseBooleanArray.get(position)) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Undoes an accepted pick: setChecked(false) clears the map entry through the listener, and
     * the copy's size is measured before the path is handed to Utils.deleteFile, since the size is
     * read from the file.
     */
    private void removeSelectedItem(CheckBox checkBox, int position) {
        checkBox.setChecked(false);
        checkBox.setVisibility(View.INVISIBLE);
        String filePath = selectedImage.get(position);
        float removedFileLength = Utils.calculateFileSize(filePath);
        selectedImage.remove(position);
        Utils.deleteFile(filePath);
        mSelectedImagesSize -= removedFileLength;
        mNumberOfImageSelected--;
    }

    /**
     * setChecked(true) records the position as checked through the listener, and each rejection
     * below unchecks it, which records it as unchecked again.
     */
    private void addSelectedItem(CheckBox checkBox, int position) {
        checkBox.setChecked(true);
        checkBox.setVisibility(View.VISIBLE);
        // The count is raised before the limit check; showToastAndUnCheckItem lowers it again when
        // the limit is exceeded. For example, with maxNumberOfImages 3 the fourth pick makes the
        // count 4, and it is set back to 3.
        mNumberOfImageSelected++;
        if (mNumberOfImageSelected > maxNumberOfImages) {
            showToastAndUnCheckItem(checkBox);
        } else {
            String reducedFilePath = null;
            float reducedFilePathSize = 0;
            try {
                // This can throw IOException. The total and map are then left unchanged, and the
                // pick is undone: the checkbox is cleared and the count lowered again.
                reducedFilePath = Utils.reduceBitMapFilePath(mUrlList.get(position), false);
                reducedFilePathSize = Utils.calculateFileSize(reducedFilePath);
                selectedImage.put(position, reducedFilePath);
                mSelectedImagesSize += reducedFilePathSize;
            } catch (IOException e) {
                e.printStackTrace();
                checkBox.setChecked(false);
                checkBox.setVisibility(View.INVISIBLE);
                mNumberOfImageSelected--;
            }
            // With maxSize 10, a total of 7 and a reduced copy of size 4, the total becomes 11, so
            // the pick is undone, the total goes back to 7, and the copy leaves the map and is
            // passed to Utils.deleteFile.
            if (mSelectedImagesSize > maxSize) {
                showToastAndUnCheckItem(checkBox);
                mSelectedImagesSize -= reducedFilePathSize;
                selectedImage.remove(position);
                Utils.deleteFile(reducedFilePath);
            }
        }
    }

    /**
     * Builds a new list of reduced-copy paths; SparseArray keeps its keys in ascending order, so
     * the paths come out in grid order, not pick order.
     */
    public ArrayList<String> getCheckedItems() {
        ArrayList<String> stringArrayList = new ArrayList<>();
        for (int i = 0; i < selectedImage.size(); i++) {
            int key = selectedImage.keyAt(i);
            stringArrayList.add(selectedImage.get(key));
        }
        return stringArrayList;
    }

    /**
     * One listener serves every checkbox and reads the position from the checkbox tag, so the tag
     * must be set before any setChecked call.
     */
    private final CompoundButton.OnCheckedChangeListener
            mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mSparseBooleanArray.put((Integer) buttonView.getTag(), isChecked);
        }
    };

    /**
     * Hides the label at zero; otherwise it shows the singular string for one image and the plural
     * string for any other count, formatted with English digits.
     */
    private void showTextView() {
        if (mNumberOfImageSelected == 0) {
            mTotalSelectedImage.setVisibility(View.GONE);
        } else {
            mTotalSelectedImage.setVisibility(View.VISIBLE);
            if (mNumberOfImageSelected == 1) {
                mTotalSelectedImage.setText(String.format(Locale.ENGLISH,
                        mContext.getString(R.string.photo_selected), mNumberOfImageSelected));
            } else {
                mTotalSelectedImage.setText(String.format(Locale.ENGLISH,
                        mContext.getString(R.string.photos_selected), mNumberOfImageSelected));
            }
        }
    }

    private void showToastAndUnCheckItem(CheckBox checkBox) {
        // This assumes the host activity is always a GalleryActivity and gives it a prepared
        // toast. The toast is not shown again while it is still visible; a text toast has no
        // view from Android 11 on, and then it is shown.
        if (((GalleryActivity) mContext).toast != null) {
            boolean isShown = ((GalleryActivity) mContext).toast.getView() != null
                    && ((GalleryActivity) mContext).toast.getView().isShown();
            if (!isShown) {
                ((GalleryActivity)mContext).toast.show();
            }
        }
        checkBox.setChecked(false);
        checkBox.setVisibility(View.INVISIBLE);
        // Every caller has already raised the count for this pick, so lowering it here restores
        // the count from before the tap.
        mNumberOfImageSelected--;
    }

    /**
     * Caches a cell's two views so recycled cells skip findViewById.
     */
    private class GridItemHolder {
        private CheckBox checkBox;
        private ImageView imageView;
    }
}
