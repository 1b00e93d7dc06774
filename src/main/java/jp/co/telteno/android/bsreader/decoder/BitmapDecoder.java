/*
 * Turns an encoded image held in a byte range into an Android Bitmap, passing the bytes through
 * static NativeUtil calls and drawing the int pixels they fill into an RGB_565 bitmap. The
 * constructor prepares NativeUtil and sizes the pixel buffer, so it runs before either decode
 * method. Both public methods first check a four-byte little-endian signature, and they return
 * null when it or any later step fails.
 */
package jp.co.telteno.android.bsreader.decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;

public class BitmapDecoder {

    public BitmapDecoder(int width, int height) {
        // NativeUtil is reset and given the size before the pixel buffer below is allocated from
        // the same width and height.
        NativeUtil.reset();
        NativeUtil.setValue(width, height);
        this.pixels = new int[width * height];
    }

    private Bitmap createBitmap(byte[] input, int start, int length) {
        Bitmap result = null;

        if (this.pixels != null) {
            try {
                byte[] chunk = input;
                // A range starting at 0 passes the whole array, and only length limits the read.
                // Any other start copies the range so that it begins at index 0.
                if (start > 0) {
                    chunk = new byte[length];
                    System.arraycopy(input, start, chunk, 0, length);
                }

                if (NativeUtil.readByte(chunk, length) == 0) {
                    // After a read that returns 0, getState and getCount supply the width and
                    // height used for the bitmap and the draw.
                    int width = NativeUtil.getState();
                    int height = NativeUtil.getCount();

                    if (NativeUtil.fillRange(this.pixels, width, 1, 0) == 0) {
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        new Canvas(bitmap).drawBitmap(this.pixels, 0, width, 0, 0, width, height, false, null);
                        result = bitmap;
                    }
                }
            } catch (Exception ex) {
                // a failed decode yields no bitmap
            }
        }
        return result;
    }

    private BitmapImage createWrapper(byte[] input, int start, int length) {
        Bitmap bitmap = createBitmap(input, start, length);
        return bitmap != null ? new BitmapImage(bitmap) : null;
    }

    private boolean hasValidSignature(byte[] input, int start) {
        int signature = ByteReader.readIntLE(input, start);
        // The check passes only for these two values. It reads four bytes at start, so callers
        // need that many bytes there.
        return signature == 86851 || signature == 16864067;
    }

    public Bitmap decodeBitmap(byte[] input, int start, int length) {
        return hasValidSignature(input, start) ? createBitmap(input, start, length) : null;
    }

    public BitmapImage decodeWrapper(byte[] input, int start, int length) {
        return hasValidSignature(input, start) ? createWrapper(input, start, length) : null;
    }

    private int[] pixels = null;
}
