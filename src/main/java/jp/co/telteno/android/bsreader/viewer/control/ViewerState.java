/*
 * Contract for the viewer state that menus and input handling query. It covers font sizes, pending
 * downloads and the cache, auto-bookmark deletion on finish, the pending action, the virtual key,
 * the current page, frame, document and display width, and whether reading direction, swipe and
 * zoom apply. AbstractBsViewController implements part of it and leaves the font-size methods and
 * getNextContents abstract.
 */
package jp.co.telteno.android.bsreader.viewer.control;

import android.view.Menu;

import jp.co.telteno.android.bsreader.viewer2.VirtualKey;
import jp.co.telteno.android.bsreader.face.data.Document;

/**
 * getActionInfo returns viewer2.ViewerState, a different type with the same simple name, so it is
 * written fully qualified.
 */
public interface ViewerState {

	/** 
	 * メニューを更新.
	 */
	void updateMenu(Menu menu, boolean isCustom);
	
	/** 
	 * フォントサイズ
	 */
	String getFontSize();
	
	/** 
	 * フォントサイズ数
	 */
	int getFontSizeCount();
	
	/** 
	 * 現在のフォントサイズインデックス
	 */
	int getCurrentFontSizeIndex();

	void refresh();
	
	/** 
	 * いずれかのダウンロード要求があるかどうかチェック
	 */
	boolean hasPendingDownloads();
	
	/** 
	 * 全てのキャッシュをクリア.
	 */
	void clearCache();
	
	/** 
	 * 終了時に自動ブックマークを削除するかどうかを設定
	 */
	void setDeleteAutoBookmarkOnFinish(boolean autoDeleteOnQuit);
	
	/**
	 * BookViewerの状態（アクション状態）.
	 */
	jp.co.telteno.android.bsreader.viewer2.ViewerState getActionInfo();

	/**
	 * 仮想キーを設定.
	 */
	void setVirtualKeyCode(VirtualKey code);

	/**
	 * 現在表示しているページ
	 */
	int getCurrentPage();

	/**
	 * 現在表示しているページ中のコマ
	 */
	int getCurrentPageFrame();

	/**
	 * 現在閲覧中のデータ
	 */
	Document getFaceData();

	/**
	 * 表示領域幅
	 */
	int getDisplayWidth();


	/**
	 * 次のコンテンツ
	 */
	Object getNextContents();
	

	boolean isInteractive();
	
	/**
	 * 右ページ開き、左ページ開きを判定.
	 */
	 boolean isRightToLeft();
	 
	 /**
	 * フリック送りができるかどうかを判定.
	 */
	boolean isSwipeEnabled();
	
	/**
	 * 拡大ができるかどうかを判定.
	 */
	boolean isZoomEnabled();
	
}
