/*
 * Wraps a BitmapDrawable and builds instances from bitmaps, streams, resources or encoded bytes;
 * each transform returns a new wrapper. A static block looks up optional platform constructors and
 * methods by reflection once, at class load, and the factories fall back to the plain API when a
 * lookup failed. An optional decoder installed through setDecoder is tried first by decode and
 * decodeScaled, and platform decoding is used when it is absent or returns null. The recycled
 * flag, fixed when an instance is created, decides whether recycle frees the bitmap.
 */
package jp.co.telteno.android.bsreader.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.telteno.android.bsreader.decoder.BitmapDecoder;

public class BitmapImage {
    /**
     * Null when Resources lacks getDrawable(int, Theme); fromResource then uses the one-argument
     * form.
     */
    private static Method getDrawableMethod;
    private static boolean hasKitKat;
    private static BitmapDecoder decoder;
    /**
     * Null when BitmapDrawable lacks a (Resources, InputStream) constructor; the stream
     * constructor then uses the (InputStream) form.
     */
    private static Constructor<BitmapDrawable> streamConstructor;
    /**
     * When true, recycle leaves the bitmap alone.
     */
    private boolean recycled;
    private BitmapDrawable drawable;

    static {
        try {
            getDrawableMethod = Resources.class.getMethod("getDrawable", Integer.TYPE, Resources.Theme.class);
        }
        catch (NoSuchMethodException ex) {}
        // lookup only; the result is not kept
        try {
            BitmapDrawable.class.getConstructor(Resources.class, String.class);
        }
        catch (SecurityException ex) {}
        catch (NoSuchMethodException ex) {}
        try {
            BitmapImage.streamConstructor = BitmapDrawable.class.getConstructor(Resources.class, InputStream.class);
        }
        catch (SecurityException ex) {}
        catch (NoSuchMethodException ex) {}
        BitmapImage.hasKitKat = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        BitmapImage.decoder = null;
    }

    public BitmapImage(final Bitmap bitmap) {
        this.drawable = null;
        this.recycled = false;
        this.drawable = new BitmapDrawable((Resources)null, bitmap);
    }

    public BitmapImage(final InputStream inputStream) {
        this.drawable = null;
        this.recycled = false;
        if (BitmapImage.streamConstructor == null) {
            this.drawable = new BitmapDrawable(inputStream);
            return;
        }
        try {
            // Any failure here is swallowed, which leaves drawable null.
            this.drawable = BitmapImage.streamConstructor.newInstance(null, inputStream);
        }
        catch (IllegalArgumentException ex) {}
        catch (InstantiationException ex) {}
        catch (IllegalAccessException ex) {}
        catch (InvocationTargetException ex) {}
    }

    public static BitmapImage createBlank(final int width, final int height) {
        // RGB_565 has no alpha channel; the new bitmap is mutable, so getPainter can draw on it.
        return new BitmapImage(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
    }

    public static BitmapImage fromResource(final Resources resources, int id) {
        BitmapDrawable drawable = null;
        if (BitmapImage.getDrawableMethod != null) {
            try {
                // The theme argument is null; an exception or a null result falls through to the
                // one-argument call below.
                drawable = (BitmapDrawable) BitmapImage.getDrawableMethod.invoke(resources, id, null);
            }
            catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
            catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            catch (InvocationTargetException ex) {
                ex.printStackTrace();
            }
        }
        if (drawable == null) {
            drawable = (BitmapDrawable)resources.getDrawable(id);
        }
        // The resource must be a bitmap drawable, or the cast above throws.
        final BitmapImage bitmapImage = new BitmapImage(drawable.getBitmap());
        // Marks resource bitmaps as already recycled on API 19+, so recycle leaves them alone.
        bitmapImage.recycled = BitmapImage.hasKitKat;
        return bitmapImage;
    }

    public static BitmapImage rotate(final BitmapImage bitmapImage, final float degrees) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Builds a filtered, rotated copy and leaves the source image as it was.
        return new BitmapImage(Bitmap.createBitmap(bitmapImage.getBitmap(), 0, 0, bitmapImage.getBitmap().getWidth(), bitmapImage.getBitmap().getHeight(), matrix, true));
    }

    public static BitmapImage decode(final byte[] buf, final int index, final int length) {
        BitmapImage bitmapImage = null;
        try {
            if (BitmapImage.decoder != null) {
                // Only buf[index, index+length) is decoded; a null from the decoder falls through
                // to stream decoding.
                bitmapImage = BitmapImage.decoder.decodeWrapper(buf, index, length);
            }
            if (bitmapImage == null) {
                bitmapImage = new BitmapImage(new ByteArrayInputStream(buf, index, length));
            }
            return bitmapImage;
        }
        catch (Exception ex) {
            // On any exception, returns whatever was built so far, which may be null.
            return bitmapImage;
        }
    }

    public static BitmapImage decodeScaled(final byte[] buf, final int offset, final int length, final int scalePercent) {
        final Matrix matrix = new Matrix();
        // A scalePercent of 50 gives a factor of 0.5, turning a 200x100 bitmap into 100x50.
        final float scale = scalePercent / 100.0f;
        matrix.postScale(scale, scale);
        Bitmap bitmap = null;
        if (BitmapImage.decoder != null) {
            bitmap = BitmapImage.decoder.decodeBitmap(buf, offset, length);
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeByteArray(buf, offset, length);
        }
        return new BitmapImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    public static BitmapImage scaled(final BitmapImage bitmapImage, final int width, final int height, final boolean filter) {
        return new BitmapImage(Bitmap.createScaledBitmap(bitmapImage.getBitmap(), width, height, filter));
    }

    public static void setDecoder(final BitmapDecoder decoder) {
        // Static, so it affects every later decode in the process; null restores platform
        // decoding.
        BitmapImage.decoder = decoder;
    }

    public Bitmap getBitmap() {
        return this.drawable.getBitmap();
    }

    public Drawable getDrawable() {
        return this.drawable;
    }

    public CanvasPainter getPainter() {
        return new CanvasPainter(this.getBitmap());
    }

    public int getHeight() {
        return this.getBitmap().getHeight();
    }

    public int getWidth() {
        return this.getBitmap().getWidth();
    }

    public void recycle() {
        if (!this.recycled && this.getBitmap() != null) {
            this.getBitmap().recycle();
        }
    }
}
