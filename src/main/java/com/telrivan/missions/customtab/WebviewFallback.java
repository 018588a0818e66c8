/*
 * Fallback for devices where no browser serves custom tabs: opens the page with a plain
 * ACTION_VIEW intent, so whatever app handles web pages shows it. When no app can, the failure is
 * logged and the user stays where they are.
 */
package com.telrivan.missions.customtab;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class WebviewFallback implements CustomTabActivityHelper.CustomTabFallback {

    @Override
    public void openUri(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(WebviewFallback.class.getSimpleName(), "No app can open " + uri, e);
        }
    }
}
