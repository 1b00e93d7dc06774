package jp.co.telteno.android.bsreader.viewer3;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.DialogHandler;
import jp.co.telteno.android.bsreader.dialog.HeaderCache;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.ScrambleDecoder;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.error.ErrorCode;
import jp.co.telteno.android.bsreader.error.ErrorDialogController;
import jp.co.telteno.android.bsreader.error.ViewerError;
import jp.co.telteno.android.bsreader.gesture.ViewerGestureHandler;
import jp.co.telteno.android.bsreader.history.PageTable;
import jp.co.telteno.android.bsreader.bookmark.BookmarkEntry;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.page.PageNavigator;
import jp.co.telteno.android.bsreader.stream.BlockReader;
import jp.co.telteno.android.bsreader.cache.StreamController;
import jp.co.telteno.android.bsreader.view.BookActivity;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;

/**
 * Loads page data, lays out two alternating page slots, saves and restores view state in a
 * PageTable, and handles page turns and option menu commands.
 */
public class PageRenderer implements HeaderTables {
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
    private LayoutState layoutState = null;
    private PageTable bookmarks = null;
    public ViewportFitter drawListener = null;
    private int[] pageBounds = new int[4];
    private int[] boundsC = new int[4];
    private int[] boundsD = new int[4];
    private byte[] pageData = null;
    public boolean[] pageDone = null;
    private int[][] pageRects = null;
    private int[] pageIndices = null;
    private byte[] opCodes = null;
    private byte[] cellDirty = null;
    private byte[] loadPageRect = null;
    private byte[] computeBounds = null;
    private byte[] colStates = null;
    private int byteCount = 0;
    private byte[] chunkData = null;
    /**
     * 108-byte state that is saved to and restored from the page table; its bits from offset 0
     * mark entries already handled.
     */
    private byte[] compressedBuffer = null;
    private boolean forceRedraw = false;
    private boolean hasOffset = false;
    private int[] offsetVec = null;
    private int[] layerOffsets = null;
    private int[] layerRects = null;
    public int[][] cellRects = null;
    private int[][] boundsTable = null;
    private boolean drawBorder = false;
    private int[] activeRect = null;
    private boolean needsRotateUpdate = false;
    private boolean hasPendingFrame = false;
    private short[] cellSides = null;
    private int[] dirtyRect = null;
    private boolean autoAdvance = false;
    private int currentPage;
    private int curZoom = 100;
    private int maxZoom = 100;
    private int scrollX = 0;
    private int scrollY = 0;
    private int currentIndex;
    private int hitIndex;
    private int[] backupOffsets = null;
    /**
     * Whole version 5.0 container; pageData holds one entry cut from it.
     */
    private byte[] backupHeader = null;
    protected int pageCount2;
    private boolean busy;
    public int entryCount;
    public int selectedIndex;
    protected int animDuration;
    protected int animStep;
    private boolean hasMoved;
    private long lastTickTime;
    private int bestIndex;
    private int bestOffset;
    private boolean fitToWidth;
    private int currentLayer;
    private int delayCounter;
    private boolean flipped;
    private int baseScale;
    private int maxSteps;
    private int currentStep;
    private int actionType;
    private int direction;
    private int mode;
    protected boolean dirty;

    private void updateZoom(int zoom, int limit) {
        int maxZoom = this.maxZoom;
        int curZoom = this.curZoom;
        // Maps curZoom linearly from the range limit..maxZoom onto zoom..maxZoom: curZoom == limit
        // gives zoom, and curZoom == maxZoom gives maxZoom. Example: maxZoom 200, limit 100, zoom
        // 150 and curZoom 100 give a step of (50 * 100) / 100 = 50 and a new zoom of 150. The
        // product is formed in int before the cast.
        double scaled = (float) ((maxZoom - zoom) * (maxZoom - curZoom)) / (maxZoom - limit);
        // Adding 0.5 before truncating rounds half up while the step is non-negative, e.g. 12.5
        // becomes 13.
        int step = (int) (scaled + 0.5);
        // A zero step leaves the zoom at maxZoom; only then are the previous zoom and the limit
        // kept in scrollX and scrollY.
        if (step == 0) {
            this.scrollX = curZoom;
            this.scrollY = limit;
        } else {
            this.scrollX = 0;
        }
        int newZoom = maxZoom - step;
        this.curZoom = newZoom;
        this.renderer.zoomRate = newZoom;
        ByteReader.scaleRect(this.boundsD, this.boundsC, newZoom, 0);
    }

    private int getPageCount() {
        return this.renderer.getProcSP();
    }

    private boolean canStartLoad(int targetPage) {
        // The previous page buffer is released before the new block is read, so both need not be
        // held at once.
        this.pageData = null;
        System.gc();
        byte[] tmpBuf = this.bitmapSource.readBlock(targetPage);
        if (tmpBuf == null) {
            return false;
        }

        this.pageData = new byte[tmpBuf.length];

        System.arraycopy(tmpBuf, 0, this.pageData, 0, tmpBuf.length);

        if (this.settings.isExactVersion(5, 0)) {
            // For version 5.0 the block is a container. The whole buffer is kept in backupHeader
            // so loadPlainPage can cut further entries from it, and only entry 0 becomes the page
            // data.
            this.backupHeader = pageData;
            Object[] result = ScrambleDecoder.indexEntries(this.backupHeader);
            int[] sizes   = (int[]) result[0];
            int[] offsets = (int[]) result[1];

            // Entry bounds are checked before the copy, so a bad index table fails the load
            // instead of throwing.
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

    private void rotatePage(int currentPageCount) {
        PageTable pageTable = this.bookmarks;

        // Nothing is saved without a page table, or when the count is more than the table holds.
        if (pageTable == null || currentPageCount > pageTable.getPageCount()) {
            return;
        }

        // flag check
        if (this.renderer.isRotationExec()) {
            return;
        }

        // The multi-page state is captured before switchScale so a change can be detected
        // afterwards.
        boolean temp_draw_multi_page_flag = this.drawBorder;

        // Rotation wait and touch stay off for the whole save and are turned back on at the end,
        // whether or not the scale switched.
        this.renderer.setRotationWaitProcess(true);
        this.bitmapCache.resetAndSetTouch(false);

        // Save current page rectangle in the buffer.
        System.arraycopy(this.compressedBuffer, 0, this.bookmarks.data, pageTable.getOpenCount() * 108, 108);
        // Add current page rectangle id.
        int pageCount = this.bookmarks.getPendingCount();

        pageTable = this.bookmarks;
        // Each saved state takes a 108-byte slot of bookmarks.data at the open count, holding
        // compressedBuffer with its handled-entry bits; reloadCurrentPage copies the same slot
        // back. The selected entry's code stored here becomes hitIndex on restore.
        pageTable.values[pageCount] = this.loadPageRect[this.selectedIndex];

        // Get the page image's id to set the file name.
        pageTable.setId(pageCount, this.pageIndices[currentIndex]);

        // Set the position information.
        int[] rect = new int[2];
        ByteReader.copyPoint(rect, this.pageRects[currentIndex]);
        this.convertToPagePosition(this.pageIndices[currentIndex], rect);
        ByteReader.copyPoint(this.bookmarks.table[pageCount], rect);
        pageTable = this.bookmarks;
        // The stored size is one less than the count passed in.
        pageTable.setSize(pageTable.getOpenCount(), currentPageCount - 1);

        this.bookmarks.acquirePage();

        boolean isSwitchRequired = switchScale(
                this.bookmarks.resolveIndex(this.currentPage), false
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
                // Entering multi-page mode leaves a frame for flushPendingUpdate; leaving it asks
                // for a rotate update.
                if (this.drawBorder) {
                    this.hasPendingFrame = true;
                } else {
                    this.needsRotateUpdate = true;
                }
            }

            this.setLoading(true);
        }

        this.bitmapCache.resetAndSetTouch(true);

        this.renderer.setRotationWaitProcess(false);
    }

    /**
     * Finds which page is visible from a view of boundsD size placed at pageRect's point, scanning
     * pages in order. Returns startPage when no page qualifies.
     */
    private int findBoundaryPage(int startPage, int[] pageRect, int direction) {
        int[] workRect  = new int[4];
        int[] layerRect = new int[4];
        int[] tmpRect   = new int[4];

        ByteReader.copyRect(workRect, this.boundsD);
        workRect[0] = pageRect[0];
        workRect[1] = pageRect[1];

        int currentBoundary = startPage;

        // This loop variable hides the currentIndex field and runs over pages, not slots.
        for (int currentIndex = 0; currentIndex < this.pageCount2; ++currentIndex) {
            boolean findFlag = false;

            if (findEntryOffset(currentIndex) != 0) {
                findFlag = placeFrom(currentIndex, layerRect);
            } else {
                findFlag = readRectAt(currentIndex, layerRect);
                ZoomController.moveAndRestore(layerRect, boundsC, this.maxZoom, this.curZoom);
            }

            // The first page whose rectangle cannot be read ends the scan; later pages are not
            // tried.
            if (!findFlag) {
                break;
            }

            clipRect(this.cellRects[0], workRect, layerRect, layerRect);
            alignRect(layerRect, workRect);

            if (ByteReader.intersect(tmpRect, workRect, layerRect)) {
                // Example: a clipped page of 1000 x 1500 counts once 1,050,000 of its 1,500,000
                // pixels overlap the view.
                int clipped = layerRect[2] * layerRect[3];
                int overlap = tmpRect[2] * tmpRect[3];

                // A page counts when at least 70% of it is visible.
                if (overlap * 100 >= clipped * 70) {
                    // With a non-zero direction, the first qualifying page ends the search and the
                    // smaller of it and startPage is returned. With direction 0 the scan goes on
                    // and keeps the largest qualifying index, never less than startPage.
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

    private boolean loadPageWithGate(int version, boolean withEncryption) {
        // postRotation is set for the load and cleared again on both outcomes.
        this.renderer.postRotation(true);

        boolean result = true;

        if (withEncryption == true) {
            result = this.canStartLoad(version);

        } else {
            result = this.loadPlainPage(version);
        }

        if (!result) {
            this.renderer.postRotation(false);
            return false;
        }

        this.renderer.postRotation(false);
        return true;
    }

    private void reloadCurrentPage() {
        if (!PageTable.canRestore(this.bookmarks)) {
            return;
        }

        if (this.renderer.isRotationExec()) {
            return;
        }

        this.renderer.setRotationWaitProcess(true);
        this.bitmapCache.resetAndSetTouch(false);

        // Drawing state render-single or render-multi.
        boolean temp_draw_multi_page_flag = this.drawBorder;

        // Remove current page rectangles from the list.
        this.bookmarks.releasePage();

        int cachedIndex = this.bookmarks.resolveIndex(this.currentPage);

        // Encrypted loading is requested only when the saved index is the current page itself.
        boolean withEncryption = (cachedIndex == this.currentPage);

        boolean isSwitchRequired = this.switchScale(cachedIndex, withEncryption);

        if (isSwitchRequired) {
            // Restore the page rectangle.
            System.arraycopy(this.bookmarks.data, this.bookmarks.getOpenCount() * 108, this.compressedBuffer, 0, 108);
            int pageCount = this.bookmarks.getPendingCount();
            // Setting hitIndex lets recordHit reselect the entry that was selected when the state
            // was saved.
            this.hitIndex = this.bookmarks.values[pageCount];

            // Get the page image's id to set the file name.
            int id = this.bookmarks.getId(pageCount);

            // Set the position information.
            int[] temp_rect = new int[2];
            ByteReader.copyPoint(temp_rect, this.bookmarks.table[pageCount]);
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

        this.bitmapCache.resetAndSetTouch(true);

        this.renderer.setRotationWaitProcess(false);
    }

    private void setDirty(boolean flag) {
        this.renderer.setScroll(flag);
    }

    private static boolean isEntryInRange(int[] sizes, int[] offsets, int index, int length) {
        // The end check is written as offset <= length - size, not offset + size <= length, so a
        // large size cannot overflow int and pass. A zero size is accepted and yields an empty
        // copy. The index is checked against both arrays because they come back separately.
        return sizes != null && offsets != null
                && index >= 0 && index < sizes.length && index < offsets.length
                && sizes[index] >= 0 && offsets[index] >= 0
                && offsets[index] <= length - sizes[index];
    }

    private boolean loadPlainPage(int pageIndex) {
        // entryCount is cleared first, even if the load then fails.
        this.entryCount = 0;

        if (this.settings.isExactVersion(5, 0)) {
            // Version 5.0 page numbers start at 10000 and map to entry 1 upward, e.g. 10000 gives
            // entry 1 and 10002 gives entry 3; entry 0 is the one canStartLoad already copied out.
            // backupHeader must hold the container loaded there.
            int normalized = pageIndex - 10000 + 1;

            Object[] result = ScrambleDecoder.indexEntries(this.backupHeader);
            int[] sizes   = (int[]) result[0];
            int[] offsets = (int[]) result[1];

            // The normalized index must fall within the container's index table.
            if (!isEntryInRange(sizes, offsets, normalized, this.backupHeader.length)) {
                return false;
            }

            byte[] buf = new byte[sizes[normalized]];
            System.arraycopy(this.backupHeader, offsets[normalized], buf, 0, sizes[normalized]);

            this.pageData = buf;

        } else {
            this.pageData = null;

            this.renderer.fileLoader.reset();
            String fname = ByteReader.buildPageFileName(
                    this.settings.getViewerMode(),
                    pageIndex,
                    this.renderer.bookFile
            );

            this.pageData = this.renderer.readData(fname, 528);

            ScrambleDecoder.descramble(
                    this.settings,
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

    private void computeAlignedPosition(int dir, int[] fromRect, int[] toRect) {
        // Places a view-sized rectangle against a corner of fromRect: 0 top right, 1 top left, 2
        // bottom left, 3 bottom right. Any other dir leaves (0, 0).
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
     * Tag bytes sit at offsets 8, 9 and 10 of the entry, read as width, height and this value.
     * Files before version 4.0, or slots without an entry, read as 0, which prepareTransition
     * treats as unset.
     */
    private int readTagValue(int slotIndex) {
        if (!this.settings.isAtLeast(4, 0)) {
            return 0;
        }

        int offset = this.getEntryOffset(slotIndex);
        if (offset == 0) {
            return 0;
        }
        return ByteReader.readByte(this.pageData, offset + 10);
    }

    private boolean checkBusy() {
        // Only multi-page drawing with a pending tick time counts as busy. Once that time has
        // passed, the tick is cleared and an update requested, but this call still reports busy.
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
        this.renderer.setUpdate(flag);
    }

    private boolean placeAt(int page, int[] rect) {
        int[] workRect = new int[4];
        boolean found = false;
        if (this.findEntryOffset(page) != 0) {
            found = this.placeFrom(page, workRect);

        } else {
            found = this.readRectAt(page, workRect);
            ZoomController.moveAndRestore(workRect, this.boundsC, this.maxZoom, this.curZoom);
        }
        if (found) {
            int[] clipRect = new int[4];
            ByteReader.copyRect(clipRect, this.boundsD);
            this.clipRect(this.cellRects[0], clipRect, workRect, workRect);
            this.alignRect(workRect, clipRect);
            // Only the point of rect is written, so it needs room for two values.
            ByteReader.setPoint(rect, workRect[0], workRect[1]);
            return true;
        }
        return false;
    }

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
        // Returns the next page number plus one, so 0 means there is no next page and 1 means page
        // 0. rect is written only when a next page exists and its rectangle can be read.
        result = startPosition + 1;
        return result;
    }

    private boolean placeFrom(int navRow, int[] rect) {
        // Returns false for a page outside 0..pageCount2-1 or one without a rectangle;
        // findBoundaryPage treats that as the end of the pages.
        if (navRow < 0 || navRow >= this.pageCount2) {
            return false;
        }
        if (!this.readRectAt(navRow, rect)) {
            return false;
        }

        int startOffset = this.findEntryOffset(navRow);
        if (startOffset != 0) {
            int[] page = new int[4];
            int[] media = new int[4];
            int[] clip = new int[4];

            int[] callback = new int[2];

            int liberty = ByteReader.readByte(this.pageData, startOffset + 4);

            int[] tempRect = new int[4];
            ByteReader.copyRect(tempRect, this.boundsD);

            ByteReader.setRect(page, 0, 0, tempRect[2], tempRect[3]);
            media[0] = ByteReader.readShort(this.pageData, startOffset + 0);
            media[1] = ByteReader.readShort(this.pageData, startOffset + 2);
            media[2] = this.settings.getMinWidth();
            media[3] = this.settings.getMinHeight();
            ByteReader.setRect(clip, 0, 0, this.settings.getMaxWidth(), this.settings.getMaxHeight());
            // The first setRect calls only park the minimum size in media and the maximum size in
            // clip. These calls reuse those sizes and move both rectangles to rect's origin, with
            // media shifted by the offsets stored in the entry.
            ByteReader.setRect(media, rect[0] + media[0], rect[1] + media[1], media[2], media[3]);
            ByteReader.setRect(clip, rect[0], rect[1], clip[2], clip[3]);

            // When fitRect fails, rect keeps the values from readRectAt; moveAndRestore runs only
            // on the other branch.
            if (ByteReader.fitRect(page, media, clip, liberty, callback)) {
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
        // The best match is reset before each scan, so a value from an earlier scan cannot reach
        // applyOperation.
        this.bestIndex = 0;
        this.bestOffset  = 0;
        this.currentLayer    = 0;

        // Entries are walked from last to first. A bit set in compressedBuffer marks an entry as
        // already handled, so each entry is acted on once per saved state.
        for (int j = lastAction - 1; j >= 0; --j) {
            // Skip entries that are already marked.
            if (!ByteReader.testBit(this.compressedBuffer, 0, j)) {
                this.readBoundsAt(j, page);
                this.mapRectToScreen(page, page, this.currentIndex);

                out = ByteReader.intersect(overlap, view, page);
                if (out) {
                    int m  = page[2] * page[3];
                    int k  = overlap[2] * overlap[3];

                    this.testFlag16(j);

                    if (this.currentLayer == 0) {
                        // Without a layer, an entry counts when at least half its area is on
                        // screen, e.g. 60,000 pixels of a 400 x 300 entry.
                        if (k >= m / 2) {
                            in = true;
                        } else {
                            in = false;
                        }
                    } else {
                        // With a layer, an entry counts only when the current slot shows page
                        // currentLayer - 1, and the first such entry ends the scan.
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

        // in holds the result for the last intersecting entry examined, not for any entry.
        if (this.bestIndex != 0 && in) {
            return this.applyOperation(this.bestIndex, this.bestOffset);
        }

        return false;
    }

    private void handleOptionMenu() {
        int request = this.renderer.getActionOptionMenuCode();
        if (request < 0) {
            return;
        }

        MenuCommand[] commands = MenuCommand.values();
        // The ordinal of values()[request] is request itself, so the cases match the raw menu
        // code; request must be below values().length.
        int command = commands[request].ordinal();

        switch (command) {
            case 3: {
                BookmarkEntry bookmark = this.buildImage();
                this.inputHandler.submitContents(bookmark);
                this.renderer.clearActionOptionMenuCode();
                return;
            }
            case 4:
                break;

            // These cases return without clearing the menu code.
            case 13:
            case 14:
                this.drawOverlay();
                this.selectPage((getPageCount() - 1), false);
                return;

            case 12:
                this.jumpToLink(1, true);
                this.renderer.postPendingUrl(LocaleText.localizedTitle(DialogText.BOOKMARK_SAVE_DIALOG_UPDATE_MESSAGE));
                this.renderer.clearActionOptionMenuCode();
                return;

            case 15:
            case 16:
            case 17:
                this.inputHandler.submitSettings(commands[request]);
                this.renderer.clearActionOptionMenuCode();
                return;

            case 11:
                this.autoAdvance = false;
                this.selectPage((getPageCount() - 1), false);
                this.renderer.resetViewKeepState();
                this.renderer.clearActionOptionMenuCode();
                return;

            case 19:
                this.renderer.setRotationable(false);
                this.activityContext.fixOrientation();
                this.renderer.clearActionOptionMenuCode();
                return;

            case 18:
                this.renderer.setRotationable(true);
                this.activityContext.restoreOrientation();
                this.renderer.clearActionOptionMenuCode();
                return;

            default:
                this.renderer.clearActionOptionMenuCode();
                return;
        }

        // Menu 4 draws the overlay without clearing the menu code.
        this.drawOverlay();
        this.selectPage((getPageCount() - 1), false);
    }

    private int getWidthTag(int slotIndex) {
        if (!this.settings.isAtLeast(4, 0)) {
            return 0;
        }

        int offset = this.getEntryOffset(slotIndex);
        if (offset == 0) {
            return 0;
        }
        return ByteReader.readByte(this.pageData, offset + 8);
    }

    private void switchToSlot(int[] arg4, int targetSlot) {
        // The two slots 0 and 1 alternate, and XOR with 1 picks the slot that is not on screen.
        int back = this.currentIndex ^ 1;

        this.setPageRect(arg4, back);

        // A target of -1 keeps the page already assigned to that slot.
        if (targetSlot != -1) {
            this.pageIndices[back] = targetSlot;
        }
        this.pageDone[back] = true;
    }

    private void decodeTextBuffer(int pageIndex) {
        if (this.loadSegment(pageIndex)) {
            String decodeData = null;

            try {
                // The bytes are decoded with the platform default charset. A failure leaves
                // decodeData null, and nothing is passed on.
                decodeData = new String(this.chunkData, 0, this.byteCount);
            } catch( Exception e ){}

            if (decodeData != null) {
                this.inputHandler.startMailCheck(decodeData);
            }

            // The chunk is dropped after use whether or not decoding worked.
            this.chunkData = null;
        }
    }

    private void recordHit(int code, int flag, int param) {
        // A flag-0 entry is skipped when another flag-0 entry already has the same param; entries
        // with any other flag are always added.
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

        // The selection moves before the count grows, so selectedIndex names the entry being
        // added. A skipped duplicate never moves it.
        if (this.hitIndex == code) {
            this.selectedIndex = this.entryCount;
        }

        // Values are stored as bytes, which keeps only the low 8 bits. The arrays must have room
        // for one more entry.
        this.loadPageRect[this.entryCount] = (byte) code;
        this.computeBounds[this.entryCount] = (byte) flag;
        this.colStates[this.entryCount] = (byte) param;

        ++this.entryCount;
    }

    private int getHeightTag(int arg5) {
        int rv = 0;

        if (!this.settings.isAtLeast(4, 0)) {
        }
        else {
            int pos = this.getEntryOffset(arg5);

            if (pos == 0) {
            }
            else {
                rv = ByteReader.readByte(this.pageData, pos + 9);
            }
        }

        return rv;
    }

    /**
     * Moves rect one reading step through the pages: leftward across a page, then back to the
     * right edge one row down, then to the top right of the next page. Returns the page number
     * plus one, or 0 when the last page was already finished.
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
            this.readRectAt( pos, calcC );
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
                    // A page taller than the view aligns the view to its bottom; a shorter page
                    // keeps it at the top.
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
                // Stepping past the last slot ends the walk with 0 and leaves rect unchanged.
                if( this.getSlotCount() == pos ){
                    return 0;
                }

                if( this.findEntryOffset( pos ) != 0 ){
                    this.placeFrom( pos, calcC );
                } else {
                    this.readRectAt( pos, calcC );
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
                    // A page narrower than the view starts at its left edge.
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
        // The result is kept inside the view bounds after every kind of step.
        this.clipRect( this.cellRects[ 0 ], calcB, rect, rect );
        this.alignRect( rect, calcB );
        return pos + 1;
    }

    private boolean advancePage() {
        ByteReader.drawImage( null,
                this.document.thumbBitmap,
                null,
                this.document.baseCanvas,
                this.boundsC,
                this.pageBounds,
                false );

        // The thumbnail is drawn before the check, so it is drawn even when the list is exhausted;
        // in that case selectedIndex is left equal to entryCount.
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
        // One step per 48 units of a quarter of the distance, kept within 4..64. Example: a
        // distance of 1920 gives 480 / 48 = 10 steps; a distance of 200 gives 1, which is raised
        // to 4.
        this.maxSteps = ( maxView >> 2 ) / 48;
        if( this.maxSteps < 4 ){
            this.maxSteps = 4;
        }
        // Set the limit.
        if( this.maxSteps > 64 ){
            this.maxSteps = 64;
        }
        int xSize = 1;
        switch( flag ){
            case 2:
                xSize = 0;
                break;

            case 0:
                // offset and index were taken before swapBuffers, so flag 0 reads the page of the
                // slot that was current on entry and flag 1 reads the other slot's page.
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
            // The tag overrides the clamped count and is not clamped itself: a tag of 24 gives 24
            // * 100 / 48 = 50 steps. For a flag other than 0, 1 or 2, xSize stays 1, so maxSteps
            // ends at 100 / 48 = 2.
            this.maxSteps = ( xSize * 100 ) / 48;
        }
        return true;
    }

    private boolean flushPendingUpdate() {
        if (this.hasPendingFrame) {
            // Cleared first so a pending frame is handled only once.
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

    private boolean goToNextPage() {
        this.renderer.postOptionMenuClose();

        int targetPage;
        int alertCode;

        // Flag check.
        if (this.renderer.isRotationExec()) {
            return false;
        }

        boolean rv = false;

        this.bitmapCache.resetAndSetTouch(false);

        // A next page exists within these contents while currentPage is below getContentsSize() -
        // 1.
        if (this.settings.getContentsSize() - 1 > this.currentPage) {
            this.renderer.setRotationWaitProcess(true);

            boolean temp_draw_multi_page_flag = this.drawBorder;
            targetPage = this.currentPage + 1;

            alertCode = this.animator.getValue(targetPage, false);

            // Codes 0 and 1 go on and any other code is shown as an error. Code 1 skips the
            // encryption check below.
            if (alertCode != 0 && alertCode != 1) {
                // Display error.
                this.errorHandler.showError(new ViewerError(alertCode));
                this.renderer.setRotationWaitProcess(false);

                return false;
            }

            if (alertCode == 0) {
                try {
                    this.renderer.postRotation(true);

                    boolean withNextEncryption = this.animator.check(targetPage, true);
                    if (!withNextEncryption) {
                        this.bitmapCache.resetAndSetTouch(true);

                        this.renderer.setRotationWaitProcess(false);

                        return false;
                    }
                } finally {
                    // postRotation is reset even when check throws.
                    this.renderer.postRotation(false);
                }
            } else {
                this.renderer.postRotation(false);
            }
            if (!this.startRender(targetPage)) {
                this.errorHandler.showError(new ViewerError(ErrorCode.ERRCODE_DL));
                this.renderer.setRotationWaitProcess(false);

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

            // The multi-page state from before the move is passed on here.
            this.setSpreadMode(temp_draw_multi_page_flag);

            if (this.bitmapCache.scrollingUp) {
                this.canLoadNext();
            }

            this.renderer.setRotationWaitProcess(false);
        }
        else {
            PageNavigator pageNav = this.book;

            // With no navigator, or on the last book, the send dialog list is shown instead of
            // moving on.
            if (pageNav == null || pageNav.getCurrentPage() + 1 >= this.book.getPageCount()) {
                this.fitToWidth = false;
                this.delayCounter = 0;
                this.actionType = 0;
                this.inputHandler.showSendDialogList();
            } else {
                this.jumpToLink(0, true);

                if (this.book.navigate(1)) {
                    this.downloadState.setEnabled(false);

                    this.selectPage((getPageCount() - 1), false);
                    this.autoAdvance = true;
                }
            }

            // Only the end-of-contents branch returns true; a successful move within the contents
            // returns false.
            rv = true;
        }

        this.setLoading(true);

        this.bitmapCache.resetAndSetTouch(true);

        return rv;
    }

    private void handleEvent(CanvasPainter painter) {
        if (!this.settings.isSpread()) {
            this.drawSlideRight( painter );
        }
        else {
            this.drawSlideTop( painter );
        }
    }

}
