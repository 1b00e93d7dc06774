/*
 * Measures text at one fixed size, using a new anti-aliased Paint for each call;
 * CanvasPainter.applyMeasure copies that size into its own Paint.
 */
package jp.co.telteno.android.bsreader.graphics;

import android.graphics.Paint;

public class TextMeasure {
    private int textSize = 0;

    public TextMeasure(final int textSize) {
        this.textSize = textSize;
    }

    public int getLineHeight() {
        final Paint paint = new Paint();
        paint.setTextSize((float) this.textSize);
        paint.setAntiAlias(true);
        final Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // Ascent is negative, so an ascent of -12 and a descent of 3 give a line height of 15.
        return -fontMetricsInt.ascent + fontMetricsInt.descent;
    }

    public int getTextSize() {
        return this.textSize;
    }

    public int measureWidth(final String s) {
        final Paint paint = new Paint();
        paint.setTextSize((float) this.textSize);
        paint.setAntiAlias(true);
        return (int) paint.measureText(s);
    }
}
