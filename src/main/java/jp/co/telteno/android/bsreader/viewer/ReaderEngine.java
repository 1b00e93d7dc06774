/*
 * Runs a paged book viewer on top of a BookView: initialize reads the book's shared bitmaps and
 * part table in one of two layouts, then loads, descrambles and parses the current page and paints
 * it onto the base canvas. runReader pushes a process level and polls every 40 ms, giving wipe
 * effects, the effect controller and scrolling priority over dialog results, keys and option-menu
 * commands. Page moves share one sequence: stream status check, loadPageData, header parse into
 * offsets held in fields, sound decode, then a wipe or a direct redraw, and a bookmark save. Exit
 * paths lower the host's process level, which ends the loop, and runReader returns finished.
 */
package jp.co.telteno.android.bsreader.viewer;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import jp.co.telteno.android.bsreader.bookmark.BookmarkDao;
import jp.co.telteno.android.bsreader.bookmark.BookmarkDbHelper;
import jp.co.telteno.android.bsreader.bookmark.BookmarkEntry;
import jp.co.telteno.android.bsreader.cache.BlockReader;
import jp.co.telteno.android.bsreader.cache.StreamController;
import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.DialogHandler;
import jp.co.telteno.android.bsreader.dialog.DialogManager;
import jp.co.telteno.android.bsreader.dialog.HeaderCache;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.ScrambleDecoder;
import jp.co.telteno.android.bsreader.dialog.SolutionOption;
import jp.co.telteno.android.bsreader.dialog.SoundPlayer;
import jp.co.telteno.android.bsreader.error.ErrorCode;
import jp.co.telteno.android.bsreader.error.ErrorDialogController;
import jp.co.telteno.android.bsreader.error.StoryException;
import jp.co.telteno.android.bsreader.gesture.TouchPoint;
import jp.co.telteno.android.bsreader.gesture.ViewerGestureHandler;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.labels.ViewerImageId;
import jp.co.telteno.android.bsreader.page.PageNavigator;
import jp.co.telteno.android.bsreader.player.WipeEffect;
import jp.co.telteno.android.bsreader.view.BookActivity;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;

/**
 * One engine per BookView. The constructor only borrows the view's collaborators; the wipe,
 * decoder, effect and scroll helpers exist only between initialize and release, so most methods
 * assume initialize has run.
 */
public class ReaderEngine implements HeaderTables {

	/**
	 * Source of the process stack, key code, dialog index and redraw flags that the main loop
	 * polls.
	 */
	private BookView host = null;
	private BookActivity app = null;

	/**
	 * Collaborators copied from the host in the constructor and never reassigned here.
	 */
	private ErrorDialogController errorDialogController = null;
	private ContentsFile book = null;
	private PageNavigator pageNavigator = null;
	private BlockReader blockReader = null;
	private StreamController streamController = null;
	private DisplayLayout images = null;
	private ViewerGestureHandler gestureHandler = null;
	private DialogHandler dialogHandler = null;

	private HeaderCache headerCache = null;

	/**
	 * Reset first in release, before the block reader is waited on and closed.
	 */
	protected SoundPlayer soundPlayer = null;
	
	/**
	 * Page-turn wipe. It is created in initialize and set to null in release, as are the three
	 * helpers below.
	 */
	private WipeEffect effects = null;
	protected BlockDecoder player = null;
	public EffectController effectController = null;
	
	private ScrollAnimator scrollAnimator = null;

	/**
	 * Value returned by runReader. Exit paths that go through pageNavigator.navigate, and dialog
	 * indexes 3 (non-1 answer) and 13, set it true. The bookshelf, finish and exit menu items and
	 * contents command 4 set it false.
	 */
	private boolean finished = false;

	/**
	 * Reset to 0 by each header parse, or set to pageCount-1 (at least 0) when the page was
	 * entered backwards, so scrolling can start at the last entry.
	 */
	private int lastPage;

	/**
	 * Set by loadPageData as soon as a block has been read and descrambled, before the header
	 * parse that can still fail.
	 */
	private int currentPage;

	/**
	 * Rectangles filled by images.copyRects in initialize; index 2 and 3 are used as width and
	 * height throughout.
	 */
	private int[] screenRect = new int[4];
	private int[] clipRect = new int[4];
	private int[] pageRect = new int[4];

	/**
	 * Display scale in percent from images.getScalePercent; it feeds every rect scaling and the
	 * overlay test.
	 */
	private int scale = 100;

	/**
	 * Descrambled private copy of the current page block. Every offset field below indexes into
	 * this array.
	 */
	private byte pageData[] = null;

	/**
	 * Shared part table: four parallel arrays of equal length. A part number below their length is
	 * looked up here; larger numbers index the page's own table. spriteIndex holds a pixel offset
	 * across the shared strip images.
	 */
	private int[] spriteIndex = null;

	private int[] spriteY = null;
	private int[] spriteWidth = null;
	private int[] spriteHeight = null;

	/**
	 * Offsets in pageData of each layer record: a box count byte, 8 bytes per box, then a 16-bit
	 * link. A 0 entry marks the empty slot that page 0 gets first. The count byte allows 255
	 * layers, plus that slot, which makes 256.
	 */
	private int frameOffsets[] = new int[256];
	/**
	 * Offsets of each text record, a 16-bit length followed by that many bytes.
	 */
	private int textOffsets[] = new int[256];

	/**
	 * Chosen once in initialize from isNewerThan(4, 2). It selects little-endian readers and the
	 * V2 parse and draw paths; false means big-endian and V1.
	 */
	private boolean wideFormat = false;

	/**
	 * Page numbers read from the shared data; only the first is used, by getNextPageIndex.
	 */
	private int[] extraPages = null;

	/**
	 * Null until the first page whose mode byte is not 2, then fixed for the session: mode XOR 1
	 * on spread books, mode itself otherwise. For example, a spread book with mode 0 gives 1,
	 * which swaps keys 103 and 104.
	 */
	private Integer reversed = null;

	private int totalPages;

	/**
	 * Number of used slots in frameOffsets, including page 0's leading empty slot.
	 */
	private int frameCount;

	private int textCount;
	/**
	 * Header bytes 7 and 8; forward moves pass them to the wipe as count and vector when anchorX
	 * is non-zero and anchorY is positive.
	 */
	private int anchorX;
	private int anchorY;

	/**
	 * Header byte 9, passed to player.applyIndex when decodeBlock reports false.
	 */
	private int extentX;

	/**
	 * Header byte 10, passed to player.decodeBlock.
	 */
	private int extentY;

	/**
	 * Header byte 1 of the current page. Value 2 turns off wipes and the gauge, sends keys 101/102
	 * to the scroll animator and makes placed images get decoded at parse time. 0 versus other
	 * values swaps the drawing axes.
	 */
	private int mode;

	/**
	 * Result of the last effects.start call.
	 */
	private boolean drawn;

	/**
	 * Layer-selection code handed to setFrameIndex once the running wipe finishes.
	 */
	private int pendingMode;

	/**
	 * Header bytes 12 and 13, passed to effectController.start after each page is drawn.
	 */
	private int linkX;

	private int linkY;

	/**
	 * Offset and count of the page's hyperlink records, handed to the block decoder for sound
	 * decoding and hit tests.
	 */
	private int hyperlinkOffset;

	private int hyperlinkCount;

	/**
	 * Highlighted layer; -1 means none. loadPageData sets -1, then setFrameIndex or the layer-step
	 * branches pick one.
	 */
	private int frameIndex;

	/**
	 * Header byte 14. It is both the number of 4-byte entries after the 15-byte header and the
	 * entry count given to the scroll animator.
	 */
	private int pageCount;

	/**
	 * Header byte 11. Values 250 to 254 restrict page turning in the directions checked by
	 * turnPrevious and turnNext.
	 */
	private int pageKind;

	/**
	 * 15 for books of at least version 4.0, else 0.
	 */
	private int headerSize;

	/**
	 * Header bytes 2, 3 and 4 packed low byte first; for example 0x10, 0x20, 0x30 gives 0x302010.
	 * It is used as the background fill and as the wipe's final argument.
	 */
	private int drawFlags;

	/**
	 * Number of sound sections in the shared data, 0 when there are none; passed to applyIndex and
	 * flushPending.
	 */
	private int sectionCount;

	private int extraCount = 0;

	/** 処理Spを取得 */
	private int currentProcSp() {
		// The main loop in runReader tests the level one below this value, the one it pushed
		// itself.
		return host.getProcSP();
	}

	/** 処理Spを判定 */
	private boolean isStepValid(int nExSp) {
		return host.isProcessDone(nExSp);
	}

	/** 再描画待ちかを判定 */
	private boolean isRunning() {
		return host.isUpdating();
	}

	/** 処理Spを変更 */
	private void changeProc(int nSP, boolean bUpdate) {
		// Exit paths call this with currentProcSp()-1 and false, the same level the main loop
		// tests with isStepValid.
		host.setProcessDone(nSP, bUpdate);
	}

	/** 再描画の更新有無を設定 */
	private void markUpdate(boolean bUpdate) {
		host.setUpdate(bUpdate);
	}

	public ReaderEngine(BookView bookView) {

		host = bookView;
		app = (BookActivity) host.getContext();
		book = host.bookData;
		pageNavigator = host.pageNavigator;
		errorDialogController = host.errorDialogController;
		blockReader = host.blockReader;
		streamController = host.streamController;
		images = host.screenState;
		gestureHandler = host.gestureHandler;
		headerCache = host.headerCache;
		// Tables are prepared before any other use of headerCache by this engine.
		headerCache.ensureTables();
		dialogHandler = host.dialogHandler;
		soundPlayer = host.soundPlayer;
	}

	/** 指定ページへ移動 */
	private void selectChoice(int nPage) {
		// With a navigator, the bookmark is flushed first. If locate reports 0 and navigate(3)
		// succeeds, the loop is ended with finished set and nothing is drawn. Otherwise the
		// navigator's target page replaces the request, and only a different page is reopened.
		int pg = nPage;

		if (pageNavigator != null) {
			updateBookmark(0, true);
			if (pageNavigator.locate(currentPage, pg) == 0 && pageNavigator.navigate(3)) {
				headerCache.setEnabled(false);
				changeProc(currentProcSp() - 1, false);
				finished = true;
				return;
			}
			pg = pageNavigator.getTargetPage();
		}

		if (pg != currentPage) {
			openPage(pg);
		}
	}

	/** ページを描画 */
	private void drawPage(CanvasPainter canvas, boolean bThumb) {
		// The format flag chosen in initialize decides which parser laid out pageData, so the
		// matching painter must be used.
		if (wideFormat)
			drawPageV2(canvas, bThumb);
		else
			drawPageV1(canvas, bThumb);
	}

	/** リソースをリリース */
	private void release() {

		if (soundPlayer != null)
			soundPlayer.reset();

		// Waits in 40 ms steps for an in-flight block read before closing the reader; an interrupt
		// stops the wait early.
		while (blockReader.isBusy()) {
			try {
				Thread.sleep(40);
			} catch (Exception e) {
				break;
			}
		}

		blockReader.close();

		// Hands the UI back: the menu is hidden, gestures are re-enabled and header caching is
		// turned off.
		host.setOptionMenuVisible(false);
		gestureHandler.setGesturesEnabled(true);
		gestureHandler.resetAndSetTouch(false);
		headerCache.setEnabled(false);

		// After this the engine holds no page data or helpers, so drawing calls need a new
		// initialize.
		images.releaseSurfaces();
		pageData = null;
		frameOffsets = null;
		textOffsets = null;
		spriteIndex = null;
		spriteY = null;
		spriteWidth = null;
		spriteHeight = null;
		extraPages = null;
		sectionCount = 0;

		effects = null;
		player = null;
		effectController = null;
		scrollAnimator = null;

		System.gc();
	}

	/** ハイパーリンク情報を取得 */
	private void readHyperlinkBox(int[] box, int nOff) {

		// Reads four signed 16-bit values at nOff, nOff+2, nOff+4 and nOff+6 in the page's byte
		// order, then scales them in place by scale with mode 3. A failed read is logged, not
		// thrown, and the box may be left partly filled.
		boolean bHasError = false;

		try {
			if (wideFormat) {
				box[0] = ByteReader.readShortLE(pageData, nOff);
				box[1] = ByteReader.readShortLE(pageData, nOff + 2);
				box[2] = ByteReader.readShortLE(pageData, nOff + 4);
				box[3] = ByteReader.readShortLE(pageData, nOff + 6);

			} else {
				box[0] = ByteReader.readShortBE(pageData, nOff);
				box[1] = ByteReader.readShortBE(pageData, nOff + 2);
				box[2] = ByteReader.readShortBE(pageData, nOff + 4);
				box[3] = ByteReader.readShortBE(pageData, nOff + 6);
			}

			ByteReader.applyRectScale(box, box, scale, 3);

		} catch (Exception e) {
			bHasError = true;
		}
		if (bHasError)
			Log.e("getBunkoHyperlinkBox", "m_pbBunkobin=" + (pageData != null) + ", nOff=" + nOff);
	}

	/** レイヤーのリンク先を取得 */
	private int getFrameLink(int nLayer) {

		// Returns 0 for a negative or out-of-range layer and for the empty slot. Otherwise it
		// skips the count byte and the boxes: a layer at offset 100 with 2 boxes has its link at
		// 100 + 1 + 16 = 117.
		int nIndex = 0;
		if (nLayer < 0)
			return 0;

		if (nLayer < frameCount) {
			int nFrameOff = frameOffsets[nLayer];
			if (nFrameOff != 0) {
				int nOff = nFrameOff;
				int nArea = ByteReader.readUnsignedByte(pageData, nOff);
				nOff = nOff + 1 + 8 * nArea;

				if (wideFormat) {
					nIndex = ByteReader.readUnsignedShortLE(pageData, nOff);
				} else {
					nIndex = ByteReader.readUnsignedShortBE(pageData, nOff);
				}
			}
		}

		return nIndex;
	}

	protected byte[] getPageData() {
		return pageData;
	}

	protected int getHeaderSize() {
		return headerSize;
	}

	protected void setLastPage(int nLast) {
		lastPage = nLast;
	}

	protected int getMode() {
		return mode;
	}

	public boolean isReversed() {
		// Before the first non-scroll page has been parsed there is no direction yet, so false is
		// reported.
		if (reversed == null)
			return false;
		else
			return reversed != 0;
	}

	protected boolean isWideFormat() {
		return wideFormat;
	}

	/** ページ個別画像の解放 */
	private void freePageImages() {
		// Releases the per-page placed images; the parsers call this before they may rebuild the
		// array for scroll pages.
		ByteReader.releaseLayers(images.cellBuffers);
		images.cellBuffers = null;
	}

	/** 基本描画 */
	public void drawFull(CanvasPainter canvas, int nFastSpeed) {

		// Spread books are drawn rotated 180 degrees about the screen centre; the state is
		// restored after the gauge.
		if (book.isSpread()) {
			canvas.rotateCanvas(180, screenRect[2] / 2, screenRect[3] / 2);
		}

		// The effect controller draws first; only when it reports nothing drawn is the base bitmap
		// blitted at scale, with shouldDrawOverlay deciding the blit mode.
		boolean bRun = effectController.draw(canvas, true);
		if (!bRun) {
			bRun = shouldDrawOverlay(scale);
			ByteReader.drawBitmapRegion(canvas, images.baseBitmap, null, pageRect, clipRect, scale, bRun);
		}

		drawGauge(canvas, true);

		if (book.isSpread()) {
			canvas.restoreState();
		}

		// デバッグ情報の描画
		drawDebugInfo(canvas);
	}

	/** 高速描画 */
	public void drawScreen(CanvasPainter canvas, int nFastSpeed) {
		// Lighter path: only the effect controller renders, given the speed and the overlay flag,
		// inside the same spread rotation.
		if (book.isSpread()) {
			canvas.rotateCanvas(180, screenRect[2] / 2, screenRect[3] / 2);
		}

		effectController.render(canvas, nFastSpeed, shouldDrawOverlay(scale));

		if (book.isSpread()) {
			canvas.restoreState();
		}
	}

	/** 描画判定 */
	private boolean shouldDrawOverlay(int nFastSpeed) {
		// Both callers pass scale. The result is true while anything is moving (wipe, effect, host
		// scroll, blocked gestures), when the scale class is not 2, or when the scale is a whole
		// percent and the ByteReader readiness check is false.
		return (ByteReader.isWholePercent(nFastSpeed) && !ByteReader.isGradiaReady())
				|| (ByteReader.classifyScale(scale) != 2)
				|| effects.isRunning()
				|| effectController.isPlaying()
				|| host.isScrolling()
				|| gestureHandler.stateFlags.isBlocked();
	}

	/** 描画を更新 */
	private void flushFrame() {
		host.invalidateView();
	}

	/** キーイベントを処理 */
	private boolean handleKeyEvent() {

		// Consumes the host key code once. It returns true when a page or layer key, or one of 201
		// (under one option), 203 or 204, was handled.
		boolean bTurn;
		int nCode = host.getKeyCode();

		// In scroll mode 101 and 102 first try to scroll by pageCount entries; only when no scroll
		// starts is the page turned with a slide.
		if (mode == 2) {
			if (nCode == 101) {
				if (!scrollAnimator.startScroll(pageCount, true))
					turnPrevious(true);
				bTurn = true;

			} else if (nCode == 102) {
				if (!scrollAnimator.startScroll(pageCount, false))
					turnNext(true);
				bTurn = true;

			} else {
				bTurn = false;
			}

		} else {
			// 左右キーの入替え
			if (reversed == 1) {
				if (nCode == 103) {
					nCode = 104;
				} else if (nCode == 104) {
					nCode = 103;
				}
			}

			// 101 and 102 always move a whole page with a slide, while 103 and 104 step through
			// layers first. 105 runs the current layer's link when it is positive.
			switch (nCode) {
				case 101:
					turnPrevious(true);
					bTurn = true;
					break;

				case 102:
					turnNext(true);
					bTurn = true;
					break;

				case 103:
					turnNext(false);
					bTurn = true;
					break;

				case 104:
					turnPrevious(false);
					bTurn = true;
					break;

				case 105: {
					int nLink = getFrameLink(frameIndex);
					if (nLink > 0)
						effectController.handleCommand(nLink, currentPage);
					bTurn = true;
					break;
				}

				default:
					bTurn = false;
					break;
			}
		}

		boolean bResult = bTurn;
		if (!bTurn) {

			switch (nCode) {
				case 203: {
					BookmarkEntry h = currentBookmark();
					// Contents dialog: 1 jumps to the chosen page, mapped through the navigator
					// when there is one; 3 opens the latest saved position; 4 leaves the viewer
					// with finished false.
					int nCmd = dialogHandler.submitContents(h);
					switch (nCmd) {
						case 1: {
							int nStyle = dialogHandler.getDialogStyle();
							selectChoice(pageNavigator != null
									? pageNavigator.pageOffset(book.getViewerMode(), nStyle, dialogHandler.getDialogOption())
									: nStyle);
							break;
						}
						case 3:
							openBookmark(null);
							break;
						case 4:
							finished = false;
							changeProc(currentProcSp() - 1, false);
							host.resetViewKeepState();
							break;
						default:
							break;
					}
					markUpdate(true);
					bResult = true;
					break;
				}
				case 204:
					// 0ページ目からのARも考慮する
					if (!book.isCoverPage() && dialogHandler.showPageDialog(currentPage))
						markUpdate(true);
					bResult = true;
					break;
				case 201:
					// Only under one particular SolutionOption value: the view is repainted when
					// the sub page view has history and link 1 is enabled, and the key counts as
					// handled even when it is not.
					if (BookView.getSulutionOption() == SolutionOption.SOFTBANK_DL) {
						if (host.bookData.getViewerMode() == 4
								&& host.subPageView.effectController.hasHistory()
								// 0ページ目からのARも考慮する
								&& !host.bookData.isCoverPage()
								&& host.subPageView.isLinkEnabled(1)) {
							host.invalidateView();
						}
						bResult = true;
					}
					break;
				default:
					break;
			}
		}
		// Cleared on every path, so the same code is not handled again on the next poll.
		resetKeyCode();
		return bResult;
	}

	/** キーコードをクリア */
	private void resetKeyCode() {
		host.resetKeyCode();
	}

	/** ダイアログ応答処理 */
	private boolean handleDialogResult() {

		// While a dialog is on screen, pending key and menu codes are dropped and true is
		// returned, so the loop skips key and menu handling.
		if (host.dialogController.isDialogShowing()) {
			host.clearActionOptionMenuCode();
			resetKeyCode();
			return true;
		}

		// -1 means no answer is pending and lets the loop go on to keys.
		int res = dialogHandler.handleDialogResult();
		if (res == -1)
			return false;

		int nDialog = host.getDialogIndex();
		// Dialog 3: answer 1 goes to page 0, anything else ends the loop with finished set. Dialog
		// 5 saves the page and resets the view; dialog 9 treats the answer as a page; dialog 13
		// ends the loop.
		if (nDialog == 3) {
			if (res == 1) {
				selectChoice(0);
			} else {
				changeProc(currentProcSp() - 1, false);
				finished = true;
			}
		} else if (nDialog == 5) {
			updateBookmark(0, true);
			host.resetViewKeepState();
		} else if (nDialog == 9) {
			selectChoice(res);
		} else if (nDialog == 13) {
			changeProc(currentProcSp() - 1, false);
			finished = true;
		}

		// The result and dialog index are cleared so each answer is acted on only once.
		markUpdate(true);
		DialogManager.resetResult();
		host.setDialogIndex(0);

		return true;
	}

	/** タッチヒット判定 */
	protected boolean hitTestBox(int nX, int nY, boolean p2) {
		// Hit test against the page's hyperlink records at the given point.
		return player.decodeEntry(hyperlinkOffset, hyperlinkCount, nX, nY, p2);
	}

	/** ページ位置を指定して表示 */
	protected boolean openPage(int nPage) {

		// Touch is off for the whole load. getValue status 0 or 1 continues and any other value is
		// shown as a StoryException. Status 0 additionally needs check to pass, with the rotation
		// flag raised only for that check.
		boolean bAvail = false;
		gestureHandler.resetAndSetTouch(false);

		int status = streamController.getValue(nPage, false);
		if (status != 0 && status != 1) {
			errorDialogController.handleError(new StoryException(status));
			gestureHandler.resetAndSetTouch(true);
			return false;
		}
		try {
			if (status == 0) {
				host.postRotation(true);
				if (!streamController.check(nPage, true)) {
					gestureHandler.resetAndSetTouch(true);
					return false;
				}
			}

		} finally {
			// The finally block lowers the rotation flag even when check fails and the method
			// returns early.
			host.postRotation(false);
		}

		// Opened pages start at layer code 2: a wipe from header bytes 7 and 8 when one starts,
		// otherwise a direct redraw, followed by effects and a bookmark save.
		if (loadPageData(nPage, false)) {

			if (!checkEffects())
				player.applyIndex(extentX, sectionCount);

			effectController.startWait(pageKind, false);

			// デコードしたデータで画面を更新
			if (!applyTransition(false, 2)) {
				setFrameIndex(2);
				drawPage(images.baseCanvas, false);
				effectController.start(linkX, linkY);
			}

			updateBookmark(0, false);
			bAvail = true;
		}

		gestureHandler.resetAndSetTouch(true);
		return bAvail;
	}

	/** ページの保存 */
	public void updateBookmark(int nBust, boolean bFlush) {
		// nBust is passed through: 0 from page moves, 1 from the bookmark menu item.
		headerCache.saveRecordPage(currentPage, nBust, bFlush);
	}

	protected int getTotalPages() {
		return totalPages;
	}

	/** ページデータを読み込み */
	private boolean loadPageData(int nIndex, boolean bRange) {

		// Rejects indexes outside the book's content count; pageData is cleared before the read,
		// so a failed read leaves no page.
		if (nIndex < 0 || nIndex >= book.getContentsSize())
			return false;

		// 読み出し
		pageData = null;
		byte[] buf = blockReader.readBlock(nIndex);
		if (buf == null) {
			return false;
		}

		int nLen = buf.length;
		// Descrambling happens in place, so it works on this private copy, not on the block
		// reader's buffer.
		pageData = new byte[nLen];
		System.arraycopy(buf, 0, pageData, 0, nLen);

		// 暗号化の解除
		ScrambleDecoder.descramble(book, pageData, 0, 0, 3);

		// Set before parsing, because the parsers add page 0's empty layer slot based on
		// currentPage.
		currentPage = nIndex;
		if (wideFormat) {
			if (!parseHeaderLarge(bRange))
				return false;
		} else {
			if (!parseHeaderSmall(bRange))
				return false;
		}

		// No layer is chosen yet; the caller chooses one with setFrameIndex, or tryEffect does
		// after a wipe.
		frameIndex = -1;
		return true;
	}

	/** 前のページへ */
	private void turnPrevious(boolean bSlide) {

		// Without a slide and with a layer before the current one, only the layer changes and the
		// page is redrawn. Otherwise a whole page move is attempted.
		int nFrame = frameIndex;
		if (nFrame > 0 && !bSlide) {
			frameIndex = nFrame - 1;
			drawPage(images.baseCanvas, false);
			markUpdate(true);

		} else {
			gestureHandler.resetAndSetTouch(false);
			int nKind = pageKind;
			// Page kinds 250, 251 and 252 block moving backwards.
			if (nKind != 252 && nKind != 251 && nKind != 250) {
				if (currentPage <= 0) {
					// Before the first page the navigator may go to the previous part; success
					// ends the loop with finished set.
					if (pageNavigator != null && pageNavigator.getCurrentPage() > 0) {
						updateBookmark(0, true);
						if (pageNavigator.navigate(2)) {
							headerCache.setEnabled(false);
							changeProc(currentProcSp() - 1, false);
							finished = true;
						}
					}

				} else {
					int page = currentPage - 1;

					int status = streamController.getValue(page, true);
					if (status != 0 && status != 1) {
						errorDialogController.handleError(new StoryException(status));
						gestureHandler.resetAndSetTouch(true);
						return;
					}
					try {
						if (status == 0) {
							host.postRotation(true);
							if (!streamController.check(page, true)) {
								gestureHandler.resetAndSetTouch(true);
								return;
							}
						}

					} finally {
						host.postRotation(false);
					}

					// bRange true makes the parser set lastPage to pageCount-1, so a page entered
					// backwards scrolls from its end.
					if (loadPageData(page, true)) {

						if (!checkEffects())
							player.applyIndex(extentX, sectionCount);

						effectController.startWait(pageKind, true);

						// デコードしたデータで画面を更新
						int nNext = bSlide ? 2 : 1;
						if (!applyTransition(true, nNext)) {
							setFrameIndex(nNext);
							drawPage(images.baseCanvas, false);
							effectController.start(linkX, linkY);
						}

						updateBookmark(0, false);
						markUpdate(true);
					}
				}
			}
		}
		gestureHandler.resetAndSetTouch(true);
	}

	/** 次のページへ */
	protected void turnNext(boolean bSlide) {

		// Layer step: from frameIndex -1 with frameCount 3 the next layer is 0, and no page is
		// loaded.
		int nFrame = frameIndex;
		if (nFrame + 1 < frameCount && !bSlide) {
			frameIndex = nFrame + 1;
			drawPage(images.baseCanvas, false);
			markUpdate(true);

		} else {
			gestureHandler.resetAndSetTouch(false);
			int nKind = pageKind;
			// Kinds 254 and 251 block any forward move. Kinds 253 and 250 skip the next page and
			// fall through to the next part or the end dialog.
			if (nKind != 254 && nKind != 251) {
				if (currentPage + 1 < book.getContentsSize() && pageKind != 253 && pageKind != 250) {
					int page = currentPage + 1;

					int status = streamController.getValue(page, false);
					if (status != 0 && status != 1) {
						errorDialogController.handleError(new StoryException(status));
						gestureHandler.resetAndSetTouch(true);
						return;
					}
					try {
						if (status == 0) {
							host.postRotation(true);
							if (!streamController.check(page, true)) {
								gestureHandler.resetAndSetTouch(true);
								return;
							}
						}

					} finally {
						host.postRotation(false);
					}

					if (loadPageData(page, false)) {

						if (!checkEffects())
							player.applyIndex(extentX, sectionCount);

						effectController.startWait(pageKind, false);

						// デコードしたデータで画面を更新
						int nNext = bSlide ? 2 : 0;
						if (!applyTransition(false, nNext)) {
							setFrameIndex(nNext);
							drawPage(images.baseCanvas, false);
							effectController.start(linkX, linkY);
						}

						updateBookmark(0, false);
						markUpdate(true);
					}

				} else if (pageNavigator != null
						&& pageNavigator.getCurrentPage() + 1 < pageNavigator.getPageCount()) {
					updateBookmark(0, true);
					if (pageNavigator.navigate(1)) {
						headerCache.setEnabled(false);
						changeProc(currentProcSp() - 1, false);
						finished = true;
					}

				} else {
					effectController.resetWait();
					dialogHandler.showSendDialogList();
				}
			}
			// Touch is turned back on only in the page branch, because the layer branch never
			// turned it off.
			gestureHandler.resetAndSetTouch(true);
		}
	}

	/** ページのサウンドデータを適用 */
	private boolean checkEffects() {
		// Returns the block decoder's result for this page's hyperlink records; when it is false,
		// callers apply extentX and sectionCount instead.
		return player.decodeBlock(hyperlinkOffset, hyperlinkCount, pageData, extentY);
	}

	/** 画面効果を進め、終了時にページを描画 */
	private boolean tryEffect() {
		// update returns true while the wipe has work to do. On the step where it stops running,
		// the pending layer is chosen and the final page is drawn before effects start. Returning
		// true makes the loop skip input for this poll.
		if (effects.update(images.baseCanvas)) {
			if (!effects.isRunning()) {
				gestureHandler.resetAndSetTouch(false);
				setFrameIndex(pendingMode);
				drawPage(images.baseCanvas, false);
				effectController.start(linkX, linkY);
				gestureHandler.resetAndSetTouch(true);
			}
			markUpdate(true);
			return true;
		}
		return false;
	}

	/** 画面遷移効果を開始する */
	private boolean drawSpriteStep(CanvasPainter canvas, int nCount, int nVector, int nNext) {
		// nCount 0 means no wipe, so false is returned and the caller draws directly. Otherwise
		// the old screen is copied to the frame canvas and the new page is drawn to the bottom
		// canvas before the wipe starts between them.
		drawn = false;
		if (nCount != 0) {

			// 前の画面を退避
			ByteReader.drawTileLayer(null, images.baseBitmap, null, images.frameCanvas, pageRect, clipRect, false);

			drawPage(images.bottomCanvas, false);

			drawn = effects.start(canvas, 0, nCount, nVector, 0, drawFlags);
		}

		boolean bDrawn1 = drawn;
		// The layer code is kept only when a wipe started, for tryEffect to apply when it ends.
		if (bDrawn1)
			pendingMode = nNext;
		return bDrawn1;
	}

	/** コンテンツの状態を適用して画面を遷移 */
	private boolean applyTransition(boolean bReverse, int nIndex) {
		// Scroll pages never wipe. Backward moves, or a header with anchorX 0 or anchorY 0, pass
		// count 0; for example, anchors 3 and 5 on a forward move start a wipe with count 3 and
		// vector 5.
		int nX = 0;
		int nY = 0;
		if (mode == 2)
			return false;

		if (!bReverse && anchorX != 0 && anchorY > 0) {
			nX = anchorX;
			nY = anchorY;
		}
		return drawSpriteStep(images.baseCanvas, nX, nY, nIndex);
	}

	/** 旧形式のページを描画 */
	private void drawPageV1(CanvasPainter canvas, boolean bThumb) {

		try {
			if (pageData == null)
				return;

			// 背景を描画
			ByteReader.drawFilledRect(null, canvas, drawFlags, pageRect, clipRect, bThumb);

			// The body starts at 7 for older books. From 4.0 it follows the 15-byte header and
			// pageCount entries of 4 bytes: pageCount 2 gives 23.
			int nOff = 7;
			if (book.isAtLeast(4, 0))
				nOff = 15 + 4 * ByteReader.readUnsignedByte(pageData, 14);

			// ページ固有の共有データの読み込み
			int nLen = (pageData[nOff] & 0xFF) * 256 + (pageData[nOff + 1] & 0xFF), nCount;
			nOff += 2;
			int A[] = null, B[] = null, C[] = null, D[] = null;
			BitmapImage image = null;
			if (nLen > 0) {
				try {
					image = BitmapImage.decode(pageData, nOff, nLen);
				} catch (Exception e) {
					return;
				}

				nOff += nLen;
				nCount = (pageData[nOff] & 0xFF) * 256 + (pageData[nOff + 1] & 0xFF);
				nCount /= 4;
				nOff += 2;

				A = new int[nCount];
				B = new int[nCount];
				C = new int[nCount];
				D = new int[nCount];
				for (int i = 0; i < nCount; ++i) {
					A[i] = pageData[nOff++] & 0xFF;
					B[i] = pageData[nOff++] & 0xFF;
					C[i] = pageData[nOff++] & 0xFF;
					D[i] = pageData[nOff++] & 0xFF;

					// The high bit of the third and fourth bytes extends the first: A 0x10 with C
					// 0x85 gives A 0x110 and C 5.
					if (C[i] >= 128) {
						A[i] |= 0x100;
						C[i] -= 128;
					}
					if (D[i] >= 128) {
						A[i] |= 0x200;
						D[i] -= 128;
					}
				}
			}

			int i, j, k, nLeft, nTop, nLinkPage, nLinkX, nLinkY, nRows, nRowX, nRowY, nArea;

			// The clip is opened to the whole page before the placed images, which are clipped to
			// the page by intersectRect.
			ByteReader.setClipRect(canvas, 0, 0, pageRect[2], pageRect[3], pageRect, clipRect, screenRect, bThumb);

			// 配置画像を描画
			int[] rtTarget = new int[4];
			int[] rtSize = new int[4];
			int[] rtResult = new int[4];

			ByteReader.setRect(rtTarget, 0, 0, pageRect[2], pageRect[3]);
			// Placed images: a count byte, then per image an x byte, a y byte, a big-endian length
			// and the image bytes.
			nLinkPage = pageData[nOff++] & 0xFF;
			for (i = 0; i < nLinkPage; ++i) {
				nLinkX = pageData[nOff++] & 0xFF;
				nLinkY = pageData[nOff++] & 0xFF;

				// On 4.0+ scroll pages the coordinates are in units of 8 pixels: 20 becomes 160.
				// The scroll position is then subtracted.
				if (book.isAtLeast(4, 0)
					&& mode == 2) {
					nLinkX = nLinkX * 8;
					nLinkY = nLinkY * 8;
				}

				nLen = (pageData[nOff] & 0xFF) * 256 + (pageData[nOff + 1] & 0xFF);
				nOff += 2;

				int cur[] = new int[2];
				scrollAnimator.getCurrentPos(cur);
				nLeft = nLinkX - cur[0];
				nTop = nLinkY - cur[1];

				// Non-scroll pages have no pre-decoded images, so each image is decoded, drawn and
				// recycled on every draw. Scroll pages reuse the images decoded at parse time and
				// only skip the bytes.
				if (images.cellBuffers == null) {

					// 画像を復号化
					BitmapImage cellImage;
					try {
						cellImage = BitmapImage.decode(pageData, nOff, nLen);
					} catch (Exception e) {
						System.gc();
						return;
					}
					nOff += nLen;

					ByteReader.setRect(rtSize, nLeft, nTop, cellImage.getWidth(), cellImage.getHeight());
					if (ByteReader.intersectRect(rtResult, rtTarget, rtSize))
						canvas.drawRegion(
								cellImage,
								rtResult[0] - rtSize[0], rtResult[1] - rtSize[1],
								rtResult[2], rtResult[3], 0, rtResult[0], rtResult[1],
								CanvasPainter.counter | CanvasPainter.defaultScale);
					cellImage.recycle();

				} else {
					nOff += nLen;

					ByteReader.setRect(rtSize, nLeft, nTop,
							images.cellBuffers[i].getWidth(),
							images.cellBuffers[i].getHeight());
					if (ByteReader.intersectRect(rtResult, rtTarget, rtSize))
						canvas.drawRegion(
								images.cellBuffers[i],
								rtResult[0] - rtSize[0], rtResult[1] - rtSize[1],
								rtResult[2], rtResult[3], 0, rtResult[0], rtResult[1],
								CanvasPainter.counter | CanvasPainter.defaultScale);
				}
			}

			// 行ごとのセルを描画
			nRows = pageData[nOff++] & 0xFF;
			for (i = 0; i < nRows; ++i) {
				nRowY = pageData[nOff++] & 0xFF;
				nRowX = pageData[nOff++] & 0xFF;
				nLinkPage = pageData[nOff++] & 0xFF;
				for (j = 0; j < nLinkPage; ++j) {

					// １セル分の情報取得
					nArea = pageData[nOff++] & 0xFF;
					nArea = nArea * 256 + (pageData[nOff++] & 0xFF);
					// Part number is the top 10 bits, then 3 bits of x offset and 3 of y gap:
					// 0x0123 gives part 4, x offset 4, gap 3.
					nLinkY = nArea >> 6;
					nLeft = nArea >> 3 & 0x07;
					nTop = nArea & 0x07;

					// 拡張セルの場合
					if (nLeft == 7 && nTop == 7) {
						nLinkX = pageData[nOff++] & 0xFF;
						nTop = pageData[nOff++] & 0xFF;
						if (nLinkX >= 128)
							nLinkY += 1024;
						nLeft = nLinkX % 128;
					}
					// The gap is stored with a bias of 2, so 2 means the cell touches the previous
					// one. Each cell then advances the row by its height.
					nRowY += nTop - 2;

					BitmapImage cell;
					int cZ, cY, wH;
					// Shared parts sit in strips 240 pixels wide: offset 500 means strip 2 at x
					// 20. Larger part numbers index the page's own table and are drawn from the
					// page image.
					if (nLinkY < spriteIndex.length) {
						k = spriteIndex[nLinkY];
						cZ = spriteY[nLinkY];
						cY = spriteWidth[nLinkY];
						wH = spriteHeight[nLinkY];

						cell = images.rowBuffers[k / 240];
						nLinkY = k % 240;
					} else {
						k = nLinkY - spriteIndex.length;
						nLinkY = A[k];
						cZ = B[k];
						cY = C[k];
						wH = D[k];
						cell = image;
					}

					// 指定座標に描画
					if (mode == 0) {
						ByteReader.setClipRect(canvas, nRowX + nLeft, nRowY,
								cY, wH, pageRect, clipRect, screenRect, bThumb);
						canvas.drawImage(
								cell,
								nRowX + nLeft - nLinkY,
								nRowY - cZ,
								CanvasPainter.counter | CanvasPainter.defaultScale);

					} else {
						ByteReader.setClipRect(canvas, nRowY, nRowX + nLeft,
								wH, cY, pageRect, clipRect, screenRect, bThumb);
						canvas.drawImage(
								cell,
								nRowY - nLinkY,
								nRowX + nLeft - cZ,
								CanvasPainter.counter | CanvasPainter.defaultScale);
					}
					nRowY += wH;
				}
			}

			ByteReader.drawWithClip(canvas, null, pageRect, clipRect, screenRect, bThumb, book.isSpread());

			// The page image is recycled only after all cells that may reference it are drawn.
			if (image != null)
				try {
					image.getBitmap().recycle();
				} catch (Exception e) {
				}
			// レイヤーを描画
			drawFrame(canvas, bThumb);

		} catch (Exception e) {
			return;
		}
	}

	/** レイヤーを描画 */
	private void drawFrame(CanvasPainter canvas, boolean bThumb) {

		try {
			// Layers are drawn only when frameIndex is a real slot, and only when that slot is not
			// page 0's empty one. The current layer is outlined first, then every layer's boxes
			// are filled over it.
			if (frameIndex >= 0 && frameIndex < frameCount) {

				// 現在のレイヤーを描画
				if (prepareFrame(canvas, bThumb)) {
					for (int i = 0; i < frameCount; ++i)
						drawFrameLayer(i, canvas, bThumb);
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	/** レイヤーを１個描画 */
	private void drawFrameLayer(int nLayer, CanvasPainter canvas, boolean bThumb) {
		// Boxes are 8 bytes each after the count byte; boxes with zero or negative width or height
		// are skipped.
		int nOff;
		int[] area = new int[4];

		nOff = frameOffsets[nLayer];
		if (nOff == 0)
			return;
		int nArea = ByteReader.readUnsignedByte(pageData, nOff++);
		for (int i = 0; i < nArea; ++i) {
			readHyperlinkBox(area, nOff);
			if (area[2] > 0 && area[3] > 0) {
				ByteReader.drawFilledRect(area, canvas, 0x330000FF, pageRect, clipRect, bThumb);
			}
			nOff += 8;
		}
	}

	/** 現在のレイヤーの枠を描画 */
	private boolean prepareFrame(CanvasPainter canvas, boolean bThumb) {
		// Returns false for the empty slot so drawFrame paints nothing; otherwise it outlines each
		// box of the current layer with colour value 255.
		int i;
		int nOff = frameOffsets[frameIndex];
		if (nOff == 0)
			return false;

		int[] area = new int[4];
		int nArea = ByteReader.readUnsignedByte(pageData, nOff++);
		for (i = 0; i < nArea; ++i) {
			readHyperlinkBox(area, nOff);
			if (area[2] > 0 && area[3] > 0) {
				ByteReader.drawRectFrame(area, canvas, 255, pageRect, clipRect, bThumb);
			}
			nOff += 8;
		}
		return true;
	}

	/** ゲージ描画 */
	private void drawGauge(CanvasPainter canvas, boolean bThumb) {

		// Progress gauge, absent on scroll pages.
		if (mode == 2)
			return;

		int nCurPage = currentPage;
		// A one-page book would give 0 here, so it is raised to 1 to keep the divisions below
		// defined.
		int nPages = book.getContentsSize() - 1;
		if (nPages == 0)
			nPages = 1;

		int w, h, cx, cy, dw, dh, nAnchor;

		int nScale = scale;
		int[] rtGauge = new int[4];
		int[] rtClip = new int[4];

		// スケールをかけてサイズを取得
		ByteReader.applyRectScale(rtGauge, pageRect, nScale, 2);
		ByteReader.copyRect(rtClip, clipRect);
		if (!book.isSpread()) {
			// With 11 pages, page 3 and a 200-pixel gauge, nWidth is 200*3/10 = 60; mode 0 draws
			// 140 and other modes draw 60. Spread books use the height in the same way.
			int nGaugeWidth = rtGauge[2];
			int nWidth = nGaugeWidth * nCurPage / nPages;
			w = mode == 0 ? nGaugeWidth - nWidth : nWidth;
			h = rtGauge[3];
			cy = rtClip[3];
			dw = rtClip[2];
			dh = rtClip[3];
			cx = 0;
			nAnchor = 33;

		} else {
			int nGaugeHeight = rtGauge[3];
			int nHeight = nGaugeHeight * nCurPage / nPages;
			h = mode == 0 ? nGaugeHeight - nHeight : nHeight;
			w = rtGauge[2];
			cx = rtClip[2];
			dw = rtClip[2];
			dh = rtClip[3];
			cy = 0;
			nAnchor = 18;
		}

		// 回転済みゲージ画像があれば使用
		int nIndex = 0;
		// Spread books use the 270-degree copy that prepareGauge makes, when it exists.
		if (book.isSpread()
			&& images.gridBuffers[1][ViewerImageId.TXT_GAUGE.ordinal()] != null) {
			nIndex = 1;
		}

		// ゲージを描画
		ByteReader.drawImageAligned(
				canvas, images.gridBuffers[nIndex][ViewerImageId.TXT_GAUGE.ordinal()],
				w, h,
				nAnchor,
				rtClip[0], rtClip[1], bThumb);

		ByteReader.drawRectAt(
				cx, cy,
				dw, dh,
				canvas,
				0x004C4C4C,
				rtClip[0], rtClip[1],
				bThumb);
	}

	/** 新形式のページを描画 */
	private void drawPageV2(CanvasPainter canvas, boolean bThumb) {

		// Same page model as V1 but little-endian. Everything is painted into the thumb bitmap at
		// rts size first, then copied to the target canvas.
		int i, x, y, k, nX, nY;
		try {
			if (pageData == null)
				return;

			int nTag, nSize, nArea;
			BitmapImage image = null;
			int nTop, nLeft;

			int[] rts = new int[4];
			// At scale class 3 the working rect is pageRect scaled up with ceiling rounding;
			// otherwise it equals pageRect. The thumb bitmap is made once at that size and then
			// reused.
			if (ByteReader.classifyScale(scale) == 3) { // 画面フィット時
				ByteReader.applyCeilRectScale(rts, pageRect, scale, 3);
			} else {
				ByteReader.copyRect(rts, pageRect);
			}

			if (images.thumbBitmap == null || images.thumbCanvas == null) {
				images.thumbBitmap = BitmapImage.createBlank(rts[2], rts[3]);
				images.thumbCanvas = images.thumbBitmap.getPainter();
			}

			// 背景を描画
			ByteReader.drawFilledRect(null, canvas, drawFlags, pageRect, clipRect, bThumb);
			ByteReader.drawFilledRect(null, images.thumbCanvas, drawFlags, rts, rts, bThumb);

			// Byte 0 is the format: below 6, sizes are 16-bit and part entries 4 bytes; from 6,
			// sizes are 32-bit and entries carry two extra bytes of high bits.
			int nCellSize = ByteReader.readUnsignedByte(pageData, 0);
			int nOff = 15 + 4 * ByteReader.readUnsignedByte(pageData, 14);

			if (nCellSize < 6) {
				nSize = ByteReader.readUnsignedShortLE(pageData, nOff);
				nOff += 2;
			} else {
				nSize = ByteReader.readIntLE(pageData, nOff);
				nOff += 4;
			}

			// ページ固有の共有データの読み込み
			int A[] = null, B[] = null, C[] = null, D[] = null;
			if (nSize > 0) {
				try {
					image = BitmapImage.decode(pageData, nOff, nSize);
				} catch (Exception e) {
					return;
				}
				nOff += nSize;

				// Unlike V1, this value is the entry count itself, not a byte count.
				nSize = ByteReader.readUnsignedShortLE(pageData, nOff);
				nOff += 2;

				A = new int[nSize];
				B = new int[nSize];
				C = new int[nSize];
				D = new int[nSize];
				for (k = 0; k < nSize; ++k) {
					A[k] = ByteReader.readUnsignedByte(pageData, nOff++);
					B[k] = ByteReader.readUnsignedByte(pageData, nOff++);
					C[k] = ByteReader.readUnsignedByte(pageData, nOff++);
					D[k] = ByteReader.readUnsignedByte(pageData, nOff++);

					if (nCellSize >= 6) {
						int nUpper = ByteReader.readUnsignedByte(pageData, nOff++);
						int nLower = ByteReader.readUnsignedByte(pageData, nOff++);

						// High nibbles add bits 8 to 11: nUpper 0x21 adds 0x200 to A and 0x100 to
						// B.
						A[k] += (nUpper & 0xF0) << 4;
						B[k] += (nUpper & 0x0F) << 8;

						C[k] += (nLower & 0xF0) << 4;
						D[k] += (nLower & 0x0F) << 8;
					}
				}
			}

			int[] rtTarget = new int[4];
			int[] rtSize = new int[4];
			int[] rtResult = new int[4];

			ByteReader.setRect(rtTarget, 0, 0, rts[2], rts[3]);

			ByteReader.drawWithClip(images.thumbCanvas, rtTarget, rts, clipRect, screenRect, bThumb, book.isSpread());

			// Placed images: a count byte, then per image signed 16-bit x and y, a size of the
			// format's width, and the image bytes, placed relative to the scroll position.
			x = ByteReader.readUnsignedByte(pageData, nOff);
			nOff++;

			int cur[] = new int[2];
			for (i = 0; i < x; ++i) { // count of ArrangeInfo
				nLeft = ByteReader.readShortLE(pageData, nOff);	  // leftx of Arrange Info
				nOff += 2;
				nTop = ByteReader.readShortLE(pageData, nOff); // topy of Arrange Info
				nOff += 2;

				if (nCellSize < 6) {
					nSize = ByteReader.readUnsignedShortLE(pageData, nOff); // biblogsize of Arrange Info
					nOff += 2;

				} else {
					nSize = ByteReader.readIntLE(pageData, nOff); // biblogsize of Arrange Info
					nOff += 4;
				}

				scrollAnimator.getCurrentPos(cur);
				nLeft = nLeft + 0 - cur[0]; // pageX is 0
				nTop = nTop + 0 - cur[1]; // pageY is 0

				BitmapImage cellimage;
				if (images.cellBuffers == null) {

					// 画像を復号化
					try {
						cellimage = BitmapImage.decode(pageData, nOff, nSize);
					} catch (Exception e) {
						return;
					}
					nOff += nSize;

					ByteReader.setRect(rtSize, nLeft, nTop, cellimage.getWidth(), cellimage.getHeight());

					if (ByteReader.intersectRect(rtResult, rtTarget, rtSize))
						images.thumbCanvas.drawRegion(
								cellimage,
								rtResult[0] - rtSize[0], rtResult[1] - rtSize[1],
								rtResult[2], rtResult[3], 0, rtResult[0], rtResult[1],
								CanvasPainter.counter | CanvasPainter.defaultScale);
					cellimage.recycle();

				} else {
					nOff += nSize;

					ByteReader.setRect(rtSize, nLeft, nTop,
							images.cellBuffers[i].getWidth(),
							images.cellBuffers[i].getHeight());
					
					if (ByteReader.intersectRect(rtResult, rtTarget, rtSize))
						images.thumbCanvas.drawRegion(
								images.cellBuffers[i],
								rtResult[0] - rtSize[0], rtResult[1] - rtSize[1],
								rtResult[2], rtResult[3], 0, rtResult[0], rtResult[1],
								CanvasPainter.counter | CanvasPainter.defaultScale);
				}
			}

			// skip FrameData
			nArea = ByteReader.readUnsignedByte(pageData, nOff);
			nOff++;
			if (nArea > 0) {
				for (i = 0; i < nArea; ++i) {
					nTag = ByteReader.readUnsignedByte(pageData, nOff);
					nOff++;
					nOff += nTag * 8 + 2;
				}
			}

			// skip TextData
			nTag = ByteReader.readUnsignedByte(pageData, nOff);
			nOff++;
			for (i = 0; i < nTag; ++i) {
				nSize = ByteReader.readUnsignedShortLE(pageData, nOff);
				nOff += 2;
				nOff += nSize;
			}

			// skip HyperLinkData
			nTag = ByteReader.readUnsignedByte(pageData, nOff);
			nOff++;
			for (i = 0; i < nTag; ++i) {
				nSize = ByteReader.readIntLE(pageData, nOff);
				nOff += 4;
				nOff += nSize;
			}

			/*----------------------------------*/
			/*              DataBlock           */
			/*----------------------------------*/

			nX = 0;
			nY = 0;

			// The pen starts at maxHeight on spread mode-0 pages and at maxWidth on other mode-0
			// pages, else at 0, 0.
			if (book.isSpread()) {
				if (mode == 0)
					nY = book.getMaxHeight();
			} else {
				if (mode == 0)
					nX = book.getMaxWidth();
			}
			int nType, nPermy, nSrcX, nSrcY, nWidth, nHeight;
			BitmapImage cell;

			while (true) {

				// Commands are 16-bit values up to 0xFFFF. The top two bits select the kind; the
				// 00 and 01 kinds only move the pen and read the next command.
				nTag = ByteReader.readUnsignedShortLE(pageData, nOff);
				nOff += 2;

				// End of stream: the thumb is flushed and copied to the canvas, scaled at fit
				// scale or tiled otherwise, and the layers are drawn on top.
				if (nTag == 0xFFFF) {
					ByteReader.drawWithClip(images.thumbCanvas, null, rts, clipRect, screenRect, bThumb, book.isSpread());

					if (image != null)
						image.recycle();

					if (ByteReader.classifyScale(scale) == 3) { // 画面フィット時
						boolean bAnimating = host.isScrolling();
						ByteReader.drawBitmapRegion(canvas, images.thumbBitmap, null, rts, pageRect, scale, bAnimating);
					} else {
						ByteReader.drawTileLayer(null, images.thumbBitmap, null, canvas, rts, clipRect, bThumb);
					}

					drawFrame(canvas, bThumb);

					return;
				}

				nType = nTag & 0xC000;
				switch (nType) {
				case 0x0:
					// 絶対位置指定
					nY = (nTag & 0x3800) >> 3 | ByteReader.readUnsignedByte(pageData, nOff);
					nOff++;
					nX = nTag & 0x7ff;
					continue;

				case 0x4000:
					// 相対移動（7ビットずつ）
					y = 0x3f80 & nTag;
					y >>= 7;
					if ((y & 0x40) != 0)
						y = y - 0x80;
					nX = nX + y;
					x = 0x7f & nTag;
					if ((x & 0x40) != 0)
						x = x - 0x80;
					nY += x;
					continue;

				case 0x8000:
					// 相対移動（4ビットずつ）の後に描画
					y = ByteReader.readUnsignedByte(pageData, nOff);
					nOff++;
					x = (y & 0xF0) >> 4;
					if ((x & 0x08) != 0)
						x = x - 0x10;
					nX = nX + x;

					y &= 0xF;
					if ((y & 0x08) != 0)
						y = y - 0x10;
					nY = nY + y;
					break;

				default:
					break;
				}

				// Kind 11 also reaches here and draws at the current pen. The low 14 bits are the
				// part number, and shared strips are book.getMaxWidth() wide.
				nPermy = nTag & 0x3FFF;
				if (nPermy < spriteIndex.length) {
					k = spriteIndex[nPermy];
					nSrcY = spriteY[nPermy];
					nWidth = spriteWidth[nPermy];
					nHeight = spriteHeight[nPermy];

					cell = images.rowBuffers[k / book.getMaxWidth()];
					nSrcX = k % book.getMaxWidth();
				} else {
					k = nPermy - spriteIndex.length;

					nSrcX = A[k];
					nSrcY = B[k];
					nWidth = C[k];
					nHeight = D[k];
					cell = image;
				}

				ByteReader.setClipRect(images.thumbCanvas, nX, nY, nWidth, nHeight, rts, clipRect, screenRect, bThumb);

				images.thumbCanvas.drawImage(
						cell,
						nX - nSrcX + 0,
						nY - nSrcY + 0,
						CanvasPainter.counter
								| CanvasPainter.defaultScale);

				// After a cell the pen advances by its size: up on spread mode-0 pages, down on
				// other mode-0 pages, right otherwise.
				if (book.isSpread()) {
					if (mode == 0) {
						nY = nY - nHeight;
						continue;
					}
				} else if (mode == 0) {
					nY = nY + nHeight;
					continue;
				}
				nX = nX + nWidth;
			}

		} catch (Exception e) {
			return;
		}
	}

	/** 2バイト値を読み込み */
	private int readShort(InputStream in) throws IOException {
		// Big-endian unsigned 16-bit value, high byte first.
		return (in.read() & 0xff) * 0x100 + (in.read() & 0xff);
	}

	/** 指定バイト数を読み込み */
	private void readFully(InputStream in, byte[] buffer, int nLen) throws IOException {
		// read may return fewer bytes than asked, so it loops until nLen bytes arrive, and throws
		// at end of stream.
		int nOff = 0;
		while (nLen > 0) {
			int n = in.read(buffer, nOff, nLen);
			if (n < 0)
				throw new IOException("read_bytes error");
			nOff += n;
			nLen -= n;
		}
	}

	/** 描画用ビットマップを作成 */
	private boolean buildImages() {

		// images.baseBitmap must already exist, because its size is compared here. The side bitmap
		// gets the title bar or a copy of the old base, and the new base is tiled from it.
		try {
			System.gc();

			images.sideBitmap = BitmapImage.createBlank(pageRect[2], pageRect[3]);
			images.sideCanvas = images.sideBitmap.getPainter();

			if (pageNavigator == null || pageNavigator.getJumpMode() == 0) {
				if (images.baseBitmap.getWidth() != pageRect[2]
						|| images.baseBitmap.getHeight() != pageRect[3]) {
					BitmapImage bitmap = BitmapImage.createBlank(clipRect[2], clipRect[3]);
					CanvasPainter tmpCanvas = bitmap.getPainter();
					host.drawTitleBar(tmpCanvas, clipRect, clipRect, false);

					// The title bar is drawn at clip size and scaled by 100/scale*100 percent:
					// scale 200 gives 50.
					float k = 100.0f / scale;
					k = k * 100;

					ByteReader.drawBitmapUniform(images.sideCanvas, images.sideBitmap, bitmap, pageRect, null, k, false, false);
					bitmap.recycle();

				} else {
					host.drawTitleBar(images.sideCanvas, pageRect, clipRect, false);
				}

			} else {
				ByteReader.drawBitmapUniform(images.sideCanvas, images.sideBitmap, images.baseBitmap, pageRect, null, 100.0f, true, false);
			}

			images.baseBitmap = BitmapImage.createBlank(pageRect[2], pageRect[3]);
			images.baseCanvas = images.baseBitmap.getPainter();
			ByteReader.drawTileLayer(null, images.sideBitmap, null, images.baseCanvas, pageRect, clipRect, false);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/** 新形式の共有データを読み込み */
	private boolean loadPagesIndexed() {
		int nCellSize, nOffset, nCount, nIndex;
		int nSize;

		try {
			byte bData[] = book.getRawData();
			if (bData == null) {
				return false;
			}

			// The int at 0, plus 36, locates an int holding the section table offset; 0 means no
			// table. The table's three ints are relative offsets to the page total (+4), the
			// shared block (+4) and the sound data.
			nOffset = ByteReader.readIntLE(bData, 0);
			nOffset += 4 + 32;
			nOffset = ByteReader.readIntLE(bData, nOffset);
			if (nOffset == 0)
				return false;

			totalPages = ByteReader.readIntLE(bData, ByteReader.readIntLE(bData, nOffset + 0) + nOffset + 4);

			nCellSize = ByteReader.readIntLE(bData, nOffset + 4) + nOffset + 4;

			nCount = ByteReader.readUnsignedByte(bData, nCellSize);
			nCellSize++;

			// 共有ビットマップを読み込み
			images.rowBuffers = new BitmapImage[nCount];
			for (int i = 0; i < nCount; ++i) {

				// When isTerminalMatched is true, bitmap sizes are 32-bit and part entries are
				// index byte, y, width, height plus two high-nibble bytes. Otherwise they are a
				// 16-bit size and a 16-bit index with 1-byte fields.
				if (book.isTerminalMatched()) {
					nSize = ByteReader.readIntLE(bData, nCellSize);
					nCellSize += 4;
				} else {
					nSize = ByteReader.readUnsignedShortLE(bData, nCellSize);
					nCellSize += 2;
				}
				try {
					images.rowBuffers[i] = BitmapImage.decode(bData, nCellSize, nSize);
				} catch (Exception e) {
					return false;
				}
				nCellSize += nSize;
			}

			int k;

			// 共有パーツテーブルを読み込み
			nCount = ByteReader.readUnsignedShortLE(bData, nCellSize);
			nCellSize += 2;

			spriteIndex = new int[nCount];
			spriteY = new int[nCount];
			spriteWidth = new int[nCount];
			spriteHeight = new int[nCount];
			for (k = 0; k < nCount; ++k) {

				if (book.isTerminalMatched()) {
					nIndex = ByteReader.readUnsignedByte(bData, nCellSize);
					nCellSize++;
				} else {
					nIndex = ByteReader.readUnsignedShortLE(bData, nCellSize);
					nCellSize += 2;
				}

				spriteIndex[k] = nIndex;
				spriteY[k] = ByteReader.readUnsignedByte(bData, nCellSize);
				nCellSize++;
				spriteWidth[k] = ByteReader.readUnsignedByte(bData, nCellSize);
				nCellSize++;
				spriteHeight[k] = ByteReader.readUnsignedByte(bData, nCellSize);
				nCellSize++;

				if (book.isTerminalMatched()) {
					// 上位ビットの読み込み
					int nUpperCode = ByteReader.readUnsignedByte(bData, nCellSize);
					nCellSize++;
					int nLowerCode = ByteReader.readUnsignedByte(bData, nCellSize);
					nCellSize++;
					spriteIndex[k] += (short) (nUpperCode & 0xF0) << 4;
					spriteY[k] += (short) (nUpperCode & 0x0F) << 8;
					spriteWidth[k] += (short) (nLowerCode & 0xF0) << 4;
					spriteHeight[k] += (short) (nLowerCode & 0x0F) << 8;
				}
			}

			// 追加ページ情報を読み込み
			extraPages = null;
			extraCount = 0;

			// Extra pages: a count byte followed by that many 16-bit values.
			nIndex = ByteReader.readUnsignedByte(bData, nCellSize);
			nCellSize++;
			extraCount = nIndex;

			if (nIndex > 0) {
				extraPages = new int[extraCount];
				for (k = 0; k < extraCount; ++k) {
					extraPages[k] = ByteReader.readUnsignedShortLE(bData, nCellSize);
					nCellSize += 2;
				}
			}

			// サウンドデータを読み込み
			sectionCount = 0;
			// Sound: an int section count, then sections each prefixed by an int length. Lengths
			// 10 and 20 copy 10+4+20+4 = 38 bytes to the decoder, which initialize creates before
			// this runs.
			nIndex = ByteReader.readIntLE(bData, nOffset + 4 * 2);

			if (nIndex != 0) {
				nOffset += nIndex;
				sectionCount = ByteReader.readIntLE(bData, nOffset);
				if (sectionCount != 0) {
					nOffset += 4;
					nIndex = nOffset;
					for (k = 0; k < sectionCount; ++k) {
						nOffset += ByteReader.readIntLE(bData, nOffset) + 4;
					}

					nSize = nOffset - nIndex;
					byte B1[] = new byte[nSize];
					System.arraycopy(bData, nIndex, B1, 0, nSize);
					player.setData(B1);
				}
			}
			System.gc();

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/** ページヘッダを解析（旧形式） */
	private boolean parseHeaderSmall(boolean bRange) {

		int nCount, nSize;

		try {

			// The previous page's placed images are released before the new header is read.
			freePageImages();
			int p = ByteReader.readUnsignedByte(pageData, 1);
			mode = p;
			// Scroll pages cannot fix the direction, so the first page with mode 0 or 1 sets it
			// and prepares the rotated gauge.
			if (reversed == null && p != 2) {
				reversed = book.isSpread() ? p ^ 1 : p;
				prepareGauge();
			}

			int p0 = ByteReader.readUnsignedByte(pageData, 2);
			int p1 = ByteReader.readUnsignedByte(pageData, 3);
			int p2 = ByteReader.readUnsignedByte(pageData, 4);
			p1 <<= 8;
			p2 <<= 16;
			drawFlags = p0 | p1 | p2;

			anchorX = 0;
			anchorY = 0;
			extentX = 0;
			extentY = 0;
			pageKind = 0;
			linkX = 0;
			linkY = 0;
			pageCount = 0;
			headerSize = 0;

			int nOffset = 7;
			if (book.isAtLeast(4, 0)) {
				anchorX = ByteReader.readUnsignedByte(pageData, 7);
				anchorY = ByteReader.readUnsignedByte(pageData, 8);
				extentX = ByteReader.readUnsignedByte(pageData, 9);
				extentY = ByteReader.readUnsignedByte(pageData, 10);
				pageKind = ByteReader.readUnsignedByte(pageData, 11);
				linkX = ByteReader.readUnsignedByte(pageData, 12);
				linkY = ByteReader.readUnsignedByte(pageData, 13);
				pageCount = ByteReader.readUnsignedByte(pageData, 14);
				headerSize = 15;
				nOffset = 15 + 4 * pageCount;
			}

			// Skips the page image (big-endian length) and its part table, whose 16-bit value is a
			// byte count plus its own 2 bytes.
			nSize = ByteReader.readUnsignedShortBE(pageData, nOffset);
			nOffset += 2;

			if (nSize > 0) {
				nOffset += nSize;
				nSize = ByteReader.readUnsignedShortBE(pageData, nOffset);
				nOffset += nSize + 2;
			}

			// 配置画像
			nCount = ByteReader.readUnsignedByte(pageData, nOffset);
			nOffset++;

			int i, j, x;

			// Only scroll pages get their placed images decoded now; otherwise cellBuffers stays
			// null and drawPageV1 decodes them on each draw.
			if (mode == 2) {
				freePageImages();
				images.cellBuffers = new BitmapImage[nCount];
			}

			for (i = 0; i < nCount; ++i) {
				nOffset += 2;
				nSize = ByteReader.readUnsignedShortBE(pageData, nOffset);
				nOffset += 2;

				if (images.cellBuffers != null) {
					System.gc();
					images.cellBuffers[i] = BitmapImage.decode(pageData, nOffset, nSize);
				}
				nOffset += nSize;
			}

			// 行データを読み飛ばし
			nCount = ByteReader.readUnsignedByte(pageData, nOffset);
			nOffset++;

			for (j = 0; j < nCount; ++j) {
				nOffset += 2;
				x = ByteReader.readUnsignedByte(pageData, nOffset);
				nOffset++;

				for (i = 0; i < x; ++i) {
					int nCell = ByteReader.readUnsignedShortBE(pageData, nOffset);
					nOffset += 2;

					if ((nCell >> 3 & 7) == 7 && (nCell & 7) == 7)
						nOffset += 2;
				}
			}

			// レイヤー
			frameCount = 0;

			nCount = ByteReader.readUnsignedByte(pageData, nOffset);
			nOffset++;

			if (nCount > 0) {
				// Page 0 gets a leading empty slot so that the first layer step highlights the
				// file's first layer.
				if (currentPage == 0) {
					frameOffsets[frameCount++] = 0;
				}

				for (i = 0; i < nCount; ++i) {
					frameOffsets[frameCount++] = nOffset;

					x = ByteReader.readUnsignedByte(pageData, nOffset);
					nOffset++;
					nOffset += x * 8 + 2;
				}
			}

			// テキスト
			textCount = ByteReader.readUnsignedByte(pageData, nOffset);
			nOffset++;

			for (i = 0; i < textCount; ++i) {
				textOffsets[i] = nOffset;

				x = ByteReader.readUnsignedShortBE(pageData, nOffset);
				nOffset += 2;
				nOffset += x;
			}

			// ハイパーリンク
			hyperlinkCount = 0;
			hyperlinkOffset = 0;
			// Older books have no hyperlink section, so count and offset stay 0.
			if (book.isAtLeast(4, 0)) {
				hyperlinkCount = ByteReader.readUnsignedByte(pageData, nOffset);
				nOffset++;
				hyperlinkOffset = nOffset;
			}

			// Scroll entries are rebuilt for the new page, starting at its last entry when bRange
			// is set.
			scrollAnimator.resetPos();
			lastPage = 0;

			if (bRange){
				lastPage = pageCount-1;
				if (lastPage < 0)
					lastPage = 0;
			}

			scrollAnimator.fillEntryPos(pageCount, lastPage);

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/** ページヘッダを解析（新形式） */
	private boolean parseHeaderLarge(boolean bRange) {

		try {

			int nFormat;
			int i, nindex, redindex;
			int nCount, x;

			freePageImages();

			nFormat = ByteReader.readUnsignedByte(pageData, 0);

			int p = ByteReader.readUnsignedByte(pageData, 1);
			mode = p;
			if (reversed == null && p != 2) {
				reversed = book.isSpread() ? p ^ 1 : p;
				prepareGauge();
			}

			redindex = ByteReader.readUnsignedByte(pageData, 2);
			int p1 = ByteReader.readUnsignedByte(pageData, 3);
			int p2 = ByteReader.readUnsignedByte(pageData, 4);
			p1 <<= 8;
			p2 <<= 16;
			drawFlags = redindex | p1 | p2;

			anchorX = 0;
			anchorY = 0;
			extentX = 0;
			extentY = 0;
			pageKind = 0;
			linkX = 0;
			linkY = 0;
			pageCount = 0;
			headerSize = 0;

			nindex = 7;
			if (book.isAtLeast(4, 0)) {
				anchorX = ByteReader.readUnsignedByte(pageData, 7);
				anchorY = ByteReader.readUnsignedByte(pageData, 8);
				extentX = ByteReader.readUnsignedByte(pageData, 9);
				extentY = ByteReader.readUnsignedByte(pageData, 10);
				pageKind = ByteReader.readUnsignedByte(pageData, 11);
				linkX = ByteReader.readUnsignedByte(pageData, 12);
				linkY = ByteReader.readUnsignedByte(pageData, 13);
				pageCount = ByteReader.readUnsignedByte(pageData, 14);
				headerSize = 15;
				nindex = 15 + 4 * pageCount;
			}

			// Same as the old header but little-endian; format 6 and up widens sizes to 32 bits.
			if (nFormat < 6) {
				x = ByteReader.readUnsignedShortLE(pageData, nindex);
				nindex += 2;
			} else {
				x = ByteReader.readIntLE(pageData, nindex);
				nindex += 4;
			}

			if (x > 0) {
				nindex += x;

				nCount = ByteReader.readUnsignedShortLE(pageData, nindex);
				// Skips the page image and its part table at 4 or 6 bytes per entry: 10 entries at
				// format 6 skip 2 + 60 bytes.
				nindex += 2 + (nFormat < 6 ? 4 * nCount : 6 * nCount);
			}

			// 配置画像
			nCount = ByteReader.readUnsignedByte(pageData, nindex);
			nindex++;

			if (mode == 2) {
				freePageImages();
				images.cellBuffers = new BitmapImage[nCount];
			}

			// Placed images have 4 coordinate bytes before their size. The new format has no row
			// section, because cells come last as a command stream.
			for (i = 0; i < nCount; ++i) {
				nindex += 4;

				if (nFormat < 6) {
					x = ByteReader.readUnsignedShortLE(pageData, nindex);
					nindex += 2;
				} else {
					x = ByteReader.readIntLE(pageData, nindex);
					nindex += 4;
				}

				if (images.cellBuffers != null) {
					images.cellBuffers[i] = BitmapImage.decode(pageData, nindex, x);
				}
				nindex += x;
			}

			// レイヤー
			frameCount = 0;

			nCount = ByteReader.readUnsignedByte(pageData, nindex);
			nindex++;

			if (nCount > 0) {
				if (currentPage == 0)
					frameOffsets[frameCount++] = 0;

				for (i = 0; i < nCount; ++i) {
					frameOffsets[frameCount++] = nindex;

					x = ByteReader.readUnsignedByte(pageData, nindex);
					nindex++;
					nindex += x * 8 + 2;
				}
			}

			// テキスト
			textCount = ByteReader.readUnsignedByte(pageData, nindex);
			nindex++;

			for (i = 0; i < textCount; ++i) {
				textOffsets[i] = nindex;

				x = ByteReader.readUnsignedShortLE(pageData, nindex);
				nindex += 2;
				nindex += x;
			}

			// ハイパーリンク
			hyperlinkCount = 0;
			hyperlinkOffset = 0;
			// Hyperlinks are read on every new-format page, each with a 32-bit length.
			hyperlinkCount = ByteReader.readUnsignedByte(pageData, nindex);
			nindex++;

			hyperlinkOffset = nindex;
			for (i = 0; i < hyperlinkCount; ++i) {
				x = ByteReader.readIntLE(pageData, nindex);
				nindex += 4;
				nindex += x;
			}

			scrollAnimator.resetPos();
			lastPage = 0;

			if (bRange){
				lastPage = pageCount-1;
				if (lastPage < 0)
					lastPage = 0;
			}

			scrollAnimator.fillEntryPos(pageCount, lastPage);

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/** 読み込み＆描画の流れ */
	public boolean runReader() {

		// The pushed level is what the loop tests; a failed initialize is reported but the loop
		// still runs unless a redraw was requested.
		host.pushProcess(22);

		if (!initialize()) {
			errorDialogController.handleError(new StoryException(ErrorCode.ERRCODE_SETUPVIEW));
		}

		if (!host.isRedrawRequested()) {

			// 画面を再描画
			markUpdate(true);
			flushFrame();

			try {
				changeProc(currentProcSp() - 1, true);
				host.setOptionMenuVisible(true);
				gestureHandler.resetAndSetTouch(true);

				// メインループ
				while (isStepValid(currentProcSp() - 1)) {

					if (host.isSuspending()) {
						host.waitForSignal();

					} else if (!isRunning()) {

						// Wipe, effect controller and scrolling take turns first; only when all
						// are idle is the stream position updated and dialogs, sound, keys and the
						// menu handled, in that order.
						if (!tryEffect() && !effectController.updateActive() && !scrollAnimator.animateScroll()) {
							streamController.seek(currentPage);

							// 各種ダイアログの処理を実行
							if (!handleDialogResult() && !effectController.tickWait()) {
								player.flushPending(sectionCount);

								handleKeyEvent();

								// オプションメニューの処理を実行する
								handleOptionMenu();
							}
						}

						// When this poll ended the session, the pending update is dropped so
						// nothing is repainted.
						if (!isStepValid(currentProcSp() - 1))
							markUpdate(false);

						if (isRunning())
							flushFrame();
					}
					// A 40 ms poll gives about 25 iterations a second; an interrupt ends the loop.
					Thread.sleep(40);
				}

			} catch (InterruptedException e) {
			}
		}

		// Cleanup and pop happen after the loop ends normally or by interrupt.
		release();
		host.popProcess();

		return finished;
	}

	/** 表示するレイヤーを設定 */
	void setFrameIndex(int nFrame) {
		// Code 1 picks the last layer (frameCount 4 gives 3). Code 2 picks -1, no highlight,
		// except on page 0 where slot 0 is already empty. Any other code picks 0.
		frameIndex = 0;
		if (frameCount > 0) {
			if (nFrame == 1) {
				frameIndex = frameCount - 1;

			} else if (nFrame == 2) {
				if (frameOffsets[0] != 0)
					frameIndex = -1;
			}
		}
	}

	/** ページを再描画 */
	protected void redrawPage() {
		drawPage(images.baseCanvas, false);
	}

	/** メニューの処理を実行する */
	public void handleOptionMenu() {

		int nCmd = host.getActionOptionMenuCode();
		MenuCommand[] commands = MenuCommand.values();

		// Codes outside the enum return at once, without clearing the menu code.
		if (nCmd < 0 || commands.length <= nCmd) {
			return;
		}

		MenuCommand cmd = commands[nCmd];
		BookmarkEntry h;
		switch (cmd) {
		// 本棚に戻る
		case BOOKSHELF:
		case FINISH:
		case EXIT:
			finished = false;
			changeProc(currentProcSp() - 1, false);
			host.resetViewKeepState();
			break;

		// 目次（メニュー）
		case MENU:
			// Same contents dialog as key 203, but command 1 goes through openPageIndex, which
			// maps with the navigator's current part.
			h = currentBookmark();
			nCmd = dialogHandler.submitContents(h);

			switch (nCmd) {
			case 1:
				openPageIndex(dialogHandler.getDialogStyle());
				break;
			case 3:
				openBookmark(null);
				break;
			case 4:
				finished = false;
				changeProc(currentProcSp() - 1, false);
				host.resetViewKeepState();
				break;
			default:
				break;
			}
			markUpdate(true);
			break;

		// ページ移動
		case MOVE:
			// 0ページ目からのARも考慮する
			if (book.isCoverPage())
				break;
			if (dialogHandler.showPageDialog(currentPage)) {
				markUpdate(true);
			}
			break;

		// 栞設定
		case BOOKMARK:
			updateBookmark(1, true);
			host.postPendingUrl(LocaleText.localizedTitle(DialogText.BOOKMARK_SAVE_DIALOG_UPDATE_MESSAGE));
			break;

		// 栞にジャンプ
		case MOVE_BOOKMARK:
			// Opens its own bookmark database helper for this lookup and closes it on every path
			// that opens it; base id 0 means no record.
			if (BookmarkDao.isInitialized())
				break;
			BookmarkDbHelper helper = new BookmarkDbHelper(app, 5, 3, 0);
			BookmarkDao dao = new BookmarkDao(helper);
			long l1 = dao.findBaseId(ContentsFile.getHeaderBytes());
			if (l1 != 0) {
				h = dao.findDetail(l1, 1);

				if (h != null) {
					openBookmark(h);
					markUpdate(true);

				} else {
					host.postPendingUrl(LocaleText.localizedTitle(DialogText.BOOKMARK_NO_EXISTS));
				}

			} else {
				host.postPendingUrl(LocaleText.localizedTitle(DialogText.BOOKMARK_NO_EXISTS));
			}
			dao.close();
			break;

		// 指定ページへ
		case MOVE_INDEX:
			// getNextPageIndex returns 0 when there is no usable extra page, and then -1 is passed
			// on.
			int nIndex = getNextPageIndex() - 1;
			openPageIndex(nIndex);
			markUpdate(true);
			break;

		// ヘルプ、バージョン
		case HELP_TITLE:
		case HELP_INFO:
		case HELP_VERSION:
			dialogHandler.submitSettings(cmd);
			break;

		default:
			break;
		}
		host.clearActionOptionMenuCode();
	}

	/** 現在ページの栞情報を作成 */
	private BookmarkEntry currentBookmark() {
		return headerCache.buildPageEntry(currentPage);
	}

	/** ページ指定で画面表示 */
	private void openPageIndex(int nPage) {

		// With a navigator the page is mapped by viewer mode and the current part before
		// selectChoice.
		selectChoice(pageNavigator != null ? pageNavigator.pageOffset(book.getViewerMode(),
				nPage, pageNavigator.getCurrentPage()) : nPage);
	}

	public void tick(long dt) {
		// The animator exists only between initialize and release, hence the null check.
		if (scrollAnimator != null)
			scrollAnimator.addElapsed(dt);
	}

	/** ブックマークへジャンプ */
	public boolean openBookmark(BookmarkEntry h) {
		int v0;
		boolean bAvail = false;

		if (pageNavigator != null) {
			updateBookmark(0, true);
		}

		// A null entry restores the latest saved position. An entry that applyEntry accepts opens
		// its page, and a rejected one goes to the navigator. applyLatest's result is used
		// directly: 0 opens, 1 navigates, others do nothing.
		if (h == null) {
			v0 = headerCache.applyLatest();

		} else if (headerCache.applyEntry(h)) {
			v0 = 0;
		} else {
			v0 = 1;
		}

		if (v0 == 1) {
			if (pageNavigator.navigate(4)) {
				headerCache.setEnabled(false);
				finished = true;
				changeProc(currentProcSp() - 1, false);
				return true;
			}

		} else if (v0 == 0) {
			bAvail = openPage(headerCache.getPage());
		}
		return bAvail;
	}

	/** テキストを取得 */
	protected String readText(int nTextIndex) {

		// Indexes at or past textCount give null. Bytes are decoded with the platform default
		// charset, and any failure also gives null.
		int nTextCount = textCount;
		if (nTextIndex >= nTextCount)
			return null;

		String strMsg = null;
		int nOff = textOffsets[nTextIndex];

		int nLen;

		if (wideFormat) {
			nLen = ByteReader.readUnsignedShortLE(pageData, nOff);
		} else {
			nLen = ByteReader.readUnsignedShortBE(pageData, nOff);
		}
		nOff += 2;
		try {
			strMsg = new String(pageData, nOff, nLen);

		} catch (Exception e) {
		}
		return strMsg;
	}

	/** タッチ位置のレイヤーを判定する */
	public int findTouchTarget(TouchPoint touch) {

		// Return codes: 0 while an effect plays or after a plain advance, 20 when the tap is
		// ignored, 23 when a layer box was hit.
		if (effectController.isPlaying()) {
			return 0;
		}

		if (effects.isRunning()) {
			return 20;
		}

		if (frameCount <= 0) {
			return 20;
		}

		if (frameIndex >= 0) {
			if (frameIndex < 0 || frameIndex >= frameCount) {
				return 20;
			}

			if (frameOffsets[frameIndex] != 0) {
				int[] src1 = new int[4];
				ByteReader.setRect(src1, 0, 0, pageRect[2], pageRect[3]);

				// Boxes are clipped to the page and scaled before the tap test. A hit in layer j
				// sets j-1 so that turnNext steps exactly to j.
				for (int j = 0; j < frameCount; ++j) {
					int offset = frameOffsets[j];
					if (offset != 0) {
						int[] src2 = new int[4];
						int k, count = ByteReader.readUnsignedByte(pageData, offset);
						for (k = 0, offset += 1; k < count; ++k, offset += 8) {
							readHyperlinkBox(src2, offset);

							if (src2[2] <= 0 || src2[3] <= 0)
								continue;
							if (!ByteReader.intersectRect(src2, src1, src2))
								continue;

							ByteReader.applyRectScale(src2, src2, scale, 2);

							if (touch.contains(src2, clipRect)) {
								frameIndex = j - 1;
								turnNext(false);
								flushFrame();
								return 23;
							}
						}
					}
				}
				return 20;
			}
		}

		// With no highlighted layer, or with page 0's empty slot current, a tap simply advances.
		turnNext(false);
		flushFrame();
		return 0;
	}

	/** リンクを実行 */
	public boolean isLinkEnabled(int nCmd) {
		return effectController.restoreHistory(currentPage, nCmd, true);
	}

	protected int getLastPage() {
		return lastPage;
	}

	/** 初期化 */
	private boolean initialize() {

		int nPage;
		// The lock is only waited on, for up to 3 seconds, and released at once, so this pauses
		// while another holder keeps it.
		app.onStateChanged(images.getOrientation());

		boolean locked;
		try {
			locked = app.lock.tryAcquire(3000L, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Log.e(ReaderEngine.class.getSimpleName(),
					"tryAcquire intterupted : "
							+ (e.getMessage() != null ? e.getMessage() : "Message is null!"));
			locked = false;
		}

		if (locked) {
			app.lock.release();
		}

		images.copyRects(pageRect, clipRect, screenRect);
		scale = images.getScalePercent();

		// Bitmaps are built before the helpers; the block decoder must exist before the shared
		// data load, which hands it the sound sections.
		if (!buildImages())
			return false;

		effects = new WipeEffect(host);
		player = new BlockDecoder(this);
		effectController = new EffectController(host, this);
		scrollAnimator = new ScrollAnimator(host, this);

		// The start page comes from the saved header, or from the first element of the navigator's
		// computed array.
		if (pageNavigator == null) {
			nPage = headerCache.getPage();
		} else {
			int[] tmpY = pageNavigator.computeRect(book.getContentsSize(), headerCache);
			if (tmpY == null) {
				return false;
			}
			nPage = tmpY[0];
		}
		currentPage = nPage;

		// 共有データを読み込み
		wideFormat = false;
		if (book.isNewerThan(4, 2))
			wideFormat = true;

		if (wideFormat) {
			if (!loadPagesIndexed())
				return false;
		} else {
			if (!loadPagesStreamed())
				return false;
		}

		effectController.resetWait();

		int status = streamController.getValue(currentPage, false);
		if (status != 0 && status != 1) {
			errorDialogController.handleError(new StoryException(status));
			return false;
		}

		// Unlike openPage, the result of check is not tested here.
		if (status == 0) {
			streamController.check(currentPage, true);
		}

		// The rotation flag is lowered before the load under most solution options, and after it
		// under the one excluded here.
		if (BookView.getSulutionOption() != SolutionOption.SOFTBANK_DL) {
			host.postRotation(false);
		}

		boolean bLoaded = loadPageData(currentPage, false);

		if (bLoaded) {

			if (!checkEffects()) {
				player.applyIndex(extentX, sectionCount);
			}

			effectController.startWait(pageKind, false);

			// 画面に表示
			if (!applyTransition(false, 2)) {
				setFrameIndex(2);

				drawPage(images.baseCanvas, false);
				effectController.start(linkX, linkY);
			}

			// Header caching is enabled only after the first page loads, so bookmark saves start
			// from a valid page.
			headerCache.setEnabled(true);
			updateBookmark(0, false);
		}

		if (BookView.getSulutionOption() == SolutionOption.SOFTBANK_DL)
			host.postRotation(false);

		return bLoaded;
	}

	/** 旧形式の共有データを読み込み */
	private boolean loadPagesStreamed() {

		int i, nCount, nOffset, nLen;
		BitmapImage bitmap;

		InputStream stream = null;
		byte bData[] = book.getRawData();
		if (bData == null) {
			return false;
		}

		try {
			// Same section table as loadPagesIndexed, but the shared block is a 32-bit length
			// followed by big-endian data read through a stream.
			nOffset = ByteReader.readIntLE(bData, 0);
			nOffset += 4 + 32;

			nOffset = ByteReader.readIntLE(bData, nOffset);
			if (nOffset == 0)
				return false;

			totalPages = ByteReader.readIntLE(bData, ByteReader.readIntLE(bData, nOffset + 0) + nOffset + 4);

			// 共有ビットマップ＋共有パーツデータ
			int nBlock = ByteReader.readIntLE(bData, nOffset + 4) + nOffset;

			nLen = ByteReader.readIntLE(bData, nBlock);
			stream = new ByteArrayInputStream(bData, nBlock + 4, nLen);

			// 共有ビットマップを読み込み
			nCount = stream.read() & 0xFF;
			images.rowBuffers = new BitmapImage[nCount];

			for (i = 0; i < nCount; ++i) {
				nLen = readShort(stream);
				byte B1[] = new byte[nLen];
				readFully(stream, B1, nLen);

				try {
					bitmap = BitmapImage.decode(B1, 0, nLen);
				} catch (Exception e) {
					return false;
				}
				images.rowBuffers[i] = bitmap;
			}

			// 共有パーツテーブルを読み込み
			nCount = readShort(stream) / 4;
			spriteIndex = new int[nCount];
			spriteY = new int[nCount];
			spriteWidth = new int[nCount];
			spriteHeight = new int[nCount];
			for (i = 0; i < nCount; ++i) {
				spriteIndex[i] = stream.read() & 0xFF;
				spriteY[i] = stream.read() & 0xFF;
				spriteWidth[i] = stream.read() & 0xFF;
				spriteHeight[i] = stream.read() & 0xFF;

				// Flag bits move into the index: a height byte of 0xC5 sets 0x200 then 0x400 and
				// leaves height 5.
				if (spriteWidth[i] >= 128) {
					spriteIndex[i] |= 0x100;
					spriteWidth[i] -= 128;
				}
				if (spriteHeight[i] >= 128) {
					spriteIndex[i] |= 0x200;
					spriteHeight[i] -= 128;
				}
				if (spriteHeight[i] >=  0x40 ) {
					spriteIndex[i] |= 0x400;
					spriteHeight[i] -= 0x40;
				}
			}

			// 追加ページ情報を読み込み
			extraPages = null;
			extraCount = 0;
			// Extra pages exist only from version 3.4 and sound sections only from 4.0.
			if (book.isAtLeast(3, 4)) {
				nCount = stream.read() & 0xFF;
				extraCount = nCount;

				if (nCount > 0) {
					extraPages = new int[nCount];
					for (i = 0; i < nCount; ++i) {
						extraPages[i] = readShort(stream);
					}
				}
			}
			stream.close();

			// サウンドデータを読み込み
			sectionCount = 0;
			if (book.isAtLeast(4, 0)) {
				nLen = ByteReader.readIntLE(bData, nOffset + 2 * 4);

				if (nLen != 0) {
					nOffset += nLen;
					sectionCount = ByteReader.readIntLE(bData, nOffset);
					if (sectionCount != 0) {
						nOffset += 4;
						int nStart = nOffset;
						for (i = 0; i < sectionCount; ++i) {
							nOffset += ByteReader.readIntLE(bData, nOffset) + 4;
						}

						nLen = nOffset - nStart;
						byte B1[] = new byte[nLen];
						System.arraycopy(bData, nStart, B1, 0, nLen);
						player.setData(B1);
					}
				}
			}
			System.gc();
			return true;

		} catch (Exception e) {
			return false;

		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** デバッグ情報を描画 */
	private void drawDebugInfo(CanvasPainter canvas) {

		// Drawn only when the global flag is set.
		if (!BookActivity.isGlobalFlag())
			return;

		canvas.setTextSize(25);
		ByteReader.applyArgbColor(canvas, 255);
		canvas.drawText("Gradia : " + ByteReader.isGradiaReady() + ", ABI : " + ByteReader.getAbiDescription(), 0, 40, 0);
		canvas.drawText("DisplayScale : " + scale + " %", 0, 80, 0);
	}

	public int getNextPageIndex() {

		if (extraPages == null)
			return 0;
		int nIndex = extraPages[0];

		// 65535, 0 and values at or past the content size all mean no next page and give 0.
		if (nIndex == 65535 || nIndex >= book.getContentsSize() || nIndex <= 0)
			return 0;
		return nIndex;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/** 回転したゲージ画像を準備 */
	private void prepareGauge() {

		int nBorder = ViewerImageId.TXT_GAUGE.ordinal();
		// For spread books, unless consumeFlag(4) is true, a 270-degree copy of the gauge is made
		// once into slot 1, which drawGauge prefers.
		if ((pageNavigator == null || !pageNavigator.consumeFlag(4))
				&& book.isSpread()) {
			if (images.gridBuffers[1][nBorder] == null) {
				BitmapImage bitmap = BitmapImage.rotate(
						images.gridBuffers[0][nBorder], 270.0F);
				images.gridBuffers[1][nBorder] = bitmap;
			}
		}
	}
}
