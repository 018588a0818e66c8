/*
 * A text view that always draws its text in a bold Roboto font read from the app's assets; each
 * constructor defers to the matching AppCompatTextView constructor, then sets the typeface.
 */
package com.telrivan.missions.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TelriVanTextViewBold extends AppCompatTextView {
    public TelriVanTextViewBold(final Context context) {
        super(context);
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto.bold.ttf"));
    }

    public TelriVanTextViewBold(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto.bold.ttf"));
    }

    public TelriVanTextViewBold(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        // Setting the typeface after super replaces any typeface applied by XML attributes or
        // defStyle; createFromAsset throws if the asset file is missing.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto.bold.ttf"));
    }
}
