/*
 * The app's image view, the image counterpart of the TelriVan text views: an AppCompatImageView
 * (so XML tints and vector sources work on every API level) that the drawer rows use for the
 * user's photo and the item icons. It has the three view constructors, so it can be built in code
 * or inflated from XML by its full class name.
 */
package com.telrivan.missions.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TelriVanImageView extends AppCompatImageView {
    public TelriVanImageView(final Context context) {
        super(context);
    }

    public TelriVanImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TelriVanImageView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }
}
