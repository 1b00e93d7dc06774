package jp.co.telteno.android.bsreader.viewer3;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.telteno.android.bsreader.bookmark.BookmarkDao;
import jp.co.telteno.android.bsreader.bookmark.BookmarkDbHelper;
import jp.co.telteno.android.bsreader.bookmark.BookmarkEntry;
import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.DialogHandler;
import jp.co.telteno.android.bsreader.dialog.HeaderCache;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.SolutionOption;
import jp.co.telteno.android.bsreader.error.ErrorCodes;
import jp.co.telteno.android.bsreader.error.ErrorDialogController;
import jp.co.telteno.android.bsreader.error.StoryException;
import jp.co.telteno.android.bsreader.gesture.ViewerGestureHandler;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.view.BookActivity;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.menu.MessageId;
import jp.co.telteno.android.bsreader.page.PageNavigator;
import jp.co.telteno.android.bsreader.stream.BlockReader;
import jp.co.telteno.android.bsreader.cache.StreamController;
import jp.co.telteno.android.bsreader.table.PageTable;

public class PageRenderer implements HeaderTables
{
	private boolean busy;
	/**
	 * Equivalent to new int[4][4].
	 */
	private final int[][] cellMap = (int[][])Array.newInstance(Integer.TYPE, new int[] { 4, 4 });
	public int remainingSteps;
	protected int animDuration;
	protected int animStep;
	private int bestIndex;
	private int bestOffset;
	private int hitTileIndex;
	private int actionType;
	private int baseScale;
	private boolean busy2;
	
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
	private ViewerListener listener = null;
	private PageTable bookmarks = null;
	public ZoomController animator2 = null;
	public ViewportFitter drawListener = null;
	
	private int[] displayBounds = new int[4];
	private int[] pageBounds = new int[4];
	private int[] boundsC = new int[4];
	private int[] viewBounds = new int[4];

	private byte[] pageData = null;
	
	public boolean[] pageDone = null;
	private int[][] pageRects = null;
	private int[] pageIndices = null;
	private byte[] loadPageRect = null;
	private byte[] computeBounds = null;
	private int byteCount = 0;
	private byte[] chunkData = null;
	
	private boolean hasOffset = false;
	private int[] offsetVec = null;
	
	public int[] focusPoint = null; 
	private int[] centerPoint = null;
	
	private int[] columnOffsets = null;
	public int[][] cellRects = null;
	private boolean drawBorder = false;
	
	private int[] activeRectData = null;
	
	private boolean activeRect = false;
	private int[] dirtyRect = null;
	private int curZoom = 100;
	private int maxZoom = 100;
	protected boolean dirty;
	private boolean flipped;
	private int currentIndex;
	protected int pageCount2;
	private int delayCounter;
	private int idleCounter;
	private boolean actionTaken;
	private boolean hasMoved;
	private boolean fitToWidth;
	private int pageCount;
	private boolean autoAdvance = false;
	private int currentPage;
	private int scrollOffset;
	private int borderWidth;
	private boolean doubleBuffered = false;
	private int pendingAction;
	
	private static Method rotationMethod;

	// Interpolates the point inside its 10-unit cell at the base scale.
	private void mapCoordinate(int[] point, int[] result)
	{
		// Snaps to the 10-unit cell. For example, point (23, 47) at baseScale 150 gives cell (20,
		// 40) and an x range of 30..45, so result x = 15 * 3 / 10 + 30 = 34 with integer division.
		// Division truncates toward zero, so negative coordinates snap toward zero.
		int cellX = point[0] / 10 * 10;
		int cellY = point[1] / 10 * 10;
		int scale = this.baseScale;
		int minX = cellX * scale / 100;
		int minY = cellY * scale / 100;
		int maxX = (cellX + 10) * scale / 100;
		int maxY = (cellY + 10) * scale / 100;
		
		result[0] = (maxX - minX) * (point[0] - cellX) / 10 + minX;
		result[1] = (maxY - minY) * (point[1] - cellY) / 10 + minY;
	}

	private void renderPage(int pageIndex, int[] inputRect, int[] outputRect)
	{
		// Output starts as a copy of the input, so with a changed orientation the input point is
		// returned unchanged.
		ByteReader.copyPoint(outputRect, inputRect);
		if (!isOrientationChanged())
		{
			int savedZoom = this.curZoom;
			int[] cellRect = new int[4];
			int[] bounds1 = new int[4];
			int[] bounds2 = new int[4];
			
			saveRects(cellRect, bounds1, bounds2);
			// Laid out at maximum zoom. The zoom and saved rectangles are restored afterwards.
			this.curZoom = this.maxZoom;
			
			int orientation = this.document.getCurrentLayout();
			this.document.layoutBounds(orientation, this.settings, this.boundsC, this.pageBounds, this.displayBounds);
			renderSection(outputRect, pageIndex, this.document.getNextLayout(), true);
			
			this.curZoom = savedZoom;
			loadRects(cellRect, bounds1, bounds2);
		}
	}


	private void onPageAction()
	{
		// A loaded segment takes precedence over reloading, and reloading takes precedence over
		// advancing.
		if (loadSegment(0))
		{
			setDirty(true);
			this.actionTaken = false;
		} else if (PageTable.isDirty(this.bookmarks))
		{
			reloadCurrentPage();
		} else 
		{
			goToNextPage();
		}
	}

	private boolean gotoPage(int index)
	{
		boolean navigated = false;
		if (this.book != null)
		{
			jumpToLink(0, true);
			// A result of 0 with state 3 set ends here, with the last page selected and
			// auto-advance on, without showing a page.
			if (this.book.navigate(this.currentPage, index) == 0)
			{
				navigated = this.book.checkState(3);
				if (navigated)
				{
					this.downloadState.setValid(false);
					selectPage(getPageCount() - 1, false);
					this.autoAdvance = true;
					return navigated;
				}
			}
			// Otherwise the book's target page replaces the requested index.
			index = this.book.getTargetPage();
		}
		// The current page is shown again only in open mode 1.
		if (index != this.currentPage || this.settings.getOpenMode() == 1)
		{
			navigated = showPage(index, 0, null);
		}
		return navigated;
	}

	/**
	 * Copies the current slot's rectangle and page index into the active fields and returns true
	 * in every case.
	 */
	private boolean canLoadNext() {
		ByteReader.copyPoint(this.activeRectData, this.pageRects[this.currentIndex]);
		this.pageCount2 = this.pageIndices[this.currentIndex];
		return true;
	}

	private void setRendering(boolean z) {
		boolean drawSideBg = false;
		int rotation = 0;
		// The reflective method is used when present. If the call fails, rotation stays 0.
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
		this.renderer.setRScrlRotation(rotation);
		
		int scaleMin = this.renderer.getScaleMIN();
		if ((this.curZoom == scaleMin) && (scaleMin != this.maxZoom) && (!this.drawBorder))
		{ 
			advanceLoad();
		}
		
	
		onSpreadChanged(z);
		
		// A last entry of kind 5 is skipped, so the entry before it is the one checked for kinds 6
		// and 36.
		int index = getPageCount() - 1;
		if (this.renderer.getProcessKind(index) == 5) {
			index--;
		}
		if (this.renderer.getProcessKind(index) == 6) {
			selectPage(index, false);
		}
		if (this.renderer.getProcessKind(index) == 36) {
			selectPage(index, false);
		}
		this.renderer.defaultScale = this.maxZoom;
		
		int fitScale = computeFitScale();
		this.renderer.setScaleMIN(fitScale);
		
	    ByteReader.layoutCanvas(null, this.document.baseBitmap, null, this.document.sideCanvas, this.boundsC, this.pageBounds, drawSideBg);
	}

	/**
	 * Lays out the current slot as if it showed the given page and rectangle, writes the resulting
	 * rectangle back into srcRect, then restores the slot, zoom, view bounds and saved rects so
	 * the live state is unchanged.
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
		ByteReader.copyRect(bounds5, this.viewBounds);
		saveRects(bounds6, bounds7, bounds8);
		this.pageIndices[savedIndex] = pageIndex;
		setPageRect(srcRect, savedIndex);
		
		this.document.layoutBounds(orientation, this.settings, bounds1, bounds2, bounds3);
		applyLayout(bounds1, bounds2, bounds3, z);
		// Must run before the slot's rectangle is restored below, or srcRect would receive the old
		// rectangle instead of the laid-out one.
		ByteReader.copyPoint(srcRect, this.pageRects[savedIndex]);
		this.curZoom = savedZoom;
		this.pageIndices[savedIndex] = savedScale;
		loadRects(bounds6, bounds7, bounds8);
		ByteReader.copyRect(this.viewBounds, bounds5);
		setPageRect(bounds4, savedIndex);
	}

	private boolean showPage(int pageIndex, int offset, int[] srcRect)
	{
		return openPage(pageIndex, offset, srcRect, false);
	}

	private void updateRedrawFlag()
	{
		// Cleared first so every early return leaves fitToWidth false.
		this.fitToWidth = false;
		if (this.renderer.isFixedLayout()) {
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
	 * Status 0 needs a download first and status 1 is ready. Any other status is shown as the
	 * error code itself. Every exit clears the rotation wait flag.
	 */
	private boolean openPage(int pageIndex, int offset, int[] srcRect, boolean z) {
		this.renderer.setRotationWaitProcess(true);
		this.bitmapCache.setInputEnabled(false);
	    setPaused(false);
	    boolean wasBorder = this.drawBorder;
	    
	    int state = this.animator.getStatus(pageIndex, false);
		if ((state == 0) || (state == 1))
		{
			if (state == 0)
			{
				try
				{
					this.renderer.showProgress(true);
					if (!this.animator.download(pageIndex, true))
					{
						this.bitmapCache.setInputEnabled(true);
						this.renderer.setRotationWaitProcess(false);
						return false;
					}
				}
				finally
				{
					// Placed in finally so the progress indicator is hidden even when the download
					// throws.
					this.renderer.showProgress(false);
				}
			}
			else
			{
				this.renderer.showProgress(false);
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
						switchToSlot(this.currentIndex, offset, 0);
					}
					else if (this.downloadState.isAvailable())
					{
						bounds1 = new int[4];
						bounds2 = new int[2];
						renderPage(offset, srcRect, bounds2);
						ZoomController.convertPoint(bounds2, this.boundsC, this.maxZoom, this.curZoom);
						ByteReader.copyRect(bounds1, this.viewBounds);
						clipRect(this.cellRects[0], bounds1, bounds2, bounds2);
						alignRect(bounds2, bounds1);
						ByteReader.copyPoint(this.dirtyRect, this.pageRects[0]);
						switchToSlot(this.currentIndex, 0, 1);
						this.drawBorder = false;
						if (canLoadNext())
						{
							this.drawBorder = true;
							setPageRect(bounds2, this.currentIndex);
						}
					}
					else
					{
						switchToSlot(this.currentIndex, offset, 1);
					}
				}
				else
				{
					switchToSlot(this.currentIndex, offset, 1);
				}
				if (!z)
				{
					updateFitMode();
				}
				jumpToLink(0, false);
				this.pageDone[this.currentIndex] = true;
				redraw();
				applyRotation(true);
				refreshLayout();
				scanForBestMatch();
				updateRedrawFlag();
				updateScrollOffset(false);
				if ((!this.downloadState.isAvailable()) && this.drawBorder && (!canLoadNext())) {
					this.drawBorder = false;
				}
				setSpreadMode(wasBorder);
				setLoading(true);
				this.bitmapCache.setInputEnabled(true);
				this.renderer.setRotationWaitProcess(false);
				return true;
			}
			this.errorHandler.show(new StoryException(ErrorCodes.ERRCODE_DL));
			this.renderer.setRotationWaitProcess(false);
			return false;
		}
		this.errorHandler.show(new StoryException(state));
		this.renderer.setRotationWaitProcess(false);
		return false;
	}

	private void updateScrollOffset(boolean z) {
		this.scrollOffset = 0;
		if (z)
		{
			return;
		}
		if (!this.drawBorder)
		{
			int value = getHeightTag(this.pageIndices[this.currentIndex]);
			if (value != 0)
			{
				// Stored as the tag times 100, so 3 gives 300. A zero tag leaves the offset at 0.
				this.scrollOffset = (value * 100);
			}
		}
	}

	private int computeFitScale()
	{
		int scale = 100;
		
		// Rounds to the nearest percent. For example, a 720x1280 page over a 1440x1920 cell gives
		// 50 and 67, and the smaller, 50, wins. A result above 100 leaves the scale at 100, and
		// the scale never exceeds maxZoom.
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
		// The buffer is dropped whenever busy2Hit is true, even if decoding fails. Decoding uses
		// the platform default charset.
		if (busy2Hit(size)) {
			String text = null;
			try {
				text = new String(this.chunkData, 0, this.byteCount);
			} catch (Exception e) {
			}
			if (text != null) {
				this.inputHandler.startPhoneCheck(text);
			}
			this.chunkData = null;
		}
	}

	private boolean beginMove(boolean shift) {
		// Both the flag check and the page hit test must pass before drawing. dirty and animStep
		// are reset before the frame is committed.
		if (!this.settings.checkFlags(3, 3)) {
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

	private void fitWhole() {
		// With zoom locked, only a moved state lets the toggle run.
		if (this.settings.isZoomLocked() && !this.hasMoved) {
			return;
		}
		int[] rect = new int[2];
		int[] bounds = new int[4];

		int saveScale = this.curZoom;
		int screenScale = this.renderer.getScaleMIN();
		
		if (this.curZoom != screenScale) {
			this.curZoom = screenScale;
			ByteReader.scaleSize(bounds, this.boundsC, screenScale, 0);
			alignRect(rect, bounds);
			this.pageIndices[this.currentIndex] = 0;
			if (!this.hasMoved) {
				this.drawBorder = false;
			}
		} else {
			this.curZoom = this.maxZoom;
			// When the minimum and maximum coincide, it uses the renderer's maximum so the toggle
			// still changes the zoom. This is skipped when an offset is pending.
			if ((this.maxZoom == screenScale) && (!this.hasOffset)) {
				this.curZoom = this.renderer.getScaleMAX();
			}
			int index = this.currentIndex;
			if (!this.hasOffset) {
				ByteReader.scaleSize(this.viewBounds, this.boundsC, this.curZoom, 0);
				rect[0] = ((this.cellRects[0][2] - this.viewBounds[2]) / 2);
				rect[1] = ((this.cellRects[0][3] - this.viewBounds[3]) / 2);
			} else {
				int[] cellOffset = new int[2];

				cellOffset[0] = (this.offsetVec[0] - this.pageBounds[0]);
				cellOffset[1] = (this.offsetVec[1] - this.pageBounds[1]);
				ByteReader.copyPoint(rect, this.pageRects[index]);
				// Converts the focus offset from the page centre into page units at the previous
				// scale. For example, 100 pixels right of centre at saveScale 200 moves the
				// rectangle 50 units.
				rect[0] += (cellOffset[0] - this.pageBounds[2] / 2) * 100 / saveScale;
				rect[1] += (cellOffset[1] - this.pageBounds[3] / 2) * 100 / saveScale;
				
				computeTileRect(saveScale, rect, rect);
			}
			if (canLoadNext()) {
				this.drawBorder = true;
			}
		}
		setScale(rect, this.curZoom);
		refreshLayout();
		redraw();
		applyRotation(true);
		int newScale = this.curZoom;
		this.renderer.defaultScale = newScale;
		// The next scale step is recomputed only when no pinch or scroll is in progress.
		if ((!this.bitmapCache.pinching) && (!this.bitmapCache.scrolling)) {
			this.hitTileIndex = findNextScale(newScale);
		}
		// Cleared so the next toggle centres the page instead of reusing this focus point.
		this.hasOffset = false;
	}

	/**
	 * Same rule as computeFitScale, applied to the given rectangle instead of the page bounds.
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


	private void handleOptionMenu2() {
		if (BookView.getSulutionOption() == SolutionOption.SOFTBANK_DL)
		{
			handleOptionMenu();
		}
		else
		{
			int actionIndex = this.renderer.getActionOptionMenuCode();
			if (actionIndex < 0) {
				return;
			}
			MenuCommand[] commands = MenuCommand.values();
			switch (commands[actionIndex])
			{
			case EXECUTION:
				if (isRowActive()) {
					int tileValue = loadPageRect[remainingSteps];
					if (isTileHit(tileValue)) {
						applyOperation(bestIndex, bestOffset);
						// Indices 12 and 14 also close the overlay and select the last page.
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
			this.renderer.resetActionOptionMenu();
		}
	}

	private boolean previousStep() {
		boolean flag = false;
		// The counter is decremented even when it reaches -1. Only then does the method return
		// false without drawing, so starting from 0 leaves -1.
		remainingSteps -= 1;
		if (remainingSteps != -1) {
			flag = true;
			setLoading(true);
			drawPage();
		}
		return flag;
	}

	/**
	 * Returns the scale in percent used for srcRect, or 0 when the scaled cell does not overlap
	 * the output rectangle. srcRect ends centred in the page bounds.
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
			ByteReader.scaleRect(srcRect, inputRect, scale, 0);
		}
		else
		{
			int[] rect2 = new int[4];

			ByteReader.setRect(rect2, 0, 0, this.settings.getWidth(), this.settings.getHeight());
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
				// Centres the scaled cell inside the input. For example, a 1000x1400 cell at 50
				// becomes 500x700 and sits at (50, 50) in a 600x800 input.
				rect2[2] = (this.cellRects[0][2] * scale / 100);
				rect2[3] = (this.cellRects[0][3] * scale / 100);
				rect2[0] = ((inputRect[2] - rect2[2]) / 2);
				rect2[1] = ((inputRect[3] - rect2[3]) / 2);
				
				if (!ByteReader.intersect(outputRect, outputRect, rect2))
					return 0;
				int dstWidth = this.boundsC[2] * 100 / outputRect[2];
				int dstHeight = this.boundsC[3] * 100 / outputRect[3];
				if (dstWidth > dstHeight) {
					dstWidth = dstHeight;
				}
				scale = dstWidth;
			}
			ByteReader.scaleRect(srcRect, outputRect, scale, 0);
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
			// Bit 0x40000 of this word decides the result only when animDuration is nonzero.
			// Otherwise any readable header gives true, and a read failure gives false.
			int value = ByteReader.readInt(this.pageData, 8);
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
		// Entries start 18 bytes past the column's offset and are 4 bytes apart, so offset 100 and
		// index 2 read at 126.
		int offset = this.columnOffsets[value];
		offset = offset + index * 4 + 18;
		value = ByteReader.readInt(this.pageData, offset);
		return value;
	}

	private void handleActionMenu() {
		int actionIndex = this.renderer.getActionOptionMenuCode();
		MenuCommand[] commands = MenuCommand.values();
		// Codes outside the command range return without resetting the action menu.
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
			this.renderer.finishViewer();
			break;
		case MENU:
			BookmarkEntry bookmark = buildImage();
			int menuType = this.inputHandler.showMenu(bookmark);
			this.renderer.onDialogClosed();
			switch (menuType)
			{
			case 1:
				if (this.book != null) {
					gotoPage(this.book.resolvePage(inputHandler.getSelectedChapter(), inputHandler.getSelectedPage(), inputHandler.getSelectedSection()));
				} 
				else
				{
					// Without a book, the selected page number is shifted down by one.
					gotoPage(inputHandler.getSelectedPage() - 1);
				}
				setLoading(true);
				break;
			// Case 2 and unknown results only mark loading.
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
				this.renderer.finishViewer();
				setLoading(true);
				break;
			}
			break;
		case MOVE:
			if (!this.settings.isMoveDisabled()) {
				if (this.inputHandler.showMoveDialog(this.currentPage)) {
					this.renderer.onDialogClosed();
					setLoading(true);
				}
			}
			break;
		case ZOOM:
			if ((this.animator2 != null) &&
					(this.animator2.isActive())) {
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
			// Skipped while the bookmark store is busy. The DAO is closed on both branches below.
			if (BookmarkDao.isBusy()) {
				break;
			}
			BookmarkDbHelper dbHelper = new BookmarkDbHelper(this.activityContext, 5, 3, 0);
			BookmarkDao bookmarkDao = new BookmarkDao(dbHelper);
			
			long topId = bookmarkDao.findLatestId(ContentsFile.getContentsId());
			BookmarkEntry entry;
			// Only a positive id with a readable entry is opened. Otherwise a no-bookmark message
			// is shown.
			if ((topId > 0L) && ((entry = bookmarkDao.getEntry(topId, 1)) != null)) {
				handleSelection(entry);
			} else {
				this.renderer.showMessage(LocaleText.getText(MessageId.BOOKMARK_NO_EXISTS));
			}
			bookmarkDao.close();
			break;
		case MOVE_INDEX:
			if (this.inputHandler.showDialog(commands[actionIndex]) == 1)
			{
				if (this.book != null) {
					gotoPage(this.book.resolvePage(inputHandler.getSelectedChapter(), inputHandler.getSelectedPage(), inputHandler.getSelectedSection()));
				} 
				else
				{
					gotoPage(inputHandler.getSelectedPage() - 1);
				}
			}
			break;
		case BOOKMARK:
			jumpToLink(1, true);
			this.renderer.showMessage(LocaleText.getText(MessageId.BOOKMARK_SAVE_DIALOG_UPDATE_MESSAGE));
			break;
		case HELP_TITLE:
		case HELP_INFO:
		case HELP_VERSION:
			this.inputHandler.showDialog(commands[actionIndex]);
			break;
		case ROTATION_OFF:
			this.renderer.setRotationable(false);
			this.activityContext.lockRotation();
			break;
		case ROTATION_ON:
			this.renderer.setRotationable(true);
			this.activityContext.unlockRotation();
			break;
		default:
			break;
		}
		this.renderer.resetActionOptionMenu();
	}

	private void dispatchEvent(CanvasPainter painter) {
		// Horizontal books slide left and vertical books slide toward the bottom.
		if (!this.settings.isVertical())
		{
			drawSlideLeft(painter);
		}
		else
		{
			drawSlideBottom(painter);
		}
	}
}
