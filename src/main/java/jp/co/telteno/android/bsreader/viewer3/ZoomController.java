/*
 * Runs the page zoom mode. initZoomLevels builds eleven preset scales and the on-screen zoom-in
 * and zoom-out button rectangles. runZoomLoop then pushes process 36 and polls every 40 ms,
 * stepping the scale on keys 0x67 and 0x68 and leaving on other listed keys or the BACK menu
 * command. Stepping shifts pagePos so the zoom stays centred and hands the new scale to the page
 * renderer. Touches on the buttons become codes 0x15 and 0x16 passed to the view, and
 * drawZoomButtons shows the buttons greyed out at either limit.
 */
package jp.co.telteno.android.bsreader.viewer3;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.gesture.ViewerGestureHandler;
import jp.co.telteno.android.bsreader.gesture.TouchPoint;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.labels.ViewerImageId;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;

public class ZoomController implements HeaderTables {
    private BookView view = null;
    private DisplayLayout state = null;
   	private PageRenderer pageRenderer = null;
   	private ViewerGestureHandler gestureHandler = null;
   	
   	/**
   	 * Current zoom percentage; zoomStep changes it and drawZoomButtons compares it with the
   	 * limits.
   	 */
   	private int scale;
   	private int maxScale;
   	private int minScale;
   	/**
   	 * This array and the ones for lastRect, canvasRect and displayRect are replaced by arrays from
   	 * the renderer or layout in initZoomLevels, so those objects are what get changed afterwards.
   	 */
   	private int pagePos[] = new int[2];
   	private int lastRect[] = new int[4];
   	
   	private int displayRect[] = new int[4];
   	private int canvasRect[] = new int[4];
   	/**
   	 * x, y, width and height of the zoom-in button; altOffsets is the zoom-out button.
   	 */
   	private int offsets[] = new int[4];
   	private int altOffsets[] = new int[4];
   	/**
   	 * Index 0 is always minScale and index 10 is always maxScale once initZoomLevels has run.
   	 */
   	private int zoomLevels[] = new int[11];
   	
    public ZoomController( BookView view ) {
   		this.view = view;
   		this.state = view.screenState;
   		this.pageRenderer = view.mainPageView;
   		this.gestureHandler = view.gestureHandler;
   		
   	}

    private void zoomStep( int sign )
	{
		int baseScale = scale;
		int index = 0;

		// find the highest preset level not above the current scale
		while( index < zoomLevels.length && zoomLevels[index] <= scale ) ++index;
		if( index == 0 || index > zoomLevels.length) return;
		--index;

		if( sign == -1 )
		{
			// Skip presets equal to the current scale so stepping down always lowers it.
			while( index > 1 && zoomLevels[index - 1] >= baseScale ) --index;
			// Reached only when the scale equals the lowest preset, and it keeps the scale at
			// zoomLevels[0].
			if( index == 0 ) ++index;
			scale = zoomLevels[index - 1];
		}
		else if( sign == +1 ){
			// The caller must keep the scale below zoomLevels[10]; at the top preset index + 1
			// would be 11 and go out of bounds.
			scale = zoomLevels[index + 1];
		}else return;

		// Moves the page position by half the size change so the view centre stays in place.
		shiftOffsetWide( pagePos, displayRect, baseScale, scale );

		// lastRect is refreshed only if the pageRenderer accepts the new scale, but scale itself has
		// already changed either way.
		if(fitsInside( pagePos, scale ) )
    	{
    		ByteReader.applyCeilRectScale( lastRect, displayRect, scale, 0 );
    	}
	}

	// 3: scale-down button hit, 2: scale-up button hit, 0: none
	private int classifyInput( TouchPoint input )
	{
		// The zoom-out area is tested first, so a touch inside both rectangles counts as zoom-out.
		if( input.containsAligned( altOffsets, canvasRect, 0x10 ) )
        {
    		return 3;
		}
    	else if( input.containsAligned( offsets, canvasRect, 0x10 ) )
        {
    		return 2;
		}
    	return 0;
	}

	private boolean fitsInside( int [] pos, int scale ){
		if( pageRenderer.setScale( pos, scale ) == false ){
				return false;
		}return true;
	}

	private int currentProcSp() {
	   return view.getProcSP();
	}


    public static void shiftOffsetWide( int a[], int b[], int az, int bz )
	{
		int [] pos1 = new int[4];
		int [] pos2 = new int[4];

		ByteReader.applyCeilRectScale( pos1, b, az, 0 );
		ByteReader.applyCeilRectScale( pos2, b, bz, 0 );

		int sx = pos1[2] - pos2[2];
		int sy = pos1[3] - pos2[3];

		// Integer division truncates toward zero, so a difference of -81 shifts by -40.
		sx /= 2;
		sy /= 2;

		a[0] += sx;
		a[1] += sy;
	}
	
	/**
	 * Unlike shiftOffsetWide, the whole difference between the two scaled points is applied, not
	 * half of it.
	 */
	public static void shiftOffsetNarrow( int a[], int b[], int az, int bz )
	{
		int [] pos1 = new int[2];
		int [] pos2 = new int[2];

		ByteReader.applyCeilPointScale( pos1, b, az, 0 );
		ByteReader.applyCeilPointScale( pos2, b, bz, 0 );

		int sx = pos1[0] - pos2[0];
		int sy = pos1[1] - pos2[1];

		a[0] += sx;
		a[1] += sy;
	}
	
	public static void moveAndRestore( int a[], int b[], int az, int bz )
	{
		int [] prev = new int[2];
		ByteReader.copyPoint( prev, a );

		shiftOffsetWide( prev, b, az, bz );
		ByteReader.applyRectScale( a, a, az, 0 );
		ByteReader.applyCeilRectScale( a, a, bz, 0 );

		// Only the position comes from the shifted copy; whatever the rectangle scaling wrote into
		// a[0] and a[1] is overwritten.
		a[0] = prev[0];
		a[1] = prev[1];
	}
	
	private boolean isActionPending( int pos ) {
		return view.isProcessDone( pos );
	}

	private boolean isDragging() {
		return view.isUpdating();
	}

	private boolean handleKeyInput()
	{
		int keyCode = view.getKeyCode();
		boolean didResolve = false;

		switch (keyCode)
		{
			// These keys leave zoom mode. They store the scale as the view's default and set the
			// polled process slot to false, which ends runZoomLoop at its next check.
			case 0xc9:
			case 0xcd:
			case 0x65: case 0x66: case 0x69: {
				view.defaultScale = scale;
				setPosition( currentProcSp() - 1, false );
				didResolve = true;
			}break;
			case 0x67: {
				if( scale > minScale ){
					zoomStep( -1 );
					setUpdating( true );
				}
				didResolve = true;
			}break;
			case 0x68: {
				if( scale < maxScale ){
					zoomStep( +1 );
					setUpdating( true );
				}
				didResolve = true;
			}break;
		}

		// The key code is reset on every call, even for unlisted keys, so each key press is acted
		// on once.
		refreshView();

		return didResolve;
	}
	
	private boolean dispatchAction( int action ) {
		return view.handleKey( action );
	}

	private void handleOptionMenu()
	{
		int result = view.getActionOptionMenuCode();

		if( result < 0 ) return;

		// result indexes MenuCommand.values(); only BACK acts, and every other command is simply
		// cleared below.
		switch( MenuCommand.values()[result] )
		{
			case BACK:
			{
				view.defaultScale = scale;
				setPosition( currentProcSp() - 1, false );
			}break;
		}
		
		view.clearActionOptionMenuCode();
	}

	private void finishInput() {
		view.invalidateView();
	}
	
	private void refreshView() {
		view.resetKeyCode();
	}

	
	private void setPosition( int spy, boolean preserve ) {
		view.setProcessDone( spy, preserve );
	}

	private void setUpdating( boolean update ) {
		view.setUpdate( update );
	}


	private int getInputCode( TouchPoint input )
	{
		int code = classifyInput( input );
		
		switch( code ){
		case 3:
			// A zoom-out button hit becomes 0x15 and a zoom-in hit becomes 0x16.
			code = 0x15;
			break;
		case 2:
			code = 0x16;
			break;
		default:
			code = 0;
			break;
		}
		
		return code;
	}

    public boolean finishZoom() {
       	pageRenderer.releaseBuffers();
        
		return true;
	}

	public boolean hasZoomInput( TouchPoint input ){
		if( classifyInput( input ) == 0 ){
			return false;
		}
		return true;
	}

	public void drawZoomButtons( CanvasPainter canvas, int xOffset )
	{
		ByteReader.drawTileLayer( null, state.baseBitmap, null, canvas, displayRect, canvasRect, true );

		int a = ViewerImageId.RS_SCALE_UP_ON.ordinal();
		int b = ViewerImageId.RS_SCALE_DOWN_ON.ordinal();

		// At either limit the matching button switches to its OFF image.
		if( scale == maxScale ) 
			a = ViewerImageId.RS_SCALE_UP_OFF.ordinal();
		if( scale == minScale )
			b = ViewerImageId.RS_SCALE_DOWN_OFF.ordinal();

		int levels;

		// Row 1 images are used only for spread books where both button images exist in that row;
		// otherwise row 0 is used.
		if( view.bookData.isSpread() && ( state.gridBuffers[1][a] != null ) && ( state .gridBuffers[1][b] != null ) )
			levels = 1;
		else
			levels = 0;

		if( isActionPending( currentProcSp() - 1 ) )
		{
			ByteReader.drawImageAligned( canvas, state.gridBuffers[levels][a], offsets[0], offsets[1], 0x10, canvasRect[0], canvasRect[1], true );
			ByteReader.drawImageAligned( canvas, state.gridBuffers[levels][b], altOffsets[0], altOffsets[1], 0x10, canvasRect[0], canvasRect[1], true );
		}
	}

	public boolean runZoomLoop()
	{
		if( initZoomLevels() == false ) {
            return false;
		}
        
    	// Paired with popProcess at the end; both run even when the sleep is interrupted.
    	view.pushProcess( 36 );
       	
        setUpdating( true );
        finishInput();

		try{
			setPosition( currentProcSp() - 1, true );
			while( isActionPending( currentProcSp() -1 ))
			{
				gestureHandler.stateFlags.setRunning( true );

				// While the pageRenderer is busy or a drag is active, no input is read on this pass.
				if( pageRenderer.handleTick() || isDragging() )
				{
					gestureHandler.stateFlags.setRunning( false );
					Thread.sleep( 40L );
					continue;
				}

				pageRenderer.decodeChunk( true );
				
				// Keys are handled before the menu, so either one may end the loop, which the next
				// check picks up.
				handleKeyInput();
				handleOptionMenu();

				if( isActionPending( currentProcSp() - 1 ) == false )
                {
                	setUpdating( false );
					break;
				}

				if( isDragging() )
                {
            		finishInput();
				}

				gestureHandler.stateFlags.setRunning( false );
				Thread.sleep( 40L );
			}
		}
		catch( InterruptedException e ){}

		finishZoom();
		view.popProcess();
        return true;
	}
	
	public boolean initZoomLevels(){
		scale = pageRenderer.getZoomLevel();
		canvasRect = state.getDrawRect();
		displayRect = state.getClipRect();
		lastRect = pageRenderer.getViewBounds();
		int pageRef = pageRenderer.getActiveIndex();
		pagePos = pageRenderer.getPagePosition( pageRef );
		int currentScale = state.getScalePercent();

		int d;
		maxScale = view.getScaleMAX();
		minScale = view.getScaleMIN();
		        
		ByteReader.clearInts( zoomLevels );

		// levels 1-4 step down from the current scale, 5-9 step up to the maximum
		d = (int)( (currentScale - minScale) / 5.0f );
		// A floor of 10 can push lower levels below minScale; those are clamped, which can leave
		// several levels equal to minScale.
		d = (d < 10) ? 10 : d;

		for( int i = 4; i > 0; --i ){
			zoomLevels[i] = currentScale - (5 - i) * d;
			if( zoomLevels[i] < minScale ) zoomLevels[i] = minScale;
		}

        // This step has no floor, so when the current scale equals maxScale all of levels 5-9
        // equal the current scale.
        d = (int)( (maxScale - currentScale) / 5.0f );

        for( int i = 0; i < 5; ++i ){
        	zoomLevels[5 + i] = currentScale + i * d;
        }
		
        zoomLevels[0] = minScale;
        zoomLevels[10] = maxScale;
		try
        {
			int levels;
			if( view.bookData.isSpread() && state.gridBuffers[1][ViewerImageId.RS_SCALE_UP_ON.ordinal()] != null )
				levels = 1;
			else
				levels = 0;
			
			int sx = state.gridBuffers[levels][ViewerImageId.RS_SCALE_UP_ON.ordinal()].getWidth();
			int sy = state.gridBuffers[levels][ViewerImageId.RS_SCALE_UP_ON.ordinal()].getHeight();
			
			// The zoom-in button sits at the right edge of the drawing area.
			offsets[0] = canvasRect[2] - sx;
			offsets[2] = sx;
			offsets[3] = sy;
			
			if( view.bookData.isSpread() )
	        {
				// For spreads the buttons stack at the top right, with zoom-out directly below
				// zoom-in. Otherwise zoom-in sits at the bottom right with zoom-out just to its
				// left.
				offsets[1] = sy;
				
				ByteReader.copyRect( altOffsets, offsets );
				altOffsets[1] += sy;
			}else{
				offsets[1] = canvasRect[3] - sy;
			
				ByteReader.copyRect( altOffsets, offsets );
				altOffsets[0] -= sx;
			}
		}catch( NullPointerException e ){}
		
		return true;
	}

	public boolean processInput( TouchPoint input )
	{
		int code = getInputCode( input );
		boolean didResolve = false;

		if( code != 0 ) {
			// The view's result is ignored; a button hit always reports true.
			dispatchAction( code );
			didResolve = true;
		}
		
		return didResolve;
	}

	public int getZoomCode( TouchPoint input )
	{
		int code;
		
		if( ( code = getInputCode( input ) ) != 0 ) {
			return code;
		}

		// With no button hit, the ZOOM command's code is returned instead of zero.
		return MenuCommand.ZOOM.getCode();
	}


	
}
