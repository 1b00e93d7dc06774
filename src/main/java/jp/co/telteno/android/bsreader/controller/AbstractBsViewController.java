/*
 * Acts as the reader's drawing surface and as the shared state hub behind it. The constructor
 * builds a MenuController for menus and dialogs and a DownloadController for page data, opens a
 * BookmarkStore, registers itself for surface events, and reads the mask color and scale mode from
 * the options map. Surface callbacks record the display size and the status bar band. Load
 * callbacks record the document and the last error, and forward pages to pageTurner. Most queries
 * delegate to the helpers. release() closes and nulls the helpers, so any method that calls
 * viewManager or pageLoader without a null check must not run after it.
 */
package jp.co.telteno.android.bsreader.controller;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.List;

import app.DeviceUtil;
import app.dialog.DialogUtil2;
import app.log.LogUtil;
import jp.co.telteno.android.bsreader.viewer2.VirtualKey;
import jp.co.telteno.android.bsreader.bookmark2.BookmarkStore;
import jp.co.telteno.android.bsreader.viewer.control.BookViewer;
import jp.co.telteno.android.bsreader.viewer.control.ViewerCallback;
import jp.co.telteno.android.bsreader.viewer.control.ViewerState;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.core.constant.ScaleMode;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.face.data.Page;
import jp.co.telteno.android.bsreader.settings.RenderSettings;
import jp.co.telteno.android.bsreaderfors.strings.StringIds;

/**
 * Implements SurfaceHolder.Callback so that surfaceChanged and surfaceDestroyed reach this view;
 * the font-size methods and getNextContents stay abstract for subclasses.
 */
public abstract class AbstractBsViewController extends SurfaceView
implements
	android.view.SurfaceHolder.Callback,
	ViewerCallback, ViewerState, BookViewer {

	/* メニュー、ダイアログ */
	MenuController viewManager = null;
	
	/* ページ進行 */
	ViewerController pageTurner = null;
	
	/* DL、キャッシュ */
	DownloadController pageLoader = null;
	
	/* 最終エラー */
	volatile ErrorCode lastError = null;
	
	/* ブックマーク操作 */
	protected BookmarkStore bookmarkManager = null;
	
	/* 書籍データ */
	protected Document faceData = null;
	
	/* 単ページで画面送りする */
	private ViewModeType viewMode = ViewModeType.PAGE;
	/**
	 * This initial value is replaced in the constructor by parseMaskColor, which falls back to the
	 * same background color.
	 */
	private int frameMaskColor = RenderSettings.getInstance().getBackgroundColor();
	
	/* 現在のページ、コマ */
	private int currentPage = -1,	currentPageFrame = -1;
	
	/* 次に表示するページ */
	private int willJumpPage = -1;
	
	/* サーフェイ画像サイズ */
	private int displayWidth = 0, displayHeight = 0;
	
	/* ステータスバーチェック用 */
	private Window window = null;
	/**
	 * Filled in place by surfaceChanged; getStatusBarRect hands out this same instance, so callers
	 * see later updates.
	 */
	private Rect statusBarRect = null;

	/* 終了時に自動ブックマークを削除する */
	protected boolean deleteAutoBookmarkOnFinish = false;

	/**
	 * Only read in release, where false also keeps pageTurner invisible.
	 */
	protected boolean enabled = true;

	/**
	 * options may be null, in which case both parsers return their defaults. The Activity's window
	 * is kept for the status bar checks.
	 */
	public AbstractBsViewController(Activity ctx, HashMap<String, Object> options) {
		super(ctx);

    	this.viewManager = new MenuController(
    			ctx,
    			this);
    	
    	this.pageLoader = new DownloadController(ctx.getApplicationContext(), this, options);
    	this.bookmarkManager = new BookmarkStore(ctx.getApplicationContext());
    	// Registering here lets surfaceChanged fill in the display size once the surface exists.
    	this.getHolder().addCallback(this);


    	
    	this.frameMaskColor = parseMaskColor(options);
    	// Writes the scale mode into the RenderSettings singleton, so it applies beyond this view.
    	RenderSettings.getInstance().setDisplayMode(parseScaleMode(options));
    	
    	LogUtil.logMessage(LogUtil.LogLevel.Debug, "AbstractBSHyController ", "MaskColor:" + Integer.toHexString(frameMaskColor) + ", FrameMode:" + RenderSettings.getInstance().getDisplayMode());

    	this.window = ctx.getWindow();
		this.statusBarRect = new Rect();
		
			
	}
	
	/**
	 * 背景色を判定.
	 * @param options
	 * @return
	 */
	private int parseMaskColor(HashMap<String, Object> options) {
		// Uses only the first two hex digits of a String "mask" option and shifts them into the
		// alpha byte, so the RGB part is always zero: "80" gives 0x80000000, and "C0FFEE" gives
		// 0xC0000000. A missing or non-String option, an empty string, or unparsable digits keep
		// the background color.
		int result = RenderSettings.getInstance().getBackgroundColor();
		if(null == options) return result;

		String valText = null;
		String colorCode = null;
		Object color = options.get("mask");
		if(null == color) return result;

		if(color instanceof String) {
			colorCode = color.toString();
		}

		if(null != colorCode && colorCode.length() > 0) {
			valText = colorCode.length() > 2 ? colorCode.substring(0, 2) : colorCode;
		}

		if(null != valText) {
			try {
				result = (Integer.valueOf(valText, 16) << 24 );
			} catch(Exception e) {
				LogUtil.logException("AbstractBSHyController ", e);
			}
		}

		return result;
	}

	/** 
	 * 拡大モードを判定.
	 */
	private ScaleMode parseScaleMode(HashMap<String, Object> options) {
		// A "scale" option whose toString is "99" (the String or the Integer 99) selects FIT; null
		// options, a missing key or any other value give NORMAL.
		ScaleMode mode = ScaleMode.NORMAL;
		if(null == options) return mode;
		Object scaleObject = options.get("scale");
		if(null == scaleObject) return mode;
		else {
			String scale99 = scaleObject.toString();
			return "99".equals(scale99) ? ScaleMode.FIT : mode;
		}
	}

	/**
	 * Order matters here. The auto bookmark is deleted while bookmarkManager is still open and
	 * faceData still holds the path, and a failure is only logged, so the store is still closed.
	 * pageTurner becomes visible only if the bookmark is kept and the view is enabled. Every
	 * reference is nulled afterwards, so a second call does nothing more.
	 */
	void release() {
    	if(null != viewManager) viewManager.release();
    	if(null != pageLoader) pageLoader.release();
    	if(null != pageTurner) pageTurner.setVisible(!deleteAutoBookmarkOnFinish && enabled);
    	if(deleteAutoBookmarkOnFinish && null != faceData && null != bookmarkManager) {
			try {
				bookmarkManager.deleteAutoBookmark(faceData.getPath());
			} catch (Exception e) {

				LogUtil.logException("AbstractContrller exit" , e);

			}
		}
    	if( null != bookmarkManager) {
    		bookmarkManager.close();
    		bookmarkManager = null;
    	}
    	
    	viewManager = null;
    	pageLoader = null;
    	pageTurner = null;
    	faceData = null;
    	lastError = null;
    	window = null;
    	statusBarRect = null;
		
	}

    
	/**
	 * Each step is skipped for a helper that release has already nulled; pause follows the same
	 * rule.
	 */
	void resume() {
		if(null != pageLoader) this.pageLoader.cancel();
		if(null != this.viewManager) this.viewManager.refreshVirtualKeys();
		if(null != this.pageTurner) this.pageTurner.clear();
	}
    
	void pause() {

		if(null != pageLoader) 	this.pageLoader.verify();
		if(null != viewManager)	this.viewManager.restoreKeyState();
		if(null != pageTurner)	this.pageTurner.reset();

	}

	/***********************************************************
	 * override methods
	 **********************************************************/

	@Override
	public boolean isSwipeEnabled() {
		// Both swipe and zoom report false while pageTurner is null, as it is after construction
		// and after release.
		return null != this.pageTurner ? this.pageTurner.isLoaded() : false;
	}

	@Override
	public boolean isZoomEnabled() {
		return null != this.pageTurner ? this.pageTurner.isReady() : false;
	}
	

	/***********************************************************
	 * implement methods
	 **********************************************************/

	@Override
	public void setCallback(MessageType type) { }

	@Override
	public void updateDisplay() {
		viewManager.resetVirtualKeyCode();
	}
	

	@Override
	public void updateMenu(Menu menu, boolean isCustom) {
		viewManager.setupMenu(menu, isCustom);
	}

	@Override
	public ErrorCode onPageReadEnd(ErrorCode error, Integer no, Page pageData, String message) {
		// A failure is logged with the current stack trace and kept in lastError. The page is
		// forwarded to pageTurner whether the read failed or not, and the error is returned
		// unchanged.
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS", "AbstractBSHyController  onPageReadEnd:" + no);
        
        if(error != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
        	jp.co.telteno.android.bsreader.core.error.code.ErrorCode.reportError(LogUtil.LogLevel.Error, error, (new Throwable()).getStackTrace());
        	if(null != message) LogUtil.logMessage(LogUtil.LogLevel.Error, "serverMessage", message);
        	this.lastError = error;
        }
        
        if(null != pageTurner)  {
        	pageTurner.showPage(faceData, error, no, pageData, message); 
        }
		
		return error;
	}
	
	@Override
	public jp.co.telteno.android.bsreader.viewer2.ViewerState getActionInfo() {
		return viewManager.getPendingAction();
	}
	

	@Override
	public BookmarkStore getBookmarkManager() {
		return bookmarkManager;
	}

	@Override
	public abstract int getCurrentFontSizeIndex();

	@Override
	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	public int getCurrentPageFrame() {
		return currentPageFrame;
	}

	@Override
	public float getDensity() {
		return getContext().getResources().getDisplayMetrics().density;
	}

	@Override
	public int getDisplayHeight() {
		return displayHeight;
	}

	@Override
	public int getDisplayWidth() {
		return displayWidth;
	}
	
	@Override
	public Document getFaceData() {
		return faceData;
	}

	@Override
	public abstract String getFontSize();

	@Override
	public abstract int getFontSizeCount();

	@Override
	public int getFrameMaskColor() {
		return frameMaskColor;
	}

	@Override
	public abstract Object getNextContents();

	@Override
	public int getOrientation() {
		// Equal sides, including 0x0 before the first surfaceChanged, defer to the system
		// configuration. Otherwise a taller surface gives 1 and a wider one gives 2, the values of
		// Configuration.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE; for example, 1080x1920
		// gives 1. Unequal sides with a nonpositive side give 0.
		if(displayWidth == displayHeight) {
			return getContext().getResources().getConfiguration().orientation;
		} else if(displayWidth > 0 && displayHeight > 0) {

			return displayWidth < displayHeight ? 1 : 2;

		} return 0;
	}

	@Override
	public Rect getStatusBarRect() {
		// Returns an empty Rect after release (window is null), or for a fullscreen window when
		// DeviceUtil reports no status bar. Otherwise it returns the rect from surfaceChanged,
		// which stays empty until the surface has a size.
		return null == window || ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN && !DeviceUtil.isAvailablesStatusBar()) ? new Rect() : statusBarRect;
	}

	public Thread getUIThread() {
		return null;
	}

	@Override
	public ViewModeType getViewMode() {
		return viewMode;
	}
	
	@Override
	public int getWillJumpPage() {
		return willJumpPage;
	}
	
	@Override
	public void setCurrentPage(int currentPage, int currentFrame) {
		this.currentPage = currentPage;
		this.currentPageFrame = currentFrame;
		// Setting the current page also clears any pending jump, because the jump target becomes
		// equal to the current page.
		setWillJumpPage(currentPage);
	}
	
	@Override
	public ErrorCode onFaceReadEnd(ErrorCode error, Document document, String message) {
		
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS", "AbstractBSHyController  onFaceReadEnd");
		
		// faceData is replaced with the given document even when the read failed.
		this.faceData = document;
		
        if(error != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
        	jp.co.telteno.android.bsreader.core.error.code.ErrorCode.reportError(LogUtil.LogLevel.Error, error, (new Throwable()).getStackTrace());
        	this.lastError = error;
		}
		
		return error;
	}

	@Override
	public Page getPageData(int index) {
		return pageLoader.getPageInfo(index);
	}

	@Override
	public void onSurfaceReady() {
		viewManager.dismissDialogs();
	}

	@Override
	public boolean isPageLoaded(int page) {
		return pageLoader.isReady(page);
	}
	
	/**
	 * ページの読み込みが完了しているかどうかを判定.
	 */
	@Override
	public boolean isFrameLoaded(int page) {
		return pageLoader.isComplete(page);
	}
	
	@Override
	public void prefetchPages(List<Integer> pages) {

		// When viewManager is ready, the pages are requested from pageLoader, and a null list only
		// queries the last result. Otherwise the fetched offsets and total sizes of the listed
		// pages are summed into a progress display.
		if(viewManager.isReady()) {
			if(null == pages) {
				pageLoader.getLastResult();
			} else {
				for(Integer index : pages) {
					pageLoader.getChunkResult(index);
				}
			}
		} else {

			if(null == pages) return;

			// Both totals start at 0 and negative entries add nothing. An empty list, or one with
			// no known sizes, leaves max at 0 and nothing is shown.
			int progress = 0;
			int max = 0;

			for(Integer index : pages) {
				int size = pageLoader.getFileSize(index);
				int prfetched = pageLoader.getOffset(index);

				// Example: two pages of size 100 and 200, with offsets 50 and -1, give a progress
				// of 50 out of a max of 300.
				progress+= (prfetched < 0) ? 0 : prfetched;
				max+= (size < 0) ? 0 : size;
			}
			// A negative progress can only come from int overflow of the sum; max must be
			// positive, so no progress is shown without a known size.
			if(progress < 0 || max <= 0) return;
			viewManager.showProgress(progress , max);
		}
	}

	@Override
	public void showMessage(MessageType type, String message) { }

	@Override
	public void setDeleteAutoBookmarkOnFinish(boolean autoDeleteOnExit) {
		this.deleteAutoBookmarkOnFinish = autoDeleteOnExit;
	}

	@Override
	public void setViewMode(ViewModeType mode) {
		this.viewMode = mode;
	}

	@Override
	public void setVirtualKeyCode(VirtualKey code) {
		viewManager.setVirtualKeyCode(code);
	}
	
	@Override
	public void setWillJumpPage(int willMovePage) {
		this.willJumpPage = willMovePage;
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS",
				"AbstractBSHyController surfaceChanged WH [" + width + ", " + height + "] :" + hashCode());
		
		displayWidth = width;
		displayHeight = height;

		// Skipped after release, when both the window and the rect are null.
		if(null != window && null != statusBarRect) {
			
			window.getDecorView().getWindowVisibleDisplayFrame(statusBarRect);
			// The top becomes the frame bottom minus the surface height, and the bottom becomes
			// the surface height. For example, a frame ending at 1920 with a 1848-high surface
			// gives top 72 and bottom 1848.
			statusBarRect.top = statusBarRect.bottom - displayHeight;
			statusBarRect.bottom = displayHeight;
			
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS", "AbstractBSHyController surfaceDestroyed:" + hashCode());
	}
	
	@Override
	public void clearMemory() {
		// Only dismisses a dialog shown through DialogUtil2.
		if(DialogUtil2.isShowing()) DialogUtil2.dismiss();
	}
	
	@Override
	public void showLoadingDialog() {
		String message = getResources().getString(StringIds.dialog_data_loading);
		String cancel = getResources().getString(StringIds.dialog_button_CANCEL);
		viewManager.showMessageDialog(null, message, cancel, 0);
	}

}
