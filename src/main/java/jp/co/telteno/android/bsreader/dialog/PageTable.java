/*
 * Locates a book's page information inside a file header and serves per-page records. A location
 * of 10000 or more refers to the extension data at location - 10000; smaller values refer to the
 * main data. parseFile copies the main and optional extension bit data. setTable then installs the
 * record table for one page, and readRecord and hasPage use the index stored with it.
 */
package jp.co.telteno.android.bsreader.dialog;

public class PageTable implements HeaderTables
{
    // メインファイル、拡張ファイルのバイト列を保持する変数..
    private byte[] mainData = null;
    private byte[] extData = null;

    // メイン、拡張ページ番号を保持する変数（0スタート）..
    private int mainIndex;
    private int extIndex;

    // ページの情報を格納する変数..
    private byte[] mainTable = null;
    private byte[] extTable = null;

    /** コンストラクタ */
    public PageTable() {
        mainIndex = -1;
        extIndex = -1;
    }

    /** ヘッダからページ読み込みに必要な部分を抽出 */
    public static PageTable parseFile(byte[] data, boolean isAddition) {
        PageTable rv = null;

        if (!inRange(data, 0, 12)) {
            return null;
        }

        //ヘッダ総サイズを取得..
        int headerLength = ByteReader.readIntLE(data, 0);
        // Page information is read only when bit 0x4000 of the int at offset 8 is set; otherwise
        // parseFile returns null.
        int options = ByteReader.readIntLE(data, 8) & 0x4000;
        if (options != 0) {
            if (headerLength < 0 || headerLength > data.length) {
                return null;
            }
            // The pointer to the page information sits 28 bytes past the stored header length; for
            // example, a length of 100 puts it at offset 128.
            headerLength = headerLength + 4;

            //ページ情報の位置を取得..
            if (!inRange(data, headerLength + 24, 4)) {
                return null;
            }
            int cursor = ByteReader.readIntLE(data, headerLength + 24);
            if (!inRange(data, cursor, 2)) {
                return null;
            }
            int infoSize = ByteReader.readShortLE(data, cursor);
            if (infoSize <= 0) {
                return null;
            }
            if (!inRange(data, cursor + 2, infoSize)) {
                return null;
            }
            rv = new PageTable();

            //メインファイルの取得..
            rv.setMainData(copyBytes(data, cursor + 2, infoSize));

            //拡張ファイルの取得..
            if (isAddition) {
                // The extension block follows the main block's 2-byte size and data. It is skipped
                // silently when its size is not positive or it runs past the end.
                int next = cursor + infoSize + 2;
                if (inRange(data, next, 2)) {
                    int extSize = ByteReader.readShortLE(data, next);
                    if (extSize > 0 && inRange(data, next + 2, extSize)) {
                        next = next + 2;
                        rv.setExtData(copyBytes(data, next, extSize));
                    }
                }
            }
        }

        return rv;
    }

    /** 指定範囲がバイト列に収まるかを確認 */
    private static boolean inRange(byte[] data, int offset, int length) {
        // Compares against data.length - length instead of adding offset + length, so a large
        // length cannot overflow into a false pass.
        return data != null && offset >= 0 && length >= 0
                && offset <= data.length - length;
    }

    /** 指定範囲のバイト列を複製 */
    private static byte[] copyBytes(byte[] data, int offset, int length) {
        byte[] buffer = new byte[length];
        System.arraycopy(data, offset, buffer, 0, length);
        return buffer;
    }

    /** 次の境界線をサーチ */
    public int findBoundary(int location) {
        // Walks down from the given index to the nearest index whose bit is set. For example,
        // location 10003 with bit 1 set in the extension data returns 10001. When no bit is found,
        // index ends at -1, so the result is -1 or 9999.
        byte[] data = (location >= 10000)
                ? extData : mainData;
        int index = (location >= 10000)
                ? (location - 10000) : location;

        while (index >= 0) {
            if (ByteReader.testBit(data, 0,
                    index)) {
                break;
            }
            index--;
        }

        return (location >= 10000) ? (index + 10000) : index;
    }

    /** データを取得 */
    public byte[] readRecord(int location) {
        byte[] data = null;
        byte[] table = null;
        int lead = -1;

        if (location >= 10000) {
            table = extTable;
            lead = extIndex;
            location = location - 10000;
        } else {
            // メインファイルページ..
            table = mainTable;
            lead = mainIndex;
        }
        if(table == null) {
            return null;
        }

        int limit = table.length;
        // The first 4 bytes of a table are skipped. Each record is then a 4-byte little-endian
        // size followed by that many bytes.
        int cursor = 4;
        int size = 0;
        boolean status = false;
        while (cursor + 4 <= limit) {
            //レコードサイズを取得..
            size = ByteReader.readIntLE(table, cursor);
            if (size <= 0) {
                break;
            }
            cursor = cursor + 4;

            if (size > (limit - cursor)) {
                //読み込み範囲外..
                break;
            }

            // The first record is numbered with the index set by setTable. For example, with
            // mainIndex 5, location 7 skips two records and returns the third. A non-positive or
            // overrunning size ends the walk with null.
            if ((lead) == location) {
                status = true;
                break;
            }
            cursor = cursor + size;
            lead++;
        }

        if (status == true) {
            data = new byte[size];
            System.arraycopy(table, cursor, data, 0, data.length);
        }

        return data;
    }

    /** 指定ページが存在するかを確認 */
    public boolean hasPage(int page) {
        if (page >= 10000) {
            // True only for the page whose table was last installed on that side; before any
            // setTable or setIndex, both indexes are -1.
            return (page - 10000 == extIndex)
                    ? true : false;
        }
        return (page == mainIndex) ? true : false;
    }

    /** 拡張ページの生データを設定 */
    public void setExtData(byte[] extData) {
        this.extData = extData;
    }

    public void setVersion(int version) {

    }

    /** ページに対応したデータを設定 */
    public void setTable(int location, byte[] data) {
        if (location >= 10000) {
            extTable = data;
        } else {
            mainTable = data;
        }
        setIndex(location);
    }

    public void setMainData(byte[] mainData) {
        this.mainData = mainData;
    }

    public void setIndex(int location) {
        if(location >= 10000){
            extIndex =location - 10000;
        }else{
            mainIndex = location;
        }
    }
}
