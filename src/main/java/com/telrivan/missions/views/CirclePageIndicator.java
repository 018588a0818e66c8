/*
 * Page indicator for a ViewPager: one dot per page in a centred row, the current page's dot filled
 * in the app's green and the others grey. It follows the pager as its OnPageChangeListener, so the
 * filled dot slides along while the user swipes, and forwards every page event to the listener set
 * with setOnPageChangeListener. Bound with setViewPager, which needs the pager's adapter to be set
 * first; notifyDataSetChanged redraws it after the page count changes.
 */
package com.telrivan.missions.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Keeps two pieces of drawing state, currentPage and pageOffset, which the pager callbacks and
 * setCurrentItem write and onDraw reads to place the filled dot over or between the grey ones. Its
 * size comes from the adapter's page count at measure time, and notifyDataSetChanged re-runs both
 * measuring and drawing. Binding a new pager first detaches the indicator from the old one.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private static final int COLOR_PAGE = 0xFFBDBDBD;
    private static final int COLOR_CURRENT = 0xFF91BB3F;

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius and the space between two dots, in pixels.
     */
    private final float radius;
    private final float gap;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    /**
     * How far, 0 to 1, the pager has scrolled from currentPage towards the next page.
     */
    private float pageOffset;

    public CirclePageIndicator(final Context context) {
        this(context, null);
    }

    public CirclePageIndicator(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Sizes are given in dp and scaled to pixels; at density 2 the radius is 8px and the gap
        // 16px.
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        gap = 8 * density;
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(COLOR_PAGE);
        currentPaint.setStyle(Paint.Style.FILL);
        currentPaint.setColor(COLOR_CURRENT);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again returns early, so the indicator is never added as its
        // listener twice.
        if (viewPager == view) {
            return;
        }
        // Checked before the old pager is released, so a failing call leaves the earlier binding
        // in place.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        // Starts from the pager's current page at rest, so the dot is right before any scroll
        // event arrives.
        currentPage = viewPager.getCurrentItem();
        pageOffset = 0;
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        // The state is set directly as well, with the offset cleared, so the next draw shows the
        // dot resting on item.
        currentPage = item;
        pageOffset = 0;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page on the left of the scroll and positionOffset the fraction towards
        // the next one; halfway from page 2 to page 3 gives 2 and 0.5, drawing the dot midway.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        pageOffset = 0;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Scroll state changes are only forwarded; they do not affect the dots.
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    private int getPageCount() {
        // With no pager or no adapter the count is 0, so the view measures to its padding and
        // draws nothing.
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // For 3 pages, radius 8 and gap 16 with no padding this is 3*16 + 2*16 = 80px wide and
        // 16px high; max keeps zero pages from subtracting a gap.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + count * 2 * radius + Math.max(0, count - 1) * gap);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float step = 2 * radius + gap;
        float rowWidth = count * 2 * radius + (count - 1) * gap;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Centres the row in the content area; firstX is the centre of the first dot, so a
        // 100px-wide view with the row above gives dots at 18, 50 and 82.
        float firstX = getPaddingLeft() + (contentWidth - rowWidth) / 2 + radius;
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float y = getPaddingTop() + contentHeight / 2;

        for (int i = 0; i < count; i++) {
            canvas.drawCircle(firstX + i * step, y, radius, pagePaint);
        }
        // Clamps to the last dot so a current page beyond a shrunk count still draws inside the
        // row; page 1 with offset 0.5 puts the dot at 18 + 1.5*32 = 66.
        int page = Math.min(currentPage, count - 1);
        canvas.drawCircle(firstX + (page + pageOffset) * step, y, radius, currentPaint);
    }
}
