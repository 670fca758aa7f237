/*
 * Lets the user browse one month of entries held by the application's DataMgr, and edit or delete
 * them. The month spinner drives everything: arrow buttons, swipes and error handlers change its
 * selection. OnCmbMonth then starts a worker Thread and a progress DialogFragment, whose onStart
 * builds a ProgressTask that is handed a main-looper handler and an error runnable. Tapping a row
 * opens a menu that leads to InputActivity for edits or to a delete confirmation. Leaving by the
 * back key or the cancel button saves first and finishes with RESULT_OK. Two flags, m_is_clicked
 * and m_is_dlg_opening, block repeated presses and stacked dialogs.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.app.Activity;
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
import java.util.GregorianCalendar;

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
import jp.fenroto.evenhead.kodukai.data.ChkKodukaiData;
import jp.fenroto.evenhead.kodukai.data.DataMgr;
import jp.fenroto.evenhead.kodukai.data.KodukaiData;
import jp.fenroto.evenhead.kodukai.excep.ControlException;

/**
 * Every DialogFragment below is a public static nested class, so the framework can recreate it
 * after a configuration change. Each one reaches back into the activity through a getActivity()
 * cast, so it may only be shown from this activity. Each long step runs the same way: a worker
 * Thread takes a state number, and a progress dialog starts a ProgressTask for that number.
 */
public class ModifyListActivity extends FragmentActivity {

	/********************************************************************************************************************
	 * リクエストコード
	 ********************************************************************************************************************/
	private static final int REQUEST_EDIT = 0;

	/********************************************************************************************************************
	 * 復元データ用キー
	 ********************************************************************************************************************/
	/** リストビューの現在のポジション最初のポジション用キー */
	private static final String KEY_LV_POSITION = "list view position";
	/** リストビューのY座標用キー */
	private static final String KEY_LV_Y = "list view Y";
	/** 月 */
	private static final String KEY_MONTH = "month";
	/** 月コンボのポップアップ */
	private static final String KEY_CMB_MONTH_POPUP = "popup for combo month";
	/** ファイル名のスクロール位置 */
	private static final String KEY_FNAME_SCROLL_X = "file name scroll-x";
	/** クリックされたか */
	private static final String KEY_IS_CLICKED = "is clicked";
	/** ダイアログが開いているか */
	private static final String KEY_IS_DLG_OPENING = "is dialog opening";

	private Button m_btn_back_month;
	private Button m_btn_next_month;
	private Button m_btn_back_year;
	private Button m_btn_next_year;
	/**
	 * Spinner whose item i is the label of m_month_list.get(i). The arrow buttons, swipes, error
	 * runnables and the edit result all change the month only by moving its selection; OnCmbMonth
	 * reacts to the change.
	 */
	private ExtendSpinner m_cmb_month;
	/**
	 * Flipper that the swipe animations run on; display and redisplay always return it to child 1
	 * with no animation.
	 */
	private ExtendViewFlipper m_vf;
	/**
	 * Shows m_month_data through a ModifyListAdapter; a new adapter is installed for every month
	 * shown.
	 */
	private SortableListView m_lv_data;

	/**
	 * Fed every touch on the flipper and on the list by OnTouchView; its listener OnGesture turns
	 * horizontal flings into month changes.
	 */
	private GestureDetector m_gesture;

	/**
	 * Month whose entries are in m_month_data. It stays null until the first load finishes, so the
	 * spinner's initial selection always differs from it and triggers a load in OnCmbMonth. It is
	 * saved and restored across recreation.
	 */
	private Calendar m_cur_month;
	/**
	 * Months offered by the spinner, in spinner order; indexOf on this list (Calendar.equals)
	 * turns a month back into a spinner position. It is replaced together with the spinner adapter
	 * when an edit moves an entry into a month not yet listed.
	 */
	private ArrayList<Calendar> m_month_list;
	/**
	 * Entries of m_cur_month that back the list adapter. Positions from row clicks and from the
	 * edit result index straight into it, so it may only change in step with notifyDataSetChanged
	 * or a new adapter.
	 */
	private ArrayList<KodukaiData> m_month_data;

	/** 保持しているリストビューの最初のポジション */
	private int m_lv_position;
	/** 保持しているリストビューのY座標 */
	private int m_lv_y;

	/** ファイル名表示部 */
	private HorizontalScrollView m_sv_fname;

	/***************************************************************************************
	 * プログレスダイアログ用ワーカースレッド
	 ***************************************************************************************/
	private ProgressTask m_progress_task = null;
	/***************************************************************************************
	 * startActivityForResult用ハンドラ
	 ***************************************************************************************/
	private final ConcretePauseOnResultHandler m_on_result_handler = new ConcretePauseOnResultHandler();

	/***************************************************************************************
	 * ダブルクリックの防止用
	 ***************************************************************************************/
	private boolean m_is_clicked = false;
	/**
	 * True while a row menu, the delete check, an error dialog, the spinner's dialog or the edit
	 * screen is pending; OnItemClick ignores taps while it is set. Each flow clears it when it
	 * ends. m_is_clicked plays the same role for the arrow and cancel buttons, and both flags are
	 * saved in onSaveInstanceState.
	 */
	private boolean m_is_dlg_opening = false;


	/**
	 * Wires views and listeners and fills the month spinner. No entries are loaded here directly:
	 * the first load starts when the spinner reports its initial selection to OnCmbMonth.
	 */
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);

		setContentView(R.layout.modify_list);

		/* ファイル名部の取得 */
		m_sv_fname = (HorizontalScrollView) findViewById(R.id.sv_mod_fname);
		TextView txt_path = (TextView) findViewById(R.id.txt_mod_fname);

		/* ビューの取得 */
		m_cmb_month = (ExtendSpinner) findViewById(R.id.cmb_mod_month);
		m_btn_back_month = (Button) findViewById(R.id.btn_mod_back_month);
		m_btn_next_month = (Button) findViewById(R.id.btn_mod_next_month);
		m_btn_back_year = (Button) findViewById(R.id.btn_mod_back_year);
		m_btn_next_year = (Button) findViewById(R.id.btn_mod_next_year);

		m_vf = (ExtendViewFlipper) findViewById(R.id.vf_mod);
		m_lv_data = (SortableListView) findViewById(R.id.lv_mod_data);

		Button btn_mod_cancel = (Button) findViewById(R.id.btn_mod_cancel);

		// One listener instance is shared by the flipper and the list, so a swipe is detected
		// wherever the finger lands.
		OnTouchView otv = new OnTouchView();
		m_vf.setOnTouchListener(otv);
		m_lv_data.setOnTouchListener(otv);

		m_lv_data.setOnItemClickListener(new OnItemClick());

		/* コンボボックスの反映 */
		ArrayList<String> cmbs = new ArrayList<String>();
		DataMgr dat_mgr = ((KodukaiApp)getApplication()).getData();

		// The file name shown at the top comes from the DataMgr's path, in its display form.
		txt_path.setText(dat_mgr.getPath().getDisplayPath());

		/* 呼び出し元から渡されたファイル名スクロール位置を復元する */
		Intent intent = getIntent();
		// Scroll offset of the file name passed in by the caller; 0 when the extra is absent.
		final int x = intent.getIntExtra(getString(R.string.IntentExtraFileNameScrollX), 0);
		// Deferred with post so the scroll is applied once the view has been laid out; a scrollTo
		// right now would be clamped against content that has not yet been measured.
		m_sv_fname.post(new FNameScroll(x));

		/* コンボボックス用リストの取得 */
		m_month_list = dat_mgr.getMonthList();
		// One label per month, e.g. a Calendar with YEAR y and MONTH 0 gives "y年1月", because
		// Calendar.MONTH is zero-based.
		for (Calendar elem: m_month_list) {
			StringBuilder sb = new StringBuilder();
			sb.append(elem.get(Calendar.YEAR)).append("年");
			sb.append(elem.get(Calendar.MONTH) + 1).append("月");
			cmbs.add(sb.toString());
		}
		/* コンボボックス用アダプタの設定 */
		ArrayAdapter<String> cmb_adp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cmbs);
		cmb_adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// After the adapter is set, the newest (last) month is selected before OnCmbMonth is
		// attached. When the spinner later reports that selection, m_cur_month is still null, so
		// OnCmbMonth starts the first load through ModifyDisplayTask.
		m_cmb_month.setAdapter(cmb_adp);
		/* デフォルトで最新月を設定 */
		m_cmb_month.setSelection(m_month_list.size() - 1);
		/* 選択アイテムが変化した時の通知リスナーの設定 */
		m_cmb_month.setOnItemSelectedListener(new OnCmbMonth());
		/* コンボのダイアログ開閉の監視 */
		m_cmb_month.setClickCheckListener(new SpinnerClickCheckListener());



		/* リスナーの設定 */
		m_btn_back_month.setOnClickListener(new OnBtnBackMonth());
		m_btn_next_month.setOnClickListener(new OnBtnNextMonth());
		m_btn_back_year.setOnClickListener(new OnBtnBackYear());
		m_btn_next_year.setOnClickListener(new OnBtnNextYear());

		// The cancel button discards nothing: like the back key, it saves and then closes the
		// screen.
		btn_mod_cancel.setOnClickListener(new OnBtnCancel());
		m_gesture = new GestureDetector(this, new OnGesture());
		// Fallback list position and pixel offset, used by onSaveInstanceState when no row has
		// been laid out yet.
		m_lv_position = 0;
		m_lv_y = 0;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Results are passed to the handler rather than processed here, so they follow the pause()
		// and resume() calls made in onPause and onResume. The edit result arrives in
		// ConcretePauseOnResultHandler.pauseOnActivityResult.
		m_on_result_handler.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// super.onBackPressed is not called, so the key does not close the screen by itself. The
		// screen closes from SaveHandler, or from the save error dialog.
		SaveTask saveTask = new SaveTask();

		saveTask.start();
		// The task is started before the dialog is shown. The dialog's onStart then calls save
		// with the same state number, so the ProgressTask follows this save.
		SaveProgressDlgFragment.show(getSupportFragmentManager(), saveTask.getStateNo());

	}

	@Override
	protected void onPause() {
		super.onPause();
		m_on_result_handler.pause();

		/* スレッドを停止する */
		if (m_progress_task != null) {
			// Only the ProgressTask is stopped; the worker Thread (SaveTask, ModifyDisplayTask or
			// PatchTask) keeps running. When the progress DialogFragment starts again, its onStart
			// builds a fresh ProgressTask for the same state number.
			m_progress_task.stopThread();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with pause() in onPause, so edit results are handled only while the activity is
		// resumed.
		m_on_result_handler.resume();
	}

	@Override
	protected void onDestroy() {
		/* コンボのダイアログを閉じる */
		m_cmb_month.closeDialog();
		// The spinner is asked to close its dialog before the activity is torn down.
		super.onDestroy();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		/* リストビューの表示位置を取得 */
		if (m_lv_data == null || m_lv_data.getAdapter() == null
				|| m_lv_data.getAdapter().isEmpty() || m_lv_data.getChildAt(0) == null) {
			// With no visible row (no adapter, an empty adapter, or nothing laid out yet), the
			// values restored earlier are saved again. A position therefore survives repeated
			// recreation before the list is ever drawn.
			outState.putInt(KEY_LV_POSITION, m_lv_position);
			outState.putInt(KEY_LV_Y, m_lv_y);
		} else {
			// getTop of the first visible child is its pixel offset from the list top, negative
			// when the row is partly scrolled off. For example, first visible position 5 with top
			// -20 is restored by setSelectionFromTop(5, -20).
			outState.putInt(KEY_LV_POSITION, m_lv_data.getFirstVisiblePosition());
			outState.putInt(KEY_LV_Y, m_lv_data.getChildAt(0).getTop());
		}
		/* 状態復元用データの設定 */
		outState.putSerializable(KEY_MONTH, m_cur_month);
		// The spinner saves its open dialog so that restoreManagedDialogs can reopen it after
		// recreation.
		outState.putBundle(KEY_CMB_MONTH_POPUP, m_cmb_month.saveManagedDialogs());
		outState.putInt(KEY_FNAME_SCROLL_X, m_sv_fname.getScrollX());

		// Both guard flags are kept so that a press or dialog still in progress blocks duplicates
		// after recreation.
		outState.putBoolean(KEY_IS_CLICKED, m_is_clicked);
		outState.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
	}

	@Override
	protected void onRestoreInstanceState(Bundle saved) {
		super.onRestoreInstanceState(saved);

		/* 状態復元用データの取得 */
		m_cmb_month.restoreManagedDialogs(saved.getBundle(KEY_CMB_MONTH_POPUP));
		// The saved month is shown directly by display, with no worker thread and no progress
		// dialog.
		m_cur_month = (Calendar) DeprecationClass.getSerializable(saved, KEY_MONTH);
		display(m_cur_month);

		m_lv_position = saved.getInt(KEY_LV_POSITION);
		m_lv_y = saved.getInt(KEY_LV_Y);
		// Applied after display has installed the new adapter; before that there would be no rows
		// to position.
		m_lv_data.setSelectionFromTop(m_lv_position, m_lv_y);

		final int x = saved.getInt(KEY_FNAME_SCROLL_X);
		// This post is queued after the one made in onCreate, so the saved offset runs last and
		// overrides the value from the Intent.
		m_sv_fname.post(new FNameScroll(x));

		m_is_clicked = saved.getBoolean(KEY_IS_CLICKED);
		m_is_dlg_opening = saved.getBoolean(KEY_IS_DLG_OPENING);
	}

	/*****************************************************************************************
	 * 表示メソッド
	 *****************************************************************************************/
	private void display(final Calendar month) {
		// Loads every entry of the month synchronously on the calling thread and installs a new
		// adapter. Callers are the main-looper handler, state restore and the edit result.
		// m_cur_month is updated here, and OnCmbMonth relies on that to skip reloading the month
		// already shown.
		DataMgr dat_mgr = ((KodukaiApp)getApplication()).getData();
		m_month_data = dat_mgr.getAllList(month);
		m_lv_data.setAdapter(new ModifyListAdapter(this, dat_mgr, m_month_data));
		
		m_cur_month = month;

		/* アニメーションなしで一覧を表示 */
		m_vf.setOutAnimation(null);
		// Animations are cleared first, so jumping back to child 1 does not replay the slide set
		// up by OnGesture.
		m_vf.setInAnimation(null);
		m_vf.setDisplayedChild(1);
	}

	private void redisplay() {
		// Runs when an error dialog ends without a retry. It puts the spinner back on the month
		// still displayed, whose list is unchanged, and resets the flipper. Because that month
		// equals m_cur_month, OnCmbMonth only updates the buttons and starts no load.
		m_is_dlg_opening = false;

		m_cmb_month.setSelection(m_month_list.indexOf(m_cur_month));
		/* アニメーションなしで一覧を表示 */
		m_vf.setOutAnimation(null);
		m_vf.setInAnimation(null);
		m_vf.setDisplayedChild(1);
	}

	private void retry(final Calendar month) {
		m_is_dlg_opening = false;

		// Same sequence as a spinner change: the task's constructor takes a fresh state number,
		// the task starts, and the dialog's onStart calls load with that number.
		ModifyDisplayTask disp_task = new ModifyDisplayTask(month);
		disp_task.start();
		ProgressDlgFragment.show(getSupportFragmentManager(), disp_task.getStateNo(), month);
	}

	private void load(final ProgressDlg dlg, final int no, final Calendar month) {
		// Called from ProgressDlgFragment.onStart, possibly more than once for one task when the
		// dialog restarts; each call replaces m_progress_task. The ProgressTask gets the dialog,
		// the state number, the shared StateOfProgress, a main-looper Handler wrapping
		// ModifyDisplayHandler, and an OpenErrRunnable that carries the month for a retry.
		DataMgr dat_mgr = ((KodukaiApp)getApplication()).getData();

		m_progress_task = new ProgressTask(dlg, no, dat_mgr.getStateOfProgress(),
				new Handler(Looper.getMainLooper(), new ModifyDisplayHandler()), new OpenErrRunnable(no, month));
		m_progress_task.start();
	}

	private void patch(final Calendar month) {
		// Starts a repair of a month, reusing the worker/dialog pattern with PatchTask and
		// PatchProgressDlgFragment.
		m_is_dlg_opening = false;

		PatchTask patch_task = new PatchTask(month);
		patch_task.start();
		PatchProgressDlgFragment.show(getSupportFragmentManager(), patch_task.getStateNo(), month);
	}

	private void patch(final ProgressDlg dlg, final int no, final Calendar month) {
		StateOfProgress prog = ((KodukaiApp)getApplication()).getData().getStateOfProgress();

		// The handler is the same ModifyDisplayHandler as for a load, so it shows the selected
		// month afterwards. The error side goes to PatchErrRunnable with the same month.
		m_progress_task = new ProgressTask(dlg, no, prog,
				new Handler(Looper.getMainLooper(), new ModifyDisplayHandler()), new PatchErrRunnable(no, month));
		m_progress_task.start();
	}

	private void save_retry() {
		// Repeats the save begun by the back key or the cancel button, after the retry button of
		// the save error dialog.
		m_is_dlg_opening = false;

		SaveTask saveTask = new SaveTask();

		saveTask.start();
		SaveProgressDlgFragment.show(getSupportFragmentManager(), saveTask.getStateNo());

	}

	private void save(final ProgressDlg dlg, final int no) {

		DataMgr dat_mgr = ((KodukaiApp)getApplication()).getData();

		// Here the handler is SaveHandler, which closes the screen, and the error runnable is
		// SaveErrRunnable.
		m_progress_task = new ProgressTask(dlg, no, dat_mgr.getStateOfProgress(),
				new Handler(Looper.getMainLooper(), new SaveHandler()), new SaveErrRunnable(no));
		m_progress_task.start();
	}

	private void del(int pos) {
		m_is_dlg_opening = false;

		// pos is the list position captured when the row menu opened. The entry is read before
		// anything is removed, then deleted from DataMgr and from m_month_data at that same
		// position, so the adapter stays in step. The flag is cleared because the delete flow ends
		// here.
		KodukaiData trg_data = m_month_data.get(pos);
		DataMgr dat_mgr = ((KodukaiApp)getApplication()).getData();
		dat_mgr.delData(trg_data);
		m_month_data.remove(pos);
		((ModifyListAdapter)m_lv_data.getAdapter()).notifyDataSetChanged();
	}

	private void select_menu(int pos, int which) {

		// which is the index of the tapped item in OpeMenuDlgFragment: 0 is 編集 (edit) and 1 is 削除
		// (delete). Any other value does nothing.
		switch (which) {
		case 0:

			// InputActivity gets IsNew false, the month selected in the spinner, the row index in
			// that month's list, and the current file name scroll. m_is_dlg_opening stays true
			// until pauseOnActivityResult clears it.
			Intent intent = new Intent(this, InputActivity.class);
			intent.putExtra(getString(R.string.IntentExtraIsNew), false);
			intent.putExtra(getString(R.string.IntentExtraMonth),
					m_month_list.get(m_cmb_month.getSelectedItemPosition()));
			intent.putExtra(getString(R.string.IntentExtraIndex), pos);
			intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());

			startActivityForResult(intent, REQUEST_EDIT);

			break;

		case 1:

			// Deletion waits for confirmation; m_is_dlg_opening stays set until that dialog ends.
			DelCheckDlgFragment.show(getSupportFragmentManager(), pos);

			break;

		default:
		}
	}

	/*****************************************************************************************
	 * startActivityForResult用ハンドラ
	 *****************************************************************************************/
	private class ConcretePauseOnResultHandler extends PauseOnResultHandler {
		@Override
		protected void pauseOnActivityResult(int requestCode, int resultCode, Intent data) {
			// Handles the edit result without inspecting requestCode. The row index and the scroll
			// offset are read from the returned Intent, with 0 when absent.
			m_is_dlg_opening = false;

			final int idx = data.getIntExtra(getString(R.string.IntentExtraIndex), 0);
			// 正常終了した場合
			if (resultCode == Activity.RESULT_OK) {

				DataMgr dat_mgr = ((KodukaiApp)getApplication()).getData();
				// Month returned with the result. Its entries are reloaded so the edited entry can
				// be found by its new ID.
				final Calendar month = (Calendar) DeprecationClass.getSerializable(data, getString(R.string.IntentExtraMonth));

				// 新しいIDを求める
				final int new_id = data.getIntExtra(getString(R.string.IntentExtraNewId), 0);
				// 編集前のデータを求める
				KodukaiData old_data = m_month_data.get(idx);
				// 編集後のデータを求める
				ArrayList<KodukaiData> month_data = dat_mgr.getAllList(month);
				// indexOf compares each entry with a ChkKodukaiData built from new_id, which gives
				// the edited entry's position in the freshly loaded list of that month.
				final int new_idx = month_data.indexOf(new ChkKodukaiData(new_id));
				KodukaiData new_data = month_data.get(new_idx);

				// A compareData result of 0 is treated as the entry keeping its place, so only row
				// idx is replaced. Any other result rebuilds the view around the month of the
				// edited entry.
				if (dat_mgr.compareData(old_data, new_data) == 0) {
					// 並び順が変わらない場合、その位置のデータだけを更新
					m_month_data.set(idx, new_data);
					((ModifyListAdapter)m_lv_data.getAdapter()).notifyDataSetChanged();
				} else {
					Calendar date = new_data.getDate();
					// Reduces the entry's date to day 1 of its month so it can be looked up in
					// m_month_list. For example, an entry on day 17 of MONTH 3 gives day 1 of
					// MONTH 3; the GregorianCalendar month argument is zero-based like
					// Calendar.MONTH.
					m_cur_month = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1);
					// A month missing from the list means the entry moved into a month not offered
					// yet. The month list and the spinner labels are rebuilt together so that
					// positions keep matching.
					if (m_month_list.indexOf(m_cur_month) < 0) {
						m_month_list = dat_mgr.getMonthList();
						ArrayList<String> cmbs = new ArrayList<String>();
						for (Calendar cal: m_month_list) {
							StringBuilder sb = new StringBuilder();
							sb.append(cal.get(Calendar.YEAR)).append("年");
							sb.append(cal.get(Calendar.MONTH) + 1).append("月");
							cmbs.add(sb.toString());
						}
						/* コンボボックス用アダプタの設定 */
						ArrayAdapter<String> cmb_adp = new ArrayAdapter<String>(ModifyListActivity.this, android.R.layout.simple_spinner_item, cmbs);
						cmb_adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						m_cmb_month.setAdapter(cmb_adp);
					}
					// display sets m_cur_month before the spinner moves, so the resulting
					// onItemSelected sees the same month and only refreshes the buttons instead of
					// starting another load. The list then scrolls to the edited entry.
					display(m_cur_month);
					m_cmb_month.setSelection(m_month_list.indexOf(m_cur_month));
					m_lv_data.setSelection(new_idx);
				}
			} else {
				// キャンセルされた場合、現在の月を表示し直す
				display(m_cur_month);
				// After a cancelled edit, the current month is reloaded and the list is scrolled
				// back to the tapped row.
				m_lv_data.setSelection(idx);
			}

			/* ファイル名のスクロールの復元 */
			final int x = data.getIntExtra(getString(R.string.IntentExtraFileNameScrollX), 0);
			// A direct scrollTo, unlike the posted FNameScroll used in onCreate and
			// onRestoreInstanceState.
			m_sv_fname.scrollTo(x, 0);
		}
	}

	/*****************************************************************************************
	 * 画面を触っている強者
	 *****************************************************************************************/
	private class OnTouchView implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// When the detector consumes the event (OnGesture returned true for a horizontal
			// fling), a copy turned into ACTION_CANCEL is sent to the view. The view then abandons
			// the press or scroll it was tracking, and the event is reported as handled.
			if (m_gesture.onTouchEvent(event)) {
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				v.onTouchEvent(cancel);
				return true;
			}
			// Otherwise performClick is called and its result returned; when it is false, the
			// event continues to the view's own touch handling.
			return v.performClick();
		}
	}

	/*****************************************************************************************
	 * ファイル名スクロール用
	 *****************************************************************************************/
	private class FNameScroll implements Runnable {

		/**
		 * x offset for the file name scroller, applied later on the UI thread through post.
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

	/*****************************************************************************************
	 * 一覧のアイテムを選んだ兄弟分
	 *****************************************************************************************/
	private class OnItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {

			// Ignores taps while another dialog or the edit screen is pending, so a double tap
			// cannot stack two menus.
			if (m_is_dlg_opening) {
				return;
			}
			m_is_dlg_opening = true;

			// The menu receives the position and the entry's date for its title. m_is_dlg_opening
			// is cleared by the menu's cancel paths, or later by the edit or delete flow.
			OpeMenuDlgFragment.show(getSupportFragmentManager(), position, m_month_data.get(position).getDate());
		}
	}

	/*****************************************************************************************
	 * 月を選んだ兄弟分
	 *****************************************************************************************/
	private class OnCmbMonth implements AdapterView.OnItemSelectedListener {
		/*
		 * 月コンボボックスの選択変更イベントを捕まえるやつ
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

			// A button is enabled only when its jump stays in range. Back month needs position ≥
			// 1, back year ≥ 12, next month ≤ size-2 and next year ≤ size-13. For example, with 20
			// months, position 7 allows next year (7+12=19) but position 8 does not.
			m_btn_back_month.setEnabled(position > 0);
			m_btn_back_year.setEnabled(position > 11);
			m_btn_next_month.setEnabled(position < m_month_list.size() -  1);
			m_btn_next_year.setEnabled(position < m_month_list.size() - 12);

			Calendar month = m_month_list.get(position);
			// A load starts only for a month other than m_cur_month. Selections made by redisplay,
			// OpenErrRunnable or the edit result point at the month already shown and start
			// nothing.
			if (!month.equals(m_cur_month)) {
				ModifyDisplayTask disp_task = new ModifyDisplayTask(month);
				disp_task.start();
				ProgressDlgFragment.show(getSupportFragmentManager(), disp_task.getStateNo(), month);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}
	}

	/*****************************************************************************************
	 * スピナーのクリックを見張るやつ
	 *****************************************************************************************/
	private class SpinnerClickCheckListener implements ExtendSpinner.ClickCheckListener {
		/**
		 * Exposes m_is_dlg_opening to the spinner: opening its dialog sets the flag and closing it
		 * clears it, so OnItemClick ignores rows while the dropdown is open.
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

	/*****************************************************************************************
	 * 月を戻す兄弟分
	 *****************************************************************************************/
	private class OnBtnBackMonth implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// m_is_clicked blocks further arrow presses and the cancel button until a load ends.
			// ModifyDisplayHandler and OpenErrRunnable clear it, and ModifyDisplayTask sets it
			// again from its thread while it runs.
			if (m_is_clicked) {
				return;
			}
			m_is_clicked = true;

			int selected_position = m_cmb_month.getSelectedItemPosition();
			// Only moves the spinner, and OnCmbMonth does the loading. The button is enabled only
			// from position 1, so the target is never negative.
			m_cmb_month.setSelection(selected_position - 1);
		}
	}

	/*****************************************************************************************
	 * 月を進める兄弟分
	 *****************************************************************************************/
	private class OnBtnNextMonth implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (m_is_clicked) {
				return;
			}
			m_is_clicked = true;

			int selected_position = m_cmb_month.getSelectedItemPosition();
			// Enabled only below the last position, so position + 1 stays within m_month_list.
			m_cmb_month.setSelection(selected_position + 1);
		}
	}

	/*****************************************************************************************
	 * 年を戻す兄弟分
	 *****************************************************************************************/
	private class OnBtnBackYear implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (m_is_clicked) {
				return;
			}
			m_is_clicked = true;

			int selected_position = m_cmb_month.getSelectedItemPosition();
			// Enabled only from position 12, so position - 12 is at least 0; for example, position
			// 14 goes to 2.
			m_cmb_month.setSelection(selected_position - 12);
		}
	}

	/*****************************************************************************************
	 * 年を進める兄弟分
	 *****************************************************************************************/
	private class OnBtnNextYear implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (m_is_clicked) {
				return;
			}
			m_is_clicked = true;

			int selected_position = m_cmb_month.getSelectedItemPosition();
			// Enabled only while position < size - 12, so position + 12 is at most size - 1.
			m_cmb_month.setSelection(selected_position + 12);
		}
	}

	/*****************************************************************************************
	 * 保存して画面を閉じる兄弟分
	 *****************************************************************************************/
	private class OnBtnCancel implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (m_is_clicked) {
				return;
			}
			m_is_clicked = true;

			// Runs the same save-and-close sequence as onBackPressed, guarded by m_is_clicked
			// against a second press.
			SaveTask saveTask = new SaveTask();

			saveTask.start();
			SaveProgressDlgFragment.show(getSupportFragmentManager(), saveTask.getStateNo());
		}
	}

	/*****************************************************************************************
	 * ジェスチャーで戯れる兄弟分
	 *****************************************************************************************/
	private class OnGesture extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning false for the down event keeps OnTouchView from cancelling the view's own
			// press handling on every touch. The detector still tracks the gesture and calls
			// onFling.
			return false;
		}

		/*
		 * スワイプを大雑把にとらえる
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
			// A fling counts as a month change only when its horizontal travel exceeds its
			// vertical travel, so vertical scrolling of the list is left alone. For example, dx =
			// -120 with dy = 30 is horizontal.
			float dx = e1.getX() - e2.getX();
			float dy = e1.getY() - e2.getY();
			if (Math.abs(dx) > Math.abs(dy)) {
				int idx_cur_month = m_month_list.indexOf(m_cur_month);
				// A finger moving right (e1 left of e2) shows the previous month; a finger moving
				// left shows the next.
				if (e1.getX() < e2.getX()) {
					// 左⇒右(前へ)スワイプ
					// 移動先がマイナスのときは戻らない
					if (idx_cur_month <= 0) {
						// Already at the first month. false leaves the event to the view.
						return false;
					}
					int idx_show_data = idx_cur_month - 1;
					Animation out = AnimationUtils.loadAnimation(ModifyListActivity.this, R.anim.right_out);
					Animation in = AnimationUtils.loadAnimation(ModifyListActivity.this, R.anim.left_in);
					m_vf.setOutAnimation(out);
					m_vf.setInAnimation(in);
					// The spinner is moved only when the incoming slide ends, so the load and its
					// progress dialog start after the animation.
					in.setAnimationListener(new OnAnimationEnd(idx_show_data));
					m_vf.showPrevious();
				} else {
					// 右⇒左(次へ)スワイプ
					// 移動先がリストからあふれたら何もしない
					int idx_show_data = idx_cur_month + 1;
					// Past the newest month: no swipe.
					if (idx_show_data >= m_month_list.size()) {
						return false;
					}
					Animation out = AnimationUtils.loadAnimation(ModifyListActivity.this, R.anim.left_out);
					Animation in = AnimationUtils.loadAnimation(ModifyListActivity.this, R.anim.right_in);
					m_vf.setOutAnimation(out);
					m_vf.setInAnimation(in);
					in.setAnimationListener(new OnAnimationEnd(idx_show_data));
					m_vf.showNext();
				}
				// true makes OnTouchView cancel the view's current touch.
				return true;
			} else {
				return false;
			}
		}
	}

	/*****************************************************************************************
	 * アニメーションが終わるまでコンボボックスを代えないわれら
	 *****************************************************************************************/
	private class OnAnimationEnd implements Animation.AnimationListener {

		/**
		 * Spinner position to select, captured at fling time.
		 */
		private final int m_idx;

		private OnAnimationEnd(final int idx) {
			m_idx = idx;
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			// Setting the selection triggers OnCmbMonth, which loads the month. display later
			// snaps the flipper back to child 1 without animation.
			m_cmb_month.setSelection(m_idx);
		}
		@Override
		public void onAnimationRepeat(Animation arg0) {}
		@Override
		public void onAnimationStart(Animation arg0) {}
	}

	/*****************************************************************************************
	 * データ保存用ワーカースレッド
	 *****************************************************************************************/
	private class SaveTask extends Thread {

		/** ステータスコード */
		private final int m_no;

		/****************************************
		 * コンストラクタ
		 ****************************************/
		private SaveTask() {
			DataMgr dat_mgr = ((KodukaiApp)getApplication()).getData();
			// clear() on the shared StateOfProgress is called on the UI thread, and its return
			// value becomes this task's state number. The number is therefore known before start()
			// and can be handed to the progress dialog.
			m_no = dat_mgr.getStateOfProgress().clear();
		}

		/****************************************
		 * ステータスコード表示メソッド
		 ****************************************/
		private int getStateNo() {
			return m_no;
		}

		@Override
		public void run() {

			// Runs on the worker thread. On ControlException the message is stored under m_no and
			// end is not called. Otherwise end is recorded first, then a message of (0, 0, null).
			DataMgr dat_mgr = ((KodukaiApp)getApplication()).getData();
			StateOfProgress progress_state = dat_mgr.getStateOfProgress();

			try {
				dat_mgr.save();
			} catch (ControlException ce) {
				//エラーメッセージを表示
				progress_state.setError(m_no, ce.getMessage());
				return;
			}
			progress_state.end(m_no);
			progress_state.setMessage(m_no, 0, 0, null);
		}
	}

	/*****************************************************************************************
	 * プログレスダイアログ表示用クラス
	 *****************************************************************************************/
	public static class SaveProgressDlgFragment extends DialogFragment {

		/********************************************************************************************************************
		 * 復元データ用キー
		 ********************************************************************************************************************/
		/** 状態を処理するワーカースレッドのステータスNo */
		private static final String KEY_STATE_NO = "state_no";

		@Override
		public Dialog onCreateDialog(Bundle saved) {
			// Made non-cancelable so the back key cannot dismiss it while saving.
			ProgressDlg pd = new ProgressDlg(getActivity());
			pd.setMessage("保存中");

			this.setCancelable(false);

			return pd;
		}

		@Override
		public void onStart() {
			super.onStart();

			// Done in onStart rather than onCreateDialog because onStart runs again whenever the
			// fragment restarts, such as after recreation or a return from the background. That is
			// how a fresh ProgressTask replaces the one stopped in onPause. The state number comes
			// from the arguments because they survive recreation.
			Bundle args = getArguments();
			// 保存開始メソッド
			((ModifyListActivity)getActivity()).save((ProgressDlg)getDialog(), args.getInt(KEY_STATE_NO));
		}

		/**
		 * Only the state number goes into the arguments; the fragment keeps no reference to the
		 * task.
		 */
		private static void show(FragmentManager fm, final int state_no) {
			SaveProgressDlgFragment pf = new SaveProgressDlgFragment();

			Bundle args = new Bundle();
			args.putInt(KEY_STATE_NO, state_no);

			pf.setArguments(args);

			pf.show(fm, SaveProgressDlgFragment.class.getSimpleName());
		}
	}

	/*****************************************************************************************
	 * 表示更新用ワーカースレッド
	 *****************************************************************************************/
	private class ModifyDisplayTask extends Thread {

		/** 選択された年月 */
		private final Calendar m_month;
		/** ステータスコード */
		private final int m_no;

		/****************************************
		 * コンストラクタ
		 ****************************************/
		private ModifyDisplayTask(final Calendar month) {
			// Worker for changing the displayed month. Its state number is taken in the
			// constructor, as in SaveTask.
			m_month = month;

			DataMgr dat_mgr = ((KodukaiApp)getApplication()).getData();
			m_no = dat_mgr.getStateOfProgress().clear();
		}

		/****************************************
		 * ステータスコード表示メソッド
		 ****************************************/
		private int getStateNo() {
			return m_no;
		}

		@Override
		public void run() {

			// Sets the guard flag from the worker thread, so arrow and cancel presses stay blocked
			// while the month is checked. This covers loads started by a swipe or a retry too.
			m_is_clicked = true;

			DataMgr dat_mgr = ((KodukaiApp)getApplication()).getData();
			StateOfProgress progress_state = dat_mgr.getStateOfProgress();

			try {
				// checkYear receives the state number, so its progress and any error are recorded
				// against this task.
				dat_mgr.checkYear(m_no, m_month);
			} catch (ControlException ce) {
				//エラーメッセージを表示
				progress_state.setError(m_no, ce.getMessage());
				return;
			}
			progress_state.end(m_no);
			progress_state.setMessage(m_no, 0, 0, null);
		}
	}

	/*****************************************************************************************
	 * プログレスダイアログ表示用クラス
	 *****************************************************************************************/
	public static class ProgressDlgFragment extends DialogFragment {

		/********************************************************************************************************************
		 * 復元データ用キー
		 ********************************************************************************************************************/
		/** 状態を処理するワーカースレッドのステータスNo */
		private static final String KEY_STATE_NO = "state_no";

		@Override
		public Dialog onCreateDialog(Bundle saved) {
			ProgressDlg pd = new ProgressDlg(getActivity());
			// Same pattern as SaveProgressDlgFragment, with the message 読込中. The month travels in
			// the arguments so that load can hand it to OpenErrRunnable for a retry.
			pd.setMessage("読込中");

			this.setCancelable(false);

			return pd;
		}

		@Override
		public void onStart() {
			super.onStart();

			// Reads the month with the activity's KEY_MONTH key, as stored by show below.
			Bundle args = getArguments();
			// Activityへのデータ読み込み開始メソッド
			((ModifyListActivity)getActivity())
				.load((ProgressDlg)getDialog(), args.getInt(KEY_STATE_NO), (Calendar) DeprecationClass.getSerializable(args, KEY_MONTH));
		}

		private static void show(FragmentManager fm, final int state_no, final Calendar month) {
			ProgressDlgFragment pf = new ProgressDlgFragment();

			Bundle args = new Bundle();
			args.putInt(KEY_STATE_NO, state_no);
			args.putSerializable(KEY_MONTH, month);

			pf.setArguments(args);

			pf.show(fm, ProgressDlgFragment.class.getSimpleName());
		}
	}

	/*****************************************************************************************
	 * 表示を更新するやつ
	 *****************************************************************************************/
	private class ModifyDisplayHandler implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {

			// Runs on the main looper. It clears the task reference and the click guard, then
			// shows whatever month the spinner currently selects, not the month the task checked.
			m_progress_task = null;

			m_is_clicked = false;

			/* 選択アイテムを取得 */
			Calendar month = m_month_list.get(m_cmb_month.getSelectedItemPosition());
			display(month);
			return true;
		}

	}

	/*****************************************************************************************
	 * 読込に失敗した兵ども
	 *****************************************************************************************/
	private class OpenErrRunnable implements Runnable {
		/**
		 * Error side of a month load. It holds the state number to look up the message and the
		 * month to offer for retry or repair.
		 */
		private final int m_no;
		private final Calendar m_month;

		private OpenErrRunnable(final int no, final Calendar month) {
			m_no = no;
			m_month = month;
		}

		@Override
		public void run() {
			m_progress_task = null;

			m_is_clicked = false;

			// Moves the spinner back to the month still displayed. Because that equals
			// m_cur_month, OnCmbMonth starts no new load and the list keeps the old month.
			m_cmb_month.setSelection(m_month_list.indexOf(m_cur_month));

			StateOfProgress prog = ((KodukaiApp)getApplication()).getData().getStateOfProgress();

			// Set before the dialog opens, so row taps are ignored until the error dialog ends.
			m_is_dlg_opening = true;

			/* エラーメッセージ表示 */
			ShowMsgDlgFragment.show(getSupportFragmentManager(), "エラー", prog.getErrorMessage(m_no), m_month);
		}
	}

	/*****************************************************************************************
	 * エラーメッセージ表示用クラス
	 *****************************************************************************************/
	public static class ShowMsgDlgFragment extends DialogFragment {

		/********************************************************************************************************************
		 * 復元データ用キー
		 ********************************************************************************************************************/
		/** エラーメッセージのタイトル */
		private static final String KEY_TITLE = "title";
		/** エラーメッセージの内容 */
		private static final String KEY_MESSAGE = "message";
		/** 表示しようとしていた月 */
		private static final String KEY_MONTH = "month";


		/**
		 * Three outcomes. 再試行 calls retry with the failed month. 修復 is offered only when
		 * DataMgr.isModify() is false and calls patch with that month. キャンセル or dismissal calls
		 * redisplay to stay on the current month.
		 */
		@Override
		public Dialog onCreateDialog(Bundle saved) {

			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

			Bundle args = getArguments();

			ab.setTitle(args.getString(KEY_TITLE));
			ab.setMessage(args.getString(KEY_MESSAGE));

			Calendar month = (Calendar) DeprecationClass.getSerializable(args, KEY_MONTH);

			ab.setPositiveButton("再試行", new OnMsgRetry(month));
			if (!((KodukaiApp)getActivity().getApplication()).getData().isModify()) {
				ab.setNeutralButton("修復", new OnMsgPatch(month));
			}
			ab.setNegativeButton("キャンセル", new OnMsgOk());

			return ab.create();
		}

		/**
		 * Covers dismissal without a button press, such as by the back key, which is not routed to
		 * the button listeners.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			// OKでもキャンセルでもない場合、OKと同様の動きをする
			((ModifyListActivity)getActivity()).redisplay();
		}

		/**
		 * Title, message and month go into arguments so the dialog can be rebuilt after
		 * recreation.
		 */
		private static void show(FragmentManager fm, final String title, final String message, final Calendar month) {
			ShowMsgDlgFragment sf = new ShowMsgDlgFragment();

			Bundle args = new Bundle();
			args.putString(KEY_TITLE, title);
			args.putString(KEY_MESSAGE, message);
			args.putSerializable(KEY_MONTH, month);

			sf.setArguments(args);

			sf.show(fm, ShowMsgDlgFragment.class.getSimpleName());
		}

		/*************************************************
		 * 再試行
		 *************************************************/
		private class OnMsgRetry implements DialogInterface.OnClickListener {
			private final Calendar m_month;

			private OnMsgRetry(final Calendar month) {
				m_month = month;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((ModifyListActivity)getActivity()).retry(m_month);
			}
		}
		/*************************************************
		 * 修復
		 *************************************************/
		private class OnMsgPatch implements DialogInterface.OnClickListener {
			private final Calendar m_month;

			private OnMsgPatch(final Calendar month) {
				m_month = month;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((ModifyListActivity)getActivity()).patch(m_month);
			}
		}

		/*************************************************
		 * 元の表示に戻す
		 *************************************************/
		private class OnMsgOk implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((ModifyListActivity)getActivity()).redisplay();
			}
		}
	}


	/*****************************************************************************************
	 * データ修復用ワーカースレッド
	 *****************************************************************************************/
	private class PatchTask extends Thread {

		/** 選択された年月 */
		private final Calendar m_month;
		/** ステータスコード */
		private final int m_no;

		/****************************************
		 * コンストラクタ
		 ****************************************/
		private PatchTask(final Calendar month) {
			// Worker that repairs a month through DataMgr.patchData. It follows the same
			// state-number pattern as ModifyDisplayTask but does not touch m_is_clicked.
			m_month = month;

			DataMgr dat_mgr = ((KodukaiApp)getApplication()).getData();
			m_no = dat_mgr.getStateOfProgress().clear();
		}

		/****************************************
		 * ステータスコード表示メソッド
		 ****************************************/
		private int getStateNo() {
			return m_no;
		}

		@Override
		public void run() {

			DataMgr dat_mgr = ((KodukaiApp)getApplication()).getData();
			StateOfProgress progress_state = dat_mgr.getStateOfProgress();

			try {
				dat_mgr.patchData(m_no, m_month);
			} catch (ControlException ce) {
				//エラーメッセージを表示
				progress_state.setError(m_no, ce.getMessage());
				return;
			}
			progress_state.end(m_no);
			progress_state.setMessage(m_no, 0, 0, null);
		}
	}

	/*****************************************************************************************
	 * プログレスダイアログ表示用クラス
	 *****************************************************************************************/
	public static class PatchProgressDlgFragment extends DialogFragment {

		/********************************************************************************************************************
		 * 復元データ用キー
		 ********************************************************************************************************************/
		/** 状態を処理するワーカースレッドのステータスNo */
		private static final String KEY_STATE_NO = "state_no";

		/**
		 * Shows 修復中 and, from onStart, starts the ProgressTask through patch(dlg, no, month) in
		 * the same way as ProgressDlgFragment.
		 */
		@Override
		public Dialog onCreateDialog(Bundle saved) {
			ProgressDlg pd = new ProgressDlg(getActivity());
			pd.setMessage("修復中");

			this.setCancelable(false);

			return pd;
		}

		@Override
		public void onStart() {
			super.onStart();

			Bundle args = getArguments();
			// データ修復開始メソッド
			((ModifyListActivity)getActivity())
				.patch((ProgressDlg)getDialog(), args.getInt(KEY_STATE_NO), (Calendar) DeprecationClass.getSerializable(args, KEY_MONTH));
		}

		private static void show(FragmentManager fm, final int state_no, final Calendar month) {
			PatchProgressDlgFragment pf = new PatchProgressDlgFragment();

			Bundle args = new Bundle();
			args.putInt(KEY_STATE_NO, state_no);
			args.putSerializable(KEY_MONTH, month);

			pf.setArguments(args);

			pf.show(fm, PatchProgressDlgFragment.class.getSimpleName());
		}
	}

	/*****************************************************************************************
	 * 修復に失敗した兵ども
	 *****************************************************************************************/
	private class PatchErrRunnable implements Runnable {
		/**
		 * Error side of a repair. It opens ShowPatchErrMsgDlgFragment, which offers only another
		 * repair or a return to the current month.
		 */
		private final int m_no;
		private final Calendar m_month;

		private PatchErrRunnable(final int no, final Calendar month) {
			m_no = no;
			m_month = month;
		}

		@Override
		public void run() {
			m_progress_task = null;

			StateOfProgress prog = ((KodukaiApp)getApplication()).getData().getStateOfProgress();

			// Blocks row taps until the error dialog is answered.
			m_is_dlg_opening = true;
			/* エラーメッセージ表示 */
			ShowPatchErrMsgDlgFragment.show(getSupportFragmentManager(), prog.getErrorMessage(m_no), m_month);
		}
	}

	/*****************************************************************************************
	 * エラーメッセージ表示用クラス
	 *****************************************************************************************/
	public static class ShowPatchErrMsgDlgFragment extends DialogFragment {

		/********************************************************************************************************************
		 * 復元データ用キー
		 ********************************************************************************************************************/
		/** エラーメッセージの内容 */
		private static final String KEY_MESSAGE = "message";

		/**
		 * The title is fixed. 再試行 repeats the repair with the same month; キャンセル and dismissal call
		 * redisplay.
		 */
		@Override
		public Dialog onCreateDialog(Bundle saved) {

			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

			Bundle args = getArguments();

			ab.setTitle("エラー");
			ab.setMessage(args.getString(KEY_MESSAGE));

			// This OnMsgRetry calls patch, not retry, unlike the class of the same name in
			// ShowMsgDlgFragment.
			ab.setPositiveButton("再試行", new OnMsgRetry((Calendar) DeprecationClass.getSerializable(args, KEY_MONTH)));
			ab.setNegativeButton("キャンセル", new OnMsgOk());

			return ab.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// OKでもキャンセルでもない場合、OKと同様の動きをする
			((ModifyListActivity)getActivity()).redisplay();
		}

		private static void show(FragmentManager fm, final String message, final Calendar month) {
			ShowPatchErrMsgDlgFragment sf = new ShowPatchErrMsgDlgFragment();

			Bundle args = new Bundle();
			args.putString(KEY_MESSAGE, message);
			args.putSerializable(KEY_MONTH, month);

			sf.setArguments(args);

			sf.show(fm, ShowPatchErrMsgDlgFragment.class.getSimpleName());
		}

		/*************************************************
		 * 修復を再試行
		 *************************************************/
		private class OnMsgRetry implements DialogInterface.OnClickListener {
			private final Calendar m_month;

			private OnMsgRetry(Calendar month) {
				m_month = month;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((ModifyListActivity)getActivity()).patch(m_month);
			}
		}

		/*************************************************
		 * 元の表示に戻す
		 *************************************************/
		private class OnMsgOk implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((ModifyListActivity)getActivity()).redisplay();
			}
		}
	}

	/*****************************************************************************************
	 * 保存に失敗した兵ども
	 *****************************************************************************************/
	private class SaveErrRunnable implements Runnable {

		/**
		 * State number whose error message is shown in the save error dialog.
		 */
		private final int m_no;

		private SaveErrRunnable(final int no) {
			m_no = no;
		}

		@Override
		public void run() {
			m_progress_task = null;

			StateOfProgress prog = ((KodukaiApp)getApplication()).getData().getStateOfProgress();

			// Blocks row taps while the save error dialog is open.
			m_is_dlg_opening = true;

			/* エラーメッセージ表示 */
			ShowSaveErrMsgDlgFragment.show(getSupportFragmentManager(), "エラー", prog.getErrorMessage(m_no));
		}
	}

	/*****************************************************************************************
	 * エラーメッセージ表示用クラス
	 *****************************************************************************************/
	public static class ShowSaveErrMsgDlgFragment extends DialogFragment {

		/********************************************************************************************************************
		 * 復元データ用キー
		 ********************************************************************************************************************/
		/** エラーメッセージのタイトル */
		private static final String KEY_TITLE = "title";
		/** エラーメッセージの内容 */
		private static final String KEY_MESSAGE = "message";

		/**
		 * キャンセル and dismissal both close the screen without saving and still report RESULT_OK with
		 * the file name scroll. Only 再試行 keeps the screen open, by calling save_retry.
		 */
		@Override
		public Dialog onCreateDialog(Bundle saved) {

			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

			Bundle args = getArguments();

			ab.setTitle(args.getString(KEY_TITLE));
			ab.setMessage(args.getString(KEY_MESSAGE));

			ab.setPositiveButton("再試行", new OnSaveErrMsgRetry());
			ab.setNegativeButton("キャンセル", new OnSaveErrMsgOk());

			return ab.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// OKでもキャンセルでもない場合、OKと同様の動きをする
			ModifyListActivity a = (ModifyListActivity)getActivity();
			// Activity fields are reached directly, which works because this class is nested
			// inside ModifyListActivity.
			a.m_is_dlg_opening = false;

			Intent intent = new Intent();
			/* ファイル名のスクロールの復元 */
			intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), a.m_sv_fname.getScrollX());
			a.setResult(Activity.RESULT_OK, intent);
			a.finish();
		}

		private static void show(FragmentManager fm, final String title, final String message) {
			ShowSaveErrMsgDlgFragment sf = new ShowSaveErrMsgDlgFragment();

			Bundle args = new Bundle();
			args.putString(KEY_TITLE, title);
			args.putString(KEY_MESSAGE, message);

			sf.setArguments(args);

			sf.show(fm, ShowSaveErrMsgDlgFragment.class.getSimpleName());
		}

		/*************************************************
		 * 再試行
		 *************************************************/
		class OnSaveErrMsgRetry implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((ModifyListActivity)getActivity()).save_retry();
			}
		}
		/*************************************************
		 * 保存せずに画面を閉じる
		 *************************************************/
		class OnSaveErrMsgOk implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ModifyListActivity a = (ModifyListActivity)getActivity();
				a.m_is_dlg_opening = false;

				Intent intent = new Intent();
				/* ファイル名のスクロールの復元 */
				intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), a.m_sv_fname.getScrollX());
				a.setResult(Activity.RESULT_OK, intent);
				a.finish();
			}
		}
	}

	/*****************************************************************************************
	 * データ保存完了時のハンドラ
	 *****************************************************************************************/
	private class SaveHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// Handler given to the ProgressTask in save. It clears the task reference, returns
			// RESULT_OK with the current file name scroll, and finishes the activity.
			m_progress_task = null;

			Intent intent = new Intent();
			/* ファイル名のスクロールの復元 */
			intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
			setResult(Activity.RESULT_OK, intent);
			finish();
			return true;
		}
	}

	/*****************************************************************************************
	 * 一覧の表示操作重畳ダイアログ表示用クラス
	 *****************************************************************************************/
	public static class OpeMenuDlgFragment extends DialogFragment {

		/********************************************************************************************************************
		 * 復元データ用キー
		 ********************************************************************************************************************/
		/** タップしたポジション */
		private static final String KEY_SELECT_POSITION = "select position";
		/** 表示データの日付 */
		private static final String KEY_DATE = "date";

		/**
		 * Row menu whose title shows the entry's date and whose items lead to edit or delete.
		 */
		@Override
		public Dialog onCreateDialog(Bundle saved) {

			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

			Bundle args = getArguments();

			int selposition = args.getInt(KEY_SELECT_POSITION);
			Calendar date = (Calendar) DeprecationClass.getSerializable(args, KEY_DATE);

			// Builds a title such as "y/3/5のデータ" for a date with YEAR y, MONTH 2 and DAY_OF_MONTH
			// 5, since MONTH is zero-based.
			StringBuilder sb = new StringBuilder();
			sb.append(date.get(Calendar.YEAR)).append("/");
			sb.append(date.get(Calendar.MONTH) + 1).append("/");
			sb.append(date.get(Calendar.DAY_OF_MONTH)).append("のデータ");

			ab.setTitle(sb.toString());

			// The item order fixes the which values in select_menu: index 0 edits and index 1
			// deletes.
			ab.setItems(new String[] { "編集", "削除"}, new OnMenuClick(selposition));
			// キャンセル and onCancel clear m_is_dlg_opening. Choosing an item leaves it set for the
			// edit or delete flow.
			ab.setNegativeButton("キャンセル", new OnCancelClickListener());

			return ab.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			((ModifyListActivity)getActivity()).m_is_dlg_opening = false;
			super.onCancel(dialog);
		}

		private static void show(FragmentManager fm, final int select_position, final Calendar date) {
			OpeMenuDlgFragment df = new OpeMenuDlgFragment();

			Bundle args = new Bundle();
			args.putInt(KEY_SELECT_POSITION, select_position);
			args.putSerializable(KEY_DATE, date);

			df.setArguments(args);

			df.show(fm, OpeMenuDlgFragment.class.getSimpleName());
		}

		/**************************************************************
		 * 変更/削除
		 **************************************************************/
		private class OnMenuClick implements DialogInterface.OnClickListener {
			private final int m_sel_pos;

			private OnMenuClick(final int sel_pos) {
				m_sel_pos = sel_pos;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((ModifyListActivity)getActivity()).select_menu(m_sel_pos, which);
			}
		}

		/*************************************************
		 * キャンセルされたことをアプリへ伝える
		 *************************************************/
		private class OnCancelClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((ModifyListActivity)getActivity()).m_is_dlg_opening = false;
			}
		}
	}

	/*****************************************************************************************
	 * 削除確認ダイアログ用クラス
	 *****************************************************************************************/
	public static class DelCheckDlgFragment extends DialogFragment {

		/********************************************************************************************************************
		 * 復元データ用キー
		 ********************************************************************************************************************/
		/** タップしたポジション */
		private static final String KEY_SELECT_POSITION = "select position";

		/**
		 * Confirmation for deleting the row at the stored position. はい calls del; いいえ and
		 * dismissal clear m_is_dlg_opening without deleting anything.
		 */
		@Override
		public Dialog onCreateDialog(Bundle saved) {

			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

			ab.setTitle("確認");
			ab.setMessage("削除していいですか？");

			Bundle args = getArguments();

			ab.setPositiveButton("はい", new OnDel(args.getInt(KEY_SELECT_POSITION)));
			ab.setNegativeButton("いいえ", new OnCancelClickListener());

			return ab.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			((ModifyListActivity)getActivity()).m_is_dlg_opening = false;
			super.onCancel(dialog);
		}

		private static void show(FragmentManager fm, final int selected_position) {
			DelCheckDlgFragment df = new DelCheckDlgFragment();

			Bundle args = new Bundle();
			args.putInt(KEY_SELECT_POSITION, selected_position);

			df.setArguments(args);

			df.show(fm, DelCheckDlgFragment.class.getSimpleName());
		}

		/*************************************************
		 * 削除
		 *************************************************/
		private class OnDel implements DialogInterface.OnClickListener {
			private final int m_sel_pos;

			private OnDel(final int sel_pos) {
				m_sel_pos = sel_pos;
			}

			/**
			 * Relies on m_month_data keeping the order it had when the row was tapped, since del
			 * removes by position.
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((ModifyListActivity)getActivity()).del(m_sel_pos);
			}
		}

		/*************************************************
		 * キャンセルされたことをアプリへ伝える
		 *************************************************/
		private class OnCancelClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((ModifyListActivity)getActivity()).m_is_dlg_opening = false;
			}
		}
	}
}
