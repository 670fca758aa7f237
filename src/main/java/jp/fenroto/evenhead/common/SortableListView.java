package jp.fenroto.evenhead.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of the list screens. It behaves as a plain ListView.
 */
public class SortableListView extends ListView {
    public SortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
