/*
 * The launcher screen. It shows the app name briefly, then hands on to DashboardActivity when a
 * user is signed in (an API key is stored) or to LoginActivity otherwise, and finishes so Back
 * never returns to it. SendLogActivity also restarts the app here after a crash report.
 */
package com.telrivan.missions.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.telrivan.missions.R;
import com.telrivan.missions.utils.SavedPreference;

public class SplashActivity extends AppCompatActivity {

    /**
     * How long the splash stays on screen, in milliseconds.
     */
    private static final long SPLASH_DELAY = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable openNextScreen = new Runnable() {
        @Override
        public void run() {
            // The choice is made when the delay ends, not in onCreate, so a sign-in state changed
            // meanwhile is respected.
            Class<?> next = TextUtils.isEmpty(new SavedPreference(SplashActivity.this).getApiKey())
                    ? LoginActivity.class : DashboardActivity.class;
            startActivity(new Intent(SplashActivity.this, next));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handler.postDelayed(openNextScreen, SPLASH_DELAY);
    }

    /**
     * Leaving the splash early (Back) cancels the pending hand-over, so nothing opens afterwards.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(openNextScreen);
        super.onDestroy();
    }
}
