package com.alnoto.walle.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of marks, one per page (the children the layout gives it); the current page's mark is fully
 * shown, the others faded.
 */
public class SimpleScreenIndicatorWidget extends LinearLayout {
    public SimpleScreenIndicatorWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup() {
        // Marks the first page; the marks must already be children.
        setCurrent(0);
    }

    /** The number of pages. */
    public int getCount() {
        return getChildCount();
    }

    public void setCurrent(int page) {
        for (int i = 0; i < getChildCount(); i++) {
            // A page outside 0 to count-1 leaves every mark faded.
            getChildAt(i).setAlpha(i == page ? 1.0f : 0.3f);
        }
    }
}
