/*
 * Runs the app's start-up as a user would: on a cold start KodukaiActivity either opens the
 * SelFileDlg picker or loads at once the folder an earlier run left chosen. choose walks the
 * picker up with .. until the shown path is a prefix of the target, then taps the target's name,
 * so the target must sit directly inside a folder reached that way. Results are read from the
 * folder label, the dialogs, the files written and whether the main activity is finishing.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import jp.fenroto.evenhead.common.SelFileDlg;
import jp.fenroto.evenhead.kodukai.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up, the folder picker, setting up a book and the main menu's own items, each run from
 * KodukaiActivity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class KodukaiActivityTest {

    /** In the picker the app opened, walks to the folder from where it starts and chooses it. */
    private static void choose(KodukaiActivity main, File dir) {
        SelFileDlg picker = Ui.next(main, SelFileDlg.class);
        ListView list = picker.findViewById(R.id.lv_sel_files);
        TextView where = picker.findViewById(R.id.txt_sel_path);
        // Stops at the first shown path that begins the target's absolute path.
        while (!dir.getAbsolutePath().startsWith(where.getText().toString())) {
            Ui.tapItem(list, "..");
        }
        Ui.tapItem(list, dir.getName());
        // OK in the picker hands the chosen folder back to the main activity.
        Ui.tap(picker, R.id.btn_sel_ok);
        Ui.back(picker, main);
    }

    private static String shownFolder(KodukaiActivity main) {
        return ((TextView) main.findViewById(R.id.txt_fname)).getText().toString();
    }

    private static void writeBook(File dir) throws Exception {
        Ui.writeBook(dir, Ui.YEAR, new String[]{"給料"}, new String[]{"食費"}, new String[]{},
                "\"01/01\",\"給料\",1,1,0,1000\r\n");
    }

    @Test
    public void firstStartSetsUpABookInAnEmptyFolder() {
        File dir = Ui.folder("new");
        KodukaiActivity main = Ui.start();
        choose(main, dir);

        // The first dialog's title is 初期設定 (initial setup), and OK sets up the book in the chosen
        // folder.
        assertEquals("初期設定", Ui.texts(Ui.dialog().getWindow().getDecorView()).split("\n")[0]);
        Ui.press("OK");

        assertEquals(dir.getAbsolutePath(), shownFolder(main));
        assertTrue(new File(dir, "kodukai.def").isFile());
        assertFalse(main.isFinishing());
    }

    @Test
    public void cancellingThePickerOnFirstStartClosesTheApp() {
        KodukaiActivity main = Ui.start();
        SelFileDlg picker = Ui.next(main, SelFileDlg.class);
        // Cancelling the picker when no book was ever chosen leaves nothing to show, and the app
        // closes.
        Ui.tap(picker, R.id.btn_sel_cancel);
        Ui.back(picker, main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void ver100FolderWithABankAsksForTheBankName() throws Exception {
        File dir = Ui.folder("old");
        // A kind 3 row makes the folder VER100_BANK, so converting it asks for the bank's name.
        Files.write(new File(dir, "kodukai.dat").toPath(),
                "\"01/01\",\"預け入れ\",3,0,0,500\r\n".getBytes(Ui.MS932));
        KodukaiActivity main = Ui.start();
        choose(main, dir);

        AlertDialog dialog = (AlertDialog) Ui.dialog();
        // OK stays off until a bank name is typed.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.edit_nwb_bank)).setText("ゆうちょ");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        Ui.press("OK");

        assertEquals(dir.getAbsolutePath(), shownFolder(main));
        // The conversion removes the old data file.
        assertFalse(new File(dir, "kodukai.dat").exists());
    }

    @Test
    public void nextStartOpensTheSameBook() throws Exception {
        File dir = Ui.folder("book");
        writeBook(dir);
        Ui.remember(dir);

        KodukaiActivity main = Ui.start();

        // With a book already chosen, no picker is started.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(dir.getAbsolutePath(), shownFolder(main));
    }

    @Test
    public void brokenDefinitionShowsTheError() throws Exception {
        File dir = Ui.folder("broken");
        // The three letters and one zero byte make a definition that loadDefine refuses, so
        // start-up shows an エラー (error) dialog with its message.
        Files.write(new File(dir, "kodukai.def").toPath(), new byte[]{'K', 'O', 'D', 0});
        Ui.remember(dir);

        Ui.start();

        String shown = Ui.texts(Ui.dialog().getWindow().getDecorView());
        assertTrue(shown, shown.startsWith("エラー\n" + dir.getAbsolutePath() + "の定義ファイルは異常です。"));
    }

    @Test
    public void changingTheFolderLoadsTheOtherBook() throws Exception {
        File first = Ui.folder("first");
        writeBook(first);
        File second = Ui.folder("second");
        writeBook(second);
        Ui.remember(first);
        KodukaiActivity main = Ui.start();

        // データフォルダ変更 (change data folder) opens the picker again, and choosing another book loads
        // it.
        Ui.tapItem(main.findViewById(R.id.lv_menu), "データフォルダ変更");
        choose(main, second);

        assertEquals(second.getAbsolutePath(), shownFolder(main));
    }

    /** Starts the app on a book that an earlier run left chosen. */
    private static KodukaiActivity startOnBook(String name) throws Exception {
        File dir = Ui.folder(name);
        writeBook(dir);
        Ui.remember(dir);
        return Ui.start();
    }

    @Test
    public void versionShowsTheNameAndLinks() throws Exception {
        KodukaiActivity main = startOnBook("version");
        Ui.tapItem(main.findViewById(R.id.lv_menu), "バージョン情報");

        String shown = Ui.texts(Ui.dialog().getWindow().getDecorView());
        // The version dialog names the app and offers the manual and privacy policy.
        assertTrue(shown, shown.contains("小遣い帳 Ver.1.32.00"));
        assertTrue(shown, shown.contains("マニュアル"));
        assertTrue(shown, shown.contains("プライバシーポリシー"));
    }

    @Test
    public void quitFinishesFromTheMenuAndFromBack() throws Exception {
        KodukaiActivity main = startOnBook("quit");
        // 終了 (quit) finishes at once, while Back asks first and finishes on はい.
        Ui.tapItem(main.findViewById(R.id.lv_menu), "終了");
        assertTrue(main.isFinishing());

        main = Ui.start();
        main.onBackPressed();
        Ui.settle();
        Ui.press("はい");
        assertTrue(main.isFinishing());
    }

    @Test
    public void storageIsAskedForAgainAfterTheUserSaidNoOnce() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared by every test in the JVM, so the finally block puts it
        // back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
            KodukaiActivity main = Robolectric.buildActivity(KodukaiActivity.class).setup().get();
            assertNotNull(shadowOf(main).getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
