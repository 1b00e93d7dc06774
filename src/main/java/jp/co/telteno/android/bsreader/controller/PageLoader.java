/*
 * Loads a book's document and pages through a DownloadSession and blocks the calling thread until
 * they arrive. The constructor hands this object to the session before fetching; the read-end
 * callbacks then update the state that the wait loops poll. loadFace polls until currentFace is
 * set. loadPage marks the page and its spread partner as pending, then polls until onPageReadEnd
 * clears them. Both loops pause through HybridController.pauseBriefly and stop on an error in
 * lastResult, a consumed cancel request or a ready MenuController. loadFace must succeed before
 * loadPage, which reads currentFace.
 */
package jp.co.telteno.android.bsreader.controller;

import java.util.Map;

import app.log.LogUtil;
import jp.co.telteno.android.bsreader.bookinfo.FaceInfo;
import jp.co.telteno.android.bsreader.viewer.control.ViewerCallback;
import jp.co.telteno.android.bsreader.download.DownloadFactory;
import jp.co.telteno.android.bsreader.download.DownloadSession;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.core.constant.Alignment;
import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.face.data.Page;
import jp.co.telteno.android.bsreader.v.view.PageView;

/**
 * 書籍データとページを読み込み、完了を待つ処理.
 */
public class PageLoader implements ViewerCallback {

	private FaceInfo scalableFace		= null;								// 書籍情報
	private Document currentFace		= null;								// DLした書籍データ
	private DownloadSession downloader 	= null;								// ダウンロードセッション
	private PageView readChecker		= null;
	/**
	 * currentPage is the mapped index from the last loadPage request, and willJumpPage is set to
	 * the same value.
	 */
	private int currentPage = 0, willJumpPage 	= 0;
	/**
	 * Null while a request runs and nothing has failed; the wait loops treat null like SUCCESS.
	 */
	private ErrorCode lastResult		= jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
	/**
	 * Slot 0 holds the requested page and slot 1 its spread partner; -1 means there is no page or
	 * it is already loaded.
	 */
	private int[] pendingPages			= new int[] { -1 , -1 };
	/**
	 * Read and reset only through consumeCancel.
	 */
	private boolean cancelRequested		= false;

	/**
	 * With a null ctx nothing is created and downloader stays null, so every later call that uses
	 * it fails.
	 */
	public PageLoader(HybridController ctx, String queryString, Map<String, Object> options) {
		if(null != ctx) {
			this.scalableFace	= ctx.getScalableFace();
			this.downloader = DownloadFactory.create();
			this.downloader.submit(this);
			this.downloader.fetch(queryString);
			this.downloader.request(options);
		}
	}

	/**
	 * 見開きのもう一ページを測定.
	 * @param pageIndex
	 * @return
	 */
	private int findPairedPage(int pageIndex) {

		int faceParam = currentFace.indexOf(pageIndex);
		int maxpage = currentFace.getLength();
		int positiveStep = (faceParam % 2 == 0) ? 1 : -1;

		Binding bindingMode = currentFace.getStroke();
		Alignment alignMode = currentFace.getPalette();
		// The partner sits one position after an even position and one before an odd one. This is
		// reversed when binding is LEFT with RIGHT alignment, or binding is not LEFT with LEFT
		// alignment. Example: position 4 with LEFT binding and LEFT alignment gives 5, which
		// lookupIndex turns into a page index.
		int dir = (bindingMode == Binding.LEFT ? alignMode == Alignment.RIGHT : alignMode == Alignment.LEFT) ? -positiveStep : positiveStep;
		int result = faceParam + dir;
		result = currentFace.lookupIndex(result);

		// アクセスしたページと余りに近い場合には対応しない.
		if(result >= 0 && (pageIndex + 1) >= result && (pageIndex - 1) <= result) result = -1;
		
		// A partner at or beyond the document length also gives -1.
		return result < maxpage ? result : -1;
	}


	/**
	 * リクエストがキャンセルされたかどうかを判定しリセット.
	 * @return
	 */
	private synchronized boolean consumeCancel() {
		// Reading and clearing in one synchronized step means each cancel request stops one wait.
		boolean result = this.cancelRequested;
		this.cancelRequested = false;
		return result;
	}

	/**
	 * 要求した全てのページが読み込み済みかどうかを判定.
	 * @return
	 */
	private synchronized boolean allPagesLoaded() {
		// True only when both slots are negative.
		boolean done = false;
		for(int i = 0; i < pendingPages.length; i++) {
			if(pendingPages[i] >= 0) return done;
		}
		return !done;
	}

	/**
	 * ページ読み込み要求.
	 * @return
	 */
	private ErrorCode loadPages(
			int pageIndex,
			int pairedIndex) {
		
		// Pages already readable in the session are cleared from their slot at once, so only
		// missing pages are waited for. A CodedException ends the scan, and its code goes into
		// lastResult; waitForPages then returns it, even though loadPage drops this method's
		// return value.
		pendingPages[0] = pageIndex;
		pendingPages[1] = pairedIndex;

		this.currentPage = currentFace.mapIndex(pageIndex);
		this.willJumpPage = this.currentPage;

		ErrorCode result = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
		// Reset so that an error from an earlier request does not end the new wait.
		lastResult = null;

		for(int i = 0; i < pendingPages.length; i++) {
			int page = pendingPages[i];
			try {
				if(page >= 0 && downloader.isReadable(page)) pendingPages[i] = -1;
			} catch (CodedException e) {
				result = e.getErrorCode();
				lastResult = result; e.printStackTrace();
				return result;
			}
		}
		
		return result;
	}

	
	/**
	 * 要求したページ読み込みが完了を待つ.
	 * @param menu	要求主
	 * @return　成否コード
	 */
	private ErrorCode waitForPages(MenuController menu) {
		// An error already in lastResult is returned without waiting, and a null result is
		// reported as SUCCESS.
		ErrorCode result = getLastResult();
		if(null == result || jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS == result) {
			while(!allPagesLoaded()) {

				ErrorCode pending = getLastResult();
				if(null == pending || jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS == pending) {
					// A cancel or a ready menu ends the session and reports CANCEL_DOWNLOADER;
					// menu.isReady is asked only when no cancel was pending.
					if(!consumeCancel() && !menu.isReady())	HybridController.pauseBriefly();
					else {
						downloader.finish();
						return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.CANCEL_DOWNLOADER;
					}
				} else return pending;
			}
		}
		return (null != result) ? result : jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
	}

	/**
	 * ヘッダー追加.
	 */
	public void setRequestHeader(String key, String value) {
		downloader.setOption(key, value);
	}
	
	/**
	 * ダウンロードセッション
	 */
	public DownloadSession getDownloader() {
		return downloader;
	}

	 /**
	  * ページを読み込めるかどうかを判定.
	  */
	@Override
	public boolean canReadPage(int page) throws CodedException {
		// Every page counts as readable while readChecker is null.
		return (null != readChecker) ? readChecker.onKey(page): true;
	}

	/**
	 * 成否を取得.
	 */
	public ErrorCode getLastResult() {
    	return lastResult;
    }


	/**
	 * ページ読み込み完了時の処理.
	 */
	@Override
	public synchronized ErrorCode onPageReadEnd(ErrorCode error, Integer pageIndex, Page pageData, String message) {
        // Synchronized with allPagesLoaded, so the waiting thread sees a cleared slot. A success
        // clears every slot holding that index. A failure leaves the slots and sets lastResult,
        // which ends the wait with that code.
        if(error == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
        	for(int i = 0; i < pendingPages.length; i++) { if(pendingPages[i] >= 0 && pendingPages[i] == pageIndex) pendingPages[i] = -1; }
        } else {
        	LogUtil.LogLevel level = LogUtil.LogLevel.Error;
        	jp.co.telteno.android.bsreader.core.error.code.ErrorCode.reportError(level, error, (new Throwable()).getStackTrace());
        	if(null != message) LogUtil.logMessage(level, "serverMessage", message);
        	this.lastResult = error;
        }
		return error;
	}

	@Override
	public int getCurrentPage() {
		return currentPage;
	}
	
	@Override
	public Document getFaceData()	{
		return currentFace;
	}

	@Override
	public int getWillJumpPage() {
		return willJumpPage;
	}

	/**
	 * 書籍データが読み込まれるまで待つ.
	 */
	public ErrorCode loadFace(MenuController menu) {
		
		ErrorCode result = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
		lastResult = null;
		
		// An error returned by retry ends the loop on its first pass.
		this.lastResult = downloader.retry();

		this.currentFace = null;
		// getFaceData returns currentFace, which onFaceReadEnd sets when the document read ends.
		while((currentFace = getFaceData()) == null) {
			
			ErrorCode temp = getLastResult();

			if(null == temp || jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS == temp) {
				if(!consumeCancel() && !menu.isReady()) HybridController.pauseBriefly();
				else {

					result = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.CANCEL_DOWNLOADER;

					/* 即座に終了処理へ */
					downloader.finish();

					break;

				}
			} else {
				result = temp;
				break;
			}
		}

		return result;
	}

	@Override
	public ErrorCode onFaceReadEnd(ErrorCode error, Document document, String message) {
		this.currentFace  = document;
        if(error != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
        	jp.co.telteno.android.bsreader.core.error.code.ErrorCode.reportError(LogUtil.LogLevel.Error, error, (new Throwable()).getStackTrace());
        	this.lastResult = error;
        } else {
        	// scalableFace comes from the constructor's ctx, so a successful read needs that ctx
        	// to have been non-null.
        	document.setTitle(scalableFace.getGuid());
        }
		return error;
	}
	
	
	/**
	 * ページを読み込む.
	 */
	public ErrorCode loadPage(int pageIndex, MenuController menu)	{
		ErrorCode result = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;

		// A -1 partner leaves slot 1 empty, and only pageIndex is waited for.
		int twinPage = findPairedPage(pageIndex);
		loadPages(pageIndex, twinPage);
		
		result = waitForPages(menu);
		
		return result;
	}

	@Override
	public ErrorCode onScalableReadEnd(ErrorCode error, FaceInfo face, String message) {
		// Nothing is stored; the error is only passed back.
		return error;
	}


}
