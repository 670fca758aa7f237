package jp.fenroto.evenhead.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog of a background job. It shows a bar that ProgressTask fills from the
 * StateOfProgress; the caller sets the message ("読込中" and the like).
 */
@SuppressWarnings("deprecation")
public class ProgressDlg extends ProgressDialog {
    public ProgressDlg(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setIndeterminate(false);
    }
}
