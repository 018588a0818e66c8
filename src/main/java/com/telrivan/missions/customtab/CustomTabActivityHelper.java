/*
 * Keeps the connection to a browser's Custom Tabs service for one activity and opens pages in a
 * custom tab. bindCustomTabsService connects, through a ServiceConnection that forwards to this
 * helper, to a browser that serves custom tabs; once connected the browser is warmed up and the
 * ConnectionCallback is told, after which getSession and mayLaunchUrl work. openCustomTab opens a
 * page in such a browser, or hands it to the CustomTabFallback when no installed browser serves
 * custom tabs.
 */
package com.telrivan.missions.customtab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsSession;

import com.telrivan.missions.callbacks.ServiceConnectionCallback;

import java.util.ArrayList;
import java.util.List;

public class CustomTabActivityHelper implements ServiceConnectionCallback {

    private CustomTabsSession mCustomTabsSession;
    private CustomTabsClient mClient;
    private ServiceConnection mConnection;
    private ConnectionCallback mConnectionCallback;

    /**
     * Opens the uri in a custom tab of a browser that serves one. A null customTabsIntent (the
     * service was not connected yet) opens a plain custom tab. With no such browser the fallback
     * opens the uri, if one was given.
     */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri,
            CustomTabFallback fallback) {
        String packageName = getPackageNameToUse(activity);
        if (packageName == null) {
            if (fallback != null) {
                fallback.openUri(activity, uri);
            }
            return;
        }
        CustomTabsIntent intent = customTabsIntent != null
                ? customTabsIntent : new CustomTabsIntent.Builder().build();
        intent.intent.setPackage(packageName);
        intent.launchUrl(activity, uri);
    }

    /**
     * The package of a browser that handles web pages and offers the Custom Tabs service, the
     * default browser first; null when there is none.
     */
    private static String getPackageNameToUse(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        List<String> browsers = new ArrayList<>();
        List<ResolveInfo> handlers = packageManager.queryIntentActivities(viewIntent, 0);
        if (handlers != null) {
            for (ResolveInfo info : handlers) {
                if (info.activityInfo != null && !browsers.contains(info.activityInfo.packageName)) {
                    browsers.add(info.activityInfo.packageName);
                }
            }
        }
        return CustomTabsClient.getPackageName(context, browsers);
    }

    /**
     * Unbinds the activity from the Custom Tabs service; nothing happens when it is not bound.
     */
    public void unbindCustomTabsService(Activity activity) {
        if (mConnection == null) {
            return;
        }
        activity.unbindService(mConnection);
        mClient = null;
        mCustomTabsSession = null;
        mConnection = null;
    }

    /**
     * The session of the connected service, created on first use; null while not connected.
     */
    public CustomTabsSession getSession() {
        if (mClient == null) {
            mCustomTabsSession = null;
        } else if (mCustomTabsSession == null) {
            mCustomTabsSession = mClient.newSession(null);
        }
        return mCustomTabsSession;
    }

    /**
     * Receives the connect and disconnect events; null stops them.
     */
    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        this.mConnectionCallback = connectionCallback;
    }

    /**
     * Binds the activity to a browser's Custom Tabs service, unless it is already bound or no
     * browser offers the service.
     */
    public void bindCustomTabsService(Activity activity) {
        if (mClient != null || mConnection != null) {
            return;
        }
        String packageName = getPackageNameToUse(activity);
        if (packageName == null) {
            return;
        }
        mConnection = new ServiceConnection(this);
        if (!CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection)) {
            mConnection = null;
        }
    }

    /**
     * Tells the browser the uri will probably be opened, so it can start loading it. Returns false
     * when not connected.
     */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        if (mClient == null) {
            return false;
        }
        CustomTabsSession session = getSession();
        if (session == null) {
            return false;
        }
        return session.mayLaunchUrl(uri, extras, otherLikelyBundles);
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        mClient = client;
        mClient.warmup(0L);
        if (mConnectionCallback != null) {
            mConnectionCallback.onCustomTabsConnected();
        }
    }

    @Override
    public void onServiceDisconnected() {
        mClient = null;
        mCustomTabsSession = null;
        if (mConnectionCallback != null) {
            mConnectionCallback.onCustomTabsDisconnected();
        }
    }

    /**
     * Told when the Custom Tabs service is connected or lost.
     */
    public interface ConnectionCallback {
        void onCustomTabsConnected();

        void onCustomTabsDisconnected();
    }

    /**
     * Opens the uri some other way when no browser serves custom tabs.
     */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }
}
