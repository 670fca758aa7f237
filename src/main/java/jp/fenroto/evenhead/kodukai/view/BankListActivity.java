/*
 * Shows the bank entries of the data file whose path is shown at the top, for one chosen fiscal
 * year and bank. The year can be changed through the year spinner, the previous and next buttons,
 * or a horizontal swipe, and each of these ends up as a year spinner selection. A new year starts
 * a BankDisplayTask thread that checks the year in DataMgr, and a ProgressDlgFragment's onStart
 * calls load() to build a ProgressTask over the shared StateOfProgress entry. From there,
 * BankDisplayHandler calls display(), and OpenErrRunnable opens an error dialog offering retry,
 * repair through PatchTask, or cancel through redisplay(). m_cur_year and m_cur_bank record the
 * list on screen, while m_progress_task, m_is_clicked and m_is_dlg_opening gate new loads and
 * button presses. The file name's horizontal scroll offset arrives in the starting Intent and is
 * handed back as the result on OK or Back.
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
import java.util.Iterator;

import jp.fenroto.evenhead.common.ExtendSpinner;
import jp.fenroto.evenhead.common.ExtendViewFlipper;
import jp.fenroto.evenhead.common.ProgressDlg;
import jp.fenroto.evenhead.common.ProgressTask;
import jp.fenroto.evenhead.common.SortableListView;
import jp.fenroto.evenhead.common.StateOfProgress;
import jp.fenroto.evenhead.kodukai.KodukaiApp;
import jp.fenroto.evenhead.kodukai.R;
import jp.fenroto.evenhead.kodukai.data.Bank;
import jp.fenroto.evenhead.kodukai.data.DataMgr;
import jp.fenroto.evenhead.kodukai.excep.ControlException;

/**
 * 銀行一覧画面（アクティビティ）を実装する。
 */
public class BankListActivity extends FragmentActivity {
    /** 表示中ビューフリッパーの番号 */
    private static final int DISPLAYED_CHILD = 1;

    /** 状態保存用キー。ListViewのスクロール位置 */
    private static final String KEY_LV_POSITION = "list view position";

    /** 状態保存用キー。ListViewのスクロールY */
    private static final String KEY_LV_Y = "list view Y";

    /** 状態保存用キー。年度 */
    private static final String KEY_YEAR = "year";

    /** 状態保存用キー。銀行 */
    private static final String KEY_BANK = "bank";

    /** 状態保存用キー。年度コンボボックスのダイアログ */
    private static final String KEY_CMB_YEAR_POPUP = "popup for combo year";

    /** 状態保存用キー。銀行コンボボックスのダイアログ */
    private static final String KEY_CMB_BANK_POPUP = "popup for combo bank";

    /** 状態保存用キー。ファイル名のスクロール位置 */
    private static final String KEY_FNAME_SCROLL_X = "file name scroll-x";

    /** 状態保存用キー。ボタンがクリックされたか */
    private static final String KEY_IS_CLICKED = "is clicked";

    /** 状態保存用キー。ダイアログが開いているか */
    private static final String KEY_IS_DLG_OPENING = "is dialog opening";

    /** ジェスチャー。スワイプを検出する */
    private GestureDetector m_gesture;

    /** 年度リスト */
    private ArrayList<Integer> m_year_list;

    /** 銀行リスト */
    private ArrayList<Bank> m_bank_list;

    /** 進行状況監視タスク */
    private ProgressTask m_progress_task = null;

    /** ファイル名のスクロールビュー */
    private HorizontalScrollView m_sv_fname;

    /** 前年度ボタン */
    private Button m_btn_back_year;

    /** 翌年度ボタン */
    private Button m_btn_next_year;

    /** 年度コンボボックス */
    private ExtendSpinner m_cmb_year;

    /** 銀行コンボボックス */
    private ExtendSpinner m_cmb_bank;

    /** スクロール位置保存。銀行リスト（ListView）の上位 */
    private int m_lv_position;

    /** スクロール位置保存。銀行リスト（ListView）の上位Y */
    private int m_lv_y;

    /** 現在表示されている年度 */
    private int m_cur_year = -1;

    /** 現在表示されている銀行 */
    private int m_cur_bank;

    /** ビューフリッパー。表示するViewの切り替え */
    private ExtendViewFlipper m_vf;

    /** 銀行リスト（ListView） */
    private SortableListView m_lv_data;

    /** ボタンがクリックされたか */
    private boolean m_is_clicked = false;

    /** ダイアログが開いているか */
    private boolean m_is_dlg_opening = false;

    /**
     * Builds the views and listeners but loads no data itself, so m_cur_year stays -1 until a year
     * has been checked and display() has run. The first load comes from the year spinner. Its
     * selection is set to the last year before its listener is attached. The spinner's first
     * selection event after layout then reaches OnCmbYear, which sees a year different from -1 and
     * starts BankDisplayTask.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        // 画面描画
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bank_list);

        // 画面部品取得
        m_sv_fname = (HorizontalScrollView)findViewById(R.id.sv_bank_fname);
        TextView txt_fname = (TextView)findViewById(R.id.txt_bank_fname);
        m_btn_back_year = (Button)findViewById(R.id.btn_bank_back_year);
        m_btn_next_year = (Button)findViewById(R.id.btn_bank_next_year);
        m_cmb_year = (ExtendSpinner)findViewById(R.id.cmb_bank_year);
        m_cmb_bank = (ExtendSpinner)findViewById(R.id.cmb_bank);
        m_vf = (ExtendViewFlipper)findViewById(R.id.vf_bank);
        m_lv_data = (SortableListView)findViewById(R.id.lv_bank_data);
        Button btn_ok = (Button)findViewById(R.id.btn_bank_ok);

        // タッチリスナー追加
        OnTouchView on_touch_view = new OnTouchView();
        // The same touch listener sits on both the flipper and the list, so a horizontal swipe
        // made over the list rows is still fed to m_gesture and changes the year.
        m_vf.setOnTouchListener(on_touch_view);
        m_lv_data.setOnTouchListener(on_touch_view);

        // 年度コンボボックス作成
        ArrayList<String> year_str_list = new ArrayList<String>();
        KodukaiApp app = (KodukaiApp)getApplication();
        DataMgr data = app.getData();
        txt_fname.setText(data.getPath().getDisplayPath());
        Intent intent = getIntent();
        // Posting runs scrollTo after the pending layout pass, when the file name text has a width
        // to scroll over. The caller's offset arrives under the IntentExtraFileNameScrollX key and
        // defaults to 0 when the extra is absent.
        m_sv_fname.post(new FNameScroll(
                intent.getIntExtra(
                        getString(R.string.IntentExtraFileNameScrollX), 0)));
        // Spinner positions and m_year_list indexes line up one to one because each label is added
        // in the list's own order. OnCmbYear, the swipe code and BankDisplayHandler all turn a
        // spinner position into a year through this list.
        m_year_list = data.getYearList();
        int orientation = getResources().getConfiguration().orientation;
        Iterator<Integer> it = m_year_list.iterator();
        while(it.hasNext()){
            Integer year = it.next();
            String str_year = year + "年度";
            // In portrait the range moves to a second line so the label stays narrow. Example: if
            // year 2023 starts in April 2023 and ends in March 2024, the landscape label reads
            // "2023年度(2023年4月～2024年3月)", and portrait breaks the line after "2023年度".
            // Calendar.MONTH is zero based, hence the +1 on both months.
            if(orientation == Configuration.ORIENTATION_PORTRAIT){
                str_year += "\n";
            }
            str_year += "(";

            // 集計範囲を作成するため、始まりと終わりの年月を取得する
            Calendar cal = data.getStartTaxMonth(year);
            str_year += cal.get(Calendar.YEAR) + "年"
                       + (cal.get(Calendar.MONTH) + 1) + "月～";
            cal = data.getEndTaxMonth(year);
            str_year += cal.get(Calendar.YEAR) + "年"
                       + (cal.get(Calendar.MONTH) + 1) + "月)";
            year_str_list.add(str_year);
        }
        ArrayAdapter<String> year_arrayadapter =
                new ArrayAdapter<String>(this, R.layout.spinner_multi_item,
                                         year_str_list);
        year_arrayadapter.setDropDownViewResource(R.layout.spinner_dropdown_multi_item);
        m_cmb_year.setAdapter(year_arrayadapter);
        m_cmb_year.setSelection(m_year_list.size() - 1);
        m_cmb_year.setOnItemSelectedListener(new OnCmbYear());
        // The click-check listener lets the spinner set and read m_is_dlg_opening as its dropdown
        // opens and closes. Both spinners share this one flag with the error dialogs.
        m_cmb_year.setClickCheckListener(new SpinnerClickCheckListener());

        // 銀行コンボボックス作成
        ArrayList<String> bank_str_list = new ArrayList<String>();
        // Bank labels follow m_bank_list order, so a bank spinner position is an index into
        // m_bank_list. OnCmbBank and BankDisplayHandler take the Bank at that index and pass its
        // id, not the position, to display().
        m_bank_list = data.getBankList();
        Iterator<Bank> it_bank = m_bank_list.iterator();
        while(it_bank.hasNext()){
            Bank bank = it_bank.next();
            bank_str_list.add(bank.getName());
        }
        ArrayAdapter<String> bank_arrayadapter =
                new ArrayAdapter<String>(this,
                                         android.R.layout.simple_spinner_item,
                                         bank_str_list);
        bank_arrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_cmb_bank.setAdapter(bank_arrayadapter);
        m_cmb_bank.setSelection(0);
        m_cmb_bank.setOnItemSelectedListener(new OnCmbBank());
        m_cmb_bank.setClickCheckListener(new SpinnerClickCheckListener());

        // ボタンリスナー追加
        m_btn_back_year.setOnClickListener(new OnBtnBackYear());
        m_btn_next_year.setOnClickListener(new OnBtnNextYear());

        // 各種作成
        m_gesture = new GestureDetector(this, new OnGesture());
        // These are the fallback scroll values that onSaveInstanceState writes when the list has
        // no row laid out; onRestoreInstanceState overwrites them.
        m_lv_position = 0;
        m_lv_y = 0;

        // OK ボタンリスナー追加
        btn_ok.setOnClickListener(new OnBtnOk());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the watcher but leaves m_progress_task set, and while it is non-null OnCmbYear
        // starts no further load. When the activity starts again, the progress dialog fragment's
        // onStart calls load() or patch() once more. That replaces m_progress_task with a new
        // ProgressTask for the same state number, taken from the fragment's arguments.
        if(m_progress_task != null){
            m_progress_task.stopThread();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes any open spinner dropdowns before the window goes away; when the activity is
        // being recreated, their open state has been captured by saveManagedDialogs in
        // onSaveInstanceState.
        m_cmb_year.closeDialog();
        m_cmb_bank.closeDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // ファイル名のスクロール位置を呼び出し元に返す
        Intent intent = new Intent();
        // Back returns the same result as OK, RESULT_OK with the file name scroll offset, so the
        // caller receives the offset whichever way the screen is left.
        intent.putExtra(getString(R.string.IntentExtraFileNameScrollX),
                m_sv_fname.getScrollX());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The live position is used only when the list has a non-empty adapter and at least one
        // row view; otherwise the values last restored or set in onCreate are written again.
        // getChildAt(0).getTop() is the pixel offset of the first visible row, negative when that
        // row is partly scrolled off. A value of -20 means 20 pixels are hidden above the list
        // top, and setSelectionFromTop(position, -20) reproduces it.
        if(m_lv_data != null && m_lv_data.getAdapter() != null
                && !m_lv_data.getAdapter().isEmpty() && m_lv_data.getChildAt(0)
                != null){
            outState.putInt(KEY_LV_POSITION,
                    m_lv_data.getFirstVisiblePosition());
            outState.putInt(KEY_LV_Y, m_lv_data.getChildAt(0).getTop());
        }
        else{
            outState.putInt(KEY_LV_POSITION, m_lv_position);
            outState.putInt(KEY_LV_Y, m_lv_y);
        }
        outState.putInt(KEY_YEAR, m_cur_year);
        outState.putInt(KEY_BANK, m_cur_bank);
        outState.putBundle(KEY_CMB_YEAR_POPUP,
                           m_cmb_year.saveManagedDialogs());
        outState.putBundle(KEY_CMB_BANK_POPUP,
                           m_cmb_bank.saveManagedDialogs());
        outState.putInt(KEY_FNAME_SCROLL_X, m_sv_fname.getScrollX());
        // Keeping m_is_clicked means a press still being processed keeps the year buttons and OK
        // locked after recreation, until BankDisplayHandler or OpenErrRunnable clears it.
        outState.putBoolean(KEY_IS_CLICKED, m_is_clicked);
        outState.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        m_cmb_year.restoreManagedDialogs(
                savedInstanceState.getBundle(KEY_CMB_YEAR_POPUP));
        m_cmb_bank.restoreManagedDialogs(
                savedInstanceState.getBundle(KEY_CMB_BANK_POPUP));
        m_cur_year = savedInstanceState.getInt(KEY_YEAR);
        m_cur_bank = savedInstanceState.getInt(KEY_BANK);
        // display() must run before setSelectionFromTop, because it installs a new adapter and the
        // saved position applies to that list. With m_cur_year restored, a year combo box
        // reporting the same year starts no new load in OnCmbYear. A year of -1 was never shown.
        if(m_cur_year >= 0){
            display(m_cur_year, m_cur_bank);
        }
        // The restored offsets are also stored in the fields, so a save that happens before the
        // new list lays out any row writes the same values back instead of zeros.
        m_lv_position = savedInstanceState.getInt(KEY_LV_POSITION);
        m_lv_y = savedInstanceState.getInt(KEY_LV_Y);
        m_lv_data.setSelectionFromTop(m_lv_position, m_lv_y);
        // onCreate has already posted the Intent's offset; posted runnables run in order, so this
        // saved offset is applied second and wins.
        m_sv_fname.post(new FNameScroll(
                savedInstanceState.getInt(KEY_FNAME_SCROLL_X)));
        m_is_clicked = savedInstanceState.getBoolean(KEY_IS_CLICKED);
        m_is_dlg_opening =
                savedInstanceState.getBoolean(KEY_IS_DLG_OPENING);
    }

    /**
     * 銀行一覧をスワイプ時に検出。
     */
    private class OnGesture extends GestureDetector.SimpleOnGestureListener {

        /**
         * 銀行一覧をスワイプ時に検出。
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx,
                float vy) {
            // Only flings whose horizontal travel exceeds their vertical travel change the year.
            // Example: a fling from x=300,y=200 to x=100,y=240 moves 200 across and 40 down, and
            // since x1 > x2 it moves to the next index. The index comes from m_cur_year. While it
            // is still -1, indexOf gives -1, so a rightward fling is refused by idx <= 0 and a
            // leftward one moves to index 0.
            float x1 = e1.getX();
            float x2 = e2.getX();
            float y1 = e1.getY();
            float y2 = e2.getY();

            // 移動方向の判定。スワイプ時のX座標の移動距離がY座標の移動距離よ
            // り大きい場合は左右にスライド。
            if(Math.abs(x1 - x2) > Math.abs(y1 - y2)){
                // スワイプ時に表示年度をずらす
                int idx = m_year_list.indexOf(m_cur_year);
                Animation in;
                Animation out;
                // x1 < x2 is a left-to-right fling, which moves to the previous index. At index 0
                // it returns false, and OnTouchView then treats the event like any other touch.
                if(x1 < x2){
                    // 前年度に移動
                    if(idx <= 0){
                        return false;
                    }
                    --idx;
                    out = AnimationUtils.loadAnimation(
                            BankListActivity.this, R.anim.right_out);
                    in = AnimationUtils.loadAnimation(
                            BankListActivity.this, R.anim.left_in);
                    m_vf.setOutAnimation(out);
                    m_vf.setInAnimation(in);
                    // The flipper only animates between its children here. The year itself changes
                    // when the in-animation ends and OnAnimationEnd moves the year spinner, whose
                    // listener then starts the load. display() later clears both animations, so
                    // the final switch to DISPLAYED_CHILD does not slide again.
                    in.setAnimationListener(new OnAnimationEnd(idx));
                    m_vf.showPrevious();
                }
                else{
                    // 翌年度に移動
                    if(idx + 1 >= m_year_list.size()){
                        return false;
                    }
                    ++idx;
                    out = AnimationUtils.loadAnimation(BankListActivity.this,
                            R.anim.left_out);
                    in = AnimationUtils.loadAnimation(BankListActivity.this,
                            R.anim.right_in);
                    m_vf.setOutAnimation(out);
                    m_vf.setInAnimation(in);
                    in.setAnimationListener(new OnAnimationEnd(idx));
                    m_vf.showNext();
                }
            }
            else{
                // 縦方向の移動は対象外
                return false;
            }
            // True tells OnTouchView the fling was used, so it cancels the view's own handling of
            // the touch.
            return true;
        }

        /**
         * タッチ開始時の処理は不要。
         */
        @Override
        public boolean onDown(MotionEvent arg0) {
            // Returning false means an ACTION_DOWN alone is not reported as a gesture, so the view
            // still gets its normal press. The detector still receives later events because
            // OnTouchView feeds it each one it gets.
            return false;
        }
    }

    /**
     * 画面をタッチした際に呼び出される。
     */
    private class OnTouchView implements View.OnTouchListener {

        /**
         * スワイプを検出した場合は、タッチ操作による本来の動作を無効にし
         * て、ジェスチャとして認識する。
         * それ以外の場合は、performClickの戻り値を返す。
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // m_gesture returns true when onFling accepts a horizontal fling. A copy of that event
            // with ACTION_CANCEL is then sent to the view, so a pressed row or a scroll in
            // progress ends instead of acting on the release.
            boolean is_gesture = m_gesture.onTouchEvent(event);
            if(is_gesture){
                // スワイプを検出した場合、タッチ操作による本来の
                // 動作を無効にして、ジェスチャとして認識する
                MotionEvent cancelEvent = MotionEvent.obtain(event);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                v.onTouchEvent(cancelEvent);
                return true;
            }
            return v.performClick();
        }
    }

    /**
     * 年度コンボボックスのアイテムを選択した際に呼び出される。
     */
    private class OnCmbYear implements AdapterView.OnItemSelectedListener {

        /**
         * 他の年度を選択された場合は、その年度の銀行データを読み込む。
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            // With three years, position 0 disables the back button and position 2 disables next,
            // so the year buttons never move the spinner outside 0 to size-1.
            m_btn_back_year.setEnabled(position > 0);
            m_btn_next_year.setEnabled(position < m_year_list.size() - 1);
            int year = m_year_list.get(position);
            // Reselecting the displayed year, as redisplay() does, starts nothing. Nor does a
            // selection restored while a load or its error dialog is open.
            if(year != m_cur_year && m_progress_task == null && !m_is_dlg_opening){
                // 別の年度が選択された場合は、銀行データを読み込む
                BankDisplayTask task = new BankDisplayTask(year);
                task.start();
                // The fragment gets the state number and year as arguments, so after recreation
                // its onStart can rebuild the watcher for this same load.
                ProgressDlgFragment.show(getSupportFragmentManager(),
                        task.getStateNo(), year);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            // 処理なし
        }
    }

    /**
     * コンボボックスのダイアログの開閉状態を管理する。
     */
    private class SpinnerClickCheckListener
            implements ExtendSpinner.ClickCheckListener {

        @Override
        public void closeDialog() {
            // One flag serves both spinners and the error dialogs. The spinners set it through
            // this listener, and OpenErrRunnable and PatchErrRunnable set it when showing an
            // error. redisplay(), load(int) and patch(int) clear it.
            m_is_dlg_opening = false;
        }

        @Override
        public boolean isDialogOpening() {
            return m_is_dlg_opening;
        }

        @Override
        public void openDialog() {
            m_is_dlg_opening = true;
        }
    }

    /**
     * 銀行コンボボックスのアイテムを選択した際に呼び出される。
     */
    private class OnCmbBank implements AdapterView.OnItemSelectedListener {

        /**
         * 他の銀行を選択された場合は、その銀行の一覧を表示する。
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            // Bank changes are ignored until a year has been displayed. A different bank id
            // redraws the list through display() for the year currently selected in the spinner,
            // without starting a background check or a progress dialog.
            if(m_cur_year >= 0){
                int bank = m_bank_list.get(position).getId();
                if(bank != m_cur_bank){
                    // 別の銀行が選択された場合は、銀行リストを表示する
                    int idx = m_cmb_year.getSelectedItemPosition();
                    int year = m_year_list.get(idx);
                    display(year, bank);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            // 処理なし
        }
    }

    /**
     * 前年度ボタンをクリックした際に呼び出される。
     */
    private class OnBtnBackYear implements View.OnClickListener {

        /**
         * 前年度の銀行一覧リストを表示する。
         */
        @Override
        public void onClick(View v) {
            // m_is_clicked blocks repeat presses until BankDisplayHandler or OpenErrRunnable
            // clears it after a load ends. This button is disabled at position 0, so a click
            // cannot decrement below 0.
            if(m_is_clicked){
                return;
            }
            m_is_clicked = true;

            // 年度コンボボックスの位置を更新する
            int idx = m_cmb_year.getSelectedItemPosition();
            m_cmb_year.setSelection(--idx);
        }
    }

    /**
     * 翌年度ボタンをクリックした際に呼び出される。
     */
    private class OnBtnNextYear implements View.OnClickListener {

        /**
         * 翌年度の銀行一覧リストを表示する。
         */
        @Override
        public void onClick(View v) {
            // Same lock as the back button; the next button is disabled at the last position, so
            // incrementing stays within the list.
            if(m_is_clicked){
                return;
            }
            m_is_clicked = true;

            // 年度コンボボックスの位置を更新する
            int idx = m_cmb_year.getSelectedItemPosition();
            m_cmb_year.setSelection(++idx);
        }
    }

    /**
     * 銀行リストを表示する。
     * @param year 表示する年度
     * @param bank 表示する銀行
     */
    private void display(int year, int bank){
        // 銀行リスト設定
        KodukaiApp app = (KodukaiApp)getApplication();
        DataMgr data = app.getData();
        // A new adapter is built from data.getBankList(year, bank) on every call, so the list
        // returns to its top row.
        BankListAdapter adp = new BankListAdapter(this,
                data.getBankList(year, bank));
        m_lv_data.setAdapter(adp);

        // 表示する年度と銀行を設定
        m_cur_year = year;
        // Apart from state restore, these are set only here, so they name the list last shown;
        // OnCmbYear, OnCmbBank and the swipe code compare against them.
        m_cur_bank = bank;

        // 画面表示更新
        m_vf.setOutAnimation(null);
        // Animations are cleared so that switching to DISPLAYED_CHILD happens without the slide
        // used by swipes, which has already played by the time a load finishes.
        m_vf.setInAnimation(null);
        m_vf.setDisplayedChild(DISPLAYED_CHILD);
    }

    /**
     * 読込や修復に失敗した場合に、銀行一覧画面を再表示する。
     */
    private void redisplay(){
        // ダイアログは閉じられた
        m_is_dlg_opening = false;

        // 年度コンボボックスを更新
        m_cmb_year.setSelection(m_year_list.indexOf(m_cur_year));

        // 画面表示更新
        m_vf.setOutAnimation(null);
        // redisplay() is the exit from an error dialog. It clears m_is_dlg_opening, moves the year
        // spinner back to the year still shown and shows DISPLAYED_CHILD without animation. If the
        // failed year came from a swipe or a year button, the spinner points at that year until
        // this resets it.
        m_vf.setInAnimation(null);
        m_vf.setDisplayedChild(DISPLAYED_CHILD);
    }

    /**
     * 銀行データ読込の進行状態を監視する。
     * @param dlg   準備中ダイアログ
     * @param state_no  進行状態
     * @param year  読み込む年度
     */
    private void load(ProgressDlg dlg, int state_no, int year){
        KodukaiApp app = (KodukaiApp)getApplication();
        DataMgr data = app.getData();
        StateOfProgress prgs = data.getStateOfProgress();
        // The watcher gets the dialog, the state number, the StateOfProgress shared through
        // DataMgr, a handler on the main looper whose callback is BankDisplayHandler, and an
        // OpenErrRunnable for the same state number and year. The main looper lets
        // BankDisplayHandler touch the views. Both callbacks set m_progress_task back to null,
        // which lets OnCmbYear start loads again.
        m_progress_task = new ProgressTask(
                dlg, state_no, prgs,
                new Handler(Looper.getMainLooper(), new BankDisplayHandler()),
                new OpenErrRunnable(state_no, year));
        m_progress_task.start();
    }

    /**
     * 銀行データを読み込む。
     * @param year  読み込む年度
     */
    private void load(int year){
        // Retry from the error dialog. The dialog is closing, so the flag is cleared and a fresh
        // BankDisplayTask takes a new state number from clear(). The new progress fragment's
        // onStart then calls load(ProgressDlg, int, int).
        m_is_dlg_opening = false;

        // 銀行データ読込タスクを開始
        BankDisplayTask task = new BankDisplayTask(year);
        task.start();

        // 進行状態監視のダイアログを表示
        FragmentManager fm = getSupportFragmentManager();
        ProgressDlgFragment.show(fm, task.getStateNo(), year);
    }

    /**
     * データを修復する。
     * @param year  読み込む年度
     */
    private void patch(int year){
        // Repair follows the same steps as load(int), but with PatchTask and
        // PatchProgressDlgFragment. Its watcher in patch(ProgressDlg, int, int) reports failure
        // through PatchErrRunnable instead.
        m_is_dlg_opening = false;

        // データ修復タスクを開始
        PatchTask task = new PatchTask(year);
        task.start();

        // 進行状態監視のダイアログを表示
        FragmentManager fm = getSupportFragmentManager();
        PatchProgressDlgFragment.show(fm, task.getStateNo(), year);
    }

    /**
     * データ修復の進行状態を監視する。
     * @param dlg   準備中ダイアログ
     * @param state_no  進行状態
     * @param year  修復する年度
     */
    private void patch(ProgressDlg dlg, int state_no, int year){
        KodukaiApp app = (KodukaiApp)getApplication();
        DataMgr data = app.getData();
        StateOfProgress prgs = data.getStateOfProgress();
        // On success the repair also ends in BankDisplayHandler, so a repaired year is displayed
        // directly, without a second check by BankDisplayTask.
        m_progress_task = new ProgressTask(
                dlg, state_no, prgs,
                new Handler(Looper.getMainLooper(), new BankDisplayHandler()),
                new PatchErrRunnable(state_no, year));
        m_progress_task.start();
    }

    /**
     * 銀行リストを表示する。
     */
    private class BankDisplayHandler implements Handler.Callback {

        /**
         * 銀行リストを表示する。
         */
        @Override
        public boolean handleMessage(Message msg) {
            // 読み込み成功
            m_progress_task = null;
            // Clearing m_progress_task and m_is_clicked reopens the year spinner to new loads and
            // unlocks the year buttons and OK. The year and bank are read from the spinners rather
            // than from the task. Example: with m_year_list [2021, 2022, 2023] and the year
            // spinner at position 2, the list shown is for 2023, for the id of the Bank at the
            // bank spinner's position.
            m_is_clicked = false;

            int idx = m_cmb_year.getSelectedItemPosition();
            int year = m_year_list.get(idx);
            idx = m_cmb_bank.getSelectedItemPosition();
            Bank bank = m_bank_list.get(idx);
            display(year, bank.getId());
            return true;
        }
    }

    /**
     * 読込に失敗した場合に呼び出される。
     */
    private class OpenErrRunnable implements Runnable {
        /**
         * Holds the state number and year of the failed load, so the error dialog can show that
         * entry's message and retry the same year.
         */
        private final int m_no;
        private final int m_year;

        private OpenErrRunnable(int no, int year){
            m_no = no;
            m_year = year;
        }

        @Override
        public void run(){
            // 読み込み失敗
            m_progress_task = null;
            // m_is_clicked is cleared to unlock the buttons. m_is_dlg_opening is set to true,
            // which keeps OnCmbYear from starting a load while the dialog is up; the dialog's
            // buttons or a cancel later clear it through load(int), patch(int) or redisplay().
            m_is_clicked = false;

            // エラーメッセージ
            KodukaiApp app = (KodukaiApp)getApplication();
            DataMgr data = app.getData();
            StateOfProgress prgs = data.getStateOfProgress();
            m_is_dlg_opening = true;
            // The message is read from StateOfProgress under this load's number, where
            // BankDisplayTask stored the ControlException message.
            ShowMsgDlgFragment.show(getSupportFragmentManager(), "エラー",
                    prgs.getErrorMessage(m_no), m_year);
        }
    }

    /**
     * 銀行リストを表示するタスクを実装する。
     */
    private class BankDisplayTask extends Thread {
        private final int m_year;
        private final int m_no;

        private BankDisplayTask(int year) {
            m_year = year;

            // 進行状態クリア
            KodukaiApp app = (KodukaiApp)getApplication();
            DataMgr data = app.getData();
            StateOfProgress prgs = data.getStateOfProgress();
            // clear() runs on the calling thread, before start(). Its return value is the state
            // number that identifies this load to setError, end, setMessage and getErrorMessage,
            // and getStateNo hands it to the progress dialog.
            m_no = prgs.clear();
        }

        private int getStateNo(){
            return m_no;
        }

        @Override
        public void run() {
            // Sets m_is_clicked from the worker thread, so the year buttons and OK stay blocked
            // for the whole load, including loads started from the spinner or a swipe.
            m_is_clicked = true;

            KodukaiApp app = (KodukaiApp)getApplication();
            DataMgr data = app.getData();
            StateOfProgress prgs = data.getStateOfProgress();

            // データチェック
            try{
                // A ControlException stores its message as the error for this state number and
                // ends the thread without calling end. Otherwise end and a final setMessage with
                // zeros and null are recorded.
                data.checkYear(m_no, m_year);
            }
            catch(ControlException ex){
                prgs.setError(m_no, ex.getMessage());
                return;
            }

            // 成功
            prgs.end(m_no);
            prgs.setMessage(m_no, 0, 0, null);
        }
    }

    /**
     * 銀行データ読込中の進行状況を表示するダイアログを定義する。
     */
    public static class ProgressDlgFragment extends DialogFragment {

        // 引数用
        private static final String KEY_STATE_NO  = "state_no";
        /**
         * The state number and year travel as fragment arguments, which Android keeps across
         * recreation, so a recreated fragment reattaches to the same load.
         */
        private static final String KEY_YEAR      = "year";

        @Override
        public Dialog onCreateDialog(Bundle savedState) {
            ProgressDlg dlg = new ProgressDlg(getActivity());
            dlg.setMessage("読込中");
            // Not cancellable, so Back and touches outside cannot close the dialog while the load
            // runs.
            setCancelable(false);
            return dlg;
        }

        @Override
        public void onStart(){
            // onStart runs each time the fragment starts, including after recreation or a return
            // from the background. Each run calls load() to build a new ProgressTask around the
            // current dialog, and the cast requires the fragment to be hosted by BankListActivity.
            super.onStart();
            Bundle args = getArguments();
            BankListActivity act = (BankListActivity)getActivity();
            act.load((ProgressDlg)getDialog(), args.getInt(KEY_STATE_NO),
                    args.getInt(KEY_YEAR));
        }

        private static void show(FragmentManager fm, int state_no, int year){
            ProgressDlgFragment dlg = new ProgressDlgFragment();
            Bundle args = new Bundle();
            args.putInt(KEY_STATE_NO, state_no);
            args.putInt(KEY_YEAR, year);
            dlg.setArguments(args);
            dlg.show(fm, ProgressDlgFragment.class.getSimpleName());
        }
    }

    /**
     * データを修復するタスクを実装する。
     */
    private class PatchTask extends Thread {
        private final int m_year;
        private final int m_no;

        private PatchTask(int year) {
            m_year = year;

            // 進行状態クリア
            KodukaiApp app = (KodukaiApp)getApplication();
            DataMgr data = app.getData();
            StateOfProgress prgs = data.getStateOfProgress();
            // Same numbering as BankDisplayTask: clear() on the calling thread gives the state
            // number shared by the thread, the dialog arguments, the watcher and PatchErrRunnable.
            m_no = prgs.clear();
        }

        private int getStateNo(){
            return m_no;
        }

        @Override
        public void run() {
            KodukaiApp app = (KodukaiApp)getApplication();
            DataMgr data = app.getData();
            StateOfProgress prgs = data.getStateOfProgress();

            // データ修復
            try{
                // patchData receives m_no. A ControlException stores its message as the error and
                // skips end. Unlike BankDisplayTask, this thread does not touch m_is_clicked.
                data.patchData(m_no, m_year);
            }
            catch(ControlException ex){
                prgs.setError(m_no, ex.getMessage());
                return;
            }

            // 成功
            prgs.end(m_no);
            prgs.setMessage(m_no, 0, 0, null);
        }
    }

    /**
     * データ修復中の進行状況を表示するダイアログを定義する。
     */
    public static class PatchProgressDlgFragment extends DialogFragment {

        // 引数用
        private static final String KEY_STATE_NO  = "state_no";
        private static final String KEY_YEAR      = "year";

        @Override
        public Dialog onCreateDialog(Bundle savedState) {
            ProgressDlg dlg = new ProgressDlg(getActivity());
            dlg.setMessage("修復中");
            // Same non-cancellable setup as the load dialog with a different message; its onStart
            // calls patch() instead of load().
            setCancelable(false);
            return dlg;
        }

        @Override
        public void onStart(){
            super.onStart();
            Bundle args = getArguments();
            BankListActivity act = (BankListActivity)getActivity();
            act.patch((ProgressDlg)getDialog(), args.getInt(KEY_STATE_NO),
                    args.getInt(KEY_YEAR));
        }

        private static void show(FragmentManager fm, int state_no, int year){
            PatchProgressDlgFragment dlg = new PatchProgressDlgFragment();
            Bundle args = new Bundle();
            args.putInt(KEY_STATE_NO, state_no);
            args.putInt(KEY_YEAR, year);
            dlg.setArguments(args);
            dlg.show(fm, PatchProgressDlgFragment.class.getSimpleName());
        }
    }

    /**
     * 修復に失敗の場合に呼び出される。
     */
    private class PatchErrRunnable implements Runnable {
        private final int m_no;
        private final int m_year;

        private PatchErrRunnable(int no, int year){
            m_no = no;
            m_year = year;
        }

        @Override
        public void run(){
            // 修復失敗
            m_progress_task = null;

            // エラーメッセージ
            KodukaiApp app = (KodukaiApp)getApplication();
            DataMgr data = app.getData();
            StateOfProgress prgs = data.getStateOfProgress();
            // m_progress_task is cleared and m_is_clicked is left as it is. The repair error
            // dialog offers retry, which calls patch(int), or cancel, which calls redisplay().
            m_is_dlg_opening = true;
            ShowPatchErrMsgDlgFragment.show(getSupportFragmentManager(),
                    prgs.getErrorMessage(m_no), m_year);
        }
    }

    /**
     * 修復失敗のエラーメッセージを表示するダイアログを定義する。
     */
    public static class ShowPatchErrMsgDlgFragment extends DialogFragment {

        // 引数用
        private static final String KEY_MESSAGE = "message";
        private static final String KEY_YEAR = "year";

        @Override
        public Dialog onCreateDialog(Bundle savedState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            Bundle args = getArguments();
            builder.setTitle("エラー");
            builder.setMessage(args.getString(KEY_MESSAGE));
            // Retry takes the year from the arguments, so it repeats the repair of the same year
            // even after recreation. This dialog has no repair button, unlike the load error
            // dialog.
            builder.setPositiveButton("再試行",
                    new OnMsgRetry(args.getInt(KEY_YEAR)));
            builder.setNegativeButton("キャンセル", new OnMsgOk());
            return builder.create();
        }

        /**
         * Cancelling the dialog, for example with Back, takes the same path as the Cancel button.
         */
        @Override
        public void onCancel(DialogInterface dlg){
            // キャンセルの場合は、銀行一覧画面を再表示
            BankListActivity act = (BankListActivity)getActivity();
            act.redisplay();
        }

        private static void show(FragmentManager fm,
                String message, int year){
            ShowPatchErrMsgDlgFragment dlg = new ShowPatchErrMsgDlgFragment();
            Bundle args = new Bundle();
            args.putString(KEY_MESSAGE, message);
            args.putInt(KEY_YEAR, year);
            dlg.setArguments(args);
            dlg.show(fm, ShowPatchErrMsgDlgFragment.class.getSimpleName());
        }

        /**
         * 再試行ボタンをクリックした際に呼び出される。
         */
        private class OnMsgRetry implements DialogInterface.OnClickListener {
            private final int m_year;

            private OnMsgRetry(int year){
                m_year = year;
            }

            /**
             * データの修復を再試行する。
             */
            @Override
            public void onClick(DialogInterface dialog, int which){
                BankListActivity act = (BankListActivity)getActivity();
                act.patch(m_year);
            }
        }

        /**
         * キャンセルボタンをクリックした際に呼び出される。
         */
        private class OnMsgOk implements DialogInterface.OnClickListener {

            /**
             * 銀行一覧画面を表示する
             */
            @Override
            public void onClick(DialogInterface dialog, int which){
                BankListActivity act = (BankListActivity)getActivity();
                act.redisplay();
            }
        }
    }

    /**
     * 読込失敗のエラーメッセージを表示するダイアログを定義する。
     */
    public static class ShowMsgDlgFragment extends DialogFragment {

        // 引数用
        private static final String KEY_TITLE = "title";
        private static final String KEY_MESSAGE = "message";
        private static final String KEY_YEAR = "year";

        @Override
        public Dialog onCreateDialog(Bundle savedState) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            Bundle args = getArguments();

            // データ変更済みであれば、「修復」ボタンは表示しない
            builder.setTitle(args.getString(KEY_TITLE));
            builder.setMessage(args.getString(KEY_MESSAGE));
            int year = args.getInt(KEY_YEAR);
            // Retry and the optional repair button both carry the year from the arguments, so
            // either one acts on the year whose load failed.
            builder.setPositiveButton("再試行", new OnMsgRetry(year));
            KodukaiApp app = (KodukaiApp)getActivity().getApplication();
            DataMgr data = app.getData();
            if(!data.isModify()){
                builder.setNeutralButton("修復", new OnMsgPatch(year));
            }
            builder.setNegativeButton("キャンセル", new OnMsgOk());
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dlg){
            // キャンセルの場合は、銀行一覧画面を再表示
            BankListActivity act = (BankListActivity)getActivity();
            act.redisplay();
        }

        private static void show(FragmentManager fm, String title,
                String message, int year){
            ShowMsgDlgFragment dlg = new ShowMsgDlgFragment();
            Bundle args = new Bundle();
            args.putString(KEY_TITLE, title);
            args.putString(KEY_MESSAGE, message);
            args.putInt(KEY_YEAR, year);
            dlg.setArguments(args);
            dlg.show(fm, ShowMsgDlgFragment.class.getSimpleName());
        }

        /**
         * 再試行ボタンをクリックした際に呼び出される。
         */
        private class OnMsgRetry implements DialogInterface.OnClickListener {
            private final int m_year;

            private OnMsgRetry(int year){
                m_year = year;
            }

            /**
             * 銀行データの読込を再試行する。
             */
            @Override
            public void onClick(DialogInterface dialog, int which){
                BankListActivity act = (BankListActivity)getActivity();
                // Retry starts a fresh load with a new state number rather than reusing the failed
                // one.
                act.load(m_year);
            }
        }

        /**
         * 修復ボタンをクリックした際に呼び出される。
         */
        private class OnMsgPatch implements DialogInterface.OnClickListener {
            private final int m_year;

            private OnMsgPatch(int year){
                m_year = year;
            }

            /**
             * データを修復する。
             */
            @Override
            public void onClick(DialogInterface dialog, int which){
                BankListActivity act = (BankListActivity)getActivity();
                // Switches to the PatchTask path; a successful repair displays the year through
                // BankDisplayHandler.
                act.patch(m_year);
            }
        }

        /**
         * キャンセルボタンをクリックした際に呼び出される。
         */
        private class OnMsgOk implements DialogInterface.OnClickListener {

            /**
             * 銀行一覧を再表示
             */
            @Override
            public void onClick(DialogInterface dialog, int which){
                BankListActivity act = (BankListActivity)getActivity();
                act.redisplay();
            }
        }
    }

    /**
     * スワイプ時のアニメーションが終了した際に呼び出される。
     */
    private class OnAnimationEnd implements Animation.AnimationListener {
        /**
         * Holds the year index chosen when the fling was accepted, so the spinner moves there only
         * after the slide-in finishes.
         */
        private final int m_idx;

        private OnAnimationEnd(int idx){
            m_idx = idx;
        }

        /**
         * Moving the year spinner here lets OnCmbYear start the load if that year differs from
         * m_cur_year and no load or dialog is active.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            // 年度コンボボックスを更新
            m_cmb_year.setSelection(m_idx);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * ファイル名を指定された横位置にスクロールする。
     */
    private class FNameScroll implements Runnable {
        /**
         * Runnable form of the scroll so it can be posted; onCreate and onRestoreInstanceState
         * both post one.
         */
        private final int m_x;

        private FNameScroll(int x){
            m_x = x;
        }

        @Override
        public void run() {
            m_sv_fname.scrollTo(m_x, 0);
        }
    }

    /**
     * OK ボタンをクリックした際に呼び出される。
     */
    private class OnBtnOk implements View.OnClickListener {

        /**
         * ファイル名のスクロール位置を返して画面を閉じる。
         */
        @Override
        public void onClick(View v) {
            // The lock keeps a second tap from calling setResult and finish again, and it also
            // refuses OK while a load has m_is_clicked set. The result matches the one
            // onBackPressed returns.
            if(m_is_clicked){
                return;
            }
            m_is_clicked = true;

            Intent intent = new Intent();
            intent.putExtra(getString(R.string.IntentExtraFileNameScrollX),
                    m_sv_fname.getScrollX());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
