/*
 * Builds an initial-setup dialog with a month spinner, a display-year half spinner and a bank text
 * field. Choosing a month rebuilds the half list through OnCmbMonth and onCmbMonth, and getMonth,
 * isSecondHalf and getBank hand the three values to the caller. The positive button is enabled
 * only while the bank text is non-empty; this is checked once in onCreate and again after every
 * edit through OnEditBank. One flag, shared by both spinner popups and cancel, stops a cancel
 * confirmation from starting while a child popup is marked open. That flag is saved and restored
 * with both selections and popups.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import jp.fenroto.evenhead.common.CancelCheckDlgFragment;
import jp.fenroto.evenhead.common.ExtendEditText;
import jp.fenroto.evenhead.common.ExtendSpinner;
import jp.fenroto.evenhead.kodukai.R;

class NewWithBankDlg extends AlertDialog {

    NewWithBankDlg( final Context context ) {
        super(context);
        setContentView(R.layout.new_with_bank_dlg);
        setTitle("初期設定");
        View view = LayoutInflater.from(getContext()).inflate(R.layout.new_with_bank_dlg, null);
        setView(view);

        // Both spinners and the text field come from the inflated view. The year spinner has no
        // adapter until the first month selection arrives.
        m_cmb_month = view.findViewById(R.id.cmb_nwb_month);
        m_cmb_disp_year = view.findViewById(R.id.cmb_nwb_disp_year);
        m_edit_bank = view.findViewById(R.id.edit_nwb_bank);
        // Watching the text keeps the positive button's enabled state in step with the field after
        // each edit.
        m_edit_bank.addTextChangedListener(new OnEditBank());

        // Twelve entries in order, so position p is month p+1, as getMonth returns it.
        final ArrayAdapter<String> adpt_month = new ArrayAdapter<>(
                getContext(), android.R.layout.simple_spinner_item);
        adpt_month.add("　１月");
        adpt_month.add("　２月");
        adpt_month.add("　３月");
        adpt_month.add("　４月");
        adpt_month.add("　５月");
        adpt_month.add("　６月");
        adpt_month.add("　７月");
        adpt_month.add("　８月");
        adpt_month.add("　９月");
        adpt_month.add("１０月");
        adpt_month.add("１１月");
        adpt_month.add("１２月");
        adpt_month.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        m_cmb_month.setAdapter(adpt_month);
        m_cmb_month.setOnItemSelectedListener(new OnCmbMonth());
        // Both spinners report popup open and close through the flag that cancel checks.
        m_cmb_month.setClickCheckListener(new SpinnerClickCheckListener());
        m_cmb_disp_year.setClickCheckListener(new SpinnerClickCheckListener());
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void cancel() {
        // With a listener set, a cancel such as Back shows a confirmation instead of closing. The
        // flag is set first, so repeated cancels, or a cancel while a spinner popup is marked
        // open, return without showing another. Without a listener the dialog closes normally.
        if ( m_cancel_listener != null ) {
            if ( m_is_dlg_opening ) {
                return;
            } else {
                m_is_dlg_opening = true;
                m_cancel_listener.show();
            }
        } else {
            super.cancel();
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // Dialog buttons exist only after super.onCreate builds the layout, so the check comes
        // after it. getButton gives null when no positive button was added. Otherwise an empty
        // field on first show leaves the button disabled until text is typed.
        final Button button = getButton(DialogInterface.BUTTON_POSITIVE);
        if ( button != null )
            button.setEnabled( ! m_edit_bank.getText().toString().isEmpty() );
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // Stores month position, each spinner's popup state, last handled month, year position and
        // the shared flag under separate keys.
        bundle.putInt(KEY_CMB_MONTH_POSITION, m_cmb_month.getSelectedItemPosition());
        bundle.putBundle(KEY_CMB_MONTH_POPUP, m_cmb_month.saveManagedDialogs());
        bundle.putBundle(KEY_CMB_DISP_YEAR_POPUP, m_cmb_disp_year.saveManagedDialogs());
        bundle.putInt(KEY_OLD_MONTH, m_old_month);
        bundle.putInt(KEY_CMB_DISP_YEAR_POS, m_cmb_disp_year.getSelectedItemPosition());
        bundle.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
        return bundle;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // The half list is rebuilt for the saved month before the saved year position is selected,
        // so position 1 is available. For example, saved month position 5 and year 1 give two
        // entries with the second chosen.
        onCmbMonth(bundle.getInt(KEY_CMB_MONTH_POSITION));
        m_cmb_month.restoreManagedDialogs(bundle.getBundle(KEY_CMB_MONTH_POPUP));
        m_cmb_disp_year.restoreManagedDialogs(bundle.getBundle(KEY_CMB_DISP_YEAR_POPUP));
        // Restoring the last handled month makes a later selection callback for the same month
        // skip rebuilding, which would replace the list after the year position is set below.
        m_old_month = bundle.getInt(KEY_OLD_MONTH);
        onCmbMonth(m_old_month);
        m_cmb_disp_year.setSelection(bundle.getInt(KEY_CMB_DISP_YEAR_POS));
        m_is_dlg_opening = bundle.getBoolean(KEY_IS_DLG_OPENING);
    }

    //--------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        // Closes any spinner popup still open when the dialog stops.
        m_cmb_month.closeDialog();
        m_cmb_disp_year.closeDialog();
    }

    //--------------------------------------------------------------------------------------------
    public int getMonth() {
        // Positions 0 to 11 become months 1 to 12; for example position 11 gives 12, and no
        // selection (-1) gives 0.
        return m_cmb_month.getSelectedItemPosition() + 1;
    }

    //--------------------------------------------------------------------------------------------
    boolean isSecondHalf() {
        // The second entry exists only for months after the first, so January always reads as the
        // first half.
        return m_cmb_disp_year.getSelectedItemPosition() == 1;
    }

    //--------------------------------------------------------------------------------------------
    String getBank() {
        // No trimming is done, so a single space counts as non-empty here and also when enabling
        // the positive button.
        return m_edit_bank.getText().toString();
    }

    //--------------------------------------------------------------------------------------------
    // Rebuilds the display-year choices; the second half is offered only when a month
    // other than the first one is selected.
    private void onCmbMonth( int pos ) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_spinner_item);
        adapter.add("前半");
        // Position 0 gives only the first-half entry, and any later month gives two entries.
        if ( pos > 0 ) {
            adapter.add("後半");
        }
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        // A new adapter is set each call, so the year list always matches the given month.
        m_cmb_disp_year.setAdapter( adapter );
    }

    //--------------------------------------------------------------------------------------------
    private class OnCmbMonth implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id
        ) {
            // The initial -1 never equals a position, so the first callback always builds the
            // list. Repeats for the same month keep the current year choice.
            if ( m_old_month != pos ) {
                onCmbMonth(pos);
                m_old_month = pos;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    //--------------------------------------------------------------------------------------------
    private class SpinnerClickCheckListener implements ExtendSpinner.ClickCheckListener {
        @Override
        public void openDialog() {
            // Marks a spinner popup as open, so cancel will not show its confirmation meanwhile.
            m_is_dlg_opening = true;
        }

        @Override
        public boolean isDialogOpening() {
            return m_is_dlg_opening;
        }

        @Override
        public void closeDialog() {
            // Clearing the flag lets the next cancel show the confirmation again.
            m_is_dlg_opening = false;
        }
    }

    //--------------------------------------------------------------------------------------------
    private class OnEditBank implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after
        ) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count ) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // This check runs again after every change: deleting the last character disables the
            // button, and typing one enables it. The button is null when no positive button
            // exists.
            final Button button = getButton(DialogInterface.BUTTON_POSITIVE);
            if ( button != null )
                button.setEnabled( ! m_edit_bank.getText().toString().isEmpty() );
        }
    }

    //--------------------------------------------------------------------------------------------
    void setShowCancelCheckListener( CancelCheckDlgFragment.ShowCancelCheckListener listener ) {
        // Once set, cancel shows a confirmation through this listener instead of closing the
        // dialog.
        m_cancel_listener = listener;
    }

    //--------------------------------------------------------------------------------------------
    void closeChildDialog() {
        // Clears the shared flag once a child popup or confirmation is gone, so a later cancel can
        // show the confirmation again.
        m_is_dlg_opening = false;
    }

    //--------------------------------------------------------------------------------------------
    private static final String KEY_CMB_MONTH_POSITION
            = "position of combo month";
    private static final String KEY_CMB_MONTH_POPUP
            = "popup for combo month";
    private static final String KEY_OLD_MONTH
            = "old month";
    private static final String KEY_CMB_DISP_YEAR_POPUP
            = "popup for combo display year";
    private static final String KEY_CMB_DISP_YEAR_POS
            = "combo display year position";
    private static final String KEY_IS_DLG_OPENING
            = "is dialog opening";

    private final ExtendSpinner m_cmb_month;
    private final ExtendSpinner m_cmb_disp_year;
    private CancelCheckDlgFragment.ShowCancelCheckListener m_cancel_listener;

    private final ExtendEditText m_edit_bank;

    /**
     * -1 matches no spinner position, which forces the first month selection to build the half
     * list.
     */
    private int                 m_old_month = -1;
    /**
     * True while a spinner popup or the cancel confirmation is marked open; it is saved with the
     * dialog.
     */
    private boolean             m_is_dlg_opening = false;
}
