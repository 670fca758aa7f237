/*
 * Drives the entry screens as a user would: each test starts KodukaiActivity on a book folder,
 * opens 登録 (register) or 修正 (edit) from the main menu, and works the date picker, spinners, name
 * dialogs and yes/no questions through the helpers at the top of the class. Files are checked only
 * after the test has gone back to the main activity, where the book is expected to be saved.
 * assertBook builds the wanted book in a sibling folder from names and year texts and compares it
 * with the real one: year files as text, the definition byte for byte. Year texts are CSV rows,
 * one string a year, the first for startYear.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

import jp.fenroto.evenhead.kodukai.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Entering, editing and deleting entries, each run from KodukaiActivity on a book in a folder as
 * a user does it, and checked on the screen and in the folder's files.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {
    /**
     * PAY is the row every book starts with: an in-entry of 1000 on 1 January under the first
     * in-category, 給料.
     */
    private static final String[] IN = {"給料"};
    private static final String[] OUT = {"食費"};
    private static final String[] NO_BANKS = {};
    private static final String PAY = "\"01/01\",\"給料\",1,1,0,1000\r\n";
    private static final int Y = Ui.YEAR;

    /**
     * The year texts go to consecutive years from startYear; the main activity that starts is
     * returned.
     */
    private static KodukaiActivity startOn(File dir, int startYear, String... years) throws Exception {
        Ui.writeBook(dir, startYear, IN, OUT, NO_BANKS, years);
        Ui.remember(dir);
        return Ui.start();
    }

    /**
     * The menu item is chosen by its shown text, and the screen it opens must be of the given
     * type.
     */
    private static <T extends Activity> T open(KodukaiActivity main, String item, Class<T> type) {
        Ui.tapItem(main.findViewById(R.id.lv_menu), item);
        return Ui.next(main, type);
    }

    /** Taps the spinner and chooses the row of its popup that shows the text. */
    private static void pick(Activity screen, int spinner, String text) {
        // The spinner's choices show as an AlertDialog list, so the row is chosen there by its
        // text rather than set on the spinner.
        screen.findViewById(spinner).performClick();
        Ui.settle();
        Ui.tapItem(((AlertDialog) Ui.dialog()).getListView(), text);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static String shown(Activity screen, int view) {
        View v = screen.findViewById(view);
        // Spinners give their selected item's text; every other view is read as a TextView, which
        // covers buttons and edit fields.
        return v instanceof Spinner ? ((Spinner) v).getSelectedItem().toString() : ((TextView) v).getText().toString();
    }

    /** Types the name into the open name dialog, whose OK is off while it is empty, and taps OK. */
    private static void name(String name) {
        AlertDialog dialog = (AlertDialog) Ui.dialog();
        // OK stays off until a name is typed, so the dialog is checked before the text is set.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.edit_name)).setText(name);
        Ui.press("OK");
    }

    private static void setDate(InputActivity form, int year, int month, int day) {
        Ui.tap(form, R.id.btn_inp_date);
        ((DatePickerDialog) Ui.dialog()).getDatePicker().updateDate(year, month, day);
        Ui.press("OK");
    }

    /** Taps OK (登録 or 変更) and answers はい to the question. */
    private static void confirm(InputActivity form, String question) {
        Ui.tap(form, R.id.btn_inp_ok);
        // The question must appear among the dialog's texts before はい (yes) is pressed.
        assertTrue(Ui.texts(Ui.dialog().getWindow().getDecorView()).contains(question));
        Ui.press("はい");
    }

    private static void register(InputActivity form, String description, String price) {
        type(form, R.id.edit_inp_description, description);
        type(form, R.id.edit_inp_price, price);
        confirm(form, "登録していいですか？");
    }

    private static String today() {
        Calendar now = Calendar.getInstance();
        // Today's date as MM/dd, the form a year file row uses, for entries left on the form's
        // default date.
        return String.format(Locale.JAPAN, "%02d/%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE));
    }

    /** The rows the 修正 list shows, one a line. */
    private static String rows(ModifyListActivity screen) {
        ListView list = screen.findViewById(R.id.lv_mod_data);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's view is built fresh from the adapter and its texts joined on one line, so
            // the result has one line per row.
            out.append(Ui.texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' ')).append('\n');
        }
        return out.toString();
    }

    /** Taps a row of the 修正 list and chooses the item of the menu it opens. */
    private static void rowMenu(ModifyListActivity screen, int row, String item) {
        ListView list = screen.findViewById(R.id.lv_mod_data);
        // A tap on the row, with the row's position as its id, opens the row's menu.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Ui.settle();
        Ui.tapItem(((AlertDialog) Ui.dialog()).getListView(), item);
    }

    /** The folder holds what Ui.writeBook writes for these names and years. */
    private static void assertBook(File dir, int startYear, String[] in, String[] out, String[] banks,
                                   String... years) throws Exception {
        // The wanted book goes into a sibling folder named after this one with -want added.
        File want = Ui.folder(dir.getName() + "-want");
        Ui.writeBook(want, startYear, in, out, banks, years);
        for (int y = 0; y < years.length; y++) {
            // Year file names run startYear, startYear+1 and so on, one for each year text given.
            assertEquals(years[y], Ui.read(new File(dir, (startYear + y) + ".kod")));
        }
        assertArrayEquals(Files.readAllBytes(new File(want, "kodukai.def").toPath()),
                Files.readAllBytes(new File(dir, "kodukai.def").toPath()));
    }

    @Test
    public void registerStoresTheEntryAndLeavingSavesTheBook() throws Exception {
        File dir = Ui.folder("register");
        KodukaiActivity main = startOn(dir, Y, PAY);
        InputActivity form = open(main, "登録", InputActivity.class);
        // The date button starts on today, which the form must show again after registering.
        String today = shown(form, R.id.btn_inp_date);

        Ui.tap(form, R.id.btn_inp_date);
        DatePickerDialog picker = (DatePickerDialog) Ui.dialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        picker.getDatePicker().updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DATE));
        // A date after today keeps OK off in the picker.
        assertFalse(picker.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        picker.getDatePicker().updateDate(Y, 0, 1);
        Ui.press("OK");
        assertEquals(Y + "年1月1日", shown(form, R.id.btn_inp_date));

        pick(form, R.id.cmb_inp_kind, "出金");
        pick(form, R.id.cmb_inp_category, "食費");
        Button ok = form.findViewById(R.id.btn_inp_ok);
        // A price of 0 keeps OK off, as does an empty price.
        type(form, R.id.edit_inp_price, "0");
        assertFalse(ok.isEnabled());
        type(form, R.id.edit_inp_price, "");
        assertFalse(ok.isEnabled());
        register(form, "昼食", "800");

        // After registering, the form is reset: date back to today, kind back to 入金 (in) and the
        // price empty.
        assertEquals(today, shown(form, R.id.btn_inp_date));
        assertEquals("入金", shown(form, R.id.cmb_inp_kind));
        assertEquals("", shown(form, R.id.edit_inp_price));
        Ui.tap(form, R.id.btn_inp_cancel);
        Ui.back(form, main);
        // The new row: 01/01, kind 2 (out), category 1 because 食費 is the first out name, bank 0,
        // price 800.
        assertBook(dir, Y, IN, OUT, NO_BANKS, PAY + "\"01/01\",\"昼食\",2,1,0,800\r\n");
    }

    @Test
    public void newCategoryIsStoredWithTheEntry() throws Exception {
        File dir = Ui.folder("category");
        KodukaiActivity main = startOn(dir, Y, PAY);
        InputActivity form = open(main, "登録", InputActivity.class);

        // Choosing (追加) (add) opens the name dialog, and the new name becomes the selected
        // category.
        pick(form, R.id.cmb_inp_category, "(追加)");
        name("お年玉");
        assertEquals("お年玉", shown(form, R.id.cmb_inp_category));
        register(form, "祖父", "5000");
        // Back on the form asks before leaving, and はい answers yes.
        form.onBackPressed();
        Ui.settle();
        Ui.press("はい");
        Ui.back(form, main);

        // The new name is appended to the in list, so the row carries category 2 after 給料's 1.
        assertBook(dir, Y, new String[]{"給料", "お年玉"}, OUT, NO_BANKS,
                PAY + "\"" + today() + "\",\"祖父\",1,2,0,5000\r\n");
    }

    @Test
    public void firstBankIsAskedForAndAnotherAdded() throws Exception {
        File dir = Ui.folder("banks");
        KodukaiActivity main = startOn(dir, Y, PAY);
        InputActivity form = open(main, "登録", InputActivity.class);

        // With no bank yet, choosing 預金預入 (deposit) asks for the first bank's name at once.
        pick(form, R.id.cmb_inp_kind, "預金預入");
        name("ゆうちょ");
        register(form, "貯金", "300");
        pick(form, R.id.cmb_inp_kind, "預金預入");
        pick(form, R.id.cmb_inp_bank, "(追加)");
        name("みずほ");
        register(form, "貯金", "200");
        Ui.tap(form, R.id.btn_inp_cancel);
        Ui.back(form, main);

        // Bank numbers in the rows start at 0: the first bank is 0 and the one added later is 1.
        assertBook(dir, Y, IN, OUT, new String[]{"ゆうちょ", "みずほ"}, PAY
                + "\"" + today() + "\",\"貯金\",3,0,0,300\r\n"
                + "\"" + today() + "\",\"貯金\",3,0,1,200\r\n");
    }

    @Test
    public void editChangesTheEntryAndADateMovesItToItsMonth() throws Exception {
        File dir = Ui.folder("edit");
        String last = "\"12/01\",\"給料\",1,1,0,1000\r\n";
        // The book spans two years: a December row in Y - 1 and PAY in Y.
        KodukaiActivity main = startOn(dir, Y - 1, last, PAY);
        ModifyListActivity list = open(main, "修正", ModifyListActivity.class);
        pick(list, R.id.cmb_mod_month, Y + "年1月");

        rowMenu(list, 0, "編集");
        InputActivity form = Ui.next(list, InputActivity.class);
        // The form opened for editing shows the row's date, kind, category, description and price.
        assertEquals(Y + "年1月1日 入金 給料 給料 1000",
                String.join(" ", shown(form, R.id.btn_inp_date), shown(form, R.id.cmb_inp_kind),
                        shown(form, R.id.cmb_inp_category), shown(form, R.id.edit_inp_description),
                        shown(form, R.id.edit_inp_price)));
        type(form, R.id.edit_inp_price, "1200");
        confirm(form, "変更していいですか？");
        Ui.back(form, list);
        // The list shows date, category, kind, description and the price with a thousands comma.
        assertEquals(Y + "/1/1 給料 入金 給料 1,200\n", rows(list));

        rowMenu(list, 0, "編集");
        form = Ui.next(list, InputActivity.class);
        // Month 11 is December, so the row moves to the year before.
        setDate(form, Y - 1, 11, 20);
        confirm(form, "変更していいですか？");
        Ui.back(form, list);
        // After the move the list shows the row's new month, with the moved row sorted after the
        // one on the 1st.
        assertEquals((Y - 1) + "年12月", shown(list, R.id.cmb_mod_month));
        assertEquals((Y - 1) + "/12/1 給料 入金 給料 1,000\n" + (Y - 1) + "/12/20 給料 入金 給料 1,200\n",
                rows(list));

        Ui.tap(list, R.id.btn_mod_cancel);
        Ui.back(list, main);
        // Y's year text is empty, since its only row moved into the year before.
        assertBook(dir, Y - 1, IN, OUT, NO_BANKS, last + "\"12/20\",\"給料\",1,1,0,1200\r\n", "");
    }

    @Test
    public void deleteRemovesTheEntryAndTheReopenedBookShowsIt() throws Exception {
        File dir = Ui.folder("delete");
        KodukaiActivity main = startOn(dir, Y, PAY + "\"01/02\",\"本\",2,1,0,500\r\n");
        ModifyListActivity list = open(main, "修正", ModifyListActivity.class);
        pick(list, R.id.cmb_mod_month, Y + "年1月");

        // Row 1 is the 2 January book purchase of 500.
        rowMenu(list, 1, "削除");
        assertTrue(Ui.texts(Ui.dialog().getWindow().getDecorView()).contains("削除していいですか？"));
        Ui.press("はい");
        assertEquals(Y + "/1/1 給料 入金 給料 1,000\n", rows(list));
        list.onBackPressed();
        Ui.settle();
        Ui.back(list, main);
        assertBook(dir, Y, IN, OUT, NO_BANKS, PAY);

        // Starting again reads the book back from the files, and only the 1 January row is listed.
        main = Ui.start();
        list = open(main, "修正", ModifyListActivity.class);
        pick(list, R.id.cmb_mod_month, Y + "年1月");
        assertEquals(Y + "/1/1 給料 入金 給料 1,000\n", rows(list));
    }

    @Test
    public void bankNameDialogsOutliveTurningTheScreen() throws Exception {
        KodukaiActivity main = startOn(Ui.folder("turn"), Y, PAY);
        Ui.tapItem(main.findViewById(R.id.lv_menu), "登録");
        ActivityController<InputActivity> form = Ui.open(main, InputActivity.class);
        pick(form.get(), R.id.cmb_inp_kind, "預金預入");
        // Two turns with the first-bank dialog open still leave it there to take the name.
        Ui.rotate(form);
        Ui.rotate(form);
        name("ゆうちょ");
        pick(form.get(), R.id.cmb_inp_bank, "(追加)");
        // After a further turn with the add dialog open, exactly one dialog is expected.
        assertEquals(1, Ui.dialogs(Ui.rotate(form)));
        name("みずほ");
        assertEquals("みずほ", shown(form.get(), R.id.cmb_inp_bank));
    }

    @Test
    public void leavingAfterAFailedSaveCanBeTriedAgain() throws Exception {
        File dir = Ui.folder("savefail");
        KodukaiActivity main = startOn(dir, Y, PAY);
        InputActivity form = open(main, "登録", InputActivity.class);
        register(form, "祖父", "5000");
        File moved = new File(dir.getPath() + "-moved");
        // Swapping the folder for a plain file of the same name makes saving on leaving fail, and
        // the test answers キャンセル (cancel) there to stay on the form.
        assertTrue(dir.renameTo(moved) && dir.createNewFile());
        Ui.tap(form, R.id.btn_inp_cancel);
        Ui.press("キャンセル");
        // With the folder put back, leaving a second time saves the entry that the failed attempt
        // still held.
        assertTrue(dir.delete() && moved.renameTo(dir));
        Ui.tap(form, R.id.btn_inp_cancel);
        Ui.back(form, main);
        // No category was picked, so the row carries 0 where PAY's chosen 給料 gives 1.
        assertBook(dir, Y, IN, OUT, NO_BANKS, PAY + "\"" + today() + "\",\"祖父\",1,0,0,5000\r\n");
    }
}
