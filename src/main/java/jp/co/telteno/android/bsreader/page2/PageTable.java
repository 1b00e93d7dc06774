/*
 * Builds an index of pages from a contents file's header and table areas, then hands out page
 * numbers during reading. open chooses the layout: files of exact version 5.0 take their page
 * count from ScrambleDecoder's index entries, and others take it from a short at headerOffset+32
 * together with lists of link starts and ends. Pages not covered by links get size, value and
 * 108-byte data slots. acquirePage and releasePage move the open and pending counts together, and
 * resolveIndex and resolve turn the state into numbers offset by baseIndex plus 10000.
 */
package jp.co.telteno.android.bsreader.page2;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.ScrambleDecoder;

public class PageTable implements HeaderTables {
    private int baseIndex = 0;
    /**
     * Holds 108 bytes for each page not covered by links.
     */
    public byte[] data = null;
    private int[] ends = null;
    private int[] starts = null;
    private int[] ids = null;
    private int maxIndex = 0;
    private int pendingCount = 0;
    private int openCount = 0;
    private int pageCount = 0;
    /**
     * Holds two ints for each of the pageCount pages.
     */
    public int[][] table = null;
    private int[] sizes = null;
    public int[] values = null;

    public static PageTable open(final ContentsFile contentsFile, final byte[] array, final int headerOffset, final int tableOffset) {
        if (contentsFile.isExactVersion(5, 0)) {
            final Object[] indexEntries = ScrambleDecoder.indexEntries(array);
            final int[] lengths = (int[]) indexEntries[0];
            final int[] offsets = (int[]) indexEntries[1];
            // The index entries carry one more length than there are pages, so fewer than two
            // lengths yields null.
            final int count = lengths.length - 1;
            if (count < 1) {
                return null;
            }
            final PageTable table = newTable(count);
            final byte[] firstEntry = new byte[lengths[0]];
            System.arraycopy(array, offsets[0], firstEntry, 0, lengths[0]);
            // The int at tableOffset+32 is an offset relative to tableOffset, and zero or less
            // means no link list. This path reads only the list's count, so starts and ends stay
            // null.
            final int linkOffset = ByteReader.readIntLE(array, tableOffset + 32);
            int remaining = count;
            if (linkOffset > 0) {
                // With 10 pages and a link count of 4, six slots are allocated below.
                remaining = count - ByteReader.readShortLE(array, tableOffset + linkOffset);
            }
            if (remaining > 0) {
                table.reserve(remaining);
                table.sizes = new int[remaining];
                table.data = new byte[remaining * 108];
                table.values = new int[remaining];
            }
            return table;
        }
        return parse(array, headerOffset, tableOffset);
    }

    private static PageTable parse(final byte[] array, final int headerOffset, final int tableOffset) {
        final int count = ByteReader.readShortLE(array, headerOffset + 32);
        if (count == 0) {
            return null;
        }
        final PageTable table = newTable(count);
        // Only this path sets baseIndex; the version 5.0 path leaves it at 0.
        table.setBaseIndex(ByteReader.readShortLE(array, headerOffset + 34));
        final int linkOffset = ByteReader.readIntLE(array, tableOffset + 32);
        int linkCount = 0;
        if (linkOffset > 0) {
            int pos = tableOffset + linkOffset;
            linkCount = ByteReader.readShortLE(array, pos);
            pos += 2;
            if (linkCount > 0) {
                table.setMaxIndex(linkCount);
                table.starts = new int[linkCount];
                // The link list holds the count, then linkCount start shorts, then linkCount end
                // shorts, two bytes each.
                for (int i = 0; i < linkCount; ++i, pos += 2) {
                    table.setStart(i, ByteReader.readShortLE(array, pos));
                }
                table.ends = new int[linkCount];
                for (int j = 0; j < linkCount; ++j, pos += 2) {
                    table.setEnd(j, ByteReader.readShortLE(array, pos));
                }
            }
        }
        final int remaining = count - linkCount;
        if (remaining > 0) {
            table.reserve(remaining);
            table.sizes = new int[remaining];
            table.data = new byte[remaining * 108];
            table.values = new int[remaining];
        }
        return table;
    }

    public static boolean hasEntries(final PageTable table) {
        // A null table counts as having no entries.
        return table != null && table.getOpenCount() > 0;
    }

    private void reserve(final int n) {
    }

    private static PageTable newTable(final int n) {
        final PageTable table = new PageTable();
        table.setPageCount(n);
        table.ids = new int[n];
        table.table = new int[n][2];
        return table;
    }

    private void setPageCount(final int pageCount) {
        this.pageCount = pageCount;
    }

    private void setBaseIndex(final int baseIndex) {
        this.baseIndex = baseIndex;
    }

    private void setMaxIndex(final int maxIndex) {
        this.maxIndex = maxIndex;
    }

    private void setStart(final int index, final int value) {
        this.starts[index] = value;
    }

    private void setEnd(final int index, final int value) {
        this.ends[index] = value;
    }

    public void releasePage() {
        // Pair each call with an earlier acquirePage, since the counts are not checked and can
        // drop below zero.
        --this.openCount;
        --this.pendingCount;
    }

    public int getOpenCount() {
        return this.openCount;
    }

    public int resolveIndex(final int n) {
        final int openCount = this.getOpenCount();
        int result = n;
        if (openCount != 0) {
            // Uses the size of the latest open page: with openCount 2, sizes[1] of 7 and baseIndex
            // 3, the result is 10010. With nothing open, n is returned unchanged.
            result = this.getSize(openCount - 1) + this.getBaseIndex() + 10000;
        }
        return result;
    }

    public int getSize(final int index) {
        return this.sizes[index];
    }

    public int getPageCount() {
        return this.pageCount;
    }

    public int getPendingCount() {
        return this.pendingCount;
    }

    public int getBaseIndex() {
        return this.baseIndex;
    }

    public int getId(final int index) {
        return this.ids[index];
    }

    public int getMaxIndex() {
        return this.maxIndex;
    }

    public int resolve(final int n, final int link) {
        int result = n;
        if (link != 0) {
            // link is 1-based: with starts[0] of 5 and baseIndex 3, link 1 gives 4 + 3 + 10000 =
            // 10007, because getStart subtracts one.
            result = this.getStart(link - 1) + this.getBaseIndex() + 10000;
        }
        return result;
    }

    public int getStart(final int index) {
        // Returns one less than the stored start.
        return this.starts[index] - 1;
    }

    public int getEnd(final int index) {
        return this.ends[index];
    }

    public void copyEnds(final int[] array) {
        // The destination needs at least one slot per link, and only parse fills ends.
        for (int i = 0; i < this.ends.length; ++i) {
            array[i] = this.ends[i];
        }
    }

    public void acquirePage() {
        ++this.openCount;
        ++this.pendingCount;
    }

    public void setSize(final int index, final int value) {
        this.sizes[index] = value;
    }

    public void setId(final int index, final int value) {
        this.ids[index] = value;
    }
}
