package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the device's display behind a SurfaceView (Robolectric's holder gives no canvas
 * and never creates the surface). Register with @Config(shadows = BitmapSurfaceView.class). Once
 * the view is attached and laid out, the surface is created at the view's size (surfaceCreated,
 * then surfaceChanged, on the main thread, as a phone does); lockCanvas draws into a Bitmap that
 * unlockCanvasAndPost shows; drawing the window draws the shown Bitmap where the view is.
 */
@Implements(SurfaceView.class)
public class BitmapSurfaceView extends ShadowSurfaceView {

	private final Holder holder = new Holder();

	/** The surface's shown frame (null before the first post). */
	public static Bitmap shown(SurfaceView view) {
		return ((BitmapSurfaceView) Shadow.extract(view)).holder.shown();
	}

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		realView.post(this::create);
	}

	private void create() {
		if (realView.getWidth() == 0 || realView.getHeight() == 0) {
			realView.post(this::create); // not laid out yet
			return;
		}
		holder.size(realView.getWidth(), realView.getHeight());
		for (SurfaceHolder.Callback c : holder.callbacks) c.surfaceCreated(holder);
		for (SurfaceHolder.Callback c : holder.callbacks) c.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, holder.width, holder.height);
	}

	@Implementation
	protected void draw(Canvas canvas) {
		dispatchDraw(canvas);
	}

	@Implementation
	protected void dispatchDraw(Canvas canvas) {
		Bitmap b = holder.shown();
		if (b != null) canvas.drawBitmap(b, 0, 0, null);
	}

	private static final class Holder implements SurfaceHolder {
		final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
		int width, height;
		private Bitmap back, front;

		synchronized void size(int w, int h) {
			width = w;
			height = h;
			back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}

		synchronized Bitmap shown() {
			return front;
		}

		@Override public void addCallback(Callback c) { callbacks.add(c); }
		@Override public void removeCallback(Callback c) { callbacks.remove(c); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int w, int h) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean on) { }
		@Override public Surface getSurface() { return null; }

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public synchronized Canvas lockCanvas(Rect dirty) {
			return back == null ? null : new Canvas(back);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			front = back.copy(Bitmap.Config.ARGB_8888, false);
		}

		@Override
		public synchronized Rect getSurfaceFrame() {
			return new Rect(0, 0, width, height);
		}
	}
}
