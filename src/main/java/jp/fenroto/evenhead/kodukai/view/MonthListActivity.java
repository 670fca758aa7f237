/*
 * Shows the month-by-month figures of one fiscal year and lets the user switch years with a
 * spinner, back and next buttons, or a horizontal fling. Switching years starts a background
 * thread that checks the year's data and reports through the shared StateOfProgress under a number
 * from state.clear(). A non-cancelable progress dialog fragment passes that number to load(dlg,
 * …), which starts a ProgressTask. That task is given a main-looper Handler that redraws the list,
 * and a runnable that opens an error dialog offering retry, repair or cancel; repair follows the
 * same path through patch(). The fields m_cur_year, m_is_clicked, m_is_dlg_opening and
 * m_progress_task are shared by these callbacks and saved across recreation.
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
import jp.fenroto.evenhead.common.ProgressDlg;
import jp.fenroto.evenhead.common.ProgressTask;
import jp.fenroto.evenhead.common.SortableListView;
import jp.fenroto.evenhead.common.StateOfProgress;
import jp.fenroto.evenhead.kodukai.KodukaiApp;
import jp.fenroto.evenhead.kodukai.R;
import jp.fenroto.evenhead.kodukai.data.DataMgr;
import jp.fenroto.evenhead.kodukai.excep.ControlException;

// 月のリスト画面クラス
public class MonthListActivity extends FragmentActivity {
	// フィールド変数 ============================================
	private HorizontalScrollView m_sv_fname;				// ファイル名表示領域
	/**
	 * Spinner items are built in the same order as m_year_list, so a spinner position is also an
	 * index into that list.
	 */
	private ExtendSpinner m_cmb_year;						// 年コンボ
	private Button m_btn_back_year;							// 「戻る」ボタン
	private Button m_btn_next_year;							// 「進む」ボタン
	/**
	 * display and redisplay both show child 1 without animation, while a fling animates
	 * showPrevious or showNext before the year changes.
	 */
	private ExtendViewFlipper m_vf;							// ViewFlipper
	private SortableListView m_lv_data;						// 月のデータリスト
	private TextView m_txt_in_total;						// 年度の収入合計
	private TextView m_txt_out_total;						// 年度の支出合計
	private TextView m_txt_remainder_total;					// 年度の収支
	/**
	 * The fling code treats index minus one as the earlier year and index plus one as the later
	 * one.
	 */
	private ArrayList<Integer> m_year_list;					// 年リスト
	/**
	 * Stays 0 until display first runs, and OnCmbYear compares each newly selected year against it
	 * to skip needless reloads.
	 */
	private int m_cur_year;									// アプリ側管理の表示年
	/**
	 * Fallback list position and first-row offset, saved whenever the list has no rows to measure
	 * yet.
	 */
	private int m_lv_position;								// リストビューの現在のポジション
	private int m_lv_y;										// 上記y位置
	/**
	 * Bundle keys for onSaveInstanceState; they must match those read in onRestoreInstanceState.
	 */
	static private final String KEY_LV_POSITION = "list view position";
	static private final String KEY_LV_Y = "list view Y";
	static private final String KEY_YEAR = "year";
	static private final String KEY_CMB_YEAR_POPUP = "popup for combo year";
	static private final String KEY_FNAME_SCROLL_X = "file name scroll-x";
	static private final String KEY_IS_CLICKED = "is clicked";
	static private final String KEY_IS_DLG_OPENING = "is dialog opening";
	/**
	 * Set by the buttons and by MonthDisplayTask.run on its worker thread, and cleared by
	 * MonthDisplayHandler and OpenErrRunnable on the main thread.
	 */
	private boolean m_is_clicked = false;		// クリック状態（true:クリック中）※ダブルクリックを防ぐ
	/**
	 * The spinner reads and writes this through SpinnerClickCheckListener, and OnCmbYear skips
	 * loading while it is true.
	 */
	private boolean m_is_dlg_opening = false;	// ダイアログを開いているかどうか（true:openダイアログ中）
	private GestureDetector m_gesture;		// タッチ検出クラス
	/**
	 * Non-null while a load or repair is being tracked; OnCmbYear refuses to start another load
	 * during that time.
	 */
	private ProgressTask m_progress_task;	// プログレスタスク


	// 初期化 ====================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// レイアウト設定
		setContentView(R.layout.month_list);
		TextView txt_fname;
		Button btn_ok;
		// The flipper and the list share one listener, so flings on either one reach the same
		// GestureDetector.
		OnTouchView ontouch = new OnTouchView();

		KodukaiApp app = (KodukaiApp) this.getApplication();
		DataMgr data;
		ArrayAdapter<String> spadp;         // コンボボックスアダプター

// ファイル名表示
		// ファイル名表示用
		m_sv_fname = (HorizontalScrollView) findViewById(R.id.sv_month_fname);
		txt_fname = (TextView) findViewById(R.id.txt_month_fname);
// コンボ：年
		// コンボ表示用
		m_cmb_year = (ExtendSpinner) findViewById(R.id.cmb_month_year);
// 「戻る」ボタン
		// ボタン定義
		m_btn_back_year = (Button) findViewById(R.id.btn_month_back_year);
// 「進む」ボタン
		// ボタン定義
		m_btn_next_year = (Button) findViewById(R.id.btn_month_next_year);
// ViewFlipper
		m_vf = (ExtendViewFlipper) findViewById(R.id.vf_month);
// データリスト
		m_lv_data = (SortableListView) findViewById(R.id.lv_month_data);
// 年度の収入合計
		m_txt_in_total = (TextView) findViewById(R.id.txt_month_in_total);
// 年度の支出合計
		m_txt_out_total = (TextView) findViewById(R.id.txt_month_out_total);
// 年度の収支
		m_txt_remainder_total = (TextView) findViewById(R.id.txt_month_remainder_total);
// 「Ｏｋ」ボタン
		// ボタン定義
		btn_ok = (Button) findViewById(R.id.btn_month_ok);

// ViewFlipper, リストビューのタッチイベント
		// タッチ用クラス指定
		m_vf.setOnTouchListener(ontouch);
		m_lv_data.setOnTouchListener(ontouch);

		// 変数定義
		// 	年の文字列リスト
		ArrayList<String> period_list = new ArrayList<>();
		// 	データクラス
		data = app.getData();

// 作業開始
		// ファイル名表示
		txt_fname.setText(data.getPath().getDisplayPath());
		// ビューが開くのを待ってからスクロール
		// 　（スクロールビューのｘ座標）
		Intent intent = getIntent();
		// Scrolling is posted because the scroll view ignores scrollTo before layout; the value
		// defaults to 0 when the caller passed no extra.
		m_sv_fname.post(new FNameScroll(intent.getIntExtra(getString(R.string.IntentExtraFileNameScrollX), 0)));
		// 年リスト取得
		m_year_list = data.getYearList();
		// 年コンボの設定
		// 	・表示を設定（年の文字列リスト）
		// 		年度の文字と期間の作成
		int orientation = getResources().getConfiguration().orientation;
		// Builds one label per year; e.g. if the start tax month is April 2023 and the end is
		// March 2024, the landscape label is "2023年度(2023年4月～2024年3月)". Portrait inserts a line
		// break after 年度. Calendar.MONTH counts from zero, hence the +1.
		for (Integer one_year : m_year_list) {
			String str = one_year + "年度";
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				// 縦の場合は表示を改行
				str += "\n";
			}
			str += "(";
			Calendar startMonth = data.getStartTaxMonth(one_year);
			str += startMonth.get(Calendar.YEAR) + "年" + (startMonth.get(Calendar.MONTH) + 1) + "月～";
			// 終了月
			Calendar endMonth = data.getEndTaxMonth(one_year);
			str += endMonth.get(Calendar.YEAR) + "年" + (endMonth.get(Calendar.MONTH) + 1) + "月";
			str += ")";
			period_list.add(str);
		}
		// 	・アダプター作成
		spadp = new ArrayAdapter<>(this, R.layout.spinner_multi_item, period_list);
		// 		…ドロップダウン表示もＸＭＬ設定
		spadp.setDropDownViewResource(R.layout.spinner_dropdown_multi_item);
		// 	・コンボボックスにアダプターセット
		m_cmb_year.setAdapter(spadp);
		// 	・最後の年に設定
		m_cmb_year.setSelection(m_year_list.size()-1);
		// 	・イベント登録
		m_cmb_year.setOnItemSelectedListener(new OnCmbYear());
		// 　　・ダイアログ表示制御
		m_cmb_year.setClickCheckListener(new SpinnerClickCheckListener());
		// 「戻る」ボタンイベント
		m_btn_back_year.setOnClickListener(new OnBtnBackYear());
		// 「進む」ボタンイベント
		m_btn_next_year.setOnClickListener(new OnBtnNextYear());
		// フリックイベント登録
		m_gesture = new GestureDetector(this, new OnGesture());
		// 保持データ初期化
		m_lv_position = 0;
		// Selecting the last year above reaches OnCmbYear once the spinner reports it; since
		// m_cur_year is still 0, that first report starts the first load.
		m_lv_y = 0;
		// 「Okボタン」イベント
		btn_ok.setOnClickListener(new OnBtnOk());
	}


	// このアクティビティが閉じられる時の処理
	@Override
	public void onBackPressed() {
		// ファイル名のスクロール位置を返す
		Intent intent = new Intent();
		// Hands the file name's horizontal scroll back to the caller, exactly as OnBtnOk does.
		intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}


	// onPauseイベント
	@Override
	protected void onPause() {
		super.onPause();
		// プログレスタスク停止
		if (m_progress_task != null) {
			// Stops polling while the screen is paused; when ProgressDlgFragment starts again, its
			// onStart calls load and builds a fresh ProgressTask bound to the new dialog.
			m_progress_task.stopThread();
		}
	}


	// 終了の処理
	@Override
	protected void onDestroy() {
		// 開いているダイアログを閉じる
		m_cmb_year.closeDialog();
		// Closes the spinner's popup before teardown; its state was already stored via
		// saveManagedDialogs.
		super.onDestroy();
	}


	// 画面の状態保存（onSaveInstanceStateの実装）
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// リストビューのポジション保持
		if (m_lv_data == null
			|| m_lv_data.getAdapter() == null
			|| m_lv_data.getAdapter().isEmpty()
			|| m_lv_data.getChildAt(0) == null) {
			// ビューがまだできていない状態なら
			outState.putInt(KEY_LV_POSITION, m_lv_position);
			// No row exists yet (for example, the first load is still running), so the values
			// restored earlier are kept and not lost on a second rotation.
			outState.putInt(KEY_LV_Y, m_lv_y);
		} else {
			// ビューができてる場合はポジションを更新
			outState.putInt(KEY_LV_POSITION, m_lv_data.getFirstVisiblePosition());
			// Saves the first visible row and that row's top in pixels, which is negative when the
			// row is partly scrolled off; setSelectionFromTop uses both.
			outState.putInt(KEY_LV_Y, m_lv_data.getChildAt(0).getTop());
		}
		// 表示年度保持
		outState.putInt(KEY_YEAR, m_cur_year);
		// コンボボックスのポップアップ保持
		outState.putBundle(KEY_CMB_YEAR_POPUP, m_cmb_year.saveManagedDialogs());
		// ファイル名Ｘ座標保持
		outState.putInt(KEY_FNAME_SCROLL_X, m_sv_fname.getScrollX());
		// ビューが開くのを待ってからスクロール
		m_sv_fname.post(new FNameScroll(outState.getInt(KEY_FNAME_SCROLL_X)));
		// クリック状態保持
		outState.putBoolean(KEY_IS_CLICKED, m_is_clicked);
		// ダイアログ表示状態保持
		outState.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
	}


	// 画面の状態保存（onRestoreInstanceStateの実装）
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// コンボボックスのポップアップ保持
		m_cmb_year.restoreManagedDialogs(savedInstanceState.getBundle(KEY_CMB_YEAR_POPUP));
		// 表示年度
		m_cur_year = savedInstanceState.getInt(KEY_YEAR);
		// The year is restored and display() runs here, before the spinner's restored selection
		// reaches OnCmbYear. That handler then sees an unchanged year and skips reloading. Year 0
		// means the first load has not ended, and there is nothing to show yet.
		if (m_cur_year != 0) {
			display(m_cur_year);
		}
		// リストビューのポジションを復元
		m_lv_position = savedInstanceState.getInt(KEY_LV_POSITION);
		m_lv_y = savedInstanceState.getInt(KEY_LV_Y);
		// Runs after display has set the adapter, so the restored position applies to the newly
		// filled list.
		m_lv_data.setSelectionFromTop(m_lv_position, m_lv_y);
		// クリック状態保持
		m_is_clicked = savedInstanceState.getBoolean(KEY_IS_CLICKED);
		// ダイアログ表示状態保持
		m_is_dlg_opening = savedInstanceState.getBoolean(KEY_IS_DLG_OPENING);
	}


	// 画面表示
	private void display(int year) {
		// 変数定義
		KodukaiApp app = (KodukaiApp) this.getApplication();
		// 	データクラス
		DataMgr data = app.getData();

		// リスト表示
		m_lv_data.setAdapter(new MonthListAdapter(this, data.getMonthList(year)));
		// 対象年の収入・支出の合計
		int in = data.getYearInTotal(year);
		// Totals are formatted with grouping separators: in 1234567 and out 234567 show as
		// "1,234,567" and "234,567", with a remainder of "1,000,000"; a negative remainder shows a
		// leading minus sign.
		int out = data.getYearOutTotal(year);
		m_txt_in_total.setText(String.format(Locale.JAPAN, "%,d", in));
		m_txt_out_total.setText(String.format(Locale.JAPAN, "%,d", out));
		m_txt_remainder_total.setText(String.format(Locale.JAPAN, "%,d", in - out));
		// アプリ側表示年更新
		m_cur_year = year;
		// アニメーション設定を削除
		m_vf.setOutAnimation(null);
		// Clearing any leftover fling animations makes the switch back to child 1 instant.
		m_vf.setInAnimation(null);
		// ViewFlipperの表示を切り替え
		m_vf.setDisplayedChild(1);
	}


	// 画面元戻し
	private void redisplay() {
		// ダイアログ表示状態をOFFに
		m_is_dlg_opening = false;
		// コンボボックスに変更前の表示を戻す
		m_cmb_year.setSelection(m_year_list.indexOf(m_cur_year));
		// アニメーション設定を削除
		m_vf.setOutAnimation(null);
		// Used after a failed load or repair is cancelled: the spinner is set back to m_cur_year's
		// index, so OnCmbYear sees an unchanged year and loads nothing. The flipper then returns
		// to child 1 without animation.
		m_vf.setInAnimation(null);
		// ViewFlipperの表示を切り替え
		m_vf.setDisplayedChild(1);
	}


	// 画面表示処理
	private void load(int year) {
		// ダイアログ表示状態をOFFに
		m_is_dlg_opening = false;
		// 表示要求
		MonthDisplayTask task = new MonthDisplayTask(year);
		// The thread starts before the dialog; its progress number was fixed in the constructor,
		// so the dialog arguments carry the right number.
		task.start();
		// プログレスダイアログ表示
		ProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo(), year);
	}


	// 読込のプログレスタスク開始
	private void load(ProgressDlg dlg, int state_no, int year) {
		// Called from ProgressDlgFragment.onStart each time the dialog starts, including after
		// recreation, so polling is tied to the dialog instance now shown.
		KodukaiApp app = (KodukaiApp) this.getApplication();
		StateOfProgress state = app.getData().getStateOfProgress();
		m_progress_task = new ProgressTask(dlg, state_no, state,
				new Handler(Looper.getMainLooper(), new MonthDisplayHandler()), new OpenErrRunnable(state_no, year));
		m_progress_task.start();
	}


	// プログレスダイアログのフラグメント
	public static class ProgressDlgFragment extends DialogFragment {
		/**
		 * Stored in the fragment arguments, which the framework keeps across recreation; onStart
		 * reads them back.
		 */
		static private final String KEY_YEAR = "year";
		static private final String KEY_STATE_NO = "state_no";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// ダイアログ作成（ＸＭＬを使用）
			ProgressDlg dlg = new ProgressDlg(getActivity());
			dlg.setMessage("読込中");
			// キャンセル不可
			setCancelable(false);
			// setCancelable(false) keeps back presses from dismissing the dialog while a load
			// runs.
			return dlg;
		}
		@Override
		public void onStart() {
			// Starting the tracker here and not in show() lets it reattach each time the dialog is
			// recreated.
			super.onStart();
			// ダイアログを渡して読込の進捗表示を開始
			Bundle bundle = getArguments();
			((MonthListActivity)getActivity()).load((ProgressDlg)getDialog(), bundle.getInt(KEY_STATE_NO), bundle.getInt(KEY_YEAR));
		}


		// ダイアログを表示させるメソッド
		private static void show(FragmentManager fmanager, int state_no, int year) {
			ProgressDlgFragment instance = new ProgressDlgFragment();
			// 表示させるデータを引数に渡す（フレームワークが残してくれるので）
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_STATE_NO, state_no);
			bundle.putInt(KEY_YEAR, year);
			instance.setArguments(bundle);
			// The tag is the class's simple name.
			instance.show(fmanager, ProgressDlgFragment.class.getSimpleName());
		}
	}


	// コンボボックスの開閉確認クラス
	private class SpinnerClickCheckListener implements ExtendSpinner.ClickCheckListener {
		// ダイアログ表示確認
		public boolean isDialogOpening() {
			// The spinner queries and updates the activity's m_is_dlg_opening through these three
			// callbacks.
			return m_is_dlg_opening;
		}
		// ダイアログオープン処理
		public void openDialog() {
			// ダイアログを表示中
			m_is_dlg_opening = true;
		}
		// ダイアログクローズ処理
		public void closeDialog() {
			// ダイアログを閉じた
			m_is_dlg_opening = false;
		}
	}


	// 月表示非同期処理
	private class MonthDisplayTask extends Thread {
		private final int m_year;
		/**
		 * Progress number from state.clear(); every later state call for this run uses it.
		 */
		private final int m_no;

		private MonthDisplayTask(int year) {
			// 初期化
			m_year = year;
			// 進捗情報更新
			KodukaiApp app = (KodukaiApp) getApplication();
			DataMgr data = app.getData();
			StateOfProgress state = data.getStateOfProgress();
			// clear() runs in the constructor on the main thread, so getStateNo is valid before
			// start() returns.
			m_no = state.clear();
		}
		// 進捗管理番号
		private int getStateNo() {
			return m_no;
		}
		// 本処理
		public void run() {
			// イベントでクリック状態をON
			m_is_clicked = true;
			// 処理開始
			KodukaiApp app = (KodukaiApp) getApplication();
			DataMgr data = app.getData();
			StateOfProgress state = data.getStateOfProgress();
			try {
				// On a ControlException, the message is recorded under m_no and run returns
				// without calling end, leaving that run in the error state.
				data.checkYear(m_no, m_year);
			} catch (ControlException e) {
				state.setError(m_no, e.getMessage());
				return;
			}
			// end marks success, and the message is then reset to empty values.
			state.end(m_no);
			// 進捗情報クリア
			state.setMessage(m_no, 0, 0, null);
		}
	}


	// 画面表示ハンドラ
	private class MonthDisplayHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// プログレスタスク解放
			m_progress_task = null;
			// クリック状態をOFF
			m_is_clicked = false;
			// 表示処理
			int year = m_year_list.get(m_cmb_year.getSelectedItemPosition());
			display(year);
			return true;
		}
	}


	// スレッドエラー処理
	private class OpenErrRunnable implements Runnable {
		private final int m_no;
		private final int m_year;

		private OpenErrRunnable(int no, int year) {
			// 進捗管理用番号
			m_no = no;
			// 読込年度
			m_year = year;
		}
		@Override
		public void run() {
			// プログレスタスク解放
			m_progress_task = null;
			// クリック状態をOFF
			m_is_clicked = false;
			// 処理開始
			KodukaiApp app = (KodukaiApp) getApplication();
			DataMgr data = app.getData();
			StateOfProgress state = data.getStateOfProgress();
			// Set before the error dialog opens, so a spinner selection restored during recreation
			// does not start another load.
			m_is_dlg_opening = true;
			// The error text is read from StateOfProgress under the failed run's number.
			ShowMsgDlgFragment.show(getSupportFragmentManager(), "エラー", state.getErrorMessage(m_no), m_year);
		}
	}


	// エラーメッセージ表示（プログレスダイアログのフラグメント）
	public static class ShowMsgDlgFragment extends DialogFragment {
		static private final String KEY_TITLE = "title";
		static private final String KEY_MESSAGE = "message";
		static private final String KEY_YEAR = "year";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// ビルダー作成
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// 引数データを取り出す
			Bundle bundle = getArguments();
			// タイトルとメッセージを設定
			builder.setTitle(bundle.getString(KEY_TITLE));
			builder.setMessage(bundle.getString(KEY_MESSAGE));
			// The failed year is passed to the retry and repair buttons through the arguments.
			int year = bundle.getInt(KEY_YEAR);
// 「再実行ボタン」
			builder.setPositiveButton("再試行", new OnMsgRetry(year));
// 「修復ボタン」
			KodukaiApp app = (KodukaiApp) getActivity().getApplication();
			DataMgr data = app.getData();
			// The 修復 button is added only when data.isModify() returns false.
			if (!data.isModify()) {
				builder.setNeutralButton("修復", new OnMsgPatch(year));
			}
// 「キャンセルボタン」
			builder.setNegativeButton("キャンセル", new OnMsgOk());
			// ダイアログ
			return builder.create();
		}
		// キャンセルイベント
		// ・画面元戻し
		@Override
		public void onCancel(DialogInterface dialog) {
			((MonthListActivity)getActivity()).redisplay();
		}


		// ダイアログを表示させるメソッド
		private static void show(FragmentManager fmanager, String title, String msg, int year) {
			ShowMsgDlgFragment instance = new ShowMsgDlgFragment();
			// 表示させるデータを引数に渡す（フレームワークが残してくれるので）
			Bundle bundle = new Bundle();
			bundle.putString(KEY_TITLE, title);
			bundle.putString(KEY_MESSAGE, msg);
			bundle.putInt(KEY_YEAR, year);
			instance.setArguments(bundle);
			instance.show(fmanager, ShowMsgDlgFragment.class.getSimpleName());
		}


		// 「再実行ボタン」メッセージのイベント
		// ・読込やり直し
		private class OnMsgRetry implements DialogInterface.OnClickListener {
			private final int m_year;

			private OnMsgRetry(int year) {
				m_year = year;
			}
			/**
			 * Retry goes through load(int), which starts a new MonthDisplayTask and a new progress
			 * dialog.
			 */
			public void onClick(DialogInterface dialog, int whichButton) {
				((MonthListActivity)getActivity()).load(m_year);
			}
		}
		// 「修復ボタン」メッセージのイベント
		// ・修復処理
		private class OnMsgPatch implements DialogInterface.OnClickListener {
			private final int m_year;

			private OnMsgPatch(int year) {
				m_year = year;
			}
			/**
			 * Repair goes through patch(int), which runs PatchTask behind its own progress dialog.
			 */
			public void onClick(DialogInterface dialog, int whichButton) {
				((MonthListActivity)getActivity()).patch(m_year);
			}
		}
		// 「キャンセルボタン」メッセージイベント
		// ・画面元戻し
		private class OnMsgOk implements DialogInterface.OnClickListener {
			/**
			 * Cancel restores the spinner and view for the year shown before the attempt.
			 */
			public void onClick(DialogInterface dialog, int whichButton) {
				((MonthListActivity)getActivity()).redisplay();
			}
		}
	}


	// 修復処理
	private void patch(int year) {
		// ダイアログ表示状態をOFFに
		m_is_dlg_opening = false;
		// 修復要求
		PatchTask task = new PatchTask(year);
		// Mirrors load(int), but calls data.patchData and shows the 修復中 dialog.
		task.start();
		// プログレスダイアログ表示
		PatchProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo(), year);
	}


	// 修復のプログレスタスク開始
	private void patch(ProgressDlg dlg, int state_no, int year) {
		KodukaiApp app = (KodukaiApp) this.getApplication();
		StateOfProgress state = app.getData().getStateOfProgress();
		m_progress_task = new ProgressTask(dlg, state_no, state,
				new Handler(Looper.getMainLooper(), new MonthDisplayHandler()), new PatchErrRunnable(state_no, year));
		m_progress_task.start();
	}


	// プログレスダイアログのフラグメント
	public static class PatchProgressDlgFragment extends DialogFragment {
		static private final String KEY_YEAR = "year";
		static private final String KEY_STATE_NO = "state_no";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// ダイアログ作成（ＸＭＬを使用）
			ProgressDlg dlg = new ProgressDlg(getActivity());
			// Same as ProgressDlgFragment except for the message and for calling patch instead of
			// load.
			dlg.setMessage("修復中");
			// キャンセル不可
			setCancelable(false);
			return dlg;
		}
		@Override
		public void onStart() {
			super.onStart();
			// ダイアログを渡して修復の進捗表示を開始
			Bundle bundle = getArguments();
			((MonthListActivity)getActivity()).patch((ProgressDlg)getDialog(), bundle.getInt(KEY_STATE_NO), bundle.getInt(KEY_YEAR));
		}


		// ダイアログを表示させるメソッド
		private static void show(FragmentManager fmanager, int state_no, int year) {
			PatchProgressDlgFragment instance = new PatchProgressDlgFragment();
			// 表示させるデータを引数に渡す（フレームワークが残してくれるので）
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_STATE_NO, state_no);
			bundle.putInt(KEY_YEAR, year);
			instance.setArguments(bundle);
			instance.show(fmanager, PatchProgressDlgFragment.class.getSimpleName());
		}
	}


	// パッチタスクエラー処理
	private class PatchErrRunnable implements Runnable {
		private final int m_no;
		private final int m_year;

		private PatchErrRunnable(int no, int year) {
			// 進捗管理用番号
			m_no = no;
			// 読込年度
			m_year = year;
		}
		@Override
		public void run() {
			// プログレスタスク解放
			m_progress_task = null;
			// 処理開始
			KodukaiApp app = (KodukaiApp) getApplication();
			DataMgr data = app.getData();
			StateOfProgress state = data.getStateOfProgress();
			// Blocks OnCmbYear from loading while the repair error dialog is open.
			m_is_dlg_opening = true;
			ShowPatchErrMsgDlgFragment.show(getSupportFragmentManager(), state.getErrorMessage(m_no), m_year);
		}
	}


	// エラーメッセージ表示（プログレスダイアログのフラグメント）
	public static class ShowPatchErrMsgDlgFragment extends DialogFragment {
		static private final String KEY_MESSAGE = "message";
		static private final String KEY_YEAR = "year";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// ビルダー作成
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// 引数データを取り出す
			Bundle bundle = getArguments();
			// タイトルとメッセージを設定
			builder.setTitle("エラー");
			// This dialog has no repair button; only retry and cancel are offered.
			builder.setMessage(bundle.getString(KEY_MESSAGE));
			int year = bundle.getInt(KEY_YEAR);
// 「再実行ボタン」
			builder.setPositiveButton("再試行", new OnMsgRetry(year));
// 「キャンセルボタン」
			builder.setNegativeButton("キャンセル", new OnMsgOk());
			// ダイアログ
			return builder.create();
		}
		// キャンセルイベント
		// ・画面元戻し
		@Override
		public void onCancel(DialogInterface dialog) {
			((MonthListActivity)getActivity()).redisplay();
		}


		// ダイアログを表示させるメソッド
		private static void show(FragmentManager fmanager, String msg, int year) {
			ShowPatchErrMsgDlgFragment instance = new ShowPatchErrMsgDlgFragment();
			// 表示させるデータを引数に渡す（フレームワークが残してくれるので）
			Bundle bundle = new Bundle();
			bundle.putString(KEY_MESSAGE, msg);
			bundle.putInt(KEY_YEAR, year);
			instance.setArguments(bundle);
			instance.show(fmanager, ShowPatchErrMsgDlgFragment.class.getSimpleName());
		}


		// 「再実行ボタン」メッセージのイベント
		// ・修復やり直し
		private class OnMsgRetry implements DialogInterface.OnClickListener {
			private final int m_year;

			private OnMsgRetry(int year) {
				m_year = year;
			}
			/**
			 * Retry runs the repair again for the same year.
			 */
			public void onClick(DialogInterface dialog, int whichButton) {
				((MonthListActivity)getActivity()).patch(m_year);
			}
		}
		// 「キャンセルボタン」メッセージイベント
		// ・画面元戻し
		private class OnMsgOk implements DialogInterface.OnClickListener {
			public void onClick(DialogInterface dialog, int whichButton) {
				((MonthListActivity)getActivity()).redisplay();
			}
		}
	}


	// パッチ非同期処理
	private class PatchTask extends Thread {
		private final int m_year;
		private final int m_no;

		private PatchTask(int year) {
			// 初期化
			m_year = year;
			// 進捗情報更新
			KodukaiApp app = (KodukaiApp) getApplication();
			DataMgr data = app.getData();
			StateOfProgress state = data.getStateOfProgress();
			// As in MonthDisplayTask, the progress number is fixed before the thread starts.
			m_no = state.clear();
		}
		// 進捗管理番号
		private int getStateNo() {
			return m_no;
		}
		// 本処理
		public void run() {
			// 処理開始
			KodukaiApp app = (KodukaiApp) getApplication();
			DataMgr data = app.getData();
			StateOfProgress state = data.getStateOfProgress();
			try {
				// A failure is recorded under m_no instead of calling end.
				data.patchData(m_no, m_year);
			} catch (ControlException e) {
				state.setError(m_no, e.getMessage());
				return;
			}
			state.end(m_no);
			// 進捗情報クリア
			state.setMessage(m_no, 0, 0, null);
		}
	}


	// アニメーション終了イベント
	private class OnAnimationEnd implements Animation.AnimationListener {
		private final int m_idx;

		private OnAnimationEnd(int idx) {
			// 年度リストのindex
			m_idx = idx;
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			// 表示変更
			m_cmb_year.setSelection(m_idx);
		}
		@Override
		public void onAnimationStart(Animation animation) {
			// 処理なし
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
			// 処理なし
		}
	}


	// タッチイベント
	private class OnTouchView implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// When the detector recognises a fling, a cancelled copy of the event is passed to the
			// view, so the list drops its scroll or press instead of moving too.
			if (m_gesture.onTouchEvent(event)) {
				// ジェスチャー判別（タッチイベントの伝播は止まる）
				// リストビューに伝わり動いてしまわないように
				// スクロールイベントを無効化
				MotionEvent ev = MotionEvent.obtain(event);
				ev.setAction(MotionEvent.ACTION_CANCEL);
				v.onTouchEvent(ev);
				return true;
			}
			// Click関連の動作を保持
			return v.performClick();
		}
	}


	// ジェスチャーイベント
	private class OnGesture extends  GestureDetector.SimpleOnGestureListener {
		/**
		 * Returning false leaves the down event to the view, which still needs it for normal
		 * scrolling and clicks.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			// イベント伝播をそのままに
			// 　（タッチ座標を検出するため）
			return false;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// 横方向の移動が縦方向より大きい場合のみ処理
			if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())) {
				Animation out, in;
				// 現在の年度
				int idx = m_year_list.indexOf(m_cur_year);
				// A finger moving right selects the previous year, e.g. index 2 becomes 1; at
				// index 0 nothing happens.
				if (e1.getX() < e2.getX()) {
					// →（すでに最小値なら何もしない）
					if (idx <= 0) {
						return false;
					}
					// 表示するのが１つ前の年度
					--idx;
					out = AnimationUtils.loadAnimation(MonthListActivity.this, R.anim.right_out);
					in = AnimationUtils.loadAnimation(MonthListActivity.this, R.anim.left_in);
					// ViewFlipperを設定
					m_vf.setOutAnimation(out);
					m_vf.setInAnimation(in);
					// アニメーション終了イベント
					in.setAnimationListener(new OnAnimationEnd(idx));
					// １つ前の画面へ切り替え
					m_vf.showPrevious();
				} else {
					// ←（すでに最大値なら何もしない）
					if (++idx >= m_year_list.size()) {
						return false;
					}
					// idx was pre-incremented in the check: with 3 years and index 2 it becomes 3
					// and the fling is ignored, while index 1 becomes 2 and continues here.
					out = AnimationUtils.loadAnimation(MonthListActivity.this, R.anim.left_out);
					in = AnimationUtils.loadAnimation(MonthListActivity.this, R.anim.right_in);
					// ViewFlipperを設定
					m_vf.setOutAnimation(out);
					m_vf.setInAnimation(in);
					// アニメーション終了イベント
					in.setAnimationListener(new OnAnimationEnd(idx));
					// １つ先の画面へ切り替え
					m_vf.showNext();
				}
				// Returning true tells OnTouchView that the fling was handled.
				return true;
			}
			return false;
		}
	}


	// 「戻るボタン」イベント
	// ・年コンボの選択年度を１年戻す
	private class OnBtnBackYear implements View.OnClickListener {
		public void onClick(View v) {
			// m_is_clicked stays true until MonthDisplayHandler or OpenErrRunnable clears it, so
			// repeated taps during a load are ignored.
			if (m_is_clicked) {
				// すでにクリックされているなら何もしない
				return;
			}
			// クリック状態をON
			m_is_clicked = true;
			// OnCmbYear keeps this button disabled at position 0, so position minus one stays
			// valid.
			m_cmb_year.setSelection(m_cmb_year.getSelectedItemPosition() - 1);
		}
	}


	// 「進むボタン」イベント
	// ・年コンボの選択年度を１年進める
	private class OnBtnNextYear implements View.OnClickListener {
		public void onClick(View v) {
			if (m_is_clicked) {
				// すでにクリックされているなら何もしない
				return;
			}
			// クリック状態をON
			m_is_clicked = true;
			// OnCmbYear keeps this button disabled at the last position, so position plus one
			// stays in range.
			m_cmb_year.setSelection(m_cmb_year.getSelectedItemPosition() + 1);
		}
	}


	// 年コンボ選択イベントクラス
	private class OnCmbYear implements AdapterView.OnItemSelectedListener {
		// 	・ボタンの有効無効化
		public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
			// 最初の年以外なら「戻る」有効
			m_btn_back_year.setEnabled(position > 0);
			// 最後の年以外なら「進む」有効
			m_btn_next_year.setEnabled(position < m_year_list.size() - 1);
			// 読み込む年度を特定
			int year = m_year_list.get(position);
			// 年表示
			if (year == m_cur_year || m_progress_task != null || m_is_dlg_opening) {
				// 表示年度が変わっていないなら何もしない（読込中・エラー表示中の復元時も）
				return;
			}

			// 対象年を読込
			MonthDisplayTask task = new MonthDisplayTask(year);
			// Reached only when the chosen year differs from m_cur_year and no load or error
			// dialog is active. For example, with 3 years at position 0, back is disabled and next
			// is enabled.
			task.start();
			// プログレスダイアログ表示
			ProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo(), year);
		}

		/**
		 * Nothing to do here; the year shown is left unchanged.
		 */
		public void onNothingSelected(AdapterView<?> av) {
			// 処理なし
		}
	}


	// ファイル名スクロールクラス
	// ※スクロールビューが開くまで無視される
	//   そのためスクロールビューが開くまで待つ
	private class FNameScroll implements Runnable {
		private final int m_x;

		private FNameScroll(int x) {
			m_x = x;
		}
		@Override
		public void run() {
			// Only the x offset is restored; y stays 0.
			m_sv_fname.scrollTo(m_x, 0);
		}
	}


	// 「Okボタン」イベント
	private class OnBtnOk implements View.OnClickListener {
		public void onClick(View v) {
			// The same flag that blocks double taps also blocks OK while a load's worker thread
			// has set it.
			if (m_is_clicked) {
				// すでにクリックされているなら何もしない
				return;
			}
			// クリック状態をON
			m_is_clicked = true;
			Intent intent = new Intent();
			// Returns the current file name scroll so the calling screen can restore it.
			intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
