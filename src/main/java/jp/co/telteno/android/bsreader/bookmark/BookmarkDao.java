/*
 * Keeps reading-position bookmarks in two SQLite tables: bookmarkbase holds one row per encoded
 * guid plus an update time, and bookmarkdetail holds positions keyed by base id and type. The
 * constructor opens the database for reading or writing and sets a static initialized flag, which
 * close clears. saveEntry creates a new base row with its detail and trims the oldest base once
 * there are more than 16. save upserts a detail and refreshes its base time; in FALSE mode it only
 * caches the entry in a static field for a later LAST_UPDATE save. Byte arrays pass through
 * ByteCodec and are stored as text.
 */
package jp.co.telteno.android.bsreader.bookmark;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;

public class BookmarkDao {
    /**
     * TRUE writes the given entry; FALSE only caches it; LAST_UPDATE writes the cached entry under
     * the given entry's rowId and baseId.
     */
    public enum SaveMode {
        TRUE, FALSE, LAST_UPDATE,
    }

    /**
     * Stays null when opening fails; each public method checks it before use and quietly does
     * nothing or returns a default.
     */
    private SQLiteDatabase database = null;
    /**
     * Static, so it is shared by every instance: any successful open sets it and any close clears
     * it.
     */
    private static boolean initilized = false;

    /**
     * Static and shared across instances. save in FALSE mode replaces it by reference, and
     * LAST_UPDATE changes this same object in place.
     */
    private static BookmarkEntry cachedEntry = new BookmarkEntry();

    public BookmarkDao(BookmarkDbHelper dbHelper) {
        // Open mode 1 selects the readable database.
        this(dbHelper, 1);
    }

    public BookmarkDao(BookmarkDbHelper dbHelper, int openMode) {
        try {
            // Any mode other than 1 selects the writable database.
            database = openMode == 1 ? dbHelper.getReadableDatabase() : dbHelper.getWritableDatabase();
            markInitialized();
        } catch (SQLiteException e) {
            // On failure the message is logged, database stays null and the initialized flag is
            // left as it was.
            Log.e("BookmarkDBUtil", e.getMessage());
        }
    }

    /**
     * Copies each column the cursor actually has into a new entry; columns the query did not
     * select keep their defaults of 0 or null.
     */
    private BookmarkEntry readEntry(Cursor cursor) {
        BookmarkEntry entry = new BookmarkEntry();
        int columnId;

        columnId = cursor.getColumnIndex("_id");
        if (columnId != -1) {
            entry.rowId = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("bookmarkbaseid");
        if (columnId != -1) {
            entry.baseId = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("type");
        if (columnId != -1) {
            entry.type = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("viewermode");
        if (columnId != -1) {
            entry.viewerMode = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("pageno");
        if (columnId != -1) {
            entry.pageNo = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("frameno");
        if (columnId != -1) {
            entry.frameNo = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("scrlflag");
        if (columnId != -1) {
            entry.scrollFlag = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("offsetx");
        if (columnId != -1) {
            entry.offsetX = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("offsety");
        if (columnId != -1) {
            entry.offsetY = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("komano");
        if (columnId != -1) {
            entry.komaNo = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("stepno");
        if (columnId != -1) {
            entry.stepNo = cursor.getInt(columnId);
        }

        columnId = cursor.getColumnIndex("conditionflag");
        if (columnId != -1) {
            String encoded = cursor.getString(columnId);
            // A NULL column leaves the byte array null rather than decoding it.
            if (encoded != null) {
                entry.conditionFlag = ByteCodec.decode(encoded);
            }
        }

        columnId = cursor.getColumnIndex("bunkohistory");

        if (columnId != -1) {
            if (cursor.getString(columnId) != null) {
                entry.bunkoHistory = ByteCodec.decode(cursor.getString(columnId));
            }
        }

        columnId = cursor.getColumnIndex("mastersegment");
        if (columnId != -1) {
            entry.masterSegment = cursor.getInt(columnId);
        }

        return entry;
    }

    /**
     * _id is left out so that inserts get a fresh autoincrement id.
     */
    private static final ContentValues toContentValues(final BookmarkEntry entry) {
        ContentValues values = new ContentValues();
        values.put("bookmarkbaseid", entry.baseId);
        values.put("type", entry.type);
        values.put("viewermode", entry.viewerMode);
        values.put("pageno", entry.pageNo);
        values.put("frameno", entry.frameNo);
        values.put("scrlflag", entry.scrollFlag);
        values.put("offsetx", entry.offsetX);
        values.put("offsety", entry.offsetY);
        values.put("komano", entry.komaNo);
        values.put("stepno", entry.stepNo);

        // Null arrays are left out, so an update keeps the stored column and an insert leaves it
        // NULL.
        if (entry.conditionFlag != null) {
            values.put("conditionflag", ByteCodec.encode(entry.conditionFlag));
        }
        if (entry.bunkoHistory != null) {
            values.put("bunkohistory", ByteCodec.encode(entry.bunkoHistory));
        }

        values.put("mastersegment", entry.masterSegment);

        return values;
    }

    public static void clearInitialized() {
        setInitialized(false);
    }

    public static boolean isInitialized() {
        return BookmarkDao.initilized;
    }

    private static synchronized void setInitialized(boolean value) {
        BookmarkDao.initilized = value;
    }

    public static void markInitialized() {
        setInitialized(true);
    }

    public void close() {
        // The flag is cleared even when the database was never opened.
        if (database != null) {
            database.close();
        }

        // クローズしたらフラグをリセット
        clearInitialized();
    }

    /**
     * しおりの詳細を削除
     */
    public void deleteDetails(final long baseId, final int type) {
        String[] args = {String.valueOf(baseId), String.valueOf(type)};

        // A database that was closed or never opened makes this a no-op.
        if (database == null || !database.isOpen()) {
            return;
        }

        try {
            database.beginTransaction();
            database.delete("bookmarkdetail", "bookmarkbaseid = ? AND type = ? ", args);
            database.setTransactionSuccessful();
        } finally {
            // If the delete throws, endTransaction runs without setTransactionSuccessful and the
            // change is rolled back.
            database.endTransaction();
        }
    }

    /**
     * しおりの保存
     */
    public void saveEntry(final BookmarkKey key, final BookmarkEntry entry) {

        if (database == null || !database.isOpen()) {
            return;
        }

        ContentValues values = new ContentValues();

        // The guid uses the same encoding that findBaseId looks up.
        values.put("guid", ByteCodec.encode(key.guid));

        long time = System.currentTimeMillis();
        values.put("updatetime", time);

        try {
            database.beginTransaction();

            // base
            long id = database.insert("bookmarkbase", "", values);

            // The new base id, or -1 if the insert failed, becomes the detail's foreign key and is
            // also written back to the caller's entry.
            entry.baseId = id;

            String[] args = {String.valueOf(id), String.valueOf(entry.type)};
            values = toContentValues(entry);
            // A fresh base id normally has no detail yet, so the update matches 0 rows and the
            // insert runs.
            if (database.update("bookmarkdetail", values, "bookmarkbaseid = ? AND type = ? ", args) == 0) {
                database.insert("bookmarkdetail", "", values);
            }

            // 古いしおりを削除
            String query = "SELECT _id FROM bookmarkbase WHERE _id > 0  ORDER BY updatetime ASC ";

            // Lists base ids from oldest to newest update time.
            Cursor cursor = database.rawQuery(query, null);
            long count = cursor.getCount();
            // Removes one bookmark per call: with 17 base rows, the oldest base and its details
            // are deleted, leaving 16.
            if (count > 16L) {
                // 古い順から削除
                cursor.moveToFirst();

                long rid = cursor.getLong(0);
                String where = "_id = " + rid;
                database.delete("bookmarkbase", where, null);
                where = "bookmarkbaseid = " + rid;
                database.delete("bookmarkdetail", where, null);
            }
            cursor.close();

            // Commits the new bookmark and the trim together; an exception before this point rolls
            // back both.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Reports whether any detail row exists for the base id and type.
     */
    public boolean hasDetail(final long bookmarkId, final int type) {

        if (database == null || !database.isOpen()) {
            return false;
        }

        String query = "SELECT count(_id) FROM bookmarkdetail WHERE bookmarkbaseid = ? AND type = ?";
        String[] args = {String.valueOf(bookmarkId), String.valueOf(type)};

        Cursor cursor = database.rawQuery(query, args);
        boolean result = false;
        // A count query normally yields one row, so the real answer is the count itself.
        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        }

        cursor.moveToFirst();
        long count = cursor.getLong(0);
        if (count != 0) {
            result = true;
        }

        cursor.close();
        return result;
    }

    public ArrayList<BookmarkEntry> listDetails(final long baseId) {
        ArrayList<BookmarkEntry> entries = new ArrayList<BookmarkEntry>();
        // Returns an empty list, never null, when there is no database or no matching row.
        if (database == null) {
            return entries;
        }

        Cursor cursor = database.query("bookmarkdetail", BookmarkEntry.COLUMNS, "bookmarkbaseid = ?", new String[]{String.valueOf(baseId)}, null, null, "type");

        int count = cursor.getCount();
        if (count > 0) {
            // The cursor starts before the first row, so moveToNext visits every row in type
            // order.
            while (cursor.moveToNext()) {
                BookmarkEntry entry = readEntry(cursor);
                entries.add(entry);
            }
        }
        cursor.close();
        return entries;
    }

    /**
     * Returns the first row matching the base id and type, or null when none matches or the
     * database is unavailable.
     */
    public BookmarkEntry findDetail(final long baseId, final int type) {
        if (database == null || !database.isOpen()) {
            return null;
        }

        Cursor cursor = database.query("bookmarkdetail", BookmarkEntry.COLUMNS, "bookmarkbaseid = ?AND type = ?", new String[]{String.valueOf(baseId), String.valueOf(type)}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        BookmarkEntry entry = readEntry(cursor);
        cursor.close();

        return entry;
    }

    /**
     * Returns -1 when the database is unavailable and 0 when the guid is absent, since
     * AUTOINCREMENT ids start at 1; otherwise it returns the base id.
     */
    public long findBaseId(final byte[] guid) {
        String encoded = ByteCodec.encode(guid);

        long result;
        if (database != null && database.isOpen()) {
            Cursor cursor = database.rawQuery("SELECT _id FROM bookmarkbase WHERE guid = ? limit 1", new String[]{encoded});

            long count = cursor.getCount();
            result = 0;
            if (count != 0) {
                cursor.moveToFirst();
                result = cursor.getLong(0);
            }
            cursor.close();
        } else {
            result = -1;
        }

        return result;
    }

    public void save(final BookmarkEntry entry, final SaveMode saveMode) {
        BookmarkEntry localEntry = entry;
        if (saveMode == SaveMode.FALSE) {
            // Only the reference is stored and nothing is written; this happens before the
            // database check, so it also works without a database.
            cachedEntry = localEntry;
            // 保存しない
            return;
        } else if (saveMode == SaveMode.LAST_UPDATE) {
            // The caller's ids are kept, and the cached entry is written under them; the cache is
            // changed even if the database check below then returns.
            final long rowId = localEntry.rowId;
            final long baseId = localEntry.baseId;

            localEntry = cachedEntry;
            localEntry.rowId = rowId;
            localEntry.baseId = baseId;
            // 一つ前の更新
        }

        if (database == null || !database.isOpen()) {
            return;
        }

        try {
            ContentValues values = toContentValues(localEntry);

            String[] args = {String.valueOf(localEntry.baseId), String.valueOf(localEntry.type)};

            database.beginTransaction();
            // Upserts the detail keyed on base id and type.
            if (database.update("bookmarkdetail", values, "bookmarkbaseid = ? AND type = ? ", args) == 0) {
                database.insert("bookmarkdetail", "", values);
            }

            // baseの更新日時を更新
            values = new ContentValues();
            values.put("updatetime", System.currentTimeMillis());
            // Refreshing the time makes saveEntry's trim treat this bookmark as recent.
            database.update("bookmarkbase", values, "_id = " + localEntry.baseId, null);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
