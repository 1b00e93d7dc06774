/*
 * Callback contract for the download side. It reports the end of document, FaceInfo and page
 * reads, each returning an ErrorCode, and asks for the current document, page, jump target and
 * whether a page may be read.
 */
package jp.co.telteno.android.bsreader.viewer.control;

import jp.co.telteno.android.bsreader.bookinfo.FaceInfo;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.face.data.Page;

/**
 * BookViewerのイベントを受け取るコールバック.
 */
public interface ViewerCallback {

	/**
	 * 書籍データの読み込み完了時に呼ばれる.
	 */
	ErrorCode onFaceReadEnd(ErrorCode error, Document document, String message);
	/**
	 * PageLoader's implementation stores nothing and returns the given error.
	 */
	ErrorCode onScalableReadEnd(ErrorCode error, FaceInfo face, String message);
	
	/**
	 * ページの読み込み完了時に呼ばれる.
	 */
	ErrorCode onPageReadEnd(ErrorCode error, Integer index, Page page, String message);
	
	/**
	 * 書籍データ
	 */
	Document getFaceData();
	
	/**
	 * ページを読み込めるかどうかを判定
	 * @throws CodedException 
	 */
	boolean canReadPage(int index) throws CodedException;
	
	/**
	 * 現在のページ
	 */
	int getCurrentPage();
	
	/**
	 * 次にページ送りした場合に移動するページ.
	 */
	int getWillJumpPage();
	
}
