/*
 * Shows the three tutorial pages of TutorialAdapter in a ViewPager, with a page indicator, a Skip
 * button and a Next button that reads Done on the last page. The "isFirstTime" extra tells where
 * finishing leads: after the first login it goes on to DashboardActivity, otherwise (opened from
 * the drawer) it simply closes and the dashboard shows again. Back steps to the previous page and
 * finishes from the first one.
 */
package com.telrivan.missions.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.telrivan.missions.R;
import com.telrivan.missions.adapters.TutorialAdapter;
import com.telrivan.missions.views.PageIndicator;

public class TutorialsActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private TutorialAdapter tutorialAdapter;
    private TextView nextButton;
    private boolean isFirstTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorials);

        isFirstTime = getIntent().getBooleanExtra("isFirstTime", false);

        viewPager = findViewById(R.id.tutorial_view_pager);
        tutorialAdapter = new TutorialAdapter(this);
        viewPager.setAdapter(tutorialAdapter);

        // The indicator takes over the pager's page listener and forwards the events to ours.
        PageIndicator pageIndicator = findViewById(R.id.tutorial_page_indicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNextButton();
            }
        });

        nextButton = findViewById(R.id.btn_tutorial_next);
        nextButton.setOnClickListener(this);
        findViewById(R.id.btn_tutorial_skip).setOnClickListener(this);
        updateNextButton();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_tutorial_next:
                if (isLastPage()) {
                    finishTutorial();
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
                break;
            case R.id.btn_tutorial_skip:
                finishTutorial();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        } else {
            finishTutorial();
        }
    }

    private boolean isLastPage() {
        return viewPager.getCurrentItem() >= tutorialAdapter.getCount() - 1;
    }

    private void updateNextButton() {
        nextButton.setText(isLastPage() ? getString(R.string.tutorial_done) : getString(R.string.next));
    }

    /**
     * A first-time user has no screen behind this one (the login screen finished), so the
     * dashboard is opened; otherwise the dashboard that opened the tutorial is still there.
     */
    private void finishTutorial() {
        if (isFirstTime) {
            startActivity(new Intent(this, DashboardActivity.class));
        }
        finish();
    }
}
