/*
 * Pages full screen through the photos chosen for an image step (the static
 * ImageQuestionTypeFragment.selectedImagesPath list, through SlideImageAdapter), opening at the
 * "position" extra. The toolbar shows "n of total" and a remove action that takes the shown photo
 * out of the list. Leaving returns RESULT_OK, so ImageQuestionTypeFragment (request code 205)
 * redraws its grid from the list.
 */
package com.telrivan.missions.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.telrivan.missions.R;
import com.telrivan.missions.adapters.SlideImageAdapter;
import com.telrivan.missions.fragments.ImageQuestionTypeFragment;

public class SlideImageActivity extends AppCompatActivity {

    private static final int MENU_REMOVE_ID = 1;

    private ViewPager viewPager;
    private SlideImageAdapter slideImageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_image);

        Toolbar toolbar = findViewById(R.id.slide_image_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The list is static and may be gone if the process was restarted; then there is nothing
        // to page through.
        if (ImageQuestionTypeFragment.selectedImagesPath == null
                || ImageQuestionTypeFragment.selectedImagesPath.isEmpty()) {
            finishWithResult();
            return;
        }

        viewPager = findViewById(R.id.slide_image_pager);
        slideImageAdapter = new SlideImageAdapter(this);
        viewPager.setAdapter(slideImageAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
            }
        });
        int position = getIntent().getIntExtra("position", 0);
        if (position >= 0 && position < slideImageAdapter.getCount()) {
            viewPager.setCurrentItem(position, false);
        }
        updateTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem removeItem = menu.add(Menu.NONE, MENU_REMOVE_ID, Menu.NONE, R.string.slide_image_remove);
        removeItem.setIcon(android.R.drawable.ic_menu_delete);
        removeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REMOVE_ID) {
            removeCurrentImage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Takes the shown photo out of the chosen list; the photo file itself stays on the device. The
     * last photo removed closes the viewer.
     */
    private void removeCurrentImage() {
        int current = viewPager.getCurrentItem();
        if (current < 0 || current >= ImageQuestionTypeFragment.selectedImagesPath.size()) {
            return;
        }
        ImageQuestionTypeFragment.selectedImagesPath.remove(current);
        if (ImageQuestionTypeFragment.selectedImagesPath.isEmpty()) {
            finishWithResult();
            return;
        }
        slideImageAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(Math.min(current, slideImageAdapter.getCount() - 1), false);
        updateTitle();
    }

    private void updateTitle() {
        if (getSupportActionBar() != null && slideImageAdapter != null) {
            getSupportActionBar().setTitle((viewPager.getCurrentItem() + 1) + " " + getString(R.string.of)
                    + " " + slideImageAdapter.getCount());
        }
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }
}
