/*
 * Shows one month's income and expense totals by category, lets the user move between the months
 * in DataMgr's month list, and opens a detail screen for a tapped category. A month change goes
 * from the spinner's selection callback into MonthBsDisplayTask. That background thread checks the
 * year's data under a StateOfProgress number, while ProgressDlgFragment's onStart hands the same
 * number to a ProgressTask. On success MonthBsDisplayHandler calls display; on failure
 * OpenErrRunnable shows a dialog offering retry, repair through PatchTask, or cancel. Two shared
 * flags gate input: m_is_clicked blocks the navigation and OK buttons until a load ends, and
 * m_is_dlg_opening stops loads and item clicks while a dialog or detail screen is open.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import jp.fenroto.evenhead.common.DeprecationClass;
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

/**
 * 月間収支
 */
public class MonthBsActivity
       extends FragmentActivity {
    // リクエストコード
    private final static int REQUEST_IN_DETAIL = 0;     // 収入詳細
    /**
     * Both codes go to startActivityForResult; ConcretePauseOnResultHandler handles every result
     * the same way without looking at the request code.
     */
    private final static int REQUEST_OUT_DETAIL = 1;    // 支出詳細

    // 画面方向変換時復元用キー
    //noinspection SpellCheckingInspection
    private final static String KEY_LV_IN_POSITION =
        "in list view position";
    //noinspection SpellCheckingInspection
    private final static String KEY_LV_IN_Y =
        "in list view Y";
    //noinspection SpellCheckingInspection
    private final static String KEY_LV_OUT_POSITION =
        "out list view position";
    //noinspection SpellCheckingInspection
    private final static String KEY_LV_OUT_Y =
        "out list view Y";
    /**
     * Key for m_cur_month, which is still null if the state is saved before the first load has
     * finished.
     */
    private final static String KEY_MONTH =
        "month";
    //noinspection SpellCheckingInspection
    private final static String KEY_CMB_MONTH_POPUP =
        "popup for combo month";
    //noinspection SpellCheckingInspection
    private final static String KEY_FNAME_SCROLL_X =
            "file name scroll-x";
    //noinspection SpellCheckingInspection
    private final static String KEY_IS_CLICKED =
            "is clicked";
    /**
     * Restoring this flag keeps a spinner selection replayed after recreation from starting a load
     * while an error dialog or the spinner popup is still up.
     */
    private final static String KEY_IS_DLG_OPENING =
            "is dialog opening";

    /**
     * Receives results forwarded from onActivityResult; its pause and resume calls are tied to
     * this activity's onPause and onResume.
     */
    private final ConcretePauseOnResultHandler   m_on_result_handler =
            new ConcretePauseOnResultHandler();

    private final class ConcretePauseOnResultHandler
            extends PauseOnResultHandler
    {
        @Override
        protected void pauseOnActivityResult(final int request_code, final int result_code, final Intent data)
        {
            // The detail screen has returned, so this undoes the flag raised in OnInItemClick or
            // OnOutItemClick and lets item clicks and month loads run again.
            m_is_dlg_opening = false;
            // Adopts the file-name scroll offset the detail screen sent back, defaulting to 0 when
            // the extra is absent.
            m_sv_fname.scrollTo(data.getIntExtra(getString(R.string.IntentExtraFileNameScrollX), 0), 0);
        }
    }


    /** ファイル名 スクロールビュー */
    private HorizontalScrollView m_sv_fname;

    /** 進捗タスク */
    private ProgressTask m_progress_task;

    /** 背景 */
    private ExtendViewFlipper m_vf;

    /** 月選択 */
    private ExtendSpinner    m_cmb_month;

    /** 先月選択ボタン */
    private Button m_btn_back_month;

    /** 翌月選択ボタン */
    private Button m_btn_next_month;

    /** 前年選択ボタン */
    private Button m_btn_back_year;

    /** 翌年選択ボタン */
    private Button m_btn_next_year;

    /** 収入リスト */
    private SortableListView m_lv_in_data;

    /** 支出リスト */
    private SortableListView m_lv_out_data;

    /** 収入合計 カテゴリリスト */
    private ArrayList<Category> m_in_total_data;

    /** 支出合計 カテゴリリスト */
    private ArrayList<Category> m_out_total_data;

    /** 収入合計・単発集計 */
    private TextView m_txt_in_total;

    /** 支出合計・単発集計 */
    private TextView m_txt_out_total;

    /** ジェスチャー */
    private GestureDetector m_gesture;

    /** 現在表示している月の対象日 */
    private Calendar m_cur_month;

    /** 収入プレビュー リストポジション */
    private int m_lv_in_position;

    /** 収入プレビュー リストY座標 */
    private int m_lv_in_y;

    /** 支出プレビュー リストポジション */
    private int m_lv_out_position;

    /** 支出プレビュー リストY座標 */
    private int m_lv_out_y;

    /** 対象月リスト */
    private ArrayList<Calendar> m_month_list;

    /**
     * True while a month change or finish is pending. The navigation and OK handlers and
     * MonthBsDisplayTask.run set it, and MonthBsDisplayHandler and OpenErrRunnable clear it, so
     * extra taps before a load ends are ignored.
     */
    private boolean m_is_clicked = false;

    /**
     * True while a detail screen, the spinner's popup or an error dialog is open; while set, list
     * item clicks return at once and onItemSelected starts no load.
     */
    private boolean m_is_dlg_opening = false;

    @Override
    public void onCreate(Bundle saved_instance_state)
    {
        // 親クラス処理
        //
        super.onCreate(saved_instance_state);

        // 画面設定
        //
        setContentView(R.layout.bs_month);
        m_sv_fname = (HorizontalScrollView)findViewById(R.id.sv_bs_month_fname);
        TextView txt_fname = (TextView)findViewById(R.id.txt_bs_month_fname);
        m_cmb_month = (ExtendSpinner)findViewById(R.id.cmb_bs_month);
        m_btn_back_month = (Button)findViewById(R.id.btn_bs_month_back_month);
        m_btn_next_month = (Button)findViewById(R.id.btn_bs_month_next_month);
        m_btn_back_year = (Button)findViewById(R.id.btn_bs_month_back_year);
        m_btn_next_year = (Button)findViewById(R.id.btn_bs_month_next_year);
        m_vf = (ExtendViewFlipper)findViewById(R.id.vf_bs_month);
        m_lv_in_data = (SortableListView)findViewById(R.id.lv_bs_month_in_data);
        m_lv_out_data = (SortableListView)findViewById(R.id.lv_bs_month_out_data);
        m_txt_in_total = (TextView)findViewById(R.id.txt_bs_month_in_total);
        m_txt_out_total = (TextView)findViewById(R.id.txt_bs_month_out_total);
        Button ok = (Button)findViewById(R.id.btn_bs_month_ok);

        // タッチリスナ設定
        //
        OnTouchView touch = new OnTouchView();
        // One shared listener on the flipper and both lists lets a horizontal fling anywhere in
        // the body change the month.
        m_vf.setOnTouchListener(touch);
        m_lv_in_data.setOnTouchListener(touch);
        m_lv_out_data.setOnTouchListener(touch);

        // ラベル編集
        //
        ArrayList<String> labels = new ArrayList<String>();

        // データ参照用
        //
        DataMgr data = ((KodukaiApp)getApplication()).getData();

        // ファイル名
        //
        txt_fname.setText(data.getPath().getDisplayPath());

        // ファイル名スクロール位置
        //
        Intent intent = getIntent();
        // Posted so the scroll runs after layout, when the scroll view knows its content width;
        // the offset comes from the calling screen's intent, defaulting to 0.
        m_sv_fname.post(new FNameScroll(
                intent.getIntExtra(getString(R.string.IntentExtraFileNameScrollX), 0)));

        // 対象月編集
        //
        m_month_list = data.getMonthList();
        // Calendar.MONTH is zero-based, so a month value of 0 is labelled 1月. The labels keep
        // m_month_list's order, so spinner position i always stands for m_month_list.get(i), which
        // every handler below relies on.
        for (Calendar month : m_month_list) {
            labels.add(month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月");
        }

        // 月コンボボックス設定
        //
        ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
        m_cmb_month.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Starts on the last entry of the month list. m_cur_month is still null, so when the
        // spinner reports this selection, onItemSelected starts the first load.
        m_cmb_month.setSelection(m_month_list.size() - 1);
        m_cmb_month.setOnItemSelectedListener(new OnCmbMonth());
        // Lets the spinner record its own popup in m_is_dlg_opening through
        // SpinnerClickCheckListener.
        m_cmb_month.setClickCheckListener(new SpinnerClickCheckListener());

        // 収入・支出クリック設定
        //
        m_lv_in_data.setOnItemClickListener(new OnInItemClick());
        m_lv_out_data.setOnItemClickListener(new OnOutItemClick());

        // 先月・翌月ボタン設定
        //
        m_btn_back_month.setOnClickListener(new OnBtnBackMonth());
        m_btn_next_month.setOnClickListener(new OnBtnNextMonth());
        m_btn_back_year.setOnClickListener(new OnBtnBackYear());
        m_btn_next_year.setOnClickListener(new OnBtnNextYear());

        // OK ボタン設定
        //
        ok.setOnClickListener(new OnBtnOk());

        // ジェスチャー設定
        //
        m_gesture = new GestureDetector(this, new OnGesture());

        // リスト位置初期化
        //
        m_lv_in_position = 0;
        // Fallback values that onSaveInstanceState writes when a list has no visible rows yet.
        m_lv_in_y = 0;
        m_lv_out_position = 0;
        m_lv_out_y = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatch is left to the PauseOnResultHandler; the work done for a result is in
        // pauseOnActivityResult above.
        m_on_result_handler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        Intent data = new Intent();

        // Hands the current file-name scroll back to the caller so it can keep the same offset;
        // OnBtnOk returns the same extra.
        data.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
        setResult(RESULT_OK, data);

        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        // スレッド中断
        //
        super.onPause();

        m_on_result_handler.pause();

        if (null != m_progress_task)
        {
            // Stops the thread that waits on the current run; MonthBsDisplayTask itself is not
            // stopped. When the screen starts again, the progress dialog fragment's onStart builds
            // a new ProgressTask for the same state number.
            m_progress_task.stopThread();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        m_on_result_handler.resume();
    }

    @Override
    protected void onDestroy()
    {
        // コンボボックスのダイアログ終了
        //
        m_cmb_month.closeDialog();

        // The spinner's popup is closed before the activity goes away; onRestoreInstanceState
        // rebuilds it from the bundle saved below.
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Besides the list positions, the bundle holds m_cur_month, the spinner's dialog state,
        // the file-name scroll and both input flags, all read back in onRestoreInstanceState.
        super.onSaveInstanceState(outState);

        // リスト位置保持
        //
        if (null != m_lv_in_data && null != m_lv_in_data.getAdapter() && !m_lv_in_data.getAdapter().isEmpty() &&
                null != m_lv_in_data.getChildAt(0)) {
            // With a non-empty adapter and a laid-out first row, the first visible position and
            // that row's top offset in pixels are saved. The offset is negative when the row is
            // partly scrolled off. Otherwise the values from the last restore, or the zeros from
            // onCreate, are written.
            outState.putInt(KEY_LV_IN_POSITION,
                            m_lv_in_data.getFirstVisiblePosition());
            outState.putInt(KEY_LV_IN_Y,
                            m_lv_in_data.getChildAt(0).getTop());
        }
        else
        {
            outState.putInt(KEY_LV_IN_POSITION, m_lv_in_position);
            outState.putInt(KEY_LV_IN_Y, m_lv_in_y);
        }

        if (null != m_lv_out_data && null != m_lv_out_data.getAdapter() && !m_lv_out_data.getAdapter().isEmpty() &&
                null != m_lv_out_data.getChildAt(0)) {
            outState.putInt(KEY_LV_OUT_POSITION,
                            m_lv_out_data.getFirstVisiblePosition());
            outState.putInt(KEY_LV_OUT_Y,
                            m_lv_out_data.getChildAt(0).getTop());
        }
        else
        {
            outState.putInt(KEY_LV_OUT_POSITION, m_lv_out_position);
            outState.putInt(KEY_LV_OUT_Y, m_lv_out_y);
        }

        // 対象月保持
        //
        outState.putSerializable(KEY_MONTH, m_cur_month);

        // 月コンボボックスのダイアログ保持
        //
        outState.putBundle(KEY_CMB_MONTH_POPUP, m_cmb_month.saveManagedDialogs());

        // ファイル名スクロール位置保持
        //
        outState.putInt(KEY_FNAME_SCROLL_X, m_sv_fname.getScrollX());

        // クリックフラグ保持
        //
        outState.putBoolean(KEY_IS_CLICKED, m_is_clicked);

        // ダイアログ表示フラグ保持
        //
        outState.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved_instance_state)
    {
        super.onRestoreInstanceState(saved_instance_state);

        // 月コンボボックスのダイアログ復元
        //
        m_cmb_month.restoreManagedDialogs(saved_instance_state.getBundle(KEY_CMB_MONTH_POPUP));

        // 対象月復元
        //
        m_cur_month = (Calendar)DeprecationClass.getSerializable(saved_instance_state, KEY_MONTH);
        // display() must run before the list positions are applied, because it installs new
        // adapters on both lists and that resets their scroll. Applying the saved positions first
        // would lose them. Before the first load has ended there is no month to show.
        if (m_cur_month != null)
        {
            display(m_cur_month);
        }

        // リスト位置復元
        //
        m_lv_in_position = saved_instance_state.getInt(KEY_LV_IN_POSITION);
        m_lv_in_y = saved_instance_state.getInt(KEY_LV_IN_Y);
        // For example, position 5 with y -20 puts row 5 at the top, shifted 20 pixels up.
        m_lv_in_data.setSelectionFromTop(m_lv_in_position, m_lv_in_y);
        m_lv_out_position = saved_instance_state.getInt(KEY_LV_OUT_POSITION);
        m_lv_out_y = saved_instance_state.getInt(KEY_LV_OUT_Y);
        m_lv_out_data.setSelectionFromTop(m_lv_out_position, m_lv_out_y);

        // ファイル名スクロール位置復元
        //
        m_sv_fname.post(new FNameScroll(saved_instance_state.getInt(KEY_FNAME_SCROLL_X)));

        // クリックフラグ復元
        m_is_clicked = saved_instance_state.getBoolean(KEY_IS_CLICKED);

        // ダイアログ表示フラグ復元
        m_is_dlg_opening = saved_instance_state.getBoolean(KEY_IS_DLG_OPENING);
    }

    // ファイル名スクロールビュー スクロールタスク
    //
    private class FNameScroll
            implements Runnable
    {
        /**
         * Horizontal offset to apply; the vertical offset is always 0.
         */
        private final int m_x;

        private FNameScroll(final int x)
        {
            m_x = x;
        }

        @Override
        public void run()
        {
            m_sv_fname.scrollTo(m_x, 0);
        }
    }

    // 月コンボボックスの選択ハンドラ
    //
    private class OnCmbMonth
        implements android.widget.AdapterView.OnItemSelectedListener
    {
        /**
         * Fires for user picks, button and fling selections, the initial selection and redisplay;
         * only a month different from m_cur_month leads to a load.
         */
        @Override
        public void onItemSelected(android.widget.AdapterView<?> parent,
                                   android.view.View             view,
                                   int                           position,
                                   long                          id)
        {
            // 月・年ボタンの有効無効を切り替える
            m_btn_back_month.setEnabled(0 < position);
            // The year buttons need twelve entries on that side. With 24 months, position 11 turns
            // back-year off (11 < 11 is false) and next-year on (11 < 12); position 12 reverses
            // both, so a ±12 jump never leaves the list.
            m_btn_back_year.setEnabled(11 < position);
            m_btn_next_month.setEnabled(position < m_month_list.size() - 1);
            m_btn_next_year.setEnabled(position < m_month_list.size() - 12);

            // 対象日
            //
            Calendar date = m_month_list.get(position);

            // 指定月と異なった場合のみデータを再表示する
            // (a selection restored while a load or its error dialog is open starts none)
            if (!date.equals(m_cur_month) && m_progress_task == null && !m_is_dlg_opening)
            {
                // 月間収支表示
                //
                MonthBsDisplayTask task = new MonthBsDisplayTask(date);
                // The month comes from m_month_list itself, so reselecting the shown month, as
                // redisplay does, compares equal to m_cur_month and reloads nothing.
                task.start();
                // The dialog carries the state number so its onStart can start the ProgressTask
                // that waits for this thread's outcome.
                ProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo(), date);
            }
        }

        @Override
        public void onNothingSelected(android.widget.AdapterView<?> parent)
        {
        }
    }

    private class SpinnerClickCheckListener
        implements ExtendSpinner.ClickCheckListener
    {
        @Override
        public void openDialog()
        {
            // Popup open: loads and item clicks stay blocked until closeDialog lowers the flag.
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

    // 収入リスト クリックハンドラ
    //
    private class OnInItemClick
            implements android.widget.AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(android.widget.AdapterView parent,
                                android.view.View view,
                                int                position,
                                long               id)
        {
            // ダイアログ表示中の場合は、動作しない
            //
            if (m_is_dlg_opening)
            {
                return;
            }
            // Raised before launching, so a second quick tap cannot open a second detail screen;
            // pauseOnActivityResult lowers it when the result comes back.
            m_is_dlg_opening = true;

            // 収入詳細表示
            //
            Intent intent = new Intent(MonthBsActivity.this, MonthDetailActivity.class);
            // The month is taken from the spinner's selection. The category comes from
            // m_in_total_data, the same list display gave the adapter, so the position matches the
            // tapped row.
            intent.putExtra(getString(R.string.DetailIntentExtraMonth),
                            m_month_list.get(m_cmb_month.getSelectedItemPosition()));
            Category category = m_in_total_data.get(position);
            intent.putExtra(getString(R.string.DetailIntentExtraCategory), category.getId());
            intent.putExtra(getString(R.string.DetailIntentExtraIncome), true);
            intent.putExtra(getString(R.string.DetailIntentExtraTotal), category.getTotal());
            intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
            startActivityForResult(intent, REQUEST_IN_DETAIL);
        }
    }

    // 支出リスト クリックハンドラ
    //
    private class OnOutItemClick
            implements android.widget.AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(android.widget.AdapterView parent,
                                android.view.View          view,
                                int                        position,
                                long                       id)
        {
            // ダイアログ表示中の場合は、動作しない
            //
            if (m_is_dlg_opening)
            {
                return;
            }
            m_is_dlg_opening = true;

            // 支出詳細表示
            //
            Intent intent = new Intent(MonthBsActivity.this, MonthDetailActivity.class);
            intent.putExtra(getString(R.string.DetailIntentExtraMonth),
                            m_month_list.get(m_cmb_month.getSelectedItemPosition()));
            // Same as the income handler, but it reads m_out_total_data and marks the detail as
            // expense with false.
            Category category = m_out_total_data.get(position);
            intent.putExtra(getString(R.string.DetailIntentExtraCategory), category.getId());
            intent.putExtra(getString(R.string.DetailIntentExtraIncome), false);
            intent.putExtra(getString(R.string.DetailIntentExtraTotal), category.getTotal());
            intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
            startActivityForResult(intent, REQUEST_OUT_DETAIL);
        }
    }

    // 先月ボタン クリックハンドラ
    //
    private class OnBtnBackMonth
        implements android.view.View.OnClickListener
    {
        @Override
        public void onClick(android.view.View view)
        {
            // これ以上クリックできないように設定
            if (m_is_clicked)
            {
                return;
            }
            // Only the first tap counts; the flag stays set until the load started by the new
            // selection finishes or fails.
            m_is_clicked = true;

            // Moves the spinner, whose selection callback does the loading; this button is only
            // enabled when position - 1 is at least 0.
            m_cmb_month.setSelection(m_cmb_month.getSelectedItemPosition() - 1);
        }
    }

    // 翌月ボタン クリックハンドラ
    //
    private class OnBtnNextMonth
        implements android.view.View.OnClickListener
    {
        @Override
        public void onClick(android.view.View view)
        {
            // これ以上クリックできないように設定
            if (m_is_clicked)
            {
                return;
            }
            m_is_clicked = true;

            m_cmb_month.setSelection(m_cmb_month.getSelectedItemPosition() + 1);
        }
    }

    // 前年ボタン クリックハンドラ
    //
    private class OnBtnBackYear
            implements android.view.View.OnClickListener
    {
        @Override
        public void onClick(android.view.View view)
        {
            // これ以上クリックできないように設定
            if (m_is_clicked)
            {
                return;
            }
            m_is_clicked = true;

            m_cmb_month.setSelection(m_cmb_month.getSelectedItemPosition() - 12);
        }
    }

    // 翌年ボタン クリックハンドラ
    //
    private class OnBtnNextYear
            implements android.view.View.OnClickListener
    {
        @Override
        public void onClick(android.view.View view)
        {
            // これ以上クリックできないように設定
            if (m_is_clicked)
            {
                return;
            }
            m_is_clicked = true;

            // This button is enabled only when at least twelve later months exist, so the target
            // index stays below the list size.
            m_cmb_month.setSelection(m_cmb_month.getSelectedItemPosition() + 12);
        }
    }

    // OK ボタン クリックハンドラ
    //
    private class OnBtnOk
        implements android.view.View.OnClickListener
    {
        @Override
        public void onClick(android.view.View view)
        {
            // これ以上クリックできないように設定
            if (m_is_clicked)
            {
                return;
            }
            m_is_clicked = true;

            Intent data = new Intent();

            data.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
            setResult(RESULT_OK, data);
            // Returns the file-name scroll like onBackPressed and closes the screen; m_is_clicked
            // keeps a second tap from repeating it.
            finish();        }
    }

    // タッチリスナ
    //
    private class OnTouchView implements android.view.View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // A recognised fling is consumed here. The copied event, turned into ACTION_CANCEL,
            // makes the view drop any press or scroll it had begun, so the fling does not also end
            // as a click or a list scroll.
            if (m_gesture.onTouchEvent(event)) {
                // ビューにはキャンセルイベントを送る
                MotionEvent cancelEvent = MotionEvent.obtain(event);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                // Fed straight to the view's own onTouchEvent, bypassing this listener, so the
                // cancel does not loop back through the gesture detector.
                v.onTouchEvent(cancelEvent);
                // イベントはリスナーで処理済み
                return true;
            }
            else {
                // クリックイベントを手動で呼び出す
                return v.performClick();
            }
        }
    }

    // ジェスチャー ハンドラ
    //
    private class OnGesture
            extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Returning false means the detector does not report the down event as handled, so it
            // falls through to performClick in OnTouchView.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // 始点・終点取得
            //
            float x1 = e1.getX();
            float x2 = e2.getX();
            float y1 = e1.getY();
            float y2 = e2.getY();

            // Only mostly horizontal flings count: a move of 120 pixels across and 30 down passes,
            // while 30 across and 120 down does not.
            if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
                // 年月リストから現在の対象月位置を取得
                //
                int idx_cur_month = m_month_list.indexOf(m_cur_month);
                // m_cur_month is found by equals. If it is null or missing, the index is -1, so a
                // left-to-right fling does nothing and a right-to-left fling goes to index 0.
                if (x1 < x2) {
                    // 左から右
                    //
                    if (0 < idx_cur_month) {
                        // 月の対象範囲内の場合、先月へ移動
                        // （アニメーション設定）
                        //
                        Animation out = AnimationUtils.loadAnimation(MonthBsActivity.this,
                                                                     R.anim.right_out);
                        Animation in = AnimationUtils.loadAnimation(MonthBsActivity.this,
                                                                    R.anim.left_in);
                        m_vf.setOutAnimation(out);
                        m_vf.setInAnimation(in);
                        // The spinner changes only when the incoming animation ends. That
                        // selection starts the load, and display later snaps the flipper back to
                        // child 1 without animation.
                        in.setAnimationListener(new OnAnimationEnd(idx_cur_month - 1));
                        m_vf.showPrevious();

                        return true;
                    }
                } else {
                    // 右から左
                    //
                    if (idx_cur_month + 1 < m_month_list.size()) {
                        // 月の対象範囲内の場合、翌月へ移動
                        // （アニメーション設定）
                        //
                        Animation out = AnimationUtils.loadAnimation(MonthBsActivity.this,
                                R.anim.left_out);
                        Animation in = AnimationUtils.loadAnimation(MonthBsActivity.this,
                                                                    R.anim.right_in);
                        m_vf.setOutAnimation(out);
                        m_vf.setInAnimation(in);
                        in.setAnimationListener(new OnAnimationEnd(idx_cur_month + 1));
                        m_vf.showNext();

                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * 月収支表示タスク
     */
    private class MonthBsDisplayTask
        extends Thread
    {
        /** 対象月 */
        private final Calendar m_month;

        // 状態ラッチ番号
        //
        private final int m_no;

        /**
         * @param month 対象月
         */
        private MonthBsDisplayTask(final Calendar month)
        {
            m_month = month;

            // 進捗状態クリア
            //
            StateOfProgress progress = ((KodukaiApp)getApplication()).getData().getStateOfProgress();
            // clear returns the number that names this run in StateOfProgress; the progress
            // dialog, ProgressTask and error runnable all look the run up by it.
            m_no = progress.clear();
        }

        private int getStateNo()
        {
            return m_no;
        }

        @Override
        public void run()
        {
            // タスク実行中はクリックを無効にする
            //
            m_is_clicked = true;

            // データ参照用
            //
            DataMgr data = ((KodukaiApp)getApplication()).getData();
            // The flag is also set from this worker thread, so the buttons stay blocked when the
            // load came from a fling or the spinner rather than a button.
            StateOfProgress progress = data.getStateOfProgress();

            // checkYear either completes or throws ControlException. On failure the message is
            // stored under m_no and the method returns without calling end.
            try
            {
                // 対象年ファイルが存在するかの検査
                //
                data.checkYear(m_no, m_month);
            }
            catch (ControlException ex)
            {
                // エラーメッセージを設定
                //
                progress.setError(m_no, ex.getMessage());

                return;
            }

            // 処理終了を通知
            //
            progress.end(m_no);
            progress.setMessage(m_no, 0, 0, null);
        }
    }

    /**
     * 進捗状況ダイアログ
     */
    public static class ProgressDlgFragment
        extends DialogFragment
    {
        private final static String KEY_STATE_NO = "state_no";

        private final static String KEY_MONTH = "month";

        @Override
        public Dialog onCreateDialog(android.os.Bundle savedInstanceState)
        {
            // Not cancelable, so back press cannot dismiss it while the check is running.
            ProgressDlg progress = new ProgressDlg(getActivity());
            progress.setMessage("読込中");
            setCancelable(false);

            return progress;
        }

        @Override
        public void onStart()
        {
            super.onStart();

            // 状態番号取得
            //
            Bundle bundle = getArguments();
            // onStart runs again after the activity is recreated, so load is called anew with the
            // number and month kept in the arguments, and the new activity follows the same run.
            int no = bundle.getInt(KEY_STATE_NO);
            Calendar month = (Calendar)DeprecationClass.getSerializable(bundle, KEY_MONTH);

            // 処理開始
            //
            ((MonthBsActivity)getActivity()).load((ProgressDlg)getDialog(), no, month);
        }

        /**
         * ダイアログ表示
         *
         * @param mgr 表示管理
         * @param no 進捗状態番号
         * @param month 対象月
         */
        private static void show(final FragmentManager mgr,
                                 final int             no,
                                 final Calendar        month)
        {
            ProgressDlgFragment dialog = new ProgressDlgFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_STATE_NO, no);
            bundle.putSerializable(KEY_MONTH, month);
            dialog.setArguments(bundle);
            // Arguments survive recreation, which is why the number and month travel in the bundle
            // rather than in fields.
            dialog.show(mgr, ProgressDlgFragment.class.getSimpleName());
        }
    }

    /**
     * Called from ProgressDlgFragment.onStart on the main thread. Success goes to
     * MonthBsDisplayHandler through a handler on the main looper. Failure goes to OpenErrRunnable,
     * which reads the error MonthBsDisplayTask stored under the same number.
     */
    private void load(final ProgressDlg progress,
                      final int         no,
                      final Calendar    month)
    {
        // データ参照用取得
        //
        DataMgr data = ((KodukaiApp)getApplication()).getData();
        StateOfProgress state = data.getStateOfProgress();

        // 進捗タスク開始
        //
        m_progress_task = new ProgressTask(progress,
                                                 no,
                                                 state,
                                                 new Handler(Looper.getMainLooper(),
                                                             new MonthBsDisplayHandler()),
                                                 new OpenErrRunnable(no, month));
        // Keeping the reference lets onPause stop it and lets onItemSelected see that a load is
        // still running.
        m_progress_task.start();
    }

    /**
     * 月収支表示完了処理
     */
    private class MonthBsDisplayHandler
            implements android.os.Handler.Callback
    {
        /**
         * Clears the running task and the click block, then shows the spinner's current selection,
         * which need not be the month the task checked.
         */
        @Override
        public boolean handleMessage(Message msg)
        {
            // タスク終了
            //
            m_progress_task = null;

            // クリックボタンを有効化
            //
            m_is_clicked = false;

            // 月間収支表示
            //
            Calendar month = m_month_list.get(m_cmb_month.getSelectedItemPosition());
            display(month);

            return true;
        }
    }

    private class OpenErrRunnable
            implements Runnable
    {
        /**
         * The month travels into the error dialog so its retry and repair buttons act on it.
         */
        private final Calendar m_month;

        //問題発生時のエラーメッセージ通知用
        private final int m_no;

        /**
         * コンストラクタ
         *
         * @param no 状態ラッチ番号
         * @param month 対象月
         */
        private OpenErrRunnable(final int      no,
                                final Calendar month)
        {
            m_no = no;
            m_month = month;
        }

        @Override
        public void run()
        {
            // タスク終了
            //
            m_progress_task = null;

            // クリックボタンを有効化
            //
            m_is_clicked = false;

            // データ参照用
            //
            KodukaiApp app = (KodukaiApp)getApplication();
            DataMgr data = app.getData();
            StateOfProgress progress = data.getStateOfProgress();

            // エラーメッセージ表示
            //
            m_is_dlg_opening = true;
            // The flag goes up before the dialog shows, so a spinner selection replayed meanwhile
            // starts no load; retry, patch and redisplay lower it again.
            ShowMsgDlgFragment.show(getSupportFragmentManager(), "エラー", progress.getErrorMessage(m_no), m_month);
        }
    }

    /**
     * Error dialog for a failed check. Its title, message and month sit in the arguments, so the
     * dialog rebuilds after recreation.
     */
    public static class ShowMsgDlgFragment
            extends DialogFragment
    {
        private final static String KEY_TITLE = "title";

        private final static String KEY_MESSAGE = "message";

        private final static String KEY_MONTH = "month";

        @Override
        public Dialog onCreateDialog(android.os.Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            Bundle bundle = getArguments();
            builder.setTitle(bundle.getString(KEY_TITLE));
            builder.setMessage(bundle.getString(KEY_MESSAGE));
            Calendar month = (Calendar)DeprecationClass.getSerializable(bundle, KEY_MONTH);
            builder.setPositiveButton("再試行", new OnMsgRetry(month));
            // The repair button appears only when DataMgr reports no unsaved modification.
            if (!((KodukaiApp)getActivity().getApplication()).getData().isModify()) {
                builder.setNeutralButton("修復", new OnMsgPatch(month));
            }
            builder.setNegativeButton("キャンセル", new OnMsgOk());

            return builder.create();
        }

        /**
         * The dialog is cancelable, so back press lands here and is treated like the cancel
         * button.
         */
        @Override
        public void onCancel(DialogInterface dialog)
        {
            ((MonthBsActivity)getActivity()).redisplay();
        }

        /**
         * ダイアログ表示
         *
         * @param mgr ダイアログ管理者
         * @param title タイトル（議題）
         * @param message メッセージ
         * @param month 対象月
         */
        private static void show(final FragmentManager mgr,
                                 final String          title,
                                 final String          message,
                                 final Calendar        month)
        {
            ShowMsgDlgFragment dialog = new ShowMsgDlgFragment();
            Bundle bundle = new Bundle();
            bundle.putString(KEY_TITLE, title);
            bundle.putString(KEY_MESSAGE, message);
            bundle.putSerializable(KEY_MONTH, month);
            dialog.setArguments(bundle);
            dialog.show(mgr, ShowMsgDlgFragment.class.getSimpleName());
        }

        private class OnMsgRetry
                implements DialogInterface.OnClickListener
        {
            private final Calendar m_month;

            private OnMsgRetry(final Calendar month)
            {
                m_month = month;
            }

            @Override
            public void onClick(DialogInterface dialog,
                                int             which)
            {
                // getActivity is the activity the fragment is attached to now, so after recreation
                // the click reaches the new instance.
                MonthBsActivity activity = (MonthBsActivity)getActivity();
                activity.retry(m_month);
            }
        }

        private class OnMsgPatch
                implements DialogInterface.OnClickListener
        {
            private final Calendar m_month;

            private OnMsgPatch(final Calendar month)
            {
                m_month = month;
            }

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                MonthBsActivity activity = (MonthBsActivity)getActivity();
                activity.patch(m_month);
            }
        }

        private class OnMsgOk
                implements DialogInterface.OnClickListener
        {
            @Override
            public void onClick(DialogInterface dialog,
                                int             which)
            {
                MonthBsActivity activity = (MonthBsActivity)getActivity();
                activity.redisplay();
            }
        }
    }

    /**
     * Runs on the main thread after a successful check and on restore. It installs new adapters on
     * both lists, which resets their scroll, and records month as m_cur_month.
     */
    private void display(final Calendar month)
    {
        // 月間収支表示
        //
        DataMgr data = ((KodukaiApp)getApplication()).getData();
        int in_total = data.getMonthInTotal(month);
        int out_total = data.getMonthOutTotal(month);

        // リスト更新用
        //
        m_in_total_data = data.getTotalInCategory(month);
        m_out_total_data = data.getTotalOutCategory(month);
        m_lv_in_data.setAdapter(new BsListAdapter(this, m_in_total_data, true, in_total, data));
        m_lv_out_data.setAdapter(new BsListAdapter(this, m_out_total_data, false, out_total, data));
        // Grouped with commas, for example 1234567 shows as 1,234,567.
        m_txt_in_total.setText(String.format(java.util.Locale.JAPAN, "%,d", in_total));
        m_txt_out_total.setText(String.format(java.util.Locale.JAPAN, "%,d", out_total));

        // 現在の対象日を保持
        //
        m_cur_month = month;

        // 最新に差し替え
        //
        m_vf.setOutAnimation(null);
        m_vf.setInAnimation(null);
        // Clearing the animations first makes the switch to child 1 immediate, so a fling's slide
        // does not play again.
        m_vf.setDisplayedChild(1);
    }

    /**
     * Holds the index of the month to select once the slide-in animation finishes.
     */
    private class OnAnimationEnd
            implements Animation.AnimationListener
    {
        private final int m_idx;

        private OnAnimationEnd(final int idx)
        {
            m_idx = idx;
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // Selecting the index drives onItemSelected, which loads the month unless it is
            // already current or a load or dialog is active.
            m_cmb_month.setSelection(m_idx);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }
    }

    /**
     * Reached from the error dialog's retry button. It lowers the dialog flag and starts a new
     * MonthBsDisplayTask and progress dialog directly, without going through the spinner.
     */
    private void retry(final Calendar month)
    {
        // ダイアログを表示しないよう指定
        //
        m_is_dlg_opening = false;

        // Each new task calls clear in its constructor, so the retry runs under a fresh state
        // number.
        MonthBsDisplayTask task = new MonthBsDisplayTask(month);
        task.start();

        ProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo(), month);
    }

    /**
     * Used when an error dialog is cancelled. It puts the spinner back on the month last shown, so
     * onItemSelected finds it equal to m_cur_month and starts nothing.
     */
    private void redisplay()
    {
        // ダイアログを表示しないよう指定
        //
        m_is_dlg_opening = false;

        // 現在の表示を再表示する
        //
        m_cmb_month.setSelection(m_month_list.indexOf(m_cur_month));

        // 最新に差し替え
        //
        m_vf.setOutAnimation(null);
        m_vf.setInAnimation(null);
        m_vf.setDisplayedChild(1);
    }

    /**
     * Same pattern as MonthBsDisplayTask, but it calls patchData to repair the year's data and
     * leaves m_is_clicked unchanged.
     */
    private class PatchTask
            extends Thread
    {
        /** 対象月 */
        private final Calendar m_month;

        // 状態ラッチ番号
        //
        private final int m_no;

        /**
         * @param month 対象月
         */
        private PatchTask(final Calendar month)
        {
            m_month = month;

            // 進捗状態クリア
            //
            StateOfProgress progress = ((KodukaiApp)getApplication()).getData().getStateOfProgress();
            m_no = progress.clear();
        }

        private int getStateNo()
        {
            return m_no;
        }

        @Override
        public void run()
        {
            // データ参照用
            //
            DataMgr data = ((KodukaiApp)getApplication()).getData();
            StateOfProgress progress = data.getStateOfProgress();

            // On ControlException the message is stored under m_no for PatchErrRunnable, and end
            // is not called.
            try
            {
                // 対象年ファイル破損対応
                //
                data.patchData(m_no, m_month);
            }
            catch (ControlException ex)
            {
                // エラーメッセージを設定
                //
                progress.setError(m_no, ex.getMessage());

                return;
            }

            // 処理終了 通知
            //
            progress.end(m_no);
            progress.setMessage(m_no, 0, 0, null);
        }
    }

    /**
     * Called from the error dialog's repair button and from a failed repair's retry button.
     */
    private void patch(final Calendar month)
    {
        // ダイアログを表示しないよう指定
        m_is_dlg_opening = false;

        PatchTask task = new PatchTask(month);
        task.start();

        // PatchProgressDlgFragment.onStart then calls the other patch overload to follow this run.
        PatchProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo(), month);
    }

    /**
     * 進捗状況ダイアログ（バックグラウンド修復用）
     */
    public static class PatchProgressDlgFragment
            extends DialogFragment
    {
        private final static String KEY_STATE_NO = "state_no";

        private final static String KEY_MONTH = "month";

        @Override
        public Dialog onCreateDialog(android.os.Bundle savedInstanceState)
        {
            ProgressDlg progress = new ProgressDlg(getActivity());
            // Same flow as ProgressDlgFragment but labelled for repair; it is also not cancelable.
            progress.setMessage("修復中");
            setCancelable(false);

            return progress;
        }

        @Override
        public void onStart()
        {
            super.onStart();

            // 状態番号取得
            //
            Bundle bundle = getArguments();
            // Read on every start, including after recreation, so the watcher is rebuilt for the
            // same run.
            int no = bundle.getInt(KEY_STATE_NO);
            Calendar month = (Calendar)DeprecationClass.getSerializable(bundle, KEY_MONTH);

            // 処理開始
            //
            ((MonthBsActivity)getActivity()).patch((ProgressDlg)getDialog(), no, month);
        }

        /**
         * ダイアログ表示
         *
         * @param mgr ダイアログ管理者
         * @param no 進捗状況番号
         * @param month 対象月
         */
        private static void show(final FragmentManager mgr,
                                 final int             no,
                                 final Calendar        month)
        {
            PatchProgressDlgFragment dialog = new PatchProgressDlgFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_STATE_NO, no);
            bundle.putSerializable(KEY_MONTH, month);
            dialog.setArguments(bundle);
            dialog.show(mgr, PatchProgressDlgFragment.class.getSimpleName());
        }
    }

    /**
     * A successful repair reuses MonthBsDisplayHandler, so the selected month is displayed; a
     * failed one goes to PatchErrRunnable.
     */
    private void patch(final ProgressDlg progress,
                       final int         no,
                       final Calendar    month)
    {
        // データ参照用取得
        //
        DataMgr data = ((KodukaiApp)getApplication()).getData();
        StateOfProgress state = data.getStateOfProgress();

        // バックグラウンド進捗タスク開始
        m_progress_task = new ProgressTask(progress,
                                                 no,
                                                 state,
                                                 new Handler(Looper.getMainLooper(),
                                                             new MonthBsDisplayHandler()),
                                                 new PatchErrRunnable(no, month));
        m_progress_task.start();
    }

    /**
     * Unlike OpenErrRunnable, it leaves m_progress_task and m_is_clicked as they are and only
     * raises the dialog flag before showing the repair error.
     */
    private class PatchErrRunnable
            implements Runnable
    {
        private final Calendar m_month;

        private final int m_no;

        /**
         * コンストラクタ
         *
         * @param no 状態ラッチ番号
         * @param month 対象月
         */
        private PatchErrRunnable(final int      no,
                                 final Calendar month)
        {
            m_no = no;
            m_month = month;
        }

        @Override
        public void run()
        {
            // データ参照用
            //
            DataMgr data = ((KodukaiApp)getApplication()).getData();
            StateOfProgress progress = data.getStateOfProgress();

            // 修復失敗メッセージ表示
            //
            m_is_dlg_opening = true;
            // The message is the one PatchTask stored under m_no.
            ShowPatchErrMsgDlgFragment.show(getSupportFragmentManager(), progress.getErrorMessage(m_no), m_month);
        }
    }

    public static class ShowPatchErrMsgDlgFragment
            extends DialogFragment
    {
        private final static String KEY_MESSAGE = "message";

        private final static String KEY_MONTH = "month";

        @Override
        public Dialog onCreateDialog(android.os.Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            Bundle bundle = getArguments();
            builder.setTitle("エラー");
            builder.setMessage(bundle.getString(KEY_MESSAGE));
            // This dialog has no repair button, and its retry repeats the repair rather than the
            // plain check.
            Calendar month = (Calendar)DeprecationClass.getSerializable(bundle, KEY_MONTH);
            // 再試行ボタン押下処理
            builder.setPositiveButton("再試行", new OnMsgRetry(month));
            // キャンセルボタン押下処理
            builder.setNegativeButton("キャンセル", new OnMsgOk());

            return builder.create();
        }

        /**
         * Cancelling by back press redisplays the current month, the same as the cancel button.
         */
        @Override
        public void onCancel(DialogInterface dialog)
        {
            ((MonthBsActivity)getActivity()).redisplay();
        }

        /**
         * ダイアログ表示
         *
         * @param fragment_mgr ダイアログ管理者
         * @param message メッセージ
         * @param month 対象月
         */
        private static void show(final FragmentManager fragment_mgr,
                                 final String          message,
                                 final Calendar        month)
        {
            ShowPatchErrMsgDlgFragment dialog = new ShowPatchErrMsgDlgFragment();
            Bundle bundle = new Bundle();
            bundle.putString(KEY_MESSAGE, message);
            bundle.putSerializable(KEY_MONTH, month);
            dialog.setArguments(bundle);
            dialog.show(fragment_mgr, ShowPatchErrMsgDlgFragment.class.getSimpleName());
        }

        private class OnMsgRetry
                implements DialogInterface.OnClickListener
        {
            private final Calendar m_month;

            private OnMsgRetry(final Calendar month)
            {
                m_month = month;
            }

            @Override
            public void onClick(DialogInterface dialog,
                                int             which)
            {
                MonthBsActivity activity = (MonthBsActivity)getActivity();
                activity.patch(m_month);
            }
        }

        private class OnMsgOk
                implements DialogInterface.OnClickListener
        {
            @Override
            public void onClick(DialogInterface dialog,
                                int             which)
            {
                MonthBsActivity activity = (MonthBsActivity)getActivity();
                activity.redisplay();
            }
        }
    }
}
