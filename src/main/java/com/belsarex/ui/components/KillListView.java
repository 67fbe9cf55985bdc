/*
 * A ListView with no added behavior; each constructor forwards to the matching ListView one, so
 * layouts can inflate it with or without a style.
 */
package com.belsarex.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class KillListView extends ListView {

	public KillListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KillListView(Context context, AttributeSet attrs) {
       super(context, attrs);
    }

    public KillListView(Context context) {
       super(context);
    }
}
