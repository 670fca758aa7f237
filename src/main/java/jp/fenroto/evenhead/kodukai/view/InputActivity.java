/*
 * Form for entering a new ledger entry or editing an existing one, stored through the
 * application-wide DataMgr. The kind spinner drives the rest: setCmbKind rebuilds the category and
 * bank lists, while the m_old_* and m_back_* fields hold the current and last accepted selections
 * so a cancelled name dialog can restore them. Confirming starts a worker thread that writes the
 * entry and reports into a numbered StateOfProgress slot. A non-cancelable progress DialogFragment
 * then starts a ProgressTask, which runs a main-looper Handler on success or an error Runnable
 * offering retry. One flag, m_is_dlg_opening, is shared by buttons, spinners and dialogs so only
 * one dialog opens at a time.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.fenroto.evenhead.common.CancelCheckDlgFragment;
import jp.fenroto.evenhead.common.DeprecationClass;
import jp.fenroto.evenhead.common.ExtendEditText;
import jp.fenroto.evenhead.common.ExtendNumEditText;
import jp.fenroto.evenhead.common.ExtendSpinner;
import jp.fenroto.evenhead.common.ProgressDlg;
import jp.fenroto.evenhead.common.ProgressTask;
import jp.fenroto.evenhead.common.StateOfProgress;
import jp.fenroto.evenhead.kodukai.KodukaiApp;
import jp.fenroto.evenhead.kodukai.R;
import jp.fenroto.evenhead.kodukai.data.Bank;
import jp.fenroto.evenhead.kodukai.data.Category;
import jp.fenroto.evenhead.kodukai.data.DataMgr;
import jp.fenroto.evenhead.kodukai.data.Kind;
import jp.fenroto.evenhead.kodukai.data.KodukaiData;
import jp.fenroto.evenhead.kodukai.excep.ControlException;

/**
 * 家計簿データ追加、変更Activity。
 */
public class InputActivity extends FragmentActivity implements CancelCheckDlgFragment.CloseCancelDialog {
	/**
	 * Bundle keys for onSaveInstanceState and setData's restore branch; each string is only a key
	 * and is never shown.
	 */
	private static final String KEY_DATE = "date";
	private static final String KEY_KIND = "kind";
	private static final String KEY_CMB_KIND_POPUP = "popup for combo kind";
	private static final String KEY_CMB_CATEGORY_POPUP = "popup for combo category";
	private static final String KEY_CMB_BANK_POPUP = "popup for combo bank";
	private static final String KEY_ADD_CATEGORY_NAME = "add category name";
	private static final String KEY_ADD_BANK_NAME = "add bank name";
	private static final String KEY_OLD_KIND = "old kind";
	private static final String KEY_BACK_KIND = "back kind";
	private static final String KEY_FNAME_SCROLL_X = "file name scroll-x";
	private static final String KEY_HAS_ADD_CATEGORY = "has add category";
	private static final String KEY_HAS_ADD_BANK = "has add bank";
	private static final String KEY_IS_OK_BTN_ENABLED = "is ok button enabled";
	private static final String KEY_OLD_BANK = "old bank";
	private static final String KEY_BACK_BANK = "back bank";
	private static final String KEY_OLD_CATEGORY = "old category";
	private static final String KEY_BACK_CATEGORY = "back category";
	private static final String KEY_RETRY = "retry";
	private static final String KEY_IS_MODIFY = "is modify";
	private static final String KEY_IS_DLG_OPENING = "is dialog opening";
	private static final String KEY_IS_CLICKED = "is clicked";
	/**
	 * Each pair works the same way: m_old_* is the position the spinner last reported and m_back_*
	 * the last accepted one, which a cancelled name dialog goes back to; -1 means nothing has been
	 * reported yet. For the kind, m_back_kind is the kind whose category and bank lists setCmbKind
	 * last finished building.
	 */
	private int m_old_kind = -1;	//現在選択中の種別
	private int m_back_kind = -1;	//選択前の種別
	private int m_old_bank = -1;	//現在選択中の銀行
	private int m_back_bank = -1;	//選択前の銀行
	private int m_old_category = -1;	//現在選択中の分類
	private int m_back_category = -1;	//選択前の分類
	/**
	 * Position of the edited entry in the list that data.getAllList(m_old_month) returns; read
	 * from the intent, 0 when absent, and sent back in the RESULT_OK intent.
	 */
	private int m_old_idx;
	/**
	 * Set by modifyData or reModifyData on the worker thread and put into the RESULT_OK intent by
	 * ModifyDataHandler.
	 */
	private int m_new_id;
	/**
	 * Month key from the intent that, with m_old_idx, locates the entry being edited.
	 */
	private Calendar m_old_month;
	private HorizontalScrollView m_sv_fname;
	private Button m_btn_date;
	private ExtendEditText m_edit_description;
	private ExtendSpinner m_cmb_kind;
	private ExtendSpinner m_cmb_category;
	private ExtendSpinner m_cmb_bank;
	private ExtendNumEditText m_edit_price;
	private Button m_btn_ok;
	/**
	 * Date of the entry; setDate replaces it with a new calendar on each change, and it is saved
	 * in the instance state and returned as the month extra.
	 */
	private Calendar m_date;
	/**
	 * Both adapters hold the stored names, at most one name added on this screen but not yet
	 * stored, and a trailing (追加) item that opens a name dialog; the listeners and the save and
	 * restore code rely on (追加) being last.
	 */
	private ArrayAdapter<String> m_adapter_category;
	private ArrayAdapter<String> m_adapter_bank;
	/**
	 * Set when a modify fails while data.isModify() is false; from then on set() uses
	 * ReModifyDataTask instead of ModifyDataTask.
	 */
	private boolean m_is_retry = false;
	private boolean m_is_new;
	/**
	 * True once the form has been edited, and from the start in new mode; onBackPressed then asks
	 * for confirmation instead of leaving.
	 */
	private boolean m_is_modify = false;
	/**
	 * Shared guard set before a dialog is shown and cleared by each way out of it; the OK and date
	 * buttons and back refuse to open another while it is true.
	 */
	private boolean m_is_dlg_opening = false;
	/**
	 * Guards the Cancel button against a second press; only SaveErrRunnable clears it again.
	 */
	private boolean m_is_clicked = false;
	/**
	 * Poller for the running worker; kept so onPause can stop it, and set to null by each success
	 * or error callback.
	 */
	private ProgressTask m_progress_task;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input);

		//フィールド作成
		m_sv_fname = (HorizontalScrollView)findViewById(R.id.sv_inp_fname);
		TextView txt_fname = (TextView) findViewById(R.id.txt_inp_fname);
		m_btn_date = (Button)findViewById(R.id.btn_inp_date);
		m_edit_description = (ExtendEditText) findViewById(R.id.edit_inp_description);
		m_cmb_kind = (ExtendSpinner) findViewById(R.id.cmb_inp_kind);
		m_cmb_category = (ExtendSpinner) findViewById(R.id.cmb_inp_category);
		m_cmb_bank = (ExtendSpinner) findViewById(R.id.cmb_inp_bank);
		m_edit_price = (ExtendNumEditText)findViewById(R.id.edit_inp_price);
		m_btn_ok = (Button)findViewById(R.id.btn_inp_ok);
		Button btn_cancel = (Button)findViewById(R.id.btn_inp_cancel);

		// The DataMgr lives on the application object, so it survives recreation of this activity
		// and is the same object the worker threads use.
		DataMgr data = ((KodukaiApp)getApplication()).getData();
		String file_name = data.getPath().getDisplayPath();
		txt_fname.setText(file_name);

		Intent intent = getIntent();
		// Initial file-name scroll from the intent, 0 when absent; onRestoreInstanceState posts
		// the saved offset after this one.
		int scroll_x = intent.getIntExtra(getString(R.string.IntentExtraFileNameScrollX), 0);
		// Posted rather than applied directly so the scroll runs after the view has been laid out,
		// when its content has a width to scroll into.
		m_sv_fname.post(new FNameScroll(scroll_x));
		//リスナー定義
		m_btn_date.setOnClickListener(new OnBtnDate());
		m_edit_description.addTextChangedListener(new OnEditDescription());

		//spinner（コンボボックス）作成
		ArrayList<String> list = new ArrayList<>();
		// The order of these six labels is the kind index used everywhere: 0 and 4 take the
		// in-category list, 1 and 5 the out-category list, 2 and 3 no category, and every index
		// above 1 takes a bank. setData's Kind list and getNewData's switch follow the same order.
		list.add("入金");
		list.add("出金");
		list.add("預金預入");
		list.add("預金引出");
		list.add("自動振込");
		list.add("自動引出");

		ArrayAdapter<String> adapter;
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_cmb_kind.setAdapter(adapter);	//コンボボックスにアダプタを設定
		//コンボボックスリスナー定義
		m_cmb_kind.setOnItemSelectedListener(new OnCmbKind());
		// Each ExtendSpinner gets its own SpinnerClickCheckListener, but all of them read and
		// write the one m_is_dlg_opening flag.
		m_cmb_kind.setClickCheckListener(new SpinnerClickCheckListener());
		m_cmb_category.setOnItemSelectedListener(new OnCmbCategory());
		m_cmb_category.setClickCheckListener(new SpinnerClickCheckListener());
		m_cmb_bank.setOnItemSelectedListener(new OnCmbBank());
		m_cmb_bank.setClickCheckListener(new SpinnerClickCheckListener());
		//リスナー定義
		m_edit_price.addTextChangedListener(new OnEditPrice());
		m_btn_ok.setOnClickListener(new OnOk());
		btn_cancel.setOnClickListener(new OnCancel());

		//データを参照設定
		setData(savedInstanceState);
	}

	/**
	 * Scrolls the file-name view to x; it is used from the view's message queue so it takes effect
	 * after layout.
	 */
	private class FNameScroll implements Runnable {
		private final int x;

		private FNameScroll(int x) {
			this.x = x;
		}

		@Override
		public void run() {
			m_sv_fname.scrollTo(x, 0);
		}
	}

	private class OnBtnDate implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Checked and set before showing, so a second tap before the dialog appears opens
			// nothing; the picker's buttons and onCancel clear it again.
			if (m_is_dlg_opening) return;
			m_is_dlg_opening = true;

			SetDateDlgFragment.show(getSupportFragmentManager(), m_date);
		}
	}

	private class OnEditDescription implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Any text change counts as an edit, including setText from setData or AddDataHandler;
			// setData resets the flag afterwards.
			m_is_modify = true;
			setEnabledOkButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	private class OnCmbKind implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			//選択はしたが変化が無い場合、何もしない。
			if (m_old_kind == pos) return;
			//戻した場合
			if (m_back_kind == pos) {
				// Returning to m_back_kind happens after backCmbKind has already rebuilt that
				// kind's lists and reinserted an unstored category name; rebuilding here would
				// drop that name, so only m_old_kind moves. The same path absorbs the first report
				// after setData's own setCmbKind in edit mode, so loading does not mark the form
				// changed.
				m_old_kind = pos;
				return;
			}
			m_is_modify = true;
			//setCmbKindは変更前の種別を参照するので、先に呼ぶ。
			setCmbKind(pos);

			// If setCmbKind opened the first-bank dialog, m_old_kind now holds the pending kind
			// while m_back_kind still holds the previous one, which backCmbKind returns to.
			m_old_kind = pos;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Lets each ExtendSpinner take part in the single-dialog rule by setting, reading and clearing
	 * m_is_dlg_opening.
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

	private class OnCmbCategory implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			//選択はしたが変化が無い場合、何もしない。
			if (pos == m_old_category) return;
			// Recorded before the branch, so while the name dialog is open a repeated report of
			// the (追加) position is ignored; m_back_category still holds the last real choice for
			// backCmbCategory.
			m_old_category = pos;
			//（追加）選択の場合
			if (pos == m_cmb_category.getCount() - 1) {
				// The last item is always (追加): with three stored categories and no unstored one
				// the count is 4, so position 3 opens the dialog.
				m_is_dlg_opening = true;
				CategoryNameDlgFragment.show(getSupportFragmentManager());
			} else {
				//戻した場合
				if (m_back_category == pos) return;
				m_is_modify = true;
				// A real pick becomes the position to go back to if a later (追加) choice is
				// cancelled.
				m_back_category = pos;
				setEnabledOkButton();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	private class OnCmbBank implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			//選択はしたが変化が無い場合、何もしない。
			if (pos == m_old_bank) return;
			// Same scheme as the category spinner, with m_back_bank as the position backCmbBank
			// restores.
			m_old_bank = pos;
			//（追加）選択の場合
			if (pos == m_cmb_bank.getCount() - 1) {
				// With two stored banks and no unstored one the count is 3, so position 2 is (追加)
				// and opens BankNameDlgFragment.
				m_is_dlg_opening = true;
				BankNameDlgFragment.show(getSupportFragmentManager());
			} else {
				//戻した場合
				if (m_back_bank == pos) return;
				m_is_modify = true;
				// Only the price decides OK, but the check is repeated so a change here keeps the
				// button in step.
				m_back_bank = pos;
				setEnabledOkButton();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	private class OnEditPrice implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// OK depends only on the price, so it is rechecked on every edit.
			m_is_modify = true;
			setEnabledOkButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	private class OnOk implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (m_is_dlg_opening) return;
			m_is_dlg_opening = true;

			// はい in the confirmation calls set(), which clears the flag and starts the worker; いいえ
			// and back only clear the flag.
			SetCheckDlgFragment.show(getSupportFragmentManager(), m_is_new);
		}
	}

	private class OnCancel implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses its own m_is_clicked guard, not the dialog flag, so it still works while no
			// dialog is open; SaveErrRunnable clears it so a failed save can be left again.
			if (m_is_clicked) return;
			m_is_clicked = true;

			// In new mode leaving first runs data.save() on a worker; the screen finishes from
			// SaveHandler after success, or stays with an error dialog after failure. In edit mode
			// it finishes at once.
			if (m_is_new) {
				SaveTask task = new SaveTask();
				task.start();
				SaveProgressDlgFragment.show(getSupportFragmentManager(),
						task.getStateNo());
				return;
			}
			Intent intent = new Intent();
			// Returned under the same extra onCreate read the initial offset from.
			intent.putExtra(getString(R.string.IntentExtraFileNameScrollX),
					m_sv_fname.getScrollX());
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	/**
	 * Progress dialog for SaveTask. The worker's slot number travels in the arguments, so after
	 * recreation onStart can start a fresh poller on the same StateOfProgress slot.
	 */
	public static class SaveProgressDlgFragment extends DialogFragment {
		private static final String KEY_STATE_NO = "state_no";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDlg dlg = new ProgressDlg(getActivity());
			dlg.setMessage("保存中");
			// Not cancelable, so back or an outside touch cannot hide it while the worker runs.
			this.setCancelable(false);
			return dlg;
		}

		@Override
		public void onStart() {
			super.onStart();

			Bundle args = getArguments();
			InputActivity act = (InputActivity) getActivity();
			ProgressDlg dlg = (ProgressDlg) getDialog();
			int state_no = args.getInt(KEY_STATE_NO);

			// onStart runs each time the fragment starts, including after onPause stopped the
			// previous ProgressTask, so the poller is rebuilt with the current dialog and
			// activity.
			act.save(dlg, state_no);
		}

		private static void show(FragmentManager manager, int state_no) {
			SaveProgressDlgFragment fragment = new SaveProgressDlgFragment();

			Bundle args = new Bundle();
			args.putInt(KEY_STATE_NO, state_no);
			fragment.setArguments(args);

			fragment.show(manager, SaveProgressDlgFragment.class.getSimpleName());
		}
	}//SaveProgressDlgFragment

	/**
	 * Same pattern for AddDataTask; addData clears the form through AddDataHandler on success.
	 */
	public static class AddProgressDlgFragment extends DialogFragment {
		private static final String KEY_STATE_NO = "state_no";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDlg dlg = new ProgressDlg(getActivity());
			dlg.setMessage("読込中");
			this.setCancelable(false);
			return dlg;
		}

		@Override
		public void onStart() {
			super.onStart();

			Bundle args = getArguments();
			InputActivity act = (InputActivity) getActivity();
			ProgressDlg dlg = (ProgressDlg) getDialog();
			int state_no = args.getInt(KEY_STATE_NO);

			act.addData(dlg, state_no);
		}

		private static void show(FragmentManager manager, int state_no) {
			AddProgressDlgFragment fragment = new AddProgressDlgFragment();

			Bundle args = new Bundle();
			args.putInt(KEY_STATE_NO, state_no);
			fragment.setArguments(args);

			fragment.show(manager, AddProgressDlgFragment.class.getSimpleName());
		}
	}//AddProgressDlgFragment

	/**
	 * Same pattern for ModifyDataTask and ReModifyDataTask; modifyData finishes the activity with
	 * RESULT_OK on success.
	 */
	public static class ModifyProgressDlgFragment extends DialogFragment {
		private static final String KEY_STATE_NO = "state_no";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDlg dlg = new ProgressDlg(getActivity());
			dlg.setMessage("読込中");
			this.setCancelable(false);
			return dlg;
		}

		@Override
		public void onStart() {
			super.onStart();

			Bundle args = getArguments();
			InputActivity act = (InputActivity) getActivity();
			ProgressDlg dlg = (ProgressDlg) getDialog();
			int state_no = args.getInt(KEY_STATE_NO);

			act.modifyData(dlg, state_no);
		}

		private static void show(FragmentManager manager, int state_no) {
			ModifyProgressDlgFragment fragment = new ModifyProgressDlgFragment();

			Bundle args = new Bundle();
			args.putInt(KEY_STATE_NO, state_no);
			fragment.setArguments(args);

			fragment.show(manager, ModifyProgressDlgFragment.class.getSimpleName());
		}
	}//ModifyProgressDlgFragment

	/**
	 * Same pattern for PatchTask started from the add error path; success is handled by
	 * AddDataHandler like a normal add.
	 */
	public static class AddPatchProgressDlgFragment extends DialogFragment {
		private static final String KEY_STATE_NO = "state_no";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDlg dlg = new ProgressDlg(getActivity());
			dlg.setMessage("修復中");
			this.setCancelable(false);
			return dlg;
		}

		@Override
		public void onStart() {
			super.onStart();

			Bundle args = getArguments();
			InputActivity act = (InputActivity) getActivity();
			ProgressDlg dlg = (ProgressDlg) getDialog();
			int state_no = args.getInt(KEY_STATE_NO);

			act.addPatch(dlg, state_no);
		}

		private static void show(FragmentManager manager, int state_no) {
			AddPatchProgressDlgFragment fragment = new AddPatchProgressDlgFragment();

			Bundle args = new Bundle();
			args.putInt(KEY_STATE_NO, state_no);
			fragment.setArguments(args);

			fragment.show(manager, AddPatchProgressDlgFragment.class.getSimpleName());
		}
	}//AddPatchProgressDlgFragment

	/**
	 * Same pattern for PatchTask started from the modify error path; modifyPatch with a dialog
	 * also clears m_is_dlg_opening, which modifyPatch() leaves set.
	 */
	public static class ModifyPatchProgressDlgFragment extends DialogFragment {
		private static final String KEY_STATE_NO = "state_no";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDlg dlg = new ProgressDlg(getActivity());
			dlg.setMessage("修復中");
			this.setCancelable(false);
			return dlg;
		}

		@Override
		public void onStart() {
			super.onStart();

			Bundle args = getArguments();
			InputActivity act = (InputActivity) getActivity();
			ProgressDlg dlg = (ProgressDlg) getDialog();
			int state_no = args.getInt(KEY_STATE_NO);

			act.modifyPatch(dlg, state_no);
		}

		private static void show(FragmentManager manager, int state_no) {
			ModifyPatchProgressDlgFragment fragment = new ModifyPatchProgressDlgFragment();

			Bundle args = new Bundle();
			args.putInt(KEY_STATE_NO, state_no);
			fragment.setArguments(args);

			fragment.show(manager, ModifyPatchProgressDlgFragment.class.getSimpleName());
		}
	}//ModifyPatchProgressDlgFragment

	/**
	 * Writes the data through data.save(). Like every task here it reserves its StateOfProgress
	 * slot in the constructor, on the UI thread, so getStateNo() is valid before start() and can
	 * be passed straight to the progress fragment.
	 */
	private class SaveTask extends Thread {
		private final int m_no;

		private SaveTask() {
			DataMgr data = ((KodukaiApp) getApplication()).getData();
			// clear() returns the slot number that run() reports into and the poller follows.
			m_no = data.getStateOfProgress().clear();
		}

		private int getStateNo() {
			return m_no;
		}

		@Override
		public void run() {
			DataMgr data = ((KodukaiApp) getApplication()).getData();
			StateOfProgress stat_prog = data.getStateOfProgress();

			try {
				data.save();
			} catch (ControlException e) {
				// On failure the slot gets the exception message and end() is not called; the
				// error Runnable later reads that message back with getErrorMessage.
				stat_prog.setError(m_no, e.getMessage());
				return;
			}
			// Success marks the slot ended before the message is reset.
			stat_prog.end(m_no);
			stat_prog.setMessage(m_no, 0, 0, null);
		}
	}

	private class AddDataTask extends Thread {
		private final int m_no;

		private AddDataTask() {
			DataMgr data = ((KodukaiApp) getApplication()).getData();
			m_no = data.getStateOfProgress().clear();
		}

		private int getStateNo() {
			return m_no;
		}

		@Override
		public void run() {
			DataMgr data = ((KodukaiApp) getApplication()).getData();
			StateOfProgress stat_prog = data.getStateOfProgress();
			KodukaiData kd;

			try {
				// getNewData may itself store a new category or bank, so those additions happen on
				// this thread before checkYear and addData run.
				kd = getNewData();
				data.checkYear(m_no, kd.getDate());
				data.addData(kd);
			} catch (ControlException e) {
				stat_prog.setError(m_no, e.getMessage());
				return;
			}

			stat_prog.end(m_no);
			stat_prog.setMessage(m_no, 0, 0, null);
		}
	}//AddDataTask

	/**
	 * Success of an add or an add-patch keeps the screen open for the next entry.
	 */
	private class AddDataHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			m_progress_task = null;
			// The form is reset to today, empty texts and kind 0. The setText calls fire the text
			// watchers, so m_is_modify ends true and OK ends disabled because the price is empty;
			// the category and bank lists are rebuilt only if the kind actually changes.
			m_date = Calendar.getInstance();
			String date = m_date.get(Calendar.YEAR) + "年" +
					(m_date.get(Calendar.MONTH) + 1) + "月" +
					m_date.get(Calendar.DATE) + "日";
			m_btn_date.setText(date);
			m_edit_description.setText("");
			m_cmb_kind.setSelection(0);
			m_edit_price.setText("");
			return true;
		}
	}//AddDataHandler

	/**
	 * Runs on the main looper when an add fails and shows the slot's message with retry, cancel
	 * and, when data.isModify() is false, 修復.
	 */
	private class AddErrRunnable implements Runnable {
		private final int m_no;

		private AddErrRunnable(int no) {
			m_no = no;
		}

		@Override
		public void run() {
			m_progress_task = null;

			DataMgr data = ((KodukaiApp) getApplication()).getData();
			ShowAddErrMsgDlgFragment.show(getSupportFragmentManager(),
					"エラー",
					data.getStateOfProgress().getErrorMessage(m_no));
		}
	}//AddErrRunnable

	private class ModifyDataTask extends Thread {
		private final int m_no;

		private ModifyDataTask() {
			DataMgr data = ((KodukaiApp) getApplication()).getData();
			m_no = data.getStateOfProgress().clear();
		}

		private int getStateNo() {
			return m_no;
		}

		@Override
		public void run() {
			DataMgr data = ((KodukaiApp) getApplication()).getData();
			StateOfProgress stat_prog = data.getStateOfProgress();
			KodukaiData kd, old_kd;

			try {
				kd = getNewData();
				// The original entry is looked up again from month and index at run time; the id
				// that modifyData returns is read later by ModifyDataHandler.
				old_kd = data.getAllList(m_old_month).get(m_old_idx);
				m_new_id = data.modifyData(m_no, old_kd, kd);
			} catch (ControlException e) {
				stat_prog.setError(m_no, e.getMessage());
				return;
			}

			stat_prog.end(m_no);
			stat_prog.setMessage(m_no, 0, 0, null);
		}
	}//ModifyDataTask

	/**
	 * Used by modifyRetry, and by set() once m_is_retry is true; only the new entry is passed,
	 * without the original.
	 */
	private class ReModifyDataTask extends Thread {
		private final int m_no;

		private ReModifyDataTask() {
			DataMgr data = ((KodukaiApp) getApplication()).getData();
			m_no = data.getStateOfProgress().clear();
		}

		private int getStateNo() {
			return m_no;
		}

		@Override
		public void run() {
			DataMgr data = ((KodukaiApp) getApplication()).getData();
			StateOfProgress stat_prog = data.getStateOfProgress();
			KodukaiData new_kd;

			try {
				new_kd = getNewData();
				m_new_id = data.reModifyData(m_no, new_kd);
			} catch (ControlException e) {
				stat_prog.setError(m_no, e.getMessage());
				return;
			}

			stat_prog.end(m_no);
			stat_prog.setMessage(m_no, 0, 0, null);
		}
	}//ReModifyDataTask

	private class ModifyDataHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			m_progress_task = null;

			// Success of a modify or a modify-patch: the new date as the month extra, the old
			// index, the new id and the file-name scroll go back with RESULT_OK.
			Intent intent = new Intent();
			intent.putExtra(getString(R.string.IntentExtraMonth),
					m_date);
			intent.putExtra(getString(R.string.IntentExtraIndex), m_old_idx);
			intent.putExtra(getString(R.string.IntentExtraNewId), m_new_id);
			intent.putExtra(getString(R.string.IntentExtraFileNameScrollX),
					m_sv_fname.getScrollX());
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
	}//ModifyDataHandler

	private class ModifyErrRunnable implements Runnable {
		private final int m_no;

		private ModifyErrRunnable(int no) {
			m_no = no;
		}

		@Override
		public void run() {
			m_progress_task = null;

			DataMgr data = ((KodukaiApp) getApplication()).getData();

			// When data.isModify() is false after the failure, later OK presses go through
			// ReModifyDataTask; the same condition adds 修復 to the dialog.
			if (!data.isModify()) {
				m_is_retry = true;
			}
			m_is_dlg_opening = true;
			ShowModifyErrMsgDlgFragment.show(getSupportFragmentManager(),
					"エラー",
					data.getStateOfProgress().getErrorMessage(m_no));
		}
	}//ModifyErrRunnable

	/**
	 * A successful save ends the screen with RESULT_CANCELED and the scroll offset, like leaving
	 * in edit mode.
	 */
	private class SaveHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			m_progress_task = null;

			Intent intent = new Intent();
			intent.putExtra(getString(R.string.IntentExtraFileNameScrollX),
					m_sv_fname.getScrollX());
			setResult(RESULT_CANCELED, intent);
			finish();
			return true;
		}
	}//SaveHandler

	private class SaveErrRunnable implements Runnable {
		private final int m_no;

		private SaveErrRunnable(int no) {
			m_no = no;
		}

		@Override
		public void run() {
			m_progress_task = null;
			// Re-enables the Cancel button so the user can try to leave again after closing the
			// dialog.
			m_is_clicked = false;

			DataMgr data = ((KodukaiApp) getApplication()).getData();
			m_is_dlg_opening = true;
			ShowSaveErrMsgDlgFragment.show(getSupportFragmentManager(),
					"エラー",
					data.getStateOfProgress().getErrorMessage(m_no));
		}
	}//SaveErrRunnable

	/**
	 * Shared worker for both 修復 paths: it builds the entry only to pass its date, with the slot
	 * number, to data.patchData. getNewData still runs in full, so an unstored category or bank
	 * name is stored here as well.
	 */
	private class PatchTask extends Thread {
		private final int m_no;

		private PatchTask() {
			DataMgr data = ((KodukaiApp) getApplication()).getData();
			m_no = data.getStateOfProgress().clear();
		}

		private int getStateNo() {
			return m_no;
		}

		@Override
		public void run() {
			DataMgr data = ((KodukaiApp) getApplication()).getData();
			StateOfProgress stat_prog = data.getStateOfProgress();
			KodukaiData kd;

			try {
				kd = getNewData();
				data.patchData(m_no, kd.getDate());
			} catch (ControlException e) {
				stat_prog.setError(m_no, e.getMessage());
				return;
			}

			stat_prog.end(m_no);
			stat_prog.setMessage(m_no, 0, 0, null);
		}
	}//PatchTask

	/**
	 * Failure of a 修復 from the add path; the dialog's retry runs the patch again, not the add.
	 */
	private class AddPatchErrRunnable implements Runnable {
		private final int m_no;

		private AddPatchErrRunnable(int no) {
			m_no = no;
		}

		@Override
		public void run() {
			m_progress_task = null;

			StateOfProgress stat_prog =
					((KodukaiApp) getApplication()).getData().getStateOfProgress();
			m_is_dlg_opening = true;
			ShowAddPatchErrDlgFragment.show(getSupportFragmentManager(),
					"エラー",
					stat_prog.getErrorMessage(m_no));
		}
	}//AddPatchErrRunnable

	/**
	 * Failure of a 修復 from the modify path; the dialog's retry runs modifyPatch again.
	 */
	private class ModifyPatchErrRunnable implements Runnable {
		private final int m_no;

		private ModifyPatchErrRunnable(int no) {
			m_no = no;
		}

		@Override
		public void run() {
			m_progress_task = null;

			StateOfProgress stat_prog =
					((KodukaiApp) getApplication()).getData().getStateOfProgress();
			m_is_dlg_opening = true;
			ShowModifyPatchErrDlgFragment.show(getSupportFragmentManager(),
					"エラー",
					stat_prog.getErrorMessage(m_no));
		}
	}//ModifyPatchErrRunnable

	/**
	 * Error dialog for a failed save: 再試行 calls saveRetry, while キャンセル and back only clear the
	 * dialog flag and leave the user on the form.
	 */
	public static class ShowSaveErrMsgDlgFragment extends DialogFragment {
		private static final String KEY_TITLE = "title";
		private static final String KEY_MESSAGE = "message";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			Bundle args = getArguments();
			builder.setTitle(args.getString(KEY_TITLE));
			builder.setMessage(args.getString(KEY_MESSAGE));
			builder.setPositiveButton("再試行", new OnSaveErrMsgRetry());
			builder.setNegativeButton("キャンセル", new OnCancelClickListener());
			return builder.create();
		}

		/**
		 * onCancel covers back and touches outside the dialog, which do not pass through the
		 * negative button.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			InputActivity act = (InputActivity) getActivity();
			act.m_is_dlg_opening = false;

			super.onCancel(dialog);
		}

		private static void show(FragmentManager manager, String title, String message) {
			ShowSaveErrMsgDlgFragment fragment = new ShowSaveErrMsgDlgFragment();

			Bundle args = new Bundle();
			args.putString(KEY_TITLE, title);
			args.putString(KEY_MESSAGE, message);
			fragment.setArguments(args);

			fragment.show(manager, ShowSaveErrMsgDlgFragment.class.getSimpleName());
		}

		class OnSaveErrMsgRetry implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.saveRetry();
			}
		}

		private class OnCancelClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.m_is_dlg_opening = false;
			}
		}
	}//ShowSaveErrMsgDlgFragment

	public static class ShowAddErrMsgDlgFragment extends DialogFragment {
		private static final String KEY_TITLE = "title";
		private static final String KEY_MESSAGE = "message";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			Bundle args = getArguments();
			builder.setTitle(args.getString(KEY_TITLE));
			builder.setMessage(args.getString(KEY_MESSAGE));
			builder.setPositiveButton("再試行", new OnAddErrMsgRetry());
			DataMgr data = ((KodukaiApp) getActivity().getApplication()).getData();
			// 修復 is offered only when data.isModify() is false, checked when the dialog is built,
			// so a rebuilt dialog reflects the state at that time.
			if (!data.isModify()) {
				builder.setNeutralButton("修復", new OnAddErrMsgPatch());
			}
			builder.setNegativeButton("キャンセル", new OnCancelClickListener());
			return builder.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			InputActivity act = (InputActivity) getActivity();
			act.m_is_dlg_opening = false;

			super.onCancel(dialog);
		}

		private static void show(FragmentManager manager, String title, String message) {
			ShowAddErrMsgDlgFragment fragment = new ShowAddErrMsgDlgFragment();

			Bundle args = new Bundle();
			args.putString(KEY_TITLE, title);
			args.putString(KEY_MESSAGE, message);
			fragment.setArguments(args);

			fragment.show(manager, ShowAddErrMsgDlgFragment.class.getSimpleName());
		}

		private class OnAddErrMsgRetry implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.addRetry();
			}
		}

		private class OnAddErrMsgPatch implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.addPatch();
			}
		}

		private class OnCancelClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.m_is_dlg_opening = false;
			}
		}
	}//ShowAddErrMsgDlgFragment

	/**
	 * Error dialog for a failed modify; retry always goes through modifyRetry and so through
	 * ReModifyDataTask, and 修復 follows the same isModify() rule as the add dialog.
	 */
	public static class ShowModifyErrMsgDlgFragment extends DialogFragment {
		private static final String KEY_TITLE = "title";
		private static final String KEY_MESSAGE = "message";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			Bundle args = getArguments();
			builder.setTitle(args.getString(KEY_TITLE));
			builder.setMessage(args.getString(KEY_MESSAGE));
			builder.setPositiveButton("再試行", new OnModifyErrMsgRetry());
			DataMgr data = ((KodukaiApp) getActivity().getApplication()).getData();
			if (!data.isModify()) {
				builder.setNeutralButton("修復", new OnModifyErrMsgPatch());
			}
			builder.setNegativeButton("キャンセル", new OnCancelClickListener());
			return builder.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			InputActivity act = (InputActivity) getActivity();
			act.m_is_dlg_opening = false;

			super.onCancel(dialog);
		}

		private static void show(FragmentManager manager, String title, String message) {
			ShowModifyErrMsgDlgFragment fragment = new ShowModifyErrMsgDlgFragment();

			Bundle args = new Bundle();
			args.putString(KEY_TITLE, title);
			args.putString(KEY_MESSAGE, message);
			fragment.setArguments(args);

			fragment.show(manager, ShowModifyErrMsgDlgFragment.class.getSimpleName());
		}

		class OnModifyErrMsgRetry implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.modifyRetry();
			}
		}

		class OnModifyErrMsgPatch implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.modifyPatch();
			}
		}

		private class OnCancelClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.m_is_dlg_opening = false;
			}
		}
	}//ShowModifyErrMsgDlgFragment

	/**
	 * Error dialog for a failed 修復 from the add path; retry repeats addPatch and no further 修復
	 * button is offered.
	 */
	public static class ShowAddPatchErrDlgFragment extends DialogFragment {
		private static final String KEY_TITLE = "title";
		private static final String KEY_MESSAGE = "message";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			Bundle args = getArguments();
			builder.setTitle(args.getString(KEY_TITLE));
			builder.setMessage(args.getString(KEY_MESSAGE));
			builder.setPositiveButton("再試行", new OnRetry());
			builder.setNegativeButton("キャンセル", new OnCancelClickListener());
			return builder.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			InputActivity act = (InputActivity) getActivity();
			act.m_is_dlg_opening = false;

			super.onCancel(dialog);
		}

		private static void show(FragmentManager manager, String title, String message) {
			ShowAddPatchErrDlgFragment fragment = new ShowAddPatchErrDlgFragment();

			Bundle args = new Bundle();
			args.putString(KEY_TITLE, title);
			args.putString(KEY_MESSAGE, message);
			fragment.setArguments(args);

			fragment.show(manager, ShowAddPatchErrDlgFragment.class.getSimpleName());
		}

		private class OnRetry implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.addPatch();
			}
		}

		private class OnCancelClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.m_is_dlg_opening = false;
			}
		}
	}//ShowAddPatchErrDlgFragment

	/**
	 * Error dialog for a failed 修復 from the modify path; retry repeats modifyPatch.
	 */
	public static class ShowModifyPatchErrDlgFragment extends DialogFragment {
		private static final String KEY_TITLE = "title";
		private static final String KEY_MESSAGE = "message";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			Bundle args = getArguments();
			builder.setTitle(args.getString(KEY_TITLE));
			builder.setMessage(args.getString(KEY_MESSAGE));
			builder.setPositiveButton("再試行", new OnRetry());
			builder.setNegativeButton("キャンセル", new OnCancelClickListener());
			return builder.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			InputActivity act = (InputActivity) getActivity();
			act.m_is_dlg_opening = false;

			super.onCancel(dialog);
		}

		private static void show(FragmentManager manager, String title, String message) {
			ShowModifyPatchErrDlgFragment fragment = new ShowModifyPatchErrDlgFragment();

			Bundle args = new Bundle();
			args.putString(KEY_TITLE, title);
			args.putString(KEY_MESSAGE, message);
			fragment.setArguments(args);

			fragment.show(manager, ShowModifyPatchErrDlgFragment.class.getSimpleName());
		}

		private class OnRetry implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.modifyPatch();
			}
		}

		private class OnCancelClickListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.m_is_dlg_opening = false;
			}
		}
	}//ShowModifyPatchErrDlgFragment

	/**
	 * Rebuilds the category and bank spinners for now_kind: kinds 0 and 4 use the in-category
	 * list, 1 and 5 the out-category list, 2 and 3 an empty disabled list, and kinds above 1 get
	 * the bank list while 0 and 1 get an empty disabled one. When a bank kind is chosen and no
	 * bank exists, it opens FirstBankNameDlgFragment instead of building the bank list and leaves
	 * m_back_kind unchanged so a cancel can return to it.
	 */
	private void setCmbKind(int now_kind) {
		DataMgr data = ((KodukaiApp)getApplication()).getData();
		ArrayList<Category> category_list;
		ArrayList<Bank> bank_list;
		String old_category_name = "";
		int old_category = -1;
		// Captures the category of the kind being left so backCmbKind can restore it if the
		// first-bank dialog is cancelled; kinds 2 and 3 have no category and leave -1 and an empty
		// name.
		if (m_old_kind != now_kind && m_old_kind != -1) {
			//旧分類取得
			if (m_old_kind == 2 || m_old_kind == 3) {
			} else {
				old_category = m_cmb_category.getSelectedItemPosition();
				if (m_old_kind == 0 || m_old_kind == 4) {
					// An unstored added name sits just before (追加): with 3 stored categories an
					// adapter of 5 items holds it at position 3, while 4 items means there is none
					// and the name stays empty.
					old_category_name = data.getInCategoryList().size() + 1 < m_adapter_category.getCount() ?
							m_cmb_category.getItemAtPosition(
									data.getInCategoryList().size()).toString() :
							"";
				} else {
					old_category_name = data.getOutCategoryList().size() + 1 < m_adapter_category.getCount() ?
							m_cmb_category.getItemAtPosition(
									data.getOutCategoryList().size()).toString() :
							"";
				}
			}
		}

		//分類Spinner
		ArrayList<String> category_name_list = new ArrayList<>();
		if (now_kind == 0 || now_kind == 4) {
			m_cmb_category.setEnabled(true);
			category_list = data.getInCategoryList();
			for (Category cat : category_list) {
				category_name_list.add(data.getInCategoryName(cat.getId()));
			}
			// (追加) is appended last, where the listeners, addCategory and the save code expect it.
			category_name_list.add("(追加)");
			m_adapter_category = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item,
					category_name_list);
			m_adapter_category.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			m_cmb_category.setAdapter(m_adapter_category);	//コンボボックスにアダプタを設定
		} else if (now_kind == 1 || now_kind == 5) {
			m_cmb_category.setEnabled(true);
			category_list = data.getOutCategoryList();
			for (Category cat : category_list) {
				category_name_list.add(data.getOutCategoryName(cat.getId()));
			}
			category_name_list.add("(追加)");
			m_adapter_category = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item,
					category_name_list);
			m_adapter_category.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			m_cmb_category.setAdapter(m_adapter_category);	//コンボボックスにアダプタを設定
		} else {
			m_adapter_category = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item,
					category_name_list);
			m_adapter_category.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			m_cmb_category.setAdapter(m_adapter_category);	//コンボボックスにアダプタを設定
			// Disabled after the empty adapter is set, so the spinner shows nothing for kinds 2
			// and 3.
			m_cmb_category.setEnabled(false);
		}
		//銀行Spinner
		ArrayList<String> bank_name_list = new ArrayList<>();
		if (now_kind > 1) {
			m_cmb_bank.setEnabled(true);
			bank_list = data.getBankList();
			//銀行が無い場合、最初の銀行名設定ダイアログを表示する。
			if (now_kind != m_back_kind && bank_list.isEmpty()) {
				// The first-bank dialog opens only when no bank is stored, the kind is not the
				// accepted one and it differs from m_old_kind. That last test is false after
				// recreation with the dialog already open, where the restored fragment is reused
				// instead of a second one being created.
				if (now_kind != m_old_kind) {
					m_is_dlg_opening = true;
					FirstBankNameDlgFragment.show(getSupportFragmentManager(),
							old_category, old_category_name);
				}
			} else {
				// Only a kind whose lists are fully built becomes m_back_kind, the target of later
				// reverts.
				m_back_kind = now_kind;
				for (Bank bnk : bank_list) {
					bank_name_list.add(bnk.getName());
				}
				bank_name_list.add("(追加)");
				m_adapter_bank = new ArrayAdapter<>(this,
						android.R.layout.simple_spinner_item,
						bank_name_list);
				m_adapter_bank.setDropDownViewResource(
						android.R.layout.simple_spinner_dropdown_item);
				m_cmb_bank.setAdapter(m_adapter_bank);	//コンボボックスにアダプタを設定
				// Rechecked because the price may already be valid when the lists change.
				setEnabledOkButton();
			}
		} else {
			// Cash kinds need no bank, so the kind is accepted at once with an empty, disabled
			// bank list.
			m_back_kind = now_kind;
			m_adapter_bank = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item,
					bank_name_list);
			m_adapter_bank.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			m_cmb_bank.setAdapter(m_adapter_bank);	//コンボボックスにアダプタを設定
			m_cmb_bank.setEnabled(false);
			setEnabledOkButton();
		}
	}

	/**
	 * Fills the form at creation from one of three sources: today's date in new mode, the stored
	 * entry in edit mode, or the saved bundle after recreation. The Kind list maps each spinner
	 * index to the stored Kind so an entry's kind can be turned into a position.
	 */
	private void setData(Bundle state) {
		//コレクション作成
		ArrayList<Kind> list = new ArrayList<>();
		list.add(Kind.KIND_CASH_IN);
		list.add(Kind.KIND_CASH_OUT);
		list.add(Kind.KIND_BANK_IN);
		list.add(Kind.KIND_BANK_OUT);
		list.add(Kind.KIND_ALL_IN);
		list.add(Kind.KIND_ALL_OUT);

		//インテントデータ取得
		Intent intent = getIntent();
		// New mode defaults to false, so an intent without the flag opens the edit path, which
		// needs the month and index extras.
		m_is_new = intent.getBooleanExtra(getString(R.string.IntentExtraIsNew), false);
		m_old_month = (Calendar) DeprecationClass.getSerializable(intent, getString(R.string.IntentExtraMonth));
		m_old_idx = intent.getIntExtra(getString(R.string.IntentExtraIndex), 0);
		KodukaiData kd;
		String date;
		int idx_cmb_kind;
		if (!m_is_new) {
			m_btn_ok.setText("変更");
		}
		if (state == null) {
			if (m_is_new) {
				//現在の日時を設定
				m_date = Calendar.getInstance();
				date = m_date.get(Calendar.YEAR) + "年" +
						(m_date.get(Calendar.MONTH) + 1) + "月" +
						m_date.get(Calendar.DATE) + "日";
				m_btn_date.setText(date);
				// In new mode only kind 0 is selected; setCmbKind runs when the spinner reports
				// that selection to OnCmbKind, while m_old_kind and m_back_kind are both still -1.
				m_cmb_kind.setSelection(0);
			} else {
				DataMgr data = ((KodukaiApp)getApplication()).getData();
				// Same lookup ModifyDataTask repeats later to find the original entry.
				kd = data.getAllList(m_old_month).get(m_old_idx);
				m_date = kd.getDate();
				date = m_date.get(Calendar.YEAR) + "年" +
						(m_date.get(Calendar.MONTH) + 1) + "月" +
						m_date.get(Calendar.DATE) + "日";
				m_btn_date.setText(date);
				m_edit_description.setText(kd.getDescription());
				m_edit_description.setSelection(kd.getDescription().length());
				// indexOf gives the spinner position because list follows the label order built in
				// onCreate.
				idx_cmb_kind = list.indexOf(kd.getKind());
				m_cmb_kind.setSelection(idx_cmb_kind);
				// Built here directly so the category and bank positions below can be applied; it
				// also sets m_back_kind, so the spinner's later report of the same kind is taken
				// as a revert and does not mark the form changed.
				setCmbKind(idx_cmb_kind);
				if (idx_cmb_kind != 2 && idx_cmb_kind != 3) {
					// Stored category values are spinner positions; setting m_back_category first
					// makes the spinner's report look like a revert, not an edit.
					m_back_category = kd.getCategory();
					m_cmb_category.setSelection(m_back_category);
				}
				if (idx_cmb_kind > 1) {
					// Stored bank numbers start at 1, with 0 used for cash kinds, so bank 2 is
					// position 1.
					m_back_bank = kd.getBank() - 1;
					m_cmb_bank.setSelection(m_back_bank);
				}
				m_edit_price.setText(String.valueOf(kd.getPrice()));
			}

			m_edit_description.requestFocus();
			// These run after the setText calls, whose watchers set m_is_modify and may enable OK.
			// An edit therefore starts unmodified with OK off until the user changes something,
			// while new mode counts as modified from the start.
			m_btn_ok.setEnabled(false);
			m_is_modify = m_is_new;
		} else {
			// After recreation the kind bookkeeping is restored before setCmbKind, which compares
			// now_kind against m_old_kind and m_back_kind.
			m_date = (Calendar)DeprecationClass.getSerializable(state, KEY_DATE);
			date = m_date.get(Calendar.YEAR) + "年" +
					(m_date.get(Calendar.MONTH) + 1) + "月" +
					m_date.get(Calendar.DATE) + "日";
			m_btn_date.setText(date);
			idx_cmb_kind = state.getInt(KEY_KIND);
			m_old_kind = state.getInt(KEY_OLD_KIND);
			m_back_kind = state.getInt(KEY_BACK_KIND);
			setCmbKind(idx_cmb_kind);
			// Puts an unstored category name back before (追加) so the list has the same items as
			// before when the spinners restore their selections.
			if (state.getBoolean(KEY_HAS_ADD_CATEGORY)) {
				String add_category = state.getString(KEY_ADD_CATEGORY_NAME);
				//(追加)の前に挿入する。
				int idx_add_category = m_adapter_category.getCount() - 1;
				m_adapter_category.insert(add_category, idx_add_category);
			}
			if (state.getBoolean(KEY_HAS_ADD_BANK)) {
				String add_bank = state.getString(KEY_ADD_BANK_NAME);
				//(追加)の前に挿入する。
				int idx_add_bank = m_adapter_bank.getCount() - 1;
				m_adapter_bank.insert(add_bank, idx_add_bank);
			}
			m_old_bank = state.getInt(KEY_OLD_BANK);
			m_back_bank = state.getInt(KEY_BACK_BANK);
			m_old_category = state.getInt(KEY_OLD_CATEGORY);
			m_back_category = state.getInt(KEY_BACK_CATEGORY);
		}

		// Default result for any finish that does not set one itself.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onBackPressed() {
		//変更状態
		if (m_is_modify) {
			// A modified form asks through CancelCheckDlgFragment, whose answer arrives in
			// applyCancelDialog or cancelCancelDialog; an unmodified one leaves like the Cancel
			// button but without its m_is_clicked guard.
			if (m_is_dlg_opening) return;
			m_is_dlg_opening = true;

			CancelCheckDlgFragment.show(getSupportFragmentManager());
		} else {
			//新規作成時
			if (m_is_new) {
				SaveTask task = new SaveTask();
				task.start();
				SaveProgressDlgFragment.show(getSupportFragmentManager(),
						task.getStateNo());
				return;
			}

			Intent intent = new Intent();
			intent.putExtra(getString(R.string.IntentExtraFileNameScrollX),
					m_sv_fname.getScrollX());
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops polling while the activity is paused; the worker thread keeps running, and the
		// progress fragment's onStart creates a new poller for the same slot when it next starts.
		if (m_progress_task != null) {
			m_progress_task.stopThread();
		}
	}

	@Override
	protected void onDestroy() {
		// Each spinner is told to close its own dialog before the activity is torn down.
		m_cmb_kind.closeDialog();
		m_cmb_category.closeDialog();
		m_cmb_bank.closeDialog();

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(KEY_FNAME_SCROLL_X, m_sv_fname.getScrollX());
		outState.putBundle(KEY_CMB_KIND_POPUP, m_cmb_kind.saveManagedDialogs());
		outState.putBundle(KEY_CMB_CATEGORY_POPUP, m_cmb_category.saveManagedDialogs());
		outState.putBundle(KEY_CMB_BANK_POPUP, m_cmb_bank.saveManagedDialogs());
		outState.putSerializable(KEY_DATE, m_date);
		// The kind index decides which stored list the unstored-name check compares against.
		int idx_cmb_kind = m_cmb_kind.getSelectedItemPosition();
		outState.putInt(KEY_KIND, idx_cmb_kind);
		DataMgr data = ((KodukaiApp)getApplication()).getData();
		ArrayList<Bank> bank_list;
		ArrayList<Category> category_list;
		if (idx_cmb_kind == 2 || idx_cmb_kind == 3) {
			outState.putBoolean(KEY_HAS_ADD_CATEGORY, false);
		} else {
			if (idx_cmb_kind == 0 || idx_cmb_kind == 4) {
				category_list = data.getInCategoryList();
			} else {
				category_list = data.getOutCategoryList();
			}
			// An adapter longer than the stored list plus (追加) holds an unstored added name at
			// position size: with 2 stored categories and a count of 4, the item at position 2 is
			// saved.
			if (category_list.size() + 1 < m_adapter_category.getCount()) {
				outState.putBoolean(KEY_HAS_ADD_CATEGORY, true);
				outState.putString(KEY_ADD_CATEGORY_NAME,
						m_cmb_category.getItemAtPosition(category_list.size()).toString());
			} else {
				outState.putBoolean(KEY_HAS_ADD_CATEGORY, false);
			}
		}
		// Same rule for banks, which exist only for kind positions above 1. After a recreation
		// with the first-bank dialog open, setCmbKind has built no bank adapter yet.
		if (idx_cmb_kind > 1 && m_adapter_bank != null) {
			bank_list = data.getBankList();
			if (bank_list.size() + 1 < m_adapter_bank.getCount()) {
				outState.putBoolean(KEY_HAS_ADD_BANK, true);
				outState.putString(KEY_ADD_BANK_NAME,
						m_cmb_bank.getItemAtPosition(bank_list.size()).toString());
			} else {
				outState.putBoolean(KEY_HAS_ADD_BANK, false);
			}
		} else {
			outState.putBoolean(KEY_HAS_ADD_BANK, false);
		}
		outState.putBoolean(KEY_IS_OK_BTN_ENABLED, m_btn_ok.isEnabled());
		outState.putInt(KEY_OLD_KIND, m_old_kind);
		outState.putInt(KEY_BACK_KIND, m_back_kind);
		outState.putInt(KEY_OLD_CATEGORY, m_old_category);
		outState.putInt(KEY_BACK_CATEGORY, m_back_category);
		outState.putInt(KEY_OLD_BANK, m_old_bank);
		outState.putInt(KEY_BACK_BANK, m_back_bank);
		outState.putBoolean(KEY_RETRY, m_is_retry);
		outState.putBoolean(KEY_IS_MODIFY, m_is_modify);
		outState.putBoolean(KEY_IS_DLG_OPENING, m_is_dlg_opening);
		outState.putBoolean(KEY_IS_CLICKED, m_is_clicked);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// onRestoreInstanceState runs after onCreate, so this posted scroll replaces the one taken
		// from the intent.
		m_sv_fname.post(new FNameScroll(savedInstanceState.getInt(KEY_FNAME_SCROLL_X)));
		m_cmb_kind
				.restoreManagedDialogs(savedInstanceState.getBundle(KEY_CMB_KIND_POPUP));
		m_cmb_category
				.restoreManagedDialogs(savedInstanceState.getBundle(KEY_CMB_CATEGORY_POPUP));
		m_cmb_bank
				.restoreManagedDialogs(savedInstanceState.getBundle(KEY_CMB_BANK_POPUP));
		// Read after super, which restores the views and can fire their listeners, so the saved OK
		// state and flags override what those listeners wrote.
		m_btn_ok.setEnabled(savedInstanceState.getBoolean(KEY_IS_OK_BTN_ENABLED));
		m_is_retry = savedInstanceState.getBoolean(KEY_RETRY);
		m_is_modify = savedInstanceState.getBoolean(KEY_IS_MODIFY);
		m_is_dlg_opening = savedInstanceState.getBoolean(KEY_IS_DLG_OPENING);
		m_is_clicked = savedInstanceState.getBoolean(KEY_IS_CLICKED);
	}

	/**
	 * Answers to the CancelCheckDlgFragment shown by onBackPressed: declining keeps the form,
	 * accepting leaves it as the Cancel button does.
	 */
	@Override
	public void cancelCancelDialog() {
		m_is_dlg_opening = false;
	}

	@Override
	public void applyCancelDialog() {
		m_is_dlg_opening = false;

		if (m_is_new) {
			SaveTask task = new SaveTask();
			task.start();
			SaveProgressDlgFragment.show(getSupportFragmentManager(),
					task.getStateNo());
			return;
		}
		Intent intent = new Intent();
		intent.putExtra(getString(R.string.IntentExtraFileNameScrollX),
				m_sv_fname.getScrollX());
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	//OKボタンの有効、無効を設定する。
	private void setEnabledOkButton() {
		boolean enabled;

		String price = m_edit_price.getText().toString();
		// Enabled only for a positive amount once commas are removed: 1,200 gives 1200 and enables
		// OK, while 0 or an empty field disables it. The text must otherwise be digits for
		// parseInt to succeed.
		enabled = !price.isEmpty() && Integer.parseInt(price.replace(",", "")) > 0;
		m_btn_ok.setEnabled(enabled);
	}

	/**
	 * Retry from the add error dialog starts a new AddDataTask with a new slot.
	 */
	private void addRetry() {
		m_is_dlg_opening = false;

		AddDataTask task = new AddDataTask();
		task.start();
		AddProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo());
	}

	/**
	 * Retry after a failed modify always uses ReModifyDataTask, whatever m_is_retry holds.
	 */
	private void modifyRetry() {
		m_is_dlg_opening = false;

		ReModifyDataTask task = new ReModifyDataTask();
		task.start();
		ModifyProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo());
	}

	/**
	 * Retry from the save error dialog; m_is_clicked was already cleared by SaveErrRunnable.
	 */
	private void saveRetry() {
		m_is_dlg_opening = false;

		SaveTask task = new SaveTask();
		task.start();
		SaveProgressDlgFragment.show(getSupportFragmentManager(),
				task.getStateNo());
	}

	/**
	 * Takes the name from the first-bank dialog and builds a bank list of just that name plus
	 * (追加), selecting it. The name is stored only later, when getNewData finds its position beyond
	 * the stored list. Setting m_back_kind to the current kind completes the kind change that
	 * setCmbKind left pending.
	 */
	private void addFirstBank(String bank_name) {
		//閉じる。
		m_is_dlg_opening = false;

		//ビューに入れる
		m_cmb_bank.setEnabled(true);
		ArrayList<String> bank_name_list = new ArrayList<>();
		bank_name_list.add(bank_name);
		bank_name_list.add("(追加)");

		m_adapter_bank = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item,
				bank_name_list);
		m_adapter_bank.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		m_cmb_bank.setAdapter(m_adapter_bank);	//コンボボックスにアダプタを設定

		//選択状況を反映
		m_back_bank = 0;
		m_cmb_bank.setSelection(m_back_bank);
		m_back_kind = m_cmb_kind.getSelectedItemPosition();

		setEnabledOkButton();
	}

	/**
	 * The list is rebuilt from the stored banks, so a previously added unstored name is replaced
	 * by this one. The new name lands at count - 2: with two stored banks the adapter holds 4
	 * items and position 2 is selected.
	 */
	private void addBank(String bank_name) {
		m_is_dlg_opening = false;

		//設定
		m_adapter_bank.clear();
		DataMgr data = ((KodukaiApp)getApplication()).getData();
		ArrayList<Bank> bank_list = data.getBankList();
		for (Bank bnk : bank_list) {
			m_adapter_bank.add(bnk.getName());
		}
		m_adapter_bank.add(bank_name);
		m_adapter_bank.add("(追加)");

		//選択状況を反映
		m_back_bank = m_adapter_bank.getCount() - 2;
		m_cmb_bank.setSelection(m_back_bank);
		setEnabledOkButton();
	}

	/**
	 * Same rebuild for categories, using the stored list that matches the current kind; for kinds
	 * 2 and 3 neither loop runs. With three stored categories the new name is selected at position
	 * 3.
	 */
	private void addCategory(String category_name) {
		m_is_dlg_opening = false;

		//設定
		m_adapter_category.clear();
		int kind = m_cmb_kind.getSelectedItemPosition();
		DataMgr data = ((KodukaiApp)getApplication()).getData();
		if (kind == 0 || kind == 4) {
			ArrayList<Category> category_list = data.getInCategoryList();
			for (Category cat : category_list) {
				m_adapter_category.add(data.getInCategoryName(cat.getId()));
			}
		} else if (kind == 1 || kind == 5) {
			ArrayList<Category> category_list = data.getOutCategoryList();
			for (Category cat : category_list) {
				m_adapter_category.add(data.getOutCategoryName(cat.getId()));
			}
		}
		m_adapter_category.add(category_name);
		m_adapter_category.add("(追加)");

		//選択状況を反映
		m_back_category = m_adapter_category.getCount() - 2;
		m_cmb_category.setSelection(m_back_category);
		setEnabledOkButton();
	}

	/**
	 * Undoes a kind change abandoned in the first-bank dialog: it reselects m_back_kind, rebuilds
	 * its lists directly, reinserts the unstored category name captured by setCmbKind and
	 * reselects the old category. OnCmbKind then sees the returned kind as a revert and does not
	 * rebuild again.
	 */
	private void backCmbKind(int old_category, String old_category_name) {
		m_is_dlg_opening = false;

		m_cmb_kind.setSelection(m_back_kind);
		setCmbKind(m_back_kind);
		if (!old_category_name.isEmpty()) {
			m_adapter_category.insert(old_category_name, m_adapter_category.getCount() - 1);
		}
		m_cmb_category.setSelection(old_category);
	}

	/**
	 * Puts the bank spinner back after (追加) was picked and the name dialog closed without a name;
	 * OnCmbBank then sees m_back_bank and marks nothing as changed.
	 */
	private void backCmbBank() {
		m_is_dlg_opening = false;

		m_cmb_bank.setSelection(m_back_bank);
	}

	/**
	 * Same for the category spinner, returning to m_back_category.
	 */
	private void backCmbCategory() {
		m_is_dlg_opening = false;

		m_cmb_category.setSelection(m_back_category);
	}

	/**
	 * The month is zero-based as the date picker delivers it, so month 0 is shown as 1月. The
	 * calendar is replaced rather than changed, so a Calendar already passed to a dialog or an
	 * intent keeps its value.
	 */
	private void setDate(int year, int month, int dayOfMonth) {
		m_is_modify = true;
		m_date = new GregorianCalendar(year, month, dayOfMonth);
		String date = year + "年" +
				(month + 1) + "月" +
				dayOfMonth + "日";
		m_btn_date.setText(date);
		setEnabledOkButton();
	}

	/**
	 * Runs on はい of the confirmation: new mode adds, edit mode modifies, or re-modifies once
	 * m_is_retry is set. Each task reserves its slot before the progress fragment is shown with
	 * that number.
	 */
	private void set() {
		m_is_dlg_opening = false;

		if (m_is_new) {
			AddDataTask task = new AddDataTask();
			task.start();
			AddProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo());
		} else {
			if (m_is_retry) {
				ReModifyDataTask task = new ReModifyDataTask();
				task.start();
				ModifyProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo());
			} else {
				ModifyDataTask task = new ModifyDataTask();
				task.start();
				ModifyProgressDlgFragment.show(getSupportFragmentManager(), task.getStateNo());
			}
		}
	}

	/**
	 * Called from the progress fragment's onStart: wraps the dialog, the slot and the shared
	 * StateOfProgress in a ProgressTask whose success Handler runs on the main looper, and keeps
	 * it so onPause can stop it.
	 */
	private void addData(ProgressDlg dlg, int state_no) {
		DataMgr data = ((KodukaiApp) getApplication()).getData();
		m_progress_task = new ProgressTask(dlg,
				state_no,
				data.getStateOfProgress(),
				new Handler(Looper.getMainLooper(), new AddDataHandler()),
				new AddErrRunnable(state_no));
		m_progress_task.start();
	}

	/**
	 * Same wiring for a modify; success finishes through ModifyDataHandler, failure opens the
	 * modify error dialog.
	 */
	private void modifyData(ProgressDlg dlg, int state_no) {
		DataMgr data = ((KodukaiApp) getApplication()).getData();
		m_progress_task = new ProgressTask(dlg,
				state_no,
				data.getStateOfProgress(),
				new Handler(Looper.getMainLooper(), new ModifyDataHandler()),
				new ModifyErrRunnable(state_no));
		m_progress_task.start();
	}

	/**
	 * Same wiring for a save; success finishes through SaveHandler.
	 */
	private void save(ProgressDlg dlg, int state_no) {
		DataMgr data = ((KodukaiApp) getApplication()).getData();
		m_progress_task = new ProgressTask(dlg,
				state_no,
				data.getStateOfProgress(),
				new Handler(Looper.getMainLooper(), new SaveHandler()),
				new SaveErrRunnable(state_no));
		m_progress_task.start();
	}

	/**
	 * 修復 chosen from the add error dialog, and the retry of a failed patch from that path.
	 */
	private void addPatch() {
		m_is_dlg_opening = false;

		PatchTask task = new PatchTask();
		task.start();
		AddPatchProgressDlgFragment.show(getSupportFragmentManager(),
				task.getStateNo());
	}

	/**
	 * A successful patch is handled like a completed add and clears the form.
	 */
	private void addPatch(ProgressDlg dlg, int state_no) {
		StateOfProgress stat_prog =
				((KodukaiApp) getApplication()).getData().getStateOfProgress();
		m_progress_task = new ProgressTask(dlg,
				state_no,
				stat_prog,
				new Handler(Looper.getMainLooper(), new AddDataHandler()),
				new AddPatchErrRunnable(state_no));
		m_progress_task.start();
	}

	/**
	 * Leaves m_is_dlg_opening set; modifyPatch with a dialog clears it once the progress fragment
	 * starts.
	 */
	private void modifyPatch() {
		PatchTask task = new PatchTask();
		task.start();
		ModifyPatchProgressDlgFragment.show(getSupportFragmentManager(),
				task.getStateNo());
	}

	/**
	 * A successful patch on this path ends the screen with RESULT_OK through ModifyDataHandler.
	 */
	private void modifyPatch(ProgressDlg dlg, int state_no) {
		m_is_dlg_opening = false;

		StateOfProgress stat_prog =
				((KodukaiApp) getApplication()).getData().getStateOfProgress();
		m_progress_task = new ProgressTask(dlg,
				state_no,
				stat_prog,
				new Handler(Looper.getMainLooper(), new ModifyDataHandler()),
				new ModifyPatchErrRunnable(state_no));
		m_progress_task.start();
	}

	/**
	 * Builds a KodukaiData from the form, turning spinner positions into stored values: the kind
	 * index plus one selects the Kind, the category is the position itself and the bank is the
	 * position plus one. A position past the stored list means the unstored added name is
	 * selected; it is stored here through addInCategory, addOutCategory or addBank, and their
	 * return value is used instead.
	 */
	private KodukaiData getNewData() {
		DataMgr data = ((KodukaiApp)getApplication()).getData();

		//データの状態反映
		int kind_no = m_cmb_kind.getSelectedItemPosition() + 1;
		Kind kind;
		// Position 3 gives 4, which maps to KIND_BANK_OUT as in setData's list; 1, or any value
		// not listed, gives KIND_CASH_IN.
		switch (kind_no) {
		case  2:
			kind = Kind.KIND_CASH_OUT;
			break;
		case  3:
			kind = Kind.KIND_BANK_IN;
			break;
		case  4:
			kind = Kind.KIND_BANK_OUT;
			break;
		case  5:
			kind = Kind.KIND_ALL_IN;
			break;
		case  6:
			kind = Kind.KIND_ALL_OUT;
			break;
		default:
			kind = Kind.KIND_CASH_IN;
			break;
		}

		int category;
		if (kind == Kind.KIND_CASH_IN ||
				kind == Kind.KIND_ALL_IN) {
			category = m_cmb_category.getSelectedItemPosition();
			if (category >= data.getInCategoryList().size()) {
				category = data.addInCategory(m_cmb_category.getSelectedItem().toString());
			}
		} else if (kind == Kind.KIND_CASH_OUT ||
				kind == Kind.KIND_ALL_OUT) {
			category = m_cmb_category.getSelectedItemPosition();
			if (category >= data.getOutCategoryList().size()) {
				category = data.addOutCategory(m_cmb_category.getSelectedItem().toString());
			}
		} else {
			// Kinds without a category store 0.
			category = 0;
		}

		// Cash kinds store bank 0, so stored bank numbers start at 1.
		int bank;
		if (kind == Kind.KIND_CASH_IN ||
				kind == Kind.KIND_CASH_OUT) {
			bank = 0;
		} else {
			// Position 0 becomes bank 1, matching setData's kd.getBank() - 1.
			bank = m_cmb_bank.getSelectedItemPosition();
			if (bank >= data.getBankList().size()) {
				bank = data.addBank(m_cmb_bank.getSelectedItem().toString());
			} else {
				bank++;
			}
		}
		// The price is parsed again with commas removed, the same way setEnabledOkButton does.
		return new KodukaiData(m_date,
				m_edit_description.getText().toString(),
				kind,
				bank,
				category,
				Integer.parseInt(m_edit_price.getText().toString().replace(",", "")));
	}

	/**
	 * Confirmation before writing: the message depends on is_new, はい calls set(), and いいえ or back
	 * only clear m_is_dlg_opening.
	 */
	public static class SetCheckDlgFragment extends DialogFragment {
		private static final String KEY_IS_NEW = "is new";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("確認");

			Bundle args = getArguments();
			boolean is_new = args.getBoolean(KEY_IS_NEW);
			if (is_new) {
				builder.setMessage("登録していいですか？");
			} else {
				builder.setMessage("変更していいですか？");
			}
			builder.setPositiveButton("はい", new OnSet());
			builder.setNegativeButton("いいえ", new OnCancelListener());
			return builder.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			InputActivity act = (InputActivity) getActivity();
			act.m_is_dlg_opening = false;

			super.onCancel(dialog);
		}

		private static void show(FragmentManager manager, boolean is_new) {
			SetCheckDlgFragment fragment = new SetCheckDlgFragment();

			Bundle args = new Bundle();
			args.putBoolean(KEY_IS_NEW, is_new);
			fragment.setArguments(args);

			fragment.show(manager, SetCheckDlgFragment.class.getSimpleName());
		}

		class OnSet implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.set();
			}
		}

		private class OnCancelListener implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.m_is_dlg_opening = false;
			}
		}
	}//SetCheckDlgFragment

	/**
	 * Date picker for m_date. Its own OK and Cancel listeners ignore clicks once dlg.isClicked()
	 * is true, and a cancel-check dialog can be shown nested under this fragment through the child
	 * fragment manager, answered by cancelCancelDialog and applyCancelDialog.
	 */
	static public class SetDateDlgFragment extends DialogFragment implements CancelCheckDlgFragment.CloseCancelDialog {
		private static final String KEY_DATE = "date";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			Calendar date = (Calendar)DeprecationClass.getSerializable(args, KEY_DATE);
			// Starts from the calendar passed to show, which is the current m_date.
			DateBeforeTodayPickerDialog dlg = new DateBeforeTodayPickerDialog(getActivity(),
					new OnSetDate(),
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DATE));
			dlg.setOnOkClickListener(this.new OnOkClickListener());
			dlg.setOnCancelClickListener(this.new OnCancelClickListener());
			dlg.setShowCancelCheckListener(this.new ShowCancelCheckListener());
			return dlg;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			InputActivity act = (InputActivity) getActivity();
			act.m_is_dlg_opening = false;

			super.onCancel(dialog);
		}

		/**
		 * Declining the nested check closes only that child dialog and keeps the picker open.
		 */
		@Override
		public void cancelCancelDialog() {
			DateBeforeTodayPickerDialog dlg = (DateBeforeTodayPickerDialog) getDialog();
			dlg.closeChildDialog();
		}

		/**
		 * Accepting closes both dialogs and releases the shared flag without setting a date.
		 */
		@Override
		public void applyCancelDialog() {
			DateBeforeTodayPickerDialog dlg = (DateBeforeTodayPickerDialog) getDialog();
			dlg.closeChildDialog();
			dlg.dismiss();

			InputActivity act = (InputActivity) getActivity();
			act.m_is_dlg_opening = false;
		}

		private static void show(FragmentManager manager, Calendar date) {
			SetDateDlgFragment fragment = new SetDateDlgFragment();

			Bundle args = new Bundle();
			args.putSerializable(KEY_DATE, date);
			fragment.setArguments(args);

			fragment.show(manager, SetDateDlgFragment.class.getSimpleName());
		}

		class OnSetDate implements DatePickerDialog.OnDateSetListener {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				InputActivity act = (InputActivity) getActivity();
				act.setDate(year, monthOfYear, dayOfMonth);
			}
		}

		private class OnOkClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				DateBeforeTodayPickerDialog dlg = (DateBeforeTodayPickerDialog) getDialog();
				if (dlg.isClicked()) {
					return;
				}
				// Hands the positive button to the dialog's own click handling, the path by which
				// a date picker reports its date to OnSetDate and so to setDate, before
				// dismissing.
				dlg.onClick(dlg, DialogInterface.BUTTON_POSITIVE);
				dlg.dismiss();
				InputActivity act = (InputActivity) getActivity();
				act.m_is_dlg_opening = false;
			}
		}

		private class OnCancelClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				DateBeforeTodayPickerDialog dlg = (DateBeforeTodayPickerDialog) getDialog();
				if (dlg.isClicked()) {
					return;
				}
				dlg.dismiss();
				InputActivity act = (InputActivity) getActivity();
				act.m_is_dlg_opening = false;
			}
		}

		private class ShowCancelCheckListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
			@Override
			public void show() {
				CancelCheckDlgFragment.show(getChildFragmentManager());
			}
		}
	}//SetDateDlgFragment

	/**
	 * Asks for a new bank name after (追加) in the bank spinner. OK passes it to addBank; キャンセル,
	 * back and an accepted cancel check all return the spinner to m_back_bank through backCmbBank,
	 * which also clears m_is_dlg_opening.
	 */
	public static class BankNameDlgFragment extends DialogFragment implements CancelCheckDlgFragment.CloseCancelDialog {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			NameSetDlg dlg = new NameSetDlg(getActivity(), "銀行名");
			dlg.init();
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new OnBankNameOk());
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル", new OnBankNameCancelBtn());
			dlg.setShowCancelCheckListener(new ShowCancelCheckForBankNameListener());
			return dlg;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			InputActivity act = (InputActivity) getActivity();
			act.backCmbBank();

			super.onCancel(dialog);
		}

		@Override
		public void cancelCancelDialog() {
			NameSetDlg dlg = (NameSetDlg) getDialog();
			dlg.closeChildDialog();
		}

		@Override
		public void applyCancelDialog() {
			NameSetDlg dlg = (NameSetDlg) getDialog();
			dlg.closeChildDialog();
			dlg.dismiss();

			InputActivity act = (InputActivity) getActivity();
			act.backCmbBank();
		}

		private static void show(FragmentManager manager) {
			BankNameDlgFragment fragment = new BankNameDlgFragment();
			fragment.show(manager, BankNameDlgFragment.class.getSimpleName());
		}

		class OnBankNameOk implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				NameSetDlg dlg = (NameSetDlg) dialog;
				String bank_name = dlg.getName();
				InputActivity act = (InputActivity) getActivity();
				act.addBank(bank_name);
			}
		}

		class OnBankNameCancelBtn implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.backCmbBank();
			}
		}

		private class ShowCancelCheckForBankNameListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
			@Override
			public void show() {
				CancelCheckDlgFragment.show(getChildFragmentManager());
			}
		}
	}//BankNameDlgFragment

	/**
	 * Same dialog for a new category name: OK passes it to addCategory, and every cancel route
	 * returns the spinner to m_back_category through backCmbCategory.
	 */
	public static class CategoryNameDlgFragment extends DialogFragment implements CancelCheckDlgFragment.CloseCancelDialog {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			NameSetDlg dlg = new NameSetDlg(getActivity(), "分類");
			dlg.init();
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new OnCategoryNameOk());
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル", new OnCategoryNameCancelBtn());
			dlg.setShowCancelCheckListener(new ShowCancelCheckForCatNameListener());
			return dlg;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			InputActivity act = (InputActivity) getActivity();
			act.backCmbCategory();

			super.onCancel(dialog);
		}

		@Override
		public void cancelCancelDialog() {
			NameSetDlg dlg = (NameSetDlg) getDialog();
			dlg.closeChildDialog();
		}

		@Override
		public void applyCancelDialog() {
			NameSetDlg dlg = (NameSetDlg) getDialog();
			dlg.closeChildDialog();
			dlg.dismiss();

			InputActivity act = (InputActivity) getActivity();
			act.backCmbCategory();
		}

		private static void show(FragmentManager manager) {
			CategoryNameDlgFragment fragment = new CategoryNameDlgFragment();
			fragment.show(manager, CategoryNameDlgFragment.class.getSimpleName());
		}

		class OnCategoryNameOk implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				NameSetDlg dlg = (NameSetDlg) dialog;
				String category_name = dlg.getName();
				InputActivity act = (InputActivity) getActivity();
				act.addCategory(category_name);
			}
		}

		class OnCategoryNameCancelBtn implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputActivity act = (InputActivity) getActivity();
				act.backCmbCategory();
			}
		}

		private class ShowCancelCheckForCatNameListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
			@Override
			public void show() {
				CancelCheckDlgFragment.show(getChildFragmentManager());
			}
		}
	}//CategoryNameDlgFragment

	/**
	 * Asks for the first bank name when a bank kind is chosen while no bank is stored. The
	 * category position and unstored name of the kind being left travel in the arguments, so every
	 * cancel route can hand them to backCmbKind, even after recreation.
	 */
	public static class FirstBankNameDlgFragment extends DialogFragment implements CancelCheckDlgFragment.CloseCancelDialog {
		private static final String KEY_BACK_CATEGORY = "back category";
		private static final String KEY_BACK_NAME = "back name";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			NameSetDlg dlg = new NameSetDlg(getActivity(), "銀行名");
			dlg.init();
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new OnFirstBankNameOk());
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル", new OnFirstBankNameCancelBtn());
			dlg.setShowCancelCheckListener(new ShowCancelCheckFor1stBankNameListener());
			return dlg;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			Bundle args = getArguments();
			InputActivity act = (InputActivity) getActivity();
			act.backCmbKind(args.getInt(KEY_BACK_CATEGORY),
					args.getString(KEY_BACK_NAME));

			super.onCancel(dialog);
		}

		@Override
		public void cancelCancelDialog() {
			NameSetDlg dlg = (NameSetDlg) getDialog();
			dlg.closeChildDialog();
		}

		@Override
		public void applyCancelDialog() {
			NameSetDlg dlg = (NameSetDlg) getDialog();
			dlg.closeChildDialog();
			dlg.dismiss();

			Bundle args = getArguments();
			InputActivity act = (InputActivity) getActivity();
			act.backCmbKind(args.getInt(KEY_BACK_CATEGORY),
					args.getString(KEY_BACK_NAME));
		}

		private static void show(FragmentManager manager, int old_category, String old_category_name) {
			FirstBankNameDlgFragment fragment = new FirstBankNameDlgFragment();

			Bundle args = new Bundle();
			args.putInt(KEY_BACK_CATEGORY, old_category);
			args.putString(KEY_BACK_NAME, old_category_name);
			fragment.setArguments(args);

			fragment.show(manager, FirstBankNameDlgFragment.class.getSimpleName());
		}

		class OnFirstBankNameOk implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NameSetDlg dlg = (NameSetDlg) dialog;
				String bank_name = dlg.getName();
				InputActivity act = (InputActivity) getActivity();
				// OK keeps the new kind and builds its bank list from this one name.
				act.addFirstBank(bank_name);
			}
		}

		class OnFirstBankNameCancelBtn implements DialogInterface.OnClickListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Bundle args = getArguments();
				InputActivity act = (InputActivity) getActivity();
				act.backCmbKind(args.getInt(KEY_BACK_CATEGORY),
						args.getString(KEY_BACK_NAME));
			}
		}

		private class ShowCancelCheckFor1stBankNameListener implements CancelCheckDlgFragment.ShowCancelCheckListener {
			@Override
			public void show() {
				CancelCheckDlgFragment.show(getChildFragmentManager());
			}
		}
	}//FirstBankNameDlgFragment
}//InputActivity
