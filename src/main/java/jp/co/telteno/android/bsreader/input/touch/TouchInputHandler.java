/*
 * Turns raw touch and key events into virtual key codes on a viewer controller. When
 * handleVirtualKey is later called with such a code, it turns it into a ViewerAction plus
 * position, drag, zoom or fling data on the controller's ViewerState. onTouchEvent sends
 * two-pointer events to its own PinchTracker and the rest to an Android GestureDetector, whose
 * GestureListener callbacks buffer tap points, fling velocities and scroll distances in fields and
 * set the matching code. Scroll and pinch phases travel as GestureState queues, filled on the
 * input side and drained by convertDrag and convertPinch. Shared lists and queues are locked on
 * themselves, the last event copy on motionEventLock, and release nulls the controller so later
 * calls return early.
 */
package jp.co.telteno.android.bsreader.input.touch;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import app.log.LogUtil;
import jp.co.telteno.android.bsreader.viewer2.ViewerAction;
import jp.co.telteno.android.bsreader.viewer2.ViewerState;
import jp.co.telteno.android.bsreader.viewer2.VirtualKey;
import jp.co.telteno.android.bsreader.ui.manager.VirtualKeyCode;
import jp.co.telteno.android.bsreader.ui.action.input.InputError;
import jp.co.telteno.android.bsreader.v.j.key.KeyEventHandler;
import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import static jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;

/**
 * Subclasses inherit the protected convert methods and buffers; the input callbacks from
 * KeyEventHandler are implemented here.
 */
public abstract class TouchInputHandler implements KeyEventHandler{
	
	// メンバ. ====================================================================.
	private static final float FLING_CANCEL_PIXEL = 80.0f;	//FLINGキャンセル距離(pixel)
	/**
	 * Multiplies the diagonal-based flingThreshold computed in the constructor; isCancelFling
	 * scales FLING_CANCEL_PIXEL by scaledDensity, e.g. 80 * 2.0 = 160 px minimum travel.
	 */
	private static final float FLING_SENSITIVITY = 1.7f;		// />1.0 鈍感に, </1.0 敏感に.
	
	/**
	 * Holds the pointer positions of the last tracked pinch event; handlePinchEvent measures each
	 * new event against it and then re-tracks, so pinchScale is a step ratio.
	 */
	protected PinchTracker pinchTracker;				// ピンチ検査.
	/**
	 * True from the first two-pointer event until an up or cancel ends the pinch or onResume2
	 * clears it; while true the tap, scroll and fling callbacks return early.
	 */
	private boolean pinching = false;					//ピンチ中.
	/**
	 * Set when a pinch starts and cleared only by a single-pointer ACTION_DOWN, so the
	 * GestureDetector gets no events for the rest of that touch sequence and onShowPress stays
	 * quiet.
	 */
	private boolean gestureBlocked = false;
	/**
	 * Set by release; onKeyDown and onTouchEvent then report every event as not consumed.
	 */
	protected boolean disposed = false;					//開放済み = false.
	protected PointF showPressPoint = new PointF();		//ShowPressの表示ページ設定用ポイント
	/**
	 * Written by onFling with only the dominant axis kept and the other set to zero; read by
	 * convertFling.
	 */
	protected float flingVelocityX;							//フリングのx方向速度.
	protected float flingVelocityY;							//フリングのy方向速度.
	/**
	 * Guards lastMotionEvent between onTouchEvent, handleVirtualKey and release.
	 */
	protected final Object motionEventLock = new Object();
	/**
	 * Set by onResume2 when a pinch was active; the next pinch start then queues no START, so the
	 * viewer goes on with ZOOM without a new ZOOMSTART.
	 */
	private boolean skipPinchStart = false;
	/**
	 * Set when one pointer remains during a pinch; when two pointers return, handlePinchEvent
	 * re-baselines the tracker and queues START instead of HANDLING.
	 */
	private boolean pinchPending = false;
	
	// 設定.========================
	private float scaledDensity;							//!< DisplayMetrics::scaledDensity.
	/**
	 * Speed in pixels per second; a fling is cancelled when both axis speeds are below it.
	 */
	private float flingThreshold;							//!< flingする最低速度.
	
	// Gesture Input State.=====================
	enum GestureState{ 
		/**
		 * Also the fallback when a queue is empty, in which case convertDrag and convertPinch set
		 * no action.
		 */
		IDLE,		// 受付可能.
		START,		// 開始直後.
		HANDLING,	// 操作中.
		END,		// 終了直後.
	}
	/**
	 * Filled by onScroll (START, HANDLING) and onTouchEvent (END), drained by convertDrag, emptied
	 * by clearScrollBuffers; lock the queue itself when touching it.
	 */
	Queue<GestureState> scrollStates = new LinkedList<GestureState>();	// スクロールステート.
	/**
	 * Filled by handlePinchEvent and the pinch-end branch of onTouchEvent, drained by
	 * convertPinch.
	 */
	Queue<GestureState> pinchStates = new LinkedList<GestureState>();	// ピンチステート.
	
	// オプション変数.=========================
	private GestureListener gestureListener = new GestureListener(); //!< OnGestureListener.
	/**
	 * Null after release; onTouchEvent checks it before forwarding.
	 */
	private GestureDetector gestureDetector;							//!< GestureDetector.
	
	// Action.=================================
	protected float[] tapPoint;							//!< SingleTap位置.
	protected float[] doubleTapPoint;					//!< DoubleTap位置.
	/**
	 * FIFO of onScroll distances; each DRAG conversion takes the head of both the X and Y lists,
	 * so they stay paired by index.
	 */
	protected ArrayList<Float> scrollDistancesX;				//!< DRAG移動量 (X).
	protected ArrayList<Float> scrollDistancesY;				//!< DRAG移動量 (Y).
	/**
	 * Positions from the current event of each onScroll, kept in step with the distance lists and
	 * cleared with them.
	 */
	protected ArrayList<Float> scrollPointsX;					//!< 実際にタッチしたDRAG位置(X).
	protected ArrayList<Float> scrollPointsY;					//!< 実際にタッチしたDRAG位置(Y).
	/**
	 * A -1 in the X slot means no scroll has started; onScroll uses that to choose between START
	 * and HANDLING, and clearScrollBuffers restores it.
	 */
	protected float[] scrollStartPoint;					//!< DRAG開始位置.
	protected boolean scrolling;						//!< DRAG中.
	/**
	 * Ratio of the current to the previous tracked finger span, not to the span at pinch start.
	 */
	protected float pinchScale;							//!< PINCHスケール.
	/**
	 * Midpoint of the two pointers when the pinch started or restarted, truncated to int pixels.
	 */
	protected int[] pinchCenter;						//!< PINCH中心.
	/**
	 * Own copy of the latest touch event, handed to the ViewerState before every conversion.
	 */
	protected MotionEvent lastMotionEvent;				//!< 最新のイベント.	
	/**
	 * Receives the virtual key codes and supplies the ViewerState and Document; null after
	 * release.
	 */
	protected jp.co.telteno.android.bsreader.viewer.control.ViewerState controller;	//!< 制御REF.
	// =========================================================================.
	
	// ------------------------------------------------------------------------.
	// オプション関数.
	// ------------------------------------------------------------------------.
	protected ErrorCode convertNone(ViewerState state){
		return SUCCESS;
	}
	/**
	 * Passes the screen point stored by onSingleTapConfirmed with EXECUTE_HOTSPOT_OR_NEXT_STEP.
	 */
	protected ErrorCode convertSingleTap(ViewerState state, Document faceData){
		ErrorCode err = SUCCESS;

		// 画面座標を設定.
		state.setPosition(tapPoint[0], tapPoint[1]);
		state.setAction(ViewerAction.EXECUTE_HOTSPOT_OR_NEXT_STEP);
		
		return err;
	}
	/**
	 * Reads doubleTapPoint, written by onDoubleTap, and requests MODE at that point.
	 */
	protected ErrorCode convertDoubleTap(ViewerState state){
		ErrorCode err = SUCCESS;

		// 面座標を設定.
		state.setPosition(doubleTapPoint[0], doubleTapPoint[1]);

		state.setAction(ViewerAction.MODE);
		
		return err;
	}

	/** キーダウン.
	 * @param state　ViewerState.
	 * @return エラーコード.
	 */
	protected ErrorCode convertKeyDown(ViewerState state) {
		// Reached from DPAD_DOWN through onKeyDown. Writes -1,-1 into the shared tapPoint so the
		// step carries no screen point; onSingleTapConfirmed refills tapPoint before every
		// SINGLE_TAP code.
		ErrorCode err = SUCCESS;

		// 面座標設定:(-1, -1).
		tapPoint[0] = -1.0f;
		tapPoint[1] = -1.0f;
		state.setPosition(tapPoint[0], tapPoint[1]);

		state.setAction(ViewerAction.NEXT_STEP);
		
		return err;
	}
	
	/** キーアップ.
	 * @param state　ViewerState.
	 * @return エラーコード.
	 */
	protected ErrorCode convertKeyUp(ViewerState state) {
		// Same as convertKeyDown but requests PREV_STEP; onKeyDown maps DPAD_UP here.
		ErrorCode err = SUCCESS;

		// 面座標設定:(-1, -1).
		tapPoint[0] = -1.0f;
		tapPoint[1] = -1.0f;
		state.setPosition(tapPoint[0], tapPoint[1]);

		state.setAction(ViewerAction.PREV_STEP);
		
		return err;
	}
	
	/** 左右キー: the page on that side, as a fling towards the other side turns it. */
	protected ErrorCode convertKeySide(ViewerState state, Document faceData, boolean right) {
		// Trace: LEFT binding with the right key gives true == true, so NEXT_PAGE; any other
		// binding with the right key gives true == false, so PREV_PAGE; the left key flips both.
		Binding binding = faceData.getStroke();
		// A null binding returns PARAM_FACEDATA_INPUT before the state is changed.
		if (binding == null){
			return InputError.PARAM_FACEDATA_INPUT;
		}
		state.setPosition(-1.0f, -1.0f);
		state.setAction(right == (binding == Binding.LEFT) ? ViewerAction.NEXT_PAGE : ViewerAction.PREV_PAGE);
		return SUCCESS;
	}

	/**
	 * Reached on BACK key up; no position is set.
	 */
	protected ErrorCode convertBack(ViewerState state){
		ErrorCode err = SUCCESS;

		state.setAction(ViewerAction.EXIT);
		
		return err;
	}
	
	/**
	 * Each call consumes at most one queued phase and one X and one Y distance, so one DRAG code
	 * moves the viewer by one onScroll step.
	 */
	protected ErrorCode convertDrag(ViewerState state){
		ErrorCode err = SUCCESS;

		// State Queue 取得.
		GestureState gestureState = GestureState.IDLE;

		// On a queue failure the whole queue is dropped and this call stays IDLE.
		synchronized(scrollStates){
			try{
				if(scrollStates.size() != 0 ){
					gestureState = scrollStates.poll();
				}
			}catch(Exception e){
				LogUtil.logException("convertAction_DRAG queueState", e);
				scrollStates.clear();
			}
		}
		
		float xx = 0.0f;
		float yy = 0.0f;
		
		// ドラッグ量設定. ---
		try{
			// Y is locked while X is held; clearScrollBuffers and onScroll take these locks one at
			// a time.
			synchronized (this.scrollDistancesX) {
				if (this.scrollDistancesX.size() != 0){
					xx = this.scrollDistancesX.get(0).floatValue();
					LogUtil.logMessage(LogUtil.LogLevel.Debug, "UIInput", "convertAction_DRAG distX:" + xx + " sizeX:" + this.scrollDistancesX.size());
					this.scrollDistancesX.remove(0);
				}
					
				synchronized (this.scrollDistancesY) {
					if (this.scrollDistancesY.size() != 0){
						yy = this.scrollDistancesY.get(0).floatValue();
						LogUtil.logMessage(LogUtil.LogLevel.Debug, "UIInput", "convertAction_DRAG distY:" + yy + " sizeY:" + this.scrollDistancesY.size());
						this.scrollDistancesY.remove(0);
					}
				}
			}
		}catch(Exception e){
			// Any failure zeroes both deltas so the drag does not move.
			LogUtil.logException("convertAction_DRAG tmpScrollDistance", e);
			xx = 0.0f;
			yy = 0.0f;
		}

		// Set even for IDLE, when no action is chosen below.
		state.setDragDelta(xx, yy);

		// アクション設定.
		switch(gestureState){
		case START:
			LogUtil.logMessage(LogUtil.LogLevel.Debug, "UIInput", "convertAction_DRAG -> SCROLLSTART");
			state.setAction(ViewerAction.SCROLLSTART);
			break;
		case HANDLING:
			LogUtil.logMessage(LogUtil.LogLevel.Debug, "UIInput", "convertAction_DRAG -> SCROLL");
			state.setAction(ViewerAction.SCROLL);
			break;
		case END: 
			LogUtil.logMessage(LogUtil.LogLevel.Debug, "UIInput", "convertAction_DRAG -> SCROLLEND");
			state.setAction(ViewerAction.SCROLLEND);

			// Clears all scroll buffers and resets scrollStartPoint to -1, so the next onScroll
			// queues START again. Until this runs, a new scroll sees scrolling false and a start
			// point already set, and queues no phase.
			clearScrollBuffers();
			break;
		// IDLE: no queued phase, so no action is set.
		default:
			break;
		}
		
		return err;
	}
	
	/**
	 * Only the horizontal velocity picks a page; onFling sets the FLING code only when X
	 * dominates, writing 0 to the Y velocity.
	 */
	protected ErrorCode convertFling(ViewerState state, Document faceData){
		ErrorCode err = SUCCESS;
		ViewerAction action = ViewerAction.NONE;
		Binding binding = faceData.getStroke();
		if (binding == null){
			err = InputError.PARAM_FACEDATA_INPUT;
			return err;
		}
		
		int sub = 0;
		//----------------------------.
		// 座標設定.
		//----------------------------
		state.setPosition(0.0f,0.0f);

		//---------------------------.
		// スクロール.
		//---------------------------
		state.setScrollOffset(flingVelocityX, flingVelocityY);
				
		// Positive velocityX means the finger moved right, which is PREV_PAGE with a LEFT binding
		// and NEXT_PAGE otherwise; negative mirrors this, e.g. -3000 with LEFT gives NEXT_PAGE.
		if (flingVelocityX > 0.0f){
			switch (binding){
			case LEFT:
				action = ViewerAction.PREV_PAGE ;
				break;
			default:
				action = ViewerAction.NEXT_PAGE;
				break;
			}
		}else if(flingVelocityX < 0.0f){
			switch(binding){
			case LEFT:
				action = ViewerAction.NEXT_PAGE;
				break;
			default:
				action = ViewerAction.PREV_PAGE;
				break;
			}
		}else{
			// A zero X velocity returns without setting an action, although the scroll offset is
			// already set.
			sub = flingVelocityY < 0 ? -1 : (flingVelocityY == 0 ? 0 : 1);
			return err;			
		}
		
		
		state.setAction(action);
		
		return err;
	}
	
	protected ErrorCode convertPinch(ViewerState state){
		ErrorCode err = SUCCESS;
		
		GestureState gestureState = GestureState.IDLE;
		synchronized(pinchStates){
			try{
				if(pinchStates.size() != 0){
					gestureState = pinchStates.poll();
					// If END is queued right behind, it replaces the polled entry: with [HANDLING,
					// END] this call emits ZOOMEND at once rather than leaving it for a later
					// PINCH code.
					if (pinchStates.size() != 0){
						if (pinchStates.peek() == GestureState.END){
							gestureState = pinchStates.poll();
						}
					}
				}
			}catch(Exception e){
				LogUtil.logException("convertAction_PINCH queueState", e);
				pinchStates.clear();
			}

		}
		// pinchScale is the step ratio from handlePinchEvent; pinchCenter is the midpoint at pinch
		// start, not the current one.
		state.setZoom(pinchScale);
		state.setOffset(pinchCenter[0], pinchCenter[1]);
		
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "PINCH", pinchCenter[0] + " " + pinchCenter[1] + " " + pinchScale);
		switch(gestureState){
		case START:
			state.setAction(ViewerAction.ZOOMSTART);
			break;
		case HANDLING:
			state.setAction(ViewerAction.ZOOM);
			break;
		// Anything still queued is dropped so it cannot reach the next pinch.
		case END:
			state.setAction(ViewerAction.ZOOMEND);
			synchronized (pinchStates) {
				pinchStates.clear();
			}
			break;
		default:
			break;
		}
		
		return err;
	}
	
	/**
	 * Sends SELECT_HOTSPOT at showPressPoint, recorded by onShowPress.
	 */
	protected ErrorCode convertShowPress(ViewerState state, Document faceData) {
		ErrorCode err = SUCCESS;
		state.setPosition(showPressPoint.x, showPressPoint.y);
		state.setAction(ViewerAction.SELECT_HOTSPOT);
		return err;
	}
		
	// ------------------------------------------------------------------------.
	// 関数.
	// ------------------------------------------------------------------------.
	public TouchInputHandler(Context context, jp.co.telteno.android.bsreader.viewer.control.ViewerState controller){
		//---------------------------------------.
		// Pinch 追従.
		//---------------------------------------.
		pinchTracker = new PinchTracker();

		//----------------------------------------------------.
		// 初期化.
		//----------------------------------------------------.
		gestureDetector = new GestureDetector(context, gestureListener);
		// With long press off, onLongPress is not called and a held press can still become a
		// scroll.
		gestureDetector.setIsLongpressEnabled(false);

		this.controller = controller;

		disposed = false;

		tapPoint = new float[2];
		doubleTapPoint = new float[2];
		scrollDistancesX = new ArrayList<Float>();
		scrollDistancesY = new ArrayList<Float>();
		scrollPointsX = new ArrayList<Float>();
		scrollPointsY = new ArrayList<Float>();
		scrollStartPoint = new float[2];
		scrolling = false;
		// Must follow the list allocations above because it synchronizes on each list; it also
		// sets scrollStartPoint to -1, which onScroll reads as no scroll yet.
		clearScrollBuffers();

		pinchScale = 1.0f;
		pinchCenter = null;
		flingVelocityX = 0.0f;

		//----------------------------------------------------.
		// ディスプレイ取得.
		//----------------------------------------------------.
		try{
			final DisplayMetrics metrics = new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			this.scaledDensity =  metrics.scaledDensity;
			// Screen diagonal in pixels, divided by densityDpi, times xdpi, times 1.7. E.g.
			// 1080x1920 at densityDpi 480 and xdpi 480: sqrt(4852800) ≈ 2203, /480*480 ≈ 2203,
			// *1.7 ≈ 3745 px/s.
			flingThreshold = (float)Math.sqrt(metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels ) / metrics.densityDpi * metrics.xdpi;	
			flingThreshold *= FLING_SENSITIVITY;

		}catch(Exception e){
			// Reached when the context is not an Activity and the cast fails, or the metrics call
			// throws; fixed defaults then apply.
			scaledDensity = 1.0f;					//フリックキャンセル距離の倍率.
			flingThreshold = 1000.0f;	//フリック 閾値(pixel/sec).
		}
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "UIInput","scaleDensity  = " + this.scaledDensity);
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "UIInput","flingVelocity = " + this.flingThreshold);


		//---------------------------------------------------.
		// 追加.
		//---------------------------------------------------.
		this.lastMotionEvent = null;
		skipPinchStart = false;
	}
	// ------------------------------------------------------------------------.
	private void clearScrollBuffers() {
		// Runs from the constructor and on scroll END; it must not run after release, since
		// synchronizing on a null list throws NullPointerException.
		synchronized (this.scrollDistancesX) {
			if(this.scrollDistancesX != null){
				this.scrollDistancesX.clear();
			}
		}
		
		synchronized (this.scrollDistancesY) {
			if(this.scrollDistancesY != null){
				this.scrollDistancesY.clear();
			}
		}
		
		synchronized (this.scrollPointsX) {
			if(this.scrollPointsX != null){
				this.scrollPointsX.clear();
			}
		}
		
		synchronized (this.scrollPointsY) {
			if(this.scrollPointsY != null){
				this.scrollPointsY.clear();
			}
		}
		
		// This -1 marker is what onScroll tests to detect a new scroll.
		if(this.scrollStartPoint != null && this.scrollStartPoint.length == 2){
			this.scrollStartPoint[0] = -1.0f;
			this.scrollStartPoint[1] = -1.0f;
		}
		
		if (scrollPointsX != null){
			scrollPointsX.clear();
		}
		
		if (scrollPointsY != null){
			scrollPointsY.clear();
		}

		synchronized (scrollStates) {
			scrollStates.clear();
		}
	}
	// ------------------------------------------------------------------------.
	// ピンチ中.
	// ------------------------------------------------------------------------.
	private boolean handlePinchEvent(MotionEvent ev){
		// Only reached with exactly two pointers and no up or cancel, so track here returns true
		// and starts the pinch.
		if (!pinching){
			pinching = pinchTracker.track(ev);
			{
				if (pinching){					
					// Blocks the GestureDetector for the rest of this touch sequence; onTouchEvent
					// clears it on the next single-pointer ACTION_DOWN.
					gestureBlocked = true;					

					pinchScale = 1.0f;
					pinchCenter = pinchTracker.getCenter();

					// Start.
					if(!skipPinchStart){
						synchronized (pinchStates) {
							pinchStates.clear();
							pinchStates.add(GestureState.START);
						}
					}else{
						skipPinchStart = false;
					}
				}
			}	
		}else {
			// Two pointers are back after a one-pointer gap: tracking first makes getScale below
			// compare this event with itself and yield 1, then a new START is queued.
			if (pinchPending){
        		pinchPending = false;
        		pinchTracker.track(ev);
        		pinchCenter = pinchTracker.getCenter();
        		pinchScale = 1.0f;
        		synchronized (pinchStates) {
        			pinchStates.add(GestureState.START);
        		}
        	}else{
        		synchronized (pinchStates) {
					// Handling.
					pinchStates.add(GestureState.HANDLING);
				}
        	}
		}
		
		// 処理.
		if (pinching) {
			// Scale is measured against the previous tracked event before re-tracking, e.g. span
			// 100 px then 110 px gives 1.1, and the next event is compared with 110.
			pinchScale = pinchTracker.getScale(ev);
			controller.setVirtualKeyCode(VirtualKeyCode.PINCH);
			
			// 追従更新
        	pinchTracker.track(ev);
			
			// A consumed event is not passed to the GestureDetector.
			return true;
		}
		return false;
	}
	// ------------------------------------------------------------------------.
	// ジェスチャーリスナー.
	// ------------------------------------------------------------------------.

	private class GestureListener implements 
		android.view.GestureDetector.OnGestureListener,
		android.view.GestureDetector.OnDoubleTapListener
	{

		// -- .
		private boolean doubleTapActive = false;
		/**
		 * Set by onShowPress; lets onSingleTapUp send the single tap at once and makes the later
		 * onSingleTapConfirmed return without sending a second one.
		 */
		private boolean showPressed = false;
		/**
		 * Set to 2 by onDoubleTap and decremented by each onDoubleTapEvent, e.g. second tap down
		 * then up brings it to 0; onShowPress stays quiet while it is above 0.
		 */
		private int pendingDoubleTaps = 0;

		// コンストラクタ.
		public GestureListener(){
		}

		/** リセット.
		 */
		private void reset() {


		}

		/** フリックキャンセル.
		 * @param e1 始点.
		 * @param e2 終点.
		 * @param velocityX X方向速度.
		 * @param velocityY Y方向速度.
		 * @return true:キャンセル, false:キャンセルしない.
		 */
		private boolean isCancelFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean ret = false;
			doubleTapActive = false;

			// E.g. scaledDensity 2.0 gives a 160 px limit.
			float limit = TouchInputHandler.this.scaledDensity * FLING_CANCEL_PIXEL;
			float distX = Math.abs(e1.getX() - e2.getX());
			float distY = Math.abs(e1.getY() - e2.getY());
			float velX = Math.abs(velocityX);
			float velY = Math.abs(velocityY);

			// Cancelled if the finger moved less than the limit on both axes, or was slower than
			// flingThreshold on both axes. A kept fling passes both tests, possibly on different
			// axes, e.g. 200 px in X at 4000 px/s against 160 px and 3745 px/s.
			if((distX < limit && distY < limit) || (velX < TouchInputHandler.this.flingThreshold && velY < TouchInputHandler.this.flingThreshold)){
				// キャンセル.
				ret = true;
				LogUtil.logMessage(LogUtil.LogLevel.Debug, "UIInput","isCancelFling : Cancel");
			}else{
				// キャンセルしない.
				ret = false;
				LogUtil.logMessage(LogUtil.LogLevel.Debug, "UIInput","isCancelFling : not Cancel");
			}
			return ret;
		}

		/**
		 * Stores the second tap's position and sets DOUBLE_TAP; returns false with no code when
		 * the controller is gone, and true with no code during a pinch.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			boolean result = false;
			doubleTapActive = false;
			showPressed = false;
			
			if(controller == null){
				return result;
			}
			
			if (pinching) {
				return true;
			}
			
			doubleTapPoint[0] = e.getX();
			doubleTapPoint[1] = e.getY();
			controller.setVirtualKeyCode(VirtualKeyCode.DOUBLE_TAP);
			
			pendingDoubleTaps = 2;
			result = true;

			return result;
		}

		/**
		 * Called for each event inside the second tap (down, moves, up); moves can take the
		 * counter below zero, which onShowPress treats like zero.
		 */
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			doubleTapActive = true;
			showPressed = false;
			--pendingDoubleTaps;
			return false;
		}

		/**
		 * Clears the tap flags at the start of each gesture; returning false leaves the down event
		 * reported as not consumed.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			doubleTapActive = false;
			showPressed = false;
			return false;
		}

		/**
		 * Keeps only the dominant axis velocity; only a horizontal fling sets FLING, while a
		 * vertical or tied fling just stores velocities. A fling that passes isCancelFling returns
		 * true, a cancelled one returns false.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			doubleTapActive = false;
			
			if(controller == null) return result;

			if (pinching) {
				return true;
			}



			if (!isCancelFling(e1, e2, velocityX, velocityY)) {

				// X方向.
				if(velocityX != 0 && Math.abs(velocityX) > Math.abs(velocityY)){
					flingVelocityX = velocityX;
					flingVelocityY = 0;
					result = true;
				}
				// Y方向.
				else if (velocityY != 0 && Math.abs(velocityX) < Math.abs(velocityY)){
					flingVelocityX = 0;
					flingVelocityY = velocityY;
				}else{
					flingVelocityX = 0;
					flingVelocityY = 0;
				}
				
				if (result){
					controller.setVirtualKeyCode(VirtualKeyCode.FLING);
				}
				
				result = true;
			}
			return result;
		}

		/**
		 * Long press is disabled in the constructor; this only clears the flag.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			doubleTapActive = false;
			return;
		}

		/**
		 * Queues START on the first step of a scroll and HANDLING on later steps while scrolling.
		 * Buffers the previous-minus-current distances reported by GestureDetector for
		 * convertDrag, and sets DRAG on every step.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean result = false;
			doubleTapActive = false;
			
			if(controller == null) return result;

			if (pinching) {
				return true;
			}
			
			// 座標設定 (最初のDRAGのみ取得).
			if (scrollStartPoint[0] == -1.0f){
				// X, Y 座標.
				scrollStartPoint[0] = e1.getX();
				scrollStartPoint[1] = e1.getY();

				// 開始.
				scrolling = true;
				synchronized (scrollStates) {
					scrollStates.add(GestureState.START);
				}
			}else if(scrolling){
				// 操作中.=====================.
				synchronized (scrollStates) {
					scrollStates.add(GestureState.HANDLING);
				}
			}
			LogUtil.logMessage(LogUtil.LogLevel.Debug, "UIInput","onScroll X:" + distanceX + " Y:" + distanceY);
			
			// リストに積む.
			synchronized (scrollPointsX) {
				// Each list is locked on its own, matching how convertDrag reads them.
				scrollPointsX.add(e2.getX());
			}
			synchronized (scrollPointsY) {
				scrollPointsY.add(e2.getY());
			}

			synchronized (scrollDistancesX) {
				scrollDistancesX.add(distanceX);
			}
			
			synchronized (scrollDistancesY) {
				scrollDistancesY.add(distanceY);
			}
			
			controller.setVirtualKeyCode(VirtualKeyCode.DRAG);
			result = true;
			
			return result;
		}

		/**
		 * Records a press only when no double tap is active or pending, no pinch owns the touch
		 * and the controller is set; the finally clears doubleTapActive on every path, early
		 * returns included.
		 */
		@Override
		public void onShowPress(MotionEvent e) {
			try {

			if (doubleTapActive)
				return;
			if (pendingDoubleTaps > 0)
				return;
			if (gestureBlocked)
				return;
			if(controller == null){
				return;
			}

			if (pinching) {
				return;
			}

			// 座標.
			showPressPoint.set(e.getX(), e.getY());
			controller.setVirtualKeyCode(VirtualKeyCode.SHOW_PRESS);
			
			showPressed = true;
			} finally {
				doubleTapActive = false;
			}

			return;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean result = false;
			
			// After a show-press, the tap was already sent by onSingleTapUp, so this only resets
			// showPressed and returns false.
			if (showPressed) {
				showPressed = false;
				return false;				
			}
			doubleTapActive = false;
			showPressed = false;
			
			if(controller == null) return result;

			if (pinching) {
				return true;
			}

			// 座標.
			tapPoint[0] = e.getX();
			tapPoint[1] = e.getY();
			

			controller.setVirtualKeyCode(VirtualKeyCode.SINGLE_TAP);
			result = true;
			
			return result;
		}

		/**
		 * With showPressed set, clears it so onSingleTapConfirmed sends SINGLE_TAP now, then sets
		 * it again so the detector's later onSingleTapConfirmed call is swallowed. Without a
		 * show-press it returns false and the tap waits for confirmation.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			boolean result = false;
			doubleTapActive = false;
			if (showPressed) {
				showPressed = false;
				result = onSingleTapConfirmed(e);
				showPressed = true;
			}
			return result;
		}
	}
	// ------------------------------------------------------------------------.
	// 終了.
	// ------------------------------------------------------------------------.
	@Override
	synchronized public void release(){				//終了シーケンス.
		// Runs under the same monitor as onTouchEvent, so it does not interleave with a touch
		// being processed. Afterwards the controller is null, so onTouchEvent, handleVirtualKey
		// and onKeyDown do no work.
		this.gestureDetector = null;
		
		if (this.gestureListener != null) {
			this.gestureListener.reset();
		}
		this.gestureListener = null;
		this.controller = null;
		this.disposed = true;
		if(this.scrollDistancesX != null){
			this.scrollDistancesX.clear();
		}
		this.scrollDistancesX = null;
		if(this.scrollDistancesY != null){
			this.scrollDistancesY.clear();
		}
		this.scrollDistancesY = null;
		if( this.scrollPointsX != null){
			this.scrollPointsX.clear();
		}
		this.scrollPointsX = null;
		if( this.scrollPointsY != null){
			this.scrollPointsY.clear();
		}
		this.scrollPointsY = null;
		
		this.scrollStartPoint = null;
		
		this.pinchCenter = null;
		
		// Recycled under motionEventLock, the same lock handleVirtualKey holds while passing the
		// event to the state.
		synchronized (motionEventLock) {
			if(this.lastMotionEvent != null){
				this.lastMotionEvent.recycle();
				this.lastMotionEvent = null;
			}
		}
		
		this.scrollStates = null;
		this.pinchTracker = null;
		
		if(this.pinchStates != null ){
			synchronized (this.pinchStates) {
				this.pinchStates.clear();
			}
			this.pinchStates = null;
		}
	}



	/**
	 * Reads the controller's ViewerState and Document and dispatches on the code; each convert
	 * method reads the buffers the listener filled. Missing inputs return an error before the
	 * state is touched. vKey must be a VirtualKeyCode, otherwise the cast throws
	 * ClassCastException.
	 */
	@Override
	public ErrorCode handleVirtualKey(VirtualKey vKey) {
		if (controller == null) {
			return InputError.PARAM_CONTROLLER_INPUT;
		}
		if (vKey == null){
			return InputError.PARAM_VKEY_INPUT;
		}
		ErrorCode err = SUCCESS;
		// ビューア状態取得.
		ViewerState state = controller.getActionInfo();
		Document faceData = controller.getFaceData();
		VirtualKeyCode vKeycode = (VirtualKeyCode)vKey;
		if(state == null){
			return InputError.PARAM_ACTIONINFO_INPUT;
		}
		if(faceData == null){
			return InputError.PARAM_FACEDATA_INPUT;
		}
		// NONE is rejected here, before any state change.
		if (vKeycode.equals(VirtualKeyCode.NONE)) {
			return InputError.VKEY_NONE_INPUT;
		}
		// The latest event copy goes to the state first; a CodedException from it aborts the
		// conversion with that error code.
		synchronized (motionEventLock) {
			if (lastMotionEvent != null ){
				try{
					state.setCurrentEvent(lastMotionEvent);
				}catch(CodedException e){
					return e.getErrorCode();
				}
			}
		}
		
		switch (vKeycode){
		case NONE:			err = convertNone(state); break;
		// MENU changes nothing and returns SUCCESS.
		case MENU:			break;
		case PINCH: 		err = convertPinch(state); break;
		case SINGLE_TAP: 	err = convertSingleTap(state, faceData); break;
		case DOUBLE_TAP: 	err = convertDoubleTap(state); break;
		case BACK: 			err = convertBack(state); break;
		case DRAG:			err = convertDrag(state); break;
		case SHOW_PRESS:	err = convertShowPress(state, faceData); break;
		case FLING:			err = convertFling(state, faceData); break;
		case KEYDOWN:		err = convertKeyDown(state); break;
		case KEYUP:			err = convertKeyUp(state); break;
		case KEYLEFT:
		case KEYRIGHT:		err = convertKeySide(state, faceData, vKeycode == VirtualKeyCode.KEYRIGHT); break;
		// Codes without a case here, such as HOME, return PARAM_VKEY_INPUT.
		default:			err = InputError.PARAM_VKEY_INPUT; break;
		}
		return err;
	}
	/**
	 * Ends a pinch cut off by a pause without queueing END.
	 */
	@Override
	public void onResume2() {
		if(pinching){
			skipPinchStart = true;
			pinching = false;
		}
	}
	
	/**
	 * ACTION_DOWN only claims BACK, consuming its down half; codes are set on ACTION_UP and only
	 * while the controller exists. A null event throws CodedException.
	 */
	@Override
	public boolean onKeyDown(KeyEvent event) throws CodedException{
		boolean consumed = false;
		if (event == null){

			throw new CodedException(InputError.PARM_KEYEVENT_INPUT);
		}
		// Canceled or tracking key events are ignored and reported as not consumed.
		if (event.isCanceled() || event.isTracking()){

			LogUtil.logMessage(LogUtil.LogLevel.Debug, "onUIdispatchKeyEvent", event.isCanceled() + "  " + event.isTracking());
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				consumed = true;
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP && controller != null) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// BACK.
				controller.setVirtualKeyCode(VirtualKeyCode.BACK);
				consumed = true;
				break;

			case KeyEvent.KEYCODE_HOME:
				// HOME.
				controller.setVirtualKeyCode(VirtualKeyCode.HOME);				
				consumed = true;
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Left.
				controller.setVirtualKeyCode(VirtualKeyCode.KEYLEFT);
				consumed = true;
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// RIGHT.
				controller.setVirtualKeyCode(VirtualKeyCode.KEYRIGHT);
				consumed = true;
				break;

			case KeyEvent.KEYCODE_DPAD_UP:
				// UP.
				controller.setVirtualKeyCode(VirtualKeyCode.KEYUP);
				consumed = true;
				break;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				// DOWN.
				controller.setVirtualKeyCode(VirtualKeyCode.KEYDOWN);
				consumed = true;
				break;
			}
		}
		
		// After release every key is reported as not consumed.
		if(disposed){consumed =  false;};
		return consumed;
	}

	/**
	 * Per event: closes an open scroll on any non-MOVE action, routes two-pointer events to pinch
	 * handling or ends the pinch, gives the rest to the GestureDetector unless blocked, then keeps
	 * a copy of the event. A null event throws CodedException when a controller exists and returns
	 * false otherwise.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) throws CodedException {
		synchronized(this){
			if (event != null){
				int action = event.getAction();
				int numPoint = event.getPointerCount();
				// A fresh single-finger touch lifts the block set by an earlier pinch, even before
				// the controller check.
				if (MotionEvent.ACTION_DOWN == action && numPoint  == 1){
					gestureBlocked = false;
				}
			}
			// controller が無い場合.
			if(controller == null){
				return false;
			}
			boolean consumed = false;
			
			if(event == null){
				throw new CodedException(InputError.PARM_MOTIONEVENT_INPUT);
			}
			
			// Any non-MOVE action, such as ACTION_UP, ends an active scroll: END is queued and
			// DRAG is set so convertDrag emits SCROLLEND.
			if (event.getAction() != MotionEvent.ACTION_MOVE && scrolling){
				LogUtil.logMessage(LogUtil.LogLevel.Debug, "UIInput","not ACTION_MOVE & isScroll");
				scrolling = false;
				synchronized (scrollStates) {
					scrollStates.add(GestureState.END);
				}
				
				controller.setVirtualKeyCode(VirtualKeyCode.DRAG);		
			}
			LogUtil.logMessage(LogUtil.LogLevel.Debug, "UIInput", "MotionEvent.getAction() = " + event.getAction());
			
			// 1: 操作継続中, 0: CANCEL/UP/POINTER_UP.
			int inProgress = MotionEvent.ACTION_CANCEL != event.getAction() && MotionEvent.ACTION_UP   !=event.getAction() && MotionEvent.ACTION_POINTER_UP != event.getAction() ? 1 : 0;
			// Two pointers during a touch go to pinch handling; an up or cancel during a pinch
			// queues END and sets PINCH; one remaining pointer during a pinch sets pinchPending so
			// the tracker re-baselines when the second finger returns.
			if (1 == inProgress && pinchTracker.isPinchGesture(event)){
				consumed = handlePinchEvent(event);
			}
			else if (pinching && inProgress == 0)
	        {
	            pinching = false;
	            skipPinchStart = false;
	            pinchPending = false;
				synchronized (pinchStates) {
					pinchStates.add(GestureState.END);
				}
				controller.setVirtualKeyCode(VirtualKeyCode.PINCH);
				consumed = true;
				
	        }else if (pinching && event.getPointerCount() == 1){
	        	pinchPending = true;
	        }
			
			// Skipped when pinch handling consumed the event or a pinch has blocked this touch
			// sequence; detector failures are rethrown with FAILED_GESTUREEVENT_INPUT.
			if (gestureDetector != null && !consumed && !gestureBlocked) {
		        try {
					consumed = gestureDetector.onTouchEvent(event);
				} catch (Exception e) {
					throw new CodedException(e, InputError.FAILED_GESTUREEVENT_INPUT);
				}
		    }
			
			synchronized (motionEventLock) {
				// Either way the field ends up holding a fresh MotionEvent.obtain copy, and any
				// previous copy is recycled, so only one copy is held.
				if (lastMotionEvent == null){
					try {
						lastMotionEvent = MotionEvent.obtain(event);
					} catch (Exception e) {
						throw new CodedException(e, InputError.PARM_MOTIONEVENT_INPUT);
					}		
				}
				else if(lastMotionEvent != null) {
					{
						if (lastMotionEvent != null){
							lastMotionEvent.recycle();
							lastMotionEvent = null;
						}
						try {
							lastMotionEvent = MotionEvent.obtain(event);
						} catch (Exception e) {
							throw new CodedException(e, InputError.PARM_MOTIONEVENT_INPUT);
						}	
					}
				}
			}
			if(disposed){consumed =  false;};
			
			return consumed;
		}
	}
	/**
	 * Holds the last two-pointer positions and their midpoint; getScale compares a new event with
	 * them without changing them, and track stores the new ones.
	 */
	public class PinchTracker{
		private float touchPoints[][] = new float[2][2];
		private float center[] = new float[2];
		
		private float spanSquared(){
			float x = touchPoints[0][0] - touchPoints[1][0];
			float y = touchPoints[0][1] - touchPoints[1][1];
			return x * x + y * y;
		}
		
		/**
		 * Only events with exactly two pointers update the points; any other event returns false
		 * and keeps the old values.
		 */
		private boolean updatePointers(MotionEvent e){
			int pointerCount = e.getPointerCount();
			
			if (pointerCount != 2){
				return false;
			}
			
			for (int i = 0; i < pointerCount; ++i){
				touchPoints[i][0] = e.getX(i);
				touchPoints[i][1] = e.getY(i);
			}
			
			center[0] = (touchPoints[0][0] + touchPoints[1][0])/2.0f;
			center[1] = (touchPoints[0][1] + touchPoints[1][1])/2.0f;
			
			return true;
		}
		
		/**
		 * Requires exactly two pointers and no ACTION_CANCEL, so a three-finger touch is not a
		 * pinch.
		 */
		public boolean isPinchGesture(MotionEvent e){
			int action = e.getAction();
			if (MotionEvent.ACTION_CANCEL == action){
				return false;
			}
			
			int pointerCount = e.getPointerCount();
			return pointerCount == 2;
		}
		
		/**
		 * Midpoint truncated toward zero, e.g. 150.7 becomes 150.
		 */
		public int[] getCenter(){
			int cen[] = new int[2];
			cen[0] = (int)center[0];
			cen[1] = (int)center[1];
			return cen;
		}
		
		/**
		 * Returns the current span divided by the stored span, e.g. stored 100 px and new 120 px
		 * give sqrt(14400/10000) = 1.2. Returns 0 when the event lacks two pointers or the stored
		 * span is zero.
		 */
		public float getScale(MotionEvent e){
			PinchTracker moveTracker  = new PinchTracker();
			float valueToReturn = 0.0f;
			if (moveTracker.updatePointers(e)){
				float startSquared = this.spanSquared();
				float moveSquared = moveTracker.spanSquared();
				LogUtil.logMessage(LogUtil.LogLevel.Debug, "UIInput", "getMultiMoveScale>> start = " + startSquared + ", move = " + moveSquared);
					if (startSquared == 0){
						valueToReturn = 0.0f;
				}
				else{
					valueToReturn = (float)Math.sqrt(moveSquared/startSquared);
				}
			}
			return valueToReturn;
		}
		
		public boolean track(MotionEvent e){
			return this.updatePointers(e);
		}
		
	}
}
