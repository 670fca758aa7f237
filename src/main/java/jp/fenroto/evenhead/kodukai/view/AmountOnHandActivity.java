/*
 * Shows the amount on hand: the total held in banks, one row per bank through AmountOnHandAdapter,
 * cash worked out as the overall total minus the bank total, and the overall total. It reads all
 * figures from the DataMgr held by KodukaiApp, so that must already be built when the screen
 * starts. The horizontal scroll offset of the file-name strip comes in through an intent extra and
 * is sent back as the result on both OK and Back, so the caller can keep its own strip in step.
 * The list position, the strip offset and the OK-click guard are kept across recreation through
 * the saved instance state.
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

import java.util.Locale;

import jp.fenroto.evenhead.kodukai.KodukaiApp;
import jp.fenroto.evenhead.kodukai.R;
import jp.fenroto.evenhead.kodukai.data.DataMgr;

public class AmountOnHandActivity extends Activity {
    /**
     * Bundle keys used only by onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String KEY_LV_POSITION = "list view position";
    private static final String KEY_LV_Y = "list view Y";
    private static final String KEY_FNAME_SCROLL_X = "file name scroll-x";
    private static final String KEY_IS_CLICKED = "is clicked";

    private HorizontalScrollView m_sv_fname;
    private ListView m_lv_bank;
    /**
     * Set by the first OK click so that later taps, made before finish takes effect, send no
     * second result; it is kept across recreation.
     */
    private boolean m_is_clicked = false;

    /**
     * Fallback list position and pixel offset of the first visible row, saved again when the list
     * has no laid-out row to measure.
     */
    private int m_lv_position, m_lv_y;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amount_on_hand);

        m_sv_fname = findViewById(R.id.sv_aoh_fname);
        TextView fnameText = findViewById(R.id.txt_aoh_fname);
        TextView bank_total = findViewById(R.id.txt_bank);
        m_lv_bank = findViewById(R.id.lv_bank);
        TextView cash = findViewById(R.id.txt_cash);
        TextView total = findViewById(R.id.txt_total);
        Button btn_ok = findViewById(R.id.btn_aoh_ok);

        DataMgr data = ((KodukaiApp)getApplication()).getData();

        fnameText.setText(data.getPath().getDisplayPath());
        Intent it = getIntent();
        // Deferred with post so the scroll runs from the UI queue rather than inside onCreate; the
        // offset comes from the caller and defaults to 0.
        m_sv_fname.post(new FNameScroll(
                it.getIntExtra(getString(R.string.IntentExtraFileNameScrollX), 0)));
        int bank_t = data.getBankTotal();
        bank_total.setText(String.format(Locale.JAPAN, "%,d", bank_t));
        m_lv_bank.setAdapter(new AmountOnHandAdapter(this, data));
        int total_t = data.getTotal();
        // Cash is derived rather than stored; e.g. a total of 50,000 with 30,000 in banks shows
        // 20,000.
        cash.setText(String.format(Locale.JAPAN, "%,d", total_t - bank_t));
        total.setText(String.format(Locale.JAPAN, "%,d", total_t));
        btn_ok.setOnClickListener(new OnBtnOk());

        // Starts at zero; saved values replace these in onRestoreInstanceState, which runs later
        // and only when state exists.
        m_lv_position = m_lv_y = 0;
    }

    @Override
    public void onBackPressed() {
        // Back also returns the current scroll offset as RESULT_OK, matching the OK button, so the
        // caller gets it either way.
        Intent it = new Intent();
        it.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
        setResult(RESULT_OK, it);
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save instances to bundle
        if (m_lv_bank != null && m_lv_bank.getAdapter() != null &&
                !m_lv_bank.getAdapter().isEmpty() && m_lv_bank.getChildAt(0) != null) {
            // Measured only when a row exists: the first visible index plus that row's top, which
            // is negative when the row is partly scrolled off, e.g. -40 for 40 pixels hidden.
            outState.putInt(KEY_LV_POSITION, m_lv_bank.getFirstVisiblePosition());
            outState.putInt(KEY_LV_Y, m_lv_bank.getChildAt(0).getTop());
        } else {
            // No row to measure, so the values restored earlier are saved again, which keeps them
            // through repeated recreation.
            outState.putInt(KEY_LV_POSITION, m_lv_position);
            outState.putInt(KEY_LV_Y, m_lv_y);
        }
        outState.putInt(KEY_FNAME_SCROLL_X, m_sv_fname.getScrollX());
        outState.putBoolean(KEY_IS_CLICKED, m_is_clicked);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // load instances from bundle
        m_lv_position = savedInstanceState.getInt(KEY_LV_POSITION);
        m_lv_y = savedInstanceState.getInt(KEY_LV_Y);
        // Returns the list to the saved row and offset; the positions index the bank list whose
        // adapter was set in onCreate.
        m_lv_bank.setSelectionFromTop(m_lv_position, m_lv_y);

        // Queued after the runnable posted in onCreate, so it runs later and the saved offset wins
        // over the intent's.
        m_sv_fname.post(new FNameScroll(savedInstanceState.getInt(KEY_FNAME_SCROLL_X)));
        m_is_clicked = savedInstanceState.getBoolean(KEY_IS_CLICKED);
    }

    /**
     * Runnable that scrolls the file-name strip to a fixed x, keeping y at 0.
     */
    private class FNameScroll implements Runnable {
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
     * Sends the scroll offset back as RESULT_OK and closes the screen; the flag makes only the
     * first click do anything.
     */
    private class OnBtnOk implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (m_is_clicked) {
                return;
            } else {
                m_is_clicked = true;
            }
            Intent it = new Intent();
            it.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
            setResult(RESULT_OK, it);
            finish();
        }
    }
}
