package jp.fenroto.evenhead.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * Spinner whose popup is a dialog of its own, shown only when the owner has no other dialog
 * open. The owner's dialog flag is set through ClickCheckListener when the popup opens and
 * cleared when it closes. The popup is saved and reopened across a rotation through
 * saveManagedDialogs and restoreManagedDialogs.
 */
public class ExtendSpinner extends Spinner {
    /**
     * The owner's dialog flag.
     */
    public interface ClickCheckListener {
        void openDialog();

        boolean isDialogOpening();

        void closeDialog();
    }

    private static final String KEY_IS_SHOWING = "is showing";

    private ClickCheckListener m_listener = null;

    /** The popup while it is showing, else null. */
    private AlertDialog m_popup = null;

    /** True from restoreManagedDialogs until the posted reopen runs. */
    private boolean m_is_restore_pending = false;

    public ExtendSpinner(Context context, AttributeSet attrs) {
        // Dialog mode, so the Spinner's own drop-down cannot be opened by touch and drag.
        super(context, attrs, android.R.attr.spinnerStyle, MODE_DIALOG);
    }

    public void setClickCheckListener(ClickCheckListener listener) {
        m_listener = listener;
    }

    /**
     * Opens the popup instead of the Spinner's own one. A tap while the owner has a dialog open
     * is ignored.
     */
    @Override
    public boolean performClick() {
        if (m_listener != null && m_listener.isDialogOpening()) {
            return true;
        }
        if (m_popup != null || m_is_restore_pending || getAdapter() == null) {
            return true;
        }
        playSoundEffect(SoundEffectConstants.CLICK);
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        if (m_listener != null) {
            m_listener.openDialog();
        }
        showPopup();
        return true;
    }

    /**
     * Dismisses the popup without telling the listener (call from onDestroy or Dialog.onStop,
     * after saveManagedDialogs). The owner keeps its flag, and the popup is reopened from the
     * saved state.
     */
    public void closeDialog() {
        m_is_restore_pending = false;
        if (m_popup != null) {
            AlertDialog popup = m_popup;
            m_popup = null;
            popup.dismiss();
        }
    }

    /**
     * @return whether the popup is showing, for restoreManagedDialogs
     */
    public Bundle saveManagedDialogs() {
        Bundle state = new Bundle();
        state.putBoolean(KEY_IS_SHOWING, m_popup != null || m_is_restore_pending);
        return state;
    }

    /**
     * Reopens the popup if it was showing. The reopen is posted, so it comes after this view is
     * attached and shows above a dialog this spinner is in. The listener is not told: the owner
     * restores its own flag.
     */
    public void restoreManagedDialogs(Bundle state) {
        if (state == null || !state.getBoolean(KEY_IS_SHOWING)) {
            return;
        }
        m_is_restore_pending = true;
        post(new ReopenPopup());
    }

    private class ReopenPopup implements Runnable {
        @Override
        public void run() {
            if (!m_is_restore_pending) {
                return;
            }
            m_is_restore_pending = false;
            Activity activity = getActivity();
            if (m_popup != null || getAdapter() == null
                    || (activity != null && activity.isFinishing())) {
                return;
            }
            showPopup();
        }
    }

    private void showPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        CharSequence prompt = getPrompt();
        if (prompt != null) {
            builder.setTitle(prompt);
        }
        builder.setSingleChoiceItems(new DropDownAdapter(getAdapter()),
                getSelectedItemPosition(), new OnPopupItem());
        AlertDialog popup = builder.create();
        popup.setOnDismissListener(new OnPopupDismiss());
        m_popup = popup;
        popup.show();
    }

    /**
     * An item was chosen. The listener hears of the close before the selection, so an
     * OnItemSelectedListener that opens another dialog can set the flag again.
     */
    private class OnPopupItem implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog != m_popup) {
                return;
            }
            m_popup = null;
            dialog.dismiss();
            if (m_listener != null) {
                m_listener.closeDialog();
            }
            setSelection(which);
        }
    }

    /**
     * Closed by back or a touch outside. A popup already handled by OnPopupItem or closeDialog
     * is no longer m_popup and is ignored.
     */
    private class OnPopupDismiss implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (dialog != m_popup) {
                return;
            }
            m_popup = null;
            if (m_listener != null) {
                m_listener.closeDialog();
            }
        }
    }

    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The spinner adapter's drop-down views as a list.
     */
    private static class DropDownAdapter extends BaseAdapter {
        private final SpinnerAdapter m_adapter;

        private DropDownAdapter(SpinnerAdapter adapter) {
            m_adapter = adapter;
        }

        @Override
        public int getCount() {
            return m_adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return m_adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return m_adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return m_adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return m_adapter.getDropDownView(position, convertView, parent);
        }
    }
}
