package jp.fenroto.evenhead.common;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Amount field. Only digits get in, at most 9 of them, so the text is always empty or a number
 * that Integer.parseInt reads.
 */
public class ExtendNumEditText extends EditText {
    private static final int MAX_DIGITS = 9;

    public ExtendNumEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // Added to the filters from the layout; the digit filter comes first, so the length
        // limit counts digits only.
        InputFilter[] filters = getFilters();
        InputFilter[] all = new InputFilter[filters.length + 2];
        all[0] = new DigitFilter();
        all[1] = new InputFilter.LengthFilter(MAX_DIGITS);
        System.arraycopy(filters, 0, all, 2, filters.length);
        setFilters(all);
    }

    /**
     * Drops every character that is not 0-9, also from pasted or set text.
     */
    private static class DigitFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            StringBuilder digits = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if ('0' <= c && c <= '9') {
                    digits.append(c);
                }
            }
            // null keeps the source as it is.
            return digits.length() == end - start ? null : digits.toString();
        }
    }
}
