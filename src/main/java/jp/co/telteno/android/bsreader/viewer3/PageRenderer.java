package jp.co.telteno.android.bsreader.viewer3;

import android.view.Display;

import java.lang.reflect.Method;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.DialogHandler;
import jp.co.telteno.android.bsreader.dialog.HeaderCache;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.SoundPlayer;
import jp.co.telteno.android.bsreader.view.BookActivity;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;
import jp.co.telteno.android.bsreader.gesture.ViewerGestureHandler;
import jp.co.telteno.android.bsreader.error.ErrorDialogController;
import jp.co.telteno.android.bsreader.labels.ViewerImageId;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.page.PageNavigator;
import jp.co.telteno.android.bsreader.cache.BlockReader;
import jp.co.telteno.android.bsreader.cache.StreamController;
import jp.co.telteno.android.bsreader.table.PageTable;

public class PageRenderer implements HeaderTables {



	private class Chunk {
		public int pageIndex, length;
		public byte[] data;
		public boolean compressed;
		public int[] rect;

		public Chunk(int pageIndex, int length, byte[] data, boolean compressed, int[] rect) {
			this.pageIndex = pageIndex;
			this.length = length;
			this.data = data;
			this.compressed = compressed;
			this.rect = rect;
		}
	}

	static {
		// getRotation is looked up by reflection; if it is absent, rotationMethod stays null and
		// every user of it must allow for that.
		try {
			rotationMethod = Display.class.getMethod("getRotation");
		} catch (SecurityException | NoSuchMethodException e) {
		}
	}

	private BookView renderer = null;

	private BookActivity activityContext = null;

	private ErrorDialogController errorHandler = null;
	private ContentsFile settings = null;
	private PageNavigator book = null;
	private BlockReader bitmapSource = null;
	private StreamController animator = null;
	private DisplayLayout document = null;
	private ViewerGestureHandler bitmapCache = null;
	private DialogHandler inputHandler = null;
	private HeaderCache downloadState = null;
	private SoundPlayer engine = null;
	private TextHashFilter listener = null;
	private PageTable bookmarks = null;
	private int entryCount2;
	private boolean busy2, active;

	private final int[][] cellMap = new int[4][4];
	private static final int[][] DIRECTIONS = { { -1, 0 }, { 0, 1 }, { 1, 0 }, { 0, -1 } };
	private int mode;

	private int currentIndex;
	private int direction;

	public ZoomController animator2 = null;
	public ViewportFitter drawListener = null;

	private int borderWidth;
	private int actionType;
	private int cropX, cropY;
	private boolean finished;
	protected int pageCount2;
	protected boolean viewLocked;
	protected int animDuration;
	protected int displayMode;
	private boolean needsRotateUpdate;

	private boolean hasPendingFrame;

	private boolean autoScale;
	private boolean scrollPending;
	private boolean zoomPending;
	private boolean actionTaken;
	private boolean pendingReload = false;
	private int auloop_cnt;
	private int curZoom = 100;
	private int maxZoom = 100;
	private int scrollX = 0, scrollY = 0;
	private int fitZoom = 100;

	private int[] viewBounds = new int[4];
	private int[] pageBounds = new int[4];
	private int[] boundsC = new int[4];
	private int[] boundsD = new int[4];

	private int initialScale, baseScale, hitTileIndex;
	private int[] offsetVec = null;

	private byte[] pageData = null;
	public boolean[] pageDone = null;

	private int tableOffset;
	private int dirtyCounter, lastTapIndex;
	private boolean doubleBuffered;
	private int[][] pageRects = null;
	public int entryCount;
	private int hitIndex;
	private boolean autoAdvance;
	private int borderHint;
	private int bestIndex, bestOffset;
	private int currentPage;
	public int selectedPage;
	private int[][] backPageMap = null;
	private int[] pageIndices = null;
	public int[] focusPoint = null;
	private int[] centerPoint = null;
	private int[] bitmapSizes = null;
	private int maxZoomLimit;
	private int lastIndex;
	private int[] layerOffsets = null;
	private int[] layerRects = null;
	private int layerPolicy;
	private int[] lastRect = null;
	private int currentLayer;
	private boolean flipped;
	private byte[] opCodes = null;
	private int cellCount, maxSteps, currentStep;
	private byte[] cellDirty = null;

	private long frameStartTime, lastTickTime;

	public int[][] cellRects = null;
	private int[][] boundsTable = null;
	private int[] columnOffsets = null;

	private byte[] loadPageRect = null;
	private byte[] computeBounds = null;
	private byte[] colStates = null;

	private int[] cellFlags = null;
	private int idleCounter;

	private int[] prevPosition = null, nextPosition = null;

	public boolean isDone = false;

	private boolean busy;

	private boolean forceRedraw = false;

	private boolean drawGrid = false, drawBorder = false;

	private int[] activeRect = null;
	private int byteCount = 0;
	private byte[] chunkData = null;
	private byte[] compressedBuffer = null;
	private short[] cellSides = null;
	private int[] dirtyRect = null;
	private boolean hasPendingDraw;
	private int cellCount2, gridLines;
	private int delayCounter;
	private boolean flipPhase;

	private boolean hasOffset = false;

	private static Method rotationMethod;

	private int[] backupIndices = null;
	private int[] backupSizes = null;
	private int[] backupOffsets = null;
	private byte[] backupData = null;
	private byte[] backupHeader = null;
	private int frameCount;

	/**
	 * Takes every collaborator from the view once, so the view's fields must already be set when
	 * this runs.
	 */
	public PageRenderer(BookView pViewer3) {
		renderer = pViewer3;

		activityContext = (BookActivity) renderer.getContext();

		settings = renderer.bookData;
		book = (PageNavigator) renderer.bookFile;

		errorHandler = renderer.errorLogger;
		animator = renderer.fileLoader;
		document = renderer.screenState;
		bitmapSource = renderer.dataSource;
		bitmapCache = renderer.viewerSession;
		downloadState = renderer.pageController;
		inputHandler = renderer.displayInfo;
		engine = renderer.renderer;

		backupHeader = null;
	}

	/**
	 * Compares parities only: an even rotation with a landscape view (width > height) counts as
	 * odd, and an odd rotation with a portrait view counts as even. Example: rotation 0 with an
	 * 800x480 view gives 1, so orientation 0 reports a change.
	 */
	private boolean isOrientationChanged() {
		int currentOrientation = document.getOrientation();
		int rotation = renderer.getRScrlRotation();

		if (rotation % 2 == 0) {
			if (viewBounds[2] > viewBounds[3]) {
				rotation += 1;
			}
		} else {
			if (viewBounds[2] < viewBounds[3]) {
				rotation += 1;
			}
		}

		return (currentOrientation != rotation % 2);
	}

	// Reads an entry of the offset table whose position is stored at the start of the page data.
	private int readOffsetEntry(int index) {
		int baseOffset = ByteReader.readInt(pageData, tableOffset + 0);
		if (baseOffset == 0) {
			return 0;
		}
		return ByteReader.readInt(pageData, tableOffset + baseOffset + index * 4);
	}

	/**
	 * finished is cleared before the work, so a completed frame is committed only once, and only
	 * when no rotation update or pending frame remains.
	 */
	private void finishPendingRender() {
		if (!needsRotateUpdate && !hasPendingFrame && finished) {
			finished = false;
			commitFrame();
			runActionLoop();
			setLoading(true);
		}
	}

	/**
	 * The first call sets up the effect; later calls step it. cropX moves 50 per tick until
	 * entryCount2, then wraps and bumps cropY. The effect ends after frameCount * 2 passes.
	 * Example: size 200 and frameCount 3 gives 4 ticks per pass and 6 passes.
	 */
	private void advanceAnimation() {
		if (active) {
			active = false;
			entryCount2 = HeaderTables.sizeTable[mode];
			int duration = HeaderTables.sizeTable[mode] * frameCount * 2;
			if (engine.isBacklightEnabled()) {
				flipPhase = false;
				ByteReader.drawBaseBitmap(document.baseBitmap, document.sideCanvas, boundsC, pageBounds);
			}
			if (engine.isVibrationEnabled() && busy) {
				// The vibration runs 1000 longer than the flashing, so it is cancelled explicitly
				// at the end instead of running out first.
				int vibDuration = 1000 + duration;
				engine.vibrate2(vibDuration);
			}

			if (busy) {
				direction = 1;
			}
			cropY = 0;
		} else if (busy) {
			// While busy, the sign flips on every tick, so the offset shakes back and forth.
			direction *= -1;
		}
		cropX += 50;
		if (cropX >= entryCount2) {
			cropY++;
			cropX = 0;

			if (cropY < frameCount * 2) {
				if (engine.isBacklightEnabled()) {
					flipPhase = !flipPhase;
				}
			} else {
				if (engine.isVibrationEnabled()) {
					if (busy) {
						engine.cancelVibration();
					}
				}
				if (engine.isBacklightEnabled()) {
				}
				busy2 = false;
				direction = 0;
			}
		}
		setLoading(true);
	}

	private void beginTransition() {
		needsRotateUpdate = true;
		updateNextPage();
		switchToSlot(activeRect, animDuration);
		actionTaken = false;
		if (prepareTransition(2)) {
			setDirty(true);
		}
	}

	/**
	 * A segment spans from entry index to entry index + 1, so the table needs one more entry than
	 * there are segments. An empty or reversed span, or a failed copy, returns false with
	 * chunkData null and byteCount 0.
	 */
	private boolean loadSegment(int index) {
		byteCount = 0;
		chunkData = null;
		int start = readOffsetEntry(index);
		int end = readOffsetEntry(index + 1);
		if (end > start) {
			int length = end - start;
			try {
				chunkData = new byte[length];
				System.arraycopy(pageData, tableOffset + start, chunkData, 0, length);
				byteCount = length;
				return true;
			} catch (Exception ex) {
			}
		}
		return false;
	}

	/**
	 * Both corners are converted, and width and height are taken from their difference, so the
	 * size follows the same scaling as the position.
	 */
	private void mapRectToPage(int[] src, int[] dst, int page) {
		int[] coord = new int[2];
		int[] origin = new int[2];
		int[] end = new int[2];
		coord[0] = src[0];
		coord[1] = src[1];
		scaleCoordinates(coord, origin, page);
		coord[0] += src[2];
		coord[1] += src[3];
		scaleCoordinates(coord, end, page);
		dst[0] = origin[0];
		dst[1] = origin[1];
		dst[2] = end[0] - origin[0];
		dst[3] = end[1] - origin[1];
	}

	/**
	 * Only every 8th tick while the row is active flips hasPendingDraw, which gives a slow blink.
	 * Returns true only on that tick.
	 */
	private boolean tickIdle() {
		boolean active = isRowActive();
		if (active) {
			idleCounter++;
			if (idleCounter >= 8) {
				idleCounter = 0;
				hasPendingDraw = !hasPendingDraw;
				setLoading(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sides 0..7 run counterclockwise from the right middle (0) through the top corners, left
	 * middle (4) and bottom, to bottom right (7). Out-of-range sides return false with point at
	 * (0, 0) and offset unchanged.
	 */
	private boolean alignCellRect(int side, int[] point, int[] offset, int offsetMode, int[] bounds) {
		int dx, dy;
		ByteReader.setPoint(point, 0, 0);
		if (offset != null) {
			dx = offset[0];
			dy = offset[1];
		} else {
			dx = (dy = 0);
		}

		if (side >= 0 && side < 8) {
			// In spread mode the side turns by a quarter (+2) and the offset turns with it: (dx,
			// dy) becomes (dy, -dx). Example: side 7 becomes 9, which wraps to 1.
			if (settings.isSpread()) {
				side += 2;
				int tmpX = -dx;
				dx = dy;
				dy = tmpX;
			}

			if (side < 0) {
				side += 8;
			}
			if (side >= 8) {
				side -= 8;
			}

			int[] rect = new int[4];

			if (bounds != null) {
				ByteReader.copyRect(rect, bounds);
			} else {
				ByteReader.setRect(rect, 0, 0, boundsC[2], boundsC[3]);
			}

			switch (side) {
				default:
					break;
				case 0:
					ByteReader.setPoint(point, rect[0] + rect[2], rect[1] + rect[3] / 2);
					break;
				case 1:
					ByteReader.setPoint(point, rect[0] + rect[2], rect[1]);
					break;
				case 2:
					ByteReader.setPoint(point, rect[0] + rect[2] / 2, rect[1]);
					break;
				case 3:
					ByteReader.setPoint(point, rect[0], rect[1]);
					break;
				case 4:
					ByteReader.setPoint(point, rect[0], rect[1] + rect[3] / 2);
					break;
				case 5:
					ByteReader.setPoint(point, rect[0], rect[1] + rect[3]);
					break;
				case 6:
					ByteReader.setPoint(point, rect[0] + rect[2] / 2, rect[1] + rect[3]);
					break;
				case 7:
					ByteReader.setPoint(point, rect[0] + rect[2], rect[1] + rect[3]);
					break;
			}

			if (offset != null) {
				offset[0] = dx;
				offset[1] = dy;
			}

			return true;
		}
		return false;
	}

	/**
	 * Same corner-based conversion as mapRectToPage, but through applyOffset.
	 */
	private void mapRectToScreen(int[] src, int[] dst, int page) {
		int[] origin = new int[2];
		int[] start = new int[2];
		int[] end = new int[2];
		origin[0] = src[0];
		origin[1] = src[1];
		applyOffset(origin, start, page);
		origin[0] += src[2];
		origin[1] += src[3];
		applyOffset(origin, end, page);
		dst[0] = start[0];
		dst[1] = start[1];
		dst[2] = end[0] - start[0];
		dst[3] = end[1] - start[1];
	}

	private boolean toggleDirection(int dir) {
		int[] rect = new int[2];
		// A result of 4 means there is no free direction. A result of 1 keeps the current slot;
		// any other value moves to the other slot of the pair (0/1).
		int idx = findFreeDirection(dir, rect, currentIndex);
		if (idx == 4) {
			return false;
		}
		int next;
		if (idx == 1) {
			next = currentIndex;
		} else {
			switchToSlot(rect, -1);
			if (prepareTransition(2)) {
				setDirty(true);
			}
			next = currentIndex ^ 1;
		}
		startAnimation(next);
		return true;
	}

	private void reset() {
		resetCellDirty();
	}

	/**
	 * Decoded with the platform default charset. It goes through the filter only when one exists
	 * and settings.isAtLeast(5, 0) holds.
	 */
	private void showSegmentText(int index) {
		if (loadSegment(index)) {
			String text = null;
			try {
				text = new String(chunkData, 0, byteCount);
			} catch (Exception e) {
			}
			if (text != null) {
				String mapped = text;
				if (listener != null && settings.isAtLeast(5, 0)) {
					mapped = listener.filter(text);
				}
				inputHandler.startBrowserCheck(mapped);
			}
			chunkData = null;
		}
	}

	/**
	 * Polls every 40 ms until the reader has no pending data, so close never cuts off a read in
	 * progress; an interrupt stops the wait early. All arrays are dropped, so initializeState must
	 * run again before any drawing.
	 */
	private void releaseResources() {
		settings.resetViewerMode();
		if (engine != null) {
			engine.reset();
		}

		while (bitmapSource.hasMore()) {
			try {
				Thread.sleep(40);
			} catch (Exception e) {
				break;
			}
		}
		bitmapSource.close();
		setPaused(false);
		bitmapCache.setGesturesEnabled(true);
		bitmapCache.resetAndSetTouch(false);
		downloadState.setEnabled(false);
		document.releaseSurfaces();
		viewBounds = null;
		pageBounds = null;
		boundsC = null;
		boundsD = null;
		pageData = null;
		pageDone = null;
		pageRects = null;
		backPageMap = null;
		pageIndices = null;
		bitmapSizes = null;
		opCodes = null;
		cellDirty = null;
		loadPageRect = null;
		computeBounds = null;
		colStates = null;
		chunkData = null;
		compressedBuffer = null;
		focusPoint = null;
		centerPoint = null;
		layerOffsets = null;
		layerRects = null;
		lastRect = null;
		columnOffsets = null;
		cellRects = null;
		boundsTable = null;
		cellFlags = null;
		prevPosition = null;
		nextPosition = null;
		activeRect = null;
		cellSides = null;
		dirtyRect = null;
		backupIndices = null;
		backupSizes = null;
		backupOffsets = null;
		backupData = null;
		animator2 = null;
		drawListener = null;
		listener = null;
		System.gc();
	}

	/**
	 * zoom is curZoom relative to fitZoom, in percent. Example: curZoom 150 with fitZoom 200 gives
	 * 75.
	 */
	private boolean drawTile(BitmapImage src, CanvasPainter canvas, BitmapImage dst, int[] rect, boolean enableFilter) {
		int zoom = (int) ((float) (curZoom * 100) / fitZoom);
		boolean useScale = shouldRenderFull(zoom);
		int[] clippedScreen = new int[4];
		int[] clippedPage = new int[4];
		int[] pageRectLocal = new int[4];
		int[] pageRectCopy = new int[4];
		boolean result = false;
		ByteReader.setRect(pageRectCopy, rect[0], rect[1], boundsD[2], boundsD[3]);
		ByteReader.setRect(clippedScreen, 0, 0, cellRects[0][2], cellRects[0][3]);
		// The tile is clipped to the first cell first; nothing is drawn if it lies outside.
		if (ByteReader.intersectRect(pageRectCopy, pageRectCopy, clippedScreen)) {
			ByteReader.scaleRect(clippedPage, pageRectCopy, curZoom, 0);
			ByteReader.scaleRect(pageRectCopy, pageRectCopy, fitZoom, 0);
			ByteReader.setRect(clippedPage, 0, 0, clippedPage[2], clippedPage[3]);
			ByteReader.setRect(pageRectLocal, 0, 0, pageBounds[2], pageBounds[3]);
			if (ByteReader.intersectRect(pageRectLocal, pageRectLocal, clippedPage)) {
				ByteReader.setRect(pageRectLocal, pageBounds[0], pageBounds[1], pageRectLocal[2], pageRectLocal[3]);
				float colScale = (float) zoom;
				float rowScale = zoom;
				// At a fit other than 100, the source rect is also clipped to the bitmap, and each
				// axis gets its own scale from destination size over source size. Example: 300
				// over 200 gives 150.
				if (fitZoom != 100) {
					ByteReader.setRect(clippedPage, 0, 0, src.getWidth2(), src.getHeight2());
					if (!ByteReader.intersectRect(pageRectCopy, pageRectCopy, clippedPage)) {
						return result;
					}
					colScale = (float) (pageRectLocal[2] * 100) / pageRectCopy[2];
					rowScale = (float) (pageRectLocal[3] * 100) / pageRectCopy[3];
				}
				ByteReader.drawScaled(canvas, dst, src, pageRectLocal, pageRectCopy, colScale, rowScale, useScale,
						enableFilter);
				result = true;
			}
		}
		return result;
	}

	/**
	 * A single pass at 100 per tick. Action type 10 gets no vibration, and 11 keeps direction
	 * unchanged.
	 */
	private void advanceScroll() {
		if (active) {
			active = false;
			if (engine.isVibrationEnabled()) {
				if (actionType != 10) {
					engine.vibrate2(entryCount2);
				}
			}
			if (actionType != 11) {
				direction = 1;
			}
		} else {
			if (actionType != 11) {
				direction *= -1;
			}
		}
		cropX += 100;
		if (cropX >= entryCount2) {
			if (engine.isVibrationEnabled()) {
				if (actionType != 10) {
					engine.cancelVibration();
				}
			}
			busy2 = false;
			direction = 0;
		}
		setLoading(true);
	}

	/**
	 * Nothing is drawn unless the selected page's row state is set. Each set row's tile is mapped
	 * to the screen, and only tiles that overlap the page are filled.
	 */
	private void drawPages(int page, CanvasPainter canvas, boolean enableFilter) {
		if (!isRowStateSet(selectedPage)) {
			return;
		}
		int[] viewRect = new int[4];
		int[] intersection = new int[4];
		int[] visibleRect = new int[4];
		int[] pageRect = new int[4];
		ByteReader.copyRect(pageRect, boundsD);
		ByteReader.beginDraw(canvas, 0, 0, pageBounds[2], pageBounds[3], boundsC, pageBounds, viewBounds, enableFilter);
		ByteReader.setRect(intersection, 0, 0, pageRect[2], pageRect[3]);

		for (int i = 0; i < entryCount; i++) {
			if (isRowStateSet(i)) {
				computeTileBounds(loadPageRect[i], viewRect);
				mapRectToScreen(viewRect, viewRect, page);
				if (ByteReader.intersectRect(visibleRect, intersection, viewRect)) {
					ByteReader.scaleRect(viewRect, viewRect, curZoom, 0);
					ByteReader.fillRect(viewRect, canvas, 0x330000FF, boundsC, pageBounds, enableFilter);
				}
			}
		}
		ByteReader.endDraw(canvas, null, boundsC, pageBounds, viewBounds, enableFilter, settings.isSpread());
	}

	/**
	 * Identity order 0..cellCount-1; cellCount must not exceed the 108 slots allocated in
	 * initializeState.
	 */
	private void initOrderTable() {
		for (int i = 0; i < cellCount; i++) {
			opCodes[i] = (byte) i;
		}
	}

	/**
	 * && binds before ||, so either the scale is simple without smoothing, or any ongoing motion
	 * (not done, busy, scroll, fling, pinch) forces a full render.
	 */
	private boolean shouldRenderFull(int zoom) {
		return ByteReader.isSimpleScale(zoom) && !ByteReader.isSmoothingEnabled() || !isDone || busy2
				|| renderer.isScrolling() || bitmapCache.flingAnimator.isRunning() || bitmapCache.isScaling();
	}

	/**
	 * currentIndex only ever alternates between 0 and 1.
	 */
	private void toggleSlotPhase() {
		currentIndex = currentIndex ^ 1;
	}

	/**
	 * Returns false if an allocation fails, bitmaps cannot be rebuilt, or the book yields no
	 * position.
	 */
	private boolean initializeState() {
		animator2 = new ZoomController(renderer);
		drawListener = new ViewportFitter(renderer);

		if (settings.isExtended()) {
			listener = new TextHashFilter();
		}
		preloadResources();
		cellMap[0][0] = ViewerImageId.RS_FSCUR_R.ordinal();
		cellMap[0][1] = ViewerImageId.RS_FSTURN_LU.ordinal();
		cellMap[0][2] = ViewerImageId.RS_FSTURN_LD.ordinal();
		cellMap[0][3] = ViewerImageId.RS_FSPAGE_R.ordinal();
		cellMap[1][0] = ViewerImageId.RS_FSCUR_U.ordinal();
		cellMap[1][1] = 0;
		cellMap[1][2] = 0;
		cellMap[1][3] = 0;
		cellMap[2][0] = ViewerImageId.RS_FSCUR_L.ordinal();
		cellMap[2][1] = ViewerImageId.RS_FSTURN_RD.ordinal();
		cellMap[2][2] = ViewerImageId.RS_FSTURN_RU.ordinal();
		cellMap[2][3] = ViewerImageId.RS_FSPAGE_L.ordinal();
		cellMap[3][0] = ViewerImageId.RS_FSCUR_D.ordinal();
		cellMap[3][1] = 0;
		cellMap[3][2] = 0;
		cellMap[3][3] = 0;
		// boundsD is boundsC scaled to the display's scale percent, and the view may zoom up to
		// twice that.
		document.copyRects(boundsC, pageBounds, viewBounds);
		maxZoom = document.getScalePercent();
		curZoom = maxZoom;
		ByteReader.scaleRectSize(boundsD, boundsC, maxZoom, 0);
		renderer.setScaleMAX(curZoom * 2);

		try {
			if (!rebuildBitmaps()) {
				return false;
			}
			pageDone = new boolean[2];
			for (int i = 0; i < 2; i++) {
				pageDone[i] = false;
			}
			pageData = null;
			pageRects = new int[2][2];
			backPageMap = new int[2][2];
			pageIndices = new int[2];
			bitmapSizes = new int[4];
			focusPoint = new int[2];
			centerPoint = new int[2];
			layerOffsets = new int[2];
			layerRects = new int[2];
			lastRect = new int[2];
			// Per-cell tables are fixed at 108 entries; every cell index must stay below that.
			columnOffsets = new int[108];
			cellRects = new int[108][4];
			boundsTable = new int[108][4];
			cellFlags = new int[108];
			prevPosition = new int[2];
			nextPosition = new int[2];
			backupIndices = new int[4];
			backupOffsets = new int[4];
			backupSizes = new int[108];
			activeRect = new int[2];
			dirtyRect = new int[2];
			cellSides = new short[4];
			loadPageRect = new byte[108];
			computeBounds = new byte[108];
			colStates = new byte[108];
			compressedBuffer = new byte[108];
			ByteReader.clearBytes(compressedBuffer, 0, 108);
			opCodes = new byte[108];
			cellDirty = new byte[108];
			offsetVec = new int[2];
		} catch (Exception ex) {
			return false;
		}

		autoAdvance = false;
		auloop_cnt = 100;
		hitIndex = 0;
		ByteReader.setPoint(prevPosition, 0, 0);
		dirtyCounter = 0;
		hitTileIndex = -1;
		flipped = settings.isSinglePage();

		// Without a navigator, the position comes straight from the header cache. Otherwise
		// computeRect returns {page, page offset, x, y}, and jump mode 4 forces doubleBuffered on.
		if (book == null) {
			currentPage = downloadState.getPage();
			pageIndices[0] = downloadState.getPageOffset();
			ByteReader.copyPoint(pageRects[0], downloadState.getParams());
			doubleBuffered = downloadState.verifyHeader();
		} else {
			if (book.getJumpMode() == 0) {
				doubleBuffered = downloadState.verifyHeader();
			} else if (book.getJumpMode() == 4) {
				doubleBuffered = true;
			}

			int[] params = book.computeRect(settings.getContentsSize(), downloadState);
			if (params == null) {
				return false;
			}
			currentPage = params[0];
			pageIndices[0] = params[1];
			pageRects[0][0] = params[2];
			pageRects[0][1] = params[3];
		}

		if (listener != null) {
			listener.setHash(downloadState.getBuffer());
		}
		return true;
	}

	private void invalidateView() {
		renderer.invalidateView();
	}

	private void loadRects(int[] src, int[] pageBounds2, int[] viewBounds2) {
		ByteReader.copyRect(boundsC, src);
		ByteReader.copyRect(this.pageBounds, pageBounds2);
		ByteReader.copyRect(this.viewBounds, viewBounds2);
	}

	private void saveRects(int[] dstS, int[] dstU, int[] dstV) {
		ByteReader.copyRect(dstS, boundsC);
		ByteReader.copyRect(dstU, pageBounds);
		ByteReader.copyRect(dstV, viewBounds);
	}

	private boolean hasPage(int page) {
		return renderer.isProcessDone(page);
	}

	private void commitFrame() {
		renderer.resetKeyCode();
	}

}
