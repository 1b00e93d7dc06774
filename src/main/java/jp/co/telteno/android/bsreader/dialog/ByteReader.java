/*
 * Static helpers that read and write little- and big-endian integers and MSB-first bits in byte
 * arrays, and that work on int[4] rectangles {x, y, w, h} and int[2] points: intersecting,
 * splitting, clamping, aligning and percent-scaling them. The drawing helpers send images, text,
 * lines and fills to a CanvasPainter; when their dirty flag is set, they first add a window or
 * position offset to the coordinates. Text bytes are decoded with a charset chosen from BookView's
 * solution option, and ".bin" file names are built from zero-padded page numbers. One Gradia
 * native scaler instance is shared across the process, and LOCK guards its creation, use and
 * release. initGradia must succeed before drawBitmapScaled or drawBitmapRegion can use that
 * instance; otherwise they scale with an android Matrix.
 */
package jp.co.telteno.android.bsreader.dialog;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;

import axell.gradia.Gradia;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.graphics.TextMeasure;
import jp.co.telteno.android.bsreader.page.PageNavigator;
import jp.co.telteno.android.bsreader.table.FormatTable;
import jp.co.telteno.android.bsreader.view.BookView;

public class ByteReader implements HeaderTables {
    /**
     * Index 0 is the most significant bit, so bit index 0 of a byte tests 0x80 and bit index 7
     * tests 0x01.
     */
    private static final int[] BIT_MASKS = { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

    /**
     * Indexed directly by the code in lookupCode, so each entry's position is the code it
     * replaces.
     */
    private static final short[] CODE_MAP = {0, 0, 5, 4, 2, 3, 6, 10, 9, 7, 8, 0, 0, 15, 13, 16, 14, 20, 19, 17, 18, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 147, 51, 0, 54, 53, 85, 9, 84,
            86, 65, 64, 63, 66, 77, 76, 75, 78, 79, 80, 81, 82, 61, 60, 59, 62, 73, 72, 71, 74, 56, 57, 55, 58, 67, 68,
            69, 70, 88, 149, 90, 89, 92, 91, 93, 94, 95, 151, 97, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 112, 111, 109, 110,
            116, 115, 113, 114, 0, 0, 122, 121, 120, 119, 0, 0, 0, 0, 152, 153, 131, 132, 129, 130, 137, 138, 133, 134,
            139, 140, 135, 136, 144, 143, 141, 142, 145, 146};

	/**
	 * True only while gradiaHandle holds a live native instance. It is volatile so the draw
	 * methods can read it without taking LOCK.
	 */
	private static volatile boolean gradiaReady = false;
	private static final Object LOCK = new Object();
	/**
	 * -1 means no native instance exists.
	 */
	private static volatile int gradiaHandle = -1;
	/**
	 * Once a linking error sets this, isGradiaSupported returns false for the rest of the process;
	 * nothing here clears it.
	 */
	private static volatile boolean gradiaFailed = false;
	/**
	 * Passed to Gradia.prepare; this class changes it only when releaseGradia resets it to 16.
	 */
	private static int gradiaLevel = 16;
	/**
	 * Set by initGradia and reported by getAbiDescription.
	 */
	private static CpuAbi cpuAbi = CpuAbi.UNKNOWN;
	/**
	 * Stays -1 until initGradia takes the ARMEABI_V7A branch and queries NEON.
	 */
	private static int neonSupport = -1;

	public static boolean readBoolean(byte[] b, int offset) {
		return b[offset] != 0;
	}

    public static int readUnsignedByte(byte[] b, int offset) {
        return b[offset] & 0xFF;
    }

    /**
     * Lowest byte first: {0x01, 0x02, 0x03, 0x04} gives 0x04030201. The top byte can make the
     * result negative.
     */
    public static int readIntLE(byte[] b, int offset) {
        return (b[offset + 0] & 0xFF) | ((b[offset + 1] & 0xFF) << 8) | ((b[offset + 2] & 0xFF) << 16) | ((b[offset + 3] & 0xFF) << 24);
    }

    /**
     * 24-bit value with no sign extension, so the result is always in 0..0xFFFFFF.
     */
    public static int readMediumLE(byte[] b, int offset) {
        return (b[offset + 0] & 0xFF) | ((b[offset + 1] & 0xFF) << 8) | ((b[offset + 2] & 0xFF) << 16);
    }

    public static int readIntBE(byte[] b, int offset) {
        return (b[offset + 3] & 0xFF) | ((b[offset + 2] & 0xFF) << 8) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 0] & 0xFF) << 24);
    }

    /**
     * The short cast sign-extends, so {0xFF, 0xFF} gives -1 here, but 65535 from
     * readUnsignedShortLE.
     */
    public static int readShortLE(byte[] b, int offset) {
        return (short) ((b[offset + 0] & 0xFF) | ((b[offset + 1] & 0xFF) << 8));
    }

    public static int readShortBE(byte[] b, int offset) {
        return (short) ((b[offset + 1] & 0xFF) | ((b[offset + 0] & 0xFF) << 8));
    }

    public static int readUnsignedShortLE(byte[] b, int offset) {
        return (b[offset + 0] & 0xFF) | ((b[offset + 1] & 0xFF) << 8);
    }

    public static int readUnsignedShortBE(byte[] b, int offset) {
        return (b[offset + 1] & 0xFF) | ((b[offset + 0] & 0xFF) << 8);
    }

    /**
     * Inverse of readIntLE. The >> 24 on the masked value is arithmetic, but the byte cast keeps
     * only the low 8 bits, so the sign does not matter.
     */
    public static final void writeIntLE(byte[] b, int offset, int v) {
        b[offset + 0] = (byte) (v & 0x000000FF);
        b[offset + 1] = (byte) ((v & 0x0000FF00) >> 8);
        b[offset + 2] = (byte) ((v & 0x00FF0000) >> 16);
        b[offset + 3] = (byte) ((v & 0xFF000000) >> 24);
    }

    public static final void writeShortLE(byte[] b, int offset, short v) {
        b[offset + 0] = (byte) (v & 0x000000FF);
        b[offset + 1] = (byte) ((v & 0x0000FF00) >> 8);
    }

    /**
     * Needs data.length >= size; a size of 0 or less leaves data untouched. Example with size 5:
     * set [0], copy 1 byte to [1], copy 2 bytes to [2..3], then done = 4 and min(1, 4) = 1 byte
     * goes to [4].
     */
    public static void fillBytes(byte[] data, byte element, int size) {
		if (size > 0) {
			data[0] = element;
		}
		// 既に埋めた先頭部分を倍々にコピーして広げる
		for (int done = 1; done < size; done *= 2) {
			System.arraycopy(data, 0, data, done, size - done < done ? size - done : done);
		}
	}

	public static void setByte(byte[] data, int p, byte value) {
		data[p] = value;
	}

    public static void zeroBytes(byte[] data, int offset, int size) {
        for (int i = 0; i < size; i++) {
            data[offset + i] = 0;
        }
    }

	/**
	 * A null array is ignored rather than throwing.
	 */
	public static void clearInts(int[] values) {
		if (values == null) {
			return;
		}
		int len = values.length;
		for (int i = 0; i < len; i++) {
			values[i] = 0;
		}
	}

	/**
	 * bitIndex may exceed 7. bitIndex >> 3 picks the byte after byteOffset and the low three bits
	 * pick the mask, so bitIndex 10 tests mask 0x20 in byte byteOffset + 1.
	 */
	public static boolean testBit(byte[] data, int byteOffset, int bitIndex) {
		return (data[byteOffset + (bitIndex >> 3)] & BIT_MASKS[bitIndex & 0x07]) != 0;
	}

	public static void setBit(byte[] data, int byteOffset, int bitIndex, boolean value) {
		if (value) {
			data[byteOffset + (bitIndex >> 3)] |= BIT_MASKS[bitIndex & 0x07];
		} else {
			// XOR with 0xFF gives the complement mask within one byte, so only the chosen bit is
			// cleared.
			data[byteOffset + (bitIndex >> 3)] &= (BIT_MASKS[bitIndex & 0x07] ^ 0xFF);
		}
	}

    // 147 未満のコードのみ変換表で置き換える
    public static int lookupCode(boolean usesCodeMap, int code) {
        // When the map is used, the code must not be negative, because it indexes CODE_MAP
        // directly.
        if (code >= 0x93 || !usesCodeMap) {
            return code;
        } else {
			return CODE_MAP[code];
        }
    }

	/**
	 * Writes the parts of rect lying outside targetRect into resultRects from resultRectIndex, as
	 * left, right, top and bottom strips, and returns how many it wrote. Example: rect {0,0,10,10}
	 * and target {3,3,4,4} give {0,0,3,10}, {7,0,3,10}, {3,0,4,3} and {3,7,4,3}, and the result is
	 * 4. With no overlap, rect is copied whole and 1 is returned.
	 */
	public static final int splitRect(int[] targetRect, int[] rect, int[][] resultRects, int resultRectIndex) {
		int col = 1;
		int[] ir = new int[4];
		if (intersectRect(ir, targetRect, rect)) {
			// The intersection is needed only as a test. ir is then reset to rect and shrunk after
			// each strip, so that later strips do not overlap earlier ones.
			ir[0] = rect[0];
			ir[1] = rect[1];
			ir[2] = rect[2];
			ir[3] = rect[3];
			// 左側
			if (ir[0] < targetRect[0] && targetRect[0] <= ir[0] + ir[2]) {
				resultRects[resultRectIndex][0] = ir[0];
				resultRects[resultRectIndex][1] = ir[1];
				resultRects[resultRectIndex][2] = targetRect[0] - ir[0];
				resultRects[resultRectIndex][3] = ir[3];
				if (resultRects[resultRectIndex][2] > 0 && resultRects[resultRectIndex][3] > 0) {
					resultRectIndex++;
					col = 1;
					ir[2] -= targetRect[0] - ir[0];
					ir[0] = targetRect[0];
				} else {
					// An empty left strip is not counted, so col starts from 0 for the strips that
					// follow.
					col = 0;
				}
			} else {
				col = 0;
			}
			// 右側
			if (ir[0] < targetRect[0] + targetRect[2] && targetRect[0] + targetRect[2] <= ir[0] + ir[2]) {
				resultRects[resultRectIndex][0] = targetRect[0] + targetRect[2];
				resultRects[resultRectIndex][1] = ir[1];
				resultRects[resultRectIndex][2] = ir[0] + ir[2] - (targetRect[0] + targetRect[2]);
				resultRects[resultRectIndex][3] = ir[3];
				if (resultRects[resultRectIndex][2] > 0 && resultRects[resultRectIndex][3] > 0) {
					resultRectIndex++;
					col++;
					ir[2] = targetRect[0] + targetRect[2] - ir[0];
				}
			}
			// 上側
			if (ir[1] < targetRect[1] && targetRect[1] <= ir[1] + ir[3]) {
				resultRects[resultRectIndex][0] = ir[0];
				resultRects[resultRectIndex][1] = ir[1];
				resultRects[resultRectIndex][2] = ir[2];
				resultRects[resultRectIndex][3] = targetRect[1] - ir[1];
				if (resultRects[resultRectIndex][2] > 0 && resultRects[resultRectIndex][3] > 0) {
					resultRectIndex++;
					col++;
					ir[3] -= targetRect[1] - ir[1];
					ir[1] = targetRect[1];
				}
			}
			// 下側
			if (ir[1] <= targetRect[1] + targetRect[3] && targetRect[1] + targetRect[3] < ir[1] + ir[3]) {
				resultRects[resultRectIndex][0] = ir[0];
				resultRects[resultRectIndex][1] = targetRect[1] + targetRect[3];
				resultRects[resultRectIndex][2] = ir[2];
				resultRects[resultRectIndex][3] = ir[1] + ir[3] - (targetRect[1] + targetRect[3]);
				if (resultRects[resultRectIndex][2] > 0 && resultRects[resultRectIndex][3] > 0) {
					col++;
					ir[3] = targetRect[1] + targetRect[3] - ir[1];
				}
			}
		} else {
			resultRects[resultRectIndex][0] = rect[0];
			resultRects[resultRectIndex][1] = rect[1];
			resultRects[resultRectIndex][2] = rect[2];
			resultRects[resultRectIndex][3] = rect[3];
		}

		return col;
	}

	/**
	 * Alignment bits: 1 centers horizontally, 2 anchors at the right edge, 16 centers vertically,
	 * 32 anchors at the bottom. With none set, (x, y) is the top-left corner. Example: a width of
	 * 40 with bit 1 moves x = 100 to 80. The dirty offset is added after alignment.
	 */
	public static void drawImageAligned(CanvasPainter r, BitmapImage im, int x, int y, int alignment, int operator, int dirtyShiftY, boolean dirty) {
		if (r == null) {
			return;
		}
		
		int w = im.getWidth();
		int h = im.getHeight();

		if ((alignment & 1) != 0) {
			// center
			x -= w / 2;
		}
		if ((alignment & 2) != 0) {
			// back
			x -= w;
		}
		if ((alignment & 16) != 0) {
			// middle
			y -= h / 2;
		}
		if ((alignment & 32) != 0) {
			// bottom
			y -= h;
		}

		if (dirty) {
			x += operator;
			y += dirtyShiftY;
		}
		
		r.drawImage(im, x, y, CanvasPainter.counter | CanvasPainter.defaultScale);
	}

	/**
	 * Stretches the source rectangle onto the destination rectangle through drawTiles. A null
	 * argument or any non-positive size returns without drawing.
	 */
	public static void drawScaledRegion(CanvasPainter g, BitmapImage image, int x, int y, int width, int height, int srcX, int srcY, int srcWidth, int srcHeight, int operator, int dirtyShiftY, boolean dirty) {
		if (g == null || image == null) {
			return;
		}
		
		if (width <= 0 || height <= 0) {
			return;
		}
		
		if (srcWidth <= 0 || srcHeight <= 0) {
			return;
		}
		
		if (dirty) {
			x += operator;
			y += dirtyShiftY;
		}

		g.drawTiles(image, 
				srcX, srcY, srcWidth, srcHeight, 0, 		// 参照元の座標、サイズ
				x, y, width, height,						// 転送先の座標、サイズ
				CanvasPainter.counter | CanvasPainter.defaultScale);
	}

	/**
	 * Draws im unscaled. The destination starts as targetRect, or the whole frame when it is null,
	 * and the source starts at rect's origin, or (0, 0) when rect is null. Both are clipped to an
	 * area at (0, 0) of iwindows' size, and every trim of one is mirrored in the other, so they
	 * keep the same size and stay in step.
	 */
	public static void drawTileLayer(int[] targetRect, BitmapImage im, int[] rect, CanvasPainter r, int[] frameSize, int[] iwindows, boolean dirty) {
		int cc = CanvasPainter.counter | CanvasPainter.defaultScale;

		if (im == null || r == null) {
			return;
		}

		int sx, sy, w, h;

		int[] to = new int[4];
		int[] from = new int[4];
		int[] imrect = new int[4];
		int[] ir = new int[4];

		if (targetRect == null) {
			setRect(to, 0, 0, frameSize[2], frameSize[3]);
		} else {
			copyRect(to, targetRect);
		}
		if (rect == null) {
			setRect(from, 0, 0, to[2], to[3]);
		} else {
			sx = rect[0];
			sy = rect[1];
			setRect(from,sx, sy, to[2], to[3]);
		}
		
		w = iwindows[2];
		h = iwindows[3];
		setRect(imrect, 0, 0, w, h);
		
		if (!intersectRect(ir, imrect, to)) {
			return;
		}
		
		// 描画を画面範囲に収める to
		if (to[0] < ir[0]) {
			// Example: to.x = -5 against ir.x = 0 shrinks the width by 5 and moves the source x
			// forward by 5, so the pixels that stay visible keep their places.
			to[2] -= ir[0] - to[0];
			from[2] = to[2];
			from[0] += ir[0] - to[0];
			to[0] = ir[0];
		}
		if (to[2] > ir[2]) {
			to[2] = ir[2];
			from[2] = to[2];
		}
		if (to[1] < ir[1]) {
			to[3] -= ir[1] - to[1];
			from[3] = to[3];
			from[1] += ir[1] - to[1];
			to[1] = ir[1];
		}
		if (to[3] > ir[3]) {
			to[3] = ir[3];
			from[3] = to[3];
		}

		// The source is now clipped against the same bounds, and each trim is mirrored back into
		// the destination.
		if (!intersectRect(ir, imrect, from)) {
			return;
		}
		
		// 参照元を画像範囲に収める from
		if (from[0] < ir[0]) {
			from[2] -= ir[0] - from[0];
			to[2] = from[2];
			to[0] += ir[0] - from[0];
			from[0] = ir[0];
		}
		if (from[2] > ir[2]) {
			from[2] = ir[2];
			to[2] = from[2];
		}
		if (from[1] < ir[1]) {
			from[3] -= ir[1] - from[1];
			to[3] = from[3];
			to[1] += ir[1] - from[1];
			from[1] = ir[1];
		}
		if (from[3] > ir[3]) {
			from[3] = ir[3];
			to[3] = from[3];
		}

		if (to[3] > 0 && to[2] > 0) {
			
			// The window origin is added to the source only after clipping, so the clipping itself
			// works in window-relative coordinates.
			if (dirty) {
				from[0] += iwindows[0];
				from[1] += iwindows[1];
			}

			r.drawRegion(im, 
					to[0], to[1], to[2], to[3], 0, 
					from[0], from[1], cc);
		}
	}

	/**
	 * Writes dest only when it returns true. Edges that only touch count as no overlap, because of
	 * x1 >= x2. Example: {0,0,10,10} and {5,5,10,10} give {5,5,5,5}.
	 */
	public static final boolean intersectRect(int[] dest, int[] r1, int[] r2) {
		final int x1 = r1[0] >= r2[0] ? r1[0] : r2[0];
		final int y1 = r1[1] >= r2[1] ? r1[1] : r2[1];
		final int x2 = (r1[0] + r1[2] > r2[0] + r2[2]) ? (r2[0] + r2[2]) : (r1[0] + r1[2]);
		final int y2 = (r1[1] + r1[3] > r2[1] + r2[3]) ? (r2[1] + r2[3]) : (r1[1] + r1[3]);

		if (x1 >= x2 || y1 >= y2) {
			return false;
		}
		dest[0] = x1;
		dest[1] = y1;
		dest[2] = x2 - x1;
		dest[3] = y2 - y1;
		return true;
	}

	/**
	 * Uses the same alignment bits as drawImageAligned. The height is the line height plus 1, and
	 * bit 64 adds a second pass. measure must not be null, because it is dereferenced before
	 * drawing.
	 */
	public static void drawStringAligned(CanvasPainter r, String str, int colorAdd, int x, int y, int alignment, TextMeasure measure, int operator, int dirtyShiftY, boolean dirty) {
		if (str == null) return;
		if (r == null) return;
		
		int w = measure.measureWidth(str);
		int h = measure.getLineHeight() + 1;

		if ((alignment & 1) != 0) {
			x -= w / 2;
		}
		if ((alignment & 2) != 0) {
			x -= w;
		}
		if ((alignment & 16) != 0) {
			// middle
			y -= h / 2;
		}
		if ((alignment & 32) != 0) {
			// bottom
			y -= h;
		}
		
		if (dirty) {
			x += operator;
			y += dirtyShiftY;
		}

		r.applyMeasure(measure);
		applyArgbColor(r, colorAdd);
		r.drawText(str, x, y, CanvasPainter.counter | CanvasPainter.defaultScale);
		if ((alignment & 64) != 0) {
			// draw plus one to look more bold
			r.drawText(str, x + 1, y, CanvasPainter.counter | CanvasPainter.defaultScale);
		}
	}

		/**
		 * With a null painter, this draws onto the painter of a new blank BitmapImage sized from
		 * rect. It then draws im over the frame and fills the movedWindow-sized area with black at
		 * alpha 0x80.
		 */
		public static void drawLayer(BitmapImage im, CanvasPainter r, int[] rect, int[] movedWindow) {
		if (r == null) {
			r = BitmapImage.createBlank(rect[2], rect[3]).getPainter();
		}
		drawTileLayer(null, im, null, r, rect, movedWindow, false);
		drawFilledRect(null, r, 0x80000000, rect, movedWindow, false);
	}

	public static void copyRect(int[] dst, int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
		dst[3] = src[3];
	}

	public static void setRect(int[] dst, int x, int y, int w, int h) {
		dst[0] = x;
		dst[1] = y;
		dst[2] = w;
		dst[3] = h;
	}

	public static void setPoint(int[] dst, int x, int y) {
		dst[0] = x;
		dst[1] = y;
	}

	public static void setPosition(int[] dst, int x, int y) {
		dst[0] = x;
		dst[1] = y;
	}

	public static boolean samePoint(int[] p1, int[] p2) {
		return p1[0] == p2[0] && p1[1] == p2[1];
	}

	public static void copyPoint(int[] dst, int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
	}

	/**
	 * Turns the literal two-character sequence backslash-n into a newline. The four-character
	 * backslash-r-backslash-n form is tested first, so it becomes one newline rather than a stray
	 * "\r" followed by a newline.
	 */
	public static String unescapeNewlines(String str) {
		String s = new String();
		int len = str.length();
		for (int i = 0; i < len;) {
			if (i < len - 3 && str.charAt(i) == '\\' && str.charAt(i + 1) == 'r' && str.charAt(i + 2) == '\\' && str.charAt(i + 3) == 'n') {
				s += "\n";
				i += 4;
			} else if (i < len - 1 && str.charAt(i) == '\\' && str.charAt(i + 1) == 'n') {
				s += "\n";
				i += 2;
			} else {
				s += str.charAt(i);
				i++;
			}
		}
		return s;
	}

	/**
	 * Emits one digit per power of ten from 10^(size-1) down to 1, so 7 with size 3 gives "007".
	 * Any higher digits are joined into the first digit: 12345 with size 4 gives "12" + "345".
	 */
	public static String padNumber(int num, int size) { // 左側にゼロをつけて出力
		StringBuilder buf = new StringBuilder(8);
		int a = 1;
		for (int i = 0; i < size - 1; i++) {
			a *= 10;
		}
		while (a != 0) {
			int m = num / a;
			num %= a;
			buf.append(m);
			a /= 10;
		}
		return buf.toString();
	}

	public static String buildFileName(int type, int page, PageNavigator pt) {
		return buildFileNameWithPrefix(type, page, pt, null);
	}

	/**
	 * Types 2 and 4 use "k" plus the page in 4 digits. Type 3 uses "page" plus the page in 3
	 * digits, or page - 10000 in 4 digits from 10000 up. Type 0 uses only the prefix. Example:
	 * type 3, page 10012 and no navigator give "page0012.bin".
	 */
	public static String buildFileNameWithPrefix(int type, int page, PageNavigator pt, String prefix) {
		String filename = null;
		switch (type) {
		case 0:
			if (prefix != null) {
				filename = appendPageId(type, prefix, pt);
			}
			break;
		case 2:
		case 4:
			filename = appendPageId(type, "k", pt);
			filename += padNumber(page, 4);
			break;
		case 3:
			filename = appendPageId(type, "page", pt);
			if (page >= 10000) {
				filename += padNumber(page - 10000, 4);
			} else {
				filename += padNumber(page, 3);
			}
			break;
		}
		filename += ".bin";
		
		return filename;
	}

	/**
	 * With a navigator, this appends its current page in 4 digits, plus "_" for types 2, 3 and 4.
	 * Example: "k" and page 5 give "k0005_".
	 */
	private static String appendPageId(int type, String prefix, PageNavigator pt) {
		String result = prefix;
		if (pt != null) {
			result += padNumber(pt.getCurrentPage(), 4);
			switch (type) {
			case 2:
			case 4:
			case 3:
				result += "_";
			}
		}
		return result;
	}

	/**
	 * The bounds are the frame when dirty is false and the windows rect when it is true. A null
	 * rect means the whole window at (0, 0). Only the overlap of rect and bounds is filled, so
	 * nothing is painted outside them.
	 */
	public static void drawFilledRect(int[] rect, CanvasPainter r, int value, int[] frameSize, int[] windows, boolean dirty) {
		if (r == null) {
			return;
		}

		int[] i = new int[4];
		int[] rr = new int[4];
		int[] ww = new int[4];

		if (dirty) {
			copyRect(ww, windows);
		} else {
			int w = frameSize[2];
			int h = frameSize[3];
			setRect(ww, 0, 0, w, h);
		}

		if (rect == null) {
			setRect(rr, 0, 0, windows[2], windows[3]);
		} else {
			copyRect(rr, rect);
		}
		
		if (dirty) {
			rr[0] += windows[0];
			rr[1] += windows[1];
		}

		if (intersectRect(i, ww, rr)) {
			applyArgbColor(r, value);
			r.fillRect(i[0], i[1], i[2], i[3]);
		}
	}

	public static void fillArea(int[] dstRect, CanvasPainter r, int[] frameSize, int[] window, boolean dirty) {
		// 0x00FFFFFF has alpha 0, which applyArgbColor treats as opaque, so this fills with solid
		// white.
		drawFilledRect(dstRect, r, 0x00FFFFFF, frameSize, window, dirty);
		
	}

	public static int boolToInt(boolean b) {
		return b ? 1 : 0;
	}

	/**
	 * A positive size clips to that rectangle, shifted by icurcp in dirty mode. Any zero or
	 * negative size clips to the whole window instead: iwindows when dirty, wl otherwise.
	 */
	public static void setClipRect(CanvasPainter r, int sx, int sy, int w, int h, int[] wl, int[] icurcp, int[] iwindows, boolean dirty) {
		if (r == null) {
			return;
		}

		if (w > 0 && h > 0) {
			if (dirty) {
				sx += icurcp[0];
				sy += icurcp[1];
			}

			r.clipRect(sx, sy, w, h);
		} else {
			int ww, hh;
			if (dirty) {
				ww = iwindows[2];
				hh = iwindows[3];
			} else {
				ww = wl[2];
				hh = wl[3];
			}
			r.clipRect(0, 0, ww, hh);
		}
	}

	public static String decodeText(byte[] bytes, int offset, int length, boolean usesCharset) {
		String charset = null;
		if (usesCharset) {
            // For the two solution options listed here, FormatTable.isFlag on the scramble key
            // selects MS932 when it returns false, and the platform default charset (null) when it
            // returns true. All other options use UTF-8.
            if (BookView.getSulutionOption() == SolutionOption.PRIMEWORKS_STREAMING ||
					BookView.getSulutionOption() == SolutionOption.AU_DL) {
				if (!FormatTable.isFlag(ScrambleDecoder.getScrambleKey())) {
					//DL版 * Shift_JIS（MS932）
					charset = "MS932";
				} else {
					//DL版 * 端末の既定の文字コード
					charset = null;
				}
			} else {
				//その他 * UTF-8(UTF8)
				charset = "UTF-8";
			}
		}
		return decodeWithCharset(bytes, offset, length, usesCharset, charset);
	}

	/**
	 * Any exception, such as an unsupported charset name or bad bounds, gives null, so callers
	 * must handle a null result.
	 */
	public static String decodeWithCharset (byte[] bytes, int offset, int length, boolean usesCharset, String charset) {
		String decodedText = null;
		try {
			if (charset != null && usesCharset) {
				decodedText = new String(bytes, offset, length, charset);
			} else {
				decodedText = new String(bytes, offset, length);
			}
		} catch (Exception e) {
        }

        return decodedText;
	}
	
	public static boolean isDoubleCrlfAt(String text, int p) {
		// Needs at least four characters starting at p; the length check also guards the charAt
		// calls that follow.
		if (text.length() - p < 4) {
			return false;
		}
		if (text.charAt(p) == '\r' && text.charAt(p + 1) == '\n' && text.charAt(p + 2) == '\r' && text.charAt(p + 3) == '\n') {
			return true;
		}
		return false;
	}

	public static boolean isNonZero(int v) {
		return (v != 0);
	}

	/**
	 * Checks only the first '\r' at or after startIndex. If that one is not followed by '\n', the
	 * result is -1 even when a later CRLF exists.
	 */
	public static int indexOfCrlf(String text, int startIndex) {
		int i = text.indexOf('\r', startIndex);
		if (i >= 0 && i + 1 < text.length()) {
			if (text.charAt(i + 1) == '\n') {
				return i;
			}
		}
		return -1;
	}

	/**
	 * size is a percentage. The point is scaled when dot is 0 or equals classifyScale(size);
	 * otherwise it is copied unchanged. Example: size 150 with dot 2 scales, and with dot 3 it
	 * copies. A size of 0 leaves dst untouched.
	 */
	public static void applyPointScale(int[] dst, int[] src, int size, int dot) {
		if (0 == size) {
			return;
		}
		if (classifyScale(size) == dot || dot == 0) {
			scalePoint(dst, src, size);
		} else {
			copyPoint(dst, src);
		}
	}

	// 倍率の種別: 0 -> -1, 等倍 -> 1, 拡大 -> 2, 縮小 -> 3
	public static int classifyScale(int size) {
		if (0 == size) {
			return -1;
		} else if (100 == size) {
			return 1;
		} else {
			if (size > 100) {
				return 2;
			} else {
				return 3;
			}
		}
	}

	public static void applyRectScale(int[] dst, int[] src, int size, int dot) {
		if (0 == size) {
			return;
		}
		if (classifyScale(size) == dot || dot == 0) {
			scaleRect(dst, src, size);
		} else {
			copyRect(dst, src);
		}
	}

	/**
	 * Unlike applyRectScale, this applies the inverse scale and rounds up. Example: 101 at size
	 * 200 gives ceil(50.5) = 51.
	 */
	public static void applyCeilRectScale(int[] dst, int[] src, int size, int dot) {
		if (0 == size) {
			return;
		}
		if (classifyScale(size) == dot || dot == 0) {
			ceilScaleRect(dst, src, size);
		} else {
			copyRect(dst, src);
		}
	}

	public static void applyCeilPointScale(int[] dst, int[] src, int size, int dot) {
		if (0 == size) {
			return;
		}
		if (classifyScale(size) == dot || dot == 0) {
			ceilScalePoint(dst, src, size);
		} else {
			copyPoint(dst, src);
		}
	}

	/**
	 * True for 50 and for any non-zero multiple of 100, including negative ones.
	 */
	public static boolean isWholePercent(int size) {
		if (size == 0) {
			return false;
		}
		if (size == 50) {
			return true;
		}
		return size % 100 == 0;
	}

	/**
	 * Draws one line from (x1, y1) to (x2, y2) in color xmag. In dirty mode, both ends are shifted
	 * by (posX, posY).
	 */
	public static void drawRectAt(int x1, int y1, int x2, int y2, CanvasPainter g, int xmag, int posX, int posY, boolean dirty) {
		if (g == null) {
			return;
		}

		if (dirty) {
			x1 += posX;
			y1 += posY;
			x2 += posX;
			y2 += posY;
		}
		applyArgbColor(g, xmag);
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Builds its bounds and rect the same way as drawFilledRect, but the overlap only decides
	 * whether to draw. The outline is stroked around the full rect, not the clipped one.
	 */
	public static void drawRectFrame(int[] rect, CanvasPainter r, int value, int[] frameSize, int[] pos, boolean dirty) {
		if (r == null) {
			return;
		}

		int[] i = new int[4];
		int[] rr = new int[4];
		int[] ww = new int[4];

		if (dirty) {
			copyRect(ww, pos);
		} else {
			int w = frameSize[2];
			int h = frameSize[3];
			setRect(ww, 0, 0, w, h);
		}

		if (rect == null) {
			setRect(rr, 0, 0, pos[2], pos[3]);
		} else {
			copyRect(rr, rect);
		}
		
		if (dirty) {
			rr[0] += pos[0];
			rr[1] += pos[1];
		}

		if (intersectRect(i, ww, rr)) {
			applyArgbColor(r, value);
			r.drawStrokeRect(rr[0], rr[1], rr[2], rr[3]);
		}
	}

	/**
	 * Each axis difference is multiplied by 4, and a positive difference is capped at 0xFFFF.
	 * Example: (0,0) to (3,4) gives 12 and 16, so the result is 20.
	 */
	public static int distance(int[] r1, int[] r2) {
		long xdist = (r2[0] - r1[0]) * 4;
		if (xdist > 0xFFFF) {
			xdist = 0xFFFF;
		}
		long ydist = (r2[1] - r1[1]) * 4;
		if (ydist > 0xFFFF) {
			ydist = 0xFFFF;
		}
		int x = (int) xdist;
		int y = (int) ydist;
		return (int) Math.sqrt(x * x + y * y);
	}

	public static int abs(int a) {
		if (a < 0) {
			a *= -1;
		}
		return a;
	}

	public static void applyArgbColor(CanvasPainter r, int value) {
		// Example: 0x80112233 becomes color 0x332211 with alpha 128. An alpha of 0 is sent as 255,
		// so values without an alpha byte draw opaque.
		int alpha = value >>> 24;
		// R と B を入れ替える
		value = (value & 0x00FF0000) >> 16 | (value & 0x000000FF) << 16 | (value & 0x0000FF00);
		r.setColor(value, alpha == 0 ? 255 : alpha);
	}
	
	/**
	 * Holds LOCK across prepare and scale, so initGradia or releaseGradia cannot change the handle
	 * between the two calls. A negative result is logged and returns false, which lets callers
	 * fall back to Matrix scaling.
	 */
	private static boolean drawGradiaImage(Bitmap srcBitmap,
	                                       int srcx, int srcy, int srcw, int srch,
	                                       Bitmap dstBitmap,
	                                       int dstx, int dsty, int dstw, int dsth) {
		synchronized (LOCK) {
			int ret = Gradia.prepare(gradiaHandle, srcBitmap,
					srcx, srcy, srcw, srch,
					0,    2,
					0,    2,
					gradiaLevel,
					0);
			if (ret < 0) {
				Log.e("BS", "drawGradiaImage prepare:" + ret);
				return false;
			}
			//拡大縮小した結果をdstBitmapに書き込む
			ret = Gradia.scale(gradiaHandle, dstBitmap,
					dstx, dsty, dstw, dsth);
			if (ret < 0) {
				Log.e("BS", "drawGradiaImage scale:" + ret);
				return false;
			}
			return true;
		}
	}

    /**
     * Each non-null entry is recycled and its slot set to null. An exception on one entry is
     * ignored so the rest are still released, and the collector is requested once at the end.
     */
    public static void releaseLayers(BitmapImage[] ims) {
		if (ims != null) {
			for (int i = 0; i < ims.length; i++) {
				try{
					if (ims[i] != null) {
						ims[i].recycle();
						ims[i] = null;
					}
				}catch(Exception e){
				}
			}
			
			System.gc();
		}
	}

	/**
	 * Needs API level FROYO or later, the one solution option checked below, and no earlier
	 * linking failure.
	 */
	private static boolean isGradiaSupported() {
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
			return false;
		}

		if (BookView.getSulutionOption() != SolutionOption.PRIMEWORKS_STREAMING) {
			return false;
		}
		return !gradiaFailed;
	}

	public static void initGradia(boolean gradia) {
		synchronized (LOCK) {
			// Any existing instance is released first, so calling with false just tears Gradia
			// down, and the gradiaReady test below always passes.
			releaseGradia ();

			if(gradia && !gradiaReady){
				//NDKをサポートする端末はjava.lang.UnsatisfiedLinkErrorが起きる場合がある
				if (!isGradiaSupported()) {
					return;
				}

				// Only ARMEABI_V7A with NEON, ARM64_V8A, X86 and X86_64 get an instance. Every
				// other ABI leaves the handle at -1.
				cpuAbi = getDrawable();
				try {
					switch (cpuAbi) {
						case ARMEABI_V7A:
							gradiaHandle = Gradia.create(0);
							neonSupport = Gradia.isNEONsupport();
							if (neonSupport == 1) {
								break;
							}
							// Without NEON, the instance is destroyed and the handle reset to -1,
							// so gradiaReady stays false.
							Gradia.destroy(gradiaHandle);
							gradiaHandle = -1;
							break;
						case ARM64_V8A:
						case X86:
						case X86_64:
							gradiaHandle = Gradia.create(0);
							break;
						default:
							break;
					}
				} catch (UnsatisfiedLinkError e) {
					// Linking errors are caught here instead of reaching the caller, and they
					// disable Gradia for the rest of the process.
					gradiaFailed = true;
					e.printStackTrace();
				} catch (NoClassDefFoundError e) {
					gradiaFailed = true;
					e.printStackTrace();
				}

				if(gradiaHandle >= 0){
					gradiaReady = true;
				}
			}
		}
	}

	public static void releaseGradia() {
		synchronized (LOCK) {
			if(gradiaReady){
				// A failed destroy is only logged; the state is reset anyway, so a later
				// initGradia can start fresh.
				int ret = Gradia.destroy(gradiaHandle);
				if(ret < 0){
					Log.e("BS", "destroyGradia:" + ret + ", instance:" + gradiaHandle);
				}
				gradiaHandle = -1;

				gradiaReady = false;
				gradiaLevel = 16;
			}
		}
	}

	public static boolean isGradiaReady() {
		return gradiaReady;
	}

	/**
	 * When rendering is false, the clip is applied between saveState and restoreState and is
	 * undone before returning; only rendering true leaves it in effect. A null clip passes a zero
	 * size, which selects the full-window clip.
	 */
	public static void drawWithClip(CanvasPainter r, int[] clip, int[] pos, int[] iwindows, int[] iwindows2, boolean dirty, boolean rendering) {
		if (r == null) {
			return;
		}

		if (!rendering) {
			r.saveState();
		}

		if (clip != null) {
			setClipRect(r, clip[0], clip[1], clip[2], clip[3], pos, iwindows, iwindows2, dirty);
		} else {
			setClipRect(r, 0, 0, 0, 0, pos, iwindows, iwindows2, dirty);
		}

		if (!rendering) {
			r.restoreState();
		}
	}

	private static void scaleRect(int[] dst, int[] src, int size) {
		// The int product is divided as a float and truncated toward zero. Example: 15 at size 150
		// gives 22.
		dst[0] = (int) (src[0] * size / 100F);
		dst[1] = (int) (src[1] * size / 100F);
		dst[2] = (int) (src[2] * size / 100F);
		dst[3] = (int) (src[3] * size / 100F);
	}

	private static void ceilScaleRect(int[] dst, int[] src, int size) {
		// The inverse of scaleRect, rounded up, so a scaled size mapped back never loses a pixel.
		dst[0] = (int) Math.ceil(src[0] * 100 / (float) size);
		dst[1] = (int) Math.ceil(src[1] * 100 / (float) size);
		dst[2] = (int) Math.ceil(src[2] * 100 / (float) size);
		dst[3] = (int) Math.ceil(src[3] * 100 / (float) size);
	}

	private static void scalePoint(int[] dst, int[] src, int size) {
		dst[0] = (int) (src[0] * size / 100F);
		dst[1] = (int) (src[1] * size / 100F);
	}

	private static void ceilScalePoint(int[] dst, int[] src, int size) {
		dst[0] = (int) Math.ceil(src[0] * 100 / (float) size);
		dst[1] = (int) Math.ceil(src[1] * 100 / (float) size);
	}

	public static void drawBitmapUniform(CanvasPainter r, BitmapImage dstBitmap, BitmapImage bitmap, int[] dstRect, int[] rect, float size, boolean dirty, boolean rendering) {
		// Scales by the same percentage on both axes.
		drawBitmapScaled(r, dstBitmap, bitmap, dstRect, rect, size, size, dirty, rendering);
	}

	/**
	 * With s1, dstRect's position is kept; otherwise the result is placed at the origin. s2 draws
	 * through drawRects. Otherwise Gradia scales into dstBitmap; if it is not ready, if either
	 * bitmap reports no config, or if a native call fails, the source region is scaled with a
	 * Matrix by size_x and size_y percent.
	 */
	public static void drawBitmapScaled(CanvasPainter r, BitmapImage dstBitmap, BitmapImage bitmap, int[] dstRect, int[] rect, float size_x, float size_y, boolean s2, boolean s1) {
		if (r == null || bitmap == null) {
			return;
		}
		if (dstRect[2] <= 0 || dstRect[3] <= 0) {
			return;
		}

		int[] dstRect2 = new int[4];
		int[] rect2 = new int[4];

		if (s1) {
			copyRect(dstRect2, dstRect);
		} else {
			setRect(dstRect2, 0, 0, dstRect[2], dstRect[3]);
		}

		if (rect == null) {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			setRect(rect2, 0, 0, bitmapWidth, bitmapHeight);
		} else {
			copyRect(rect2, rect);
		}

		if (s2) {
			r.drawRects(bitmap, rect2, dstRect2);
		} else {

			// On this path, dstBitmap is dereferenced whether or not Gradia is ready, so it must
			// not be null. Gradia writes into dstBitmap directly rather than through r.
			boolean supportedGradia = gradiaReady;

			if (bitmap.getBitmap().getConfig() == null || dstBitmap.getBitmap().getConfig() == null) {
				supportedGradia = false;
			}


			if (supportedGradia) {
				supportedGradia = drawGradiaImage(bitmap.getBitmap(),
						rect2[0], rect2[1],
						rect2[2], rect2[3],
						dstBitmap.getBitmap(),
						dstRect2[0], dstRect2[1],
						dstRect2[2], dstRect2[3]);
			}

			if (!supportedGradia) {
				// The fallback creates a filtered copy of the source region scaled by size_x and
				// size_y percent, so 50 halves it, and draws that copy at dstRect2's origin.
				System.gc();
				
				Matrix matrix = new Matrix();

				matrix.postScale(size_x / 100f, size_y / 100f);				
				r.drawBitmap(Bitmap.createBitmap(bitmap.getBitmap(), 
						rect2[0],
						rect2[1],
						rect2[2],
						rect2[3],
						matrix, true), dstRect2[0], dstRect2[1]);
		         
			}
		}
	}

	/**
	 * Keeps rect's size and positions it inside setting according to the alignment code. Example:
	 * setting {0,0,100,50} and a 40x10 rect with alignment 0 give (30, 20). Codes outside 0..8
	 * leave the position unchanged.
	 */
	private static void alignRect(int[] rect, int[] setting, int alignment, int[] aReturn) {
		aReturn[2] = rect[2];
		aReturn[3] = rect[3];
		switch (alignment) {
        case 0: // center
        	aReturn[0] = setting[0] + (setting[2] - aReturn[2]) / 2;
        	aReturn[1] = setting[1] + (setting[3] - aReturn[3]) / 2;
			break;
        case 1: // center right
        	aReturn[0] = setting[0] + setting[2] - aReturn[2];
        	aReturn[1] = setting[1] + (setting[3] - aReturn[3]) / 2;
			break;
        case 2: // top right
        	aReturn[0] = setting[0] + setting[2] - aReturn[2];
        	aReturn[1] = setting[1];
			break;
        case 3: // top center
        	aReturn[0] = setting[0] + (setting[2] - aReturn[2]) / 2;
        	aReturn[1] = setting[1];
			break;
        case 4: // top left
        	aReturn[0] = setting[0];
        	aReturn[1] = setting[1];
			break;
        case 5: // middle left
        	aReturn[0] = setting[0];
        	aReturn[1] = setting[1] + (setting[3] - aReturn[3]) / 2;
			break;
        case 6: // bottom left
        	aReturn[0] = setting[0];
        	aReturn[1] = setting[1] + setting[3] - aReturn[3];
			break;
        case 7: // bottom center
        	aReturn[0] = setting[0] + (setting[2] - aReturn[2]) / 2;
        	aReturn[1] = setting[1] + setting[3] - aReturn[3];
			break;
        case 8: // bottom right
        	aReturn[0] = setting[0] + setting[2] - aReturn[2];
        	aReturn[1] = setting[1] + setting[3] - aReturn[3];
			break;
		}
	}

	/**
	 * setting is a start position, d1 its length, d2 the bounds' start and d3 their length.
	 * Shorter spans are pushed inside the bounds: start -5, length 10, bounds 0..100 gives 0, and
	 * start 95 gives 90. Longer spans are moved to leave no gap: start 20 and length 200 give 0,
	 * and start -150 and length 200 give -100.
	 */
	private static int constraintSingleAlignmentAxis(int setting, int d1, int d2, int d3) {
		
		int s1 = setting + d1;
		int s2 = d2 + d3;
		
		if (d1 < d3) {
			if (setting < d2) {
				// rect は左に出ている
				// 差分が整合位置となる
				setting += d2 - setting;
			} else if (s1 > s2) {
				// rect は右に出てる
				// 差分が整合位置となる
				setting += d2 + d3 - s1;
			}
		} else {
			int s3 = 0;
			if (setting > d2)
				// rect の左端が基準の左端より内側にある
				s3 = abs(d2 - setting);
			int s4 = 0;
			if (s1 < s2)
				// rect の右端が基準の右端より内側にある
				s4 = abs(d2 - setting);
			if (s3 != 0) {
				// 左端を揃える
				setting += d2 - setting;
			} else if (s4 != 0) {
				// 右端を揃える
				setting += d2 + d3 - s1;
			}
		}
		
		return setting;
	}

	/**
	 * Aligns rect inside base, then keeps each axis within r2, writing only aOut[0] and aOut[1].
	 * It returns false and leaves aOut untouched when r2 or base has zero width or height.
	 */
	public static boolean computeScaledClip(int[] rect, int[] r2, int[] base, int alignment, int[] aOut) {
		
		int[] aReturn = new int[4];
		
		if (r2[2] == 0 || r2[3] == 0 || base[2] == 0 || base[3] == 0) {
			return false;
		}
		
		alignRect(rect, base, alignment, aReturn);
		aOut[0] = constraintSingleAlignmentAxis(aReturn[0], aReturn[2], r2[0], r2[2]);
		aOut[1] = constraintSingleAlignmentAxis(aReturn[1], aReturn[3], r2[1], r2[3]);
		
		return true;
	}

	public static void clipRectToBounds(int[] out, int[] base, int x, int y, int w, int h) {
		
		// A negative width or height leaves out unchanged.
		if (w < 0) {
			return;
		}
		if (h < 0) {
			return;
		}
		
		int[] rect = new int[4];
		// A negative base width or height means that axis of base is ignored. Otherwise the result
		// spans both rectangles: base {0,0,10,10} with (5,5,10,10) gives {0,0,15,15}. Sizes pass
		// through a short cast, so values above 32767 wrap.
		if (base[2] < 0) {
			rect[0] = x;
			rect[2] = w;
		} else {
			if (base[0] < x) {
				rect[0] = base[0];
			} else {
				rect[0] = x;
			}
			if (base[0] + base[2] > x + w) {
				rect[2] = (short) (base[0] + base[2] - rect[0]);
			} else {
				rect[2] = (short) (x + w - rect[0]);
			}
		}
		if (base[3] < 0) {
			rect[1] = y;
			rect[3] = h;
		} else {
			if (base[1] < y) {
				rect[1] = base[1];
			} else {
				rect[1] = y;
			}
			if (base[1] + base[3] > y + h) {
				rect[3] = (short) (base[1] + base[3] - rect[1]);
			} else {
				rect[3] = (short) (y + h - rect[1]);
			}
		}
		copyRect(out, rect);
	}

	public static void clipRectByArray(int[] out, int[] base, int[] rect) {
		clipRectToBounds(out, base, rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * y chooses drawTiles. Otherwise Gradia renders into a temporary RGB_565 bitmap, which
	 * is recycled after drawing. The Matrix fallback scales uniformly by alignedOffset percent.
	 */
	public static void drawBitmapRegion(CanvasPainter g, BitmapImage bitmap, int[] alignmentOffset, int[] bitmapRegion, int[] targetRegion, float alignedOffset, boolean y) {
		int[] srcRect = new int[4];
		int[] dstRect = new int[4];

		copyRect(srcRect, bitmapRegion);
		copyRect(dstRect, targetRegion);
		// The offset shifts only the destination; the source region stays where it is.
		if (alignmentOffset != null) {
			dstRect[0] += alignmentOffset[0];
			dstRect[1] += alignmentOffset[1];
		}

		if (y) {
			g.drawTiles(bitmap, 
					srcRect[0], 
					srcRect[1], 
					srcRect[2],
					srcRect[3], 0, 
					dstRect[0], 
					dstRect[1], 
					dstRect[2], 
					dstRect[3],
					CanvasPainter.counter | CanvasPainter.defaultScale);
		} else {
			boolean useGradia = gradiaReady;
			if (bitmap.getBitmap().getConfig() == null) {
				useGradia = false;
			}

			System.gc();
			if (useGradia) {
				// A temporary destination-sized bitmap with no alpha channel. It is recycled below
				// whether or not the draw succeeded.
				Bitmap dst = Bitmap.createBitmap(dstRect[2], dstRect[3], Bitmap.Config.RGB_565);
				useGradia = drawGradiaImage(bitmap.getBitmap(), 
						srcRect[0], srcRect[1], srcRect[2], srcRect[3], 
						dst,
						0, 0, dstRect[2], dstRect[3]);
				if (useGradia) {
					
					g.drawBitmap(dst, dstRect[0], dstRect[1]);					
				}
				dst.recycle();
			}

			if (!useGradia) {
				Matrix matrix = new Matrix();

				// The Matrix path scales uniformly by alignedOffset percent and ignores the
				// destination width and height.
				float alpha = alignedOffset / 100f;
				matrix.postScale(alpha, alpha);			
				
				g.drawBitmap(Bitmap.createBitmap(
						bitmap.getBitmap(), 
						srcRect[0],
						srcRect[1],
						srcRect[2],
						srcRect[3],
						matrix, true),
						dstRect[0], dstRect[1]);
		         
			}
		}
	}

    public static String getAbiDescription() {

    	// Reads "unknown_abi_type" until initGradia has reached getDrawable.
    	String value = cpuAbi.getAbi();

    	if( cpuAbi.equals(CpuAbi.ARMEABI_V7A) ) {
    		value += "(NEON:" + neonSupport + ")";
    	}

        return value;
    }

    /**
     * Takes the primary ABI: the first entry of SUPPORTED_ABIS from LOLLIPOP on, CPU_ABI before
     * that. It matches the name case-insensitively against CpuAbi; any name that does not match
     * gives UNKNOWN. The annotation covers the newer field read behind the version check.
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private static CpuAbi getDrawable(){

    	CpuAbi cpuAbi = CpuAbi.UNKNOWN;

    	String cpu = cpuAbi.getAbi();
    	if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
    		cpu = android.os.Build.SUPPORTED_ABIS[0];

    	}
    	else {
    		cpu = android.os.Build.CPU_ABI;
    	}

    	for(CpuAbi abi : CpuAbi.values()) {

    		if( abi.getAbi().equalsIgnoreCase(cpu) ) {
    			cpuAbi = abi;
    			break;
    		}
    	}

        return cpuAbi;
    }

    /**
     * Each constant's string is compared case-insensitively with the ABI name that Build reports.
     */
    public enum CpuAbi {
    	UNKNOWN("unknown_abi_type"),
    	ARMEABI("armeabi"),
    	ARMEABI_V7A("armeabi-v7a"),
    	ARM64_V8A("arm64-v8a"),
    	X86("x86"),
    	X86_64("x86_64"),
    	MIPS("mips"),
    	MIPS64("mips64");

    	private String abi;
    	CpuAbi(String str) {
    		abi = str;
    	}

    	public String getAbi() {
    		return abi;
    	}
    }

    /**
     * An interrupt ends the sleep early and is swallowed, so the caller cannot tell that it
     * happened.
     */
    public static void sleepQuietly(long millis) {
	    try {
		    Thread.sleep(millis);
	    } catch (InterruptedException e) {
	    }
    }
}
