/*
 * Stores reading positions per content id in two SQLite tables reached through BookmarkDbHelper.
 * The automatic table is kept at one row per content: each save looks up the existing row and
 * updates it, or inserts one if none exists. The manual table holds at most two rows per content.
 * Public methods are synchronized on the store, so multi-step work such as the cap check before a
 * manual insert, or the id lookup before an automatic save, does not interleave with other calls
 * on the same instance. Each database step runs in its own transaction that is marked successful
 * only at its end and always ended in finally, and failures reach callers as a CodedException
 * carrying an operation-specific ErrorCode.
 */
package jp.co.telteno.android.bsreader.bookmark2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.telteno.android.bsreader.bookmark.constants.BookmarkConstants;
import jp.co.telteno.android.bsreader.bookmark.db.BookmarkDbHelper;
import jp.co.telteno.android.bsreader.bookmark.model.Bookmark;
import jp.co.telteno.android.bsreader.bookmark.model.BookmarkRecord;
import jp.co.telteno.android.bsreader.core.error.code.ErrorCode;
import jp.co.telteno.android.bsreader.exception.CodedException;

public class BookmarkStore {

	/**
	 * Shared by every method. After close() sets it to null, each database method fails inside its
	 * try block and reports a CodedException instead of reaching the database.
	 */
	private BookmarkDbHelper dbHelper = null;

	public BookmarkStore(Context context) {
		dbHelper = new BookmarkDbHelper(context);
	}

	/**
	 * Result of checkState: Exists when the id is stored under the same content id, Unmatch when
	 * the id is stored under another content, None when no manual row has that id.
	 */
	private enum MatchState {
		Exists, Unmatch, None
	}

	/**
	 * The id is formatted into the SQL with %d as a decimal int, so no text reaches the query. A
	 * null contentsId throws on equals and comes out as CHECK_ID_BOOKMARK.
	 */
	private MatchState checkState(int bookmarkId, String contentsId) throws CodedException {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		MatchState result = MatchState.None;
		try {
			db = dbHelper.getReadableDatabase();
			// Even a read is wrapped in a transaction so the endTransaction in finally always has
			// a matching begin. setTransactionSuccessful is reached only when the query has
			// completed.
			db.beginTransaction();

			cursor = db.rawQuery(String.format("select %s, %s from %s where %s = %d", "bsreader_bookmark_id",
					"contents_id", "bsreader_bookmark_mode3_manual", "bsreader_bookmark_id",
					bookmarkId), null);
			if (cursor != null && cursor.moveToFirst()) {
				// 登録済み
				result = MatchState.Exists;
				String storedUuid = cursor.getString(cursor.getColumnIndex("contents_id"));
				if (!contentsId.equals(storedUuid)) {
					// コンテンツIDが一致しない
					result = MatchState.Unmatch;
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new CodedException(e, ErrorCode.CHECK_ID_BOOKMARK);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Returns the id of the first automatic row for the content, or -1 when none exists;
	 * saveAutoBookmark relies on -1 to choose insert over update. The query has no ordering, so if
	 * several rows matched, the one returned is whichever SQLite yields first.
	 */
	private int getAutoBookmarkId(String uuid) throws CodedException {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		int result = -1;
		try {
			db = dbHelper.getReadableDatabase();
			db.beginTransaction();

			cursor = db.rawQuery(
					String.format("select %s, %s from %s where %s = ?", "bsreader_bookmark_id",
							"contents_id", "bsreader_bookmark_mode3_auto",
							"contents_id"), new String[] { uuid });
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getInt(cursor.getColumnIndex("bsreader_bookmark_id"));
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new CodedException(e, ErrorCode.GET_AUTO_ID_BOOKMARK);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Closing is one-way for this instance: the reference is dropped, and a second call finds null
	 * and does nothing.
	 */
	public synchronized void close() {
		if (dbHelper != null) {
			dbHelper.close();
		}
		dbHelper = null;
	}
//-----------------------------------------------------------------------------
// 挿入
//-----------------------------------------------------------------------------
	/**
	 * DBへの手動ブックマーク挿入。新規登録のみ
	 *
	 * @param bookmark
	 */
	private void insertManualBookmark(BookmarkRecord bookmark)
			throws  CodedException {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			ContentValues values = new ContentValues();
			// The timestamp is written into the caller's record as well as into the row, so the
			// caller sees the stored register_datetime afterwards. bsreader_bookmark_id is not
			// put, leaving its value to the table.
			bookmark.setRegisterDatetime(BookmarkConstants.dateFormat.format(new Date()));
			values.put("contents_id", bookmark.getContentsId());
			// Stored as the enum ordinal, so reordering the ViewMode constants would change the
			// meaning of rows already saved.
			values.put("view_mode", bookmark.getViewMode().ordinal());
			values.put("page_no", bookmark.getPageNo());
			values.put("frame_no", bookmark.getFrameNo());
			values.put("register_datetime", bookmark.getRegisterDatetime());
			values.put("font_size", bookmark.getFontSize());

			// insert returns the new row id, or -1 on failure. Any result that is not positive is
			// treated as failure, and skipping setTransactionSuccessful then rolls the transaction
			// back.
			long insertResult = db.insert("bsreader_bookmark_mode3_manual", null, values);
			if (insertResult <= 0) {
				throw new CodedException(ErrorCode.INSERT_MANUAL_BOOKMARK);
			}

			db.setTransactionSuccessful();
		} catch (CodedException e) {
			throw e;
		} catch (Exception e) {
			throw new CodedException(e, ErrorCode.INSERT_MANUAL_BOOKMARK);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}
//-----------------------------------------------------------------------------
//　自動ブックマークのフィル用ヘルパー
//-----------------------------------------------------------------------------
	private void fillAutoBookmark(Cursor cursor, Bookmark bookmark) {
		// Does nothing on a null argument. Otherwise the cursor must already be on a row; columns
		// are found by name, so the column order of select * does not matter.
		if ((cursor == null) || (bookmark == null)) {
			return;
		}
		int bookmarkId  = cursor.getInt(cursor.getColumnIndex("bsreader_bookmark_id"));
		String uuid     = cursor.getString(cursor.getColumnIndex("contents_id"));
		int viewMode    = cursor.getInt(cursor.getColumnIndex("view_mode"));
		int pageNo      = cursor.getInt(cursor.getColumnIndex("page_no"));
		int frameNo     = cursor.getInt(cursor.getColumnIndex("frame_no"));
		String regDate  = cursor.getString(cursor.getColumnIndex("register_datetime"));
		// font_size is read back as a string.
		String fontSize = cursor.getString(cursor.getColumnIndex("font_size"));

		bookmark.setBookmarkId(bookmarkId);
		bookmark.setContentsId(uuid);
		bookmark.setViewMode(viewMode);
		bookmark.setPageNo(pageNo);
		bookmark.setFrameNo(frameNo);
		bookmark.setRegisterDatetime(regDate);
		bookmark.setFontSize(fontSize);
	}
//-----------------------------------------------------------------------------
//　手動ブックマークのフィル用ヘルパー
//-----------------------------------------------------------------------------
	private void fillManualBookmark(Cursor cursor, BookmarkRecord record) {
		// Same column mapping as fillAutoBookmark, written into a BookmarkRecord for rows of the
		// manual table.
		if ((cursor == null) || (record == null)) {
			return;
		}
		int bookmarkId  = cursor.getInt(cursor.getColumnIndex("bsreader_bookmark_id"));
		String uuid     = cursor.getString(cursor.getColumnIndex("contents_id"));
		int viewMode    = cursor.getInt(cursor.getColumnIndex("view_mode"));
		int pageNo      = cursor.getInt(cursor.getColumnIndex("page_no"));
		int frameNo     = cursor.getInt(cursor.getColumnIndex("frame_no"));
		String regDate  = cursor.getString(cursor.getColumnIndex("register_datetime"));
		String fontSize = cursor.getString(cursor.getColumnIndex("font_size"));

		record.setBookmarkId(bookmarkId);
		record.setContentsId(uuid);
		record.setViewMode(viewMode);
		record.setPageNo(pageNo);
		record.setFrameNo(frameNo);
		record.setRegisterDatetime(regDate);
		record.setFontSize(fontSize);
	}

//-----------------------------------------------------------------------------
// 自動ブックマークの呼び出し
//-----------------------------------------------------------------------------
	/**
	 * 自動ブックマークをDBから呼び出す。
	 *
	 * @param contentId
	 */
	public synchronized Bookmark getAutoBookmark(String contentId)
			throws CodedException {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		Bookmark result = null;
		try {
			db = dbHelper.getReadableDatabase();
			db.beginTransaction();

			// Ordered by id ascending with limit 1, so the lowest id wins if several rows share
			// the content id. With no row, result stays null and null is returned.
			cursor = db.rawQuery(String.format("select * from %s where %s = ? order by %s %s limit %s",
					"bsreader_bookmark_mode3_auto",
					"contents_id",
					"bsreader_bookmark_id", // order by
					"asc", "1"), new String[] { contentId });
			if (cursor != null && cursor.moveToFirst()) {
				result = new Bookmark();
				this.fillAutoBookmark(cursor, result);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new CodedException(e, ErrorCode.GET_AUTO_BOOKMARK);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.endTransaction();
			}
		}

		return result;
	}
//-----------------------------------------------------------------------------
// 自動ブックマークのセーブ本体
//-----------------------------------------------------------------------------
	private void saveAutoBookmark(Bookmark bookmark)
			throws CodedException {
		SQLiteDatabase db = null;
		try {
			// The lookup runs in its own read transaction before the write transaction opens. A
			// found id, for example 7, leads to an update of row 7, while -1 leads to an insert.
			bookmark.setBookmarkId(this.getAutoBookmarkId(bookmark.getContentsId()));
			int bookmarkId = bookmark.getBookmarkId();

			db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			ContentValues values = new ContentValues();
			bookmark.setRegisterDatetime(BookmarkConstants.dateFormat.format(new Date()));
			values.put("contents_id", bookmark.getContentsId());
			values.put("view_mode", bookmark.getViewMode().ordinal());
			values.put("page_no", bookmark.getPageNo());
			values.put("frame_no", bookmark.getFrameNo());
			values.put("register_datetime", bookmark.getRegisterDatetime());
			values.put("font_size", bookmark.getFontSize());

			// The update matches on both id and content id and writes the id back unchanged along
			// with the other columns.
			if (bookmarkId != -1) {
				values.put("bsreader_bookmark_id", bookmark.getBookmarkId());
				db.update("bsreader_bookmark_mode3_auto", values,
						String.format("%s = ? and %s = ?",
								"bsreader_bookmark_id",
								"contents_id"), new String[] {
								Integer.toString(bookmark.getBookmarkId()),  bookmark.getContentsId() });
			} else {
				long insertResult = db.insert("bsreader_bookmark_mode3_auto", null, values);
				// Only -1 counts as failure here, whereas the manual insert also rejects 0.
				if (insertResult == -1) {
					throw new CodedException(ErrorCode.UPDATE_AUTO_BOOKMARK);
				}
			}

			db.setTransactionSuccessful();
		} catch (CodedException e) {
			throw e;
		} catch (Exception e) {
			throw new CodedException(e, ErrorCode.UPDATE_AUTO_BOOKMARK);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}
//-----------------------------------------------------------------------------
// 手動ブックマークの更新本体
//-----------------------------------------------------------------------------
	/**
	 * DBへの手動ブックマーク保存。更新の場合には、引数のIDは元のIDであること
	 *
	 * @param bookmark
	 */
	private void updateManualBookmark(BookmarkRecord bookmark)
			throws CodedException {
		// A null record is not diverted to insert. It reaches setRegisterDatetime inside the try
		// and surfaces as UPDATE_MANUAL_BOOKMARK.
		String whiteres = "bsreader_bookmark_id = ? and contents_id = ?";

		boolean canUpdate = true;

		// 未登録(IDが -1)＝insert
		if (bookmark != null && bookmark.getBookmarkId() == -1) {
			canUpdate = false;
		}

		// An id of -1 marks a record that was never stored, so it is inserted instead and the
		// table supplies its id.
		if (!canUpdate) {
			this.insertManualBookmark(bookmark);
			return;
		}

		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			ContentValues values = new ContentValues();
			bookmark.setRegisterDatetime(BookmarkConstants.dateFormat.format(new Date()));
			values.put("contents_id", bookmark.getContentsId());
			values.put("view_mode", bookmark.getViewMode().ordinal());
			values.put("page_no", bookmark.getPageNo());
			values.put("frame_no", bookmark.getFrameNo());
			values.put("register_datetime", bookmark.getRegisterDatetime());
			values.put("font_size", bookmark.getFontSize());

			int updateResult = db.update("bsreader_bookmark_mode3_manual", values, whiteres,
					new String[] { Integer.toString(bookmark.getBookmarkId()),  bookmark.getContentsId() });
			// Zero rows updated means no row has this id under this content id. That case is
			// reported as UPDATE_MANUAL_BOOKMARK, and the transaction is rolled back.
			if (updateResult <= 0) {
				throw new CodedException(ErrorCode.UPDATE_MANUAL_BOOKMARK);
			}

			db.setTransactionSuccessful();
		} catch (CodedException e) {
			throw e;
		} catch (Exception e) {
			throw new CodedException(e, ErrorCode.UPDATE_MANUAL_BOOKMARK);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}

//-----------------------------------------------------------------------------
// 削除
//-----------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	// 手動ブックマークの削除
	//-------------------------------------------------------------------------
	/**
	 * DBの手動ブックマーク一つを削除
	 *
	 * @param bookmarkId
	 */
	public synchronized void deleteManualBookmark(int bookmarkId, String uuid)
			throws CodedException {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			int deleteResult = db.delete("bsreader_bookmark_mode3_manual",
					"bsreader_bookmark_id = ? and contents_id = ?",
					new String[] { Integer.toString(bookmarkId), uuid });
			// delete returns the count of rows removed. A count of 0, as for an id that is absent
			// or stored under another content, passes this check, so such a call completes without
			// error.
			if (deleteResult < 0) {
				throw new CodedException(ErrorCode.DELETE_MANUAL_BOOKMARK);
			}

			db.setTransactionSuccessful();
		} catch (CodedException e) {
			throw e;
		} catch (Exception e) {
			throw new CodedException(e, ErrorCode.DELETE_MANUAL_BOOKMARK);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}
	//-------------------------------------------------------------------------
	// 自動ブックマークの削除
	//-------------------------------------------------------------------------
	/**
	 * 自動ブックマークの削除
	 *
	 * @param contentId
	 */
	public synchronized void deleteAutoBookmark(String contentId)
			throws CodedException {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			// Removes every automatic row stored for the content, not only the first.
			int deleteResult = db.delete("bsreader_bookmark_mode3_auto", // table
					"contents_id = ?", // where condition
					new String[] { contentId }); // where parameters
			if (deleteResult < 0) {
				throw new CodedException(ErrorCode.DELETE_AUTO_BOOKMARK);
			}

			db.setTransactionSuccessful();
		} catch (CodedException e) {
			throw e;
		} catch (Exception e) {
			throw new CodedException(e, ErrorCode.DELETE_AUTO_BOOKMARK);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}
//-----------------------------------------------------------------------------
// 保存
//-----------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	// 手動ブックマークの保存
	//-------------------------------------------------------------------------


	public synchronized void setManualBookmark(int bookmarkId, String uuid, int pageNo, int frameNo, String fontSize)
			throws CodedException {
		// A frame number of -1 selects PAGE mode; any other value, including 0, selects FRAME.
		if (frameNo != -1)
			setManualBookmarkOfType(bookmarkId, uuid, pageNo, frameNo, BookmarkConstants.ViewMode.FRAME, fontSize);
		else
			setManualBookmarkOfType(bookmarkId, uuid, pageNo, frameNo, BookmarkConstants.ViewMode.PAGE, fontSize);
	}

	//-------------------------------------------------------------------------
	// 手動ブックマークの保存のヘルパー(ページ)
	//-------------------------------------------------------------------------
	public synchronized void setManualPageBookmark(int bookmarkId, String uuid, int pageNo, String fontSize)
			throws CodedException {
		// Passes -1 as the frame, so the call always saves a PAGE-mode bookmark through the same
		// existence check.
		setManualBookmark(bookmarkId, uuid, pageNo, -1, fontSize);
	}
	//-------------------------------------------------------------------------
	// 手動ブックマークの追加のヘルパー
	//-------------------------------------------------------------------------
	public synchronized void putManualBookmark(String uuid, int pageNo, int frameNo, String fontSize)
			throws CodedException {
		// Uses the same frame-to-mode rule as setManualBookmark, but always adds a new row,
		// subject to the two-bookmark cap.
		if (frameNo != -1) {
			addManualBookmark(uuid, pageNo, frameNo, BookmarkConstants.ViewMode.FRAME, fontSize);
		} else {
			addManualBookmark(uuid, pageNo, frameNo, BookmarkConstants.ViewMode.PAGE, fontSize);
		}
	}
//-----------------------------------------------------------------------------
// ブックマークの保存を、各モードに対して個別に行う
//-----------------------------------------------------------------------------

	//-------------------------------------------------------------------------
	// 手動ブックマークの保存のヘルパー,タイプ指定あり
	//-------------------------------------------------------------------------
	public synchronized void setManualBookmarkOfType(int bookmarkId, String uuid, int pageNo, int frameNo, BookmarkConstants.ViewMode mode, String fontSize)
			throws CodedException {
		// Existence is decided by id first and then checked against the content id, so an id owned
		// by another content is refused rather than overwritten. With None the given id is not
		// kept: for example, id 5 with no stored row adds a new row whose id the table assigns.
		switch (checkState(bookmarkId, uuid)) {
			case Exists: {
				BookmarkRecord bookmark = new BookmarkRecord();
				int viewMode = mode.ordinal();
				bookmark.setBookmarkId(bookmarkId);
				bookmark.setContentsId(uuid);
				bookmark.setPageNo(pageNo);
				bookmark.setFrameNo(frameNo);
				bookmark.setViewMode(viewMode);
				bookmark.setFontSize(fontSize);
				updateManualBookmark(bookmark);
				break;
			}
			case Unmatch: {
				throw new CodedException(ErrorCode.MANUAL_BOOKMARK_UNMATCH_UUID_BOOKMARK);
			}
			case None: {
				addManualBookmark(uuid, pageNo, frameNo, mode, fontSize);
				break;
			}
		}
	}

	/**
	 * 手動ブックマーク保存 分岐
	 * ページ専用のブックマークを保存するときには、フレーム値をたとえば -1 等とする
	 */
	public synchronized void addManualBookmark(String uuid, int pageNo, int frameNo, BookmarkConstants.ViewMode viewMode, String fontSize)
			throws CodedException {
		// 登録数の上限チェック
		List<BookmarkRecord> bookmarks = getManualBookmarks(uuid);
		// getManualBookmarks never returns null and reads at most two rows: two rows fill both slots.
		if (bookmarks != null) {
			// The cap check and the insert run in separate transactions; holding the store's lock
			// across both keeps other callers on this instance from inserting in between. With one
			// stored row the size is 1 and the insert proceeds; a later call sees 2 and throws.
			// The limit in getManualBookmarks must stay at least this cap for the check to fire.
			if (bookmarks.size() >= 2) {
				throw new CodedException(ErrorCode.MANUAL_BOOKMARK_NOMORE_SAVE_BOOKMARK);
			}
		}

		BookmarkRecord bookmark = new BookmarkRecord();
		// -1 marks the record as not yet stored; insertManualBookmark does not write the id
		// column.
		bookmark.setBookmarkId(-1);
		bookmark.setContentsId(uuid);
		bookmark.setPageNo(pageNo);
		bookmark.setFrameNo(frameNo);
		bookmark.setViewMode(viewMode.ordinal());
		bookmark.setFontSize(fontSize);
		insertManualBookmark(bookmark);
	}

	//-------------------------------------------------------------------------
	// 自動ブックマークの保存ヘルパー
	//-------------------------------------------------------------------------
	public synchronized void setAutoBookmark(String uuid, int pageNo, int frameNo, String fontSize)
			throws CodedException {
		// No id is set here; saveAutoBookmark fills it from the lookup before it decides between
		// update and insert.
		Bookmark bookmark = new Bookmark();
		bookmark.setContentsId(uuid);
		bookmark.setPageNo(pageNo);
		bookmark.setFrameNo(frameNo);
		// Same rule as the manual path: frame -1 gives PAGE, and any other frame gives FRAME.
		int viewMode = (frameNo != -1 ? BookmarkConstants.ViewMode.FRAME : BookmarkConstants.ViewMode.PAGE).ordinal();
		bookmark.setViewMode(viewMode);
		bookmark.setFontSize(fontSize);
		saveAutoBookmark(bookmark);
	}
	//-------------------------------------------------------------------------
	// 自動ブックマークの保存のヘルパー(ページ)
	//-------------------------------------------------------------------------
	public synchronized void setAutoPageBookmark(String uuid, int pageNo, String fontSize)
			throws CodedException {
		// Always saves a PAGE-mode automatic bookmark by passing -1 as the frame.
		setAutoBookmark(uuid, pageNo, -1, fontSize);
	}

//-----------------------------------------------------------------------------
// 読み取り
//-----------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	// 手動ブックマークの読み取り
	//-------------------------------------------------------------------------
	/**
	 * コンテンツの手動ブックマークをDBから呼び出す。
	 */
	public synchronized List<BookmarkRecord> getManualBookmarks(String uuid)
			throws CodedException {
		// Rows are appended in ascending id order; when the content has no rows, the list is
		// returned as it was created.
		List<BookmarkRecord> list = new ArrayList<>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			db.beginTransaction();

			// Limited to the two lowest ids for the content, so any further rows are never
			// returned.
			cursor = db.rawQuery(String.format("select * from %s where %s = ? order by %s %s limit %s",
					"bsreader_bookmark_mode3_manual",
					"contents_id",
					"bsreader_bookmark_id", // order by
					"asc", Integer.toString(2)), new String[] { uuid });
			if (cursor != null && cursor.moveToFirst()) {
				do {
					BookmarkRecord bookmark = new BookmarkRecord();
					this.fillManualBookmark(cursor, bookmark);
					list.add(bookmark);
				} while (cursor.moveToNext());
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new CodedException(e, ErrorCode.GET_MANUAL_BOOKMARK);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.endTransaction();
			}
		}
		return list;

	}

}
