/*
 * Runs the main menu of the household-account app: it loads the account book from the chosen data
 * folder and opens each sub-screen. On start it checks storage permission on API 23 to 32, then
 * either opens the SelFileDlg folder picker or starts a LoadTask thread together with
 * LoadProgressDlgFragment. Each worker thread takes a state number from the shared
 * StateOfProgress. The matching progress fragment hands that number to load or verchk, which
 * builds a ProgressTask whose main-looper Handler ends in SetFnameHandler or VerChkHandler, with
 * OpenErrRunnable for errors. A picked folder goes through a version check and, for older data, a
 * conversion dialog before loading. The m_is_dlg_opening flag blocks menu taps and the back key
 * while any dialog or sub-screen is open, and m_is_start decides whether a cancel on startup
 * closes the app.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import jp.fenroto.evenhead.common.CancelCheckDlgFragment;
import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.PauseOnResultHandler;
import jp.fenroto.evenhead.common.ProgressDlg;
import jp.fenroto.evenhead.common.ProgressTask;
import jp.fenroto.evenhead.common.SelFileDlg;
import jp.fenroto.evenhead.common.StateOfProgress;
import jp.fenroto.evenhead.kodukai.KodukaiApp;
import jp.fenroto.evenhead.kodukai.R;
import jp.fenroto.evenhead.kodukai.data.DataMgr;
import jp.fenroto.evenhead.kodukai.data.DataVersion;
import jp.fenroto.evenhead.kodukai.excep.ControlException;

/**
 * メイン画面
 * 
 */
public class KodukaiActivity extends FragmentActivity {

	/**
	 * 各種ダイアログ用の要求コード
	 */
	private static final int
			REQUEST_SELECT_FOLDER = 0,
			REQUEST_INPUT = 1,
			REQUEST_LIST = 2,
			REQUEST_BANK = 3,
			REQUEST_MONTH = 4,
			REQUEST_AMOUNT_ON_HAND = 5,
			REQUEST_BS_MONTH = 6,
			REQUEST_BS_YEAR = 7,
			REQUEST_MODIFY = 8;


	/**
	 * 画面回転時用のキー
	 */
	private static final String
			KEY_LV_POSITION = "list view position",
			KEY_LV_Y = "list view Y",
			KEY_FNAME_SCROLL_X = "file name scroll-x",
			KEY_IS_DLG_OPENING = "is dialog opening";


	/**
	 * 家計簿の読込が済んでいるか（フォルダ選択キャンセル時等の処理分岐用）
	 */
	private boolean m_is_start;


	// 画面部品
	private HorizontalScrollView m_sv_fname;
	/**
	 * Shows the display path of the loaded data folder; it is set after a load in SetFnameHandler,
	 * or in onCreate on rotation.
	 */
	private TextView m_txt_fname;
	/**
	 * The row index of this list is the case number handled in OnMenuClick.onItemClick, so the
	 * adapter order below and that switch must change together.
	 */
	private ListView m_lv_menu;

	/**
	 * 実行中の進捗監視タスク（ポーズ時に停止する）
	 */
	private ProgressTask m_progress_task = null;

	/**
	 * ダイアログ（Android側）を出したかどうか
	 * ・ダイアログを出したときはこの値をtrueにすること
	 * ・このダイアログ（Android側）は独自ダイアログにも使用する
	 * ・ダイアログ（Android側）を閉じたときにfalseにすること
	 * ・なお、ProgressDLGを出す場合であってもtrueにすること
	 */
	private boolean m_is_dlg_opening = false;

	/**
	 * 下位アクティビティ・ダイアログの結果が表示できない（state less）時に排他制御しつつ結果に応じた処理を行う
	 */
	private final ConcretePauseOnResultHandler m_on_result_handler = new ConcretePauseOnResultHandler();

	/**
	 * 画面回転時用に、リストの位置を保持する
	 */
	private int m_lv_position, m_lv_y;


	/**
	 * 生成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stays false until SetFnameHandler runs after a finished load, or a recreation finds a
		// path already set; while it is false, cancel paths close the activity or reopen the
		// folder picker.
		m_is_start = false;

		setContentView(R.layout.main);

		// 参照を取得
		m_sv_fname = (HorizontalScrollView)findViewById(R.id.sv_fname);
		m_txt_fname = (TextView)findViewById(R.id.txt_fname);
		m_lv_menu = (ListView)findViewById(R.id.lv_menu);

		// Taps are routed to OnMenuClick, which ignores them while m_is_dlg_opening is true.
		m_lv_menu.setOnItemClickListener(new OnMenuClick());

		// Items are added in the order of the switch cases, e.g. "登録" at index 0 opens
		// InputActivity and "終了" at index 10 finishes; inserting an item shifts every later case.
		ArrayAdapter<String> adp_menu = new ArrayAdapter<String>(
				this, android.R.layout.simple_list_item_1);
		adp_menu.add("登録");
		adp_menu.add("一覧");
		adp_menu.add("預金一覧");
		adp_menu.add("月別一覧");
		adp_menu.add("現在有高");
		adp_menu.add("決算（月間）");
		adp_menu.add("決算（年間）");
		adp_menu.add("修正");
		adp_menu.add("データフォルダ変更");
		adp_menu.add("バージョン情報");
		adp_menu.add("終了");
		m_lv_menu.setAdapter(adp_menu);


        // ストレージのパーミッションが必要な場合はパーミッションチェック
        // パーミッション不要な場合 or パーミッションがあるばあいはそのまま進行
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2){

            // Storage permissions are requested only on API 23 to 32 (M through S_V2), and only
            // when READ is denied, also after the user has said no once. In every other case
            // startup goes on below without asking.
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){

                // Read and write are requested together; request code 0 is not checked again in
                // pauseOnRequestPermissionsResult.
                String[] permissions = {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                // 認証ダイアログで認証結果を取得（結果はoverrideしたonRequestPermissionsResultに飛ぶ）
                ActivityCompat.requestPermissions(this, permissions, 0);

                // Returning here leaves the path lookup, folder picker or load to
                // pauseOnRequestPermissionsResult; m_lv_position and m_lv_y keep their default 0.
                return;

            }

        }

		/*
		 * この時点でストレージ権限有か権限不要
		 */
		FileContract path = ((KodukaiApp)getApplication()).getData().getPath();

		// 初回起動
		if (null == savedInstanceState) {
			// フォルダ未選択なら選択画面へ
			if (null == path) {
				// Set before the picker opens so the menu and back key are ignored until
				// pauseOnActivityResult clears it.
				m_is_dlg_opening = true;
				Intent intent = new Intent(this, SelFileDlg.class);
				intent.putExtra(getString(R.string.SelFileIntentMode), SelFileDlg.FMODE.FOLDER);
				intent.putExtra(getString(R.string.SelFileIntentFile), (Uri) null);

				// The chosen folder returns through onActivityResult to m_on_result_handler under
				// REQUEST_SELECT_FOLDER.
				startActivityForResult(intent, REQUEST_SELECT_FOLDER);

				// フォルダ選択後に読み込む
			} else {
				// 読込スレッドを作成して起動
				LoadTask thread = new LoadTask(path);
				// The thread takes its state number in its constructor, so the dialog below can be
				// given it even though the thread is already running.
				thread.start();

				// 読込ダイアログ
				LoadProgressDlgFragment.show(getSupportFragmentManager(), thread.getStateNo());
			}
		// 画面回転
		} else {
			// フォルダ選択済
			if (null != path) {
				// The loaded data lives in KodukaiApp and survives recreation, so only the name is
				// restored and nothing is reloaded; if path is null, m_is_start stays false.
				m_is_start = true;

				// フォルダ名を設定
				m_txt_fname.setText(path.getDisplayPath());
			}
		}

		// 画面回転用
		m_lv_position = 0;
		// onRestoreInstanceState runs after onCreate and overwrites these zeros with the saved
		// list position.
		m_lv_y = 0;
	}


	/**
	 * バックキー
	 */
	@Override
	public void onBackPressed() {

		// While a dialog or sub-screen is open, back does nothing, so two finish confirmations can
		// never stack.
		if (m_is_dlg_opening) {
			return;
		}
		// FinishCheckDlgFragment clears this flag on "いいえ" or on cancel; "はい" finishes the
		// activity.
		m_is_dlg_opening = true;

		// 終了ダイアログを表示
		FinishCheckDlgFragment.show(getSupportFragmentManager());
	}


	/**
	 * アクティビティ起動
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every sub-screen and picker result is handed to the handler, which runs
		// pauseOnActivityResult below.
		m_on_result_handler.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 権限要求結果の取得
	 * @param requestCode 要求コード
	 * @param permissions 権限情報
	 * @param grantResults ユーザの選択（許可／不許可）
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// 結果処理はハンドラに任せる
		m_on_result_handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	/**
	 * ポーズ
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// ActivityResult行きの場合があるので、その時に備えて、ハンドラの処理を一時停止
		m_on_result_handler.pause();

		if (null != m_progress_task) {
			// Only the watcher is stopped here, not the worker thread; when the progress fragment
			// starts again, its onStart calls load or verchk, which builds a new watcher for the
			// same state number.
			m_progress_task.stopThread();
		}
	}

	/**
	 * 再開
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// ActivityResult一時停止を解除
		m_on_result_handler.resume();
	}


	/**
	 * データ保存
	 * 
	 * @param outState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// リスト位置取得
		if(null != m_lv_menu	// コンテントビューが無いとリストビューはnullってことになっちゃう

			// リストアダプターがあり、空でないこと
			&& null != m_lv_menu.getAdapter() && !m_lv_menu.getAdapter().isEmpty()

			// リスト子オブジェクトも無いと子オブジェクトがnull
			&& null != m_lv_menu.getChildAt(0)) {
			// Saves the first visible row and its top pixel offset; e.g. row 3 scrolled 20 px up
			// is saved as 3 and -20 and restored by setSelectionFromTop(3, -20).
			outState.putInt(KEY_LV_POSITION, m_lv_menu.getFirstVisiblePosition());
			outState.putInt(KEY_LV_Y, m_lv_menu.getChildAt(0).getTop());
		} else {
			// 保持済みのスクロール位置を使う
			outState.putInt(KEY_LV_POSITION, m_lv_position);
			// Falls back to the last restored values, or 0 and 0 if nothing was restored yet.
			outState.putInt(KEY_LV_Y, m_lv_y);
		}

		// ファイル名スクロール位置保持
		outState.putInt(KEY_FNAME_SCROLL_X, m_sv_fname.getScrollX());

		// ダイアログ表示フラグを保持
		outState.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
	}

	/**
	 * データ復元
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// 画面回転用に、リストの位置を保持
		m_lv_position = savedInstanceState.getInt(KEY_LV_POSITION);
		m_lv_y = savedInstanceState.getInt(KEY_LV_Y);
		// Applied at once, since the adapter is already set in onCreate.
		m_lv_menu.setSelectionFromTop(m_lv_position, m_lv_y);

		// ファイル名スクロール位置復元
		m_sv_fname.post(new FNameScroll(savedInstanceState.getInt(KEY_FNAME_SCROLL_X)));

		// ダイアログ表示フラグを復元
		m_is_dlg_opening = savedInstanceState.getBoolean(KEY_IS_DLG_OPENING);
	}



	/******************************** 共通部品 ********************************/

	/**
	 * 家計簿変換
	 * 
	 * @param path 変換するファイルパス
	 * @param month 月
	 * @param is_second_half 後半分フラグ
	 * @param bank 銀行名
	 */
	private void convert(FileContract path, int month, boolean is_second_half, String bank) {
		m_is_dlg_opening = false;
		
		// 家計簿変換スレッドを作成して起動
		ConvertTask convert = new ConvertTask(path, month, is_second_half, bank);
		// ConvertTask takes its state number in its constructor, so the progress dialog below
		// watches the same slot of StateOfProgress.
		convert.start();

		// ProgressDLGを表示
		LoadProgressDlgFragment.show(getSupportFragmentManager(), convert.getStateNo());
	}

	/**
	 * バージョンチェック・スレッド（呼び出しバージョン）
	 * 
	 * @param dlg 進捗ダイアログ
	 * @param state_no 自分の管理No.
	 * @param path 家計簿CSVパス
	 */
	private void verchk(ProgressDlg dlg, int state_no, FileContract path) {
		// 進捗監視タスクを起動
		StateOfProgress stateOfProgress = ((KodukaiApp)getApplication()).getData().getStateOfProgress();
		// The Handler is built on the main looper so VerChkHandler runs on the UI thread. The
		// reference is kept so onPause can stop it, and each callback sets it back to null.
		m_progress_task = new ProgressTask(dlg, state_no, stateOfProgress, new Handler(Looper.getMainLooper(), new VerChkHandler(path)), new OpenErrRunnable(state_no));
		m_progress_task.start();
	}

	/**
	 * 読込処理・スレッド
	 * 
	 * @param dlg 進捗ダイアログ
	 * @param state_no 自分の管理No.
	 */
	private void load(ProgressDlg dlg, int state_no) {
		// 進捗監視タスクを起動
		StateOfProgress stateOfProgress = ((KodukaiApp)getApplication()).getData().getStateOfProgress();
		// Same as verchk, but a finished load goes to SetFnameHandler, which shows the folder name
		// and sets m_is_start.
		m_progress_task = new ProgressTask(dlg, state_no, stateOfProgress, new Handler(Looper.getMainLooper(), new SetFnameHandler()), new OpenErrRunnable(state_no));
		m_progress_task.start();
	}

	/**
	 * フォルダ選択画面を出す
	 * ・選択画面でデータフォルダの選択処理を行わせる
	 */
	private void selectFolder() {
		// Used by ShowMsgDlgFragment when an error or message is closed before any book was
		// loaded, to offer the folder choice again.
		m_is_dlg_opening = true;
		Intent intent = new Intent(this, SelFileDlg.class);
		intent.putExtra(getString(R.string.SelFileIntentMode), SelFileDlg.FMODE.FOLDER);
		intent.putExtra(getString(R.string.SelFileIntentFile), (Uri) null);

		// The result goes through the same REQUEST_SELECT_FOLDER branch as at startup: version
		// check, then conversion or load.
		startActivityForResult(intent, KodukaiActivity.REQUEST_SELECT_FOLDER);
	}

	/**
	 * 下位「アクティビティ」「ダイアログアクティビティ」が終了した時の結果処理をまとめたクラス
	 * state less対策として、下位End時から本クラスによる結果処理完了までに何かがあった（画面回転した等）時は結果一時保持
	 * 本クラスの一時停止解除時（＝resumed時）に結果一時保持中なら結果処理を呼び出し、それ以外は何もしない
	 */
	private class ConcretePauseOnResultHandler extends PauseOnResultHandler {

		@Override
		protected void pauseOnActivityResult(int requestCode, int resultCode, Intent intent) {
			// Any result ends the single screen that was open, so the flag is cleared for every
			// request code.
			m_is_dlg_opening = false;

			if (requestCode == REQUEST_SELECT_FOLDER) {
				// フォルダ選択OK
				if (RESULT_OK == resultCode) {

					// 選択ファイル（フォルダ）のURIを取得
					final Uri uri = DeprecationClass.getUri(intent, getString(R.string.SelFileIntentFile));

					// 家計簿ファイルクラスを生成
					FileContract path = FileContract.getInstance(KodukaiActivity.this, uri);

					// バージョンチェックスレッドを作成して起動
					VerChkTask task = new VerChkTask(path);
					// The version check runs off the UI thread; its DataVersion is stored in
					// StateOfProgress under task.getStateNo().
					task.start();

					// バージョンチェックダイアログ
					VerChkProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo(), path);

				// フォルダ選択キャンセル
				} else {

					// 初回起動時の処理
					if (!m_is_start) {
						// With no book loaded there is nothing to show, so cancelling the first
						// folder choice closes the app; after a load, cancelling "データフォルダ変更" keeps
						// the current book.
						finish();
					}
				}

			// 各画面からの復帰
			} else {

				// intent is null when a sub-screen ends without result data, for example by the
				// back key, so the scroll sync is skipped.
				if (null != intent) {
					// 下部のファイル名位置を上部にも反映
					m_sv_fname.scrollTo(intent.getIntExtra(getString(R.string.IntentExtraFileNameScrollX), 0), 0);
				}
			}
		}

		@Override
		protected void pauseOnRequestPermissionsResult(int req_code, String[] permissions, int[] grant_results) {
			// An empty result array means the request was interrupted; any non-empty result,
			// granted or denied, goes on with startup.
			if(0 < grant_results.length) {
				// フォルダ未選択なら選択画面へ
				FileContract path = ((KodukaiApp) getApplication()).getData().getPath();
				// Repeats the onCreate startup branch, because onCreate returned before reaching
				// it while permission was pending.
				if (null == path) {
					Intent intent = new Intent(KodukaiActivity.this, SelFileDlg.class);
					intent.putExtra(getString(R.string.SelFileIntentMode), SelFileDlg.FMODE.FOLDER);
					intent.putExtra(getString(R.string.SelFileIntentFile), (Uri) null);

					startActivityForResult(intent, KodukaiActivity.REQUEST_SELECT_FOLDER);

					// フォルダ選択後に読み込む
				// フォルダ指定済
				} else {
					// 読込スレッドを作成して起動
					LoadTask thread = new LoadTask(path);
					thread.start();

					// 読込ダイアログ
					LoadProgressDlgFragment.show(getSupportFragmentManager(), thread.getStateNo());
				}
			}
		}
	}



	/******************************** メニュー ********************************/

	/**
	 * メニュー
	 */
	private class OnMenuClick implements AdapterView.OnItemClickListener {
		/**
		 * コンストラクタ
		 */
		private OnMenuClick() {}

		/**
		 * メニュークリック
		 * 
		 * @param arg0
		 * @param arg1
		 * @param position
		 * @param id
		 */
		@Override
		public void onItemClick(AdapterView< ? > arg0, View arg1, int position, long id) {
			// Ignores taps while a dialog or sub-screen is open, and claims the flag at once so a
			// quick second tap cannot open another screen.
			if (m_is_dlg_opening) {
				return;
			}
			m_is_dlg_opening = true;

			// position is the adapter index set up in onCreate.
			switch (position) {
				// 登録画面を開く
				case 0: {

					Intent intent = new Intent(KodukaiActivity.this, InputActivity.class);

					// 新規登録なので「新規モード」
					intent.putExtra(getString(R.string.IntentExtraIsNew), true);

					// 下部のファイル名位置を上部にも反映
					intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());

					startActivityForResult(intent, KodukaiActivity.REQUEST_INPUT);
					break;
				}

				// 一覧画面を開く
				case 1: {

					Intent intent = new Intent(KodukaiActivity.this, KodukaiListActivity.class);

					// 下部のファイル名位置を上部にも反映
					intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());

					startActivityForResult(intent, KodukaiActivity.REQUEST_LIST);
					break;
				}

				// 預金一覧
				case 2: {
					// When there are no banks, a message replaces the screen; m_is_start is passed
					// so that, with no book loaded, closing it leads to the folder picker.
					if (((KodukaiApp)getApplication()).getData().getBankList().isEmpty()) {
						// 未登録なら注意ダイアログを出す
						ShowMsgDlgFragment.show(getSupportFragmentManager(), "未登録", "データ未登録です。", m_is_start);
					} else {
						Intent intent = new Intent(KodukaiActivity.this, BankListActivity.class);

						// 下部のファイル名位置を上部にも反映
						intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());

						startActivityForResult(intent, KodukaiActivity.REQUEST_BANK);
					}
					break;
				}

				// 月別一覧
				case 3: {
					Intent intent = new Intent(KodukaiActivity.this, MonthListActivity.class);

					// 下部のファイル名位置を上部にも反映
					intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());

					startActivityForResult(intent, KodukaiActivity.REQUEST_MONTH);
					break;
				}

				// 現在有高
				case 4: {
					Intent intent = new Intent(KodukaiActivity.this, AmountOnHandActivity.class);

					// 下部のファイル名位置を上部にも反映
					intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());

					startActivityForResult(intent, KodukaiActivity.REQUEST_AMOUNT_ON_HAND);
					break;
				}

				// 決算（月間）
				case 5: {
					Intent intent = new Intent(KodukaiActivity.this, MonthBsActivity.class);

					// 下部のファイル名位置を上部にも反映
					intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());

					startActivityForResult(intent, KodukaiActivity.REQUEST_BS_MONTH);
					break;
				}

				// 決算（年間）
				case 6: {
					Intent intent = new Intent(KodukaiActivity.this, YearBsActivity.class);

					// 下部のファイル名位置を上部にも反映
					intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());

					startActivityForResult(intent, KodukaiActivity.REQUEST_BS_YEAR);
					break;
				}

				// 修正画面を開く
				case 7: {

					Intent intent = new Intent(KodukaiActivity.this, ModifyListActivity.class);

					// 下部のファイル名位置を上部にも反映
					intent.putExtra(getString(R.string.IntentExtraFileNameScrollX), m_sv_fname.getScrollX());

					startActivityForResult(intent, KodukaiActivity.REQUEST_MODIFY);
					break;
				}

				// データフォルダ変更
				case 8: {
					Intent intent = new Intent(KodukaiActivity.this, SelFileDlg.class);
					intent.putExtra(getString(R.string.SelFileIntentMode), SelFileDlg.FMODE.FOLDER);
					// The current folder Uri is passed so the picker can start there; null when no
					// folder has been chosen.
					FileContract path = ((KodukaiApp)getApplication()).getData().getPath();
					if (null == path) {
						intent.putExtra(getString(R.string.SelFileIntentFile), (Uri) null);
					} else {
						intent.putExtra(getString(R.string.SelFileIntentFile), path.getUri());
					}

					// Shares REQUEST_SELECT_FOLDER with startup; since m_is_start is true by now,
					// cancelling the picker keeps the app open.
					startActivityForResult(intent, KodukaiActivity.REQUEST_SELECT_FOLDER);
					break;
				}
				
				// バージョン情報
				case 9: {
					// VersionDlgFragment clears the flag in its onCancel.
					VersionDlgFragment.show(getSupportFragmentManager());
					break;
				}
				
				// 終了
				case 10: {
					// Finishes at once, unlike the back key, which asks for confirmation first.
					finish();
					break;
				}
				default: {
					break;
				}
			}
		}
	}



	/******************************** スレッド ********************************/

	/**
	 * 家計簿CSV読込スレッド
	 */
	private class LoadTask extends Thread {
		/**
		 * CSVパス
		 */
		private final FileContract m_path;
		
		/**
		 * 自分の管理No.
		 */
		private final int m_no;


		/**
		 * コンストラクタ
		 * 
		 * @param path CSVパス
		 */
		private LoadTask(FileContract path) {
			// The folder whose account book is loaded; the same object is passed to loadDefine.
			m_path = path;

			// スレッド状態管理を準備
			StateOfProgress stateOfProgress = ((KodukaiApp)getApplication()).getData().getStateOfProgress();
			// clear() on the shared StateOfProgress returns the number this task reports under; it
			// runs on the UI thread in the constructor, so getStateNo is valid before start().
			m_no = stateOfProgress.clear();
		}

		/**
		 * 自分の管理No.を取得します。
		 * 
		 * @return 自分の管理No.
		 */
		private int getStateNo() {
			return m_no;
		}


		/**
		 * 実行
		 */
		@Override
		public void run() {

			// Runs on the worker thread and reaches DataMgr through the application object.
			DataMgr data = ((KodukaiApp)getApplication()).getData();
			StateOfProgress stateOfProgress = data.getStateOfProgress();


			// loadDefine gets m_no so progress can be reported under the number the dialog
			// watches.
			try {
				// 家計簿読込
				data.loadDefine(m_path, m_no);

			// エラー
			} catch (ControlException e) {
				// The message is stored under m_no for OpenErrRunnable to read through
				// getErrorMessage(m_no); returning skips end().
				stateOfProgress.setError(m_no, e.getMessage());
				return;
			}


			// 読込完了
			stateOfProgress.end(m_no);
			// The last argument carries the result; it is null here because SetFnameHandler reads
			// nothing from the message.
			stateOfProgress.setMessage(m_no, 0, 0, null);
		}
	}


	/**
	 * バージョンチェック・スレッド
	 */
	private class VerChkTask extends Thread {

		/**
		 * フォルダパス
		 */
		private final FileContract m_path;

		/**
		 * 自分の管理No.
		 */
		private final int m_no;

		/**
		 * コンストラクタ
		 * 
		 * @param path フォルダパス
		 */
		private VerChkTask(FileContract path) {
			m_path = path;

			// スレッド状態管理を準備
			StateOfProgress stateOfProgress = ((KodukaiApp)getApplication()).getData().getStateOfProgress();
			// Same numbering as LoadTask; each new task takes its own number from clear().
			m_no = stateOfProgress.clear();
		}

		/**
		 * 自分の管理No.を取得します。
		 * 
		 * @return 自分の管理No.
		 */
		private int getStateNo() {
			return m_no;
		}

		/**
		 * 実行
		 */
		@Override
		public void run() {

			// 自インスタンスを取得
			DataMgr data = ((KodukaiApp)getApplication()).getData();
			StateOfProgress stateOfProgress = data.getStateOfProgress();


			// バージョン情報取得
			DataVersion version;
			try {
				// Reads the data-format version of the chosen folder before anything is loaded.
				version = data.getDataVersion(m_path);

			// エラー
			} catch (ControlException e) {
				stateOfProgress.setError(m_no, e.getMessage());
				return;
			}

			// 検査完了
			stateOfProgress.end(m_no);
			// The DataVersion is passed as the result object, and VerChkHandler casts msg.obj back
			// to DataVersion.
			stateOfProgress.setMessage(m_no, 0, 0, version);
		}

	}

	/**
	 * 家計簿CSV変換スレッド
	 */
	private class ConvertTask extends Thread {
		/**
		 * CSVパス
		 */
		private final FileContract m_path;
		
		/**
		 * 月
		 */
		private final int m_month;
		
		/**
		 * 前後半分
		 */
		private final boolean m_is_second_half;

		/**
		 * 銀行
		 */
		private final String m_bank;
		
		/**
		 * 自分の管理No.
		 */
		private final int m_no;


		/**
		 * コンストラクタ
		 * 
		 * @param path CSVパス
		 * @param month 月
		 * @param is_second_half 前後半分
		 * @param bank 銀行
		 */
		private ConvertTask(FileContract path, int month, boolean is_second_half, String bank) {
			m_path = path;
			m_month = month;
			m_is_second_half = is_second_half;
			m_bank = bank;

			// スレッド状態管理を準備
			StateOfProgress stateOfProgress = ((KodukaiApp)getApplication()).getData().getStateOfProgress();
			// One number covers both steps, convert then load, so a single progress dialog follows
			// the whole job.
			m_no = stateOfProgress.clear();
		}


		/**
		 * 自分の管理No.を取得します。
		 * 
		 * @return 自分の管理No.
		 */
		private int getStateNo() {
			return m_no;
		}

		/**
		 * 実行
		 */
		@Override
		public void run() {

			DataMgr data = ((KodukaiApp)getApplication()).getData();
			StateOfProgress stateOfProgress = data.getStateOfProgress();


			try {
				// 家計簿変換
				data.convertData(m_path, m_month, m_is_second_half, m_bank);

				// 読み込み
				data.loadDefine(m_path, m_no);


				// 読込完了
				stateOfProgress.end(m_no);
				stateOfProgress.setMessage(m_no, 0, 0, null);
			// エラー
			} catch (ControlException e) {
				stateOfProgress.setError(m_no, e.getMessage());
			}
		}
	}



	/******************************** ダイアログハンドラー ********************************/

	/**
	 * バージョンチェック終了後処理
	 */
	private class VerChkHandler implements Handler.Callback {

		/**
		 * The folder that was checked; it is either loaded directly or passed on to the conversion
		 * dialog.
		 */
		private final FileContract m_path;

		/**
		 * コンストラクタ
		 *
		 * @param path
		 */
		private VerChkHandler(FileContract path) {
			m_path = path;
		}


		@Override
		public boolean handleMessage(Message msg) {

			// The watcher has finished, so the reference is dropped and onPause no longer stops
			// it.
			m_progress_task = null;

			DataVersion version = (DataVersion)msg.obj;

			// 旧バージョン
			if (DataVersion.VER120 !=  version) {
				// Set because a conversion dialog opens; its cancel paths clear it, and its OK
				// goes through convert.
				m_is_dlg_opening = true;

				// バージョンに応じたダイアログを出す
				if (DataVersion.VER100_BANK == version) {
					NewWithBankDlgFragment.show(getSupportFragmentManager(), m_path, m_is_start);
				} else {
					NewDlgFragment.show(getSupportFragmentManager(), m_path, m_is_start);
				}

			// 新バージョンなら読み込み
			} else {
				// 読込スレッドを作成して起動
				LoadTask task = new LoadTask(m_path);
				task.start();

				// 読込ダイアログ
				LoadProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo());
			}
			return true;
		}
	}

	/**
	 * エラー表示
	 */
	private class OpenErrRunnable implements Runnable {
		/**
		 * The state number whose error message is shown.
		 */
		private final int m_no;


		private OpenErrRunnable(int state_no) {
			m_no = state_no;
		}


		@Override
		public void run() {

			// The watcher has finished, so the reference is dropped, as in the success handlers.
			m_progress_task = null;

			// ダイアログ
			DataMgr data = ((KodukaiApp)getApplication()).getData();
			// m_is_start is passed on, so if no book is loaded yet, closing the error leads back
			// to the folder picker instead of an empty menu.
			m_is_dlg_opening = true;
			ShowMsgDlgFragment.show(getSupportFragmentManager(), "エラー", data.getStateOfProgress().getErrorMessage(m_no), m_is_start);
		}
	}

	/**
	 * データフォルダ表示設定
	 * ・フォルダ名を表示し、読込済みにする
	 */
	private class SetFnameHandler implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {

			// The load finished, so the watcher reference is cleared before the view is updated.
			m_progress_task = null;

			// データフォルダアドレス取得
			DataMgr data = ((KodukaiApp)getApplication()).getData();
			// Reads the path from DataMgr after the load, so a newly chosen or converted folder is
			// shown.
			m_txt_fname.setText(data.getPath().getDisplayPath());
			// A new name starts scrolled to its beginning rather than keeping the old offset.
			m_sv_fname.scrollTo(0, 0);

			// From here on, cancelling a picker or dialog no longer closes the app.
			m_is_start = true;
			return true;
		}
	}

	/**
	 * ファイル名スクロール位置設定
	 */
	private class FNameScroll implements Runnable {
		private final int m_x;


		private FNameScroll(int x) {
			m_x = x;
		}


		@Override
		public void run() {
			// Runs from post in onRestoreInstanceState; the Y offset is always 0 because the view
			// scrolls only horizontally.
			m_sv_fname.scrollTo(m_x, 0);
		}
	}



	/******************************** ダイアログフラグメント ********************************/

	/**
	 * 家計簿読込ダイアログフラグメント
	 */
	public static class LoadProgressDlgFragment
			extends DialogFragment
	{

		/**
		 * 自分の管理No.保持キー
		 */
		private static final String KEY_STATE_NO = "state_no";


		/**
		 * 生成
		 *
		 * @param bundle
		 * @return ダイアログ
		 */
		@Override
		public Dialog onCreateDialog(Bundle bundle) {
			// ProgressDLG
			ProgressDlg dlg = new ProgressDlg(getActivity());
			dlg.setMessage("読込中");

			// The back key and taps outside cannot close the dialog, so loading cannot be left
			// half done from the UI.
			setCancelable(false);
			return dlg;
		}


		/**
		 * 開始
		 */
		@Override
		public void onStart() {
			// onStart also runs after a rotation or a return from pause, so a new watcher is built
			// each time for the state number kept in the arguments.
			super.onStart();

			// 引数からパラメータを受け取る
			Bundle args = getArguments();

			// 進捗監視を起動
			((KodukaiActivity)getActivity()).load((ProgressDlg) getDialog(), args.getInt(KEY_STATE_NO));
		}


		/**
		 * 表示
		 *
		 * @param manager フラグメントマネージャ
		 * @param state_no 自分の管理No.
		 */
		private static void show(FragmentManager manager, int state_no) {
			LoadProgressDlgFragment fragment = new LoadProgressDlgFragment();

			// パラメータセット
			Bundle bundle = new Bundle();
			// The state number is kept in the arguments, which survive recreation, so a restored
			// dialog keeps watching the same task.
			bundle.putInt(KEY_STATE_NO, state_no);
			fragment.setArguments(bundle);

			// 表示
			fragment.show(manager, LoadProgressDlgFragment.class.getSimpleName());
		}
	}

	/**
	 * バージョンチェックダイアログフラグメント
	 */
	public static class VerChkProgressDlgFragment
		extends DialogFragment
	{

		/**
		 * 自分の管理No.保持キー
		 */
		private static final String KEY_STATE_NO = "state_no";

		/**
		 * 家計簿パス保持キー
		 */
		private static final String KEY_PATH = "path";


		/**
		 * 生成
		 *
		 * @param bundle
		 * @return ダイアログ
		 */
		@Override
		public Dialog onCreateDialog(Bundle bundle) {
			// ProgressDLG
			ProgressDlg dlg = new ProgressDlg(getActivity());
			dlg.setMessage("読込中");

			// Not cancellable, like the load dialog.
			setCancelable(false);
			return dlg;
		}

		/**
		 * 開始
		 */
		@Override
		public void onStart() {
			// Rebuilds the folder from its saved Uri on every start before handing it to verchk.
			super.onStart();

			// 引数からパラメータを受け取る
			Bundle args = getArguments();

			// 進捗監視を起動
			((KodukaiActivity)getActivity()).verchk((ProgressDlg) getDialog(), args.getInt(KEY_STATE_NO), FileContract.getInstance(getActivity(), DeprecationClass.getUri(args, KEY_PATH)));
		}

		/**
		 * 表示
		 *
		 * @param manager フラグメントマネージャ
		 * @param state_no 自分の管理No.
		 * @param path 家計簿ディレクトリ
		 */
		private static void show(FragmentManager manager, int state_no, FileContract path) {
			VerChkProgressDlgFragment fragment = new VerChkProgressDlgFragment();

			// パラメータセット
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_STATE_NO, state_no);
			// The folder is stored as its Uri, a Parcelable, and rebuilt with
			// FileContract.getInstance on start.
			bundle.putParcelable(KEY_PATH, path.getUri());
			fragment.setArguments(bundle);

			// 表示
			fragment.show(manager, VerChkProgressDlgFragment.class.getSimpleName());
		}
	}

	/**
	 * 家計簿変換ダイアログ
	 */
	public static class NewDlgFragment
		extends DialogFragment
		implements
			CancelCheckDlgFragment.CloseCancelDialog
	{

		/**
		 * 家計簿CSVパス保持キー
		 */
		private static final String KEY_PATH = "path";

		/**
		 * 初回起動フラグ
		 */
		private static final String KEY_IS_START = "is start";


		// その他メンバ
		private FileContract m_path;


		/**
		 * 生成
		 *
		 * @param bundle
		 * @return ダイアログ
		 */
		@Override
		public Dialog onCreateDialog(Bundle bundle) {

			// 引数からパラメータを受け取る
			Bundle args = getArguments();
			// m_path is rebuilt here from the arguments, so it is set before OnOkClickListener can
			// use it, also after a recreation.
			m_path = FileContract.getInstance(getActivity(), DeprecationClass.getUri(args, KEY_PATH));

			// とりあえずDLG
			NewDlg dlg = new NewDlg(getActivity());

			// OK starts the conversion through the activity's convert.
			dlg.setButton(NewDlg.BUTTON_POSITIVE, "OK", new OnOkClickListener());
			// The plain cancel button closes without asking; the checked cancel uses the listener
			// set below.
			dlg.setButton(NewDlg.BUTTON_NEGATIVE, "キャンセル", new OnCancelClickListener());

			// The listener is handed to NewDlg; when it is called, CancelCheckDlgFragment opens in
			// this fragment's child manager.
			dlg.setShowCancelCheckListener(new ShowCancelCheckForNewDlgListener());

			return dlg;
		}


		@Override
		public void onCancel(DialogInterface dialog) {

			// アクティビティ側のダイアログ表示フラグをOffにする
			KodukaiActivity activity = (KodukaiActivity)getActivity();
			// Back or an outside tap ends the conversion dialog, so the activity's flag is cleared
			// here.
			activity.m_is_dlg_opening = false;

			// 初回起動時の処理
			if (!getArguments().getBoolean(KEY_IS_START)) {
				// Without a loaded book there is nothing to show, so the app closes; with one, the
				// current book stays.
				activity.finish();
			}
		}


		/************ 「いいえ」ダイアログの処理系 ************/

		/**
		 * 自分が出した「いいえ」ダイアログを閉じる
		 */
		@Override
		public void cancelCancelDialog() {
			((NewDlg)getDialog()).closeChildDialog();
		}

		/**
		 * 自分が出した「いいえ」ダイアログと自分を閉じる
		 */
		@Override
		public void applyCancelDialog() {
			// The child confirmation is closed first, then this dialog, so no child dialog is left
			// open.
			NewDlg dlg = (NewDlg)getDialog();

			// キャンセル確認ダイアログ削除
			dlg.closeChildDialog();

			// 自ダイアログを閉じる
			dlg.dismiss();


			// アクティビティ側のダイアログ表示フラグをOffにする
			KodukaiActivity activity = (KodukaiActivity)getActivity();
			activity.m_is_dlg_opening = false;

			// 初回起動時の処理
			if (!getArguments().getBoolean(KEY_IS_START)) {
				// Same startup rule as onCancel: finish only when no book has been loaded.
				activity.finish();
			}
		}


		/**
		 * 表示
		 *
		 * @param manager フラグメントマネージャ
		 * @param path 家計簿パス
		 * @param is_start 初回起動フラグ
		 */
		private static void show(FragmentManager manager, FileContract path, boolean is_start) {
			NewDlgFragment fragment = new NewDlgFragment();

			// パラメータセット
			final Bundle args = new Bundle();
			args.putParcelable(KEY_PATH, path.getUri());
			// The first-launch state is kept in the arguments, so every close path can decide
			// whether to finish the activity, also after a recreation.
			args.putBoolean(KEY_IS_START, is_start);
			fragment.setArguments(args);

			// 表示
			fragment.show(manager, NewDlgFragment.class.getSimpleName());
		}

		/**
		 * OKボタン
		 *
		 */
		private class OnOkClickListener implements DialogInterface.OnClickListener {
			/**
			 * コンストラクタ
			 */
			private OnOkClickListener() {}


			/**
			 * OKボタン
			 *
			 * @param dialog 対象ダイアログ
			 * @param id 対象エレメントID
			 */
			public void onClick(DialogInterface dialog, int id) {
				NewDlg dlg = (NewDlg)dialog;

				// 変換処理を起動
				KodukaiActivity activity = (KodukaiActivity)getActivity();
				// A plain conversion has no bank, so null is passed; convert starts ConvertTask
				// and the load progress dialog.
				activity.convert(m_path, dlg.getMonth(), dlg.isSecondHalf(), null);
			}
		}

		/**
		 * キャンセルでもう一つダイアログを出す（チェックあり）
		 */
		private class ShowCancelCheckForNewDlgListener implements CancelCheckDlgFragment.ShowCancelCheckListener {

			/**
			 * コンストラクタ
			 */
			private ShowCancelCheckForNewDlgListener() {}


			/**
			 * ダイアログを出す
			 */
			public void show() {
				// The child fragment manager ties the confirmation to this dialog's lifecycle.
				CancelCheckDlgFragment.show(getChildFragmentManager());
			}
		}

		/**
		 * キャンセルボタン（チェックなし）
		 */
		private class OnCancelClickListener implements DialogInterface.OnClickListener {

			/**
			 * コンストラクタ
			 */
			private OnCancelClickListener() {}


			/**
			 * キャンセル処理
			 */
			public void onClick(DialogInterface dialog, int id) {

				// アクティビティ側のダイアログ表示フラグをOffにする
				KodukaiActivity activity = (KodukaiActivity)getActivity();
				// The unchecked cancel applies the same close rules as onCancel.
				activity.m_is_dlg_opening = false;

				// 初回起動時の処理
				if (!getArguments().getBoolean(KEY_IS_START)) {
					activity.finish();
				}
			}
		}

	}

	/**
	 * 銀行付き家計簿変換ダイアログ
	 */
	public static class NewWithBankDlgFragment
		extends DialogFragment
		implements	CancelCheckDlgFragment.CloseCancelDialog
	{

		/**
		 * 家計簿CSVパス保持キー
		 */
		private static final String KEY_PATH = "path";

		/**
		 * 初回起動フラグ
		 */
		private static final String KEY_IS_START = "is start";


		// その他メンバ
		private FileContract m_path;


		/**
		 * 生成
		 *
		 * @param bundle
		 * @return ダイアログ
		 */
		@Override
		public Dialog onCreateDialog(Bundle bundle) {

			// 引数からパラメータを受け取る
			Bundle args = getArguments();
			// Same setup as NewDlgFragment, but with the bank-aware dialog.
			m_path = FileContract.getInstance(getActivity(), DeprecationClass.getUri(args, KEY_PATH));

			// とりあえずDLG
			NewWithBankDlg dlg = new NewWithBankDlg(getActivity());

			dlg.setButton(NewWithBankDlg.BUTTON_POSITIVE, "OK", new OnOkClickListener());
			dlg.setButton(NewWithBankDlg.BUTTON_NEGATIVE, "キャンセル", new OnCancelClickListener());

			// Works like the NewDlgFragment listener, with NewWithBankDlg as the owner of the
			// child dialog.
			dlg.setShowCancelCheckListener(new ShowCancelCheckForNewWithBankDlgListener());

			return dlg;
		}


		@Override
		public void onCancel(DialogInterface dialog) {

			// アクティビティ側のダイアログ表示フラグをOffにする
			KodukaiActivity activity = (KodukaiActivity)getActivity();
			// Clears the flag and applies the startup finish rule, as in NewDlgFragment.
			activity.m_is_dlg_opening = false;

			// 初回起動時の処理
			if (!getArguments().getBoolean(KEY_IS_START)) {
				activity.finish();
			}
		}


		/************ 「いいえ」ダイアログの処理系 ************/

		/**
		 * 自分が出した「いいえ」ダイアログを閉じる
		 */
		@Override
		public void cancelCancelDialog() {
			((NewWithBankDlg)getDialog()).closeChildDialog();
		}

		/**
		 * 自分が出した「いいえ」ダイアログと自分を閉じる
		 */
		@Override
		public void applyCancelDialog() {
			// Closes the child confirmation before dismissing itself.
			NewWithBankDlg dlg = (NewWithBankDlg)getDialog();

			// キャンセル確認ダイアログ削除
			dlg.closeChildDialog();

			// 自ダイアログを閉じる
			dlg.dismiss();


			// アクティビティ側のダイアログ表示フラグをOffにする
			KodukaiActivity activity = (KodukaiActivity)getActivity();
			activity.m_is_dlg_opening = false;

			// 初回起動時の処理
			if (!getArguments().getBoolean(KEY_IS_START)) {
				// The app closes only when no book has been loaded yet.
				activity.finish();
			}
		}


		/************ メンバ系 ************/

		/**
		 * 表示
		 *
		 * @param manager フラグメントマネージャ
		 * @param path 家計簿パス
		 * @param is_start 初回起動フラグ
		 */
		private static void show(FragmentManager manager, FileContract path, boolean is_start) {
			NewWithBankDlgFragment fragment = new NewWithBankDlgFragment();

			// パラメータセット
			final Bundle args = new Bundle();
			args.putParcelable(KEY_PATH, path.getUri());
			// Stored for the cancel paths, as in NewDlgFragment.
			args.putBoolean(KEY_IS_START, is_start);
			fragment.setArguments(args);

			// 表示
			fragment.show(manager, NewWithBankDlgFragment.class.getSimpleName());
		}

		/**
		 * OKボタン
		 *
		 */
		private class OnOkClickListener implements DialogInterface.OnClickListener {
			/**
			 * コンストラクタ
			 */
			private OnOkClickListener() {}


			/**
			 * OKボタン
			 *
			 * @param dialog 対象ダイアログ
			 * @param id 対象エレメントID
			 */
			public void onClick(DialogInterface dialog, int id) {
				NewWithBankDlg dlg = (NewWithBankDlg)dialog;

				// 変換処理を起動
				KodukaiActivity activity = (KodukaiActivity)getActivity();
				// Unlike NewDlgFragment, passes the bank chosen in the dialog to the conversion.
				activity.convert(m_path, dlg.getMonth(), dlg.isSecondHalf(), dlg.getBank());
			}
		}


		/**
		 * キャンセルでもう一つダイアログを出す（チェックあり）
		 */
		private class ShowCancelCheckForNewWithBankDlgListener implements CancelCheckDlgFragment.ShowCancelCheckListener {

			/**
			 * コンストラクタ
			 */
			private ShowCancelCheckForNewWithBankDlgListener() {}


			/**
			 * ダイアログを出す
			 */
			public void show() {
				// Shown in this fragment's child manager, as in NewDlgFragment.
				CancelCheckDlgFragment.show(getChildFragmentManager());
			}
		}

		/**
		 * キャンセルボタン（チェックなし）
		 */
		private class OnCancelClickListener implements DialogInterface.OnClickListener {

			/**
			 * コンストラクタ
			 */
			private OnCancelClickListener() {}


			/**
			 * キャンセル処理
			 */
			public void onClick(DialogInterface dialog, int id) {

				// アクティビティ側のダイアログ表示フラグをOffにする
				KodukaiActivity activity = (KodukaiActivity)getActivity();
				// Same close rules as onCancel.
				activity.m_is_dlg_opening = false;

				// 初回起動時の処理
				if (!getArguments().getBoolean(KEY_IS_START)) {
					activity.finish();
				}
			}
		}

	}

	/**
	 * 終了チェックダイアログフラグメント
	 */
	public static class FinishCheckDlgFragment
		extends DialogFragment
	{

		/**
		 * 生成
		 *
		 * @param bundle
		 * @return ダイアログ
		 */
		@Override
		public Dialog onCreateDialog(Bundle bundle) {
			// とりあえずDLG
			AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
			dlg.setTitle("確認");
			dlg.setMessage("終了しますか？");
			// "はい" finishes the activity, so the flag is not cleared on that path.
			dlg.setPositiveButton("はい", new OnFinishOk());
			// The neutral button carries "いいえ", which only clears the flag and keeps the app open.
			dlg.setNeutralButton("いいえ", new OnFinishNo());
			return dlg.create();
		}


		@Override
		public void onCancel(DialogInterface dialog) {

			// アクティビティ側のダイアログ表示フラグをOffにする
			((KodukaiActivity)getActivity()).m_is_dlg_opening = false;

			super.onCancel(dialog);
		}


		/**
		 * 表示
		 *
		 * @param manager フラグメントマネージャ
		 */
		public static void show(FragmentManager manager) {
			FinishCheckDlgFragment fragment = new FinishCheckDlgFragment();

			// 表示
			fragment.show(manager, FinishCheckDlgFragment.class.getSimpleName());
		}

		/**
		 * 「はい」ボタン
		 * 
		 */
		private class OnFinishOk implements DialogInterface.OnClickListener {
			/**
			 * コンストラクタ
			 */
			private OnFinishOk() {}

			/**
			 * 「はい」ボタン
			 * 
			 * @param dialog
			 * @param whichButton
			 */
			public void onClick(DialogInterface dialog, int whichButton) {
				// 終了
				getActivity().finish();
			}
		}


		/**
		 * 「いいえ」ボタン
		 * 
		 */
		private class OnFinishNo implements DialogInterface.OnClickListener {
			/**
			 * コンストラクタ
			 */
			private OnFinishNo() {}


			/**
			 * 「いいえ」ボタン
			 * 
			 * @param dialog ダイアログ
			 * @param whichButton ボタン番号
			 */
			public void onClick(DialogInterface dialog, int whichButton) {

				// アクティビティ側のダイアログ表示フラグをOffにする
				((KodukaiActivity)getActivity()).m_is_dlg_opening = false;
			}
		}
	}


	/**
	 * バージョン情報ダイアログフラグメント
	 */
	public static class VersionDlgFragment
		extends DialogFragment
	{

		/**
		 * 生成
		 *
		 * @param bundle
		 * @return ダイアログ
		 */
		@Override
		public Dialog onCreateDialog(Bundle bundle) {
			// The dialog closes through cancel, and onCancel below clears the flag.
			return new VersionDlg(getActivity());
		}


		@Override
		public void onCancel(DialogInterface dialog) {

			// アクティビティ側のダイアログ表示フラグをOffにする
			((KodukaiActivity)getActivity()).m_is_dlg_opening = false;

			super.onCancel(dialog);
		}


		/**
		 * 表示
		 *
		 * @param manager フラグメントマネージャ
		 */
		private static void show(FragmentManager manager) {
			VersionDlgFragment fragment = new VersionDlgFragment();

			// 表示
			fragment.show(manager, VersionDlgFragment.class.getSimpleName());
		}
	}


	/**
	 * メッセージ表示ダイアログフラグメント
	 */
	public static class ShowMsgDlgFragment
		extends DialogFragment
	{

		/**
		 * タイトル保持キー
		 */
		private static final String KEY_TITLE = "title";

		/**
		 * メッセージ保持キー
		 */
		private static final String KEY_MESSAGE = "message";

		/**
		 * 初回起動フラグ
		 */
		private static final String KEY_IS_START = "is start";


		/**
		 * 生成
		 *
		 * @param bundle
		 * @return ダイアログ
		 */
		@Override
		public Dialog onCreateDialog(Bundle bundle) {
			// とりあえずDLG
			AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());

			// 引数からパラメータを受け取る
			Bundle args = getArguments();

			dlg.setTitle(args.getString(KEY_TITLE));
			dlg.setMessage(args.getString(KEY_MESSAGE));
			// The first-launch state is copied into the button listener, so OK and cancel act the
			// same way.
			boolean is_start = args.getBoolean(KEY_IS_START);
			dlg.setPositiveButton("OK", new OnMsgOk(is_start));
			return dlg.create();
		}


		@Override
		public void onCancel(DialogInterface dialog) {

			// Handles closing by back or an outside tap.
			KodukaiActivity activity = (KodukaiActivity)getActivity();

			// アクティビティ側のダイアログ表示フラグをOffにする
			activity.m_is_dlg_opening = false;

			// 初回起動時の処理
			if (!getArguments().getBoolean(KEY_IS_START)) {
				// Before any book is loaded, closing the message reopens the folder picker, which
				// sets the flag again.
				activity.selectFolder();
			}
		}


		/**
		 * 表示
		 *
		 * @param manager フラグメントマネージャ
		 * @param title タイトル
		 * @param message メッセージ
		 * @param is_start 初回起動フラグ
		 */
		private static void show(FragmentManager manager, String title, String message, boolean is_start) {
			ShowMsgDlgFragment fragment = new ShowMsgDlgFragment();

			// パラメータセット
			final Bundle args = new Bundle();
			args.putString(KEY_TITLE, title);
			args.putString(KEY_MESSAGE, message);
			// Kept in the arguments so the choice survives a recreation of the dialog.
			args.putBoolean(KEY_IS_START, is_start);
			fragment.setArguments(args);

			// 表示
			fragment.show(manager, ShowMsgDlgFragment.class.getSimpleName());
		}


		/**
		 * OKボタン
		 *
		 */
		private class OnMsgOk implements DialogInterface.OnClickListener {

			/**
			 * A copy taken from the arguments, separate from the activity's own m_is_start.
			 */
			private final boolean m_is_start;


			/**
			 * コンストラクタ
			 * @param is_start 初回起動時表示か否か
			 */
			private OnMsgOk(boolean is_start) {
				m_is_start = is_start;
			}


			/**
			 * OKボタン
			 *
			 * @param dialog
			 * @param whichButton
			 */
			public void onClick(DialogInterface dialog, int whichButton) {
				KodukaiActivity activity = (KodukaiActivity)getActivity();

				// アクティビティ側のダイアログ表示フラグをOffにする
				activity.m_is_dlg_opening = false;

				// 初回起動時処理
				if (!m_is_start) {
					// Without a loaded book, OK goes back to the folder choice, for example after
					// a load error on first launch.
					activity.selectFolder();
				}
			}
		}

	}

}
