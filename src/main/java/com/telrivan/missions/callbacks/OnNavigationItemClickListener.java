/*
 * Tells a listener which navigation item view was clicked, and its position.
 */
package com.telrivan.missions.callbacks;

import android.view.View;

public interface OnNavigationItemClickListener {
    void onNavigationItemClick(View v, int position);
}
