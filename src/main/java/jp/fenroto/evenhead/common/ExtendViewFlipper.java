package jp.fenroto.evenhead.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * Page flipper of the list screens. It behaves as a plain ViewFlipper.
 */
public class ExtendViewFlipper extends ViewFlipper {
    public ExtendViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
