package jp.co.telteno.android.bsreader.viewer.view.matrix.table;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.log.LogUtil;
import app.log.LogUtil.LogLevel;
import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.face.data.Frame;
import jp.co.telteno.android.bsreader.face.data.Layers;
import jp.co.telteno.android.bsreader.face.data.Page;
import jp.co.telteno.android.bsreader.page.table.BookPageSource;
import jp.co.telteno.android.bsreader.page.table.PageUtil;
import jp.co.telteno.android.bsreader.v.view.matrix.PageMatrix;
import jp.co.telteno.android.bsreader.viewer.control.BookViewer;
import jp.co.telteno.android.bsreader.viewer.control.BookViewer.ViewModeType;

/**
 * Page manager of v/view/matrix/PageViewer. It keeps the current position over the slot table of
 * page/table (slot index, and in frame mode the frame number), gives the bitmaps and layout
 * matrices to draw for it and for its neighbours, and answers the geometry questions of drag,
 * zoom and step handling.
 *
 * Page numbers are display indexes (the page numbers of the slot table); slots are indexes into
 * the slot table, which also holds blank and padding slots. In page mode a position is a slot with
 * a full page (with two pages per screen, the master of the pair); in frame mode it is a slot of a
 * page with frames plus the frame number. With one page per screen each half of a wide double
 * spread is a position of its own: the half laid out first (the master) shows the start of the
 * spread and the rest of the image lies on its forward side.
 *
 * Scroll positions are those of PageViewer: screen pixels, content drawn at x * scale - scrollX.
 * Layout coordinates are screen pixels at scale 1; a page that fits lies within the display.
 */
public class PageTable {

	/**
	 * How a drag or a mode change moves the position. getSign() is the side of the screen the move
	 * goes to: +1 for the next side, -1 for the previous side, 0 for none.
	 */
	public enum PageMove {
		NONE(0),
		NEXT(1),
		PREV(-1),
		DOUBLE_NEXT(1),
		DOUBLE_PREV(-1),
		TOP_PREV(-1),
		LAST_NEXT(1);

		private final int sign;

		private PageMove(int sign) {
			this.sign = sign;
		}

		public int getSign() {
			return this.sign;
		}
	}

	/** Viewer that supplies the document, the view mode and the display geometry. */
	protected BookViewer view = null;
	/** Slot table of the document; null until initialize and after release. */
	protected jp.co.telteno.android.bsreader.page.table.PageTable pageTable = null;
	/** Slot of the current position, -1 before the first one is set. */
	protected int pageIndex = -1;
	/** Pages per screen in page mode: 1 in portrait, 2 in landscape (the view's orientation). */
	protected int spreadMode = 1;
	/** True for left binding, where the next page lies to the right of the current one. */
	protected boolean reversed = false;
	/** Distance between neighbouring pages at scale 1: the display width. */
	protected float offsetScale = 0.0F;

	private Document document = null;
	private int displayWidth = 0;
	private int displayHeight = 0;

	/** Frame number of the current position in frame mode, -1 in page mode. */
	private int frameIndex = -1;
	/** Whether the current frame is entered at its end (stepping backwards) instead of its start. */
	private boolean frameAtEnd = false;
	/** Whether the current frame has been laid out for the current geometry. */
	private boolean frameLaidOut = false;
	/** Slots whose page layout matches the current geometry. */
	private final Set<Integer> laidOut = new HashSet<Integer>();

	/** Where the view is in the current page layout (unscaled scroll x), for steps and resetCursor. */
	private float cursorX = 0.0F;
	/** Scroll x a page-mode step run is heading for, valid while stepping. */
	private float stepTarget = 0.0F;
	private boolean stepping = false;
	/** Translation applied by the last step, read by PageViewer through getScrollMatrix. */
	private final PageMatrix scrollMatrix = new PageMatrix();

	public void setView(BookViewer view) {
		this.view = view;
	}

	/**
	 * Builds the slot table from the viewer's document for the given display.
	 * @return SUCCESS, or the code of what is missing.
	 */
	public ErrorCode initialize(int width, int height, int orientation) {
		if (null == this.view) {
			return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SETUP_CONTROLLER_NULL_VIEWER;
		}
		Document doc = this.view.getFaceData();
		if (null == doc) {
			return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SETUP_FACE_NULL_VIEWER;
		}
		this.document = doc;
		this.reversed = Binding.LEFT == doc.getStroke();
		this.setGeometry(width, height, orientation);
		this.pageTable = new jp.co.telteno.android.bsreader.page.table.PageTable();
		this.pageTable.loadDocument(doc);
		this.moveTo(-1, -1, false);
		// A document without pages leaves the table without a single slot in range.
		if (null == this.pageTable.getEntry(this.pageTable.getFirstIndex())) {
			return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.MANAGER_ENTRY_FAILED_VIEWER;
		}
		return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
	}

	/**
	 * Stores a new display size and orientation.
	 * @return true if they differ from the stored ones, so every layout has to be redone.
	 */
	public boolean needsRelayout(int width, int height, int orientation) {
		int mode = 2 == orientation ? 2 : 1;
		if (width == this.displayWidth && height == this.displayHeight && mode == this.spreadMode) {
			return false;
		}
		this.setGeometry(width, height, orientation);
		// Before initialize there is nothing laid out yet.
		return null != this.pageTable;
	}

	public void release() {
		if (null != this.pageTable) {
			this.pageTable.release();
			this.pageTable = null;
		}
		this.laidOut.clear();
		this.document = null;
		this.view = null;
	}

	/**
	 * Keeps the renderers around the current position and drops the others, and takes in the pages
	 * of the neighbouring positions that the viewer already holds, so they can be drawn beside the
	 * current one and turned to without loading.
	 */
	public void onUpdate() {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return;
		}
		this.pageTable.focus(this.pageIndex, this.spreadMode, this.viewMode());
		for (boolean next : new boolean[] { true, false }) {
			int slot = this.neighbourSlot(next, false);
			if (0 > slot) {
				continue;
			}
			for (Integer page : this.pageTable.getSpreadNumbers(slot, this.spreadMode, this.viewMode())) {
				if (this.view.isFrameLoaded(page)) {
					this.putPage(page, this.view.getPageData(page));
				}
			}
		}
	}

	/**
	 * Hands a loaded page to the table. Its slot (both slots of a double spread) gets a page
	 * source; a slot that already has one keeps it.
	 */
	public void putPage(int page, Page data) {
		int slot = this.slotOf(page);
		if (0 > slot || null == data) {
			return;
		}
		if (this.pageTable.getEntry(slot).hasRenderer()) {
			return;
		}
		BookPageSource source = new BookPageSource();
		source.setBook(data);
		this.pageTable.attachRenderSource(slot, source);
		this.laidOut.remove(slot);
		this.laidOut.remove(PageUtil.pairedPage(slot));
		if (slot == this.pageIndex || PageUtil.pairedPage(slot) == this.pageIndex) {
			this.frameLaidOut = false;
		}
	}

	// ------------------------------------------------------------------------
	// Position.
	// ------------------------------------------------------------------------

	/** Page number shown at the current position (the first one of a pair), -1 without one. */
	public int getCurrentPageIndex() {
		return this.pageNumberAt(this.pageIndex, this.viewMode());
	}

	/** Frame number of the current position in frame mode, -1 in page mode. */
	public int getCurrentFrameIndex() {
		return ViewModeType.FRAME == this.viewMode() ? this.frameIndex : -1;
	}

	/** Moves to the given page and, in frame mode, frame (clamped to the frames of the page). */
	public void setPosition(int page, int frame) {
		ViewModeType mode = this.viewMode();
		int slot = this.positionOf(page, mode);
		if (0 > slot) {
			LogUtil.logMessage(LogLevel.Error, "PageTable", "setPosition: no slot for page " + page);
			return;
		}
		if (ViewModeType.FRAME == mode) {
			int last = this.pageTable.getLastPartIndex(slot);
			frame = frame < 0 ? 0 : (frame > last ? last : frame);
		} else {
			frame = -1;
		}
		this.moveTo(slot, frame, false);
	}

	/** Moves to the first position of the book and returns it. */
	public PageLocation getFirstLocation() {
		ViewModeType mode = this.viewMode();
		int slot = this.firstSlot(mode);
		if (0 <= slot) {
			this.moveTo(slot, ViewModeType.FRAME == mode ? 0 : -1, false);
		}
		return this.location();
	}

	/** The first position of the book if its pages are loaded, else page and frame -1. */
	public PageLocation getTopLocation() {
		ViewModeType mode = this.viewMode();
		int slot = this.firstSlot(mode);
		if (0 > slot || !this.isPositionLoaded(slot, mode)) {
			return new PageLocation(-1, -1);
		}
		return new PageLocation(this.pageNumberAt(slot, mode), ViewModeType.FRAME == mode ? 0 : -1);
	}

	public boolean isAtEnd() {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return false;
		}
		ViewModeType mode = this.viewMode();
		if (ViewModeType.FRAME == mode && this.frameIndex < this.pageTable.getLastPartIndex(this.pageIndex)) {
			return false;
		}
		return 0 > this.nextSlot(this.pageIndex, mode, true);
	}

	public boolean isAtStart() {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return false;
		}
		ViewModeType mode = this.viewMode();
		if (ViewModeType.FRAME == mode && 0 < this.frameIndex) {
			return false;
		}
		return 0 > this.prevSlot(this.pageIndex, mode, true);
	}

	/** Whether the next position exists and its pages are loaded, so no download is needed. */
	public boolean hasNextPage() {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return false;
		}
		ViewModeType mode = this.viewMode();
		if (ViewModeType.FRAME == mode && this.frameIndex < this.pageTable.getLastPartIndex(this.pageIndex)) {
			return true;
		}
		int slot = this.nextSlot(this.pageIndex, mode, true);
		return 0 <= slot && this.isPositionLoaded(slot, mode);
	}

	/** Whether the previous position exists and its pages are loaded. */
	public boolean hasPrevPage() {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return false;
		}
		ViewModeType mode = this.viewMode();
		if (ViewModeType.FRAME == mode && 0 < this.frameIndex) {
			return true;
		}
		int slot = this.prevSlot(this.pageIndex, mode, true);
		return 0 <= slot && this.isPositionLoaded(slot, mode);
	}

	/** Moves to the next position (the next frame in frame mode) and returns it. */
	public PageLocation nextLocation() {
		if (null != this.pageTable && 0 <= this.pageIndex) {
			if (ViewModeType.FRAME == this.viewMode()) {
				if (this.frameIndex < this.pageTable.getLastPartIndex(this.pageIndex)) {
					this.moveTo(this.pageIndex, this.frameIndex + 1, false);
				} else {
					int slot = this.nextSlot(this.pageIndex, ViewModeType.FRAME, true);
					if (0 <= slot) {
						this.moveTo(slot, 0, false);
					}
				}
			} else {
				int slot = this.nextSlot(this.pageIndex, ViewModeType.PAGE, true);
				if (0 <= slot) {
					this.moveTo(slot, -1, false);
				}
			}
		}
		return this.location();
	}

	/** Moves to the previous position, entered at its start, and returns it. */
	public PageLocation prevLocation() {
		return this.movePrev(false);
	}

	/** Moves to the previous position, entered at its end (the last frame, scrolled to its end). */
	public PageLocation prevStepLocation() {
		return this.movePrev(true);
	}

	/** Page numbers shown at the next position; empty at the end. */
	public List<Integer> getNextPages() {
		int slot = this.neighbourSlot(true, true);
		return 0 <= slot ? this.pageTable.getPageNumbers(slot, this.spreadMode, this.viewMode()) : new ArrayList<Integer>();
	}

	/** Page numbers of the next position that still have to be loaded. */
	public List<Integer> getNextLoadPages() {
		int slot = this.neighbourSlot(true, true);
		return 0 <= slot ? this.pageTable.getSpreadNumbers(slot, this.spreadMode, this.viewMode()) : new ArrayList<Integer>();
	}

	/**
	 * Page numbers shown at the previous position; empty at the start. Both halves of a wide spread
	 * are positions of their own, so the spread step and the page step lead to the same position.
	 */
	public List<Integer> getPrevPages(boolean spread) {
		int slot = this.neighbourSlot(false, true);
		return 0 <= slot ? this.pageTable.getPageNumbers(slot, this.spreadMode, this.viewMode()) : new ArrayList<Integer>();
	}

	/** Page numbers of the previous position that still have to be loaded. */
	public List<Integer> getPrevLoadPages() {
		int slot = this.neighbourSlot(false, true);
		return 0 <= slot ? this.pageTable.getSpreadNumbers(slot, this.spreadMode, this.viewMode()) : new ArrayList<Integer>();
	}

	/** Moves to the next position in page mode, into the other half of a wide spread. */
	public void advanceNext() {
		this.advanceNextWith(false);
	}

	/**
	 * Moves to the next position in page mode.
	 * @param skipPartner true to pass over the other half of a wide spread.
	 */
	public void advanceNextWith(boolean skipPartner) {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return;
		}
		ViewModeType mode = this.viewMode();
		int slot = this.nextSlot(this.pageIndex, mode, !skipPartner);
		if (0 <= slot) {
			this.moveTo(slot, ViewModeType.FRAME == mode ? 0 : -1, false);
		}
	}

	/** Moves to the previous position in page mode, into the other half of a wide spread. */
	public void advancePrev() {
		this.advancePrevWith(false);
	}

	/**
	 * Moves to the previous position in page mode.
	 * @param skipPartner true to pass over the other half of a wide spread.
	 */
	public void advancePrevWith(boolean skipPartner) {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return;
		}
		ViewModeType mode = this.viewMode();
		int slot = this.prevSlot(this.pageIndex, mode, !skipPartner);
		if (0 <= slot) {
			this.moveTo(slot, ViewModeType.FRAME == mode ? 0 : -1, false);
		}
	}

	/**
	 * Moves to the half of a wide spread the view has been scrolled onto: the other half once the
	 * view is half a screen or more over it. Any other position stays.
	 */
	public void resetCursor() {
		if (null == this.pageTable || 0 > this.pageIndex || ViewModeType.PAGE != this.viewMode()) {
			return;
		}
		if (1 != this.spreadMode || !this.isWide(this.pageIndex)) {
			return;
		}
		// The master's partner lies on the forward side, the slave's on the other side.
		int forward = this.reversed ? 1 : -1;
		int side = PageUtil.isMaster(this.pageIndex) ? forward : -forward;
		if (this.cursorX * side >= this.offsetScale / 2) {
			this.moveTo(PageUtil.pairedPage(this.pageIndex), -1, false);
		}
	}

	/** Positions the table on the given page for page mode, with its layout done. */
	public void prepareForPage(int page) {
		int slot = this.positionOf(page, ViewModeType.PAGE);
		if (0 <= slot) {
			this.moveTo(slot, -1, false);
			this.ensureLayout();
		}
	}

	/**
	 * Finds the frame under a point of the current page layout (screen pixels at scale 1).
	 * @return The page and frame hit; frame -1 when the point is on no frame.
	 */
	public PageLocation locateFrame(float x, float y, Rect statusBarRect) {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return new PageLocation(-1, -1);
		}
		this.ensureLayout();
		float[] p = new float[] { x, (null != statusBarRect) ? y - statusBarRect.top : y };
		for (int slot : this.positionSlots(this.pageIndex, ViewModeType.PAGE)) {
			PageMatrix m = this.pageTable.getPageImage(slot);
			Matrix inverse = new Matrix();
			if (null == m || !m.invert(inverse)) {
				continue;
			}
			float[] q = p.clone();
			inverse.mapPoints(q);
			int frame = this.pageTable.hitTest(slot, q[0], q[1]);
			if (0 <= frame) {
				return new PageLocation(this.pageTable.getPageNumber(slot), frame);
			}
		}
		return new PageLocation(this.getCurrentPageIndex(), -1);
	}

	// ------------------------------------------------------------------------
	// Pages and spreads by page number.
	// ------------------------------------------------------------------------

	/**
	 * Page numbers that are shown together with the given page: the page itself, or both pages of
	 * its pair when two pages share the screen.
	 */
	public List<Integer> getPageList(int page, ViewModeType mode) throws CodedException {
		int slot = this.positionOf(page, mode);
		if (0 > slot) {
			throw new CodedException(jp.co.telteno.android.bsreader.core.error.code.ErrorCode.JUMP_PAGENO_FAILED_VIEWER);
		}
		return this.pageTable.getPageNumbers(slot, this.spreadMode, mode);
	}

	/** Whether every page shown with the given page is loaded in the given mode. */
	public boolean hasPageFor(int page, ViewModeType mode) {
		int slot = this.positionOf(page, mode);
		return 0 <= slot && this.isPositionLoaded(slot, mode);
	}

	/** Whether the page has frames at all. */
	public boolean hasFrames(int page) {
		int slot = this.slotOf(page);
		return 0 <= slot && this.pageTable.getEntry(slot).isFlipped();
	}

	/** Whether the page is loaded and has the given frame (-1 stands for its first frame). */
	public boolean hasFrameAt(int page, int frame) {
		int slot = this.slotOf(page);
		return 0 <= slot && this.pageTable.isVisibleAt(slot, frame < 0 ? 0 : frame);
	}

	/** Whether the position of the page can be shown without loading anything. */
	public boolean isCurrentPageOnly(int page) {
		return this.hasPageFor(page, this.viewMode());
	}

	/** Whether the page and, with two pages per screen, its partner have their bitmaps ready. */
	public boolean canDrawPage(int page, int mode) {
		int slot = this.slotOf(page);
		if (0 > slot) {
			return false;
		}
		return this.isComplete(this.pageTable.getBitmaps(slot, mode, ViewModeType.PAGE));
	}

	/** Whether the bitmaps of the current position are ready. */
	public boolean canDraw() {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return false;
		}
		return this.isComplete(this.pageTable.getBitmaps(this.pageIndex, this.spreadMode, this.viewMode()));
	}

	/**
	 * Layout scale of a page: of the given frame in frame mode, of the whole page in page mode.
	 */
	public float computeScale(int page, int frame, ViewModeType mode) throws CodedException {
		int slot = this.slotOf(page);
		if (0 > slot) {
			throw new CodedException(jp.co.telteno.android.bsreader.core.error.code.ErrorCode.JUMP_PAGENO_FAILED_VIEWER);
		}
		if (ViewModeType.FRAME == mode) {
			return this.pageTable.getScaleAt(slot, frame < 0 ? 0 : frame, this.document, this.displayWidth, this.displayHeight, this.spreadMode);
		}
		this.layoutSlot(slot);
		PageMatrix m = this.pageTable.getPageImage(slot);
		return null != m ? m.getScaleX() : 1.0F;
	}

	/** One page per screen and the page is half of a double spread. */
	public boolean isSpreadLayout(int page) {
		int slot = this.slotOf(page);
		return 0 <= slot && 1 == this.spreadMode && this.pageTable.isDoubleSpread(slot);
	}

	/** The page is half of a spread whose image is wider than the screen. */
	public boolean isWideSpread(int page) throws CodedException {
		int slot = this.slotOf(page);
		if (0 > slot) {
			throw new CodedException(jp.co.telteno.android.bsreader.core.error.code.ErrorCode.JUMP_PAGENO_FAILED_VIEWER);
		}
		return this.isWide(slot);
	}

	/** One page per screen and the page is the first half of a wide spread, the rest lying ahead. */
	public boolean isSpreadNextCandidate(int page) {
		int slot = this.slotOf(page);
		return 0 <= slot && 1 == this.spreadMode && this.isWide(slot) && PageUtil.isMaster(slot);
	}

	/** One page per screen and the page is the second half of a wide spread. */
	public boolean isSpreadPrevCandidate(int page) {
		int slot = this.slotOf(page);
		return 0 <= slot && 1 == this.spreadMode && this.isWide(slot) && PageUtil.isSlave(slot);
	}

	/** The page is half of a double spread whose halves cannot be shown one by one. */
	public boolean isSpreadLocked(int page) {
		int slot = this.slotOf(page);
		return 0 <= slot && this.pageTable.isDoubleSpread(slot) && this.pageTable.isLoaded(slot);
	}

	/** The next position after the page is the other half of its spread. */
	public boolean isDoubleNextPage(int page) {
		return this.isSpreadNextCandidate(page) && !this.isSpreadLocked(page);
	}

	/** The previous position before the page is the other half of its spread. */
	public boolean isDoublePrevPage(int page) {
		return this.isSpreadPrevCandidate(page) && !this.isSpreadLocked(page);
	}

	/**
	 * The page is the half of a wide spread whose layout starts one screen to the left of the
	 * display (the image extends to the left).
	 */
	public boolean isSpreadStart(int page) {
		int slot = this.slotOf(page);
		return 0 <= slot && 1 == this.spreadMode && this.isWide(slot) && (PageUtil.isMaster(slot) != this.reversed);
	}

	// ------------------------------------------------------------------------
	// Drawing.
	// ------------------------------------------------------------------------

	/** Bitmaps of the current position; a slot still decoding gives null. */
	public List<Bitmap> getBitmaps() {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return null;
		}
		this.ensureLayout();
		return this.pageTable.getBitmaps(this.pageIndex, this.spreadMode, this.viewMode());
	}

	/** Layout matrices of the current position, one for each bitmap. */
	public List<PageMatrix> getMatrices() {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return null;
		}
		this.ensureLayout();
		return this.pageTable.getImageKeys(this.pageIndex, this.spreadMode, this.viewMode());
	}

	/** Link frames of the current pages in page mode, null in frame mode. */
	public List<List<Frame>> getFrameLists() {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return null;
		}
		return this.pageTable.getTextLines(this.pageIndex, this.spreadMode, this.viewMode());
	}

	public List<Bitmap> getNextBitmaps() {
		return this.neighbourBitmaps(true);
	}

	public List<PageMatrix> getNextMatrices() {
		return this.neighbourMatrices(true);
	}

	public List<Bitmap> getPrevBitmaps() {
		return this.neighbourBitmaps(false);
	}

	public List<PageMatrix> getPrevMatrices() {
		return this.neighbourMatrices(false);
	}

	/**
	 * X offset at which the next page is drawn, after the scroll and zoom of the current one: next
	 * to the current content, on the left for right binding and on the right for left binding.
	 */
	public float nextOffset(float scale) {
		RectF extent = this.getExtent();
		return (this.reversed ? extent.right : extent.left - this.offsetScale) * scale;
	}

	/** X offset at which the previous page is drawn; the mirror of nextOffset. */
	public float prevOffset(float scale) {
		RectF extent = this.getExtent();
		return (this.reversed ? extent.left - this.offsetScale : extent.right) * scale;
	}

	/** Scroll distance of one animation step of a page turn or a step. */
	public float getStepWidth() {
		float step = this.offsetScale / 8.0F;
		return step < 1.0F ? 1.0F : step;
	}

	/** Bounds of the current page or frame layout, one rect for each page of the position. */
	public List<RectF> getPageRects() {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return new ArrayList<RectF>();
		}
		this.ensureLayout();
		return this.pageTable.getBounds(this.pageIndex, this.spreadMode, this.viewMode());
	}

	/** Union of the bounds of the current position; the display when nothing is laid out. */
	public RectF getContentBounds() {
		RectF bounds = null;
		for (RectF rect : this.getPageRects()) {
			if (null == rect) {
				continue;
			}
			if (null == bounds) {
				bounds = new RectF(rect);
			} else {
				bounds.union(rect);
			}
		}
		return null != bounds ? bounds : new RectF(0.0F, 0.0F, this.displayWidth, this.displayHeight);
	}

	/**
	 * Outline of the current frame in page coordinates (those of the frame's layout matrix): its
	 * polygon, or its bounds when it has none. Empty in page mode.
	 */
	public Path getFrameMaskPath() {
		Path path = new Path();
		if (null == this.pageTable || 0 > this.pageIndex || ViewModeType.FRAME != this.viewMode()) {
			return path;
		}
		List<Layers.Handle> handles = this.pageTable.getHitAreas(this.pageIndex, this.frameIndex);
		if (3 <= handles.size()) {
			path.moveTo(handles.get(0).getX(), handles.get(0).getY());
			for (int i = 1; i < handles.size(); i++) {
				path.lineTo(handles.get(i).getX(), handles.get(i).getY());
			}
			path.close();
			return path;
		}
		List<RectF> rects = this.getPageRects();
		List<PageMatrix> matrices = this.getMatrices();
		if (rects.isEmpty() || null == rects.get(0) || null == matrices || matrices.isEmpty() || null == matrices.get(0)) {
			return path;
		}
		Matrix inverse = new Matrix();
		if (matrices.get(0).invert(inverse)) {
			RectF rect = new RectF(rects.get(0));
			inverse.mapRect(rect);
			path.addRect(rect, Path.Direction.CW);
		}
		return path;
	}

	/**
	 * Maps an unscaled view position of the current frame layout to page coordinates.
	 * @return {x, y} in the coordinates of the page bitmap.
	 */
	public float[] toPageCoords(float scrollX, float scrollY, float scale) {
		float[] p = new float[] { scrollX / scale, scrollY / scale };
		List<PageMatrix> matrices = this.getMatrices();
		Matrix inverse = new Matrix();
		if (null != matrices && !matrices.isEmpty() && null != matrices.get(0) && matrices.get(0).invert(inverse)) {
			inverse.mapPoints(p);
		}
		return p;
	}

	// ------------------------------------------------------------------------
	// Scrolling and steps.
	// ------------------------------------------------------------------------

	/**
	 * Clamps a scroll x so the view stays over the current content and the display area. When the
	 * zoomed content is narrower than the screen it is centred.
	 */
	public float clampX(float x, float scale) {
		RectF extent = this.getExtent();
		this.cursorX = x / scale;
		return this.clamp(x, extent.left * scale, extent.right * scale - this.displayWidth);
	}

	/** Clamps a scroll y like clampX. */
	public float clampY(float y, float scale) {
		RectF extent = this.getExtent();
		return this.clamp(y, extent.top * scale, extent.bottom * scale - this.displayHeight);
	}

	/**
	 * Tells which move a scroll position ends in: NEXT or PREV once the view has been dragged more
	 * than a quarter of the screen past the content towards that side (LAST_NEXT and TOP_PREV at the
	 * ends of the book), NONE otherwise.
	 */
	public PageMove resolveMove(float x, float scale) {
		RectF extent = this.getExtent();
		float low = extent.left * scale;
		float high = extent.right * scale - this.displayWidth;
		if (high < low) {
			low = high = (low + high) / 2;
		}
		float beyondLeft = low - x;
		float beyondRight = x - high;
		float overNext = this.reversed ? beyondRight : beyondLeft;
		float overPrev = this.reversed ? beyondLeft : beyondRight;
		float threshold = this.offsetScale / 4;
		if (overNext > threshold) {
			return this.isAtEnd() ? PageMove.LAST_NEXT : PageMove.NEXT;
		}
		if (overPrev > threshold) {
			return this.isAtStart() ? PageMove.TOP_PREV : PageMove.PREV;
		}
		return PageMove.NONE;
	}

	/** Hands over the unscaled scroll position a run of steps starts from. */
	public void setScrollOrigin(float x, float y) {
		this.cursorX = x;
		this.stepping = false;
	}

	/**
	 * Whether a forward step remains in the current position: in frame mode the frame still
	 * overflows ahead, in page mode the content extends ahead beyond the screen.
	 */
	public boolean hasStepNext() {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return false;
		}
		if (ViewModeType.FRAME == this.viewMode()) {
			this.ensureLayout();
			return this.pageTable.isAnimating(this.pageIndex);
		}
		return 0.5F < this.remaining(true);
	}

	/** Whether a backward step remains in the current position. */
	public boolean hasStepPrev() {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return false;
		}
		if (ViewModeType.FRAME == this.viewMode()) {
			this.ensureLayout();
			return this.pageTable.isFinished(this.pageIndex);
		}
		return 0.5F < this.remaining(false);
	}

	/**
	 * Moves one animation step forward; getScrollMatrix then holds the translation.
	 * @return true while the step has not reached its stop.
	 */
	public boolean stepNext() {
		return this.step(true);
	}

	/** Moves one animation step backward. */
	public boolean stepPrev() {
		return this.step(false);
	}

	/** Translation of the last step. */
	public Matrix getScrollMatrix() {
		return this.scrollMatrix;
	}

	// ------------------------------------------------------------------------
	// Internals.
	// ------------------------------------------------------------------------

	private void setGeometry(int width, int height, int orientation) {
		this.displayWidth = width;
		this.displayHeight = height;
		this.spreadMode = 2 == orientation ? 2 : 1;
		this.offsetScale = width;
		this.laidOut.clear();
		this.frameLaidOut = false;
	}

	private ViewModeType viewMode() {
		ViewModeType mode = null != this.view ? this.view.getViewMode() : null;
		return null != mode ? mode : ViewModeType.PAGE;
	}

	private void moveTo(int slot, int frame, boolean atEnd) {
		this.pageIndex = slot;
		this.frameIndex = frame;
		this.frameAtEnd = atEnd;
		this.frameLaidOut = false;
		this.cursorX = 0.0F;
		this.stepping = false;
		this.scrollMatrix.reset();
	}

	private PageLocation movePrev(boolean atEnd) {
		if (null != this.pageTable && 0 <= this.pageIndex) {
			if (ViewModeType.FRAME == this.viewMode()) {
				if (0 < this.frameIndex) {
					this.moveTo(this.pageIndex, this.frameIndex - 1, atEnd);
				} else {
					int slot = this.prevSlot(this.pageIndex, ViewModeType.FRAME, true);
					if (0 <= slot) {
						this.moveTo(slot, this.pageTable.getLastPartIndex(slot), atEnd);
					}
				}
			} else {
				int slot = this.prevSlot(this.pageIndex, ViewModeType.PAGE, true);
				if (0 <= slot) {
					this.moveTo(slot, -1, false);
				}
			}
		}
		return this.location();
	}

	private PageLocation location() {
		ViewModeType mode = this.viewMode();
		return new PageLocation(this.pageNumberAt(this.pageIndex, mode), ViewModeType.FRAME == mode ? this.frameIndex : -1);
	}

	/** Slot of a page number, -1 when it is not in the table. */
	private int slotOf(int page) {
		if (null == this.pageTable || 0 > page) {
			return -1;
		}
		int slot = this.pageTable.indexOfPage(page);
		return (0 <= slot && null != this.pageTable.getEntry(slot)) ? slot : -1;
	}

	/** Slot of the position that shows the page: the master of its pair with two pages per screen. */
	private int positionOf(int page, ViewModeType mode) {
		int slot = this.slotOf(page);
		if (0 <= slot && ViewModeType.PAGE == mode && 2 == this.spreadMode && PageUtil.isSlave(slot)
				&& null != this.pageTable.getEntry(slot - 1)) {
			slot = slot - 1;
		}
		return slot;
	}

	/** Slots drawn at a position: the slot, and its partner with two pages per screen. */
	private List<Integer> positionSlots(int slot, ViewModeType mode) {
		List<Integer> slots = new ArrayList<Integer>();
		slots.add(slot);
		if (ViewModeType.PAGE == mode && 2 == this.spreadMode && null != this.pageTable.getEntry(PageUtil.pairedPage(slot))) {
			slots.add(PageUtil.pairedPage(slot));
		}
		return slots;
	}

	private int pageNumberAt(int slot, ViewModeType mode) {
		if (null == this.pageTable || 0 > slot) {
			return -1;
		}
		List<Integer> pages = this.pageTable.getPageNumbers(slot, this.spreadMode, mode);
		return pages.isEmpty() ? this.pageTable.getPageNumber(slot) : pages.get(0);
	}

	private int firstSlot(ViewModeType mode) {
		if (null == this.pageTable) {
			return -1;
		}
		int first = this.pageTable.getFirstIndex();
		int slot = ViewModeType.FRAME == mode ? this.pageTable.findNextFrame(first) : this.pageTable.findNextSelectable(first);
		if (0 > slot) {
			slot = this.pageTable.findNextSelectable(first);
		}
		return (0 <= slot && ViewModeType.PAGE == mode && 2 == this.spreadMode && PageUtil.isSlave(slot)
				&& null != this.pageTable.getEntry(slot - 1)) ? slot - 1 : slot;
	}

	/**
	 * Slot of the position after the given one: in page mode as the slot table steps (into the other
	 * half of a wide spread when asked), in frame mode the next page with frames.
	 */
	private int nextSlot(int slot, ViewModeType mode, boolean intoPartner) {
		if (ViewModeType.PAGE == mode) {
			int next = this.pageTable.findNextIndex(slot, this.spreadMode, ViewModeType.PAGE, intoPartner);
			// With two pages per screen a pair of blank slots is no position.
			while (0 <= next && this.pageTable.getPageNumbers(next, this.spreadMode, ViewModeType.PAGE).isEmpty()) {
				next = this.pageTable.findNextIndex(next, this.spreadMode, ViewModeType.PAGE, intoPartner);
			}
			return next;
		}
		// Both slots of a double spread show the same page file and frames, so its second slot is
		// passed over.
		int spread = this.pageTable.getEntry(slot).getSpreadId();
		int next = slot + 1;
		while (null != this.pageTable.getEntry(next) && spread == this.pageTable.getEntry(next).getSpreadId()) {
			++next;
		}
		return null != this.pageTable.getEntry(next) ? this.pageTable.findNextFrame(next) : -1;
	}

	/** Slot of the position before the given one; the mirror of nextSlot. */
	private int prevSlot(int slot, ViewModeType mode, boolean intoPartner) {
		if (ViewModeType.PAGE == mode) {
			int prev = this.pageTable.findPreviousIndex(slot, this.spreadMode, ViewModeType.PAGE, intoPartner);
			if (0 <= prev && 2 == this.spreadMode && PageUtil.isSlave(prev) && null != this.pageTable.getEntry(prev - 1)) {
				prev = prev - 1;
			}
			while (0 <= prev && this.pageTable.getPageNumbers(prev, this.spreadMode, ViewModeType.PAGE).isEmpty()) {
				prev = this.pageTable.findPreviousIndex(prev, this.spreadMode, ViewModeType.PAGE, intoPartner);
			}
			return prev;
		}
		int spread = this.pageTable.getEntry(slot).getSpreadId();
		for (int prev = slot - 1; null != this.pageTable.getEntry(prev); --prev) {
			jp.co.telteno.android.bsreader.page.table.PageTable.Entry entry = this.pageTable.getEntry(prev);
			if (entry.isFlipped() && spread != entry.getSpreadId()) {
				// The frames of a double spread are entered through its first slot.
				if (null != this.pageTable.getEntry(prev - 1) && entry.getSpreadId() == this.pageTable.getEntry(prev - 1).getSpreadId()) {
					--prev;
				}
				return prev;
			}
		}
		return -1;
	}

	/**
	 * Slot of the next or previous position. Drawing passes over the other half of a wide spread,
	 * whose image the current layout already covers, and takes the position beyond it.
	 */
	private int neighbourSlot(boolean next, boolean intoPartner) {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return -1;
		}
		ViewModeType mode = this.viewMode();
		if (ViewModeType.FRAME == mode) {
			// A frame of the same page is the neighbour while one remains.
			if (next ? this.frameIndex < this.pageTable.getLastPartIndex(this.pageIndex) : 0 < this.frameIndex) {
				return this.pageIndex;
			}
		}
		return next ? this.nextSlot(this.pageIndex, mode, intoPartner) : this.prevSlot(this.pageIndex, mode, intoPartner);
	}

	private List<Bitmap> neighbourBitmaps(boolean next) {
		int slot = this.neighbourSlot(next, false);
		if (0 > slot) {
			return new ArrayList<Bitmap>();
		}
		this.layoutPosition(slot);
		return this.pageTable.getBitmaps(slot, this.spreadMode, ViewModeType.PAGE);
	}

	private List<PageMatrix> neighbourMatrices(boolean next) {
		int slot = this.neighbourSlot(next, false);
		if (0 > slot) {
			return new ArrayList<PageMatrix>();
		}
		this.layoutPosition(slot);
		return this.pageTable.getImageKeys(slot, this.spreadMode, ViewModeType.PAGE);
	}

	/** Whether every page of the position has its page source. */
	private boolean isPositionLoaded(int slot, ViewModeType mode) {
		List<Integer> pages = this.pageTable.getPageNumbers(slot, this.spreadMode, mode);
		if (pages.isEmpty()) {
			return false;
		}
		for (Integer page : pages) {
			int s = this.pageTable.indexOfPage(page);
			if (0 > s || null == this.pageTable.getEntry(s) || !this.pageTable.getEntry(s).hasRenderer()) {
				return false;
			}
		}
		return true;
	}

	private boolean isComplete(List<Bitmap> bitmaps) {
		if (null == bitmaps || bitmaps.isEmpty()) {
			return false;
		}
		for (Bitmap bitmap : bitmaps) {
			if (null == bitmap) {
				return false;
			}
		}
		return true;
	}

	/** Half of a double spread with a loaded image wider than the screen. */
	private boolean isWide(int slot) {
		return this.pageTable.isDoubleSpread(slot) && this.pageTable.getEntry(slot).hasRenderer()
				&& !this.pageTable.isLoaded(slot);
	}

	/** Lays out the current position if its layout is missing or stale. */
	private void ensureLayout() {
		if (null == this.pageTable || 0 > this.pageIndex) {
			return;
		}
		if (ViewModeType.FRAME == this.viewMode()) {
			if (!this.frameLaidOut || this.pageTable.getRenderedIndex(this.pageIndex) != this.frameIndex) {
				// The frame starts at its reading start, or at its end when entered backwards.
				this.pageTable.drawEntry(this.pageIndex, this.frameIndex, this.document, this.spreadMode,
						this.displayWidth, this.displayHeight, !this.frameAtEnd);
				this.frameLaidOut = this.pageTable.isFrameReady(this.pageIndex)
						&& this.pageTable.getRenderedIndex(this.pageIndex) == this.frameIndex;
			}
		} else {
			this.layoutPosition(this.pageIndex);
		}
	}

	private void layoutPosition(int slot) {
		for (int s : this.positionSlots(slot, ViewModeType.PAGE)) {
			this.layoutSlot(s);
		}
	}

	/** Page layout of one slot, at the position the pages per screen give. */
	private void layoutSlot(int slot) {
		jp.co.telteno.android.bsreader.page.table.PageTable.Entry entry = this.pageTable.getEntry(slot);
		if (null == entry || !entry.hasRenderer() || !this.pageTable.isNormalPage(slot)) {
			return;
		}
		if (!this.laidOut.contains(slot) || !this.pageTable.isDirty(slot)) {
			this.pageTable.drawFrame(slot, this.document, this.spreadMode, this.displayWidth, this.displayHeight, false);
			if (this.pageTable.isDirty(slot)) {
				this.laidOut.add(slot);
			}
		}
	}

	/**
	 * Area the view may be scrolled over at scale 1: the display joined with the bounds of the
	 * current position.
	 */
	private RectF getExtent() {
		RectF extent = new RectF(0.0F, 0.0F, this.displayWidth, this.displayHeight);
		for (RectF rect : this.getPageRects()) {
			if (null != rect) {
				extent.union(rect);
			}
		}
		return extent;
	}

	private float clamp(float value, float low, float high) {
		if (high < low) {
			return (low + high) / 2;
		}
		return value < low ? low : (value > high ? high : value);
	}

	/** Unscaled distance left between the view and the content edge ahead of it or behind it. */
	private float remaining(boolean forward) {
		RectF extent = this.getExtent();
		float low = extent.left;
		float high = extent.right - this.displayWidth;
		// Forward is towards lower x for right binding and towards higher x for left binding.
		boolean towardsHigh = forward == this.reversed;
		return towardsHigh ? high - this.cursorX : this.cursorX - low;
	}

	private boolean step(boolean forward) {
		this.scrollMatrix.reset();
		if (null == this.pageTable || 0 > this.pageIndex) {
			return false;
		}
		if (ViewModeType.FRAME == this.viewMode()) {
			this.ensureLayout();
			// The frame layout moves by the step up to its next stop and reports when it got there;
			// the translation of this call is in its active matrix while the frame overflows.
			int move = (int) this.getStepWidth();
			boolean stopped = this.pageTable.hasPartAt(this.pageIndex, forward ? move : -move);
			PageMatrix shift = this.pageTable.getFrameImage(this.pageIndex);
			if (null != shift && null != this.pageTable.getLayout(this.pageIndex, ViewModeType.FRAME)) {
				this.scrollMatrix.set(shift);
			}
			return !stopped && (forward ? this.pageTable.isAnimating(this.pageIndex) : this.pageTable.isFinished(this.pageIndex));
		}
		// Page mode: the view scrolls one screen towards the content ahead, a step width at a time.
		boolean towardsHigh = forward == this.reversed;
		if (!this.stepping) {
			float distance = Math.min(this.offsetScale, this.remaining(forward));
			this.stepTarget = this.cursorX + (towardsHigh ? distance : -distance);
			this.stepping = true;
		}
		float left = this.stepTarget - this.cursorX;
		float delta = Math.min(this.getStepWidth(), Math.abs(left));
		delta = 0 > left ? -delta : delta;
		this.cursorX += delta;
		// PageViewer scrolls by minus the translation, so the view moves by delta.
		this.scrollMatrix.setTranslate(-delta, 0.0F);
		if (Math.abs(this.stepTarget - this.cursorX) < 0.5F) {
			this.stepping = false;
			return false;
		}
		return true;
	}
}
