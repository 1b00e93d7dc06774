/*
 * Runs a paged book reader on a polling loop. run() loads the starting entry through waitAndLoad
 * (initialize, loadPage, gotoPage), then roughly every 40 ms offers each per-frame handler a turn
 * in a fixed priority order until the host's process slot is cleared, and finally calls release().
 * loadPage turns an entry's header record and descrambled data block into up to four tile bitmaps.
 * gotoPage reads one subpage record, which holds the scroll target, overlay image, timers and text
 * bar. drawPage composes the tiles and overlay into a canvas, and onDraw copies the base bitmap to
 * the screen. Navigation either stays in the loaded entry, loads a neighbouring entry after a
 * stream-status check, or hands off to PageNavigator and clears the process slot with pendingBack
 * set, which run() returns.
 */
package jp.co.telteno.android.bsreader.player;

import android.util.Log;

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
import jp.co.telteno.android.bsreader.graphics.TextMeasure;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.page.PageNavigator;
import jp.co.telteno.android.bsreader.flag.IntHolder;
import jp.co.telteno.android.bsreader.view.BookActivity;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;

/**
 * All viewer state lives in instance fields that the run loop, the draw callback and handleTouch
 * read and write; the helper objects built in initialize receive this instance and read it back
 * through the protected accessors near the end.
 */
public class PageViewer implements HeaderTables {
    /**
     * Source of every collaborator copied in the constructor, and the target of all process-stack,
     * key, menu, scroll and redraw calls.
     */
    private BookView host = null;
    /**
     * Cast from the host's context, so the host must be attached to a BookActivity; its lock and
     * onStateChanged are used in waitAndLoad.
     */
    private BookActivity context = null;
    /**
     * Receives a StoryException whenever a stream status is neither 0 nor 1, and when setup fails
     * in run.
     */
    private ErrorDialogController errorDialogController = null;
    /** 各種データ */
    private ContentsFile contentsFile = null;
    /** ページバイナリデータ解析テーブル */
    private BinaryTable binaryTable = null;
    /**
     * May be null; when it is, navigation never leaves the current contents file, and dialog jumps
     * use the dialog style value directly as the entry index.
     */
    private PageNavigator pageNavigator = null;
    /**
     * Supplies the raw data block for an entry in loadPage; release waits while it reports busy
     * before closing it.
     */
    private BlockReader blockReader = null;
    /**
     * Gives the per-entry status checked before any entry is loaded: 0 needs check() or verify()
     * with the rotation indicator shown, 1 is ready, and anything else is treated as an error
     * code.
     */
    private StreamController streamController = null;
    /**
     * Holds the bitmaps and canvases: baseBitmap is what onDraw shows, bottomCanvas gets a fresh
     * render, pixelBuffers holds the tiles and topBitmap holds the overlay image.
     */
    private DisplayLayout views = null;
    private ViewerGestureHandler gestureHandler = null;
    private DialogHandler dialogHandler = null;
    /** 一時保存用しおりデータ */
    private HeaderCache headerCache = null;
    /**
     * Its loop and stop state gate the automatic page turn in handleScrollEnd, and its
     * sound-enabled flag decides whether the key lock is updated.
     */
    protected SoundPlayer soundPlayer = null;
    /**
     * Created in initialize; it receives commandX and commandY in handleTap and is re-armed in
     * resetPageState.
     */
    protected CommandHandler cursor = null;
    /**
     * Created in initialize and restarted with effectId on each subpage; while it runs, taps are
     * ignored and onDraw lets it draw instead of the base bitmap.
     */
    private EffectPlayer touch = null;
    private WipeEffect wipeEffect = null;
    /**
     * Created only for extended contents, so it stays null otherwise, and every use in this class
     * checks it first.
     */
    protected EntryBuffer overlay = null;
    /**
     * pageRect, screenRect and viewport are {x, y, width, height} rectangles filled by
     * views.copyRects; viewport[2] and viewport[3] size the bitmaps, and screenRect[0] and [1]
     * shift drawing in centre mode.
     */
    private int[] pageRect = new int[4];
    private int[] screenRect = new int[4];
    private int[] viewport = new int[4];
    /** 画面解像度に対する表示倍率(%) */
    private int displayScale = 100;
    /**
     * Returned by run; set when control passes to the navigator or a dialog asks to leave, and
     * cleared when the user leaves through a menu or key.
     */
    private boolean pendingBack = false;
    /** コンテンツインデクス */
    private int bookIndex;
    /**
     * Subpage index inside the loaded entry, valid from 0 to pageTotal-1; handleTouch and jump
     * paths set it before calling nextPage or openPage.
     */
    private int pageIndexInBook;
    /**
     * Copy of the entry's block after descrambling, laid out as length-prefixed segments that
     * loadSegment walks.
     */
    private byte[] pageData = null;
    /** デコード使用ページデータ */
    private byte[] pageBytes = null;
    /** スクロール状態 */
    private int[] scrollPos = new int[2];
    /** セグメントサイズ */
    private int[][] tileGrid = new int[4][2];
    /** ページフラグ */
    private int pageFlags;
    /** ページ背景色 */
    private int effectColor;
    /** セグメント数 */
    private int columns, rows;
    /**
     * Number of subpages in the entry, from header byte +5; it bounds pageIndexInBook and sizes
     * the per-subpage touch arrays.
     */
    private int pageTotal;
    /**
     * Header byte +6; used only to find the trailing entry in getPreviewHeight and exposed through
     * getPageCount.
     */
    private int pageCount;
    /** エフェクト種別 */
    private int effectMode, drawOffset, effectArg, linkIndex, trailerCount;
    /**
     * Scroll position gotoPage computes for the current subpage, including the zoom adjustment;
     * scrollToTarget moves scrollPos towards it.
     */
    private int pageX, pageY;
    /**
     * Per-subpage record fields: layoutFlags bit 1 puts the text bar at the top, bit 2 arms the
     * automatic turn and bit 4 locks keys; holdTicks times 100 gives milliseconds.
     */
    private int layoutFlags, overlayIndex, effectId, holdTicks;
    /**
     * commandX and commandY go to the cursor; touchY is built from record byte +11 plus byte +15
     * as its high byte, and syncCursor may rewrite it.
     */
    private int touchY, commandX, commandY;
    /**
     * One-based indexes into the frame-rectangle and text tables; 0 means the subpage has neither.
     */
    private int altIndex, subIndex;
    /**
     * Milliseconds left before updateFling turns the page; reduced by 40 per loop pass and 0 when
     * idle.
     */
    private int autoDelay;
    /**
     * Overlay image position in page coordinates, already scaled and shifted by originOffset.
     */
    private int overlayX, overlayY;
    /** ホールドタイマ監視 */
    private boolean holdActive;
    /**
     * Hold time in milliseconds, compared with the time since holdStartTime in updateAutoHide.
     */
    private int holdDuration;
    private long holdStartTime;
    /** リンク座標 */
    private int[] originOffset = new int[2];
    /**
     * True while a text bar is loaded and drawPageInfo and updateAnimation should scroll it.
     */
    private boolean scrollActive;
    private String pageText = null;
    /**
     * textOffset is the text's x position, moved 8 px left per step; scrollFrame counts passes
     * between steps.
     */
    private int textColor, frameColor, textWidth, textOffset, scrollFrame;
    /**
     * Text bar rectangle {x, y, w, h} set by computeLayout.
     */
    private int[] frameRect = new int[4];
    /**
     * True while the current subpage has a frame rectangle; it turns on the blink, the
     * touch-region fill, and key 105's command.
     */
    private boolean overlayActive;
    private int[] overlayRect = new int[4];
    /**
     * Blink phase: the frame is drawn with alpha 0xff when true and 0 when false.
     */
    private boolean overlayOn;
    private int overlayFrame;
    /**
     * Per-subpage arrays sized pageTotal in loadPageData: touchIds is a one-based touch-rectangle
     * id and touchFlags is header byte +5 of each subpage record.
     */
    private int[] touchIds = null, touchFlags = null;
    /**
     * Set from layoutFlags bit 2 or setAutoScroll; handleScrollEnd turns the page once sound has
     * stopped.
     */
    private boolean autoTurnPending;
    /**
     * Copied from reverseMotion when an animated scroll starts; the opposite navigation key ends
     * the animation at once.
     */
    private boolean scrollForward;
    /**
     * Toggled by key 105 during an animated scroll; while true, updateZoom keeps the scroll frozen
     * but still claims the pass.
     */
    private boolean zoomActive;
    /**
     * Length of the animated scroll in step units, the speed byte times 100; scrollStep climbs by
     * 80 per pass until it reaches this.
     */
    private int scrollTotal;
    /**
     * Start and end points of the animated scroll, linearly interpolated in updateZoom.
     */
    private int[] scrollStart = new int[2];
    /** スクロール設定用バッファ */
    private int[] scrollEnd = new int[2];
    private int scrollStep;
    /**
     * Makes the first animation pass draw the start point without advancing.
     */
    private boolean firstStep;
    /**
     * Set to 1 for a subpage whose stored position differs from the previous subpage's; such
     * subpages start a new touch segment.
     */
    private byte[] touchSkip = null;
    /**
     * Font measured for the text bar width and for line height in computeLayout.
     */
    private TextMeasure textFont = new TextMeasure(15);

    /**
     * Collects shared collaborators from the host view; nothing is loaded until run() is called,
     * so the host's fields must already be filled.
     */
    public PageViewer(BookView bookView) {
        host = bookView;
        context = (BookActivity) host.getContext();
        contentsFile = host.bookData;
        binaryTable = host.pageStore;
        pageNavigator = host.pageNavigator;
        errorDialogController = host.errorDialogController;
        blockReader = host.blockReader;
        streamController = host.streamController;
        views = host.screenState;
        gestureHandler = host.gestureHandler;
        headerCache = host.headerCache;
        dialogHandler = host.dialogHandler;
        soundPlayer = host.soundPlayer;
    }

    /**
     * Moves one subpage back, or at subpage 0 loads the previous entry at its last subpage, or
     * asks the navigator for the previous item.
     */
    private void prevPage() {
        int page = pageIndexInBook;
        if (page > 0) {
            // With pageFlags bit 0x02 set, back always returns to subpage 0 instead of the
            // preceding one; reverse motion is passed so scrolling runs backwards.
            if (gotoPage((pageFlags & 0x02) != 0 ? 0 : page - 1, true)) {
                saveLocation(0, false);
                drawPage(views.baseCanvas, null, false);
                setUpdate(true);
            }
        } else {
            // Touch input is disabled while an entry may be loading and re-enabled on every exit
            // path below.
            gestureHandler.resetAndSetTouch(false);
            // pageFlags bit 0x04 stops backward movement past the entry's first subpage.
            if ((pageFlags & 0x04) == 0) {
                if (bookIndex > 0) {
                    int prev = bookIndex - 1;
                    // Status 0 needs a check with the rotation indicator shown, 1 is ready, and
                    // anything else becomes an error dialog.
                    int error = streamController.getValue(prev, true);
                    if (error != 0 && error != 1) {
                        errorDialogController.handleError(new StoryException(error));
                        gestureHandler.resetAndSetTouch(true);
                        return;
                    }
                    if (error == 0) {
                        try {
                            // The finally block clears the rotation indicator even when check
                            // fails and the method returns.
                            host.postRotation(true);
                            if (!streamController.check(prev, true)) {
                                gestureHandler.resetAndSetTouch(true);
                                return;
                            }
                        } finally {
                            host.postRotation(false);
                        }
                    } else {
                        host.postRotation(false);
                    }
                    // loadPage refreshes pageTotal first, so pageTotal - 1 is the last subpage of
                    // the newly loaded entry.
                    if (loadPage(prev) && gotoPage(pageTotal - 1, true)) {
                        saveLocation(0, false);
                        drawPage(views.baseCanvas, null, false);
                        setUpdate(true);
                    }
                } else if (pageNavigator != null && pageNavigator.getCurrentPage() > 0) {
                    // The location is saved with history before leaving, and a successful navigate
                    // clears the process slot so run's loop ends and returns pendingBack.
                    saveLocation(0, true);
                    if (pageNavigator.navigate(2)) {
                        headerCache.setEnabled(false);
                        setProcSp(getProcSP() - 1, false);
                        pendingBack = true;
                    }
                }
            }
            gestureHandler.resetAndSetTouch(true);
        }
    }

    /**
     * The overlay may update effectId and touchY through the IntHolder boxes; the new values are
     * copied back only when drawInto returns true.
     */
    private void syncCursor() {
        if (overlay != null && overlay.hasContent()) {
            IntHolder position = new IntHolder(effectId);
            IntHolder velocity = new IntHolder(touchY);
            if (overlay.drawInto(position, velocity)) {
                effectId = position.getValue();
                touchY = velocity.getValue();
            }
        }
    }

    /**
     * Handles one key code per pass and clears it through refresh, so a key is not acted on twice.
     */
    private boolean handleKey() {
        if (host.isKeyDisabled()) return false;
        boolean handled = false;

        int keyCode = host.getKeyCode();
        // Key code 203 opens the contents dialog: action 1 jumps to the chosen item, 3 opens the
        // latest bookmark, and 4 leaves the viewer.
        if (keyCode == 203) {
            BookmarkEntry entry = getCurrentLocation();
            int action = dialogHandler.submitContents(entry);
            if (action == 1) {
                pageIndexInBook = 0;
                // Resetting pageIndexInBook first makes openPage enter the target at subpage 0;
                // with a navigator the target comes from pageOffset, otherwise the dialog style is
                // the entry index.
                jumpTo(pageNavigator != null
                        ? pageNavigator.pageOffset(dialogHandler.getLastResult(), dialogHandler.getDialogStyle(), dialogHandler.getDialogOption())
                        : dialogHandler.getDialogStyle());
            } else if (action == 3) {
                openBookmark(null);
            } else if (action == 4) {
                pendingBack = false;
                setProcSp(getProcSP() - 1, false);
                host.resetViewKeepState();
            }
            setUpdate(true);
            handled = true;
        } else if (keyCode == 204) {
            // Key code 204 opens the page dialog, except on a cover page.
            if (!contentsFile.isCoverPage() && dialogHandler.showPageDialog(bookIndex)) {
                setUpdate(true);
            }
            handled = true;
        } else {
            switch (keyCode) {
                case 101:
                case 104:
                    prevPage();
                    handled = true;
                    break;
                case 102:
                case 103:
                    nextPage();
                    handled = true;
                    break;
                // Key code 105 runs the touch command for effectId while a frame rectangle is
                // active; otherwise it behaves like the forward keys.
                case 105:
                    if (overlayActive) {
                        touch.startCommand(effectId);
                        handled = true;
                        break;
                    }
                    nextPage();
                    handled = true;
                    break;
                default:
                    break;
            }
        }

        refresh();
        return handled;
    }

    /**
     * While the hold timer runs, every pass is claimed and the menu hidden; once holdDuration has
     * passed, the view moves forward one subpage, e.g. holdTicks 15 gives 1500 ms.
     */
    private boolean updateAutoHide() {
        if (holdActive) {
            // gotoPage calls checkHoldTimer again, which restarts the timer for an interior
            // subpage and stops it on the last one.
            if ((int) (System.currentTimeMillis() - holdStartTime) > holdDuration && gotoPage(pageIndexInBook + 1, false)) {
                drawPage(views.baseCanvas, null, false);
                setUpdate(true);
            }
            // オプションメニューを表示しないようにする
            host.setOptionMenuVisible(false);
            return true;
        }
        host.setOptionMenuVisible(true);
        return false;
    }

    /**
     * Every eighth pass the text bar moves 8 px left; e.g. with textWidth 100, an offset of -96
     * becomes -104, and since -104 + 100 < 0 it wraps back to the right edge.
     */
    private boolean updateAnimation() {
        boolean result = false;
        if (scrollActive && ++scrollFrame >= 8) {
            scrollFrame = 0;
            if ((textOffset -= 8) + textWidth < 0) textOffset = viewport[2];
            drawPageInfo(views.baseCanvas, false);
            setUpdate(true);
            result = true;
        }
        return result;
    }

    /**
     * While a dialog is showing, pending key and menu input is dropped and the pass is claimed;
     * otherwise the dialog result, where -1 means none, is acted on by dialog index.
     */
    private boolean handleDialog() {
        if (host.dialogController.isDialogShowing()) {
            host.clearActionOptionMenuCode();
            host.resetKeyCode();
            return true;
        }
        int result = dialogHandler.handleDialogResult();
        if (result != -1) {
            boolean animatedJump = false;
            switch (host.getDialogIndex()) {
                // Dialog 3: any result but 1 leaves the viewer; result 1 jumps to item 0, and if
                // that jump opened dialog 5 instead, the index is kept for it.
                case 3:
                    if (result != 1) {
                        setProcSp(getProcSP() - 1, false);
                        pendingBack = true;
                    } else if (jumpTo(0)) {
                        pageIndexInBook = 0;
                    } else if (host.getDialogIndex() == 5) {
                        animatedJump = true;
                    }
                    break;
                // Dialog 5 saves the location with history and resets the view.
                case 5:
                    saveLocation(0, true);
                    host.resetViewKeepState();
                    break;
                // Dialog 9 jumps to the chosen item; a failed jump that switched to dialog 5 keeps
                // that index.
                case 9: {
                    boolean jumped = jumpTo(result);
                    int resultDialogIndex = host.getDialogIndex();
                    if (!jumped && resultDialogIndex == 5) animatedJump = true;
                    break;
                }
                case 13:
                    setProcSp(getProcSP() - 1, false);
                    pendingBack = true;
                    break;
                default:
                    break;
            }
            DialogManager.resetResult();
            setUpdate(true);
            // The dialog index is cleared only when no further dialog is up and no follow-on
            // dialog 5 is pending.
            if (!host.isDialogShown() && !animatedJump) host.setDialogIndex(0);
            return true;
        }
        return false;
    }

    private boolean isTouchActive() {
        return touch.update();
    }

    /**
     * Every eighth pass flips the frame's visibility and redraws it, so the frame blinks while
     * overlayActive holds.
     */
    private boolean updateAutoScroll() {
        if (overlayActive && ++overlayFrame >= 8) {
            overlayFrame = 0;
            overlayOn = !overlayOn;
            drawThumbnail(views.baseCanvas, false);
            setUpdate(true);
            return true;
        }
        return false;
    }

    /**
     * Ends an animated scroll at its end point with the same steps updateZoom uses, then renders
     * the finished state; callers use it before a fresh full redraw.
     */
    private void resetZoom() {
        if (host.isScrolling()) {
            ByteReader.copyPoint(scrollPos, scrollEnd);
            setScroll(false);
            zoomActive = false;
            scrollStep = 0;
            scrollTotal = 0;
            drawPage(views.bottomCanvas, null, false);
            resetPageState();
        }
    }

    /**
     * Advances an animated scroll by 80 step units per pass; e.g. from (0,0) to (400,0) with
     * scrollTotal 800, the passes draw x = 0, 40, 80 … 400, and the pass after that finishes.
     */
    private boolean updateZoom() {
        if (host.isScrolling()) {
            host.postOptionMenuClose();
            if (host.getKeyCode() == 105) {
                zoomActive = !zoomActive;
                refresh();
                setUpdate(true);
            }
            if (!zoomActive) {
                int previousStep = scrollStep;
                // Pressing the key for the opposite direction makes the previous step equal
                // scrollTotal, so this pass snaps to the end.
                if ((!scrollForward && host.getKeyCode() == 102) || (scrollForward && host.getKeyCode() == 101)) {
                    previousStep = scrollTotal;
                }
                if (firstStep) {
                    firstStep = false;
                    scrollStep = 0;
                } else scrollStep += 80;
                if (previousStep < scrollTotal) {
                    int step = scrollStep;
                    if (step > scrollTotal) step = scrollTotal;
                    // Linear interpolation, start + (end - start) * step / total; step is capped
                    // at scrollTotal so the last pass lands exactly on the end.
                    scrollPos[0] = (scrollEnd[0] - scrollStart[0]) * step / scrollTotal + scrollStart[0];
                    scrollPos[1] = (scrollEnd[1] - scrollStart[1]) * step / scrollTotal + scrollStart[1];
                } else {
                    // Finishing restores the plain subpage state: rendering into bottomCanvas and
                    // resetPageState only happen here when gotoPage deferred them.
                    ByteReader.copyPoint(scrollPos, scrollEnd);
                    setScroll(false);
                    zoomActive = false;
                    scrollStep = 0;
                    scrollTotal = 0;
                    refresh();
                    drawPage(views.bottomCanvas, null, false);
                    resetPageState();
                }
                drawPage(views.baseCanvas, null, false);
                setUpdate(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Turns the page once auto turn is armed and the sound player is stopped, and either has no
     * loops left or is idle.
     */
    private boolean handleScrollEnd() {
        if (autoTurnPending && (soundPlayer.getLoopCount() <= 0 || soundPlayer.isIdle()) && soundPlayer.isStopped()) {
            autoTurnPending = false;
            nextPage();
            return true;
        }
        return false;
    }

    private boolean handleTap() {
        return cursor.runIfPending(commandX, commandY);
    }

    /**
     * Claims the pass while the wipe effect is drawing into the base canvas, hiding the menu until
     * it ends.
     */
    private boolean updateMenuVisibility() {
        boolean active = wipeEffect.update(views.baseCanvas);
        if (active) host.setOptionMenuVisible(false);
        else host.setOptionMenuVisible(true);
        return active;
    }

    /**
     * Counts autoDelay down by 40 per pass; e.g. a record value of 3 gives 300 ms, which reaches
     * -20 on the eighth pass, and then the page turns.
     */
    private boolean updateFling() {
        if (autoDelay > 0) {
            autoDelay -= 40;
            if (autoDelay <= 0) {
                autoDelay = 0;
                nextPage();
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the dialog's selected target at subpage 0; it shares its target rule with key code
     * 203.
     */
    private void openCurrentPage() {
        pageIndexInBook = 0;
        jumpTo(pageNavigator != null
                ? pageNavigator.pageOffset(dialogHandler.getLastResult(), dialogHandler.getDialogStyle(), dialogHandler.getDialogOption())
                : dialogHandler.getDialogStyle());
    }

    /**
     * The menu code is an ordinal of MenuCommand; codes outside that range are ignored.
     */
    private void handleMenuAction() {
        int actionCode = host.getActionOptionMenuCode();
        MenuCommand[] actions = MenuCommand.values();
        if (actionCode >= 0 && actions.length > actionCode) {
            switch (actions[actionCode]) {
                case BOOKSHELF:
                // Each of these three leaves the viewer: pendingBack is cleared, so run reports no
                // back step.
                case FINISH:
                case EXIT:
                    pendingBack = false;
                    setProcSp(getProcSP() - 1, false);
                    host.resetViewKeepState();
                    break;
                case MENU: {
                    BookmarkEntry entry = getCurrentLocation();
                    int action = dialogHandler.submitContents(entry);
                    if (action == 1) {
                        openCurrentPage();
                    } else if (action == 3) {
                        openBookmark(null);
                    } else if (action == 4) {
                        pendingBack = false;
                        setProcSp(getProcSP() - 1, false);
                        host.resetViewKeepState();
                    }
                    setUpdate(true);
                    break;
                }
                case MOVE:
                    if (!contentsFile.isCoverPage() && dialogHandler.showPageDialog(bookIndex)) {
                        setUpdate(true);
                    }
                    break;
                case MOVE_BOOKMARK: {
                    // Nothing happens when BookmarkDao reports that it is already initialized.
                    if (BookmarkDao.isInitialized()) break;
                    // A helper and DAO are opened for this lookup and the DAO is closed after it;
                    // an id above 0 with a detail record opens that bookmark, otherwise a message
                    // is shown.
                    BookmarkDbHelper dbHelper = new BookmarkDbHelper(context, 5, 3, 0);
                    BookmarkDao bookmarkDao = new BookmarkDao(dbHelper);
                    long existBookmark = bookmarkDao.findBaseId(ContentsFile.getHeaderBytes());
                    BookmarkEntry mark;
                    if (existBookmark > 0L && (mark = bookmarkDao.findDetail(existBookmark, 1)) != null) {
                        openBookmark(mark);
                        setUpdate(true);
                    } else {
                        host.postPendingUrl(LocaleText.localizedTitle(DialogText.BOOKMARK_NO_EXISTS));
                    }
                    bookmarkDao.close();
                    break;
                }
                case MOVE_INDEX:
                    if (dialogHandler.submitSettings(actions[actionCode]) == 1) {
                        openCurrentPage();
                        setUpdate(true);
                    }
                    break;
                case BOOKMARK:
                    // Saves the current location with target value 1 and history kept, then shows
                    // the saved message.
                    saveLocation(1, true);
                    host.postPendingUrl(LocaleText.localizedTitle(DialogText.BOOKMARK_SAVE_DIALOG_UPDATE_MESSAGE));
                    break;
                case HELP_TITLE:
                case HELP_INFO:
                case HELP_VERSION:
                    dialogHandler.submitSettings(actions[actionCode]);
                    break;
                default:
                    break;
            }
            host.clearActionOptionMenuCode();
        }
    }

    /**
     * Draws scale and library status text only when the activity's global flag is set.
     */
    private void drawDebugInfo(CanvasPainter canvas) {
        if (!BookActivity.isGlobalFlag()) return;

        canvas.setTextSize(25);
        ByteReader.applyArgbColor(canvas, 255);
        canvas.drawText("Gradia : " + ByteReader.isGradiaReady() + ", ABI : " + ByteReader.getAbiDescription(), 0, 40, 0);
        canvas.drawText("DisplayScale : " + displayScale + " %", 0, 80, 0);
    }

    /**
     * Chooses the fast draw path when the scale is a whole percent and isGradiaReady is false,
     * when the scale class is not 2, or while any effect or scroll animation runs.
     */
    private boolean shouldRenderFast(int scale) {
        return ByteReader.isWholePercent(scale) && !ByteReader.isGradiaReady()
                || ByteReader.classifyScale(displayScale) != 2
                || wipeEffect.isRunning()
                || touch.isRunning()
                || host.isScrolling();
    }

    private void beginFrame() {
        host.invalidateView();
    }

    private void refresh() {
        host.resetKeyCode();
    }

    /**
     * Tiles are stored row-major, so width sums the first row and height the first column; e.g. a
     * 2×2 grid gives w0 + w1 by h0 + h2. It always returns true.
     */
    private boolean computeOffset(int[] size) {
        ByteReader.setPosition(size, 0, 0);
        for (int x = 0; x < columns; x++) size[0] += tileGrid[x][0];
        for (int y = 0; y < rows; y++) size[1] += tileGrid[columns * y][1];
        return true;
    }

    private void setProcSp(int index, boolean visible) {
        host.setProcessDone(index, visible);
    }

    /**
     * Builds the per-subpage touch arrays from the subpage records; touch ids exist only from
     * content version 3.3 on.
     */
    private boolean loadPageData() {
        touchFlags = null;
        touchIds = null;
        touchSkip = null;
        touchFlags = new int[pageTotal];
        touchIds = new int[pageTotal];
        touchSkip = new byte[pageTotal];
        byte[] header = binaryTable.getData();
        int[] currentPosition = new int[2];
        int[] previousPosition = new int[2];
        for (int x = 0; x < pageTotal; x++) {
            int offset = binaryTable.getRecordEnd(bookIndex, x);
            touchFlags[x] = ByteReader.readUnsignedByte(header, offset + 5);
            if (contentsFile.isAtLeast(3, 3)) touchIds[x] = ByteReader.readUnsignedByte(header, offset + 12);
            currentPosition[0] = ByteReader.readShortLE(header, offset);
            offset += 2;
            currentPosition[1] = ByteReader.readShortLE(header, offset);
            // 前のサブページと表示位置が変わる所を区切りにする
            if (x != 0) {
                if (ByteReader.samePoint(currentPosition, previousPosition)) continue;
                touchSkip[x] = 1;
            }
            ByteReader.copyPoint(previousPosition, currentPosition);
        }
        return true;
    }

    private void setScroll(boolean active) {
        host.setScroll(active);
    }

    /**
     * Rebuilds the side and base bitmaps at viewport size from the previous screen, so the first
     * frame matches what was shown; any exception returns false and makes initialize fail.
     */
    private boolean renderPage() {
        boolean result = false;
        try {
            System.gc();
            System.gc();
            DisplayLayout screen = views;
            screen.sideBitmap = BitmapImage.createBlank(viewport[2], viewport[3]);
            screen.sideCanvas = screen.sideBitmap.getPainter();

            // In navigator jump mode the old base bitmap is copied at 100%; otherwise the title
            // bar is drawn, either directly or at screen size and then scaled.
            if (pageNavigator != null && pageNavigator.getJumpMode() != 0) {
                ByteReader.drawBitmapUniform(screen.sideCanvas, screen.sideBitmap, screen.baseBitmap, viewport, null, 100.0F, true, false);
            } else if (screen.baseBitmap.getWidth() == viewport[2] && screen.baseBitmap.getHeight() == viewport[3]) {
                host.drawTitleBar(screen.sideCanvas, viewport, screenRect, false);
            } else {
                BitmapImage buffer = BitmapImage.createBlank(screenRect[2], screenRect[3]);
                CanvasPainter bufferCanvas = buffer.getPainter();
                host.drawTitleBar(bufferCanvas, screenRect, screenRect, false);
                // The buffer is drawn at screen size, so it is shrunk by the display scale; e.g.
                // displayScale 200 gives 100 / 200 * 100 = 50.
                float scale = 100.0F / displayScale * 100.0F;
                ByteReader.drawBitmapUniform(screen.sideCanvas, screen.sideBitmap, buffer, viewport, null, scale, false, false);
                buffer.recycle();
            }
            screen.baseBitmap = BitmapImage.createBlank(viewport[2], viewport[3]);
            screen.baseCanvas = screen.baseBitmap.getPainter();
            ByteReader.drawTileLayer(null, screen.sideBitmap, null, screen.baseCanvas, viewport, screenRect, false);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Loads the text bar and frame rectangle for the current subpage, lets the overlay adjust
     * effectId, and only then starts the touch effect and arms the cursor with the updated values.
     */
    private void resetPageState() {
        loadPageTexts();
        loadFrameRects();
        syncCursor();
        touch.start(effectId);
        cursor.arm(commandX);
    }

    /**
     * Builds a bookmark entry for the current entry and subpage, with the overlay hash when there
     * is an overlay.
     */
    private BookmarkEntry getCurrentLocation() {
        byte[] stateHash = overlay != null ? overlay.getHash() : null;
        return headerCache.buildRecordEntry(bookIndex, pageIndexInBook, stateHash);
    }

    private void setUpdate(boolean enabled) {
        host.setUpdate(enabled);
    }

    /**
     * In spread mode the canvas is rotated 270 degrees about the viewport centre for the bar and
     * restored afterwards; the clip is set for the bar and cleared with null after it.
     */
    private void drawPageInfo(CanvasPainter canvas, boolean centerMode) {
        if (scrollActive) {
            if (contentsFile.isSpread()) {
                frameRect[1] += viewport[2] / 2;
                canvas.rotateCanvas(270.0F, viewport[2] / 2, viewport[3] / 2);
                frameRect[1] -= viewport[2] / 2;
            }
            ByteReader.drawWithClip(canvas, frameRect, viewport, screenRect, pageRect, centerMode, contentsFile.isSpread());
            ByteReader.drawFilledRect(frameRect, canvas, frameColor, viewport, screenRect, centerMode);
            ByteReader.drawStringAligned(canvas, pageText, textColor, textOffset, frameRect[1] + frameRect[3] / 2, 16, textFont, screenRect[0], screenRect[1], centerMode);
            ByteReader.drawWithClip(canvas, null, viewport, screenRect, pageRect, centerMode, contentsFile.isSpread());
            if (contentsFile.isSpread()) canvas.restoreState();
        }
    }

    /**
     * The bar is one text line plus 5 px high and spans the viewport width; e.g. with a 480×800
     * viewport and 20 px lines it is 25 high, at y 775, or at y 615 in spread mode, where the (800
     * - 480) / 2 = 160 band is kept clear.
     */
    private void computeLayout() {
        frameRect[0] = 0;
        frameRect[2] = viewport[2];
        frameRect[3] = textFont.getLineHeight() + 1 + 4;
        if (!contentsFile.isSpread()) {
            if ((layoutFlags & 1) != 0) frameRect[1] = 0;
            else frameRect[1] = viewport[3] - frameRect[3];
        } else {
            int row = (viewport[3] - viewport[2]) / 2;
            if ((layoutFlags & 1) != 0) frameRect[1] = row;
            else frameRect[1] = viewport[3] - row - frameRect[3];
        }
    }

    /**
     * Fills the touch rectangles of the current segment over the page while a frame rectangle is
     * active.
     */
    private void drawTouchRegions(CanvasPainter canvas, boolean centerMode) {
        if (overlayActive) {
            int[] currentRegion = new int[4];
            // 現在のサブページを含む区間を求める
            int pageStart = 0, pageEnd = pageTotal;
            // A subpage with neither flag nor id, or one marked in touchSkip, starts a segment;
            // e.g. with starts at 0 and 3 and current subpage 1, the range is [0, 3).
            for (int page = 0; page < pageTotal; page++) {
                if ((touchFlags[page] == 0 && touchIds[page] == 0) || touchSkip[page] == 1) {
                    if (pageIndexInBook < page) {
                        pageEnd = page;
                        break;
                    }
                    pageStart = page;
                }
            }
            int[] bounds = new int[4];
            ByteReader.setRect(bounds, 0, 0, screenRect[2], screenRect[3]);
            for (int checkRegion = pageStart; checkRegion < pageEnd; checkRegion++) {
                if (touchIds[checkRegion] == 0) continue;
                // Flagged subpages count only when they are the current one; unflagged ones with
                // an id always do.
                if (touchFlags[checkRegion] != 0 && checkRegion != pageIndexInBook) continue;
                computeTouchRect(touchIds[checkRegion], currentRegion);
                // Rectangles are clipped to the screen size, then scaled by displayScale in mode 2
                // for drawing.
                if (!ByteReader.intersectRect(currentRegion, bounds, currentRegion)) continue;
                ByteReader.applyRectScale(currentRegion, currentRegion, displayScale, 2);
                int overlayColor = 0x330000FF;
                ByteReader.drawFilledRect(currentRegion, canvas, overlayColor, viewport, screenRect, centerMode);
            }
        }
    }

    /**
     * Waits up to 3 s for the activity lock and releases it at once, so loading starts only after
     * the current holder is done or the wait ends; loading goes ahead even when the lock is not
     * acquired.
     */
    private boolean waitAndLoad() {
        context.onStateChanged(views.getOrientation());
        boolean acquired;
        try {
            acquired = context.lock.tryAcquire(3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            String msg = e.getMessage();
            Log.e(PageViewer.class.getSimpleName(), "tryAcquire intterupted : " + (msg != null ? msg : "Message is null!"));
            acquired = false;
        }
        if (acquired) context.lock.release();
        if (!initialize()) return false;
        int loaderStatus = streamController.getValue(bookIndex, false);
        boolean success = true;
        if (loaderStatus != 0 && loaderStatus != 1) {
            errorDialogController.handleError(new StoryException(loaderStatus));
            return false;
        }
        // Status 0 must pass verify before anything is loaded; a failure clears the rotation
        // indicator and returns without an error dialog.
        if (loaderStatus == 0 && !streamController.verify(bookIndex, true, false)) {
            host.postRotation(false);
            gestureHandler.resetAndSetTouch(true);
            return false;
        }
        // For one solution option the rotation indicator stays on until loading ends; for all
        // others it is cleared here.
        if (BookView.getSulutionOption() != SolutionOption.SOFTBANK_DL) {
            host.postRotation(false);
        }
        // After a navigator back jump the entry is entered at its last subpage with reverse
        // motion.
        boolean backStep = pageNavigator != null ? pageNavigator.getJumped() : false;
        if (loadPage(bookIndex)) {
            if (gotoPage(backStep ? pageTotal - 1 : pageIndexInBook, backStep)) {
                resetZoom();
                drawPage(views.baseCanvas, null, false);
                notifyPageChanged();
                headerCache.setEnabled(true);
                saveLocation(0, false);
            } else {
                success = false;
            }
        } else {
            success = false;
        }
        if (BookView.getSulutionOption() == SolutionOption.SOFTBANK_DL) {
            host.postRotation(false);
        }
        return success;
    }

    /**
     * Draws the frame rectangle outline, fully visible or fully clear depending on the blink
     * phase.
     */
    private void drawThumbnail(CanvasPainter canvas, boolean centerMode) {
        if (overlayActive) {
            int alpha = overlayOn ? 0xff : 0;
            ByteReader.drawRectFrame(overlayRect, canvas, alpha, viewport, screenRect, centerMode);
        }
    }

    /**
     * Loads one entry: reads its header record, descrambles its data block and decodes each tile,
     * and updates bookIndex only after all tiles succeed.
     */
    private boolean loadPage(int index) {
        if (index < 0 || index >= contentsFile.getContentsSize()) return false;
        // The current bottom image is copied to the frame canvas before the tile bitmaps are
        // recycled.
        ByteReader.drawTileLayer(null, views.bottomBitmap, null, views.frameCanvas, viewport, screenRect, false);
        for (int x = 0; x < 4; x++) {
            if (views.pixelBuffers[x] != null) {
                views.pixelBuffers[x].recycle();
                views.pixelBuffers[x] = null;
            }
        }
        byte[] header = binaryTable.getData();
        int offset = binaryTable.getRecordOffset(index);
        pageFlags = ByteReader.readUnsignedByte(header, offset);
        // Bytes +1 to +3 form a 24-bit little-endian background colour used to fill space outside
        // the page.
        effectColor = ByteReader.readUnsignedByte(header, offset + 1)
                | ByteReader.readUnsignedByte(header, offset + 2) << 8
                | ByteReader.readUnsignedByte(header, offset + 3) << 16;
        int segments = ByteReader.readUnsignedByte(header, offset + 4);
        // The low nibble gives columns and the high nibble rows; e.g. 0x21 is 1 column by 2 rows.
        // Only four tile slots exist, so the grid must hold at most four tiles.
        columns = segments & 0x0f;
        rows = (segments & 0xf0) >> 4;
        pageTotal = ByteReader.readUnsignedByte(header, offset + 5);
        pageCount = ByteReader.readUnsignedByte(header, offset + 6);
        effectMode = 0;
        drawOffset = 0;
        effectArg = 0;
        linkIndex = 0;
        trailerCount = 0;
        if (contentsFile.isAtLeast(2, 0)) {
            effectMode = ByteReader.readUnsignedByte(header, offset + 7);
            drawOffset = ByteReader.readUnsignedByte(header, offset + 8);
            if (contentsFile.isAtLeast(4, 0)) {
                effectArg = ByteReader.readUnsignedByte(header, offset + 10);
                // The byte cast sign-extends, so stored values from 128 to 255 become negative.
                linkIndex = (byte) ByteReader.readUnsignedByte(header, offset + 11);
            }
        }
        if (contentsFile.isAtLeast(5, 0)) {
            trailerCount = ByteReader.readUnsignedByte(header, offset + 9);
        }
        pageData = null;
        byte[] block = blockReader.readBlock(index);
        if (block == null) {
            return false;
        }
        int length = block.length;
        pageData = new byte[length];
        System.arraycopy(block, 0, pageData, 0, length);
        // getPreviewHeight reads the grid, pageCount and trailerCount just set and the raw
        // pageData, so it must run here, before descrambling; the trailing region it reports is
        // left unscrambled.
        int scrambledLength = length - getPreviewHeight();
        ScrambleDecoder.descramble(contentsFile, pageData, 0, scrambledLength, 3);
        int imageCount = columns * rows;
        for (int x = 0; x < imageCount; x++) {
            if (!loadSegment(x)) {
                return false;
            }
            if (pageBytes == null) {
                return false;
            }
            try {
                // Scale class 3 decodes tiles already scaled by displayScale, and record
                // coordinates are scaled the same way in gotoPage.
                if (ByteReader.classifyScale(displayScale) == 3) {
                    views.pixelBuffers[x] = BitmapImage.decodeScaled(pageBytes, 0, pageBytes.length, displayScale);
                } else {
                    views.pixelBuffers[x] = BitmapImage.decode(pageBytes, 0, pageBytes.length);
                }
                tileGrid[x][0] = views.pixelBuffers[x].getWidth();
                tileGrid[x][1] = views.pixelBuffers[x].getHeight();
            } catch (Exception io) {
                return false;
            }
            pageBytes = null;
        }
        bookIndex = index;
        loadPageData();
        return true;
    }

    /**
     * Renders the current scroll position into a canvas: background fill outside the page, then
     * the tiles, then the overlay image unless a scroll animation is running.
     */
    private void drawPage(CanvasPainter canvas, int offset[], boolean centerMode) {
        int scrollX = scrollPos[0];
        int scrollY = scrollPos[1];
        int offsetX;
        int offsetY;
        if (offset != null) {
            offsetX = offset[0];
            offsetY = offset[1];
        } else {
            offsetX = 0;
            offsetY = 0;
        }
        int size[] = new int[2];
        if (!computeOffset(size)) return;
        int[] dirty = new int[4];
        int[] clip = new int[4];
        int[] pageSegment = new int[4];
        int segs[][] = new int[4][4];
        clip[0] = 0;
        clip[1] = 0;
        clip[2] = viewport[2];
        clip[3] = viewport[3];
        // The page origin lands at minus (scroll + offset) in viewport space.
        int originX = scrollX + offsetX;
        int startX = -originX;
        pageSegment[0] = startX;
        int originY = scrollY + offsetY;
        int startY = -originY;
        pageSegment[1] = startY;
        pageSegment[2] = size[0];
        pageSegment[3] = size[1];
        // ページ外の領域を背景色で塗る
        int frameCount = ByteReader.splitRect(pageSegment, clip, segs, 0);
        if (frameCount != 0) {
            ByteReader.applyArgbColor(canvas, effectColor);
            for (int x = 0; x < frameCount; x++) {
                ByteReader.drawFilledRect(segs[x], canvas, effectColor, viewport, screenRect, centerMode);
            }
        }
        pageSegment[1] = startY;
        int index = 0;
        int totalHeight = 0;
        for (int y = 0; y < rows; y++) {
            pageSegment[0] = startX;
            int totalWidth = 0;
            for (int x = 0; x < columns; x++) {
                if (views.pixelBuffers[index] != null) {
                    pageSegment[2] = tileGrid[index][0];
                    pageSegment[3] = tileGrid[index][1];
                    // For each visible tile the source point is the visible corner minus the
                    // tile's page origin; e.g. with scroll x 100, tile 0 starts at -100, the
                    // visible part starts at 0, so srcX = 0 + 100 - 0 = 100.
                    if (ByteReader.intersectRect(dirty, clip, pageSegment)) {
                        int srcX = dirty[0] + originX - totalWidth;
                        int srcY = dirty[1] + originY - totalHeight;
                        if (centerMode) {
                            dirty[0] += screenRect[0];
                            dirty[1] += screenRect[1];
                        }
                        canvas.drawRegion(
                                views.pixelBuffers[index],
                                srcX,
                                srcY,
                                dirty[2],
                                dirty[3],
                                0,
                                dirty[0],
                                dirty[1],
                                CanvasPainter.counter | CanvasPainter.defaultScale
                        );
                    }
                    // A null tile does not advance x, so later tiles in that row shift left.
                    pageSegment[0] += pageSegment[2];
                    totalWidth += pageSegment[2];
                }
                index++;
            }
            pageSegment[1] += pageSegment[3];
            totalHeight += pageSegment[3];
        }
        if (!host.isScrolling() && overlayIndex != 0) {
            BitmapImage topBitmap = views.topBitmap;
            if (topBitmap != null) {
                // The overlay is placed from its page position minus the offset only, without
                // subtracting scrollPos.
                pageSegment[0] = overlayX - offsetX;
                pageSegment[1] = overlayY - offsetY;
                pageSegment[2] = topBitmap.getWidth();
                pageSegment[3] = views.topBitmap.getHeight();
                if (ByteReader.intersectRect(dirty, clip, pageSegment)) {
                    int srcX = dirty[0] - pageSegment[0];
                    int srcY = dirty[1] - pageSegment[1];
                    if (centerMode) {
                        dirty[0] += screenRect[0];
                        dirty[1] += screenRect[1];
                    }
                    canvas.drawRegion(
                            views.topBitmap,
                            srcX,
                            srcY,
                            dirty[2],
                            dirty[3],
                            0,
                            dirty[0],
                            dirty[1],
                            CanvasPainter.counter | CanvasPainter.defaultScale);
                }
            }
        }
    }

    /**
     * The hold timer runs only when pageFlags bit 0x02 is set and the subpage is neither the first
     * nor the last.
     */
    private boolean checkHoldTimer() {
        holdActive = false;
        if ((pageFlags & 0x02) != 0 && pageIndexInBook > 0 && pageIndexInBook < pageTotal - 1) {
            holdDuration = holdTicks * 100;
            holdStartTime = System.currentTimeMillis();
            holdActive = true;
        }
        return holdActive;
    }

    /**
     * Stops sound, waits in 40 ms steps until the block reader is idle, and gives control back to
     * gestures, keys and menu. Fields are then dropped, and the coordinate arrays are created only
     * by field initializers, so run cannot be called again on this instance.
     */
    private void release() {
        if (soundPlayer != null) soundPlayer.reset();
        while (blockReader.isBusy()) {
            try {
                Thread.sleep(40L);
            } catch (Exception e) {
                break;
            }
        }
        blockReader.close();
        host.setOptionMenuVisible(false);
        gestureHandler.setGesturesEnabled(true);
        gestureHandler.resetAndSetTouch(false);
        headerCache.setEnabled(false);
        host.setDisenableKey(false);
        views.releaseSurfaces();
        pageRect = null;
        screenRect = null;
        viewport = null;
        pageData = null;
        pageBytes = null;
        scrollPos = null;
        tileGrid = null;
        frameRect = null;
        overlayRect = null;
        touchIds = null;
        touchFlags = null;
        scrollStart = null;
        scrollEnd = null;
        touchSkip = null;
        cursor = null;
        touch = null;
        wipeEffect = null;
        overlay = null;
        System.gc();
    }

    /**
     * スクロール表示する文字列と色を読み込む
     */
    private boolean loadPageTexts() {
        // Text record subIndex spans from alt offset subIndex-1 to alt offset subIndex: three
        // bytes of little-endian text colour, three of frame colour, then the text; e.g. offsets
        // 100 to 120 leave 14 bytes of text.
        scrollActive = false;
        pageText = null;
        if (subIndex != 0) {
            byte[] header = binaryTable.getData();
            int offset = binaryTable.getAltOffset(subIndex - 1);
            int end = binaryTable.getAltOffset(subIndex);
            if (end > offset) {
                textColor = ByteReader.readUnsignedByte(header, offset + 2) << 16
                        | (ByteReader.readUnsignedByte(header, offset) | ByteReader.readUnsignedByte(header, offset + 1) << 8);
                frameColor = ByteReader.readUnsignedByte(header, offset + 5) << 16
                        | (ByteReader.readUnsignedByte(header, offset + 3) | ByteReader.readUnsignedByte(header, offset + 4) << 8);
                int length = end - offset - 6;
                if (length > 0) {
                    try {
                        pageText = ByteReader.decodeText(header, offset + 6, length, true);
                    } catch (Exception e) {
                        pageText = null;
                    }
                    if (pageText != null) {
                        textWidth = textFont.measureWidth(pageText);
                        // The text starts at the right edge, and scrollFrame 8 makes the next
                        // animation pass move it at once.
                        textOffset = viewport[2];
                        scrollFrame = 8;
                        computeLayout();
                        scrollActive = true;
                    }
                }
            }
        }
        return scrollActive;
    }

    /**
     * Unlocks keys, then locks them and closes the menu when layoutFlags bit 4 is set.
     */
    private void updateDisableKey() {
        host.setDisenableKey(false);
        if ((layoutFlags & 4) != 0) {
            host.setDisenableKey(true);
            host.postOptionMenuClose();
        }
    }

    /**
     * Reads touch rectangle id (one-based) as four little-endian shorts, scales them and shifts
     * them by originOffset; when id is 0 or the entry is empty, rc keeps its previous contents.
     */
    private void computeTouchRect(int id, int[] rc) {
        if (id <= 0) return;
        id--;
        int offset = binaryTable.getSubOffset(id);
        int length = binaryTable.getSubOffset(id + 1);
        if (length <= offset) return;
        byte[] header = binaryTable.getData();
        rc[0] = ByteReader.readShortLE(header, offset);
        offset += 2;
        rc[1] = ByteReader.readShortLE(header, offset);
        offset += 2;
        rc[2] = ByteReader.readShortLE(header, offset);
        offset += 2;
        rc[3] = ByteReader.readShortLE(header, offset);
        ByteReader.applyRectScale(rc, rc, displayScale, 3);
        rc[0] -= originOffset[0];
        rc[1] -= originOffset[1];
    }

    /**
     * Loads the frame rectangle the same way as computeTouchRect; overlayFrame 8 and overlayOn
     * false make the first blink pass show it at once. overlayActive is cleared in gotoPage, not
     * here.
     */
    private boolean loadFrameRects() {
        if (altIndex != 0) {
            int offset = binaryTable.getSubOffset(altIndex - 1);
            int length = binaryTable.getSubOffset(altIndex);
            if (length > offset) {
                byte[] header = binaryTable.getData();
                overlayRect[0] = ByteReader.readShortLE(header, offset);
                offset += 2;
                overlayRect[1] = ByteReader.readShortLE(header, offset);
                offset += 2;
                overlayRect[2] = ByteReader.readShortLE(header, offset);
                offset += 2;
                overlayRect[3] = ByteReader.readShortLE(header, offset);
                ByteReader.applyRectScale(overlayRect, overlayRect, displayScale, 3);
                overlayRect[0] -= originOffset[0];
                overlayRect[1] -= originOffset[1];
                overlayOn = false;
                overlayFrame = 8;
                overlayActive = true;
            }
        }
        return overlayActive;
    }

    /**
     * Sets up an animated scroll to (pageX, pageY), or jumps there when no animation applies; it
     * returns whether the host now reports scrolling, which was cleared at the start.
     */
    private boolean scrollToTarget(boolean reverseMotion) {
        setScroll(false);
        zoomActive = false;
        if (scrollPos[0] != pageX || scrollPos[1] != pageY) {
            int speed;
            if (!reverseMotion) {
                if (pageIndexInBook == 0) {
                    scrollPos[0] = pageX;
                    scrollPos[1] = pageY;
                    return false;
                }
                // Forward motion uses the hold byte of the previous subpage as its speed, and
                // reverse motion uses the current subpage's holdTicks; subpage 0 forward and the
                // last subpage in reverse always jump.
                speed = ByteReader.readUnsignedByte(binaryTable.getData(), binaryTable.getRecordEnd(bookIndex, pageIndexInBook - 1) + 7);
            } else {
                if (pageIndexInBook == pageTotal - 1) {
                    scrollPos[0] = pageX;
                    scrollPos[1] = pageY;
                    return false;
                }
                speed = holdTicks;
            }

            // E.g. speed 4 gives scrollTotal 400, which updateZoom covers in steps 0, 80 … 400;
            // speed 0 jumps directly.
            scrollTotal = speed * 100;
            if (scrollTotal == 0) {
                scrollPos[0] = pageX;
                scrollPos[1] = pageY;
                return false;
            }
            ByteReader.copyPoint(scrollStart, scrollPos);
            ByteReader.setPoint(scrollEnd, pageX, pageY);
            scrollStep = 0;
            setScroll(true);
            scrollForward = reverseMotion;
            firstStep = true;
        }
        return host.isScrolling();
    }

    private void updatePagePreview() {
        if (soundPlayer.isSoundEnabled()) updateDisableKey();
    }

    /**
     * Arms the automatic turn only when layoutFlags bit 2 is set, and clears it otherwise.
     */
    private void updateLock() {
        autoTurnPending = false;
        if ((layoutFlags & 2) != 0) autoTurnPending = true;
    }

    private int getProcSP() {
        return host.getProcSP();
    }

    /**
     * Shows subpage index of the loaded entry: reads its record, decodes the overlay image, resets
     * timers and starts the scroll. It returns false for an index outside 0..pageTotal-1 or when
     * the overlay fails to decode.
     */
    private boolean gotoPage(int index, boolean reverseMotion) {
        if (index >= 0 && index < pageTotal) {
            pageIndexInBook = index;
            if (views.topBitmap != null) {
                views.topBitmap.recycle();
                views.topBitmap = null;
            }
            byte[] header = binaryTable.getData();
            int offset = binaryTable.getRecordEnd(bookIndex, index); //相対ページ番号からオフセット取得
            layoutFlags = ByteReader.readUnsignedByte(header, offset + 4);
            overlayIndex = ByteReader.readUnsignedByte(header, offset + 5);
            effectId = ByteReader.readUnsignedByte(header, offset + 6);
            holdTicks = ByteReader.readUnsignedByte(header, offset + 7);
            int x = ByteReader.readShortLE(header, offset);
            int y = ByteReader.readShortLE(header, offset + 2);
            // With scale class 3, record coordinates are scaled like the tiles; e.g. x 200 at 150%
            // becomes 300.
            if (ByteReader.classifyScale(displayScale) == 3) {
                x = x * displayScale / 100;
                y = y * displayScale / 100;
            }
            ByteReader.setPoint(originOffset, 0, 0);
            if (linkIndex != 0) {
                // originOffset is zeroed first, and adjustForZoom leaves it zero when there is no
                // extra record or the clip fails.
                adjustForZoom(x, y, linkIndex - 1, index, originOffset);
            }
            pageX = x + originOffset[0];
            pageY = y + originOffset[1];
            touchY = 0;
            commandX = 0;
            commandY = 0;
            if (contentsFile.isAtLeast(2, 0)) {
                // From content version 2.0 on, byte +10 replaces the effectId read from byte +6.
                effectId = ByteReader.readUnsignedByte(header, offset + 10);
                touchY = ByteReader.readUnsignedByte(header, offset + 11);
                commandX = ByteReader.readUnsignedByte(header, offset + 8);
                commandY = ByteReader.readUnsignedByte(header, offset + 9);
            }
            overlayActive = false;
            altIndex = 0;
            subIndex = 0;
            if (contentsFile.isAtLeast(3, 1)) {
                altIndex = ByteReader.readUnsignedByte(header, offset + 12);
                subIndex = ByteReader.readUnsignedByte(header, offset + 13);
            }
            autoDelay = 0;
            if (contentsFile.isAtLeast(4, 0)) {
                touchY |= ByteReader.readUnsignedByte(header, offset + 15) << 8;
                if (!reverseMotion) {
                    // The automatic delay applies only when moving forward, so going back never
                    // starts a countdown.
                    autoDelay = ByteReader.readUnsignedByte(header, offset + 14) * 100;
                }
            }
            if (contentsFile.isAtLeast(5, 0)) {
                if (overlay != null) {
                    overlay.readHeader(offset, header);
                }
            }
            overlayX = 0;
            overlayY = 0;
            if (overlayIndex != 0) {
                int overlayOffset = binaryTable.getFieldOffset(bookIndex, overlayIndex - 1);
                overlayX = ByteReader.readShortLE(header, overlayOffset);
                overlayY = ByteReader.readShortLE(header, overlayOffset + 2);
                if (ByteReader.classifyScale(displayScale) == 3) {
                    overlayX = overlayX * displayScale / 100;
                    overlayY = overlayY * displayScale / 100;
                }
                overlayX -= originOffset[0];
                overlayY -= originOffset[1];
            }
            if (overlayIndex != 0) {
                // Overlay images are stored after the tile segments, so overlay n is segment
                // columns * rows + n - 1.
                if (!loadSegment(columns * rows + overlayIndex - 1)) {
                    return false;
                }
                try {
                    BitmapImage decoded;
                    if (ByteReader.classifyScale(displayScale) == 3) {
                        decoded = BitmapImage.decodeScaled(pageBytes, 0, pageBytes.length, displayScale);
                    } else {
                        decoded = BitmapImage.decode(pageBytes, 0, pageBytes.length);
                    }
                    views.topBitmap = decoded;
                } catch (Exception io) {
                    return false;
                }
                pageBytes = null;
            }
            checkHoldTimer();
            updateLock();
            updatePagePreview();
            // When no animation starts, the final render and subpage state are done now; otherwise
            // updateZoom does them at the end of the scroll.
            if (!scrollToTarget(reverseMotion)) {
                drawPage(views.bottomCanvas, null, false);
                resetPageState();
            }
            refresh();
            return true;
        }
        return false;
    }

    /**
     * Starts the page-change wipe on the base canvas with the entry's effect settings and
     * background colour.
     */
    private boolean notifyPageChanged() {
        return wipeEffect.start(views.baseCanvas, pageIndexInBook,
                effectMode, drawOffset, effectArg, effectColor);
    }

    /**
     * Returns the byte count at the end of the block that descrambling skips: the overlay entry at
     * index grid + pageCount + trailerCount, plus 8. E.g. 2×2 tiles, pageCount 3 and trailer 1
     * give index 8. It is 0 without an overlay, before version 5.0, or when the entry fails to
     * load.
     */
    private int getPreviewHeight() {
        if (overlay != null && contentsFile.isAtLeast(5, 0)) {
            int index = columns * rows + pageCount + trailerCount;
            if (!overlay.loadEntry(pageData, index)) {
                return 0;
            }
            return overlay.getLength() + 8;
        }
        return 0;
    }

    /**
     * Creates the helpers, copies the screen geometry and picks the starting entry and subpage,
     * from the header cache or from the navigator's {entry, subpage} pair; a null pair fails
     * setup.
     */
    private boolean initialize() {
        cursor = new CommandHandler(this);
        touch = new EffectPlayer(host, this);
        wipeEffect = new WipeEffect(host, this);
        if (contentsFile.isExtended()) overlay = new EntryBuffer();
        views.copyRects(viewport, screenRect, pageRect);
        displayScale = views.getScalePercent();
        if (!renderPage()) return false;
        pageData = null;
        pageBytes = null;
        views.pixelBuffers = new BitmapImage[4];
        int selectedPage;
        if (pageNavigator == null) {
            bookIndex = headerCache.getPage();
            selectedPage = headerCache.getPageOffset();
        } else {
            int[] coords = pageNavigator.computeRect(contentsFile.getContentsSize(), headerCache);
            if (coords == null) return false;
            bookIndex = coords[0];
            selectedPage = coords[1];
        }
        pageIndexInBook = selectedPage;
        if (overlay != null) overlay.setHash(headerCache.getBuffer());
        return true;
    }

    private boolean isProcessing(int index) {
        return host.isProcessDone(index);
    }

    private boolean isTouching() {
        return host.isUpdating();
    }

    /**
     * Moves one subpage forward, or at the last subpage loads the next entry at subpage 0, asks
     * the navigator for the next item, or at the very end stops timers and shows the send dialog
     * list.
     */
    private void nextPage() {
        if (pageIndexInBook + 1 < pageTotal) {
            if (gotoPage(pageIndexInBook + 1, false)) {
                saveLocation(0, false);
                drawPage(views.baseCanvas, null, false);
                setUpdate(true);
            }
        } else {
            gestureHandler.resetAndSetTouch(false);
            // pageFlags bit 0x10 blocks all forward movement past the last subpage; bit 0x08 skips
            // the next entry and goes to the navigator instead.
            if ((pageFlags & 0x10) == 0) {
                if (bookIndex + 1 < contentsFile.getContentsSize() && (pageFlags & 0x08) == 0) {
                    int page = bookIndex + 1;
                    int error = streamController.getValue(page, false);
                    if (error != 0 && error != 1) {
                        errorDialogController.handleError(new StoryException(error));
                        gestureHandler.resetAndSetTouch(true);
                        return;
                    }
                    if (error == 0) {
                        try {
                            host.postRotation(true);
                            if (!streamController.check(page, true)) {
                                gestureHandler.resetAndSetTouch(true);
                                return;
                            }
                        } finally {
                            host.postRotation(false);
                        }
                    } else {
                        host.postRotation(false);
                    }
                    // The neighbouring entry is entered with forward motion, then the wipe starts
                    // and the location is saved.
                    if (loadPage(page) && gotoPage(0, false)) {
                        drawPage(views.baseCanvas, null, false);
                        notifyPageChanged();
                        saveLocation(0, false);
                        setUpdate(true);
                    }
                } else if (pageNavigator != null && pageNavigator.getCurrentPage() + 1 < pageNavigator.getPageCount()) {
                    saveLocation(0, true);
                    if (pageNavigator.navigate(1)) {
                        headerCache.setEnabled(false);
                        setProcSp(getProcSP() - 1, false);
                        pendingBack = true;
                    }
                } else {
                    holdActive = false;
                    autoTurnPending = false;
                    host.setDisenableKey(false);
                    host.waitUntilUpdated();
                    dialogHandler.showSendDialogList();
                }
            }
            gestureHandler.resetAndSetTouch(true);
        }
    }

    /**
     * With a navigator, locate returning 0 hands the jump to navigate(3) and ends the loop;
     * otherwise the navigator's target page is opened. A target equal to the current entry does
     * nothing and returns false.
     */
    private boolean jumpTo(int index) {
        boolean linked;
        if (pageNavigator != null) {
            saveLocation(0, true);
            if (pageNavigator.locate(bookIndex, index) == 0) {
                linked = pageNavigator.navigate(3);
                if (linked) {
                    headerCache.setEnabled(false);
                    setProcSp(getProcSP() - 1, false);
                    pendingBack = true;
                    return linked;
                }
            } else {
                linked = false;
            }
            index = pageNavigator.getTargetPage();
        } else {
            linked = false;
        }
        if (index != bookIndex) {
            pageIndexInBook = 0;
            linked = openPage(index);
        }
        return linked;
    }

    /**
     * A null entry restores the latest saved location; an entry that cannot be applied directly,
     * or a latest location reporting 1, goes to the navigator, while 0 opens the cached entry at
     * its cached subpage.
     */
    public boolean openBookmark(BookmarkEntry entry) {
        boolean moved = false;
        if (pageNavigator != null) saveLocation(0, true);
        int action;
        if (entry == null) {
            action = headerCache.applyLatest();
        } else if (headerCache.applyEntry(entry)) {
            action = 0;
        } else {
            action = 1;
        }
        if (action == 1) {
            if (pageNavigator.navigate(4)) {
                headerCache.setEnabled(false);
                pendingBack = true;
                setProcSp(getProcSP() - 1, false);
                return true;
            }
        } else if (action == 0) {
            pageIndexInBook = headerCache.getPageOffset();
            if (overlay != null) overlay.setHash(headerCache.getBuffer());
            moved = openPage(headerCache.getPage());
        }
        return moved;
    }

    /**
     * Spread contents are rotated 180 degrees about the page centre; when the touch effect draws
     * the frame itself, the base bitmap and touch regions are skipped. Debug text is drawn after
     * the restore, so it is never rotated.
     */
    public void onDraw(CanvasPainter canvas, int adjustedRotation) {
        if (contentsFile.isSpread()) canvas.rotateCanvas(180.0F, pageRect[2] / 2, pageRect[3] / 2);
        if (!touch.draw(canvas, true)) {
            boolean fast = shouldRenderFast(displayScale);
            ByteReader.drawBitmapRegion(canvas, views.baseBitmap, null, viewport, screenRect, displayScale, fast);
            if (overlayActive) {
                drawTouchRegions(canvas, true);
            }
        }
        if (contentsFile.isSpread()) canvas.restoreState();
        drawDebugInfo(canvas);
    }

    /**
     * Pushes process 3 and sets its slot, then loops until the slot is cleared. Each pass offers
     * the handlers in order and stops at the first that claims it; only when none does are
     * streaming, animation, keys and menu handled. release and popProcess always run, and
     * pendingBack is returned.
     */
    public boolean run() {
        host.pushProcess(3);
        // A failed setup shows an error dialog but still enters the loop, so the dialog can be
        // handled there.
        if (!waitAndLoad()) errorDialogController.handleError(new StoryException(ErrorCode.ERRCODE_SETUPVIEW));
        if (!host.isRedrawRequested()) {
            setUpdate(true);
            beginFrame();
            try {
                setProcSp(getProcSP() - 1, true);
                host.setOptionMenuVisible(true);
                gestureHandler.resetAndSetTouch(true);
                while (isProcessing(getProcSP() - 1)) {
                    if (!host.isSuspending()) {
                        if (!isTouching()) {
                            if (!updateMenuVisibility()
                                    && !updateZoom()
                                    && !handleTap()
                                    && !isTouchActive()
                                    && !updateAutoHide()
                                    && !handleDialog()
                                    && !handleScrollEnd()
                                    && !updateFling()) {
                                streamController.seek(bookIndex);
                                updateAnimation();
                                updateAutoScroll();
                                handleKey();
                                handleMenuAction();
                            }
                            if (!isProcessing(getProcSP() - 1)) {
                                setUpdate(false);
                                break;
                            }
                            // A repaint is requested again only when the host still reports an
                            // update pending.
                            if (isTouching()) beginFrame();
                        }
                    } else {
                        host.waitForSignal();
                    }
                    Thread.sleep(40L);
                }
            } catch (InterruptedException e) {
            }
        }
        release();
        host.popProcess();
        return pendingBack;
    }

    protected void resetCursor() {
        pageIndexInBook = 0;
    }

    /**
     * Records the entry, subpage and overlay hash; targetPage 1 is used for a user bookmark and 0
     * otherwise, and history is kept before leaving the viewer.
     */
    public void saveLocation(int targetPage, boolean preserveHistory) {
        byte[] hash = overlay != null ? overlay.getHash() : null;
        headerCache.saveRecord(bookIndex, pageIndexInBook, hash, targetPage, preserveHistory);
    }

    public void setAutoScroll(boolean enabled) {
        autoTurnPending = enabled;
    }

    /**
     * Reads the extra record for a link and subpage: two shorts give a rectangle origin and byte
     * +4 gives flags. The content's minimum and maximum sizes become scaled rectangles placed at
     * (x, y), and computeScaledClip picks a position whose difference from (x, y) is written to
     * result.
     */
    protected void adjustForZoom(int x, int y, int linkIndex, int pageIndex, int[] result) {
        int offset = this.binaryTable.getExtra(linkIndex, pageIndex);
        if (offset != 0) {
            byte[] header = this.binaryTable.getData();
            int displaySize[] = new int[4];
            int currentRlgs[] = new int[4];
            int currentRlgsScaled[] = new int[4];
            int displayRlgs[] = new int[4];
            int displayRlgsScaled[] = new int[4];
            int position[] = new int[2];
            int flags = ByteReader.readUnsignedByte(header, offset + 4);
            currentRlgs[0] = ByteReader.readShortLE(header, offset);
            currentRlgs[1] = ByteReader.readShortLE(header, offset + 2);
            currentRlgs[2] = this.contentsFile.getMinWidth();
            currentRlgs[3] = this.contentsFile.getMinHeight();
            ByteReader.setRect(displayRlgs, 0, 0, this.contentsFile.getMaxWidth(), this.contentsFile.getMaxHeight());
            ByteReader.applyRectScale(currentRlgsScaled, currentRlgs, this.displayScale, 3);
            ByteReader.applyRectScale(displayRlgsScaled, displayRlgs, this.displayScale, 3);
            ByteReader.setRect(displaySize, 0, 0, this.viewport[2], this.viewport[3]);
            ByteReader.setRect(currentRlgs, x + currentRlgsScaled[0], y + currentRlgsScaled[1], currentRlgsScaled[2], currentRlgsScaled[3]);
            ByteReader.setRect(displayRlgs, x, y, displayRlgsScaled[2], displayRlgsScaled[3]);
            if (ByteReader.computeScaledClip(displaySize, currentRlgs, displayRlgs, flags, position)) {
                result[0] = position[0] - x;
                result[1] = position[1] - y;
            }
        }
    }

    protected void clearBuffer() {
        pageBytes = null;
    }

    protected int getPageCount() {
        return pageCount;
    }

    protected int getBookIndex() {
        return bookIndex;
    }

    protected int getSegmentCount() {
        return columns * rows;
    }

    protected int getTouchY() {
        return touchY;
    }

    protected int getDrawOffset() {
        return drawOffset;
    }

    /**
     * Segment bytes from the last loadSegment, or null once a decode has cleared them.
     */
    protected byte[] getBuffer() {
        return pageBytes;
    }

    /**
     * Walks pageData as [4-byte little-endian length][bytes] records; e.g. lengths 10 then 20 put
     * segment 0 at 4..14 and segment 1 at 18..38. It stops with false on a short header, a length
     * of 0 or less, or a length past the end.
     */
    protected boolean loadSegment(int index) {
        pageBytes = null;
        boolean success = false;
        int position = 0;
        int length;
        for (int x = 0; ; x++) {
            if (position > pageData.length - 4) {
                return success;
            }
            length = ByteReader.readIntLE(pageData, position);
            if (length <= 0) {
                return success;
            }
            position += 4;
            if (length > pageData.length - position) {
                return success;
            }
            if (x == index) {
                break;
            }
            position += length;
        }
        pageBytes = new byte[length];
        System.arraycopy(pageData, position, pageBytes, 0, length);
        success = true;
        return success;
    }

    /**
     * Returns 0 while an effect runs or the arrays are short, 23 when a touch rectangle in the
     * current segment was hit and the view moved there, and 20 otherwise.
     */
    public int handleTouch(TouchPoint aTouchPoint) {
        if (touch.isRunning()) return 0;
        int rc[] = new int[4];
        if (touchIds.length < pageTotal
                || touchFlags.length < pageTotal
                || touchSkip.length < pageTotal) {
            Log.e("BS", "Touch arraly error");
            return 0;
        }
        if (touchIds[pageIndexInBook] == 0 || wipeEffect.isRunning() || touch.isRunning() || host.isScrolling()) {
            return 20;
        }
        // 現在のサブページを含む区間を求める
        int pageStart = 0, pageEnd = pageTotal;
        for (int index = 0; index < pageTotal; index++) {
            if ((touchFlags[index] == 0 && touchIds[index] == 0) || touchSkip[index] == 1) {
                if (pageIndexInBook < index) {
                    pageEnd = index;
                    break;
                }
                pageStart = index;
            }
        }
        int screenSize[] = new int[4];
        ByteReader.setRect(screenSize, 0, 0, viewport[2], viewport[3]);
        int nextStop = pageEnd;
        for (int index = pageStart; index < pageEnd; index++) {
            if (touchFlags[index] != 0) {
                if (pageIndexInBook < index && nextStop > index) {
                    nextStop = index;
                }
                if (index != pageIndexInBook) continue;
            }
            computeTouchRect(touchIds[index], rc);
            if (!ByteReader.intersectRect(rc, screenSize, rc)) continue;
            ByteReader.applyRectScale(rc, rc, displayScale, 2);
            if (!aTouchPoint.contains(rc, screenRect)) continue;
            // Setting the index one below the hit lets nextPage move forward onto it, with forward
            // scrolling; a hit on subpage 0 goes through -1.
            pageIndexInBook = index - 1;
            nextPage();
            setUpdate(false);
            return 23;
        }
        // On a miss the index moves, without redrawing, to just before the next flagged subpage
        // after the current one, or to the segment's last subpage.
        pageIndexInBook = nextStop - 1;
        return 20;
    }

    /**
     * Reports overlayActive, the frame-rectangle state.
     */
    protected boolean isScrolling() {
        return overlayActive;
    }

    /**
     * Loads entry pageIndex at the pageIndexInBook the caller set, after the same stream-status
     * check as the neighbour loads, then renders it, starts the wipe and saves the location; touch
     * input is off while it loads.
     */
    protected boolean openPage(int pageIndex) {
        boolean result = false;
        gestureHandler.resetAndSetTouch(false);
        int error = streamController.getValue(pageIndex, false);
        if (error != 0 && error != 1) {
            errorDialogController.handleError(new StoryException(error));
            gestureHandler.resetAndSetTouch(true);
            return false;
        }
        if (error == 0) {
            try {
                host.postRotation(true);
                if (!streamController.check(pageIndex, true)) {
                    gestureHandler.resetAndSetTouch(true);
                    return false;
                }
            } finally {
                host.postRotation(false);
            }
        } else {
            host.postRotation(false);
        }
        if (loadPage(pageIndex) && gotoPage(pageIndexInBook, false)) {
            resetZoom();
            drawPage(views.baseCanvas, null, false);
            notifyPageChanged();
            saveLocation(0, false);
            result = true;
        }
        gestureHandler.resetAndSetTouch(true);
        return result;
    }
}
