/*
 * Opens bookmark.db with a schema version built from three numbers and creates the base and detail
 * tables. When the combined version rises, both tables are dropped and rebuilt, so all stored
 * bookmarks are lost.
 */
package jp.co.telteno.android.bsreader.bookmark;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BookmarkDbHelper extends SQLiteOpenHelper {
    public BookmarkDbHelper(Context context, int appVersion, int spineVersion, int bookVersion) {
        super(context, "bookmark.db", null, computeVersion(appVersion, spineVersion, bookVersion));
    }

    /**
     * Packs the three values into decimal digits: app 2, spine 3, book 4 give 20304. Spine or book
     * values of 100 or more overlap: 1,0,100 and 1,1,0 both give 10100.
     */
    private static int computeVersion(int appVersion, int spineVersion, int bookVersion) {

        return appVersion * 10000 + spineVersion * 100 + bookVersion;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Both tables are created in one transaction, so a failure leaves neither table
            // behind.
            db.beginTransaction();

            db.execSQL("CREATE TABLE bookmarkbase (_id INTEGER PRIMARY KEY AUTOINCREMENT,guid TEXT NOT NULL ,updatetime INTEGER NOT NULL  );");
            db.execSQL("CREATE TABLE bookmarkdetail ( _id INTEGER PRIMARY KEY AUTOINCREMENT, bookmarkbaseid INTEGER NOT NULL, type INTEGER NOT NULL, viewermode INTEGER\u3000NOT NULL, pageno INTEGER, frameno INTEGER, scrlflag INTEGER, offsetx INTEGER, offsety INTEGER, komano INTEGER, stepno INTEGER, conditionflag TEXT, bunkohistory TEXT, mastersegment INTEGER,  FOREIGN KEY (bookmarkbaseid)  REFERENCES bookmarkbase(_id) );");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase takes this path, with no migration of existing data.
        Log.w("BookmarkDBHelper", "Version mismatch :" + oldVersion + " to " + newVersion);

        Log.w("BookmarkDBHelper", "ReCreate Table");
        db.execSQL("DROP TABLE bookmarkbase");
        db.execSQL("DROP TABLE bookmarkdetail");
        onCreate(db);
    }
}
