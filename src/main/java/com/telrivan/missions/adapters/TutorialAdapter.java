/*
 * Supplies a ViewPager with three fixed tutorial pages, each inflated from its own layout chosen
 * by position. The page at position 0 builds one row per entry of the text array, pairing each
 * with an icon from a matching array. The other two pages set their description through
 * Utils.getColoredString, passing the description, the next or swipe_down string, and the light
 * green color.
 */
package com.telrivan.missions.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrivan.missions.R;
import com.telrivan.missions.utils.Utils;

public class TutorialAdapter extends PagerAdapter {

    private LayoutInflater layoutInflater;
    private Context context;

    /**
     * Must equal the number of switch cases in instantiateItem. A position with no case leaves
     * view null, and addView then throws.
     */
    private static final int TUTORIAL_PAGE_COUNT = 3;

    public TutorialAdapter(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return TUTORIAL_PAGE_COUNT;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        // Position 0 inflates tutorail_page_3, and positions 1 and 2 inflate pages 4 and 5.
        switch (position) {
            case 0:
                view = layoutInflater.inflate(R.layout.tutorail_page_3, container, false);
                // The view with this id must be a LinearLayout, as setTutorialPage1Views takes
                // that type.
                setTutorialPage1Views(view.findViewById(R.id.tutorial_detail_layout));
                break;
            case 1:
                view = layoutInflater.inflate(R.layout.tutorail_page_4, container, false);

                TextView tvDescription = view.findViewById(R.id.tv_description);
                tvDescription.setText(Utils.getColoredString(context.getString(R.string.tutorial_description_4),
                        context.getString(R.string.next), ContextCompat.getColor(context, R.color.colorLightGreen)));
                break;
            case 2:
                view = layoutInflater.inflate(R.layout.tutorail_page_5, container, false);

                TextView tvDescription2 = view.findViewById(R.id.tv_description);
                tvDescription2.setText(Utils.getColoredString(context.getString(R.string.tutorial_description_5),
                                context.getString(R.string.swipe_down), ContextCompat.getColor(context, R.color.colorLightGreen)));
                break;
        }
        // The view added here is also returned as the page key, matched by identity in
        // isViewFromObject and removed in destroyItem.
        container.addView(view);
        return view;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Adds one child row per entry of tutorial_detail_array, taking the icon at the same index. If
     * the icon array is shorter, getResourceId returns -1 for the missing entries. The TypedArray
     * is recycled once the rows are built.
     */
    private void setTutorialPage1Views(LinearLayout tutorialLayout) {
        String[] tutorialText = context.getResources().getStringArray(R.array.tutorial_detail_array);
        TypedArray tutorialIcons = context.getResources().obtainTypedArray(R.array.tutorial_detail_icon_array);
        View childView;

        // Loops over the text array, so the text array sets the row count. For example, 4 texts
        // and 4 icons give 4 rows.
        for (int i = 0; i < tutorialText.length; i++) {
            childView = layoutInflater.inflate(R.layout.tutorial_detail_layout_child_view, tutorialLayout, false);
            ImageView tutorialIconView = childView.findViewById(R.id.tutorial_icon_view);
            TextView tutorialTextView = childView.findViewById(R.id.tutorial_text_view);

            tutorialTextView.setText(tutorialText[i]);
            tutorialIconView.setImageResource(tutorialIcons.getResourceId(i, -1));

            tutorialLayout.addView(childView);
        }
        tutorialIcons.recycle();
    }
}
