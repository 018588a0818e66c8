/*
 * Checks the app's start with nobody signed in: the package's launch intent must name the splash
 * screen, and after two seconds of main-looper time the splash must have started the sign-in
 * screen.
 */
package com.telrivan.missions;

import android.content.Intent;

import com.telrivan.missions.activities.LoginActivity;
import com.telrivan.missions.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTestBase {
    @Test
    public void launcherOpensSignInWhenNobodyIsSignedIn() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // Starting the splash with the launch intent itself, not an empty one, follows the same
        // path as a tap on the launcher icon.
        SplashActivity splash = start(SplashActivity.class, launch);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
