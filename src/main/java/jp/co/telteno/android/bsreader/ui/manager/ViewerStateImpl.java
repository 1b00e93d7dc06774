/*
 * Holds one snapshot of the viewer's input and navigation state: touch position, drag delta,
 * velocity, zoom, offsets and orientation, plus page, mode, book path, URL, post action, result
 * intent, timestamp and hotspot index. copyFrom overwrites this state from another one, and
 * accumulateFrom adds the drag and scroll deltas and multiplies the zoom. Both write the drag
 * delta and scroll offset element by element into this object's own arrays. They take position,
 * velocity, last position and offset by reference, so the two states then share those arrays.
 * After clearGestures nulls position, offset and scroll offset, the matching setters do nothing
 * until an array is assigned again.
 */
package jp.co.telteno.android.bsreader.ui.manager;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;
import jp.co.telteno.android.bsreader.viewer2.ViewerAction;
import jp.co.telteno.android.bsreader.viewer2.ViewerState;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.core.error.code.ErrorCode;

public class ViewerStateImpl implements ViewerState {
    private ViewerAction action;
    private MotionEvent currentEvent;
    //タッチ直下情報
    private float[] position;
    private float[] dragDelta;
    private float[] velocity;
    private float[] lastPosition;
    //for zooming
    private float zoom;
    private int[] offset;
    private float[] scrollOffset;
    private int orientation;
    private int touchId;
    {
    	position = new float[2];
    	dragDelta = new float[2];
    	velocity = new float[2];
    	lastPosition = new float[2];
    	zoom = 1.0f;
    	offset = new int[2];
    	scrollOffset = new float[2];
    	action = ViewerAction.NONE;
        orientation = Configuration.ORIENTATION_UNDEFINED;
        touchId = -1;
    }

    /**
     * Marks page, mode and hotspot as unset with -1; reset later restores the same values except
     * the hotspot index, which reset leaves alone.
     */
    public ViewerStateImpl(){
        mode = -1;
        pageNumber = -1;
        postAction = null;
        bookPath = null;
        url =null;
        timestamp = 0;
        hotspotIndex = -1;
    }

    private Intent resultIntent;

    private int mode;

    private int pageNumber;//ページNo

    private PostAction postAction;

    private String bookPath;
    private String url;

    private long timestamp;

    private int hotspotIndex;

    public long getTimestamp(){return timestamp;}
    /**
     * Only the data intent is kept; type and resultCode are ignored.
     */
    public void setResultIntent(int type, int resultCode, Intent data){ resultIntent = data;}
    public void setPageNumber(int value){ pageNumber = value; }
    public int getHotspotIndex() { return hotspotIndex; }
    public void setBookPath(final String value){ bookPath = value; }
    public int getPageNumber(){ return pageNumber;}
    /**
     * Rejects null with PARAM_MOTIONEVENT_UI and stores a copy from MotionEvent.obtain, so the
     * caller may recycle its own event; any failure while copying is rethrown under the same error
     * code.
     */
    public void setCurrentEvent(MotionEvent ev) throws CodedException {
        if(null == ev){
            throw new CodedException(ErrorCode.PARAM_MOTIONEVENT_UI);
        }
        try{
            currentEvent = MotionEvent.obtain(ev);
        }catch(Exception e){
            throw new CodedException(e,ErrorCode.PARAM_MOTIONEVENT_UI);
        }
    }
    public ViewerAction getAction(){ return action;}
    public void setUrl(String url){ this.url = url;}

    @Override
    public void copyFrom(ViewerState state) {
        // A null source leaves this state unchanged; the hotspot index is never copied.
        if(null == state) return;
        action = state.getAction();
        currentEvent = state.getCurrentEvent();
        // Takes the array the source returns, so later setPosition calls on either state change
        // both.
        position = state.getPosition();
        float[] arr = state.getDragDelta();
        // Copies into this object's own array only when both arrays hold at least two values;
        // otherwise the previous delta stays.
        if(null != dragDelta && null != arr && dragDelta.length >= 2 && arr.length >= 2){
            dragDelta[0] = arr[0];
            dragDelta[1] = arr[1];
        }
        velocity = state.getVelocity();
        lastPosition = state.getLastPosition();
        zoom = state.getZoom();
        offset = state.getOffset();
        arr = state.getScrollOffset();
        // Same guard as the drag delta; after clearGestures scrollOffset is null here, so the
        // source's scroll offset is skipped.
        if(null != scrollOffset && null != arr && scrollOffset.length >= 2 && arr.length >= 2){
            scrollOffset[0] = arr[0];
            scrollOffset[1] = arr[1];
        }
        resultIntent = state.getResultIntent();
        orientation = state.getOrientation();
        touchId = state.getTouchId();
        mode = state.getMode();
        pageNumber = state.getPageNumber();
        postAction = state.getPostAction();
        bookPath = state.getBookPath();
        url = state.getUrl();
        timestamp = state.getTimestamp();
    }

    @Override
    public void setOffset(int offsetX, int offsetY) {
        // Requires exactly two slots; after clearGestures offset is null and the call is ignored.
        if(null != offset && 2 == offset.length){
            offset[0] = offsetX;
            offset[1] = offsetY;
        }
    }

    @Override
    public int[] getOffset() {
        return offset;
    }

    @Override
    public void setPostAction(PostAction postAction) {
        this.postAction = postAction;
    }

    /**
     * Returns fields to their construction values, but drag delta, velocity, current event and
     * hotspot index are left as they are, and arrays nulled by clearGestures stay null.
     */
    public void reset(){
        action = ViewerAction.NONE;
        if(null != position && 2 == position.length){
            position[0] = 0.0f;
            position[1] = 0.0f;
        }
        if(null != lastPosition && 2 == lastPosition.length){
            lastPosition[0] = 0.0f;
            lastPosition[1] = 0.0f;
        }
        zoom = 1.0f;
        if(null != offset && 2 == offset.length){
            offset[0] = 0;
            offset[1] = 0;
        }
        // Unlike the other arrays, scroll offset is zeroed at whatever length it has.
        if(null != scrollOffset){
            for(int i = 0; i < scrollOffset.length; i++){
                scrollOffset[i] = 0.0f;
            }
        }
        resultIntent = null;
        orientation = Configuration.ORIENTATION_UNDEFINED;
        touchId = -1;
        mode = -1;
        pageNumber = -1;
        postAction = null;
        bookPath = null;
        url = null;
        timestamp = 0;
    }

    @Override
    public float[] getLastPosition() {
        return lastPosition;
    }

    @Override
    public void setMode(int key) {
        mode = key;
    }

    /**
     * Afterward getPosition, getOffset and getScrollOffset return null; the drag delta array is
     * kept and zeroed in place.
     */
    public void clearGestures(){
        position = null;
        clearDelta();
        offset = null;
        scrollOffset = null;
        zoom = 1.0f;
        touchId = -1;
    }

    public void clearDelta(){
        // dragDelta is never reassigned in this class, so it is always the two-slot array from the
        // initializer.
        if(null != dragDelta){
            dragDelta[0] = 0.0f;
            dragDelta[1] = 0.0f;
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Intent getResultIntent(){
        return resultIntent;
    }

    public void setAction(ViewerAction action) {
        this.action = action;
    }

    public float[] getVelocity() {
        return velocity;
    }

    public void setPosition(float x, float y) {
        if(null != position && 2 == position.length){
            position[0] = x;
            position[1] = y;
        }
    }

    public void setHotspotIndex(int hotspotIndex) {
        this.hotspotIndex = hotspotIndex;
    }

    /**
     * Works like copyFrom, but deltas add up: a drag delta of (3, 4) plus a source delta of (1,
     * -2) becomes (4, 2).
     */
    @Override
    public void accumulateFrom(ViewerState stateImpl) {
        if(null == stateImpl) return;
        action = stateImpl.getAction();
        currentEvent = stateImpl.getCurrentEvent();
        position = stateImpl.getPosition();
        float[] arr = stateImpl.getDragDelta();
        if(null != dragDelta && null != arr && dragDelta.length >= 2 && arr.length >= 2){
            dragDelta[0] += arr[0];
            dragDelta[1] += arr[1];
        }
        velocity = stateImpl.getVelocity();
        lastPosition = stateImpl.getLastPosition();
        // Zoom factors multiply: 1.5 times a source zoom of 2.0 gives 3.0, and a source zoom of
        // 1.0 leaves it unchanged.
        zoom *= stateImpl.getZoom();
        offset = stateImpl.getOffset();
        arr = stateImpl.getScrollOffset();
        if(null != scrollOffset && null != arr && scrollOffset.length >= 2 && arr.length >= 2){
            scrollOffset[0] += arr[0];
            scrollOffset[1] += arr[1];
        }
        resultIntent = stateImpl.getResultIntent();
        orientation = stateImpl.getOrientation();
        touchId = stateImpl.getTouchId();
        mode = stateImpl.getMode();
        pageNumber = stateImpl.getPageNumber();
        postAction = stateImpl.getPostAction();
        bookPath = stateImpl.getBookPath();
        url = stateImpl.getUrl();
        timestamp = stateImpl.getTimestamp();
    }

    public MotionEvent getCurrentEvent() {
        return currentEvent;
    }

    public float getZoom() {
        return zoom;
    }

    @Override
    public void setOrientation(int value) {
        orientation = value;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public float[] getDragDelta() {
        return dragDelta;
    }

    @Override
    public int getTouchId() {
        return touchId;
    }

    public PostAction getPostAction() {
        return postAction;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    @Override
    public float getDragDeltaX() {
        // Returns 0 only if dragDelta were null, which no method here causes.
        if(null != dragDelta){
            return dragDelta[0];
        }
        return 0.0f;
    }

    public String getUrl() {
        return url;
    }

    public String getBookPath() {
        return bookPath;
    }

    @Override
    public void setScrollOffset(float x, float y) {
        // Ignored after clearGestures, since nothing here allocates scrollOffset again.
        if (null != scrollOffset && 2 == scrollOffset.length) {
            scrollOffset[0] = x;
            scrollOffset[1] = y;
        }
    }

    public int getMode() {
        return mode;
    }

    @Override
    public float getDragDeltaY() {
        if(null != dragDelta){
            return dragDelta[1];
        }
        return 0.0f;
    }

    public float[] getPosition() {
        return position;
    }

    @Override
    public void setDragDelta(float x, float y) {
        // Has no length check and relies on the two-slot array from the initializer.
        if (null != dragDelta) {
            dragDelta[0] = x;
            dragDelta[1] = y;
        }
    }

    @Override
    public void setTouchId(int touchId) { this.touchId = touchId; }

    @Override
    public float[] getScrollOffset() {
        return scrollOffset;
    }
}
