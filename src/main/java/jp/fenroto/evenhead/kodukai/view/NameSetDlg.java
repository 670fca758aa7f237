/*
 * Dialog for entering a single-line name, whose OK button is enabled only while the text is
 * non-empty. A text watcher updates the button on every edit, and onCreate sets its first state
 * once the buttons exist. When a cancel-check listener is set, every cancel opens the check dialog
 * instead of closing, guarded by a flag that closeChildDialog() clears; unlike the date picker,
 * this happens whether or not anything was typed. Only that flag goes into the dialog's Bundle.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import jp.fenroto.evenhead.common.CancelCheckDlgFragment;
import jp.fenroto.evenhead.common.ExtendEditText;
import jp.fenroto.evenhead.kodukai.R;

/**
 * 名前の設定ダイアログ
 */
class NameSetDlg extends AlertDialog {
    /**
     * Bundleのキー：ダイアログが開かれているか
     */
    private static final String KEY_IS_DLG_OPENING = "is dialog opening";

    /**
     * 名前入力EditText
     */
    private final ExtendEditText m_edit_name;

    /**
     * 子ダイアログ(取り消しダイアログ)が開かれているか
     */
    private boolean m_is_dlg_opening;
    /**
     * ダイアログを閉じようとした時のリスナ
     */
    private CancelCheckDlgFragment.ShowCancelCheckListener m_cancel_check_listener;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param title   ダイアログのタイトル
     */
    NameSetDlg(Context context, String title) {
        super(context);

        setTitle(title);
        setIcon(0);
        m_is_dlg_opening = false;
        m_cancel_check_listener = null;

        m_edit_name = new ExtendEditText(context);
        // Android saves and restores view state by id, so giving the field an id lets the typed
        // text survive recreation with the dialog.
        m_edit_name.setId(R.id.edit_name);
        m_edit_name.setSingleLine(true);
        m_edit_name.addTextChangedListener(new OnEditName());

        setView(m_edit_name);
    }

    @Override
    public void cancel() {
        // With no listener set, this is a plain cancel.
        if (m_cancel_check_listener != null) {
            // 取り消し確認ダイアログを表示する
            if (m_is_dlg_opening) {
                // While a check dialog is open, further cancels are ignored until
                // closeChildDialog() is called.
                return;
            }
            m_is_dlg_opening = true;
            m_cancel_check_listener.show();
        } else {
            super.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AlertDialog creates its buttons in super.onCreate, so getButton works only after that
        // call, and text set earlier, such as by init(), is reflected here.
        final Button ok_btn = getButton(BUTTON_POSITIVE);
        if (ok_btn != null) {
            ok_btn.setEnabled(!m_edit_name.getText().toString().isEmpty());
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();

        bundle.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        m_is_dlg_opening = savedInstanceState.getBoolean(KEY_IS_DLG_OPENING);
    }

    /**
     * ダイアログを初期化する。
     */
    void init() {
        // Clearing the text fires the watcher, which disables OK once the buttons exist.
        m_edit_name.setText("");
    }

    /**
     * {@link #m_edit_name}の入力文字列を取得する。
     *
     * @return {@link #m_edit_name}の入力文字列
     */
    String getName() {
        return m_edit_name.getText().toString();
    }

    /**
     * 取り消しダイアログを閉じることを通知する。
     */
    void closeChildDialog() {
        m_is_dlg_opening = false;
    }

    /**
     * ダイアログを閉じようとした時のリスナを設定する。
     *
     * @param listener ダイアログを閉じようとした時のリスナ
     */
    void setShowCancelCheckListener(CancelCheckDlgFragment.ShowCancelCheckListener listener) {
        m_cancel_check_listener = listener;
    }

    /**
     * {@link #m_edit_name}に入力があるとボタンの活性状態を更新する。
     */
    private class OnEditName implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            final Button ok_btn = getButton(BUTTON_POSITIVE);
            // The watcher can fire before the dialog is created, for example from init() on a
            // dialog not yet shown, when there is no button to update.
            if (ok_btn != null) {
                ok_btn.setEnabled(!m_edit_name.getText().toString().isEmpty());
            }
        }
    }
}
