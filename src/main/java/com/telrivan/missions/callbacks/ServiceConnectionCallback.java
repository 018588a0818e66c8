package com.telrivan.missions.callbacks;

import android.support.customtabs.CustomTabsClient;

/**
 * Receives Custom Tabs service events forwarded from ServiceConnection.
 */
public interface ServiceConnectionCallback {
    // Callback for events when establishing or losing the connection to Custom Tabs
    // service.
    void onServiceConnected(CustomTabsClient client);
    void onServiceDisconnected();
}
