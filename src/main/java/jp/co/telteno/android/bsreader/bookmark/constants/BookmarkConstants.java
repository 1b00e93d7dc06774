package jp.co.telteno.android.bsreader.bookmark.constants;

import java.text.SimpleDateFormat;

/**
 * ブックマークに関する定数一覧
 */
public final class BookmarkConstants {

    /** DBバージョン */
    public static final Integer dbVersion = 4;

    /** 登録日時のフォーマット */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    /**
     * ビューモード
     */
    public static enum ViewMode {
        /** 注目枠表示 */
        FRAME,
        /** 全体表示   */
        PAGE
        ;
    };

}
