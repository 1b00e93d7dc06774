package jp.co.telteno.android.bsreader.viewer2;

import android.content.Intent;
import android.view.MotionEvent;
import jp.co.telteno.android.bsreader.exception.CodedException;

/**
 * States of the viewer
 */
public interface ViewerState {

    /**
     * What the viewer does after the current book is left.
     */
    public enum PostAction{
        APP_EXIT,
        NEXTBOOK,
        URL_JUMP,
    }

    /** Copies every value except the hotspot index from the given state. */
    public void copyFrom(ViewerState state);

    /** Adds the drag delta and scroll offset, multiplies the zoom and copies the other values of the given state. */
    public void accumulateFrom(ViewerState state);

    public Intent getResultIntent();

    public void setResultIntent(int type, int resultCode, Intent data);

    public int getOrientation();

    public void setOrientation(int value);

    public float[] getLastPosition();

    public MotionEvent getCurrentEvent() ;

    /**
     * A null event throws CodedException; the stored event is a copy of the one passed.
     */
    public void setCurrentEvent(MotionEvent ev) throws CodedException ;

    public int getTouchId();

    public void setTouchId(int touchId);

    public int[] getOffset();

    public void setOffset(int offsetX, int offsetY) ;

    public float getZoom() ;

    public void setZoom(float zoom);

    public float[] getVelocity();

    public float[] getPosition();

    public void setPosition(float x, float y) ;

    public float[] getDragDelta();

    public void setDragDelta(float x, float y);

    public float getDragDeltaX();

    public float getDragDeltaY() ;

    public int getHotspotIndex() ;

    public void setHotspotIndex(int hotspotIndex);

    public float[] getScrollOffset() ;

    public void setScrollOffset(float x, float y);

    /**ブックパス*/
    public String getBookPath() ;

    /**ブックパス*/
    public void setBookPath(String url) ;

    public int getPageNumber() ;

    public void setPageNumber(int pageNumber) ;

    public int getMode() ;

    public void setMode(int key) ;

    public String getUrl() ;

    public void setUrl(String url) ;

    public PostAction getPostAction() ;

    public void setPostAction(PostAction postAction) ;

    /**タイムスタンプ*/
    public long getTimestamp();

    /**タイムスタンプ*/
    public void setTimestamp(long timestamp) ;

    /**アクション*/
    public ViewerAction getAction();

    /**アクション*/
    public void setAction(ViewerAction action) ;

    /**
     * In ViewerStateImpl this restores the defaults but keeps the hotspot index, drag delta and
     * velocity, and cannot refill arrays nulled by clearGestures.
     */
    public void reset();

    /** Drops position, offset and scroll offset, clears the drag delta and resets zoom and touch id. */
    public void clearGestures();
}
