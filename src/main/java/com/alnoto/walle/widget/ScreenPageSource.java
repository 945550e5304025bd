package com.alnoto.walle.widget;

import android.view.View;

/** Gives EveScrollScreen its pages. */
public interface ScreenPageSource {
    /**
     * Called once per indicator mark, index 0 upward, on each setPageSource.
     */
    View createPageView(int index);
}
