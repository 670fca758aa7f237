/*
 * Date picker dialog that lets the user confirm only dates up to and including today, and asks for
 * confirmation before cancelling once the date has been changed. Each time the dialog is shown,
 * the listener set in the constructor puts the caller's OK and cancel handlers on the buttons.
 * onDateChanged marks the dialog as modified and enables OK only for dates not after today.
 * cancel() then either closes normally or hands off to the cancel-check listener, and a flag
 * blocks a second check dialog until closeChildDialog() runs. All three flags are kept in the
 * dialog's Bundle.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;

import jp.fenroto.evenhead.common.CancelCheckDlgFragment;

class DateBeforeTodayPickerDialog extends DatePickerDialog {
    /**
     * Bundleのキー：クリック済みか
     */
    private static final String KEY_IS_CLICKED = "is clicked";
    /**
     * Bundleのキー：ダイアログが開かれているか
     */
    private static final String KEY_IS_DLG_OPENING = "is dialog opening";
    /**
     * Bundleのキー：変更済みか
     */
    private static final String KEY_IS_MODIFY = "is modify";

    /**
     * 選択ボタンを押したときのリスナ
     */
    private View.OnClickListener m_ok_click_listener;
    /**
     * 取消ボタンを押したときのリスナ
     */
    private View.OnClickListener m_cancel_click_listener;
    /**
     * ダイアログを閉じようとした時のリスナ
     * <p>
     * <em>日付が変更されている場合</em>に限り、取消時に確認ダイアログを表示する。
     * </p>
     */
    private CancelCheckDlgFragment.ShowCancelCheckListener m_cancel_check_listener;

    /**
     * このダイアログの日付が変更された時に真
     * <p>
     * {@link DatePickerDialog#onDateChanged(DatePicker view, int year, int month, int day)} で変更を
     * チェックしているので必ずしも実データの変更の有無を表しているわけではない。
     * </p>
     */
    private boolean m_is_modify;

    /**
     * このダイアログが選択されたか
     */
    private boolean m_is_clicked;
    /**
     * 取消ダイアログが開かれているか
     * <p>
     * これは連続してダイアログが開かれないようにするために必要。
     * </p>
     */
    private boolean m_is_dlg_opening;

    /**
     * コンストラクタ
     *
     * @param context      コンテキスト
     * @param listener     ダイアログを開くクライアント側のリスナー
     * @param year         年
     * @param month        月
     * @param dayOfMonth   日
     */
    DateBeforeTodayPickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context, listener, year, month, dayOfMonth);
        m_ok_click_listener = null;
        m_cancel_click_listener = null;
        m_cancel_check_listener = null;
        m_is_clicked = false;
        m_is_dlg_opening = false;
        m_is_modify = false;

        // Buttons exist only after the dialog is created, so handlers are attached on show;
        // setters called while the dialog is showing take effect on the next show.
        setOnShowListener(new OnShowDateBeforeTodayPickerDialogListener());
    }

    @Override
    public void cancel() {
        // With no check listener, or before any date change, this is a normal cancel; otherwise
        // the dialog stays open and only the check dialog is shown.
        if (m_is_modify && m_cancel_check_listener != null) {
            // オブジェクトを編集した場合
            if (m_is_dlg_opening) {
                // A repeated cancel while the check dialog is up is ignored; closeChildDialog()
                // must be called when it closes, or cancel does nothing from then on.
                return;
            }
            m_is_dlg_opening = true;
            m_cancel_check_listener.show();
        } else {
            super.cancel();
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Flags go into the bundle from DatePickerDialog, so the date and the flags are restored
        // together.
        Bundle bundle = super.onSaveInstanceState();

        bundle.putBoolean(KEY_IS_CLICKED, m_is_clicked);
        bundle.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
        bundle.putBoolean(KEY_IS_MODIFY, m_is_modify);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        m_is_clicked = savedInstanceState.getBoolean(KEY_IS_CLICKED);
        m_is_dlg_opening = savedInstanceState.getBoolean(KEY_IS_DLG_OPENING);
        m_is_modify = savedInstanceState.getBoolean(KEY_IS_MODIFY);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);

        // Set on every change, even one back to the starting date, so it means touched rather than
        // different.
        m_is_modify = true;
        final Button ok_btn = getButton(BUTTON_POSITIVE);
        // Before the dialog is created getButton can return null, and then only the flag is
        // updated.
        if (ok_btn != null) {
            ok_btn.setEnabled(isBeforeToday(year, month, day));
        }
    }

    /**
     * 選択ボタンを押したときのリスナを設定する。
     *
     * @param listener 選択ボタンを押したときのリスナ
     */
    void setOnOkClickListener(View.OnClickListener listener) {
        m_ok_click_listener = listener;
    }

    /**
     * 取消ボタンを押したときのリスナを設定する。
     *
     * @param listener 取消ボタンを押したときのリスナ
     */
    void setOnCancelClickListener(View.OnClickListener listener) {
        m_cancel_click_listener = listener;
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
     * このダイアログが選択されたかを判定する。
     * <p>
     * 選択されていなければ、このダイアログを選択済みにして再び呼ばれればtrueが返される。
     * </p>
     *
     * @return このダイアログが選択済みか
     */
    boolean isClicked() {
        // The first call returns false and marks the dialog, so a click handler that checks this
        // proceeds once and ignores repeats.
        if (m_is_clicked) {
            return true;
        } else {
            m_is_clicked = true;
            return false;
        }
    }

    /**
     * 取り消しダイアログを閉じることを通知する。
     */
    void closeChildDialog() {
        m_is_dlg_opening = false;
        return;
    }

    /**
     * 指定の日付が今日以前かを判定する。
     *
     * @param year  年
     * @param month 月
     * @param day   日
     * @return 指定の日付が今日以前か
     */
    private boolean isBeforeToday(int year, int month, int day) {
        // Compares year, then month, then day; both DatePicker months and Calendar.MONTH are
        // zero-based. Same year and month with day equal to today's gives true, and one day later
        // gives false.
        final Calendar today = Calendar.getInstance();
        if (year < today.get(Calendar.YEAR)) {
            return true;
        }
        if (year > today.get(Calendar.YEAR)) {
            return false;
        }
        if (month < today.get(Calendar.MONTH)) {
            return true;
        }
        if (month > today.get(Calendar.MONTH)) {
            return false;
        }

        if(day > today.get(Calendar.DATE)){
            return false;
        }else{
            return true;
        }
    }

    /**
     * 選択ボタン、取消ボタンのリスナーを設定するリスナー
     */
    private class OnShowDateBeforeTodayPickerDialogListener implements OnShowListener {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            // A Button's own click listener replaces the dialog's default click handling, so the
            // given handler must dismiss the dialog and report the date itself; a null handler
            // keeps the default.
            final DateBeforeTodayPickerDialog dlg = (DateBeforeTodayPickerDialog) dialogInterface;
            if (m_ok_click_listener != null) {
                dlg.getButton(BUTTON_POSITIVE).setOnClickListener(m_ok_click_listener);
            }
            if (m_cancel_click_listener != null) {
                dlg.getButton(BUTTON_NEGATIVE).setOnClickListener(m_cancel_click_listener);
            }
        }
    }
}
