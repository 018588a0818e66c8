/*
 * The app's regular-weight text view: same pattern as the bold and medium views, using the regular
 * Roboto asset. Every constructor loads the font, so it holds whether the view is built in code or
 * inflated from XML; a missing asset file makes createFromAsset throw during construction.
 */
package com.telrivan.missions.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TelriVanTextView extends AppCompatTextView {
    public TelriVanTextView(final Context context) {
        super(context);
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto.regular.ttf"));
    }

    public TelriVanTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Set after super so any typeface from XML attributes or style is replaced by this one.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto.regular.ttf"));
    }

    public TelriVanTextView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto.regular.ttf"));
    }
}
