package jp.fenroto.evenhead.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field of the app. It behaves as a plain EditText.
 */
public class ExtendEditText extends EditText {
    public ExtendEditText(Context context) {
        super(context);
    }

    public ExtendEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
