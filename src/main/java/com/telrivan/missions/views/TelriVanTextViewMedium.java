/*
 * A text view that always draws its text in a medium-weight Roboto font read from the app's
 * assets; each constructor defers to the matching AppCompatTextView constructor, then sets the
 * typeface.
 */
package com.telrivan.missions.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TelriVanTextViewMedium extends AppCompatTextView {
    public TelriVanTextViewMedium(final Context context) {
        super(context);
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto.medium.ttf"));
    }

    public TelriVanTextViewMedium(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto.medium.ttf"));
    }

    public TelriVanTextViewMedium(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        // The typeface is set after super so it overrides whatever the inflated attributes or
        // defStyle chose; a missing asset makes createFromAsset throw.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto.medium.ttf"));
    }
}
