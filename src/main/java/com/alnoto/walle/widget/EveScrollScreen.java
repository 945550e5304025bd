package com.alnoto.walle.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Pages side by side, one screen wide each, swiped one at a time. The pages come from a
 * ScreenPageSource, as many as the indicator has marks; the indicator is told the current page.
 */
public class EveScrollScreen extends HorizontalScrollView {
    private final LinearLayout pages;
    private SimpleScreenIndicatorWidget indicator;
    private int current;

    public EveScrollScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        pages = new LinearLayout(context);
        // One horizontal row as the scroll view's only child, holding every page.
        addView(pages, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setIndicator(SimpleScreenIndicatorWidget indicator) {
        this.indicator = indicator;
    }

    public void setPageSource(ScreenPageSource source) {
        pages.removeAllViews();
        // Pages are the display's width, while snapping steps by this view's width.
        int width = getResources().getDisplayMetrics().widthPixels;
        // The indicator must be set before this, since it decides the page count.
        for (int i = 0; i < indicator.getCount(); i++) {
            pages.addView(source.createPageView(i), new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        current = 0;
    }

    /** Scrolls to the page and marks it current. */
    public void snapToPage(int page) {
        // Clamped to the existing pages; with none, page 0.
        current = Math.max(0, Math.min(page, pages.getChildCount() - 1));
        smoothScrollTo(current * getWidth(), 0);
        indicator.setCurrent(current);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // a swipe over a quarter of the screen turns the page
            int dx = getScrollX() - current * getWidth();
            // Width 1080: a drag past 270 pixels from the current page moves one page, less snaps
            // back.
            snapToPage(current + (dx > getWidth() / 4 ? 1 : dx < -getWidth() / 4 ? -1 : 0));
            // Consumes the release, so the snap replaces any scroll the super call started.
            return true;
        }
        return handled;
    }
}
