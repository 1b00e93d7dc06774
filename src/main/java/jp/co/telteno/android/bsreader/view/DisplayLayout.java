/*
 * Computes and caches the screen geometry that a page is drawn into, and owns the bitmaps and
 * canvases used as drawing surfaces. Rectangles are four-int arrays of x, y, width and height.
 * refresh or setStatusBarHeight measure the display into displayRect. The orientation and zoom
 * entry points then turn that rectangle to the current orientation and derive clipRect (the part
 * of the content shown) and drawRect (where it lands on screen) through computeFit. Orientation is
 * coded as 1 for portrait and 0 for landscape, and lastOrientation decides which way fitRect turns
 * the display rectangle; the getters hand out copies.
 */
package jp.co.telteno.android.bsreader.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.error.ErrorCode;
import jp.co.telteno.android.bsreader.error.StoryException;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;

public class DisplayLayout implements HeaderTables {
    /**
     * Display.getSize(Point), looked up by reflection once when the class loads. It stays null
     * when the lookup fails, and the size getters then fall back to getWidth and getHeight.
     */
    private static Method getSizeMethod;
    public BitmapImage baseBitmap = null;
    public CanvasPainter baseCanvas = null;
    public BitmapImage sideBitmap = null;
    public CanvasPainter sideCanvas = null;
    public BitmapImage topBitmap = null;
    public CanvasPainter topCanvas = null;
    public BitmapImage bottomBitmap = null;
    public CanvasPainter bottomCanvas = null;
    public BitmapImage frameBitmap = null;
    public CanvasPainter frameCanvas = null;
    public BitmapImage[] pixelBuffers = null;
    public BitmapImage thumbBitmap = null;
    public CanvasPainter thumbCanvas = null;
    public BitmapImage overlayBitmap = null;
    public CanvasPainter overlayCanvas = null;
    public BitmapImage cursorBitmap = null;
    public BitmapImage[] tileBuffers = null;
    public BitmapImage[] rowBuffers = null;
    public BitmapImage[] cellBuffers = null;
    public BitmapImage[][] gridBuffers = null;
    public BitmapImage[] tileBuffer = null;
    /**
     * Display size after the status bar is removed and the rectangle is turned to the current
     * orientation; the clip and draw rectangles are derived from it.
     */
    private int[] displayRect = new int[4];
    private int[] drawRect = new int[4];
    private int[] clipRect = new int[4];
    /**
     * Set from the content's shape in updateOrientation: 0 when the content is wider than tall,
     * otherwise 1, and -1 until then.
     */
    private int orientation = -1;
    /**
     * Orientation the display rectangle is fitted to, set from the device configuration or from
     * updateOrientation. While it is -1, fitRect swaps width and height in every case.
     */
    private int lastOrientation = -1;
    private int scalePercent = 100;
    /**
     * Pixels subtracted from the measured display height; -1 means no height has been given.
     */
    private int statusBarHeight = -1;

    static {
        try {
            getSizeMethod = Display.class.getMethod("getSize", Point.class);
        } catch (SecurityException | NoSuchMethodException e) { }
    }

    /**
     * Writes into outRect the display rectangle turned to lastOrientation, then fills clipOut and
     * drawOut from it. All three are left untouched when the display has a zero side. With
     * auto-navigation, clip and draw both equal the turned display rectangle.
     */
    private void computeFit(ContentsFile contentsFile, int[] clipOut, int[] drawOut, int[] outRect) {
        int[] newDisplayRect = new int[4];
        if (!this.fitRect(outRect, this.displayRect)) {
            return;
        }
        if (contentsFile.isAutoNavigate()) {
            ByteReader.copyRect(clipOut, outRect);
            ByteReader.copyRect(drawOut, outRect);
        } else {
            int maxWidth = contentsFile.getMaxWidth();
            int maxHeight = contentsFile.getMaxHeight();
            clipOut[0] = 0;
            clipOut[1] = 0;
            clipOut[2] = maxWidth;
            clipOut[3] = maxHeight;
            // Integer percent scaling; for example, 800x600 content at 150 gives 1200x900.
            int scaledWidth = (scalePercent * maxWidth) / 100;
            int scaledHeight = (scalePercent * maxHeight) / 100;
            // In viewer mode 3 the source clip uses the scaled size instead of the raw content
            // size.
            if (contentsFile.getViewerMode() == 3) {
                clipOut[2] = scaledWidth;
                clipOut[3] = scaledHeight;
            }
            // Centers the scaled content. On a 1080x1920 rectangle, the 1200x900 example starts at
            // x = (1080-1200)/2 = -60 and y = (1920-900)/2 = 510, before intersectRect trims it
            // against outRect.
            drawOut[0] = ((outRect[2] - scaledWidth) / 2);
            drawOut[1] = ((outRect[3] - scaledHeight) / 2);
            drawOut[2] = scaledWidth;
            drawOut[3] = scaledHeight;
            ByteReader.intersectRect(drawOut, drawOut, outRect);
            // The clip is then intersected with a rectangle at the origin that has the trimmed
            // draw size.
            ByteReader.setRect(newDisplayRect, 0, 0, drawOut[2], drawOut[3]);
            ByteReader.intersectRect(clipOut, clipOut, newDisplayRect);
        }
    }

    /**
     * Copies inRect to outRect when its shape already matches lastOrientation (portrait: height >=
     * width; landscape: height <= width), and otherwise writes it with width and height exchanged.
     * Width and height are read into locals first, so outRect may be the same array as inRect.
     * Returns false without writing when either side is zero. Example: 1080x1920 with
     * lastOrientation 0 becomes 1920x1080.
     */
    private boolean fitRect(int[] outRect, int[] inRect) {
        int width = inRect[2];
        int height = inRect[3];
        if (width == 0 || height == 0) {
            return false;
        } else if (this.lastOrientation == 1) {
            if (height >= width) {
                ByteReader.copyRect(outRect, inRect);
                return true;
            }
        } else if (this.lastOrientation == 0 && height <= width) {
            ByteReader.copyRect(outRect, inRect);
            return true;
        }
        ByteReader.setRect(outRect, inRect[0], inRect[1], height, width);
        return true;
    }

    /**
     * Uses the reflected getSize when it is available. A missing method or a failed invocation
     * yields -1, which triggers the getHeight fallback; getRealWidth does the same for x.
     */
    public static int getRealHeight(Display display) {
        int height;
        if (getSizeMethod != null) {
            Point size = new Point();
            try {
                getSizeMethod.invoke(display, size);
                height = size.y;
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                height = -1;
            }
        } else {
            height = -1;
        }
        if (height < 0) {
            height = display.getHeight();
        }
        return height;
    }

    /**
     * Measures the default display into displayRect at the origin. A zero measured side gives a
     * fixed 240x240 rectangle, and the status bar height is subtracted only in the measured case;
     * for example, 1080x1920 with a 72-pixel bar gives 1080x1848.
     */
    private int[] updateDisplayRect(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int realWidth = getRealWidth(display);
        int realHeight = getRealHeight(display);
        if (realWidth == 0 || realHeight == 0) {
            ByteReader.setRect(this.displayRect, 0, 0, 240, 240);
        } else {
            int statusBarHeight = this.statusBarHeight;
            if (statusBarHeight != -1) {
                realHeight -= statusBarHeight;
            }
            ByteReader.setRect(this.displayRect, 0, 0, realWidth, realHeight);
        }
        return this.displayRect;
    }

    public static int getRealWidth(Display display) {
        int width;
        if (getSizeMethod != null) {
            Point size = new Point();
            try {
                getSizeMethod.invoke(display, size);
                width = size.x;
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                width = -1;
            }
        } else {
            width = -1;
        }
        if (width < 0) {
            width = display.getWidth();
        }
        return width;
    }

    /**
     * Recomputes the cached clip and draw rectangles, turning displayRect in place to
     * lastOrientation.
     */
    private void applyLayout(ContentsFile contentsFile) {
        this.computeFit(contentsFile, this.clipRect, this.drawRect, this.displayRect);
    }

    /**
     * Both fields get the content's shape: 600x800 content gives 1, and 800x600 gives 0.
     */
    private void updateOrientation(ContentsFile contentsFile) {
        this.orientation = contentsFile.getMaxHeight() < contentsFile.getMaxWidth() ? 0 : 1;
        this.lastOrientation = this.orientation;
    }

    /**
     * Picks a fitted scale from the display rectangle, after turning it in place to
     * lastOrientation, and from the content's maximum and minimum sizes. Returns false on a zero
     * display side or a result that is not positive.
     */
    private boolean updateScale(ContentsFile contentsFile) {
        if (this.displayRect[2] == 0 || this.displayRect[3] == 0) {
            return false;
        } else if (!this.fitRect(this.displayRect, this.displayRect)) {
            return false;
        } else {
            int displayLimit1 = 100 * this.displayRect[2];
            int displayLimit2 = 100 * this.displayRect[3];
            int maxWidth = contentsFile.getMaxWidth();
            int maxHeight = contentsFile.getMaxHeight();
            int minWidth = contentsFile.getMinWidth();
            int minHeight = contentsFile.getMinHeight();
            // Each ratio is a display side as a percent of a content side. With a 1080x1920
            // display and a 400x600 maximum size, the two large ratios are 270 and 320.
            int scaleLarge1 = displayLimit1 / maxWidth;
            int scaleLarge2 = displayLimit2 / maxHeight;
            int scaleSmall1 = displayLimit1 / minWidth;
            int scaleSmall2 = displayLimit2 / minHeight;
            // When the maximum size can be enlarged on both sides, the smaller ratio is used so
            // that both sides fit (270 in the example).
            if (scaleLarge1 > 100 && scaleLarge2 > 100) {
                this.scalePercent = scaleLarge1 > scaleLarge2 ? scaleLarge2 : scaleLarge1;
            } else if (scaleSmall1 >= 100 && scaleSmall2 >= 100) {
                this.scalePercent = 100;
            } else {
                // Otherwise the minimum size is shrunk to fit by the smaller of its two ratios.
                this.scalePercent = scaleSmall1 > scaleSmall2 ? scaleSmall2 : scaleSmall1;
            }
            return this.scalePercent > 0;
        }
    }

    /**
     * clipOut receives the clip rectangle, drawOut the draw rectangle and displayOut the display
     * rectangle, each copied into the caller's array.
     */
    public void copyRects(int[] clipOut, int[] drawOut, int[] displayOut) {
        ByteReader.copyRect(clipOut, this.clipRect);
        ByteReader.copyRect(drawOut, this.drawRect);
        ByteReader.copyRect(displayOut, this.displayRect);
    }

    public int[] getClipRect() {
        int[] clonedClipRect = new int[4];
        ByteReader.copyRect(clonedClipRect, this.clipRect);
        return clonedClipRect;
    }

    /**
     * Gives rectangles for the requested orientation without changing the cached ones. A matching
     * orientation returns copies of the cached rectangles. Otherwise computeFit runs with
     * lastOrientation swapped in temporarily and restored afterwards, writing the turned display
     * rectangle into displayOut.
     */
    public void applyForMode(int mode, ContentsFile contentsFile, int[] clipOut, int[] drawOut, int[] displayOut) {
        int saved = this.lastOrientation;
        if (lastOrientation == mode) {
            this.copyRects(clipOut, drawOut, displayOut);
        } else {
            this.lastOrientation = mode;
            this.computeFit(contentsFile, clipOut, drawOut, displayOut);
            this.lastOrientation = saved;
        }
    }

    public int getOrientation() {
        return this.orientation;
    }

    public int[] getDisplayRect() {
        int[] clonedDisplayRect = new int[4];
        ByteReader.copyRect(clonedDisplayRect, this.displayRect);
        return clonedDisplayRect;
    }

    public int getScalePercent() {
        return this.scalePercent;
    }

    public int[] getDrawRect() {
        int[] clonedDrawRect = new int[4];
        ByteReader.copyRect(clonedDrawRect, this.drawRect);
        return clonedDrawRect;
    }

    public int getLastOrientation() {
        return this.lastOrientation;
    }

    public int getStatusBarHeight() {
        return this.statusBarHeight;
    }

    /**
     * Re-measures the display and resets both drawRect and clipRect to the whole display.
     */
    public void refresh(Context context) {
        try {
            this.updateDisplayRect(context);
            if (this.displayRect[2] == 0 || this.displayRect[3] == 0) {
                // A zero measured side becomes 240x240, so only a status bar height that leaves
                // the height at exactly zero reaches this throw.
                throw new StoryException(ErrorCode.ERRCODE_DISPSIZE);
            }
            ByteReader.copyRect(this.drawRect, this.displayRect);
            ByteReader.copyRect(this.clipRect, this.displayRect);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Releases the side surfaces and their buffer layers first. It then recycles the base bitmap,
     * drops its canvas, and releases both grid rows and the tile buffer; System.gc only requests a
     * collection.
     */
    public void release() {
        releaseSurfaces();
        if (this.baseBitmap != null) {
            this.baseBitmap.recycle();
            this.baseCanvas = null;
        }
        ByteReader.releaseLayers(gridBuffers[0]);
        ByteReader.releaseLayers(gridBuffers[1]);
        ByteReader.releaseLayers(tileBuffer);
        System.gc();
    }

    /**
     * Each bitmap is recycled and its field and paired canvas are cleared, so a second call skips
     * them.
     */
    public void releaseSurfaces() {
        if (this.sideBitmap != null) {
            this.sideBitmap.recycle();
            this.sideBitmap = null;
            this.sideCanvas = null;
        }
        if (this.bottomBitmap != null) {
            this.bottomBitmap.recycle();
            this.bottomBitmap = null;
            this.bottomCanvas = null;
        }
        if (this.frameBitmap != null) {
            this.frameBitmap.recycle();
            this.frameBitmap = null;
            this.frameCanvas = null;
        }
        if (this.topBitmap != null) {
            this.topBitmap.recycle();
            this.topBitmap = null;
            this.topCanvas = null;
        }
        if (this.thumbBitmap != null) {
            this.thumbBitmap.recycle();
            this.thumbBitmap = null;
            this.thumbCanvas = null;
        }
        if (this.overlayBitmap != null) {
            this.overlayBitmap.recycle();
            this.overlayBitmap = null;
            this.overlayCanvas = null;
        }
        if (this.cursorBitmap != null) {
            this.cursorBitmap.recycle();
            this.cursorBitmap = null;
        }
        ByteReader.releaseLayers(cellBuffers);
        ByteReader.releaseLayers(pixelBuffers);
        ByteReader.releaseLayers(tileBuffers);
        ByteReader.releaseLayers(rowBuffers);
        System.gc();
    }

    /**
     * Maps the configuration to 1 (portrait) or 0, and returns false without doing any work when
     * this matches lastOrientation. Otherwise it re-measures the display and recomputes the
     * rectangles for the new orientation.
     */
    public boolean onOrientationChanged(Context context, ContentsFile contentsFile) {
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int orientation = isPortrait ? 1 : 0;
        if (this.lastOrientation == orientation) { // Check if last orientation is same.
            return false;
        } else {
            this.lastOrientation = orientation;
            this.updateDisplayRect(context);
            this.applyLayout(contentsFile);
            return true;
        }
    }

    /**
     * Without force this behaves like onOrientationChanged. With force the display is re-measured
     * and the rectangles recomputed even when nothing changed, and lastOrientation ends at the
     * current configuration either way. The return value reports only an actual change.
     */
    public boolean onConfigChanged(Context context, ContentsFile contentsFile, boolean force) {
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT; // Check if it is portrait.
        int orientationOnConfigChange = isPortrait ? 1 : 0; // Define orientation.
        if (!force) {
            if (this.lastOrientation != orientationOnConfigChange) {
                this.lastOrientation = orientationOnConfigChange;
                this.updateDisplayRect(context);
                this.applyLayout(contentsFile);
                return true;
            }
        } else {
            // Restoring the old value and then re-setting it leaves lastOrientation unchanged when
            // it already matched, and updates it when it differed.
            int lastOrientation = this.lastOrientation;
            this.lastOrientation = orientationOnConfigChange;
            this.updateDisplayRect(context);
            this.applyLayout(contentsFile);
            this.lastOrientation = lastOrientation;
            if (lastOrientation != orientationOnConfigChange) {
                this.lastOrientation = orientationOnConfigChange;
                return true;
            }
        }
        return false;
    }

    /**
     * Sets orientation from the content, computes the fitted scale, then turns it into a zoom.
     * Level 99 keeps the fitted percent. Otherwise a fit below 100 becomes 50, and at 100 or above
     * the level is capped at the fit's whole multiple. For example, a fit of 270 gives multiple 2,
     * so level 3 gives 200 and level 1 gives 100.
     */
    public boolean updateZoom(ContentsFile contentsFile, int zoomLevel) {
        this.updateOrientation(contentsFile);
        this.updateScale(contentsFile);
        boolean invalidate = true;
        if (zoomLevel != 99) {
            if (this.scalePercent < 100) {
                this.setScalePercent(50);
            } else {
                int newScale = this.scalePercent / 100;
                if (zoomLevel > newScale) {
                    this.setScalePercent(newScale * 100);
                } else {
                    this.setScalePercent(zoomLevel * 100);
                }
            }
        }
        this.applyLayout(contentsFile);
        return invalidate;
    }

    public void setScalePercent(int scalePercent) {
        this.scalePercent = scalePercent;
    }

    /**
     * Also re-measures the display, so the cached clip and draw rectangles revert to the full
     * display.
     */
    public void setStatusBarHeight(Context context, int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
        this.refresh(context);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
