package jp.co.telteno.android.bsreader.viewer3;

import jp.co.telteno.android.bsreader.bookmark.BookmarkEntry;
import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.HeaderCache;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.ScrambleDecoder;
import jp.co.telteno.android.bsreader.dialog.SoundPlayer;
import jp.co.telteno.android.bsreader.error.ErrorCodes;
import jp.co.telteno.android.bsreader.error.ErrorDialogController;
import jp.co.telteno.android.bsreader.error.StoryException;
import jp.co.telteno.android.bsreader.gesture.ViewerGestureHandler;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.page.PageNavigator;
import jp.co.telteno.android.bsreader.page.PageTable;
import jp.co.telteno.android.bsreader.labels.ViewerImageId;
import jp.co.telteno.android.bsreader.cache.StreamController;
import jp.co.telteno.android.bsreader.stream.StreamLoader;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;

public class PageRenderer implements HeaderTables {
    private int contentIndex;
    private int baseScale;
    private int tableOffset;
    protected int pageCount;
    private int tileCount;
    private int pendingAction;
    public int entryCount;
    private int currentIndex;
    public int rowIndex;
    private boolean hasMoved;
    private long lastTickTime;
    private int bestIndex;
    private int bestOffset;
    private boolean hasPendingDraw;
    private int currentLayer;
    private boolean flipped;
    private boolean rightToLeft;
    private int actionArg;
    private int transitionMode;
    private int transitionProgress;
    private boolean busy;
    private int hitTileIndex;
    private boolean finished;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;
    private int actionType;
    private BookView renderer = null;
    private ErrorDialogController errorHandler = null;
    private ContentsFile settings = null;
    private PageNavigator book = null;
    private StreamLoader streamLoader = null;
    private StreamController animator = null;
    private DisplayLayout document = null;
    private ViewerGestureHandler bitmapCache = null;
    private HeaderCache downloadState = null;
    private SoundPlayer engine = null;
    private BlockReader listener = null;
    private PageTable bookmarks = null;
    public ZoomController zoomController = null;
    public ViewportFitter drawListener = null;
    private int[] viewBounds = new int[4];
    private int[] pageBounds = new int[4];
    private int[] boundsC = new int[4];
    private int[] boundsD = new int[4];
    private byte[] pageData = null;
    public boolean[] pageDone = null;
    private int[][] pageRects = null;
    private int[] pageIndices = null;
    private byte[] tileIds = null;
    private byte[] soundData = null;
    private byte[] compressedBuffer = null;
    private boolean forceRedraw = false;
    private boolean hasOffset = false;
    private int[] layerRects = null;
    private int[] columnOffsets = null;
    private int[] tileOffsets = null;
    public int[][] cellRects = null;
    private int[][] boundsTable = null;
    public boolean isDone = false;
    private boolean drawGrid = false;
    private boolean spreadMode = false;
    private int[] activeRect = null;
    private boolean hasPendingFrame = false;
    private int[] dirtyRect = null;
    private boolean autoAdvance = false;
    private boolean oversizedPage = false;
    private int curZoom = 100;
    private int maxZoom = 100;
    private int scrollY = 0;
    private int fitZoom = 100;
    private int[] backupRect = null;
    private int[] backupOffsets = null;
    private int[] backupBounds = null;
    private byte[] backupData = null;
    private byte[] backupHeader = null;

    /**
     * Holds the arguments that buildImage passes to buildParamEntry.
     */
    private class Chunk {
        public int pageIndex;
        public int length;
        public boolean compressed;
        public byte[] data;
        public int[] rect;

        public Chunk(int pageIndex, int length, byte[] data, boolean compressed, int[] rect) {
            this.pageIndex = pageIndex;
            this.length = length;
            this.data = data;
            this.compressed = compressed;
            this.rect = rect;
        }
    }

    private void onReset() {
    }

    private void applyPageFlags(int page, int flags) {
        if (page == 0) {
            boolean flag = (flags & 0x80) != 0;
            if (flag) {
                engine.reset();
            }
        } else {
            // Sound for later pages plays only when the previous page is already loaded.
            if (!isPageLoaded(page - 1)) return;
            // bit 0x10 means endless repeat, else the low nibble holds the repeat count minus one
            int repeat = (flags & 0x10) != 0 ? 255 : 1 + (flags & 0xf);
            // The sound bytes are descrambled in place before playing.
            ScrambleDecoder.descramble(settings, soundData, 0, 0, 4);
            boolean started = engine.play(soundData, repeat, false);
            if (started && engine.isSoundEnabled()) {
                engine.start();
            }
            // Dropped after one attempt whether or not playback started, so the same data is never
            // played twice.
            soundData = null;
        }
    }

    private void onRelease() {
    }

    private void drawOverlayTiles(int side, CanvasPainter canvas, boolean flag) {
        if (entryCount <= 0) return;
        if (isRowActive()) {
            int[] src = new int[4];
            int[] clip = new int[4];
            int[] ctx = new int[4];
            int[] pageRect = new int[4];
            ByteReader.copyRect(pageRect, boundsD);
            ByteReader.fillBackground(canvas, 0, 0, pageBounds[2], pageBounds[3], boundsC, pageBounds, viewBounds, flag);
            computeTileBounds(tileIds[rowIndex], src);
            mapRectToScreen(src, src, side);
            ByteReader.setRect(clip, 0, 0, pageRect[2], pageRect[3]);
            if (ByteReader.intersect(ctx, clip, src)) {
                // The tile frame is drawn in 255 when flipped and in 0 otherwise, and only where
                // the tile overlaps the view.
                int color = flipped ? 255 : 0;
                ByteReader.scaleRect(src, src, curZoom, 0);
                ByteReader.drawRectFrame(src, canvas, color, boundsC, pageBounds, flag);
            }
            ByteReader.drawOverlay(canvas, null, boundsC, pageBounds, viewBounds, flag, settings.isSpread());
        }
    }

    private void drawSlideRight(CanvasPainter canvas) {
        int[] rect = new int[4];
        int[] origin = new int[2];
        int splitX;
        // Clamped because the last step of continueTransition overshoots; without it splitX would
        // exceed the buffer width. Example: width 480, progress 240 gives splitX 230.
        if (transitionProgress > 500) transitionProgress = 500;
        splitX = (boundsC[2] * transitionProgress) / 500;

        ByteReader.setRect(rect, boundsC[2] - splitX, 0, splitX, boundsC[3]);
        ByteReader.setPoint(origin, 0, 0);
        ByteReader.drawImage(rect, document.nextPageImage, origin, canvas, boundsC, pageBounds, false);

        // The two strips always add up to the full buffer width, so together the next and current
        // images cover the screen with no gap or overlap.
        ByteReader.setRect(rect, 0, 0, boundsC[2] - splitX, boundsC[3]);
        ByteReader.setPoint(origin, splitX, 0);
        ByteReader.drawImage(rect, document.pageImage, origin, canvas, boundsC, pageBounds, false);
        renderer.setUpdate(true);
    }

    private boolean isPageDone() {
        if (bitmapCache.isScrolling()) return false;
        // While a dialog is open, pending flips are discarded rather than kept for later.
        if (renderer.dialogController.isShowing()) {
            bitmapCache.flipForward = false;
            bitmapCache.flipBackward = false;
            return false;
        }
        if (!bitmapCache.flipForward && !bitmapCache.flipBackward) {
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
            if (PageTable.isUnavailable(bookmarks)) {
                reloadCurrentPage();
            } else {
                resetScroll();
                if (bitmapCache.flipForward) {
                    if (!downloadPage()) {
                        // When no earlier chapter loaded, a slide is still played as feedback; its
                        // direction swaps for right-to-left books.
                        transitionMode = 2;
                        if (rightToLeft) {
                            transitionMode = 1;
                        }
                    }
                } else if (!goToNextPage()) {
                    transitionMode = 1;
                    if (rightToLeft) {
                        transitionMode = 2;
                    }
                }
            }
            // Both flip requests are cleared whichever branch ran, so one gesture triggers at most
            // one page change.
            bitmapCache.flipForward = false;
            bitmapCache.flipBackward = false;
        }
        return continueTransition();
    }

    private boolean isTileHit(int index) {
        return loadPageData(index, 12);
    }

    private void scaleToPage(int[] src, int[] dst, int cellIndex) {
        // Undoes the base scale and adds the cell origin, e.g. x 300 at baseScale 150 becomes 200
        // plus the cell's left edge. baseScale must be non-zero.
        dst[0] = (src[0] * 100) / baseScale + pageRects[cellIndex][0];
        dst[1] = (src[1] * 100) / baseScale + pageRects[cellIndex][1];
    }

    private void drawSlideLeft(CanvasPainter canvas) {
        int[] rect = new int[4];
        int[] origin = new int[2];
        int splitX;
        if (transitionProgress > 500) transitionProgress = 500;
        splitX = (boundsC[2] * transitionProgress) / 500;

        ByteReader.setRect(rect, 0, 0, splitX, boundsC[3]);
        ByteReader.setPoint(origin, boundsC[2] - splitX, 0);
        ByteReader.drawImage(rect, document.nextPageImage, origin, canvas, boundsC, pageBounds, false);

        ByteReader.setRect(rect, splitX, 0, boundsC[2] - splitX, boundsC[3]);
        ByteReader.setPoint(origin, 0, 0);
        ByteReader.drawImage(rect, document.pageImage, origin, canvas, boundsC, pageBounds, false);
        renderer.setUpdate(true);
    }

    private boolean continueTransition() {
        if (transitionMode == 0) return false;
        if (transitionProgress >= 500) {
            transitionMode = 0;
            setPaused(true);
            bitmapCache.setTouchEnabled(true);
            return false;
        }
        // Touch input is disabled only on the first frame and re-enabled only when progress
        // reaches 500, so a gesture cannot start a second transition mid-slide.
        if (transitionProgress == 0) {
            bitmapCache.setTouchEnabled(false);
            setPaused(false);
        }
        // Each step adds 120, so frames draw at 120, 240, 360, 480 and 600 (clamped to 500 when
        // drawing); the next call sees 500 and ends the transition, giving five frames.
        transitionProgress += 120;
        if (transitionMode == 1) {
            handleEvent(document.screenCanvas);
        } else if (transitionMode == 2) {
            dispatchEvent(document.screenCanvas);
        }
        return true;
    }

    private boolean createBuffers() {
        boolean created = false;
        try {
            // Collects garbage before each pair of full-screen allocations. pageImage is filled
            // from the old screenImage before that image is released, so the old content is kept
            // across the resize.
            System.gc();
            document.nextPageImage = BitmapImage.create(boundsC[2], boundsC[3]);
            document.nextPageCanvas = document.nextPageImage.getPainter();
            document.pageImage = BitmapImage.create(boundsC[2], boundsC[3]);
            document.pageCanvas = document.pageImage.getPainter();
            if (book != null && book.getMode() != 0) {
                ByteReader.drawScaledImage(document.pageCanvas, document.pageImage, document.screenImage, boundsC, null, 100.0F, true, false);
            } else {
                renderer.drawBackground(document.pageCanvas, boundsC, pageBounds, false);
            }
            document.screenImage = null;
            document.screenCanvas = null;
            System.gc();
            document.screenImage = BitmapImage.create(boundsC[2], boundsC[3]);
            document.screenCanvas = document.screenImage.getPainter();
            ByteReader.drawImage(null, document.pageImage, null, document.screenCanvas, boundsC, pageBounds, false);
            created = true;
        } catch (Exception e) {
            // allocation failed; report false
        }
        return created;
    }

    private int readPageOffset() {
        return readEntryOffset(12);
    }

    private void drawSlideDown(CanvasPainter canvas) {
        int[] rect = new int[4];
        int[] origin = new int[2];
        int splitY;
        if (transitionProgress > 500) transitionProgress = 500;
        splitY = (boundsC[3] * transitionProgress) / 500;

        ByteReader.setRect(rect, 0, boundsC[3] - splitY, boundsC[2], splitY);
        ByteReader.setPoint(origin, 0, 0);
        ByteReader.drawImage(rect, document.nextPageImage, origin, canvas, boundsC, pageBounds, false);

        ByteReader.setRect(rect, 0, 0, boundsC[2], boundsC[3] - splitY);
        ByteReader.setPoint(origin, 0, splitY);
        ByteReader.drawImage(rect, document.pageImage, origin, canvas, boundsC, pageBounds, false);
        renderer.setUpdate(true);
    }

    private boolean reloadForZoom() {
        drawGrid = hasFinishedTile();
        oversizedPage = false;
        // Example: a 1200x1600 image (1,920,000 px) against a 720x1280 view (921,600 px) counts as
        // oversized when the grid is drawn.
        int imageArea = settings.getImageWidth() * settings.getImageHeight();
        int viewArea = viewBounds[2] * viewBounds[3];
        if (drawGrid && imageArea > viewArea) {
            oversizedPage = true;
        }
        int scaleIndex = findNearestScale(curZoom);
        int zoom = 100;
        int scale;
        if (scaleIndex != -1) {
            scale = bookmarks.getScale(scaleIndex);
            if (!loadPageWithGate(bookmarks.getContentIndex(contentIndex, scaleIndex + 1), false)) {
                // If the scaled content cannot be loaded, fall back to the base content at 100%;
                // only if that also fails does the whole reload fail.
                if (!loadPageWithGate(contentIndex, true)) {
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
            if (scaleIndex != -1 && !loadPageWithGate(contentIndex, true)) {
                return false;
            }
            zoom = scale;
        } else {
            // Copies pageData and the first cell and bounds rectangles before loadPageWithGate
            // replaces them, so applyFit can work from the earlier layout.
            backupData = null;
            System.gc();
            byte[] data = pageData;
            backupData = new byte[data.length];
            System.arraycopy(data, 0, backupData, 0, data.length);
            ByteReader.copyRect(backupRect, cellRects[0]);
            ByteReader.copyRect(backupBounds, boundsTable[0]);
            for (int i = 0; i < tileCount; i++) {
                backupOffsets[i] = tileOffsets[i];
            }
            if (scaleIndex != -1 && !loadPageWithGate(contentIndex, true)) {
                return false;
            }
            if (!drawListener.applyFit(backupRect)) {
                loadFirstBitmap();
            } else {
                zoom = scale;
            }
        }
        // Stays 100 unless the scaled content was kept.
        fitZoom = zoom;
        return true;
    }

    private boolean computeTileBounds(int tileIndex, int[] rect) {
        return readBounds(tileIndex, rect, 12);
    }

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
        // Returns the page index plus one, so 0 means no page was found.
        return found + 1;
    }

    private void drawSlideUp(CanvasPainter canvas) {
        int[] rect = new int[4];
        int[] origin = new int[2];
        int splitY;
        if (transitionProgress > 500) transitionProgress = 500;
        splitY = (boundsC[3] * transitionProgress) / 500;

        ByteReader.setRect(rect, 0, 0, boundsC[2], splitY);
        ByteReader.setPoint(origin, 0, boundsC[3] - splitY);
        ByteReader.drawImage(rect, document.nextPageImage, origin, canvas, boundsC, pageBounds, false);

        ByteReader.setRect(rect, 0, splitY, boundsC[2], boundsC[3] - splitY);
        ByteReader.setPoint(origin, 0, 0);
        ByteReader.drawImage(rect, document.pageImage, origin, canvas, boundsC, pageBounds, false);
        renderer.setUpdate(true);
    }

    private void preloadResources() {
        // Skipped when flag 3 is consumed or the layout is not a spread.
        if (book != null && book.consumeFlag(3)) return;
        if (!settings.isSpread()) return;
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
        // A NullPointerException while preparing these four images is swallowed and the method
        // returns normally; the ten above have no such guard.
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
        return downloadState.buildParamEntry(chunk.pageIndex, chunk.length, chunk.data, chunk.compressed, chunk.rect);
    }

    private boolean loadPageData(int index, int table) {
        // Cleared first so a failed lookup leaves bestIndex, bestOffset and currentLayer at 0
        // rather than values from the previous entry.
        bestIndex = 0;
        bestOffset = 0;
        currentLayer = 0;
        int pos = findPageOffset(index, table);
        if (pos == 0) return false;
        bestIndex = ByteReader.readByte(pageData, pos + 8);
        bestOffset = ByteReader.readByte(pageData, pos + 9);
        if (settings.getViewerMode() == 3) {
            if (settings.isAtLeast(3, 1)) {
                currentLayer = ByteReader.readByte(pageData, pos + 10);
            }
            if (settings.isAtLeast(4, 0)) {
                // From 4.0 the byte at +11 supplies the high byte, e.g. bytes read as 52 and 1
                // give 52 | 256 = 308.
                bestOffset |= ByteReader.readByte(pageData, pos + 11) << 8;
            }
            if (settings.isAtLeast(5, 0)) {
                BlockReader reader = listener;
                if (reader != null) {
                    reader.readHeader(pos, pageData);
                    notifyRenderStart();
                }
            }
        }
        return true;
    }

    private void prefetchPage() {
        int[] coords = new int[2];
        // Toggles between slots 0 and 1: the prefetched page goes in the slot not currently shown.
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
            // Marks the slot empty when there is no page to prefetch, so it is not drawn with
            // stale contents.
            pageDone[target] = false;
        }
    }

    private void reloadPage(int index) {
        showSegmentText(index);
    }

    private void ensureScaledImage(int imageId) {
        if (document.iconImages[1][imageId] == null) {
            // Slot 1 is filled on first use with the slot 0 image rotated by 270 degrees and then
            // reused.
            BitmapImage rotated = BitmapImage.rotateImage(document.iconImages[0][imageId], 270.0f);
            document.iconImages[1][imageId] = rotated;
        }
    }

    private boolean setPage(int index, boolean reset) {
        if (!loadPageWithGate(index, reset)) return false;
        hasMoved = isBufferReady();
        // The zoom and tile state return to their defaults when the table is unavailable, as well
        // as when a reset is asked for.
        if (PageTable.isUnavailable(bookmarks) || reset) {
            fitZoom = 100;
            resetTileState();
            drawGrid = hasFinishedTile();
        }
        return true;
    }

    /**
     * Two-level lookup: the int at tableOffset + offset is a position relative to tableOffset, and
     * the int found there is returned (findPageOffset treats it as the entry count). Returns 0
     * when either level is 0.
     */
    private int readEntryOffset(int offset) {
        if (tableOffset == 0) return 0;
        int pos = tableOffset + ByteReader.readInt(pageData, offset + tableOffset);
        if (pos == 0) return 0;
        return ByteReader.readInt(pageData, pos);
    }

    private int computePagePosition(int[] position, int side) {
        int[] dst = new int[4];
        int pageIdx = pageIndices[side];
        if (findEntryOffset(pageIdx) != 0) {
            placeAt(pageIdx, dst);
        } else {
            loadRectEntry(pageIdx, dst);
            ZoomController.moveAndRestore(dst, boundsC, maxZoom, curZoom);
        }
        ByteReader.copyPoint(position, pageRects[side]);
        int[] clip = new int[4];
        ByteReader.copyRect(clip, boundsD);
        clipRect(cellRects[0], clip, dst, dst);
        alignRect(dst, clip);
        // Each step moves one view size minus 10 pixels, so successive views overlap by 10; e.g. a
        // 480-wide view advances 470.
        int dx = clip[2] - 10;
        int dy = clip[3] - 10;
        // Once the view's right edge reaches the page's right edge it returns to the left edge and
        // moves up one step, or to the previous page when already at the top.
        if (position[0] + clip[2] >= dst[0] + dst[2]) {
            if (position[1] <= dst[1]) {
                // Returns 0 from the first page; otherwise the result is the page index plus one.
                if (pageIdx == 0) return 0;
                pageIdx--;
                if (findEntryOffset(pageIdx) != 0) {
                    placeAt(pageIdx, dst);
                } else {
                    loadRectEntry(pageIdx, dst);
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
                // The last step right is shortened so the view's right edge lines up with the
                // page's; a page narrower than the view stays at its left edge.
                position[0] = (dst[2] >= clip[2]) ? dst[0] + dst[2] - clip[2] : dst[0];
            } else {
                position[0] = position[0] + dx;
            }
        }
        clipRect(cellRects[0], clip, position, position);
        alignRect(position, clip);
        return pageIdx + 1;
    }

    private int findPageOffset(int index, int table) {
        if (tableOffset == 0) return 0;
        int pos = tableOffset + ByteReader.readInt(pageData, table + tableOffset);
        if (pos == 0) return 0;
        // The first int of the table is its entry count; an index at or past it yields 0, the same
        // value as "no table", so callers cannot tell the two apart.
        if (ByteReader.readInt(pageData, pos) <= index) return 0;
        // entry size grows with the format version
        int stride = 10;
        if (settings.getViewerMode() == 3) {
            if (settings.isAtLeast(5, 0)) {
                stride = 14;
            } else if (settings.isAtLeast(4, 0)) {
                stride = 12;
            } else if (settings.isAtLeast(3, 1)) {
                stride = 11;
            }
        }
        return pos + 4 + stride * index;
    }

    private boolean downloadPage() {
        boolean result = false;
        bitmapCache.setTouchEnabled(false);
        if (contentIndex > 0) {
            renderer.setRotationWaitProcess(true);
            int idx = contentIndex - 1;
            // The spread mode is saved here and restored after the new chapter is laid out, since
            // the steps in between may change it.
            boolean spread = spreadMode;
            int status = animator.checkChapter(idx, true);
            // Status 0 means details must be fetched first and 1 goes straight to rendering; any
            // other value is reported as an error.
            if (status != 0 && status != 1) {
                errorHandler.handleError(new StoryException(status));
                renderer.setRotationWaitProcess(false);
                return false;
            }
            boolean loaded = true;
            try {
                if (status == 0) {
                    renderer.setWaiting(true);
                    if (!animator.getChapterDetail(idx, true)) {
                        bitmapCache.setTouchEnabled(true);
                        renderer.setRotationWaitProcess(false);
                        loaded = false;
                    }
                }
            } finally {
                // In finally so the waiting indicator clears even if fetching the details throws.
                renderer.setWaiting(false);
            }
            if (!loaded) {
                return false;
            }
            if (!startRender(idx)) {
                errorHandler.handleError(new StoryException(ErrorCodes.ERRCODE_DL));
                renderer.setRotationWaitProcess(false);
                return false;
            }
            if (bitmapCache.flipForward) {
                // Forward flips open the previous chapter at its first page; backward flips open
                // it at its last page.
                layoutPage(currentIndex, 0, 1);
            } else {
                layoutPage(currentIndex, pageCount - 1, -1);
                // When zoomed in, the layout moves to the page found by findBoundaryPage from the
                // current position rather than the plain last page.
                if (maxZoom > curZoom) {
                    int[] pageRect = new int[2];
                    ByteReader.copyPoint(pageRect, pageRects[currentIndex]);
                    int targetPage = findBoundaryPage(pageCount - 1, pageRect, 1);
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
            if (bitmapCache.flipForward) {
                canLoadNext();
            }
            renderer.setRotationWaitProcess(false);
        } else {
            // At the first chapter, move to the previous book and select its last page; result is
            // true whether or not that move happened.
            if (book != null && book.getCurrentPage() > 0) {
                jumpToLink(0, true);
                if (book.navigate(2)) {
                    downloadState.setEnabled(false);
                    selectPage(getPageCount() - 1, false);
                    autoAdvance = true;
                }
            } else {
                selectNextPage();
            }
            result = true;
        }
        setLoading(true);
        bitmapCache.setTouchEnabled(true);
        return result;
    }

    private void resetState() {
        advanceScroll();
    }
}
