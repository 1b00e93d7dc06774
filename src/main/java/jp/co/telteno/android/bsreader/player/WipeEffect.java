/*
 * Plays a timed transition between two view-sized bitmaps that it creates and stores on the
 * viewer's screenState. frameBitmap is what the first frame shows, and bottomBitmap is what the
 * last frame shows in full. start resets the state, maps the book's effect code through lookupCode
 * and draws the opening frame. update is then called repeatedly: it moves cursor forward by 120
 * units against totalSize and hands the interval [position, progress] to the one drawing method
 * picked by effectId. Some methods redraw everything from progress alone; others draw only the
 * strip gained since position, building on what earlier calls left on the painter.
 */
package jp.co.telteno.android.bsreader.player;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;

/**
 * permutation, mixTable and orderTable, which drive the shuffled wipes, are not declared in this
 * class, so they are inherited from HeaderTables. The constructors replace both transition bitmaps
 * on the viewer's screenState, so one instance belongs to one viewer. Nothing in this class draws
 * into bottomCanvas or frameCanvas; it only reads the two bitmaps.
 */
public class WipeEffect implements HeaderTables {
    /**
     * Units that cursor advances on each update call. With steps 10, totalSize is 1000, and the
     * drawing calls see progress 120, 240, …, 960 and then 1000 (clamped from 1080), which is nine
     * frames; the tenth call starts at position 1080 and ends the run.
     */
    private static final int DEFAULT_DURATION = 120;

    /**
     * Toggled only by key 105 in update. While it is set, update still returns true but neither
     * advances cursor nor draws.
     */
    private boolean paused;
    /**
     * Effect number after lookupCode. Both drawInitialFrame and update switch on it, and an id
     * missing from drawInitialFrame's lists stops the run before update ever dispatches it.
     */
    private int effectId;
    /**
     * End of the interval the next update call will draw. Each call copies it into position and
     * then moves it DEFAULT_DURATION further; setting it past totalSize, as the skip keys do, ends
     * the run in that same call.
     */
    private int cursor;
    /**
     * On every drawing call, position is where the previous frame ended and progress is where this
     * one ends (cursor clamped to totalSize), so successive intervals tile 0..totalSize with no
     * gap or overlap. For example, with a width of 480 and totalSize 1000, position 240 and
     * progress 360 map to columns 115 and 172.
     */
    private int position, progress;
    /**
     * Length of one run: steps * 100 from start, or zoomInSteps + zoomOutSteps once loadZoomEffect
     * succeeds. Every geometric effect divides by it, so it must be nonzero by the time update
     * dispatches.
     */
    private int totalSize;
    private boolean started;
    /**
     * Runs still allowed, counting the current one. start sets it to (repeat & 0xf) + 1, so repeat
     * 2 gives three runs and the upper bits of repeat are ignored.
     */
    private int repeatsLeft;
    /**
     * Color passed to start. Effects 2–6 and 13–16 open on a rectangle filled with it, and the
     * zoom effect clears the view to it on every frame.
     */
    private int fillColor;
    /**
     * Flag byte of the zoom record. Bits 0–2 steer the zoom-in phase, and bits 3–5, shifted down
     * by three, steer the zoom-out phase; drawZoomFrame tests the values 1, 2 and 4.
     */
    private int zoomFlags;
    /**
     * Phase lengths in update units, each a record byte times 100. The zoom-in phase covers
     * progress below zoomInSteps, and the zoom-out phase covers the rest up to totalSize.
     */
    private int zoomInSteps, zoomOutSteps;

    private BookView viewer = null;
    /**
     * The same object as viewer.screenState. initBuffers puts the two transition bitmaps and their
     * painters on it, where they can be reached through the viewer.
     */
    private DisplayLayout layers = null;
    /**
     * Optional. Without it, loadZoomEffect fails, so effect 146 stops right after its opening
     * frame, and adjustZoomRect and zoomEffect return at once.
     */
    private PageViewer frameSource = null;

    /**
     * True from a successful start until the run ends or drawInitialFrame rejects the effect.
     * While it is clear, update does nothing and returns false.
     */
    private boolean running = false;

    /**
     * Zoom targets in view pixels. loadZoomEffect reads them from the record, scales them and then
     * moves them with adjustZoomRect; startRect drives the zoom-in phase and endRect the zoom-out
     * phase.
     */
    private int[] startRect = new int[4], endRect = new int[4];
    /**
     * Copied from screenState and passed unchanged to every draw call. drawScaledRegion receives
     * its first two entries as separate arguments.
     */
    private int[] tileOffsets = new int[4];
    /**
     * Copied from screenState. Entries 2 and 3 are the view width and height, which size both
     * bitmaps and scale every effect. Rectangles in this class are four ints (x, y, width,
     * height), and positions are two ints (x, y).
     */
    private int[] viewRect = new int[4];
    /**
     * Scale taken from screenState. It is applied to the zoom rectangles through applyRectScale
     * and, when classifyScale returns 3, to the page sizes and frame coordinates in
     * adjustZoomRect.
     */
    private int scalePercent = 100;


    /**
     * Leaves frameSource null, so the zoom effect is unavailable. initBuffers has to run after
     * layers is set, because it stores the new bitmaps there.
     */
    public WipeEffect(BookView viewer) {
        this.viewer = viewer;
        layers = viewer.screenState;
        initBuffers();
    }


    /**
     * Keeps frameSource, which the zoom effect needs: its getDrawOffset picks the zoom record,
     * getBookIndex picks the pages, and adjustForZoom supplies an offset.
     */
    public WipeEffect(BookView viewer, PageViewer frameSource) {
        this.viewer = viewer;
        layers = viewer.screenState;
        this.frameSource = frameSource;
        initBuffers();
    }


    /**
     * Goes false after update draws the final full bottomBitmap frame, or when drawInitialFrame
     * rejects the effect.
     */
    public boolean isRunning() {
        return running;
    }


    /**
     * Reveals bottomBitmap in 4-pixel vertical strips ordered by permutation. The run is cut into
     * 70 steps, and each step index from position*70/totalSize up to (but not including)
     * progress*70/totalSize opens strip permutation[idx] in every 280-pixel band across the view.
     * With totalSize 1000, position 240 and progress 360, steps 16 to 24 are drawn, nine strips
     * per band.
     */
    private void wipeVerticalStrips(CanvasPainter dc) {
        int[] check_rect = new int[4];
        int[] active_rect = new int[4];
        int[] sub_rect = new int[4];
        // Screen bounds, used to clip strips that fall past the right edge in a final partial
        // band.
        ByteReader.setRect(check_rect, 0, 0, viewRect[2], viewRect[3]);

        int step = position * 70 / totalSize;
        int limit = progress * 70 / totalSize;
        // No step boundary was crossed in this call, so nothing new is drawn and no update is
        // requested.
        if (step == limit) {
            return;
        }

        // 4-pixel strips in a shuffled order, repeated every 280 pixels
        for (int stripX = 0; stripX < viewRect[2]; stripX += 280) {
            for (int idx = step; idx < limit; idx++) {
                // The strip's x is permutation[idx] * 4 plus the band offset; only the clipped
                // part, sub_rect, is drawn, in its own place.
                ByteReader.setRect(active_rect,
                        permutation[idx] * 4 + stripX, 0,
                        4, viewRect[3]);
                if (ByteReader.intersectRect(sub_rect, check_rect, active_rect)) {
                    ByteReader.drawTileLayer(sub_rect, layers.bottomBitmap, sub_rect,
                            dc, viewRect, tileOffsets, false);
                }
            }
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws from progress alone. bottomBitmap goes to drawScaledRegion with two rectangles: the
     * bottom amount rows and the whole view, where amount grows from 0 to the view height. For
     * example, height 640 at progress 360 of 1000 gives amount 230, so the band is rows 410..640.
     * frameBitmap is not drawn.
     */
    private void stretchOverFromBottom(CanvasPainter dc) {
        int amount = viewRect[3] * progress / totalSize;

        ByteReader.drawScaledRegion(dc, layers.bottomBitmap,
                0, viewRect[3] - amount,
                viewRect[2], amount,
                0, 0, viewRect[2], viewRect[3],
                tileOffsets[0], tileOffsets[1], false);

        this.viewer.setUpdate(true);
    }


    /**
     * Draws two layers per call. The new columns of bottomBitmap between the old and new edge are
     * drawn in place, growing from the left edge. Then frameBitmap's left part, view width minus
     * stripWidth, is drawn starting at stripWidth, so the old page slides right ahead of the
     * reveal. With width 480, totalSize 1000, position 240 and progress 360, startX is 115 and
     * stripWidth 172: the new band spans 115..172 and the old page fills 172..480.
     */
    private void wipeColumnsRightToLeft(CanvasPainter dc) {
        int[] target_rect = new int[4];
        int[] dest_rect = new int[2];

        int startX = viewRect[2] * position / totalSize;
        int stripWidth = viewRect[2] * progress / totalSize;
        // If the edge has not moved since the last frame, both layers would land exactly where
        // they already are.
        if (startX == stripWidth) {
            return;
        }

        ByteReader.setRect(target_rect, startX, 0, stripWidth - startX, viewRect[3]);
        ByteReader.drawTileLayer(target_rect, layers.bottomBitmap, target_rect,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(target_rect, 0, 0, viewRect[2] - stripWidth, viewRect[3]);
        ByteReader.setPosition(dest_rect, stripWidth, 0);
        ByteReader.drawTileLayer(target_rect, layers.frameBitmap, dest_rect,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Splits the view into 8 horizontal bands whose edges come from integer division, so together
     * they cover the height exactly. Bands with an even row + parity wipe in from the left; the
     * others mirror the same span from the right. Parity 1 swaps which bands start on the left.
     * Only the span gained since position is drawn.
     */
    private void wipeRowBlocksAlternating(CanvasPainter dc, int parity) {
        int startX = viewRect[2] * position / totalSize;
        int extent = viewRect[2] * progress / totalSize;
        if (startX == extent) {
            return;
        }

        int[] frame_rect = new int[4];
        int segments = 8;
        for (int row = 0; row < segments; row++) {
            int yNear = row * viewRect[3] / segments;
            int yFar  = (row + 1) * viewRect[3] / segments;

            // Java binds + before &, so this tests the low bit of row + parity. With width 480,
            // startX 115 and extent 172, even bands draw 115..172 and odd bands draw 308..365, the
            // mirror image.
            if ((row + parity & 1) == 0) {
                ByteReader.setRect(frame_rect, startX, yNear, extent - startX, yFar - yNear);
            } else {
                ByteReader.setRect(frame_rect, viewRect[2] - extent, yNear, extent - startX, yFar - yNear);
            }

            ByteReader.drawTileLayer(frame_rect, layers.bottomBitmap, frame_rect,
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws from progress alone. The leftmost span columns of bottomBitmap are drawn against the
     * right edge, so the new page enters from the right with its left edge leading. This uses the
     * same rectangles as coverFromRight and fillSlideFromRight.
     */
    private void wipeColumnsLeftEdge(CanvasPainter dc) {
        int[] src_rect = new int[4];
        int[] dst_pos = new int[2];

        int span = viewRect[2] * progress / totalSize;
        ByteReader.setRect(src_rect, 0, 0, span, viewRect[3]);
        ByteReader.setPosition(dst_pos, viewRect[2] - span, 0);
        ByteReader.drawTileLayer(src_rect, layers.bottomBitmap, dst_pos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Column counterpart of wipeRowBlocksAlternating. The view is split into 8 vertical bands;
     * those with an even col + parity wipe downward from the top, and the rest wipe upward from
     * the bottom, each drawing only the rows gained since position.
     */
    private void wipeColumnBlocksAlternating(CanvasPainter dc, int parity) {
        int startY = viewRect[3] * position / totalSize;
        int extent = viewRect[3] * progress / totalSize;
        if (startY == extent) {
            return;
        }

        int[] my_rect = new int[4];
        int blocks = 8;
        for (int col = 0; col < blocks; col++) {
            int xNear = col * viewRect[2] / blocks;
            int xFar  = (col + 1) * viewRect[2] / blocks;

            // In both branches the height is extent - startY. The mirrored band starts at height -
            // extent, so with height 640, startY 153 and extent 230, odd columns draw rows
            // 410..487.
            if ((col + parity & 1) == 0) {
                ByteReader.setRect(my_rect, xNear, startY, xFar - xNear, extent - startY);
            } else {
                ByteReader.setRect(my_rect, xNear, viewRect[3] - extent,
                        xFar - xNear, extent - startY);
            }

            ByteReader.drawTileLayer(my_rect, layers.bottomBitmap, my_rect,
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Reveals bottomBitmap in place from the right edge leftward, one new band per call. The band
     * runs from width - stripWidth to width - startX; with width 480 and edges 115 and 172, it
     * covers 308..365.
     */
    private void wipeColumnsRight(CanvasPainter dc) {
        int[] whole_rect = new int[4];

        int startX = viewRect[2] * position / totalSize;
        int stripWidth = viewRect[2] * progress / totalSize;
        if (startX == stripWidth) return;

        ByteReader.setRect(whole_rect, viewRect[2] - stripWidth, 0, stripWidth - startX, viewRect[3]);
        ByteReader.drawTileLayer(whole_rect, layers.bottomBitmap, whole_rect,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Checkerboard tile wipe that starts at the top-left cell.
     */
    private void wipeTilesPlain(CanvasPainter dc) {
        wipeTilesMode(dc, 0);
    }


    /**
     * Redraws both pages from progress. The right edge columns of bottomBitmap are drawn at the
     * left of the view, and frameBitmap's remaining width is shifted right by edge, so the new
     * page pushes the old one out to the right. This uses the same rectangles as pushFromLeft.
     */
    private void wipeBothEdgesColumns(CanvasPainter dc) {
        int[] seg_rect = new int[4];
        int[] pos_rect = new int[2];

        int edge = viewRect[2] * progress / totalSize;

        ByteReader.setRect(seg_rect, viewRect[2] - edge, 0, edge, viewRect[3]);
        ByteReader.setPosition(pos_rect, 0, 0);
        ByteReader.drawTileLayer(seg_rect, layers.bottomBitmap, pos_rect,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(seg_rect, 0, 0, viewRect[2] - edge, viewRect[3]);
        ByteReader.setPosition(pos_rect, edge, 0);
        ByteReader.drawTileLayer(seg_rect, layers.frameBitmap, pos_rect,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Opens an 8x8 grid of cells in 64 steps, one cell for each index from position*64/totalSize
     * up to progress*64/totalSize. Indices 0–31 open one colour of a checkerboard and 32–63 the
     * other, row-major in modes 0 and 1 and column-major in modes 2 and 3. The second switch maps
     * the cell to pixels: mode 1 flips both axes, mode 2 only the vertical and mode 3 only the
     * horizontal, so the wipe starts at the top-left, bottom-right, bottom-left or top-right
     * corner.
     */
    private void wipeTilesMode(CanvasPainter dc, int mode) {
        int blocked   = position * 64 / totalSize;
        int unblocked = progress * 64 / totalSize;
        if (blocked == unblocked) {
            return;
        }

        int[] dest1_rect = new int[4];

        int width = viewRect[2];
        int height = viewRect[3];
        int col = 0, row = 0;
        int xStart = 0;
        int yStart = 0;
        int xEnd   = 0;
        int yEnd   = 0;

        for (int idx = blocked; idx < unblocked; idx++) {
            // every second cell on the first pass, the remaining ones on the second
            int cell = idx * 2;
            // idx * 2 runs 0, 2, …, 62 for idx below 32 and wraps onto the same even cells for
            // 32–63. The bump below then moves to the odd neighbour on alternate rows or columns.
            if (cell >= 64) {
                cell -= 64;
            }
            switch (mode) {
                case 0:
                case 1:
                    col = cell % 8;
                    row = cell / 8;
                    // For example, idx 5 gives cell 10, col 2, row 1; the row is odd and idx < 32,
                    // so col becomes 3. idx 37 lands on the same cell 10 but keeps col 2, the cell
                    // idx 5 skipped.
                    if (idx < 32 ? (row & 1) != 0 : (row & 1) == 0) {
                        col++;
                    }
                    break;
                case 2:
                case 3:
                    col = cell / 8;
                    row = cell % 8;
                    // Column-major counterpart of the bump above: here row is moved down one on
                    // alternate columns.
                    if (idx < 32 ? (col & 1) != 0 : (col & 1) == 0) {
                        row++;
                    }
                    break;
            }

            switch (mode) {
                case 0:
                    // Both edges use the same integer division, so neighbouring cells share their
                    // border and the grid covers the view exactly; with width 480, col 3 spans
                    // 180..240.
                    xStart = width * col / 8;
                    xEnd   = (col + 1) * width / 8;
                    yStart = height * row / 8;
                    yEnd   = (row + 1) * height / 8;
                    break;
                case 1:
                    // Mirrored index: col 0 maps to the rightmost cell, 7 * width / 8 .. width.
                    xStart = (8 - col - 1) * width / 8;
                    xEnd   = (8 - col) * width / 8;
                    yStart = (8 - row - 1) * height / 8;
                    yEnd   = (8 - row) * height / 8;
                    break;
                case 2:
                    xStart = width * col / 8;
                    xEnd   = (col + 1) * width / 8;
                    yStart = (8 - row - 1) * height / 8;
                    yEnd   = (8 - row) * height / 8;
                    break;
                case 3:
                    xStart = (8 - col - 1) * width / 8;
                    xEnd   = (8 - col) * width / 8;
                    yStart = height * row / 8;
                    yEnd   = (row + 1) * height / 8;
                    break;
            }

            // The cell is drawn from bottomBitmap at its own place; cells opened by earlier steps
            // stay as they were.
            ByteReader.setRect(dest1_rect, xStart, yStart, xEnd - xStart, yEnd - yStart);
            ByteReader.drawTileLayer(dest1_rect, layers.bottomBitmap, dest1_rect,
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Staircase wipe from right to left in 8 horizontal bands, with the bottom band leading. The
     * shared edge runs over twice the width, so a band that starts up to 7/8 of the width late can
     * still finish. Each band covers [2w - lane - slope, 2w - block - slope), where slope shrinks
     * by w/8 per band moving up; anything outside the view is clipped.
     */
    private void wipeDiagonalColumns(CanvasPainter dc) {
        int[] op_rects = new int[4], diag_dst = new int[4], dogonal_rects = new int[4];
        ByteReader.setRect(op_rects, 0, 0, viewRect[2], viewRect[3]);

        int block = viewRect[2] * 2 * position / totalSize;
        int lane  = viewRect[2] * 2 * progress / totalSize;
        if (block == lane) {
            return;
        }

        for (int step = 0; step < 8; step++) {
            // With width 480, height 640, totalSize 1000, position 240 and progress 360, block is
            // 230 and lane 345. Band 0 (rows 560..640, slope 480) draws x 135..250. Band 7 (slope
            // 60) gives x 555..670, which lies right of the view, so the intersection skips it.
            int rowNear = viewRect[3] * (8 - step - 1) / 8;
            int rowFar  = viewRect[3] * (8 - step) / 8;
            int slope   = viewRect[2] * (8 - step) / 8;

            int left  = viewRect[2] * 2 - lane - slope;
            int right = viewRect[2] * 2 - block - slope;
            ByteReader.setRect(diag_dst, left, rowNear, right - left, rowFar - rowNear);
            if (ByteReader.intersectRect(dogonal_rects, op_rects, diag_dst)) {
                ByteReader.drawTileLayer(dogonal_rects, layers.bottomBitmap, dogonal_rects,
                        dc, viewRect, tileOffsets, false);
            }
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Checkerboard tile wipe that starts at the bottom-right cell.
     */
    private void wipeTilesMode1(CanvasPainter dc) {
        wipeTilesMode(dc, 1);
    }


    /**
     * Redraws from progress. The top-left corner of bottomBitmap, shownW by shownH, is drawn
     * against the bottom-right corner of the view, so the new page slides in diagonally from
     * there. frameBitmap is not redrawn.
     */
    private void slideInFromBottomRight(CanvasPainter dc) {
        int[] rect = new int[4];
        int[] pos = new int[2];

        int shownW = viewRect[2] * progress / totalSize;
        int shownH = viewRect[3] * progress / totalSize;
        ByteReader.setRect(rect, 0, 0, shownW, shownH);
        ByteReader.setPosition(pos, viewRect[2] - shownW, viewRect[3] - shownH);
        ByteReader.drawTileLayer(rect, layers.bottomBitmap, pos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws from progress. The shown columns just left of the new page's centre are drawn at the
     * left edge, and the shown columns just right of it at the right edge, so the two halves slide
     * in from the sides and meet when shown reaches split. For example, width 480 at progress 360
     * of 1000 gives shown 86: source 154..240 goes to 0..86, and source 240..326 goes to 394..480.
     */
    private void wipeCenterColumns(CanvasPainter dc) {
        int split = viewRect[2] / 2;
        int shown = progress * split / totalSize;

        int[] srec = new int[4];
        int[] dpos = new int[2];

        ByteReader.setRect(srec, split - shown, 0, shown, viewRect[3]);
        ByteReader.setPosition(dpos, 0, 0);
        ByteReader.drawTileLayer(srec, layers.bottomBitmap, dpos,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(srec, split, 0, shown, viewRect[3]);
        ByteReader.setPosition(dpos, viewRect[2] - shown, 0);
        ByteReader.drawTileLayer(srec, layers.bottomBitmap, dpos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Column counterpart of wipeDiagonalColumns: 8 vertical bands, with the rightmost band (idx 0)
     * leading, each revealing upward over a range of twice the height. slope drops by height/8 per
     * band to the left. With height 640, position 240 and progress 360 of 1000, band 0 (columns
     * 420..480) draws rows 180..333.
     */
    private void wipeDiagonalRows(CanvasPainter dc) {
        int[] clip = new int[4], vrec = new int[4], overlap = new int[4];
        ByteReader.setRect(clip, 0, 0, viewRect[2], viewRect[3]);

        int step = viewRect[3] * 2 * position / totalSize;
        int span = viewRect[3] * 2 * progress / totalSize;
        if (step == span) {
            return;
        }

        for (int idx = 0; idx < 8; idx++) {
            int colStart = viewRect[2] * (8 - idx - 1) / 8;
            int colEnd   = viewRect[2] * (8 - idx) / 8;
            int slope    = viewRect[3] * (8 - idx) / 8;

            int top    = viewRect[3] * 2 - span - slope;
            int bottom = viewRect[3] * 2 - step - slope;
            ByteReader.setRect(vrec, colStart, top, colEnd - colStart, bottom - top);
            if (ByteReader.intersectRect(overlap, clip, vrec)) {
                ByteReader.drawTileLayer(overlap, layers.bottomBitmap, overlap,
                        dc, viewRect, tileOffsets, false);
            }
        }

        this.viewer.setUpdate(true);
    }


    /**
     * The old page's two halves move outward while the new page appears in place in the widening
     * gap. Each call redraws the old halves from shownNow and draws only the two new bottomBitmap
     * bands gained since shownBefore, at the gap's previous edges.
     */
    private void wipeSplitCenterColumns(CanvasPainter dc) {
        int centerColL = viewRect[2] / 2;
        int shownBefore = position * centerColL / totalSize;
        int shownNow    = progress * centerColL / totalSize;

        if (shownBefore == shownNow) return;

        int[] seg = new int[4];
        int[] op = new int[2];

        // the old page halves move apart from the center
        int rest = centerColL - shownNow;
        // With width 480, totalSize 1000, position 240 and progress 360: centerColL is 240,
        // shownBefore 57, shownNow 86 and rest 154. The old left half's columns 86..240 land at
        // 0..154, its right half's columns 240..394 land at 326..480, and the new bands are
        // 154..183 and 297..326.
        ByteReader.setRect(seg, shownNow, 0, rest, viewRect[3]);
        ByteReader.setPosition(op, 0, 0);
        ByteReader.drawTileLayer(seg, layers.frameBitmap, op,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(seg, centerColL, 0, rest, viewRect[3]);
        ByteReader.setPosition(op, centerColL + shownNow, 0);
        ByteReader.drawTileLayer(seg, layers.frameBitmap, op,
                dc, viewRect, tileOffsets, false);

        // The left band ends at centerColL - shownBefore, where last frame's old left half ended;
        // the right band starts where last frame's old right half began.
        int band = shownNow - shownBefore;
        ByteReader.setRect(seg, rest, 0, band, viewRect[3]);
        ByteReader.drawTileLayer(seg, layers.bottomBitmap, seg,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(seg, centerColL + shownBefore, 0, band, viewRect[3]);
        ByteReader.drawTileLayer(seg, layers.bottomBitmap, seg,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * The old page slides toward the bottom-right corner: frameBitmap's top-left part is drawn at
     * (toW, toH) on every call. The old page's area in the view was outer, anchored at (fromW,
     * fromH), and is now inner, anchored at (toW, toH). splitRect turns that pair into pieces,
     * which are drawn from bottomBitmap in place.
     */
    private void uncoverToBottomRight(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] offset = new int[2];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(outer, fromW, fromH, viewRect[2] - fromW, viewRect[3] - fromH);
        ByteReader.setRect(inner, toW, toH, viewRect[2] - toW, viewRect[3] - toH);

        // splitRect fills pieces and returns how many entries it used; only that many are drawn.
        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        // frameBitmap is redrawn from progress alone, so the old page's position never depends on
        // earlier frames.
        ByteReader.setRect(inner, 0, 0, viewRect[2] - toW, viewRect[3] - toH);
        ByteReader.setPosition(offset, toW, toH);
        ByteReader.drawTileLayer(inner, layers.frameBitmap, offset,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Row counterpart of wipeCenterColumns. The shown rows just above the new page's centre are
     * drawn at the top edge, and the shown rows just below it at the bottom edge, so the halves
     * slide in vertically and meet in the middle.
     */
    private void wipeCenterRows(CanvasPainter dc) {
        int split = viewRect[3] / 2;
        int shown = progress * split / totalSize;

        int[] srec = new int[4];
        int[] dpos = new int[2];

        ByteReader.setRect(srec, 0, split - shown, viewRect[2], shown);
        ByteReader.setPosition(dpos, 0, 0);
        ByteReader.drawTileLayer(srec, layers.bottomBitmap, dpos,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(srec, 0, split, viewRect[2], shown);
        ByteReader.setPosition(dpos, 0, viewRect[3] - shown);
        ByteReader.drawTileLayer(srec, layers.bottomBitmap, dpos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * The same right-to-left staircase as wipeDiagonalColumns, but slice 0 is the top band and
     * each lower band lags a further width/8, so the top band leads.
     */
    private void wipeDiagonalSteps(CanvasPainter dc) {
        int[] in_box = new int[4], out_box = new int[4], op_out = new int[4];
        ByteReader.setRect(in_box, 0, 0, viewRect[2], viewRect[3]);

        int base  = viewRect[2] * 2 * position / totalSize;
        int shift = viewRect[2] * 2 * progress / totalSize;
        if (base == shift) {
            return;
        }

        for (int slice = 0; slice < 8; slice++) {
            int topEdge    = viewRect[3] * slice / 8;
            int bottomEdge = viewRect[3] * (slice + 1) / 8;
            int tilt       = viewRect[2] * (8 - slice) / 8;

            int leftNorm  = viewRect[2] * 2 - shift - tilt;
            int rightNorm = viewRect[2] * 2 - base - tilt;
            ByteReader.setRect(out_box, leftNorm, topEdge,
                    rightNorm - leftNorm, bottomEdge - topEdge);

            if (ByteReader.intersectRect(op_out, in_box, out_box)) {
                ByteReader.drawTileLayer(op_out, layers.bottomBitmap, op_out,
                        dc, viewRect, tileOffsets, false);
            }
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Row counterpart of wipeSplitCenterColumns. The old page's top half moves up and its bottom
     * half moves down from the centre line, while two new bottomBitmap bands per call are drawn in
     * place at the gap's edges.
     */
    private void wipeSplitCenterRows(CanvasPainter dc) {
        int centerRow = viewRect[3] / 2;
        int shownBefore = position * centerRow / totalSize;
        int shownNow    = progress * centerRow / totalSize;

        if (shownBefore == shownNow) return;

        int[] seg = new int[4];
        int[] op = new int[2];

        // the old page halves move apart from the center
        int rest = centerRow - shownNow;
        // With height 640, totalSize 1000, position 240 and progress 360: centerRow is 320,
        // shownBefore 76, shownNow 115 and rest 205. The new bands are rows 205..244 and 396..435.
        ByteReader.setRect(seg, 0, shownNow, viewRect[2], rest);
        ByteReader.setPosition(op, 0, 0);
        ByteReader.drawTileLayer(seg, layers.frameBitmap, op,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(seg, 0, centerRow, viewRect[2], rest);
        ByteReader.setPosition(op, 0, centerRow + shownNow);
        ByteReader.drawTileLayer(seg, layers.frameBitmap, op,
                dc, viewRect, tileOffsets, false);

        int band = shownNow - shownBefore;
        ByteReader.setRect(seg, 0, rest, viewRect[2], band);
        ByteReader.drawTileLayer(seg, layers.bottomBitmap, seg,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(seg, 0, centerRow + shownBefore, viewRect[2], band);
        ByteReader.drawTileLayer(seg, layers.bottomBitmap, seg,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws from progress. The bottom-left corner of bottomBitmap, shownW by shownH, is drawn at
     * the top-right corner of the view, so the new page slides in from there.
     */
    private void slideInFromTopRight(CanvasPainter dc) {
        int[] rect = new int[4];
        int[] pos = new int[2];

        int shownW = viewRect[2] * progress / totalSize;
        int shownH = viewRect[3] * progress / totalSize;
        ByteReader.setRect(rect, 0, viewRect[3] - shownH, shownW, shownH);
        ByteReader.setPosition(pos, viewRect[2] - shownW, 0);
        ByteReader.drawTileLayer(rect, layers.bottomBitmap, pos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Reveals the new page in place through a rectangle anchored at the top-left that grows with
     * progress; inner is last frame's rectangle and outer is this frame's. It uses the same
     * rectangles as fillGrowFromTopLeft, and the two differ only in their opening frame:
     * frameBitmap for 133, the fill color for 13.
     */
    private void wipeGrowFromTopLeft(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(inner, 0, 0, fromW, fromH);
        ByteReader.setRect(outer, 0, 0, toW, toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Downward staircase in 8 vertical bands, with the rightmost band (idx 0) leading and each
     * band to its left lagging height/8. The edge runs over twice the height so the last band
     * still reaches the bottom. With height 640, position 240 and progress 360 of 1000, band 0
     * draws rows 307..460 and band 3 draws rows 67..220.
     */
    private void wipeDiagonalRowsReverse(CanvasPainter dc) {
        int[] clip = new int[4], slot = new int[4], visible = new int[4];
        ByteReader.setRect(clip, 0, 0, viewRect[2], viewRect[3]);

        int pass = viewRect[3] * 2 * position / totalSize;
        int keep = viewRect[3] * 2 * progress / totalSize;
        if (pass == keep) {
            return;
        }

        for (int idx = 0; idx < 8; idx++) {
            int left  = viewRect[2] * (8 - idx - 1) / 8;
            int right = viewRect[2] * (8 - idx) / 8;
            int shift = viewRect[3] * idx / 8;

            // The band's height works out to keep - pass, the same for every band; only its top
            // moves up by shift.
            int top = pass - shift;
            ByteReader.setRect(slot, left, top, right - left, keep - shift - top);
            if (ByteReader.intersectRect(visible, clip, slot)) {
                ByteReader.drawTileLayer(visible, layers.bottomBitmap, visible,
                        dc, viewRect, tileOffsets, false);
            }
        }

        this.viewer.setUpdate(true);
    }


    /**
     * The old page's remaining area is a rectangle anchored at the top-left, shrinking from outer
     * (last frame) to inner (this frame); splitRect's pieces of the pair are drawn from
     * bottomBitmap in place. This uses the same rectangles as the split step of uncoverToTopLeft,
     * without moving the old page.
     */
    private void wipeShrinkToTopLeft(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(outer, 0, 0, viewRect[2] - fromW, viewRect[3] - fromH);
        ByteReader.setRect(inner, 0, 0, viewRect[2] - toW, viewRect[3] - toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * The old page slides toward the top-right: the part of frameBitmap below toH, width - toW
     * wide, is drawn at (toW, 0). The area it leaves is anchored at the top-right and shrinks from
     * outer to inner, and splitRect's pieces of that pair are drawn from bottomBitmap in place.
     */
    private void uncoverToTopRight(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] offset = new int[2];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(outer, fromW, 0, viewRect[2] - fromW, viewRect[3] - fromH);
        ByteReader.setRect(inner, toW, 0, viewRect[2] - toW, viewRect[3] - toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        ByteReader.setRect(inner, 0, toH, viewRect[2] - toW, viewRect[3] - toH);
        ByteReader.setPosition(offset, toW, 0);
        ByteReader.drawTileLayer(inner, layers.frameBitmap, offset,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Reveals the new page in place through a rectangle anchored at the top-right corner that
     * grows from zero to the full view, drawing splitRect's pieces of last frame's and this
     * frame's rectangles. It uses the same rectangles as fillGrowFromTopRight.
     */
    private void wipeGrowFromTopRight(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(inner, viewRect[2] - fromW, 0, fromW, fromH);
        ByteReader.setRect(outer, viewRect[2] - toW, 0, toW, toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws from progress. The rightmost shown columns of bottomBitmap are drawn at the left
     * edge, so the new page enters from the left with its right edge leading. This uses the same
     * rectangles as fillSlideFromLeft and coverFromLeft.
     */
    private void slideInFromLeft(CanvasPainter dc) {
        int[] rect = new int[4];
        int[] pos = new int[2];

        int shown = viewRect[2] * progress / totalSize;
        ByteReader.setRect(rect, viewRect[2] - shown, 0, shown, viewRect[3]);
        ByteReader.setPosition(pos, 0, 0);
        ByteReader.drawTileLayer(rect, layers.bottomBitmap, pos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * The old page's area is anchored at the top-right corner and shrinks from outer to inner, and
     * splitRect's pieces are drawn from bottomBitmap in place. This uses the same rectangles as
     * the split step of uncoverToTopRight.
     */
    private void wipeShrinkToTopRight(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(outer, fromW, 0, viewRect[2] - fromW, viewRect[3] - fromH);
        ByteReader.setRect(inner, toW, 0, viewRect[2] - toW, viewRect[3] - toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Plain left-to-right wipe that draws only the columns gained since position. Unlike
     * wipeColumnsRightToLeft, the old page does not move.
     */
    private void wipeColumnsStepped(CanvasPainter dc) {
        int[] stepRect = new int[4];

        int exposedLeft  = viewRect[2] * position / totalSize;
        int visibleRight = viewRect[2] * progress / totalSize;

        if (exposedLeft == visibleRight) {
            return;
        }

        ByteReader.setRect(stepRect, exposedLeft, 0, visibleRight - exposedLeft, viewRect[3]);
        ByteReader.drawTileLayer(stepRect, layers.bottomBitmap, stepRect,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Reveals the new page through a rectangle anchored at the bottom-left that grows with
     * progress, drawing only splitRect's pieces for last frame's and this frame's rectangles. It
     * uses the same rectangles as fillGrowFromBottomLeft.
     */
    private void wipeGrowFromBottomLeft(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(inner, 0, viewRect[3] - fromH, fromW, fromH);
        ByteReader.setRect(outer, 0, viewRect[3] - toH, toW, toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * The old page slides out to the left: frameBitmap's columns from toW onward are drawn at x 0.
     * The new page's area is anchored at the right edge and grows from inner (last frame) to outer
     * (this frame), and splitRect's pieces of that growth are drawn from bottomBitmap in place.
     */
    private void uncoverToLeft(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] offset = new int[2];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;

        ByteReader.setRect(outer, viewRect[2] - toW, 0, toW, viewRect[3]);
        ByteReader.setRect(inner, viewRect[2] - fromW, 0, fromW, viewRect[3]);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        ByteReader.setRect(inner, toW, 0, viewRect[2] - toW, viewRect[3]);
        ByteReader.setPosition(offset, 0, 0);
        ByteReader.drawTileLayer(inner, layers.frameBitmap, offset,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * The old page's area is anchored at the bottom-left and shrinks from outer to inner, and
     * splitRect's pieces are drawn from bottomBitmap in place. This uses the same rectangles as
     * the split step of uncoverToBottomLeft.
     */
    private void wipeShrinkToBottomLeft(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(outer, 0, fromH, viewRect[2] - fromW, viewRect[3] - fromH);
        ByteReader.setRect(inner, 0, toH, viewRect[2] - toW, viewRect[3] - toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws from progress. The new page's leftmost edge columns are drawn against the right
     * edge, and the old page's remaining columns are shifted to x 0, so the new page pushes the
     * old one out to the left. This uses the same rectangles as pushFromRight.
     */
    private void pushLeft(CanvasPainter dc) {
        int[] rect = new int[4];
        int[] pos = new int[2];

        int edge = viewRect[2] * progress / totalSize;

        ByteReader.setRect(rect, 0, 0, edge, viewRect[3]);
        ByteReader.setPosition(pos, viewRect[2] - edge, 0);
        ByteReader.drawTileLayer(rect, layers.bottomBitmap, pos,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(rect, edge, 0, viewRect[2] - edge, viewRect[3]);
        ByteReader.setPosition(pos, 0, 0);
        ByteReader.drawTileLayer(rect, layers.frameBitmap, pos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Reveals the new page through a rectangle anchored at the bottom-right that grows with
     * progress, drawing only splitRect's pieces. It uses the same rectangles as
     * fillGrowFromBottomRight.
     */
    private void wipeGrowFromBottomRight(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(inner, viewRect[2] - fromW, viewRect[3] - fromH, fromW, fromH);
        ByteReader.setRect(outer, viewRect[2] - toW, viewRect[3] - toH, toW, toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Left-to-right staircase in 8 horizontal bands, with the bottom band (step 0) leading. Each
     * band spans [slope - w + from, slope - w + to), so the band with slope w starts at x 0 right
     * away, while higher bands begin left of the view and are clipped until they catch up.
     */
    private void wipeDiagonalColumnsMirror(CanvasPainter dc) {
        int[] clip = new int[4], strip = new int[4], visible = new int[4];
        ByteReader.setRect(clip, 0, 0, viewRect[2], viewRect[3]);

        int from = viewRect[2] * 2 * position / totalSize;
        int to   = viewRect[2] * 2 * progress / totalSize;
        if (from == to) {
            return;
        }

        for (int step = 0; step < 8; step++) {
            int rowNear = viewRect[3] * (8 - step - 1) / 8;
            int rowFar  = viewRect[3] * (8 - step) / 8;
            int slope   = viewRect[2] * (8 - step) / 8;

            // With width 480, position 240 and progress 360 of 1000, from is 230 and to 345. Band
            // 0 draws x 230..345, and band 7 (slope 60) gives -190..-75, which the intersection
            // skips.
            int left = -viewRect[2] + from + slope;
            ByteReader.setRect(strip, left, rowNear, -viewRect[2] + to + slope - left, rowFar - rowNear);
            if (ByteReader.intersectRect(visible, clip, strip)) {
                ByteReader.drawTileLayer(visible, layers.bottomBitmap, visible,
                        dc, viewRect, tileOffsets, false);
            }
        }

        this.viewer.setUpdate(true);
    }


    /**
     * The old page's area is anchored at the bottom-right and shrinks from outer to inner, and
     * splitRect's pieces are drawn from bottomBitmap in place. This uses the same rectangles as
     * the split step of uncoverToBottomRight.
     */
    private void wipeShrinkToBottomRight(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(outer, fromW, fromH, viewRect[2] - fromW, viewRect[3] - fromH);
        ByteReader.setRect(inner, toW, toH, viewRect[2] - toW, viewRect[3] - toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws from progress. The top-right corner of bottomBitmap, shownW by shownH, is drawn at
     * the bottom-left corner of the view, so the new page slides in diagonally from there.
     */
    private void slideInFromBottomLeft(CanvasPainter dc) {
        int[] rect = new int[4];
        int[] pos = new int[2];

        int shownW = viewRect[2] * progress / totalSize;
        int shownH = viewRect[3] * progress / totalSize;
        ByteReader.setRect(rect, viewRect[2] - shownW, 0, shownW, shownH);
        ByteReader.setPosition(pos, 0, viewRect[3] - shownH);
        ByteReader.drawTileLayer(rect, layers.bottomBitmap, pos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * The old page slides left by centerSlot1 while a strip of the new page, centerSlot1 wide, is
     * drawn against the right edge. Below half the width, that strip is taken from columns w - 2c
     * .. w - c; from half onward, the new page's left c columns are used. Both branches give the
     * same rectangles at exactly half the width.
     */
    private void wipeCenterSwap(CanvasPainter dc) {
        int centerSlot1 = viewRect[2] * progress / totalSize;
        int[] srect1 = new int[4];
        int[] orect1 = new int[2];
        int[] srect2 = new int[4];
        int[] orect2 = new int[2];

        // With width 480: at c 120, old columns 120..480 go to 0..360 and new columns 240..360 go
        // to 360..480. At c 360, old columns 120..240 go to 0..120 and new columns 0..360 go to
        // 120..480.
        if (centerSlot1 < viewRect[2] / 2) {
            ByteReader.setRect(srect1, centerSlot1, 0, viewRect[2] - centerSlot1, viewRect[3]);
            ByteReader.setPosition(orect1, 0, 0);
            ByteReader.setRect(srect2, viewRect[2] - centerSlot1 * 2, 0, centerSlot1, viewRect[3]);
        } else {
            ByteReader.setRect(srect1, viewRect[2] - centerSlot1, 0,
                    viewRect[2] - centerSlot1, viewRect[3]);
            ByteReader.setPosition(orect1, 0, 0);
            ByteReader.setRect(srect2, 0, 0, centerSlot1, viewRect[3]);
        }
        ByteReader.setPosition(orect2, viewRect[2] - centerSlot1, 0);
        ByteReader.drawTileLayer(srect1, layers.frameBitmap, orect1, dc, viewRect, tileOffsets, false);
        ByteReader.drawTileLayer(srect2, layers.bottomBitmap, orect2, dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Upward staircase in 8 vertical bands, with the leftmost band (slice 0) leading and each band
     * to its right lagging height/8. The band's height is shift - base, the rows gained since last
     * frame, and its top rises by the same amount.
     */
    private void wipeDiagonalRowsSteps(CanvasPainter dc) {
        int[] clip = new int[4], slot = new int[4], visible = new int[4];
        ByteReader.setRect(clip, 0, 0, viewRect[2], viewRect[3]);

        int base  = viewRect[3] * 2 * position / totalSize;
        int shift = viewRect[3] * 2 * progress / totalSize;
        if (base == shift) {
            return;
        }

        for (int slice = 0; slice < 8; slice++) {
            int leftEdge  = viewRect[2] * slice / 8;
            int rightEdge = viewRect[2] * (slice + 1) / 8;
            int tilt      = viewRect[3] * (8 - slice) / 8;

            int top = viewRect[3] * 2 - shift - tilt;
            ByteReader.setRect(slot, leftEdge, top,
                    rightEdge - leftEdge, viewRect[3] * 2 - base - tilt - top);
            if (ByteReader.intersectRect(visible, clip, slot)) {
                ByteReader.drawTileLayer(visible, layers.bottomBitmap, visible,
                        dc, viewRect, tileOffsets, false);
            }
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Mirror of wipeCenterSwap. The old page slides right by centerSlot while a new-page strip
     * centerSlot wide is drawn at the left edge, taken from columns c..2c below half the width and
     * from the rightmost c columns after that.
     */
    private void wipeCenterSwapReverse(CanvasPainter dc) {
        int centerSlot = viewRect[2] * progress / totalSize;
        int[] srect1 = new int[4];
        int[] orect1 = new int[2];
        int[] srect2 = new int[4];
        int[] orect2 = new int[2];

        // With width 480: at c 120, old columns 0..360 go to 120..480 and new columns 120..240 go
        // to 0..120. At c 360, old columns 240..360 go to 360..480 and new columns 120..480 go to
        // 0..360.
        if (centerSlot < viewRect[2] / 2) {
            ByteReader.setRect(srect1, 0, 0, viewRect[2] - centerSlot, viewRect[3]);
            ByteReader.setPosition(orect1, centerSlot, 0);
            ByteReader.setRect(srect2, centerSlot, 0, centerSlot, viewRect[3]);
        } else {
            ByteReader.setRect(srect1, centerSlot * 2 - viewRect[2], 0,
                    viewRect[2] - centerSlot, viewRect[3]);
            ByteReader.setPosition(orect1, centerSlot, 0);
            ByteReader.setRect(srect2, viewRect[2] - centerSlot, 0, centerSlot, viewRect[3]);
        }
        ByteReader.setPosition(orect2, 0, 0);
        ByteReader.drawTileLayer(srect1, layers.frameBitmap, orect1, dc, viewRect, tileOffsets, false);
        ByteReader.drawTileLayer(srect2, layers.bottomBitmap, orect2, dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * The old page slides toward the bottom-left: frameBitmap's columns from toW onward, minus its
     * bottom toH rows, are drawn at (0, toH). The area it leaves, anchored at the bottom-left,
     * shrinks from outer to inner, and splitRect's pieces of that change are drawn from
     * bottomBitmap in place.
     */
    private void uncoverToBottomLeft(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] offset = new int[2];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(outer, 0, fromH, viewRect[2] - fromW, viewRect[3] - fromH);
        ByteReader.setRect(inner, 0, toH, viewRect[2] - toW, viewRect[3] - toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        ByteReader.setRect(inner, toW, 0, viewRect[2] - toW, viewRect[3] - toH);
        ByteReader.setPosition(offset, 0, toH);
        ByteReader.drawTileLayer(inner, layers.frameBitmap, offset,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Row counterpart of wipeCenterSwap. The old page moves up by centerSlot while a new-page
     * strip centerSlot high is drawn against the bottom edge, taken from rows h - 2c .. h - c
     * below half the height and from the top c rows after that.
     */
    private void wipeCenterSwapRows(CanvasPainter dc) {
        int centerSlot = viewRect[3] * progress / totalSize;
        int[] srect1 = new int[4];
        int[] orect1 = new int[2];
        int[] srect2 = new int[4];
        int[] orect2 = new int[2];

        if (centerSlot < viewRect[3] / 2) {
            ByteReader.setRect(srect1, 0, centerSlot, viewRect[2], viewRect[3] - centerSlot);
            ByteReader.setPosition(orect1, 0, 0);
            ByteReader.setRect(srect2, 0, viewRect[3] - centerSlot * 2, viewRect[2], centerSlot);
        } else {
            ByteReader.setRect(srect1, 0, viewRect[3] - centerSlot,
                    viewRect[2], viewRect[3] - centerSlot);
            ByteReader.setPosition(orect1, 0, 0);
            ByteReader.setRect(srect2, 0, 0, viewRect[2], centerSlot);
        }
        ByteReader.setPosition(orect2, 0, viewRect[3] - centerSlot);
        ByteReader.drawTileLayer(srect1, layers.frameBitmap, orect1, dc, viewRect, tileOffsets, false);
        ByteReader.drawTileLayer(srect2, layers.bottomBitmap, orect2, dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Left-to-right staircase in 8 horizontal bands, with the top band (slice 0) leading and each
     * lower band lagging width/8. The band's width is shift - base, the columns gained since last
     * frame.
     */
    private void wipeDiagonalColumnsSteps(CanvasPainter dc) {
        int[] clip = new int[4], slot = new int[4], visible = new int[4];
        ByteReader.setRect(clip, 0, 0, viewRect[2], viewRect[3]);

        int base  = viewRect[2] * 2 * position / totalSize;
        int shift = viewRect[2] * 2 * progress / totalSize;
        if (base == shift) {
            return;
        }

        for (int slice = 0; slice < 8; slice++) {
            int topEdge    = viewRect[3] * slice / 8;
            int bottomEdge = viewRect[3] * (slice + 1) / 8;
            int tilt       = viewRect[2] * (8 - slice) / 8;

            int left = -viewRect[2] + base + tilt;
            ByteReader.setRect(slot, left, topEdge,
                    -viewRect[2] + shift + tilt - left, bottomEdge - topEdge);
            if (ByteReader.intersectRect(visible, clip, slot)) {
                ByteReader.drawTileLayer(visible, layers.bottomBitmap, visible,
                        dc, viewRect, tileOffsets, false);
            }
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Row counterpart of wipeCenterSwapReverse. The old page moves down by centerSlot while a
     * new-page strip centerSlot high is drawn at the top edge, taken from rows c..2c below half
     * the height and from the bottom c rows after that.
     */
    private void wipeCenterSwapRowsReverse(CanvasPainter dc) {
        int centerSlot = viewRect[3] * progress / totalSize;
        int[] srect1 = new int[4];
        int[] orect1 = new int[2];
        int[] srect2 = new int[4];
        int[] orect2 = new int[2];

        if (centerSlot < viewRect[3] / 2) {
            ByteReader.setRect(srect1, 0, 0, viewRect[2], viewRect[3] - centerSlot);
            ByteReader.setPosition(orect1, 0, centerSlot);
            ByteReader.setRect(srect2, 0, centerSlot, viewRect[2], centerSlot);
        } else {
            ByteReader.setRect(srect1, 0, centerSlot * 2 - viewRect[3],
                    viewRect[2], viewRect[3] - centerSlot);
            ByteReader.setPosition(orect1, 0, centerSlot);
            ByteReader.setRect(srect2, 0, viewRect[3] - centerSlot, viewRect[2], centerSlot);
        }
        ByteReader.setPosition(orect2, 0, 0);
        ByteReader.drawTileLayer(srect1, layers.frameBitmap, orect1, dc, viewRect, tileOffsets, false);
        ByteReader.drawTileLayer(srect2, layers.bottomBitmap, orect2, dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws from progress. The bottom-right corner of bottomBitmap, shownW by shownH, is drawn
     * at the top-left corner of the view, so the new page slides in diagonally from there.
     */
    private void slideInFromTopLeft(CanvasPainter dc) {
        int[] rect = new int[4];
        int[] pos = new int[2];

        int shownW = viewRect[2] * progress / totalSize;
        int shownH = viewRect[3] * progress / totalSize;
        ByteReader.setRect(rect, viewRect[2] - shownW, viewRect[3] - shownH, shownW, shownH);
        ByteReader.setPosition(pos, 0, 0);
        ByteReader.drawTileLayer(rect, layers.bottomBitmap, pos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Draws one frame of the zoom effect, with progress as the step. Below zoomInSteps it scales
     * frameBitmap toward or from startRect; after that it scales bottomBitmap against endRect.
     * With zoomInSteps 300 and zoomOutSteps 200, progress 120 and 240 are zoom-in steps, 360 and
     * 480 are zoom-out steps 60 and 180, and the next call, clamped to 500, shows bottomBitmap
     * whole.
     */
    private void zoomEffect(CanvasPainter dc) {
        if (frameSource == null) {
            return;
        }
        int step = this.progress;
        // Reached on the frame where progress is clamped to totalSize; the plain bottomBitmap is
        // shown so the last frame matches what the run's end draws.
        if (totalSize <= step) {
            ByteReader.drawTileLayer(null, layers.bottomBitmap, null, dc, viewRect, tileOffsets, false);
            return;
        }
        int flags = zoomFlags;
        // The view is cleared to fillColor first, so any part the scaled image does not cover
        // shows that color.
        ByteReader.drawFilledRect(null, dc, fillColor, viewRect, tileOffsets, false);
        if (step < zoomInSteps) {
            drawZoomFrame(dc, startRect, step, zoomInSteps, flags, layers.frameBitmap, layers.bottomBitmap);
        } else {
            // the zoom-out phase uses the upper flag bits
            int outFlags = flags >> 3;
            int outStep = step - zoomInSteps;
            if (outStep < zoomOutSteps) {
                drawZoomFrame(dc, endRect, outStep, zoomOutSteps, outFlags, layers.bottomBitmap, layers.frameBitmap);
            }
        }
        this.viewer.setUpdate(true);
    }


    /**
     * Downward staircase in 8 vertical bands, with the leftmost band (idx 0) leading and each band
     * to its right lagging height/8. This is the left-to-right mirror of wipeDiagonalRowsReverse.
     */
    private void wipeDiagonalRowsMirror(CanvasPainter dc) {
        int[] clip = new int[4], slot = new int[4], visible = new int[4];
        ByteReader.setRect(clip, 0, 0, viewRect[2], viewRect[3]);

        int pass = viewRect[3] * 2 * position / totalSize;
        int keep = viewRect[3] * 2 * progress / totalSize;
        if (pass == keep) {
            return;
        }

        for (int idx = 0; idx < 8; idx++) {
            int left  = viewRect[2] * idx / 8;
            int right = viewRect[2] * (idx + 1) / 8;
            int shift = viewRect[3] * idx / 8;

            int top = pass - shift;
            ByteReader.setRect(slot, left, top, right - left, keep - shift - top);
            if (ByteReader.intersectRect(visible, clip, slot)) {
                ByteReader.drawTileLayer(visible, layers.bottomBitmap, visible,
                        dc, viewRect, tileOffsets, false);
            }
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Checkerboard column sweep running left to right within each 32-pixel column.
     */
    private void wipeLinesSimple(CanvasPainter dc) {
        wipeColumnsChecker(dc, false);
    }


    /**
     * The old page slides toward the top-left: frameBitmap from (toW, toH) onward is drawn at the
     * origin. The area it leaves, anchored at the top-left, shrinks from outer to inner, and
     * splitRect's pieces are drawn from bottomBitmap in place.
     */
    private void uncoverToTopLeft(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] offset = new int[2];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(outer, 0, 0, viewRect[2] - fromW, viewRect[3] - fromH);
        ByteReader.setRect(inner, 0, 0, viewRect[2] - toW, viewRect[3] - toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        ByteReader.setRect(inner, toW, toH, viewRect[2] - toW, viewRect[3] - toH);
        ByteReader.setPosition(offset, 0, 0);
        ByteReader.drawTileLayer(inner, layers.frameBitmap, offset,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Runs in 64 steps, from en = position*64/totalSize to ex = progress*64/totalSize. Steps below
     * 32 sweep the first 32x32 cell of each pair across its width, and steps above 32 sweep the
     * second cell. mirrored sweeps from the right side of the column instead of the left.
     */
    private void wipeColumnsChecker(CanvasPainter dc, boolean mirrored) {
        int[] bound = new int[4];
        int[] seg2 = new int[4];
        int[] tt = new int[4];

        ByteReader.setRect(bound, 0, 0, viewRect[2], viewRect[3]);

        int en = position * 64 / totalSize;
        int ex = 64 * progress / totalSize;
        if (en == ex) return;

        // 32-pixel columns; within a column the two 32-pixel halves of each 64-pixel block alternate
        int x = 0;
        int colIdx = 0;
        while (x < viewRect[2]) {
            for (int y = 0; y < viewRect[3]; y += 64) {
                int firstY;
                int secondY;
                // Even columns open their upper cell first and odd columns their lower one, so the
                // cells opened in the first half form a checkerboard. For example, x 96 (column 3)
                // has firstY = y + 32 and secondY = y.
                if ((colIdx & 1) == 0) {
                    secondY = y + 32;
                    firstY = y;
                } else {
                    firstY = y + 32;
                    secondY = y;
                }

                // The first cell is still opening only while en is below 32; once the step range
                // has passed 32, only the second cell is drawn.
                if (en < 32) {
                    if (!mirrored) {
                        ByteReader.setRect(seg2, x + en, firstY, ex - en, 32);
                        if (seg2[2] > 32) {
                            seg2[2] = 32 - en;
                        }
                    } else {
                        ByteReader.setRect(seg2, x + 32 - ex, firstY, ex - en, 32);
                        if (seg2[0] < x) {
                            seg2[0] = x;
                            seg2[2] = 32 - en;
                        }
                    }
                    if (ByteReader.intersectRect(tt, bound, seg2)) {
                        ByteReader.drawTileLayer(seg2, layers.bottomBitmap, seg2,
                                dc, viewRect, tileOffsets, false);
                    }
                }

                // The second cell starts only once ex passes 32, and its span is offset by 32 so
                // that step 32 lines up with its left edge.
                if (ex > 32) {
                    if (!mirrored) {
                        ByteReader.setRect(seg2, x + (en - 32), secondY, ex - en, 32);
                        if (seg2[2] < x) {
                            seg2[0] = x;
                            seg2[2] = ex - 32;
                        }
                    } else {
                        int right = x + 32;
                        int over = ex - 32;
                        ByteReader.setRect(seg2, right - over, secondY, ex - en, 32);
                        if (seg2[2] > 32) {
                            seg2[2] = over;
                            seg2[0] = right - seg2[2];
                        }
                    }
                    if (ByteReader.intersectRect(tt, bound, seg2)) {
                        ByteReader.drawTileLayer(seg2, layers.bottomBitmap, seg2,
                                dc, viewRect, tileOffsets, false);
                    }
                }
            }
            x += 32;
            colIdx++;
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws from progress. The top shown rows of bottomBitmap are drawn against the bottom edge,
     * so the new page rises in from below. This uses the same rectangles as fillSlideFromBottom
     * and coverFromBottom.
     */
    private void slideInFromBottom(CanvasPainter dc) {
        int[] rect = new int[4];
        int[] pos = new int[2];

        int shown = viewRect[3] * progress / totalSize;
        ByteReader.setRect(rect, 0, 0, viewRect[2], shown);
        ByteReader.setPosition(pos, 0, viewRect[3] - shown);
        ByteReader.drawTileLayer(rect, layers.bottomBitmap, pos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Horizontal blinds, each slat opening from its bottom edge upward.
     */
    private void wipeBlindsUp(CanvasPainter dc) {
        wipeHorizontalBlinds(dc, true);
    }


    /**
     * Maps a zoom rectangle from page coordinates to view coordinates. page selects the page-store
     * record and lastFrame picks its last frame instead of frame 0. When the record links to
     * another page, that page's anchor minus the offset that adjustForZoom leaves in origin
     * becomes dx, dy; otherwise dx and dy are zero. The rectangle is then scaled by the
     * view-to-page size ratio.
     */
    private void adjustZoomRect(int page, boolean lastFrame, int[] rect) {
        if (frameSource == null) {
            return;
        }
        int[] origin = new int[2];
        BookView viewer = this.viewer;
        ContentsFile contents = viewer.bookData;
        BinaryTable pages = viewer.pageStore;
        // With no page width, the rectangle is left as read; the divisions by pageWidth below need
        // it nonzero.
        if (contents.getMaxWidth() == 0) {
            return;
        }
        ByteReader.setPosition(origin, 0, 0);
        int anchorY;
        int anchorX;
        // A negative page, such as the page - 1 that loadZoomEffect passes for book index 0, skips
        // all record reads and leaves both anchors at zero.
        if (page >= 0) {
            byte[] data = pages.getData();
            int pageOffset = pages.getRecordOffset(page);
            // Per-page record: the unsigned byte at +5 is the frame count, and the byte at +11
            // read as signed is the 1-based linked page, with 0 meaning none.
            int frameCount = ByteReader.readUnsignedByte(data, pageOffset + 5);
            int linkedPage = (byte) ByteReader.readUnsignedByte(data, pageOffset + 11);
            int frame;
            if (!lastFrame) {
                frame = 0;
            } else {
                frame = frameCount - 1;
            }
            // frameX and frameY, the frame's two little-endian shorts, are used only as arguments
            // to adjustForZoom.
            int frameOffset = pages.getRecordEnd(page, frame);
            int frameX = ByteReader.readShortLE(data, frameOffset + 0);
            int frameY = ByteReader.readShortLE(data, frameOffset + 2);
            if (ByteReader.classifyScale(this.scalePercent) == 3) {
                int scale = this.scalePercent;
                frameX = frameX * scale / 100;
                frameY = frameY * scale / 100;
            }
            // linkedPage is 1-based, so index linkedPage - 1 is used, and a zero extra offset
            // means the linked page has no anchor.
            if (linkedPage != 0) {
                int linkedIndex = linkedPage - 1;
                int linkedOffset = pages.getExtra(linkedIndex, frame);
                if (linkedOffset != 0) {
                    anchorX = ByteReader.readShortLE(data, linkedOffset + 0);
                    anchorY = ByteReader.readShortLE(data, linkedOffset + 2);
                    if (ByteReader.classifyScale(this.scalePercent) == 3) {
                        int scale = this.scalePercent;
                        anchorX = anchorX * scale / 100;
                        anchorY = anchorY * scale / 100;
                    }
                    frameSource.adjustForZoom(frameX, frameY, linkedIndex, frame, origin);
                } else {
                    anchorY = 0;
                    anchorX = 0;
                }
            } else {
                anchorY = 0;
                anchorX = 0;
            }
        } else {
            anchorY = 0;
            anchorX = 0;
        }
        // Kept before rect is overwritten, since each output entry needs the original values.
        int left = rect[0];
        int top = rect[1];
        int width = rect[2];
        int height = rect[3];
        int pageWidth = contents.getMaxWidth();
        int pageHeight = contents.getMaxHeight();
        if (ByteReader.classifyScale(this.scalePercent) == 3) {
            int scale = this.scalePercent;
            pageWidth = pageWidth * scale / 100;
            pageHeight = pageHeight * scale / 100;
        }
        int viewWidth = viewRect[2];
        int viewHeight = viewRect[3];
        int dx = anchorX - origin[0];
        int dy = anchorY - origin[1];
        // The left edge moves by dx times one minus the size ratio. With pageWidth 600, viewWidth
        // 480, rect (100, 50, 300, 200) and dx 30, rect[0] becomes 130 - 15 = 115 and rect[2]
        // becomes 480 * 300 / 600 = 240.
        rect[0] = left + dx - dx * width / pageWidth;
        rect[1] = top + dy - dy * height / pageHeight;
        rect[2] = viewWidth * width / pageWidth;
        rect[3] = viewHeight * height / pageHeight;
    }


    /**
     * Reveals bottomBitmap in place from the bottom edge upward. It redraws the whole band from
     * progress, so it does not depend on earlier frames.
     */
    private void wipeFromBottom(CanvasPainter dc) {
        int[] band = new int[4];
        int[] origin = new int[2];

        int bandHeight = viewRect[3] * progress / totalSize;
        ByteReader.setRect(band, 0, viewRect[3] - bandHeight, viewRect[2], bandHeight);
        ByteReader.setPosition(origin, 0, viewRect[3] - bandHeight);
        ByteReader.drawTileLayer(band, layers.bottomBitmap, origin,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Shuffled tile wipe whose tile size depends on view height: 24 by 16 pixels, or 36 by 24
     * above 400 pixels.
     */
    private void drawWithSize(CanvasPainter dc) {
        int w = 24, h = 16;
        if (viewRect[3] > 400) {
            w = 36;
            h = 24;
        }
        wipeTileGridSized(dc, w, h);
    }


    /**
     * The old page slides down: frameBitmap's top rows, height - toH of them, are drawn at y toH.
     * Its area, anchored at the bottom, shrinks from outer to inner, and splitRect's pieces of
     * that change are drawn from bottomBitmap in place.
     */
    private void uncoverDown(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] offset = new int[2];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromH = viewRect[3] * position / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(outer, 0, fromH, viewRect[2], viewRect[3] - fromH);
        ByteReader.setRect(inner, 0, toH, viewRect[2], viewRect[3] - toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        ByteReader.setRect(inner, 0, 0, viewRect[2], viewRect[3] - toH);
        ByteReader.setPosition(offset, 0, toH);
        ByteReader.drawTileLayer(inner, layers.frameBitmap, offset,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Checkerboard tile wipe, column-major, starting at the bottom-left cell.
     */
    private void wipeTilesSecondMode(CanvasPainter dc) {
        wipeTilesMode(dc, 2);
    }


    /**
     * Called once from each constructor. It sizes both bitmaps to the view as it is at that
     * moment; a later change in view size is not picked up by this instance.
     */
    private void initBuffers() {
        // copyRects fills viewRect and tileOffsets; the third array is created just for this call
        // and not kept.
        viewer.screenState.copyRects(viewRect, tileOffsets, new int[4]);
        scalePercent = viewer.screenState.getScalePercent();
        layers.bottomBitmap = BitmapImage.createBlank(viewRect[2], viewRect[3]);
        layers.bottomCanvas = layers.bottomBitmap.getPainter();
        layers.frameBitmap = BitmapImage.createBlank(viewRect[2], viewRect[3]);
        layers.frameCanvas = layers.frameBitmap.getPainter();
    }


    /**
     * Redraws from progress. The new page's bottom edge rows are drawn at the top, and the old
     * page is shifted down by edge, so the new page pushes the old one downward. This uses the
     * same rectangles as pushFromTop.
     */
    private void pushDown(CanvasPainter dc) {
        int[] rect = new int[4];
        int[] pos = new int[2];

        int edge = viewRect[3] * progress / totalSize;

        ByteReader.setRect(rect, 0, viewRect[3] - edge, viewRect[2], edge);
        ByteReader.setPosition(pos, 0, 0);
        ByteReader.drawTileLayer(rect, layers.bottomBitmap, pos,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(rect, 0, 0, viewRect[2], viewRect[3] - edge);
        ByteReader.setPosition(pos, 0, edge);
        ByteReader.drawTileLayer(rect, layers.frameBitmap, pos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Checkerboard tile wipe, column-major, starting at the top-right cell.
     */
    private void wipeTilesThirdMode(CanvasPainter dc) {
        wipeTilesMode(dc, 3);
    }


    /**
     * Draws the opening frame for effectId and decides whether the run continues. start calls it
     * once, and update calls it again before each repeat. Any id missing from both lists, such as
     * 11 or 52, clears running and shows the option menu again, so update never dispatches it.
     */
    private void drawInitialFrame(CanvasPainter dc) {
        switch (effectId) {
            case 2: case 3: case 4: case 5: case 6:
            case 13: case 14: case 15: case 16:
                // these effects start from a solid color
                ByteReader.drawFilledRect(null, dc, fillColor, viewRect, tileOffsets, false);
                return;
            // The zoom effect opens on frameBitmap and then loads its record by frameSource's draw
            // offset. If no record is found, it stops the same way as an unsupported id, leaving
            // frameBitmap on screen.
            case 146:
                ByteReader.drawTileLayer(null, layers.frameBitmap, null, dc, viewRect, tileOffsets, false);
                if (frameSource != null && loadZoomEffect(frameSource.getDrawOffset())) {
                    return;
                }
                running = false;
                this.viewer.setOptionMenuVisible(true);
                return;
            // These effects open on the whole of frameBitmap, drawn after the switch.
            case 7: case 8: case 9: case 10:
            case 17: case 18: case 19: case 20:
            case 50: case 51:
            case 53: case 54: case 55: case 56: case 57: case 58: case 59: case 60:
            case 61: case 62: case 63: case 64: case 65: case 66: case 67: case 68:
            case 69: case 70: case 71: case 72: case 73: case 74: case 75: case 76:
            case 77: case 78: case 79: case 80: case 81: case 82: case 83: case 84:
            case 85: case 86: case 87: case 88: case 89: case 90: case 91: case 92:
            case 93: case 94: case 95: case 96: case 97:
            case 100:
            case 109: case 110: case 111: case 112: case 113: case 114: case 115: case 116:
            case 119: case 120: case 121: case 122:
            case 127: case 128: case 129: case 130: case 131: case 132: case 133: case 134:
            case 135: case 136: case 137: case 138: case 139: case 140: case 141: case 142:
            case 143: case 144: case 145: case 147:
            case 149:
            case 151: case 152: case 153:
                break;
            default:
                running = false;
                this.viewer.setOptionMenuVisible(true);
                return;
        }
        ByteReader.drawTileLayer(null, layers.frameBitmap, null, dc, viewRect, tileOffsets, false);
    }


    /**
     * Redraws from progress. The bottom shown rows of bottomBitmap are drawn at the top edge, so
     * the new page drops in from above. This uses the same rectangles as fillSlideFromTop and
     * coverFromTop.
     */
    private void slideInFromTop(CanvasPainter dc) {
        int[] rect = new int[4];
        int[] pos = new int[2];

        int shown = viewRect[3] * progress / totalSize;
        ByteReader.setRect(rect, 0, viewRect[3] - shown, viewRect[2], shown);
        ByteReader.setPosition(pos, 0, 0);
        ByteReader.drawTileLayer(rect, layers.bottomBitmap, pos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Reveals bottomBitmap in place from the top edge downward, redrawing the whole band from
     * progress.
     */
    private void wipeFromTop(CanvasPainter dc) {
        int[] vrect1 = new int[4];
        int[] opoint1 = new int[2];

        int rows = viewRect[3] * progress / totalSize;
        ByteReader.setRect(vrect1, 0, 0, viewRect[2], rows);
        ByteReader.setPosition(opoint1, 0, 0);
        ByteReader.drawTileLayer(vrect1, layers.bottomBitmap, opoint1,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Reads zoom record index into the zoom fields. It returns false without a frameSource, when
     * the version check fails, or when getIndexTableOffset gives 0. On success it overwrites the
     * totalSize set by start.
     */
    private boolean loadZoomEffect(int index) {
        if (this.frameSource == null) {
            return false;
        }
        // The book data must pass isAtLeast(4, 0) before any zoom record is read.
        if (!viewer.bookData.isAtLeast(4, 0)) {
            return false;
        }
        byte[] data = viewer.pageStore.getData();
        int offset = viewer.pageStore.getIndexTableOffset(index);
        if (offset == 0) {
            return false;
        }
        // Record layout: byte 0 holds the flags, byte 1 the zoom-in length, bytes 2–9 the start
        // rectangle as four little-endian shorts, byte 10 the zoom-out length and bytes 11–18 the
        // end rectangle. Both lengths are multiplied by 100 to match update's units.
        zoomFlags = ByteReader.readUnsignedByte(data, offset + 0);
        zoomInSteps = ByteReader.readUnsignedByte(data, offset + 1) * 100;
        int outSteps = zoomOutSteps = ByteReader.readUnsignedByte(data, offset + 10) * 100;
        totalSize = zoomInSteps + outSteps;
        // The start rectangle is placed against the page index one below the current book index
        // (using its last frame), and the end rectangle against the current index (using its first
        // frame).
        int page = this.frameSource.getBookIndex();
        int rectOffset = offset + 2;
        startRect[0] = ByteReader.readShortLE(data, rectOffset);
        startRect[1] = ByteReader.readShortLE(data, rectOffset + 2);
        startRect[2] = ByteReader.readShortLE(data, rectOffset + 4);
        startRect[3] = ByteReader.readShortLE(data, rectOffset + 6);
        // The same array is passed as source and target, so the rectangle is scaled in place
        // before adjustZoomRect moves it.
        ByteReader.applyRectScale(startRect, startRect, scalePercent, 3);
        adjustZoomRect(page - 1, true, startRect);
        // offset now points at byte 11 of the record, where the end rectangle starts.
        offset += 11;
        endRect[0] = ByteReader.readShortLE(data, offset);
        endRect[1] = ByteReader.readShortLE(data, offset + 2);
        endRect[2] = ByteReader.readShortLE(data, offset + 4);
        endRect[3] = ByteReader.readShortLE(data, offset + 6);
        ByteReader.applyRectScale(endRect, endRect, scalePercent, 3);
        adjustZoomRect(page, false, endRect);
        return true;
    }


    /**
     * The old page slides up: frameBitmap from row toH onward is drawn at y 0. Its area, anchored
     * at the top, shrinks from outer to inner, and splitRect's pieces of that change are drawn
     * from bottomBitmap in place.
     */
    private void uncoverUp(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] offset = new int[2];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromH = viewRect[3] * position / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(outer, 0, 0, viewRect[2], viewRect[3] - fromH);
        ByteReader.setRect(inner, 0, 0, viewRect[2], viewRect[3] - toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        ByteReader.setRect(inner, 0, toH, viewRect[2], viewRect[3] - toH);
        ByteReader.setPosition(offset, 0, 0);
        ByteReader.drawTileLayer(inner, layers.frameBitmap, offset,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Slide in from the left, opening on a fill-color frame instead of frameBitmap. This uses the
     * same rectangles as slideInFromLeft and coverFromLeft.
     */
    private void fillSlideFromLeft(CanvasPainter dc) {
        int[] strip = new int[4];
        int[] opos = new int[2];

        int stripW = viewRect[2] * progress / totalSize;

        ByteReader.setRect(strip, viewRect[2] - stripW, 0, stripW, viewRect[3]);
        ByteReader.setPosition(opos, 0, 0);
        ByteReader.drawTileLayer(strip, layers.bottomBitmap, opos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws from progress. The new page's top edge rows are drawn against the bottom, and the
     * old page is shifted up by edge, so the new page pushes the old one upward. This uses the
     * same rectangles as pushFromBottom.
     */
    private void pushUp(CanvasPainter dc) {
        int[] rect = new int[4];
        int[] pos = new int[2];

        int edge = viewRect[3] * progress / totalSize;

        ByteReader.setRect(rect, 0, 0, viewRect[2], edge);
        ByteReader.setPosition(pos, 0, viewRect[3] - edge);
        ByteReader.drawTileLayer(rect, layers.bottomBitmap, pos,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(rect, 0, edge, viewRect[2], viewRect[3] - edge);
        ByteReader.setPosition(pos, 0, 0);
        ByteReader.drawTileLayer(rect, layers.frameBitmap, pos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Slide in from the right, opening on a fill-color frame. This uses the same rectangles as
     * wipeColumnsLeftEdge and coverFromRight.
     */
    private void fillSlideFromRight(CanvasPainter dc) {
        int strW = viewRect[2] * progress / totalSize;

        int[] srect = new int[4];
        int[] pt = new int[2];

        ByteReader.setRect(srect, 0, 0, strW, viewRect[3]);
        ByteReader.setPosition(pt, viewRect[2] - strW, 0);
        ByteReader.drawTileLayer(srect, layers.bottomBitmap, pt, dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Horizontal blinds, each slat opening from its top edge downward.
     */
    private void wipeBlindsDown(CanvasPainter dc) {
        wipeHorizontalBlinds(dc, false);
    }


    /**
     * Slide in from the top, opening on a fill-color frame. This uses the same rectangles as
     * slideInFromTop and coverFromTop.
     */
    private void fillSlideFromTop(CanvasPainter dc) {
        int rowHeight = viewRect[3] * progress / totalSize;

        int[] strip = new int[4];
        int[] strip2 = new int[2];
        ByteReader.setRect(strip, 0, viewRect[3] - rowHeight, viewRect[2], rowHeight);
        ByteReader.setPosition(strip2, 0, 0);
        ByteReader.drawTileLayer(strip, layers.bottomBitmap, strip2,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Splits the height into 16 slats whose edges come from integer division, so slats may differ
     * by a pixel. Each slat opens by the fraction progress/totalSize of its own height, and only
     * the rows gained since position are drawn. It requests an update only if some slat actually
     * gained rows.
     */
    private void wipeHorizontalBlinds(CanvasPainter dc, boolean fromBottom) {
        int[] band = new int[4];
        int slat = 0;
        boolean hasDrawn = false;

        // 16 horizontal slats, each opened in proportion to the progress
        while (slat < 16) {
            int top = viewRect[3] * slat / 16;
            slat++;
            int bottom = viewRect[3] * slat / 16;
            int slatHeight = bottom - top;
            // With height 640, each slat is 40 rows; position 240 and progress 360 of 1000 give
            // from 9 and to 14. Top-down draws slat rows 9..14; bottom-up draws rows 26..31,
            // measured up from the slat's bottom.
            int from = position * slatHeight / totalSize;
            int to   = slatHeight * progress / totalSize;
            if (from != to) {
                if (!fromBottom) {
                    ByteReader.setRect(band, 0, top + from, viewRect[2], to - from);
                } else {
                    ByteReader.setRect(band, 0, bottom - to, viewRect[2], to - from);
                }
                ByteReader.drawTileLayer(band, layers.bottomBitmap, band,
                        dc, viewRect, tileOffsets, false);
                hasDrawn = true;
            }
        }

        this.viewer.setUpdate(hasDrawn);
    }


    /**
     * Slide in from the bottom, opening on a fill-color frame. This uses the same rectangles as
     * slideInFromBottom and coverFromBottom.
     */
    private void fillSlideFromBottom(CanvasPainter dc) {
        int band = viewRect[3] * progress / totalSize;

        int[] srect = new int[4];
        int[] origin = new int[2];

        ByteReader.setRect(srect, 0, 0, viewRect[2], band);
        ByteReader.setPosition(origin, 0, viewRect[3] - band);
        ByteReader.drawTileLayer(srect, layers.bottomBitmap, origin,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Vertical blinds: 16 slats across the width, each opening left to right by the fraction
     * progress/totalSize of its own width. It requests an update only when a slat gained columns.
     */
    private void wipeVerticalBlinds(CanvasPainter dc) {
        int[] grid_cell = new int[4];
        int slat = 0;
        boolean hasDrawn = false;

        // 16 vertical slats, each opened in proportion to the progress
        while (slat < 16) {
            int xStart = viewRect[2] * slat / 16;
            slat++;
            int xLen    = viewRect[2] * slat / 16 - xStart;
            // With width 480, slats are 30 pixels; position 240 and progress 360 of 1000 give
            // xOffset 7 and xWidth 10, so columns 7..10 of every slat are drawn.
            int xOffset = position * xLen / totalSize;
            int xWidth  = xLen * progress / totalSize;

            if (xOffset != xWidth) {
                ByteReader.setRect(grid_cell, xStart + xOffset, 0, xWidth - xOffset, viewRect[3]);
                ByteReader.drawTileLayer(grid_cell, layers.bottomBitmap, grid_cell,
                        dc, viewRect, tileOffsets, false);
                hasDrawn = true;
            }
        }

        this.viewer.setUpdate(hasDrawn);
    }


    /**
     * Box-out opening on a fill-color frame: a centred rectangle grows from nothing to the full
     * view, and splitRect's pieces of last frame's and this frame's rectangles are drawn from
     * bottomBitmap. This uses the same rectangles as wipeBoxOut.
     */
    private void fillBoxOut(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        // Centring uses (view - size) / 2. With width 480, height 640, position 240 and progress
        // 360 of 1000, inner is (182, 243, 115x153) and outer is (154, 205, 172x230).
        ByteReader.setRect(inner, (viewRect[2] - fromW) / 2, (viewRect[3] - fromH) / 2, fromW, fromH);
        ByteReader.setRect(outer, (viewRect[2] - toW) / 2, (viewRect[3] - toH) / 2, toW, toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Two bands close toward the middle, one from the top and one from the bottom, each covering
     * the rows gained since position. There is no early return, so a call with no progress draws
     * zero-height bands. With height 640, position 240 and progress 360 of 1000, the bands are
     * rows 76..115 and 525..564.
     */
    private void wipeRowsFromEdges(CanvasPainter dc) {
        int halfH  = viewRect[3] / 2;
        int beginY = position * halfH / totalSize;
        int endY   = halfH * progress / totalSize;

        int[] bscan = new int[4];
        int band = endY - beginY;
        ByteReader.setRect(bscan, 0, beginY, viewRect[2], band);
        ByteReader.drawTileLayer(bscan, layers.bottomBitmap, bscan,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(bscan, 0, viewRect[3] - endY, viewRect[2], band);
        ByteReader.drawTileLayer(bscan, layers.bottomBitmap, bscan,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Slide in from the left on top of frameBitmap. This uses the same rectangles as
     * slideInFromLeft and fillSlideFromLeft.
     */
    private void coverFromLeft(CanvasPainter dc) {
        int[] strip = new int[4];
        int[] opos = new int[2];

        int stripW = viewRect[2] * progress / totalSize;

        ByteReader.setRect(strip, viewRect[2] - stripW, 0, stripW, viewRect[3]);
        ByteReader.setPosition(opos, 0, 0);
        ByteReader.drawTileLayer(strip, layers.bottomBitmap, opos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Two bands close toward the vertical centre line, one from each side, covering the columns
     * gained since position. With width 480, position 240 and progress 360 of 1000, the bands are
     * 57..86 and 394..423.
     */
    private void wipeColumnsFromEdges(CanvasPainter dc) {
        int halfW  = viewRect[2] / 2;
        int beginX = position * halfW / totalSize;
        int endX   = halfW * progress / totalSize;

        int[] vscan = new int[4];
        int band = endX - beginX;
        ByteReader.setRect(vscan, beginX, 0, band, viewRect[3]);
        ByteReader.drawTileLayer(vscan, layers.bottomBitmap, vscan,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(vscan, viewRect[2] - endX, 0, band, viewRect[3]);
        ByteReader.drawTileLayer(vscan, layers.bottomBitmap, vscan,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Slide in from the right on top of frameBitmap. This uses the same rectangles as
     * wipeColumnsLeftEdge and fillSlideFromRight.
     */
    private void coverFromRight(CanvasPainter dc) {
        int width = viewRect[2];
        int act   = width * progress / totalSize;

        int[] block = new int[4];
        int[] mapping = new int[2];
        ByteReader.setRect(block, 0, 0, act, viewRect[3]);
        ByteReader.setPosition(mapping, viewRect[2] - act, 0);
        ByteReader.drawTileLayer(block, layers.bottomBitmap, mapping,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Two bands open outward from the vertical centre line, each covering the columns gained since
     * position.
     */
    private void wipeColumnsFromCenter(CanvasPainter dc) {
        int halfW  = viewRect[2] / 2;
        int beginX = position * halfW / totalSize;
        int endX   = progress * halfW / totalSize;

        int[] src = new int[4];
        int band = endX - beginX;

        // With width 480, position 240 and progress 360 of 1000, the left band is 154..183 and the
        // right band 297..326.
        ByteReader.setRect(src, halfW - endX, 0, band, viewRect[3]);
        ByteReader.drawTileLayer(src, layers.bottomBitmap, src, dc, viewRect, tileOffsets, false);

        ByteReader.setRect(src, halfW + beginX, 0, band, viewRect[3]);
        ByteReader.drawTileLayer(src, layers.bottomBitmap, src, dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Slide in from the top on top of frameBitmap. This uses the same rectangles as
     * slideInFromTop.
     */
    private void coverFromTop(CanvasPainter dc) {
        int height  = viewRect[3];
        int strip   = height * progress / totalSize;

        int[] vert  = new int[4];
        int[] offset = new int[2];

        ByteReader.setRect(vert, 0, height - strip, viewRect[2], strip);
        ByteReader.setPosition(offset, 0, 0);
        ByteReader.drawTileLayer(vert, layers.bottomBitmap, offset, dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Two bands open outward from the horizontal centre line, each covering the rows gained since
     * position; with height 640, they are rows 205..244 and 396..435 for position 240 and progress
     * 360 of 1000.
     */
    private void wipeRowsFromCenter(CanvasPainter dc) {
        int halfH  = viewRect[3] / 2;
        int startY = position * halfH / totalSize;
        int endY   = progress * halfH / totalSize;

        int[] region = new int[4];
        int band = endY - startY;

        ByteReader.setRect(region, 0, halfH - endY, viewRect[2], band);
        ByteReader.drawTileLayer(region, layers.bottomBitmap, region,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(region, 0, halfH + startY, viewRect[2], band);
        ByteReader.drawTileLayer(region, layers.bottomBitmap, region,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Slide in from the bottom on top of frameBitmap. This uses the same rectangles as
     * slideInFromBottom.
     */
    private void coverFromBottom(CanvasPainter dc) {
        int[] rect1 = new int[4];
        int[] op = new int[2];

        int rows = viewRect[3] * progress / totalSize;
        ByteReader.setRect(rect1, 0, 0, viewRect[2], rows);
        ByteReader.setPosition(op, 0, viewRect[3] - rows);
        ByteReader.drawTileLayer(rect1, layers.bottomBitmap, op,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * A centred rectangle of the new page grows from nothing to the full view; splitRect's pieces
     * of last frame's (inner) and this frame's (outer) rectangles are drawn from bottomBitmap in
     * place. This uses the same rectangles as fillBoxOut.
     */
    private void wipeBoxOut(CanvasPainter dc) {
        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        int[] inner = new int[4];
        int[] outer = new int[4];
        int[][] pieces = new int[8][4];

        ByteReader.setRect(inner, (viewRect[2] - fromW) / 2, (viewRect[3] - fromH) / 2, fromW, fromH);
        ByteReader.setRect(outer, (viewRect[2] - toW) / 2, (viewRect[3] - toH) / 2, toW, toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Grow from the top-left, opening on a fill-color frame. This uses the same rectangles as
     * wipeGrowFromTopLeft.
     */
    private void fillGrowFromTopLeft(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(inner, 0, 0, fromW, fromH);
        ByteReader.setRect(outer, 0, 0, toW, toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * The old page's area is a centred rectangle shrinking from the full view to nothing, so the
     * new page closes in from all four edges. outer is last frame's old area and inner this
     * frame's, and splitRect's pieces are drawn from bottomBitmap.
     */
    private void wipeBoxIn(CanvasPainter dc) {
        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        // With width 480, position 240 and progress 360 of 1000, the old area shrinks from 365 to
        // 308 columns, centred at x 57 and then x 86.
        int outerW = viewRect[2] - fromW;
        int innerW = viewRect[2] - toW;
        int outerH = viewRect[3] - fromH;
        int innerH = viewRect[3] - toH;

        int[] inner = new int[4];
        int[] outer = new int[4];
        int[][] pieces = new int[8][4];

        ByteReader.setRect(outer, (viewRect[2] - outerW) / 2, (viewRect[3] - outerH) / 2, outerW, outerH);
        ByteReader.setRect(inner, (viewRect[2] - innerW) / 2, (viewRect[3] - innerH) / 2, innerW, innerH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Grow from the top-right, opening on a fill-color frame. This uses the same rectangles as
     * wipeGrowFromTopRight.
     */
    private void fillGrowFromTopRight(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(inner, viewRect[2] - fromW, 0, fromW, fromH);
        ByteReader.setRect(outer, viewRect[2] - toW, 0, toW, toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Opens tiles of tileW by tileH in an order given by mixTable, in 256 steps from
     * position*256/totalSize to progress*256/totalSize. Tile slot numbers count row by row across
     * tilesH columns, and the same 256-step order repeats for each following group of 256 slots;
     * tiles outside the view fail the intersection and are skipped.
     */
    private void wipeTileGridSized(CanvasPainter dc, int tileW, int tileH) {
        int width   = viewRect[2];
        int height  = viewRect[3];

        // Rounds the column count up so that a partial last column is still covered; width 490
        // with tiles 24 wide gives 21 columns.
        int tilesH  = width / tileW;
        if (tilesH * tileW < width) tilesH++;

        int[] srect = new int[4];
        int[] tile  = new int[4];
        int[] one   = new int[4];

        ByteReader.setRect(srect, 0, 0, width, height);

        int from = position * 256 / totalSize;
        int to   = progress * 256 / totalSize;
        if (from == to) return;

        // tiles in a shuffled order, in blocks of 256
        for (int block = 0; block / tilesH < viewRect[3]; block += 256) {
            for (int k = from; k < to; k++) {
                // With 20 columns, slot 45 is column 5, row 2, so the tile starts at x 120 and y 2
                // * tileH.
                int slot = mixTable[k] + block;
                ByteReader.setRect(tile, slot % tilesH * tileW, slot / tilesH * tileH, tileW, tileH);
                if (ByteReader.intersectRect(one, srect, tile)) {
                    ByteReader.drawTileLayer(one, layers.bottomBitmap, one,
                            dc, viewRect, tileOffsets, false);
                }
            }
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Grow from the bottom-left, opening on a fill-color frame. This uses the same rectangles as
     * wipeGrowFromBottomLeft.
     */
    private void fillGrowFromBottomLeft(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(inner, 0, viewRect[3] - fromH, fromW, fromH);
        ByteReader.setRect(outer, 0, viewRect[3] - toH, toW, toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Splits the view into four quadrants of halfW by halfH. In each, the old page's area is a
     * rectangle that shrinks toward the quadrant's outer screen corner, so the new page spreads
     * outward from the centre. Each quadrant draws splitRect's pieces of its last-frame (reg2) and
     * this-frame (reg1) rectangles.
     */
    private void wipeQuadrantsShrink(CanvasPainter dc) {
        int halfW = viewRect[2] / 2;
        int halfH = viewRect[3] / 2;

        // With a 480 by 640 view, position 240 and progress 360 of 1000, the upper-left old area
        // shrinks from 183x244 to 154x205.
        int gapW  = halfW * position / totalSize;
        int gapH  = position * halfH / totalSize;
        int keepW = halfW * progress / totalSize;
        int keepH = progress * halfH / totalSize;

        int[] reg1 = new int[4];
        int[] reg2 = new int[4];
        int[][] grid9 = new int[8][4];

        int outerW = halfW - gapW;
        int outerH = halfH - gapH;
        int innerW = halfW - keepW;
        int innerH = halfH - keepH;

        // upper-left quadrant
        ByteReader.setRect(reg2, 0, 0, outerW, outerH);
        ByteReader.setRect(reg1, 0, 0, innerW, innerH);
        int count = ByteReader.splitRect(reg1, reg2, grid9, 0);
        for (int i = 0; i < count; i++) {
            ByteReader.drawTileLayer(grid9[i], layers.bottomBitmap, grid9[i],
                    dc, viewRect, tileOffsets, false);
        }

        // upper-right quadrant
        int outerX = gapW + halfW;
        // The right-hand quadrants start at halfW plus the amount already opened, so their old
        // area stays flush with x 2 * halfW.
        ByteReader.setRect(reg2, outerX, 0, outerW, outerH);
        int innerX = halfW + keepW;
        ByteReader.setRect(reg1, innerX, 0, innerW, innerH);
        count = ByteReader.splitRect(reg1, reg2, grid9, 0);
        for (int i = 0; i < count; i++) {
            ByteReader.drawTileLayer(grid9[i], layers.bottomBitmap, grid9[i],
                    dc, viewRect, tileOffsets, false);
        }

        // lower-left quadrant
        int outerY = halfH + gapH;
        ByteReader.setRect(reg2, 0, outerY, outerW, outerH);
        int innerY = halfH + keepH;
        ByteReader.setRect(reg1, 0, innerY, innerW, innerH);
        count = ByteReader.splitRect(reg1, reg2, grid9, 0);
        for (int i = 0; i < count; i++) {
            ByteReader.drawTileLayer(grid9[i], layers.bottomBitmap, grid9[i],
                    dc, viewRect, tileOffsets, false);
        }

        // lower-right quadrant
        ByteReader.setRect(reg2, outerX, outerY, outerW, outerH);
        ByteReader.setRect(reg1, innerX, innerY, innerW, innerH);
        count = ByteReader.splitRect(reg1, reg2, grid9, 0);
        for (int i = 0; i < count; i++) {
            ByteReader.drawTileLayer(grid9[i], layers.bottomBitmap, grid9[i],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Grow from the bottom-right, opening on a fill-color frame. This uses the same rectangles as
     * wipeGrowFromBottomRight.
     */
    private void fillGrowFromBottomRight(CanvasPainter dc) {
        int[] inner = new int[4];
        int[] outer = new int[4];
        int[][] pieces = new int[4][4];

        int fromW = viewRect[2] * position / totalSize;
        int fromH = viewRect[3] * position / totalSize;
        int toW   = viewRect[2] * progress / totalSize;
        int toH   = viewRect[3] * progress / totalSize;

        ByteReader.setRect(inner, viewRect[2] - fromW, viewRect[3] - fromH, fromW, fromH);
        ByteReader.setRect(outer, viewRect[2] - toW, viewRect[3] - toH, toW, toH);

        int count = ByteReader.splitRect(inner, outer, pieces, 0);
        for (int idx = 0; idx < count; idx++) {
            ByteReader.drawTileLayer(pieces[idx], layers.bottomBitmap, pieces[idx],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Four rectangles of the new page grow from the four screen corners, each up to halfW by
     * halfH, so they meet in the centre at the end. Each corner draws splitRect's pieces of its
     * last-frame (reg1) and this-frame (reg2) rectangles.
     */
    private void wipeQuadrantsGrow(CanvasPainter dc) {
        int halfW = viewRect[2] / 2;
        int halfH = viewRect[3] / 2;
        int offW  = halfW * position / totalSize;
        int offH  = position * halfH / totalSize;
        int tmpW  = halfW * progress / totalSize;
        int tmpH  = halfH * progress / totalSize;

        int[] reg1 = new int[4];
        int[] reg2 = new int[4];
        int[][] grid4 = new int[8][4];

        // upper-left quadrant
        ByteReader.setRect(reg1, 0, 0, offW, offH);
        ByteReader.setRect(reg2, 0, 0, tmpW, tmpH);
        int count = ByteReader.splitRect(reg1, reg2, grid4, 0);
        for (int i = 0; i < count; i++) {
            ByteReader.drawTileLayer(grid4[i], layers.bottomBitmap, grid4[i],
                    dc, viewRect, tileOffsets, false);
        }

        // upper-right quadrant
        ByteReader.setRect(reg1, viewRect[2] - offW, 0, offW, offH);
        ByteReader.setRect(reg2, viewRect[2] - tmpW, 0, tmpW, tmpH);
        count = ByteReader.splitRect(reg1, reg2, grid4, 0);
        for (int i = 0; i < count; i++) {
            ByteReader.drawTileLayer(grid4[i], layers.bottomBitmap, grid4[i],
                    dc, viewRect, tileOffsets, false);
        }

        // lower-left quadrant
        ByteReader.setRect(reg1, 0, viewRect[3] - offH, offW, offH);
        ByteReader.setRect(reg2, 0, viewRect[3] - tmpH, tmpW, tmpH);
        count = ByteReader.splitRect(reg1, reg2, grid4, 0);
        for (int i = 0; i < count; i++) {
            ByteReader.drawTileLayer(grid4[i], layers.bottomBitmap, grid4[i],
                    dc, viewRect, tileOffsets, false);
        }

        // lower-right quadrant
        ByteReader.setRect(reg1, viewRect[2] - offW, viewRect[3] - offH, offW, offH);
        ByteReader.setRect(reg2, viewRect[2] - tmpW, viewRect[3] - tmpH, tmpW, tmpH);
        count = ByteReader.splitRect(reg1, reg2, grid4, 0);
        for (int i = 0; i < count; i++) {
            ByteReader.drawTileLayer(grid4[i], layers.bottomBitmap, grid4[i],
                    dc, viewRect, tileOffsets, false);
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws both pages from progress. The new page's right edge columns are drawn at the left,
     * and the old page is shifted right by edge. This uses the same rectangles as
     * wipeBothEdgesColumns.
     */
    private void pushFromLeft(CanvasPainter dc) {
        int[] rect = new int[4];
        int[] pos = new int[2];

        int edge = viewRect[2] * progress / totalSize;

        ByteReader.setRect(rect, viewRect[2] - edge, 0, edge, viewRect[3]);
        ByteReader.setPosition(pos, 0, 0);
        ByteReader.drawTileLayer(rect, layers.bottomBitmap, pos,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(rect, 0, 0, viewRect[2] - edge, viewRect[3]);
        ByteReader.setPosition(pos, edge, 0);
        ByteReader.drawTileLayer(rect, layers.frameBitmap, pos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws from progress with two scaled draws that split the view at column c. bottomBitmap
     * goes to drawScaledRegion with the left c columns and the whole view as its two rectangles;
     * frameBitmap goes with the remaining width - c columns and the whole view.
     */
    private void stretchInFromLeft(CanvasPainter dc) {
        int c = viewRect[2] * progress / totalSize;

        ByteReader.drawScaledRegion(dc, layers.bottomBitmap,
                0, 0, c, viewRect[3],
                0, 0, viewRect[2], viewRect[3],
                tileOffsets[0], tileOffsets[1], false);

        ByteReader.drawScaledRegion(dc, layers.frameBitmap,
                c, 0, viewRect[2] - c, viewRect[3],
                0, 0, viewRect[2], viewRect[3],
                tileOffsets[0], tileOffsets[1], false);

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws from progress. The new page's left edge columns are drawn at the right, and the old
     * page's columns from edge onward are shifted to x 0. This uses the same rectangles as
     * pushLeft.
     */
    private void pushFromRight(CanvasPainter dc) {
        int[] rect = new int[4];
        int[] pos = new int[2];

        int edge = viewRect[2] * progress / totalSize;

        ByteReader.setRect(rect, 0, 0, edge, viewRect[3]);
        ByteReader.setPosition(pos, viewRect[2] - edge, 0);
        ByteReader.drawTileLayer(rect, layers.bottomBitmap, pos,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(rect, edge, 0, viewRect[2] - edge, viewRect[3]);
        ByteReader.setPosition(pos, 0, 0);
        ByteReader.drawTileLayer(rect, layers.frameBitmap, pos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Mirror of stretchInFromLeft. bottomBitmap is paired with the rightmost c columns and the
     * whole view, and frameBitmap with the left width - c columns and the whole view.
     */
    private void stretchInFromRight(CanvasPainter dc) {
        int c = viewRect[2] * progress / totalSize;

        ByteReader.drawScaledRegion(dc, layers.bottomBitmap,
                viewRect[2] - c, 0, c, viewRect[3],
                0, 0, viewRect[2], viewRect[3],
                tileOffsets[0], tileOffsets[1], false);

        ByteReader.drawScaledRegion(dc, layers.frameBitmap,
                0, 0, viewRect[2] - c, viewRect[3],
                0, 0, viewRect[2], viewRect[3],
                tileOffsets[0], tileOffsets[1], false);

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws from progress. The new page's bottom edge rows are drawn at the top, and the old
     * page is shifted down by edge. This uses the same rectangles as pushDown.
     */
    private void pushFromTop(CanvasPainter dc) {
        int[] rect = new int[4];
        int[] pos = new int[2];

        int edge = viewRect[3] * progress / totalSize;

        ByteReader.setRect(rect, 0, viewRect[3] - edge, viewRect[2], edge);
        ByteReader.setPosition(pos, 0, 0);
        ByteReader.drawTileLayer(rect, layers.bottomBitmap, pos,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(rect, 0, 0, viewRect[2], viewRect[3] - edge);
        ByteReader.setPosition(pos, 0, edge);
        ByteReader.drawTileLayer(rect, layers.frameBitmap, pos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Row counterpart of stretchInFromLeft. bottomBitmap is paired with the top al rows and the
     * whole view, and frameBitmap with the rows below al and the whole view.
     */
    private void stretchInFromTop(CanvasPainter dc) {
        int al = viewRect[3] * progress / totalSize;

        ByteReader.drawScaledRegion(dc, layers.bottomBitmap,
                0, 0, viewRect[2], al,
                0, 0, viewRect[2], viewRect[3],
                tileOffsets[0], tileOffsets[1], false);

        ByteReader.drawScaledRegion(dc, layers.frameBitmap,
                0, al, viewRect[2], viewRect[3] - al,
                0, 0, viewRect[2], viewRect[3],
                tileOffsets[0], tileOffsets[1], false);

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws from progress. The new page's top edge rows are drawn at the bottom, and the old
     * page's rows from edge onward are shifted to y 0. This uses the same rectangles as pushUp.
     */
    private void pushFromBottom(CanvasPainter dc) {
        int[] rect = new int[4];
        int[] pos = new int[2];

        int edge = viewRect[3] * progress / totalSize;

        ByteReader.setRect(rect, 0, 0, viewRect[2], edge);
        ByteReader.setPosition(pos, 0, viewRect[3] - edge);
        ByteReader.drawTileLayer(rect, layers.bottomBitmap, pos,
                dc, viewRect, tileOffsets, false);

        ByteReader.setRect(rect, 0, edge, viewRect[2], viewRect[3] - edge);
        ByteReader.setPosition(pos, 0, 0);
        ByteReader.drawTileLayer(rect, layers.frameBitmap, pos,
                dc, viewRect, tileOffsets, false);

        this.viewer.setUpdate(true);
    }


    /**
     * Bottom-up counterpart of stretchInFromTop. bottomBitmap is paired with the bottom al rows
     * and frameBitmap with the rows above them, each together with the whole view.
     */
    private void stretchInFromBottom(CanvasPainter dc) {
        int al = viewRect[3] * progress / totalSize;

        ByteReader.drawScaledRegion(dc, layers.bottomBitmap,
                0, viewRect[3] - al, viewRect[2], al,
                0, 0, viewRect[2], viewRect[3],
                tileOffsets[0], tileOffsets[1], false);

        ByteReader.drawScaledRegion(dc, layers.frameBitmap,
                0, 0, viewRect[2], viewRect[3] - al,
                0, 0, viewRect[2], viewRect[3],
                tileOffsets[0], tileOffsets[1], false);

        this.viewer.setUpdate(true);
    }


    /**
     * Row counterpart of wipeColumnsChecker. Each 32-pixel row is split into 64-pixel blocks of
     * two 32x32 cells, with the order of the two cells alternating by row. Steps 0–31 sweep the
     * first cell downward and steps 32–63 sweep the second, so the first half leaves a
     * checkerboard.
     */
    private void wipeLinesGrid(CanvasPainter dc) {
        int[] area2 = new int[4];
        int[] ir2 = new int[4];
        int[] chunk2 = new int[4];

        ByteReader.setRect(area2, 0, 0, viewRect[2], viewRect[3]);

        int gap   = position * 64 / totalSize;
        int reach = 64 * progress / totalSize;
        if (gap == reach) return;

        // 32-pixel rows; within a row the two 32-pixel halves of each 64-pixel block alternate
        int row = 0;
        int idx = 0;
        while (row < viewRect[3]) {
            for (int col = 0; col < viewRect[2]; col += 64) {
                int firstX;
                int secondX;
                if ((idx & 1) == 0) {
                    secondX = col + 32;
                    firstX = col;
                } else {
                    firstX = col + 32;
                    secondX = col;
                }
                if (gap < 32) {
                    // A span that crosses 32 is cut at the cell's bottom. For example, gap 20 and
                    // reach 40 give rows row+20..row+40, which are trimmed to row+20..row+32.
                    ByteReader.setRect(ir2, firstX, row + gap, 32, reach - gap);
                    if (ir2[1] + ir2[3] > row + 32) {
                        ir2[3] = 32 - gap;
                    }
                    if (ByteReader.intersectRect(chunk2, area2, ir2)) {
                        ByteReader.drawTileLayer(chunk2, layers.bottomBitmap, chunk2,
                                dc, viewRect, tileOffsets, false);
                    }
                }
                if (reach > 32) {
                    // The second cell's span is offset by 32, so for gap 20 it starts 12 rows
                    // above the cell; it is then clamped to the cell's top with height reach - 32,
                    // here 8 rows.
                    ByteReader.setRect(ir2, secondX, row + (gap - 32), 32, reach - gap);
                    if (ir2[1] < row) {
                        ir2[1] = row;
                        ir2[3] = reach - 32;
                    }
                    if (ByteReader.intersectRect(chunk2, area2, ir2)) {
                        ByteReader.drawTileLayer(chunk2, layers.bottomBitmap, chunk2,
                                dc, viewRect, tileOffsets, false);
                    }
                }
            }
            row += 32;
            idx++;
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Redraws from progress. bottomBitmap goes to drawScaledRegion with the left b columns and the
     * whole view as its two rectangles. frameBitmap is not drawn, so whatever is already in the
     * rest of the view stays.
     */
    private void stretchOverFromLeft(CanvasPainter dc) {
        int b = viewRect[2] * progress / totalSize;

        ByteReader.drawScaledRegion(dc, layers.bottomBitmap,
                0, 0, b, viewRect[3],
                0, 0, viewRect[2], viewRect[3],
                tileOffsets[0], tileOffsets[1], false);
        this.viewer.setUpdate(true);
    }


    /**
     * Each of the 64 steps opens the same cell in every block of 8x8 cells, where each cell is
     * gridCell pixels square. orderTable gives the order of the cells.
     */
    private void wipeGridCells(CanvasPainter dc, int gridCell) {
        int[] area = new int[4];
        int[] irect = new int[4];
        int[] chunk = new int[4];

        ByteReader.setRect(area, 0, 0, viewRect[2], viewRect[3]);

        int start = position * 64 / totalSize;
        int end   = 64 * progress / totalSize;
        if (start == end) return;

        // each step reveals one cell of every 8x8 block
        for (int k = start; k < end; k++) {
            // The low three bits of the order byte give the cell's column in the block, and the
            // next bits give its row. With gridCell 6, code 27 is column 3, row 3, so the cell
            // sits at (18, 18) inside each 48-pixel block.
            int code = orderTable[k] & 0xFF;
            // Blocks repeat every gridCell * 8 pixels in both directions, and cells past the view
            // edge are clipped by the intersection.
            for (int row = 0; row < viewRect[3]; row += gridCell * 8) {
                for (int col = 0; col < viewRect[2]; col += gridCell * 8) {
                    ByteReader.setRect(irect, (code & 7) * gridCell + col,
                            (code >> 3) * gridCell + row, gridCell, gridCell);
                    if (ByteReader.intersectRect(chunk, area, irect)) {
                        ByteReader.drawTileLayer(chunk, layers.bottomBitmap, chunk,
                                dc, viewRect, tileOffsets, false);
                    }
                }
            }
        }

        this.viewer.setUpdate(true);
    }


    /**
     * Mirror of stretchOverFromLeft. Only bottomBitmap is drawn, paired with the rightmost d
     * columns and the whole view.
     */
    private void stretchOverFromRight(CanvasPainter dc) {
        int d = viewRect[2] * progress / totalSize;

        ByteReader.drawScaledRegion(dc, layers.bottomBitmap,
                viewRect[2] - d, 0, d, viewRect[3],
                0, 0, viewRect[2], viewRect[3],
                tileOffsets[0], tileOffsets[1], false);
        this.viewer.setUpdate(true);
    }


    /**
     * Row counterpart of wipeVerticalStrips. Over 70 steps it opens 4-pixel rows ordered by
     * permutation in every 280-pixel band down the view, clipped to the view's bottom edge.
     */
    private void wipeRowsRoll(CanvasPainter dc) {
        int[] stripe = new int[4];
        int[] inter  = new int[4];
        int[] temp   = new int[4];

        ByteReader.setRect(stripe, 0, 0, viewRect[2], viewRect[3]);

        int startStripes = position * 70 / totalSize;
        int endStripes   = progress * 70 / totalSize;
        if (startStripes == endStripes) {
            return;
        }

        // 4-pixel rows in a shuffled order, repeated every 280 pixels
        for (int yBase = 0; yBase < viewRect[3]; yBase += 280) {
            // With totalSize 1000, position 240 and progress 360, steps 16 to 24 each open row
            // permutation[k] * 4 in every band.
            for (int k = startStripes; k < endStripes; k++) {
                ByteReader.setRect(inter,
                        0, permutation[k] * 4 + yBase,
                        viewRect[2], 4);
                if (ByteReader.intersectRect(temp, stripe, inter)) {
                    ByteReader.drawTileLayer(temp, layers.bottomBitmap, temp,
                            dc, viewRect, tileOffsets, false);
                }
            }
        }
        this.viewer.setUpdate(true);
    }


    /**
     * Row counterpart of stretchOverFromLeft. Only bottomBitmap is drawn, paired with the top al
     * rows and the whole view.
     */
    private void stretchOverFromTop(CanvasPainter dc) {
        int al = viewRect[3] * progress / totalSize;
        ByteReader.drawScaledRegion(dc, layers.bottomBitmap,
                0, 0, viewRect[2], al,
                0, 0, viewRect[2], viewRect[3],
                tileOffsets[0], tileOffsets[1], false);
        this.viewer.setUpdate(true);
    }


    /**
     * Draws one frame of one zoom phase. It interpolates a rectangle between the view and
     * targetRect at step/steps, clips it to the view, and passes image to drawScaledRegion with
     * the clipped rectangle and the view as its two rectangles. If the interpolated rectangle lies
     * fully outside the view, only the optional background is drawn.
     */
    void drawZoomFrame(CanvasPainter dc, int[] targetRect, int step, int steps, int flags,
                       BitmapImage image, BitmapImage background) {
        int[] current = new int[4];
        int[] visible = new int[4];
        int[] screen = new int[4];
        int[] dst = new int[4];
        int[] src = new int[4];
        int[] to = new int[4];
        int[] from = new int[4];
        // Flag value 4 first draws background across the whole view, so the scaled image sits over
        // the other page instead of over the fill color.
        if ((flags & 4) != 0) {
            ByteReader.drawTileLayer(null, background, null, dc, this.viewRect, this.tileOffsets, false);
        }
        ByteReader.setRect(screen, 0, 0, viewRect[2], viewRect[3]);
        // bit 0: zoom towards the target rectangle instead of away from it
        if ((flags & 1) != 0) {
            ByteReader.copyRect(to, targetRect);
            ByteReader.copyRect(from, screen);
        } else {
            ByteReader.copyRect(to, screen);
            ByteReader.copyRect(from, targetRect);
        }
        // Integer interpolation from from to to. With from equal to the view (0, 0, 480, 640), to
        // (120, 160, 240, 320), step 150 and steps 300, current is (60, 80, 360, 480).
        current[0] = (to[0] - from[0]) * step / steps + from[0];
        current[1] = (to[1] - from[1]) * step / steps + from[1];
        current[2] = (to[2] - from[2]) * step / steps + from[2];
        current[3] = (to[3] - from[3]) * step / steps + from[3];
        if (ByteReader.intersectRect(visible, screen, current)) {
            // bit 1: scale the visible part up to the screen instead of the screen down into it
            if ((flags & 2) != 0) {
                ByteReader.copyRect(dst, screen);
                ByteReader.copyRect(src, visible);
            } else {
                ByteReader.copyRect(dst, visible);
                ByteReader.copyRect(src, screen);
            }
            ByteReader.drawScaledRegion(dc, image, src[0], src[1], src[2], src[3],
                    dst[0], dst[1], dst[2], dst[3], tileOffsets[0], tileOffsets[1], false);
        }
    }


    /**
     * Starts an effect only when kind is 0 and effect is nonzero; otherwise it returns false with
     * running and paused cleared and nothing drawn. The key code is reset first, so a key pressed
     * before the effect neither pauses nor skips it. It returns running, which drawInitialFrame
     * may already have cleared for an unsupported id or a missing zoom record.
     */
    public boolean start(CanvasPainter dc, int kind, int effect, int steps,
                         int repeat, int color) {
        this.running = false;
        paused = false;
        viewer.resetKeyCode();
        if (effect != 0 && kind == 0) {
            this.running = true;
            // The switches below dispatch on the value lookupCode returns, not on the book's
            // effect code itself.
            effectId = ByteReader.lookupCode(viewer.bookData.needsConversion(), effect);
            // The run begins at 0; the first update call draws the interval 0..120.
            cursor = 0;
            position = 0;
            // steps must be at least 1 for the geometric effects, since they all divide by
            // totalSize.
            totalSize = steps * 100;
            started = true;
            repeatsLeft = (repeat & 0xf) + 1;
            this.fillColor = color;
            // The option menu stays hidden for the whole run; every path that ends the run shows
            // it again.
            viewer.setOptionMenuVisible(false);
            // This has to come last, since it reads effectId, fillColor and, for the zoom effect,
            // may overwrite totalSize.
            drawInitialFrame(dc);
        }
        return this.running;
    }


    /**
     * Call once per frame while running. It returns true while an effect is running, including
     * when paused and on the call that ends the run, and false once it has stopped.
     */
    public boolean update(CanvasPainter dc) {
        if (running) {
            // key 105 toggles the pause
            if (viewer.getKeyCode() == 105) {
                // The key code is reset after toggling, so one press flips the pause only once.
                if (!paused) {
                    paused = true;
                } else {
                    paused = false;
                }
                viewer.resetKeyCode();
            }

            if (!paused) {
                int mode = this.viewer.bookData.getViewerMode();
                int kc = this.viewer.getKeyCode();

                // page keys skip to the end of the effect
                if (mode == 4 && (kc == 102 || kc == 101 || kc == 103 || kc == 104)
                        || mode == 2 && kc == 102) {
                    // With cursor past totalSize and no repeats left, this same call takes the end
                    // branch below and draws bottomBitmap whole.
                    this.cursor = this.totalSize + 1;
                    this.repeatsLeft = 0;
                }

                if (started) {
                    started = false;
                }

                // position inherits the previous call's unclamped cursor, so it equals the
                // previous frame's progress except after the final clamp, where it already exceeds
                // totalSize.
                this.position = this.cursor;
                this.cursor = this.position + DEFAULT_DURATION;
                // The comparison is strict. With totalSize 1200, one extra call runs with position
                // 1200 and progress 1200: incremental effects return early, and full-redraw
                // effects repeat the final frame.
                if (this.position > this.totalSize) {
                    // For a repeat, the counters restart and the opening frame is drawn again;
                    // this call draws no effect frame.
                    if (--this.repeatsLeft > 0) {
                        this.position = 0;
                        this.cursor = 0;
                        this.drawInitialFrame(dc);
                        return true;
                    }
                    // Drawing the full bottomBitmap covers any column or row that integer rounding
                    // left uncovered during the run.
                    ByteReader.drawTileLayer(null, layers.bottomBitmap, null,
                            dc, viewRect, tileOffsets, false);

                    this.running = false;
                    this.paused = false;
                    this.viewer.setOptionMenuVisible(true);
                    this.viewer.resetKeyCode();
                    this.viewer.setUpdate(true);
                    return true;
                }

                // Clamped so that the last frame reaches exactly totalSize, which is what makes
                // full-progress rectangles cover the whole view.
                if ((this.progress = this.cursor) > this.totalSize) {
                    this.progress = this.totalSize;
                }

                // Effect methods and their ids must stay in step with drawInitialFrame's lists; an
                // id accepted there but missing here runs to its end without drawing effect
                // frames.
                switch (this.effectId) {
                    case 2:
                        this.fillSlideFromLeft(dc);
                        break;
                    case 3:
                        this.fillSlideFromRight(dc);
                        break;
                    case 4:
                        this.fillSlideFromTop(dc);
                        break;
                    case 5:
                        this.fillSlideFromBottom(dc);
                        break;
                    case 6:
                        this.fillBoxOut(dc);
                        break;
                    case 7:
                        this.coverFromLeft(dc);
                        break;
                    case 8:
                        this.coverFromRight(dc);
                        break;
                    case 9:
                        this.coverFromTop(dc);
                        break;
                    case 10:
                        this.coverFromBottom(dc);
                        break;
                    case 13:
                        this.fillGrowFromTopLeft(dc);
                        break;
                    case 14:
                        this.fillGrowFromTopRight(dc);
                        break;
                    case 15:
                        this.fillGrowFromBottomLeft(dc);
                        break;
                    case 16:
                        this.fillGrowFromBottomRight(dc);
                        break;
                    case 17:
                        this.pushFromLeft(dc);
                        break;
                    case 18:
                        this.pushFromRight(dc);
                        break;
                    case 19:
                        this.pushFromTop(dc);
                        break;
                    case 20:
                        this.pushFromBottom(dc);
                        break;
                    case 50:
                        this.wipeLinesGrid(dc);
                        break;
                    case 51:
                        this.wipeGridCells(dc, 6);
                        break;
                    case 53:
                        this.wipeRowsRoll(dc);
                        break;
                    case 54:
                        this.wipeVerticalStrips(dc);
                        break;
                    case 55:
                        this.wipeColumnsRightToLeft(dc);
                        break;
                    case 56:
                        this.wipeColumnsLeftEdge(dc);
                        break;
                    case 57:
                        this.wipeColumnsRight(dc);
                        break;
                    case 58:
                        this.wipeBothEdgesColumns(dc);
                        break;
                    case 59:
                        this.wipeDiagonalColumns(dc);
                        break;
                    case 60:
                        this.slideInFromBottomRight(dc);
                        break;
                    case 61:
                        this.wipeDiagonalRows(dc);
                        break;
                    case 62:
                        this.uncoverToBottomRight(dc);
                        break;
                    case 63:
                        this.wipeDiagonalSteps(dc);
                        break;
                    case 64:
                        this.slideInFromTopRight(dc);
                        break;
                    case 65:
                        this.wipeDiagonalRowsReverse(dc);
                        break;
                    case 66:
                        this.uncoverToTopRight(dc);
                        break;
                    case 67:
                        this.slideInFromLeft(dc);
                        break;
                    case 68:
                        this.wipeColumnsStepped(dc);
                        break;
                    case 69:
                        this.uncoverToLeft(dc);
                        break;
                    case 70:
                        this.pushLeft(dc);
                        break;
                    case 71:
                        this.wipeDiagonalColumnsMirror(dc);
                        break;
                    case 72:
                        this.slideInFromBottomLeft(dc);
                        break;
                    case 73:
                        this.wipeDiagonalRowsSteps(dc);
                        break;
                    case 74:
                        this.uncoverToBottomLeft(dc);
                        break;
                    case 75:
                        this.wipeDiagonalColumnsSteps(dc);
                        break;
                    case 76:
                        this.slideInFromTopLeft(dc);
                        break;
                    case 77:
                        this.wipeDiagonalRowsMirror(dc);
                        break;
                    case 78:
                        this.uncoverToTopLeft(dc);
                        break;
                    case 79:
                        this.slideInFromBottom(dc);
                        break;
                    case 80:
                        this.wipeFromBottom(dc);
                        break;
                    case 81:
                        this.uncoverDown(dc);
                        break;
                    case 82:
                        this.pushDown(dc);
                        break;
                    case 83:
                        this.slideInFromTop(dc);
                        break;
                    case 84:
                        this.wipeFromTop(dc);
                        break;
                    case 85:
                        this.uncoverUp(dc);
                        break;
                    case 86:
                        this.pushUp(dc);
                        break;
                    case 87:
                        this.wipeBlindsDown(dc);
                        break;
                    case 88:
                        this.wipeVerticalBlinds(dc);
                        break;
                    case 89:
                        this.wipeRowsFromEdges(dc);
                        break;
                    case 90:
                        this.wipeColumnsFromEdges(dc);
                        break;
                    case 91:
                        this.wipeColumnsFromCenter(dc);
                        break;
                    case 92:
                        this.wipeRowsFromCenter(dc);
                        break;
                    case 93:
                        this.wipeBoxOut(dc);
                        break;
                    case 94:
                        this.wipeBoxIn(dc);
                        break;
                    case 95:
                        this.wipeTileGridSized(dc, 24, 24);
                        break;
                    case 96:
                        this.wipeTileGridSized(dc, 24, 36);
                        break;
                    case 97:
                        this.wipeQuadrantsShrink(dc);
                        break;
                    case 100:
                        this.wipeQuadrantsGrow(dc);
                        break;
                    case 109:
                        this.stretchInFromLeft(dc);
                        break;
                    case 110:
                        this.stretchInFromRight(dc);
                        break;
                    case 111:
                        this.stretchInFromTop(dc);
                        break;
                    case 112:
                        this.stretchInFromBottom(dc);
                        break;
                    case 113:
                        this.stretchOverFromLeft(dc);
                        break;
                    case 114:
                        this.stretchOverFromRight(dc);
                        break;
                    case 115:
                        this.stretchOverFromTop(dc);
                        break;
                    case 116:
                        this.stretchOverFromBottom(dc);
                        break;
                    case 119:
                        this.wipeRowBlocksAlternating(dc, 0);
                        break;
                    case 120:
                        this.wipeRowBlocksAlternating(dc, 1);
                        break;
                    case 121:
                        this.wipeColumnBlocksAlternating(dc, 0);
                        break;
                    case 122:
                        this.wipeColumnBlocksAlternating(dc, 1);
                        break;
                    case 127:
                        this.wipeTilesPlain(dc);
                        break;
                    case 128:
                        this.wipeTilesMode1(dc);
                        break;
                    case 129:
                        this.wipeCenterColumns(dc);
                        break;
                    case 130:
                        this.wipeSplitCenterColumns(dc);
                        break;
                    case 131:
                        this.wipeCenterRows(dc);
                        break;
                    case 132:
                        this.wipeSplitCenterRows(dc);
                        break;
                    case 133:
                        this.wipeGrowFromTopLeft(dc);
                        break;
                    case 134:
                        this.wipeShrinkToTopLeft(dc);
                        break;
                    case 135:
                        this.wipeGrowFromTopRight(dc);
                        break;
                    case 136:
                        this.wipeShrinkToTopRight(dc);
                        break;
                    case 137:
                        this.wipeGrowFromBottomLeft(dc);
                        break;
                    case 138:
                        this.wipeShrinkToBottomLeft(dc);
                        break;
                    case 139:
                        this.wipeGrowFromBottomRight(dc);
                        break;
                    case 140:
                        this.wipeShrinkToBottomRight(dc);
                        break;
                    case 141:
                        this.wipeCenterSwap(dc);
                        break;
                    case 142:
                        this.wipeCenterSwapReverse(dc);
                        break;
                    case 143:
                        this.wipeCenterSwapRows(dc);
                        break;
                    case 144:
                        this.wipeCenterSwapRowsReverse(dc);
                        break;
                    case 145:
                        this.wipeGridCells(dc, 2);
                        break;
                    case 146:
                        this.zoomEffect(dc);
                        break;
                    case 147:
                        this.wipeLinesSimple(dc);
                        break;
                    case 149:
                        this.wipeBlindsUp(dc);
                        break;
                    case 151:
                        this.drawWithSize(dc);
                        break;
                    case 152:
                        this.wipeTilesSecondMode(dc);
                        break;
                    case 153:
                        this.wipeTilesThirdMode(dc);
                        break;
                    default:
                        break;
                }
            }

            // Returned both while paused and after a frame is drawn, so the caller keeps calling.
            return true;
        }

        // Only reached when no effect is running.
        return false;
    }
}
