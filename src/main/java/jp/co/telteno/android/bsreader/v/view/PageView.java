/*
 * Declares a page renderer: readiness and load checks, key handling, drawing onto a Canvas,
 * clearing its data, binding a ViewerState, deciding whether to advance, visibility, and showing a
 * page with its ErrorCode, position and name. Key handling, drawing, binding and advancing may
 * throw CodedException.
 */
package jp.co.telteno.android.bsreader.v.view;

import android.graphics.Canvas;

import jp.co.telteno.android.bsreader.face.data.Page;
import jp.co.telteno.android.bsreader.viewer2.ViewerState;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;

/**
 * 	ページ表示のインターフェイス
 */
public interface PageView {

	/** 準備が出来ている場合はtrue */
	public boolean isReady();

	/** ロード済みならtrue */
	public boolean isLoaded();

    /**
     * キーが押された時の処理
     * @param keycode
     * @return
     */
	public boolean onKey(int keycode) throws CodedException;

    /**
     * 再描画
     * @param canvas
     */
	public void draw(Canvas canvas) throws CodedException;

	/** PageViewが持っているデータを破棄する */
	public void clear();

	public boolean isBusy();

    /**
     * 現在参照している本の情報をセット
     * @param bookViewer
     */
	public void setBook(ViewerState bookViewer) throws CodedException;

    /**
     * 次画像を表示するのか否かを決定する
     * @return
     */
    public boolean moveNext() throws CodedException;

	/** 表示状態を設定 */
	public void setVisible(boolean isVisible);

	public void reset2();

	/** 読込の状態を取得する */
	public ErrorCode getState();

	/** 現在の状態を表示する */
	public void showPage(ErrorCode errorCode, Integer newPos, Page page, String pageName);

}
