/*
 * Reads the jump-menu table from a contents file's binary data and turns it into arrays of page,
 * chapter and level values plus title and summary maps for a dialog. create runs load, which finds
 * the table through offsets stored in the data, copies it into a buffer and passes it to
 * parseIndex. parseIndex checks every entry offset, then decodes each entry and calls
 * buildEntries, which makes the display labels from a PageNavigator when one is given and from the
 * viewer mode otherwise. A failed load makes create return null.
 */
package jp.co.telteno.android.bsreader.dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.page.PageNavigator;

/**
 * 作品から読み取ったジャンプメニューのデータを管理する
 */
public class JumpMenu {

    /**
     * The three arrays are indexed in parallel by entry number and stay null until parseIndex has
     * checked every entry offset.
     */
    private short[] pages = null;
    private short[] chapters = null;
    private short[] levels = null;
    private List<Map<String, String>> entries = null;

    /**
     * ビューワーモードに応じてページ番号表記を補う末尾連結文字列を保持する
     */
    private final String[] optionStrings;

    private JumpMenu() {
        // option strings are used if table is null
        optionStrings = LocaleText.localizedValues(DialogText.INDEX_JUMPMENU_OPTSTR);
    }

    /**
     * When there is no table, viewer mode 2 shows page + 1 with the second suffix (page 4 gives
     * "5" plus the suffix), and mode 3 shows the raw page with the first suffix. In other modes
     * summary keeps the previous entry's value, or null for the first entry.
     */
    private void buildEntries(ContentsFile contents, int nentries, String[] titles, PageNavigator table) {
        if (nentries == 0) {
            return;
        }

        entries = new ArrayList<>();
        String summary = null;
        Map<String, String> map;

        for (int i = 0; i < nentries; ++i) {
            // Sized for exactly the two keys, with load factor 1, so the map never grows.
            map = new HashMap<>(2, 1.0f);

            String title = titles[i];
            int page = pages[i];
            short chapter = chapters[i];

            if (table != null) {
                summary = table.jumpMenuLabel(page, chapter, levels[i]);
            } else {
                switch (contents.getViewerMode()) {
                case 2:
                    summary = (page + 1) + optionStrings[1];
                    break;
                case 3:
                    summary = page + optionStrings[0];
                    break;
                }
            }

            map.put("title", title);
            map.put("summary", summary);

            entries.add(map);
        }
    }

    public static JumpMenu create(byte[] data, ContentsFile contents, PageNavigator table) {
        JumpMenu menu = new JumpMenu();
        if (menu.load(data, contents, table) == false) {
            menu = null;
        }

        return menu;
    }

    private boolean load(byte[] data, ContentsFile contents, PageNavigator table) {
        // The table is copied into this fixed buffer, so a table must be smaller than 4096 bytes.
        byte[] buffer = new byte[4096];
        int offset = 0;

        // ページテーブルがある場合、またはバージョン 2.0 以降の場合のみ読み込む
        if (table != null || contents.isAtLeast(2, 0)) {
            if (data == null || data.length < 4) {
                return false;
            }
            // The first int is the length of a leading block, skipped along with its own 4 bytes;
            // a value of 100 moves offset to 104.
            offset += ByteReader.readIntLE(data, offset) + 4;

            // ページテーブルの有無でジャンプメニュー位置の格納場所が異なる
            if (table != null) {
                // The pointer to the jump-menu table sits 4 bytes further on with a page table and
                // 12 bytes further on without one.
                offset += 4;
            } else {
                offset += 12;
            }

            // A negative offset catches a huge leading length that wrapped around.
            if (offset < 0 || offset > data.length - 4) {
                return false;
            }

            // ジャンプメニューテーブルの開始位置
            int ofi = ByteReader.readIntLE(data, offset);
            // A zero pointer means the data has no jump menu, and load returns false.
            if (ofi != 0) {
                if (ofi < 0 || ofi > data.length - 4) {
                    return false;
                }
                int count = ByteReader.readShortLE(data, ofi + 0);
                if (count > 0) {
                    // The table's total size is stored after a 4-byte header and count 4-byte
                    // entry pointers; ofi 200 with count 3 reads it at 216. Using long stops a
                    // large count from wrapping.
                    long sizePos = (long) ofi + 4 + (long) count * 4;
                    if (sizePos > data.length - 4) {
                        return false;
                    }
                    int size = ByteReader.readIntLE(data, (int) sizePos);

                    // load returns true once the copy is made, even if parseIndex then rejects the
                    // table and leaves entries null.
                    if (size >= 0 && size < buffer.length && size <= data.length - ofi) {
                        System.arraycopy(data, ofi, buffer, 0, size);

                        parseIndex(contents, size, buffer, table);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void parseIndex(ContentsFile contents, int size, byte[] table, PageNavigator page_table) {
        if (size == 0) {
            return;
        }

        int offset = 0;
        // エントリ数
        if (size < 4) {
            return;
        }
        // The entry count is a short, but the header takes 4 bytes.
        int nentries = ByteReader.readShortLE(table, offset);
        offset += 4;

        // Each entry needs a 4-byte pointer inside the table.
        if (nentries < 0 || nentries > (size - offset) / 4) {
            return;
        }
        // Every pointer is checked before any array is allocated, so bad data leaves all getters
        // returning null. Each pointer must leave room for an 8-byte entry header.
        for (int i = 0; i < nentries; ++i) {
            int ofi = ByteReader.readIntLE(table, offset + i * 4);
            if (ofi < 0 || ofi > size - 8) {
                return;
            }
        }

        String[] titles = new String[nentries];
        pages = new short[nentries];
        chapters = new short[nentries];
        levels = new short[nentries];

        for (int i = 0; i < nentries; ++i) {
            int ofi = ByteReader.readIntLE(table, offset + i * 4);
            // Entry layout: page at +0, chapter at +2, title byte length at +4, level at +6 and
            // title bytes from +8.
            pages[i] = (short) ByteReader.readShortLE(table, ofi);
            chapters[i] = (short) ByteReader.readShortLE(table, ofi + 2);
            levels[i] = (short) ByteReader.readShortLE(table, ofi + 6);

            int len = ByteReader.readShortLE(table, ofi + 4);

            // A title is decoded only when its length fits within the copied table; otherwise, or
            // if decoding fails, it is blank.
            if (len > 0 && len <= size - ofi - 8) {
                try {
                    titles[i] = ByteReader.decodeText(table, ofi + 8, len, true);
                } catch (Exception e) {
                    titles[i] = "";
                }
            } else {
                try {
                    // タイトルが無い場合はブランクをセットしておく
                    titles[i] = "";
                } catch (Exception e) {
                    titles[i] = "";
                }
            }
        }

        buildEntries(contents, nentries, titles, page_table);
    }

    /**
     * The getters return the internal arrays and list themselves, so a caller's change alters this
     * menu's data.
     */
    public short[] getChapters() {
        return chapters;
    }

    public short[] getPages() {
        return pages;
    }

    public short[] getLevels() {
        return levels;
    }

    public List<Map<String, String>> getEntries() {
        return entries;
    }
}
