/*
 * Plain holder with the same fields, defaults, getters and setters as Bookmark. Its setViewMode
 * likewise takes an int ordinal and decodes it to a ViewMode.
 */
package jp.co.telteno.android.bsreader.bookmark.model;

import jp.co.telteno.android.bsreader.bookmark.constants.BookmarkConstants.ViewMode;

/**
 * ブックマークデータ
 */
public class BookmarkRecord {
    /**
     * Ids, page and frame numbers start at -1, the strings at null and the view mode at PAGE,
     * until the setters fill them.
     */
    private int bookmarkId = -1;
    private String contentsId = null;
    private ViewMode viewMode = ViewMode.PAGE;
    private int pageNo = -1;
    private int frameNo = -1;
    private String registerDatetime = null;
    private String fontSize = null;
    public BookmarkRecord() {

    }

    public int getBookmarkId() {
        return bookmarkId;
    }
    public String getContentsId() {
        return contentsId;
    }
    public String getRegisterDatetime() {
        return registerDatetime;
    }
    public String getFontSize() {
        return fontSize;
    }
    public int getFrameNo() {
        return frameNo;
    }
    public int getPageNo() {
        return pageNo;
    }
    public ViewMode getViewMode() {
        return viewMode;
    }
    public void setBookmarkId(int bookmarkId) {
        this.bookmarkId = bookmarkId;
    }
    public void setContentsId(String contentsId) {
        this.contentsId = contentsId;
    }
    public void setRegisterDatetime(String registerDatetime) {
        this.registerDatetime = registerDatetime;
    }
    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }
    public void setFrameNo(int frameNo) {
        this.frameNo = frameNo;
    }
    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }
    // 序数に一致しない値はPAGEとして扱う
    public void setViewMode( int v ) {
        // For example, 0 yields FRAME and 1 yields PAGE, because FRAME is declared first in
        // ViewMode.
        ViewMode viewMode = ViewMode.PAGE;
        for( ViewMode m : ViewMode.values() ) {
            if( m.ordinal() == v ) {
                viewMode = m;
                break;
            }
        }
        this.viewMode = viewMode;
    }
}
