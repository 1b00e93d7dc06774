/*
 * Holds one bookmark in memory with the same values as a row of the bookmark tables: id, content
 * id, view mode, page and frame positions, registration time and font slider value. The int fields
 * start at -1 and the view mode starts at PAGE. Each setter stores its value as given, except
 * setViewMode, which decodes an int ordinal.
 */
package jp.co.telteno.android.bsreader.bookmark.model;

import jp.co.telteno.android.bsreader.bookmark.constants.BookmarkConstants.ViewMode;

/**
 * ブックマークデータ
 */
public class Bookmark {
    /** ブックマークID */
    private int bookmarkId = -1;
    /** コンテンツID */
    private String contentsId = null;
    /** ビューモード */
    private ViewMode viewMode = ViewMode.PAGE;
    /** p.開始位置／表示ページ位置（ページ番号）*/
    private int pageNo = -1;
    /** t.開始フレーム位置／表示フレーム位置（フレーム番号）*/
    private int frameNo = -1;
    /** 登録日時 */
    private String registerDatetime = null;
    /** 文字一括補正用．フォントスライダの値 */
    private String fontSize = null;

    /**
     * コンストラクタ
     */
    public Bookmark() {

    }

    /**
     * ブックマークIDの取得
     * @return ブックマークID
     */
    public int getBookmarkId() {
        // Stays -1 until setBookmarkId is called.
        return bookmarkId;
    }
    /**
     * コンテンツIDの取得
     * @return コンテンツID
     */
    public String getContentsId() {
        return contentsId;
    }
    /**
     * 登録日時の取得
     * @return 登録日時
     */
    public String getRegisterDatetime() {
        return registerDatetime;
    }
    /**
     * フォントスライダの値の取得
     * @return
     */
    public String getFontSize() {
        return fontSize;
    }
    /**
     * t.開始フレーム位置／表示フレーム位置（フレーム番号）の取得
     * @return
     */
    public int getFrameNo() {
        return frameNo;
    }
    /**
     * p.開始位置／表示ページ位置（ページ番号）の取得
     * @return
     */
    public int getPageNo() {
        return pageNo;
    }
    /**
     * ビューモードの取得
     * @return
     */
    public ViewMode getViewMode() {
        return viewMode;
    }
    /**
     * ブックマークIDの設定
     * @param bookmarkId
     */
    public void setBookmarkId(int bookmarkId) {
        this.bookmarkId = bookmarkId;
    }
    /**
     * コンテンツIDの設定
     * @param contentsId
     */
    public void setContentsId(String contentsId) {
        this.contentsId = contentsId;
    }
    /**
     * 登録日時の設定
     * @param registerDatetime
     */
    public void setRegisterDatetime(String registerDatetime) {
        this.registerDatetime = registerDatetime;
    }
    /**
     * フォントスライダの設定
     * @param fontSize
     */
    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }
    /**
     * t.開始フレーム位置／表示フレーム位置（フレーム番号）の設定
     * @param frameNo
     */
    public void setFrameNo(int frameNo) {
        this.frameNo = frameNo;
    }
    /**
     * p.開始位置／表示ページ位置（ページ番号）の設定
     * @param pageNo
     */
    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }
    /**
     * ビューモードの設定
     * @param viewMode
     */
    public void setViewMode( int v ) {
        // Decodes v by ordinal, starting from PAGE so that a value matching no constant falls back
        // to it. With FRAME at 0 and PAGE at 1, v=0 gives FRAME and v=1 gives PAGE, while v=2 or
        // v=-1 also give PAGE.
        ViewMode viewMode = ViewMode.PAGE;
        for( ViewMode m : ViewMode.values() ) {
            if( m.ordinal() == v ) {
                viewMode = m;
                // Ordinals are unique, so the first match is the only one.
                break;
            }
        }
        this.viewMode = viewMode;
    }
}
