package jp.co.telteno.android.bsreader.viewer3;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.telteno.android.bsreader.cache.BlockSource;
import jp.co.telteno.android.bsreader.cache.StreamController;
import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.DialogHandler;
import jp.co.telteno.android.bsreader.dialog.DialogManager;
import jp.co.telteno.android.bsreader.dialog.HeaderCache;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.SoundPlayer;
import jp.co.telteno.android.bsreader.gesture.ViewerGestureHandler;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.navigation.NavigatorState;
import jp.co.telteno.android.bsreader.page.PageNavigator;
import jp.co.telteno.android.bsreader.pagetable.PageTable;
import jp.co.telteno.android.bsreader.view.BookActivity;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;

public class PageRenderer implements HeaderTables {

	private static final int[][] DIRECTIONS = {
			{ -1, 0 }, { 0, 1 }, { 1, 0 }, { 0, -1 } };

	private static Method rotationMethod;

	private int currentPage;
	private boolean flipPhase;
	private int tableOffset;
	protected int pageCount2;
	private int entryCount2;
	private int cellCount;
	private int direction;
	private int cropX;
	private int pendingAction;
	private int pendingDirection;
	private int dirtyCounter;
	public int entryCount;
	private int currentIndex;
	public int rowIndex;
	private int idleCounter;
	private boolean active;
	protected boolean dirty;
	protected int animDuration;
	protected int animStep;
	private boolean hasMoved;
	private long lastTickTime;
	private boolean fitToWidth;
	private int delayCounter;
	private int lastIndex;
	private boolean actionTaken;
	private boolean flipped;
	private int baseScale;
	private int maxSteps;
	private int currentStep;
	private boolean busy2;
	private int hitTileIndex;
	private boolean finished;
	private int actionType;
	private int actionArg;
	private int flagBits;
	private int hitIndex;
	private int mode;
	private boolean locked;
	private int gotoDirection;

	private final int[][] cellMap = new int[4][4];

	private BookView renderer = null;
	private BookActivity activityContext = null;
	private ContentsFile settings = null;
	private PageNavigator book = null;
	private BlockSource bitmapSource = null;
	private StreamController animator = null;
	private DisplayLayout document = null;
	private ViewerGestureHandler bitmapCache = null;
	private DialogHandler inputHandler = null;
	private HeaderCache downloadState = null;
	private SoundPlayer engine = null;
	private BlockReader listener = null;
	private PageTable bookmarks = null;
	public ZoomController animator2 = null;

	private int[] viewBounds = new int[4];
	private int[] pageBounds = new int[4];
	private int[] boundsC = new int[4];
	private int[] boundsD = new int[4];
	private byte[] pageData = null;

	public boolean[] pageDone = null;
	private int[][] pageRects = null;
	private int[][] backPageMap = null;
	private int[] pageIndices = null;
	private int[] bitmapSizes = null;
	private byte[] cellDirty = null;
	private byte[] computeBounds = null;
	private byte[] colStates = null;
	private int byteCount = 0;

	private byte[] chunkData = null;
	private boolean forceRedraw = false;
	private boolean hasOffset = false;
	private int[] offsetVec = null;
	public int[] focusPoint = null;
	private int[] centerPoint = null;
	private int[] lastRect = null;
	private int[] columnOffsets = null;
	public int[][] cellRects = null;
	private int[] cellFlags = null;
	private int[] prevPosition = null;
	private int[] nextPosition = null;
	private boolean drawBorder = false;
	private int[] activeRect = null;
	private boolean needsRotateUpdate = false;
	private boolean hasPendingFrame = false;
	private short[] cellSides = null;
	private int[] dirtyRect = null;
	private boolean doubleBuffered = false;
	private int curZoom = 100;
	private int maxZoom = 100;
	private int fitZoom = 100;

	private class Chunk {
		public int pageIndex;
		public int length;
		public byte[] data;
		public boolean compressed;
		public int[] rect;

		public Chunk(int pageIndex, int length, byte[] data,
				boolean compressed, int[] rect) {
			this.pageIndex = pageIndex;
			this.length = length;
			this.data = data;
			this.compressed = compressed;
			this.rect = rect;
		}
	}

	// Jumps to the bookmark entry at the given index and redraws the view
	private boolean selectTile(int index) {
		// Rotation waiting stays on for the whole jump and is switched off on every return path.
		renderer.setRotationWaitProcess(true);
		if (settings.isAtLeast(5, 3) && settings.isTerminalMatched() && bookmarks != null) {
			bitmapCache.resetAndSetTouch(false);
			// Index 0 has no previous entry and counts as full page, which is 100.
			int adjusted = (index != 0) ? bookmarks.getEnd(index - 1) : 100;
			int nextPage = bookmarks.resolve(currentPage, index);
			boolean fullPage = (adjusted == 100);

			if (setPage(nextPage, fullPage)) {
				loadFirstBitmap();
				refreshTiles();
				if (!fullPage) {
					canStartLoad(currentPage);
				}
				// The zoom is stored only after the new page is loaded and the tiles are
				// refreshed.
				fitZoom = adjusted;
				applyRotation(true);
				bitmapCache.resetAndSetTouch(true);
				renderer.setRotationWaitProcess(false);
				return true;
			}
			bitmapCache.resetAndSetTouch(true);
		}
		renderer.setRotationWaitProcess(false);
		return false;
	}

	private boolean readBounds(int pageIndex, int[] bounds, int slot) {
		// An offset of 0 means the page has no entry in this slot, and bounds is left untouched.
		int offset = findPageOffset(pageIndex, slot);
		if (offset == 0) {
			return false;
		}

		// Reads four 16-bit values, 2 bytes apart, starting at the entry offset.
		bounds[0] = ByteReader.readShort(pageData, offset + 0);
		bounds[1] = ByteReader.readShort(pageData, offset + 2);
		bounds[2] = ByteReader.readShort(pageData, offset + 4);
		bounds[3] = ByteReader.readShort(pageData, offset + 6);
		return true;
	}

	// === Loop driver: scroll / spread ===
	/**
	 * Runs the move loop while the top page is active.
	 *
	 * @return false if the move could not be started
	 */
	private boolean runScrollLoop(boolean spread) {
		if (!beginMove(spread)) {
			return false;
		}

		renderer.pushProcess(6);
		setLoading(true);
		invalidateView();

		try {
			int lastPage = getPageCount() - 1;
			selectPage(lastPage, true);
			renderer.postOptionMenuClose();

			while (hasPage(getPageCount() - 1)) {
				// The fling animator is marked running only while a single iteration is processed.
				bitmapCache.flingAnimator.setRunning(true);

				if (renderer.isSuspending()) {
					renderer.waitForSignal();
				} else {
					if (handleTick() || isRedrawRequested()) {
						// busy
					} else {
						finishPendingRender();
						decodeChunk(false);

						if (flushPendingUpdate() || handleDialogCancel()) {
							// handled
						} else {
							tickIdle();
							updateScrollState();
							handleOptionMenu2();
						}

						if (!hasPage(getPageCount() - 1)) {
							setLoading(false);
							break;
						}
						if (isRedrawRequested()) {
							invalidateView();
						}
					}
				}

				bitmapCache.flingAnimator.setRunning(false);
				// Each pass waits 40 ms. An interrupt ends the loop and falls through to the
				// cleanup below.
				Thread.sleep(40);
			}
		} catch (InterruptedException ignored) {
		}

		// reset runs before popProcess, so the pushed process 6 is always removed, even after an
		// interrupt.
		reset();
		renderer.popProcess();
		return true;
	}

	/** Counts the delay down; returns true when it has just run out. */
	private boolean isAnimationDone() {
		// In full-screen border mode the countdown is cancelled at once.
		if (drawBorder) {
			delayCounter = 0;
		}
		// Counts down by 50 per call. Example: 120 becomes 70, then 20, then is clamped to 0, so
		// the third call returns true.
		if (delayCounter != 0) {
			delayCounter -= 50;
			if (delayCounter <= 0) {
				delayCounter = 0;
				if (prepareTransition(0)) {
					setDirty(true);
					actionTaken = false;
				} else {
					goToNextPage();
				}
				return true;
			}
		}
		return false;
	}

	private boolean testFlag16(int flag) {
		return loadPageData(flag, 16);
	}

	// === Loop driver: dialog action ===
	/**
	 * Runs the action loop for the current action type.
	 */
	private void runActionLoop() {
		renderer.pushProcess(5);
		setLoading(true);
		invalidateView();

		try {
			int lastPage = getPageCount() - 1;
			selectPage(lastPage, true);

			while (hasPage(getPageCount() - 1)) {
				if (renderer.isSuspending()) {
					renderer.waitForSignal();
					// While suspended, the loop waits for a signal and skips the 40 ms sleep.
					continue;
				}

				if (handleTick() || isRedrawRequested()) {
					// busy
				} else {
					switch (actionType) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 8:
					case 10:
					case 11:
						setPaused(false);
						resetState();
						break;
					case 5:
						applyPageFlags(actionArg, 1);
						busy2 = false;
						break;
					case 7:
						reloadPage(actionArg);
						busy2 = false;
						break;
					case 9:
						setPaused(false);
						handleMenuAction();
						break;
					case 12:
						busy2 = false;
						showPage(actionArg, 0, null);
						break;
					case 14:
						busy2 = false;
						rotatePage(actionArg);
						break;
					case 15:
						if (listener != null) {
							listener.readOffsetBlock(actionArg, pageData, tableOffset);
						}
						busy2 = false;
						break;
					case 17:
						flushBuffer(actionArg);
						busy2 = false;
						break;
					case 18:
						decodeTextBuffer(actionArg);
						busy2 = false;
						break;
					default:
						break;
					}

					// Actions that leave busy2 set keep the top page as it is for another pass.
					if (!busy2) {
						selectPage(getPageCount() - 1, false);
					}

					if (!hasPage(getPageCount() - 1)) {
						setLoading(false);
						break;
					}
					if (isRedrawRequested()) {
						invalidateView();
					}
				}

				Thread.sleep(40);
			}
		} catch (InterruptedException ignored) {
		}

		// The loop is left paused, matching the pushProcess above with popProcess.
		setPaused(true);
		renderer.popProcess();
	}

	/** Polls the dialog result; returns true if a result was handled. */
	private boolean handleDialogCancel() {
		// -1 means no dialog result is pending.
		if (inputHandler.handleDialogResult() != -1) {
			switch (renderer.getDialogIndex()) {
			// Dialogs 3, 9 and 13 redraw the overlay and reselect the top page. Every other dialog
			// clears the result and resets the dialog index.
			case 3:
			case 9:
			case 13:
				break;
			case 5:
				renderer.resetViewKeepState();
				setLoading(true);
				DialogManager.resetResult();
				renderer.setDialogIndex(0);
				return true;
			default:
				setLoading(true);
				DialogManager.resetResult();
				renderer.setDialogIndex(0);
				return true;
			}

			Log.v("rscrlballoonDialogSelectedIndex",
					"CANCEL DIALOG:" + renderer.getDialogIndex());
			drawOverlay();
			selectPage(getPageCount() - 1, false);
			return true;
		}
		return false;
	}

	private int getLastActionValue() {
		return readEntryOffset(16);
	}

	private boolean consumeRotateUpdate() {
		// This is a one-shot flag that is cleared before the release runs.
		if (needsRotateUpdate) {
			needsRotateUpdate = false;
			onRelease();
			setLoading(true);
			return true;
		}
		return false;
	}

	private boolean readBoundsAt(int pageIndex, int[] bounds) {
		return readBounds(pageIndex, bounds, 16);
	}

	private void drawBackground(CanvasPainter canvas, int layer) {
		if (!drawBorder) {
			return;
		}
		if (lastTickTime == 0L) {
			return;
		}
		// Below the top layer, the tick time is cleared, so later calls return early until it is
		// set again.
		if (layer < getPageCount() - 1) {
			lastTickTime = 0L;
			return;
		}

		int[] srcRect = new int[4];
		int[] pos = new int[2];
		int[] offset = new int[2];

		for (int i = 0; i < 4; i++) {
			int index = 0;
			// cellSides values other than 0, 2, 3 and 4 leave index at 0, so nothing is drawn for
			// that side.
			switch (cellSides[i]) {
			case 0:
				index = cellMap[i][0];
				break;
			case 2:
				index = cellMap[i][1];
				break;
			case 3:
				index = cellMap[i][2];
				break;
			case 4: {
				// no image at the first or last page unless the table wraps
				boolean blocked;
				if (!PageTable.isWrapping(bookmarks)) {
					if (!flipped) {
						blocked = (i == 0 && currentPage == 0 && NavigatorState.isAtStart(book))
								|| (i == 2 && currentPage == (settings.getContentsSize() - 1)
										&& NavigatorState.isPastEnd(book));
					} else {
						blocked = (i == 0 && currentPage == (settings.getContentsSize() - 1)
								&& NavigatorState.isPastEnd(book))
								|| (i == 2 && currentPage == 0 && NavigatorState.isAtStart(book));
					}
				} else {
					blocked = false;
				}

				if (!blocked) {
					index = cellMap[i][3];
				}
				break;
			}
			}

			if (index == 0) {
				continue;
			}

			int usePair = settings.isSpread() ? 1 : 0;
			// Falls back to the single-page buffer when no spread buffer exists for this index.
			if (usePair == 1 && document.gridBuffers[1][index] == null) {
				usePair = 0;
			}

			int w = document.gridBuffers[usePair][index].getWidth2();
			int h = document.gridBuffers[usePair][index].getHeight2();
			// Pushes the image out by half its size along the side's direction. Example: i 0 with
			// width 200 gives x offset -100.
			ByteReader.setPoint(offset, DIRECTIONS[i][0] * (w / 2),
					DIRECTIONS[i][1] * (h / 2));
			ByteReader.setRect(srcRect, 0, 0, pageBounds[2], pageBounds[3]);
			alignCellRect(i * 2, pos, offset, -1, srcRect);

			BitmapImage bitmap = document.gridBuffers[usePair][index];
			ByteReader.drawAnchored(canvas, bitmap, pos[0] + offset[0], pos[1]
					+ offset[1], 17, pageBounds[0], pageBounds[1], true);
		}
	}

	private void applyEdge(int edge, int[] rect) {
		// At maximum zoom, nothing is rendered while the orientation has changed.
		if (curZoom == maxZoom) {
			if (isOrientationChanged()) {
				return;
			}
		}

		renderSection(rect, edge, document.getOrientation(), !isOrientationChanged());
	}

	public void releaseBuffers() {
		int[] viewRect = new int[4];
		ByteReader.copyRect(viewRect, boundsD);
		int[] clippedRect = new int[2];

		if (clipRect(cellRects[0], viewRect, pageRects[currentIndex], clippedRect)) {
			alignRect(clippedRect, viewRect);
			switchToSlot(clippedRect, getCurrentLayer());
			if (prepareTransition(3)) {
				setDirty(true);
				actionTaken = false;
			}
		} else {
			selectNextPage();
			applyRotation(true);
		}

		// The scale hit index is not changed while a scroll is in progress.
		if (!bitmapCache.scrollingDown && !bitmapCache.scrollingUp) {
			hitTileIndex = findNextScale(curZoom);
		}
	}

	public int[] getViewBounds() {
		int[] bounds = new int[4];
		// Returns a new array, so callers cannot change boundsD.
		ByteReader.copyRect(bounds, boundsD);
		return bounds;
	}

	public boolean applyRotation(boolean clampToView) {
		int slot = currentIndex;
		int[][] pages = pageRects;
		int startX = pages[slot][0];
		int startY = pages[slot][1];
		int[] origin = new int[2];
		ByteReader.copyPoint(origin, pages[slot]);

		int[] bounds = new int[4];
		ByteReader.copyRect(bounds, boundsD);
		int[] totalBounds = new int[4];
		ByteReader.copyRect(totalBounds, cellRects[0]);
		boolean rotated = clipRect(totalBounds, bounds, origin, origin);

		drawTile(document.overlayBitmap, document.baseCanvas,
				document.baseBitmap, origin, false);

		if (rotated) {
			ByteReader.drawImage(null, document.baseBitmap, null, document.thumbCanvas,
					boundsC, pageBounds, false);
			ByteReader.drawScaled(null, document.baseCanvas, baseScale, boundsC,
					pageBounds, false);
			ByteReader.setPoint(origin, 0, 0);

			// The shift brings the clamped position back into range. Example: total width 1000,
			// view width 200, startX 900 gives origin x -100. When the content is narrower than
			// the view, the shift is -startX. The shift is then scaled by curZoom before drawing.
			if (startX < 0 || totalBounds[2] < bounds[2]) {
				origin[0] = -startX;
			} else if (startX > totalBounds[2] - bounds[2]) {
				origin[0] = totalBounds[2] - bounds[2] - startX;
			}

			if (startY < 0 || totalBounds[3] < bounds[3]) {
				origin[1] = -startY;
			} else if (startY > totalBounds[3] - bounds[3]) {
				origin[1] = totalBounds[3] - bounds[3] - startY;
			}

			ByteReader.scalePoint(origin, origin, curZoom, 0);
			ByteReader.drawImage(null, document.thumbBitmap, origin, document.baseCanvas,
					boundsC, pageBounds, false);
		}

		if (clampToView) {
			ByteReader.drawImage(null, document.baseBitmap, null, document.thumbCanvas,
					boundsC, pageBounds, false);
		}

		// Always reports success.
		setLoading(true);
		return true;
	}

	/** Marks every cell dirty except those whose lowest flag bit is set. */
	protected void resetCellDirty() {
		for (int i = 0; i < cellCount; i++) {
			cellDirty[i] = 1;
			// cellDirty is 1 here, so the AND tests only bit 0 of cellFlags.
			if ((cellDirty[i] & cellFlags[i]) != 0) {
				cellDirty[i] = 0;
			}
		}
	}

	/** Animates page movement for arrow-key or scroll navigation. */
	protected boolean handleKeyScroll() {
		if (!renderer.isScrolling()) {
			return false;
		}

		renderer.postOptionMenuClose();
		int[] target = new int[2];
		int i = currentIndex;

		bitmapSource.setEnabled(true);
		// The last frame has already been drawn, so this branch finishes the move and hands over
		// to the next page instead of drawing another step.
		if (currentStep > maxSteps) {
			setDirty(false);
			bitmapSource.setEnabled(false);
			ByteReader.drawScaled(null, document.baseCanvas, baseScale, boundsC,
					pageBounds, false);
			toggleSlotPhase();
			applyRotation(true);
			setLoading(true);
			invalidateView();
			selectNextPage();
			jumpToLink(0, false);
			scanForBestMatch();
			updateRedrawFlag();
			updateScrollOffset(actionTaken);
		} else {
			int key = renderer.getKeyCode();
			if (currentStep <= maxSteps) {
				// Key 101 while an action is taken, or 102/105 while none is, jumps straight to
				// the last step.
				if (actionTaken && key == 101) {
					currentStep = maxSteps;
				}
				if (!actionTaken && (key == 102 || key == 105)) {
					currentStep = maxSteps;
				}
			} else {
				currentStep = maxSteps;
			}

			if (currentStep > maxSteps) {
				currentStep = maxSteps;
			}
			// Keeps the division below from dividing by zero.
			if (maxSteps == 0) {
				maxSteps = 1;
			}

			ByteReader.drawScaled(null, document.baseCanvas, baseScale, boundsC,
					pageBounds, false);
			// Linear step from focusPoint towards centerPoint. Example: focus x 0, center x 300,
			// step 2 of 6 gives x 100. At step == maxSteps the result is exactly centerPoint.
			target[0] = ((centerPoint[0] - focusPoint[0]) * currentStep)
					/ maxSteps + focusPoint[0];
			target[1] = ((centerPoint[1] - focusPoint[1]) * currentStep)
					/ maxSteps + focusPoint[1];
			setPageRect(target, i);
			applyRotation(false);
			currentStep++;
		}

		commitFrame();
		setLoading(true);
		return true;
	}

	public boolean isFinished() {
		return finished;
	}

	public void reloadScale() {
		document.copyRects(boundsC, pageBounds, viewBounds);
		int scale = document.getScalePercent();
		maxZoom = scale;
		curZoom = scale;
		ByteReader.scaleRect(boundsD, boundsC, scale, 0);
		// The maximum scale is twice the fitted scale. Example: 150 gives 300.
		renderer.setScaleMAX(curZoom * 2);
		rebuildBitmaps();
	}

	public void setZoomTarget(int target, boolean redraw) {
		animStep = target;
		dirty = redraw;
	}

	public int getRowState() {
		return computeBounds[rowIndex];
	}

	public void setPageVisible(int index, boolean visible) {
		pageDone[index] = visible;
	}

	public int getColState() {
		return colStates[rowIndex];
	}

	public boolean isIgnoreLayout() {
		return hasMoved;
	}

	public int[] getBoundsC() {
		int[] rect = new int[4];
		ByteReader.copyRect(rect, boundsC);
		return rect;
	}

	public boolean isFullScreen() {
		return drawBorder;
	}

	public boolean setScale(int[] focus, int targetPercent) {
		curZoom = targetPercent;
		ByteReader.scaleRect(boundsD, boundsC, curZoom, 0);
		refreshTiles();
		setDirty(false);
		finished = false;
		// Both page slots are cleared, then only the current one is marked visible again.
		pageDone[1] = false;
		pageDone[0] = false;
		clampToBounds(cellRects[0], boundsD, focus, focus);
		setPageRect(focus, currentIndex);
		setPageVisible(currentIndex, true);
		applyRotation(true);
		return true;
	}

	protected void setPageRect(int[] rect, int pageIndex) {
		ByteReader.copyPoint(pageRects[pageIndex], rect);
		mapCoordinate(rect, backPageMap[pageIndex]);
	}

	public boolean isAtFirstPage() {
		if (!renderer.isRotationWaitProcess() && !renderer.isRotationExec()) {
			int desired = renderer.getRScrlRotation();
			int display = 0;
			if (rotationMethod != null) {
				try {
					// The reflected result is parsed from its string form. If the call throws,
					// display stays 0.
					display = Integer.parseInt(rotationMethod.invoke(
							activityContext.getWindowManager()
									.getDefaultDisplay()).toString());
				} catch (IllegalAccessException ex) {
					ex.printStackTrace();
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				} catch (InvocationTargetException ex) {
					ex.printStackTrace();
				}
			} else {
				display = activityContext.getWindowManager().getDefaultDisplay()
						.getOrientation();
			}

			// same axis but a different rotation, e.g. turned by 180 degrees
			if (desired != display && desired % 2 == display % 2) {
				return true;
			}
		}
		return false;
	}

	public boolean isRowActive() {
		return computeBounds[rowIndex] != 0;
	}

	public boolean isRowStateSet(int index) {
		return computeBounds[index] != 0;
	}

	public void updateNextPage() {
		if (pageData == null) {
			return;
		}

		animDuration = getCurrentLayer();
		// Advances only when the next layer is still below pageCount2.
		if (animDuration + 1 >= 0 && animDuration + 1 < pageCount2) {
			animDuration++;
		}
		placeAt(animDuration, activeRect);
	}

	public int getScaleIndex() {
		return baseScale;
	}

	public boolean isMinScale() {
		return curZoom == renderer.getScaleMIN();
	}

	public int[] getPagePosition(int pageIndex) {
		int[] pt = new int[2];
		ByteReader.copyPoint(pt, pageRects[pageIndex]);
		return pt;
	}

	public int[] getCellRect(int pageIndex) {
		int[] rect = new int[4];
		ByteReader.copyRect(rect, cellRects[pageIndex]);
		return rect;
	}

	protected void drawOverlay() {
		ByteReader.drawImage(null, document.thumbBitmap, null, document.baseCanvas,
				boundsC, pageBounds, false);
	}

	public void setScrollDisabled(boolean disabled) {
		fitToWidth = disabled;
	}

	public int getActiveIndex() {
		return currentIndex;
	}

	public void setOffset(boolean enabled, int dx, int dy) {
		hasOffset = enabled;
		ByteReader.setPoint(offsetVec, dx, dy);
	}

	/**
	 * Clamps a position so that a rectangle of the given size stays inside
	 * the bounds.
	 *
	 * @param bounds
	 *            outer rect (x, y, w, h)
	 * @param limits
	 *            inner rect (x, y, w, h)
	 * @param src
	 *            position to be clamped (x, y)
	 * @param dst
	 *            clamped result (x, y)
	 * @return true if clamping occurred
	 */
	public boolean clipRect(int[] bounds, int[] limits, int[] src, int[] dst) {
		// The result is written to dst while src is still read, so callers may pass the same array
		// for both. Only positive positions are tested against the far edge, and negative ones are
		// raised to 0. Example: bounds width 1000, limits width 400, src x 700 gives dst x 600 and
		// returns true. If the bounds are narrower than the limits, a positive x is pulled to a
		// negative value.
		boolean clipped = false;
		ByteReader.copyPoint(dst, src);

		if (src[0] < 0) {
			dst[0] = 0;
			clipped = true;
		}
		if (src[1] < 0) {
			dst[1] = 0;
			clipped = true;
		}
		if (src[0] > 0 && src[0] > bounds[2] - limits[2]) {
			dst[0] = bounds[2] - limits[2];
			clipped = true;
		}
		if (src[1] > 0 && src[1] > bounds[3] - limits[3]) {
			dst[1] = bounds[3] - limits[3];
			clipped = true;
		}
		return clipped;
	}

	public int alignRect(int[] src, int[] size) {
		int[] bounds = new int[4];
		int[] center = new int[2];
		ByteReader.copyRect(bounds, cellRects[0]);

		// Negative when size is larger than the cell. Example: cell width 1000 with size width 600
		// gives 200.
		center[0] = (bounds[2] - size[2]) / 2;
		center[1] = (bounds[3] - size[3]) / 2;

		// 1 centers both axes, 2 only x, 3 only y
		int axis = getCenteringAxis(size);
		if (src != null) {
			switch (axis) {
			case 1:
				ByteReader.copyPoint(src, center);
				break;
			case 2:
				src[0] = center[0];
				break;
			case 3:
				src[1] = center[1];
				break;
			}
		}

		return axis;
	}

	protected void layoutPage(int index, int slotDir, int offsetMode) {
		pageIndices[index] = slotDir;
		int[] origin = new int[2];
		ByteReader.setPoint(origin, 0, 0);

		int cellX = cellRects[0][0];
		int cellY = cellRects[0][1];
		int cellW = cellRects[0][2];
		int cellH = cellRects[0][3];
		int[] viewRect = new int[4];
		ByteReader.copyRect(viewRect, boundsD);

		if (offsetMode == 0) {
			ByteReader.copyPoint(origin, pageRects[index]);
		} else {
			int[] temp = new int[4];
			if (placeFrom(pageIndices[index], temp) && !hasMoved) {
				if (offsetMode == 1) {
					// offsetMode 1 lines up the right edges when the placed rect is at least as
					// wide as the view. Example: temp x 100 and width 900 with view width 600
					// gives origin x 400.
					if (temp[2] >= viewRect[2]) {
						origin[0] = temp[0] + temp[2] - viewRect[2];
					} else {
						origin[0] = temp[0];
					}
					origin[1] = temp[1];
				} else {
					origin[0] = temp[0];
					if (temp[3] >= viewRect[3]) {
						origin[1] = temp[1] + temp[3] - viewRect[3];
					} else {
						origin[1] = temp[1];
					}
				}
			} else {
				int positionId;
				if (!flipped) {
					positionId = offsetMode == 1 ? 0 : 2;
				} else {
					positionId = offsetMode == 1 ? 1 : 3;
				}

				if (settings.isSpread()) {
					// Turns the position one step for spreads. The mask keeps it within 0..3.
					positionId = (positionId + 1) & 3;
				}

				computeAlignedPosition(positionId, cellRects[0], origin);

				// Centers an axis where the cell is smaller than the view, which gives a negative
				// origin. Example: cell width 400, view width 600, cellX 0 gives -100.
				if (cellW < viewRect[2]) {
					origin[0] = (cellW - viewRect[2]) / 2 + cellX;
				}

				if (cellH < viewRect[3]) {
					origin[1] = (cellH - viewRect[3]) / 2 + cellY;
				}
			}
		}

		// Clamping runs before alignRect, so alignRect's centering has the last word on the axes
		// it handles.
		clipRect(cellRects[0], viewRect, origin, origin);
		alignRect(origin, viewRect);
		setPageRect(origin, index);
	}

	protected void selectNextPage() {
		int[] pos = new int[2];
		int idx = currentIndex;
		// Toggles between the two slots, 0 and 1.
		int nextIdx = idx ^ 1;
		int slot;

		// Below maximum zoom, the next placement is searched. At maximum zoom, the next slot is
		// laid out from the current one.
		if (maxZoom > curZoom) {
			slot = findNextPlacement(pos);
		} else {
			slot = layoutNextSlot(pos, idx);
		}

		// A slot of 0 means nothing could be placed. Any other value is one more than the layer
		// passed on.
		if (slot != 0) {
			switchToSlot(pos, slot - 1);
			if (pageCount2 == 1) {
				pageDone[nextIdx] = false;
			}
		} else {
			pageDone[nextIdx] = false;
		}
	}
}
