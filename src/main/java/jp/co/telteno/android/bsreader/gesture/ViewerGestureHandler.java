/*
 * Turns touch callbacks from the base detector into reader actions by running one GestureAction
 * subclass per callback, passing the kind of the host's last process. Most callbacks copy the
 * event into currentEvent/secondEvent, mirroring it through the display size when the book is
 * rotated, and recycle the copies afterwards. Drags and swipes turn recent movement into a
 * velocity that decays on Handler ticks every 20 ms, panning either the main page view or the sub
 * player, clamped to page bounds; two-finger gestures scale the zoom level between scaleMin and
 * scaleMax. Most actions are deferred: setPendingAction stores one key or menu code and
 * flushPendingOption later hands it to the host's handleKey. The handling flag, acquired on press
 * and cleared on reset, keeps one gesture at a time, and handleTouch gates input on host state,
 * edge insets and display rotation before delegating to the detector.
 */
package jp.co.telteno.android.bsreader.gesture;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.telteno.android.bsreader.cache.BlockReader;
import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.SolutionOption;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.links.StateFlags;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.viewer.EffectController;
import jp.co.telteno.android.bsreader.viewer.PageViewer;
import jp.co.telteno.android.bsreader.viewer.ReaderEngine;
import jp.co.telteno.android.bsreader.viewer3.PageRenderer;
import jp.co.telteno.android.bsreader.viewer3.ZoomController;

public class ViewerGestureHandler extends TouchGestureDetector implements
        HeaderTables
{
  /**
   * Looked up reflectively once at class load; it stays null if the lookup fails, and handleTouch
   * then falls back to Display.getOrientation.
   */
  private static Method rotationMethod;
  /**
   * Zoom level the scroll maths divide by (focus * 100 / baseScale), so it must be non-zero when
   * they run; set on press from the host's default, at pinch start and in prepareFlingRect.
   */
  private int baseScale;
  /**
   * Both limits are read from the host at pinch start; applyZoomTouch clamps to them and
   * notifyScaleLimit compares baseScale with scaleMin.
   */
  private int scaleMax;
  private int scaleMin;
  /**
   * Set through setInsets; while null, isEdgeTouch never rejects a touch.
   */
  Insets insets = null;

  // ハンドラー
  private IdleHandler idleHandler = null;
  /** タッチ開始を処理する */
  private DownHandler downHandler = null;
  /** タップを処理する */
  private TapHandler tapHandler = null;
  /** ダブルタップを処理する */
  private ScrollHandler scrollHandler = null;
  /** ロングプレスを処理する */
  private LongPressMenuHandler menuHandler = null;
  /**
   * Run by onPinchScroll with both events; measures the pan from the first event to the second.
   */
  private PanHandler panHandler = null;
  /**
   * Run by onFling.
   */
  private DragHandler dragHandler = null;
  /**
   * Run by onSwipe; turns the swipe direction into page-turn codes or a fling.
   */
  private RotateHandler rotateHandler = null;
  /** マルチタッチ開始を処理する */
  private TouchStartHandler touchStartHandler = null;
  /** マルチタッチ＋移動を処理する */
  private PinchHandler pinchHandler = null;
  /** マルチタッチ＋離すを処理する */
  private ScaleHandler scaleHandler = null;
  /** マルチタッチ終端 */
  private ZoomHandler zoomHandler = null;
  /** リセットハンドラ */
  private ResetHandler resetHandler = null;

  /** スクロール/ズーム 中かどうかを示すフラグ */
  public StateFlags stateFlags = null;
  /**
   * Only created on API 5 and later; onMultiTouchDown returns early while it is null.
   */
  private TwoPointerTracker pinchScaler = null;
  private BookView viewerHost = null;
  private Activity activity = null;
  private PageRenderer document = null;
  private PageViewer pageSource = null;
  private Display display = null;
  // 画像の左右反転フラグ
  private boolean mirrored = false;
  // 画像の回転フラグ
  private boolean rotated = false;
  // 連続スクロールか否かのフラグ
  private boolean sequenceEnabled = false;
  // 直前の処理種別
  private int lastAction = 0;
  /**
   * Read and written only through synchronized accessors; stays false until
   * resetAndSetTouch(true).
   */
  private boolean touchEnabled = false;
  private boolean gesturesEnabled = true;
  /**
   * isGestureAllowed requires this and gesturesEnabled to both be true.
   */
  private boolean gestureAllowed = true;
  /** ハンドリングフラグ */
  private volatile boolean handling = false;
  /** フリング中 */
  private boolean flinging = false;
  /** スケール中 */
  private boolean isScaling = false;
  /** ロングプレス時に true */
  private boolean longPressed = false;
  /** 戻る操作を保留中なら true */
  private boolean pendingBack = false;
  /** メニュー系の操作中はスクロール・ズームを受け付けない */
  private boolean blocked = false;

  /**
   * Event time of the last repeated zoom input during a long press, used to space repeats 500 ms
   * apart.
   */
  private long lastMenuTime = 0L;
  // 直近 5 回分のタッチ時刻と位置
  private long[] touchTimes = new long[5];
  /**
   * Positions that pair with touchTimes slot for slot, forming a five-entry ring; touchIndex is
   * the next slot to write.
   */
  private int[][] touchPositions = (int[][]) Array.newInstance(int.class, 5, 2);
  private int touchIndex = 0;
  /** 現在のタッチイベント（毎回生成する） */
  private MotionEvent currentEvent = null;
  /** マルチタッチ用に追加で必要 */
  private MotionEvent secondEvent = null;
  /**
   * Display rect as {x, y, width, height}, taken on press; the width and height mirror rotated
   * points and feed the pinch tracker.
   */
  private int[] screenRect = new int[4];
  /**
   * Viewport rect as {x, y, width, height}; on the first call of a scroll session it takes the
   * array returned by the host and is scaled in place through that reference.
   */
  private int[] pageRect = new int[4];
  /**
   * Scroll limits as {x, y, width, height}, filled from the main page's first cell rect or from
   * the sub player's scroll maximum.
   */
  private int[] pageBounds = new int[4];
  /** 端を越えてスクロールした場合に true */
  public boolean scrollingDown = false;
  /**
   * Set when a scroll passes the next-page edge; while either edge flag is set and no gesture is
   * handling, handleTouch rejects touches.
   */
  public boolean scrollingUp = false;
  /**
   * Last clamped scroll point, written before it is passed to the page view or sub player.
   */
  private int[] scrollPosition = new int[2];
  /**
   * Per-tick pan amount, cut by 10% on each fling step until both parts fall below 5.
   */
  private int[] velocity = new int[2];
  /**
   * Where the current drag started; focusPoint holds the delta from it, or the velocity while a
   * fling runs.
   */
  private TouchPoint startPoint = null;
  private TouchPoint focusPoint = null;
  /** 先送りしている操作コード */
  private int pendingOption = 0;

  static {
    try {
      // getRotation is fetched by reflection so the class still loads where the method is absent;
      // both failures leave rotationMethod null.
      rotationMethod = Display.class.getMethod("getRotation");
    }
    catch (SecurityException e) {
    }
    catch (NoSuchMethodException e) {
    }
  }

  /**
   * コンストラクタ
   * @param viewerHost
   */
  public ViewerGestureHandler(BookView viewerHost) {
    super(viewerHost);
    this.viewerHost = viewerHost;
    // The host's context must be an Activity, or this cast throws ClassCastException.
    this.activity = (Activity) viewerHost.getContext();
    // Cached for rotation queries in handleTouch and the width check in isEdgeTouch.
    display = activity.getWindowManager().getDefaultDisplay();

    // バージョン対応
    initHandlers();

    // Created after the handlers; no handler reads it during construction.
    stateFlags = new StateFlags();
  }

  /**
   * Ends a main-page session: commits any active scroll, then runs one final fling step with stop
   * set so the fling loop ends.
   */
  private void finishScrollIfNeeded() {
    if (stateFlags.isActive()) {
      startScroll();
    }
    if (flinging) {
      stepZoom(true);
    }
  }

  /**
   * Proceeds only in sequence mode or when advanceLoad reports true, and pans the main page only
   * while no edge flag is set.
   */
  private void continueScroll() {
    if (!sequenceEnabled && !document.advanceLoad()) {
      return;
    }
    if (!scrollingDown && !scrollingUp) {
      updateFocusPosition();
    }
  }

  /**
   * Each call creates its own Handler on the calling thread's Looper and starts an independent
   * loop that repeats stepFling every mSec ms until it returns false.
   */
  private void scheduleFling(final long mSec) {
    Handler handler = new Handler() {
      @Override
      public void handleMessage(Message message)
      {
        if (!stepFling(false)) {
          // Drops any tick still queued so the loop stops at once.
          removeMessages(0);
          return;
        }
        sendMessageDelayed(obtainMessage(0), mSec);
      }
    };
    handler.sendMessageDelayed(handler.obtainMessage(0), mSec);
  }

  /** スケール最大値/最小値で連続モードを切り替える */
  private void notifyScaleLimit() {
    // Calls advanceLoad when baseScale equals scaleMin while sequence mode is on, or differs from
    // it while sequence mode is off; for example scaleMin 100, baseScale 100 and sequence mode on
    // triggers the call.
    if ((baseScale == scaleMin)
            ? sequenceEnabled : !sequenceEnabled
    ) {
      document.advanceLoad();
    }
  }

  /**
   * Same tick loop as scheduleFling but driving stepZoom, which pans the main page.
   */
  private void scheduleZoom(final long milliSec) {
    Handler handler = new Handler() {
      @Override
      public void handleMessage(Message message)
      {
        if (!stepZoom(false)) {
          removeMessages(0);
          return;
        }
        sendMessageDelayed(obtainMessage(0), milliSec);
      }
    };
    handler.sendMessageDelayed(handler.obtainMessage(0), milliSec);
  }

  /** 回転表示時は方向を 90 度ずらす */
  private int rotateDirection(int direction) {
    // When rotated, maps 0 to 3, 1 to 0, 2 to 1 and 3 to 2 (one step back, modulo 4); other values
    // pass through.
    if (rotated) {
      if (direction == 0) {
        direction = 3;
      } else if (direction == 1) {
        direction = 0;
      } else if (direction == 2) {
        direction = 1;
      } else if (direction == 3) {
        direction = 2;
      }
    }
    return direction;
  }

  private MotionEvent rotateEvent(MotionEvent event) {
    // Always a new event, even when not rotated; recycleEvents recycles it after the handler runs.
    MotionEvent rotatedEvent = MotionEvent.obtain(event);
    if (rotated) {
      // Mirrors through the display size: with width 1080, x 100 becomes 980; screenRect[0] and
      // [1] are not subtracted.
      rotatedEvent.setLocation(screenRect[2] - (int) event.getX(), screenRect[3] - (int) event.getY());
    }
    return rotatedEvent;
  }

  /** 回転表示時は x と y を入れ替えてコピーする */
  private void rotatePoint(int[] outPoint, int[] point) {
    if (rotated) {
      // The temporary copy lets outPoint and point be the same array, as scrollToFocus and
      // updateFocusPosition pass them.
      int[] tmp = new int[2];
      ByteReader.copyPoint(tmp, point);
      outPoint[0] = tmp[1];
      outPoint[1] = tmp[0];
    } else {
      ByteReader.copyPoint(outPoint, point);
    }
  }

  /**
   * バージョン毎に必要なハンドラーを生成する
   */
  private void initHandlers()
  {
    // 必須ハンドラーのインスタンス化
    idleHandler = new IdleHandler();
    downHandler = new DownHandler();
    tapHandler = new TapHandler();
    scrollHandler = new ScrollHandler();
    menuHandler = new LongPressMenuHandler();
    panHandler = new PanHandler();
    dragHandler = new DragHandler();
    rotateHandler = new RotateHandler();
    resetHandler = new ResetHandler();

    // バージョン毎のハンドラーのインスタンス化
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) { // Android2.0=API=5
      // The multi-touch handlers stay null below API 5, which is why their callbacks check for
      // null.
      pinchScaler = new TwoPointerTracker();
      touchStartHandler = new TouchStartHandler();
      pinchHandler = new PinchHandler();
      scaleHandler = new ScaleHandler();
      zoomHandler = new ZoomHandler();
    }
  }

  /** 回転表示時は x/y と幅/高さを入れ替えてコピーする */
  private void rotateRect(int[] outRect, int[] rect) {
    if (rotated) {
      // The temporary copy allows outRect and rect to be the same array; the swap turns {x, y, w,
      // h} into {y, x, h, w}.
      int[] tmp = new int[4];
      ByteReader.copyRect(tmp, rect);
      outRect[0] = tmp[1];
      outRect[1] = tmp[0];
      outRect[2] = tmp[3];
      outRect[3] = tmp[2];
    } else {
      ByteReader.copyRect(outRect, rect);
    }
  }

  /**
   * One main-page fling frame: the focus becomes the current (not yet decayed) velocity, and the
   * page is panned, or on stop the scroll is committed and the page buffers released.
   */
  private void updatePageFocus(boolean stop) {
    if (flinging) {
      focusPoint = null;
      focusPoint = new TouchPoint(velocity[0], velocity[1]);
      if (stop) {
        startScroll();
      } else {
        updateFocusPosition();
      }
      if (stop) {
        document.releaseBuffers();
      }
    }
  }

  /**
   * 保留中の戻る操作を処理する
   */
  private void commitBackAction() {
    // A deferred back is consumed here; if hitTestPages succeeds, the first row from selectedIndex
    // onward whose state is set is selected instead, and only when none is found does the BACK
    // code run at once.
    if (pendingBack) {
      pendingBack = false;
      if (document.hitTestPages(false, false)) {
        for (int i = document.selectedIndex; i < document.entryCount; i++) {
          if (document.isRowStateSet(i)) {
            document.selectedIndex = i;
            return;
          }
        }
      }
      performAction(MenuCommand.BACK.getCode());
    }
  }

  /**
   * 直近のタッチ履歴から起点を探し、移動量を求める
   */
  private boolean recordTouch(MotionEvent event) {
    // Walks the ring from the newest slot backwards (adding 5 keeps the modulo non-negative) and
    // stops at the first filled slot more than 100 ms older than the event; for samples at 1000,
    // 1040 and 1080 and an event at 1120 it picks 1000, and if all filled slots are recent it
    // keeps the oldest one checked.
    int last = touchIndex - 1 + 5;
    for (int i = 0; i < 5; i++) {
      int idx = (last - i) % 5;
      if (touchTimes[idx] != 0L) {
        touchIndex = idx;
        // タッチの最大間隔は 100ms
        if ((event.getEventTime() - touchTimes[idx]) > 100.0f) {
          break;
        }
      }
    }
    // When every slot is empty, touchIndex is left as it was and its position, zero after a reset,
    // becomes the start.
    startPoint = new TouchPoint(touchPositions[touchIndex][0], touchPositions[touchIndex][1]);
    focusPoint = startPoint.deltaFrom(event);
    return true;
  }

  /**
   * One main-page fling frame; it returns false, which ends the tick loop, when the page views are
   * gone or the fling stops. A velocity of 40 decays 36, 32, 28, 25, 22 and so on until both parts
   * fall below 5.
   */
  private boolean stepZoom(boolean stop) {
    synchronized (this) {
      if ((document != null) && (viewerHost.mainPageView != null)) {
        // 速度を減衰させる
        int[] arr = new int[2];
        ByteReader.copyPoint(arr, velocity);
        arr[0] = (int) (arr[0] * 0.9);
        arr[1] = (int) (arr[1] * 0.9);

        // 速度が小さくなったら停止する
        if (Math.abs(arr[0]) < 5 && Math.abs(arr[1]) < 5) {
          stop = true;
        }

        // Receives the undecayed velocity; the decayed one is stored only afterwards, so the next
        // frame uses it.
        updatePageFocus(stop);
        velocity = arr;

        if (stop) {
          flinging = false;
          commitBackAction();
          // Explicit collection once the fling ends, after the per-frame arrays are dropped.
          System.gc();
          return false;
        }
        return true;
      }
      return false;
    }
  }

  /**
   * Pans the sub player while its last process is done: the focus delta is scaled into content
   * units, clamped to pageBounds, centred when the content is narrower, and written as the new
   * scroll offset.
   */
  private void scrollToFocus() {
    if (pageSource != null) {
      if (viewerHost.isProcessDone(viewerHost.getProcSP() - 1)) {
        if (stateFlags.canProceed()) {
          return;
        }

        int[] position = new int[2];
        prepareScrollRect(position);
        int[] scrollPoint = new int[2];
        // Unless classifyScale gives 1 the delta is divided by the zoom; with baseScale 200 a 50
        // px move becomes 25.
        if (ByteReader.classifyScale(baseScale) != 1) {
          scrollPoint[0] = position[0] + focusPoint.getX() * 100 / baseScale;
          scrollPoint[1] = position[1] + focusPoint.getY() * 100 / baseScale;
        }
        else {
          scrollPoint[0] = position[0] + focusPoint.getX();
          scrollPoint[1] = position[1] + focusPoint.getY();
        }

        int[] myRect = new int[4];
        int[] pageRect = new int[4];

        // Clamping works on unrotated x/width terms; the second rotatePoint swaps back, since a
        // swap undoes itself.
        rotatePoint(scrollPoint, scrollPoint);
        rotateRect(myRect, this.pageRect);
        rotateRect(pageRect, this.pageBounds);

        // With bounds x 0, width 1000 and a 400-wide viewport, x 700 becomes 600 and x -30 becomes
        // 0.
        if (scrollPoint[0] < pageRect[0]) {
          scrollPoint[0] = pageRect[0];
        }
        else if ((scrollPoint[0] + myRect[2]) > (pageRect[0] + pageRect[2])) {
          scrollPoint[0] = pageRect[0] + pageRect[2] - myRect[2];
        }

        if (scrollPoint[1] < pageRect[1]) {
          scrollPoint[1] = pageRect[1];
        }
        else if ((scrollPoint[1] + myRect[3]) > (pageRect[1] + pageRect[3])) {
          scrollPoint[1] = pageRect[1] + pageRect[3] - myRect[3];
        }

        // 領域が表示より狭い場合は中央に合わせる
        if (pageRect[2] < myRect[2]) {
          scrollPoint[0] = pageRect[0] + (pageRect[2] - myRect[2]) / 2;
        }
        if (pageRect[3] < myRect[3]) {
          scrollPoint[1] = pageRect[1] + (pageRect[3] - myRect[3]) / 2;
        }

        rotatePoint(scrollPoint, scrollPoint);
        ByteReader.setPoint(scrollPosition, scrollPoint[0], scrollPoint[1]);
        pageSource.setScrollOffset(scrollPosition);
      }
    }
  }

  /**
   * Sub-player counterpart of updatePageFocus: on stop it ends the session through startZoom,
   * otherwise it pans by the current velocity.
   */
  private void updateFocusMode(boolean stop) {
    if (flinging) {
      if (stop) {
        startZoom();
      }
      else {
        focusPoint = null;
        focusPoint = new TouchPoint(velocity[0], velocity[1]);
        scrollToFocus();
      }
    }
  }

  /**
   * Starts a sub-player fling from the move since the chosen history sample: velocity = 60 * delta
   * / elapsed ms, so 120 px over 40 ms gives 180.
   */
  private boolean handleFlingMove(MotionEvent event) {
    if (flinging) {
      recordTouch(event);
      float dt = event.getEventTime() - touchTimes[touchIndex];
      if (dt > 0.0f) {
        // 移動距離を1フレームあたりの移動量に換算
        int[] arr = {focusPoint.getX(), focusPoint.getY()};
        velocity[0] = 60 * arr[0] / ((int) dt);
        velocity[1] = 60 * arr[1] / ((int) dt);
        // The first frame runs at once; ticks every 20 ms are scheduled only if that frame did not
        // already stop.
        if (stepFling(false)) {
          scheduleFling(20L);
        }
      } else {
        // No usable elapsed time, such as a matching timestamp, cancels the fling instead of
        // dividing by zero.
        flinging = false;
        System.gc();
      }
    }
    return true;
  }

  private boolean stepFling(boolean stop) {
    synchronized (this) {
      // Both the cached pageSource and a freshly found one must exist; otherwise the loop ends
      // without changing velocity.
      if ((pageSource != null) && (findPageSource() != null)) {
        // 速度を減衰させる
        int[] arr = new int[2];
        ByteReader.copyPoint(arr, velocity);
        arr[0] = (int) (arr[0] * 0.9);
        arr[1] = (int) (arr[1] * 0.9);

        // 速度が小さくなったら停止する
        if (Math.abs(arr[0]) < 5 && Math.abs(arr[1]) < 5) {
          stop = true;
        }

        updateFocusMode(stop);
        velocity = arr;

        if (stop) {
          flinging = false;
          System.gc();
          return false;
        }
        return true;
      }
      return false;
    }
  }

  /**
   * Ends a sub-player scroll session by clearing the active flag and disabling the block reader;
   * it returns true only when a session was active and no fling was running, which updateZoomState
   * stores as the new flinging state.
   */
  private boolean startZoom() {
    if (pageSource == null) {
      return false;
    }
    if (!stateFlags.isActive()) {
      return false;
    }
    viewerHost.blockReader.setEnabled(false);
    stateFlags.setActive(false);
    return !flinging;
  }

  /**
   * 端を越えたスクロールでページ送りが可能かを判定し、補正した x を返す
   */
  private int resolveEdgeScroll(int x, int minX, int boundsWidth, int viewWidth, int direction) {
    // Direction 0 means the viewport passed the right edge and 1 the left; rotation and mirroring
    // each add 2, modulo 4. Sides 0 and 3 set scrollingDown and keep x when a previous page
    // exists; sides 1 and 2 set scrollingUp and keep x when a next page exists; otherwise x snaps
    // back to an edge, though the flag stays set.
    int pageIndex = document.getPageIndex();
    int pageCount = viewerHost.bookData.getContentsSize();
    if (rotated) {
      direction += 2;
    }
    int side = (mirrored ? direction + 2 : direction) % 4;
    switch (side) {
      case 0:
        scrollingDown = true;
        if (pageIndex > 0) {
          return x;
        }
        // For example, unrotated and unmirrored, passing the right edge on page 0 with bounds
        // 0..1000 and a 400 viewport returns 600.
        return minX + boundsWidth - viewWidth;
      case 1:
        scrollingUp = true;
        if (pageCount - 1 > pageIndex) {
          return x;
        }
        return minX;
      case 2:
        scrollingUp = true;
        if (pageCount - 1 > pageIndex) {
          return x;
        }
        return minX + boundsWidth - viewWidth;
      case 3:
        scrollingDown = true;
        if (pageIndex > 0) {
          return x;
        }
        return minX;
      default:
        return x;
    }
  }

  /**
   * Clamps the scroll x with a tolerance of half the viewport: with a 400 viewport and bounds
   * 0..1000, x 700 becomes 600, x -100 becomes 0, while x 900 or x -250 goes to edge handling.
   * Content narrower than the viewport is centred at the end.
   */
  private int computeScrollX() {
    int[] myRect = new int[4];
    int[] pageRect = new int[4];
    rotateRect(myRect, this.pageRect);
    rotateRect(pageRect, this.pageBounds);
    int x = scrollPosition[0];
    int width = myRect[2];
    int minX = pageRect[0];
    int boundsWidth = pageRect[2];
    int margin = width / 2;
    if (boundsWidth < width) {
      margin += (width - boundsWidth) / 2;
    }
    int right = x + width;
    int boundsRight = minX + boundsWidth;
    int result;
    if (right >= boundsRight + margin) {
      result = resolveEdgeScroll(x, minX, boundsWidth, width, 0);
      if (result == x) {
        // An unchanged result means a page turn is possible, so the overshooting x is returned
        // without centring.
        return result;
      }
      x = result;
    } else if (right > boundsRight) {
      x = boundsRight - width;
    } else if (x > minX - margin) {
      if (x < minX) {
        x = minX;
      }
    } else {
      result = resolveEdgeScroll(x, minX, boundsWidth, width, 1);
      if (result == x) {
        return result;
      }
      x = result;
    }
    return boundsWidth < width ? minX + (boundsWidth - width) / 2 : x;
  }

  /**
   * Pans the main page by the focus delta: prepareFlingRect supplies the origin and baseScale, y
   * is clamped and centred, x goes through clampX (with the strict clamp only during a fling), and
   * the point is sent to scrollToRect for the active spread page.
   */
  private void updateFocusPosition() {
    if (document == null) {
      return;
    }
    if (stateFlags.canProceed()) {
      return;
    }

    // 見開きの場合、現在のビューを特定する
    int investPage = document.getActiveIndex();

    int[] posIdle = new int[2];
    prepareFlingRect(posIdle, investPage);

    int[] scrollPoint = {
            posIdle[0] + focusPoint.getX() * 100 / baseScale,
            posIdle[1] + focusPoint.getY() * 100 / baseScale};
    int[] myRect = new int[4];
    int[] pageRect = new int[4];

    rotatePoint(scrollPoint, scrollPoint);
    rotateRect(myRect, this.pageRect);
    rotateRect(pageRect, this.pageBounds);

    if (scrollPoint[1] < pageRect[1]) {
      scrollPoint[1] = pageRect[1];
    }
    else if ((scrollPoint[1] + myRect[3]) > (pageRect[1] + pageRect[3])) {
      scrollPoint[1] = pageRect[1] + pageRect[3] - myRect[3];
    }

    // 領域が表示より狭い場合は中央に合わせる
    if (pageRect[3] < myRect[3]) {
      scrollPoint[1] = pageRect[1] + (pageRect[3] - myRect[3]) / 2;
    }

    // clampX lets x pass the edges except at the first or last page, so a drag can overshoot into
    // a page turn.
    scrollPoint[0] = clampX(scrollPoint[0], pageRect[0], pageRect[2], myRect[2]);

    if (flinging)
    {
      if (scrollPoint[0] < pageRect[0]) {
        scrollPoint[0] = pageRect[0];
      }
      else if ((scrollPoint[0] + myRect[2]) > (pageRect[0] + pageRect[2])) {
        scrollPoint[0] = pageRect[0] + pageRect[2] - myRect[2];
      }

      if (pageRect[2] < myRect[2])
      {
        scrollPoint[0] = pageRect[0] + (pageRect[2] - myRect[2]) / 2;
      }
    }

    rotatePoint(scrollPoint, scrollPoint);

    ByteReader.setPoint(this.scrollPosition, scrollPoint[0], scrollPoint[1]);

    document.scrollToRect(scrollPosition, investPage, false);
  }

  /**
   * Main-page version of handleFlingMove; when no elapsed time is usable it also runs any deferred
   * back.
   */
  private boolean handleZoomMove(MotionEvent event) {
    if (flinging) {
      recordTouch(event);
      float dt = event.getEventTime() - touchTimes[touchIndex];
      if (dt > 0.0f) {
        // 移動距離を1フレームあたりの移動量に換算
        int[] arr = {focusPoint.getX(), focusPoint.getY()};
        velocity[0] = 60 * arr[0] / ((int) dt);
        velocity[1] = 60 * arr[1] / ((int) dt);
        if (stepZoom(false)) {
          scheduleZoom(20L);
        }
      } else {
        flinging = false;
        commitBackAction();
        System.gc();
      }
    }
    return true;
  }

  /**
   * スクロール位置を確定させる
   */
  private boolean startScroll() {
    // Commits the main-page scroll: clears the done flags of the active page and its pair (index ^
    // 1 pairs 0 with 1 and 2 with 3), then recomputes x in unrotated terms through computeScrollX,
    // which may set an edge flag.
    if (document == null) {
      return false;
    }
    if (!stateFlags.isActive()) {
      return false;
    }
    int investPage = document.getActiveIndex();
    boolean[] pages = document.pageDone;
    pages[investPage] = false;
    pages[investPage ^ 1] = false;

    viewerHost.blockReader.setEnabled(false);

    rotatePoint(scrollPosition, scrollPosition);
    scrollPosition[0] = computeScrollX();
    rotatePoint(scrollPosition, scrollPosition);

    // Returns true only when no edge flag is set and neither scaling nor flinging is active. That
    // path scrolls without clearing the active flag of stateFlags.
    if (!scrollingUp && !scrollingDown) {
      if (!isScaling && !flinging) {
        document.scrollBy(scrollPosition, investPage);
        return true;
      }
    }
    else if (pendingBack) {
      // An edge overshoot with a deferred back turns it into a pending BACK code instead of
      // running it now.
      setPendingAction(MenuCommand.BACK.getCode());
      pendingBack = false;
    }

    stateFlags.setActive(false);
    document.scrollBy(scrollPosition, investPage);
    return false;
  }

  /**
   * Leaves x unchanged while the current bitmap is valid. Otherwise reading direction is mirrored
   * xor rotated; on the first page (left to right) or last page (right to left) x may pass the
   * right edge only by margin, and on the opposite end the left edge likewise. With bounds 0..1000
   * and a 400 viewport the first page caps x at 600.
   */
  private int clampX(int x, int minX, int boundsWidth, int viewWidth) {
    if (document.isCurrentBitmapValid()) {
      return x;
    }
    int pageIndex = document.getPageIndex();
    int pageCount = viewerHost.bookData.getContentsSize();
    boolean rightToLeft;
    if (rotated) {
      rightToLeft = !mirrored;
    } else {
      rightToLeft = mirrored;
    }
    int margin = 0;
    if (viewWidth > boundsWidth) {
      // A viewport wider than the bounds allows half the excess: viewport 1200 and bounds 1000
      // give margin 100.
      margin = (viewWidth - boundsWidth) / 2;
    }

    if ((!rightToLeft && (pageIndex <= 0))
            || (rightToLeft && (pageIndex >= pageCount - 1))) {
      int maxX = minX + boundsWidth;
      if ((x + viewWidth) > (maxX + margin)) {
        x = maxX - viewWidth + margin;
      }
    } else if ((rightToLeft && (pageIndex <= 0))
            || (!rightToLeft && (pageIndex >= pageCount - 1))) {
      int leftLimit = minX - margin;
      if (x < leftLimit) {
        x = leftLimit;
      }
    }
    return x;
  }

  private void updateZoomState() {
    flinging = startZoom();
  }

  /**
   * Only in sequence mode with no edge flag; startScroll's result then decides whether the fling
   * stays on.
   */
  private void updateScroll(MotionEvent event) {
    if (sequenceEnabled && !scrollingDown && !scrollingUp) {
      flinging = startScroll();
    }
  }

  /**
   * Walks subPageView, its effect controller and the controller's sub player, returning null at
   * the first missing link.
   */
  private PageViewer findPageSource() {
    ReaderEngine engine = viewerHost.subPageView;
    if (engine != null) {
      EffectController controller = engine.effectController;
      if (controller != null) {
        PageViewer viewer = controller.subPlayer;
        if (viewer != null) {
          return viewer;
        }
      }
    }
    return null;
  }

  /**
   * Refreshes the per-touch references; lastAction is the kind of the top process, or 0 when the
   * stack is empty. Returns false, rejecting the touch, once the main page is finished. mirrored
   * comes from the single-page flag and is then taken from the sub view whenever one exists.
   */
  private boolean loadViewerState() {
    int procSP = viewerHost.getProcSP();
    lastAction = procSP > 0 ? viewerHost.getProcessKind(procSP - 1) : 0;
    document = viewerHost.mainPageView;
    pageSource = findPageSource();
    sequenceEnabled = false;
    mirrored = false;
    PageRenderer mainPage = document;
    if (mainPage != null) {
      if (mainPage.isFinished()) {
        return false;
      }
      sequenceEnabled = document.isFullScreen();
      mirrored = viewerHost.bookData.isSinglePage();
    }
    ReaderEngine engine = viewerHost.subPageView;
    if (engine != null) {
      mirrored = engine.isReversed();
    }
    return true;
  }

  private synchronized boolean isTouchEnabled() {
    return touchEnabled;
  }

  private boolean isGestureAllowed() {
    if (!gesturesEnabled) {
      return false;
    }
    return gestureAllowed;
  }

  /** 方向に応じた操作コードを保留する（-1 は何もしない） */
  private void performDirectionalAction(int direction, int action0, int action1, int action2, int action3) {
    int rotatedDirection = rotateDirection(direction);
    if (rotatedDirection == 0) {
      if (action0 != -1) {
        setPendingAction(action0);
      }
    } else if (rotatedDirection == 1) {
      if (action1 != -1) {
        setPendingAction(action1);
      }
    } else if (rotatedDirection == 2) {
      if (action2 != -1) {
        setPendingAction(action2);
      }
    } else if (rotatedDirection == 3 && action3 != -1) {
      setPendingAction(action3);
    }
  }

  /**
   * Applies one pinch frame: the tracker's ratio times 100 (truncated) scales baseScale, clamped
   * to the limits; with baseScale 150 and ratio 1.5 the result 225 is cut to a scaleMax of 200. A
   * ratio that truncates to 0 is ignored after the session flags are already set.
   */
  private synchronized void applyZoomTouch(final MotionEvent event)
  {
    if (viewerHost.isRotationWaitProcess()) {
      return;
    }
    if (!isScaling) {
      return;
    }
    if (stateFlags.canProceed()) {
      return;
    }
    stateFlags.setActive(true);
    viewerHost.blockReader.setEnabled(true);

    int scale = (int) (pinchScaler.scaleRatio(event, screenRect[2], screenRect[3], rotated) * 100.0f);
    if (scale == 0) {
      return;
    }
    scale = baseScale * scale / 100;

    if (scale > scaleMax) {
      scale = scaleMax;
    } else if (scale < scaleMin) {
      scale = scaleMin;
    }

    // スケールが異なる
    int nCurScale = document.getZoomLevel();
    if (nCurScale != scale) {
      int i = document.getActiveIndex();
      int[] anchor = document.getPagePosition(i);
      // The anchor is moved by shiftOffsetNarrow from the pinch midpoint and the old and new
      // levels before the new scale is applied.
      ZoomController.shiftOffsetNarrow(anchor, pinchScaler.getMidpoint(), nCurScale, scale);
      document.setScale(anchor, scale);
      viewerHost.setUpdate(true);
      viewerHost.invalidateView();
    }
  }

  /**
   * Each copy is recycled once and the field nulled, so nothing holds a recycled event after
   * dispatch.
   */
  private void recycleEvents() {
    MotionEvent event = this.currentEvent;
    if (event != null) {
      event.recycle();
      this.currentEvent = null;
    }
    MotionEvent event2 = this.secondEvent;
    if (event2 != null) {
      event2.recycle();
      this.secondEvent = null;
    }
  }

  private void clearTouchPoints() {
    startPoint = null;
    focusPoint = null;
    longPressed = false;
  }

  /**
   * Writes the sample at touchIndex, then advances through slots 0 to 4 and wraps.
   */
  private void recordTouchPoint(MotionEvent event) {
    touchPositions[touchIndex][0] = (int) event.getX();
    touchPositions[touchIndex][1] = (int) event.getY();
    touchTimes[touchIndex] = event.getEventTime();
    if (touchIndex < 4) {
      touchIndex = touchIndex + 1;
    } else {
      touchIndex = 0;
    }
  }

  private void setScrolling(boolean bScrolling) {
    viewerHost.setScroll(bScrolling);
  }

  private synchronized void setTouchEnabled(boolean touchEnabled) {
    this.touchEnabled = touchEnabled;
  }

  private void setHandling(final boolean handling) {
    this.handling = handling;
  }

  /**
   * On the first call of a sub-player session it captures the clip rect (scaled with mode 3) and
   * the scroll maximum; every call reads the current offset, marks the session active, enables the
   * block reader, clears the host's scroll flag and resets its key code.
   */
  private void prepareScrollRect(int[] outRect) {
    if (!stateFlags.isActive())
    {
      int[] rect = viewerHost.screenState.getClipRect();
      this.pageRect = rect;
      ByteReader.applyRectScale(rect, rect, this.baseScale, 3);
      this.pageSource.getScrollMax(pageBounds);
    }
    this.pageSource.getScrollOffset(outRect);
    stateFlags.setActive(true);
    viewerHost.blockReader.setEnabled(true);
    setScrolling(false);
    this.viewerHost.resetKeyCode();
  }

  private void prepareFlingRect(int[] outRect, final int pageNo) {
    int otherPage = pageNo ^ 1;
    // Scale and display rect are captured only on the first call while stateFlags is inactive.
    // baseScale must be set here before updateFocusPosition divides by it.
    if (!stateFlags.isActive()) {
      baseScale = document.getZoomLevel();
      int[] rect = document.getBoundsC();
      this.pageRect = rect;
      ByteReader.applyRectScale(rect, rect, baseScale, 0);
    }
    // Marks the paired spread page done and swaps the page buffers before the focus point is read.
    document.pageDone[otherPage] = true;
    document.swapBuffers();

    ByteReader.copyPoint(outRect, document.focusPoint);

    stateFlags.setActive(true);
    viewerHost.blockReader.setEnabled(true);
    setScrolling(false);
    this.viewerHost.resetKeyCode();
  }

  /**
   * Sub-player counterpart of finishScrollIfNeeded.
   */
  private void finishZoomIfNeeded() {
    if (stateFlags.isActive()) {
      startZoom();
    }
    if (flinging) {
      stepFling(true);
    }
  }

  /**
   * Ends any main-page and sub-player session and fling, then cancels the detector's own tracking.
   */
  public void releaseGesture() {
    if (viewerHost.mainPageView != null) {
      if (viewerHost.isScrolling()) {
        viewerHost.blockReader.setEnabled(false);
      }
      finishScrollIfNeeded();
    }
    if (findPageSource() != null) {
      finishZoomIfNeeded();
    }
    super.cancel();
  }

  public void stopScaling()
  {
    endScaling(true);
  }

  /**
   * The update flag decides whether the host redraws; the null check lets it run before the block
   * reader exists.
   */
  public void endScaling(boolean update)
  {
    stateFlags.setActive(false);
    BlockReader blockReader = viewerHost.blockReader;
    if (blockReader != null) {
      blockReader.setEnabled(false);
    }
    isScaling = false;
    if (update) {
      viewerHost.setUpdate(true);
      viewerHost.invalidateView();
    }
  }

  public boolean isScaling() {
    return isScaling;
  }

  /**
   * Only on API 29 and later: rejects x at or inside the left inset or within the right inset of
   * the display width; with width 1080 and a right inset of 30, x 1050 counts as an edge.
   */
  public boolean isEdgeTouch(MotionEvent ev) {
    if (insets == null)
      return false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      Point displayPoint = new Point();
      display.getSize(displayPoint);
      if ((ev.getX() <= insets.left)
              || (ev.getX() >= displayPoint.x - insets.right)) {
        return true;
      }
    }
    return false;
  }

  public boolean isHandling() {
    return handling;
  }

  @Override
  public void onReleased(final MotionEvent event) {
  }

  /**
   * Hands the code to the host even when it is 0; ResetHandler checks for 0 first, performAction
   * does not.
   */
  public synchronized void flushPendingOption()
  {
    viewerHost.handleKey(pendingOption);
    this.pendingOption = 0;
  }

  /**
   * Double taps go to ScrollHandler, which relays several callbacks to TapHandler.
   */
  @Override
  public void onDoubleTapDown(final MotionEvent event) {
    if (event == null)
      return;
    if (!isTouchEnabled()) {
      return;
    }
    // 現在のイベントを設定
    this.currentEvent = rotateEvent(event);
    this.scrollHandler.run(lastAction);
    this.recycleEvents();
  }

  /**
   * Runs a code immediately through the same rotation remapping, replacing any deferred code.
   */
  public void performAction(int action) {
    setPendingAction(action);
    flushPendingOption();
    pendingOption = 0;
  }

  /**
   * No touch-enabled check here; DownHandler.canStart makes it and acquires the handling flag.
   */
  @Override
  public void onPressed(final MotionEvent event) {
    if (event == null)
      return;
    // 現在のイベントを設定
    this.currentEvent = rotateEvent(event);
    this.downHandler.run(lastAction);
    this.recycleEvents();
  }

  /**
   * Long presses are ignored while the host is scrolling.
   */
  @Override
  public void onLongPress(final MotionEvent event) {
    if (event == null)
      return;
    if (viewerHost.isScrolling()) {
      return;
    }
    this.currentEvent = rotateEvent(event);
    this.menuHandler.run(lastAction);
    this.recycleEvents();
  }

  /**
   * May block while a gesture is still handling, then disables touch and clears the touch points.
   */
  public boolean cancelGesture() {
    resetAndSetTouch(false);
    clearTouchPoints();
    return true;
  }

  /**
   * IdleHandler overrides nothing, so only GestureAction's default behaviour runs.
   */
  @Override
  public void onTouchStart(final MotionEvent event) {
    if (event == null) {
      return;
    }
    // 現在のイベントを設定
    this.currentEvent = rotateEvent(event);
    this.idleHandler.run(lastAction);
    this.recycleEvents();
  }

  /**
   * Same commit as ZoomHandler.onEnd, but ending the scaling without asking the host to redraw.
   */
  public void endZoom() {
    if (!isScaling) {
      return;
    }
    endScaling(false);
    notifyScaleLimit();
    document.releaseBuffers();
    viewerHost.defaultScale = document.getZoomLevel();
  }

  @Override
  public void onMultiTapEnd(MotionEvent e) {
    ZoomHandler handler = this.zoomHandler;
    if (handler != null) {
      handler.run(lastAction);
    }
  }

  @Override
  public void onMultiTouchUp(final MotionEvent event) {
    if (event == null)
      return;
    // Multi-touch events are copied without mirroring; the pinch tracker receives the rotated flag
    // itself.
    this.currentEvent = MotionEvent.obtain(event);
    if (this.scaleHandler != null) {
      this.scaleHandler.run(lastAction);
    }
    this.recycleEvents();
  }

  @Override
  public void onMultiTouchDown(final MotionEvent event) {
    if (event == null)
      return;
    if (viewerHost.isScrolling()) {
      return;
    }
    if (pinchScaler == null) {
      return;
    }
    this.currentEvent = MotionEvent.obtain(event);
    if (this.touchStartHandler != null) {
      this.touchStartHandler.run(lastAction);
    }
    this.recycleEvents();
  }

  @Override
  public void onPinchStart(final MotionEvent event) {
    if (event == null)
      return;
    if (viewerHost.isScrolling()) {
      return;
    }
    this.currentEvent = MotionEvent.obtain(event);
    if (this.pinchHandler != null) {
      this.pinchHandler.run(lastAction);
    }
    this.recycleEvents();
  }

  public void setInsets(Insets insets) {
    this.insets = insets;
  }

  /**
   * Both events go to PanHandler, which measures the drag from the first to the second.
   */
  @Override
  public void onPinchScroll(final MotionEvent event, final MotionEvent event2) {
    if (event != null && event2 != null) {
      if (viewerHost.isScrolling()) {
        return;
      }
      this.currentEvent = rotateEvent(event);
      this.secondEvent = rotateEvent(event2);
      this.panHandler.run(lastAction);
      this.recycleEvents();
    }
  }

  /**
   * Holds one code; later calls overwrite earlier ones. When rotated, DPAD_DOWN becomes DPAD_LEFT
   * and DPAD_UP becomes DPAD_RIGHT.
   */
  public void setPendingAction(int action)
  {
    // 回転表示時はページ送りの方向を入れ替える
    if (this.rotated) {
      if (action == KeyEvent.KEYCODE_DPAD_DOWN) {
        action = KeyEvent.KEYCODE_DPAD_LEFT;
      } else if (action == KeyEvent.KEYCODE_DPAD_UP) {
        action = KeyEvent.KEYCODE_DPAD_RIGHT;
      }
    }
    this.pendingOption = action;
  }

  /**
   * Flings go to DragHandler.
   */
  @Override
  public void onFling(final MotionEvent event, final MotionEvent event2) {
    if (event != null && event2 != null) {
      this.currentEvent = rotateEvent(event);
      this.secondEvent = rotateEvent(event2);
      this.dragHandler.run(lastAction);
      this.recycleEvents();
    }
  }

  @Override
  public void onTap(final MotionEvent event) {
    if (event == null)
      return;
    if (!isTouchEnabled()) {
      return;
    }
    // 現在のイベントを設定
    this.currentEvent = rotateEvent(event);
    this.tapHandler.run(lastAction);
    this.recycleEvents();
  }

  @Override
  public void onTapCancel(final MotionEvent event) {
  }

  public void setGesturesEnabled(final boolean gesturesEnabled)
  {
    this.gesturesEnabled = gesturesEnabled;
  }

  /**
   * Swipes go to RotateHandler.
   */
  @Override
  public void onSwipe(final MotionEvent event, final MotionEvent event2) {
    if (event != null && event2 != null) {
      // 現在のイベントを設定
      this.currentEvent = rotateEvent(event);
      this.secondEvent = rotateEvent(event2);
      this.rotateHandler.run(lastAction);
      this.recycleEvents();
    }
  }

  /**
   * Polls every 40 ms until no gesture is handling; any exception, including an interrupt, stops
   * the wait early. Disabling also ends scaling without a redraw and releases every gesture.
   */
  public void resetAndSetTouch(boolean enabled)
  {
    // ハンドラを抜けるまで待つ
    while (isHandling())
    {
      try
      {
        Thread.sleep(40L);
      }
      catch (Exception e)
      {
        break;
      }
    }

    setTouchEnabled(enabled);

    if (!enabled) {
      endScaling(false);
      releaseGesture();
    }
  }

  @Override
  public void onReset() {
    this.resetHandler.run(lastAction);
  }

  @Override
  public boolean handleTouch(MotionEvent event) {
    if (!isTouchEnabled()) {
      return false;
    }
    // These host-state gates apply only when no gesture is handling, so a gesture already under
    // way can finish.
    if (!isHandling() && (scrollingUp || scrollingDown)) {
      return false;
    }
    if (!isHandling() && viewerHost.isRotationWaitProcess()) {
      return false;
    }
    if (!isHandling() && viewerHost.getActionOptionMenuCode() != -1) {
      // オプションメニュー表示中のときはタッチ処理を受け付けない
      return false;
    }
    if (!isHandling() && viewerHost.isRotationExec()) {
      return false;
    }
    // Edge touches are only rejected when they start, not partway through
    // a gesture.
    if (event.getAction() == MotionEvent.ACTION_DOWN && isEdgeTouch(event)) {
      return false;
    }
    // A new touch stops any fling on both views before the state is reloaded.
    if (flinging) {
      stepZoom(true);
      stepFling(true);
    }
    if (!loadViewerState()) {
      return false;
    }
    ContentsFile bookData = viewerHost.bookData;
    if (bookData != null && bookData.isAutoNavigate()) {
      Method method = rotationMethod;
      int rotation;
      if (method != null) {
        try {
          // getRotation returns an Integer, read through its string form; any reflection failure
          // counts as rotation 0.
          rotation = Integer.parseInt(method.invoke(display).toString());
        } catch (IllegalAccessException e) {
          e.printStackTrace();
          rotation = 0;
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
          rotation = 0;
        } catch (InvocationTargetException e) {
          e.printStackTrace();
          rotation = 0;
        }
      } else {
        rotation = display.getOrientation();
      }
      // 画面の向きが固定の向きと異なる場合はタッチを処理しない
      if (viewerHost.getRScrlRotation() != rotation) {
        if (viewerHost.getRScrlRotation() % 2 == rotation % 2) {
          Activity activity = this.activity;
          activity.onConfigurationChanged(activity.getResources().getConfiguration());
        }
        return false;
      }
    }
    // Reports the touch as consumed once every gate passes, whatever the detector does with it.
    super.handleTouch(event);
    return true;
  }

  // ---------------------------------------------------
  // アクション
  // ---------------------------------------------------

  /**
   * リセットハンドラ
   * 状態を初期化する
   */
  private class ResetHandler extends GestureAction
  {
    /**
     * Ends a gesture: clears scaling, empties the touch history so recordTouch treats the slots as
     * unused, releases the handling flag for the next press, and delivers any deferred code.
     */
    @Override
    public boolean canStart()
    {
      // ズーム中なら解除状態に戻す
      isScaling = false;
      // タッチ解析用変数の初期化
      for (int i = 0; i < 5; i++) {
        touchTimes[i] = 0L;
        touchPositions[i][0] = 0;
        touchPositions[i][1] = 0;
      }
      // スクロール完了フラグ
      setHandling(false);
      if (pendingOption != 0) {
        flushPendingOption();
      }
      return super.canStart();
    }
  }

  private class ZoomHandler extends GestureAction {
    @Override
    public boolean canStart() {
      return isGestureAllowed();
    }

    /**
     * Commits a finished pinch: ends scaling with a redraw, updates load mode at the limits, frees
     * page buffers and stores the level as the host default.
     */
    @Override
    public void onEnd() {
      if (!isScaling) {
        return;
      }
      stopScaling();
      notifyScaleLimit();
      document.releaseBuffers();
      viewerHost.defaultScale = document.getZoomLevel();
    }

    /**
     * On cancel the zoom controller finishes the zoom and a ZOOM code is pended instead of storing
     * the level.
     */
    @Override
    public void onCancel() {
      if (!isScaling) {
        return;
      }
      stopScaling();
      document.zoomController.finishZoom();
      setPendingAction(MenuCommand.ZOOM.getCode());
      notifyScaleLimit();
    }
  }

  private class ScaleHandler extends GestureAction {
    @Override
    public boolean canStart() {
      return isGestureAllowed();
    }

    /**
     * Resyncs baseScale so the next pinch multiplies from the level just reached.
     */
    @Override
    public void onEnd() {
      baseScale = document.getZoomLevel();
    }

    @Override
    public void onCancel() {
      baseScale = document.getZoomLevel();
    }
  }

  private class PinchHandler extends GestureAction {
    @Override
    public synchronized boolean canStart() {
      return isGestureAllowed();
    }

    /**
     * Both end and cancel apply the scale for the current event.
     */
    @Override
    public void onEnd() {
      applyZoomTouch(currentEvent);
    }

    @Override
    public void onCancel() {
      applyZoomTouch(currentEvent);
    }
  }

  // 二個目のタッチダウンイベント
  private class TouchStartHandler extends GestureAction {
    /**
     * Starts a pinch only when the tracker accepts the event and none is running: an active scroll
     * is committed and the edge flags cleared, then the base level and limits are captured.
     */
    private void startScaleTouch(final MotionEvent event) {
      if (pinchScaler.track(event, screenRect[2], screenRect[3], rotated) && !isScaling) {
        isScaling = true;
        // スクロール中なら確定させる
        if (stateFlags.isActive()) {
          startScroll();
          scrollingUp = false;
          scrollingDown = false;
        }
        // 選ばれているスケールを取得
        baseScale = document.getZoomLevel();
        scaleMax = viewerHost.getScaleMAX();
        scaleMin = viewerHost.getScaleMIN();
      }
    }

    @Override
    public boolean canStart() {
      if (blocked) {
        return false;
      }
      return isGestureAllowed();
    }

    /**
     * A long hold also runs the BACK code immediately.
     */
    @Override
    public void onLongHold() {
      startScaleTouch(currentEvent);
      performAction(MenuCommand.BACK.getCode());
    }

    @Override
    public void onEnd() {
      startScaleTouch(currentEvent);
    }

    @Override
    public void onCancel() {
      startScaleTouch(currentEvent);
    }
  }

  private class RotateHandler extends GestureAction {
    int direction = 0;

    /** 左右反転時は方向を反転する */
    private int mirrorDirection(int direction) {
      // When mirrored, swaps 0 with 2 and 1 with 3.
      if (mirrored) {
        if (direction == 0) {
          direction = 2;
        } else if (direction == 1) {
          direction = 3;
        } else if (direction == 2) {
          direction = 0;
        } else if (direction == 3) {
          direction = 1;
        }
      }
      return direction;
    }

    @Override
    public boolean canStart() {
      // Computed in canStart so every later callback of this swipe sees it.
      direction = TouchPoint.directionOf(currentEvent, secondEvent);
      return super.canStart();
    }

    @Override
    public void onRelease() {
      // Starts a sub-player fling for the swipe's end event.
      updateZoomState();
      handleFlingMove(secondEvent);
    }

    @Override
    public void onAlternate() {
      // The mirrored value is also stored back, so later callbacks of the same swipe start from
      // it.
      int mirroredDirection = direction = mirrorDirection(direction);
      // Only directions 0 and 2 pend page-turn codes; 1 and 3 do nothing.
      performDirectionalAction(mirroredDirection, KeyEvent.KEYCODE_DPAD_DOWN, -1, KeyEvent.KEYCODE_DPAD_UP, -1);
    }

    @Override
    public void onHold() {
      performDirectionalAction(direction, KeyEvent.KEYCODE_DPAD_DOWN, -1, KeyEvent.KEYCODE_DPAD_UP, -1);
    }

    @Override
    public void onLongHold() {
      // After the normal end, an edge flag turns into a pending BACK code and clears any deferred
      // back.
      onEnd();
      if (scrollingDown || scrollingUp) {
        setPendingAction(MenuCommand.BACK.getCode());
        pendingBack = false;
      }
    }

    /**
     * Direction 0 always sets scrollingUp; 2 sets scrollingDown only when an earlier page exists
     * in the document or page navigator. Any other case is treated as a drag and starts a
     * main-page fling. Setting a flag ends the scroll session. The field keeps the rotated value.
     */
    @Override
    public void onEnd() {
      updateScroll(secondEvent);
      int mirroredDirection = mirrorDirection(direction);
      direction = rotateDirection(mirroredDirection);
      int pageIndex = document.getPageIndex();
      if (!scrollingUp && !scrollingDown) {
        if (direction == 0) {
          scrollingUp = true;
        } else if (direction == 2
                && (pageIndex > 0 || (viewerHost.pageNavigator != null && viewerHost.pageNavigator.getCurrentPage() > 0))) {
          scrollingDown = true;
        } else {
          if (startPoint != null) {
            focusPoint = startPoint.deltaFrom(secondEvent);
          }
          handleZoomMove(secondEvent);
          return;
        }
        stateFlags.setActive(false);
      }
    }
  }

  private class DragHandler extends GestureAction {
    /**
     * Commits a sequence-mode scroll, then starts a main-page fling from the event.
     */
    private void dragTouch(final MotionEvent event) {
      updateScroll(event);
      handleZoomMove(event);
    }

    @Override
    public boolean canStart() {
      // Once the menu handler has set blocked, drags are refused until the next press clears it.
      if (blocked) {
        return false;
      }
      return super.canStart();
    }

    @Override
    public void onRelease() {
      updateZoomState();
      handleFlingMove(secondEvent);
    }

    @Override
    public void onLongHold() {
      dragTouch(secondEvent);
    }

    @Override
    public void onEnd() {
      dragTouch(secondEvent);
    }
  }

  private class PanHandler extends GestureAction {
    @Override
    public boolean canStart() {
      if (blocked) {
        return false;
      }
      // Measures the pan from the first event to the second and records the second in the touch
      // history; it starts on gesturesEnabled alone, not isGestureAllowed.
      startPoint = new TouchPoint(currentEvent);
      focusPoint = startPoint.deltaFrom(secondEvent);
      recordTouchPoint(secondEvent);
      return gesturesEnabled;
    }

    @Override
    public void onRelease() {
      scrollToFocus();
    }

    @Override
    public void onLongHold() {
      // Outside full screen BACK runs now; in full screen it is deferred until the fling ends
      // (commitBackAction) and the scroll continues.
      if (!document.isFullScreen()) {
        performAction(MenuCommand.BACK.getCode());
      } else {
        pendingBack = true;
        continueScroll();
      }
    }

    @Override
    public void onEnd() {
      continueScroll();
    }

    @Override
    public void onCancel() {
      performAction(MenuCommand.BACK.getCode());
    }
  }

  private class LongPressMenuHandler extends GestureAction {
    private void openMenu() {
      activity.openOptionsMenu();
    }

    @Override
    public boolean canStart() {
      // Sets blocked for every option but the one compared against, and returns the flag, so under
      // that option it starts only if blocked is already set; once set, drag, pan and pinch start
      // refuse until the next press.
      if (BookView.getSulutionOption() != SolutionOption.SOFTBANK_DL) {
        blocked = true;
      }
      return blocked;
    }

    @Override
    public void onRelease() {
      openMenu();
    }

    @Override
    public void onAlternate() {
      openMenu();
    }

    @Override
    public void onHold() {
      openMenu();
    }

    @Override
    public void onLongHold() {
      openMenu();
    }

    @Override
    public void onEnd() {
      openMenu();
    }

    @Override
    public void onCancel() {
      // Without zoom input at the point it opens the menu once; otherwise it repeats processInput
      // about every 500 ms, the first one after more than 1000 ms: a first cancel at 2000 sets
      // 2500, so the first repeat comes after 3000.
      if (!document.zoomController.hasZoomInput(new TouchPoint(currentEvent))) {
        if (!longPressed) {
          openMenu();
        }
      } else {
        // 押し続けている間は 500ms ごとに操作を繰り返す
        if (!longPressed) {
          lastMenuTime = currentEvent.getEventTime() + 500L;
          longPressed = true;
        }
        long eventTime = currentEvent.getEventTime();
        if (eventTime - lastMenuTime > 500L) {
          document.zoomController.processInput(new TouchPoint(currentEvent));
          lastMenuTime = eventTime;
        }
      }
    }
  }

  private class ScrollHandler extends GestureAction {
    @Override
    public boolean canStart() {
      return isGestureAllowed();
    }

    @Override
    public void onRelease() {
      // Relays to TapHandler for every option but the one compared against.
      if (BookView.getSulutionOption() != SolutionOption.SOFTBANK_DL) {
        tapHandler.onRelease();
      }
    }

    @Override
    public void onAlternate() {
      if (BookView.getSulutionOption() != SolutionOption.SOFTBANK_DL) {
        tapHandler.onAlternate();
      }
    }

    @Override
    public void onHold() {
      if (BookView.getSulutionOption() != SolutionOption.SOFTBANK_DL) {
        tapHandler.onHold();
      }
    }

    @Override
    public void onLongHold() {
      // Points the zoom at the touch position, pends BACK and sets the zoom target.
      document.setOffset(true, (int) currentEvent.getX(), (int) currentEvent.getY());
      setPendingAction(MenuCommand.BACK.getCode());
      document.setZoomTarget(206, true);
    }

    @Override
    public void onEnd() {
      // Skipped while the host is scrolling; otherwise it pends WHOLE_ON for the touch position.
      if (viewerHost.isScrolling()) {
        return;
      }
      document.setOffset(true, (int) currentEvent.getX(), (int) currentEvent.getY());
      setPendingAction(MenuCommand.WHOLE_ON.getCode());
    }

    @Override
    public void onCancel() {
      document.setOffset(true, (int) currentEvent.getX(), (int) currentEvent.getY());
      setPendingAction(MenuCommand.ZOOM.getCode());
      document.setZoomTarget(206, true);
    }
  }

  private class TapHandler extends GestureAction {
    @Override
    public void onRelease() {
      setPendingAction(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Override
    public void onAlternate() {
      // Asks the sub view which target was touched and pends the code it returns.
      final int action
              = viewerHost.subPageView.findTouchTarget(new TouchPoint(currentEvent));
      setPendingAction(action);
    }

    @Override
    public void onHold() {
      final int action
              = viewerHost.spreadView.handleTouch(new TouchPoint(currentEvent));
      setPendingAction(action);
    }

    @Override
    public void onLongHold() {
      // Hit testing on the main page searches upward only outside sequence mode.
      boolean up = !sequenceEnabled;
      final int action
              = document.findHitTarget(new TouchPoint(currentEvent), up);
      setPendingAction(action);
    }

    @Override
    public void onEnd() {
      int action1 = 23;
      // In sequence mode, a failed page hit test pends SEQUENCE_OFF instead of the default code.
      if (sequenceEnabled && !document.hitTestPages(false, true)) {
        action1 = MenuCommand.SEQUENCE_OFF.getCode();
      }
      setPendingAction(action1);
    }

    @Override
    public void onCancel() {
      // Pends the zoom controller's code for the touched point.
      final int action
              = document.zoomController.getZoomCode(new TouchPoint(currentEvent));
      setPendingAction(action);
    }
  }

  private class DownHandler extends GestureAction {
    /**
     * Test-and-set of the handling flag under this handler's lock, so only one press at a time can
     * own a gesture.
     */
    private synchronized boolean acquireGesture() {
      if (isHandling()) {
        return false;
      }
      setHandling(true);
      return true;
    }

    /**
     * Owns the start of every gesture: after the touch and rotation checks and the handling flag,
     * it resets the per-gesture state, reads rotation from the spread flag and the display rect,
     * and records the press as the first history sample.
     */
    @Override
    public synchronized boolean canStart() {
      if (!isTouchEnabled()) {
        return false;
      }
      if (viewerHost.isRotationExec()) {
        return false;
      }
      if (!acquireGesture()) {
        return false;
      }

      // ハンドラ用フィールドの初期設定
      startPoint = null;
      focusPoint = null;
      touchIndex = 0;
      baseScale = viewerHost.defaultScale;
      rotated = viewerHost.bookData.isSpread();
      blocked = false;
      longPressed = false;
      screenRect = viewerHost.screenState.getDisplayRect();
      pendingOption = 0;
      recordTouchPoint(currentEvent);

      return super.canStart();
    }

    @Override
    public void onLongHold() {
      // Every callback takes the main page's first cell rect as the scroll bounds.
      ByteReader.copyRect(pageBounds, document.cellRects[0]);
    }

    @Override
    public void onStandby() {
      ByteReader.copyRect(pageBounds, document.cellRects[0]);
    }

    @Override
    public void onEnd() {
      ByteReader.copyRect(pageBounds, document.cellRects[0]);
    }

    @Override
    public void onCancel() {
      ByteReader.copyRect(pageBounds, document.cellRects[0]);
    }
  }

  private class IdleHandler extends GestureAction {
  }
}
