/*
 * Drives one viewer mode that shows a content page as a zoomable image and moves a viewport over
 * its frame entries and link areas. runRenderLoop is the entry point: fetchPage sets up state
 * through initializeState and startRender, then a polling loop that sleeps 40 ms per pass handles
 * rotation, gestures, key codes, menus, dialogs, auto entries and timed advance until the host
 * process it pushed is cleared, and releaseResources tears everything down. Each content page is
 * one data block whose header parseHeader reads into cell rectangles, tile tables and the offsets
 * of the frame, link (table 12) and auto (table 16) tables. Two slots, currentIndex and
 * currentIndex ^ 1, hold the shown viewport origin and the prepared next one, and
 * prepareTransition and handleKeyScroll animate between them. Every origin is written through
 * setPageRect so pageRects and backPageMap stay in step, while curZoom, maxZoom and fitZoom relate
 * page, screen and image coordinates.
 */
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
import jp.co.telteno.android.bsreader.cache.StreamController;
import jp.co.telteno.android.bsreader.page2.PageTable;
import jp.co.telteno.android.bsreader.dialog.ScrambleDecoder;
import jp.co.telteno.android.bsreader.error.ErrorCode;
import jp.co.telteno.android.bsreader.bookmark.BookmarkEntry;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import java.lang.reflect.InvocationTargetException;
import jp.co.telteno.android.bsreader.bookmark.BookmarkDao;
import jp.co.telteno.android.bsreader.bookmark.BookmarkDbHelper;
import jp.co.telteno.android.bsreader.dialog.SolutionOption;
import jp.co.telteno.android.bsreader.error.StoryException;
import android.util.Log;
import java.util.concurrent.TimeUnit;
import jp.co.telteno.android.bsreader.dialog.DialogManager;
import android.app.KeyguardManager;
import android.content.Context;
import jp.co.telteno.android.bsreader.gesture.TouchPoint;

/**
 * Viewer mode 3: scrolls and zooms tiled pages and runs their link areas.
 * Loads page data, lays out two alternating page slots, saves and restores view state in a
 * PageTable, and handles page turns and option menu commands.
 */
public class PageRenderer implements HeaderTables {



	/**
	 * Bundles the values headerCache stores for a saved position; despite the names, buildViewport
	 * puts the slot's frame entry index in length and the multi-page flag (drawBorder) in
	 * compressed, with the origin point in rect.
	 */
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
		// Looks up Display.getRotation once by reflection; if the lookup throws, rotationMethod
		// stays null and each rotation read below falls back to the older Display.getOrientation
		// call.
		try {
			rotationMethod = Display.class.getMethod("getRotation");
		} catch (SecurityException | NoSuchMethodException e) {
		}
	}

	/**
	 * The owning view; it supplies the collaborators below and holds the shared flags this class
	 * reads and writes, such as the key code, the update and scroll flags, the rotation state and
	 * the process stack.
	 */
	private BookView host = null;

	private BookActivity activityContext = null;

	private ErrorDialogController errorHandler = null;
	private ContentsFile contentsFile = null;
	private PageNavigator pageNavigator = null;
	/**
	 * Page block source from the host cache; canStartLoad reads whole page blocks from it,
	 * handleKeyScroll enables it only while a move animates, and releaseResources waits for it to
	 * go idle before closing it.
	 */
	private jp.co.telteno.android.bsreader.cache.BlockReader bitmapSource = null;
	private StreamController streamController = null;
	private DisplayLayout document = null;
	private ViewerGestureHandler gestureHandler = null;
	private DialogHandler dialogHandler = null;
	private HeaderCache headerCache = null;
	private SoundPlayer soundPlayer = null;
	/**
	 * Created only when contentsFile.isExtended() holds, so it stays null for other contents and
	 * each use checks it first.
	 */
	private BlockReader blockReader = null;
	/**
	 * Table of saved sub-page states and alternate image scales; parseHeader opens it for format
	 * 5.0 or for 5.1 and later, and startRender clears it so each page load opens it again.
	 */
	private PageTable pageTable = null;
	/**
	 * Length of the current link effect; advanceScroll and advanceAnimation move cropX toward it,
	 * and the vibration calls are given values derived from it.
	 */
	private int actionDuration;
	/**
	 * busy2 stays true while a link effect runs and its loop should continue; active marks the
	 * first tick of an effect so the tick methods set it up once.
	 */
	private boolean busy2, active;

	/**
	 * For each of the four arrow directions, the image ids for the four arrow states read by
	 * drawBackground; initializeState fills it and a 0 entry means no image is drawn.
	 */
	private final int[][] cellMap = new int[4][4];
	/**
	 * Unit vectors per direction index 0..3, scaled by drawBackground to push each arrow image
	 * half its size away from its anchor on the view edge.
	 */
	private static final int[][] DIRECTIONS = { { -1, 0 }, { 0, 1 }, { 1, 0 }, { 0, -1 } };
	private int mode;

	/**
	 * Index of the shown slot, 0 or 1; the other slot, currentIndex ^ 1, holds the prepared next
	 * or previous view, and toggleSlotPhase swaps the roles when a move ends.
	 */
	private int currentIndex;
	/**
	 * Sign of the shake offset for link effects, 1 or -1 while shaking and 0 when still;
	 * drawHitTarget shifts the image by twice this value.
	 */
	private int direction;

	public ZoomController zoomController = null;
	public ViewportFitter viewportFitter = null;

	private int borderWidth;
	/**
	 * Operation code of the running link effect, set by applyOperation and dispatched on by
	 * runActionLoop, drawHitTarget and advanceScroll; 0 means no effect.
	 */
	private int actionType;
	/**
	 * Progress counters of the running effect: cropX counts toward actionDuration and cropY counts
	 * the finished passes of the op 9 effect.
	 */
	private int cropX, cropY;
	/**
	 * Set by applyOperation when an effect is queued; finishPendingRender then runs the action
	 * loop and clears it, and the key handlers refuse input while it is set.
	 */
	private boolean finished;
	/**
	 * Number of frame entries in the page data, read by parseHeader; entry indices run from 0 to
	 * pageCount2 - 1.
	 */
	protected int pageCount2;
	protected boolean viewLocked;
	protected int animDuration;
	protected int displayMode;
	/**
	 * Pending notice that multi-page mode was switched off; consumeRotateUpdate clears it, and
	 * finishTileLoad and finishPendingRender hold back while it is set.
	 */
	private boolean needsRotateUpdate;

	/**
	 * Pending notice that multi-page mode was switched on; flushPendingUpdate clears it and shows
	 * a message or calls onReset.
	 */
	private boolean hasPendingFrame;

	private boolean autoScale;
	private boolean scrollPending;
	private boolean zoomPending;
	private boolean actionTaken;
	private boolean pendingReload = false;
	private int auloop_cnt;
	/**
	 * Display scale in percent; boundsD is recomputed from boundsC at this scale, and most
	 * position math multiplies or divides by it.
	 */
	private int curZoom = 100;
	/**
	 * Scale percent at which the page fits the screen layout, from document.getScalePercent; the
	 * host's maximum scale is set to twice this value.
	 */
	private int maxZoom = 100;
	// saved zoom and minimum scale, restored by resetTileState()
	private int scrollX = 0, scrollY = 0;
	/**
	 * Scale of the decoded image set: 100 for the base image, otherwise the pageTable end value of
	 * the alternate image; mapCoordinate and scaleToPage convert between page and image
	 * coordinates with it.
	 */
	private int fitZoom = 100;

	/**
	 * Layout rectangles as x, y, width and height from document.copyRects: boundsC is the buffer
	 * size, pageBounds the drawing area and its offset, and viewBounds supplies the 180-degree
	 * turn centre and the area reloadForZoom compares; boundsD is boundsC scaled for curZoom and
	 * serves as the viewport size when clamping against cell 0.
	 */
	private int[] viewBounds = new int[4];
	private int[] pageBounds = new int[4];
	private int[] boundsC = new int[4];
	private int[] boundsD = new int[4];

	/**
	 * baseScale is the background fill colour read by parseHeader; hitTileIndex is the pending
	 * pageTable image index for selectTile, with -1 meaning none.
	 */
	private int initialScale, baseScale, hitTileIndex;
	/**
	 * Touch focus point set by setOffset; fitWhole zooms around it when hasOffset is set.
	 */
	private int[] offsetVec = null;

	/**
	 * The current page's data block; the table readers below index into it relative to
	 * tableOffset.
	 */
	private byte[] pageData = null;
	/**
	 * Per slot, true when that slot holds a laid-out viewport origin that can be shown or animated
	 * to.
	 */
	public boolean[] pageDone = null;

	/**
	 * Start of the frame and link tables inside pageData, set by parseHeader; 0 makes the table
	 * readers return 0.
	 */
	private int tableOffset;
	/**
	 * dirtyCounter is the step of the decodeTiles state machine, with 99 meaning decoding failed.
	 */
	private int dirtyCounter, lastTapIndex;
	private boolean doubleBuffered;
	/**
	 * Per slot, the viewport origin in page (cell 0) coordinates; written only through
	 * setPageRect.
	 */
	private int[][] pageRects = null;
	public int entryCount;
	/**
	 * Link code to re-select the next time hits are collected, restored from pageTable by
	 * reloadCurrentPage; hitTestPages resets it to 0 after one use.
	 */
	private int hitIndex;
	/**
	 * Set when the viewer hands control back for navigation; runRenderLoop returns it.
	 */
	private boolean autoAdvance;
	private int borderHint;
	/**
	 * Operation code and argument of the last table entry read by loadPageData, later passed to
	 * applyOperation.
	 */
	private int bestIndex, bestOffset;
	/**
	 * Index of the loaded content page within contentsFile.
	 */
	private int currentPage;
	/**
	 * Index into the recorded hit list (loadPageRect, computeBounds, colStates) of the selected
	 * link.
	 */
	public int selectedIndex;
	/**
	 * Per slot, the origin from pageRects mapped to image coordinates by mapCoordinate, subtracted
	 * in applyOffset.
	 */
	private int[][] backPageMap = null;
	/**
	 * Per slot, the frame entry index the slot's origin belongs to.
	 */
	private int[] pageIndices = null;
	/**
	 * Start and end origins of the page-move animation, captured by swapBuffers and interpolated
	 * by handleKeyScroll.
	 */
	public int[] focusPoint = null;
	private int[] centerPoint = null;
	private int[] bitmapSizes = null;
	private int maxZoomLimit;
	private int lastIndex;
	/**
	 * The same two origins converted to image coordinates relative to the shown slot;
	 * prepareTransition derives the step count from their distance.
	 */
	private int[] layerOffsets = null;
	private int[] layerRects = null;
	private int layerPolicy;
	private int[] lastRect = null;
	/**
	 * Layer byte of the last table entry read; 255 marks entries used when going back, and other
	 * nonzero values tie an entry to frame entry value - 1.
	 */
	private int currentLayer;
	/**
	 * True for single-page contents; it reverses which neighbour page and which corner the
	 * movement code picks.
	 */
	private boolean flipped;
	private byte[] opCodes = null;
	/**
	 * cellCount is the number of cells in the page data; maxSteps and currentStep drive the
	 * page-move animation.
	 */
	private int cellCount, maxSteps, currentStep;
	/**
	 * Per cell, bit value 1 while the cell still needs drawing; resetCellDirty refills it.
	 */
	private byte[] cellDirty = null;

	/**
	 * frameStartTime throttles code 207 to once per 2000 ms; lastTickTime is the deadline until
	 * which the multi-page arrows stay visible, 0 when hidden.
	 */
	private long frameStartTime, lastTickTime;

	/**
	 * Per cell, its rectangle read by parseHeader; cellRects[0] is the whole page and serves as
	 * the outer bound for the clamps.
	 */
	public int[][] cellRects = null;
	/**
	 * Per cell, the tile width and height used to split its image into a grid.
	 */
	private int[][] boundsTable = null;
	/**
	 * Per cell, the offset of its header record in pageData; readPagePointer reads the tile
	 * pointer table from there.
	 */
	private int[] columnOffsets = null;

	/**
	 * Parallel arrays of recorded hits filled by recordHit: loadPageRect holds the link entry
	 * index, computeBounds its operation code and colStates its argument.
	 */
	private byte[] loadPageRect = null;
	private byte[] computeBounds = null;
	private byte[] colStates = null;

	/**
	 * Per cell flag bits from the header; value 1 keeps resetCellDirty from marking the cell,
	 * value 4 makes drawPage fit the cell to the screen and value 8 makes it clear with the fill
	 * colour.
	 */
	private int[] cellFlags = null;
	/**
	 * Counts tickIdle calls toward the blink toggle.
	 */
	private int idleCounter;

	/**
	 * prevPosition is the column and row of the next tile for decodeTiles; nextPosition is that
	 * tile's pixel origin.
	 */
	private int[] prevPosition = null, nextPosition = null;

	/**
	 * Set once the whole image is decoded; decodeTiles then stops and runRenderLoop starts seeking
	 * the stream.
	 */
	public boolean isDone = false;

	/**
	 * From bit 0 of the op 9 argument; selects the vibrating, shaking form of the effect.
	 */
	private boolean busy;

	/**
	 * Set by findHitTarget from its back flag; finishTileLoad then moves on to the next view after
	 * the link loop.
	 */
	private boolean forceRedraw = false;

	/**
	 * drawGrid mirrors whether pageTable has saved entries; drawBorder is the multi-page flag that
	 * switches movement to small steps with arrows and is compared before and after loads.
	 */
	private boolean drawGrid = false, drawBorder = false;

	/**
	 * Target origin of the next view recorded by canLoadNext and updateNextPage; beginTransition
	 * moves it into the back slot.
	 */
	private int[] activeRect = null;
	/**
	 * Bytes of the segment loaded by loadSegment; consumers set chunkData back to null when done.
	 */
	private int byteCount = 0;
	private byte[] chunkData = null;
	/**
	 * 108-byte bit set of auto entries already run on this page; startRender clears it, and
	 * rotatePage and reloadCurrentPage save and restore it.
	 */
	private byte[] compressedBuffer = null;
	/**
	 * Per direction, the result of findFreeDirection, choosing which arrow image drawBackground
	 * shows.
	 */
	private short[] cellSides = null;
	/**
	 * Holds slot 0's origin while a saved multi-page position is restored.
	 */
	private int[] dirtyRect = null;
	/**
	 * Flipped every eighth tickIdle pass to make the selection blink.
	 */
	private boolean hasPendingDraw;
	private int cellCount2, gridLines;
	/**
	 * Countdown for timed advance, set from the height tag times 100 and lowered by 50 per
	 * isAnimationDone call.
	 */
	private int delayCounter;
	/**
	 * Alternates between passes of the op 9 effect to switch drawHitTarget between the base and
	 * side images.
	 */
	private boolean flipPhase;

	/**
	 * Set by setOffset when fitWhole should zoom around offsetVec; fitWhole clears it.
	 */
	private boolean hasOffset = false;

	private static Method rotationMethod;

	/**
	 * Copies of the data block and its first-cell layout kept for progressive decoding of an
	 * oversized page; backupHeader is the whole 5.0 container from which loadPlainPage cuts
	 * alternate entries.
	 */
	private int[] backupIndices = null;
	private int[] backupSizes = null;
	private int[] backupOffsets = null;
	private byte[] backupData = null;
	private byte[] backupHeader = null;
	/**
	 * Pass count of the op 9 effect, from the upper argument bits plus one.
	 */
	private int frameCount;
	private int pendingAction;
	private int pendingDirection;
	private boolean animating;
	/**
	 * When dirty is set, animStep is written back as the key code at the end of a pass instead of
	 * the key being cleared, replaying it on the next pass.
	 */
	protected boolean dirty;
	protected int animStep;
	/**
	 * Header flag from isBufferReady; while set, layout ignores frame entries and multi-page mode
	 * follows it.
	 */
	private boolean hasMoved;
	private boolean pendingLayout;
	private int pendingPage;
	private boolean pageTurned;
	private boolean pendingReset = false;
	private boolean scaleLocked;
	/**
	 * Armed by updateRedrawFlag for sound entries whose tag has bit value 1; isOutOfRange advances
	 * once the sound stops.
	 */
	private boolean fitToWidth;
	private long lastActionTime;
	private int partState;
	private long frameTime;
	private int savedPage;
	private int savedIndex;
	private int evtUpTime;
	private int viwRotType;
	private int actionArg;
	private byte[] scratchBuffer = null;
	/**
	 * transitionMode 0 is idle while 1 and 2 pick the slide direction pair; transitionProgress
	 * runs from 0 to 500 in steps of 120.
	 */
	private int transitionMode;
	private int transitionProgress;
	private int cropWidth;
	private int cropHeight;
	/**
	 * Set when an alternate image is in use and its area exceeds the view area, so the image is
	 * decoded one tile per pass.
	 */
	private boolean oversizedPage = false;
	private int flagBits;
	private boolean locked;
	private int gotoDirection;
	private int pendingAction3;
	private int pendingAction2;
	/**
	 * Shared prefix position and length plus the tile grid of the progressive decode in
	 * decodeTiles.
	 */
	private int headerOffset;
	private int headerLength;
	private int tileColumns;
	private int tileRows;
	/**
	 * Header flag captured by startRender; while set, advanceLoad keeps multi-page mode on.
	 */
	private boolean bufferReady;
	private boolean hasPendingFrame2;
	private long lastDrawTime;
	private boolean transitionStarted = false;

	/**
	 * Copies the collaborators from the host; nothing is laid out until runRenderLoop calls
	 * fetchPage.
	 */
	public PageRenderer(BookView bookView) {
		host = bookView;

		activityContext = (BookActivity) host.getContext();

		contentsFile = host.bookData;
		pageNavigator = host.pageNavigator;

		errorHandler = host.errorDialogController;
		streamController = host.streamController;
		document = host.screenState;
		bitmapSource = host.blockReader;
		gestureHandler = host.gestureHandler;
		headerCache = host.headerCache;
		dialogHandler = host.dialogHandler;
		soundPlayer = host.soundPlayer;

		backupHeader = null;
	}

	/**
	 * Compares the document's orientation with the parity of the host's rotation after a
	 * correction: an even rotation on a wide view, or an odd one on a tall view, counts one
	 * higher. For example rotation 0 with viewBounds 800 by 480 becomes 1, so the result is true
	 * when the document orientation is 0.
	 */
	private boolean isOrientationChanged() {
		int currentOrientation = document.getOrientation();
		int rotation = host.getRScrlRotation();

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
		int baseOffset = ByteReader.readIntLE(pageData, tableOffset + 0);
		// A zero table pointer means the page has no segment table, so each entry reads as 0 and
		// loadSegment finds no bytes.
		if (baseOffset == 0) {
			return 0;
		}
		// Entries are 4-byte offsets; index 3 reads tableOffset + base + 12.
		return ByteReader.readIntLE(pageData, tableOffset + baseOffset + index * 4);
	}

	/**
	 * Runs only when applyOperation queued an effect and no multi-page switch is pending; clearing
	 * finished first lets the key handlers work again afterwards, and runActionLoop blocks until
	 * the effect's process ends.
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
	 * actionDuration, then wraps and bumps cropY. The effect ends after frameCount * 2 passes.
	 * Example: size 200 and frameCount 3 gives 4 ticks per pass and 6 passes.
	 */
	private void advanceAnimation() {
		if (active) {
			active = false;
			// mode comes from bits 1-2 of the op 9 argument, so it indexes entries 0 to 3 of
			// sizeTable.
			actionDuration = HeaderTables.sizeTable[mode];
			int duration = HeaderTables.sizeTable[mode] * frameCount * 2;
			if (soundPlayer.isBacklightEnabled()) {
				flipPhase = false;
				// Copies the base image to the side canvas so the alternate phase has an image to
				// show.
				ByteReader.drawLayer(document.baseBitmap, document.sideCanvas, boundsC, pageBounds);
			}
			if (soundPlayer.isVibrationEnabled() && busy) {
				// One vibration covers all passes plus 1000; for a sizeTable value of 200 and
				// frameCount 3 that is 1000 + 1200.
				int vibDuration = 1000 + duration;
				soundPlayer.vibrate(vibDuration);
			}

			if (busy) {
				direction = 1;
			}
			cropY = 0;
		} else if (busy) {
			// Flipping the sign each tick makes drawHitTarget's offset alternate, which produces
			// the shake.
			direction *= -1;
		}
		cropX += 50;
		if (cropX >= actionDuration) {
			cropY++;
			cropX = 0;

			if (cropY < frameCount * 2) {
				if (soundPlayer.isBacklightEnabled()) {
					flipPhase = !flipPhase;
				}
			} else {
				if (soundPlayer.isVibrationEnabled()) {
					if (busy) {
						soundPlayer.cancelVibration();
					}
				}
				if (soundPlayer.isBacklightEnabled()) {
				}
				// Clearing busy2 makes runActionLoop clear its process after this tick, ending the
				// loop.
				busy2 = false;
				direction = 0;
			}
		}
		setLoading(true);
	}

	/**
	 * Moves toward the next frame entry: updateNextPage places it in activeRect, switchToSlot
	 * copies it and its entry into the back slot, and needsRotateUpdate holds off key input until
	 * consumeRotateUpdate runs.
	 */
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
	 * Copies segment index out of pageData; the table gives start offsets, so the segment ends
	 * where entry index + 1 begins. For entries 100 and 160 it copies 60 bytes from tableOffset +
	 * 100; equal or reversed offsets and failed copies give false with chunkData null.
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
	 * Maps a rectangle from image to page coordinates by converting its two corners separately, so
	 * width and height absorb the rounding of both corners.
	 */
	private void mapRectToPage(int[] src, int[] dst, int page) {
		int[] coord = new int[2];
		int[] origin = new int[2];
		int[] end = new int[2];
		coord[0] = src[0];
		coord[1] = src[1];
		scaleToPage(coord, origin, page);
		coord[0] += src[2];
		coord[1] += src[3];
		scaleToPage(coord, end, page);
		dst[0] = origin[0];
		dst[1] = origin[1];
		dst[2] = end[0] - origin[0];
		dst[3] = end[1] - origin[1];
	}

	/**
	 * Blinks the selected link: only while the selection has a nonzero operation, every eighth
	 * call flips hasPendingDraw, requests a redraw and returns true.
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
	 * Side 0..7 names a point of the rectangle going counter-clockwise from the right middle: 1
	 * top right, 2 top middle, 3 top left, 4 left middle, 5 bottom left, 6 bottom middle, 7 bottom
	 * right. Other sides leave the point at 0, 0 and return false; offsetMode is not read.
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
			// In spread mode the side turns by two steps and the offset by a quarter turn, (dx,
			// dy) to (dy, -dx); side 6 becomes 8 and wraps to 0.
			if (contentsFile.isSpread()) {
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
				// Without bounds the buffer size is used, anchored at 0, 0.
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

			// The turned offset is written back so the caller applies it in the turned direction.
			if (offset != null) {
				offset[0] = dx;
				offset[1] = dy;
			}

			return true;
		}
		return false;
	}

	/**
	 * Inverse of mapRectToPage: both corners go through applyOffset into image coordinates
	 * relative to the slot, and width and height are rebuilt from them.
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

	/**
	 * Returns false only when findFreeDirection reports no move (4), letting the caller change
	 * page. Result 1 keeps the shown slot; 0, 2 and 3 store the new origin in the back slot with
	 * its entry unchanged and animate to it, so the arrows are recomputed for that slot.
	 */
	private boolean toggleDirection(int dir) {
		int[] rect = new int[2];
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

	/**
	 * Only marks the cells dirty again after the link loop.
	 */
	private void reset() {
		resetCellDirty();
	}

	/**
	 * Decoded with the platform default charset. It goes through the filter only when one exists
	 * and contentsFile.isAtLeast(5, 0) holds.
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
				if (blockReader != null && contentsFile.isAtLeast(5, 0)) {
					mapped = blockReader.replaceFlag(text);
				}
				dialogHandler.startBrowserCheck(mapped);
			}
			chunkData = null;
		}
	}

	/**
	 * Tears down after the render loop: resets the viewer mode and sound, waits in 40 ms steps
	 * until bitmapSource is idle so the close does not cut off a read, then frees the surfaces and
	 * drops the arrays, so the object cannot lay out or draw afterwards. An interrupt ends the
	 * wait early.
	 */
	private void releaseResources() {
		contentsFile.resetViewerMode();
		if (soundPlayer != null) {
			soundPlayer.reset();
		}

		while (bitmapSource.isBusy()) {
			try {
				Thread.sleep(40);
			} catch (Exception e) {
				break;
			}
		}
		bitmapSource.close();
		setPaused(false);
		gestureHandler.setGesturesEnabled(true);
		gestureHandler.resetAndSetTouch(false);
		headerCache.setEnabled(false);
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
		zoomController = null;
		viewportFitter = null;
		blockReader = null;
		System.gc();
	}

	private boolean drawTile(BitmapImage src, CanvasPainter canvas, BitmapImage dst, int[] rect, boolean enableFilter) {
		// Relative scale from image to screen: curZoom 150 with fitZoom 200 gives 75.
		int zoom = (int) ((float) (curZoom * 100) / fitZoom);
		boolean useScale = shouldRenderFull(zoom);
		int[] clippedScreen = new int[4];
		int[] clippedPage = new int[4];
		int[] pageRectLocal = new int[4];
		int[] pageRectCopy = new int[4];
		boolean result = false;
		// Viewport-sized rectangle at the requested origin, cut to cell 0; nothing is drawn when
		// it misses the page.
		ByteReader.setRect(pageRectCopy, rect[0], rect[1], boundsD[2], boundsD[3]);
		ByteReader.setRect(clippedScreen, 0, 0, cellRects[0][2], cellRects[0][3]);
		if (ByteReader.intersectRect(pageRectCopy, pageRectCopy, clippedScreen)) {
			// Screen-space and image-space versions of the cut rectangle; the screen one is then
			// clipped to the drawing area.
			ByteReader.applyRectScale(clippedPage, pageRectCopy, curZoom, 0);
			ByteReader.applyRectScale(pageRectCopy, pageRectCopy, fitZoom, 0);
			ByteReader.setRect(clippedPage, 0, 0, clippedPage[2], clippedPage[3]);
			ByteReader.setRect(pageRectLocal, 0, 0, pageBounds[2], pageBounds[3]);
			if (ByteReader.intersectRect(pageRectLocal, pageRectLocal, clippedPage)) {
				ByteReader.setRect(pageRectLocal, pageBounds[0], pageBounds[1], pageRectLocal[2], pageRectLocal[3]);
				float colScale = (float) zoom;
				float rowScale = zoom;
				// With an alternate image the source is cut to the bitmap and the scale recomputed
				// per axis from the clipped sizes, so rounding on either side cannot leave a gap;
				// 400 screen pixels from 267 image pixels gives 149.8.
				if (fitZoom != 100 && src != null) {
					ByteReader.setRect(clippedPage, 0, 0, src.getWidth(), src.getHeight());
					if (!ByteReader.intersectRect(pageRectCopy, pageRectCopy, clippedPage)) {
						return result;
					}
					colScale = (float) (pageRectLocal[2] * 100) / pageRectCopy[2];
					rowScale = (float) (pageRectLocal[3] * 100) / pageRectCopy[3];
				}
				ByteReader.drawBitmapScaled(canvas, dst, src, pageRectLocal, pageRectCopy, colScale, rowScale, useScale,
						enableFilter);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Tick of the timed effects (ops 1-4, 8, 10 and 11): the first tick starts vibration unless
	 * the op is 10 and starts shaking unless it is 11. Each tick adds 100, so actionDuration 500
	 * ends after five ticks with vibration cancelled and busy2 cleared.
	 */
	private void advanceScroll() {
		if (active) {
			active = false;
			if (soundPlayer.isVibrationEnabled()) {
				if (actionType != 10) {
					soundPlayer.vibrate(actionDuration);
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
		if (cropX >= actionDuration) {
			if (soundPlayer.isVibrationEnabled()) {
				if (actionType != 10) {
					soundPlayer.cancelVibration();
				}
			}
			busy2 = false;
			direction = 0;
		}
		setLoading(true);
	}

	/**
	 * Shades each recorded hit with a nonzero operation, mapped from image to screen and kept only
	 * where it meets the viewport; nothing is drawn unless the selected hit itself has an
	 * operation. setClipRect and drawWithClip bracket the drawing.
	 */
	private void drawPages(int page, CanvasPainter canvas, boolean enableFilter) {
		if (!isRowStateSet(selectedIndex)) {
			return;
		}
		int[] viewRect = new int[4];
		int[] intersection = new int[4];
		int[] visibleRect = new int[4];
		int[] pageRect = new int[4];
		ByteReader.copyRect(pageRect, boundsD);
		ByteReader.setClipRect(canvas, 0, 0, pageBounds[2], pageBounds[3], boundsC, pageBounds, viewBounds, enableFilter);
		ByteReader.setRect(intersection, 0, 0, pageRect[2], pageRect[3]);

		for (int i = 0; i < entryCount; i++) {
			if (isRowStateSet(i)) {
				computeTileBounds(loadPageRect[i], viewRect);
				mapRectToScreen(viewRect, viewRect, page);
				if (ByteReader.intersectRect(visibleRect, intersection, viewRect)) {
					ByteReader.applyRectScale(viewRect, viewRect, curZoom, 0);
					ByteReader.drawFilledRect(viewRect, canvas, 0x330000FF, boundsC, pageBounds, enableFilter);
				}
			}
		}
		ByteReader.drawWithClip(canvas, null, boundsC, pageBounds, viewBounds, enableFilter, contentsFile.isSpread());
	}

	/**
	 * Fills opCodes with 0..cellCount - 1 in order.
	 */
	private void initOrderTable() {
		for (int i = 0; i < cellCount; i++) {
			opCodes[i] = (byte) i;
		}
	}

	/**
	 * Collects the conditions passed to the draw calls as their scaling-mode flag: true while the
	 * image is incomplete, a link effect runs, or the view scrolls, scales or moves, and for zooms
	 * ByteReader.isWholePercent accepts while the library does not report ready.
	 */
	private boolean shouldRenderFull(int zoom) {
		return ByteReader.isWholePercent(zoom) && !ByteReader.isGradiaReady() || !isDone || busy2
				|| host.isScrolling() || gestureHandler.stateFlags.isRunning() || gestureHandler.isScaling();
	}

	private void toggleSlotPhase() {
		currentIndex = currentIndex ^ 1;
	}

	/**
	 * One-time setup before the first load: builds the controllers and optional blockReader,
	 * prepares turned arrow images, fills cellMap, copies the layout and sets both zooms to the
	 * fit scale, then allocates the buffers and 108-slot arrays and picks the starting page, entry
	 * and origin. Returns false when allocation fails or the navigator yields no position.
	 */
	private boolean initializeState() {
		zoomController = new ZoomController(host);
		viewportFitter = new ViewportFitter(host);

		if (contentsFile.isExtended()) {
			blockReader = new BlockReader();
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
		document.copyRects(boundsC, pageBounds, viewBounds);
		maxZoom = document.getScalePercent();
		curZoom = maxZoom;
		ByteReader.applyCeilRectScale(boundsD, boundsC, maxZoom, 0);
		// Zooming in is capped at twice the fit scale.
		host.setScaleMAX(curZoom * 2);

		try {
			if (!createBuffers()) {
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
			// 108 is the capacity shared by the cell tables, the hit lists and the bit set that
			// pageTable slots copy.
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
			ByteReader.zeroBytes(compressedBuffer, 0, 108);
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
		flipped = contentsFile.isSinglePage();

		// Without a navigator the cached header gives the start, and doubleBuffered then tells
		// fetchPage whether to use the cached origin.
		if (pageNavigator == null) {
			currentPage = headerCache.getPage();
			pageIndices[0] = headerCache.getPageOffset();
			ByteReader.copyPoint(pageRects[0], headerCache.getParams());
			doubleBuffered = headerCache.verifyHeader();
		} else {
			// Jump mode 0 checks the cached header, mode 4 uses the saved origin outright, and
			// other modes leave doubleBuffered unchanged.
			if (pageNavigator.getJumpMode() == 0) {
				doubleBuffered = headerCache.verifyHeader();
			} else if (pageNavigator.getJumpMode() == 4) {
				doubleBuffered = true;
			}

			// params holds the page, the entry index and the origin's x and y, in that order.
			int[] params = pageNavigator.computeRect(contentsFile.getContentsSize(), headerCache);
			if (params == null) {
				return false;
			}
			currentPage = params[0];
			pageIndices[0] = params[1];
			pageRects[0][0] = params[2];
			pageRects[0][1] = params[3];
		}

		// The reader gets the cached buffer as its hash before the first page opens.
		if (blockReader != null) {
			blockReader.setHash(headerCache.getBuffer());
		}
		return true;
	}

	private void invalidateView() {
		host.invalidateView();
	}

	/**
	 * loadRects and saveRects swap the three layout rectangles in and out, so a layout under
	 * another orientation can be computed and then undone.
	 */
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
		return host.isProcessDone(page);
	}

	/**
	 * Clears the host key code so each key is handled once.
	 */
	private void commitFrame() {
		host.resetKeyCode();
	}

    /**
     * Relays out the shown slot after the screen size changed. Without keepScale the buffers are
     * rebuilt and the view reset; otherwise the fit layout is recomputed in place. The scroll
     * flag, back-slot readiness and finished are captured first because setScale clears them, and
     * applyPageState puts them back.
     */
    private void onSpreadChanged(boolean keepScale) {
        int[] boundsA = new int[4];
        int[] boundsB = new int[4];
        int[] rect3 = new int[4];
        this.document.copyRects(boundsA, boundsB, rect3);
        if (!keepScale) {
            layoutPageCentered(boundsA, boundsB, rect3, true);
            resetView();
        } else {
            layoutPageFit(boundsA, boundsB, rect3, true);
            boolean shouldUpdate = this.host.isScrolling();
            boolean nextDone = pageDone[currentIndex ^ 1];
            boolean previous = this.finished;
            setScale(pageRects[currentIndex], maxZoom);
            refreshTiles();
            this.finished = previous;
            applyPageState(shouldUpdate, nextDone);
            setLoading(true);
        }
    }

    private void applyKeyCode(int keyCode) {
        this.host.setKeyCode(keyCode);
    }

    /**
     * Recreates the three screen buffers at the new size and reapplies the shown slot at maxZoom;
     * a failed allocation clears the host's suspending flag and returns false.
     */
    private boolean resetView() {
        this.document.thumbBitmap = null;
        this.document.thumbCanvas = null;
        this.document.sideBitmap = null;
        this.document.sideCanvas = null;
        if (!createBuffers()) {
            this.host.setSuspending(false);
            return false;
        }
        boolean shouldUpdate = this.host.isScrolling();
        boolean nextDone = pageDone[currentIndex ^ 1];
        boolean previous = this.finished;
        setScale(pageRects[currentIndex], maxZoom);
        refreshTiles();
        this.finished = previous;
        applyPageState(shouldUpdate, nextDone);
        setLoading(true);
        return true;
    }

    private void setPaused(boolean paused) {
        this.host.setOptionMenuVisible(paused);
    }

    /**
     * The word at tableOffset + 8 locates the frame table, whose first int is the entry count; no
     * table or a read failure gives 0.
     */
    private int readEntryCount() {
        int result = 0;
        try {
            if (this.tableOffset == 0) {
                return 0;
            } else {
                int h_offset = this.tableOffset + ByteReader.readIntLE(this.pageData, this.tableOffset + 8);
                result = ByteReader.readIntLE(this.pageData, h_offset);
                return result;
            }
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Lets code 207 through at most once per 2000 ms and restarts the window when it does.
     */
    private boolean throttlePassed() {
        if (System.currentTimeMillis() - this.frameStartTime < 2000L) {
            return false;
        } else {
            this.frameStartTime = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Frame entries follow a 4-byte count and are 8 bytes before format 4.0 and 11 bytes from it:
     * four shorts x, y, w, h, then width, height and flag bytes. Index 2 at 4.0 lies at h_offset +
     * 4 + 22; an index at or past the count gives 0.
     */
    private int entryOffset(int index) {
        int entryStride = 8;
        if (tableOffset == 0) {
            return 0;
        }
        int h_offset = tableOffset + ByteReader.readIntLE(pageData, tableOffset + 8);
        int h_cnt = ByteReader.readIntLE(pageData, h_offset);
        if (h_cnt <= index) {
            return 0;
        } else {
            if (contentsFile.isAtLeast(4, 0)) {
                entryStride = 11;
            }
            return h_offset + 4 + (entryStride * index);
        }
    }

    /**
     * Restores back-slot readiness after a relayout. If a move was running and the back slot is
     * ready, the back slot is laid out again and the move resumes through handleKeyScroll;
     * otherwise scrolling stops and the next slot is recomputed and drawn.
     */
    private boolean applyPageState(boolean visible, boolean done) {
        int nextIndex = currentIndex ^ 1;
        pageDone[nextIndex] = done;
        setDirty(visible);
        if (visible) {
            if (done) {
                layoutPage(nextIndex, pageIndices[nextIndex], 1);
                swapBuffers();
                handleKeyScroll();
                return true;
            }
            setDirty(false);
        }
        selectNextPage();
        applyRotation(true);
        return true;
    }

    private void selectPage(int i, boolean paintCell) {
        this.host.setProcessDone(i, paintCell);
    }

    /**
     * Reads entry pageIndex as a rectangle in page coordinates, cut to cell 0; a missing entry or
     * an empty cut leaves 0, 0, 0, 0 and returns false.
     */
    private boolean readPageRect(int pageIndex, int[] rect) {
        ByteReader.setRect(rect, 0, 0, 0, 0);
        int h_offset = entryOffset(pageIndex);
        if (h_offset == 0) {
            return false;
        } else {
            rect[0] = ByteReader.readShortLE(pageData, h_offset + 0);
            rect[1] = ByteReader.readShortLE(pageData, h_offset + 2);
            rect[2] = ByteReader.readShortLE(pageData, h_offset + 4);
            rect[3] = ByteReader.readShortLE(pageData, h_offset + 6);
            if (!ByteReader.intersectRect(rect, rect, cellRects[0])) {
                ByteReader.setRect(rect, 0, 0, 0, 0);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Per axis, when bounds exceed view the result is centred at minus half the excess; otherwise
     * the offset is kept between 0 and the slack. View 800 with bounds 600 and offset 250 clamps
     * to 200.
     */
    private void computeOffset(int[] view, int[] bounds, int[] offset, int[] result) {
        int rem_h = bounds[2] - view[2];
        int rem_v = bounds[3] - view[3];
        ByteReader.copyPoint(result, offset);
        if (rem_h > 0) {
            result[0] = -rem_h / 2; // 中央寄せ
        } else if (offset[0] < 0) {
            result[0] = 0;
        } else if (offset[0] > -rem_h) {
            result[0] = -rem_h;
        }

        if (rem_v > 0) {
            result[1] = -rem_v / 2; // 中央寄せ
        } else if (offset[1] < 0) {
            result[1] = 0;
        } else if (offset[1] > -rem_v) {
            result[1] = -rem_v;
        }
    }

    /**
     * Recomputes the shown slot's origin for a new set of layout rectangles at maxZoom. In normal
     * mode the slot's entry is laid out again from its top. In multi-page mode the old origin is
     * converted from the previous zoom and, when centered, shifted by half the difference between
     * the new view's height and width so the same centre stays in view after the axes swap.
     */
    private void layoutPageCentered(int[] rect, int[] rect2, int[] rect3, boolean centered) {
        int[] scrollOffset = new int[2];
        int pageNum = currentIndex;
        int pageIdx = pageIndices[pageNum];
        int priorScale = curZoom;
        curZoom = maxZoom;
        if (!drawBorder) {
            loadRects(rect, rect2, rect3);
            ByteReader.applyCeilRectScale(boundsD, boundsC, maxZoom, 0);
            layoutPage(currentIndex, pageIdx, 1);
            ByteReader.copyPoint(scrollOffset, pageRects[pageNum]);
        } else {
            computeTileRect(priorScale, pageRects[pageNum], scrollOffset);
            if (centered) {
                loadRects(rect, rect2, rect3);
                ByteReader.applyCeilRectScale(boundsD, boundsC, maxZoom, 0);
                int paddingV = boundsD[2] - boundsD[3];
                int paddingH = boundsD[3] - boundsD[2];
                // For boundsD 600 by 1000 this moves x by +200 and y by -200.
                scrollOffset[0] += paddingH / 2;
                scrollOffset[1] += paddingV / 2;
                clipRect(cellRects[0], boundsD, scrollOffset, scrollOffset);
                alignRect(scrollOffset, boundsD);
            }
        }
        setPageRect(scrollOffset, pageNum);
    }

    /**
     * Union of all frame entry rectangles, starting from the empty rectangle with width and height
     * -1; a missing entry returns false with bounds left at zero.
     */
    private boolean fillBounds(int[] bounds) {
        ByteReader.setRect(bounds, 0, 0, 0, 0);
        int[] union = new int[4];
        int[] rect = new int[4];
        ByteReader.setRect(union, 0, 0, -1, -1);
        int pageNum = readEntryCount();
        for (int i = 0; i < pageNum; i++) {
            int h_offset = entryOffset(i);
            if (h_offset == 0) {
                return false;
            } else {
                rect[0] = ByteReader.readShortLE(pageData, h_offset + 0);
                rect[1] = ByteReader.readShortLE(pageData, h_offset + 2);
                rect[2] = ByteReader.readShortLE(pageData, h_offset + 4);
                rect[3] = ByteReader.readShortLE(pageData, h_offset + 6);
                ByteReader.clipRectByArray(union, union, rect); // 矩形JOIN
            }
        }
        ByteReader.copyRect(bounds, union);
        return true;
    }

    private void tickAnimation() {
        advanceAnimation();
    }

    /**
     * Same as layoutPageCentered without the axis-swap shift, for a size change that keeps the
     * orientation.
     */
    private void layoutPageFit(int[] rect, int[] rect2, int[] rect3, boolean centered) {
        int[] offset = new int[2];
        int slot = currentIndex;
        int pageIdx = pageIndices[slot];
        int oldZoom = curZoom;
        curZoom = maxZoom;
        if (!drawBorder) {
            loadRects(rect, rect2, rect3);
            ByteReader.applyCeilRectScale(boundsD, boundsC, maxZoom, 0);
            layoutPage(currentIndex, pageIdx, 1);
            ByteReader.copyPoint(offset, pageRects[slot]);
        } else {
            computeTileRect(oldZoom, pageRects[slot], offset);
            if (centered) {
                loadRects(rect, rect2, rect3);
                ByteReader.applyCeilRectScale(boundsD, boundsC, maxZoom, 0);
                clipRect(cellRects[0], boundsD, offset, offset);
                alignRect(offset, boundsD);
            }
        }
        setPageRect(offset, slot);
    }

    private boolean isViewUpdating() {
        return this.host.isUpdating();
    }

    /**
     * Shows the selected hit when its operation is 0, meaning a cell to display. The screen is
     * first cleared with the fill colour (cell flag value 8) or the last frame, the cell's tiles
     * are decoded into topBitmap, and on success the cell is drawn either fitted to the screen
     * (flag value 4) or at its place relative to the slot origin at curZoom.
     */
    private void drawPage() {
        if (this.computeBounds[this.selectedIndex] == 0) {
            int[] pageOffset = new int[4];
            int cellIdx = this.colStates[this.selectedIndex];
            int pageNum = this.currentIndex;
            resetCellDirty();
            byte[] bArr = this.cellDirty;
            bArr[cellIdx] = (byte) (bArr[cellIdx] | 1);
            if ((this.cellFlags[cellIdx] & 8) != 0) {
                ByteReader.drawFilledRect(null, this.document.baseCanvas, this.baseScale, this.boundsC, this.pageBounds, false);
            } else {
                jp.co.telteno.android.bsreader.view.DisplayLayout dispLayout = this.document;
                ByteReader.drawTileLayer(null, dispLayout.thumbBitmap, null, dispLayout.baseCanvas, this.boundsC, this.pageBounds, false);
            }
            if (!loadLayerBitmap()) {
                // A failed decode clears the cell's dirty bit so nothing is drawn.
                bArr[cellIdx] = (byte) (bArr[cellIdx] & ~1);
            }
            int[] rect2 = new int[4];
            int[] pageDiff = new int[2];
            int[] resultRect = new int[4];
            if ((this.cellDirty[cellIdx] & 1) != 0) {
                ByteReader.copyRect(rect2, this.cellRects[cellIdx]);
                int scale;
                if ((4 & this.cellFlags[cellIdx]) != 0) {
                    scale = layoutPage(rect2, pageOffset, resultRect);
                } else {
                    scale = this.curZoom;
                    ByteReader.setRect(pageOffset, 0, 0, rect2[2], rect2[3]);
                    pageDiff[0] = rect2[0] - this.pageRects[pageNum][0];
                    pageDiff[1] = rect2[1] - this.pageRects[pageNum][1];
                    ByteReader.setRect(resultRect, pageDiff[0], pageDiff[1], rect2[2], rect2[3]);
                    // Rounded to nearest: offset 37 at curZoom 150 gives 55.5 + 0.5, so 56.
                    resultRect[0] = (int) (resultRect[0] * this.curZoom / 100.0f + 0.5d);
                    resultRect[1] = (int) (resultRect[1] * this.curZoom / 100.0f + 0.5d);
                    resultRect[2] = (int) (resultRect[2] * this.curZoom / 100.0f + 0.5d);
                    resultRect[3] = (int) (resultRect[3] * this.curZoom / 100.0f + 0.5d);
                }
                boolean isBlank = shouldRenderFull(scale);
                jp.co.telteno.android.bsreader.view.DisplayLayout dispLayout2 = this.document;
                ByteReader.drawBitmapUniform(dispLayout2.baseCanvas, dispLayout2.baseBitmap, dispLayout2.topBitmap, resultRect, pageOffset, scale, isBlank, true);
            }
        }
    }

    /**
     * Chooses the multi-page flag after a load: when off it turns on only with the layout flag
     * hasMoved; when on it stays on unless the document needs conversion, in which case it follows
     * hasMoved. canLoadNext runs on the way and records the current target.
     */
    private void updateFitMode() {
        if (!this.drawBorder) {
            if (!this.hasMoved || !canLoadNext()) {
                return;
            }
        } else if (!this.contentsFile.needsConversion() || !canLoadNext()) {
            return;
        } else {
            this.drawBorder = false;
            if (!this.hasMoved) {
                return;
            }
        }
        this.drawBorder = true;
    }

    private void clearSelection() {
        // drawBorder follows the saved reverse flag. The buffer reaches the blockReader before
        // openPage reads it. A change then raises hasPendingFrame (turned on) or needsRotateUpdate
        // (turned off), and finishTileLoad refuses input while either is set.
        boolean needsLayout = this.headerCache.isReverse();
        boolean layoutChanged = false;
        if (this.drawBorder != needsLayout) {
            this.drawBorder = needsLayout;
            layoutChanged = true;
        }
        BlockReader thumbnailReader = this.blockReader;
        if (thumbnailReader != null) {
            thumbnailReader.setHash(this.headerCache.getBuffer());
        }
        // z true tells openPage to convert the saved origin from the reference orientation.
        openPage(this.headerCache.getPage(), this.headerCache.getPageOffset(), this.headerCache.getParams(), true);
        if (layoutChanged) {
            if (needsLayout) {
                this.hasPendingFrame = true;
            } else {
                this.needsRotateUpdate = true;
            }
        }
    }

    /**
     * Recomputes the minimum scale for a newly loaded page. Documents needing conversion without
     * the layout flag lock gestures and show maxZoom. Otherwise a zoom above max drops the saved
     * zoom, a zoom at max restores a saved one, and a zoom below max is rescaled to the new
     * minimum by updateZoom. At the minimum in multi-page mode advanceLoad may leave that mode.
     */
    private void resetTileState() {
        this.gestureHandler.setGesturesEnabled(true);
        int scale = computeFitScale();
        if (this.contentsFile.needsConversion() && !this.hasMoved) {
            this.gestureHandler.setGesturesEnabled(false);
            this.curZoom = this.maxZoom;
            this.host.defaultScale = this.maxZoom;
            ByteReader.applyCeilRectScale(this.boundsD, this.boundsC, this.maxZoom, 0);
        } else {
            int previousScale = this.host.getScaleMIN();
            if (this.curZoom > this.maxZoom) {
                this.scrollX = 0;
            } else if (this.curZoom == this.maxZoom) {
                if (this.scrollX != 0) {
                    this.curZoom = this.scrollX;
                    previousScale = this.scrollY;
                    this.scrollX = 0;
                    updateZoom(scale, previousScale);
                }
            } else {
                updateZoom(scale, previousScale);
            }
        }
        if (this.curZoom == scale && this.drawBorder) {
            advanceLoad();
        }
        this.host.setScaleMIN(scale);
    }

    private void notifyRenderStart() {
        if (this.blockReader != null && this.blockReader.hasData()) {
            jp.co.telteno.android.bsreader.flag.IntHolder hdrPage = new jp.co.telteno.android.bsreader.flag.IntHolder(this.bestIndex);
            jp.co.telteno.android.bsreader.flag.IntHolder hdrOffset = new jp.co.telteno.android.bsreader.flag.IntHolder(this.bestOffset);
            boolean result = this.blockReader.readBlock(hdrPage, hdrOffset, this.pageData, this.tableOffset);
            // The IntHolder values are copied back only on success, so a failed read leaves
            // bestIndex and bestOffset unchanged.
            if (result) {
                this.bestIndex = hdrPage.getValue();
                this.bestOffset = hdrOffset.getValue();
            }
        }
    }

    /**
     * Compares the viewport size with cell 0: 1 when the view is larger on both axes, 2 when only
     * wider, 3 when only taller, 0 otherwise.
     */
    private int findClosestSide(int[] rect) {
        int[] rect2 = new int[4];
        ByteReader.copyRect(rect2, this.cellRects[0]);
        if (rect2[2] < rect[2] && rect2[3] < rect[3]) {
            return 1;
        } else {
            if (rect2[2] < rect[2]) {
                return 2;
            }
            return rect2[3] < rect[3] ? 3 : 0;
        }
    }

    /**
     * Given the multi-page flag from before a load, raises hasPendingFrame if the mode was turned
     * on or needsRotateUpdate if it was turned off; no change leaves both alone.
     */
    private void setSpreadMode(boolean shouldTransition) {
        if (shouldTransition != this.drawBorder) {
            if (this.drawBorder) {
                this.hasPendingFrame = true;
            } else {
                this.needsRotateUpdate = true;
            }
        }
    }

    /**
     * Key handling inside the link loop: 101 and 102 step back and forward through the recorded
     * hits, 105 and 202 run the selected hit's operation (or step on when it has none), and 103,
     * 104 and 201 leave. Leaving restores the last frame and clears the loop's process; 103 and
     * 104 are kept in animStep for replay by the outer dispatcher. Returns false while an effect
     * is queued.
     */
    private boolean handleKeyEvent() {
        boolean result = true;
        if (this.finished) {
            return false;
        }
        int keyCode = this.host.getKeyCode();
        boolean z;
        switch (keyCode) {
            case 101:
                if (!previousStep()) {
                    drawOverlay();
                    selectPage(getPageCount() - 1, false);
                }
                z = true;
                break;
            case 102:
                if (!advancePage()) {
                    drawOverlay();
                    selectPage(getPageCount() - 1, false);
                }
                z = true;
                break;
            case 103:
            case 104:
                drawOverlay();
                this.dirty = true;
                this.animStep = this.host.getKeyCode();
                selectPage(getPageCount() - 1, false);
                z = true;
                break;
            case 105:
            case 202:
                if (!isRowActive()) {
                    if (!advancePage()) {
                        drawOverlay();
                        selectPage(getPageCount() - 1, false);
                    }
                    z = true;
                } else if (isTileHit(this.loadPageRect[this.selectedIndex])) {
                    applyOperation(this.bestIndex, this.bestOffset);
                    int operation = this.bestIndex;
                    // Operations 12 and 14 load another page, so the link loop ends after them.
                    if (operation == 12 || operation == 14) {
                        drawOverlay();
                        selectPage(getPageCount() - 1, false);
                    }
                    z = true;
                } else {
                    z = false;
                }
                break;
            case 201:
                drawOverlay();
                selectPage(getPageCount() - 1, false);
                z = true;
                break;
            default:
                z = false;
                break;
        }
        // A scroll gesture with no key and no gesture still in progress also ends the loop,
        // leaving it to the outer loop.
        if ((this.gestureHandler.scrollingUp || this.gestureHandler.scrollingDown) && hasPage(getPageCount() - 1) && !this.gestureHandler.isHandling() && this.host.getKeyCode() == 0) {
            drawOverlay();
            selectPage(getPageCount() - 1, false);
        } else {
            result = z;
        }
        commitFrame();
        return result;
    }

    /**
     * Returns true while a dialog is showing, after dropping menu, key and scroll input so nothing
     * queues behind it. Otherwise it polls the dialog result (-1 for none) and acts by dialog
     * index: 3 goes to the first page on result 1 and otherwise exits with autoAdvance, 5 resets
     * the view, 9 opens page number result, and 13 exits with autoAdvance.
     */
    private boolean isLinkPending() {
        if (this.host.dialogController.isDialogShowing()) {
            this.host.clearActionOptionMenuCode();
            this.host.resetKeyCode();
            this.gestureHandler.scrollingDown = false;
            this.gestureHandler.scrollingUp = false;
            return true;
        }
        int dialogResult = this.dialogHandler.handleDialogResult();
        switch (dialogResult) {
            case -1:
                return false;
            default:
                switch (this.host.getDialogIndex()) {
                    case 3:
                        switch (dialogResult) {
                            case 1:
                                if (!gotoPage(0)) {
                                    selectPage(getPageCount() - 1, false);
                                }
                                break;
                            default:
                                selectPage(getPageCount() - 1, false);
                                this.autoAdvance = true;
                                break;
                        }
                        break;
                    case 5:
                        this.host.resetViewKeepState();
                        break;
                    case 9:
                        gotoPage(dialogResult);
                        break;
                    case 13:
                        selectPage(getPageCount() - 1, false);
                        this.autoAdvance = true;
                        break;
                }
                setLoading(true);
                jp.co.telteno.android.bsreader.dialog.DialogManager.resetResult();
                this.host.setDialogIndex(0);
                return true;
        }
    }

    /**
     * In multi-page mode only: shows the arrows for 1000 ms and records for each direction what
     * findFreeDirection reports from slot startFrame.
     */
    private void startAnimation(int startFrame) {
        if (this.drawBorder) {
            this.lastTickTime = System.currentTimeMillis() + 1000L;
            for (int i = 0; i < 4; i++) {
                this.cellSides[i] = (short) findFreeDirection(i, null, startFrame);
            }
            setLoading(true);
        }
    }

    /**
     * Finds the frame entry whose clamped viewport origin is nearest, by straight-line distance,
     * to the shown origin; at the minimum scale each candidate starts from 0, 0 so only centring
     * moves it. The scan stops at the first unreadable entry and falls back to the last entry when
     * none was measured.
     */
    private int getCurrentLayer() {
        int bestIndex = -1;
        int[] pageOffset = new int[2];
        int[] resultRect = new int[4];
        pageOffset[0] = this.pageRects[this.currentIndex][0];
        pageOffset[1] = this.pageRects[this.currentIndex][1];
        float bestScore = -1.0f;
        for (int i = 0; i < this.pageCount2; i++) {
            boolean layoutResult;
            if (findEntryOffset(i) != 0) {
                layoutResult = placeFrom(i, resultRect);
            } else {
                layoutResult = readPageRect(i, resultRect);
                ZoomController.moveAndRestore(resultRect, this.boundsC, this.maxZoom, this.curZoom);
            }
            if (!layoutResult) {
                break;
            }
            int[] res = new int[4];
            ByteReader.copyRect(res, this.boundsD);
            if (this.curZoom == this.host.getScaleMIN()) {
                resultRect[0] = 0;
                resultRect[1] = 0;
            }
            clipRect(this.cellRects[0], res, resultRect, resultRect);
            alignRect(resultRect, res);
            float dx = resultRect[0] - pageOffset[0];
            float dy = resultRect[1] - pageOffset[1];
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            if (bestScore == -1.0f || bestScore > dist) {
                bestIndex = i;
                bestScore = dist;
            }
        }
        if (bestIndex == -1) {
            bestIndex = this.pageCount2 - 1;
        }
        return bestIndex;
    }

    /**
     * Main key and menu dispatcher of the render loop, returning whether anything ran. It does
     * nothing while an effect is queued or a mode switch or rotation is pending, and only clears
     * the key during scroll gestures. Codes 101-105 move: in multi-page mode by small steps with
     * page changes at the ends, otherwise by frame entries with animation. Codes 203-207 open the
     * contents dialog, the page dialog, the zoom loop, the whole-page toggle and the multi-page
     * toggle.
     */
    private boolean finishTileLoad() {
        if (this.finished) {
            return false;
        }
        if (this.hasPendingFrame || this.needsRotateUpdate) {
            return false;
        }
        if (this.host.isRotationExec()) {
            return false;
        }
        if (this.gestureHandler.scrollingUp || this.gestureHandler.scrollingDown) {
            commitFrame();
            return false;
        }
        int processKey = this.host.getKeyCode();
        boolean changed = false;
        switch (processKey) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
                if (this.drawBorder) {
                    switch (processKey) {
                        case 101:
                        case 104:
                            // 101 maps to direction 1 and 104 to 0; when no move is possible a
                            // saved sub-page state is restored first, else the previous page
                            // opens, or the next one for single-page contents.
                            if (!toggleDirection(processKey == 101 ? 1 : 0)) {
                                if (PageTable.hasEntries(this.pageTable)) {
                                    reloadCurrentPage();
                                } else if (!this.flipped) {
                                    downloadPage();
                                    if (!canLoadNext()) {
                                        beginTransition();
                                    }
                                } else if (!goToNextPage() && !canLoadNext()) {
                                    beginTransition();
                                }
                            }
                            changed = true;
                            break;
                        case 102:
                        case 103:
                            // 103 maps to direction 2 and 102 to 3, with the page change mirrored.
                            if (!toggleDirection(processKey != 102 ? 2 : 3)) {
                                if (PageTable.hasEntries(this.pageTable)) {
                                    reloadCurrentPage();
                                } else if (!this.flipped) {
                                    if (!goToNextPage() && !canLoadNext()) {
                                        beginTransition();
                                    }
                                } else {
                                    downloadPage();
                                    if (!canLoadNext()) {
                                        beginTransition();
                                    }
                                }
                            }
                            changed = true;
                            break;
                        case 105:
                            if (runScrollLoop(false)) {
                                setLoading(true);
                            }
                            changed = true;
                            break;
                    }
                } else {
                    getTileLayer(processKey);
                    switch (processKey) {
                        case 101:
                            // The previous view goes into the back slot; when it is ready the move
                            // animates, otherwise a saved state is restored or the previous page
                            // opens.
                            prefetchPage();
                            if (prepareTransition(1)) {
                                setDirty(true);
                                this.pageTurned = true;
                            } else if (!PageTable.hasEntries(this.pageTable)) {
                                downloadPage();
                            } else {
                                reloadCurrentPage();
                            }
                            changed = true;
                            break;
                        case 102:
                            onPageAction();
                            changed = true;
                            break;
                        case 105:
                            if (runScrollLoop(false)) {
                                setLoading(true);
                                // forceRedraw, set by findHitTarget from its back flag, makes this
                                // key go on to the next view after the link loop.
                                if (!this.forceRedraw) {
                                    changed = true;
                                    break;
                                }
                                this.forceRedraw = false;
                            }
                            onPageAction();
                            changed = true;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 203:
                jp.co.telteno.android.bsreader.bookmark.BookmarkEntry dCurrentImage = buildImage();
                // Result 1 opens the chosen page (through the navigator when there is one), 3
                // restores the latest saved position and 4 leaves the viewer without auto advance.
                int dialogResult = this.dialogHandler.submitContents(dCurrentImage);
                this.host.waitForPendingUpdate();
                switch (dialogResult) {
                    case 1:
                        PageNavigator pages = this.pageNavigator;
                        gotoPage(pages != null ? pages.pageOffset(this.dialogHandler.getLastResult(), this.dialogHandler.getDialogStyle(), this.dialogHandler.getDialogOption()) : this.dialogHandler.getDialogStyle() - 1);
                        break;
                    case 3:
                        handleSelection(null);
                        break;
                    case 4:
                        this.autoAdvance = false;
                        selectPage(getPageCount() - 1, false);
                        this.host.resetViewKeepState();
                        break;
                    default:
                        break;
                }
                setLoading(true);
                changed = true;
                break;
            case 204:
                if (!this.contentsFile.isCoverPage() && this.dialogHandler.showPageDialog(this.currentPage)) {
                    setLoading(true);
                }
                changed = true;
                break;
            case 205:
                if (!this.contentsFile.needsConversion() || this.hasMoved) {
                    if (this.zoomController != null && this.zoomController.runZoomLoop()) {
                        setLoading(true);
                        invalidateView();
                    }
                    changed = true;
                    break;
                }
                break;
            case 206:
                fitWhole();
                changed = true;
                break;
            case 207:
                if (throttlePassed()) {
                    advanceLoad();
                    changed = true;
                    break;
                }
                changed = false;
                break;
        }
        // A handler that set dirty gets its animStep replayed as the next key.
        if (this.dirty) {
            this.dirty = false;
            applyKeyCode(this.animStep);
        } else {
            commitFrame();
        }
        return changed;
    }

    /**
     * Rescales the distance below maxZoom by the ratio of the new span to the old: step = (max -
     * zoom) * (max - cur) / (max - limit). With max 200, new minimum 100, cur 150 and old minimum
     * 50, step is 5000 / 150 = 33, giving 167. A step of 0 stores cur and limit in scrollX and
     * scrollY for resetTileState to restore later.
     */
    private void updateZoom(int zoom, int limit) {
        int maxZoom = this.maxZoom;
        int curZoom = this.curZoom;
        double scaled = (float) ((maxZoom - zoom) * (maxZoom - curZoom)) / (maxZoom - limit);
        int step = (int) (scaled + 0.5);
        if (step == 0) {
            this.scrollX = curZoom;
            this.scrollY = limit;
        } else {
            this.scrollX = 0;
        }
        int newZoom = maxZoom - step;
        this.curZoom = newZoom;
        this.host.defaultScale = newZoom;
        ByteReader.applyCeilRectScale(this.boundsD, this.boundsC, newZoom, 0);
    }

    /**
     * Depth of the host's process stack; getPageCount() - 1 is the process pushed last, which the
     * loops watch through hasPage.
     */
    private int getPageCount() {
        return this.host.getProcSP();
    }

    /**
     * Loads content page targetPage as the base data: the cached block is copied into a fresh
     * array, and for exact format 5.0 the block is a container whose entry 0 becomes pageData
     * while the whole container stays in backupHeader. parseHeader then reads the layout; any
     * failure returns false.
     */
    private boolean canStartLoad(int targetPage) {
        this.pageData = null;
        System.gc();
        byte[] tmpBuf = this.bitmapSource.readBlock(targetPage);
        if (tmpBuf == null) {
            return false;
        }

        this.pageData = new byte[tmpBuf.length];

        System.arraycopy(tmpBuf, 0, this.pageData, 0, tmpBuf.length);

        if (this.contentsFile.isExactVersion(5, 0)) {
            this.backupHeader = pageData;
            Object[] result = ScrambleDecoder.indexEntries(this.backupHeader);
            int[] sizes   = (int[]) result[0];
            int[] offsets = (int[]) result[1];

            if (!isEntryInRange(sizes, offsets, 0, pageData.length)) {
                return false;
            }

            byte[] buf = new byte[sizes[0]];
            System.arraycopy(pageData, offsets[0], buf, 0, sizes[0]);
            pageData = buf;
        }

        if (!parseHeader(this.pageData)) {
            return false;
        }
        return true;
    }

    /**
     * Op 14: enters a sub-page after pushing the current state onto pageTable. The saved state
     * holds the handled bit set, the selected link code, the slot's entry, its origin converted to
     * the reference orientation, and the argument minus one through setSize. It is skipped when
     * the argument exceeds the table's page count or a rotation runs, and touch and rotation are
     * held off while the sub-page loads.
     */
    private void rotatePage(int currentPageCount) {
        PageTable pageTable = this.pageTable;

        if (pageTable == null || currentPageCount > pageTable.getPageCount()) {
            return;
        }

        // flag check
        if (this.host.isRotationExec()) {
            return;
        }

        // The multi-page state is captured before loadPageWithGate so a change can be detected
        // afterwards.
        boolean temp_draw_multi_page_flag = this.drawBorder;

        this.host.setRotationWaitProcess(true);
        this.gestureHandler.resetAndSetTouch(false);

        // Save current page rectangle in the buffer.
        System.arraycopy(this.compressedBuffer, 0, this.pageTable.data, pageTable.getOpenCount() * 108, 108);
        // Add current page rectangle id.
        int pageCount = this.pageTable.getPendingCount();

        pageTable = this.pageTable;
        // Each saved state takes a 108-byte slot of pageTable.data at the open count, holding
        // compressedBuffer with its handled-entry bits; reloadCurrentPage copies the same slot
        // back. The selected entry's code stored here becomes hitIndex on restore.
        pageTable.values[pageCount] = this.loadPageRect[this.selectedIndex];

        // Get the page image's id to set the file name.
        pageTable.setId(pageCount, this.pageIndices[currentIndex]);

        // Set the position information.
        int[] rect = new int[2];
        ByteReader.copyPoint(rect, this.pageRects[currentIndex]);
        this.applyEdge(this.pageIndices[currentIndex], rect);
        ByteReader.copyPoint(this.pageTable.table[pageCount], rect);
        pageTable = this.pageTable;
        pageTable.setSize(pageTable.getOpenCount(), currentPageCount - 1);

        this.pageTable.acquirePage();

        boolean isSwitchRequired = loadPageWithGate(
                this.pageTable.resolveIndex(this.currentPage), false
        );

        if (isSwitchRequired) {
            this.layoutPage(this.currentIndex, 0, 1);
            this.updateFitMode();
            this.pageDone[this.currentIndex] = true;

            this.applyRotation(true);

            this.selectNextPage();
            this.scanForBestMatch();
            this.updateRedrawFlag();
            this.updateScrollOffset(false);

            // Note which way the multi-page state changed.
            if (this.drawBorder != temp_draw_multi_page_flag) {
                if (this.drawBorder) {
                    this.hasPendingFrame = true;
                } else {
                    this.needsRotateUpdate = true;
                }
            }

            this.setLoading(true);
        }

        this.gestureHandler.resetAndSetTouch(true);

        this.host.setRotationWaitProcess(false);
    }

    /**
     * Scans frame entries in order, placing each clamped in a viewport at pageRect's origin, and
     * counts those at least 70 percent visible. With direction nonzero it returns the first
     * counted entry if it is below startPage, else startPage; with 0 it returns the highest
     * counted entry above startPage. An entry 100 by 200 with 14000 visible counts, since 1400000
     * reaches 1400000.
     */
    private int findBoundaryPage(int startPage, int[] pageRect, int direction) {
        int[] workRect  = new int[4];
        int[] layerRect = new int[4];
        int[] tmpRect   = new int[4];

        ByteReader.copyRect(workRect, this.boundsD);
        workRect[0] = pageRect[0];
        workRect[1] = pageRect[1];

        int currentBoundary = startPage;

        for (int currentIndex = 0; currentIndex < this.pageCount2; ++currentIndex) {
            boolean findFlag = false;

            if (findEntryOffset(currentIndex) != 0) {
                findFlag = placeFrom(currentIndex, layerRect);
            } else {
                findFlag = readPageRect(currentIndex, layerRect);
                ZoomController.moveAndRestore(layerRect, boundsC, this.maxZoom, this.curZoom);
            }

            if (!findFlag) {
                break;
            }

            clipRect(this.cellRects[0], workRect, layerRect, layerRect);
            alignRect(layerRect, workRect);

            if (ByteReader.intersectRect(tmpRect, workRect, layerRect)) {
                int clipped = layerRect[2] * layerRect[3];
                int overlap = tmpRect[2] * tmpRect[3];

                // A page counts when at least 70% of it is visible.
                if (overlap * 100 >= clipped * 70) {
                    if (direction != 0) {
                        if (currentIndex < currentBoundary) {
                            currentBoundary = currentIndex;
                        }
                        return currentBoundary;
                    } else {
                        if (currentIndex > currentBoundary) {
                            currentBoundary = currentIndex;
                        }
                    }
                }
            }
        }

        return currentBoundary;
    }

    /**
     * Loads page data with the host's busy indicator raised; the second argument picks
     * canStartLoad (the full cached block) over loadPlainPage (a container entry or separate
     * file). The indicator is lowered on both outcomes.
     */
    private boolean loadPageWithGate(int version, boolean withEncryption) {
        this.host.postRotation(true);

        boolean result = true;

        if (withEncryption == true) {
            result = this.canStartLoad(version);

        } else {
            result = this.loadPlainPage(version);
        }

        if (!result) {
            this.host.postRotation(false);
            return false;
        }

        this.host.postRotation(false);
        return true;
    }

    /**
     * Pops the last saved sub-page state and returns to it. The base block is read again when the
     * resolved index equals the current page, otherwise the plain entry. The bit set, selected
     * link code, entry and origin are restored, the origin converted back from the reference
     * orientation, and if a link is visible again key 105 is queued to reopen the link loop.
     */
    private void reloadCurrentPage() {
        if (!PageTable.hasEntries(this.pageTable)) {
            return;
        }

        if (this.host.isRotationExec()) {
            return;
        }

        this.host.setRotationWaitProcess(true);
        this.gestureHandler.resetAndSetTouch(false);

        // Drawing state render-single or render-multi.
        boolean temp_draw_multi_page_flag = this.drawBorder;

        // Remove current page rectangles from the list.
        this.pageTable.releasePage();

        int cachedIndex = this.pageTable.resolveIndex(this.currentPage);

        boolean withEncryption = (cachedIndex == this.currentPage);

        boolean isSwitchRequired = this.loadPageWithGate(cachedIndex, withEncryption);

        if (isSwitchRequired) {
            // Restore the page rectangle.
            System.arraycopy(this.pageTable.data, this.pageTable.getOpenCount() * 108, this.compressedBuffer, 0, 108);
            int pageCount = this.pageTable.getPendingCount();
            this.hitIndex = this.pageTable.values[pageCount];

            // Get the page image's id to set the file name.
            int id = this.pageTable.getId(pageCount);

            // Set the position information.
            int[] temp_rect = new int[2];
            ByteReader.copyPoint(temp_rect, this.pageTable.table[pageCount]);
            this.renderPage(id, temp_rect, temp_rect);
            ZoomController.shiftOffsetWide(temp_rect, this.boundsC, this.maxZoom, this.curZoom);

            this.clipRect(this.cellRects[0], this.boundsD, temp_rect, temp_rect);
            this.alignRect(temp_rect, this.boundsD);
            this.setPageRect(temp_rect, this.currentIndex);
            this.layoutPage(this.currentIndex, id, 0);
            this.updateFitMode();

            this.pageDone[this.currentIndex] = true;

            this.applyRotation(true);

            this.selectNextPage();
            this.scanForBestMatch();
            this.updateRedrawFlag();
            this.updateScrollOffset(false);

            // Note which way the multi-page state changed.
            if (this.drawBorder != temp_draw_multi_page_flag) {
                if (this.drawBorder) {
                    this.hasPendingFrame = true;
                } else {
                    this.needsRotateUpdate = true;
                }
            }

            if (this.hitTestPages(false, true)) {
                this.dirty = true;
                this.animStep = 105;
            }
        }

        this.gestureHandler.resetAndSetTouch(true);

        this.host.setRotationWaitProcess(false);
    }

    private void setDirty(boolean flag) {
        this.host.setScroll(flag);
    }

    /**
     * Checks that both arrays cover index and that the entry lies within length; comparing offset
     * with length - size avoids computing offset + size, which could overflow.
     */
    private static boolean isEntryInRange(int[] sizes, int[] offsets, int index, int length) {
        return sizes != null && offsets != null
                && index >= 0 && index < sizes.length && index < offsets.length
                && sizes[index] >= 0 && offsets[index] >= 0
                && offsets[index] <= length - sizes[index];
    }

    /**
     * Loads an alternate image or sub-page entry. For exact format 5.0, index 10000 maps to
     * container entry 1 and 10001 to entry 2, since entry 0 is the base page. Otherwise the data
     * comes from a file named by viewer mode and index and is descrambled with mode 3. entryCount
     * is reset first so no stale hits survive, and the order and dirty tables are rebuilt after
     * parsing.
     */
    private boolean loadPlainPage(int pageIndex) {
        this.entryCount = 0;

        if (this.contentsFile.isExactVersion(5, 0)) {
            int normalized = pageIndex - 10000 + 1;

            Object[] result = ScrambleDecoder.indexEntries(this.backupHeader);
            int[] sizes   = (int[]) result[0];
            int[] offsets = (int[]) result[1];

            if (!isEntryInRange(sizes, offsets, normalized, this.backupHeader.length)) {
                return false;
            }

            byte[] buf = new byte[sizes[normalized]];
            System.arraycopy(this.backupHeader, offsets[normalized], buf, 0, sizes[normalized]);

            this.pageData = buf;

        } else {
            this.pageData = null;

            this.host.streamController.reset();
            String fname = ByteReader.buildFileName(
                    this.contentsFile.getViewerMode(),
                    pageIndex,
                    this.host.pageNavigator
            );

            this.pageData = this.host.readData(fname, 528);

            ScrambleDecoder.descramble(
                    this.contentsFile,
                    this.pageData,
                    0,
                    0,
                    3
            );
        }

        if (!this.parseHeader(this.pageData)) {
            return false;
        }

        this.initOrderTable();
        this.resetCellDirty();

        return true;
    }

    /**
     * Viewport origin that puts the view in a corner of fromRect: 0 top right, 1 top left, 2
     * bottom left, 3 bottom right; other values give 0, 0. fromRect 0, 0, 1000, 1500 with a 400 by
     * 600 view and dir 0 gives 600, 0.
     */
    private void computeAlignedPosition(int dir, int[] fromRect, int[] toRect) {
        toRect[0] = 0;
        toRect[1] = 0;

        // desired size
        int[] rect = new int[4];
        ByteReader.copyRect(rect, this.boundsD);

        switch (dir) {
            case 0:
                toRect[0] = fromRect[0] + fromRect[2] - rect[2];
                toRect[1] = fromRect[1];
                break;

            case 1:
                toRect[0] = fromRect[0];
                toRect[1] = fromRect[1];
                break;

            case 2:
                toRect[0] = fromRect[0];
                toRect[1] = fromRect[1] + fromRect[3] - rect[3];
                break;

            case 3:
                toRect[0] = fromRect[0] + fromRect[2] - rect[2];
                toRect[1] = fromRect[1] + fromRect[3] - rect[3];
                break;
        }
    }

    /**
     * Flag byte at offset 10 of a 4.0 frame entry, 0 for older formats; updateRedrawFlag tests its
     * bit value 1.
     */
    private int readTagValue(int slotIndex) {
        if (!this.contentsFile.isAtLeast(4, 0)) {
            return 0;
        }

        int offset = this.entryOffset(slotIndex);
        if (offset == 0) {
            return 0;
        }
        return ByteReader.readUnsignedByte(this.pageData, offset + 10);
    }

    /**
     * Returns true while the multi-page arrows have a deadline; once it passes, the deadline
     * clears and a redraw hides them. Returns false when there is none.
     */
    private boolean checkBusy() {
        if (this.drawBorder == false || this.lastTickTime == 0) {
            return false;
        }
        if (System.currentTimeMillis() > this.lastTickTime) {
            this.lastTickTime = 0;
            this.setLoading(true);
        }
        return true;
    }

    private void setLoading(boolean flag) {
        this.host.setUpdate(flag);
    }

    /**
     * Viewport origin that shows frame entry page: the entry rectangle, adjusted by placeFrom or
     * converted to the current zoom, is clamped into the page and centred where needed; rect
     * changes only on success.
     */
    private boolean placeAt(int page, int[] rect) {
        int[] workRect = new int[4];
        boolean found = false;
        if (this.findEntryOffset(page) != 0) {
            found = this.placeFrom(page, workRect);

        } else {
            found = this.readPageRect(page, workRect);
            ZoomController.moveAndRestore(workRect, this.boundsC, this.maxZoom, this.curZoom);
        }
        if (found) {
            int[] clipRect = new int[4];
            ByteReader.copyRect(clipRect, this.boundsD);
            this.clipRect(this.cellRects[0], clipRect, workRect, workRect);
            this.alignRect(workRect, clipRect);
            ByteReader.setPoint(rect, workRect[0], workRect[1]);
            return true;
        }
        return false;
    }

    /**
     * Next view when zoomed in: finds the last entry at least 70 percent visible from the shown
     * origin, places the one after it, and returns its index + 1, or 0 when the last entry is
     * already visible.
     */
    private int findNextPlacement( int[] rect ){
        int result;
        int startPosition;
        int pageValue;

        int[] calcP = new int[ 2 ];

        // Obtain the starting position.
        pageValue = this.pageIndices[ this.currentIndex ];
        // Obtain the reference point.
        ByteReader.copyPoint( calcP, this.pageRects[ this.currentIndex ] );
        // Find the last page that is visible from the reference point.
        startPosition = this.findBoundaryPage( pageValue, calcP, 0 );
        // Determine the next page.
        ++startPosition;
        // If this is not the last page ...
        if( startPosition < this.pageCount2 ){
            // Get the position of the next page.
            this.placeAt( startPosition, rect );
        } else {
            startPosition = -1;
        }
        result = startPosition + 1;
        return result;
    }

    /**
     * Rectangle of frame entry navRow for the current zoom. Entries with an extra record in
     * findEntryOffset's table supply an x, y offset and a fitting byte: the media rectangle is the
     * content's minimum size at that offset and the clip its maximum size, both from the entry
     * origin, and computeScaledClip fits the view into them. Other entries are converted with
     * moveAndRestore.
     */
    private boolean placeFrom(int navRow, int[] rect) {
        if (navRow < 0 || navRow >= this.pageCount2) {
            return false;
        }
        if (!this.readPageRect(navRow, rect)) {
            return false;
        }

        int startOffset = this.findEntryOffset(navRow);
        if (startOffset != 0) {
            int[] page = new int[4];
            int[] media = new int[4];
            int[] clip = new int[4];

            int[] callback = new int[2];

            int liberty = ByteReader.readUnsignedByte(this.pageData, startOffset + 4);

            int[] tempRect = new int[4];
            ByteReader.copyRect(tempRect, this.boundsD);

            ByteReader.setRect(page, 0, 0, tempRect[2], tempRect[3]);
            media[0] = ByteReader.readShortLE(this.pageData, startOffset + 0);
            media[1] = ByteReader.readShortLE(this.pageData, startOffset + 2);
            media[2] = this.contentsFile.getMinWidth();
            media[3] = this.contentsFile.getMinHeight();
            ByteReader.setRect(clip, 0, 0, this.contentsFile.getMaxWidth(), this.contentsFile.getMaxHeight());
            ByteReader.setRect(media, rect[0] + media[0], rect[1] + media[1], media[2], media[3]);
            ByteReader.setRect(clip, rect[0], rect[1], clip[2], clip[3]);

            // When fitRect fails, rect keeps the values from readPageRect; moveAndRestore runs only
            // on the other branch.
            if (ByteReader.computeScaledClip(page, media, clip, liberty, callback)) {
                rect[0] = callback[0];
                rect[1] = callback[1];
                rect[2] = page[2];
                rect[3] = page[3];
            }
        } else {
            ZoomController.moveAndRestore(rect, this.boundsC, this.maxZoom, this.curZoom);
        }

        return true;
    }

    /**
     * Runs auto entries (table 16) that come into view, in normal mode only. Entries are walked
     * from last to first, skipping those whose bit is set; an unlayered entry needs half its area
     * in view, a layered one needs the slot's entry to equal layer - 1. Matches get their bit set,
     * and a layered match stops the scan. Only the last entry examined decides whether its
     * operation runs.
     */
    private boolean scanForBestMatch() {
        if (this.drawBorder) {
            return false;
        }

        int lastAction = this.getLastActionValue();
        if (lastAction == 0) {
            return false;
        }

        int[] view   = new int[4];
        int[] page   = new int[4];
        int[] overlap = new int[4];

        boolean out   = false;
        boolean in    = false;

        ByteReader.setRect(view, 0, 0, this.boundsD[2], this.boundsD[3]);
        this.bestIndex = 0;
        this.bestOffset  = 0;
        this.currentLayer    = 0;

        for (int j = lastAction - 1; j >= 0; --j) {
            // Skip entries that are already marked.
            if (!ByteReader.testBit(this.compressedBuffer, 0, j)) {
                this.readBoundsAt(j, page);
                this.mapRectToScreen(page, page, this.currentIndex);

                out = ByteReader.intersectRect(overlap, view, page);
                if (out) {
                    int m  = page[2] * page[3];
                    int k  = overlap[2] * overlap[3];

                    this.testFlag16(j);

                    if (this.currentLayer == 0) {
                        if (k >= m / 2) {
                            in = true;
                        } else {
                            in = false;
                        }
                    } else {
                        if (this.pageIndices[this.currentIndex] == this.currentLayer - 1) {
                            in = true;
                        } else {
                            in = false;
                        }
                    }

                    if (in) {
                        // Mark the entry as handled.
                        ByteReader.setBit(this.compressedBuffer, 0, j, true);
                        if (this.currentLayer != 0) {
                            break;
                        }
                    }
                }
            }
        }

        if (this.bestIndex != 0 && in) {
            return this.applyOperation(this.bestIndex, this.bestOffset);
        }

        return false;
    }

    /**
     * Menu handling for one solution option, switching on command ordinals. Command 4 breaks out
     * so the overlay is restored and the loop's process cleared; the other handled commands clear
     * the menu code and return.
     */
    private void handleOptionMenu() {
        int request = this.host.getActionOptionMenuCode();
        if (request < 0) {
            return;
        }

        MenuCommand[] commands = MenuCommand.values();
        int command = commands[request].ordinal();

        switch (command) {
            case 3: {
                BookmarkEntry bookmark = this.buildImage();
                this.dialogHandler.submitContents(bookmark);
                this.host.clearActionOptionMenuCode();
                return;
            }
            case 4:
                break;

            case 13:
            case 14:
                this.drawOverlay();
                this.selectPage((getPageCount() - 1), false);
                return;

            case 12:
                this.jumpToLink(1, true);
                this.host.postPendingUrl(LocaleText.localizedTitle(DialogText.BOOKMARK_SAVE_DIALOG_UPDATE_MESSAGE));
                this.host.clearActionOptionMenuCode();
                return;

            case 15:
            case 16:
            case 17:
                this.dialogHandler.submitSettings(commands[request]);
                this.host.clearActionOptionMenuCode();
                return;

            case 11:
                this.autoAdvance = false;
                this.selectPage((getPageCount() - 1), false);
                this.host.resetViewKeepState();
                this.host.clearActionOptionMenuCode();
                return;

            case 19:
                this.host.setRotationable(false);
                this.activityContext.onStateChanged(this.document.getOrientation());
                this.host.clearActionOptionMenuCode();
                return;

            case 18:
                this.host.setRotationable(true);
                this.activityContext.onViewerStart();
                this.host.clearActionOptionMenuCode();
                return;

            default:
                this.host.clearActionOptionMenuCode();
                return;
        }

        // Menu 4 draws the overlay without clearing the menu code.
        this.drawOverlay();
        this.selectPage((getPageCount() - 1), false);
    }

    /**
     * Width byte at offset 8 of a 4.0 frame entry; prepareTransition turns it into a step count.
     */
    private int getWidthTag(int slotIndex) {
        if (!this.contentsFile.isAtLeast(4, 0)) {
            return 0;
        }

        int offset = this.entryOffset(slotIndex);
        if (offset == 0) {
            return 0;
        }
        return ByteReader.readUnsignedByte(this.pageData, offset + 8);
    }

    /**
     * Stores an origin in the back slot and marks it ready; -1 keeps the slot's entry.
     */
    private void switchToSlot(int[] arg4, int targetSlot) {
        int back = this.currentIndex ^ 1;

        this.setPageRect(arg4, back);

        if (targetSlot != -1) {
            this.pageIndices[back] = targetSlot;
        }
        this.pageDone[back] = true;
    }

    /**
     * Like showSegmentText but hands the text to the mail check, without the filter.
     */
    private void decodeTextBuffer(int pageIndex) {
        if (this.loadSegment(pageIndex)) {
            String decodeData = null;

            try {
                decodeData = new String(this.chunkData, 0, this.byteCount);
            } catch( Exception e ){}

            if (decodeData != null) {
                this.dialogHandler.startMailCheck(decodeData);
            }

            this.chunkData = null;
        }
    }

    /**
     * Appends a hit unless it has operation 0 and another operation-0 hit already shows the same
     * cell. A hit whose code matches hitIndex becomes the selection, restoring it after a reload.
     */
    private void recordHit(int code, int flag, int param) {
        if (flag == 0) {
            for (int j = 0; j < this.entryCount; ++j) {
                if (
                    this.computeBounds[j] == 0 &&
                    this.colStates[j] == param
                ) {
                    return;
                }
            }
        }

        if (this.hitIndex == code) {
            this.selectedIndex = this.entryCount;
        }

        this.loadPageRect[this.entryCount] = (byte) code;
        this.computeBounds[this.entryCount] = (byte) flag;
        this.colStates[this.entryCount] = (byte) param;

        ++this.entryCount;
    }

    /**
     * Height byte at offset 9 of a 4.0 frame entry; updateScrollOffset turns it into a delay.
     */
    private int getHeightTag(int arg5) {
        int rv = 0;

        if (!this.contentsFile.isAtLeast(4, 0)) {
        }
        else {
            int pos = this.entryOffset(arg5);

            if (pos == 0) {
            }
            else {
                rv = ByteReader.readUnsignedByte(this.pageData, pos + 9);
            }
        }

        return rv;
    }

    /**
     * Next view at full-page zoom, reading right to left and top to bottom. The view steps left by
     * its width less 10; at the left edge it returns to the right edge one row down, clamped to
     * the bottom; at the bottom it moves to the next entry's top right. Returns entry + 1, or 0
     * past the last entry. A 400-wide view at x 600 on an entry spanning 0 to 1000 moves to 210,
     * then to 0.
     */
    private int layoutNextSlot( int[] rect, int slot ){
        int pos;
        int[] calcC = new int[ 4 ];

        // Obtain the starting position.
        pos = this.pageIndices[ slot ];
        // Get the page rectangle.
        if( this.findEntryOffset( pos ) != 0 ){
            this.placeFrom( pos, calcC );
        } else {
            this.readPageRect( pos, calcC );
            ZoomController.moveAndRestore(
                    calcC,
                    this.boundsC,
                    this.maxZoom,
                    this.curZoom
                    );
        }
        // Copy the current position.
        ByteReader.copyPoint( rect, this.pageRects[ slot ] );
        // Copy the view size.
        int[] calcB = new int[ 4 ];
        ByteReader.copyRect( calcB, this.boundsD );
        // Convert the page rectangle to view coordinates.
        this.clipRect( this.cellRects[ 0 ], calcB, calcC, calcC );
        this.alignRect( calcC, calcB );
        // Step sizes: the view size less 10 pixels.
        int countX = calcB[ 2 ] - 10;
        int countY = calcB[ 3 ] - 10;

        // At or left of the page's left edge.
        if( rect[ 0 ] <= calcC[ 0 ] ){
            // Not yet at the bottom of the page.
            if( rect[ 1 ] + calcB[ 3 ] < calcC[ 1 ] + calcC[ 3 ] ){
                // Go back to the right edge.
                rect[ 0 ] = calcC[ 0 ] + calcC[ 2 ] - calcB[ 2 ];
                // Step down, clamped to the bottom of the page.
                if( rect[ 1 ] + calcB[ 3 ] + countY > calcC[ 1 ] + calcC[ 3 ] ){
                    if( calcC[ 3 ] >= calcB[ 3 ] ){
                        rect[ 1 ] = calcC[ 1 ] + calcC[ 3 ] - calcB[ 3 ];
                    } else {
                        rect[ 1 ] = calcC[ 1 ];
                    }
                } else {
                    rect[ 1 ] += countY;
                }
            } else {
                // Move to the next page.
                ++pos;
                if( this.pageCount2 == pos ){
                    return 0;
                }

                if( this.findEntryOffset( pos ) != 0 ){
                    this.placeFrom( pos, calcC );
                } else {
                    this.readPageRect( pos, calcC );
                    ZoomController.moveAndRestore(
                            calcC,
                            this.boundsC,
                            this.maxZoom,
                            this.curZoom
                            );
                }
                // Start at the top right of the next page.
                if( calcC[ 2 ] >= calcB[ 2 ] ){
                    rect[ 0 ] = calcC[ 0 ] + calcC[ 2 ] - calcB[ 2 ];
                } else {
                    rect[ 0 ] = calcC[ 0 ];
                }
                rect[ 1 ] = calcC[ 1 ];
            }
        } else {
            // Step left, clamped to the page's left edge.
            if( rect[ 0 ] - countX < calcC[ 0 ] ){
                rect[ 0 ] = calcC[ 0 ];
            } else {
                rect[ 0 ] -= countX;
            }
        }
        this.clipRect( this.cellRects[ 0 ], calcB, rect, rect );
        this.alignRect( rect, calcB );
        return pos + 1;
    }

    /**
     * Moves the selection to the next hit after restoring the last frame; false when the list is
     * exhausted.
     */
    private boolean advancePage() {
        ByteReader.drawTileLayer( null,
                this.document.thumbBitmap,
                null,
                this.document.baseCanvas,
                this.boundsC,
                this.pageBounds,
                false );

        ++this.selectedIndex;
        if( this.selectedIndex == this.entryCount ){
            return false;
        }
        this.setLoading( true );
        this.drawPage();
        return true;
    }

    private boolean prepareTransition( int flag ){
        // Turn off scrolling.
        this.setDirty( false );
        // Select the back spread.
        int offset = this.currentIndex;
        int index = offset ^ 1;
        // The back spread must be ready.
        if( this.pageDone[ index ] == false ){
            return false;
        }
        this.swapBuffers();
        int maxView = ByteReader.distance( this.layerOffsets, this.layerRects );
        this.currentStep = 1;
        // Distance 4000 gives 1000 / 48 = 20 steps before clamping to 4..64.
        this.maxSteps = ( maxView >> 2 ) / 48;
        if( this.maxSteps < 4 ){
            this.maxSteps = 4;
        }
        // Set the limit.
        if( this.maxSteps > 64 ){
            this.maxSteps = 64;
        }
        // Flag 0 takes the width tag of the shown slot's entry, 1 that of the back slot, and 2
        // uses only the distance.
        int xSize = 1;
        switch( flag ){
            case 2:
                xSize = 0;
                break;

            case 0:
                offset = this.pageIndices[ offset ];
                xSize = this.getWidthTag( offset );
                break;

            case 1:
                offset = this.pageIndices[ index ];
                xSize = this.getWidthTag( offset );
                break;
            default:
                if( this.maxSteps == 0 ){
                    return false;
                }
                break;
        }
        // If a width tag is set, derive the step count from it.
        if( xSize != 0 ){
            // A tag replaces the clamped count: tag 5 gives 500 / 48 = 10 steps.
            this.maxSteps = ( xSize * 100 ) / 48;
        }
        return true;
    }

    /**
     * Consumes the switched-on notice: with the layout flag it shows the constant-scroll message,
     * otherwise onReset runs.
     */
    private boolean flushPendingUpdate() {
        if (this.hasPendingFrame) {
            this.hasPendingFrame = false;

            if ( this.hasMoved) {
                this.showScrollMessage();
            } else {
                this.onReset();
            }

            this.setLoading(true);

            return true;
        }

        return false;
    }

    private boolean isPageLoaded(int arg4) {
        return this.loadSegment(arg4);
    }

    /**
     * Opens the next content page. A status other than 0 or 1 shows an error; status 0 must pass
     * the stream check first. After startRender the first entry is laid out, the position saved,
     * and the next slot, auto entries, redraw flag and delay set, with any mode change reported.
     * At the last page the navigator moves on or the send dialog opens. Returns true only for that
     * last-page case; false covers both loads and failures.
     */
    private boolean goToNextPage() {
        this.host.postOptionMenuClose();

        int targetPage;
        int alertCode;

        // Flag check.
        if (this.host.isRotationExec()) {
            return false;
        }

        boolean rv = false;

        this.gestureHandler.resetAndSetTouch(false);

        if (this.contentsFile.getContentsSize() - 1 > this.currentPage) {
            this.host.setRotationWaitProcess(true);

            boolean temp_draw_multi_page_flag = this.drawBorder;
            targetPage = this.currentPage + 1;

            alertCode = this.streamController.getValue(targetPage, false);

            if (alertCode != 0 && alertCode != 1) {
                // Display error.
                this.errorHandler.handleError(new StoryException(alertCode));
                this.host.setRotationWaitProcess(false);

                return false;
            }

            if (alertCode == 0) {
                try {
                    this.host.postRotation(true);

                    boolean withNextEncryption = this.streamController.check(targetPage, true);
                    if (!withNextEncryption) {
                        this.gestureHandler.resetAndSetTouch(true);

                        this.host.setRotationWaitProcess(false);

                        return false;
                    }
                } finally {
                    this.host.postRotation(false);
                }
            } else {
                this.host.postRotation(false);
            }
            if (!this.startRender(targetPage)) {
                this.errorHandler.handleError(new StoryException(ErrorCode.ERRCODE_DL));
                this.host.setRotationWaitProcess(false);

                return false;
            }
            this.layoutPage(this.currentIndex, 0, 1);
            this.updateFitMode();
            this.jumpToLink(0, false);
            this.pageDone[this.currentIndex] = true;
            this.refreshTiles();

            this.applyRotation( true );

            this.selectNextPage();
            this.scanForBestMatch();
            this.updateRedrawFlag();
            this.updateScrollOffset(false);
            
            this.setLoading(true);

            this.setSpreadMode(temp_draw_multi_page_flag);

            if (this.gestureHandler.scrollingUp) {
                this.canLoadNext();
            }

            this.host.setRotationWaitProcess(false);
        }
        else {
            PageNavigator pageNav = this.pageNavigator;

            if (pageNav == null || pageNav.getCurrentPage() + 1 >= this.pageNavigator.getPageCount()) {
                this.fitToWidth = false;
                this.delayCounter = 0;
                this.actionType = 0;
                this.dialogHandler.showSendDialogList();
            } else {
                this.jumpToLink(0, true);

                if (this.pageNavigator.navigate(1)) {
                    this.headerCache.setEnabled(false);

                    this.selectPage((getPageCount() - 1), false);
                    this.autoAdvance = true;
                }
            }

            rv = true;
        }

        this.setLoading(true);

        this.gestureHandler.resetAndSetTouch(true);

        return rv;
    }

    /**
     * Transition mode 1: slides right, or up in spread mode.
     */
    private void handleEvent(CanvasPainter painter) {
        if (!this.contentsFile.isSpread()) {
            this.drawSlideRight( painter );
        }
        else {
            this.drawSlideUp( painter );
        }
    }

	// Interpolates the point inside its 10-unit cell at the image scale (fitZoom).
	private void mapCoordinate(int[] point, int[] result)
	{
		// Snaps to the 10-unit cell. For example, point (23, 47) at fitZoom 150 gives cell (20,
		// 40) and an x range of 30..45, so result x = 15 * 3 / 10 + 30 = 34 with integer division.
		// Division truncates toward zero, so negative coordinates snap toward zero.
		int cellX = point[0] / 10 * 10;
		int cellY = point[1] / 10 * 10;
		int scale = this.fitZoom;
		int minX = cellX * scale / 100;
		int minY = cellY * scale / 100;
		int maxX = (cellX + 10) * scale / 100;
		int maxY = (cellY + 10) * scale / 100;
		
		result[0] = (maxX - minX) * (point[0] - cellX) / 10 + minX;
		result[1] = (maxY - minY) * (point[1] - cellY) / 10 + minY;
	}

	/**
	 * When isOrientationChanged is false, converts a saved origin for entry pageIndex into the
	 * layout of the last orientation, switching rectangles and zoom for renderSection and
	 * restoring them after; otherwise the origin is copied unchanged.
	 */
	private void renderPage(int pageIndex, int[] inputRect, int[] outputRect)
	{
		ByteReader.copyPoint(outputRect, inputRect);
		if (!isOrientationChanged())
		{
			int savedZoom = this.curZoom;
			int[] cellRect = new int[4];
			int[] bounds1 = new int[4];
			int[] bounds2 = new int[4];
			
			saveRects(cellRect, bounds1, bounds2);
			this.curZoom = this.maxZoom;
			
			int orientation = this.document.getOrientation();
			this.document.applyForMode(orientation, this.contentsFile, this.boundsC, this.pageBounds, this.viewBounds);
			renderSection(outputRect, pageIndex, this.document.getLastOrientation(), true);
			
			this.curZoom = savedZoom;
			loadRects(cellRect, bounds1, bounds2);
		}
	}

	private void onPageAction()
	{
		// The next view (ready in the back slot) takes precedence over reloading, and reloading takes precedence over
		// advancing.
		if (prepareTransition(0))
		{
			setDirty(true);
			this.actionTaken = false;
		} else if (PageTable.hasEntries(this.pageTable))
		{
			reloadCurrentPage();
		} else 
		{
			goToNextPage();
		}
	}

	/**
	 * With a navigator the position is saved first; locate returning 0 means it handles the
	 * target, and a successful navigate(3) leaves the viewer. Otherwise the navigator's target
	 * page is used. The page opens when it differs from the current one or in viewer mode 1.
	 */
	private boolean gotoPage(int index)
	{
		boolean navigated = false;
		if (this.pageNavigator != null)
		{
			jumpToLink(0, true);
			if (this.pageNavigator.locate(this.currentPage, index) == 0)
			{
				navigated = this.pageNavigator.navigate(3);
				if (navigated)
				{
					this.headerCache.setEnabled(false);
					selectPage(getPageCount() - 1, false);
					this.autoAdvance = true;
					return navigated;
				}
			}
			index = this.pageNavigator.getTargetPage();
		}
		if (index != this.currentPage || this.contentsFile.getViewerMode() == 1)
		{
			navigated = showPage(index, 0, null);
		}
		return navigated;
	}

	/**
	 * Records the shown slot's origin and entry as the next target in activeRect and animDuration,
	 * then returns true.
	 */
	private boolean canLoadNext() {
		ByteReader.copyPoint(this.activeRect, this.pageRects[this.currentIndex]);
		this.animDuration = this.pageIndices[this.currentIndex];
		return true;
	}

	/**
	 * Runs on a rotation: reads the display rotation (reflectively when available) for the host,
	 * switches to multi-page first when sitting at a minimum below maxZoom, relays out, clears the
	 * top process when its kind is 6 or 36 (looking one below a kind 5), resets the scale range
	 * and copies the base image to the side canvas.
	 */
	private void setRendering(boolean z) {
		boolean drawSideBg = false;
		int rotation = 0;
		if (rotationMethod != null)
		{
			try
			{
				Object value = rotationMethod.invoke(this.activityContext.getWindowManager().getDefaultDisplay(), new Object[0]);
				rotation = Integer.parseInt(value.toString());
			}
			catch (IllegalAccessException error)
			{
				error.printStackTrace();
			}
			catch (IllegalArgumentException error)
			{
				error.printStackTrace();
			}
			catch (InvocationTargetException error)
			{
				error.printStackTrace();
			}
		}
		else
		{
			rotation = this.activityContext.getWindowManager().getDefaultDisplay().getOrientation();
		}
		this.host.setRScrlRotation(rotation);
		
		int scaleMin = this.host.getScaleMIN();
		if ((this.curZoom == scaleMin) && (scaleMin != this.maxZoom) && (!this.drawBorder))
		{ 
			advanceLoad();
		}
		
	
		onSpreadChanged(z);
		
		int index = getPageCount() - 1;
		if (this.host.getProcessKind(index) == 5) {
			index--;
		}
		if (this.host.getProcessKind(index) == 6) {
			selectPage(index, false);
		}
		if (this.host.getProcessKind(index) == 36) {
			selectPage(index, false);
		}
		this.host.defaultScale = this.maxZoom;
		
		int fitScale = computeFitScale();
		this.host.setScaleMIN(fitScale);
		
	    ByteReader.drawTileLayer(null, this.document.baseBitmap, null, this.document.sideCanvas, this.boundsC, this.pageBounds, drawSideBg);
	}

	/**
	 * Computes the origin that shows entry pageIndex from srcRect under the given orientation's
	 * layout, writing it back to srcRect. The slot's entry and origin, boundsD, the rectangles and
	 * zoom are saved first and restored after, so nothing else changes.
	 */
	private void renderSection(int[] srcRect, int pageIndex, int orientation, boolean z) {
		int savedIndex = this.currentIndex;
		int[] bounds1 = new int[4];
		int[] bounds2 = new int[4];
		int[] bounds3 = new int[4];
		int[] bounds4 = new int[2];
		int[] bounds5 = new int[4];
		int[] bounds6 = new int[4];
		int[] bounds7 = new int[4];
		int[] bounds8 = new int[4];
		int savedZoom = this.curZoom;
		int savedScale = this.pageIndices[savedIndex];
		
		ByteReader.copyPoint(bounds4, this.pageRects[savedIndex]);
		ByteReader.copyRect(bounds5, this.boundsD);
		saveRects(bounds6, bounds7, bounds8);
		this.pageIndices[savedIndex] = pageIndex;
		setPageRect(srcRect, savedIndex);
		
		this.document.applyForMode(orientation, this.contentsFile, bounds1, bounds2, bounds3);
		layoutPageCentered(bounds1, bounds2, bounds3, z);
		ByteReader.copyPoint(srcRect, this.pageRects[savedIndex]);
		this.curZoom = savedZoom;
		this.pageIndices[savedIndex] = savedScale;
		loadRects(bounds6, bounds7, bounds8);
		ByteReader.copyRect(this.boundsD, bounds5);
		setPageRect(bounds4, savedIndex);
	}

	private boolean showPage(int pageIndex, int offset, int[] srcRect)
	{
		return openPage(pageIndex, offset, srcRect, false);
	}

	/**
	 * Arms timed advance after sound: only in normal mode, for ops 5 and 13, when the slot entry's
	 * flag byte has bit value 1.
	 */
	private void updateRedrawFlag()
	{
		this.fitToWidth = false;
		if (this.host.isKeyDisabled()) {
			return;
		}

		int flags;
		if (!drawBorder)
		{
			int type = this.actionType;
			if ((type == 5) || (type == 13))
			{
				flags = readTagValue(pageIndices[currentIndex]);
				if ((flags & 1) != 0) {
					this.fitToWidth = true;
				}
			}
		}
	}

	private int getTileLayer(int index) {
		return index;
	}

	/**
	 * Loads content page pageIndex and places the view. z false places srcRect directly with entry
	 * offset; z true with a reverse flag converts srcRect from the reference orientation and
	 * restores multi-page mode; otherwise the entry is laid out from its top. The shared setup
	 * then runs and any mode change is reported. Download and status errors are reported and
	 * return false.
	 */
	private boolean openPage(int pageIndex, int offset, int[] srcRect, boolean z) {
		this.host.setRotationWaitProcess(true);
		this.gestureHandler.resetAndSetTouch(false);
	    setPaused(false);
	    boolean wasBorder = this.drawBorder;
	    
	    int state = this.streamController.getValue(pageIndex, false);
		if ((state == 0) || (state == 1))
		{
			if (state == 0)
			{
				try
				{
					this.host.postRotation(true);
					if (!this.streamController.check(pageIndex, true))
					{
						this.gestureHandler.resetAndSetTouch(true);
						this.host.setRotationWaitProcess(false);
						return false;
					}
				}
				finally
				{
					this.host.postRotation(false);
				}
			}
			else
			{
				this.host.postRotation(false);
			}
			if (startRender(pageIndex))
			{
				if (srcRect != null)
				{
					int[] bounds1 = null;
					int[] bounds2 = null;
					if (!z)
					{
						ByteReader.copyPoint(this.pageRects[this.currentIndex], srcRect);
						layoutPage(this.currentIndex, offset, 0);
					}
					else if (this.headerCache.isReverse())
					{
						bounds1 = new int[4];
						bounds2 = new int[2];
						renderPage(offset, srcRect, bounds2);
						ZoomController.shiftOffsetWide(bounds2, this.boundsC, this.maxZoom, this.curZoom);
						ByteReader.copyRect(bounds1, this.boundsD);
						clipRect(this.cellRects[0], bounds1, bounds2, bounds2);
						alignRect(bounds2, bounds1);
						ByteReader.copyPoint(this.dirtyRect, this.pageRects[0]);
						layoutPage(this.currentIndex, 0, 1);
						this.drawBorder = false;
						if (canLoadNext())
						{
							this.drawBorder = true;
							setPageRect(bounds2, this.currentIndex);
						}
					}
					else
					{
						layoutPage(this.currentIndex, offset, 1);
					}
				}
				else
				{
					layoutPage(this.currentIndex, offset, 1);
				}
				if (!z)
				{
					updateFitMode();
				}
				jumpToLink(0, false);
				this.pageDone[this.currentIndex] = true;
				refreshTiles();
				applyRotation(true);
				selectNextPage();
				scanForBestMatch();
				updateRedrawFlag();
				updateScrollOffset(false);
				if ((!this.headerCache.isReverse()) && this.drawBorder && (!canLoadNext())) {
					this.drawBorder = false;
				}
				setSpreadMode(wasBorder);
				setLoading(true);
				this.gestureHandler.resetAndSetTouch(true);
				this.host.setRotationWaitProcess(false);
				return true;
			}
			this.errorHandler.handleError(new StoryException(ErrorCode.ERRCODE_DL));
			this.host.setRotationWaitProcess(false);
			return false;
		}
		this.errorHandler.handleError(new StoryException(state));
		this.host.setRotationWaitProcess(false);
		return false;
	}

	/**
	 * Clears the timed advance and, unless z is set, arms it in normal mode from the slot entry's
	 * height tag: tag 30 gives 3000, which isAnimationDone counts down in 60 calls.
	 */
	private void updateScrollOffset(boolean z) {
		this.delayCounter = 0;
		if (z)
		{
			return;
		}
		if (!this.drawBorder)
		{
			int value = getHeightTag(this.pageIndices[this.currentIndex]);
			if (value != 0)
			{
				this.delayCounter = (value * 100);
			}
		}
	}

	/**
	 * Percent at which cell 0 fits pageBounds: each axis rounded, the smaller taken, 100 when it
	 * exceeds 100, then capped at maxZoom. A 480 by 800 area on a 960 by 1280 cell gives 50 and
	 * 63, so 50.
	 */
	private int computeFitScale()
	{
		int scale = 100;
		
		double scaleW = (float) (this.pageBounds[2] * 100) / this.cellRects[0][2];
		scaleW += 0.5D;
		scaleW = (int)scaleW;
		double scaleH = (float) (this.pageBounds[3] * 100) / this.cellRects[0][3];
		scaleH += 0.5D;
		scaleH = (int)scaleH;
		
		if (scaleW >= scaleH) {
			scaleW = scaleH;
		}

		if (scaleW <= 100) {
			scale = (int)scaleW;
		}
		if (scale > this.maxZoom) {
			scale = this.maxZoom;
		}
		return scale;
	}

	private void flushBuffer(int size) {
		// The buffer is dropped whenever loadSegment is true, even if decoding fails. Decoding uses
		// the platform default charset.
		if (loadSegment(size)) {
			String text = null;
			try {
				text = new String(this.chunkData, 0, this.byteCount);
			} catch (Exception e) {
			}
			if (text != null) {
				this.dialogHandler.startPhoneCheck(text);
			}
			this.chunkData = null;
		}
	}

	/**
	 * Enters link selection (format 3.3 and later) when a link is visible: draws the first hit and
	 * clears the replay key.
	 */
	private boolean beginMove(boolean shift) {
		if (!this.contentsFile.isAtLeast(3, 3)) {
			return false;
		}
		if (!hitTestPages(shift, false)) {
			return false;
		}
		drawPage();
		this.dirty = false;
		this.animStep = 0;
		commitFrame();
		return true;
	}

	/**
	 * Toggles between the whole-page minimum and maxZoom. Going to the minimum it centres at entry
	 * 0 and leaves multi-page mode unless the layout flag is set. From the minimum it zooms to
	 * maxZoom (or the host maximum when they coincide and no offset is pending), either centring
	 * the view or keeping offsetVec's point fixed, then turns multi-page on. An alternate image
	 * may then be queued.
	 */
	private void fitWhole() {
		if (this.contentsFile.needsConversion() && !this.hasMoved) {
			return;
		}
		int[] rect = new int[2];
		int[] bounds = new int[4];

		int saveScale = this.curZoom;
		int screenScale = this.host.getScaleMIN();
		
		if (this.curZoom != screenScale) {
			this.curZoom = screenScale;
			ByteReader.applyCeilRectScale(bounds, this.boundsC, screenScale, 0);
			alignRect(rect, bounds);
			this.pageIndices[this.currentIndex] = 0;
			if (!this.hasMoved) {
				this.drawBorder = false;
			}
		} else {
			this.curZoom = this.maxZoom;
			// When the minimum and maximum coincide, it uses the host's maximum so the toggle
			// still changes the zoom. This is skipped when an offset is pending.
			if ((this.maxZoom == screenScale) && (!this.hasOffset)) {
				this.curZoom = this.host.getScaleMAX();
			}
			int index = this.currentIndex;
			if (!this.hasOffset) {
				ByteReader.applyCeilRectScale(this.boundsD, this.boundsC, this.curZoom, 0);
				rect[0] = ((this.cellRects[0][2] - this.boundsD[2]) / 2);
				rect[1] = ((this.cellRects[0][3] - this.boundsD[3]) / 2);
			} else {
				int[] cellOffset = new int[2];

				cellOffset[0] = (this.offsetVec[0] - this.pageBounds[0]);
				cellOffset[1] = (this.offsetVec[1] - this.pageBounds[1]);
				ByteReader.copyPoint(rect, this.pageRects[index]);
				// Point 300, 200 on a 480 by 800 area at saveScale 50 moves x by (300 - 240) * 100
				// / 50 = 120.
				rect[0] += (cellOffset[0] - this.pageBounds[2] / 2) * 100 / saveScale;
				rect[1] += (cellOffset[1] - this.pageBounds[3] / 2) * 100 / saveScale;
				
				computeTileRect(saveScale, rect, rect);
			}
			if (canLoadNext()) {
				this.drawBorder = true;
			}
		}
		setScale(rect, this.curZoom);
		selectNextPage();
		refreshTiles();
		applyRotation(true);
		int newScale = this.curZoom;
		this.host.defaultScale = newScale;
		if ((!this.gestureHandler.scrollingUp) && (!this.gestureHandler.scrollingDown)) {
			this.hitTileIndex = findNextScale(newScale);
		}
		this.hasOffset = false;
	}

	/**
	 * Same rounding and caps as computeFitScale, for an arbitrary rectangle instead of pageBounds.
	 */
	private int computeScale(int[] rect)
	{
		int scale = 100;
		
		double scaleW = (float) (rect[2] * 100) / this.cellRects[0][2];
		scaleW += 0.5D;
		scaleW = (int)scaleW;
		double scaleH = (float) (rect[3] * 100) / this.cellRects[0][3];
		scaleH += 0.5D;
		scaleH = (int)scaleH;
		
		if (scaleW >= scaleH) {
			scaleW = scaleH;
		}

		if (scaleW <= 100) {
			scale = (int)scaleW;
		}
		if (scale > this.maxZoom) {
			scale = this.maxZoom;
		}
		return scale;
	}

	/**
	 * For one solution option handleOptionMenu runs; otherwise only EXECUTION and BACK act inside
	 * the link loop, and the menu code is cleared whenever it was not negative.
	 */
	private void handleOptionMenu2() {
		if (BookView.getSulutionOption() == SolutionOption.SOFTBANK_DL)
		{
			handleOptionMenu();
		}
		else
		{
			int actionIndex = this.host.getActionOptionMenuCode();
			if (actionIndex < 0) {
				return;
			}
			MenuCommand[] commands = MenuCommand.values();
			switch (commands[actionIndex])
			{
			case EXECUTION:
				if (isRowActive()) {
					int tileValue = loadPageRect[selectedIndex];
					if (isTileHit(tileValue)) {
						applyOperation(bestIndex, bestOffset);
						if ((bestIndex == 12) || (bestIndex == 14))
						{
							drawOverlay();
							selectPage(getPageCount() - 1, false);
						}
					}
				}
				break;
			case BACK:
				drawOverlay();
				selectPage(getPageCount() - 1, false);
				break;
			default:
				break;
			}
			this.host.clearActionOptionMenuCode();
		}
	}

	/**
	 * Steps the selection back; reaching -1 returns false so the caller leaves the loop.
	 */
	private boolean previousStep() {
		boolean flag = false;
		selectedIndex -= 1;
		if (selectedIndex != -1) {
			flag = true;
			setLoading(true);
			drawPage();
		}
		return flag;
	}

	/**
	 * Scale and placement for showing one cell on screen, writing the source rectangle to
	 * outputRect and the centred destination to srcRect. When isOrientationChanged holds, the cell
	 * is fitted into boundsC, or kept at 100 when maxZoom is 100. Otherwise the scale comes from
	 * the content's maximum size or, when the view exceeds cell 0 on both axes, from the cell's
	 * share of cell 0; a scale other than 100 crops the cell to its centred part and refits it.
	 * Returns 0 when the crop misses.
	 */
	private int layoutPage(int[] inputRect, int[] outputRect, int[] srcRect) {
		int scale = 100;

		ByteReader.setRect(outputRect, 0, 0, inputRect[2], inputRect[3]);
		if (isOrientationChanged())
		{
			if (this.maxZoom != 100)
			{
				int widthRatio = this.boundsC[2] * 100 / outputRect[2];
				int heightRatio = this.boundsC[3] * 100 / outputRect[3];
				if (widthRatio > heightRatio) {
					widthRatio = heightRatio;
				}
				scale = widthRatio;
			}
			ByteReader.applyRectScale(srcRect, inputRect, scale, 0);
		}
		else
		{
			int[] rect2 = new int[4];

			ByteReader.setRect(rect2, 0, 0, this.contentsFile.getMaxWidth(), this.contentsFile.getMaxHeight());
			if (alignRect(null, rect2) != 1)
			{
				scale = computeScale(rect2);
			}
			else
			{
				int widthRatio = outputRect[2] * 100 / this.cellRects[0][2];
				int heightRatio = outputRect[3] * 100 / this.cellRects[0][3];
				
				if (widthRatio < heightRatio) {
					heightRatio = widthRatio;
				}
				scale = heightRatio;
			}
			if (scale != 100)
			{
				rect2[2] = (this.cellRects[0][2] * scale / 100);
				rect2[3] = (this.cellRects[0][3] * scale / 100);
				rect2[0] = ((inputRect[2] - rect2[2]) / 2);
				rect2[1] = ((inputRect[3] - rect2[3]) / 2);
				
				if (!ByteReader.intersectRect(outputRect, outputRect, rect2))
					return 0;
				int dstWidth = this.boundsC[2] * 100 / outputRect[2];
				int dstHeight = this.boundsC[3] * 100 / outputRect[3];
				if (dstWidth > dstHeight) {
					dstWidth = dstHeight;
				}
				scale = dstWidth;
			}
			ByteReader.applyRectScale(srcRect, outputRect, scale, 0);
		}
		
		srcRect[0] = ((this.pageBounds[2] - srcRect[2]) / 2);
		srcRect[1] = ((this.pageBounds[3] - srcRect[3]) / 2);
		
		return scale;
	}

	// The header word at offset 8 decides only when a check mode is set.
	private boolean isBufferReady()
	{ 
		boolean result = false;
		try
		{
			// The flag is bit value 0x40000 of this header word.
			int value = ByteReader.readIntLE(this.pageData, 8);
			if ((value & 0x40000) != 0)
			{
				result = true;
			}
			else
			{
				result = false;
			}
			if (this.animDuration != 0)
			{
				return result;
			}
			result = true;
		}
		catch (Exception error)
		{
			return false;
		}
		return result;
	}

	// Reads the 4-byte table entry at the given position of a column's header.
	private int readPagePointer(int value, int index)
	{
		int offset = this.columnOffsets[value];
		// The pointer table starts 18 bytes into the cell header; index 2 reads offset + 26.
		offset = offset + index * 4 + 18;
		value = ByteReader.readIntLE(this.pageData, offset);
		return value;
	}

	/**
	 * Enum-based menu of the render loop; out-of-range codes are ignored, and otherwise the code
	 * is cleared at the end whatever ran.
	 */
	private void handleActionMenu() {
		int actionIndex = this.host.getActionOptionMenuCode();
		MenuCommand[] commands = MenuCommand.values();
		if ((actionIndex < 0) || (commands.length <= actionIndex)) {
			return;
		}
		switch (commands[actionIndex])
		{
		case BOOKSHELF:
		case FINISH:
		case EXIT:
			this.autoAdvance = false;
			selectPage(getPageCount() - 1, false);
			this.host.resetViewKeepState();
			break;
		case MENU:
			BookmarkEntry bookmark = buildImage();
			int menuType = this.dialogHandler.submitContents(bookmark);
			this.host.waitForPendingUpdate();
			switch (menuType)
			{
			case 1:
				if (this.pageNavigator != null) {
					gotoPage(this.pageNavigator.pageOffset(dialogHandler.getLastResult(), dialogHandler.getDialogStyle(), dialogHandler.getDialogOption()));
				} 
				else
				{
					gotoPage(dialogHandler.getDialogStyle() - 1);
				}
				setLoading(true);
				break;
			case 2:
			default:
				setLoading(true);
				break;
			case 3:
				handleSelection(null);
				setLoading(true);
				break;
			case 4:
				this.autoAdvance = false;
				selectPage(getPageCount() - 1, false);
				this.host.resetViewKeepState();
				setLoading(true);
				break;
			}
			break;
		case MOVE:
			if (!this.contentsFile.isCoverPage()) {
				if (this.dialogHandler.showPageDialog(this.currentPage)) {
					this.host.waitForPendingUpdate();
					setLoading(true);
				}
			}
			break;
		case ZOOM:
			if ((this.zoomController != null) &&
					(this.zoomController.runZoomLoop())) {
				setLoading(true);
				invalidateView();
			}
			break;
		case WHOLE_ON:
		case WHOLE_OFF:
			fitWhole();
			break;
		case SEQUENCE_ON:
		case SEQUENCE_OFF:
			advanceLoad();
			break;
		case MOVE_BOOKMARK:
			if (BookmarkDao.isInitialized()) {
				break;
			}
			BookmarkDbHelper dbHelper = new BookmarkDbHelper(this.activityContext, 5, 3, 0);
			BookmarkDao bookmarkDao = new BookmarkDao(dbHelper);
			
			long topId = bookmarkDao.findBaseId(ContentsFile.getHeaderBytes());
			BookmarkEntry entry;
			if ((topId > 0L) && ((entry = bookmarkDao.findDetail(topId, 1)) != null)) {
				handleSelection(entry);
			} else {
				this.host.postPendingUrl(LocaleText.localizedTitle(DialogText.BOOKMARK_NO_EXISTS));
			}
			bookmarkDao.close();
			break;
		case MOVE_INDEX:
			if (this.dialogHandler.submitSettings(commands[actionIndex]) == 1)
			{
				if (this.pageNavigator != null) {
					gotoPage(this.pageNavigator.pageOffset(dialogHandler.getLastResult(), dialogHandler.getDialogStyle(), dialogHandler.getDialogOption()));
				} 
				else
				{
					gotoPage(dialogHandler.getDialogStyle() - 1);
				}
			}
			break;
		case BOOKMARK:
			jumpToLink(1, true);
			this.host.postPendingUrl(LocaleText.localizedTitle(DialogText.BOOKMARK_SAVE_DIALOG_UPDATE_MESSAGE));
			break;
		case HELP_TITLE:
		case HELP_INFO:
		case HELP_VERSION:
			this.dialogHandler.submitSettings(commands[actionIndex]);
			break;
		case ROTATION_OFF:
			this.host.setRotationable(false);
			this.activityContext.onStateChanged(this.document.getOrientation());
			break;
		case ROTATION_ON:
			this.host.setRotationable(true);
			this.activityContext.onViewerStart();
			break;
		default:
			break;
		}
		this.host.clearActionOptionMenuCode();
	}

	/**
	 * Transition mode 2: slides left, or down in spread mode.
	 */
	private void dispatchEvent(CanvasPainter painter) {
		if (!this.contentsFile.isSpread())
		{
			drawSlideLeft(painter);
		}
		else
		{
			drawSlideDown(painter);
		}
	}

	/**
	 * Clears all effect state, then sets it from operation OP and argument SUB: ops 5 and 13 play
	 * sound at once, 7, 17 and 18 take a 1-based segment number, 8, 10 and 11 take the argument
	 * times 100 as duration, and 9 packs flags, mode and passes; for op 9 with SUB 0x25, busy is
	 * set, mode is 2 and frameCount 3. Op 9 with neither vibration flag nor backlight and op 11
	 * without vibration are dropped. A remaining op sets finished and active so the action loop
	 * runs; returns whether an effect is queued.
	 */
	private boolean applyOperation(int OP, int SUB){
		busy2          = false;
		actionType     = 0;
		actionArg      = 0;
		direction      = 0;
		cropY          = 0;
		actionDuration = 0;
		cropX          = 0;

		active       = false;
		mode         = 0;
		frameCount   = 0;
		busy         = false;
		flipPhase    = false;

		if(OP!=0){
			actionType = OP;
			switch(OP){
			case 1: actionDuration=500;  busy2=true; break;
			case 2: actionDuration=1000; busy2=true; break;
			case 3: actionDuration=100;  busy2=true; break;
			case 4: actionDuration=300;  busy2=true; break;

			case 5:
				applyPageFlags(SUB,0);
				break;

			case 7:
			case 17:
			case 18:
				SUB--;
				// falls through
			case 12:
			case 14:
			case 15:
				actionArg=SUB;
				busy2=true;
				break;

			case 8:
			case 10:
			case 11:
				actionDuration=SUB*100;
				busy2=true;
				break;
			case 9:
				busy       = ByteReader.isNonZero(SUB>>0&0x01);
				mode       = SUB>>1&0x03;
				frameCount = (SUB>>4&0x0F)+1;
				busy2 = true;
				break;
			case 13:
				applyPageFlags(SUB&255,SUB>>8&255);
				break;
			default:
				break;
			}

			boolean invalid=false;

			if(actionType==9 && !busy && !soundPlayer.isBacklightEnabled())invalid=true;

			if(actionType==11 && !soundPlayer.isVibrationEnabled())invalid=true;

			if(invalid){
				actionType=0;
			}

			if(actionType!=0){
				finished=true;
				active=true;
			}
		}
		return busy2;
	}

	/**
	 * True when a link entry (table 12) carries layer 255.
	 */
	private boolean hasMarkedPart() {
		int[] part = new int[4];
		int count = readPageOffset();
		for (int i = 0; i < count; i++) {
			computeTileBounds(i, part);
			if (isTileHit(i) && currentLayer == 255) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads pointer size of a cell's tile table through the backed-up column offsets, for the
	 * progressive decoder working on backupData.
	 */
	private int readEntryValue(byte[] dat, int ofs, int size){
		return ByteReader.readIntLE(dat, backupSizes[ofs] + (size * 4 + 18));
	}

	private void drawDebugInfo(CanvasPainter paint){
		if(!BookActivity.isGlobalFlag())return;

		paint.setTextSize(25);
		ByteReader.applyArgbColor(paint, 255);
		paint.drawText("Gradia : "+ByteReader.isGradiaReady()+", ABI : "+ByteReader.getAbiDescription(),0, 40, 0);
		paint.drawText("DisplayScale : "+curZoom+" %",0, 80, 0);
		paint.drawText("ImageScale : "+fitZoom+" %",0,120, 0);
	}

	/**
	 * Loads page data index, then shows the nearest alternate image or decodes the base, and
	 * resets both slots and the pending state.
	 */
	private boolean jumpToPage(int page, boolean keepScale) {
		if (!setPage(page, keepScale)) {
			return false;
		}
		int scaleIndex = findNextScale(curZoom);
		if (keepScale && scaleIndex > 0) {
			selectTile(scaleIndex);
		} else {
			loadFirstBitmap();
		}
		refreshTiles();
		currentIndex = 0;
		pageDone[1] = false;
		pageDone[0] = false;
		setDirty(false);
		finished = false;
		lastActionTime = 0L;
		return true;
	}

	/**
	 * Initial load run by runRenderLoop. It reports the orientation, then waits up to 3000 ms to
	 * acquire the activity's lock and releases it at once, so setup starts only after a current
	 * holder lets go or the wait times out. After initializeState and the stream status check,
	 * startRender loads the page, and the start origin comes from the cached header, the
	 * navigator's jump (last entry) or entry 0 before the shared setup runs. Failures report an
	 * error and return false.
	 */
	private boolean fetchPage(){
		host.setRotationWaitProcess(true);
		activityContext.onStateChanged(document.getOrientation());
		boolean tryAcquire;
		try {
			tryAcquire = activityContext.lock.tryAcquire(3000L, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Log.e(PageRenderer.class.getSimpleName(), "tryAcquire intterupted : "+(e.getMessage()!=null ? e.getMessage(): "Message is null!"));
			tryAcquire = false;
		}
		if (tryAcquire) activityContext.lock.release();

		if(initializeState()){
            int status = streamController.getValue(currentPage, false);
            if(status!=0&&status!=1){
     	 		errorHandler.handleError(new StoryException(status));
     	 	}else if((status==0)&&!streamController.verify(currentPage,true,false)){
     	 		host.postRotation(false);
     	 	} else{
     	 		SolutionOption sulutionOption = BookView.getSulutionOption();
     	 		if(sulutionOption != SolutionOption.SOFTBANK_DL) {
     	 			host.postRotation(false);
     	 		}

     	 		if(startRender(currentPage)){

     	 			host.setRotationWaitProcess(false);

     	 			if(doubleBuffered){
     	 				if(!headerCache.isReverse()){
     	 					setPageRect(pageRects[0],currentIndex);
     	 					layoutPage(currentIndex,pageIndices[0],0);
     	 				}else{
     	 					ByteReader.copyPoint(dirtyRect,pageRects[0]);
     	 					layoutPage(currentIndex,0,1);
     	 					drawBorder =false;
     	 					if(canLoadNext()){
     	 						drawBorder =true;
     	 						setPageRect(dirtyRect,currentIndex);
     	 					}
     	 				}
     	 			} else{
     	 				if(pageNavigator!=null&&pageNavigator.getJumped()){
     	 					layoutPage(currentIndex,pageCount2-1,1);
     	 				}else{
     	 					layoutPage(currentIndex,0,1);
     	 				}
     	 			}

     	 			updateFitMode();
     	 			headerCache.setEnabled(true);
     	 			jumpToLink(0,false);
     	 			pageDone[currentIndex]=true;
     	 			refreshTiles();
     	 			applyRotation(true);
     	 			selectNextPage();
     	 			scanForBestMatch();
     	 			updateRedrawFlag();
     	 			updateScrollOffset(false);
     	 			if(drawBorder)hasPendingFrame=true;
     	 			setLoading(true);
     	 			if(BookView.getSulutionOption() == SolutionOption.SOFTBANK_DL) {
     	 				host.postRotation(false);
     	 			}
     	 			return true;
     	 		}
     	 		errorHandler.handleError(new StoryException(ErrorCode.ERRCODE_DL));
     	 	}
		}
		host.setRotationWaitProcess(false);

		return false;
	}

	/**
	 * Index + 1 of the nearest alternate image when its scale differs from fitZoom, matching
	 * selectTile's numbering where 0 is the base image; -1 when nothing changes, the format lacks
	 * the table, or a sub-page state is saved.
	 */
	private int findNextScale(int newOfs){
		if(!contentsFile.isAtLeast(5,3)||!contentsFile.isTerminalMatched()||pageTable==null) { return -1; }
		if(PageTable.hasEntries(pageTable)) { return -1; }

		int mainZoom = 100;
		int index = findNearestScale(newOfs);
		if( index!=-1 ) { mainZoom = pageTable.getEnd(index); }

		return fitZoom != mainZoom ? index+1 : -1;
	}

	private int findEntryOffset(int pnum){
		if(!contentsFile.isAtLeast(4,0))return 0;
		if(tableOffset==0)return 0;

		// The extra-record table's pointer sits at tableOffset + 20, relative to tableOffset.
		int setting=ByteReader.readIntLE(pageData,tableOffset+20);
		if(setting==0)return 0;
		int entryTable=setting+tableOffset;
		if(ByteReader.readIntLE(pageData,entryTable)<=pnum)return 0;
		// each entry is 5 bytes, after a 4-byte count
		return entryTable+(pnum*5+4);
	}

	/**
	 * Redraws after a layout change; waitRelayout also invalidates the view, otherwise the update
	 * flag is cleared.
	 */
	private void resetLayout(boolean waitRelayout){
		refreshTiles();
		applyRotation(true);
		if(waitRelayout) {
			setLoading(true);
			invalidateView();
		} else setLoading(false);
	}

	/**
	 * Moves to the next row or column in multi-page mode. rot4 pushes along one axis by 22000 /
	 * curZoom above 100 percent, else 220 (110 at 200 percent), clamped, and returns false when
	 * already at that edge. rot3 then snaps the other axis to an edge, or centres it when the page
	 * is narrower than the view.
	 */
	private boolean adjustPosition(int rot3,int rot4,int[] Str,int pageNum){
        int[] cPos = new int[4];
		int sx=pageRects[pageNum][0];
		int sy=pageRects[pageNum][1];
		ByteReader.copyRect(cPos, cellRects[0]);
		int sw=boundsD[2];
		int sh=boundsD[3];
		int du=curZoom>100?22000/curZoom:220;

		  switch(rot4){
			  case 0:
				  if(sx+sw>=cPos[0]+cPos[2])return false;
				  sx+=du;
				  if(sx+sw>=cPos[0]+cPos[2]){sx=cPos[0]+cPos[2]-sw;}
				  break;
			  case 1:
				  if(sy<=cPos[1])return false;
				  sy-=du;
				  if(sy<=cPos[1]){sy=cPos[1];}
				  break;
			  case 2:
				  if(sx<=cPos[0])return false;
				  sx-=du;
				  if(sx<=cPos[0]){sx=cPos[0];}
				  break;
			  case 3:
				  if(sy+sh>=cPos[1]+cPos[3])return false;
				  sy+=du;
				  if(sy+sh>=cPos[1]+cPos[3]){sy=cPos[1]+cPos[3]-sh;}
				  break;
			  default:
				  break;
			  }
		  switch(rot3){
			  case 0:
				  if(cPos[2]>=sw){sx=cPos[0]+cPos[2]-sw;}
				  else            {sx=cPos[0]+(cPos[2]-sw)/2;}
				  break;
			  case 1:
				  if(cPos[3]>=sh){sy=cPos[1];}
				  else            {sy=cPos[1]+(cPos[3]-sh)/2;}
				  break;
			  case 2:
				  if(cPos[2]<sw){sx=cPos[0]+(cPos[2]-sw)/2;}
				  else            {sx=cPos[0];}
				  break;
			  case 3:
				  if(cPos[3]>=sh){sy=cPos[1]+cPos[3]-sh;}
				  else            {sy=cPos[1]+(cPos[3]-sh)/2;}
				  break;
			  default:
				  break;
		  }
		  if(Str!=null)ByteReader.setPoint(Str,sx,sy);
		  return true;
	}

	/**
	 * Prepares the slide transition: the side canvas gets the current base image as the outgoing
	 * frame.
	 */
	private void resetScroll(){
		ByteReader.drawFilledRect(null, document.sideCanvas, baseScale, boundsC, pageBounds, false);
		ByteReader.drawTileLayer(null, document.baseBitmap, null, document.sideCanvas, boundsC, pageBounds, false);
		evtUpTime=0;
		viwRotType=0;
	}

	/**
	 * Builds the saved-position record; with sub-page states saved, the state at index 0 supplies
	 * entry and origin so a resume returns to that page, otherwise the shown origin is converted
	 * to the reference orientation. Returns null without page data.
	 */
	private Chunk buildViewport(){
		if(pageData==null)return null;
        int[] rpos = new int[2];
		int sourceRect=pageIndices[currentIndex];
		ByteReader.copyPoint(rpos,pageRects[currentIndex]);
		byte[] data = null;if(blockReader!=null)data=blockReader.getHash();
		if(PageTable.hasEntries(pageTable)){
			sourceRect=(byte)pageTable.getId(0);
			ByteReader.copyPoint(rpos,pageTable.table[0]);
		}else{
			applyEdge(sourceRect,rpos);
		}
		return new Chunk(currentPage,sourceRect,data,drawBorder,rpos);
	}

	/**
	 * The direction id is turned by one in spread mode. A free step within the page gives 0;
	 * blocked ids 1 and 3 give 1; blocked ids 0 and 2 try the next row through adjustPosition,
	 * giving 2 (3 for single-page contents) or 4 when that is blocked too.
	 */
	private int findFreeDirection(int id, int[] rect, int pnum){
		int dir=id;
		if(contentsFile.isSpread()){dir=id+1&3;}
		if(moveRect(dir,rect,pnum)){return 0;}
		switch(id){
			case 1:
			case 3:
				return 1;
			case 0:
			case 2:
				break;
			default:
				return 0;
		}
		if(!flipped){
			if(!adjustPosition(dir+2&3,dir+1&3,rect,pnum)){ return 4; }
			return 2;
		}
		if(!adjustPosition(dir+2&3,dir+3&3,rect,pnum)){ return 4; }
		return 3;
	}

	private void showMessage(String pendingUrl) {
		host.postPendingUrl(pendingUrl);
	}

	/**
	 * Decodes cell focusPnum tile by tile into paint: the cell is split into ceil(w / tile width)
	 * by ceil(h / tile height) tiles, and each tile's bytes are prefixed with the shared data
	 * between pointers 0 and 1, decoded and drawn at its grid position. A 1000 by 700 cell with
	 * 256-pixel tiles gives 4 by 3 tiles. An out-of-range pointer or decode failure recycles the
	 * bitmaps and returns false.
	 */
	private boolean drawTiles(CanvasPainter paint, BitmapImage bmp, int focusPnum) {
		setPaused(false);

		boolean result;
		BitmapImage ib = null;
		try {
			int[][] cellRect = cellRects;
			int wSize = cellRect[focusPnum][2];
			int hSize = cellRect[focusPnum][3];
			int[] pr = new int[4];
			ByteReader.setRect(pr,0,0,wSize,hSize);

			int pntw = boundsTable[focusPnum][0];
			int pnth = boundsTable[focusPnum][1];

			int xpa = (wSize + pntw - 1) / pntw;
			int ypa = (hSize + pnth - 1) / pnth;

			// data shared by all tiles, put in front of each tile's own data
			int firstWebpPtr = readPagePointer(focusPnum,0);
			int leftWebpSize = 0;
			if(firstWebpPtr!=0) {
				leftWebpSize = readPagePointer(focusPnum,1) - firstWebpPtr;
			}

			int[] br = new int[2];
			int[] dr = new int[4];
			int tileNum = 0;

			for (int y = 0; y < ypa; y++) {
				for (int x = 0; x < xpa; x++) {
					int off2 = readPagePointer(focusPnum,tileNum+1);
					int llen = readPagePointer(focusPnum,tileNum+2)-off2;
					try {
						if (llen < 0 || off2 < 0 || llen > pageData.length - off2
								|| leftWebpSize < 0
								|| (leftWebpSize > 0 && (firstWebpPtr < 0 || leftWebpSize > pageData.length - firstWebpPtr))) {
							throw new IndexOutOfBoundsException("tile data out of range");
						}
						System.gc();
						int total = leftWebpSize+llen;
						byte[] allBuf = new byte[total];
						if (leftWebpSize > 0) System.arraycopy(pageData, firstWebpPtr, allBuf, 0, leftWebpSize);
						System.arraycopy(pageData, off2, allBuf, leftWebpSize, llen);

						ib = BitmapImage.decode(allBuf,0,total);

						ByteReader.setPoint(br,pntw*x,pnth*y);
						ByteReader.setRect(dr,0,0,ib.getWidth(),ib.getHeight());
						ByteReader.drawTileLayer(null, ib, br, paint, dr, pr, false);
					} catch (Exception e) {
						if(bmp != null) bmp.recycle();
						if(ib != null) ib.recycle();
						return false;
					}
					if(ib != null) {
						ib.recycle();
						ib = null;
					}
					tileNum++;
				}
			}

			System.gc();
			result = true;
		}
		catch (Exception e){
			if(bmp != null) bmp.recycle();
			if(ib != null) ib.recycle();
			result = false;
		}

		setPaused(true);

		return result;
	}

	/**
	 * Among pageTable scales within the host's minimum and maximum, returns the index strictly
	 * nearer to newOfs than the base scale 100, or -1 if none. For 180 with scales 150 and 200,
	 * both in range, the distances are 80, 30 and 20, so index 1.
	 */
	private int findNearestScale(int newOfs){
		if(!contentsFile.isAtLeast(5,3)||!contentsFile.isTerminalMatched()||pageTable==null)return -1;
		int length = pageTable.getMaxIndex();
		if(length <= 0)return -1;

		int[] scaleList=new int[length];
		pageTable.copyEnds(scaleList);

		int minDistance=Math.abs(100-newOfs);
		int minScaleIndex=-1;

		for(int i=0; i<length; i++){
			// Scales outside the host's min and max are never chosen.
			if(scaleList[i]>host.getScaleMAX())continue;
			if(scaleList[i]<host.getScaleMIN())continue;
			if( (Math.abs(scaleList[i]-newOfs) < minDistance) ){
				minDistance = Math.abs(scaleList[i]-newOfs);
				minScaleIndex = i;
			}
		}

		return minScaleIndex;
	}

	/**
	 * Steps the origin in direction id by 8000 / curZoom above 100 percent, else 80 (40 at 200
	 * percent), clamped to cell 0; false when already at that edge.
	 */
	private boolean moveRect(int id, int[] rect, int pnum){
		int sx=pageRects[pnum][0];
		int sy=pageRects[pnum][1];
		int du=curZoom>100?8000/curZoom:80;
		int[] size = new int[4];
		ByteReader.copyRect(size, boundsD);

		switch(id){
			case 0:
				if(size[2]+sx>=cellRects[0][0]+cellRects[0][2])return false;
				sx+=du;
				if(size[2]+sx>cellRects[0][0]+cellRects[0][2]){sx=cellRects[0][0]+cellRects[0][2]-size[2];}
				break;
			case 1:
				if(sy<=cellRects[0][1])return false;
				sy-=du;
				if(sy<cellRects[0][1]){sy=cellRects[0][1];}
				break;
			case 2:
				if(sx<=cellRects[0][0])return false;
				sx-=du;
				if(sx<cellRects[0][0]){sx=cellRects[0][0];}
				break;
			case 3:
				if(size[3]+sy>=cellRects[0][1]+cellRects[0][3])return false;
				sy+=du;
				if(size[3]+sy>cellRects[0][1]+cellRects[0][3]){sy=cellRects[0][1]+cellRects[0][3]-size[3];}
				break;
			default:
				break;
		}
		if(rect!=null)ByteReader.setPoint(rect,sx,sy);
		return true;
	}

	private void showScrollMessage() {
		showMessage(LocaleText.localizedTitle(DialogText.RSCRL_SEQSCRL_CONST_MESSAGE));
	}

	/**
	 * Header layout: word 0 points to a table whose word at +4, plus 4, gives tableOffset and
	 * whose word at +8 locates the cell table. That table holds a count then one pointer per cell,
	 * and each cell record has its rectangle at +4, tile size at +12 and flags at +16. A cell
	 * count beyond the 108-slot arrays fails, and any read past the data is caught and returns
	 * false.
	 */
	private boolean parseHeader(byte[] dat) {
		try{
			// baseScale (the fill colour) is a 24-bit little-endian value from bytes 24 to 26.
			baseScale=ByteReader.readUnsignedByte(dat,24)|ByteReader.readUnsignedByte(dat,25)<<8|ByteReader.readUnsignedByte(dat,26)<<16;
			int pageTableOffset=ByteReader.readIntLE(dat,0);
			tableOffset = ByteReader.readIntLE(dat,pageTableOffset+4) + 4;
			pageCount2 = readEntryCount();
			fillBounds(bitmapSizes);
			int boundTable=ByteReader.readIntLE(dat,pageTableOffset+8);
			cellCount=ByteReader.readIntLE(dat,boundTable);
			if(cellCount<0||cellCount>columnOffsets.length||cellCount>cellRects.length
					||cellCount>boundsTable.length||cellCount>cellFlags.length){
				return false;
			}
			int pos = boundTable + 4;

			for(int i=0; i<cellCount; ++i){
				columnOffsets[i]=ByteReader.readIntLE(dat,pos);
				cellRects[i][0]=ByteReader.readShortLE(dat,columnOffsets[i]+4);
				cellRects[i][1]=ByteReader.readShortLE(dat,columnOffsets[i]+6);
				cellRects[i][2]=ByteReader.readShortLE(dat,columnOffsets[i]+8);
				cellRects[i][3]=ByteReader.readShortLE(dat,columnOffsets[i]+10);
				boundsTable[i][0]=ByteReader.readShortLE(dat,columnOffsets[i]+12);
				boundsTable[i][1]=ByteReader.readShortLE(dat,columnOffsets[i]+14);
				cellFlags[i]=ByteReader.readUnsignedShortLE(dat,columnOffsets[i]+16);
				pos+=4;
			}
			if(contentsFile.isExactVersion(5,0)) {
				if(pageTable==null)pageTable=PageTable.open(contentsFile,backupHeader,4, tableOffset );
			} else if(contentsFile.isAtLeast(5, 1)) {
				if(pageTable==null)pageTable=PageTable.open(contentsFile,dat,4, tableOffset );
			}
		}catch(Exception e){
			return false;
		}
		return true;
	}

	/**
	 * Advances once the sound armed by updateRedrawFlag has finished: only in normal mode, not
	 * while a looping sound still plays, and only once the player reports stopped.
	 */
	private boolean isOutOfRange() {
		if(!fitToWidth||drawBorder)return false;
		if(soundPlayer.getLoopCount()>0&&!soundPlayer.isIdle())return false;
		if(!soundPlayer.isStopped())return false;
		fitToWidth=false;
		if(prepareTransition(0)){
			setDirty(true);
			actionTaken=false;
		}else{
			goToNextPage();
		}
		return true;
	}

    private void onReset() {
    }

    /**
     * Page 0 resets the sound when flag 0x80 is set; otherwise segment page - 1 is descrambled
     * with mode 4 and played. Flags 0x03 give 4 plays.
     */
    private void applyPageFlags(int page, int flags) {
        if (page == 0) {
            boolean flag = (flags & 0x80) != 0;
            if (flag) {
                soundPlayer.reset();
            }
        } else {
            if (!isPageLoaded(page - 1)) return;
            // bit 0x10 means endless repeat, else the low nibble holds the repeat count minus one
            int repeat = (flags & 0x10) != 0 ? 255 : 1 + (flags & 0xf);
            ScrambleDecoder.descramble(contentsFile, chunkData, 0, 0, 4);
            boolean started = soundPlayer.play(chunkData, repeat, false);
            if (started && soundPlayer.isSoundEnabled()) {
                soundPlayer.start();
            }
            chunkData = null;
        }
    }

    private void onRelease() {
    }

    /**
     * Frames the selected hit when it has an operation, mapped to screen and drawn only where it
     * meets the view; the frame colour depends on flipped.
     */
    private void drawOverlayTiles(int side, CanvasPainter canvas, boolean flag) {
        if (entryCount <= 0) return;
        if (isRowActive()) {
            int[] src = new int[4];
            int[] clip = new int[4];
            int[] ctx = new int[4];
            int[] pageRect = new int[4];
            ByteReader.copyRect(pageRect, boundsD);
            ByteReader.setClipRect(canvas, 0, 0, pageBounds[2], pageBounds[3], boundsC, pageBounds, viewBounds, flag);
            computeTileBounds(loadPageRect[selectedIndex], src);
            mapRectToScreen(src, src, side);
            ByteReader.setRect(clip, 0, 0, pageRect[2], pageRect[3]);
            if (ByteReader.intersectRect(ctx, clip, src)) {
                int color = flipped ? 255 : 0;
                ByteReader.applyRectScale(src, src, curZoom, 0);
                ByteReader.drawRectFrame(src, canvas, color, boundsC, pageBounds, flag);
            }
            ByteReader.drawWithClip(canvas, null, boundsC, pageBounds, viewBounds, flag, contentsFile.isSpread());
        }
    }

    /**
     * Draws one frame of a horizontal slide: the new frame (thumbBitmap) enters from the left,
     * pushing the old one (sideBitmap) right. Width 480 at progress 240 gives a split at 230.
     */
    private void drawSlideRight(CanvasPainter canvas) {
        int[] rect = new int[4];
        int[] origin = new int[2];
        int splitX;
        if (transitionProgress > 500) transitionProgress = 500;
        splitX = (boundsC[2] * transitionProgress) / 500;

        ByteReader.setRect(rect, boundsC[2] - splitX, 0, splitX, boundsC[3]);
        ByteReader.setPoint(origin, 0, 0);
        ByteReader.drawTileLayer(rect, document.thumbBitmap, origin, canvas, boundsC, pageBounds, false);

        ByteReader.setRect(rect, 0, 0, boundsC[2] - splitX, boundsC[3]);
        ByteReader.setPoint(origin, splitX, 0);
        ByteReader.drawTileLayer(rect, document.sideBitmap, origin, canvas, boundsC, pageBounds, false);
        host.setUpdate(true);
    }

    /**
     * Post-gesture handling on each render pass. Without a scroll gesture it applies a pending
     * alternate image. With one it clamps the origin and restores a saved state or opens the
     * previous page (scrolling down) or the next one, queuing a slide when that call returns
     * false. The transition step then runs.
     */
    private boolean isPageDone() {
        if (gestureHandler.isHandling()) return false;
        if (host.dialogController.isDialogShowing()) {
            gestureHandler.scrollingDown = false;
            gestureHandler.scrollingUp = false;
            return false;
        }
        if (!gestureHandler.scrollingDown && !gestureHandler.scrollingUp) {
            if (hitTileIndex >= 0) {
                selectTile(hitTileIndex);
                transitionMode = 0;
                hitTileIndex = -1;
                setLoading(true);
                return true;
            }
        } else {
            int[] indices = new int[2];
            int[] rect = new int[4];
            ByteReader.copyRect(rect, boundsD);
            clipRect(cellRects[0], rect, pageRects[currentIndex], indices);
            alignRect(indices, rect);
            setPageRect(indices, currentIndex);
            if (PageTable.hasEntries(pageTable)) {
                reloadCurrentPage();
            } else {
                resetScroll();
                if (gestureHandler.scrollingDown) {
                    if (!downloadPage()) {
                        transitionMode = 2;
                        if (flipped) {
                            transitionMode = 1;
                        }
                    }
                } else if (!goToNextPage()) {
                    transitionMode = 1;
                    if (flipped) {
                        transitionMode = 2;
                    }
                }
            }
            gestureHandler.scrollingDown = false;
            gestureHandler.scrollingUp = false;
        }
        return continueTransition();
    }

    private boolean isTileHit(int index) {
        return loadPageData(index, 12);
    }

    private void scaleToPage(int[] src, int[] dst, int cellIndex) {
        // Undoes the image scale and adds the cell origin, e.g. x 300 at fitZoom 150 becomes 200
        // plus the cell's left edge.
        dst[0] = (src[0] * 100) / fitZoom + pageRects[cellIndex][0];
        dst[1] = (src[1] * 100) / fitZoom + pageRects[cellIndex][1];
    }

    /**
     * Mirror of drawSlideRight: the new frame enters from the right.
     */
    private void drawSlideLeft(CanvasPainter canvas) {
        int[] rect = new int[4];
        int[] origin = new int[2];
        int splitX;
        if (transitionProgress > 500) transitionProgress = 500;
        splitX = (boundsC[2] * transitionProgress) / 500;

        ByteReader.setRect(rect, 0, 0, splitX, boundsC[3]);
        ByteReader.setPoint(origin, boundsC[2] - splitX, 0);
        ByteReader.drawTileLayer(rect, document.thumbBitmap, origin, canvas, boundsC, pageBounds, false);

        ByteReader.setRect(rect, splitX, 0, boundsC[2] - splitX, boundsC[3]);
        ByteReader.setPoint(origin, 0, 0);
        ByteReader.drawTileLayer(rect, document.sideBitmap, origin, canvas, boundsC, pageBounds, false);
        host.setUpdate(true);
    }

    /**
     * Advances the slide by 120 per call and redraws; from 0 it takes five drawing calls, the last
     * capped at 500, and a sixth that ends the transition. Touch and the menu are off while it
     * runs.
     */
    private boolean continueTransition() {
        if (transitionMode == 0) return false;
        if (transitionProgress >= 500) {
            transitionMode = 0;
            transitionProgress = 0;
            setPaused(true);
            gestureHandler.resetAndSetTouch(true);
            return false;
        }
        if (transitionProgress == 0) {
            gestureHandler.resetAndSetTouch(false);
            setPaused(false);
        }
        transitionProgress += 120;
        if (transitionMode == 1) {
            handleEvent(document.baseCanvas);
        } else if (transitionMode == 2) {
            dispatchEvent(document.baseCanvas);
        }
        return true;
    }

    private boolean createBuffers() {
        boolean created = false;
        try {
            // Collects garbage before each pair of full-screen allocations. sideBitmap is filled
            // from the old baseBitmap before that image is released, so the old content is kept
            // across the resize.
            System.gc();
            document.thumbBitmap = BitmapImage.createBlank(boundsC[2], boundsC[3]);
            document.thumbCanvas = document.thumbBitmap.getPainter();
            document.sideBitmap = BitmapImage.createBlank(boundsC[2], boundsC[3]);
            document.sideCanvas = document.sideBitmap.getPainter();
            // After a navigator jump the side canvas keeps the previous base image drawn to the
            // buffer; otherwise the host's title bar is drawn there.
            if (pageNavigator != null && pageNavigator.getJumpMode() != 0) {
                ByteReader.drawBitmapUniform(document.sideCanvas, document.sideBitmap, document.baseBitmap, boundsC, null, 100.0F, true, false);
            } else {
                host.drawTitleBar(document.sideCanvas, boundsC, pageBounds, false);
            }
            document.baseBitmap = null;
            document.baseCanvas = null;
            System.gc();
            document.baseBitmap = BitmapImage.createBlank(boundsC[2], boundsC[3]);
            document.baseCanvas = document.baseBitmap.getPainter();
            ByteReader.drawTileLayer(null, document.sideBitmap, null, document.baseCanvas, boundsC, pageBounds, false);
            created = true;
        } catch (Exception e) {
            // allocation failed; report false
        }
        return created;
    }

    /**
     * Number of link entries, read from the head of table 12.
     */
    private int readPageOffset() {
        return readEntryOffset(12);
    }

    /**
     * Vertical slide with the new frame entering from the top.
     */
    private void drawSlideDown(CanvasPainter canvas) {
        int[] rect = new int[4];
        int[] origin = new int[2];
        int splitY;
        if (transitionProgress > 500) transitionProgress = 500;
        splitY = (boundsC[3] * transitionProgress) / 500;

        ByteReader.setRect(rect, 0, boundsC[3] - splitY, boundsC[2], splitY);
        ByteReader.setPoint(origin, 0, 0);
        ByteReader.drawTileLayer(rect, document.thumbBitmap, origin, canvas, boundsC, pageBounds, false);

        ByteReader.setRect(rect, 0, 0, boundsC[2], boundsC[3] - splitY);
        ByteReader.setPoint(origin, 0, splitY);
        ByteReader.drawTileLayer(rect, document.sideBitmap, origin, canvas, boundsC, pageBounds, false);
        host.setUpdate(true);
    }

    /**
     * Picks the image resolution for the zoom. An alternate image is loaded when one is nearer
     * than 100; unless oversized it is decoded at once and the base data reloaded so links and
     * layout stay in base coordinates. An oversized image is copied to the backup for progressive
     * decoding, the base reloaded and viewportFitter asked to place it, decoding directly if that
     * fails. A failed alternate load falls back to the base at 100, and fitZoom ends at the
     * decoded scale.
     */
    private boolean reloadForZoom() {
        drawGrid = isCurrentBitmapValid();
        oversizedPage = false;
        int imageArea = contentsFile.getMaxWidth() * contentsFile.getMaxHeight();
        int viewArea = viewBounds[2] * viewBounds[3];
        if (drawGrid && imageArea > viewArea) {
            oversizedPage = true;
        }
        int scaleIndex = findNearestScale(curZoom);
        int zoom = 100;
        int scale;
        if (scaleIndex != -1) {
            scale = pageTable.getEnd(scaleIndex);
            if (!loadPageWithGate(pageTable.resolve(currentPage, scaleIndex + 1), false)) {
                if (!loadPageWithGate(currentPage, true)) {
                    return false;
                }
                scaleIndex = -1;
                scale = 100;
            }
        } else {
            scale = 100;
        }
        if (!oversizedPage) {
            loadFirstBitmap();
            if (scaleIndex != -1 && !loadPageWithGate(currentPage, true)) {
                return false;
            }
            zoom = scale;
        } else {
            // Copies pageData and the first cell and bounds rectangles before loadPageWithGate
            // replaces them, so fitViewport can work from the earlier layout.
            backupData = null;
            System.gc();
            byte[] data = pageData;
            backupData = new byte[data.length];
            System.arraycopy(data, 0, backupData, 0, data.length);
            ByteReader.copyRect(backupIndices, cellRects[0]);
            ByteReader.copyRect(backupOffsets, boundsTable[0]);
            for (int i = 0; i < cellCount; i++) {
                backupSizes[i] = columnOffsets[i];
            }
            if (scaleIndex != -1 && !loadPageWithGate(currentPage, true)) {
                return false;
            }
            if (!viewportFitter.fitViewport(backupIndices)) {
                loadFirstBitmap();
            } else {
                zoom = scale;
            }
        }
        fitZoom = zoom;
        return true;
    }

    private boolean computeTileBounds(int tileIndex, int[] rect) {
        return readBounds(tileIndex, rect, 12);
    }

    /**
     * Previous view when zoomed in: from the first mostly visible entry at the shown origin, the
     * entry before it is placed and searched again; returns the found entry + 1, or 0 when the
     * shown entry is the first.
     */
    private int findPageIndex(int[] position) {
        int pageIdx = pageIndices[currentIndex];
        int[] rect = new int[2];
        ByteReader.copyPoint(rect, pageRects[currentIndex]);
        int searchResult = findBoundaryPage(pageIdx, rect, 1);
        int found = -1;
        if (searchResult > 0) {
            int next = searchResult - 1;
            placeFrom(next, position);
            found = findBoundaryPage(next, position, 1);
            placeFrom(found, position);
        }
        return found + 1;
    }

    /**
     * Vertical slide with the new frame entering from the bottom.
     */
    private void drawSlideUp(CanvasPainter canvas) {
        int[] rect = new int[4];
        int[] origin = new int[2];
        int splitY;
        if (transitionProgress > 500) transitionProgress = 500;
        splitY = (boundsC[3] * transitionProgress) / 500;

        ByteReader.setRect(rect, 0, 0, boundsC[2], splitY);
        ByteReader.setPoint(origin, 0, boundsC[3] - splitY);
        ByteReader.drawTileLayer(rect, document.thumbBitmap, origin, canvas, boundsC, pageBounds, false);

        ByteReader.setRect(rect, 0, splitY, boundsC[2], boundsC[3] - splitY);
        ByteReader.setPoint(origin, 0, 0);
        ByteReader.drawTileLayer(rect, document.sideBitmap, origin, canvas, boundsC, pageBounds, false);
        host.setUpdate(true);
    }

    /**
     * For spread contents, makes 270-degree copies of the arrow and zoom button images in
     * gridBuffers[1], skipped when the navigator consumes flag 3; a null button image is
     * tolerated.
     */
    private void preloadResources() {
        if (pageNavigator != null && pageNavigator.consumeFlag(3)) return;
        if (!contentsFile.isSpread()) return;
        System.gc();
        ensureScaledImage(ViewerImageId.RS_FSPAGE_L.ordinal());
        ensureScaledImage(ViewerImageId.RS_FSPAGE_R.ordinal());
        ensureScaledImage(ViewerImageId.RS_FSCUR_D.ordinal());
        ensureScaledImage(ViewerImageId.RS_FSCUR_L.ordinal());
        ensureScaledImage(ViewerImageId.RS_FSCUR_R.ordinal());
        ensureScaledImage(ViewerImageId.RS_FSCUR_U.ordinal());
        ensureScaledImage(ViewerImageId.RS_FSTURN_LD.ordinal());
        ensureScaledImage(ViewerImageId.RS_FSTURN_LU.ordinal());
        ensureScaledImage(ViewerImageId.RS_FSTURN_RD.ordinal());
        ensureScaledImage(ViewerImageId.RS_FSTURN_RU.ordinal());
        try {
            ensureScaledImage(ViewerImageId.RS_SCALE_UP_ON.ordinal());
            ensureScaledImage(ViewerImageId.RS_SCALE_UP_OFF.ordinal());
            ensureScaledImage(ViewerImageId.RS_SCALE_DOWN_ON.ordinal());
            ensureScaledImage(ViewerImageId.RS_SCALE_DOWN_OFF.ordinal());
        } catch (NullPointerException ignore) {
        }
    }

    private BookmarkEntry buildImage() {
        Chunk chunk = buildViewport();
        return headerCache.buildParamEntry(chunk.pageIndex, chunk.length, chunk.data, chunk.compressed, chunk.rect);
    }

    /**
     * Reads an entry of link table 12 or auto table 16: operation at +8 and argument at +9; in
     * viewer mode 3 also the layer at +10 (3.1+), the argument's high byte at +11 (4.0+) and a
     * block header (5.0+). Bytes 0x34 and 0x12 give argument 0x1234. Fields are zeroed first so a
     * missing entry leaves zeros.
     */
    private boolean loadPageData(int index, int table) {
        bestIndex = 0;
        bestOffset = 0;
        currentLayer = 0;
        int pos = findPageOffset(index, table);
        if (pos == 0) return false;
        bestIndex = ByteReader.readUnsignedByte(pageData, pos + 8);
        bestOffset = ByteReader.readUnsignedByte(pageData, pos + 9);
        if (contentsFile.getViewerMode() == 3) {
            if (contentsFile.isAtLeast(3, 1)) {
                currentLayer = ByteReader.readUnsignedByte(pageData, pos + 10);
            }
            if (contentsFile.isAtLeast(4, 0)) {
                bestOffset |= ByteReader.readUnsignedByte(pageData, pos + 11) << 8;
            }
            if (contentsFile.isAtLeast(5, 0)) {
                BlockReader reader = blockReader;
                if (reader != null) {
                    reader.readHeader(pos, pageData);
                    notifyRenderStart();
                }
            }
        }
        return true;
    }

    /**
     * Prepares the previous view in the back slot, by entries when zoomed in or by stepping
     * otherwise, marking the slot ready only when a position exists.
     */
    private void prefetchPage() {
        int[] coords = new int[2];
        int target = currentIndex ^ 1;
        int result;
        if (maxZoom > curZoom) {
            result = findPageIndex(coords);
        } else {
            result = computePagePosition(coords, currentIndex);
        }
        if (result != 0) {
            result--;
            setPageRect(coords, target);
            pageIndices[target] = result;
            pageDone[target] = true;
        } else {
            pageDone[target] = false;
        }
    }

    private void reloadPage(int index) {
        showSegmentText(index);
    }

    /**
     * Builds the 270-degree copy of an image the first time it is needed.
     */
    private void ensureScaledImage(int imageId) {
        if (document.gridBuffers[1][imageId] == null) {
            BitmapImage rotated = BitmapImage.rotate(document.gridBuffers[0][imageId], 270.0f);
            document.gridBuffers[1][imageId] = rotated;
        }
    }

    /**
     * Loads page data, reads the layout flag, and with a saved sub-page state or a full reload
     * resets fitZoom and the zoom range.
     */
    private boolean setPage(int index, boolean reset) {
        if (!loadPageWithGate(index, reset)) return false;
        hasMoved = isBufferReady();
        if (PageTable.hasEntries(pageTable) || reset) {
            fitZoom = 100;
            resetTileState();
            drawGrid = isCurrentBitmapValid();
        }
        return true;
    }

    /**
     * Count at the head of the table whose pointer sits at tableOffset + offset; 0 when either is
     * zero.
     */
    private int readEntryOffset(int offset) {
        if (tableOffset == 0) return 0;
        int rel = ByteReader.readIntLE(pageData, offset + tableOffset);
        if (rel == 0) return 0;
        int pos = tableOffset + rel;
        return ByteReader.readIntLE(pageData, pos);
    }

    /**
     * Previous view at full-page zoom, the reverse of layoutNextSlot: the view steps right by its
     * width less 10; at the right edge it goes back to the left edge one row up; at the top it
     * moves to the previous entry's bottom left. Returns entry + 1, or 0 before entry 0.
     */
    private int computePagePosition(int[] position, int side) {
        int[] dst = new int[4];
        int pageIdx = pageIndices[side];
        if (findEntryOffset(pageIdx) != 0) {
            placeAt(pageIdx, dst);
        } else {
            readPageRect(pageIdx, dst);
            ZoomController.moveAndRestore(dst, boundsC, maxZoom, curZoom);
        }
        ByteReader.copyPoint(position, pageRects[side]);
        int[] clip = new int[4];
        ByteReader.copyRect(clip, boundsD);
        clipRect(cellRects[0], clip, dst, dst);
        alignRect(dst, clip);
        int dx = clip[2] - 10;
        int dy = clip[3] - 10;
        if (position[0] + clip[2] >= dst[0] + dst[2]) {
            if (position[1] <= dst[1]) {
                if (pageIdx == 0) return 0;
                pageIdx--;
                if (findEntryOffset(pageIdx) != 0) {
                    placeAt(pageIdx, dst);
                } else {
                    readPageRect(pageIdx, dst);
                    ZoomController.moveAndRestore(dst, boundsC, maxZoom, curZoom);
                }
                position[0] = dst[0];
                position[1] = (dst[3] >= clip[3]) ? dst[1] + dst[3] - clip[3] : dst[1];
            } else {
                position[0] = dst[0];
                position[1] = (position[1] - dy >= dst[1]) ? position[1] - dy : dst[1];
            }
        } else {
            if (position[0] + clip[2] + dx > dst[0] + dst[2]) {
                position[0] = (dst[2] >= clip[2]) ? dst[0] + dst[2] - clip[2] : dst[0];
            } else {
                position[0] = position[0] + dx;
            }
        }
        clipRect(cellRects[0], clip, position, position);
        alignRect(position, clip);
        return pageIdx + 1;
    }

    /**
     * Entry stride in viewer mode 3: 10 bytes before 3.1, 11 from 3.1, 12 from 4.0 and 14 from
     * 5.0. Index 3 at 4.0 lies at pos + 4 + 36; an index at or past the count gives 0.
     */
    private int findPageOffset(int index, int table) {
        if (tableOffset == 0) return 0;
        int rel = ByteReader.readIntLE(pageData, table + tableOffset);
        if (rel == 0) return 0;
        int pos = tableOffset + rel;
        if (ByteReader.readIntLE(pageData, pos) <= index) return 0;
        // entry size grows with the format version
        int stride = 10;
        if (contentsFile.getViewerMode() == 3) {
            if (contentsFile.isAtLeast(5, 0)) {
                stride = 14;
            } else if (contentsFile.isAtLeast(4, 0)) {
                stride = 12;
            } else if (contentsFile.isAtLeast(3, 1)) {
                stride = 11;
            }
        }
        return pos + 4 + stride * index;
    }

    /**
     * Opens the previous content page, mirroring goToNextPage: status check, stream check,
     * startRender, then the view starts at the top of entry 0 when scrolling down, otherwise at
     * the last entry's bottom (zoomed in, at the first entry visible from there), with no timed
     * advance. At the first page the navigator goes back or the next slot is recomputed. Returns
     * true only for that first-page case.
     */
    private boolean downloadPage() {
        boolean result = false;
        gestureHandler.resetAndSetTouch(false);
        if (currentPage > 0) {
            host.setRotationWaitProcess(true);
            int idx = currentPage - 1;
            boolean spread = drawBorder;
            int status = streamController.getValue(idx, true);
            if (status != 0 && status != 1) {
                errorHandler.handleError(new StoryException(status));
                host.setRotationWaitProcess(false);
                return false;
            }
            boolean loaded = true;
            try {
                if (status == 0) {
                    host.postRotation(true);
                    if (!streamController.check(idx, true)) {
                        gestureHandler.resetAndSetTouch(true);
                        host.setRotationWaitProcess(false);
                        loaded = false;
                    }
                }
            } finally {
                host.postRotation(false);
            }
            if (!loaded) {
                return false;
            }
            if (!startRender(idx)) {
                errorHandler.handleError(new StoryException(ErrorCode.ERRCODE_DL));
                host.setRotationWaitProcess(false);
                return false;
            }
            if (gestureHandler.scrollingDown) {
                layoutPage(currentIndex, 0, 1);
            } else {
                layoutPage(currentIndex, pageCount2 - 1, -1);
                if (maxZoom > curZoom) {
                    int[] pageRect = new int[2];
                    ByteReader.copyPoint(pageRect, pageRects[currentIndex]);
                    int targetPage = findBoundaryPage(pageCount2 - 1, pageRect, 1);
                    layoutPage(currentIndex, targetPage, -1);
                }
            }
            updateFitMode();
            jumpToLink(0, false);
            pageDone[currentIndex] = true;
            refreshTiles();
            applyRotation(true);
            selectNextPage();
            scanForBestMatch();
            updateRedrawFlag();
            updateScrollOffset(true);
            setLoading(true);
            setSpreadMode(spread);
            if (gestureHandler.scrollingDown) {
                canLoadNext();
            }
            host.setRotationWaitProcess(false);
        } else {
            if (pageNavigator != null && pageNavigator.getCurrentPage() > 0) {
                jumpToLink(0, true);
                if (pageNavigator.navigate(2)) {
                    headerCache.setEnabled(false);
                    selectPage(getPageCount() - 1, false);
                    autoAdvance = true;
                }
            } else {
                selectNextPage();
            }
            result = true;
        }
        setLoading(true);
        gestureHandler.resetAndSetTouch(true);
        return result;
    }

    private void resetState() {
        advanceScroll();
    }

	// Jumps to the bookmark entry at the given index and redraws the view
	private boolean selectTile(int index) {
		host.setRotationWaitProcess(true);
		if (contentsFile.isAtLeast(5, 3) && contentsFile.isTerminalMatched() && pageTable != null) {
			gestureHandler.resetAndSetTouch(false);
			// Index 0 selects the base image at 100; index n uses the scale of pageTable entry n -
			// 1. After an alternate image is decoded the base block is reloaded so layout stays in
			// base coordinates.
			int adjusted = (index != 0) ? pageTable.getEnd(index - 1) : 100;
			int nextPage = pageTable.resolve(currentPage, index);
			boolean fullPage = (adjusted == 100);

			if (setPage(nextPage, fullPage)) {
				loadFirstBitmap();
				refreshTiles();
				if (!fullPage) {
					canStartLoad(currentPage);
				}
				fitZoom = adjusted;
				applyRotation(true);
				gestureHandler.resetAndSetTouch(true);
				host.setRotationWaitProcess(false);
				return true;
			}
			gestureHandler.resetAndSetTouch(true);
		}
		host.setRotationWaitProcess(false);
		return false;
	}

	/**
	 * Reads the rectangle of entry pageIndex from table slot 12 or 16.
	 */
	private boolean readBounds(int pageIndex, int[] bounds, int slot) {
		int offset = findPageOffset(pageIndex, slot);
		if (offset == 0) {
			return false;
		}

		bounds[0] = ByteReader.readShortLE(pageData, offset + 0);
		bounds[1] = ByteReader.readShortLE(pageData, offset + 2);
		bounds[2] = ByteReader.readShortLE(pageData, offset + 4);
		bounds[3] = ByteReader.readShortLE(pageData, offset + 6);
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

		// Process 6 marks the link loop, which runs until that process flag is cleared.
		host.pushProcess(6);
		setLoading(true);
		invalidateView();

		try {
			int lastPage = getPageCount() - 1;
			selectPage(lastPage, true);
			host.postOptionMenuClose();

			while (hasPage(getPageCount() - 1)) {
				// stateFlags is marked running only while a single iteration is processed.
				gestureHandler.stateFlags.setRunning(true);

				if (host.isSuspending()) {
					host.waitForSignal();
				} else {
					if (handleTick() || isViewUpdating()) {
						// busy
					} else {
						finishPendingRender();
						decodeChunk(false);

						if (flushPendingUpdate() || handleDialogCancel()) {
							// handled
						} else {
							tickIdle();
							handleKeyEvent();
							handleOptionMenu2();
						}

						if (!hasPage(getPageCount() - 1)) {
							setLoading(false);
							break;
						}
						if (isViewUpdating()) {
							invalidateView();
						}
					}
				}

				gestureHandler.stateFlags.setRunning(false);
				Thread.sleep(40);
			}
		} catch (InterruptedException ignored) {
		}

		// Marks the cells dirty again for the outer view.
		reset();
		host.popProcess();
		return true;
	}

	/** Counts the delay down; returns true when it has just run out. */
	private boolean isAnimationDone() {
		// Multi-page mode cancels any countdown.
		if (drawBorder) {
			delayCounter = 0;
		}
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
		// Process 5 marks the action loop; each pass runs one tick of the effect, and one-shot ops
		// clear busy2 at once.
		host.pushProcess(5);
		setLoading(true);
		invalidateView();

		try {
			int lastPage = getPageCount() - 1;
			selectPage(lastPage, true);

			while (hasPage(getPageCount() - 1)) {
				if (host.isSuspending()) {
					host.waitForSignal();
					continue;
				}

				if (handleTick() || isViewUpdating()) {
					// busy
				} else {
					// Ops 1-4, 8, 10 and 11 tick through advanceScroll and 9 through
					// advanceAnimation; 5 plays sound, 7, 17 and 18 hand a text segment to the
					// dialog handler's checks, 12 opens a page, 14 enters a sub-page and 15 passes
					// an offset block to the reader.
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
						tickAnimation();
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
						if (blockReader != null) {
							blockReader.readOffsetBlock(actionArg, pageData, tableOffset);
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

					if (!busy2) {
						selectPage(getPageCount() - 1, false);
					}

					if (!hasPage(getPageCount() - 1)) {
						setLoading(false);
						break;
					}
					if (isViewUpdating()) {
						invalidateView();
					}
				}

				Thread.sleep(40);
			}
		} catch (InterruptedException ignored) {
		}

		setPaused(true);
		host.popProcess();
	}

	/** Polls the dialog result; returns true if a result was handled. */
	private boolean handleDialogCancel() {
		if (dialogHandler.handleDialogResult() != -1) {
			// Dialog indexes 3, 9 and 13 count as a cancel that ends the link loop; 5 resets the
			// view and others only clear the result.
			switch (host.getDialogIndex()) {
			case 3:
			case 9:
			case 13:
				break;
			case 5:
				host.resetViewKeepState();
				setLoading(true);
				DialogManager.resetResult();
				host.setDialogIndex(0);
				return true;
			default:
				setLoading(true);
				DialogManager.resetResult();
				host.setDialogIndex(0);
				return true;
			}

			Log.v("rscrlballoonDialogSelectedIndex",
					"CANCEL DIALOG:" + host.getDialogIndex());
			drawOverlay();
			selectPage(getPageCount() - 1, false);
			return true;
		}
		return false;
	}

	/**
	 * Number of auto entries, read from the head of table 16.
	 */
	private int getLastActionValue() {
		return readEntryOffset(16);
	}

	/**
	 * Consumes the switched-off notice and requests a redraw.
	 */
	private boolean consumeRotateUpdate() {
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

	/**
	 * Draws the multi-page arrows until their deadline, only when called for the top process; a
	 * lower one clears the deadline. Per direction, state 0 shows the move arrow, 2 and 3 the
	 * row-change arrows, 4 the page-turn arrow unless at the first or last page with no saved
	 * state, and 1 nothing. Each sits at the middle of a view edge, offset by half its size along
	 * DIRECTIONS.
	 */
	private void drawBackground(CanvasPainter canvas, int layer) {
		if (!drawBorder) {
			return;
		}
		if (lastTickTime == 0L) {
			return;
		}
		if (layer < getPageCount() - 1) {
			lastTickTime = 0L;
			return;
		}

		int[] srcRect = new int[4];
		int[] pos = new int[2];
		int[] offset = new int[2];

		for (int i = 0; i < 4; i++) {
			int index = 0;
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
				if (!PageTable.hasEntries(pageTable)) {
					if (!flipped) {
						blocked = (i == 0 && currentPage == 0 && PageNavigator.isAtStart(pageNavigator))
								|| (i == 2 && currentPage == (contentsFile.getContentsSize() - 1)
										&& PageNavigator.isPastEnd(pageNavigator));
					} else {
						blocked = (i == 0 && currentPage == (contentsFile.getContentsSize() - 1)
								&& PageNavigator.isPastEnd(pageNavigator))
								|| (i == 2 && currentPage == 0 && PageNavigator.isAtStart(pageNavigator));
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

			int usePair = contentsFile.isSpread() ? 1 : 0;
			if (usePair == 1 && document.gridBuffers[1][index] == null) {
				usePair = 0;
			}

			int w = document.gridBuffers[usePair][index].getWidth();
			int h = document.gridBuffers[usePair][index].getHeight();
			ByteReader.setPoint(offset, DIRECTIONS[i][0] * (w / 2),
					DIRECTIONS[i][1] * (h / 2));
			ByteReader.setRect(srcRect, 0, 0, pageBounds[2], pageBounds[3]);
			alignCellRect(i * 2, pos, offset, -1, srcRect);

			BitmapImage bitmap = document.gridBuffers[usePair][index];
			ByteReader.drawImageAligned(canvas, bitmap, pos[0] + offset[0], pos[1]
					+ offset[1], 17, pageBounds[0], pageBounds[1], true);
		}
	}

	/**
	 * Converts a point to the reference orientation before saving; skipped at full-page zoom when
	 * isOrientationChanged holds.
	 */
	private void applyEdge(int edge, int[] rect) {
		if (curZoom == maxZoom) {
			if (isOrientationChanged()) {
				return;
			}
		}

		renderSection(rect, edge, document.getOrientation(), !isOrientationChanged());
	}

	/**
	 * Settles the view after a gesture: an origin out of range is clamped and animated to through
	 * the back slot with the nearest entry; otherwise the next slot is recomputed and drawn.
	 * Without scroll gestures a better image may be queued.
	 */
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

		if (!gestureHandler.scrollingDown && !gestureHandler.scrollingUp) {
			hitTileIndex = findNextScale(curZoom);
		}
	}

	public int[] getViewBounds() {
		int[] bounds = new int[4];
		ByteReader.copyRect(bounds, boundsD);
		return bounds;
	}

	/**
	 * Draws the visible part of the image at the shown origin into the base canvas. When the
	 * origin had to be clamped, the frame is copied to thumb, cleared and drawn back shifted by
	 * the overshoot scaled to screen, so pulling past an edge shows the background there; startX
	 * -30 shifts the image 30 page units right. With clampToView the final frame is kept in thumb
	 * as the last full frame.
	 */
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
			ByteReader.drawTileLayer(null, document.baseBitmap, null, document.thumbCanvas,
					boundsC, pageBounds, false);
			ByteReader.drawFilledRect(null, document.baseCanvas, baseScale, boundsC,
					pageBounds, false);
			ByteReader.setPoint(origin, 0, 0);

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

			ByteReader.applyPointScale(origin, origin, curZoom, 0);
			ByteReader.drawTileLayer(null, document.thumbBitmap, origin, document.baseCanvas,
					boundsC, pageBounds, false);
		}

		if (clampToView) {
			ByteReader.drawTileLayer(null, document.baseBitmap, null, document.thumbCanvas,
					boundsC, pageBounds, false);
		}

		setLoading(true);
		return true;
	}

	/** Marks every cell dirty except those whose lowest flag bit is set. */
	protected void resetCellDirty() {
		for (int i = 0; i < cellCount; i++) {
			cellDirty[i] = 1;
			if ((cellDirty[i] & cellFlags[i]) != 0) {
				cellDirty[i] = 0;
			}
		}
	}

	/** Animates page movement for arrow-key or scroll navigation. */
	protected boolean handleKeyScroll() {
		if (!host.isScrolling()) {
			return false;
		}

		host.postOptionMenuClose();
		int[] target = new int[2];
		int i = currentIndex;

		bitmapSource.setEnabled(true);
		// Past the last step the slots swap, and the new view's next slot, saved position, auto
		// entries and delay are set up.
		if (currentStep > maxSteps) {
			setDirty(false);
			bitmapSource.setEnabled(false);
			ByteReader.drawFilledRect(null, document.baseCanvas, baseScale, boundsC,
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
			int key = host.getKeyCode();
			if (currentStep <= maxSteps) {
				// A key repeating the move's direction jumps to the last step.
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
			if (maxSteps == 0) {
				maxSteps = 1;
			}

			ByteReader.drawFilledRect(null, document.baseCanvas, baseScale, boundsC,
					pageBounds, false);
			// Linear interpolation: from 0 to 400 at step 3 of 8 gives 150.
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

	/**
	 * Re-reads the layout after a size change, resets both zooms to the fit scale and rebuilds the
	 * buffers.
	 */
	public void reloadScale() {
		document.copyRects(boundsC, pageBounds, viewBounds);
		int scale = document.getScalePercent();
		maxZoom = scale;
		curZoom = scale;
		ByteReader.applyCeilRectScale(boundsD, boundsC, scale, 0);
		host.setScaleMAX(curZoom * 2);
		createBuffers();
	}

	public void setZoomTarget(int target, boolean redraw) {
		animStep = target;
		dirty = redraw;
	}

	public int getRowState() {
		return computeBounds[selectedIndex];
	}

	public void setPageVisible(int index, boolean visible) {
		pageDone[index] = visible;
	}

	public int getColState() {
		return colStates[selectedIndex];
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

	/**
	 * Sets the zoom, clears both canvases and both slots' readiness, clamps focus in place and
	 * makes it the shown origin before redrawing.
	 */
	public boolean setScale(int[] focus, int targetPercent) {
		curZoom = targetPercent;
		ByteReader.applyCeilRectScale(boundsD, boundsC, curZoom, 0);
		refreshTiles();
		setDirty(false);
		finished = false;
		pageDone[1] = false;
		pageDone[0] = false;
		clipRect(cellRects[0], boundsD, focus, focus);
		setPageRect(focus, currentIndex);
		setPageVisible(currentIndex, true);
		applyRotation(true);
		return true;
	}

	/**
	 * Writes a slot origin and its image-scale mapping together, keeping pageRects and backPageMap
	 * in step.
	 */
	protected void setPageRect(int[] rect, int pageIndex) {
		ByteReader.copyPoint(pageRects[pageIndex], rect);
		mapCoordinate(rect, backPageMap[pageIndex]);
	}

	/**
	 * Detects a turn on the same axis that the stored rotation missed, checked only when no
	 * rotation is in progress; handleTick then starts one through tryRotate.
	 */
	public boolean isAtFirstPage() {
		if (!host.isRotationWaitProcess() && !host.isRotationExec()) {
			int desired = host.getRScrlRotation();
			int display = 0;
			if (rotationMethod != null) {
				try {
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
		return computeBounds[selectedIndex] != 0;
	}

	public boolean isRowStateSet(int index) {
		return computeBounds[index] != 0;
	}

	/**
	 * Target for the next move: the entry after the nearest one, when it exists, placed into
	 * activeRect.
	 */
	public void updateNextPage() {
		if (pageData == null) {
			return;
		}

		animDuration = getCurrentLayer();
		if (animDuration + 1 >= 0 && animDuration + 1 < pageCount2) {
			animDuration++;
		}
		placeAt(animDuration, activeRect);
	}

	public int getScaleIndex() {
		return baseScale;
	}

	public boolean isMinScale() {
		return curZoom == host.getScaleMIN();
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

	/**
	 * Restores the base canvas from the last full frame in thumb.
	 */
	protected void drawOverlay() {
		ByteReader.drawTileLayer(null, document.thumbBitmap, null, document.baseCanvas,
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
		// x is kept between 0 and bounds width less limits width, but only a positive x is
		// lowered, so a view wider than the page keeps x at 0. Width 1000, view 400 and x 700 give
		// 600.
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

	/**
	 * Centres src on the axes where the view exceeds cell 0; the centre is negative then, placing
	 * the page in the middle of the view. Returns findClosestSide's code, and a null src only
	 * queries it.
	 */
	public int alignRect(int[] src, int[] size) {
		int[] bounds = new int[4];
		int[] center = new int[2];
		ByteReader.copyRect(bounds, cellRects[0]);

		center[0] = (bounds[2] - size[2]) / 2;
		center[1] = (bounds[3] - size[3]) / 2;

		// 1 centers both axes, 2 only x, 3 only y
		int axis = findClosestSide(size);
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

	/**
	 * Sets slot index to entry slotDir and lays out its origin. Mode 0 keeps the slot's origin; 1
	 * puts the view at the entry's top, right-aligned when the entry is wider; other values put it
	 * at the bottom left. Without a readable entry, or with the layout flag, a corner of the whole
	 * page is used, turned in spread mode, and axes where the page is narrower than the view are
	 * centred. The result is clamped and centred.
	 */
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

				if (contentsFile.isSpread()) {
					positionId = (positionId + 1) & 3;
				}

				computeAlignedPosition(positionId, cellRects[0], origin);

				if (cellW < viewRect[2]) {
					origin[0] = (cellW - viewRect[2]) / 2 + cellX;
				}

				if (cellH < viewRect[3]) {
					origin[1] = (cellH - viewRect[3]) / 2 + cellY;
				}
			}
		}

		clipRect(cellRects[0], viewRect, origin, origin);
		alignRect(origin, viewRect);
		setPageRect(origin, index);
	}

	/**
	 * Prepares the back slot with the next view; a page with a single entry marks it not ready so
	 * the next move changes page.
	 */
	protected void selectNextPage() {
		int[] pos = new int[2];
		int idx = currentIndex;
		int nextIdx = idx ^ 1;
		int slot;

		if (maxZoom > curZoom) {
			slot = findNextPlacement(pos);
		} else {
			slot = layoutNextSlot(pos, idx);
		}

		if (slot != 0) {
			switchToSlot(pos, slot - 1);
			if (pageCount2 == 1) {
				pageDone[nextIdx] = false;
			}
		} else {
			pageDone[nextIdx] = false;
		}
	}

    public boolean isCurrentBitmapValid() {
        return PageTable.hasEntries(this.pageTable);
    }

    /**
     * pageTable and fitZoom are cleared even when loading cannot start and false is returned.
     */
    protected boolean startRender(int pageIndex) {
        this.pageTable = null;
        this.fitZoom = 100;
        if (!canStartLoad(pageIndex)) {
            return false;
        }
        // Per-page state is reset before reloadForZoom decodes the image; its failure is reported
        // but the load still counts as started.
        this.bufferReady = isBufferReady();
        resetTileState();
        this.currentIndex = 0;
        this.pageDone[1] = false;
        this.pageDone[0] = false;
        ByteReader.fillBytes(this.compressedBuffer, (byte) 0, 108);
        setDirty(false);
        this.hasMoved = false;
        this.currentPage = pageIndex;
        this.isDone = false;
        ByteReader.setPoint(this.prevPosition, 0, 0);
        this.dirtyCounter = 0;
        this.pendingAction3 = 0;
        this.pendingAction2 = 0;
        if (!reloadForZoom()) {
            this.errorHandler.handleError(new StoryException(ErrorCode.ERRCODE_CREATEIMAGE));
        }
        this.lastTickTime = 0L;
        if (this.blockReader != null) {
            notifyRenderStart();
        }
        return true;
    }

    /**
     * Captures the move's endpoints: focusPoint from the shown slot and centerPoint from the back
     * slot, plus both in image coordinates relative to the shown slot.
     */
    public void swapBuffers() {
        int i = this.currentIndex;
        ByteReader.copyPoint(this.focusPoint, this.pageRects[i]);
        ByteReader.copyPoint(this.centerPoint, this.pageRects[i ^ 1]);
        applyOffset(this.focusPoint, this.layerOffsets, i);
        applyOffset(this.centerPoint, this.layerRects, i);
        ByteReader.copyPoint(this.lastRect, this.layerOffsets);
    }

    public boolean tryRotate() {
        // A suspended host has its rotation flag cleared first, so a stale flag cannot block a
        // new rotation.
        if (this.host.isSuspending()) {
            this.host.setRotationExec(false);
        }
        if (this.host.isRotationWaitProcess() || this.host.isRotationExec()) {
            return false;
        }
        // The exec flag is raised before setRendering so handleTick finishes the rotation
        // afterwards.
        this.host.setRotationExec(true);
        setRendering(true);
        return true;
    }

    public int getPageIndex() {
        return this.currentPage;
    }

    /**
     * Applies an orientation change reported by the document: raises the rotation flags, relays
     * out without keepScale, and clears the start flag so handleTick can finish.
     */
    public void rotateToNextOrientation() {
        boolean isChanged = this.document.onOrientationChanged(this.activityContext, this.contentsFile);
        if (isChanged) {
            if (this.host.isSuspending()) {
                this.host.setRotationExec(false);
            }
            this.host.setRotationExec(true);
            this.host.setRotationStart(true);
            setLoading(false);
            setRendering(false);
            this.host.setRotationStart(false);
        }
    }

    /**
     * Toggles multi-page mode: on when the document needs no conversion, off only while
     * bufferReady is clear, animating to the next entry. Returns whether it changed.
     */
    public boolean advanceLoad() {
        if (!this.drawBorder) {
            if (!this.contentsFile.needsConversion() && canLoadNext()) {
                this.drawBorder = true;
                this.transitionStarted = true;
                setLoading(true);
                return true;
            }
        } else if (!this.bufferReady) {
            beginTransition();
            this.drawBorder = false;
            return true;
        }
        return false;
    }

    /**
     * Finishes a rotation, returning true when the pass was spent on it. A same-axis turn first
     * starts one through tryRotate, and while the start flag is set it only waits. Otherwise
     * gestures are cancelled, a better image applied, the top process cleared for kinds 6 or 36,
     * the effect's side image redrawn, and after the host updates the flags are cleared with a 100
     * ms pause.
     */
    protected boolean handleTick() {
        if (isAtFirstPage() && !tryRotate()) {
            return false;
        }
        if (!this.host.isRotationExec()) {
            return false;
        }
        if (this.host.isRotationStart()) {
            return true;
        }
        this.gestureHandler.cancelGesture();
        this.hitTileIndex = findNextScale(this.curZoom);
        if (this.hitTileIndex >= 0) {
            this.bitmapSource.setEnabled(false);
            selectTile(this.hitTileIndex);
            this.borderWidth = 0;
            this.hitTileIndex = -1;
            int lastpage = getPageCount() - 1;
            if (this.host.getProcessKind(lastpage) == 6) {
                selectPage(lastpage, false);
            }
            if (this.host.getProcessKind(lastpage) == 36) {
                selectPage(lastpage, false);
            }
        }
        if (this.busy2 && this.actionType == 9 && this.soundPlayer.isBacklightEnabled()) {
            ByteReader.drawLayer(this.document.baseBitmap, this.document.sideCanvas, this.boundsC, this.pageBounds);
        }
        this.gestureHandler.resetAndSetTouch(true);
        this.host.waitUntilUpdated();
        this.host.setRotationMenu(-1);
        this.host.setRotationExec(false);
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        return true;
    }

    /**
     * Fills the thumb and base canvases with the background colour.
     */
    public void refreshTiles() {
        ByteReader.drawFilledRect(null, this.document.thumbCanvas, this.baseScale, this.boundsC, this.pageBounds, false);
        ByteReader.drawFilledRect(null, this.document.baseCanvas, this.baseScale, this.boundsC, this.pageBounds, false);
    }

    /**
     * Draws the zoom buttons; spread mode turns the canvas 180 degrees about the view centre for
     * the call.
     */
    public void drawLayer(CanvasPainter canvas1, int pos) {
        if (this.contentsFile.isSpread()) {
            canvas1.rotateCanvas(180.0f, this.viewBounds[2] / 2, this.viewBounds[3] / 2);
        }
        this.zoomController.drawZoomButtons(canvas1, pos);
        if (this.contentsFile.isSpread()) {
            canvas1.restoreState();
        }
    }

    /**
     * Draws the frame for the main loop: base image, arrows and, unless rotating, the link shading
     * and selection frame.
     */
    public void drawOverlay(CanvasPainter canvas1, int index) {
        if (this.contentsFile.isSpread()) {
            canvas1.rotateCanvas(180.0f, this.viewBounds[2] / 2, this.viewBounds[3] / 2);
        }
        ByteReader.drawTileLayer(null, this.document.baseBitmap, null, canvas1, this.boundsC, this.pageBounds, true);
        drawBackground(canvas1, index);
        if (!this.host.isRotationExec()) {
            drawPages(this.currentIndex, canvas1, true);
            drawOverlayTiles(this.currentIndex, canvas1, true);
        }
        if (this.contentsFile.isSpread()) {
            canvas1.restoreState();
        }
    }

    /**
     * Progressive decoding of the oversized image from the backup copy.
     */
    protected boolean decodeChunk(boolean rebuild) {
        return decodeTiles(this.backupData, this.backupIndices, this.backupOffsets, rebuild);
    }

    /**
     * Draws the frame during an effect: for shake ops the image is offset by twice direction along
     * the reading axis and, on alternate op 9 passes, replaced by the side image or a plain fill;
     * ops 12 and 14 draw the plain image.
     */
    public void drawHitTarget(CanvasPainter canvas, int pos) {
        if (!this.busy2 && this.actionType != 12 && this.actionType != 14) {
            return;
        }
        if (this.contentsFile.isSpread()) {
            canvas.rotateCanvas(180.0f, this.viewBounds[2] / 2, this.viewBounds[3] / 2);
        }
        if (this.actionType == 1 || this.actionType == 2 || this.actionType == 3 || this.actionType == 4 || this.actionType == 8 || this.actionType == 9 || this.actionType == 10 || this.actionType == 11) {
            int[] offsets = new int[2];
            if (this.contentsFile.isSpread()) {
                ByteReader.setPoint(offsets, this.direction * 2, 0);
            } else {
                ByteReader.setPoint(offsets, 0, this.direction * 2);
            }
            if (!this.flipPhase) {
                ByteReader.drawTileLayer(null, this.document.baseBitmap, offsets, canvas, this.boundsC, this.pageBounds, true);
            } else if (this.document.sideCanvas != null) {
                ByteReader.drawTileLayer(null, this.document.sideBitmap, offsets, canvas, this.boundsC, this.pageBounds, true);
            } else {
                ByteReader.drawFilledRect(null, canvas, 8421504, this.boundsC, this.pageBounds, true);
            }
        } else {
            ByteReader.drawTileLayer(null, this.document.baseBitmap, null, canvas, this.boundsC, this.pageBounds, true);
        }
        if (this.contentsFile.isSpread()) {
            canvas.restoreState();
        }
    }

    /* Decodes the image one tile per call: step 0 reads the tile's offsets, step 1 decodes it,
       step 2 draws it onto the overlay canvas and advances to the next tile. Step 99 means failure. */
    protected boolean decodeTiles(byte[] data, int[] imageRect, int[] tileSize, boolean notify) {
        if (this.isDone) {
            return true;
        }
        int step = this.dirtyCounter;
        if (step == 99) {
            return false;
        }
        if (step != 0) {
            BitmapImage tile;
            if (step != 1) {
                if (step != 2) {
                    return false;
                }
                try {
                    int[] srcRect = new int[4];
                    ByteReader.setRect(srcRect, 0, 0, this.document.cursorBitmap.getWidth(), this.document.cursorBitmap.getHeight());
                    ByteReader.drawTileLayer(null, this.document.cursorBitmap, this.nextPosition, this.document.overlayCanvas, srcRect, imageRect, false);
                    BitmapImage decoded = this.document.cursorBitmap;
                    if (decoded != null) {
                        decoded.recycle();
                        this.document.cursorBitmap = null;
                    }
                    int[] position = this.prevPosition;
                    if (position[0] + 1 < this.tileColumns) {
                        position[0]++;
                    } else {
                        position[0] = 0;
                        position[1]++;
                    }
                    // applyRotation runs once per tile, and once more after the last tile once
                    // isDone is set.
                    applyRotation(notify);
                    if (this.prevPosition[1] >= this.tileRows) {
                        this.isDone = true;
                        applyRotation(notify);
                    }
                    this.dirtyCounter = 0;
                    this.pendingAction3 = 0;
                    this.pendingAction2 = 0;
                    System.gc();
                    return true;
                } catch (Exception e) {
                    this.isDone = false;
                    tile = this.document.cursorBitmap;
                    if (tile == null) {
                        this.dirtyCounter = 99;
                        return false;
                    }
                }
            } else {
                try {
                    System.gc();
                    int prefixLength = this.headerLength;
                    int total = this.pendingAction2 + prefixLength;
                    byte[] buffer = new byte[total];
                    if (prefixLength > 0) {
                        System.arraycopy(data, this.headerOffset, buffer, 0, prefixLength);
                    }
                    // The shared prefix comes first, then the tile's own bytes.
                    System.arraycopy(data, this.pendingAction3, buffer, this.headerLength, this.pendingAction2);
                    this.document.cursorBitmap = BitmapImage.decode(buffer, 0, total);
                    this.dirtyCounter++;
                    return false;
                } catch (Exception e) {
                    this.isDone = false;
                    tile = this.document.cursorBitmap;
                    if (tile == null) {
                        this.dirtyCounter = 99;
                        return false;
                    }
                }
            }
            tile.recycle();
            this.document.cursorBitmap = null;
        } else {
            try {
                int tileWidth = tileSize[0];
                int tileHeight = tileSize[1];
                // A 600 by 300 image with 256-pixel tiles gives 3 columns and 2 rows.
                this.tileColumns = (imageRect[2] + tileWidth - 1) / tileWidth;
                this.tileRows = (imageRect[3] + tileHeight - 1) / tileHeight;
                int firstOffset = this.headerOffset = readEntryValue(data, 0, 0);
                this.headerLength = 0;
                if (firstOffset != 0) {
                    this.headerLength = readEntryValue(data, 0, 1) - this.headerOffset;
                }
                int[] position = this.prevPosition;
                // Tiles are numbered row by row, and pointer n + 1 starts tile n.
                int tileIndex = position[0] + position[1] * this.tileColumns;
                this.pendingAction3 = readEntryValue(data, 0, tileIndex + 1);
                this.pendingAction2 = readEntryValue(data, 0, tileIndex + 2) - this.pendingAction3;
                ByteReader.setPoint(this.nextPosition, tileWidth * this.prevPosition[0], tileHeight * this.prevPosition[1]);
                this.dirtyCounter++;
                return false;
            } catch (Exception e) {
                this.isDone = false;
            }
        }
        // Each failure lands here and stops decoding until the state is reset.
        this.dirtyCounter = 99;
        return false;
    }

    /**
     * Converts a point from the zoom given as page to maxZoom, then clamps and centres it for the
     * maxZoom view size; the first argument is a zoom percent despite its name.
     */
    public void computeTileRect(int page, int[] bitmapRect, int[] resultRect) {
        int[] newbmp = new int[4];
        int[] rect2 = new int[2];
        ByteReader.copyPoint(rect2, bitmapRect);
        ZoomController.shiftOffsetWide(rect2, this.boundsC, page, this.maxZoom);
        ByteReader.applyCeilRectScale(newbmp, this.boundsC, this.maxZoom, 0);
        clipRect(this.cellRects[0], newbmp, rect2, rect2);
        alignRect(rect2, newbmp);
        ByteReader.copyPoint(resultRect, rect2);
    }

    /**
     * Draws the frame with arrows and, when the global flag is set, the debug text.
     */
    public void drawPage(CanvasPainter canvas1, int pos) {
        if (this.contentsFile.isSpread()) {
            canvas1.rotateCanvas(180.0f, this.viewBounds[2] / 2, this.viewBounds[3] / 2);
        }
        ByteReader.drawTileLayer(null, this.document.baseBitmap, null, canvas1, this.boundsC, this.pageBounds, true);
        drawBackground(canvas1, pos);
        if (this.contentsFile.isSpread()) {
            canvas1.restoreState();
        }
        drawDebugInfo(canvas1);
    }

    /**
     * Decodes the selected hit's cell into a fresh topBitmap sized to that cell, releasing it on
     * failure.
     */
    protected boolean loadLayerBitmap() {
        if (this.document.topBitmap != null) {
            this.document.topBitmap.recycle();
            this.document.topCanvas = null;
        }
        byte sizeIndex = this.colStates[this.selectedIndex];
        int width = this.cellRects[sizeIndex][2];
        int height = this.cellRects[sizeIndex][3];
        System.gc();
        this.document.topBitmap = BitmapImage.createBlank(width, height);
        this.document.topCanvas = this.document.topBitmap.getPainter();
        boolean loadResult = drawTiles(this.document.topCanvas, this.document.topBitmap, sizeIndex);
        if (!loadResult) {
            if (this.document.topBitmap != null) {
                this.document.topBitmap.recycle();
                this.document.topCanvas = null;
            }
        }
        return loadResult;
    }

    public int getZoomLevel() {
        return this.curZoom;
    }

    /**
     * Decodes cell 0 into a fresh overlay sized to the page; success marks decoding done so
     * decodeTiles does nothing more.
     */
    protected boolean loadFirstBitmap() {
        if (this.document.overlayBitmap != null) {
            this.document.overlayBitmap = null;
            this.document.overlayCanvas = null;
        }
        int width = this.cellRects[0][2];
        int height = this.cellRects[0][3];
        System.gc();
        System.gc();
        this.document.overlayBitmap = BitmapImage.createBlank(width, height);
        this.document.overlayCanvas = this.document.overlayBitmap.getPainter();
        boolean loadResult = drawTiles(this.document.overlayCanvas, this.document.overlayBitmap, 0);
        if (!loadResult) {
            if (this.document.overlayBitmap != null) {
                this.document.overlayCanvas = null;
                this.document.overlayBitmap = null;
            }
        } else {
            this.isDone = true;
        }
        return loadResult;
    }

    /**
     * Image coordinates relative to the mapped origin of slot index.
     */
    protected void applyOffset(int[] point, int[] output, int index) {
        mapCoordinate(point, output);
        output[0] = output[0] - this.backPageMap[index][0];
        output[1] = output[1] - this.backPageMap[index][1];
    }

    /**
     * Touch handling in the link loop. On an operation-0 selection with more hits after it,
     * returns 20 to advance. Otherwise each visible hit with an operation is tested against the
     * touch, selecting it and returning 23 on a hit. Failing that, a following operation-0 hit is
     * selected through the advance, or the back code is returned, queuing code 207 in multi-page
     * mode when not entered backwards.
     */
    public int findHitTarget(TouchPoint point, boolean isBack) {
        int[] tileRect = new int[4];
        int pos = this.selectedIndex;
        if (!isRowStateSet(pos)) {
            pos = this.selectedIndex;
            if (pos + 1 < this.entryCount) {
                return 20;
            }
        } else {
            int[] clipRect = new int[4];
            ByteReader.copyRect(clipRect, this.boundsD);
            for (int i = 0; i < this.entryCount; i++) {
                if (isRowStateSet(i)) {
                    byte mappedIndex = this.loadPageRect[i];
                    computeTileBounds(mappedIndex, tileRect);
                    mapRectToScreen(tileRect, tileRect, this.currentIndex);
                    if (ByteReader.intersectRect(tileRect, clipRect, tileRect)) {
                        ByteReader.applyRectScale(tileRect, tileRect, this.curZoom, 0);
                        if (point.contains(tileRect, this.pageBounds) && isTileHit(mappedIndex)) {
                            this.selectedIndex = i;
                            return 23;
                        }
                    }
                } else {
                    int newPos = this.selectedIndex;
                    if (pos == newPos && newPos < i) {
                        pos = i;
                    }
                }
            }
        }
        if (pos != this.selectedIndex && pos < this.entryCount) {
            this.selectedIndex = pos - 1;
            return 20;
        } else {
            if (!this.animating && this.drawBorder) {
                this.animStep = 207;
                this.dirty = true;
            }
            this.forceRedraw = isBack;
            return MenuCommand.BACK.getCode();
        }
    }

    /**
     * Restores a saved position: the latest when entry is null, otherwise the given entry. Result
     * 1 means the record belongs elsewhere and is handed to navigate(4); result 0 opens it through
     * clearSelection.
     */
    public void handleSelection(BookmarkEntry entry) {
        int result;
        if (this.pageNavigator != null) {
            jumpToLink(0, true);
        }
        if (entry == null) {
            result = this.headerCache.applyLatest();
        } else {
            if (this.headerCache.applyEntry(entry)) {
                result = 0;
            } else {
                result = 1;
            }
        }
        if (result == 1) {
            if (this.pageNavigator != null && this.pageNavigator.navigate(4)) {
                this.headerCache.setEnabled(false);
                this.autoAdvance = true;
                selectPage(getPageCount() - 1, false);
                return;
            }
            return;
        }
        if (result == 0) {
            clearSelection();
        }
    }

    /**
     * Collects link entries (table 12) overlapping the view in page coordinates into the hit list,
     * or with probeOnly only reports whether one exists. Backwards, only the first layer-255 entry
     * counts. Forwards, layer 255 is skipped; an entry tied to the slot's entry needs any overlap,
     * another layered entry needs half its area visible while below maxZoom, and others are
     * skipped only when less than half visible and covering under half the view.
     */
    public boolean hitTestPages(boolean isBack, boolean probeOnly) {
        int[] tileRect = new int[4];
        int[] tempRect = new int[4];
        int[] clipRect = new int[4];
        this.animating = isBack;
        int[] maxZoomRect = new int[4];
        ByteReader.copyRect(maxZoomRect, this.boundsD);
        ByteReader.setRect(clipRect, 0, 0, maxZoomRect[2], maxZoomRect[3]);
        mapRectToPage(clipRect, clipRect, this.currentIndex);
        this.entryCount = 0;
        this.selectedIndex = 0;
        int rowCount = readPageOffset();
        for (int i = 0; i < rowCount; i++) {
            computeTileBounds(i, tempRect);
            if (ByteReader.intersectRect(tileRect, clipRect, tempRect)) {
                int size1 = tempRect[2] * tempRect[3];
                int size2 = maxZoomRect[2] * maxZoomRect[3];
                int size3 = tileRect[2] * tileRect[3];
                if (isTileHit(i)) {
                    int layer = this.currentLayer;
                    if (!isBack) {
                        if (layer != 255) {
                            boolean skip;
                            if (layer != 0 && !this.drawBorder) {
                                // the layer just above the one recorded for this page takes any visible tile
                                if (this.pageIndices[this.currentIndex] == layer - 1) {
                                    skip = size3 <= 0;
                                } else {
                                    skip = this.maxZoom <= this.curZoom || size3 < size1 / 2;
                                }
                            } else {
                                // A 200 by 100 entry with 8000 visible on a 480 by 800 view falls
                                // short of both halves and is skipped.
                                skip = size3 < size1 / 2 && size3 < size2 / 2;
                            }
                            if (!skip) {
                                if (probeOnly) {
                                    return true;
                                }
                                recordHit(i, this.bestIndex, this.bestOffset);
                                if (this.entryCount == 108) {
                                    break;
                                }
                            }
                        }
                    } else if (layer == 255) {
                        if (probeOnly) {
                            return true;
                        }
                        recordHit(i, this.bestIndex, this.bestOffset);
                        break;
                    }
                }
            }
        }
        this.hitIndex = 0;
        return this.entryCount != 0;
    }

    /**
     * Sets the origin of the slot given by the maxZoom argument, which is used as a slot index,
     * and redraws; ignored during rotation.
     */
    public void scrollToRect(int[] scrollRect, int maxZoom, boolean autoCenter) {
        if (this.host.isRotationExec()) {
            return;
        }
        int[] rect = new int[2];
        ByteReader.copyPoint(rect, scrollRect);
        ByteReader.drawFilledRect(null, this.document.baseCanvas, this.baseScale, this.boundsC, this.pageBounds, false);
        setPageRect(rect, maxZoom);
        applyRotation(autoCenter);
        invalidateView();
    }

    /**
     * Also re-derives the slot's nearest entry from the new origin.
     */
    public void scrollBy(int[] scrollRect, int maxZoom) {
        scrollToRect(scrollRect, maxZoom, true);
        if (this.pageData == null) {
            return;
        }
        this.pageIndices[this.currentIndex] = getCurrentLayer();
    }

    /**
     * Entry point and main loop. After fetchPage it waits out the keyguard in 40 ms polls (plus
     * 100 ms after), records the rotation and runs passes until its process flag clears: rotation,
     * gestures and transitions, the queued effect, move animation, stream seek, arrow deadline and
     * progressive decode come first; then pending notices, dialogs, sound advance and timed
     * advance; keys and menus last. Returns autoAdvance after teardown.
     */
    public boolean runRenderLoop() {
        this.host.pushProcess(4);
        if (!fetchPage()) {
            this.errorHandler.handleError(new StoryException(ErrorCode.ERRCODE_SETUPVIEW));
        }
        if (!this.host.isRedrawRequested()) {
            setLoading(true);
            invalidateView();
            KeyguardManager keyguardMgr = (KeyguardManager) this.activityContext.getSystemService(Context.KEYGUARD_SERVICE);
            boolean keyguardActive = keyguardMgr.inKeyguardRestrictedInputMode();
            boolean wasKeyguardActive = keyguardActive;
            try {
                while (keyguardActive) {
                    if (this.host.isSuspending()) {
                        this.host.waitForSignal();
                    }
                    Thread.sleep(40L);
                    keyguardActive = keyguardMgr.inKeyguardRestrictedInputMode();
                }
                if (wasKeyguardActive) {
                    Thread.sleep(100L);
                }
            } catch (Exception e) {
            }
            int rotationAngle = 0;
            if (rotationMethod != null) {
                try {
                    rotationAngle = Integer.parseInt(rotationMethod.invoke(this.activityContext.getWindowManager().getDefaultDisplay()).toString());
                } catch (IllegalAccessException e2) {
                    e2.printStackTrace();
                } catch (IllegalArgumentException e3) {
                    e3.printStackTrace();
                } catch (InvocationTargetException e4) {
                    e4.printStackTrace();
                }
            } else {
                rotationAngle = this.activityContext.getWindowManager().getDefaultDisplay().getOrientation();
            }
            this.host.setRScrlRotation(rotationAngle);
            this.host.setRotationable(true);
            this.activityContext.onViewerStart();
            try {
                selectPage(getPageCount() - 1, true);
                setPaused(true);
                this.host.postOptionMenuClose();
                this.gestureHandler.resetAndSetTouch(true);
                // The loop runs while the last page is still present. stateFlags is marked busy
                // only while one pass runs, and each pass ends with a 40 ms sleep.
                while (hasPage(getPageCount() - 1)) {
                    this.gestureHandler.stateFlags.setBusy(true);
                    if (this.gestureHandler.stateFlags.isReady()) {
                        if (!this.host.isSuspending()) {
                            if (!handleTick() && !isViewUpdating()) {
                                if (!isPageDone()) {
                                    finishPendingRender();
                                    if (!handleTick() && !handleKeyScroll()) {
                                        if (this.isDone) {
                                            this.streamController.seek(this.currentPage);
                                        }
                                        checkBusy();
                                        finishPendingRender();
                                        decodeChunk(true);
                                        if (!flushPendingUpdate() && !consumeRotateUpdate() && !isLinkPending() && !isOutOfRange() && !isAnimationDone()) {
                                            finishTileLoad();
                                            handleActionMenu();
                                        }
                                    }
                                }
                                if (!hasPage(getPageCount() - 1)) {
                                    setLoading(false);
                                    break;
                                }
                                if (isViewUpdating()) {
                                    invalidateView();
                                }
                            }
                        } else {
                            this.host.waitForSignal();
                        }
                        this.gestureHandler.stateFlags.setBusy(false);
                    }
                    Thread.sleep(40L);
                }
            } catch (InterruptedException e5) {
            }
        }
        this.host.waitForPendingUpdate();
        releaseResources();
        this.host.popProcess();
        return this.autoAdvance;
    }

    /**
     * Saves the current position record through headerCache with the given flags and select value;
     * nothing is saved without page data.
     */
    public void jumpToLink(int flags, boolean select) {
        Chunk chunk = buildViewport();
        if (chunk == null) {
            return;
        }
        this.headerCache.saveRecordWithParams(chunk.pageIndex, chunk.length, chunk.data, chunk.compressed, chunk.rect, flags, select);
    }
}
