package jp.co.telteno.android.bsreader.viewer3;

import android.app.KeyguardManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.telteno.android.bsreader.bookmark.BookmarkEntry;
import jp.co.telteno.android.bsreader.cache.BlockReader;
import jp.co.telteno.android.bsreader.cache.StreamController;
import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.DialogHandler;
import jp.co.telteno.android.bsreader.dialog.HeaderCache;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.SoundPlayer;
import jp.co.telteno.android.bsreader.error.ErrorCode;
import jp.co.telteno.android.bsreader.error.ErrorDialogController;
import jp.co.telteno.android.bsreader.error.StoryException;
import jp.co.telteno.android.bsreader.gesture.TouchPoint;
import jp.co.telteno.android.bsreader.gesture.ViewerGestureHandler;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.page.PageNavigator;
import jp.co.telteno.android.bsreader.page.PageTable;
import jp.co.telteno.android.bsreader.view.BookActivity;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;

public class PageRenderer implements HeaderTables {
    private static Method rotationMethod;
    private int currentPage;
    private int pageCount;
    private boolean flipPhase;
    private int dirtyCounter;
    private int pendingAction3;
    private int pendingAction2;
    private int headerOffset;
    private int headerLength;
    private int tileColumns;
    private int tileRows;
    public int entryCount;
    private int currentIndex;
    public int selectedIndex;
    private int hitIndex;
    private boolean animating;
    protected boolean dirty;
    protected int animStep;
    private boolean bufferReady;
    private long lastTickTime;
    private int bestIndex;
    private int bestOffset;
    private boolean fitToWidth;
    private int currentLayer;
    private int delayCounter;
    private boolean hasPendingFrame;
    private boolean hasPendingFrame2;
    private int baseScale;
    private long lastDrawTime;
    private int borderWidth;
    private int pendingDirection;
    private boolean busy2;
    private int hitTileIndex;
    private boolean hasMoved;
    private int actionType;
    private int direction;
    private BookView renderer = null;
    private BookActivity activityContext = null;
    private ErrorDialogController errorHandler = null;
    private ContentsFile settings = null;
    private PageNavigator bookNav = null;
    private BlockReader streamReader = null;
    private StreamController pagePrefetch = null;
    private DisplayLayout document = null;
    private ViewerGestureHandler bitmapCache = null;
    private DialogHandler inputHandler = null;
    private HeaderCache downloadState = null;
    private SoundPlayer engine = null;
    private RenderListener listener = null;
    private PageTable bookmarks = null;
    public ZoomController scrollCtrl = null;
    public ViewportFitter drawListener = null;
    private int[] canvasRect = new int[4];
    private int[] boundsC = new int[4];
    private int[] viewRect = new int[4];
    private int[] boundsD = new int[4];
    private byte[] pageData = null;
    public boolean[] loadFlag = null;
    private int[][] pageRect = null;
    private int[][] backPageMap = null;
    private int[] validFlag = null;
    private byte[] loadPageRect = null;
    private byte[] colStates = null;
    private int byteCount = 0;
    private byte[] chunkData = null;
    private byte[] compressedBuffer = null;
    private boolean forceRedraw = false;
    public int[] focusPoint = null;
    private int[] centerPoint = null;
    private int[] layerOffsets = null;
    private int[] layerRects = null;
    private int[] lastRect = null;
    public int[][] cellRects = null;
    private int[] tilePosition = null;
    private int[] tileOrigin = null;
    public boolean isDone = false;
    private boolean actionTaken = false;
    private boolean drawBorder = false;
    private boolean transitionStarted = false;
    private short[] cellSides = null;
    private int[] dirtyRect = null;
    private boolean autoAdvance = false;
    private boolean drawGrid = false;
    private boolean doubleBuffered = false;
    private int curZoom = 100;
    private int maxZoom = 100;
    private int lastIndex = 0;
    private int lastTapIndex = 0;
    private int fitZoom = 100;
    private int[] backupIndices = null;
    private int[] backupOffsets = null;
    private byte[] backupData = null;

    public boolean isCurrentBitmapValid() {
        return PageTable.isValid(this.bookmarks);
    }

    /**
     * bookmarks and fitZoom are cleared even when loading cannot start and false is returned.
     */
    protected boolean startRender(int pageIndex) {
        this.bookmarks = null;
        this.fitZoom = 100;
        if (!canStartLoad(pageIndex)) {
            return false;
        }
        this.bufferReady = isBufferReady();
        resetTileState();
        this.currentIndex = 0;
        this.loadFlag[1] = false;
        this.loadFlag[0] = false;
        ByteReader.fillBytes(this.compressedBuffer, 0, 108);
        setDirty(false);
        this.hasMoved = false;
        this.currentPage = pageIndex;
        this.isDone = false;
        // Setting the tile position to (0, 0) and the step to 0 makes decodeTiles start over at
        // the first tile.
        ByteReader.setPoint(this.tilePosition, 0, 0);
        this.dirtyCounter = 0;
        this.pendingAction3 = 0;
        this.pendingAction2 = 0;
        if (!isFirstLoad()) {
            // A failed first-load check is reported but does not stop the render, and true is
            // still returned.
            this.errorHandler.handleError(new StoryException(ErrorCode.ERRCODE_CREATEIMAGE));
        }
        this.lastTickTime = 0L;
        if (this.listener != null) {
            notifyRenderStart();
        }
        return true;
    }

    public void swapBuffers() {
        int i = this.currentIndex;
        ByteReader.copyPoint(this.focusPoint, this.pageRect[i]);
        // i ^ 1 picks the other of the two page slots: 0 pairs with 1, and 1 with 0.
        ByteReader.copyPoint(this.centerPoint, this.pageRect[i ^ 1]);
        applyOffset(this.focusPoint, this.layerOffsets, i);
        applyOffset(this.centerPoint, this.layerRects, i);
        ByteReader.copyPoint(this.lastRect, this.layerOffsets);
    }

    public boolean tryRotate() {
        // A suspended renderer has its rotation flag cleared first, so a stale flag cannot block a
        // new rotation.
        if (this.renderer.isSuspending()) {
            this.renderer.setRotationExec(false);
        }
        if (this.renderer.isRotationWaitProcess() || this.renderer.isRotationExec()) {
            return false;
        }
        this.renderer.setRotationExec(true);
        setRendering(true);
        return true;
    }

    public int getPageIndex() {
        return this.currentPage;
    }

    public void rotateToNextOrientation() {
        boolean isChanged = this.document.onOrientationChanged(this.activityContext, this.settings);
        if (isChanged) {
            if (this.renderer.isSuspending()) {
                this.renderer.setRotationExec(false);
            }
            // rotationStart is true only around the setLoading and setRendering calls. handleTick
            // returns early while it is set.
            this.renderer.setRotationExec(true);
            this.renderer.setRotationStart(true);
            setLoading(false);
            setRendering(false);
            this.renderer.setRotationStart(false);
        }
    }

    public boolean advanceLoad() {
        // drawBorder toggles between two phases. The first starts loading, and the second begins
        // the transition once the buffer is not ready.
        if (!this.drawBorder) {
            if (!this.settings.needsConversion() && canLoadNext()) {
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

    protected boolean handleTick() {
        if (isAtFirstPage() && !tryRotate()) {
            return false;
        }
        if (!this.renderer.isRotationExec()) {
            return false;
        }
        // While a rotation is starting, the tick is consumed without doing the remaining work.
        if (this.renderer.isRotationStart()) {
            return true;
        }
        this.bitmapCache.cancelGesture();
        this.hitTileIndex = findNextScale(this.curZoom);
        if (this.hitTileIndex >= 0) {
            this.streamReader.setEnabled(false);
            selectTile(this.hitTileIndex);
            this.borderWidth = 0;
            this.hitTileIndex = -1;
            int lastpage = getPageCount() - 1;
            // Process kinds 6 and 36 both reselect the last page after a scale step.
            if (this.renderer.getProcessKind(lastpage) == 6) {
                selectPage(lastpage, false);
            }
            if (this.renderer.getProcessKind(lastpage) == 36) {
                selectPage(lastpage, false);
            }
        }
        if (this.busy2 && this.actionType == 9 && this.engine.isBacklightEnabled()) {
            ByteReader.copyBitmap(this.document.baseBitmap, this.document.sideCanvas, this.viewRect, this.boundsC);
        }
        this.bitmapCache.resetAndSetTouch(true);
        this.renderer.waitUntilUpdated();
        this.renderer.setRotationMenu(-1);
        this.renderer.setRotationExec(false);
        // The short pause after clearing the rotation flag ignores interruption.
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        return true;
    }

    public void refreshTiles() {
        ByteReader.fillRect(null, this.document.thumbCanvas, this.baseScale, this.viewRect, this.boundsC, false);
        ByteReader.fillRect(null, this.document.baseCanvas, this.baseScale, this.viewRect, this.boundsC, false);
    }

    public void drawLayer(CanvasPainter canvas1, int pos) {
        if (this.settings.isSpread()) {
            // Spread mode draws rotated 180 degrees about the canvas centre. restoreState must
            // stay paired with this rotation.
            canvas1.rotateCanvas(180.0f, this.canvasRect[2] / 2, this.canvasRect[3] / 2);
        }
        this.scrollCtrl.drawZoomButtons(canvas1, pos);
        if (this.settings.isSpread()) {
            canvas1.restoreState();
        }
    }

    public void drawOverlay(CanvasPainter canvas1, int index) {
        if (this.settings.isSpread()) {
            canvas1.rotateCanvas(180.0f, this.canvasRect[2] / 2, this.canvasRect[3] / 2);
        }
        ByteReader.drawBitmap(null, this.document.baseBitmap, null, canvas1, this.viewRect, this.boundsC, true);
        drawBackground(canvas1, index);
        if (!this.renderer.isRotationExec()) {
            drawPages(this.currentIndex, canvas1, true);
            drawOverlayTiles(this.currentIndex, canvas1, true);
        }
        if (this.settings.isSpread()) {
            canvas1.restoreState();
        }
    }

    protected boolean decodeChunk(boolean rebuild) {
        return decodeTiles(this.backupData, this.backupIndices, this.backupOffsets, rebuild);
    }

    public void drawHitTarget(CanvasPainter canvas, int pos) {
        // Nothing is drawn unless busy2 is set or actionType is 12 or 14.
        if (!this.busy2 && this.actionType != 12 && this.actionType != 14) {
            return;
        }
        if (this.settings.isSpread()) {
            canvas.rotateCanvas(180.0f, this.canvasRect[2] / 2, this.canvasRect[3] / 2);
        }
        if (this.actionType == 1 || this.actionType == 2 || this.actionType == 3 || this.actionType == 4 || this.actionType == 8 || this.actionType == 9 || this.actionType == 10 || this.actionType == 11) {
            int[] offsets = new int[2];
            if (this.settings.isSpread()) {
                // The bitmap shifts by twice the direction, along x in spread mode and along y
                // otherwise.
                ByteReader.setPoint(offsets, this.direction * 2, 0);
            } else {
                ByteReader.setPoint(offsets, 0, this.direction * 2);
            }
            // The second flip phase uses the side bitmap when a side canvas exists. Otherwise it
            // fills with a flat colour.
            if (!this.flipPhase) {
                ByteReader.drawBitmap(null, this.document.baseBitmap, offsets, canvas, this.viewRect, this.boundsC, true);
            } else if (this.document.sideCanvas != null) {
                ByteReader.drawBitmap(null, this.document.sideBitmap, offsets, canvas, this.viewRect, this.boundsC, true);
            } else {
                ByteReader.fillRect(null, canvas, 8421504, this.viewRect, this.boundsC, true);
            }
        } else {
            ByteReader.drawBitmap(null, this.document.baseBitmap, null, canvas, this.viewRect, this.boundsC, true);
        }
        if (this.settings.isSpread()) {
            canvas.restoreState();
        }
    }

    /* Decodes the image one tile per call: step 0 reads the tile's offsets, step 1 decodes it,
       step 2 draws it onto the overlay canvas and advances to the next tile. Step 99 means failure. */
    protected boolean decodeTiles(byte[] data, int[] imageRect, int[] tileSize, boolean notify) {
        if (this.isDone) {
            return true;
        }
        // dirtyCounter is the step of the per-tile cycle. 99 is terminal: every later call returns
        // false until startRender resets the step to 0.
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
                    ByteReader.setRect(srcRect, 0, 0, this.document.tileBitmap.getWidth(), this.document.tileBitmap.getHeight());
                    ByteReader.drawBitmap(null, this.document.tileBitmap, this.tileOrigin, this.document.overlayCanvas, srcRect, imageRect, false);
                    BitmapImage decoded = this.document.tileBitmap;
                    if (decoded != null) {
                        decoded.recycle2();
                        this.document.tileBitmap = null;
                    }
                    int[] position = this.tilePosition;
                    // Advance row-major. Past the last column, wrap to column 0 of the next row.
                    // Reaching row tileRows marks the whole image done.
                    if (position[0] + 1 < this.tileColumns) {
                        position[0]++;
                    } else {
                        position[0] = 0;
                        position[1]++;
                    }
                    // onTileDecoded runs once per tile, and once more after the last tile once
                    // isDone is set.
                    onTileDecoded(notify);
                    if (this.tilePosition[1] >= this.tileRows) {
                        this.isDone = true;
                        onTileDecoded(notify);
                    }
                    // Back to step 0, so the next call reads the offsets of the tile just
                    // selected.
                    this.dirtyCounter = 0;
                    this.pendingAction3 = 0;
                    this.pendingAction2 = 0;
                    System.gc();
                    return true;
                } catch (Exception e) {
                    this.isDone = false;
                    tile = this.document.tileBitmap;
                    if (tile == null) {
                        this.dirtyCounter = 99;
                        return false;
                    }
                }
            } else {
                try {
                    System.gc();
                    // The decode buffer is the shared prefix followed by this tile's bytes. With
                    // no prefix, only the tile's bytes are copied.
                    int prefixLength = this.headerLength;
                    int total = this.pendingAction2 + prefixLength;
                    byte[] buffer = new byte[total];
                    if (prefixLength > 0) {
                        System.arraycopy(data, this.headerOffset, buffer, 0, prefixLength);
                    }
                    System.arraycopy(data, this.pendingAction3, buffer, this.headerLength, this.pendingAction2);
                    // Decoding returns false even on success. Only step 2, which draws the tile,
                    // reports progress.
                    this.document.tileBitmap = BitmapImage.decode(buffer, 0, total);
                    this.dirtyCounter++;
                    return false;
                } catch (Exception e) {
                    this.isDone = false;
                    tile = this.document.tileBitmap;
                    if (tile == null) {
                        this.dirtyCounter = 99;
                        return false;
                    }
                }
            }
            // A failed step with a decoded tile still held recycles it, then falls through to the
            // terminal step 99.
            tile.recycle2();
            this.document.tileBitmap = null;
        } else {
            try {
                int tileWidth = tileSize[0];
                int tileHeight = tileSize[1];
                // Ceiling division, so a partial tile at the right or bottom edge still counts.
                // For example, a width of 1000 with 256-wide tiles gives (1000 + 255) / 256 = 4
                // columns.
                this.tileColumns = (imageRect[2] + tileWidth - 1) / tileWidth;
                this.tileRows = (imageRect[3] + tileHeight - 1) / tileHeight;
                // Entry 0 of the offset table is a shared prefix offset. When it is nonzero, its
                // length is entry 1 minus entry 0, and that prefix is put in front of every tile's
                // bytes before decoding.
                int firstOffset = this.headerOffset = readOffset(data, 0, 0);
                this.headerLength = 0;
                if (firstOffset != 0) {
                    this.headerLength = readOffset(data, 0, 1) - this.headerOffset;
                }
                int[] position = this.tilePosition;
                // Tiles are numbered row-major, and tile n's bytes run from entry n+1 to entry
                // n+2. For example, with 4 columns, position (1, 2) is tile 9, so it reads entries
                // 10 and 11.
                int tileIndex = position[0] + position[1] * this.tileColumns;
                this.pendingAction3 = readOffset(data, 0, tileIndex + 1);
                this.pendingAction2 = readOffset(data, 0, tileIndex + 2) - this.pendingAction3;
                ByteReader.setPoint(this.tileOrigin, tileWidth * this.tilePosition[0], tileHeight * this.tilePosition[1]);
                this.dirtyCounter++;
                return false;
            } catch (Exception e) {
                this.isDone = false;
            }
        }
        this.dirtyCounter = 99;
        return false;
    }

    public void computeTileRect(int page, int[] bitmapRect, int[] resultRect) {
        int[] newbmp = new int[4];
        int[] rect2 = new int[2];
        ByteReader.copyPoint(rect2, bitmapRect);
        // The offset is shifted for the page and zoom, then clipped against cellRects[0] and the
        // unscaled view before alignment.
        ZoomController.shiftOffset(rect2, this.viewRect, page, this.maxZoom);
        ByteReader.unscaleRect(newbmp, this.viewRect, this.maxZoom, 0);
        clipRect(this.cellRects[0], newbmp, rect2, rect2);
        alignRect(rect2, newbmp);
        ByteReader.copyPoint(resultRect, rect2);
    }

    public void drawPage(CanvasPainter canvas1, int pos) {
        if (this.settings.isSpread()) {
            canvas1.rotateCanvas(180.0f, this.canvasRect[2] / 2, this.canvasRect[3] / 2);
        }
        ByteReader.drawBitmap(null, this.document.baseBitmap, null, canvas1, this.viewRect, this.boundsC, true);
        drawBackground(canvas1, pos);
        if (this.settings.isSpread()) {
            canvas1.restoreState();
        }
        drawDebugInfo(canvas1);
    }

    protected boolean loadLayerBitmap() {
        if (this.document.topBitmap != null) {
            this.document.topBitmap.recycle2();
            this.document.topCanvas = null;
        }
        // colStates maps the selected entry to a cellRects row, which sets the size of the layer
        // bitmap.
        byte sizeIndex = this.colStates[this.selectedIndex];
        int width = this.cellRects[sizeIndex][2];
        int height = this.cellRects[sizeIndex][3];
        System.gc();
        this.document.topBitmap = BitmapImage.createBlank(width, height);
        this.document.topCanvas = this.document.topBitmap.getPainter();
        boolean loadResult = drawTiles(this.document.topCanvas, this.document.topBitmap, sizeIndex);
        if (!loadResult) {
            if (this.document.topBitmap != null) {
                this.document.topBitmap.recycle2();
                this.document.topCanvas = null;
            }
        }
        return loadResult;
    }

    public int getZoomLevel() {
        return this.curZoom;
    }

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
            }
        } else {
            // A successful full draw marks the image done, so decodeTiles returns true at once
            // afterwards.
            this.isDone = true;
        }
        return loadResult;
    }

    protected void applyOffset(int[] point, int[] output, int index) {
        mapCoordinate(point, output);
        // The point is mapped first, then made relative to the backPageMap origin of the given
        // page slot.
        output[0] = output[0] - this.backPageMap[index][0];
        output[1] = output[1] - this.backPageMap[index][1];
    }

    public int findHitTarget(TouchPoint point, boolean isBack) {
        int[] tileRect = new int[4];
        int pos = this.selectedIndex;
        if (!isRowStateSet(pos)) {
            pos = this.selectedIndex;
            // An unset selected row returns 20 only when another entry follows, and selectedIndex
            // is left unchanged.
            if (pos + 1 < this.entryCount) {
                return 20;
            }
        } else {
            int[] clipRect = new int[4];
            ByteReader.copyRect(clipRect, this.boundsD);
            // Besides hit testing, this loop notes the first unset row after selectedIndex. pos
            // moves only while it still equals selectedIndex, so later unset rows leave it alone.
            for (int i = 0; i < this.entryCount; i++) {
                if (isRowStateSet(i)) {
                    byte mappedIndex = this.loadPageRect[i];
                    computeTileBounds(mappedIndex, tileRect);
                    mapRectToScreen(tileRect, tileRect, this.currentIndex);
                    if (ByteReader.intersectRect(tileRect, clipRect, tileRect)) {
                        // Tile bounds are clipped in unscaled coordinates, then scaled by curZoom
                        // before being compared against the touch point.
                        ByteReader.scaleRect(tileRect, tileRect, this.curZoom, 0);
                        if (point.contains(tileRect, this.boundsC) && isTileHit(mappedIndex)) {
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
        // Stepping to the unset row leaves selectedIndex one before it, and code 20 is returned.
        // With nothing to step to, the BACK menu code is returned instead.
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

    public void handleSelection(BookmarkEntry entry) {
        int result;
        // The current viewport is saved as a record before the bookmark entry or latest state is
        // applied.
        if (this.bookNav != null) {
            jumpToLink(0, true);
        }
        if (entry == null) {
            result = this.downloadState.applyLatest();
        } else {
            if (this.downloadState.applyEntry(entry)) {
                result = 0;
            } else {
                result = 1;
            }
        }
        // Result 1 means the entry was not applied. autoAdvance is set only when navigate(4)
        // succeeds. Results other than 0 and 1 change nothing.
        if (result == 1) {
            if (this.bookNav.navigate(4)) {
                this.downloadState.setEnabled(false);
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

    public boolean hitTestPages(boolean isBack, boolean probeOnly) {
        int[] tileRect = new int[4];
        int[] tempRect = new int[4];
        int[] clipRect = new int[4];
        this.animating = isBack;
        int[] maxZoomRect = new int[4];
        ByteReader.copyRect(maxZoomRect, this.boundsD);
        ByteReader.setRect(clipRect, 0, 0, maxZoomRect[2], maxZoomRect[3]);
        mapRectToPage(clipRect, clipRect, this.currentIndex);
        // Hits from the previous call are discarded before counting, so entryCount and
        // selectedIndex always describe this pass only.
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
                    // Layer 255 is handled in two opposite ways. In the forward pass its tiles are
                    // never recorded. In the back pass only layer-255 tiles qualify, and only the
                    // first one is recorded.
                    if (!isBack) {
                        if (layer != 255) {
                            boolean skip;
                            if (layer != 0 && !this.drawBorder) {
                                // the layer just above the one recorded for this page takes any visible tile
                                if (this.validFlag[this.currentIndex] == layer - 1) {
                                    skip = size3 <= 0;
                                } else {
                                    // Otherwise a tile is dropped when the zoom has already
                                    // reached maxZoom, or when less than half of it is visible.
                                    skip = this.maxZoom <= this.curZoom || size3 < size1 / 2;
                                }
                            } else {
                                // The default rule drops a tile when its visible part is under
                                // half the tile's area and also under half the viewport's area.
                                // For example, a 100x100 tile in a 400x300 view that shows 40x100
                                // = 4000 is dropped (4000 < 5000 and 4000 < 60000).
                                skip = size3 < size1 / 2 && size3 < size2 / 2;
                            }
                            if (!skip) {
                                // probeOnly only asks whether any tile qualifies. It returns on
                                // the first one and records nothing.
                                if (probeOnly) {
                                    return true;
                                }
                                recordHit(i, this.bestIndex, this.bestOffset);
                                // At most 108 hits are kept. Later tiles in the loop are ignored.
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

    public void scrollToRect(int[] scrollRect, int maxZoom, boolean autoCenter) {
        // Scroll requests are ignored during a rotation. Otherwise the base canvas is cleared
        // before the new rect is applied.
        if (this.renderer.isRotationExec()) {
            return;
        }
        int[] rect = new int[2];
        ByteReader.copyPoint(rect, scrollRect);
        ByteReader.fillRect(null, this.document.baseCanvas, this.baseScale, this.viewRect, this.boundsC, false);
        setPageRect(rect, maxZoom);
        applyRotation(autoCenter);
        invalidateView();
    }

    public void scrollBy(int[] scrollRect, int maxZoom) {
        scrollToRect(scrollRect, maxZoom, true);
        if (this.pageData == null) {
            return;
        }
        // The layer recorded here is what hitTestPages compares against when choosing its more
        // lenient rule.
        this.validFlag[this.currentIndex] = getCurrentLayer();
    }

    /**
     * pushProcess(4) is always matched by popProcess at the end, including when a redraw request
     * skips the loop.
     */
    public boolean runRenderLoop() {
        this.renderer.pushProcess(4);
        if (!fetchPage()) {
            this.errorHandler.handleError(new StoryException(ErrorCode.ERRCODE_SETUPVIEW));
        }
        if (!this.renderer.isRedrawRequested()) {
            setLoading(true);
            invalidateView();
            KeyguardManager keyguardMgr = (KeyguardManager) this.activityContext.getSystemService("keyguard");
            boolean keyguardActive = keyguardMgr.inKeyguardRestrictedInputMode();
            boolean wasKeyguardActive = keyguardActive;
            try {
                // Wait while the keyguard restricts input, polling every 40 ms. The extra 100 ms
                // pause happens only if it was active at first.
                while (keyguardActive) {
                    if (this.renderer.isSuspending()) {
                        this.renderer.waitForSignal();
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
            // The reflected rotation method is preferred when it is present. Otherwise
            // getOrientation is used. A reflection failure leaves the angle at 0.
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
            this.renderer.setRScrlRotation(rotationAngle);
            this.renderer.setRotationable(true);
            this.activityContext.startViewer();
            try {
                selectPage(getPageCount() - 1, true);
                setPaused(true);
                this.renderer.postOptionMenuClose();
                this.bitmapCache.resetAndSetTouch(true);
                // The loop runs while the last page is still present. flingAnimator is marked busy
                // only while one pass runs, and each pass ends with a 40 ms sleep.
                while (hasPage(getPageCount() - 1)) {
                    this.bitmapCache.flingAnimator.setBusy(true);
                    if (this.bitmapCache.flingAnimator.isReady()) {
                        if (!this.renderer.isSuspending()) {
                            if (!handleTick() && !isRowActive()) {
                                if (!isPageDone()) {
                                    finishPendingRender();
                                    if (!handleTick() && !handleKeyScroll()) {
                                        if (this.isDone) {
                                            this.pagePrefetch.prefetch(this.currentPage);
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
                                if (isRowActive()) {
                                    invalidateView();
                                }
                            }
                        } else {
                            this.renderer.waitForSignal();
                        }
                        this.bitmapCache.flingAnimator.setBusy(false);
                    }
                    Thread.sleep(40L);
                }
            } catch (InterruptedException e5) {
            }
        }
        this.renderer.waitForPendingUpdate();
        releaseResources();
        this.renderer.popProcess();
        // autoAdvance is set only by handleSelection when it navigates away.
        return this.autoAdvance;
    }

    public void jumpToLink(int flags, boolean select) {
        Chunk chunk = buildViewport();
        // With no viewport chunk, nothing is saved.
        if (chunk == null) {
            return;
        }
        this.downloadState.saveRecordWithParams(chunk.pageIndex, chunk.length, chunk.data, chunk.compressed, chunk.rect, flags, select);
    }

    /**
     * Holds one viewport record for saveRecordWithParams: page index, data with its length and
     * compression flag, and the rect.
     */
    private class Chunk {
        public int length;
        public boolean compressed;
        public byte[] data;
        public int pageIndex;
        public int[] rect;

        public Chunk(int pageIndex1, int length1, byte[] data1, boolean compressed1, int[] rect1) {
            this.pageIndex = pageIndex1;
            this.length = length1;
            this.data = data1;
            this.compressed = compressed1;
            this.rect = rect1;
        }
    }
}
