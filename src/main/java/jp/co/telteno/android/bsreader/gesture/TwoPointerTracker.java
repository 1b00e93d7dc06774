/*
 * Stores two pointer positions and their midpoint from the last tracked event so a later event can
 * yield a zoom ratio. track must succeed first, since scaleRatio compares against the stored
 * points without changing them.
 */
package jp.co.telteno.android.bsreader.gesture;

import android.os.Build;
import android.view.MotionEvent;

import java.lang.reflect.Array;

public class TwoPointerTracker {
	public static boolean isTwoPointer(MotionEvent event) {
		// getPointerCount is unavailable below ECLAIR, so older systems never report two pointers.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR )
			return false;
		return event.getPointerCount() == 2;
	}

	public TwoPointerTracker() {
		points = (float[][])Array.newInstance(float.class, 2, 2);
		midpoint = new float[2];
	}

	private float squaredDistance() {
		float dx = points[0][0] - points[1][0];
		float dy = points[0][1] - points[1][1];
		return dx * dx + dy * dy;
	}

	private boolean updatePoints(MotionEvent event, int x, int y, boolean offset) {
		int n = event.getPointerCount();
		if( n != 2 )
			return false;
		for( int i = 0; i < n; ++i ) {
			// With offset set, points are stored as x or y minus the pointer position.
			points[i][0] = offset ? x - event.getX(i) : event.getX(i);
			points[i][1] = offset ? y - event.getY(i) : event.getY(i);
		}
		midpoint[0] = (points[0][0] + points[1][0]) / 2;
		midpoint[1] = (points[0][1] + points[1][1]) / 2;
		return true;
	}

	public int[] getMidpoint() {
		int[] r = new int[2];
		r[0] = (int)midpoint[0];
		r[1] = (int)midpoint[1];
		return r;
	}

	public float scaleRatio(MotionEvent event, int x, int y, boolean offset) {
		TwoPointerTracker tester = new TwoPointerTracker();
		boolean c = tester.updatePoints(event, x, y, offset);
		float s = 0;
		if( c ) {
			float ss = squaredDistance();
			float ts = tester.squaredDistance();
			if( ss == 0 )
				return 0;
			// For example, fingers stored 100 apart and now 150 apart give sqrt(22500/10000) =
			// 1.5. The result is 0 without exactly two pointers or when the stored points
			// coincide.
			s = (float)Math.sqrt(ts / ss);
		}
		return s;
	}

	public boolean track(MotionEvent event, int x, int y, boolean offset) {
		return updatePoints(event, x, y, offset);
	}

	private float[][] points;
	private float[] midpoint;
}
