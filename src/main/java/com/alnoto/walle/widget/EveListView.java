package com.alnoto.walle.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The recordings list: a ListView whose row taps go to one action listener.
 */
public class EveListView extends ListView {
    public EveListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemActionListener(OnItemClickListener listener) {
        // Only an alias; a later call to either method replaces the other's listener.
        setOnItemClickListener(listener);
    }
}
