package jp.co.telteno.android.bsreader.viewer.control;

import android.graphics.Rect;
import android.net.Uri;

import java.util.List;

import jp.co.telteno.android.bsreader.bookmark2.BookmarkStore;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.face.data.Page;

/**
 * ビュー動作に関するインターフェース。
 */
public interface BookViewer {

	/**
	 * ページ送りモードの種類.
	 */
	enum ViewModeType {
		PAGE,	// ページ単位での画像を元としてページ送りを行う
		FRAME	// フレーム単位での画像だけを元としたページ送りを行う
	}
	
	/**
	 * コールバックを登録.
	 */
	void setCallback(jp.co.telteno.android.bsreader.viewer.control.BookViewer.MessageType type);

	/**
	 * メッセージを表示.
	 */
	void showMessage(jp.co.telteno.android.bsreader.viewer.control.BookViewer.MessageType type, String message);
	
	/**
	 * 表示サイズを設定.
	 * @param width
	 * @param height
	 */
	void setDisplaySize(int width, int height);
	
	/**
	 * 幅を取得.
	 */
	int getDisplayWidth();
	
	/**
	 * 高さを取得.
	 */
	int getDisplayHeight();
	
	/**
	 * 縦横
	 */
	int getOrientation();


	/**
	 * 画面密度
	 */
	float getDensity();
	
	/**
	 * ステータスバー矩形
	 */
	Rect getStatusBarRect();

	/**
	 * フレーム画像サイズを設定.
	 */
	void setFrameSize(int x, int y);

	/**
	 * 現在のページとコマを設定.
	 */
	void setCurrentPage(int number, int frameIndex);

	/**
	 * 現在表示しているページ
	 */
	int getCurrentPage();

	/**
	 * 現在表示しているページ中のコマ
	 */
	int getCurrentPageFrame();

	/**
	 * 表示を更新.
	 */
	void updateDisplay();

	/**
	 * 指定したページが読み込み済みかどうかを判定.
	 * 
	 * @param page
	 */
	boolean isPageLoaded(int page);

	/**
	 * 指定したフレームが読み込み済みかどうかを判定.
	 * 
	 * @param page
	 */
	boolean isFrameLoaded(int page);
	

	/**
	 * 指定したページをダウンロードキャッシュに読み込み.
	 */
	void prefetchPages(List<Integer> activePage);
	
	/**
	 * サーフェスの準備が完了
	 */
	void onSurfaceReady();

	/**
	 * 一時停止.
	 */	
	void stop();

	/**
	 * モードを設定.
	 * @param mode
	 */
	void setViewMode(ViewModeType mode);
	
	/**
	 * 現在の表示モードを取得.
	 */
	ViewModeType getViewMode();
	
	/**
	 * AbstractBsViewController.setCurrentPage resets this to the new page, so set it only after
	 * setCurrentPage.
	 */
	void setWillJumpPage(int currentPage);

	/**
	 * マスク色を取得.
	 */
	int getFrameMaskColor();
	
	/**
	 * ページデータを取得.
	 * @param index
	 */
	Page getPageData(int index);
	/**
	 * 書籍データを取得.
	 */
	Document getFaceData();

	/**
	 * フォントサイズ
	 */
	String getFontSize();

	/**
	 * Left to subclasses of AbstractBsViewController.
	 */
	boolean openUri(Uri uri);
	
	/**
	 * In AbstractBsViewController this only dismisses a DialogUtil2 dialog if one is showing.
	 */
	void clearMemory();
	/**
	 * Shows the loading message with a cancel button.
	 */
	void showLoadingDialog();
	
	/**
	 * Passed to setCallback and showMessage, which AbstractBsViewController leaves empty.
	 */
	enum MessageType {
		/** 起動時のメッセージ */
		STRATUP_MESSAGE,
		/** モード変更時 */
		MODE_CHANGE,
		/** デバッグ時 */
		DEBUG
	}
	
	/**
	 * ブックマークの管理を行うマネージャー.
	 */
	BookmarkStore getBookmarkManager();
	
}
