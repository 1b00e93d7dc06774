/*
 * Holds one bookmarkdetail row: rowId is _id, baseId is bookmarkbaseid, the other fields follow
 * COLUMNS, and the two byte arrays are stored as ByteCodec text and stay null when absent.
 */
package jp.co.telteno.android.bsreader.bookmark;

import java.io.Serializable;

public class BookmarkEntry implements Serializable {
    public long rowId;
    public long baseId;
    public int type;
    public int viewerMode;
    public int pageNo;
    public int frameNo;
    public int scrollFlag;
    public int offsetX;
    public int offsetY;
    public int komaNo;
    public int stepNo;
    public int masterSegment;

    public static final String[] COLUMNS = {"_id", "bookmarkbaseid", "type", "viewermode", "pageno", "frameno", "scrlflag", "offsetx", "offsety", "komano", "stepno", "conditionflag", "bunkohistory", "mastersegment"};

    public byte[] conditionFlag = null;
    public byte[] bunkoHistory = null;
}
