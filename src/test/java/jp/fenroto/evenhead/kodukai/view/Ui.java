package jp.fenroto.evenhead.kodukai.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.FileUtil;
import jp.fenroto.evenhead.common.ProgressDlg;
import jp.fenroto.evenhead.kodukai.holder.Holder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the screens, for the tests: books in folders, taps, dialogs' buttons, and
 * waiting for the app's worker threads.
 */
final class Ui {
    static final Charset MS932 = Charset.forName("MS932");
    static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    private Ui() {
    }

    /** A new empty folder under the external storage folder, where the folder picker starts. */
    static File folder(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            fail("no folder " + dir);
        }
        return dir;
    }

    /**
     * Writes a Ver1.2 book whose fiscal year starts in January of startYear: one CSV text a year,
     * in the .kod form, and the definition with the totals those rows add up to.
     */
    static void writeBook(File dir, int startYear, String[] in, String[] out, String[] banks,
                          String... years) throws IOException {
        int[][] totals = new int[years.length][2];
        int[][][] bankTotals = new int[banks.length][years.length][2];
        for (int y = 0; y < years.length; y++) {
            Files.write(new File(dir, (startYear + y) + ".kod").toPath(), years[y].getBytes(MS932));
            BufferedReader reader = new BufferedReader(new StringReader(years[y]));
            for (ArrayList<String> row = FileUtil.CsvRead(reader); row != null; row = FileUtil.CsvRead(reader)) {
                int kind = Integer.parseInt(row.get(2));
                int price = Integer.parseInt(row.get(5));
                if (kind == 1 || kind == 5) {
                    totals[y][0] += price;
                } else if (kind == 2 || kind == 6) {
                    totals[y][1] += price;
                }
                if (kind >= 3) {
                    bankTotals[Integer.parseInt(row.get(4))][y][kind == 3 || kind == 5 ? 0 : 1] += price;
                }
            }
        }
        DataOutputStream def = new DataOutputStream(new FileOutputStream(new File(dir, "kodukai.def")));
        def.writeBytes("KOD");
        def.writeShort(100);
        def.writeShort(120);
        for (String[] names : new String[][]{in, out, banks}) {
            def.write(names.length);
            for (String name : names) {
                FileUtil.writeString(def, name, 1);
            }
        }
        def.writeShort(startYear);
        def.write(1);
        def.write(years.length);
        for (int[] total : totals) {
            def.writeInt(total[0]);
            def.writeInt(total[1]);
        }
        for (int[][] bank : bankTotals) {
            for (int[] total : bank) {
                def.writeInt(total[0]);
                def.writeInt(total[1]);
            }
        }
        def.close();
    }

    /** Makes dir the folder the app opens at its next start, as an earlier run would have. */
    static void remember(File dir) {
        new Holder(RuntimeEnvironment.getApplication()).setPath(
                FileContract.getInstance(RuntimeEnvironment.getApplication(), Uri.fromFile(dir)));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), MS932);
    }

    /** Runs the main looper until the app's workers are done and no progress dialog shows. */
    static void settle() {
        for (int i = 0; i < 600; i++) {
            shadowOf(getMainLooper()).idle();
            if (!busy()) {
                sleep(20);
                shadowOf(getMainLooper()).idle();
                if (!busy()) {
                    return;
                }
            }
            sleep(20);
        }
        fail("the app is still busy");
    }

    private static boolean busy() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDlg && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the launcher screen as a device does. */
    static KodukaiActivity start() {
        KodukaiActivity activity = Robolectric.buildActivity(KodukaiActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Taps the list item that shows the text. */
    static void tapItem(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settle();
                return;
            }
        }
        fail("no item " + text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The screen the activity started last, started for real with that Intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(from, type).get();
    }

    /** As next, with the controller that recreates the screen as a rotation does. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        settle();
        return screen;
    }

    /** Turns the device: the screen is saved, destroyed and made again from what it saved. */
    static <T extends Activity> T rotate(ActivityController<T> screen) {
        screen.recreate();
        settle();
        return screen.get();
    }

    /** How many dialog fragments the screen holds. */
    static int dialogs(FragmentActivity screen) {
        int count = 0;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                count++;
            }
        }
        return count;
    }

    /** Hands the finished child's result back to the screen that started it. */
    static void back(Activity child, Activity parent) {
        ShadowActivity shadow = shadowOf(child);
        if (!child.isFinishing()) {
            fail("the child is still open");
        }
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        settle();
    }

    /** The dialog on top, which must be showing. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            fail("no dialog is showing");
        }
        return dialog;
    }

    /** Taps the button of the top dialog that shows the text. */
    static void press(String text) {
        AlertDialog dialog = (AlertDialog) dialog();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && text.contentEquals(button.getText())) {
                button.performClick();
                settle();
                return;
            }
        }
        fail("no button " + text + " in " + texts(dialog.getWindow().getDecorView()));
    }

    /** The texts of the visible views under root, in order, one a line. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
