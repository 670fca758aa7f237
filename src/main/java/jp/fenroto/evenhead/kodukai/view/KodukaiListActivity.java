/*
 * Shows one month of the shared DataMgr records in a list with income and expense totals, and
 * moves between the months from data.getMonthList() by spinner, by month and year buttons, or by a
 * horizontal fling on the flipper or list. Every way of changing month ends in a spinner
 * selection. OnCmbMonth then starts a worker thread for that month and shows a progress dialog,
 * and the dialog's onStart hands it to a ProgressTask. That task reports on the main looper either
 * through DisplayHandler, which fills the list, or through an error runnable that opens a retry or
 * cancel dialog. Worker and dialog are paired by the number StateOfProgress.clear() returns; the
 * number travels in fragment arguments, so the pairing survives recreation. Two shared flags,
 * m_is_clicked and m_is_dlg_opening, keep clicks and new loads out while one is running or an
 * error dialog is up.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.common.ExtendSpinner;
import jp.fenroto.evenhead.common.ExtendViewFlipper;
import jp.fenroto.evenhead.common.ProgressDlg;
import jp.fenroto.evenhead.common.ProgressTask;
import jp.fenroto.evenhead.common.SortableListView;
import jp.fenroto.evenhead.common.StateOfProgress;
import jp.fenroto.evenhead.kodukai.KodukaiApp;
import jp.fenroto.evenhead.kodukai.R;
import jp.fenroto.evenhead.kodukai.data.DataMgr;
import jp.fenroto.evenhead.kodukai.excep.ControlException;

/**
 * The file-name strip's horizontal scroll offset arrives in the launching intent and goes back in
 * the result on back or OK, under the same string-resource key, so the caller can keep its own
 * strip in step.
 */
public class KodukaiListActivity extends FragmentActivity
{
    /**
     * Keys into the one instance-state bundle written by onSaveInstanceState and read back by
     * onRestoreInstanceState; each must stay distinct.
     */
    private static final String KEY_FNAME_SCROLL_X = "file name scroll-x";
    private static final String KEY_IS_CLICKED = "is clicked";
    private static final String KEY_IS_DLG_OPENING = "is dialog opening";
    private static final String KEY_MONTH = "month";
    private static final String KEY_LV_POSITION = "list view position";
    private static final String KEY_LV_Y ="list view Y";
    private static final String KEY_CMB_MONTH_POPUP = "popup for combo month";
    private HorizontalScrollView m_sv_fname;
    private Button m_btn_back_year;
    private Button m_btn_back_month;
    private Button m_btn_next_month;
    private Button m_btn_next_year;
    private SortableListView m_lv_data;
    private TextView m_txt_in_total;
    private TextView m_txt_out_total;
    private ExtendSpinner m_cmb_month;
    /**
     * Spinner positions are used directly as indexes into this list, so its order is the spinner's
     * order.
     */
    private ArrayList<Calendar> m_month_list;
    /**
     * Non-null while a ProgressTask watches a load or repair; OnCmbMonth starts no load while it
     * is set, and DisplayHandler and the error runnables clear it on the main thread.
     */
    private ProgressTask m_progress_task;
    /**
     * Month now shown in the list, set only by display(); null until the first display, and
     * compared by OnCmbMonth so reselecting it does not reload.
     */
    private Calendar m_cur_month = null;
    private ExtendViewFlipper m_vf;
    private GestureDetector m_gesture;
    /**
     * Last restored list scroll, saved again as-is when the list has no visible rows to measure.
     */
    private int m_lv_position;
    private int m_lv_y;
    /**
     * Set by a button press or by a running DisplayTask and cleared only by DisplayHandler or
     * OpenErrRunnable; while true the buttons ignore clicks.
     */
    private boolean m_is_clicked = false;
    /**
     * Set through the spinner's check listener and by the error runnables, cleared by redisplay,
     * retry and patch; while true OnCmbMonth starts no load.
     */
    private boolean m_is_dlg_opening = false;

    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState);
        setContentView( R.layout.list);
        m_sv_fname = findViewById( R.id.sv_list_fname);
        TextView txt_fname = findViewById( R.id.txt_list_fname);
        m_btn_back_year = findViewById( R.id.btn_list_back_year);
        m_btn_back_month = findViewById( R.id.btn_list_back_month);
        m_btn_next_year = findViewById( R.id.btn_list_next_year);
        m_btn_next_month = findViewById( R.id.btn_list_next_month);
        m_vf = findViewById( R.id.vf_list);
        m_lv_data = findViewById( R.id.lv_data);
        m_txt_in_total = findViewById( R.id.txt_in_total);
        m_txt_out_total = findViewById( R.id.txt_out_total);
        m_cmb_month = findViewById( R.id.cmb_month);
        Button btn_ok = findViewById( R.id.btn_list_ok);
        View.OnTouchListener on_touch = new OnTouchView();
        m_vf.setOnTouchListener( on_touch);
        m_lv_data.setOnTouchListener( on_touch);
        ArrayList<CharSequence> items = new ArrayList<>();
        DataMgr data = ((KodukaiApp)getApplication()).getData();
        txt_fname.setText( data.getPath().getDisplayPath());
        Intent intent = getIntent();
        // Posted so scrollTo runs after layout; before layout the scroll view has no content width
        // to move in.
        m_sv_fname.post( new FNameScroll( intent.getIntExtra( getString( R.string.IntentExtraFileNameScrollX), 0)));
        m_month_list = data.getMonthList();
        for( Calendar m : m_month_list) {
            // Calendar.MONTH is zero-based, so +1 gives the month number shown in the label.
            items.add( m.get( Calendar.YEAR) + "年" + (m.get( Calendar.MONTH) + 1) + "月");
        }
        ArrayAdapter< CharSequence> cmb_month_adp = new ArrayAdapter( this, android.R.layout.simple_spinner_item, items);
        cmb_month_adp.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
        m_cmb_month.setAdapter( cmb_month_adp);
        // Starts on the last month; when the spinner reports this selection, m_cur_month is still
        // null, so OnCmbMonth starts the first load.
        m_cmb_month.setSelection( m_month_list.size() - 1);
        m_cmb_month.setOnItemSelectedListener( new OnCmbMonth());
        m_cmb_month.setClickCheckListener( new SpinnerClickCheckListener());
        m_btn_back_month.setOnClickListener( new OnBtnBackMonth());
        m_btn_back_year.setOnClickListener( new OnBtnBackYear());
        m_btn_next_month.setOnClickListener( new OnBtnNextMonth());
        m_btn_next_year.setOnClickListener( new OnBtnNextYear());
        m_gesture = new GestureDetector( this, new OnGesture());
        // Fallbacks saved by onSaveInstanceState if the state is saved before the list shows any
        // rows.
        m_lv_position = 0;
        m_lv_y = 0;
        btn_ok.setOnClickListener( new OnBtnOk());
    }

    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent();
        intent.putExtra( getString( R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
        setResult( RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Only the monitor is stopped here. The next time a progress fragment's onStart runs, it
        // calls load or patch again, which builds a fresh ProgressTask for the number kept in its
        // arguments.
        if( m_progress_task != null) {
            m_progress_task.stopThread();
        }
    }

    @Override
    protected void onDestroy()
    {
        m_cmb_month.closeDialog();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState( Bundle bundle)
    {
        super.onSaveInstanceState( bundle);
        // getChildAt(0).getTop() is the first visible row's offset from the list top, zero or
        // negative when the row is partly scrolled off; onRestoreInstanceState gives both values
        // to setSelectionFromTop.
        if( (m_lv_data != null) && (m_lv_data.getAdapter() != null) && (!m_lv_data.getAdapter().isEmpty()) &&
            (m_lv_data.getChildAt( 0) != null)) {
            bundle.putInt( KEY_LV_POSITION, m_lv_data.getFirstVisiblePosition());
            bundle.putInt( KEY_LV_Y, m_lv_data.getChildAt( 0).getTop());
        }
        else {
            // No adapter, an empty month, or no laid-out rows: keep the previously restored values
            // so a second save does not lose them.
            bundle.putInt( KEY_LV_POSITION, m_lv_position);
            bundle.putInt( KEY_LV_Y, m_lv_y);
        }
        // May be null when no month has been displayed yet.
        bundle.putSerializable( KEY_MONTH, m_cur_month);
        bundle.putBundle( KEY_CMB_MONTH_POPUP, m_cmb_month.saveManagedDialogs());
        bundle.putInt( KEY_FNAME_SCROLL_X, m_sv_fname.getScrollX());
        bundle.putBoolean( KEY_IS_CLICKED, m_is_clicked);
        bundle.putBoolean( KEY_IS_DLG_OPENING, m_is_dlg_opening);
    }

    @Override
    protected void onRestoreInstanceState( Bundle bundle)
    {
        super.onRestoreInstanceState( bundle);
        m_sv_fname.post( new FNameScroll( bundle.getInt( KEY_FNAME_SCROLL_X)));
        m_cmb_month.restoreManagedDialogs( bundle.getBundle( KEY_CMB_MONTH_POPUP));
        // The saved month is shown directly, without a DisplayTask; when the spinner then reports
        // that same month, it equals m_cur_month and no load starts.
        m_cur_month = (Calendar)DeprecationClass.getSerializable( bundle, KEY_MONTH);
        if( m_cur_month != null) {
            display( m_cur_month);
        }
        m_lv_position = bundle.getInt( KEY_LV_POSITION);
        m_lv_y = bundle.getInt( KEY_LV_Y);
        // Applied after display() has installed the new adapter, so the position refers to that
        // month's rows.
        m_lv_data.setSelectionFromTop( m_lv_position, m_lv_y);
        m_is_clicked = bundle.getBoolean( KEY_IS_CLICKED);
        m_is_dlg_opening = bundle.getBoolean( KEY_IS_DLG_OPENING);
    }

    /**
     * Shared by the flipper and the list: each event goes to the gesture detector first, and only
     * a fling that the detector consumes stops it from reaching performClick.
     */
    private class OnTouchView implements View.OnTouchListener
    {
        @Override
        public boolean onTouch( View view, MotionEvent event)
        {
            boolean ret;
            if( m_gesture.onTouchEvent( event)) {
                // a fling was detected: cancel the view's own touch handling
                MotionEvent cancel = MotionEvent.obtain( event);
                cancel.setAction( MotionEvent.ACTION_CANCEL);
                view.onTouchEvent( cancel);
                ret = true;
            }
            else {
                ret = view.performClick();
            }
            return ret;
        }
    }

    /**
     * Deferred horizontal scroll of the file-name strip, used both at creation and after restore.
     */
    private class FNameScroll implements Runnable
    {
        private final int m_x;
        private FNameScroll( int x) { m_x = x; }

        @Override
        public void run()
        {
            m_sv_fname.scrollTo( m_x, 0);
        }
    }

    private class OnCmbMonth implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected( AdapterView< ?> parent, View view, int pos, long id)
        {
            // Year buttons need 12 positions of room. For example, with 30 months, position 17
            // enables next-year because 17 < 18 and +12 lands on index 29, the last. Back-year
            // needs at least 12, so -12 stays at or above 0.
            m_btn_back_month.setEnabled( (pos > 0));
            m_btn_next_month.setEnabled( (pos < m_month_list.size() - 1));
            m_btn_back_year.setEnabled( (pos > 11));
            m_btn_next_year.setEnabled( (pos < m_month_list.size() - 12));
            Calendar month = m_month_list.get( pos);
            // Reselecting the month already shown does not start a load. redisplay() relies on
            // this to move the spinner back without reloading. Nor does a selection restored while
            // a load or its error dialog is open, which goes on for that month.
            if( !month.equals( m_cur_month) && m_progress_task == null && !m_is_dlg_opening) {
                DisplayTask task = new DisplayTask( month);
                task.start();
                // DisplayTask's constructor already took the state number on this thread, so it
                // can go into the fragment's arguments while the worker is still running.
                ProgressDlgFragment.show( getSupportFragmentManager(), task.getStateNo(), month);
            }
        }

        @Override
        public void onNothingSelected( AdapterView< ?> parent)
        {}
    }

    /**
     * Lets ExtendSpinner set, read and clear m_is_dlg_opening, the same flag the error runnables
     * set, so OnCmbMonth treats both kinds of open dialog alike.
     */
    private class SpinnerClickCheckListener implements ExtendSpinner.ClickCheckListener
    {
        @Override
        public void openDialog()
        {
            m_is_dlg_opening = true;
        }

        @Override
        public boolean isDialogOpening()
        {
            return m_is_dlg_opening;
        }

        @Override
        public void closeDialog()
        {
            m_is_dlg_opening = false;
        }
    }

    /**
     * Each navigation button only moves the spinner; the resulting selection reaches OnCmbMonth,
     * which starts the load. m_is_clicked stays set until that load ends or fails, so repeated
     * taps cannot stack several moves.
     */
    private class OnBtnBackMonth implements View.OnClickListener
    {
        @Override
        public void onClick( View view)
        {
            if( m_is_clicked) return;
            m_is_clicked = true;
            m_cmb_month.setSelection( m_cmb_month.getSelectedItemPosition() - 1);
        }
    }

    private class OnBtnBackYear implements View.OnClickListener
    {
        @Override
        public void onClick( View view)
        {
            if( m_is_clicked) return;
            m_is_clicked = true;
            // The button is enabled only at position 12 or more, so the new position is never
            // negative.
            m_cmb_month.setSelection( m_cmb_month.getSelectedItemPosition() - 12);
        }
    }

    private class OnBtnNextMonth implements View.OnClickListener
    {
        @Override
        public void onClick( View view)
        {
            if( m_is_clicked) return;
            m_is_clicked = true;
            m_cmb_month.setSelection( m_cmb_month.getSelectedItemPosition() + 1);
        }
    }

    private class OnBtnNextYear implements View.OnClickListener
    {
        @Override
        public void onClick( View view)
        {
            if( m_is_clicked) return;
            m_is_clicked = true;
            // Enabled only when at least 12 later months exist, so the new position stays inside
            // m_month_list.
            m_cmb_month.setSelection( m_cmb_month.getSelectedItemPosition() + 12);
        }
    }

    private class OnGesture extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown( MotionEvent e)
        {
            // Returning false makes the detector report the down event as unconsumed, so
            // OnTouchView sends it on to performClick; the detector still tracks the gesture for
            // onFling.
            return false;
        }

        @Override
        public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            boolean ret = false;
            float x1 = e1.getX();
            float x2 = e2.getX();
            float y1 = e1.getY();
            float y2 = e2.getY();
            // Only flings that move more across than up or down count; x1 < x2 means the finger
            // moved right, which goes to the earlier month.
            if( Math.abs( x1 - x2) > Math.abs( y1 - y2)) {
                int idx = m_cmb_month.getSelectedItemPosition();
                if( x1 < x2) {
                    --idx;
                    // At index 0 a right fling gives -1: nothing moves, and false lets the event
                    // go on to performClick. The same holds at the last index for a left fling.
                    if( idx > -1) {
                        Animation out_anim = AnimationUtils.loadAnimation( KodukaiListActivity.this, R.anim.right_out);
                        Animation in_anim = AnimationUtils.loadAnimation( KodukaiListActivity.this, R.anim.left_in);
                        m_vf.setOutAnimation( out_anim);
                        m_vf.setInAnimation( in_anim);
                        // The spinner changes only when the incoming slide ends, so the load
                        // starts after the animation; display() later puts the flipper back on
                        // child 1 without animation.
                        in_anim.setAnimationListener( new OnAnimationEnd( idx));
                        m_vf.showPrevious();
                        ret = true;
                    }
                }
                else {
                    ++idx;
                    if( idx < m_month_list.size()) {
                        Animation out_anim = AnimationUtils.loadAnimation( KodukaiListActivity.this, R.anim.left_out);
                        Animation in_anim = AnimationUtils.loadAnimation( KodukaiListActivity.this, R.anim.right_in);
                        m_vf.setOutAnimation( out_anim);
                        m_vf.setInAnimation( in_anim);
                        in_anim.setAnimationListener( new OnAnimationEnd( idx));
                        m_vf.showNext();
                        ret = true;
                    }
                }
            }
            return ret;
        }
    }

    private class OnAnimationEnd implements Animation.AnimationListener
    {
        private final int m_idx;
        private OnAnimationEnd( int idx) { m_idx = idx; }

        @Override
        public void onAnimationStart( Animation animation)
        {

        }

        @Override
        public void onAnimationEnd( Animation animation)
        {
            // This selection reaches OnCmbMonth. If that month equals m_cur_month, or a load or
            // dialog is active, no load starts.
            m_cmb_month.setSelection( m_idx);
        }

        @Override
        public void onAnimationRepeat( Animation animation)
        {

        }
    }

    /**
     * Runs on the main thread, from DisplayHandler or from onRestoreInstanceState, and is the only
     * place m_cur_month is set.
     */
    private void display( Calendar month)
    {
        DataMgr data = ((KodukaiApp)getApplication()).getData();
        m_lv_data.setAdapter( new KodukaiListAdapter( this, data , data.getList( month)));
        // "%,d" groups thousands with commas, e.g. 1234567 becomes "1,234,567".
        m_txt_in_total.setText( String.format( Locale.JAPAN, "%,d",
                                               data.getMonthInTotal( month)));
        m_txt_out_total.setText( String.format( Locale.JAPAN, "%,d",
                                                data.getMonthOutTotal( month)));
        m_cur_month = month;
        // Animations are cleared first so the return to child 1 is immediate rather than replaying
        // a fling's slide.
        m_vf.setOutAnimation( null);
        m_vf.setInAnimation( null);
        m_vf.setDisplayedChild( 1);
    }

    /**
     * Worker thread that runs data.checkYear for one month and records the outcome in
     * StateOfProgress under its own number, which the ProgressTask built in load() watches.
     */
    private class DisplayTask extends Thread
    {
        private final Calendar m_month;
        private final int m_no;
        private DisplayTask( Calendar month)
        {
            m_month = month;
            // clear() runs on the constructing main thread, so the number exists before start()
            // and can be passed to the progress fragment.
            m_no = ((KodukaiApp)getApplication()).getData().getStateOfProgress().clear();
        }
        private int getStateNo() { return m_no; }
        @Override
        public void run()
        {
            // Set from the worker thread, so the buttons and OK ignore clicks until DisplayHandler
            // or OpenErrRunnable clears the flag.
            m_is_clicked = true;
            DataMgr data = ((KodukaiApp)getApplication()).getData();
            StateOfProgress p = data.getStateOfProgress();
            try {
                data.checkYear( m_no, m_month);
            } catch( ControlException e) {
                // On failure, end() is not called; OpenErrRunnable later reads this message back
                // by the same number.
                p.setError( m_no, e.getMessage());
                return;
            }
            p.end( m_no);
            p.setMessage( m_no, 0, 0, null);
        }
    }

    /**
     * Public static with arguments so the framework can recreate it; the state number and month
     * come from its arguments each time.
     */
    public static class ProgressDlgFragment extends DialogFragment
    {
        private static final String KEY_STATE_NO = "state_no";
        private static final String KEY_MONTH = "month";
        @Override
        public Dialog onCreateDialog( Bundle savedState)
        {
            ProgressDlg dlg = new ProgressDlg( getActivity());
            dlg.setMessage( "読込中");
            // Not cancellable, so back cannot dismiss it while the worker runs.
            setCancelable( false);
            return dlg;
        }

        @Override
        public void onStart()
        {
            super.onStart();
            Bundle arg = getArguments();
            KodukaiListActivity parent = (KodukaiListActivity)getActivity();
            // onStart runs on the first show and again whenever the activity starts again, handing
            // the current dialog to a fresh ProgressTask under the same state number.
            parent.load( (ProgressDlg) getDialog(), arg.getInt( KEY_STATE_NO),
                         (Calendar)DeprecationClass.getSerializable( arg, KEY_MONTH));
        }

        private static void show( FragmentManager manager, int no, Calendar month)
        {
            ProgressDlgFragment frag = new ProgressDlgFragment();
            Bundle arg = new Bundle();
            arg.putInt( KEY_STATE_NO, no);
            arg.putSerializable( KEY_MONTH, month);
            frag.setArguments( arg);
            frag.show( manager, ProgressDlgFragment.class.getSimpleName());
        }
    }

    /**
     * Main-looper callback given to ProgressTask by both load() and patch(); any message it
     * receives ends the busy state and shows a month.
     */
    private class DisplayHandler implements Handler.Callback
    {
        @Override
        public boolean handleMessage( Message msg)
        {
            m_progress_task = null;
            m_is_clicked = false;
            // Shows the month at the spinner's current position, not a month carried by the
            // message.
            Calendar month = m_month_list.get( m_cmb_month.getSelectedItemPosition());
            display( month);
            return true;
        }
    }

    /**
     * Called from ProgressDlgFragment.onStart; it replaces any earlier m_progress_task reference.
     */
    private void load( ProgressDlg dlg, int no, Calendar month)
    {
        DataMgr data = ((KodukaiApp)getApplication()).getData();
        m_progress_task = new ProgressTask( dlg, no,
                                            data.getStateOfProgress(),
                                            new Handler( Looper.getMainLooper(), new DisplayHandler()),
                                            new OpenErrRunnable( no, month));
        m_progress_task.start();
    }

    /**
     * Failure path of a load. It clears the busy state, then marks a dialog open before showing
     * it, so a selection reported meanwhile, including one restored after recreation, starts no
     * load.
     */
    private class OpenErrRunnable implements Runnable
    {
        private final int m_no;
        private final Calendar m_month;
        private OpenErrRunnable( int no, Calendar month)
        {
            m_no = no;
            m_month = month;
        }

        @Override
        public void run()
        {
            m_progress_task = null;
            m_is_clicked = false;
            DataMgr data = ((KodukaiApp)getApplication()).getData();
            StateOfProgress p = data.getStateOfProgress();
            m_is_dlg_opening = true;
            ShowMsgDlgFragment.show( getSupportFragmentManager(), p.getErrorMessage( m_no), m_month);
        }
    }

    /**
     * Error dialog after a failed load. Cancel, back or touching outside all call redisplay();
     * retry reloads, and 修復 starts a repair.
     */
    public static class ShowMsgDlgFragment extends DialogFragment
    {
        private static final String KEY_MESSAGE = "message";
        private static final String KEY_MONTH = "month";
        @Override
        public Dialog onCreateDialog( Bundle savedState)
        {
            AlertDialog.Builder d = new AlertDialog.Builder( getActivity());
            Bundle arg = getArguments();
            d.setTitle( "エラー");
            d.setMessage( arg.getString( KEY_MESSAGE));
            Calendar month = (Calendar)DeprecationClass.getSerializable( arg, KEY_MONTH);
            d.setPositiveButton("再試行", new OnMsgRetry( month));
            // The repair button is offered only when data.isModify() returns false.
            if( !((KodukaiApp)getActivity().getApplication()).getData().isModify()) {
                d.setNeutralButton("修復", new OnMsgPatch( month));
            }
            d.setNegativeButton( "キャンセル", new OnMsgOk());
            return d.create();
        }

        @Override
        public void onCancel( DialogInterface dialog)
        {
            KodukaiListActivity parent = (KodukaiListActivity)getActivity();
            parent.redisplay();
        }

        private static void show( FragmentManager manager, String msg, Calendar month)
        {
            ShowMsgDlgFragment frag = new ShowMsgDlgFragment();
            Bundle arg = new Bundle();
            arg.putString( KEY_MESSAGE, msg);
            arg.putSerializable( KEY_MONTH, month);
            frag.setArguments( arg);
            frag.show( manager, ShowMsgDlgFragment.class.getSimpleName());
        }

        /**
         * Inner class, so getActivity() is read at click time and reaches whichever activity
         * instance currently hosts the fragment.
         */
        private class OnMsgRetry implements DialogInterface.OnClickListener
        {
            private final Calendar m_month;
            private OnMsgRetry( Calendar month) { m_month = month; }

            @Override
            public void onClick( DialogInterface dialog, int which)
            {
                KodukaiListActivity parent = (KodukaiListActivity)getActivity();
                parent.retry( m_month);
            }
        }

        private class OnMsgPatch implements DialogInterface.OnClickListener
        {
            private final Calendar m_month;
            private OnMsgPatch( Calendar month) { m_month = month; }

            @Override
            public void onClick( DialogInterface dialog, int which)
            {
                KodukaiListActivity parent = (KodukaiListActivity)getActivity();
                parent.patch( m_month);
            }
        }

        private class OnMsgOk implements DialogInterface.OnClickListener
        {
            @Override
            public void onClick( DialogInterface dialog, int which)
            {
                KodukaiListActivity parent = (KodukaiListActivity)getActivity();
                parent.redisplay();
            }
        }
    }

    /**
     * Failure path of a repair, like OpenErrRunnable except that it leaves m_is_clicked as it is
     * and opens the repair-error dialog.
     */
    private class PatchErrRunnable implements Runnable
    {
        private final int m_no;
        private final Calendar m_month;
        private PatchErrRunnable( int no, Calendar month)
        {
            m_no = no;
            m_month = month;
        }

        @Override
        public void run()
        {
            m_progress_task = null;
            DataMgr data = ((KodukaiApp)getApplication()).getData();
            StateOfProgress p = data.getStateOfProgress();
            m_is_dlg_opening = true;
            ShowPatchErrMsgDlgFragment.show( getSupportFragmentManager(), p.getErrorMessage( m_no), m_month);
        }
    }

    /**
     * Error dialog after a failed repair; its retry button runs the repair again rather than a
     * load, and it has no repair button.
     */
    public static class ShowPatchErrMsgDlgFragment extends DialogFragment
    {
        private static final String KEY_MESSAGE = "message";
        @Override
        public Dialog onCreateDialog( Bundle savedState)
        {
            AlertDialog.Builder d = new AlertDialog.Builder( getActivity());
            Bundle arg = getArguments();
            d.setTitle( "エラー");
            d.setMessage( arg.getString( KEY_MESSAGE));
            // The month is stored and read under ProgressDlgFragment.KEY_MONTH in both show() and
            // here; the two must match.
            Calendar month = (Calendar) DeprecationClass.getSerializable( arg, ProgressDlgFragment.KEY_MONTH);
            d.setPositiveButton("再試行", new OnMsgRetry( month));
            d.setNegativeButton( "キャンセル", new OnMsgOk());
            return d.create();
        }

        @Override
        public void onCancel( DialogInterface dialog)
        {
            KodukaiListActivity parent = (KodukaiListActivity)getActivity();
            parent.redisplay();
        }

        private static void show( FragmentManager manager, String msg, Calendar month)
        {
            ShowPatchErrMsgDlgFragment frag = new ShowPatchErrMsgDlgFragment();
            Bundle arg = new Bundle();
            arg.putString( KEY_MESSAGE, msg);
            arg.putSerializable( ProgressDlgFragment.KEY_MONTH, month);
            frag.setArguments( arg);
            frag.show( manager, ShowPatchErrMsgDlgFragment.class.getSimpleName());
        }

        private class OnMsgRetry implements DialogInterface.OnClickListener
        {
            private final Calendar m_month;
            private OnMsgRetry( Calendar month) { m_month = month; }

            @Override
            public void onClick( DialogInterface dialog, int which)
            {
                KodukaiListActivity parent = (KodukaiListActivity)getActivity();
                parent.patch( m_month);
            }
        }

        private class OnMsgOk implements DialogInterface.OnClickListener
        {
            @Override
            public void onClick( DialogInterface dialog, int which)
            {
                KodukaiListActivity parent = (KodukaiListActivity)getActivity();
                parent.redisplay();
            }
        }
    }

    private class OnBtnOk implements View.OnClickListener
    {
        @Override
        public void onClick( View view)
        {
            // Same guard as the navigation buttons, so OK is ignored while a load is running.
            if( m_is_clicked) return;
            m_is_clicked = true;
            Intent intent = new Intent();
            intent.putExtra( getString( R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
            setResult( RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Undoes a failed month change: the spinner goes back to the month still shown, which
     * OnCmbMonth sees as unchanged, and the flipper returns to child 1 without animation.
     */
    private void redisplay()
    {
        m_is_dlg_opening = false;
        m_cmb_month.setSelection( m_month_list.indexOf( m_cur_month));
        m_vf.setOutAnimation( null);
        m_vf.setInAnimation( null);
        m_vf.setDisplayedChild( 1);
    }

    /**
     * Starts a load directly, without OnCmbMonth's checks, because the spinner already shows the
     * failed month and reselecting it would fire no event.
     */
    private void retry( Calendar month)
    {
        m_is_dlg_opening = false;
        DisplayTask task = new DisplayTask( month);
        task.start();
        ProgressDlgFragment.show( getSupportFragmentManager(), task.getStateNo(), month);
    }

    /**
     * Starts a PatchTask with its own state number and the repair progress dialog, whose onStart
     * calls the three-argument patch().
     */
    private void patch( Calendar month)
    {
        m_is_dlg_opening = false;
        PatchTask task = new PatchTask( month);
        task.start();
        PatchProgressDlgFragment.show( getSupportFragmentManager(), task.getStateNo(), month);
    }

    /**
     * Like load(), but a failure goes to PatchErrRunnable; success still goes through
     * DisplayHandler.
     */
    private void patch( ProgressDlg dlg, int no, Calendar month)
    {
        DataMgr data = ((KodukaiApp)getApplication()).getData();
        m_progress_task = new ProgressTask( dlg, no,
                                            data.getStateOfProgress(),
                                            new Handler( Looper.getMainLooper(), new DisplayHandler()),
                                            new PatchErrRunnable( no, month));
        m_progress_task.start();
    }

    /**
     * Worker thread that runs data.patchData for one month and records the outcome under its state
     * number; unlike DisplayTask, it does not set m_is_clicked.
     */
    private class PatchTask extends Thread
    {
        private final Calendar m_month;
        private final int m_no;
        private PatchTask( Calendar month)
        {
            m_month = month;
            m_no = ((KodukaiApp)getApplication()).getData().getStateOfProgress().clear();
        }
        private int getStateNo() { return m_no; }
        @Override
        public void run()
        {
            DataMgr data = ((KodukaiApp)getApplication()).getData();
            StateOfProgress p = data.getStateOfProgress();
            try {
                data.patchData( m_no, m_month);
            } catch( ControlException e) {
                p.setError( m_no, e.getMessage());
                return;
            }
            p.end( m_no);
            p.setMessage( m_no, 0, 0, null);
        }
    }

    /**
     * Repair counterpart of ProgressDlgFragment, with the same argument keys and the same
     * lifecycle.
     */
    public static class PatchProgressDlgFragment extends DialogFragment
    {
        private static final String KEY_STATE_NO = "state_no";
        private static final String KEY_MONTH = "month";
        @Override
        public Dialog onCreateDialog( Bundle savedState)
        {
            ProgressDlg dlg = new ProgressDlg( getActivity());
            dlg.setMessage( "修復中");
            setCancelable( false);
            return dlg;
        }

        @Override
        public void onStart()
        {
            super.onStart();
            Bundle arg = getArguments();
            KodukaiListActivity parent = (KodukaiListActivity)getActivity();
            // Each start hands the current dialog to a fresh ProgressTask through patch(), so
            // after recreation the new dialog follows the same repair.
            parent.patch( (ProgressDlg) getDialog(), arg.getInt( KEY_STATE_NO),
                         (Calendar)DeprecationClass.getSerializable( arg, KEY_MONTH));
        }

        private static void show( FragmentManager manager, int no, Calendar month)
        {
            PatchProgressDlgFragment frag = new PatchProgressDlgFragment();
            Bundle arg = new Bundle();
            arg.putInt( KEY_STATE_NO, no);
            arg.putSerializable( KEY_MONTH, month);
            frag.setArguments( arg);
            // Arguments carry the state number and month, so a recreated fragment resumes watching
            // the same repair.
            frag.show( manager, ProgressDlgFragment.class.getSimpleName());
        }
    }
}
