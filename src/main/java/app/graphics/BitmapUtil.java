package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Static helpers for bitmap drawing, rectangles and little-endian byte access.
 */
public class BitmapUtil {

    /**
     * Draws into the destination bitmap the specified rectangle part of
     * the source bitmap in the specified position, taking care of clipping
     * in both source and destination.
     *
     * @param srcRegion     x, y, w, h of the part of source bitmap, relative to
     *                      the bitmap itself. If null, a rect at the origin with
     *                      the size of dstBounds is used.
     * @param srcBitmap     the source bitmap
     * @param dstPos        x, y of the position in the destination.
     *                      The source rect will be placed with its origin here.
     *                      If null, the origin is used.
     * @param dstBitmap     the destination bitmap
     * @param dstBounds     x, y, w, h whose width and height are used when
     *                      srcRegion is null
     * @param dstOffset     x, y, w, h of the destination bounds, relative to the
     *                      screen
     * @param dstIsOnScreen whether the destination region x, y is relative
     *                      to the destination bounds or is a virtual position
     *                      on a larger screen area
     */
    public static void drawBitmapRegion(int[] srcRegion, Bitmap srcBitmap,
                                        int[] dstPos, Bitmap dstBitmap,
                                        int[] dstBounds, int[] dstOffset,
                                        boolean dstIsOnScreen) {
        // Nothing is drawn if either bitmap is missing.
        if (srcBitmap == null || dstBitmap == null) return;

        // src = actual source rect on the source bitmap
        // dst = actual destination rect on the destination bitmap
        // dstBounds2 = where we can paint in the destination bitmap
        // clip = rect for all clipping computations
        int[] src = new int[4];
        int[] dst = new int[4];
        int[] dstBounds2 = new int[4];
        int[] clip = new int[4];

        // if no source region is set, use the size of dstBounds at the origin
        if (srcRegion == null) {
            // srcRegion null needs dstBounds non-null; dstOffset is always read.
            setRect(src, 0, 0, dstBounds[2], dstBounds[3]);
        } else {
            copyRect(src, srcRegion);
        }
        // if no destination position is set, use origin
        if (dstPos == null) {
            setRect(dst, 0, 0, src[2], src[3]);
        } else {
            setRect(dst, dstPos[0], dstPos[1], src[2], src[3]);
        }
        // paintable area: the size of dstOffset at the origin
        setRect(dstBounds2, 0, 0, dstOffset[2], dstOffset[3]);

        // Clip the source rect to the source bitmap bounds
        setRect(clip, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        if (!intersectRect(clip, clip, src)) {
            return;
        }
        // propagate changes from src to dst
        if (src[0] < clip[0]) {
            src[2] -= clip[0] - src[0];
            dst[2] = src[2];
            dst[0] += clip[0] - src[0];
            src[0] = clip[0];
        }
        // After the left edge step, src[0] equals clip[0], so comparing widths is enough.
        if (src[2] > clip[2]) {
            src[2] = clip[2];
            dst[2] = src[2];
        }
        if (src[1] < clip[1]) {
            src[3] -= clip[1] - src[1];
            dst[3] = src[3];
            dst[1] += clip[1] - src[1];
            src[1] = clip[1];
        }
        if (src[3] > clip[3]) {
            src[3] = clip[3];
            dst[3] = src[3];
        }

        // clip the destination rect to the paintable area
        if (!intersectRect(clip, dstBounds2, dst)) {
            return;
        }
        // if the destination has been modified, propagate changes to src
        if (dst[0] < clip[0]) {
            dst[2] -= clip[0] - dst[0];
            src[2] = dst[2];
            src[0] += clip[0] - dst[0];
            dst[0] = clip[0];
        }
        if (dst[2] > clip[2]) {
            dst[2] = clip[2];
            src[2] = dst[2];
        }
        if (dst[1] < clip[1]) {
            dst[3] -= clip[1] - dst[1];
            src[3] = dst[3];
            src[1] += clip[1] - dst[1];
            dst[1] = clip[1];
        }
        if (dst[3] > clip[3]) {
            dst[3] = clip[3];
            src[3] = dst[3];
        }

        // Do the copying
        if (src[3] > 0 && src[2] > 0) {
            if (dstIsOnScreen) {
                dst[0] += dstOffset[0];
                dst[1] += dstOffset[1];
            }
            drawRegion(
                    srcBitmap, dstBitmap, src[0], src[1], src[2], src[3], 0, dst[0], dst[1]
            );
        }
    }

    public static void copyRect(int[] dstRect, int[] srcRect) {
        dstRect[0] = srcRect[0];
        dstRect[1] = srcRect[1];
        dstRect[2] = srcRect[2];
        dstRect[3] = srcRect[3];
    }

    public static void drawRegion(Bitmap src, Bitmap dst,
                            int x_src, int y_src, int width, int height,
                            int transform, int x_dst, int y_dst) {
        Rect srcRect = new Rect(
                x_src, y_src, x_src + width, y_src + height
        );
        Rect dstRect = new Rect(
                x_dst, y_dst, x_dst + width, y_dst + height
        );
        // A new Canvas is made per call and drawing uses no Paint. The transform argument is not
        // read.
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(src, srcRect, dstRect, null);
    }

    /**
     * Bit masks for reading single bits, most significant bit first.
     */
    private static final int[] BIT_MASKS =
            {128, 64, 32, 16, 8, 4, 2, 1};

    public static boolean readBit(byte[] data, int offset, int index) {
        // Bits are read most significant first: index 10 reads byte offset+1 with mask 32.
        return (data[offset + (index >> 3)] & BIT_MASKS[index & 7]) != 0;
    }

    public static int readUnsignedByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    /**
     * Bytes 01 02 03 04 give 0x04030201; a high bit in the fourth byte makes the result negative.
     */
    public static int readIntLE(byte[] data, int offset) {
        int value =
            (data[offset] & 0xFF) |
            ((data[offset+1] & 0xFF) << 8) |
            ((data[offset+2] & 0xFF) << 16) |
            ((data[offset+3] & 0xFF) << 24);
        return value;
    }

    public static int readShortLE(byte[] data, int offset) {
        int value =
            (data[offset] & 0xFF) |
            ((data[offset+1] & 0xFF) << 8);
        // The cast sign-extends, so bytes 0xFF 0xFF give -1; readUnsignedShortLE gives 65535 for
        // the same bytes.
        return (short)value;
    }

    public static int readUnsignedShortLE(byte[] data, int offset) {
        int value =
                (data[offset] & 0xFF) |
                        ((data[offset+1] & 0xFF) << 8);
        return value;
    }

    /**
     * Computes whether rectangles a and b intersect, and if so,
     * stores the intersection into dst.
     *
     * <p>If there is no intersection, returns false, and dst is unchanged.
     */
    public static final boolean intersectRect(int[] dst, int[] a, int[] b) {
        int x0 = a[0] >= b[0] ? a[0] : b[0];
        int y0 = a[1] >= b[1] ? a[1] : b[1];

        int a_x1 = a[0] + a[2];
        int b_x1 = b[0] + b[2];
        int x1 = a_x1 <= b_x1 ? a_x1 : b_x1;

        int a_y1 = a[1] + a[3];
        int b_y1 = b[1] + b[3];
        int y1 = a_y1 <= b_y1 ? a_y1 : b_y1;

        // Rectangles that only touch edges, or have zero or negative width or height, count as not
        // intersecting.
        if (x0 >= x1 || y0 >= y1) {
            // no intersection
            return false;
        }

        // All inputs are read before dst is written, so dst may be the same array as a or b.
        dst[0] = x0;
        dst[1] = y0;
        dst[2] = x1 - x0;
        dst[3] = y1 - y0;
        return true;
    }

    public static String unescapeNewlines(String s) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        int n = s.length();
        while (i < n) {
            // The literal four-character sequence backslash r backslash n becomes one newline. It
            // is checked before the two-character form so the \r is not left behind. A lone \r is
            // copied as is.
            if (i < n - 3 && s.charAt(i) == '\\' && s.charAt(i + 1) == 'r'
                    && s.charAt(i + 2) == '\\' && s.charAt(i + 3) == 'n') {
                sb.append('\n');
                i += 4;
            } else if (i < n - 1 && s.charAt(i) == '\\' && s.charAt(i + 1) == 'n') {
                sb.append('\n');
                i += 2;
            } else {
                sb.append(s.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }

    public static void writeByte(byte[] buffer, int i, byte value) {
        buffer[i] = value;
    }

    public static void writeIntLE(byte[] gameData, int fatStart, int fatSize) {
        // The low byte goes first. The arithmetic shift on the top byte is harmless because the
        // byte cast keeps only the low 8 bits.
        gameData[fatStart] =     (byte)( (fatSize & 0x000000FF)      );
        gameData[fatStart + 1] = (byte)( (fatSize & 0x0000FF00) >> 8 );
        gameData[fatStart + 2] = (byte)( (fatSize & 0x00FF0000) >> 16);
        gameData[fatStart + 3] = (byte)( (fatSize & 0xFF000000) >> 24);
    }

    public static void setPosition(int[] position, int x, int y) {
        position[0] = x;
        position[1] = y;
    }

    public static void setRect(int[] rect, int x, int y, int w, int h) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
    }
}
