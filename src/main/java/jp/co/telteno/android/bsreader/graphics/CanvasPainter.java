/*
 * Draws onto an Android Canvas through one Paint, which keeps its color, style and text size
 * between calls. Rectangles are given as left, top, width and height and converted to the Canvas
 * right/bottom form, so drawStrokeRect(10, 20, 30, 40) covers x 10..40 and y 20..60. Shape methods
 * set the paint style they need before drawing, while the bitmap methods draw with no paint. Each
 * save, including the one made by rotateCanvas, needs a matching restoreState.
 */
package jp.co.telteno.android.bsreader.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class CanvasPainter {
    public static int counter = 0;
    public static int defaultScale = 1;
    /**
     * Public and replaceable through setCanvas; the Paint stays with this painter when the canvas
     * changes.
     */
    public Canvas canvas;
    private Paint paint;

    public CanvasPainter() {
        super();
        this.paint = new Paint();
        this.canvas = new Canvas();
    }

    public CanvasPainter(final Bitmap bitmap) {
        super();
        this.paint = new Paint();
        // The bitmap must be mutable for a Canvas to draw into it.
        this.canvas = new Canvas(bitmap);
    }

    public void restoreState() {
        this.canvas.restore();
    }

    public void saveState() {
        this.canvas.save();
    }

    public void rotateCanvas(final float degrees, final int px, final int py) {
        // Saves first, so the matching restoreState undoes the rotation about (px, py).
        this.canvas.save();
        this.canvas.rotate(degrees, (float) px, (float) py);
    }

    public void drawImage(final BitmapImage bitmapImage, final int left, final int top, final int anchor) {
        final Rect src = new Rect(0, 0, bitmapImage.getWidth(), bitmapImage.getHeight());
        // Draws the whole image at its own size, with its top-left corner at (left, top).
        final Rect dst = new Rect(left, top, bitmapImage.getWidth() + left, bitmapImage.getHeight() + top);
        this.canvas.drawBitmap(bitmapImage.getBitmap(), src, dst, null);
    }

    public void drawLine(final int startX, final int startY, final int stopX, final int stopY) {
        this.paint.setStyle(Paint.Style.STROKE);
        this.canvas.drawLine((float) startX, (float) startY, (float) stopX, (float) stopY, this.paint);
    }

    public void drawStrokeRect(final int left, final int top, final int w, final int h) {
        this.paint.setStyle(Paint.Style.STROKE);
        this.canvas.drawRect(new Rect(left, top, w + left, h + top), this.paint);
    }

    public void drawBitmap(final Bitmap bitmap, final float left, final float top) {
        this.canvas.drawBitmap(bitmap, left, top, null);
    }

    public void drawRegion(final BitmapImage bitmapImage, final int srcX, final int srcY, final int width, final int height, final int transform, final int dstX, final int dstY, final int anchor) {
        this.canvas.drawBitmap(bitmapImage.getBitmap(), new Rect(srcX, srcY, srcX + width, srcY + height), new Rect(dstX, dstY, width + dstX, height + dstY), null);
    }

    public void drawTiles(final BitmapImage bitmapImage, final int srcX, final int srcY, final int srcWidth, final int srcHeight, final int transform, final int dstX, final int dstY, final int dstWidth, final int dstHeight, final int anchor) {
        this.canvas.drawBitmap(bitmapImage.getBitmap(), new Rect(srcX, srcY, srcX + srcWidth, srcY + srcHeight), new Rect(dstX, dstY, dstX + dstWidth, dstY + dstHeight), null);
    }

    public void drawRects(final BitmapImage bitmapImage, final int[] src, final int[] dst) {
        // Each array holds x, y, width and height, in that order.
        this.canvas.drawBitmap(bitmapImage.getBitmap(), new Rect(src[0], src[1], src[0] + src[2], src[1] + src[3]), new Rect(dst[0], dst[1], dst[0] + dst[2], dst[1] + dst[3]), null);
    }

    public void drawText(final String text, final int x, final int y, final int anchor) {
        this.paint.setAntiAlias(true);
        this.paint.setTypeface(null);
        // Here y is the top of the text: ascent is negative, so with an ascent of -12 and y of 10
        // the baseline is drawn at 22. The typeface is reset to the default on every call.
        this.canvas.drawText(text, (float) x, (float) (y - this.paint.getFontMetricsInt().ascent), this.paint);
    }

    public void fillRect(final int left, final int top, final int width, final int height) {
        this.paint.setStyle(Paint.Style.FILL);
        this.canvas.drawRect((float) left, (float) top, (float) (left + width), (float) (top + height), this.paint);
    }

    public void clipRect(final int left, final int top, final int width, final int height) {
        // Intersects with the current clip; wrap the call in saveState and restoreState to undo
        // it.
        this.canvas.clipRect(left, top, width + left, height + top);
    }

    public void setColor(int color, final int alpha) {
        // color is 0xRRGGBB with its top byte ignored, and alpha is passed separately; 0x336699
        // with alpha 128 becomes argb(128, 0x33, 0x66, 0x99).
        this.paint.setColor(Color.argb(alpha, color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF));
    }

    public void setTextSize(final int textSize) {
        this.paint.setTextSize((float) textSize);
    }

    public void applyMeasure(final TextMeasure textMeasure) {
        this.paint.setTextSize((float) textMeasure.getTextSize());
    }

    public void setCanvas(final Canvas canvas) {
        this.canvas = canvas;
    }
}
