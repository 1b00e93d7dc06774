// Stand-in for the vendor's native image scaler (axell.gradia.Gradia), whose native library is not
// available here. Every call fails as a missing native library does (UnsatisfiedLinkError), so
// ByteReader marks Gradia as failed and draws with its own Matrix scaling instead.
package axell.gradia;

import android.graphics.Bitmap;

public class Gradia {

	private static UnsatisfiedLinkError missing(String name) {
		return new UnsatisfiedLinkError("native method " + name + " is not available (no native library)");
	}

	public static int create(int mode) {
		throw missing("create");
	}

	public static int isNEONsupport() {
		throw missing("isNEONsupport");
	}

	public static int destroy(int handle) {
		throw missing("destroy");
	}

	public static int prepare(int handle, Bitmap src, int x, int y, int w, int h,
			int a, int b, int c, int d, int level, int flags) {
		throw missing("prepare");
	}

	public static int scale(int handle, Bitmap dst, int x, int y, int w, int h) {
		throw missing("scale");
	}
}
