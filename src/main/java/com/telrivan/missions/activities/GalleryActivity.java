/*
 * Lets the user pick images from the device's external image store. Once the storage permission is
 * held or granted, MediaStore is queried newest first. Paths whose size Utils.calculateFileSize
 * reports as zero or less are dropped, and the rest go to a MultipleSelectorImageAdapter in a
 * grid, together with the limits from the maxSize and numberOfImag extras. The Done menu item
 * returns the adapter's checked paths with RESULT_OK, and a denied permission finishes the
 * activity without setting a result.
 */
package com.telrivan.missions.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrivan.missions.R;
import com.telrivan.missions.adapters.MultipleSelectorImageAdapter;
import com.telrivan.missions.utils.TelriVanCustomDialog;
import com.telrivan.missions.utils.Utils;

import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity {
    /**
     * Built once in onCreate and cancelled before the screen is left, so it doesn't stay up after
     * the screen closes.
     */
    public Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        Toolbar toolbar = findViewById(R.id.gallery_activity_toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle();
        addingBackArrowOnToolbar();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Request code 207 ties this request to the check in onRequestPermissionsResult. Until the
        // grant arrives, the grid has no adapter.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new
                    String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 207);
        } else {
            showPicInGridView();
        }
        initializingTheToast();
    }

    @SuppressLint("ShowToast")
    private void initializingTheToast() {
        // The message ends with the initialMaxSize extra, or with 0 when the extra is absent. The
        // toast is only created here and not shown, hence the lint suppression.
        toast = Toast.makeText(GalleryActivity.this, getString(R.string.image_selection_limit_message)
                + getIntent().getIntExtra("initialMaxSize", 0), Toast.LENGTH_SHORT);
    }

    private void addingBackArrowOnToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    private void setToolbarTitle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.gallery));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 207) {
            // An empty grantResults array, as from a cancelled request, is treated like a denial
            // and closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPicInGridView();
            } else {
                finish();
            }
        }
    }

    private void showPicInGridView() {
        TextView selectedImageText = findViewById(R.id.text_selectedImage);
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        ArrayList<String> images = new ArrayList<>();
        if (imageCursor != null) {
            // Every row is visited by position, and its DATA column gives a file path.
            for (int i = 0; i < imageCursor.getCount(); i++) {
                imageCursor.moveToPosition(i);
                int columnIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                String imagePath = imageCursor.getString(columnIndex);
                // Only paths with a computed size above zero are kept.
                if (Utils.calculateFileSize(imagePath) > 0.0f) {
                    images.add(imagePath);
                }
            }
            imageCursor.close();
        }
        // When no usable image is found, a message dialog appears instead of the grid and the
        // activity stays open.
        if (images.size() != 0) {
            // maxSize and numberOfImag default to 0 when the caller leaves them out.
            MultipleSelectorImageAdapter adapter = new MultipleSelectorImageAdapter(GalleryActivity.this, images, selectedImageText, getIntent().getIntExtra("maxSize", 0), getIntent().getIntExtra("numberOfImag", 0));
            GridView gridView = findViewById(R.id.gridView);
            gridView.setAdapter(adapter);
        } else {
            TelriVanCustomDialog dialog = TelriVanCustomDialog.newInstance(getString(R.string.text_no_image));
            if (!dialog.isAdded()) {
                dialog.show(getSupportFragmentManager(), null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_selector, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            GridView gridView = findViewById(R.id.gridView);
            MultipleSelectorImageAdapter multipleSelectorImageAdapter = (MultipleSelectorImageAdapter) gridView.getAdapter();
            // With no usable image, or before the permission is granted, the grid has no adapter
            // and nothing is picked.
            ArrayList<String> list = multipleSelectorImageAdapter != null
                    ? multipleSelectorImageAdapter.getCheckedItems() : new ArrayList<String>();
            if (toast != null) {
                toast.cancel();
            }
            Intent intent = new Intent();
            // The checked paths go back as a Serializable ArrayList extra under
            // "selectedItemList", which the caller reads from the result intent.
            intent.putExtra("selectedItemList", list);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The toast is cancelled before leaving, so it doesn't stay on screen over the previous
        // activity. A text toast has no view to ask whether it is showing from Android 11 on, and
        // cancelling one that is gone does nothing.
        if (toast != null) {
            toast.cancel();
        }
        super.onBackPressed();
    }
}
