/*
 * Exercises DataMgr on real folders: each test writes files in one of the book's older or current
 * layouts, lets open convert and load them, and then checks rows, totals and the files left on
 * disk. The DataMgr is the one the Robolectric application holds, so each test loads its own
 * folder into it before reading anything. Every loadDefine, checkYear, modifyData and patchData
 * call takes a state number, and no() clears the progress to hand out a fresh one each time.
 * Reading back after a save repeats open's order: the definition first, then the year.
 */
package jp.fenroto.evenhead.kodukai.data;

import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.FileUtil;
import jp.fenroto.evenhead.kodukai.KodukaiApp;
import jp.fenroto.evenhead.kodukai.excep.ControlException;
import jp.fenroto.evenhead.kodukai.excep.FileErrException;
import jp.fenroto.evenhead.kodukai.excep.VerErrException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The book's files through DataMgr and Holder as KodukaiApp builds them. Every book starts its
 * fiscal year in January, so the fiscal year is the calendar year and January rows are never in
 * the future.
 */
@RunWith(RobolectricTestRunner.class)
public class DataMgrTest {
    /**
     * Every text file the tests write or compare goes through this one charset, so year files are
     * checked as MS932 strings.
     */
    private static final Charset MS932 = Charset.forName("MS932");
    /**
     * Read once when the class loads, so a run that crosses New Year still uses one year for file
     * names, checkYear calls and dates.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * Gives each test new empty folders, so the version a folder reports depends only on what that
     * test writes into it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DataMgr data;

    @Before
    public void setUp() {
        data = ((KodukaiApp) RuntimeEnvironment.getApplication()).getData();
    }

    private FileContract folder(File dir) {
        // The book's folder is addressed by a file Uri of the temporary directory.
        return FileContract.getInstance(RuntimeEnvironment.getApplication(), Uri.fromFile(dir));
    }

    private int no() {
        // clear() starts a new session and returns its number; progress calls that still carry a
        // number from an earlier clear() are ignored.
        return data.getStateOfProgress().clear();
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(MS932));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), MS932);
    }

    /** A Ver1.1 definition: the three name lists without header or totals. */
    private static void writeOldDefine(File file, String[] in, String[] out, String[] banks)
            throws IOException {
        // Each list is written as a one-byte count followed by its names, so a list given here
        // must hold at most 255 names.
        DataOutputStream stream = new DataOutputStream(new FileOutputStream(file));
        for (String[] names : new String[][]{in, out, banks}) {
            stream.write(names.length);
            for (String name : names) {
                FileUtil.writeString(stream, name, 1);
            }
        }
        stream.close();
    }

    private static Calendar jan(int day) {
        // Month 0 is January in GregorianCalendar, so jan(15) is the 15th of January of YEAR.
        return new GregorianCalendar(YEAR, 0, day);
    }

    /** Converts the folder from its old form and loads the definition and this year. */
    private FileContract open(File dir, String bankName) throws ControlException {
        FileContract path = folder(dir);
        // Only a folder that does not already report VER120 is converted; bankName is passed
        // through, and tests whose folder has no bank rows pass null.
        if (data.getDataVersion(path) != DataVersion.VER120) {
            data.convertData(path, 1, false, bankName);
        }
        data.loadDefine(path, no());
        data.checkYear(no(), YEAR);
        return path;
    }

    @Test
    public void newBookInEmptyFolderIsWrittenAndReadBack() throws Exception {
        File dir = tmp.newFolder();
        // An empty folder reports VER100_NOBANK, so open converts it, which creates the definition
        // and this year's file.
        assertEquals(DataVersion.VER100_NOBANK, data.getDataVersion(folder(dir)));

        open(dir, null);

        assertTrue(new File(dir, "kodukai.def").isFile());
        assertTrue(new File(dir, YEAR + ".kod").isFile());
        assertEquals(DataVersion.VER120, data.getDataVersion(folder(dir)));
        assertEquals(dir.getAbsolutePath(), data.getPath().getDisplayPath());
        assertEquals(0, data.getTotal());
        assertEquals(0, data.getAllList(jan(1)).size());
    }

    @Test
    public void ver100FolderWithBankConverts() throws Exception {
        File dir = tmp.newFolder();
        // The first description holds a quoted CRLF and the second a comma and doubled quotes; by
        // the assertions, the kind 1 row goes to the in total, kind 2 to the out total and kind 3
        // to bank 1, and that last row makes the folder VER100_BANK.
        write(new File(dir, "kodukai.dat"),
                "\"01/01\",\"給\r\n料\",1,0,0,5000\r\n"
                        + "\"01/02\",\"昼食, \"\"定食\"\"\",2,0,0,800\r\n"
                        + "\"01/03\",\"預け入れ\",3,0,0,1000\r\n");
        assertEquals(DataVersion.VER100_BANK, data.getDataVersion(folder(dir)));

        open(dir, "みずほ");

        assertFalse(new File(dir, "kodukai.dat").exists());
        ArrayList<KodukaiData> rows = data.getAllList(jan(1));
        assertEquals(3, rows.size());
        // The line break inside the quotes comes back as a single space.
        assertEquals("給 料", rows.get(0).getDescription());
        // Doubled quotes inside a quoted field read back as one quote.
        assertEquals("昼食, \"定食\"", rows.get(1).getDescription());
        assertEquals(5000, data.getYearInTotal(YEAR));
        assertEquals(800, data.getYearOutTotal(YEAR));
        assertEquals(1000, data.getBankTotal(1));
        // The name passed to open becomes the name of bank 1.
        assertEquals("みずほ", data.getBankName(1));
    }

    @Test
    public void ver110FolderConvertsWithItsNames() throws Exception {
        File dir = tmp.newFolder();
        // One in-category, two out-categories and no banks, in the old layout that has no header.
        writeOldDefine(new File(dir, "kodukai.def"),
                new String[]{"給料"}, new String[]{"食費", "交通費"}, new String[]{});
        write(new File(dir, "kodukai.dat"),
                "\"01/05\",\"バス\",2,2,0,210\r\n\"01/06\",\"給料\",1,1,0,3000\r\n");
        assertEquals(DataVersion.VER110, data.getDataVersion(folder(dir)));

        open(dir, null);

        assertEquals(2, data.getAllList(jan(1)).size());
        assertEquals("交通費", data.getOutCategoryName(2));
        // The in row of 3000 minus the out row of 210 gives a total of 2790.
        assertEquals(3000 - 210, data.getTotal());
    }

    @Test
    public void changesAreSavedAndReadBack() throws Exception {
        File dir = tmp.newFolder();
        write(new File(dir, "kodukai.dat"), "\"01/01\",\"お年玉\",1,0,0,10000\r\n");
        open(dir, null);

        // addData returns the new row's id; the description holds a line break.
        int lunch = data.addData(new KodukaiData(jan(2), "昼食\n弁当", Kind.KIND_CASH_OUT, 0, 0, 700));
        data.addData(new KodukaiData(jan(3), "バス", Kind.KIND_CASH_OUT, 0, 0, 200));
        // Rows come in date order, so index 1 is the 2 January lunch added above, checked by its
        // id.
        KodukaiData oldLunch = data.getAllList(jan(1)).get(1);
        assertEquals(lunch, oldLunch.getId());
        data.modifyData(no(), oldLunch,
                new KodukaiData(jan(2), "昼食", Kind.KIND_CASH_OUT, 0, 0, 900));
        // Index 2 is the 3 January bus row; removing it leaves two rows.
        data.delData(data.getAllList(jan(1)).get(2));
        assertEquals(2, data.getAllList(jan(1)).size());
        data.save();

        String file = read(new File(dir, YEAR + ".kod"));
        // After the edit the year file holds the row with the new price of 900 and no line break
        // in the description.
        assertTrue(file, file.contains("\"01/02\",\"昼食\",2,0,0,900"));
        assertFalse(file, file.contains("バス"));

        data.loadDefine(folder(dir), no());
        data.checkYear(no(), YEAR);
        ArrayList<KodukaiData> rows = data.getAllList(jan(1));
        assertEquals(2, rows.size());
        // With 10000 in on 1 January and 900 out on 2 January, the second row of January carries
        // 10000 - 900 = 9100.
        assertEquals(900, rows.get(1).getPrice());
        assertEquals(10000, data.getYearInTotal(YEAR));
        assertEquals(900, data.getYearOutTotal(YEAR));
        // The list of the month of a day within it carries the balance from the month's start.
        assertEquals(9100, data.getList(jan(15)).get(1).getRemainder());
    }

    @Test
    public void yearFileThatDoesNotMatchTotalsIsRefusedAndPatched() throws Exception {
        File dir = tmp.newFolder();
        write(new File(dir, "kodukai.dat"), "\"01/01\",\"お年玉\",1,0,0,10000\r\n");
        FileContract path = open(dir, null);
        File yearFile = new File(dir, YEAR + ".kod");
        // Appends an out row of 1500 to the saved year file without touching anything else, so the
        // year file no longer agrees with the totals kept outside it.
        write(yearFile, read(yearFile) + "\"01/04\",\"書籍\",2,0,0,1500\r\n");

        data.loadDefine(path, no());
        try {
            // checkYear refuses the year with a FileErrException naming the folder and the year.
            data.checkYear(no(), YEAR);
            fail();
        } catch (FileErrException e) {
            assertEquals(dir.getAbsolutePath() + "の" + YEAR + "年度のデータは異常です。",
                    e.getMessage());
        }

        // After patchData a .bak file exists and the reload passes with the appended row counted:
        // in 10000, out 1500, two rows.
        data.patchData(no(), YEAR);
        assertTrue(new File(dir, YEAR + ".bak").isFile());
        data.loadDefine(path, no());
        data.checkYear(no(), YEAR);
        assertEquals(10000, data.getYearInTotal(YEAR));
        assertEquals(1500, data.getYearOutTotal(YEAR));
        assertEquals(2, data.getAllList(jan(1)).size());
    }

    @Test
    public void brokenDefinitionIsRefused() throws Exception {
        File dir = tmp.newFolder();
        // The three letters alone already make getDataVersion report VER120, but loadDefine
        // rejects them as a broken definition.
        write(new File(dir, "kodukai.def"), "KOD");
        try {
            data.loadDefine(folder(dir), no());
            fail();
        } catch (FileErrException e) {
            assertEquals(dir.getAbsolutePath() + "の定義ファイルは異常です。", e.getMessage());
        }
    }

    @Test
    public void definitionOfANewerProgramIsRefused() throws Exception {
        File dir = tmp.newFolder();
        // A definition whose header asks for a later program makes loadDefine throw
        // VerErrException, whose message names the folder and the version to use.
        Files.write(new File(dir, "kodukai.def").toPath(), new byte[]{'K', 'O', 'D', 0, 101, 0, (byte) 133});
        try {
            data.loadDefine(folder(dir), no());
            fail();
        } catch (VerErrException e) {
            assertEquals(dir.getAbsolutePath() + "はこのプログラムでは読めません。\n"
                    + "プログラムバージョン1.33以降を御使用ください。", e.getMessage());
        }
    }

    @Test
    public void versionOfFolderIsTold() throws Exception {
        File noBank = tmp.newFolder();
        // A data file whose only row is of kind 2 reports VER100_NOBANK.
        write(new File(noBank, "kodukai.dat"), "\"01/01\",\"a\",2,0,0,1\r\n");
        assertEquals(DataVersion.VER100_NOBANK, data.getDataVersion(folder(noBank)));

        File bank = tmp.newFolder();
        // Adding one row of kind 6 turns the same file into VER100_BANK.
        write(new File(bank, "kodukai.dat"), "\"01/01\",\"a\",2,0,0,1\r\n\"01/01\",\"b\",6,0,0,1\r\n");
        assertEquals(DataVersion.VER100_BANK, data.getDataVersion(folder(bank)));

        File ver110 = tmp.newFolder();
        // Even with all three lists empty, the old definition layout alone makes the folder
        // VER110.
        writeOldDefine(new File(ver110, "kodukai.def"), new String[]{}, new String[]{}, new String[]{});
        assertEquals(DataVersion.VER110, data.getDataVersion(folder(ver110)));

        File ver120 = tmp.newFolder();
        // The three letters are enough for VER120 here, though loadDefine refuses that file.
        write(new File(ver120, "kodukai.def"), "KOD");
        assertEquals(DataVersion.VER120, data.getDataVersion(folder(ver120)));
    }
}
