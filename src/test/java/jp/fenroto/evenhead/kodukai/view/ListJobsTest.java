/*
 * Robolectric tests that write a two-year book on disk, start the app on it, open each list and
 * report screen from the main menu, and compare the rows and totals those screens draw with sums
 * worked out by hand. startOnBook writes the files and makes the app open that folder, menu and
 * Ui.next follow the started Intent to the next screen, and rows turns an adapter's rows into
 * text. Each tap or choice ends with Ui.settle, so every assertion sees finished loads. The last
 * tests remove, append to or restore a year's file to reach the repair, retry and rotation paths.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import jp.fenroto.evenhead.kodukai.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list and report screens, each opened from the main menu on a book of two fiscal years, and
 * what they show checked against sums worked out by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    private static final int Y0 = Ui.YEAR - 1;
    /**
     * Y1 is the current calendar year, so the book's second year is the one the screens open on,
     * as the bank test shows without any year change.
     */
    private static final int Y1 = Ui.YEAR;

    /**
     * Two fiscal years with every kind, in-categories 給料/利息, out-categories 食費/通信 and
     * banks A銀行/B銀行. By hand:
     * Y0 in 10000+200+300 = 10500, out 800+150+100 = 1050; Y1 in 2000+50 = 2050, out 400.
     * A銀行 Y0 +3000-1000 = 2000, Y1 +50; B銀行 Y0 +200-150 = 50, Y1 +700.
     */
    private static KodukaiActivity startOnBook(String name, boolean banks) throws Exception {
        // Each row is date, text, kind, category, bank, price. writeBook counts kinds 1 and 5 as
        // income and 2 and 6 as outgo, and books kinds 3 to 6 to the bank at index column 4.
        // Category 0 is drawn as 雑益 or 雑費, and n as the n-th name, as the list test shows.
        String[] years = {"\"01/05\",\"給料\",1,1,0,10000\r\n"
                        + "\"01/10\",\"昼食\",2,1,0,800\r\n"
                        + "\"01/15\",\"預入\",3,0,0,3000\r\n"
                        + "\"01/20\",\"利息\",5,2,1,200\r\n"
                        + "\"01/25\",\"電話\",6,2,1,150\r\n"
                        + "\"02/03\",\"引出\",4,0,0,1000\r\n"
                        + "\"12/20\",\"拾得\",1,0,0,300\r\n"
                        + "\"12/28\",\"菓子\",2,0,0,100\r\n",
                "\"01/02\",\"小遣い\",1,1,0,2000\r\n"
                        + "\"01/04\",\"本\",2,0,0,400\r\n"
                        + "\"01/06\",\"預入\",3,0,1,700\r\n"
                        + "\"01/08\",\"利息\",5,2,0,50\r\n"};
        // Only runs when there are no banks, so no row is left that points at a bank the
        // definition lacks.
        for (int y = 0; !banks && y < years.length; y++) {
            // Drops each whole row whose kind is 3 to 6. Y1 keeps only 小遣い and 本, so the Y1 file
            // keeps its two cash rows.
            years[y] = years[y].replaceAll("\"[^\"]*\",\"[^\"]*\",[3-6],[^\r]*\r\n", "");
        }
        // A folder of its own for each test, so no two books share files.
        File dir = Ui.folder(name);
        Ui.writeBook(dir, Y0, new String[]{"給料", "利息"}, new String[]{"食費", "通信"},
                banks ? new String[]{"A銀行", "B銀行"} : new String[0], years);
        // Without this the app would not open this folder when it starts.
        Ui.remember(dir);
        return Ui.start();
    }

    private static void menu(KodukaiActivity main, String item) {
        Ui.tapItem(main.findViewById(R.id.lv_menu), item);
    }

    /** The book of startOnBook with Y0 loaded and the file of its last year, Y1, lost. */
    private static KodukaiActivity withoutLastYear(String name) throws Exception {
        // Going back a year loads Y0 before Y1's file is gone. The screen is then closed with OK,
        // and the file is deleted last, so the next screen that loads Y1 fails.
        KodukaiActivity main = startOnBook(name, true);
        menu(main, "一覧");
        KodukaiListActivity list = Ui.next(main, KodukaiListActivity.class);
        Ui.tap(list, R.id.btn_list_back_year);
        ok(list, R.id.btn_list_ok, main);
        Files.delete(new File(Ui.folder(name), Y1 + ".kod").toPath());
        return main;
    }

    /** The rows the list's adapter draws, one a line, each row's texts joined by spaces. */
    private static String rows(ListView list) {
        // getView with no view to reuse builds a fresh row each time. Ui.texts gives its visible
        // texts one per line, and trim with the replace joins them with spaces, e.g. "Y1/1/8 利息 50
        // 2,050".
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(Ui.texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' ')).append('\n');
        }
        return out.toString();
    }

    /** Chooses the spinner's item; the app's OnItemSelectedListener runs at the next layout. */
    private static void choose(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Settling lets the listener fire and any load it starts finish before the caller asserts.
        Ui.settle();
    }

    /** Taps the list's row at the position. */
    private static void tapRow(ListView list, int position) {
        // Passes the position as the row id too, which the row click listeners receive.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Ui.settle();
    }

    /** Closes the child screen with its OK button and hands its result back. */
    private static void ok(Activity child, int button, Activity parent) {
        // Ui.back fails unless the tap finished the child, so the button must close the screen.
        Ui.tap(child, button);
        Ui.back(child, parent);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A fast fling to the right over the flipper, then the slide animation to its end. */
    private static void swipeRight(ViewAnimator flipper) {
        // The pointer moves right 300 px in 20 ms, fast enough to count as a fling.
        long t = SystemClock.uptimeMillis();
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 50, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400, 50, 0));
        // Robolectric's ViewAnimator flips without starting the in-animation, as a device does.
        flipper.getCurrentView().startAnimation(flipper.getInAnimation());
        // Moves the clock 500 ms so the in-animation runs to its end before the rows are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        Ui.settle();
    }

    @Test
    public void listShowsAMonthAndMovesAcrossTheYearsEnd() throws Exception {
        KodukaiActivity main = startOnBook("list", true);
        menu(main, "一覧");
        KodukaiListActivity list = Ui.next(main, KodukaiListActivity.class);
        ListView rows = list.findViewById(R.id.lv_data);
        // Position 12 shows Y1's January, as the asserted rows prove. The balance runs 9450 + 2000
        // = 11450, - 400 = 11050, + 50 = 11100.
        choose(list, R.id.cmb_month, 12);
        // Y0 leaves 10500 - 1050 = 9450; 預入 (kind 3) is not a cash-list row.
        assertEquals(Y1 + "/1/2 小遣い 給料 2,000 11,450\n" + Y1 + "/1/4 本 雑費 400 11,050\n"
                + Y1 + "/1/8 利息 利息 50 11,100\n", rows(rows));
        // Y1's income is 2000 + 50 = 2050 and its outgo 400. Kinds 5 and 6 count here as well as
        // in the rows.
        assertEquals("2,050 400", text(list, R.id.txt_in_total) + " " + text(list, R.id.txt_out_total));

        // Y0 ends January at 9250. 引出 (kind 4) adds nothing, then + 300 = 9550 and - 100 = 9450.
        String december = Y0 + "/12/20 拾得 雑益 300 9,550\n" + Y0 + "/12/28 菓子 雑費 100 9,450\n";
        // Going back from Y1's January crosses the year's end to Y0's December.
        Ui.tap(list, R.id.btn_list_back_month);
        assertEquals(december, rows(rows));
        assertEquals("300 100", text(list, R.id.txt_in_total) + " " + text(list, R.id.txt_out_total));
        Ui.tap(list, R.id.btn_list_next_month);
        Ui.tap(list, R.id.btn_list_back_year);
        // The book's first year starts at zero: 10000, - 800 = 9200, + 200 = 9400, - 150 = 9250.
        assertEquals(Y0 + "/1/5 給料 給料 10,000 10,000\n" + Y0 + "/1/10 昼食 食費 800 9,200\n"
                + Y0 + "/1/20 利息 利息 200 9,400\n" + Y0 + "/1/25 電話 通信 150 9,250\n", rows(rows));
        Ui.tap(list, R.id.btn_list_next_year);
        assertEquals(Y1 + "/1/2 小遣い 給料 2,000 11,450", rows(rows).split("\n")[0]);
        // A right fling turns back a month like the back button, from Y1's January to Y0's
        // December.
        swipeRight(list.findViewById(R.id.vf_list));
        assertEquals(december, rows(rows));
    }

    @Test
    public void bankListShowsABanksYearAndTheMenuSaysWhenThereIsNoBank() throws Exception {
        KodukaiActivity main = startOnBook("bank", true);
        menu(main, "預金一覧");
        BankListActivity bank = Ui.next(main, BankListActivity.class);
        ListView rows = bank.findViewById(R.id.lv_bank_data);
        // A銀行 brings 2000 over from Y0.
        assertEquals(Y1 + "/1/8 利息 50 2,050\n", rows(rows));
        // Position 1 is B銀行, which carries 50 from Y0 and adds 700, giving 750.
        choose(bank, R.id.cmb_bank, 1);
        assertEquals(Y1 + "/1/6 預入 700 750\n", rows(rows));
        Ui.tap(bank, R.id.btn_bank_back_year);
        // B銀行 in Y0: 利息 (kind 5) + 200, then 電話 (kind 6) - 150 = 50.
        assertEquals(Y0 + "/1/20 利息 200 200\n" + Y0 + "/1/25 電話 150 50\n", rows(rows));
        choose(bank, R.id.cmb_bank, 0);
        // A銀行 in Y0: 預入 + 3000, then 引出 - 1000 = 2000.
        assertEquals(Y0 + "/1/15 預入 3,000 3,000\n" + Y0 + "/2/3 引出 1,000 2,000\n", rows(rows));
        choose(bank, R.id.cmb_bank_year, 1);
        assertEquals(Y1 + "/1/8 利息 50 2,050\n", rows(rows));

        // A second book with bank rows stripped and no bank names, so the menu item has nothing to
        // list.
        main = startOnBook("nobank", false);
        menu(main, "預金一覧");
        // The dialog's title, message and button, one per line.
        assertEquals("未登録\nデータ未登録です。\nOK\n", Ui.texts(Ui.dialog().getWindow().getDecorView()));
    }

    @Test
    public void monthListShowsTwelveMonthsAndTheYear() throws Exception {
        KodukaiActivity main = startOnBook("month", true);
        menu(main, "月別一覧");
        MonthListActivity month = Ui.next(main, MonthListActivity.class);
        Ui.tap(month, R.id.btn_month_back_year);
        // Y0's January has income 10000 + 200 = 10200 and outgo 800 + 150 = 950, leaving 9250.
        // February holds only 引出, which is neither, so it shows zeros.
        StringBuilder expected = new StringBuilder("1月分合計 10,200 950 9,250\n");
        for (int m = 2; m <= 11; m++) {
            expected.append(m).append("月分合計 0 0 0\n");
        }
        assertEquals(expected + "12月分合計 300 100 200\n", rows(month.findViewById(R.id.lv_month_data)));
        assertEquals("10,500 1,050 9,450", text(month, R.id.txt_month_in_total) + " "
                + text(month, R.id.txt_month_out_total) + " " + text(month, R.id.txt_month_remainder_total));
    }

    @Test
    public void amountOnHandShowsBanksCashAndTheWhole() throws Exception {
        KodukaiActivity main = startOnBook("aoh", true);
        menu(main, "現在有高");
        AmountOnHandActivity aoh = Ui.next(main, AmountOnHandActivity.class);
        // In 10500 + 2050 - out (1050 + 400) = 11100, of it 2050 + 750 in the banks.
        assertEquals("A銀行 2,050\nB銀行 750\n", rows(aoh.findViewById(R.id.lv_bank)));
        // Banks 2050 + 750 = 2800, cash 11100 - 2800 = 8300.
        assertEquals("2,800 8,300 11,100", text(aoh, R.id.txt_bank) + " " + text(aoh, R.id.txt_cash)
                + " " + text(aoh, R.id.txt_total));
    }

    @Test
    public void monthSettlementSharesCategoriesAndOpensTheirEntries() throws Exception {
        KodukaiActivity main = startOnBook("bsmonth", true);
        menu(main, "決算（月間）");
        MonthBsActivity bs = Ui.next(main, MonthBsActivity.class);
        // Position 0 gives Y0's January, the only month with named categories in both columns.
        choose(bs, R.id.cmb_bs_month, 0);
        ListView in = bs.findViewById(R.id.lv_bs_month_in_data);
        ListView out = bs.findViewById(R.id.lv_bs_month_out_data);
        // The shares are 10000 / 10200 = 98.04 % and 200 / 10200 = 1.96 %. Outgo is 800 / 950 =
        // 84.21 % and 150 / 950 = 15.79 %.
        assertEquals("給料 10,000 98.04 %\n利息 200 1.96 %\n", rows(in));
        assertEquals("食費 800 84.21 %\n通信 150 15.79 %\n", rows(out));
        assertEquals("10,200 950", text(bs, R.id.txt_bs_month_in_total) + " " + text(bs, R.id.txt_bs_month_out_total));

        // Row 1 is 利息, so the detail lists only its one January entry.
        tapRow(in, 1);
        MonthDetailActivity detail = Ui.next(bs, MonthDetailActivity.class);
        assertEquals(Y0 + "年1月 利息 200", text(detail, R.id.txt_dtl_month_date) + " "
                + text(detail, R.id.txt_dtl_month_description) + " " + text(detail, R.id.txt_dtl_month_total));
        assertEquals(Y0 + "/1/20 利息 200\n", rows(detail.findViewById(R.id.lv_dtl_month_data)));
        ok(detail, R.id.btn_dtl_month_ok, bs);
        tapRow(out, 0);
        detail = Ui.next(bs, MonthDetailActivity.class);
        assertEquals(Y0 + "/1/10 昼食 800\n", rows(detail.findViewById(R.id.lv_dtl_month_data)));
    }

    @Test
    public void yearSettlementSharesCategoriesAndOpensThemAsListOrPerMonth() throws Exception {
        KodukaiActivity main = startOnBook("bsyear", true);
        menu(main, "決算（年間）");
        YearBsActivity bs = Ui.next(main, YearBsActivity.class);
        Ui.tap(bs, R.id.btn_bs_year_back_year);
        ListView in = bs.findViewById(R.id.lv_bs_year_in_data);
        ListView out = bs.findViewById(R.id.lv_bs_year_out_data);
        // Category 0 comes last. 10000 / 10500 = 95.24 %, 200 / 10500 = 1.90 %, 300 / 10500 = 2.86
        // %.
        assertEquals("給料 10,000 95.24 %\n利息 200 1.90 %\n雑益 300 2.86 %\n", rows(in));
        // 800 / 1050 = 76.19 %, 150 / 1050 = 14.29 %, 100 / 1050 = 9.52 %.
        assertEquals("食費 800 76.19 %\n通信 150 14.29 %\n雑費 100 9.52 %\n", rows(out));
        assertEquals("10,500 1,050", text(bs, R.id.txt_bs_year_in_total) + " " + text(bs, R.id.txt_bs_year_out_total));

        tapRow(in, 0);
        YearDetailActivity detail = Ui.next(bs, YearDetailActivity.class);
        ListView rows = detail.findViewById(R.id.lv_dtl_year_data);
        assertEquals(Y0 + "/1/5 給料 10,000\n", rows(rows));
        // Position 1 turns the entry list into twelve monthly sums for 給料.
        choose(detail, R.id.cmb_dtl_year_kind, 1);
        StringBuilder expected = new StringBuilder("1月分合計 10,000\n");
        for (int m = 2; m <= 12; m++) {
            expected.append(m).append("月分合計 0\n");
        }
        assertEquals(expected.toString(), rows(rows));
        ok(detail, R.id.btn_dtl_year_ok, bs);
        tapRow(out, 2);
        detail = Ui.next(bs, YearDetailActivity.class);
        assertEquals(Y0 + "/12/28 菓子 100\n", rows(detail.findViewById(R.id.lv_dtl_year_data)));
    }

    @Test
    public void repairMendsAYearThatDoesNotMatchItsTotals() throws Exception {
        KodukaiActivity main = startOnBook("repair", true);
        File dir = Ui.folder("repair");
        // The row is added to the year's file only, so the definition's totals no longer match it.
        Files.write(new File(dir, Y0 + ".kod").toPath(), "\"12/31\",\"追加\",1,0,0,500\r\n".getBytes(Ui.MS932),
                StandardOpenOption.APPEND);
        menu(main, "月別一覧");
        MonthListActivity month = Ui.next(main, MonthListActivity.class);
        Ui.tap(month, R.id.btn_month_back_year);
        String shown = Ui.texts(Ui.dialog().getWindow().getDecorView());
        assertTrue(shown, shown.startsWith("エラー\n" + dir.getAbsolutePath() + "の" + Y0 + "年度のデータは異常です。"));

        // Tapping 修復 closes the error and reloads the year.
        Ui.press("修復");
        // The row is kept and the year's income raised to 10500 + 500.
        assertEquals("12月分合計 800 100 700", rows(month.findViewById(R.id.lv_month_data)).split("\n")[11]);
        // 10500 + 500 = 11000, and 11000 - 1050 = 9950.
        assertEquals("11,000 1,050 9,950", text(month, R.id.txt_month_in_total) + " "
                + text(month, R.id.txt_month_out_total) + " " + text(month, R.id.txt_month_remainder_total));
    }

    @Test
    public void retryOnYearSettlementLeavesItsCategoriesOpen() throws Exception {
        KodukaiActivity main = startOnBook("retry", true);
        Path year = new File(Ui.folder("retry"), Y0 + ".kod").toPath();
        // The bytes are kept so the file can be put back while the error dialog is up.
        byte[] rows = Files.readAllBytes(year);
        Files.delete(year);
        menu(main, "決算（年間）");
        YearBsActivity bs = Ui.next(main, YearBsActivity.class);
        Ui.tap(bs, R.id.btn_bs_year_back_year);
        // The file is restored before 再試行, so the retry loads it.
        Files.write(year, rows);
        Ui.press("再試行");
        assertEquals("10,500", text(bs, R.id.txt_bs_year_in_total));
        // Tapping a row proves the reloaded categories still open their entries.
        tapRow(bs.findViewById(R.id.lv_bs_year_in_data), 0);
        YearDetailActivity detail = Ui.next(bs, YearDetailActivity.class);
        assertEquals(Y0 + "/1/5 給料 10,000\n", rows(detail.findViewById(R.id.lv_dtl_year_data)));
    }

    @Test
    public void turningTheListWithALoadErrorOpenLoadsNothingMore() throws Exception {
        KodukaiActivity main = startOnBook("turnlist", true);
        // Without Y0's file, going back a year fails to load and shows an error dialog.
        Files.delete(new File(Ui.folder("turnlist"), Y0 + ".kod").toPath());
        menu(main, "一覧");
        ActivityController<KodukaiListActivity> list = Ui.open(main, KodukaiListActivity.class);
        Ui.tap(list.get(), R.id.btn_list_back_year);
        // After the recreate the screen holds one dialog fragment, not a second one from loading
        // again.
        assertEquals(1, Ui.dialogs(Ui.rotate(list)));
    }

    @Test
    public void monthListTurnedOnItsFirstFailedLoadShowsNoYear() throws Exception {
        KodukaiActivity main = withoutLastYear("turnmonth");
        menu(main, "月別一覧");
        // The month list opens on Y1, whose file is gone, and is turned while that first load has
        // failed.
        MonthListActivity month = Ui.rotate(Ui.open(main, MonthListActivity.class));
        assertEquals(1, Ui.dialogs(month));
        // No year is loaded, so the month list has no rows.
        assertEquals(0, ((ListView) month.findViewById(R.id.lv_month_data)).getCount());
    }
}
