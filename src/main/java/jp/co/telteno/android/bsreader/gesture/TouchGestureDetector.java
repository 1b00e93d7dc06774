/*
 * Turns a BookView's MotionEvent stream into gesture callbacks that a subclass supplies: tap,
 * double tap, long press, scroll, fling, swipe and two-pointer events. handleTouch routes each
 * event to an on* method that updates the shared state field and returns a code. dispatch maps
 * that code to one abstract callback, then either tears everything down when state is 7 or keeps a
 * copy of the event. Two Handlers time the gesture on the thread that built the detector: a 200 ms
 * window that separates single from double taps, and a 1000 ms long-press timer.
 */
package jp.co.telteno.android.bsreader.gesture;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import jp.co.telteno.android.bsreader.view.BookView;

public abstract class TouchGestureDetector {
    private TapTimeoutHandler tapTimeoutHandler = null;
    /**
     * Eleven millimetres' worth, from the constructor; a quick drag must reach it to count as a
     * swipe rather than a fling.
     */
    private final int maxTapDistance;

    /**
     * ready is false while a 200 ms window is open; onDown uses it to tell a second touch from a
     * fresh one.
     */
    private class TapTimeoutHandler extends Handler {
        private boolean ready = true;

        public TapTimeoutHandler() {
            super();
        }

        public boolean isReady() {
            return this.ready;
        }

        public void startTimeout() {
            TouchGestureDetector.this.pendingEvent = null;
            this.ready = false;
            this.sendMessageDelayed(this.obtainMessage(0), 200);
        }

        public void stopTimeout() {
            if(!this.ready) {
                this.ready = true;
                this.removeMessages(0);
            }
        }

        @Override
        public void handleMessage(Message message) {
            // The window closed with a released tap waiting and no second press, so the single tap
            // is delivered late. For example, a press released after 120 ms waits here until 200
            // ms after the press.
            if(TouchGestureDetector.this.pendingEvent != null) {
                TouchGestureDetector.this.onTap(TouchGestureDetector.this.pendingEvent);
                TouchGestureDetector.this.state = 7;
            }

            // If the window closes while the finger is still down, state is not 7 and nothing
            // resets; onUp then finds the handler ready and reports the tap at once.
            if(TouchGestureDetector.this.state == 7) {
                TouchGestureDetector.this.clearEvents();
                TouchGestureDetector.this.longPressHandler.cancelLongPress();
                TouchGestureDetector.this.onReset();
            }

            this.ready = true;
            this.removeMessages(0);
        }
    }

    private class LongPressHandler extends Handler {
        public LongPressHandler() {
            super();
        }

        public void startLongPress() {
            this.sendMessageDelayed(this.obtainMessage(0), 1000);
        }

        public void cancelLongPress() {
            this.removeMessages(0);
        }

        @Override
        public void handleMessage(Message message) {
            // Acts only if state is still 1 when the message arrives, i.e. no drag, release or
            // two-pointer gesture has happened since.
            if(TouchGestureDetector.this.downEvent != null && TouchGestureDetector.this.state == 1) {
                TouchGestureDetector.this.state = 2;
                TouchGestureDetector.this.onLongPress(TouchGestureDetector.this.downEvent);
            }
        }
    }

    private LongPressHandler longPressHandler = null;

    /**
     * Copy of the press; null means no gesture, and every handler except onDown then returns code
     * 0.
     */
    private MotionEvent downEvent = null;

    /**
     * Copy of the previous event, passed as the earlier point to onPinchScroll and onFling.
     */
    private MotionEvent lastEvent = null;
    /**
     * Copy of a first tap's up event, held while waiting to see whether a second tap follows.
     */
    private MotionEvent pendingEvent = null;
    /**
     * Two millimetres' worth; a move must exceed it in its larger axis before the press becomes a
     * drag.
     */
    private final int touchSlop;

    private int onDown(MotionEvent event) {
        if(this.downEvent != null) {
            this.downEvent.recycle();
        }
        this.downEvent = MotionEvent.obtain(event);

        // A press inside the previous press's window. If that press was already released (state
        // 5), this is the second tap: code 4 cancels the pending single tap without restarting the
        // timers.
        if(!this.tapTimeoutHandler.isReady()) {
            // second touch within the tap timeout
            if(this.state == 5) {
                this.tapTimeoutHandler.stopTimeout();
                this.state = 6;
                return 4;
            }
            this.tapTimeoutHandler.stopTimeout();
        }

        this.tapTimeoutHandler.startTimeout();
        this.longPressHandler.startLongPress();
        this.state = 1;
        return 1;
    }

    private int onMove(MotionEvent event) {
        int result = 0;

        if(this.downEvent == null) {
            return result;
        }

        boolean handled = false;
        if(this.state == 3) {
            handled = true;
            // result is 0 here and at most one branch sets it, so |= acts as assignment. dispatch
            // matches exact codes, so codes must never be combined.
            result |= 11;
        }
        else if(this.state == 4) {
            handled = true;
            result |= 7;
        }

        if(!handled) {
            TouchPoint p = new TouchPoint(this.downEvent);
            TouchPoint delta = p.deltaFrom(event);
            // Distance is the larger of |dx| and |dy|; for example, with touchSlop 20 a move of
            // (15, 25) is a drag because 25 > 20.
            if(delta.getDistance() > this.touchSlop) {
                this.state = 4;
                if(this.lastEvent != null) {
                    this.lastEvent.recycle();
                }
                // Seeding lastEvent with the press makes the first onPinchScroll measure from
                // where the finger went down.
                this.lastEvent = MotionEvent.obtain(this.downEvent);
                result |= 7;
            }
            else if(event.getEventTime() - event.getDownTime() >= 1000) {
                this.state = 2;
                result |= 6;
            }
        }

        return result;
    }

    private int onPointerDown(MotionEvent event) {
        int result = 0;
        if(this.downEvent == null) {
            return result;
        }

        // State changes only with exactly two pointers; otherwise code 0 goes to onTouchStart.
        if(TwoPointerTracker.isTwoPointer(event)) {
            result = 10;
            this.state = 3;
        }

        return result;
    }

    private int onPointerUp(MotionEvent event) {
        int result = 0;
        if(this.downEvent == null) {
            return result;
        }

        if(this.state == 3) {
            result = 12;
        }

        return result;
    }

    private int onUp(MotionEvent event) {
        if(this.downEvent == null) {
            return 0;
        }

        int result = 0;
        if(this.state == 2) {
            this.state = 7;
            result |= 6;
        }
        else if(this.state == 3) {
            this.state = 7;
            result |= 13;
        }
        else {
            TouchPoint p = new TouchPoint(this.downEvent);
            TouchPoint delta = p.deltaFrom(event);
            long delay = event.getEventTime() - event.getDownTime();
            if(this.state == 4) {
                // For example, with maxTapDistance 110, a 150 px drag lasting 180 ms is a swipe;
                // the same drag over 300 ms is a fling.
                if(delta.getDistance() >= this.maxTapDistance && delay <= 200) {
                    this.state = 7;
                    result |= 9;
                }
                else {
                    this.state = 7;
                    result |= 8;
                }
            }
            else if(this.state == 6) {
                this.state = 7;
                result |= 5;
            }
            else if(this.tapTimeoutHandler.isReady()) {
                this.state = 7;
                result |= 3;
            }
            else {
                // The tap is deferred until either a second press in onDown or the window's end in
                // TapTimeoutHandler.
                this.state = 5;
                this.pendingEvent = MotionEvent.obtain(event);
                result |= 2;
            }
        }

        return result;
    }

    /**
     * Phase: 0 idle, 1 pressed, 2 long press, 3 two pointers, 4 dragging, 5 first tap released, 6
     * second press, 7 finished.
     */
    private int state = 0;

    /**
     * Handler's no-argument constructor binds to the current thread's Looper. The detector must
     * therefore be built on a Looper thread, and its timers fire there.
     */
    public TouchGestureDetector(BookView bookView)  {
        this.tapTimeoutHandler = new TapTimeoutHandler();
        this.longPressHandler = new LongPressHandler();
        float inch = bookView.getInch();
        // Dividing by 25.4 mm per inch gives a per-millimetre figure. For example, getInch() of
        // 254 gives about 10, so touchSlop is about 20 and maxTapDistance about 110 after
        // truncation.
        float mm = inch / 25.4f;
        this.touchSlop = (int)(mm * 2);
        this.maxTapDistance = (int)(mm * 11);
    }

	/**
	 * Entry point from the view. Every event goes through handleTouch, which a subclass may
	 * override to refuse it (returning false) before the state machine sees it.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return this.handleTouch(event);
	}

	/**
	 * Masking with ACTION_MASK drops the pointer index from the action. Every event is consumed so the
	 * view keeps receiving the rest of the gesture.
	 */
	public boolean handleTouch(MotionEvent event) {
        int action = 0;
        switch(event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            action = this.onDown(event);
            break;
        case MotionEvent.ACTION_UP:
            action = this.onUp(event);
            break;
        case MotionEvent.ACTION_MOVE:
            action = this.onMove(event);
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            action = this.onPointerDown(event);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            action = this.onPointerUp(event);
            break;
        }

        // Code 0 is dispatched too, as onTouchStart.
        this.dispatch(action, event);
        return true;
    }

    private void dispatch(int action, MotionEvent event) {
        switch(action) {
        case 1: {
            this.onPressed(event);
            break;
        }
        case 2: {
            this.onReleased(event);
            break;
        }
        case 3: {
            this.onTap(event);
            break;
        }
        case 4: {
            this.onTapCancel(event);
            break;
        }
        case 5: {
            this.onDoubleTapDown(event);
            break;
        }
        case 6: {
            this.onLongPress(event);
            break;
        }
        case 7: {
            this.onPinchScroll(this.lastEvent, event);
            break;
        }
        case 8: {
            this.onFling(this.lastEvent, event);
            break;
        }
        case 9: {
            this.onSwipe(this.downEvent, event);
            break;
        }
        case 0: {
            this.onTouchStart(event);
            break;
        }
        case 10: {
            this.onMultiTouchDown(event);
            break;
        }
        case 11: {
            this.onPinchStart(event);
            break;
        }
        case 12: {
            this.onMultiTouchUp(event);
            break;
        }
        case 13: {
            this.onMultiTapEnd(event);
            break;
        }
        }

        // Callbacks above run first, so they see the old lastEvent. State 7 recycles the copies,
        // stops both timers and calls onReset.
        if(this.state == 7) {
            this.clearEvents();
            this.tapTimeoutHandler.stopTimeout();
            this.longPressHandler.cancelLongPress();
            this.onReset();
            return;
        }

        if(this.lastEvent != null) {
            this.lastEvent.recycle();
        }
        // A copy, since the framework may reuse the passed event after this returns.
        this.lastEvent = MotionEvent.obtain(event);
    }

    /**
     * Leaves the timers running; callers stop them separately.
     */
    private void clearEvents() {
        if(this.pendingEvent != null) {
            this.pendingEvent.recycle();
            this.pendingEvent = null;
        }

        if(this.downEvent != null) {
            this.downEvent.recycle();
            this.downEvent = null;
        }

        if(this.lastEvent != null) {
            this.lastEvent.recycle();
            this.lastEvent = null;
        }

        this.state = 0;
    }

    public abstract void onTapCancel(MotionEvent event);

    public abstract void onDoubleTapDown(MotionEvent event);

    public abstract void onPressed(MotionEvent event);

    public abstract void onLongPress(MotionEvent event);

    public abstract void onTouchStart(MotionEvent event);

    public abstract void onMultiTapEnd(MotionEvent event);

    public abstract void onMultiTouchUp(MotionEvent event);

    public abstract void onMultiTouchDown(MotionEvent event);

    public abstract void onPinchStart(MotionEvent event);

    public abstract void onPinchScroll(MotionEvent previous, MotionEvent event);

    public abstract void onFling(MotionEvent previous, MotionEvent event);

    public abstract void onTap(MotionEvent event);

    public abstract void onReleased(MotionEvent event);

    public abstract void onSwipe(MotionEvent down, MotionEvent event);

    public abstract void onReset();

    public void cancel() {
        this.clearEvents();
        this.tapTimeoutHandler.stopTimeout();
        this.longPressHandler.cancelLongPress();
        this.onReset();
    }
}
