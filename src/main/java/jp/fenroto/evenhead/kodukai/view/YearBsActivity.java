/*
 * Shows the income and expense totals per category for one fiscal year picked from a spinner, with
 * buttons and horizontal flings on a view flipper stepping to the previous or next year. Picking a
 * year starts a worker thread that checks that year's data, while a progress dialog fragment ties
 * a ProgressTask to it through a number in the shared StateOfProgress. On success
 * YearBsDisplayHandler fills both lists; on failure an error dialog offers retry, repair or
 * cancel, and repair runs a similar thread with its own dialogs. Two flags block repeated taps and
 * overlapping loads or dialogs; they are saved across recreation along with the list scroll
 * positions.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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

import jp.fenroto.evenhead.common.ExtendSpinner;
import jp.fenroto.evenhead.common.ExtendViewFlipper;
import jp.fenroto.evenhead.common.PauseOnResultHandler;
import jp.fenroto.evenhead.common.ProgressDlg;
import jp.fenroto.evenhead.common.ProgressTask;
import jp.fenroto.evenhead.common.SortableListView;
import jp.fenroto.evenhead.common.StateOfProgress;
import jp.fenroto.evenhead.kodukai.KodukaiApp;
import jp.fenroto.evenhead.kodukai.R;
import jp.fenroto.evenhead.kodukai.data.Category;
import jp.fenroto.evenhead.kodukai.data.DataMgr;
import jp.fenroto.evenhead.kodukai.excep.ControlException;

public class YearBsActivity extends FragmentActivity {
    /**
     * Bundle keys for onSaveInstanceState and onRestoreInstanceState; each value only needs to be
     * distinct within this activity's bundle.
     */
    private static final String KEY_CMB_YEAR_POPUP  = "popup for combo year";
    private static final String KEY_FNAME_SCROLL_X  = "file name scroll-x";
    private static final String KEY_IS_CLICKED      = "is clicked";
    private static final String KEY_IS_DLG_OPENING  = "is dialog opening";
    private static final String KEY_LV_IN_POSITION  = "in list view position";
    private static final String KEY_LV_IN_Y         = "in list view Y";
    private static final String KEY_LV_OUT_POSITION = "out list view position";
    private static final String KEY_LV_OUT_Y        = "out list view Y";
    private static final String KEY_YEAR            = "year";

    /**
     * Request codes for the two detail screens; the result hook below treats both the same way.
     */
    private static final int REQUEST_IN_DETAIL  = 0;
    private static final int REQUEST_OUT_DETAIL = 1;

    private HorizontalScrollView                m_sv_fname;
    private ExtendSpinner                       m_cmb_year;
    private Button                              m_btn_back_year;
    private Button                              m_btn_next_year;
    private ExtendViewFlipper                   m_vf;
    private SortableListView                    m_lv_in_data;
    private SortableListView                    m_lv_out_data;
    private TextView                            m_txt_in_total;
    private TextView                            m_txt_out_total;
    private GestureDetector                     m_gesture;
    /**
     * Year whose totals are on screen; it stays 0 until display has run once, which
     * onRestoreInstanceState and OnCmbYear both rely on.
     */
    private int                                 m_cur_year;

    /**
     * Non-null from load or patch until the success handler or an error runnable clears it; while
     * set, OnCmbYear starts no new load, and onPause stops its thread.
     */
    private ProgressTask                        m_progress_task;
    private final ConcretePauseOnResultHandler  m_on_result_handler = new ConcretePauseOnResultHandler();

    /**
     * Same order as the spinner items, so a spinner position indexes straight into this list.
     */
    private ArrayList<Integer>      m_year_list;
    /**
     * Set together with the list adapters in display, so a clicked row position indexes the
     * matching Category.
     */
    private ArrayList<Category>     m_in_total_data;
    private ArrayList<Category>     m_out_total_data;

    /**
     * Last list positions read from a saved state; onSaveInstanceState writes them back unchanged
     * when a list has no row to measure.
     */
    private int     m_lv_in_position;
    private int     m_lv_in_y;
    private int     m_lv_out_position;
    private int     m_lv_out_y;
    /**
     * Blocks the year and OK buttons from repeated taps; it is set by a button or by the load
     * thread, and cleared only when a load finishes or its error dialog opens.
     */
    private boolean m_is_clicked  =  false;
    /**
     * True while the spinner dialog, a detail screen or an error dialog is open; item clicks and
     * new loads are ignored until it is cleared.
     */
    private boolean m_is_dlg_opening = false;

    /**
     * Builds the screen and wiring only; no data is loaded here, as the first year is loaded
     * through the spinner selection listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bs_year);

        m_sv_fname    = (HorizontalScrollView)findViewById(R.id.sv_bs_year_fname);
        TextView txt_fname = (TextView)findViewById(R.id.txt_bs_year_fname);
        m_cmb_year    = (ExtendSpinner)findViewById(R.id.cmb_bs_year);
        m_btn_back_year = (Button)findViewById(R.id.btn_bs_year_back_year);
        m_btn_next_year = (Button)findViewById(R.id.btn_bs_year_next_year);
        m_vf          = (ExtendViewFlipper)findViewById(R.id.vf_bs_year);
        m_lv_in_data  = (SortableListView)findViewById(R.id.lv_bs_year_in_data);
        m_lv_out_data = (SortableListView)findViewById(R.id.lv_bs_year_out_data);
        m_txt_in_total  = (TextView)findViewById(R.id.txt_bs_year_in_total);
        m_txt_out_total = (TextView)findViewById(R.id.txt_bs_year_out_total);
        Button btn_ok = (Button)findViewById(R.id.btn_bs_year_ok);

        // One listener feeds touches on the flipper and both lists to the gesture detector, so a
        // horizontal fling works wherever it starts.
        OnTouchView on_view_gesture = new OnTouchView();
        m_vf.setOnTouchListener(on_view_gesture);
        m_lv_in_data.setOnTouchListener(on_view_gesture);
        m_lv_out_data.setOnTouchListener(on_view_gesture);

        // 年度プルダウン生成
        ArrayList<String> item_list = new ArrayList<String>();
        DataMgr data = ((KodukaiApp)getApplication()).getData();
        txt_fname.setText(data.getPath().getDisplayPath());
        Intent intent = getIntent();
        // The caller's file-name scroll offset is posted rather than applied now, so the scroll
        // runs after onCreate has returned and the text has a chance to be laid out.
        m_sv_fname.post(new FNameScroll(intent.getIntExtra(getString(R.string.IntentExtraFileNameScrollX), 0)));
        m_year_list = data.getYearList();
        int orientation = getResources().getConfiguration().orientation;
        // Each item shows the year and its tax-month range. For example, if getStartTaxMonth gives
        // a Calendar in 2020 with MONTH 3, the range starts "2020年4月～", since Calendar months
        // count from 0. Portrait adds a line break after the year.
        for (Integer year : m_year_list) {
            String buf = year + "年度";
            if (orientation == Configuration.ORIENTATION_PORTRAIT) buf += "\n";
            buf += "(";
            Calendar cal = data.getStartTaxMonth(year);
            buf += cal.get(Calendar.YEAR) + "年" + (cal.get(Calendar.MONTH) + 1) + "月～";
            cal = data.getEndTaxMonth(year);
            buf += cal.get(Calendar.YEAR) + "年" + (cal.get(Calendar.MONTH) + 1) + "月)";
            item_list.add(buf);
        }
        ArrayAdapter<String> cmb_year_adapter
                = new ArrayAdapter<String>(this, R.layout.spinner_multi_item, item_list);
        cmb_year_adapter.setDropDownViewResource(R.layout.spinner_dropdown_multi_item);
        m_cmb_year.setAdapter(cmb_year_adapter);
        // Selects the last year in the list. The listener is attached only afterwards, and
        // m_cur_year is still 0, so the selection event can start a load for this year.
        m_cmb_year.setSelection(m_year_list.size() - 1);

        m_cmb_year.setOnItemSelectedListener(new OnCmbYear());
        m_cmb_year.setClickCheckListener(new SpinnerClickCheckListener());

        // リストクリック
        m_lv_in_data.setOnItemClickListener(new OnInItemClick());
        m_lv_out_data.setOnItemClickListener(new OnOutItemClick());

        m_btn_back_year.setOnClickListener(new OnBtnBackYear());
        m_btn_next_year.setOnClickListener(new OnBtnNextYear());
        btn_ok.setOnClickListener(new OnBtnOk());

        // ジェスチャー生成
        m_gesture = new GestureDetector(this, new OnGesture());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results pass to the handler, which onPause and onResume tell about pause and resume;
        // pauseOnActivityResult is the subclass hook it calls.
        m_on_result_handler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Hands the file-name scroll offset back to the caller, as the OK button does, so pressing
        // back keeps it too.
        Intent intent = new Intent();
        intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
        this.setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_on_result_handler.pause();

        // Stops the polling thread so it no longer drives the dialog while paused; the dialog
        // fragment's onStart builds a new task when it starts again.
        if (m_progress_task != null) m_progress_task.stopThread();
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_on_result_handler.resume();
    }

    @Override
    protected void onDestroy() {
        // Closes the spinner's dialog before the activity goes away; its state survives through
        // saveManagedDialogs and restoreManagedDialogs instead.
        m_cmb_year.closeDialog();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Without an adapter, rows or a first visible child there is nothing to measure, so the
        // last restored values are saved again rather than being lost.
        if      (m_lv_in_data  ==  null
              || m_lv_in_data.getAdapter()  ==  null
              || m_lv_in_data.getAdapter().isEmpty()
              || m_lv_in_data.getChildAt(0) ==  null) {
            outState.putInt(KEY_LV_IN_POSITION, m_lv_in_position);
            outState.putInt(KEY_LV_IN_Y,        m_lv_in_y);
        } else {
            // Saves the first visible row and its top offset so setSelectionFromTop can restore
            // the exact pixel position. For example, row 5 with top -20 comes back scrolled 20 px
            // into row 5.
            outState.putInt(KEY_LV_IN_POSITION, m_lv_in_data.getFirstVisiblePosition());
            outState.putInt(KEY_LV_IN_Y,        m_lv_in_data.getChildAt(0).getTop());
        }
        if      (m_lv_out_data ==  null
                || m_lv_out_data.getAdapter() ==  null
                || m_lv_out_data.getAdapter().isEmpty()
                || m_lv_out_data.getChildAt(0) ==  null) {
            outState.putInt(KEY_LV_OUT_POSITION, m_lv_out_position);
            outState.putInt(KEY_LV_OUT_Y,        m_lv_out_y);
        } else {
            outState.putInt(KEY_LV_OUT_POSITION, m_lv_out_data.getFirstVisiblePosition());
            outState.putInt(KEY_LV_OUT_Y,        m_lv_out_data.getChildAt(0).getTop());
        }
        outState.putInt(KEY_YEAR, m_cur_year);
        outState.putBundle(KEY_CMB_YEAR_POPUP, m_cmb_year.saveManagedDialogs());
        outState.putInt(KEY_FNAME_SCROLL_X, m_sv_fname.getScrollX());
        outState.putBoolean(KEY_IS_CLICKED, m_is_clicked);
        outState.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the spinner's own dialog state before any selection logic runs.
        m_cmb_year.restoreManagedDialogs(savedInstanceState.getBundle(KEY_CMB_YEAR_POPUP));

        m_cur_year = savedInstanceState.getInt(KEY_YEAR);
        // Must run before the list positions are restored: display sets new adapters, which would
        // reset any earlier position. Year 0 means no year has been shown yet.
        if (m_cur_year != 0) display(m_cur_year);

        m_lv_in_position = savedInstanceState.getInt(KEY_LV_IN_POSITION);
        m_lv_in_y        = savedInstanceState.getInt(KEY_LV_IN_Y);
        m_lv_in_data.setSelectionFromTop(m_lv_in_position, m_lv_in_y);

        m_lv_out_position = savedInstanceState.getInt(KEY_LV_OUT_POSITION);
        m_lv_out_y        = savedInstanceState.getInt(KEY_LV_OUT_Y);
        m_lv_out_data.setSelectionFromTop(m_lv_out_position, m_lv_out_y);

        m_sv_fname.post(new FNameScroll(savedInstanceState.getInt(KEY_FNAME_SCROLL_X)));

        // The flags come back last, so a selection event after the restore still sees an open
        // dialog and starts no load.
        m_is_clicked    = savedInstanceState.getBoolean(KEY_IS_CLICKED);
        m_is_dlg_opening = savedInstanceState.getBoolean(KEY_IS_DLG_OPENING);
    }

    /*****************************************************
     * イベントハンドリング
     *****************************************************/
    private class FNameScroll implements Runnable {
        /**
         * Horizontal scroll target for the file-name view; y is always 0.
         */
        private final int m_x;
        private FNameScroll(int x) {
            m_x = x;
        }

        @Override
        public void run() {
            m_sv_fname.scrollTo(m_x, 0);
        }
    }

    /**
     * Keeps the year buttons in step with the selection and starts the load for a new year. For
     * example, with 3 years, position 0 disables back and position 2 disables next.
     */
    private class OnCmbYear implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            m_btn_back_year.setEnabled(position > 0);
            m_btn_next_year.setEnabled(position < m_year_list.size() - 1);

            int year = m_year_list.get(position);
            // Reselecting the shown year, as redisplay does after a failed load, starts no new
            // load. Nor does a selection restored while a load or its error dialog is open.
            if (year != m_cur_year && m_progress_task == null && !m_is_dlg_opening) {
                YearBsDisplayTask task = new YearBsDisplayTask(year);
                task.start();
                // The thread is already running when the dialog is shown; the dialog's onStart
                // then creates the ProgressTask that watches the same state number.
                ProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo(), year);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Lets the spinner share the activity's dialog flag, so its popup and the other dialogs and
     * screens block one another.
     */
    private class SpinnerClickCheckListener implements ExtendSpinner.ClickCheckListener {
        @Override
        public void openDialog() {
            m_is_dlg_opening = true;
        }

        @Override
        public boolean isDialogOpening() {
            return m_is_dlg_opening;
        }

        @Override
        public void closeDialog() {
            m_is_dlg_opening = false;
        }
    }

    /**
     * Opens the detail screen for an income category. The flag stays set until the result hook
     * clears it, so a second tap cannot open a second screen.
     */
    private class OnInItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            if (m_is_dlg_opening) return;
            m_is_dlg_opening = true;

            Intent intent = new Intent(YearBsActivity.this, YearDetailActivity.class);
            intent.putExtra(getString(R.string.DetailIntentExtraYear),
                    m_year_list.get(m_cmb_year.getSelectedItemPosition()).intValue());
            Category category = m_in_total_data.get(position);
            intent.putExtra(getString(R.string.DetailIntentExtraCategory),
                    category.getId());
            intent.putExtra(getString(R.string.DetailIntentExtraIncome), true);
            intent.putExtra(getString(R.string.DetailIntentExtraTotal),
                    category.getTotal());
            intent.putExtra(getString(R.string.IntentExtraFileNameScrollX),
                    m_sv_fname.getScrollX());
            startActivityForResult(intent, REQUEST_IN_DETAIL);
        }
    }

    /**
     * Same as the income handler, but reads the expense list and sends false for the income extra.
     */
    private class OnOutItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            if (m_is_dlg_opening) return;
            m_is_dlg_opening = true;

            Intent intent = new Intent(YearBsActivity.this, YearDetailActivity.class);
            intent.putExtra(getString(R.string.DetailIntentExtraYear),
                    m_year_list.get(m_cmb_year.getSelectedItemPosition()).intValue());
            Category category = m_out_total_data.get(position);
            intent.putExtra(getString(R.string.DetailIntentExtraCategory),
                    category.getId());
            intent.putExtra(getString(R.string.DetailIntentExtraIncome), false);
            intent.putExtra(getString(R.string.DetailIntentExtraTotal),
                    category.getTotal());
            intent.putExtra(getString(R.string.IntentExtraFileNameScrollX),
                    m_sv_fname.getScrollX());
            startActivityForResult(intent, REQUEST_OUT_DETAIL);
        }
    }

    private class OnBtnBackYear implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // m_is_clicked stays true until the load started by this selection finishes, so fast
            // repeated taps cannot skip several years before any is displayed.
            if (m_is_clicked) return;
            m_is_clicked = true;

            // Moves the spinner back by one; this button is disabled at position 0 by OnCmbYear,
            // so the index stays in range.
            m_cmb_year.setSelection(m_cmb_year.getSelectedItemPosition() - 1);
        }
    }

    private class OnBtnNextYear implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (m_is_clicked) return;
            m_is_clicked = true;

            // Moves the spinner forward by one; this button is disabled at the last position by
            // OnCmbYear.
            m_cmb_year.setSelection(m_cmb_year.getSelectedItemPosition() + 1);
        }
    }

    /**
     * Finishes with the current file-name scroll offset as the result, like onBackPressed.
     */
    private class OnBtnOk implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (m_is_clicked) return;
            m_is_clicked = true;

            Intent intent = new Intent();
            intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
            YearBsActivity.this.setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * When the detector reports a fling, a copy of the event turned into ACTION_CANCEL is sent to
     * the view, so a list drops its pressed row or scroll in progress. Otherwise the performClick
     * result decides whether the view's own touch handling still runs.
     */
    private class OnTouchView implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (m_gesture.onTouchEvent(event)) {
                MotionEvent cancel_event = MotionEvent.obtain(event);
                cancel_event.setAction(MotionEvent.ACTION_CANCEL);
                v.onTouchEvent(cancel_event);
                return true;
            } else {
                return v.performClick();
            }
        }
    }

    /**
     * Turns horizontal flings into a year change; vertical ones are left to the lists for
     * scrolling.
     */
    private class OnGesture extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float x1 = e1.getX();
            float x2 = e2.getX();
            float y1 = e1.getY();
            float y2 = e2.getY();

            // A fling counts only when its horizontal distance is larger than its vertical one; a
            // diagonal with equal distances is rejected.
            if (Math.abs(x1 - x2) <= Math.abs(y1 - y2)) return false;

            // If no year is shown yet, m_cur_year is 0 and indexOf gives -1: a right fling then
            // stops at the idx <= 0 check, while a left fling moves to index 0.
            int idx = m_year_list.indexOf(m_cur_year);

            Animation out = null;
            Animation in = null;
            // A rightward fling (x1 < x2) goes to the previous year and a leftward one to the next
            // year, each refused at the end of the list.
            if (x1 < x2) {
                if (idx <= 0) return false;
                --idx;
                out = AnimationUtils.loadAnimation(YearBsActivity.this, R.anim.right_out);
                in  = AnimationUtils.loadAnimation(YearBsActivity.this, R.anim.left_in);
                m_vf.setOutAnimation(out);
                m_vf.setInAnimation(in);
                // The selection changes only when the incoming animation ends, so the load starts
                // after the slide instead of during it.
                in.setAnimationListener(new OnAnimationEnd(idx));
                m_vf.showPrevious();
            } else {
                if (++idx >= m_year_list.size()) return false;
                out = AnimationUtils.loadAnimation(YearBsActivity.this, R.anim.left_out);
                in  = AnimationUtils.loadAnimation(YearBsActivity.this, R.anim.right_in);
                m_vf.setOutAnimation(out);
                m_vf.setInAnimation(in);
                in.setAnimationListener(new OnAnimationEnd(idx));
                m_vf.showNext();
            }

            return true;
        }

        /**
         * Returning false from onDown leaves the down event to the touched view, so taps and
         * scrolls still reach the lists.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    }

    /**
     * Selects the target year in the spinner once the slide ends; the selection listener then
     * starts the load.
     */
    private class OnAnimationEnd implements Animation.AnimationListener {
        private final int m_idx;
        private OnAnimationEnd(int idx) {
            m_idx = idx;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            m_cmb_year.setSelection(m_idx);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /*****************************************************
     * 表示処理
     *****************************************************/
    private void display(int year) {
        // Runs on the main thread and reads totals straight from the data manager; it is called
        // after a load succeeds and directly from onRestoreInstanceState.
        DataMgr data = ((KodukaiApp)getApplication()).getData();
        int year_in_total  = data.getYearInTotal(year);
        int year_out_total = data.getYearOutTotal(year);
        m_in_total_data  = data.getTotalInCategory(year);
        m_out_total_data = data.getTotalOutCategory(year);
        // New adapters reset both lists to the top, which is why the restore code sets the list
        // positions after calling this.
        m_lv_in_data.setAdapter(new BsListAdapter(this, m_in_total_data, true, year_in_total, data));
        m_lv_out_data.setAdapter(new BsListAdapter(this, m_out_total_data, false, year_out_total, data));
        // Totals use grouping separators, so 1234567 shows as "1,234,567".
        m_txt_in_total.setText(String.format(Locale.JAPAN, "%,d", year_in_total));
        m_txt_out_total.setText(String.format(Locale.JAPAN, "%,d", year_out_total));

        // Clearing the animations before setDisplayedChild snaps the flipper back to child 1
        // without animation, after a fling has slid it to a neighbour.
        m_cur_year = year;
        m_vf.setOutAnimation(null);
        m_vf.setInAnimation(null);
        m_vf.setDisplayedChild(1);
    }

    // エラーダイアログを閉じた際、表示中の年度に戻す
    private void redisplay() {
        // Clears the flag set when the error dialog opened, then puts the spinner back on the year
        // still shown. Because that year equals m_cur_year, the selection event starts no load.
        m_is_dlg_opening = false;

        m_cmb_year.setSelection(m_year_list.indexOf(m_cur_year));
        m_vf.setOutAnimation(null);
        m_vf.setInAnimation(null);
        m_vf.setDisplayedChild(1);
    }

    /*****************************************************
     * 外部読み込みタスク
     *****************************************************/
    // 読み込み表示タスク
    private class YearBsDisplayTask extends Thread {
        /**
         * Runs on a worker thread; m_no is the state number from clearing the shared progress
         * state, and the ProgressTask and error runnable watch that same number.
         */
        private final int m_year;
        private final int m_no;

        private YearBsDisplayTask(int year) {
            m_year = year;
            m_no = ((KodukaiApp) getApplication()).getData().getStateOfProgress().clear();
        }

        private int getStateNo() {
            return m_no;
        }

        @Override
        public void run() {
            // Set from the worker thread so the year and OK buttons stay blocked until the main
            // thread clears the flag when the load ends.
            m_is_clicked = true;
            DataMgr data = ((KodukaiApp) getApplication()).getData();
            StateOfProgress state = data.getStateOfProgress();

            // 年度チェック
            try {
                // On ControlException the error text is stored under m_no and end is not called;
                // the error runnable later reads that text back.
                data.checkYear(m_no, m_year);
            } catch (ControlException e) {
                state.setError(m_no, e.getMessage());
                return;
            }
            state.end(m_no);
            state.setMessage(m_no, 0, 0, null);
        }
    }

    // ハンドラ
    private class YearBsDisplayHandler implements Handler.Callback {
        /**
         * Success path for both the load and the repair: it clears the running task and the tap
         * guard, then displays the year now selected in the spinner, not the year the task was
         * started with.
         */
        @Override
        public boolean handleMessage(Message msg) {
            // 表示
            m_progress_task = null;
            m_is_clicked = false;
            int year = m_year_list.get(m_cmb_year.getSelectedItemPosition());
            display(year);
            return true;
        }
    }

    // 表示エラースレッド
    private class OpenErrRunnable implements Runnable {
        /**
         * Failure path of a load: it releases the task and tap guard, and sets the dialog flag
         * before showing the error so selection events and item clicks are ignored meanwhile.
         */
        private final int m_no;
        private final int m_year;

        private OpenErrRunnable(int no, int year) {
            m_no = no;
            m_year = year;
        }

        @Override
        public void run() {
            m_progress_task = null;
            m_is_clicked = false;
            StateOfProgress state = ((KodukaiApp) getApplication()).getData().getStateOfProgress();
            m_is_dlg_opening = true;
            ShowMsgDlgFragment.show(getSupportFragmentManager(), "エラー", state.getErrorMessage(m_no), m_year);
        }
    }

    // レジューム処理
    private class ConcretePauseOnResultHandler extends PauseOnResultHandler {
        /**
         * Runs when a detail screen returns: it releases the dialog flag set by the item click and
         * restores the file-name scroll the detail screen reports.
         */
        @Override
        protected void pauseOnActivityResult(int requestCode, int resultCode, Intent data) {
            m_is_dlg_opening = false;
            m_sv_fname.scrollTo(data.getIntExtra(getString(R.string.IntentExtraFileNameScrollX), 0), 0);
        }
    }

    /*****************************************************
     * 読み込み表示ダイアログクラス
     *****************************************************/
    public static class ProgressDlgFragment extends DialogFragment {
        /**
         * Keeps the state number and year in fragment arguments, so a recreated dialog can
         * reattach to the running load.
         */
        private static final String KEY_STATE_NO = "state_no";
        private static final String KEY_YEAR     = "year";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Not cancelable, so the dialog goes away only through the load's own success or error
            // path.
            ProgressDlg dlg = new ProgressDlg(getActivity());
            dlg.setMessage("読込中");
            setCancelable(false);

            return dlg;
        }

        @Override
        public void onStart() {
            super.onStart();
            Bundle args = getArguments();
            ((YearBsActivity)getActivity()).load(
                    (ProgressDlg)getDialog(), args.getInt(KEY_STATE_NO), args.getInt(KEY_YEAR));
        }

        private static void show(FragmentManager fragmentManager, int no, int year) {
            ProgressDlgFragment progress_dlg_frg = new ProgressDlgFragment();
            Bundle args = new Bundle();
            args.putInt(KEY_STATE_NO, no);
            args.putInt(KEY_YEAR, year);
            progress_dlg_frg.setArguments(args);
            progress_dlg_frg.show(fragmentManager, ProgressDlgFragment.class.getSimpleName());
        }
    }

    /**
     * Creates the ProgressTask that drives the dialog for state number no, with a main-looper
     * handler around YearBsDisplayHandler for success and OpenErrRunnable for failure.
     */
    private void load(ProgressDlg dlg, int no, int year) {
        StateOfProgress state = ((KodukaiApp)getApplication()).getData().getStateOfProgress();
        m_progress_task = new ProgressTask(
                dlg, no, state, new Handler(Looper.getMainLooper(), new YearBsDisplayHandler()), new OpenErrRunnable(no, year));
        m_progress_task.start();
    }

    // メッセージダイアログクラス
    public static class ShowMsgDlgFragment extends DialogFragment {
        /**
         * Load error dialog: retry reloads the same year, repair is offered only when the data
         * manager reports isModify() false, and cancel or back returns to the year shown.
         */
        private static final String KEY_TITLE   = "title";
        private static final String KEY_MESSAGE = "message";
        private static final String KEY_YEAR    = "year";

        /**
         * Each button handler reaches the activity through getActivity(), so it calls the current
         * instance even after recreation.
         */
        private class OnMsgRetry implements DialogInterface.OnClickListener {
            private final int m_year;

            private OnMsgRetry(int year) {
                m_year = year;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((YearBsActivity)getActivity()).retry(m_year);
            }
        }

        private class OnMsgPatch implements DialogInterface.OnClickListener {
            private final int m_year;

            private OnMsgPatch(int year) {
                m_year = year;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((YearBsActivity)getActivity()).patch(m_year);
            }
        }

        private class OnMsgOk implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((YearBsActivity)getActivity()).redisplay();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
            Bundle args = getArguments();
            dlg.setTitle(args.getString(KEY_TITLE));
            dlg.setMessage(args.getString(KEY_MESSAGE));
            int year = args.getInt(KEY_YEAR);
            dlg.setPositiveButton("再試行", new OnMsgRetry(year));
            // With isModify() true the repair button is left out, leaving retry and cancel.
            if (!((KodukaiApp)getActivity().getApplication()).getData().isModify()) {
                dlg.setNeutralButton("修復", new OnMsgPatch(year));
            }
            dlg.setNegativeButton("キャンセル", new OnMsgOk());

            return dlg.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            ((YearBsActivity)getActivity()).redisplay();
        }

        private static void show(FragmentManager fragmentManager, String title, String msg, int year) {
            ShowMsgDlgFragment msg_dlg_frg = new ShowMsgDlgFragment();
            Bundle args = new Bundle();
            args.putString(KEY_TITLE, title);
            args.putString(KEY_MESSAGE, msg);
            args.putInt(KEY_YEAR, year);
            msg_dlg_frg.setArguments(args);
            msg_dlg_frg.show(fragmentManager, ShowMsgDlgFragment.class.getSimpleName());
        }
    }

    private void retry(int year) {
        // Clears the dialog flag the error dialog set.
        m_is_dlg_opening = false;
        // Starts a new load with a fresh state number for the same year, as in OnCmbYear but
        // without its year and flag checks.
        YearBsDisplayTask task = new YearBsDisplayTask(year);
        task.start();
        ProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo(), year);
    }

    /*****************************************************
     * ファイル修復処理
     *****************************************************/
    // 修復タスク
    private class PatchTask extends Thread {
        /**
         * Same shape as YearBsDisplayTask but calls patchData, and unlike it leaves m_is_clicked
         * alone.
         */
        private final int m_year;
        private final int m_no;

        private PatchTask(int year) {
            m_year = year;
            m_no = ((KodukaiApp) getApplication()).getData().getStateOfProgress().clear();
        }

        private int getStateNo() {
            return m_no;
        }

        @Override
        public void run() {
            DataMgr data = ((KodukaiApp) getApplication()).getData();
            StateOfProgress state = data.getStateOfProgress();

            // ファイル修復
            try {
                // On failure the error is stored under m_no for PatchErrRunnable; on success end
                // lets the ProgressTask move to the display handler.
                data.patchData(m_no, m_year);
            } catch (ControlException e) {
                state.setError(m_no, e.getMessage());
                return;
            }
            state.end(m_no);
            state.setMessage(m_no, 0, 0, null);
        }
    }

    // 修復エラースレッド
    private class PatchErrRunnable implements Runnable {
        /**
         * Failure path of a repair: it clears the running task, sets the dialog flag and opens the
         * repair error dialog. Unlike OpenErrRunnable it does not clear m_is_clicked.
         */
        private final int m_no;
        private final int m_year;

        private PatchErrRunnable(int no, int year) {
            m_no = no;
            m_year = year;
        }

        @Override
        public void run() {
            m_progress_task = null;
            StateOfProgress state = ((KodukaiApp) getApplication()).getData().getStateOfProgress();
            m_is_dlg_opening = true;
            ShowPatchErrMsgDlgFragment.show(getSupportFragmentManager(), state.getErrorMessage(m_no), m_year);
        }
    }

    // メッセージダイアログクラス
    public static class ShowPatchErrMsgDlgFragment extends DialogFragment {
        /**
         * Repair error dialog: retry runs the repair again for the same year, while cancel or back
         * returns to the year shown.
         */
        private static final String KEY_MESSAGE = "message";
        private static final String KEY_YEAR    = "year";

        private class OnMsgRetry implements DialogInterface.OnClickListener {
            private final int m_year;

            private OnMsgRetry(int year) {
                m_year = year;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((YearBsActivity)getActivity()).patch(m_year);
            }
        }

        private class OnMsgOk implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((YearBsActivity)getActivity()).redisplay();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
            Bundle args = getArguments();
            dlg.setTitle("エラー");
            dlg.setMessage(args.getString(KEY_MESSAGE));
            int year = args.getInt(KEY_YEAR);
            dlg.setPositiveButton("再試行", new OnMsgRetry(year));
            dlg.setNegativeButton("キャンセル", new OnMsgOk());

            return dlg.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            ((YearBsActivity)getActivity()).redisplay();
        }

        private static void show(FragmentManager fragmentManager, String msg, int year) {
            ShowPatchErrMsgDlgFragment msg_dlg_frg = new ShowPatchErrMsgDlgFragment();
            Bundle args = new Bundle();
            args.putString(KEY_MESSAGE, msg);
            args.putInt(KEY_YEAR, year);
            msg_dlg_frg.setArguments(args);
            msg_dlg_frg.show(fragmentManager, ShowPatchErrMsgDlgFragment.class.getSimpleName());
        }
    }

    /*****************************************************
     * 修復中ダイアログクラス
     *****************************************************/
    public static class PatchProgressDlgFragment extends DialogFragment {
        /**
         * Same pattern as ProgressDlgFragment, but its onStart binds the repair task instead of
         * the load.
         */
        private static final String KEY_STATE_NO = "state_no";
        private static final String KEY_YEAR     = "year";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDlg dlg = new ProgressDlg(getActivity());
            dlg.setMessage("修復中");
            setCancelable(false);

            return dlg;
        }

        @Override
        public void onStart() {
            super.onStart();
            Bundle args = getArguments();
            ((YearBsActivity)getActivity()).patch(
                    (ProgressDlg)getDialog(), args.getInt(KEY_STATE_NO), args.getInt(KEY_YEAR));
        }

        private static void show(FragmentManager fragmentManager, int no, int year) {
            PatchProgressDlgFragment progress_dlg_frg = new PatchProgressDlgFragment();
            Bundle args = new Bundle();
            args.putInt(KEY_STATE_NO, no);
            args.putInt(KEY_YEAR, year);
            progress_dlg_frg.setArguments(args);
            progress_dlg_frg.show(fragmentManager, PatchProgressDlgFragment.class.getSimpleName());
        }
    }

    /**
     * Called from both error dialogs: it releases their dialog flag, starts the repair thread and
     * shows the dialog that binds its ProgressTask.
     */
    private void patch(int year) {
        m_is_dlg_opening = false;
        PatchTask task = new PatchTask(year);
        task.start();
        PatchProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo(), year);
    }

    /**
     * Like load, but failures go to PatchErrRunnable; success still goes to YearBsDisplayHandler,
     * which displays the selected year after the repair.
     */
    private void patch(ProgressDlg dlg, int no, int year) {
        StateOfProgress state = ((KodukaiApp)getApplication()).getData().getStateOfProgress();
        m_progress_task = new ProgressTask(
                dlg, no, state, new Handler(Looper.getMainLooper(), new YearBsDisplayHandler()), new PatchErrRunnable(no, year));
        m_progress_task.start();
    }
}
