/*
 * Drives a book page viewer as a polled state machine. setBook turns each input event into an
 * action that starts navigation, scrolling, zooming, a mode change or hotspot handling. moveNext
 * advances the current ViewState one step per call and reports whether a redraw is needed. draw
 * paints the current page, plus neighbouring pages, through four layered matrices. Pages already
 * cached go straight into the page table; the rest arrive through showPage into a synchronized map
 * that checkLoading drains at the start of each moveNext. getState must run first because it
 * initializes the page table, creates that map and jumps to the auto-saved bookmark; setVisible
 * tears everything down.
 */
package jp.co.telteno.android.bsreader.v.view.matrix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import app.log.LogUtil;
import app.log.LogUtil.LogLevel;
import jp.co.telteno.android.bsreader.viewer2.ViewerAction;
import jp.co.telteno.android.bsreader.viewer2.ViewerState;
import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.bookmark2.BookmarkStore;
import jp.co.telteno.android.bsreader.bookmark.model.Bookmark;
import jp.co.telteno.android.bsreader.settings.RenderSettings;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.face.data.Frame;
import jp.co.telteno.android.bsreader.face.data.Page;
import jp.co.telteno.android.bsreader.viewer.control.BookViewer;
import jp.co.telteno.android.bsreader.viewer.control.BookViewer.ViewModeType;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.v.view.PageView;
import jp.co.telteno.android.bsreader.viewer.view.matrix.table.PageLocation;
import jp.co.telteno.android.bsreader.viewer.view.matrix.table.PageTable;
import jp.co.telteno.android.bsreader.viewer.view.matrix.table.PageTable.PageMove;

/** 
 * Renders a screen state. User swipe, scroll or zoom event translates into such a state.
*/
public class PageViewer implements PageView {
	/**
	 * Host view. Every display, page-index and loader call goes through it; setVisible sets it to
	 * null as its last teardown step.
	 */
	protected BookViewer          view        = null;
	/**
	 * Holds the loaded pages, their bitmaps and matrices, and the reading cursor. The constructor
	 * creates it bound to the same view, and setVisible releases it and sets it to null.
	 */
	protected PageTable           pageManager = null;
	/**
	 * Obtained in getState and used only by saveAutoBookmark, which skips saving while it is null.
	 */
	private BookmarkStore         bookmarkManager = null;

	/**
	 * Set by setVisible and clear. setBook ignores every event while it is true, and reset2 clears
	 * it again.
	 */
	private boolean				closed			= false;
	/**
	 * Becomes true after the first draw that reaches its end. Until then preprocessAction drops
	 * every action except ROTATE, REDRAW and JUMP, and finishDrawing posts the startup message.
	 */
	private boolean				drawn			= false;
	/**
	 * True while requested pages are still outstanding. checkLoading polls for them, and
	 * isPageReady refuses new navigation while it is set.
	 */
	private boolean				waitingForLoad	= false;
	/**
	 * Error delivered by showPage. checkLoading turns it into a CodedException if a load was
	 * pending, and otherwise discards it.
	 */
	private ErrorCode			loadResult		= null;
	/**
	 * Pages delivered by showPage, keyed by page index. getState creates it as a synchronized map,
	 * and checkLoading moves its entries into the page table.
	 */
	private Map<Integer, Page>	pageData		= null;
	/**
	 * Horizontal scroll in screen pixels at the current scale. Layer 0 is built as scale followed
	 * by a translation of minus this value.
	 */
	protected float				scrollX			= 0.0F;
	protected float				scrollY			= 0.0F;
	/**
	 * Current zoom. At exactly 1.0 step actions and frame-mode filtering apply; any other value
	 * changes how preprocessAction maps page and step actions.
	 */
	protected float				scale			= 1.0F;
	/**
	 * Upper zoom bound used by applyPinch, read from RenderSettings in getState.
	 */
	private float			    baseScale		= 1.0F;
	/**
	 * Used by applyPinch as the lower zoom bound; ZOOMSTART recomputes it at the start of each
	 * pinch.
	 */
	private float			    maxScale		= 1.0F;

	/** Page currently rendering. */
	private int					pageNo			= 0;

	/** Frame currently rendering if it is a framed page. */
	private int					frameNo			= -1;

	/** View mode: page or frame. */
	private ViewModeType		viewMode		= ViewModeType.PAGE;

	/** Whether the scroll origin has been handed to the page table for the current step. */
	private boolean				layoutPending	= false;

	/** Auto-play interval in ms, -1 = disabled. */
	private long				autoPlayDelay	= -1;

	/** Time the current auto-play interval started. -1 = inactive state. */
	private long				lastActionTime	= -1;
	
	/** Rendering status. */
	private ViewState			state			= ViewState.IDLE;

	/** How to position once the requested pages are loaded. */
	private JumpType			jumpType		= JumpType.NONE;
	/**
	 * Deferred UI work that runPendingAction performs when moveNext reaches DIALOG. While it is
	 * not NONE, finishDrawing lands in DIALOG instead of IDLE so the work gets run.
	 */
	private PendingAction		pendingAction	= PendingAction.NONE;

	/** Matrix layers: 0 = scroll and zoom, 1 = current page, 2 = next page, 3 = previous page. */
	private PageMatrix[] 		pageMatrices	= null;
	/**
	 * Set when a new page or step is shown. draw then restarts the auto-play timer and clears it,
	 * so the interval counts from the moment the page actually appears.
	 */
	private boolean				autoPlayPending	= false;

	/** Back history; holds the position to return to. */
	private Queue<PagePosition>	actionQueue		= null;
	/**
	 * Position recorded before a jump. pushHistory moves it into actionQueue once the new page has
	 * been created; clearPendingPosition drops it when a load fails.
	 */
	private PagePosition		pendingPosition	= null;
	/**
	 * State at the end of the previous moveNext, kept only so transitions are logged once.
	 */
	private ViewState			lastState 		= null;
	/**
	 * Hotspot highlight. setBook clears this flag on every event, and only selectHotspot sets it
	 * along with hotspot and hotspotMatrix, so a highlight lasts until the next event.
	 */
	private boolean				hasHotspot		= false;
	private Frame				hotspot			= null;	
	private Matrix				hotspotMatrix	= null;

	/**
	 * Leaves the view, page table, matrices and queue null; the rest of the class dereferences
	 * them, so only the BookViewer constructor yields a usable instance.
	 */
	public PageViewer() {
	}

	/**
	* @param view View instance.
   */
	public PageViewer(BookViewer view){
		this.view        = view;
		this.pageManager = new PageTable();
		this.pageManager.setView(view);
		// One matrix per layer listed in the field comment, each starting as identity.
		this.pageMatrices = new PageMatrix[4];

		for (int i = 0; i < 4; i++)
			this.pageMatrices[i] = new PageMatrix();
		// pushHistory clears this queue before each offer, so it holds at most one back-history
		// entry.
		this.actionQueue = new LinkedBlockingQueue<>();
	}
	
	/**
	* Clamps the scroll position after a drag, zoom or forced step.
	* Resets the spread cursor when the view is scrolled a full screen away.
 */
	private void clampScroll() {
		// Acts only during a drag, a zoom or a forced step; in any other state nothing is clamped,
		// so clear on an idle viewer only closes and saves.
		if (ViewState.DRAG != this.state
			&& ViewState.ZOOM != this.state
			&& ViewState.FORCESTEPNEXT != this.state
			&& ViewState.FORCESTEPPREV != this.state) {
			return;
		}
		// In page mode with orientation 1, a scroll of more than one scaled screen in either
		// direction resets the spread cursor. For example, with width 1080, scale 1 and scrollX
		// -1200, the view is re-announced at the cursor page with frame -1.
		if (ViewModeType.PAGE == view.getViewMode() && 1 == view.getOrientation()) {
			float deviceW = view.getDisplayWidth();
			if (deviceW * this.scale < -this.scrollX || deviceW * this.scale < this.scrollX) {
				pageManager.resetCursor();
				this.setPage(pageManager.getCurrentPageIndex(), -1);
			}
		}
		// Pulls the scroll back into range for the current scale and rebuilds layer 0 from the
		// clamped values.
		this.scrollX = pageManager.clampX(this.scrollX, this.scale);
		this.scrollY = pageManager.clampY(this.scrollY, this.scale);
		this.setScrollMatrix(this.scale, this.scrollX, this.scrollY);
	}
	
	/**
	* Shows a diagnostic message.
	* @param msg Debug message to display.
 */
	private void showDebugMessage(String msg) {
		// Runs the same hideProgress step as the mode-change notice before posting the text as a
		// DEBUG-type message.
		this.hideProgress();
		BookViewer.MessageType type = BookViewer.MessageType.DEBUG;
		this.view.showMessage(type, msg);
	}

	private void handleScroll(ViewerState state) throws CodedException {
		// Only a real page move is passed on, because moveByAction may change pages or start a
		// forced slide.
		PageMove move = this.handleScrollEvent(state);
		if (PageMove.NONE != move) {
			this.moveByAction(move);
		}
	}

	private void runPendingAction() {
		// Called from the DIALOG branch of moveNext. PROGRESS_UPDATE asks the view to prefetch the
		// page list around pageNo, and the other cases stop, open or close the progress UI and
		// refresh the display.
		switch (this.pendingAction) {
			case STORYEND:
				view.stop();
				view.updateDisplay();
				break;
			case PROGRESS:
				view.showLoadingDialog();
				view.updateDisplay();
				break;
			case PROGRESS_UPDATE:
				view.prefetchPages(this.getPageList(this.pageNo));
				break;
			case PROGRESS_CLOSE:
				view.onSurfaceReady();
				view.updateDisplay();
				break;
			default:
				break;
		}
		// Reset after every run so each deferred action executes once.
		this.pendingAction = PendingAction.NONE;
	}

	/** Handles scroll gestures and returns the page move they trigger. */
	private PageMove handleScrollEvent(ViewerState state) {
		boolean shouldMove = false;
		// A scroll enters DRAG only when it starts from IDLE, and SCROLL or SCROLLEND act only
		// while in DRAG, so a gesture begun during loading or an animation is ignored to its end.
		switch (state.getAction()) {
			case SCROLLSTART:
				if (this.state==ViewState.IDLE) {
					this.state = ViewState.DRAG;
				}
				break;
			case SCROLL:
				if (this.state == ViewState.DRAG) {
					shouldMove = true;
				}
				break;
			case SCROLLEND:
				if (this.state == ViewState.DRAG) {
					// Ending the drag moves to DRAWING, and the true dragEnd flag below lets
					// dragScroll decide on a page move.
					this.state = ViewState.DRAWING;
					shouldMove = true;
				}
				break;
			default:
				break;
		}
		if (shouldMove) {
			return this.dragScroll(state.getDragDeltaX(), state.getDragDeltaY(), (state.getAction() == ViewerAction.SCROLLEND));
		}
		return PageMove.NONE;
	}

	/**
	* Notifies that the display mode (page/frame) changed.
 */
	private void notifyModeChanged() {
		this.hideProgress();
		// Delegates the MODE_CHANGE notice to the view after hiding progress.
		this.view.setCallback(BookViewer.MessageType.MODE_CHANGE);
		
	}

	private void notifyStartupMessage() {
		// finishDrawing calls this only while nothing has been drawn yet.
		this.view.setCallback(BookViewer.MessageType.STRATUP_MESSAGE);
	}
	
	/**
	* @param interval Interval between page turns in ms.
 */
	private void startAutoPlay(long interval) {
		// setBook passes the event's timestamp field as the interval. preprocessAction later
		// compares the elapsed time against it.
		this.autoPlayDelay = interval;
		this.updateAutoPlayTime();
	}
	
	/**
	* Step to next position.
 */
	private void stepNext(){
		// Runs once per moveNext while in STEPNEXT. Each call advances one step and compensates
		// the scroll; the state stays STEPNEXT while the table reports a real step, so the
		// animation continues on later ticks.
		if (pageManager.hasStepNext()) {
			boolean didStep = pageManager.stepNext();
			this.adjustForTranslation();
			this.state = true == didStep
				? ViewState.STEPNEXT : ViewState.DRAWING;
		}
		// When no step is left, page mode snaps back to the cursor page with a fresh identity
		// transform, and DRAWING ends the sequence in either mode.
		if (false == pageManager.hasStepNext()) {
			if (ViewModeType.PAGE == view.getViewMode()) {
				pageManager.resetCursor();
				this.setPage(pageManager.getCurrentPageIndex(), 0);
				this.resetTransform();
			}
			this.state = ViewState.DRAWING;
		}
	}

	/**
	* Step to previous position.
 */
	private void stepPrev() {
		// Mirror of stepNext toward the previous step, with the same reset when the first step is
		// reached.
		if (pageManager.hasStepPrev()) {
			boolean didStep = pageManager.stepPrev();
			this.adjustForTranslation();
			this.state = true == didStep
				? ViewState.STEPPREV : ViewState.DRAWING;
		}
		if (false == pageManager.hasStepPrev()) {
			if (ViewModeType.PAGE == view.getViewMode()) {
				pageManager.resetCursor();
				this.setPage(pageManager.getCurrentPageIndex(), 0);
				this.resetTransform();
			}
			this.state = ViewState.DRAWING;
		}
	}

	/**
	* Draws one layer of pages.
* @param canvas Canvas used by View's onDraw().
* @param b One or two bitmaps drawn together—page or frame.
* @return True if at least one bitmap was drawn.
 */
	private boolean drawPages(Canvas canvas, List<Bitmap> b, List<PageMatrix> m, int layer) {
		// The layer picks which pageMatrices entry is combined with layer 0. A null or empty
		// bitmap list is not handled here, so callers filter those out first.
		int size = b.size();
		int nullCount = 0;
		Paint paint = new Paint();
		// Filtering and anti-aliasing are used only for static frames (IDLE or DIALOG); during
		// drags, zooms and step animations bitmaps are painted unfiltered.
		if (this.state == ViewState.IDLE || this.state == ViewState.DIALOG) {
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
		}
		canvas.save();
		// m3 applies layer 0 first and then the layer offset, so a bitmap passes through its own
		// page matrix, then scroll and zoom, then the neighbour translation in screen pixels.
		Matrix m3 = new Matrix(pageMatrices[0]);
		m3.postConcat(pageMatrices[layer]);
		canvas.setMatrix(m3);
		for (int i=0 ; i<size ; i++) {
			Bitmap img = b.get(i);
			PageMatrix m2 = m.get(i);
			// Null entries are counted and skipped rather than failing the whole draw.
			if (null == img || null == m2) {
				++nullCount;
				continue;
			}
			// Entries after the first that equal the first bitmap are skipped, so an image listed
			// twice is painted once.
			if (i<= 0 || false == img.equals(b.get(0))) {
				canvas.drawBitmap(img, m2, paint);
			}
		}
		// The highlight is drawn only on the current-page layer, using the page matrix that
		// findHotspotAt stored, followed by m3, so the frame bounds land on the same pixels as the
		// page.
		if (1 == layer && this.hasHotspot) {
			// Highlight the selected hotspot.
			Matrix spotMatrix = new Matrix(this.hotspotMatrix);
			spotMatrix.postConcat(m3);
			Paint hotspotPaint = new Paint(paint);
			hotspotPaint.setAntiAlias(false);
			hotspotPaint.setFilterBitmap(false);
			// Semi-transparent fill with alpha 128, so the page stays visible under the highlight.
			hotspotPaint.setARGB(128, 0, 0, 128);
			canvas.setMatrix(spotMatrix);
			canvas.drawRect(hotspot.getBounds(), hotspotPaint);
		}
		canvas.restore();
		// False only when every entry was null, and also for an empty list, since 0 equals 0.
		return nullCount!=size;	// true: something was drawn
	}

	private void resetAutoPlay() {
		// Both fields at -1 disable the timer check in preprocessAction.
		this.autoPlayDelay = -1;
		this.lastActionTime = -1;
	}

	/** Ends a drag or zoom that is still running. */
	private void endGesture() {
		// Reached through the default branch of setBook for actions it does not handle; a drag or
		// zoom still in progress is clamped and finished as DRAWING.
		if (ViewState.ZOOM == this.state || ViewState.DRAG == this.state) {
			view.updateDisplay();
			this.scrollX = pageManager.clampX(this.scrollX, this.scale);
			this.scrollY = pageManager.clampY(this.scrollY, this.scale);
			this.setScrollMatrix(this.scale, this.scrollX, this.scrollY);
			this.state = ViewState.DRAWING;
		}
	}

	/**
	* Executes a hotspot action.
* @param frame Selected hotspot frame.
* @return Whether hotspot was executed.
 */
	private boolean executeHotspot(Frame frame) {
		// The frame's depth selects the action. Any depth other than the two handled here, and any
		// failure, returns false.
		if (null == frame) return false;
		int depth = frame.getDepth();
		if (12 == depth) {
			// Jump to a page.
			try {			
				int code = frame.getCode();
				// The frame code is mapped to a page index through the face data and passed to
				// view.setFrameSize with frame 0; exceptions are logged and give false.
				int index = view.getFaceData().mapIndex(code);
				this.view.setFrameSize(index, 0);
				return true;
			} catch (Exception e) {
				LogUtil.logException("JumpToPage", e);
			}
		} else if (7 == depth) {
			// Open a URL.
			byte[] data = frame.getData();
			if (null == data) return false;
			try {
				// The frame data is decoded as UTF-8 and parsed as a Uri, and the view's openUri
				// result becomes the return value.
				Uri uri = Uri.parse(new String(data, "UTF-8"));
				return this.view.openUri(uri);
			} catch (Exception e) {
				LogUtil.logException("JumpToURL", e);
			}
		}
		return false;
	}

	/**
	* Waits for the page request to finish.
	* waitingForLoad: true = still running, false = done.
 */
	private void checkLoading() throws CodedException {
		// Runs at the start of every moveNext. With no error it transfers delivered pages; with an
		// error it abandons a pending load and throws.
		if (null == this.loadResult) {
			if (false == this.waitingForLoad)
				return;
			if (false == this.pageData.isEmpty()) {
				Map<Integer, Page> copy;
				// showPage can write from the loader while this runs, so the map is copied under
				// its own lock and the copy is iterated instead.
				synchronized(this.pageData) {
					copy = new HashMap<>(this.pageData);
				}
				for (Object key : copy.keySet()) {
					if (key instanceof Integer) {
						Integer page = (Integer) key;
						// Each page moves into the page table and is removed from the shared map,
						// so it is transferred once.
						pageManager.putPage(page, copy.get(page));
						this.pageData.remove(page);
					}
				}				
				// Once the table holds what pageNo needs in the current mode, LOADED is handled by
				// the switch in the same moveNext call.
				if (pageManager.hasPageFor(this.pageNo, this.viewMode)) {
					this.state = ViewState.LOADED;
					return;
				}
			}
			// Still waiting: a progress update is queued once; from IDLE the state becomes DIALOG
			// so the same moveNext runs it.
			if (pendingAction == PendingAction.NONE) {
				this.pendingAction = PendingAction.PROGRESS_UPDATE;
				if (this.state == ViewState.IDLE)
					this.state = ViewState.DIALOG;
			}
		}
		else {
			// A load error during a pending request drops the jump, queues closing of the progress
			// UI, forgets the back-history position, stops auto-play and re-clamps the horizontal
			// scroll.
			if (this.waitingForLoad) {
				this.jumpType = JumpType.NONE;
				this.pendingAction = PendingAction.PROGRESS_CLOSE;
				this.waitingForLoad = false;
				this.clearPendingPosition();
				this.resetAutoPlay();
				view.updateDisplay();
				
				this.scrollX = pageManager.clampX(this.scrollX, this.scale);
				this.setScrollMatrix(this.scale, this.scrollX, this.scrollY);
				
				// If the download was cancelled after something had been drawn, the view is
				// re-told the table's current page and frame.
				if (jp.co.telteno.android.bsreader.core.error.code.ErrorCode.CANCEL_DOWNLOADER.equals(this.loadResult)) {
					if (this.drawn) {
						this.setPage(this.pageManager.getCurrentPageIndex(), this.pageManager.getCurrentFrameIndex());
					}					
				}
				// Falls back to DRAWING when a page is on screen, otherwise to DIALOG, and then
				// throws. loadResult stays set until the next call clears it.
				this.state = this.drawn ? ViewState.DRAWING : ViewState.DIALOG;
				LogUtil.logMessage(LogLevel.Debug, "Viewer", "waitloading():cancel -> " + this.state.toString());
				throw new CodedException(this.loadResult);
			}
			// An error that arrives with no load pending is discarded here.
			this.loadResult = null;
		}
	}

	/**
	* Scrolls toward the next page and moves to it once past the edge.
	* @return True while still scrolling.
 */
	private boolean forceStepNext ()
	{
		// Called on each FORCESTEPNEXT tick. scrollPastEdge moves one step; once a full screen has
		// passed, the table advances and PAGECREATED lets finishPageCreated reset the transform.
		// It returns true, asking for a redraw, while the slide continues.
		if(true==this.scrollPastEdge(PageMove.NEXT)){
			pageManager.advanceNext();
			this.pageNo = pageManager.getCurrentPageIndex();
			this.frameNo = 0;
			this.view.setWillJumpPage(this.pageNo);
			this.state = ViewState.PAGECREATED;
			return false;
		} else {
			return true;
		}
	}

	private void moveByAction(PageMove action) throws CodedException {
		if (PageMove.NEXT == action) {			
			// With orientation 1 and an unlocked spread candidate, the table advances without
			// animation, and scrollX grows by one scaled display width so the picture does not
			// jump.
			if (1 == view.getOrientation() && 
					true == pageManager.isSpreadNextCandidate(view.getCurrentPage()) && 
					false == pageManager.isSpreadLocked(view.getCurrentPage())) {				
				pageManager.advanceNextWith(false);
				this.setPage(pageManager.getCurrentPageIndex(), 0);
				this.scrollX += (view.getDisplayWidth() * this.scale);
			}
			// If the table has no next page loaded, goNext either loads or ends the story;
			// otherwise FORCESTEPNEXT slides the already loaded next page in.
			if (false == pageManager.hasNextPage()) {	
				this.goNext();
			} else {
				this.state = ViewState.FORCESTEPNEXT;
				return;
			}
		} else if (PageMove.PREV == action) {
			if (1 == view.getOrientation() && 
					true == pageManager.isSpreadPrevCandidate(view.getCurrentPage()) && 
					false == pageManager.isSpreadLocked(view.getCurrentPage())) {
				pageManager.advancePrevWith(false);
				this.setPage(pageManager.getCurrentPageIndex(), 0);
				this.scrollX -= (view.getDisplayWidth() * this.scale);
			}
			if (false == pageManager.hasPrevPage()) {
				this.goPrev(true);
			} else {
				this.state = ViewState.FORCESTEPPREV;
				return;
			}
		} else if (PageMove.DOUBLE_NEXT == action) {
			// Double moves change pages at once without a slide and just repaint.
			pageManager.advanceNext();
			this.setPage(pageManager.getCurrentPageIndex(), 0);
			this.state = ViewState.DRAWING;
			return;
		} else if (PageMove.DOUBLE_PREV == action) {
			pageManager.advancePrev();
			this.setPage(pageManager.getCurrentPageIndex(), 0);
			this.state = ViewState.DRAWING;
			return; 
		}
		return;
	}

	/**
	 * Same flow as moveByAction, except the animated flag is also passed to the table for the
	 * spread and double moves; dragScroll calls it with false.
	 */
	private void moveByActionAnimated(PageMove action, boolean animated) throws CodedException {
		if (PageMove.NEXT == action) {			
			if (1 == view.getOrientation() && 
					true == pageManager.isSpreadNextCandidate(view.getCurrentPage()) && 
					false == pageManager.isSpreadLocked(view.getCurrentPage())) {				
				pageManager.advanceNextWith(animated);
				this.setPage(pageManager.getCurrentPageIndex(), 0);
				this.scrollX += (view.getDisplayWidth() * this.scale);
			}
			if (false == pageManager.hasNextPage()) {	
				this.goNext();
			} else {
				this.state = ViewState.FORCESTEPNEXT;
				return;
			}
		} else if (PageMove.PREV == action) {
			if (1 == view.getOrientation() && 
					true == pageManager.isSpreadPrevCandidate(view.getCurrentPage()) && 
					false == pageManager.isSpreadLocked(view.getCurrentPage())) {
				pageManager.advancePrevWith(animated);
				this.setPage(pageManager.getCurrentPageIndex(), 0);
				this.scrollX -= (view.getDisplayWidth() * this.scale);
			}
			if (false == pageManager.hasPrevPage()) {
				this.goPrev(true);
			} else {
				this.state = ViewState.FORCESTEPPREV;
				return;
			}
		} else if (PageMove.DOUBLE_NEXT == action) {
			pageManager.advanceNextWith(animated);
			this.setPage(pageManager.getCurrentPageIndex(), 0);
			this.state = ViewState.DRAWING;
			return;
		} else if (PageMove.DOUBLE_PREV == action) {
			pageManager.advancePrevWith(animated);
			this.setPage(pageManager.getCurrentPageIndex(), 0);
			this.state = ViewState.DRAWING;
			return; 
		}
		return;
	}
	
	/**
	* Scrolls toward the previous page and moves to it once past the edge.
	* @return True while still scrolling.
 */
	private boolean forceStepPrev()
	{
		// Mirror of forceStepNext toward the previous page.
		if(true==this.scrollPastEdge(PageMove.PREV)){
			pageManager.advancePrev();
			this.pageNo = pageManager.getCurrentPageIndex();
			this.frameNo = 0;
			this.view.setWillJumpPage(this.pageNo);
			this.state = ViewState.PAGECREATED;
			return false;
		} else {
			return true;
		}
	}
	
	/**
	* @param manager BookmarkStore.
* @param book Manifest.
 */
	private PageLocation getAutoBookmark(BookmarkStore manager, Document book) {
		// Defaults to book.getMaxValue() with frame -1. A saved bookmark with page -1 keeps that
		// default page but still supplies its frame.
		int pageNo = book.getMaxValue();
		int frameNo = -1;
		int max = book.getPageCount();
		if (null != manager) {
			try {
				Bookmark tmp = manager.getAutoBookmark(book.getPath());
				if (null != tmp) {
					pageNo = (tmp.getPageNo() != -1) ? tmp.getPageNo() : pageNo;
					frameNo = tmp.getFrameNo();
					List<Integer> data = book.getOffsets();
					// The saved page is rejected when it is past the offsets list, below
					// getMaxValue, has a null offset or exceeds the page count. For example, with
					// 10 offsets a saved page 12 falls back to the default and the bookmark is
					// deleted. The size check comes before data.get, so an out-of-range page is
					// rejected before the list is read.
					if (data.size() <= pageNo || pageNo < book.getMaxValue() || null == data.get(pageNo) || max < pageNo) {
						pageNo = book.getMaxValue();
						frameNo = -1;
						manager.deleteAutoBookmark(book.getPath());
					}
				}
			} catch(CodedException e) {
				// A CodedException from the store also deletes the bookmark; a failing delete is
				// only logged.
				LogUtil.logException("getAutoBookmark", e);
				try {
					manager.deleteAutoBookmark(book.getPath());
				} catch (CodedException e2) {
					LogUtil.logException("getAutoBookmark deleteAutoBookmark", e2);
				}
			}
		}
		return new PageLocation(pageNo, frameNo);
	}

	/**
	 * Never returns null. With an empty history it returns a fresh PagePosition whose page is -1,
	 * and the head entry is not removed.
	 */
	private synchronized PagePosition peekPendingPosition() {
		PagePosition pos = new PagePosition();
		if (null != this.actionQueue) {
			if (this.actionQueue.size() > 0) {
				PagePosition tmp = this.actionQueue.peek();
				if (null != tmp) {
					pos = tmp;
				}
			}
		}
		return pos;
	}
	
	/**
	 * The spot is in document coordinates. Each page's frame bounds are mapped by that page's
	 * matrix and tested in list order; the first hit wins and its page matrix is copied into
	 * spotMatrix for the highlight. Null inputs or no hit give null.
	 */
	private Frame findHotspotAt(PointF spot, Matrix spotMatrix) {
		Matrix toScreen = new Matrix();
		toScreen.set(this.pageMatrices[0]);
		Matrix screen = new Matrix();
		screen.set(this.pageMatrices[1]);
		toScreen.preConcat(screen);
		if (null == spot || null == spotMatrix) return null;
		List<List<Frame>> frameLists = pageManager.getFrameLists();
		List<PageMatrix> matrices = pageManager.getMatrices();	
		if (null == frameLists || null == matrices) return null;
		
		int size = matrices.size();
		Frame hotspot = null;
		boolean found = false;
		Matrix m = null;
		for (int i = 0; i < size && !found; ++i) {
			// For each page
			
			// Get matrix
			m = new Matrix(matrices.get(i));
			Matrix pageM = new Matrix();
			pageM.set(m);
			
			// Get frames
			List<Frame> frames = frameLists.get(i);
			if (null != frames) {		
				// Transform matrix
				pageM.preConcat(toScreen);
				
				// Test each frame
				for (int j = 0; j < frames.size(); ++j) {
					Frame test = frames.get(j);
					RectF rect = test.getBounds();
					
					// Transform rectangle
					m.mapRect(rect);
					if (rect.contains(spot.x, spot.y)) {
						hotspot = test;
						found = true;
						break;
					}
				}
			}
		}
		if (found) {
			spotMatrix.set(m);
		} else {
			hotspot = null;
		}
		return hotspot;
	}
	
	/**
	* @param pageNo Page number.
 */
	private List<Integer> getPageList(int pageNo)
	{
		List<Integer>list=null;
		try {
			list = pageManager.getPageList(pageNo, this.viewMode);
		} catch(CodedException e) {
			// null returned; reported below.
		}		
		if (null == list || list.isEmpty()) {
			this.showDebugMessage("ERROR:\ngetPageList\nList Null or Empty");
			ErrorCode code = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.JUMP_PAGENO_FAILED_VIEWER;
			LogUtil.logMessage(LogLevel.Error, code.getCode().toString(), code.getResourceName());
		}
		return list;
	}

	private void goNext() throws CodedException{
		// Ignored while a load, page creation or animation is in progress; see isPageReady.
		if(false==this.isPageReady()){
			return;
		}
		// A next page already in the table is applied on the next tick through PAGECREATED, and
		// layoutPending is reset so stepping starts fresh on it.
		if (pageManager.hasNextPage()) {
			PageLocation pl = pageManager.nextLocation();
			this.pageNo = pl.getPage();
			this.frameNo = pl.getFrame();
			this.state = ViewState.PAGECREATED;
			this.layoutPending = false;
		} else {
			// The next unit must be loaded. AT makes applyLoadedPage use pageNo and frame 0
			// exactly, with pageNo taken as the first index of the next unit.
			if (!pageManager.isAtEnd()) {
				List<Integer> list = pageManager.getNextPages();
				if (null == list || list.isEmpty()) {
					this.state = ViewState.IDLE;
					ErrorCode code = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.NEXT_PAGENO_FAILED_VIEWER;
					LogUtil.logMessage(LogLevel.Error, code.getCode().toString(), code.getResourceName());
					throw new CodedException(code);
				}
				this.jumpType = JumpType.AT;
				this.pageNo = list.get(0);
				this.frameNo = 0;
				// True means both pages were cached and placed in the table. Otherwise the
				// progress dialog is queued, and checkLoading waits for the pages.
				if (this.requestPages(pageManager.getNextLoadPages())) {
					state = ViewState.LOADED;
				} else {
					state = ViewState.DIALOG;
					pendingAction = PendingAction.PROGRESS;
					waitingForLoad = true;
				}
			} else {
				// At the end of the book STORYEND is queued, and pageNo returns to the view's page
				// so the announcement below does not move it.
				this.state = ViewState.DIALOG;
				LogUtil.logMessage(LogLevel.Debug, "BS", "BSHyViewer goNext:END");
				pendingAction =PendingAction.STORYEND;
				this.pageNo = view.getCurrentPage();
			}
		}
		// Every path that neither returns early nor throws announces the target page to the view.
		this.view.setWillJumpPage(this.pageNo);
	}

	/**
	 * Steps within the current page until none remain, then moves to the next page.
	 */
	private void goNextStep() throws CodedException {
		if (!pageManager.hasStepNext()) {
			this.goNext();
		} else {
			// The scroll origin is handed over once per stepping sequence in unscaled units, for
			// example scrollX 400 at scale 2 gives 200. Gesture events and page creation reset
			// layoutPending so the next step starts from wherever the user left the view.
			if (false == this.layoutPending) {
				pageManager.setScrollOrigin(this.scrollX / this.scale, this.scrollY / this.scale);
				this.layoutPending = true;
			}
			this.state = ViewState.STEPNEXT;
		}
	}

	/**
	 * getSpread chooses prevStepLocation, used by step and drag paths, over prevLocation, used by
	 * PREV_PAGE.
	 */
	private void goPrev(boolean getSpread) throws CodedException{
		if (false==this.isPageReady()) {
			return;
		}
		if (pageManager.hasPrevPage()) {
			PageLocation pl;
			if (getSpread) {
				pl = pageManager.prevStepLocation();
			} else {
				pl = pageManager.prevLocation();
			}
			this.pageNo = pl.getPage();
			this.frameNo = pl.getFrame();
			this.state = ViewState.PAGECREATED;
			this.layoutPending = false;
		} else {
			if (false == pageManager.isAtStart()) {	
				List<Integer> list = pageManager.getPrevPages(getSpread);
				if (null == list || list.isEmpty()) {
					this.state = ViewState.IDLE;
					ErrorCode code = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.PREV_PAGENO_FAILED_VIEWER;
					LogUtil.logMessage(LogLevel.Error, code.getCode().toString(), code.getResourceName());
					throw new CodedException(code);
				}
				// In frame mode applyLoadedPage positions the loaded page through
				// prevStepLocation; otherwise AT keeps pageNo as requested.
				this.jumpType = (view.getViewMode() == ViewModeType.FRAME) ? JumpType.PREV_STEP : JumpType.AT;
				this.pageNo = list.get(0);
				
				if (this.requestPages(pageManager.getPrevLoadPages())) {
					state = ViewState.LOADED;
				} else {
					state = ViewState.DIALOG;
					pendingAction = PendingAction.PROGRESS;
					waitingForLoad = true;
				}
			} else {
				// At the first page nothing is queued, unlike the story end in goNext.
				this.state = ViewState.IDLE;
				LogUtil.logMessage(LogLevel.Debug, "BS", "BSHyViewer goPrev:START");
				this.pageNo = view.getCurrentPage();
			}
		}
		this.view.setWillJumpPage(this.pageNo);
	}
	
	/**
	 * Mirror of goNextStep toward the previous step, with the same one-time origin handover.
	 */
	private void goPrevStep() throws CodedException {
		if (!pageManager.hasStepPrev()) {
			this.goPrev(true);
		} else {
			if (false == this.layoutPending) {
				pageManager.setScrollOrigin(this.scrollX / this.scale, this.scrollY / this.scale);
				this.layoutPending = true;
			}
			this.state = ViewState.STEPPREV;
		}
	}	
	
	/**
	* Move to top.
 */
	private void goTop() throws CodedException {
		// A page of -1 means the top location is not in the table, so page 0 is loaded and TOP
		// makes applyLoadedPage use getFirstLocation.
		PageLocation lt = pageManager.getTopLocation();
		LogUtil.logMessage(LogLevel.Debug, "BSHyViewer ", "TOP:page[" + lt.getPage() + "]/frame[" + lt.getFrame() + "]");
		if (-1 == lt.getPage()) {
			this.jumpType = JumpType.TOP;
			this.pageNo = 0;
			this.frameNo = 0;
			this.layoutPending = false;
			List<Integer> list = this.getPageList(0);
			if (null == list || list.isEmpty()) {
				throw new CodedException(jp.co.telteno.android.bsreader.core.error.code.ErrorCode.JUMP_PAGENO_FAILED_VIEWER);
			}
			if (this.requestPages(list)) {
				state = ViewState.LOADED;
			} else {
				state = ViewState.DIALOG;
				pendingAction = PendingAction.PROGRESS;
				waitingForLoad = true;
			}
			this.view.setWillJumpPage(this.pageNo);
			// Records the view's current position so pushHistory can offer it as the back target
			// once the top page is created.
			this.setPendingPosition(view.getCurrentPage(),view.getCurrentPageFrame());
		} else {
			// Otherwise an ordinary jump with history; any result other than SUCCESS is thrown.
			ErrorCode code = this.jumpToPage(lt.getPage(), lt.getFrame(), true);
			if (jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS != code) {
				throw new CodedException(code);
			}
		}
	}
	
	/**
	 * True when any element is null. A null list is reported with a message and gives false, so
	 * checkPageData tests for null first.
	 */
	private boolean hasNullMatrix(List<PageMatrix> list){
		if(null==list){
			this.showDebugMessage("ERROR:\nisContentNullMatrix\nCan't Get Matrix List");
			return false;
		}
		boolean rc=false;
		Iterator<PageMatrix> it=list.iterator();
		while(true==it.hasNext()){
			if(null==it.next()){
				rc=true;
				break;
			}
		}
		return rc;
	}
	
	/**
	 * Gates mode switching: IDLE and a page table that reports it can draw.
	 */
	private boolean isIdleReady(){
		if(this.state!=ViewState.IDLE){
			return false;
		}		
		if(false==pageManager.canDraw()){
			return false;
		}		
		return true;
	}
	
	/**
	 * False during loading, page creation, stepping or forced slides, or while a load is pending.
	 * IDLE, DIALOG, DRAWING, DRAG and ZOOM all count as ready.
	 */
	private boolean isPageReady(){
		if(this.state== ViewState.LOADED
				|| this.state==ViewState.PAGECREATED
				|| this.state== ViewState.STEPNEXT
				|| this.state==ViewState.STEPPREV
				|| this.state == ViewState.FORCESTEPNEXT
				|| this.state == ViewState.FORCESTEPPREV
				|| this.waitingForLoad==true){
			return false;
		}		
		return true;
	}
	
	/**
	 * True in every state except LOADED and PAGECREATED. It doubles as the redraw result in
	 * moveNext and as a check in rotate and reset2.
	 */
	private boolean isNotReady(){
		if(this.state==ViewState.LOADED 
		|| this.state==ViewState.PAGECREATED){
			return false;
		}
		return true;
	}
	
	/**
	 * Neighbour pages are drawn only in page mode, at scale 1 or more, and not while a pinch is
	 * running.
	 */
	private boolean canDrawOverlay() {
		if (view.getViewMode() == ViewModeType.FRAME) {
			return false;
		}
		if (this.scale < 1.0F) {
			return false;
		}
		if (ViewState.ZOOM == this.state) {
			return false;
		}
		return true;
	}
	
	/**
	 * Jumps to a page and frame.
	 * @param newPage Page index.
* @param newFrame Frame index.
* @param savePos		Whether to save position.
* @return Status code.
	 */
	private ErrorCode jumpToPage(int newPage, int newFrame, boolean savePos) {
		ErrorCode rc = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
		
		// Save the current position.
		int tmpPage = view.getCurrentPage();
		// The view's current position is read before any state changes, so history records where
		// the user came from.
		int tmpFrame = view.getCurrentPageFrame();
		this.viewMode = view.getViewMode();
		
		// A busy viewer ignores the jump but still reports SUCCESS.
		if (false == this.isPageReady()) {
			return rc;
		}
		
		this.loadResult = null;
		this.frameNo = newFrame;

		// In frame mode, a target page without frames falls back to page mode with frame -1. The
		// view's mode changes only when the page is applied, either below or in applyLoadedPage.
		if (view.getViewMode() == ViewModeType.FRAME && false == pageManager.hasFrames(newPage)) {
			// The target page has no frames; show it as a page.
			this.viewMode = ViewModeType.PAGE;
			this.frameNo = -1;
		}
		
		List<Integer> list = this.getPageList(newPage);
		if (null == list || list.isEmpty()) {
			return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.JUMP_PAGENO_FAILED_VIEWER;		
		}
		// The first index of the unit becomes pageNo, so a jump into a two-page unit lands on its
		// start.
		this.pageNo = list.get(0);

		// Frame mode needs the specific frame loaded; page mode needs the page data for the
		// current mode.
		boolean isLoaded = ViewModeType.FRAME == this.viewMode ? pageManager.hasFrameAt(this.pageNo, this.frameNo) : pageManager.hasPageFor(this.pageNo, this.viewMode);
		if(true==isLoaded)
		{
			// Skip loading phase.
			view.setViewMode(this.viewMode);
			// Already loaded: the LOADED step is skipped, and the page is created on the next
			// tick.
			pageManager.setPosition(this.pageNo, this.frameNo);
			this.state = ViewState.PAGECREATED;
			this.layoutPending = false;
		}
		else {
			try {
				this.jumpType = JumpType.AT;
				if (this.requestPages(list)) {	
					this.state = ViewState.LOADED;
				}
				else {
					this.state = ViewState.DIALOG;
					this.pendingAction = PendingAction.PROGRESS;
					this.waitingForLoad = true;
				}	
			}
			catch(CodedException e) {
				// A failed request returns to IDLE on the view's current page and hands the error
				// code back to the caller.
				this.state = ViewState.IDLE;
				this.waitingForLoad = false;
				rc = e.getErrorCode();
				this.pageNo = view.getCurrentPage();
			}
		}
		view.setWillJumpPage(this.pageNo);
		// Only queued here; pushHistory commits it once the new page is created.
		if (savePos) {
			this.setPendingPosition(tmpPage, tmpFrame);
		}
		return rc;
	}

	/** Zoom handling */
	private void handleZoom(ViewerState state) {
		switch (state.getAction()) {
			case ZOOMSTART:
				if (this.state==ViewState.IDLE) {					
					float fScale = 0.0f;
					// A positive configured scroll offset is used directly as the lower zoom bound
					// for this pinch.
					if(RenderSettings.getInstance().getScrollOffset()>0){
						fScale = RenderSettings.getInstance().getScrollOffset();
					} else {
						// Otherwise the bound is the scale that fits the content on screen, capped
						// at 1. For example, content 2000x1500 on a 1000x1000 display gives
						// min(0.5, 0.667) = 0.5, while content that fits at 1.25 is capped to 1.
						RectF rangeFit = pageManager.getContentBounds();				
						float rangeFitWidth = rangeFit.right - rangeFit.left;
						float rangeFitHeight = rangeFit.bottom -rangeFit.top;
						int width = view.getDisplayWidth();
						int height = view.getDisplayHeight();
						float fitWidth = width / rangeFitWidth;
						float fitHeight = height / rangeFitHeight;
						fScale = fitWidth < fitHeight ? fitWidth : fitHeight;
						this.maxScale = fScale;
						fScale = fScale < 1 ? fScale : 1;
					}
					this.maxScale = fScale;
					// The first pinch event is applied at once as well.
					this.applyPinch(state);
					this.state = ViewState.ZOOM;
				}
				break;
			case ZOOM:
				if (this.state==ViewState.ZOOM) {
					this.applyPinch(state);
				}
				break;
			case ZOOMEND:
				if (this.state==ViewState.ZOOM) {
					this.applyPinch(state);
					this.state = ViewState.DRAWING;
				}
				break;
			default:
				break;
		}
	}

	/**
	* Applies a pinch gesture to matrices.
* @param state State to apply.
 */
	private void applyPinch(ViewerState state) {
		// The event's zoom factor is relative to the current scale, so the product is clamped to
		// the range from maxScale to baseScale. For example, at scale 1 with baseScale 3, an event
		// of 4 is reduced to 3.
		int[] center = state.getOffset();
		float scale = state.getZoom();
		if (this.scale * scale < this.maxScale) {
			scale = this.maxScale / this.scale;
		} else if (this.scale * scale > this.baseScale) {
			scale = this.baseScale / this.scale;
		}
		// Scaling happens around the pinch centre. Scale and scroll are then read back from layer
		// 0, clamped and rebuilt.
		this.postScaleMatrix(scale, center[0], center[1]);
		this.scale = this.getMatrixScale();
		this.scrollX = pageManager.clampX(this.getScrollX(), this.scale);
		this.scrollY = pageManager.clampY(this.getScrollY(), this.scale);
		this.setScrollMatrix(this.scale, this.scrollX, this.scrollY);
		LogUtil.logMessage(LogLevel.Debug, "BSHyViewer ", "pinchScroll:" + (int)(this.scrollX) + ", " + (int)(this.scrollY) + ", " + this.scale + ", " + scale);
	}
	
	/**
	* Stores the pending position as the back-history entry.
 */
	private synchronized void pushHistory(){
		// Only a real position with page 0 or more is committed. The previous head is read before
		// clearing, because view.setDisplaySize receives both the old page (-1 when empty) and the
		// new one.
		if (null != this.pendingPosition && this.pendingPosition.pageNo >= 0) {
			PagePosition pos = this.peekPendingPosition();			
			this.actionQueue.clear();
			this.actionQueue.offer(this.pendingPosition);
			this.view.setDisplaySize(pos.pageNo, this.pendingPosition.pageNo);
			this.pendingPosition = null;
		}
	}

	/**
	 * Synchronized together with setPendingPosition and pushHistory so the three do not
	 * interleave.
	 */
	private synchronized void clearPendingPosition() {
		this.pendingPosition = null;
	}

	private boolean finishDrawing() {
		if (false == this.drawn) {
			// The startup message appears only until the first draw has completed.
			this.notifyStartupMessage();
		}
		// The state becomes IDLE, or DIALOG when a pending action still has to run. Both make
		// isNotReady true, so moveNext always asks for a redraw from DRAWING.
		this.state = PendingAction.NONE == this.pendingAction
				? ViewState.IDLE : ViewState.DIALOG;
		return this.isNotReady();
	}

	private void hideProgress() {
		// Every progress-hiding path in this class goes through view.clearMemory.
		view.clearMemory();
	}

	/**
	* Called when page load completes; positions the page table as requested.
 */
	private boolean applyLoadedPage() {
		// Runs from moveNext in LOADED. The requested page and frame are the default target.
		this.waitingForLoad = false;
		
		PageLocation posInfo = new PageLocation(this.pageNo, this.frameNo);
		
		if (view.getViewMode() != this.viewMode) {
			view.setViewMode(this.viewMode);
		}
		// NEXT, PREV, PREV_STEP and TOP take their target from the table's locations. AT and
		// ROTATE place the table at the requested page, and NONE leaves the table position
		// untouched.
		if (JumpType.AT != this.jumpType) {
			if (JumpType.NEXT == this.jumpType) {
				posInfo = pageManager.nextLocation();
			} else if (JumpType.PREV == this.jumpType) {
				posInfo = pageManager.prevLocation();
			} else if (JumpType.PREV_STEP == this.jumpType) {
				posInfo = pageManager.prevStepLocation();
			} else if (JumpType.TOP == this.jumpType) {				
				posInfo = pageManager.getFirstLocation();
			} else if (JumpType.ROTATE == this.jumpType) {
				pageManager.setPosition(this.pageNo,this.frameNo);
			}
		} else {
			pageManager.setPosition(this.pageNo,this.frameNo);
		}
		
		this.pageNo = posInfo.getPage();
		this.frameNo = posInfo.getFrame();
		this.layoutPending = false;
		// The progress dialog is queued to close, and PAGECREATED lets finishPageCreated apply the
		// page on the next tick.
		this.pendingAction = PendingAction.PROGRESS_CLOSE;
		this.jumpType = JumpType.NONE;
		this.state = ViewState.PAGECREATED;
		return false;
	}

	private void rotate() throws CodedException {
		if (null==view){
			throw new CodedException(jp.co.telteno.android.bsreader.core.error.code.ErrorCode.ROTATION_CONTROLLER_NULL_VIEWER);
		}
		if (null==pageManager){
			throw new CodedException(jp.co.telteno.android.bsreader.core.error.code.ErrorCode.ROTATION_MANAGER_NULL_VIEWER);
		}
		
		int screenWidth = view.getDisplayWidth();
		int screenHeight = view.getDisplayHeight();
		int newVal = view.getOrientation();
		
		// Nothing happens unless the table reports that the new display size or orientation needs
		// a new layout.
		if (pageManager.needsRelayout(screenWidth, screenHeight, newVal)) {
			int tmpPageNo = view.getCurrentPage();
			int tmpFrameNo = view.getCurrentPageFrame();
			
			// The view's current page is preferred. The viewer's own target is used instead when
			// the view has no page, when another kind of jump is in flight, or when a page is
			// still being applied.
			if(tmpPageNo < 0 || false==(JumpType.NONE == this.jumpType || JumpType.ROTATE == this.jumpType) || false == this.isNotReady()){
				tmpPageNo = this.pageNo;
				tmpFrameNo = this.frameNo;
			}
			if (tmpFrameNo < 0) {
				tmpFrameNo = this.frameNo;
			}
			
			List<Integer> list = this.getPageList(tmpPageNo);
			if (null == list || list.isEmpty()) {
				throw new CodedException(jp.co.telteno.android.bsreader.core.error.code.ErrorCode.JUMP_PAGENO_FAILED_VIEWER);
			}
			this.pageNo	= list.get(0);
			this.frameNo = tmpFrameNo;
			// An existing jump type is kept so a pending jump still positions as requested.
			this.jumpType = JumpType.NONE==this.jumpType ? JumpType.ROTATE : this.jumpType;
			
			// If the layout concerns only the current page, it is re-placed without loading.
			if(pageManager.isCurrentPageOnly(tmpPageNo))
			{
				pageManager.setPosition(this.pageNo, this.frameNo);
				this.state = ViewState.PAGECREATED;
			}
			else {
				if (this.requestPages(list)) {
					this.state = ViewState.LOADED;
				}
				else {
					// While loading, the old page stays visible as DRAWING if it can still be
					// drawn; otherwise the dialog state takes over.
					tmpPageNo = view.getCurrentPage();
					boolean drawable = false;
					if (0 <= tmpPageNo) {
						drawable = pageManager.canDrawPage(tmpPageNo, 1);
					}
					this.state = drawable && this.isNotReady() ? ViewState.DRAWING : ViewState.DIALOG;
					this.pendingAction = PendingAction.PROGRESS;
					this.waitingForLoad = true;
				}
			}
			this.view.setWillJumpPage(this.pageNo);
		}
	}

	/** Applies a created page once its bitmaps are ready. */
	private boolean finishPageCreated() throws CodedException {
		// While any bitmap is still null the state stays PAGECREATED and the next tick retries;
		// structural problems throw instead.
		if (this.checkPageData()) {
			
			// Apply page.
			this.setPage(this.pageNo, this.frameNo);
			
			// Reset scroll position.
			this.resetTransform();
			
			view.updateDisplay();
			// The page is shown with an identity transform, the auto-play timer restarts at the
			// next draw, and pushHistory commits the position saved before the jump.
			this.autoPlayPending = true;
			this.state = ViewState.DRAWING;
			
			this.pushHistory();
		}
		return false;
	}

	private void changeMode(ViewerState state) {
		float[] center = state.getPosition();
		// Only acts from IDLE. The tap position is read first so both branches use it.
		if (this.state != ViewState.IDLE) {
			return;
		}
		// A zoomed view is first brought back to scale 1 around the tap point instead of switching
		// modes; for example, scale 2 is undone with factor 0.5.
		if (1.0F != this.scale) {
			this.postScaleMatrix(1 / this.scale, center[0], center[1]);
			this.scale = 1.0F;
			this.scrollX = this.getScrollX();
			this.scrollY = this.getScrollY();
			this.scrollX = pageManager.clampX(this.scrollX, this.scale);
			this.scrollY = pageManager.clampY(this.scrollY, this.scale);
			this.setScrollMatrix(this.scale, this.scrollX, this.scrollY);
			this.state = ViewState.DRAWING;
			
		} else if (true == this.isIdleReady()) {
			// At scale 1 the mode toggles between page and frame, and listeners are told the mode
			// changed.
			if (ViewModeType.PAGE == view.getViewMode()) {
				this.switchToFrameMode(center);
			} else {
				this.switchToPageMode();
			}
			notifyModeChanged();
		}
	}

	/**
	 * A null bitmap only means not ready yet. A missing or incomplete matrix list, or more bitmaps
	 * than matrices, throws; fewer bitmaps than matrices is accepted.
	 */
	private boolean checkPageData() throws CodedException {
		List<Bitmap> b = pageManager.getBitmaps();
		if (null == b) {
			throw new CodedException(jp.co.telteno.android.bsreader.core.error.code.ErrorCode.CAN_NOT_BITMAP_VIEWER);
		}
		if (this.hasNullBitmap(b)) {
			return false;
		}
		
		List<PageMatrix> m = pageManager.getMatrices();		
		if (null == m) {			
			throw new CodedException(jp.co.telteno.android.bsreader.core.error.code.ErrorCode.CAN_NOT_MATRIX_VIEWER);
		}
		if (this.hasNullMatrix(m)) {
			throw new CodedException(jp.co.telteno.android.bsreader.core.error.code.ErrorCode.MATRIXLIST_CONTENT_NULL_VIEWER);
		}
		
		if (b.size() > m.size()) {
			throw new CodedException(jp.co.telteno.android.bsreader.core.error.code.ErrorCode.DIFFER_COUNT_BITMAP_MATRIX_VIEWER);
		}
		
		return true;
	}

	/**
	* Change to page mode.
 */
	private void switchToPageMode() {
		try {
			// With orientation 1 the switch keeps the on-screen position. The scroll is converted
			// to page coordinates and multiplied by the page-mode scale factor of the current
			// page.
			if (view.getOrientation() == 1) {
				float[] center = pageManager.toPageCoords(this.scrollX, this.scrollY, this.scale);
				// convert from native size
				float factor = pageManager.computeScale(view.getCurrentPage(), -1, ViewModeType.PAGE);
				center[0] *= factor;
				center[1] *= factor;
				
				view.setViewMode(ViewModeType.PAGE);
				this.viewMode = ViewModeType.PAGE;

				this.frameNo = -1;
				this.scale = 1.0F;
				
				// The start of a spread is shifted back by one display width.
				if (1 == view.getOrientation() && true == pageManager.isSpreadStart(view.getCurrentPage())) {
					center[0] -= view.getDisplayWidth();
				}
				
				pageManager.prepareForPage(view.getCurrentPage());
				center[0] = pageManager.clampX(center[0], this.scale);
				center[1] = pageManager.clampY(center[1], this.scale);
				
				// If the converted position resolves to a double move, the table advances and x
				// restarts at 0. The switch ends as DRAWING without any reload.
				PageMove nextAction = pageManager.resolveMove(center[0], this.scale);
				if (nextAction == PageMove.DOUBLE_NEXT) {
					pageManager.advanceNext();
					this.setPage(pageManager.getCurrentPageIndex(), this.frameNo);
					center[0] = 0;
				} else if (nextAction == PageMove.DOUBLE_PREV) {
					pageManager.advancePrev();
					this.setPage(pageManager.getCurrentPageIndex(), this.frameNo);
					center[0] = 0; 
				} 
				this.scrollX = center[0];
				this.scrollY = center[1];
				this.setScrollMatrix(this.scale, this.scrollX, this.scrollY);
				this.state = ViewState.DRAWING;

			} else {
				// Other orientations reset to scale 1 and jump to the view's current page in page
				// mode, without adding history.
				view.setViewMode(ViewModeType.PAGE);
				this.viewMode = ViewModeType.PAGE;
				this.frameNo = -1;
				this.scale = 1.0F;
				this.jumpToPage(view.getCurrentPage(), -1, false);
			}
		} catch (CodedException e) {			
		}
	}
	
	/**
	 * True when every page checked is cached and has been put into the table; false when at least
	 * one is missing. It does not fetch missing pages itself, and a null or empty list counts as
	 * loaded.
	 */
	private boolean requestPages(List<Integer> list) throws CodedException {		
		boolean isLoad = true;
		
		if (null == list || list.isEmpty()) {
			return isLoad;
		}
		
		int cnt = 0;
		for (Integer pageNo:list) {
			// A missing page only marks the request as unfinished; its data later arrives through
			// showPage.
			if (false == view.isFrameLoaded(pageNo)) {
				LogUtil.logMessage(LogLevel.Debug, "BS", "BSHyViewer requestPage:" + pageNo);
				isLoad = false;
			}
			else { // Cached file read
				LogUtil.logMessage(LogLevel.Debug, "BS", "BSHyViewer requestEND:" + pageNo);
				// A page the view reports as loaded but cannot supply is an error.
				Page page = this.view.getPageData(pageNo);
				if (null == page) {
					ErrorCode code = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.NOT_CACHE_PAGE_DATA_VIEWER;
					LogUtil.logMessage(LogLevel.Error, code.getCode().toString(), code.getResourceName());
					throw new CodedException(code);
				}
				pageManager.putPage(pageNo, page);
			}
			// Only the first two entries are examined. For a list [4, 5, 6], pages 4 and 5 are
			// checked and the size message below is shown.
			cnt++;
			if (cnt > 1) {
				break;
			}
		}
		if(list.size()>2){
			this.showDebugMessage("ERROR:\nrequestPage\nList Size Over");
		}
		return isLoad;
	}

	/**
	* @param point Position.
 */
	private void switchToFrameMode(float[] point) {
		// The tap point is converted to unscaled page coordinates. For example, tap x 300, scrollX
		// 100 and scale 2 give 200.
		float textX = (point[0] + this.scrollX) / this.scale;
		float textY = (point[1] + this.scrollY) / this.scale;
		PageLocation posInfo = pageManager.locateFrame(textX, textY, view.getStatusBarRect());
		LogUtil.logMessage(LogLevel.Debug, "BSHyViewer ", "changeViewMode:" + posInfo.getPage() + ", " + posInfo.getFrame());
		// A negative frame means no frame under the tap, and the mode stays as it was.
		if (0 <= posInfo.getFrame()) {
			view.setViewMode(ViewModeType.FRAME);
			this.viewMode = ViewModeType.FRAME;
			this.pageNo = posInfo.getPage();
			this.frameNo = posInfo.getFrame();
			pageManager.setPosition(posInfo.getPage(), posInfo.getFrame());
			this.state = ViewState.PAGECREATED;
		}
		else {
			this.showDebugMessage("ERROR:\nchangeViewModePage2Frame\nNo Frame");
		}
	}

	/**
	* Resets transforms to identity (no scaling, no translation).
 */
	private void resetTransform() {
		// All four layer matrices, including the neighbour offsets, return to identity.
		this.scrollX = 0.0F;
		this.scrollY = 0.0F;
		this.scale = 1.0F;
		this.resetMatrices();
	}

	/** Starts the auto-play interval from now. */
	private void updateAutoPlayTime() {
		// Does nothing while auto-play is disabled.
		if (-1 != this.autoPlayDelay) {
			this.lastActionTime = System.currentTimeMillis();
		}
	}
	
	private ViewerAction preprocessAction(ViewerState state) {
		// Normalizes a raw event into the action setBook dispatches. The order matters: hotspot
		// resolution may yield NEXT_STEP, which mapPageAction then adjusts for zoom, and
		// filterFrameAction finally adjusts for frame mode.
		if (null == state) {
						
			return ViewerAction.NONE;
		}
		ViewerAction action = state.getAction();
		if (false == this.drawn
				&& ViewerAction.ROTATE != action
				&& ViewerAction.REDRAW != action
				&& ViewerAction.JUMP != action)
		{
			return ViewerAction.NONE;
		}
		// An idle tick becomes auto-play once the interval has elapsed. For example, with a delay
		// of 5000, a start of 10000 and a time of 15200, the elapsed 5200 triggers
		// resolveAutoPlay.
		if (ViewerAction.NONE == action) {
			if (-1 != this.autoPlayDelay && -1 != this.lastActionTime) {
				long elapsed = System.currentTimeMillis() - this.lastActionTime;
				if (this.autoPlayDelay <= elapsed) {
					action = this.resolveAutoPlay(ViewerAction.AUTOPLAY);
				}
			}
			if (ViewerAction.NONE == action) {
				return action;
			}
		}
		else {
			// Any real event stops auto-play and hides progress.
			this.resetAutoPlay();
			hideProgress();
		}
		action = resolveHotspotAction(action, state);
		action = this.mapPageAction(action);
		action = this.filterFrameAction(action);

		return action;
	}

	protected PageMove dragScroll(float dx, float dy, boolean dragEnd) {
		// Y is always clamped. X is clamped first but may later be replaced by the unclamped
		// value, so the neighbour page can slide in.
		float newX = this.scrollX + dx;
		float newY = this.scrollY + dy;
		this.scrollX = pageManager.clampX(newX, this.scale);
		this.scrollY = pageManager.clampY(newY, this.scale);
		PageMove move = PageMove.NONE;
		if (view.getViewMode() == ViewModeType.PAGE) {
			if (dragEnd) {
				// At drag end the page move is resolved from the unclamped x, and only if
				// navigation is allowed.
				if (this.isPageReady()) {
					move = pageManager.resolveMove(newX, this.scale);
					LogUtil.logMessage(LogLevel.Debug, "BSHyViewer ", "dragScrollMove:" + move);
					try {
						// With orientation 1 on a spread layout, a move into a double page jumps
						// two pages without animation. newX is shifted by how far the page rect
						// overflows the display, in the reading direction. For example, left -100
						// and right 1180 on a 1080 display gives overflow 200, which with scale 1
						// and right binding adds 200.
						if (view.getOrientation() == 1 && pageManager.isSpreadLayout(view.getCurrentPage())) {
							int sign = -1;
							if (move == PageMove.NEXT && pageManager.isDoubleNextPage(view.getCurrentPage())) {
								int direction = view.getFaceData().getStroke() == Binding.RIGHT ? 1 : sign;
								RectF rect = pageManager.getPageRects().get(0);
								float overflow = Math.abs(rect.right) + Math.abs(rect.left) - view.getDisplayWidth();
								float scale = this.scale;
								this.scrollX = 0.0F;
								this.setScrollMatrix(scale, 0.0F, this.scrollY);
								this.moveByActionAnimated(PageMove.DOUBLE_NEXT, false);
								newX = overflow * scale * direction + newX;
							} else if (move == PageMove.PREV && pageManager.isDoublePrevPage(view.getCurrentPage())) {
								int direction = view.getFaceData().getStroke() == Binding.RIGHT ? 1 : sign;
								RectF rect = pageManager.getPageRects().get(0);
								float overflow = Math.abs(rect.right) + Math.abs(rect.left) - view.getDisplayWidth();
								float scale = this.scale;
								this.scrollX = 0.0F;
								this.setScrollMatrix(scale, 0.0F, this.scrollY);
								this.moveByActionAnimated(PageMove.DOUBLE_PREV, false);
								newX -= overflow * scale * direction;
							}
						}
					} catch (CodedException e) {
					}
					// After a double move, a wide spread keeps newX but caps it at scale times
					// width minus the display width (1080 for width 1080 at scale 2); other
					// layouts reset to 0.
					if (move != PageMove.NEXT && move != PageMove.PREV) {
						if (move == PageMove.DOUBLE_NEXT || move == PageMove.DOUBLE_PREV) {
							try {
								if (pageManager.isWideSpread(view.getCurrentPage())) {
									RectF rect = pageManager.getPageRects().get(0);
									float width = view.getDisplayWidth();
									this.scrollX = newX;
									if (newX > this.scale * width - view.getDisplayWidth()) {
										this.scrollX = width * this.scale - view.getDisplayWidth();
									}
								} else {
									this.scrollX = 0.0F;
								}
							} catch (CodedException e) {
							}
						}
					} else {
						// Single moves keep the unclamped x so the forced slide continues from
						// where the finger stopped.
						this.scrollX = newX;
					}
				}
			} else if (this.scale >= 1.0F) {
				if (pageManager.isAtStart() || pageManager.isAtEnd()) {
					// Keep the scroll at the first or last page when there is nothing beyond it.
					PageMove edgeMove = pageManager.resolveMove(newX, this.scale);
					if (edgeMove != PageMove.TOP_PREV && edgeMove != PageMove.LAST_NEXT) {
						this.scrollX = newX;
					}
				} else {
					this.scrollX = newX;
				}
			}
		}
		// Layer 0 is rebuilt from the final values on every call, whichever branch ran.
		this.setScrollMatrix(this.scale, this.scrollX, this.scrollY);
		LogUtil.logMessage(LogLevel.Debug, "BSHyViewer ",
				"dragScroll current:[" + (int) this.scrollX + ", " + (int) this.scrollY + ", " + (int) (this.scale * 100.0F) + "]");
		return move;
	}

	/** Draws the current page and, in frame mode, the frame mask. */
	protected boolean drawCurrentPage(Canvas canvas) {
		// An empty bitmap list counts as drawn so draw does not fail. Null lists give false, which
		// makes draw throw.
		List<Bitmap> bitmaps = pageManager.getBitmaps();
		List<PageMatrix> matrices = pageManager.getMatrices();
		if (null != bitmaps && null != matrices) {
			if (bitmaps.isEmpty()) {
				return true;
			}
			boolean drawnAny = this.drawPages(canvas, bitmaps, matrices, 1);
			if (drawnAny) {
				this.drawFrameMask(canvas);
			}
			return drawnAny;
		}
		return false;
	}

	/**
	 * Only in frame mode: everything outside the current frame is covered with the view's mask
	 * colour.
	 */
	protected void drawFrameMask(Canvas canvas) {
		if (view.getViewMode() == ViewModeType.PAGE) {
			return;
		}
		List<PageMatrix> list = pageManager.getMatrices();
		if (null != list && !list.isEmpty()) {
			canvas.save();
			// The first page's matrix is followed by scroll and zoom and then the current-page
			// layer, matching the transform of the page under the mask.
			PageMatrix matrix = new PageMatrix(list.get(0));
			matrix.postConcat(this.pageMatrices[0]);
			matrix.postConcat(this.pageMatrices[1]);
			canvas.setMatrix(matrix);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(view.getFrameMaskColor());
			canvas.drawPath(this.createMaskPath(canvas, matrix), paint);
			canvas.restore();
		}
	}

	/**
	 * Drawn only when the table has a loaded next page with every bitmap present. Its layer is
	 * shifted horizontally by nextOffset at the current scale, and draw ignores the result.
	 */
	protected boolean drawNextPage(Canvas canvas) {
		if (true == pageManager.isAtEnd()) {
			return false;
		}
		if (!pageManager.hasNextPage()) {
			return false;
		}
		List<Bitmap> bitmaps = pageManager.getNextBitmaps();
		if (this.hasNullBitmap(bitmaps)) {
			return false;
		}
		List<PageMatrix> matrices = pageManager.getNextMatrices();
		if (null != bitmaps && null != matrices) {
			this.pageMatrices[2].setTranslate(pageManager.nextOffset(this.scale), 0.0F);
			return this.drawPages(canvas, bitmaps, matrices, 2);
		}
		return false;
	}

	/**
	 * Mirror of drawNextPage for the previous page on layer 3.
	 */
	protected boolean drawPrevPage(Canvas canvas) {
		if (true == pageManager.isAtStart()) {
			return false;
		}
		if (!pageManager.hasPrevPage()) {
			return false;
		}
		List<Bitmap> bitmaps = pageManager.getPrevBitmaps();
		if (this.hasNullBitmap(bitmaps)) {
			return false;
		}
		List<PageMatrix> matrices = pageManager.getPrevMatrices();
		if (null != bitmaps && null != matrices) {
			this.pageMatrices[3].setTranslate(pageManager.prevOffset(this.scale), 0.0F);
			return this.drawPages(canvas, bitmaps, matrices, 3);
		}
		return false;
	}

	/**
	* Scrolls one step toward the given side, taking the reading direction into account.
	* @return True once the view has scrolled a full screen past the edge.
 */
	protected boolean scrollPastEdge(PageMove move) {
		// With left binding the move is reversed: NEXT scrolls in the PREV direction and PREV in
		// the NEXT direction.
		PageMove next = PageMove.NEXT;
		Document faceData = view.getFaceData();
		PageMove direction = (Binding.LEFT == faceData.getStroke() ? next != move : next == move) ? next
				: PageMove.PREV;
		float step = pageManager.getStepWidth();
		int displayWidth = view.getDisplayWidth();
		float x = this.scrollX;
		int scaledX = (int) (x / this.scale);
		// The scroll decreases by one step, or by exactly what reaches minus one screen width. For
		// example, with width 1080, step 200 and x -1000, the drag is -80, and the view reports
		// arrival at -1080 provided dragScroll keeps the unclamped value.
		if (next == direction) {
			float width = displayWidth;
			this.dragScroll(-(width < -(x - step) ? width + x : step), 0.0F, false);
			if (-this.scrollX >= view.getDisplayWidth()) {
				return true;
			}
		} else {
			// The scroll increases by one step, or only up to one display width. For example, at
			// scale 1 with x 1000 and step 200, the drag is 80, which reaches 1080 and returns
			// true.
			this.dragScroll(displayWidth < scaledX + step ? displayWidth - scaledX : step, 0.0F, false);
			if ((int) (this.scrollX / this.scale) >= view.getDisplayWidth()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scale and scroll are read back from layer 0, whose translation is the negated scroll.
	 */
	protected float getMatrixScale() {
		return this.pageMatrices[0].getScaleX();
	}

	protected float getScrollX() {
		return -this.pageMatrices[0].getTranslateX();
	}

	protected float getScrollY() {
		return -this.pageMatrices[0].getTranslateY();
	}

	/** Builds a path covering the canvas with the frame area cut out. */
	protected Path createMaskPath(Canvas canvas, PageMatrix pageMatrix) {
		Path path = new Path();
		// EVEN_ODD turns the frame outline added inside the canvas rectangle into a hole, so only
		// the outside gets painted.
		path.setFillType(Path.FillType.EVEN_ODD);
		if (null != canvas && null != pageMatrix) {
			path.addRect(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight(), Path.Direction.CCW);
			Matrix inverse = new PageMatrix();
			// The canvas rectangle is mapped into page coordinates by inverting translate and
			// scale, since the canvas draws with pageMatrix. For example, scale 2 and translation
			// 100 map screen x 0 to -50.
			inverse.setTranslate(-pageMatrix.getTranslateX(), -pageMatrix.getTranslateY());
			inverse.postScale(1.0F / pageMatrix.getScaleX(), 1.0F / pageMatrix.getScaleY());
			path.transform(inverse);
			path.addPath(pageManager.getFrameMaskPath());
		}
		return path;
	}

	@Override
	public synchronized boolean isLoaded() {
		// True once a back-history entry has been stored.
		return !this.actionQueue.isEmpty();
	}

	@Override
	public boolean isReady() {
		// If the history head has a real page, it is passed to view.setFrameSize and true is
		// returned; the entry stays in the queue, and exceptions are logged and give false.
		PagePosition pos = this.peekPendingPosition();
		if (null != pos) {
			int page = pos.pageNo;
			if (page >= 0) {
				try {
					this.view.setFrameSize(page, pos.frameNo);
					return true;
				} catch (Exception e) {
					LogUtil.logException("BACK_HISTORY", e);
				}
			}
		}
		return false;
	}

	@Override
	public boolean onKey(int pageNo) throws CodedException {
		PageTable manager = this.pageManager;
		// Asks the table about a non-negative page; a missing table or a negative page gives true.
		return null != manager && pageNo >= 0 ? manager.isDoubleNextPage(pageNo) : true;
	}

	/**
	 * A null list is reported and gives false, so callers that need the list check for null
	 * separately.
	 */
	protected boolean hasNullBitmap(List<Bitmap> list) {
		if (null != list) {
			for (Bitmap bitmap : list) {
				if (null == bitmap) {
					return true;
				}
			}
		} else {
			this.showDebugMessage("ERROR:\nisContentNullBitmap\nCan't Get Bitmap List");
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas) throws CodedException {
		if (null == canvas) {
			throw new CodedException(jp.co.telteno.android.bsreader.core.error.code.ErrorCode.DRAW_CANVAS_NULL_VIEWER);
		}
		if (null == pageManager) {
			throw new CodedException(jp.co.telteno.android.bsreader.core.error.code.ErrorCode.DRAW_MANAGER_NULL_VIEWER);
		}
		// The current page must draw or the call throws. Neighbours are optional and their results
		// are ignored.
		canvas.drawColor(Color.WHITE);
		if (!this.drawCurrentPage(canvas)) {
			throw new CodedException(jp.co.telteno.android.bsreader.core.error.code.ErrorCode.NOT_DRAW_IMAGE_VIEWER);
		}
		if (this.canDrawOverlay()) {
			this.drawNextPage(canvas);
			this.drawPrevPage(canvas);
		}
		this.drawn = true;
		// The auto-play interval restarts on the first draw after a page or step change.
		if (this.autoPlayPending) {
			this.updateAutoPlayTime();
			this.autoPlayPending = false;
		}
	}

	@Override
	public void reset2() {
		try {
			this.rotate();
			if (this.isNotReady() && this.drawn) {
				this.state = ViewState.DRAWING;
			}
		} catch (CodedException e) {
		} finally {
			this.closed = false;
		}
	}

	@Override
	public boolean isBusy() {
		// Reports whether a draw has completed.
		return this.drawn;
	}

	@Override
	public void setBook(ViewerState state) throws CodedException {
		if (this.closed) {
			return;
		}
		if (null == state) {
			this.showDebugMessage("ERROR:\nsetActionCode ActionCode NULL");
			LogUtil.logMessage(LogLevel.Error, "BSHyViewer ", "setActionCode ActionCode NULL");
			return;
		}
		ViewerAction action = this.preprocessAction(state);
		float[] position = state.getPosition();
		// Each event clears the highlight; only a successful SELECT_HOTSPOT sets it again.
		this.hasHotspot = false;
		switch (action) {
			case SELECT_HOTSPOT:
				// Hotspot selection needs a drawn, idle view; otherwise the event is dropped
				// without a repaint.
				if (this.drawn && this.state == ViewState.IDLE) {
					this.selectHotspot(position);
					break;
				}
				return;
			case AUTOPLAY:
				this.startAutoPlay(state.getTimestamp());
				return;
			case NEXT_STEP:
				this.goNextStep();
				return;
			case PREV_STEP:
				this.goPrevStep();
				return;
			case NEXT_PAGE:
				this.goNext();
				return;
			case PREV_PAGE:
				this.goPrev(false);
				return;
			case JUMP:
				this.jumpToPage(state.getMode(), state.getPageNumber(), true);
				return;
			case GOTOP:
				this.goTop();
				return;
			case SCROLLSTART:
			case SCROLL:
			case SCROLLEND:
				this.handleScroll(state);
				// Gesture and mode events reset layoutPending so the next step hands over the new
				// scroll origin.
				this.layoutPending = false;
				return;
			case ZOOMSTART:
			case ZOOM:
			case ZOOMEND:
				this.handleZoom(state);
				this.layoutPending = false;
				return;
			case MODE:
				this.changeMode(state);
				this.layoutPending = false;
				return;
			case ROTATE:
				this.rotate();
				return;
			case REDRAW:
				this.rotate();
				// REDRAW reaches the DRAWING repaint below only on a drawn, idle view.
				if (this.drawn && this.state == ViewState.IDLE) {
					break;
				}
				return;
			case NONE:
				return;
			default:
				this.endGesture();
				return;
		}
		// Only the cases that break get here, and they force a repaint.
		this.state = ViewState.DRAWING;
	}

	@Override
	public void setVisible(boolean saveBookmark) {
		// Input closes first so later events are ignored. The bookmark must be saved before the
		// view is released, because saving reads the view.
		this.closed = true;
		this.hideProgress();
		if (saveBookmark) {
			this.saveAutoBookmark();
		}
		this.state = ViewState.IDLE;
		this.loadResult = null;
		Map<Integer, Page> pageData = this.pageData;
		if (null != pageData) {
			pageData.clear();
			this.pageData = null;
		}
		this.pendingAction = PendingAction.NONE;
		this.bookmarkManager = null;
		if (null != this.pageMatrices) {
			for (int i = 0; i < 4; i++) {
				this.pageMatrices[i] = null;
			}
		}
		PageTable manager = this.pageManager;
		if (null != manager) {
			manager.release();
			this.pageManager = null;
		}
		this.view = null;
	}

	@Override
	public void clear() {
		// An in-progress gesture is clamped before closing. The view and page table are kept,
		// unlike in setVisible, so reset2 can reopen.
		this.clampScroll();
		this.closed = true;
		this.hideProgress();
		this.saveAutoBookmark();
		this.resetAutoPlay();
	}

	@Override
	public boolean moveNext() throws CodedException {
		// One tick of the state machine. Loading is checked first and may switch to LOADED or
		// DIALOG, or throw, before the switch runs.
		this.checkLoading();
		boolean redraw;
		switch (this.state) {
			case LOADED:
				this.applyLoadedPage();
				redraw = false;
				break;
			case PAGECREATED:
				this.finishPageCreated();
				redraw = false;
				break;
			case DRAG:
			case ZOOM:
				redraw = this.isNotReady();
				break;
			case DRAWING:
				redraw = this.finishDrawing();
				break;
			case DIALOG:
				this.runPendingAction();
				this.state = ViewState.IDLE;
				redraw = false;
				break;
			case STEPNEXT:
				this.stepNext();
				// Only forward steps restart the auto-play timer; backward steps do not.
				this.autoPlayPending = true;
				redraw = true;
				break;
			case STEPPREV:
				this.stepPrev();
				redraw = true;
				break;
			case FORCESTEPNEXT:
				redraw = this.forceStepNext();
				break;
			case FORCESTEPPREV:
				redraw = this.forceStepPrev();
				break;
			default:
				redraw = false;
				break;
		}
		if (this.state != this.lastState) {
			LogUtil.logMessage(LogLevel.Debug, "BS", "BSHyViewer actionCode:" + this.state.toString());
		}
		this.lastState = this.state;
		// The table is notified only on ticks that request a redraw.
		if (redraw) {
			pageManager.onUpdate();
		}
		return redraw;
	}

	@Override
	public ErrorCode getState() {
		// Setup must precede any input. The page table is initialized for the current display, the
		// zoom bound and page map are created, and the view jumps to the auto bookmark without
		// recording history.
		BookViewer view = this.view;
		if (null == view) {
			return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SETUP_CONTROLLER_NULL_VIEWER;
		}
		Document faceData = view.getFaceData();
		if (null == faceData) {
			return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SETUP_FACE_NULL_VIEWER;
		}
		ErrorCode result = pageManager.initialize(this.view.getDisplayWidth(), this.view.getDisplayHeight(),
				this.view.getOrientation());
		if (jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS != result) {
			return result;
		}
		this.baseScale = RenderSettings.getInstance().getScaleFactor();
		this.pageData = Collections.synchronizedMap(new HashMap<>());
		PageLocation location = this.getAutoBookmark(this.bookmarkManager = this.view.getBookmarkManager(), faceData);
		return this.jumpToPage(location.getPage(), location.getFrame(), false);
	}

	@Override
	public void showPage(ErrorCode result, Integer pageNo, Page page, String message) {
		LogUtil.logMessage(LogLevel.Debug, "BS", "BSHyViewer onViewerPageReadEnd:" + pageNo);
		// A failed page leaves only its error, which checkLoading reports; a successful page is
		// queued for transfer into the table.
		if (result != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
			this.loadResult = result;
		} else {
			this.pageData.put(pageNo, page);
		}
	}

	protected void postScaleMatrix(float factor, float px, float py) {
		// Scales layer 0 about a screen pivot, on top of the existing scroll.
		this.pageMatrices[0].postScale(factor, factor, px, py);
	}

	protected void postTranslateMatrix(float dx, float dy) {
		// The deltas are negated, so callers pass scroll changes; adjustForTranslation passes
		// minus the step times scale.
		this.pageMatrices[0].postTranslate(-dx, -dy);
	}

	protected void resetMatrices() {
		for (int i = 0; i < 4; i++) {
			this.pageMatrices[i].reset();
		}
	}

	protected ViewerAction resolveAutoPlay(ViewerAction action) {
		// An auto-play tick becomes NEXT_STEP only from IDLE; otherwise it becomes NONE and fires
		// again on a later idle tick.
		if (ViewerAction.AUTOPLAY == action) {
			action = ViewerAction.NEXT_STEP;
			if(ViewState.IDLE != this.state){
				action = ViewerAction.NONE;
			} else if ((1.0f == this.scale) ?
					false == pageManager.hasStepNext() && pageManager.isAtEnd() :
					pageManager.isAtEnd()){
				this.resetAutoPlay();
			}
		}
		return action;
	}

	protected ViewerAction filterFrameAction(ViewerAction action) {
		// Applies only at scale 1. Frame mode turns page actions into step actions and drops
		// scroll and zoom gestures.
		if (1.0f != this.scale) return action;

		BookViewer.ViewModeType viewMode = view.getViewMode();
		if (BookViewer.ViewModeType.FRAME == viewMode) {
			if (ViewerAction.NEXT_PAGE == action) {
				action = ViewerAction.NEXT_STEP;
			} else if (ViewerAction.PREV_PAGE == action) {
				action = ViewerAction.PREV_STEP;
			} else if (ViewerAction.SCROLLSTART == action
					|| ViewerAction.SCROLL == action
					|| ViewerAction. SCROLLEND == action
					|| ViewerAction.ZOOMSTART == action
					|| ViewerAction.ZOOM == action
					|| ViewerAction.ZOOMEND == action) {
				action = ViewerAction.NONE;
			}
		}
		return action;
	}

	protected ViewerAction resolveHotspotAction(ViewerAction action, ViewerState state) {
		if (null == state) {
			return action;
		}
		// Hotspot selection is dropped in frame mode.
		if (ViewerAction.SELECT_HOTSPOT == action) {
			BookViewer.ViewModeType viewMode = view.getViewMode();
			if (BookViewer.ViewModeType.FRAME == viewMode) {
				return ViewerAction.NONE;
			}
			return action;
		}
		// On a drawn, idle page-mode view a hit is executed and becomes SELECT_HOTSPOT on success,
		// so it gets highlighted, or REDRAW on failure. A miss, or any other situation, turns the
		// tap into NEXT_STEP.
		if (ViewerAction.EXECUTE_HOTSPOT_OR_NEXT_STEP == action) {
			float[] point = state.getPosition();
			if (this.drawn && this.state == ViewState.IDLE && BookViewer.ViewModeType.FRAME != view.getViewMode()) {
				Frame hotspot = this.findHotspotAt(this.toDocumentPoint(point[0], point[1]), new Matrix());
				if (null != hotspot) {
					return this.executeHotspot(hotspot) ? ViewerAction.SELECT_HOTSPOT : ViewerAction.REDRAW;
				}
			}
			action = ViewerAction.NEXT_STEP;
		}
		return action;
	}

	protected void setScrollMatrix(float scale, float x, float y) {
		// Scale is applied first, then the negated scroll. For example, at scale 2 with x 300,
		// page x 200 maps to 400 and then to screen x 100.
		this.pageMatrices[0].setScale(scale, scale);
		this.pageMatrices[0].postTranslate(-x, -y);
	}

	protected ViewerAction mapPageAction(ViewerAction action) {
		// Above scale 1 page actions are dropped. At any scale other than 1, step actions then
		// become page actions, so at scale 2 NEXT_STEP turns into NEXT_PAGE after the drop check
		// has run and survives.
		if (1.0f != this.scale) {
			if (this.scale > 1 && (ViewerAction.NEXT_PAGE == action || ViewerAction.PREV_PAGE == action)) {
				action = ViewerAction.NONE;
			}
			if (ViewerAction.NEXT_STEP == action) {
				action = ViewerAction.NEXT_PAGE;
			} else if (ViewerAction.PREV_STEP == action) {
				action = ViewerAction.PREV_PAGE;
			}
		}
		return action;
	}

	/**
	 * Maps a screen point back through the inverse of the scroll and current-page layer matrices,
	 * after shifting y up by the status bar's top.
	 */
	private PointF toDocumentPoint(float x, float y) {
		Matrix combined = new Matrix();
		combined.set(this.pageMatrices[0]);
		Matrix screen = new Matrix();
		screen.set(this.pageMatrices[1]);
		combined.preConcat(screen);
		Rect statusBarRect = this.view.getStatusBarRect();
		float[] p = new float[]{x, (null != statusBarRect) ? y - statusBarRect.top : y};
		Matrix inverse = new Matrix();
		combined.invert(inverse);
		inverse.mapPoints(p);
		return new PointF(p[0], p[1]);
	}

	/**
	 * Needs at least two coordinates. The highlight fields change only on a hit, and setBook then
	 * repaints.
	 */
	private void selectHotspot(float[] spot) {
		if (null == spot || spot.length < 2) {
			return;
		}
		PointF pointF = this.toDocumentPoint(spot[0], spot[1]);
		Matrix spotMatrix = new Matrix();
		Frame frame = this.findHotspotAt(pointF, spotMatrix);
		if (null != frame) {
			this.hasHotspot = true;
			this.hotspot = frame;
			this.hotspotMatrix = spotMatrix;
		}
	}

	private void saveAutoBookmark() {
		if (null != view && null != bookmarkManager && null != view.getFaceData()) {
			try {
				String path = view.getFaceData().getPath();
				int pageNo = view.getCurrentPage();
				int frameNo = view.getCurrentPageFrame();
				String updated = view.getFontSize();
				// A negative current page cancels the save. Otherwise the book path, page, frame
				// and the view's getFontSize value are stored, and failures are only logged.
				if (pageNo < 0) {
					LogUtil.logMessage(LogLevel.Debug, "BSHyViewer ", "setAutoBookmark:Cancel[" + pageNo + ", " + frameNo + "]");
				} else {
					bookmarkManager.setAutoBookmark(path, pageNo, frameNo, updated);
					LogUtil.logMessage(LogLevel.Debug, "BSHyViewer ", "setAutoBookmark:[" + pageNo + ", " + frameNo + "]");
				}
			} catch (CodedException e) {
				LogUtil.logException("setAutoBookmark", e);
			}			
		}
	}

	private void setPage(int index, int frame) {
		LogUtil.logMessage(LogLevel.Debug, "BS", "setCurrentPage [" + index + ", " + frame + "]");
		// All page changes reach the view through this call, each one logged.
		this.view.setCurrentPage(index, frame);
	}

	private synchronized void setPendingPosition(int pageNo, int frameNo) {
		// A new object each time, so the value already committed to history is never changed.
		this.pendingPosition = new PagePosition();
		this.pendingPosition.pageNo = pageNo;
		this.pendingPosition.frameNo = frameNo;
	}

	/**
	* Compensates scrollX/scrollY for the translation of a step,
	* so the current display does not jump.
 */
	private void adjustForTranslation() {
		// After a step, the translation in the table's scroll matrix is subtracted from the scroll
		// fields, and layer 0 is shifted by the same amount times the scale.
		Matrix m = pageManager.getScrollMatrix();
		if (null != m) {
			float[] v = new float[9];
			m.getValues(v);
			float mx = v[Matrix.MTRANS_X];
			float my = v[Matrix.MTRANS_Y];
			this.scrollX -= mx;
			this.scrollY -= my;
			this.postTranslateMatrix(-mx * this.scale, -my * this.scale);
		}
	}

	/**
	 * Page and frame of -1 mean no position; pushHistory ignores entries with a negative page.
	 */
	private static class PagePosition {
		public int pageNo = -1;
		public int frameNo = -1;

		@Override
		public String toString() {
			return "[ pageNo : " + pageNo + ", Frame : " + frameNo + "]";
		}
	}

	/**
	 * Work done once by runPendingAction; NONE means nothing is queued.
	 */
	private enum PendingAction {
		NONE,
		STORYEND,
		PROGRESS,
		PROGRESS_UPDATE,
		PROGRESS_CLOSE
	}

	/**
	 * Read by applyLoadedPage to choose the target location, and reset to NONE after use or when a
	 * load fails.
	 */
	private enum JumpType {
		NONE,
		AT,
		NEXT,
		PREV,
		PREV_STEP,
		TOP,
		ROTATE
	}

	/**
	 * moveNext dispatches on this value, and isPageReady and isNotReady group these states to gate
	 * navigation and redraws.
	 */
	private enum ViewState {
		IDLE,
		LOADED,
		PAGECREATED,
		DRAWING,
		DIALOG,
		DRAG,
		ZOOM,
		STEPNEXT,
		STEPPREV,
		FORCESTEPNEXT,
		FORCESTEPPREV
	}
}
