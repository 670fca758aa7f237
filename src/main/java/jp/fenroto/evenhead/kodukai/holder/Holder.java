/*
 * Stores a money ledger in a SQLite database, opened through the nested DBHelper, and keeps
 * settings and task progress in the default SharedPreferences. The database holds dated entries,
 * each with an io kind code, category, bank and price, plus bank and category name tables and
 * yearly in/out totals, both overall and per bank. Bulk loaders wipe and refill tables inside a
 * transaction and report each row to a StateOfProgress. Single-row methods add, edit or remove
 * entries and adjust the yearly totals. Readers rebuild KodukaiData, Category and Bank objects,
 * and the list readers compute a running balance that starts from the totals of years before the
 * stored current year. The message, cancel and error methods compare their stateNo with the number
 * last stored by clearState or clearStateAll, so a caller holding an older number is ignored or
 * gets defaults.
 */
package jp.fenroto.evenhead.kodukai.holder;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.fenroto.evenhead.common.FileContract;
import jp.fenroto.evenhead.common.StateHolder;
import jp.fenroto.evenhead.common.StateOfProgress;
import jp.fenroto.evenhead.common.Util;
import jp.fenroto.evenhead.kodukai.data.Bank;
import jp.fenroto.evenhead.kodukai.data.Category;
import jp.fenroto.evenhead.kodukai.data.Kind;
import jp.fenroto.evenhead.kodukai.data.KodukaiData;
import jp.fenroto.evenhead.kodukai.data.Total;

/**
 * Implements StateHolder by keeping every progress, message, cancel and error field in preferences
 * rather than in memory, so any Holder built on the same Context sees the same state.
 */
public class Holder implements StateHolder {
    /**
     * Passed to SQLiteOpenHelper. onCreate runs only when the database file does not exist yet;
     * raising this number calls onUpgrade for an existing file instead.
     */
    private static final int DATABASE_VERSION = 100;

    private static final String DATABASE_NAME = "kodukai.db";
    private static final String KODUKAI_TABLE_NAME = "kodukai";
    private static final String BANK_TABLE_NAME = "bank";
    private static final String IN_CATEGORY_TABLE_NAME = "in_category";
    private static final String OUT_CATEGORY_TABLE_NAME = "out_category";
    private static final String TOTAL_TABLE_NAME = "total";
    private static final String BANK_TOTAL_TABLE_NAME = "bank_total";
    /**
     * SQLite's internal table in which each AUTOINCREMENT table keeps the highest id it has
     * issued. Deleting a table's row here makes its ids restart at 1, and the insert methods read
     * it to learn the id they just created.
     */
    private static final String SQLITE_SEQUENCE_TABLE_NAME = "sqlite_sequence";

    private static final String COLUMN_ID = "id";

    private static final String COLUMN_DATE = "date";
    private static final String COLUMN_DESCRIPTION = "description";
    /**
     * Holds the integer kind codes 1 to 6 that getIO writes and getKind reads. Many queries below
     * filter on these raw numbers: 1 and 5 are counted as income, 2 and 6 as spending, and 3 and 4
     * appear only in the per-bank lists.
     */
    private static final String COLUMN_IO = "io";
    private static final String COLUMN_CATEGORY = "category";
    private static final String COLUMN_BANK = "bank";
    private static final String COLUMN_PRICE = "price";

    private static final String COLUMN_NAME = "name";

    private static final String COLUMN_YEAR = "year";
    private static final String COLUMN_IN_TOTAL = "in_total";
    private static final String COLUMN_OUT_TOTAL = "out_total";

    private static final String COLUMN_SEQ = "seq";

    /**
     * Preference key for the file location that setPath writes as a string and getPath parses back
     * into a Uri.
     */
    private static final String KEY_PATH = "path";
    /**
     * Preference flag set to true by addTotal, subTotal, addBankTotal and subBankTotal, and reset
     * to false by clear, clearAll, clearModify and setCurYear.
     */
    private static final String KEY_MODIFY = "modify";
    /**
     * Year used as the cut-off for the opening balances: getRemainder sums only total rows whose
     * year is below it.
     */
    private static final String KEY_CURRENT_YEAR = "current year";

    private static final String KEY_START_YEAR = "start year";
    private static final String KEY_START_MONTH = "start month";
    private static final String KEY_SECOND_HALF = "second half";

    /**
     * Keys for the progress state shared with background tasks. KEY_STATE_NO is the generation
     * number that every stateNo-checked method compares against.
     */
    private static final String KEY_STATE_MAX = "max";
    private static final String KEY_STATE_VALUE = "value";
    private static final String KEY_MESSAGE_ARG1 = "arg1";
    private static final String KEY_MESSAGE_ARG2 = "arg2";
    private static final String KEY_MESSAGE_OBJ = "obj";
    private static final String KEY_HAS_MESSAGE = "has message";
    private static final String KEY_IS_CANCELED = "is canceled";
    private static final String KEY_ERROR = "error state";
    private static final String KEY_ERROR_MESSAGE = "error message";
    private static final String KEY_STATE_NO = "state number";

    /**
     * Context used both to open the database and to reach the default SharedPreferences on each
     * call.
     */
    private final Context m_context;

    /**
     * One helper per Holder. The database is opened lazily on the first getWritableDatabase or
     * getReadableDatabase call.
     */
    private final DBHelper m_helper;

    /**
     * Building the helper does not create or open the database file; that happens on the first
     * query or write.
     */
    public Holder(Context context) {
        m_context = context;

        m_helper = new DBHelper(m_context);
    }

    /**
     * Empties every table and the sequence table, so entry, bank and category ids all start again
     * at 1. Each delete runs on its own outside any transaction. Preferences other than the modify
     * flag (path, start year and month, current year) are kept.
     */
    public void clearAll() {
        final SQLiteDatabase database = m_helper.getWritableDatabase();
        database.delete(KODUKAI_TABLE_NAME, null, null);
        database.delete(BANK_TABLE_NAME, null, null);
        database.delete(IN_CATEGORY_TABLE_NAME, null, null);
        database.delete(OUT_CATEGORY_TABLE_NAME, null, null);
        database.delete(TOTAL_TABLE_NAME, null, null);
        database.delete(BANK_TOTAL_TABLE_NAME, null, null);
        database.delete(SQLITE_SEQUENCE_TABLE_NAME, null, null);

        // The data now matches an empty store, so the unsaved-changes flag is cleared.
        final SharedPreferences preferences = getSharedPreferences();
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_MODIFY, false);
        editor.apply();
    }

    /**
     * Removes only the entries and resets their id sequence. Banks, categories and both totals
     * tables keep their rows.
     */
    public void clear() {
        final SQLiteDatabase database = m_helper.getWritableDatabase();
        database.delete(KODUKAI_TABLE_NAME, null, null);
        // Deletes only the sequence row for the entry table, so the bank and category sequences
        // keep counting.
        database.delete(SQLITE_SEQUENCE_TABLE_NAME, COLUMN_NAME + " = '" + KODUKAI_TABLE_NAME + "'", null);

        final SharedPreferences preferences = getSharedPreferences();
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_MODIFY, false);
        editor.apply();
    }

    /**
     * Marks the current data as saved without changing any table.
     */
    public void clearModify() {
        final SharedPreferences preferences = getSharedPreferences();
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_MODIFY, false);
        editor.apply();
    }

    /**
     * Resets the whole progress state and sets the generation number back to 0. KEY_ERROR_MESSAGE
     * is not rewritten, so getErrorMessage can still return an earlier text; check isError first.
     */
    @Override
    public void clearStateAll() {
        final SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(KEY_STATE_MAX, 1);
        editor.putInt(KEY_STATE_VALUE, 0);
        editor.putInt(KEY_MESSAGE_ARG1, 0);
        editor.putInt(KEY_MESSAGE_ARG2, 0);
        editor.putString(KEY_MESSAGE_OBJ, "");
        editor.putBoolean(KEY_HAS_MESSAGE, false);
        editor.putBoolean(KEY_IS_CANCELED, false);
        editor.putBoolean(KEY_ERROR, false);
        editor.putInt(KEY_STATE_NO, 0);

        editor.apply();
    }

    /**
     * Starts a new task generation and returns its number. For example, if the stored number is 4,
     * every field is reset, 5 is stored and 5 is returned. A task still holding 4 then has its
     * setMessage, cancel and setErrorMessage calls dropped and reads only defaults.
     */
    @Override
    public int clearState() {
        int stateNo;
        final SharedPreferences preferences = getSharedPreferences();
        // Read-then-write through two preference operations, so two threads calling this together
        // could both read the same number.
        stateNo = preferences.getInt(KEY_STATE_NO, 0);
        stateNo++;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(KEY_STATE_MAX, 1);
        editor.putInt(KEY_STATE_VALUE, 0);
        editor.putInt(KEY_MESSAGE_ARG1, 0);
        editor.putInt(KEY_MESSAGE_ARG2, 0);
        editor.putString(KEY_MESSAGE_OBJ, "");
        editor.putBoolean(KEY_HAS_MESSAGE, false);
        editor.putBoolean(KEY_IS_CANCELED, false);
        editor.putBoolean(KEY_ERROR, false);
        editor.putInt(KEY_STATE_NO, stateNo);

        editor.apply();

        return stateNo;
    }

    /**
     * Stores the path's string form. getPath feeds it back through Uri.parse, so toString must
     * give a parseable URI string.
     */
    public void setPath(FileContract path) {
        final SharedPreferences preferences = getSharedPreferences();
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_PATH, path.toString());
        editor.apply();
    }

    /**
     * insertDefine reads this value to number the yearly total rows, so it must be stored before
     * that call.
     */
    public void setStartYear(int year) {
        final SharedPreferences preferences = getSharedPreferences();
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_START_YEAR, year);
        editor.apply();
    }

    /**
     * Month and half-month flag are written in one apply, so readers never see one without the
     * other.
     */
    public void setStartMonth(int month, boolean secondHalf) {
        final SharedPreferences preferences = getSharedPreferences();
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_START_MONTH, month);
        editor.putBoolean(KEY_SECOND_HALF, secondHalf);
        editor.apply();
    }

    /**
     * Changing the current year also clears the modify flag. This moves the cut-off used by both
     * getRemainder methods.
     */
    public void setCurYear(int year) {
        final SharedPreferences preferences = getSharedPreferences();
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_CURRENT_YEAR, year);
        editor.putBoolean(KEY_MODIFY, false);
        editor.apply();
    }

    /**
     * Replaces all tables with a fresh definition in one transaction. Banks and categories are
     * inserted in list order, totals.get(i) is stored for year startYear + i, and
     * bankTotals.get(b).get(i) is stored for bank id b + 1 and year startYear + i. Progress
     * advances once per inserted row, so the expected maximum equals the sum of all list sizes,
     * inner lists counted row by row.
     */
    public void insertDefine(int stateNo,
                             ArrayList<String> inCategories,
                             ArrayList<String> outCategories,
                             ArrayList<String> banks,
                             ArrayList<Total> totals,
                             ArrayList<ArrayList<Total>> bankTotals,
                             StateOfProgress progress) {

        final SQLiteDatabase database = m_helper.getWritableDatabase();
        // Every delete and insert below commits together or not at all.
        database.beginTransaction();

        try {
            database.delete(KODUKAI_TABLE_NAME, null, null);
            database.delete(BANK_TABLE_NAME, null, null);
            database.delete(IN_CATEGORY_TABLE_NAME, null, null);
            database.delete(OUT_CATEGORY_TABLE_NAME, null, null);
            database.delete(TOTAL_TABLE_NAME, null, null);
            database.delete(BANK_TOTAL_TABLE_NAME, null, null);
            // Clearing the whole sequence table makes the banks inserted below receive ids 1, 2, 3
            // in list order, which the bank counter further down relies on.
            database.delete(SQLITE_SEQUENCE_TABLE_NAME, null, null);

            // One compiled statement is reused per row; each bindString replaces the previous
            // value before execute.
            SQLiteStatement inCategory = database.compileStatement(
                    "insert into " + IN_CATEGORY_TABLE_NAME + "(" +
                            COLUMN_NAME +
                            ") values(?)");

            for (String category : inCategories) {
                inCategory.bindString(1, category);
                inCategory.execute();
                // Reports one step per row under the caller's stateNo so a progress display can
                // follow the load.
                progress.incrementBy(stateNo, 1);
            }

            SQLiteStatement outCategory = database.compileStatement(
                    "insert into " + OUT_CATEGORY_TABLE_NAME + "(" +
                            COLUMN_NAME +
                            ") values(?)");

            for (String category : outCategories) {
                outCategory.bindString(1, category);
                outCategory.execute();
                progress.incrementBy(stateNo, 1);
            }

            SQLiteStatement bankStatement = database.compileStatement(
                    "insert into " + BANK_TABLE_NAME + "(" +
                            COLUMN_NAME +
                            ") values(?)");

            for (String bank : banks) {
                bankStatement.bindString(1, bank);
                bankStatement.execute();
                progress.incrementBy(stateNo, 1);
            }

            SQLiteStatement totalStatement = database.compileStatement(
                    "insert into " + TOTAL_TABLE_NAME + "(" +
                            COLUMN_YEAR + ", " +
                            COLUMN_IN_TOTAL + ", " +
                            COLUMN_OUT_TOTAL +
                            ") values(?, ?, ?)");

            // The years come from the stored start year, not from the Total objects. For example,
            // with start year 2020 and three totals, the rows get years 2020, 2021 and 2022. If no
            // start year was stored, numbering begins at 0.
            final int startYear = getStartYear();
            int year = startYear;

            for (Total total : totals) {
                totalStatement.bindLong(1, year);
                totalStatement.bindLong(2, total.getInTotal());
                totalStatement.bindLong(3, total.getOutTotal());
                totalStatement.execute();
                year++;
                progress.incrementBy(stateNo, 1);
            }

            SQLiteStatement bankTotalStatement = database.compileStatement(
                    "insert into " + BANK_TOTAL_TABLE_NAME + "(" +
                            COLUMN_BANK + ", " +
                            COLUMN_YEAR + ", " +
                            COLUMN_IN_TOTAL + ", " +
                            COLUMN_OUT_TOTAL + ") values(?, ?, ?, ?)");

            // Assumes the banks above received ids 1..n. With banks [A, B] and bankTotals [[t1,
            // t2], [t3]], the rows are (1, start, t1), (1, start+1, t2) and (2, start, t3).
            int bank = 1;

            for (ArrayList<Total> bankTotal : bankTotals) {
                // Each bank's year numbering restarts at the start year.
                int yearB = startYear;
                for (Total total : bankTotal) {
                    bankTotalStatement.bindLong(1, bank);
                    bankTotalStatement.bindLong(2, yearB);
                    bankTotalStatement.bindLong(3, total.getInTotal());
                    bankTotalStatement.bindLong(4, total.getOutTotal());
                    bankTotalStatement.execute();
                    yearB++;
                    progress.incrementBy(stateNo, 1);
                }

                bank++;
            }

            // Reached only if every step succeeded. If anything throws, the catch swallows it,
            // endTransaction rolls back and the previous contents remain, with no exception
            // reaching the caller.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // ignore
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Replaces every entry with dataList in one transaction and leaves banks, categories and
     * totals untouched. New ids start at 1 in list order because the entry sequence is reset
     * first.
     */
    public void insert(int stateNo,
                       ArrayList<KodukaiData> dataList,
                       StateOfProgress progress) {

        final SQLiteDatabase database = m_helper.getWritableDatabase();
        database.beginTransaction();

        try {
            database.delete(KODUKAI_TABLE_NAME, null, null);
            // Resetting the sequence row makes the first reinserted entry get id 1 again.
            database.delete(SQLITE_SEQUENCE_TABLE_NAME, COLUMN_NAME + " = '" + KODUKAI_TABLE_NAME + "'", null);

            SQLiteStatement statement = database.compileStatement(
                    "insert into " + KODUKAI_TABLE_NAME + "(" +
                            COLUMN_DATE + ", " +
                            COLUMN_DESCRIPTION + ", " +
                            COLUMN_IO + ", " +
                            COLUMN_CATEGORY + ", " +
                            COLUMN_BANK + ", " +
                            COLUMN_PRICE +
                            ") values(?, ?, ?, ?, ?, ?)");

            for (KodukaiData data : dataList) {
                // Dates are stored as epoch milliseconds, the same form the range queries compare
                // against.
                statement.bindLong(1, data.getDate().getTimeInMillis());
                statement.bindString(2, data.getDescription());
                // data.getKind() must not be null, since a switch on a null enum throws
                // NullPointerException.
                statement.bindLong(3, getIO(data.getKind()));
                statement.bindLong(4, data.getCategory());
                statement.bindLong(5, data.getBank());
                statement.bindLong(6, data.getPrice());
                statement.execute();
                progress.incrementBy(stateNo, 1);
            }

            // On any exception this line is skipped, so endTransaction rolls back both the delete
            // and the inserts.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // ignore
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds one entry and returns its new id, read from the entry table's sequence row, which holds
     * the highest id issued. Returns -1 only if that sequence row does not exist. Totals and the
     * modify flag are not touched.
     */
    public int insert(KodukaiData data) {
        final SQLiteDatabase database = m_helper.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put(COLUMN_DATE, data.getDate().getTimeInMillis());
        cv.put(COLUMN_DESCRIPTION, data.getDescription());
        cv.put(COLUMN_IO, getIO(data.getKind()));
        cv.put(COLUMN_CATEGORY, data.getCategory());
        cv.put(COLUMN_BANK, data.getBank());
        cv.put(COLUMN_PRICE, data.getPrice());

        // The rowid returned by insert is not used; the id comes from the sequence query below.
        database.insert(KODUKAI_TABLE_NAME, null, cv);

        // ID取得
        final Cursor cursor = database.query(
                SQLITE_SEQUENCE_TABLE_NAME,
                new String[]{COLUMN_SEQ},
                COLUMN_NAME + " = '" + KODUKAI_TABLE_NAME + "'",
                null,
                null,
                null,
                null);

        // Stays -1 when the sequence table has no row for the entry table.
        int id = -1;
        if (cursor.moveToNext()) {
            id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SEQ));
        }
        cursor.close();

        return id;
    }

    /**
     * Adds a bank name and returns its id by the same sequence lookup as insert(KodukaiData). That
     * id is the value stored in the entries' bank column and in bank_total.
     */
    public int insertBank(String bankName) {
        final SQLiteDatabase database = m_helper.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME, bankName);

        database.insert(BANK_TABLE_NAME, null, cv);

        // ID取得
        final Cursor cursor = database.query(
                SQLITE_SEQUENCE_TABLE_NAME,
                new String[]{COLUMN_SEQ},
                COLUMN_NAME + " = '" + BANK_TABLE_NAME + "'",
                null,
                null,
                null,
                null);

        int id = -1;
        if (cursor.moveToNext()) {
            id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SEQ));
        }
        cursor.close();

        return id;
    }

    /**
     * Adds an income category name and returns its new id from the sequence table. The id 0 is
     * never produced, because autoincrement starts at 1; 0 is reserved for the fixed label in
     * getInCategoryName.
     */
    public int insertInCategory(String categoryName) {
        final SQLiteDatabase database = m_helper.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME, categoryName);

        database.insert(IN_CATEGORY_TABLE_NAME, null, cv);

        // ID取得
        final Cursor cursor = database.query(
                SQLITE_SEQUENCE_TABLE_NAME,
                new String[]{COLUMN_SEQ},
                COLUMN_NAME + " = '" + IN_CATEGORY_TABLE_NAME + "'",
                null,
                null,
                null,
                null);

        int id = -1;
        if (cursor.moveToNext()) {
            id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SEQ));
        }
        cursor.close();

        return id;
    }

    /**
     * Same as insertInCategory for the spending category table, with 0 again reserved for the
     * fixed label.
     */
    public int insertOutCategory(String categoryName) {
        final SQLiteDatabase database = m_helper.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME, categoryName);

        database.insert(OUT_CATEGORY_TABLE_NAME, null, cv);

        // ID取得
        final Cursor cursor = database.query(
                SQLITE_SEQUENCE_TABLE_NAME,
                new String[]{COLUMN_SEQ},
                COLUMN_NAME + " = '" + OUT_CATEGORY_TABLE_NAME + "'",
                null,
                null,
                null,
                null);

        int id = -1;
        if (cursor.moveToNext()) {
            id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SEQ));
        }
        cursor.close();

        return id;
    }

    /**
     * Appends a row without checking whether the year already has one, and leaves the modify flag
     * unchanged. addTotal is the variant that merges into an existing year.
     */
    public void insertTotal(int year, int inTotal, int outTotal) {
        final SQLiteDatabase database = m_helper.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put(COLUMN_YEAR, year);
        cv.put(COLUMN_IN_TOTAL, inTotal);
        cv.put(COLUMN_OUT_TOTAL, outTotal);

        database.insert(TOTAL_TABLE_NAME, null, cv);
    }

    /**
     * Argument order here is bank then year, the reverse of addBankTotal and subBankTotal.
     */
    public void insertBankTotal(int bank, int year, int inTotal, int outTotal) {
        final SQLiteDatabase database = m_helper.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put(COLUMN_BANK, bank);
        cv.put(COLUMN_YEAR, year);
        cv.put(COLUMN_IN_TOTAL, inTotal);
        cv.put(COLUMN_OUT_TOTAL, outTotal);

        database.insert(BANK_TOTAL_TABLE_NAME, null, cv);
    }

    /**
     * Updates every field except the date, so an entry keeps its original date. Totals are not
     * adjusted.
     */
    public void update(int id, KodukaiData data) {

        final SQLiteDatabase database = m_helper.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put(COLUMN_DESCRIPTION, data.getDescription());
        cv.put(COLUMN_IO, getIO(data.getKind()));
        cv.put(COLUMN_CATEGORY, data.getCategory());
        cv.put(COLUMN_BANK, data.getBank());
        cv.put(COLUMN_PRICE, data.getPrice());

        // Matches on id only; an id with no row changes nothing.
        database.update(KODUKAI_TABLE_NAME, cv, COLUMN_ID + " = " + id, null);
    }

    /**
     * Deletes one entry by id and leaves the totals tables and the modify flag as they were.
     */
    public void remove(int id) {
        final SQLiteDatabase database = m_helper.getWritableDatabase();
        database.delete(KODUKAI_TABLE_NAME, COLUMN_ID + " = " + id, null);
    }

    /**
     * Adds amounts to a year's totals, creating the year's row if it is missing. For example, with
     * a row (2023, 500, 300), addTotal(2023, 100, 50) leaves (2023, 600, 350), while
     * addTotal(2024, 100, 50) inserts (2024, 100, 50).
     */
    public void addTotal(int year, int inTotal, int outTotal) {
        final SQLiteDatabase database = m_helper.getWritableDatabase();

        final Cursor cursor = database.query(
                TOTAL_TABLE_NAME,
                null,
                COLUMN_YEAR + " = " + year,
                null,
                null,
                null,
                null);

        // Any existing row for the year counts as found. The update applies to every row with that
        // year.
        if (cursor.moveToNext()) {
            database.execSQL(
                    "update " + TOTAL_TABLE_NAME +
                            " set " + COLUMN_IN_TOTAL + " = " + COLUMN_IN_TOTAL + " + " + inTotal + ", " +
                            COLUMN_OUT_TOTAL + " = " + COLUMN_OUT_TOTAL + " + " + outTotal +
                            " where " + COLUMN_YEAR + " = " + year);
        } else {
            final ContentValues cv = new ContentValues();
            cv.put(COLUMN_YEAR, year);
            cv.put(COLUMN_IN_TOTAL, inTotal);
            cv.put(COLUMN_OUT_TOTAL, outTotal);
            database.insert(TOTAL_TABLE_NAME, null, cv);
        }

        // The lookup cursor is closed only after the write, because it is used only as an
        // existence test.
        cursor.close();

        final SharedPreferences preferences = getSharedPreferences();
        final SharedPreferences.Editor editor = preferences.edit();
        // Marks the data as changed since the last save.
        editor.putBoolean(KEY_MODIFY, true);
        editor.apply();
    }

    /**
     * Subtracts amounts from a year's totals. If no row exists for the year, the update matches
     * nothing and no row is created, but the modify flag is still set.
     */
    public void subTotal(int year, int inTotal, int outTotal) {
        final SQLiteDatabase database = m_helper.getWritableDatabase();

        database.execSQL(
                "update " + TOTAL_TABLE_NAME +
                        " set " + COLUMN_IN_TOTAL + " = " + COLUMN_IN_TOTAL + " - " + inTotal + ", " +
                        COLUMN_OUT_TOTAL + " = " + COLUMN_OUT_TOTAL + " - " + outTotal +
                        " where " + COLUMN_YEAR + " = " + year);

        final SharedPreferences preferences = getSharedPreferences();
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_MODIFY, true);
        editor.apply();
    }

    /**
     * Per-bank version of addTotal, keyed by year and bank together. Note that the year comes
     * first here, unlike insertBankTotal.
     */
    public void addBankTotal(int year, int bank, int inTotal, int outTotal) {
        final SQLiteDatabase database = m_helper.getWritableDatabase();

        final Cursor cursor = database.query(
                BANK_TOTAL_TABLE_NAME,
                null,
                COLUMN_YEAR + " = " + year + " and " + COLUMN_BANK + " = " + bank,
                null,
                null,
                null,
                null);

        // The update below uses the same year-and-bank condition as this lookup, so it reaches
        // exactly the rows that were found.
        if (cursor.moveToNext()) {
            database.execSQL(
                    "update " + BANK_TOTAL_TABLE_NAME +
                            " set " + COLUMN_IN_TOTAL + " = " + COLUMN_IN_TOTAL + " + " + inTotal + ", " +
                            COLUMN_OUT_TOTAL + " = " + COLUMN_OUT_TOTAL + " + " + outTotal +
                            " where " + COLUMN_YEAR + " = " + year + " and " + COLUMN_BANK + " = " + bank);
        } else {
            final ContentValues cv = new ContentValues();
            cv.put(COLUMN_YEAR, year);
            cv.put(COLUMN_BANK, bank);
            cv.put(COLUMN_IN_TOTAL, inTotal);
            cv.put(COLUMN_OUT_TOTAL, outTotal);
            database.insert(BANK_TOTAL_TABLE_NAME, null, cv);
        }

        cursor.close();

        final SharedPreferences preferences = getSharedPreferences();
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_MODIFY, true);
        editor.apply();
    }

    /**
     * Subtracts from one bank's yearly totals. A missing year-and-bank row is not created.
     */
    public void subBankTotal(int year, int bank, int inTotal, int outTotal) {
        final SQLiteDatabase database = m_helper.getWritableDatabase();

        database.execSQL(
                "update " + BANK_TOTAL_TABLE_NAME +
                        " set " + COLUMN_IN_TOTAL + " = " + COLUMN_IN_TOTAL + " - " + inTotal + ", " +
                        COLUMN_OUT_TOTAL + " = " + COLUMN_OUT_TOTAL + " - " + outTotal +
                        " where " + COLUMN_YEAR + " = " + year + " and " + COLUMN_BANK + " = " + bank);

        final SharedPreferences preferences = getSharedPreferences();
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_MODIFY, true);
        editor.apply();
    }

    /**
     * Stores a message for the given task generation. obj is saved as the string returned by
     * Util.SerializableToBase64, and getObj passes that string to Util.SerializableFromBase64.
     */
    @Override
    public void setMessage(int stateNo, int arg1, int arg2, Serializable obj) {
        final SharedPreferences preferences = getSharedPreferences();
        int number = preferences.getInt(KEY_STATE_NO, 0);
        // A stateNo from an older generation is silently dropped, so a task replaced by a newer
        // clearState cannot overwrite the new task's message.
        if (number != stateNo) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_MESSAGE_ARG1, arg1);
        editor.putInt(KEY_MESSAGE_ARG2, arg2);
        editor.putString(KEY_MESSAGE_OBJ, Util.SerializableToBase64(obj));
        editor.putBoolean(KEY_HAS_MESSAGE, true);
        editor.apply();
    }

    /**
     * Sets the cancel flag for the current generation only; isCanceled reports it to callers
     * passing the same number.
     */
    @Override
    public void cancel(int stateNo) {
        final SharedPreferences preferences = getSharedPreferences();
        int number = preferences.getInt(KEY_STATE_NO, 0);
        if (number != stateNo) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_IS_CANCELED, true);
        editor.apply();
    }

    /**
     * Records an error and its text for the current generation. Both are reset by the next
     * clearState except the text, which only this method writes.
     */
    @Override
    public void setErrorMessage(int stateNo, String message) {
        final SharedPreferences preferences = getSharedPreferences();
        int number = preferences.getInt(KEY_STATE_NO, 0);
        if (number != stateNo) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_ERROR, true);
        editor.putString(KEY_ERROR_MESSAGE, message);
        editor.apply();
    }

    /**
     * False when the flag was never written.
     */
    public boolean isModify() {
        final SharedPreferences preferences = getSharedPreferences();
        return preferences.getBoolean(KEY_MODIFY, false);
    }

    /**
     * Returns null when no path has been stored or the stored string is empty. Otherwise it
     * rebuilds a FileContract from the parsed Uri.
     */
    public FileContract getPath() {
        final SharedPreferences preferences = getSharedPreferences();
        String pathString = preferences.getString(KEY_PATH, "");
        if (pathString.isEmpty()) {
            return null;
        }
        return FileContract.getInstance(m_context, Uri.parse(pathString));
    }

    /**
     * Returns 0 if setStartYear was never called; insertDefine would then number the total rows
     * from year 0.
     */
    public int getStartYear() {
        final SharedPreferences preferences = getSharedPreferences();
        return preferences.getInt(KEY_START_YEAR, 0);
    }

    public int getStartMonth() {
        final SharedPreferences preferences = getSharedPreferences();
        return preferences.getInt(KEY_START_MONTH, 0);
    }

    public boolean isSecondHalf() {
        final SharedPreferences preferences = getSharedPreferences();
        return preferences.getBoolean(KEY_SECOND_HALF, false);
    }

    /**
     * Defaults to 0. In that case the year < 0 filters in both getRemainder methods match no total
     * rows, so opening balances come only from entries.
     */
    public int getCurYear() {
        final SharedPreferences preferences = getSharedPreferences();
        return preferences.getInt(KEY_CURRENT_YEAR, 0);
    }

    /**
     * Returns every entry of every kind, ordered by date and then by id, so entries on the same
     * moment keep insertion order. No remainder is set.
     */
    public ArrayList<KodukaiData> getAllList() {
        final SQLiteDatabase database = m_helper.getReadableDatabase();
        final Cursor cursor = database.query(
                KODUKAI_TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                COLUMN_DATE + ", " + COLUMN_ID);

        final ArrayList<KodukaiData> dataList = new ArrayList<>();

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));

            // Built in the default time zone from the stored epoch milliseconds.
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DATE)));

            String description = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION));

            Kind kind = getKind(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IO)));

            int bank = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_BANK));

            int category = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CATEGORY));

            int price = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PRICE));

            dataList.add(new KodukaiData(id, date, description, kind, bank, category, price));
        }

        cursor.close();

        return dataList;
    }

    /**
     * Returns all kinds of entries whose date lies in the calendar month of month. For example,
     * any day in March gives the range 1 March 00:00 up to, but excluding, 1 April 00:00, in the
     * default time zone.
     */
    public ArrayList<KodukaiData> getAllList(Calendar month) {
        Calendar calStart = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        Calendar calEnd = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);

        // Adding one month rolls December into January of the next year, so the end bound is
        // always the following month's first day.
        calEnd.add(Calendar.MONTH, 1);

        final SQLiteDatabase database = m_helper.getReadableDatabase();
        final Cursor cursor = database.query(
                KODUKAI_TABLE_NAME,
                null,
                COLUMN_DATE + " >= " + calStart.getTimeInMillis() + " and " + COLUMN_DATE + " < " + calEnd.getTimeInMillis(),
                null,
                null,
                null,
                COLUMN_DATE + ", " + COLUMN_ID);

        final ArrayList<KodukaiData> dataList = new ArrayList<>();

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));

            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DATE)));

            String description = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION));

            Kind kind = getKind(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IO)));

            int bank = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_BANK));

            int category = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CATEGORY));

            int price = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PRICE));

            dataList.add(new KodukaiData(id, date, description, kind, bank, category, price));
        }

        cursor.close();

        return dataList;
    }

    /**
     * Returns the month's entries except bank-only kinds 3 and 4, each carrying the running
     * balance after it. For example, an opening balance of 10000, then an income of 2000 and a
     * spending of 500, gives remainders 12000 and then 11500.
     */
    public ArrayList<KodukaiData> getList(Calendar month) {
        Calendar calStart = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        Calendar calEnd = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);

        calEnd.add(Calendar.MONTH, 1);

        // Opening balance as of the first day of the month, from prior-year totals and earlier
        // entries.
        int remainder = getRemainder(calStart);

        final SQLiteDatabase database = m_helper.getReadableDatabase();
        final Cursor cursor = database.query(
                KODUKAI_TABLE_NAME,
                null,
                COLUMN_IO + " != 3 and " + COLUMN_IO + " != 4 and " + COLUMN_DATE + " >= " + calStart.getTimeInMillis() + " and " + COLUMN_DATE + " < " + calEnd.getTimeInMillis(),
                null,
                null,
                null,
                COLUMN_DATE + ", " + COLUMN_ID);

        final ArrayList<KodukaiData> dataList = new ArrayList<>();

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));

            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DATE)));

            String description = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION));

            Kind kind = getKind(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IO)));

            int bank = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_BANK));

            int category = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CATEGORY));

            int price = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PRICE));

            // With codes 3 and 4 filtered out by the query, each row returned moves the balance
            // either up or down.
            if ((kind == Kind.KIND_CASH_IN) || (kind == Kind.KIND_ALL_IN)) {
                remainder = remainder + price;
            } else if ((kind == Kind.KIND_CASH_OUT) || (kind == Kind.KIND_ALL_OUT)) {
                remainder = remainder - price;
            }

            KodukaiData data = new KodukaiData(id, date, description, kind, bank, category, price);
            data.setRemainder(remainder);
            dataList.add(data);
        }

        cursor.close();

        return dataList;
    }

    /**
     * Computes the balance before the given moment. It adds the total rows of every year below the
     * stored current year (in minus out), then adds entries of codes 1 and 5 dated before month
     * and subtracts those of codes 2 and 6. For example, totals 80000 in and 50000 out, with 3000
     * earlier income and 1000 earlier spending, give 32000.
     */
    private int getRemainder(Calendar month) {
        final SQLiteDatabase database = m_helper.getReadableDatabase();

        int remainder = 0;

        // An aggregate query without GROUP BY always returns exactly one row, so the branch below
        // always runs; sum() is SQL NULL when no rows match.
        Cursor cursor = database.query(
                TOTAL_TABLE_NAME,
                new String[] {"sum(" + COLUMN_IN_TOTAL + ")", "sum(" + COLUMN_OUT_TOTAL + ")"},
                COLUMN_YEAR + " < " + getCurYear(),
                null,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            int in = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_IN_TOTAL + ")"));
            int out = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_OUT_TOTAL + ")"));
            remainder = in - out;
        }

        cursor.close();

        // Entries of codes 1 and 5 dated before the month start. Entries before that point in
        // earlier years are counted too, as long as they are still in the table.
        cursor = database.query(
                KODUKAI_TABLE_NAME,
                new String[] {"sum(" + COLUMN_PRICE + ")"},
                "(" + COLUMN_IO + " = 1 or " + COLUMN_IO + " = 5) and " + COLUMN_DATE + " < " + month.getTimeInMillis(),
                null,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            remainder = remainder + cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_PRICE + ")"));
        }

        cursor.close();

        // Entries of codes 2 and 6 dated before the month start, subtracted from the balance.
        cursor = database.query(
                KODUKAI_TABLE_NAME,
                new String[] {"sum(" + COLUMN_PRICE + ")"},
                "(" + COLUMN_IO + " = 2 or " + COLUMN_IO + " = 6) and " + COLUMN_DATE + " < " + month.getTimeInMillis(),
                null,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            remainder = remainder - cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_PRICE + ")"));
        }

        cursor.close();

        return remainder;
    }

    /**
     * Returns the bank's name, or an empty string when no bank has that id.
     */
    public String getBankName(int id) {
        final SQLiteDatabase database = m_helper.getReadableDatabase();

        final Cursor cursor = database.query(
                BANK_TABLE_NAME,
                null,
                COLUMN_ID + " = " + id,
                null,
                null,
                null,
                null);

        String bankName = "";

        if (cursor.moveToNext()) {
            bankName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME));
        }

        cursor.close();

        return bankName;
    }

    /**
     * Lists every income category id in id order with amount 0, preceded by an entry for id 0.
     * Index 0 of the result is therefore always the fixed category that getInCategoryName names
     * without a lookup.
     */
    public ArrayList<Category> getInCategoryList() {
        final SQLiteDatabase database = m_helper.getReadableDatabase();
        final Cursor cursor = database.query(
                IN_CATEGORY_TABLE_NAME,
                new String[] {COLUMN_ID},
                null,
                null,
                null,
                null,
                COLUMN_ID);

        final ArrayList<Category> categoryList = new ArrayList<>();
        // Id 0 has no table row, so it is added by hand ahead of the stored ids.
        categoryList.add(new Category(0, 0));

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
            categoryList.add(new Category(id, 0));
        }

        cursor.close();

        return categoryList;
    }

    /**
     * Spending counterpart of getInCategoryList, with the same leading id-0 entry.
     */
    public ArrayList<Category> getOutCategoryList() {
        final SQLiteDatabase database = m_helper.getReadableDatabase();
        final Cursor cursor = database.query(
                OUT_CATEGORY_TABLE_NAME,
                new String[] {COLUMN_ID},
                null,
                null,
                null,
                null,
                COLUMN_ID);

        final ArrayList<Category> categoryList = new ArrayList<>();
        categoryList.add(new Category(0, 0));

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
            categoryList.add(new Category(id, 0));
        }

        cursor.close();

        return categoryList;
    }

    /**
     * Id 0 returns a fixed label without opening the database. Any other id returns the stored
     * name, or an empty string if no row has that id.
     */
    public String getInCategoryName(int id) {
        if (id == 0) {
            return "雑益";
        }

        final SQLiteDatabase database = m_helper.getReadableDatabase();

        final Cursor cursor = database.query(
                IN_CATEGORY_TABLE_NAME,
                null,
                COLUMN_ID + " = " + id,
                null,
                null,
                null,
                null);

        String categoryName = "";

        if (cursor.moveToNext()) {
            categoryName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME));
        }

        cursor.close();

        return categoryName;
    }

    /**
     * Spending counterpart: id 0 returns its fixed label, and an unknown id returns an empty
     * string.
     */
    public String getOutCategoryName(int id) {
        if (id == 0) {
            return "雑費";
        }

        final SQLiteDatabase database = m_helper.getReadableDatabase();

        final Cursor cursor = database.query(
                OUT_CATEGORY_TABLE_NAME,
                null,
                COLUMN_ID + " = " + id,
                null,
                null,
                null,
                null);

        String categoryName = "";

        if (cursor.moveToNext()) {
            categoryName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME));
        }

        cursor.close();

        return categoryName;
    }


    /**
     * Returns every bank as id and name in id order. Unlike the category lists, no id-0 entry is
     * added.
     */
    public ArrayList<Bank> getBankList() {
        final SQLiteDatabase database = m_helper.getReadableDatabase();
        final Cursor cursor = database.query(
                BANK_TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                COLUMN_ID);

        final ArrayList<Bank> bankList = new ArrayList<>();

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME));
            bankList.add(new Bank(id, name));
        }

        cursor.close();

        return bankList;
    }

    /**
     * Overload that returns the entries touching one bank: codes 3 to 6 with that bank id, over
     * all dates and ordered by date then id. Each entry carries a running bank balance. For
     * example, an opening balance of 5000, then a code 3 entry of 1000 and a code 6 entry of 300,
     * gives 6000 and then 5700.
     */
    public ArrayList<KodukaiData> getBankList(int bankId) {
        final SQLiteDatabase database = m_helper.getReadableDatabase();
        final Cursor cursor = database.query(
                KODUKAI_TABLE_NAME,
                null,
                COLUMN_IO + " >= 3 and " + COLUMN_BANK + " = " + bankId,
                null,
                null,
                null,
                COLUMN_DATE + ", " + COLUMN_ID);

        // Opening balance from bank_total rows of years before the current year only. Entries are
        // not added here, because the list itself starts from the earliest stored entry.
        int remainder = getRemainder(bankId);

        final ArrayList<KodukaiData> dataList = new ArrayList<>();

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));

            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DATE)));

            String description = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION));

            Kind kind = getKind(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IO)));

            int category = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CATEGORY));

            int price = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PRICE));

            // Codes 3 and 5 raise the bank balance and codes 4 and 6 lower it, so the shared codes
            // 5 and 6 count in both the cash and bank views.
            if ((kind == Kind.KIND_BANK_IN) || (kind == Kind.KIND_ALL_IN)) {
                remainder = remainder + price;
            } else if ((kind == Kind.KIND_BANK_OUT) || (kind == Kind.KIND_ALL_OUT)) {
                remainder = remainder - price;
            }

            // Uses the requested bankId; the query already restricts rows to that bank.
            KodukaiData data = new KodukaiData(id, date, description, kind, bankId, category, price);
            data.setRemainder(remainder);
            dataList.add(data);
        }

        cursor.close();

        return dataList;
    }

    /**
     * Returns the bank's in-minus-out sum over bank_total rows whose year is below the stored
     * current year. With rows (2022, 9000, 4000) and (2023, 1000, 500) and a current year of 2024,
     * the result is 5500.
     */
    private int getRemainder(int bankId) {
        final SQLiteDatabase database = m_helper.getReadableDatabase();

        int remainder = 0;

        Cursor cursor = database.query(
                BANK_TOTAL_TABLE_NAME,
                new String[] {"sum(" + COLUMN_IN_TOTAL + ")", "sum(" + COLUMN_OUT_TOTAL + ")"},
                COLUMN_YEAR + " < " + getCurYear() + " and " + COLUMN_BANK + " = " + bankId,
                null,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            int in = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_IN_TOTAL + ")"));
            int out = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_OUT_TOTAL + ")"));
            remainder = in - out;
        }

        cursor.close();

        return remainder;
    }

    /**
     * Returns overall in minus out across every year in the total table, the current year
     * included.
     */
    public int getTotal() {
        final SQLiteDatabase database = m_helper.getReadableDatabase();

        int total = 0;

        final Cursor cursor = database.query(
                TOTAL_TABLE_NAME,
                new String[] {"sum(" + COLUMN_IN_TOTAL + ")", "sum(" + COLUMN_OUT_TOTAL + ")"},
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            int in = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_IN_TOTAL + ")"));
            int out = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_OUT_TOTAL + ")"));
            total = in - out;
        }

        cursor.close();
        return total;
    }

    /**
     * Returns in minus out summed over every bank and every year in bank_total.
     */
    public int getBankTotal() {
        final SQLiteDatabase database = m_helper.getReadableDatabase();

        int total = 0;

        final Cursor cursor = database.query(
                BANK_TOTAL_TABLE_NAME,
                new String[] {"sum(" + COLUMN_IN_TOTAL + ")", "sum(" + COLUMN_OUT_TOTAL + ")"},
                null,
                null,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            int in = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_IN_TOTAL + ")"));
            int out = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_OUT_TOTAL + ")"));
            total = in - out;
        }

        cursor.close();
        return total;
    }

    /**
     * Returns one bank's in minus out over all its years; 0 when the bank has no rows.
     */
    public int getBankTotal(int bankId) {
        final SQLiteDatabase database = m_helper.getReadableDatabase();

        int total = 0;

        final Cursor cursor = database.query(
                BANK_TOTAL_TABLE_NAME,
                new String[] {"sum(" + COLUMN_IN_TOTAL + ")", "sum(" + COLUMN_OUT_TOTAL + ")"},
                COLUMN_BANK + " = " + bankId,
                null,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            int in = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_IN_TOTAL + ")"));
            int out = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_OUT_TOTAL + ")"));
            total = in - out;
        }

        cursor.close();
        return total;
    }

    /**
     * Sums the month's entries with codes 1 and 5 over the same first-of-month to
     * next-first-of-month range as getList. Bank-only income (code 3) is not included.
     */
    public int getMonthInTotal(Calendar month) {
        Calendar calStart = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        Calendar calEnd = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);

        calEnd.add(Calendar.MONTH, 1);

        final SQLiteDatabase database = m_helper.getReadableDatabase();

        int total = 0;

        final Cursor cursor = database.query(
                KODUKAI_TABLE_NAME,
                new String[] {"sum(" + COLUMN_PRICE + ")"},
                "(" + COLUMN_IO + " = 1 or " + COLUMN_IO + " = 5) and " + COLUMN_DATE + " >= " + calStart.getTimeInMillis() +" and " + COLUMN_DATE + " < " + calEnd.getTimeInMillis(),
                null,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            total = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_PRICE + ")"));
        }

        cursor.close();
        return total;
    }

    /**
     * Sums the month's entries with codes 2 and 6; bank-only spending (code 4) is not included.
     */
    public int getMonthOutTotal(Calendar month) {
        Calendar calStart = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        Calendar calEnd = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);

        calEnd.add(Calendar.MONTH, 1);

        final SQLiteDatabase database = m_helper.getReadableDatabase();

        int total = 0;

        final Cursor cursor = database.query(
                KODUKAI_TABLE_NAME,
                new String[] {"sum(" + COLUMN_PRICE + ")"},
                "(" + COLUMN_IO + " = 2 or " + COLUMN_IO + " = 6) and " + COLUMN_DATE + " >= " + calStart.getTimeInMillis() +" and " + COLUMN_DATE + " < " + calEnd.getTimeInMillis(),
                null,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            total = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_PRICE + ")"));
        }

        cursor.close();
        return total;
    }

    /**
     * Reads the stored yearly income, or 0 if the year has no row. Only the first matching row is
     * read, whereas getTotal sums every row.
     */
    public int getYearInTotal(int year) {
        final SQLiteDatabase database = m_helper.getReadableDatabase();

        int total = 0;

        final Cursor cursor = database.query(
                TOTAL_TABLE_NAME,
                new String[] {COLUMN_IN_TOTAL},
                COLUMN_YEAR + " = " + year,
                null,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            total = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IN_TOTAL));
        }

        cursor.close();
        return total;
    }

    /**
     * Reads the stored yearly spending, or 0 if the year has no row.
     */
    public int getYearOutTotal(int year) {
        final SQLiteDatabase database = m_helper.getReadableDatabase();

        int total = 0;

        final Cursor cursor = database.query(
                TOTAL_TABLE_NAME,
                new String[] {COLUMN_OUT_TOTAL},
                COLUMN_YEAR + " = " + year,
                null,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            total = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_OUT_TOTAL));
        }

        cursor.close();
        return total;
    }

    /**
     * Reads the income for one year and bank from bank_total; 0 when there is no such row. The
     * year comes first in the arguments.
     */
    public int getBankYearInTotal(int year, int bankId) {
        final SQLiteDatabase database = m_helper.getReadableDatabase();

        int total = 0;

        final Cursor cursor = database.query(
                BANK_TOTAL_TABLE_NAME,
                new String[] {COLUMN_IN_TOTAL},
                COLUMN_YEAR + " = " + year + " and " + COLUMN_BANK + " = " + bankId,
                null,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            total = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IN_TOTAL));
        }

        cursor.close();
        return total;
    }

    /**
     * Reads the spending for one year and bank; 0 when there is no such row.
     */
    public int getBankYearOutTotal(int year, int bankId) {
        final SQLiteDatabase database = m_helper.getReadableDatabase();

        int total = 0;

        final Cursor cursor = database.query(
                BANK_TOTAL_TABLE_NAME,
                new String[] {COLUMN_OUT_TOTAL},
                COLUMN_YEAR + " = " + year + " and " + COLUMN_BANK + " = " + bankId,
                null,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            total = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_OUT_TOTAL));
        }

        cursor.close();
        return total;
    }

    /**
     * Sums entries of codes 1 and 5 dated from start (inclusive) to end (exclusive) for each
     * category in id order, then for id 0 last, keeping only sums above 0. For example, categories
     * 1, 2 and 3 with sums 0, 1500 and 0, and 200 in id 0, give [(2, 1500), (0, 200)].
     */
    public ArrayList<Category> getTotalInCategory(Calendar start, Calendar end) {
        final ArrayList<Category> categoryList = new ArrayList<>();

        final SQLiteDatabase database = m_helper.getReadableDatabase();

        Cursor categoryCursor = database.query(
                IN_CATEGORY_TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                COLUMN_ID);

        // One sum query runs per category, so the cost grows with the number of categories.
        // Entries whose category id is missing from the table are counted nowhere except in the
        // id-0 query.
        while (categoryCursor.moveToNext()) {
            int id = categoryCursor.getInt(categoryCursor.getColumnIndexOrThrow(COLUMN_ID));

            Cursor cursor = database.query(
                    KODUKAI_TABLE_NAME,
                    new String[] {"sum(" + COLUMN_PRICE + ")"},
                    "(" + COLUMN_IO + " = 1 or " + COLUMN_IO + " = 5) and " +
                            COLUMN_CATEGORY + " = " + id + " and " +
                            COLUMN_DATE + " >= " + start.getTimeInMillis() +" and " +
                            COLUMN_DATE + " < " + end.getTimeInMillis(),
                    null,
                    null,
                    null,
                    null);

            int price = 0;
            if (cursor.moveToNext()) {
                price = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_PRICE + ")"));
            }

            // Categories with no income, or a net of 0 or less, are left out of the result.
            if (price > 0) {
                categoryList.add(new Category(id, price));
            }

            cursor.close();
        }

        categoryCursor.close();

        // 雑益
        Cursor cursor = database.query(
                KODUKAI_TABLE_NAME,
                new String[] {"sum(" + COLUMN_PRICE + ")"},
                "(" + COLUMN_IO + " = 1 or " + COLUMN_IO + " = 5) and " +
                        COLUMN_CATEGORY + " = 0 and " +
                        COLUMN_DATE + " >= " + start.getTimeInMillis() +" and " +
                        COLUMN_DATE + " < " + end.getTimeInMillis(),
                null,
                null,
                null,
                null);

        // Handled apart from the loop because id 0 has no row in the category table; it is
        // appended after every stored category.
        int price = 0;
        if (cursor.moveToNext()) {
            price = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_PRICE + ")"));
        }

        if (price > 0) {
            categoryList.add(new Category(0, price));
        }

        cursor.close();

        return categoryList;
    }

    /**
     * Spending counterpart of getTotalInCategory. It uses codes 2 and 6 and the same
     * inclusive-start, exclusive-end range, with id 0 appended last.
     */
    public ArrayList<Category> getTotalOutCategory(Calendar start, Calendar end) {
        final ArrayList<Category> categoryList = new ArrayList<>();

        final SQLiteDatabase database = m_helper.getReadableDatabase();

        Cursor categoryCursor = database.query(
                OUT_CATEGORY_TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                COLUMN_ID);

        while (categoryCursor.moveToNext()) {
            int id = categoryCursor.getInt(categoryCursor.getColumnIndexOrThrow(COLUMN_ID));

            Cursor cursor = database.query(
                    KODUKAI_TABLE_NAME,
                    new String[] {"sum(" + COLUMN_PRICE + ")"},
                    "(" + COLUMN_IO + " = 2 or " + COLUMN_IO + " = 6) and " +
                            COLUMN_CATEGORY + " = " + id + " and " +
                            COLUMN_DATE + " >= " + start.getTimeInMillis() +" and " +
                            COLUMN_DATE + " < " + end.getTimeInMillis(),
                    null,
                    null,
                    null,
                    null);

            int price = 0;
            if (cursor.moveToNext()) {
                price = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_PRICE + ")"));
            }

            // Only categories with a positive spending sum are listed.
            if (price > 0) {
                categoryList.add(new Category(id, price));
            }

            cursor.close();
        }

        categoryCursor.close();

        // 雑費
        Cursor cursor = database.query(
                KODUKAI_TABLE_NAME,
                new String[] {"sum(" + COLUMN_PRICE + ")"},
                "(" + COLUMN_IO + " = 2 or " + COLUMN_IO + " = 6) and " +
                        COLUMN_CATEGORY + " = 0 and " +
                        COLUMN_DATE + " >= " + start.getTimeInMillis() +" and " +
                        COLUMN_DATE + " < " + end.getTimeInMillis(),
                null,
                null,
                null,
                null);

        // Id 0 is appended last and only when its sum is above 0.
        int price = 0;
        if (cursor.moveToNext()) {
            price = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_PRICE + ")"));
        }

        if (price > 0) {
            categoryList.add(new Category(0, price));
        }

        cursor.close();

        return categoryList;
    }

    /**
     * Overload that lists one income category's entries (codes 1 and 5) from start inclusive to
     * end exclusive, ordered by date then id. Passing 0 lists the entries of the fixed category.
     */
    public ArrayList<KodukaiData> getInCategoryList(int categoryId, Calendar start, Calendar end) {
        final SQLiteDatabase database = m_helper.getReadableDatabase();
        final Cursor cursor = database.query(
                KODUKAI_TABLE_NAME,
                null,
                "(" + COLUMN_IO + " = 1 or " + COLUMN_IO + " = 5) and " + COLUMN_CATEGORY + " = " + categoryId +
                        " and " + COLUMN_DATE + " >= " + start.getTimeInMillis() +
                        " and " + COLUMN_DATE + " < " + end.getTimeInMillis(),
                null,
                null,
                null,
                COLUMN_DATE + ", " + COLUMN_ID);

        final ArrayList<KodukaiData> dataList = new ArrayList<>();

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));

            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DATE)));

            String description = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION));

            Kind kind = getKind(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IO)));

            int bank = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_BANK));

            int category = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CATEGORY));

            int price = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PRICE));

            dataList.add(new KodukaiData(id, date, description, kind, bank, category, price));
        }

        cursor.close();

        return dataList;
    }

    /**
     * Lists one spending category's entries (codes 2 and 6) in the given range, ordered by date
     * then id.
     */
    public ArrayList<KodukaiData> getOutCategoryList(int categoryId, Calendar start, Calendar end) {
        final SQLiteDatabase database = m_helper.getReadableDatabase();
        final Cursor cursor = database.query(
                KODUKAI_TABLE_NAME,
                null,
                "(" + COLUMN_IO + " = 2 or " + COLUMN_IO + " = 6) and " + COLUMN_CATEGORY + " = " + categoryId +
                        " and " + COLUMN_DATE + " >= " + start.getTimeInMillis() +
                        " and " + COLUMN_DATE + " < " + end.getTimeInMillis(),
                null,
                null,
                null,
                COLUMN_DATE + ", " + COLUMN_ID);

        final ArrayList<KodukaiData> dataList = new ArrayList<>();

        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));

            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DATE)));

            String description = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DESCRIPTION));

            Kind kind = getKind(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IO)));

            int bank = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_BANK));

            int category = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CATEGORY));

            int price = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PRICE));

            dataList.add(new KodukaiData(id, date, description, kind, bank, category, price));
        }

        cursor.close();

        return dataList;
    }

    /**
     * Sums one income category's codes 1 and 5 entries over the calendar month of month; 0 when
     * none match.
     */
    public int getMonthInCategoryTotal(int categoryId, Calendar month) {
        Calendar calStart = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        Calendar calEnd = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);

        calEnd.add(Calendar.MONTH, 1);

        final SQLiteDatabase database = m_helper.getReadableDatabase();

        int total = 0;

        final Cursor cursor = database.query(
                KODUKAI_TABLE_NAME,
                new String[] {"sum(" + COLUMN_PRICE + ")"},
                "(" + COLUMN_IO + " = 1 or " + COLUMN_IO + " = 5) and " + COLUMN_CATEGORY + " = " + categoryId + " and " + COLUMN_DATE + " >= " + calStart.getTimeInMillis() +" and " + COLUMN_DATE + " < " + calEnd.getTimeInMillis(),
                null,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            total = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_PRICE + ")"));
        }

        cursor.close();
        return total;
    }

    /**
     * Sums one spending category's codes 2 and 6 entries over the calendar month of month.
     */
    public int getMonthOutCategoryTotal(int categoryId, Calendar month) {
        Calendar calStart = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        Calendar calEnd = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);

        calEnd.add(Calendar.MONTH, 1);

        final SQLiteDatabase database = m_helper.getReadableDatabase();

        int total = 0;

        final Cursor cursor = database.query(
                KODUKAI_TABLE_NAME,
                new String[] {"sum(" + COLUMN_PRICE + ")"},
                "(" + COLUMN_IO + " = 2 or " + COLUMN_IO + " = 6) and " + COLUMN_CATEGORY + " = " + categoryId + " and " + COLUMN_DATE + " >= " + calStart.getTimeInMillis() +" and " + COLUMN_DATE + " < " + calEnd.getTimeInMillis(),
                null,
                null,
                null,
                null);

        if (cursor.moveToNext()) {
            total = cursor.getInt(cursor.getColumnIndexOrThrow("sum(" + COLUMN_PRICE + ")"));
        }

        cursor.close();
        return total;
    }

    /**
     * True only when the generation matches and setMessage has run since the last clearState.
     */
    @Override
    public boolean hasMessage(int stateNo) {
        final SharedPreferences preferences = getSharedPreferences();
        int number = preferences.getInt(KEY_STATE_NO, 0);
        if (number != stateNo) {
            return false;
        }

        return preferences.getBoolean(KEY_HAS_MESSAGE, false);
    }

    /**
     * Returns 0 both for a stale generation and when no message was set, so callers should check
     * hasMessage first.
     */
    @Override
    public int getArg1(int stateNo) {
        final SharedPreferences preferences = getSharedPreferences();
        int number = preferences.getInt(KEY_STATE_NO, 0);
        if (number != stateNo) {
            return 0;
        }

        return preferences.getInt(KEY_MESSAGE_ARG1, 0);
    }

    @Override
    public int getArg2(int stateNo) {
        final SharedPreferences preferences = getSharedPreferences();
        int number = preferences.getInt(KEY_STATE_NO, 0);
        if (number != stateNo) {
            return 0;
        }

        return preferences.getInt(KEY_MESSAGE_ARG2, 0);
    }

    /**
     * A stale generation gets an empty String rather than null. A current one gets whatever
     * Util.SerializableFromBase64 returns for the stored text, which after a reset is the empty
     * string.
     */
    @Override
    public Serializable getObj(int stateNo) {
        final SharedPreferences preferences = getSharedPreferences();
        int number = preferences.getInt(KEY_STATE_NO, 0);
        if (number != stateNo) {
            return "";
        }
        return Util.SerializableFromBase64(preferences.getString(KEY_MESSAGE_OBJ, ""));
    }

    /**
     * False for any stateNo other than the stored one, so an old task never sees a newer task's
     * cancel.
     */
    @Override
    public boolean isCanceled(int stateNo) {
        final SharedPreferences preferences = getSharedPreferences();
        int number = preferences.getInt(KEY_STATE_NO, 0);
        if (number != stateNo) {
            return false;
        }

        return preferences.getBoolean(KEY_IS_CANCELED, false);
    }

    /**
     * Reports the error flag for the current generation only.
     */
    @Override
    public boolean isError(int stateNo) {
        final SharedPreferences preferences = getSharedPreferences();
        int number = preferences.getInt(KEY_STATE_NO, 0);
        if (number != stateNo) {
            return false;
        }

        return preferences.getBoolean(KEY_ERROR, false);
    }

    /**
     * Returns the stored text whenever the generation matches, even if the error flag is false.
     */
    @Override
    public String getErrorMessage(int stateNo) {
        final SharedPreferences preferences = getSharedPreferences();
        int number = preferences.getInt(KEY_STATE_NO, 0);
        if (number != stateNo) {
            return "";
        }

        return preferences.getString(KEY_ERROR_MESSAGE, "");
    }

    /**
     * Turns a stored io code into a Kind. It is the inverse of getIO for codes 1 to 6.
     */
    private Kind getKind(int io) {
        switch (io) {
        case 1:
            return Kind.KIND_CASH_IN;

        case 2:
            return Kind.KIND_CASH_OUT;

        case 3:
            return Kind.KIND_BANK_IN;

        case 4:
            return Kind.KIND_BANK_OUT;

        case 5:
            return Kind.KIND_ALL_IN;

        case 6:
            return Kind.KIND_ALL_OUT;
        }

        // Any other code, including 0 or a NULL column read as 0, is read back as KIND_CASH_IN.
        return Kind.KIND_CASH_IN;
    }

    /**
     * Turns a Kind into the integer code the queries filter on. The codes must stay in step with
     * getKind and with the literal numbers in the queries.
     */
    private int getIO(Kind kind) {
        switch (kind) {
        case KIND_CASH_IN:
            return 1;

        case KIND_CASH_OUT:
            return 2;

        case KIND_BANK_IN:
            return 3;

        case KIND_BANK_OUT:
            return 4;

        case KIND_ALL_IN:
            return 5;

        case KIND_ALL_OUT:
            return 6;
        }

        // Any Kind constant not listed above is stored as code 1.
        return 1;
    }

    /**
     * Fetches the default preferences for the context on every call; all keys of this class live
     * in that one shared file.
     */
    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(m_context);
    }


    /**
     * Creates the schema on first open. Nested and private, so only Holder opens this database.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        private DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Entry table: id autoincrements, date is epoch milliseconds, and io, category, bank
            // and price are plain integers with no foreign keys.
            db.execSQL(
                    "create table " + KODUKAI_TABLE_NAME + "(" +
                            COLUMN_ID + " integer primary key autoincrement, " +
                            COLUMN_DATE + " integer, " +
                            COLUMN_DESCRIPTION + " text, " +
                            COLUMN_IO + " integer, " +
                            COLUMN_CATEGORY + " integer, " +
                            COLUMN_BANK + " integer, " +
                            COLUMN_PRICE + " integer)");

            // Bank names. Autoincrement ids start at 1, which insertDefine relies on when it
            // numbers bank totals.
            db.execSQL(
                    "create table " + BANK_TABLE_NAME + "(" +
                            COLUMN_ID + " integer primary key autoincrement, " +
                            COLUMN_NAME + " text)");

            db.execSQL(
                    "create table " + IN_CATEGORY_TABLE_NAME + "(" +
                            COLUMN_ID + " integer primary key autoincrement, " +
                            COLUMN_NAME + " text)");

            db.execSQL(
                    "create table " + OUT_CATEGORY_TABLE_NAME + "(" +
                            COLUMN_ID + " integer primary key autoincrement, " +
                            COLUMN_NAME + " text)");

            // Has no key or unique constraint. Only addTotal keeps a single row per year, by
            // updating before inserting.
            db.execSQL(
                    "create table " + TOTAL_TABLE_NAME + "(" +
                            COLUMN_YEAR + " integer, " +
                            COLUMN_IN_TOTAL + " integer, " +
                            COLUMN_OUT_TOTAL + " integer)");

            // Same layout as the total table plus a bank id. No constraint ties the bank id to the
            // bank table.
            db.execSQL(
                    "create table " + BANK_TOTAL_TABLE_NAME + "(" +
                            COLUMN_BANK + " integer, " +
                            COLUMN_YEAR + " integer, " +
                            COLUMN_IN_TOTAL + " integer, " +
                            COLUMN_OUT_TOTAL + " integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
