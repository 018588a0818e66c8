/*
 * Forwards Custom Tabs service connect and disconnect events to a ServiceConnectionCallback
 * without keeping that callback reachable.
 */
package com.telrivan.missions.customtab;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

import com.telrivan.missions.callbacks.ServiceConnectionCallback;

import java.lang.ref.WeakReference;

/* Helper class to create a ServiceConnection that forwards its events to a weakly held callback. */
public class ServiceConnection extends CustomTabsServiceConnection {
    /**
     * Held weakly so the callback object can still be garbage collected; once it has been, events
     * are dropped silently.
     */
    private WeakReference<ServiceConnectionCallback> mConnectionCallback;

    public ServiceConnection(ServiceConnectionCallback connectionCallback) {
        mConnectionCallback = new WeakReference<ServiceConnectionCallback>(connectionCallback);
    }
    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        // get() returns null after the callback has been collected, so each event checks for it
        // before forwarding.
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if (connectionCallback != null){
            connectionCallback.onServiceConnected(client);
        }
    }

    /**
     * The component name is not passed on to the callback.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        ServiceConnectionCallback connectionCallback = mConnectionCallback.get();
        if (connectionCallback != null) {
            connectionCallback.onServiceDisconnected();
        }
    }
}
