package jp.fenroto.evenhead.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Asks whether the user really wants to cancel. The answer goes to the owner: the parent
 * fragment when shown through a child FragmentManager, else the activity. Back or a touch
 * outside counts as "いいえ".
 */
public class CancelCheckDlgFragment extends DialogFragment {
    /**
     * Set on a dialog that asks for this confirmation instead of closing.
     */
    public interface ShowCancelCheckListener {
        void show();
    }

    /**
     * Implemented by the owner that receives the answer.
     */
    public interface CloseCancelDialog {
        /** "いいえ": only the confirmation closes. */
        void cancelCancelDialog();

        /** "はい": the owner closes as well. */
        void applyCancelDialog();
    }

    public static void show(FragmentManager manager) {
        CancelCheckDlgFragment fragment = new CancelCheckDlgFragment();
        fragment.show(manager, CancelCheckDlgFragment.class.getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("確認");
        builder.setMessage("キャンセルしますか？");
        builder.setPositiveButton("はい", new OnYes());
        builder.setNegativeButton("いいえ", new OnNo());
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        CloseCancelDialog owner = getOwner();
        if (owner != null) {
            owner.cancelCancelDialog();
        }
    }

    /**
     * Looked up at click time, because the owner may have been recreated since show.
     */
    private CloseCancelDialog getOwner() {
        Fragment parent = getParentFragment();
        if (parent instanceof CloseCancelDialog) {
            return (CloseCancelDialog) parent;
        }
        if (getActivity() instanceof CloseCancelDialog) {
            return (CloseCancelDialog) getActivity();
        }
        return null;
    }

    private class OnYes implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            CloseCancelDialog owner = getOwner();
            if (owner != null) {
                owner.applyCancelDialog();
            }
        }
    }

    private class OnNo implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            CloseCancelDialog owner = getOwner();
            if (owner != null) {
                owner.cancelCancelDialog();
            }
        }
    }
}
