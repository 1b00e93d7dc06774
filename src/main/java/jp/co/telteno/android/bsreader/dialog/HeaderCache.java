/*
 * Saves and restores a reader's reading position as bookmark entries in a database, looked up by
 * the current content's header bytes. The save methods build an entry for viewer mode 2, 3 or 4
 * through buildEntry and write it with storeEntry. restoreState, applyLatest and applyEntry copy a
 * stored entry back into the page, offset, flag, params, buffer and history-table fields, which
 * callers then read through the getters. open must run before any database call so that the helper
 * exists. Every database path gives up while BookmarkDao.isInitialized() is true, and close waits
 * for it to turn false.
 */
package jp.co.telteno.android.bsreader.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.Array;

import jp.co.telteno.android.bsreader.bookmark.BookmarkDao;
import jp.co.telteno.android.bsreader.bookmark.BookmarkDbHelper;
import jp.co.telteno.android.bsreader.bookmark.BookmarkEntry;
import jp.co.telteno.android.bsreader.bookmark.BookmarkKey;
import jp.co.telteno.android.bsreader.page.PageNavigator;
import jp.co.telteno.android.bsreader.view.BookView;

public class HeaderCache implements HeaderTables {
    /**
     * Database helper created by open; it stays null until then, and every BookmarkDao here is
     * built on it.
     */
    private BookmarkDbHelper cache = null;
    private BookView host = null;
    private boolean enabled = false;
    private int page = 0;
    private int pageOffset = 0;
    private boolean reverse = false;
    /**
     * Two ints that mode 3 entries store as offsetX and offsetY, in that order.
     */
    private int[] params = new int[2];
    private byte[] buffer = new byte[32];
    private int type = 0;
    /**
     * Per-row entry counts for the mode 4 history; the array is empty until ensureTables allocates
     * two rows.
     */
    private int[] counts = new int[0];
    /**
     * Mode 4 history of 2 rows by 10 values, filled alongside counts; it is null until
     * ensureTables runs.
     */
    private int[][] table = null;
    /**
     * Static, so one value is shared by every instance; applyLatest uses it as the detail index to
     * load.
     */
    private static int pendingIndex;
    /**
     * Static flag that only verifyHeader sets to true; a successful check leaves it unchanged.
     */
    private static boolean failed;

    public HeaderCache(BookView host) {
        this.host = host;
    }

    public static void setPendingIndex(int index) {
        pendingIndex = index;
    }

      /**
       * Copies the arguments into the fields that match the viewer mode, and ignores the others.
       * Any other mode fills only viewerMode and masterSegment. Mode 4 reads this object's counts
       * and table instead of the arguments, so ensureTables must have run before mode 4 is used.
       */
      private BookmarkEntry buildEntry(int mode, int page, int offset, byte[] buffer, boolean reverse, int[] params) {
          BookmarkEntry entry = new BookmarkEntry();
          entry.viewerMode = mode;
          switch (mode) {
            case 2:
                entry.komaNo = page;
                entry.stepNo = offset;
                entry.conditionFlag = buffer;
                break;
            case 3:
                entry.pageNo = page;
                entry.frameNo = offset;
                entry.scrollFlag = reverse ? 1 : 0;
                entry.offsetX = params[0];
                entry.offsetY = params[1];
                entry.conditionFlag = buffer;
                break;
            case 4:
                entry.komaNo = page;
                // Layout of the 42 bytes: bytes 0 and 1 hold the two counts. Each row then takes
                // 10 little-endian shorts (20 bytes), so row 0 fills bytes 2 to 21 and row 1 fills
                // bytes 22 to 41.
                entry.bunkoHistory = new byte[42];
                for (int i = 0; i <= 1; i++) {
                    ByteReader.setByte(entry.bunkoHistory, i, (byte) counts[i]);
                    if (counts[i] == 0) continue;
                    // Example: row 1, slot 3 is written at 1*20 + 2 + 3*2 = 28.
                    int rowOff = i * 10 * 2 + 2;
                    for (int j = 0; j < 10; j++) {
                        short page2 = (short) table[i][j];
                        // A zero value ends the row, so any values after the first zero are not
                        // stored. Each value is cut to 16 bits and each count to 8 bits.
                        if (page2 == 0) break;
                        ByteReader.writeShortLE(entry.bunkoHistory, rowOff + (j << 1), page2);
                    }
                }
                break;
            default:
                break;
        }
        // The navigator's current page is saved so that restores can check it or switch back to
        // it.
        PageNavigator pt = host.pageNavigator;
        if (pt != null) {
            entry.masterSegment = pt.getCurrentPage();
        }
        return entry;
    }

    public static boolean isFailed() {
        return failed;
    }

    /**
     * Reverses the layout used by buildEntry, filling only as many rows as counts has. With empty
     * counts nothing is loaded. Slots after the first zero keep their old values.
     */
    private void loadTables(byte[] histRaw) {
        if (histRaw == null) return;
        int n = counts.length;
        for (int i = 0; i < n; i++) {
            counts[i] = ByteReader.readUnsignedByte(histRaw, i);
            if (counts[i] == 0) continue;
            int rowOff = i * 10 * 2 + 2;
            for (int j = 0; j < 10; j++) {
                short page2 = (short) ByteReader.readShortLE(histRaw, rowOff + (j << 1));
                if (page2 == 0) break;
                table[i][j] = page2;
            }
        }
    }

    /**
     * Returns false when saving is disabled, when the stored signature does not match, when the
     * database check reports busy, or when no base id is found. The DAO is closed on every path
     * that opens it.
     */
    private synchronized boolean storeEntry(int mode, int page, int offset, byte[] buffer, boolean reverse,
                                            int[] params, int type, boolean autoSave) {
        if (!enabled) {
            return false;
        }
        // The save mode chosen below depends on whether the options menu is open while the view is
        // not scrolling.
        boolean reentrant = host.isOptionMenuVisible() && !host.isScrolling();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.getContext());
        int stored = prefs.getInt("RSHEAD_SIG", 0);
        // The preference must hold this exact constant. A missing key reads as 0 and also fails
        // the check.
        if (stored != 859132738) return false;
        byte[] headerRaw = ContentsFile.getHeaderBytes();
        if (BookmarkDao.isInitialized()) {
            return false;
        }
        BookmarkDao dao = new BookmarkDao(cache, 0);
        long baseId = dao.findBaseId(headerRaw);
        if (baseId < 0) {
            dao.close();
            return false;
        }
        BookmarkEntry entry = buildEntry(mode, page, offset, buffer, reverse, params);
        entry.type = type;
        entry.baseId = baseId;
        // A base id of 0 means no base record exists yet, so the entry is saved together with a
        // new key that carries the header bytes. A positive id updates the existing record through
        // save.
        if (baseId == 0) {
            BookmarkKey key = new BookmarkKey();
            key.guid = headerRaw;
            dao.saveEntry(key, entry);
        } else if (!reentrant) {
            if (autoSave) {
                dao.save(entry, BookmarkDao.SaveMode.LAST_UPDATE);
            } else {
                dao.save(entry, BookmarkDao.SaveMode.FALSE);
            }
        } else {
            dao.save(entry, autoSave ? BookmarkDao.SaveMode.TRUE : BookmarkDao.SaveMode.FALSE);
        }
        dao.close();
        return true;
    }

    public void saveRecord(int page, int offset, byte[] buffer, int type, boolean autoSave) {
        storeEntry(2, page, offset, buffer, false, null, type, autoSave);
    }

    public boolean saveRecordWithParams(int page, int offset, byte[] buffer, boolean reverse, int[] params,
                                         int type, boolean autoSave) {
        return storeEntry(3, page, offset, buffer, reverse,
                params, type, autoSave);
    }

    /**
     * Returns -1 when the database is busy or no entry exists at pendingIndex. It returns 1 when
     * applyEntry had to switch pages, and 0 when the entry was applied on the current page.
     */
    public synchronized int applyLatest() {
        if (BookmarkDao.isInitialized()) {
            return -1;
        }
        BookmarkDao dao = new BookmarkDao(cache);
        BookmarkEntry entry = dao.findDetail(dao.findBaseId(ContentsFile.getHeaderBytes()), pendingIndex);
        dao.close();
        if (entry == null) {
            return -1;
        }
        if (!applyEntry(entry)) {
            return 1;
        }
        return 0;
    }

    /**
     * Always copies the entry's fields. It returns false only when the entry's saved page differs
     * from the navigator's current page; in that case it switches the page first, so the caller
     * knows a page change took place.
     */
    public boolean applyEntry(BookmarkEntry entry) {
        boolean success = true;
        PageNavigator pt = host.pageNavigator;
        if (pt != null) {
            int savedPage = entry.masterSegment;
            if (savedPage != pt.getCurrentPage()) {
                host.pageNavigator.setCurrentPage(savedPage);
                success = false;
            }
        }
        type = entry.viewerMode;
          switch (type) {
            case 2:
                page = entry.komaNo;
                pageOffset = entry.stepNo;
                // The entry's array itself becomes the buffer, so getBuffer returns that same
                // array.
                buffer = entry.conditionFlag;
                break;
            case 3:
                page = entry.pageNo;
                pageOffset = entry.frameNo;
                reverse = entry.scrollFlag == 1;
                params[0] = entry.offsetX;
                params[1] = entry.offsetY;
                buffer = entry.conditionFlag;
                break;
            case 4:
                page = entry.komaNo;
                loadTables(entry.bunkoHistory);
                break;
            default:
                break;
        }
        return success;
    }

    /**
     * Allocates the two 10-slot rows only once. Later calls keep the existing data.
     */
    public void ensureTables() {
        int n = 2;
        if (counts.length == 0) {
            counts = new int[n];
            table = (int[][]) Array.newInstance(Integer.TYPE, n, 10);
        }
    }

    /**
     * Zeroes only the counts. The table values stay, but they are no longer counted when the next
     * mode 4 entry is built.
     */
    public void clearCounts() {
        int tableLen = counts.length;
        for (int i = 0; i < tableLen; i++) {
            counts[i] = 0;
        }
    }

    public synchronized void close() {
        BookmarkDbHelper helper = this.cache;
        if (helper != null) {
            // Polls every 20 ms until the check reports not busy, then closes the helper. An
            // interrupt is ignored and the loop keeps waiting.
            while (BookmarkDao.isInitialized()) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ignored) {
                }
            }
            helper.close();
        }
    }

    public BookmarkEntry buildPageEntry(int page) {
        return buildEntry(4, page, 0, null, false, null);
    }

    public BookmarkEntry buildRecordEntry(int page, int offset, byte[] buffer) {
        return buildEntry(2, page, offset, buffer, false, null);
    }

    public BookmarkEntry buildParamEntry(int page, int offset, byte[] buffer, boolean reverse, int[] params) {
        return buildEntry(3, page, offset, buffer, reverse, params);
    }

    /**
     * Deletes the detail rows at keyIndex under this content's base record. It does nothing when
     * saving is disabled, the signature does not match, the database is busy, or no base record
     * exists (id 0 or less).
     */
    public void commitRecord(int keyIndex) {
        if (!enabled) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.getContext());
        int stored = prefs.getInt("RSHEAD_SIG", 0);
        if (stored != 859132738) return;
        byte[] headerRaw = ContentsFile.getHeaderBytes();
        if (BookmarkDao.isInitialized()) {
            return;
        }
        BookmarkDao dao = new BookmarkDao(cache, 0);
        long baseId = dao.findBaseId(headerRaw);
        if (baseId <= 0) {
            dao.close();
            return;
        }
        dao.deleteDetails(baseId, keyIndex);
        dao.close();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public byte[] getBuffer() {
        return this.buffer;
    }

    public int getPage() {
        return this.page;
    }

    public int[] getParams() {
        return this.params;
    }

    public int getPageOffset() {
        return this.pageOffset;
    }

    public int[][] getTable() {
        return this.table;
    }

    public int[] getCounts() {
        return this.counts;
    }

    public boolean isReverse() {
        return this.reverse;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns true only when the stored entry matches the book's viewer mode and its position lies
     * within the contents. Otherwise it deletes detail 0 and clears the position state.
     */
    public boolean restoreState(int keyIndex, boolean force) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.getContext());
        int stored = prefs.getInt("RSHEAD_SIG", 0);
        if (stored != 859132738) return false;
        if (BookmarkDao.isInitialized()) {
            return false;
        }
        BookmarkDao dao = new BookmarkDao(cache);
        long baseId = dao.findBaseId(ContentsFile.getHeaderBytes());
        if (baseId <= 0) {
            dao.close();
            return false;
        }
        BookmarkEntry entry = dao.findDetail(baseId, keyIndex);
        dao.close();
        if (entry == null) {
            return false;
        }
        type = entry.viewerMode;
        boolean restored = false;
        PageNavigator pt = host.pageNavigator;
        if (pt != null) {
            int savedPage = entry.masterSegment;
            // A saved page outside 0 to pageCount-1 sets type to -1, so no case below matches and
            // the restore fails.
            if (!(savedPage < 0 || savedPage >= pt.getPageCount())) {
                host.pageNavigator.setCurrentPage(savedPage);
                // This return skips the clearing step below and leaves the switched page in place.
                if (!host.loadFaceData()) {
                    return false;
                }
            } else {
                type = -1;
            }
        }
        int dataSize = host.bookData.getContentsSize();
        int viewerMode = host.bookData.getViewerMode();
        // Mode 2 entries save komaNo and mode 3 entries save pageNo. Each is accepted only within
        // 0 to dataSize-1; for example, with dataSize 100, a page of 100 is rejected.
        if (viewerMode == type) {
            switch (this.type) {
                case 2: {
                    int p = entry.komaNo;
                    if (!(p < 0 || p >= dataSize)) {
                        this.page = p;
                        this.pageOffset = entry.stepNo;
                        this.buffer = entry.conditionFlag;
                        restored = true;
                    }
                }
                break;
                case 3: {
                    int p = entry.pageNo;
                    if (!(p < 0 || p >= dataSize)) {
                        this.page = p;
                        this.pageOffset = entry.frameNo;
                        this.reverse = entry.scrollFlag == 1;
                        params[0] = entry.offsetX;
                        params[1] = entry.offsetY;
                        this.buffer = entry.conditionFlag;
                        restored = true;
                    }
                }
                break;
                case 4: {
                    int p = entry.komaNo;
                    if (!(p < 0 || p >= dataSize)) {
                        // The host's header cache is reset before the tables are allocated and
                        // loaded from the entry.
                        this.host.headerCache.reset();
                        this.page = entry.komaNo;
                        this.ensureTables();
                        this.loadTables(entry.bunkoHistory);
                        restored = true;
                    }
                }
                break;
            }
        }
        if (!restored) {
            boolean wasEnabled = enabled;
            try {
                // Saving is switched on for a moment so that commitRecord passes its enabled
                // check. The finally block restores the earlier value even if the deletion throws.
                enabled = true;
                commitRecord(0);
                page = 0;
                pageOffset = 0;
                reverse = false;
                if (params != null) {
                    for (int i = 0; i < params.length; i++) {
                        params[i] = 0;
                    }
                }
                if (buffer != null) {
                    for (int i = 0; i < buffer.length; i++) {
                        buffer[i] = 0;
                    }
                }
                // Dropping counts and table means ensureTables will allocate fresh rows on its
                // next call.
                counts = new int[0];
                table = null;
            } finally {
                enabled = wasEnabled;
            }
        }
        return restored;
    }

    /**
     * The three numeric arguments are passed straight to the helper's constructor.
     */
    public void open(Context ctx) {
        cache = new BookmarkDbHelper(ctx, 5, 3, 0);
    }

    /**
     * Zeroes the current buffer in place, so anyone holding the array from getBuffer also sees
     * zeros.
     */
    public void clearBuffer() {
        byte[] buffer = this.buffer;
        if (buffer == null) {
                return;
            }
        ByteReader.fillBytes(buffer, (byte) 0, buffer.length);
    }

    /**
     * Puts new arrays into params and buffer instead of clearing the old ones, so arrays returned
     * earlier keep their contents. The counts and table are not changed.
     */
    public void reset() {
        page = 0;
        pageOffset = 0;
        reverse = false;
        params = new int[2];
        buffer = new byte[32];
    }

    /**
     * Succeeds only when the database is not busy, a base record exists for the header bytes, and
     * detail 0 exists under it. Any failure sets the static failed flag.
     */
    public boolean verifyHeader() {
        BookmarkDao dao;
        if (BookmarkDao.isInitialized()) {
            failed = true;
            return false;
        }
        dao = new BookmarkDao(cache);
        long baseId = dao.findBaseId(ContentsFile.getHeaderBytes());
        if (baseId <= 0) {
            dao.close();
            failed = true;
            return false;
        }
        boolean exists = dao.hasDetail(baseId, 0);
        dao.close();
        if (!exists) {
            failed = true;
            return false;
        }
        return true;
    }

    /**
     * The return value of storeEntry is ignored here; mode 4 takes its history from this object's
     * counts and table.
     */
    public void saveRecordPage(int page, int type, boolean autoSave) {
        storeEntry(4, page, 0, null, false, null, type, autoSave);
    }
}
