package jp.co.telteno.android.bsreader.viewer3;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.DialogHandler;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.SoundPlayer;

public class PageRenderer implements HeaderTables {
    private static final int[][] DIRECTIONS = {
        {-1, 0}, {0, 1}, {1, 0}, {0, -1}
    }; // 2D direction

    private jp.co.telteno.android.bsreader.view.BookView renderer = null;

    private jp.co.telteno.android.bsreader.view.BookActivity activityContext = null;

    private ContentsFile settings = null;

    private jp.co.telteno.android.bsreader.book.BookData book = null;

    private jp.co.telteno.android.bsreader.cache.BlockReader bitmapSource = null;

    private jp.co.telteno.android.bsreader.view.DisplayLayout document = null;

    private jp.co.telteno.android.bsreader.gesture.ViewerGestureHandler bitmapCache = null;

    private DialogHandler inputHandler = null;

    private jp.co.telteno.android.bsreader.dialog.HeaderCache downloadState = null;

    private SoundPlayer engine = null;

    private PageLinkReader listener = null;

    private jp.co.telteno.android.bsreader.bookmarker.Bookmarker bookmarks = null;

    public ZoomController animator2 = null;

    private int currentPage;

    private int[] pageBounds = new int[4];

    private int[] boundsC = new int[4];
    private int[] boundsD = new int[4];

    private byte[] pageData = null;

    public boolean[] pageDone = null;

    private int tableOffset;
    private int entryCount;

    protected int pageCount2;

    private int[][] pageRects = null;

    private int lastTapIndex;

    private int[] pageIndices = null;

    private int pendingAction;

    private byte[] opCodes = null;

    private byte[] cellDirty = null;
    private byte[] loadPageRect = null;
    private byte[] computeBounds = null;

    private byte[] colStates = null;
    private int chunkLength = 0;
    private byte[] chunkData = null;

    private boolean forceRedraw = false;

    private int pendingDirection;
    private int currentIndex;

    private int bestIndex;
    private int bestOffset;

    public int cellIndex;

    private boolean animating;
    private int[] layerRects = null;

    public int[][] cellRects = null;

    private int[] cellFlags = null;

    private int[] nextPosition = null;

    public boolean isDone = false;

    protected boolean dirty;
    protected int animStep;

    private boolean hasMoved;
    private long lastTickTime;
    private boolean pendingLayout;
    private int pendingPage;
    private boolean pageTurned;
    private boolean flipped;
    private long frameStartTime;
    private boolean finished;

    private boolean drawGrid = false;
    private boolean pendingReset = false;
    private boolean drawBorder = false;

    private boolean needsRotateUpdate = false;

    private short[] cellSides = null;

    private int[] dirtyRect = null;

    private boolean hasPendingFrame = false;
    private boolean autoAdvance = false;
    private int curZoom = 100;
    private int maxZoom = 100;

    private boolean scaleLocked;

    private int baseScale;

    // saved zoom and minimum scale, restored by resetTileState()
    private int scrollX = 0;
    private int scrollY = 0;

    private int borderWidth;

    private int[] backupOffsets = null;
    private byte[] backupHeader = null;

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
            boolean shouldUpdate = this.renderer.isScrolling();
            // The other slot's done flag, the scrolling state and finished are read before
            // rescaling. applyPageState then gets the values from before setScale/refreshTiles,
            // and finished keeps its earlier value.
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
        this.renderer.setKeyCode(keyCode);
    }

    private boolean resetView() {
        this.document.thumbBitmap = null;
        this.document.thumbCanvas = null;
        this.document.sideBitmap = null;
        this.document.sideCanvas = null;
        if (!rebuildBitmaps()) {
            this.renderer.setSuspending(false);
            return false;
        }
        boolean shouldUpdate = this.renderer.isScrolling();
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
        this.renderer.setOptionMenuVisible(paused);
    }

    private int readEntryCount() {
        int result = 0;
        try {
            if (this.tableOffset == 0) {
                return 0;
            } else {
                // The int at tableOffset + 8 is relative to tableOffset and points at the entry
                // block, whose first int is the count. Example: tableOffset 100 with 40 stored at
                // 108 reads the count at 140.
                int h_offset = this.tableOffset + ByteReader.readInt(this.pageData, this.tableOffset + 8);
                result = ByteReader.readInt(this.pageData, h_offset);
                return result;
            }
        } catch (Exception e) {
            // Any failed read reports zero entries, so callers' loops simply do not run.
            return result;
        }
    }

    /**
     * Passes at most once per 2000 ms. The window restarts only on a pass, so calls that are too
     * early do not push it back. Since frameStartTime starts at 0, the first call passes.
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
     * Returns the byte offset of entry index, or 0 as the "no entry" value when there is no table
     * or index is at least the entry count. Entries follow a 4-byte count and are 8 bytes apart,
     * or 11 from format 4.0 on. Example: block at 140, stride 11, index 2 gives 140 + 4 + 22 =
     * 166.
     */
    private int entryOffset(int index) {
        int entryStride = 8;
        if (tableOffset == 0) {
            return 0;
        }
        int h_offset = tableOffset + ByteReader.readInt(pageData, tableOffset + 8);
        int h_cnt = ByteReader.readInt(pageData, h_offset);
        if (h_cnt <= index) {
            return 0;
        } else {
            if (settings.isAtLeast(4, 0)) {
                entryStride = 11;
            }
            return h_offset + 4 + (entryStride * index);
        }
    }

    /**
     * Stores done into the other slot. Only when visible and done is that slot laid out and
     * swapped in. Every other case clears dirty or leaves it off and falls back to selectNextPage.
     * Always returns true.
     */
    private boolean applyPageState(boolean visible, boolean done) {
        // currentIndex ^ 1 flips between slots 0 and 1, so this always addresses the slot not on
        // screen.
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
        this.renderer.setProcessDone(i, paintCell);
    }

    private boolean readPageRect(int pageIndex, int[] rect) {
        // The rect is zeroed first, so every false return leaves an empty rect. An entry lying
        // wholly outside cellRects[0] counts as absent.
        ByteReader.setRect(rect, 0, 0, 0, 0);
        int h_offset = entryOffset(pageIndex);
        if (h_offset == 0) {
            return false;
        } else {
            rect[0] = ByteReader.readShort(pageData, h_offset + 0);
            rect[1] = ByteReader.readShort(pageData, h_offset + 2);
            rect[2] = ByteReader.readShort(pageData, h_offset + 4);
            rect[3] = ByteReader.readShort(pageData, h_offset + 6);
            if (!ByteReader.intersect(rect, rect, cellRects[0])) {
                ByteReader.setRect(rect, 0, 0, 0, 0);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * rem_h and rem_v are bounds size minus view size. When positive, the result is centred at
     * minus half the excess; otherwise the offset is clamped to [0, -rem]. Example: bounds 600 in
     * a view of 400 gives -100; bounds 300 in a view of 500 keeps an offset of 50 but turns 250
     * into 200.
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

    private void layoutPageCentered(int[] rect, int[] rect2, int[] rect3, boolean centered) {
        int[] scrollOffset = new int[2];
        int pageNum = currentIndex;
        int pageIdx = pageIndices[pageNum];
        // The old zoom is kept because computeTileRect converts the current offset from it.
        // curZoom is switched to maxZoom before any layout.
        int priorScale = curZoom;
        curZoom = maxZoom;
        if (!drawBorder) {
            loadRects(rect, rect2, rect3);
            ByteReader.scaleRect(boundsD, boundsC, maxZoom, 0);
            layoutPage(currentIndex, pageIdx, 1);
            ByteReader.copyPoint(scrollOffset, pageRects[pageNum]);
        } else {
            computeTileRect(priorScale, pageRects[pageNum], scrollOffset);
            if (centered) {
                loadRects(rect, rect2, rect3);
                ByteReader.scaleRect(boundsD, boundsC, maxZoom, 0);
                // These add (height - width) / 2 to x and (width - height) / 2 to y of the scaled
                // bounds. Example: 800 x 600 moves the offset by -100 in x and +100 in y.
                int paddingV = boundsD[2] - boundsD[3];
                int paddingH = boundsD[3] - boundsD[2];
                scrollOffset[0] += paddingH / 2;
                scrollOffset[1] += paddingV / 2;
                clipRect(cellRects[0], boundsD, scrollOffset, scrollOffset);
                alignRect(scrollOffset, boundsD);
            }
        }
        setPageRect(scrollOffset, pageNum);
    }

    private boolean fillBounds(int[] bounds) {
        ByteReader.setRect(bounds, 0, 0, 0, 0);
        int[] union = new int[4];
        int[] rect = new int[4];
        // The size -1 x -1 is the empty start value of the union. A missing entry aborts with
        // bounds still zeroed. With zero entries, bounds gets the start value.
        ByteReader.setRect(union, 0, 0, -1, -1);
        int pageNum = readEntryCount();
        for (int i = 0; i < pageNum; i++) {
            int h_offset = entryOffset(i);
            if (h_offset == 0) {
                return false;
            } else {
                rect[0] = ByteReader.readShort(pageData, h_offset + 0);
                rect[1] = ByteReader.readShort(pageData, h_offset + 2);
                rect[2] = ByteReader.readShort(pageData, h_offset + 4);
                rect[3] = ByteReader.readShort(pageData, h_offset + 6);
                ByteReader.unionRect(union, union, rect); // 矩形JOIN
            }
        }
        ByteReader.copyRect(bounds, union);
        return true;
    }

    private void tickAnimation() {
        advanceAnimation();
    }

    private void layoutPageFit(int[] rect, int[] rect2, int[] rect3, boolean centered) {
        int[] offset = new int[2];
        int slot = currentIndex;
        int pageIdx = pageIndices[slot];
        int oldZoom = curZoom;
        curZoom = maxZoom;
        if (!drawBorder) {
            loadRects(rect, rect2, rect3);
            ByteReader.scaleRect(boundsD, boundsC, maxZoom, 0);
            layoutPage(currentIndex, pageIdx, 1);
            ByteReader.copyPoint(offset, pageRects[slot]);
        } else {
            computeTileRect(oldZoom, pageRects[slot], offset);
            if (centered) {
                loadRects(rect, rect2, rect3);
                ByteReader.scaleRect(boundsD, boundsC, maxZoom, 0);
                clipRect(cellRects[0], boundsD, offset, offset);
                alignRect(offset, boundsD);
            }
        }
        setPageRect(offset, slot);
    }

    private boolean isViewUpdating() {
        return this.renderer.isUpdating();
    }

    private void drawPage() {
        // Only cells whose computeBounds byte is 0 are drawn.
        if (this.computeBounds[this.cellIndex] == 0) {
            int[] pageOffset = new int[4];
            int cellIdx = this.colStates[this.cellIndex];
            int pageNum = this.currentIndex;
            resetCellDirty();
            byte[] bArr = this.cellDirty;
            // Bit 1 marks this cell. The image is drawn only if the bit is still set after
            // loadLayerBitmap.
            bArr[cellIdx] = (byte) (bArr[cellIdx] | 1);
            // Flag 8 fills a plain background; otherwise the thumbnail bitmap is the background.
            if ((this.cellFlags[cellIdx] & 8) != 0) {
                ByteReader.fillBackground(null, this.document.baseCanvas, this.baseScale, this.boundsC, this.pageBounds, false);
            } else {
                jp.co.telteno.android.bsreader.view.DisplayLayout dispLayout = this.document;
                ByteReader.drawBackground(null, dispLayout.thumbBitmap, null, dispLayout.baseCanvas, this.boundsC, this.pageBounds, false);
            }
            loadLayerBitmap();
            int[] rect2 = new int[4];
            int[] pageDiff = new int[2];
            int[] resultRect = new int[4];
            if ((this.cellDirty[cellIdx] & 1) != 0) {
                ByteReader.copyRect(rect2, this.cellRects[cellIdx]);
                int scale;
                // Flag 4 lets the cell compute its own scale. Otherwise the rect is placed
                // relative to the page origin and scaled by curZoom percent, rounded half up.
                // Example: 37 at 150% gives 55.5 + 0.5, so 56.
                if ((4 & this.cellFlags[cellIdx]) != 0) {
                    scale = computeCellScale(rect2, pageOffset, resultRect);
                } else {
                    scale = this.curZoom;
                    ByteReader.setRect(pageOffset, 0, 0, rect2[2], rect2[3]);
                    pageDiff[0] = rect2[0] - this.pageRects[pageNum][0];
                    pageDiff[1] = rect2[1] - this.pageRects[pageNum][1];
                    ByteReader.setRect(resultRect, pageDiff[0], pageDiff[1], rect2[2], rect2[3]);
                    resultRect[0] = (int) (resultRect[0] * this.curZoom / 100.0f + 0.5d);
                    resultRect[1] = (int) (resultRect[1] * this.curZoom / 100.0f + 0.5d);
                    resultRect[2] = (int) (resultRect[2] * this.curZoom / 100.0f + 0.5d);
                    resultRect[3] = (int) (resultRect[3] * this.curZoom / 100.0f + 0.5d);
                }
                boolean isBlank = shouldRenderFull(scale);
                jp.co.telteno.android.bsreader.view.DisplayLayout dispLayout2 = this.document;
                ByteReader.drawImage(dispLayout2.baseCanvas, dispLayout2.baseBitmap, dispLayout2.topBitmap, resultRect, pageOffset, scale, isBlank, true);
            }
        }
    }

    private void updateFitMode() {
        // Net effect: from false, drawBorder becomes hasMoved && canLoadNext(). From true, it
        // drops to false only when conversion is needed, canLoadNext() holds and hasMoved is
        // false.
        if (!this.drawBorder) {
            if (!this.hasMoved || !canLoadNext()) {
                return;
            }
        } else if (!this.settings.needsConversion() || !canLoadNext()) {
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
        // drawBorder follows the saved reverse flag. The buffer reaches the listener before
        // openPage reads it. A change then raises hasPendingFrame (turned on) or needsRotateUpdate
        // (turned off), and finishTileLoad refuses input while either is set.
        boolean needsLayout = this.downloadState.isReverse();
        boolean layoutChanged = false;
        if (this.drawBorder != needsLayout) {
            this.drawBorder = needsLayout;
            layoutChanged = true;
        }
        jp.co.telteno.android.bsreader.link.LinkSource thumbnailReader = this.listener;
        if (thumbnailReader != null) {
            thumbnailReader.setBuffer(this.downloadState.getBuffer());
        }
        openPage(this.downloadState.getPage(), this.downloadState.getPageOffset(), this.downloadState.getParams(), true);
        if (layoutChanged) {
            if (needsLayout) {
                this.hasPendingFrame = true;
            } else {
                this.needsRotateUpdate = true;
            }
        }
    }

    private void resetTileState() {
        // Gestures are re-enabled first. They are disabled again only on the locked path below,
        // which pins zoom and default scale to maxZoom.
        this.bitmapCache.setGesturesEnabled(true);
        int scale = computeFitScale();
        if (this.settings.needsConversion() && !this.hasMoved) {
            this.bitmapCache.setGesturesEnabled(false);
            this.curZoom = this.maxZoom;
            this.renderer.defaultScale = this.maxZoom;
            ByteReader.scaleRect(this.boundsD, this.boundsC, this.maxZoom, 0);
        } else {
            int previousScale = this.renderer.getScaleMIN();
            // Above maxZoom the saved zoom is dropped. At maxZoom it is restored once together
            // with the saved minimum scale, then cleared so a later call does not restore it
            // again. Below maxZoom the zoom step uses the current minimum.
            if (this.curZoom > this.maxZoom) {
                this.scrollX = 0;
            } else if (this.curZoom == this.maxZoom) {
                if (this.scrollX != 0) {
                    this.curZoom = this.scrollX;
                    previousScale = this.scrollY;
                    this.scrollX = 0;
                    applyZoomStep(scale, previousScale);
                }
            } else {
                applyZoomStep(scale, previousScale);
            }
        }
        if (this.curZoom == scale && this.drawBorder) {
            advanceLoad();
        }
        // Set last: the fit scale becomes the new minimum only after the comparisons above have
        // used the previous one.
        this.renderer.setScaleMIN(scale);
    }

    private void notifyRenderStart() {
        if (this.listener != null && this.listener.hasData()) {
            jp.co.telteno.android.bsreader.link.IntRef hdrPage = new jp.co.telteno.android.bsreader.link.IntRef(this.bestIndex);
            jp.co.telteno.android.bsreader.link.IntRef hdrOffset = new jp.co.telteno.android.bsreader.link.IntRef(this.bestOffset);
            boolean result = this.listener.readBlock(hdrPage, hdrOffset, this.pageData, this.tableOffset);
            // The IntRef holders are copied back only on success, so a failed read leaves
            // bestIndex and bestOffset unchanged.
            if (result) {
                this.bestIndex = hdrPage.get();
                this.bestOffset = hdrOffset.get();
            }
        }
    }

    /**
     * Compares the size of cellRects[0] with rect. It returns 1 when rect is larger in both width
     * and height, 2 only in width, 3 only in height, and 0 when it fits.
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

    private void setSpreadMode(boolean shouldTransition) {
        // Only the transition flags are raised here. drawBorder itself is left as it is.
        if (shouldTransition != this.drawBorder) {
            if (this.drawBorder) {
                this.hasPendingFrame = true;
            } else {
                this.needsRotateUpdate = true;
            }
        }
    }

    private boolean handleKeyEvent() {
        boolean result = true;
        // Returns before commitFrame, so a finished renderer commits nothing here.
        if (this.finished) {
            return false;
        }
        int keyCode = this.renderer.getKeyCode();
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
                // The key is stored in animStep with dirty set, and finishTileLoad replays it
                // through applyKeyCode instead of committing a frame.
                this.dirty = true;
                this.animStep = this.renderer.getKeyCode();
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
                } else if (isTileHit(this.loadPageRect[this.cellIndex])) {
                    applyOperation(this.bestIndex, this.bestOffset);
                    int operation = this.bestIndex;
                    // Operations 12 and 14 also close after being applied.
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
        // During a zoom or drag with the last page present, no animation and no key, the overlay
        // closes and the result stays true whatever the switch decided. commitFrame runs on every
        // path past the finished check.
        if ((this.bitmapCache.zooming || this.bitmapCache.dragging) && hasPage(getPageCount() - 1) && !this.bitmapCache.isAnimating() && this.renderer.getKeyCode() == 0) {
            drawOverlay();
            selectPage(getPageCount() - 1, false);
        } else {
            result = z;
        }
        commitFrame();
        return result;
    }

    private boolean isLinkPending() {
        // While a dialog is showing, all pending input is swallowed: menu code, key code and
        // gesture flags are cleared.
        if (this.renderer.dialogController.isDialogShowing()) {
            this.renderer.clearActionOptionMenuCode();
            this.renderer.resetKeyCode();
            this.bitmapCache.dragging = false;
            this.bitmapCache.zooming = false;
            return true;
        }
        int dialogResult = this.inputHandler.handleDialogResult();
        switch (dialogResult) {
            // -1 means the dialog has no result yet.
            case -1:
                return false;
            default:
                switch (this.renderer.getDialogIndex()) {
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
                        this.renderer.resetViewKeepState();
                        break;
                    case 9:
                        gotoPage(dialogResult);
                        break;
                    case 13:
                        selectPage(getPageCount() - 1, false);
                        this.autoAdvance = true;
                        break;
                }
                // Result and dialog index are reset so each dialog result is handled once.
                setLoading(true);
                jp.co.telteno.android.bsreader.dialog.DialogManager.resetResult();
                this.renderer.setDialogIndex(0);
                return true;
        }
    }

    private void startAnimation(int startFrame) {
        if (this.drawBorder) {
            // Only in border mode. The next tick is held off one second, and a free direction is
            // computed for each of the four sides.
            this.lastTickTime = System.currentTimeMillis() + 1000L;
            for (int i = 0; i < 4; i++) {
                this.cellSides[i] = (short) findFreeDirection(i, null, startFrame);
            }
            setLoading(true);
        }
    }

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
            // At the minimum scale every entry is compared as if its origin were 0,0.
            if (this.curZoom == this.renderer.getScaleMIN()) {
                resultRect[0] = 0;
                resultRect[1] = 0;
            }
            clipRect(this.cellRects[0], res, resultRect, resultRect);
            alignRect(resultRect, res);
            // Picks the entry whose clipped origin is nearest, in straight-line distance, to the
            // current page origin. The strict comparison keeps the earlier entry on ties. The
            // first unreadable entry ends the scan.
            float dx = resultRect[0] - pageOffset[0];
            float dy = resultRect[1] - pageOffset[1];
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            if (bestScore == -1.0f || bestScore > dist) {
                bestIndex = i;
                bestScore = dist;
            }
        }
        // If nothing was scored, the last index is returned, which is -1 when pageCount2 is 0.
        if (bestIndex == -1) {
            bestIndex = this.pageCount2 - 1;
        }
        return bestIndex;
    }

    private boolean finishTileLoad() {
        if (this.finished) {
            return false;
        }
        // Input is refused while a border transition or rotation is pending.
        if (this.hasPendingFrame || this.needsRotateUpdate) {
            return false;
        }
        if (this.renderer.isRotationExec()) {
            return false;
        }
        // During a gesture the frame is committed but no key is handled.
        if (this.bitmapCache.zooming || this.bitmapCache.dragging) {
            commitFrame();
            return false;
        }
        int processKey = this.renderer.getKeyCode();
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
                            // In border mode 101 and 104 map to directions 1 and 0, and 102 and
                            // 103 to 3 and 2. flipped swaps whether downloadPage or goToNextPage
                            // is tried first for each pair.
                            if (!toggleDirection(processKey == 101 ? 1 : 0)) {
                                if (jp.co.telteno.android.bsreader.bookmarker.Bookmarker.isShown(this.bookmarks)) {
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
                            if (!toggleDirection(processKey != 102 ? 2 : 3)) {
                                if (jp.co.telteno.android.bsreader.bookmarker.Bookmarker.isShown(this.bookmarks)) {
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
                            prefetchPage();
                            if (prepareTransition(1)) {
                                setDirty(true);
                                this.pageTurned = true;
                            } else if (!jp.co.telteno.android.bsreader.bookmarker.Bookmarker.isShown(this.bookmarks)) {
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
                                // forceRedraw is consumed once, and that scroll then also runs
                                // onPageAction.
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
                int dialogResult = this.inputHandler.submitContents(dCurrentImage);
                this.renderer.waitForPendingUpdate();
                switch (dialogResult) {
                    case 1:
                        jp.co.telteno.android.bsreader.book.BookPages pages = this.book;
                        // Without book data the dialog style is taken as a 1-based page number.
                        gotoPage(pages != null ? pages.pageOffset(this.inputHandler.getLastResult(), this.inputHandler.getDialogStyle(), this.inputHandler.getDialogOption()) : this.inputHandler.getDialogStyle() - 1);
                        break;
                    case 3:
                        handleSelection(null);
                        break;
                    case 4:
                        this.autoAdvance = false;
                        selectPage(getPageCount() - 1, false);
                        this.renderer.resetViewKeepState();
                        break;
                    default:
                        break;
                }
                setLoading(true);
                changed = true;
                break;
            case 204:
                if (!this.settings.isCoverPage() && this.inputHandler.showPageDialog(this.currentPage)) {
                    setLoading(true);
                }
                changed = true;
                break;
            case 205:
                // When conversion is needed and the view has not moved, the restore is skipped and
                // changed stays false.
                if (!this.settings.needsConversion() || this.hasMoved) {
                    if (this.animator2 != null && this.animator2.restore()) {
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
                // The throttle limits advanceLoad to once per two seconds; a throttled press
                // reports no change.
                if (throttlePassed()) {
                    advanceLoad();
                    changed = true;
                    break;
                }
                changed = false;
                break;
        }
        // A stored key is replayed instead of committing the frame, and dirty is cleared so it
        // replays only once.
        if (this.dirty) {
            this.dirty = false;
            applyKeyCode(this.animStep);
        } else {
            commitFrame();
        }
        return changed;
    }
}
