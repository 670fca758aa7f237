/*
 * Screen that lists the entries of one category in one month, along with the month, the category
 * name, the data file's display path and a total. The caller sends the month, category, direction,
 * total and file-name scroll offset as Intent extras, and the entries come from the application's
 * data manager. Leaving by the OK button or by back returns RESULT_OK with the current file-name
 * scroll offset, so the caller can keep its own file-name view in step. The list position, scroll
 * offsets and the clicked flag are saved and restored when the activity is recreated.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.kodukai.KodukaiApp;
import jp.fenroto.evenhead.kodukai.R;
import jp.fenroto.evenhead.kodukai.data.DataMgr;

/**
 * 月毎の収支状況の詳細画面
 */
public class MonthDetailActivity extends Activity {
    /**
     * Bundleのキー：ファイル名ScrollView
     */
    private static final String KEY_FNAME_SCROLL_X = "file name scroll-x";
    /**
     * Bundleのキー：クリック済みか
     */
    private static final String KEY_IS_CLICKED = "is clicked";
    /**
     * Bundleのキー：ListView選択位置
     */
    private static final String KEY_LV_POSITION = "list view position";
    /**
     * Bundleのキー：ListView Y
     */
    private static final String KEY_LV_Y = "list view Y";

    /**
     * ファイル名ScrollView
     */
    private HorizontalScrollView m_sv_fname;

    /**
     * 表示するデータ一覧
     */
    private ListView m_lv_data;

    /**
     * ListViewの表示位置
     */
    private int m_lv_position;
    /**
     * ListViewのトップからの位置
     */
    private int m_lv_y;

    /**
     * 「OK」ボタンが押された時にtrue
     */
    private boolean m_is_clicked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_month);

        m_sv_fname = findViewById(R.id.sv_dtl_month_fname);
        final TextView month_fname = findViewById(R.id.txt_dtl_month_fname);
        final TextView month = findViewById(R.id.txt_dtl_month_date);
        final TextView month_description = findViewById(R.id.txt_dtl_month_description);
        m_lv_data = findViewById(R.id.lv_dtl_month_data);
        final TextView month_total = findViewById(R.id.txt_dtl_month_total);
        final Button btn_ok = findViewById(R.id.btn_dtl_month_ok);

        final KodukaiApp app = (KodukaiApp) getApplication();
        final DataMgr mgr = app.getData();
        month_fname.setText(mgr.getPath().getDisplayPath());

        final Intent intent = getIntent();
        // Posted so the scroll runs after layout, once the scroll view's content has a width to
        // scroll within.
        m_sv_fname.post(new FNameScroll(intent.getIntExtra(getString(R.string.IntentExtraFileNameScrollX), 0)));

        final Calendar month_for_detail = (Calendar) DeprecationClass.getSerializable(intent, getString(R.string.DetailIntentExtraMonth));
        // The +1 turns the zero-based Calendar month into the shown month number.
        month.setText(month_for_detail.get(Calendar.YEAR) + "年" + (month_for_detail.get(Calendar.MONTH) + 1) + "月");
        // If the extras are missing, category 0 and income true are used.
        final int category = intent.getIntExtra(getString(R.string.DetailIntentExtraCategory), 0);
        final boolean income = intent.getBooleanExtra(getString(R.string.DetailIntentExtraIncome), true);
        if (income) {
            month_description.setText(mgr.getInCategoryName(category));
            m_lv_data.setAdapter(new DetailAdapter(this, mgr.getInCategoryList(category, month_for_detail)));
        } else {
            month_description.setText(mgr.getOutCategoryName(category));
            m_lv_data.setAdapter(new DetailAdapter(this, mgr.getOutCategoryList(category, month_for_detail)));
        }
        // The total is shown from the extra rather than summed from the list, so the caller must
        // pass a value that matches the listed entries.
        month_total.setText(String.format(Locale.JAPAN, "%,d", intent.getIntExtra(getString(R.string.DetailIntentExtraTotal), 0)));
        btn_ok.setOnClickListener(new OnBtnOk());
        // Fallback values for onSaveInstanceState when the list has no visible row.
        m_lv_position = 0;
        m_lv_y = 0;
    }

    @Override
    public void onBackPressed() {
        final Intent intent = new Intent();
        // Gives the same result as the OK button, so the scroll offset comes back whichever way
        // the screen is left.
        intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Positions are read only when a first row is visible. Otherwise getChildAt(0) is null,
        // and the last restored values (zeros at first) are saved again, which keeps the position
        // through repeated recreation before layout.
        if (m_lv_data != null &&
                m_lv_data.getAdapter() != null &&
                !m_lv_data.getAdapter().isEmpty() &&
                m_lv_data.getChildAt(0) != null) {
            outState.putInt(KEY_LV_POSITION, m_lv_data.getFirstVisiblePosition());
            // The first child's top is its pixel offset and is negative when the row is partly
            // scrolled off. Position 5 with top -20 restores as row 5 shifted 20 pixels up.
            outState.putInt(KEY_LV_Y, m_lv_data.getChildAt(0).getTop());
        } else {
            outState.putInt(KEY_LV_POSITION, m_lv_position);
            outState.putInt(KEY_LV_Y, m_lv_y);
        }
        outState.putInt(KEY_FNAME_SCROLL_X, m_sv_fname.getScrollX());

        outState.putBoolean(KEY_IS_CLICKED, m_is_clicked);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        m_lv_position = savedInstanceState.getInt(KEY_LV_POSITION);
        m_lv_y = savedInstanceState.getInt(KEY_LV_Y);
        // onRestoreInstanceState runs after onCreate, so the adapter is already set when the
        // selection is applied.
        m_lv_data.setSelectionFromTop(m_lv_position, m_lv_y);

        // Posted for the same layout reason as in onCreate, and it runs after that earlier posted
        // scroll, so the saved offset wins.
        m_sv_fname.post(new FNameScroll(savedInstanceState.getInt(KEY_FNAME_SCROLL_X)));

        m_is_clicked = savedInstanceState.getBoolean(KEY_IS_CLICKED);
    }

    /**
     * {@link #m_sv_fname}のScrollViewのスクロール処理
     */
    private class FNameScroll implements Runnable {
        /**
         * X座標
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
     * 「OK」ボタンを押した時の処理
     */
    private class OnBtnOk implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Stops a second tap from finishing twice; the flag is saved, so the guard still holds
            // after recreation.
            if (m_is_clicked) {
                return;
            }
            m_is_clicked = true;

            final Intent intent = new Intent();
            intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
