/*
 * Holds a PageView built by PageViewFactory for the viewer and forwards load checks, keys, page
 * display and drawing to it. draw hands the viewer state to the page view and advances it. Only
 * when moveNext reports a step does it lock the surface canvas, draw and post it. setVisible drops
 * the page view after passing the flag. After that, the null-checked methods return defaults,
 * while isBusy, getState and draw still need the page view.
 */
package jp.co.telteno.android.bsreader.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.util.List;

import app.log.LogUtil;
import jp.co.telteno.android.bsreader.viewer.control.BookViewer;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.face.data.Page;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.viewer2.ViewerState;
import jp.co.telteno.android.bsreader.v.view.PageView;
import jp.co.telteno.android.bsreader.v.view.PageViewFactory;

/**
 * 描画境界を提供するController
 */
public class ViewerController {

	/** ページ表示のインタフェース */
	private PageView pageView = null;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param viewer ビューアのインタフェース
	 */
	public ViewerController( Context context, BookViewer viewer ){
		// ページ表示の生成
		pageView = PageViewFactory.create( viewer );
	}

	/**
	 * 本文ファイル読み込み完了の判定
	 * @return true : 読み込み完了, false : 未完了
	 */
	boolean isLoaded(){
		return pageView != null ? pageView.isLoaded() : false;
	}

	/**
	 * ページ表示部品への展開状況の設定
	 * @param set true : 展開開始, false : 未展開
	 */
	void setVisible(boolean set) {
		if(pageView != null){
			pageView.setVisible(set);
			// After this, isLoaded and isReady return false, onKey returns true, and showPage,
			// reset and clear do nothing.
			pageView = null;
		}
	}

	/**
	 * ページ表示部品の生成完了判定
	 * @return true : 生成完了, false : 未完了
	 */
	boolean isReady() {
		return pageView != null ? pageView.isReady() : false;
	}

	/**
	 * キー操作
	 * @param keyCode キーコード
	 * @return ページ表示部品の処理結果(ページ表示部品が無い場合true)
	 * @throws CodedException
	 */
	boolean onKey(int keyCode) throws CodedException {
		return pageView != null ? pageView.onKey(keyCode) : true;
	}

	/**
	 * ページ表示部品の稼動判定
	 * @return true : ページ表示部品稼動中, false : 静止中
	 */
	boolean isBusy() {
		// No null check: needs a page view that setVisible has not dropped.
		return pageView.isBusy();
	}

	void showPage(Document doc, ErrorCode code, Integer offset, Page page, String log) {
		if(pageView == null){ return; }

		// The offset becomes its position in the document's offset list; e.g. offsets [0, 120,
		// 300] and offset 120 give index 1, an offset not in the list gives -1, and with no
		// document or list the raw offset is passed.
		int idx = offset;
		if(doc != null){
			List<Integer> list = doc.getOffsets();
			if(list != null){
				idx = list.indexOf(offset);
			}
		}

		pageView.showPage(code, idx, page, log);
	}

	/**
	 * ページ表示の初期化
	 */
	void reset(){
		if(pageView != null){
			pageView.reset2();
		}
	}


	/**
	 * ページの描画即時実行
	 * @param viewer ビューア
	 * @param holder 描画先のサーフェス
	 */
	ErrorCode draw(ViewerState viewer, SurfaceHolder holder){
		// Null arguments are logged and reported as SUCCESS without drawing.
		if(viewer == null || holder == null){
			LogUtil.logMessage(LogUtil.LogLevel.Error, "BSHyViewerController ", "NULL");
			return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
		}

		ErrorCode code = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
		Canvas canvas = null;

		try {
			pageView.setBook(viewer);

			if(pageView.moveNext()){
				canvas = holder.lockCanvas();
				if( canvas != null ){
					pageView.draw(canvas);
				}else{
					LogUtil.logMessage(LogUtil.LogLevel.Warning, "BS", "BSHyViewerController Canvas NULL");
				}
			}

		} catch ( CodedException e ) {
			// A CANCEL_DOWNLOADER error is returned without logging; other coded errors are logged
			// and returned, and any other exception becomes FATAL_ERROR.
			if( !jp.co.telteno.android.bsreader.core.error.code.ErrorCode.CANCEL_DOWNLOADER.equals(e.getErrorCode())){
				LogUtil.logException("BSException proc", e);
			}
			code = e.getErrorCode();
		} catch (Exception e) {
			LogUtil.logException("Exception proc", e);
			code = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.FATAL_ERROR;
		} finally {
			// Posts the canvas only if it was locked, including when drawing threw.
			if( canvas != null ){
				holder.unlockCanvasAndPost(canvas);
			}
		}
		return code;
	}

	/**
	 * 状態のクリア
	 */
	void clear(){
		if(pageView != null){
			pageView.clear();
		}
	}

	ErrorCode getState() {
		return pageView.getState();
	}

}
