/*
 * Shows one category's income or outgo for one tax year, taking the year, category, income flag
 * and total from the launching Intent and the rows from the application's shared DataMgr. A
 * spinner switches the ListView between an itemized adapter and a per-month adapter, and each
 * switch builds a fresh adapter from DataMgr. onSaveInstanceState and onRestoreInstanceState carry
 * the list position, chosen kind, spinner dialog state, file-name scroll and double-click flag
 * across recreation. Both the OK button and the back key finish with RESULT_OK and an Intent
 * holding the file-name bar's horizontal scroll X.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.fenroto.evenhead.common.ExtendSpinner;
import jp.fenroto.evenhead.kodukai.KodukaiApp;
import jp.fenroto.evenhead.kodukai.R;
import jp.fenroto.evenhead.kodukai.data.DataMgr;

public class YearDetailActivity extends Activity {
    private ExtendSpinner m_cmb_kind;
    private TextView      m_lbl_date;
    private ListView      m_lv_data;
    /**
     * Starts at -1 so that the first selection event, even for position 0, differs from it and
     * fills the list; starting at 0 would leave the list empty until the user changed the spinner.
     */
    private int m_cur_kind = -1;
    private HorizontalScrollView m_sv_fname;

    /**
     * Fallback list position and pixel offset, saved as they stand when the list has no laid-out
     * child to measure.
     */
    private int     m_lv_position;
    private int     m_lv_y;
    private int     m_year;
    private int     m_category;
    private boolean m_is_income;
    /**
     * Set by the first OK tap and never cleared, so any later tap returns at once; it is also
     * saved so a recreated activity keeps ignoring taps.
     */
    private boolean m_is_clicked = false;

    private static final String KEY_LV_POSITION = "list view position";
    private static final String KEY_LV_Y        = "list view Y";
    private static final String KEY_KIND        = "kind";
    private static final String KEY_CMB_KIND_POPUP = "popup for combo kind";
    private static final String KEY_FNAME_SCROLL_X = "file name scroll-x";
    private static final String KEY_IS_CLICKED     = "is clicked";
    private static final String KEY_IS_DLG_OPENING = "is dialog opening";

    /**
     * Read and written only through SpinnerClickCheckListener, and saved with the instance state
     * so the spinner's dialog bookkeeping survives recreation.
     */
    private boolean m_is_dlg_opening = false;

    /**
     * 生成時に呼び出される
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_year);

        m_sv_fname  = (HorizontalScrollView)findViewById(R.id.sv_dtl_year_fname);
        TextView txt_fname      = (TextView)findViewById(R.id.txt_dtl_year_fname);
        TextView txt_date       = (TextView)findViewById(R.id.txt_dtl_year_date);
        m_lbl_date              = (TextView)findViewById(R.id.lbl_dtl_year_date);
        TextView txt_description= (TextView)findViewById(R.id.txt_dtl_year_description);
        m_cmb_kind              = (ExtendSpinner) findViewById(R.id.cmb_dtl_year_kind);
        m_lv_data               = (ListView)findViewById(R.id.lv_dtl_year_data);
        TextView txt_total      = (TextView)findViewById(R.id.txt_dtl_year_total);
        Button btn_ok           = (Button)  findViewById(R.id.btn_dtl_year_ok);

        // app内データ取得
        DataMgr data = ((KodukaiApp)getApplication()).getData();

        // txt file name set.
        txt_fname.setText(data.getPath().getDisplayPath());

        // FName scroll set.
        Intent intent = this.getIntent();
        // Posting defers scrollTo until the view has been laid out, because the text width needed
        // for scrolling isn't known yet inside onCreate.
        m_sv_fname.post(new FNameScroll(intent.getIntExtra(getString(R.string.IntentExtraFileNameScrollX), 0)));

        // 年度選択用のデータ取得
        m_year = intent.getIntExtra(getString(R.string.DetailIntentExtraYear), 0);

        // date set.
        String date = m_year + "年度（";
        Calendar start = data.getStartTaxMonth(m_year);
        // Calendar.MONTH is zero-based, so a stored value of 3 is shown as 4月; the same applies to
        // the end month below.
        date += start.get(Calendar.YEAR) + "年" + (start.get(Calendar.MONTH) + 1) + "月～";
        Calendar end = data.getEndTaxMonth(m_year);
        date += end.get(Calendar.YEAR) + "年" + (end.get(Calendar.MONTH) + 1) + "月）";
        txt_date.setText(date);

        // combo kind list
        List<String> l_kinds = new ArrayList<String>();
        l_kinds.add("一覧");
        l_kinds.add("月別");

        // Item order is a contract: position 0 means the itemized list and 1 the monthly list, as
        // checked in OnCmbKind and onRestoreInstanceState.
        ArrayAdapter<String> adp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, l_kinds);
        adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_cmb_kind.setAdapter(adp);
        m_cmb_kind.setSelection(0);
        m_cmb_kind.setOnItemSelectedListener(new OnCmbKind());
        m_cmb_kind.setClickCheckListener(new SpinnerClickCheckListener());

        // ok button event
        btn_ok.setOnClickListener(new OnBtnOk());

        // category keyword
        m_category = intent.getIntExtra(getString(R.string.DetailIntentExtraCategory), 0);

		// income or outgo
        m_is_income = intent.getBooleanExtra(getString(R.string.DetailIntentExtraIncome), true);
        if (m_is_income) {
            txt_description.setText(data.getInCategoryName(m_category));
        } else {
            txt_description.setText(data.getOutCategoryName(m_category));
        }

        // total set.
        int total = intent.getIntExtra(getString(R.string.DetailIntentExtraTotal), 0);
        // "%,d" with Locale.JAPAN groups digits with commas, e.g. 1234567 becomes 1,234,567.
        txt_total.setText(String.format(Locale.JAPAN, "%,d", total));

        // list view scroll position set.
        m_lv_position = 0;
        // A fresh start opens at the top; onRestoreInstanceState overwrites these after
        // recreation.
        m_lv_y        = 0;
    }

    /**
     * オーバーライド　ボタンのイベント設定
     */
    @Override
    public void onBackPressed() {
        // 親画面へ戻る処理
        Intent intent = new Intent();
        // Same result as the OK button, so the caller gets the scroll X whichever way the screen
        // is left.
        intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
        setResult(Activity.RESULT_OK, intent);

        // 終了
        super.onBackPressed();
    }

    /**
     * アプリ終了時にコンボボックスのダイアログを閉じる
     */
    @Override
    protected void onDestroy() {
        m_cmb_kind.closeDialog();
        super.onDestroy();
    }

    /**
     * 現在の状態を保存
     * @param outState  Bundle in which to place your saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save list position.
        if ((null == m_lv_data) ||
            (null == m_lv_data.getAdapter()) ||
            (m_lv_data.getAdapter().isEmpty()) ||
            (null == m_lv_data.getChildAt(0))) {
            outState.putInt(KEY_LV_POSITION, m_lv_position);
            outState.putInt(KEY_LV_Y,        m_lv_y);
        } else {
            // Saves the first visible row and its top pixel offset, which is negative when that
            // row is partly scrolled off; e.g. row 5 at -20 comes back exactly there.
            outState.putInt(KEY_LV_POSITION, m_lv_data.getFirstVisiblePosition());
            outState.putInt(KEY_LV_Y,        m_lv_data.getChildAt(0).getTop());
        }

        // kind
        outState.putInt(KEY_KIND, m_cur_kind);

        // save managed dialogs
        outState.putBundle(KEY_CMB_KIND_POPUP, m_cmb_kind.saveManagedDialogs());

        // file name scroll position.
        outState.putInt(KEY_FNAME_SCROLL_X, m_sv_fname.getScrollX());

        // is clicked flag for save state.
        outState.putBoolean(KEY_IS_CLICKED, m_is_clicked);

        // is dialog opening for save state.
        outState.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
    }

    /**
     * onCreate以降でアクティビティの状態を復元する
     * @param savedState The data most recently supplied in {@link #onSaveInstanceState}.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        // kind
        m_cmb_kind.restoreManagedDialogs(savedState.getBundle(KEY_CMB_KIND_POPUP));
        // A missing key gives 0, which selects the itemized list.
        m_cur_kind = savedState.getInt(KEY_KIND, 0);

        // get list view position.
        if (0 == m_cur_kind) {
            // The adapter must be in place before setSelectionFromTop below, or the position would
            // apply to the old content; since m_cur_kind now matches, a later selection event for
            // the same position skips the rebuild and keeps the restored scroll.
            display_list();
        } else {
            display_month();
        }
        m_lv_position  = savedState.getInt(KEY_LV_POSITION);
        m_lv_y         = savedState.getInt(KEY_LV_Y);
        m_lv_data.setSelectionFromTop(m_lv_position, m_lv_y);

        // file name scroll position.
        m_sv_fname.post(new FNameScroll(savedState.getInt(KEY_FNAME_SCROLL_X)));

        // is clicked flag.
        m_is_clicked = savedState.getBoolean(KEY_IS_CLICKED);

        // is dialog opening
        m_is_dlg_opening = savedState.getBoolean(KEY_IS_DLG_OPENING);
    }

    //=========================================================================
    // inner classes
    //=========================================================================
    /**
     * コンボボックスの選択変更イベントクラス
     */
    private class OnCmbKind implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Skips rebuilding when the same kind is reported again, since a new adapter would
            // send the list back to the top.
            if (m_cur_kind != position) {
                m_cur_kind = position;
                if (0 == m_cur_kind) {
                    display_list();
                } else {
                    display_month();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // なにもしない
        }
    }

    /**
     * スピナーのクリック防止クラス
     */
    private class SpinnerClickCheckListener implements ExtendSpinner.ClickCheckListener {
        /**
         * ExtendSpinner asks through these callbacks whether its dialog is open; keeping the flag
         * in the activity lets it be saved and restored.
         */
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
     * ファイル名のスクロール用Runnableクラス
     */
    private class FNameScroll implements Runnable {
        private final int m_x;

        /**
         * Holds the target X; run applies it with Y fixed at 0, since the bar only scrolls
         * horizontally.
         */
        private FNameScroll(int x) {
            m_x = x;
        }

        @Override
        public void run() {
            m_sv_fname.scrollTo(m_x, 0);
        }
    }

    /**
     * OKボタンのリスナークラス
     */
    private class OnBtnOk implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // 二重クリックの抑止
            if (m_is_clicked) {
                return;
            } else {
                // Set before setResult and finish so that a second tap arriving before the
                // activity closes is dropped.
                m_is_clicked = true;
            }

            // 親画面へ戻る処理
            Intent intent = new Intent();
            // Returns the file-name bar's current scroll X to the caller, as onBackPressed does.
            intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
            setResult(Activity.RESULT_OK, intent);

            // 終了
            finish();
        }
    }

    //=========================================================================
    // internal methods
    // 内部用メソッド
    //=========================================================================
    /**
     * 一覧表示
     */
    private void display_list() {
        // The date label is shown only in the itemized list; the monthly view hides it.
        m_lbl_date.setVisibility(TextView.VISIBLE);
        DataMgr data = ((KodukaiApp)getApplication()).getData();
        if (m_is_income) {
            // Each call builds a new adapter from data re-read from DataMgr for the current
            // category and year.
            m_lv_data.setAdapter(new DetailAdapter(this, data.getInCategoryList(m_category, m_year)));
        } else {
            m_lv_data.setAdapter(new DetailAdapter(this, data.getOutCategoryList(m_category, m_year)));
        }
    }

    /**
     * 月別表示
     */
    private void display_month() {
        // GONE rather than INVISIBLE, so the hidden label takes no space in the layout.
        m_lbl_date.setVisibility(TextView.GONE);
        DataMgr data = ((KodukaiApp)getApplication()).getData();
        if (m_is_income) {
            m_lv_data.setAdapter(new DetailMonthAdapter(this, data.getInCategoryMonthList(m_category, m_year)));
        } else {
            m_lv_data.setAdapter(new DetailMonthAdapter(this, data.getOutCategoryMonthList(m_category, m_year)));
        }
    }
}
