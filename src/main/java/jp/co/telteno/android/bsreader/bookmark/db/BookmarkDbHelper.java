/*
 * Creates and versions the SQLite database that stores bookmarks in three tables with the same
 * columns: automatic, manual and unread bookmarks. Each row has an autoincrement id, a content id,
 * an integer view mode, page and frame numbers, and text columns for registration time and font
 * size. SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored version
 * is older. For old versions up to 3, onUpgrade drops all three tables and calls onCreate again,
 * so saved bookmarks are discarded rather than migrated.
 */
package jp.co.telteno.android.bsreader.bookmark.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.telteno.android.bsreader.bookmark.constants.BookmarkConstants;

/**
 * ブックマークデータベースの操作クラス
 */
public class BookmarkDbHelper extends SQLiteOpenHelper {

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public BookmarkDbHelper(Context context) {
        // The version passed here is BookmarkConstants.dbVersion, which is 4. Raising it is what
        // makes SQLiteOpenHelper run onUpgrade on an existing database.
        super(context, "bsreader.db", null, BookmarkConstants.dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // All three create statements run in one transaction, so either every table exists
            // afterwards or none does.
            db.beginTransaction();

            // bsreader_bookmark_mode3_auto (ブックマーク自動更新)
            db.execSQL(String.format("create table %s (%s integer primary key autoincrement, %s text not null, %s integer not null, %s integer not null, %s integer not null, %s text, %s text);",
                    "bsreader_bookmark_mode3_auto",
                    "bsreader_bookmark_id",
                    "contents_id",
                    "view_mode",
                    "page_no",
                    "frame_no",
                    "register_datetime",
                    "font_size"));

            // bsreader_bookmark_mode3_manual (ブックマーク手動登録)
            db.execSQL(String.format("create table %s (%s integer primary key autoincrement, %s text not null, %s integer not null, %s integer not null, %s integer not null, %s text, %s text);",
                    "bsreader_bookmark_mode3_manual",
                    "bsreader_bookmark_id",
                    "contents_id",
                    "view_mode",
                    "page_no",
                    "frame_no",
                    "register_datetime",
                    "font_size"));

            // bsreader_bookmark_mode3_notread (未読栞)
            db.execSQL(String.format("create table %s (%s integer primary key autoincrement, %s text not null, %s integer not null, %s integer not null, %s integer not null, %s text, %s text);",
                    "bsreader_bookmark_mode3_notread",
                    "bsreader_bookmark_id",
                    "contents_id",
                    "view_mode",
                    "page_no",
                    "frame_no",
                    "register_datetime",
                    "font_size"));

            db.setTransactionSuccessful();
        }
        catch (SQLException e) {
            // An SQLException skips setTransactionSuccessful, so endTransaction below rolls back
            // any table already created, and the error does not reach the caller.
            ;
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Traced with 4 as the target version: from 1, rows in bsreader_bookmark_mode3 are deleted
        // and the three tables are dropped and recreated. From 2 or 3, the tables are dropped and
        // recreated. Any oldVersion above 3 returns without touching them.
        if (oldVersion < newVersion) {
            // The delete below runs before the transaction begins, so it is not undone if the
            // drops roll back.
            if (oldVersion <= 1) {
                // bsreader_bookmark_mode3 のデータを消去し、ブックマークテーブルを破棄する
                db.delete("bsreader_bookmark_mode3", null, null);
                try {
                    try {
                        db.beginTransaction();
                        db.execSQL("drop table if exists bsreader_bookmark_mode3_auto");
                        db.execSQL("drop table if exists bsreader_bookmark_mode3_manual");
                        db.execSQL("drop table if exists bsreader_bookmark_mode3_notread");

                        db.setTransactionSuccessful();
                    }
                    catch (Exception e) {
                        // A failed drop leaves the transaction unmarked, so endTransaction rolls
                        // back all three drops, but onCreate is still called afterwards.
                        e.printStackTrace();
                    }
                }
                finally {
                    db.endTransaction();
                }
            }
            // バージョン4以降からの更新では何もしない
            else if( oldVersion > 3 ) {
                return;
            }
            else {
                // ブックマークテーブルを破棄する
                try {
                    try {
                        db.beginTransaction();
                        db.execSQL("drop table if exists bsreader_bookmark_mode3_auto");
                        db.execSQL("drop table if exists bsreader_bookmark_mode3_manual");
                        db.execSQL("drop table if exists bsreader_bookmark_mode3_notread");

                        db.setTransactionSuccessful();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                finally {
                    db.endTransaction();
                }
            }
            // テーブルの再作成を行う
            onCreate(db);
        }
    }
}
