/*
 * Shows one page of the book as a scrollable picture made of decoded bitmap tiles, and runs its
 * own input loop until the user leaves. loadPage reads and descrambles the page record.
 * parsePageHeader takes the initial scroll position, content size and tile list from it. drawPage
 * composites the tiles under the scroll window into a thumb bitmap before copying or scaling it to
 * the base canvas. showPage pushes a process, then polls, passing keys to handleKeyInput and menu
 * codes to handleMenuAction; either can clear the process flag, which ends the loop and leads to
 * teardown.
 */
package jp.co.telteno.android.bsreader.viewer;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.PageTable;
import jp.co.telteno.android.bsreader.dialog.ScrambleDecoder;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.links.StateFlags;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;

public class PageViewer implements HeaderTables
{
	private BookView host = null;
	private DisplayLayout pageData = null;
	private StateFlags stateFlags = null;
	/**
	 * Filled from the screen state in the constructor; in pageRect, indexes 2 and 3 are the width
	 * and height that scrolling compares with scrollMax.
	 */
	private int[] viewRect = new int[4];
	private int[] pageRect = new int[4];
	private byte[] pageBytes = null;
	/**
	 * Top-left corner of the visible window in page coordinates; it can be negative when the
	 * content is smaller than the page.
	 */
	private int[] scrollOffset = new int[2];
	/**
	 * Width and height of the page content, read from the page header.
	 */
	private int[] scrollMax = new int[2];

	/**
	 * entryX through entryHeight run parallel to the tile bitmaps, one slot per tile.
	 */
	private int entryCount;
	private int[] entryX = null;
	private int[] entryY = null;
	private int[] entryWidth = null;
	private int[] entryHeight = null;
	/**
	 * Scale percentage from the screen state; when classifyScale of it returns 3, scaled drawing
	 * is used.
	 */
	private int displayMode = 100;
	private ReaderEngine controller = null;

	public PageViewer( BookView owner, ReaderEngine pageEngine )
	{
		host = owner;
		pageData = host.screenState;
		stateFlags = host.gestureHandler.stateFlags;
		pageData.copyRects( pageRect, viewRect, new int[4] );

		displayMode = host.screenState.getScalePercent();

		controller = pageEngine;
	}

	/**
	 * A result other than -1 means a dialog took this tick; when the dialog index is 9, the
	 * current process is also ended, which closes the page loop.
	 */
	private boolean dismissDialogIfOpen() {
		if( host.dialogHandler.handleDialogResult() != -1 ) {
			if( host.getDialogIndex() == 9 )
				host.setProcessDone( host.getProcSP()-1, false );
			return true;
		}
		return false;
	}

	private void drawPage( CanvasPainter cp, boolean force )
	{
		int[] clip = new int[4];
		int scaleMode = ByteReader.classifyScale( displayMode );
		// In scale mode 3 the compositing area is the page rect scaled by displayMode; otherwise
		// it is the page rect itself.
		if( scaleMode == 3 )
			ByteReader.applyCeilRectScale( clip, pageRect, displayMode, scaleMode );
		else
			ByteReader.copyRect( clip, pageRect );

		DisplayLayout pd = pageData;
		// The thumb bitmap and its painter are made once, sized from the clip at that time, and
		// reused for later draws.
		if( pd.thumbBitmap == null || pd.thumbCanvas == null ) {
			pd.thumbBitmap = BitmapImage.createBlank( clip[2], clip[3] );
			pd.thumbCanvas = pd.thumbBitmap.getPainter();
		}
		
		ByteReader.drawFilledRect( null, cp, 0xFFFFFF, pageRect, viewRect, force );
		ByteReader.drawFilledRect( null, pd.thumbCanvas, 0xFFFFFF, clip, clip, force );

		int[] layoutRect = new int[4];
		int[] rect2 = new int[4];
		int[] clipLeft = new int[4];
		// clipLeft is the scroll window in page coordinates: origin at the scroll offset, size of
		// the clip.
		ByteReader.setRect( clipLeft, scrollOffset[0], scrollOffset[1], clip[2], clip[3] );
		for( int i = 0; i < entryCount; i++ )
		{
			ByteReader.setRect( layoutRect, entryX[i], entryY[i], entryWidth[i], entryHeight[i] );
			if( ByteReader.intersectRect( rect2, clipLeft, layoutRect ) )
			{
				// layoutRect becomes the source offset inside the tile and rect2 the target inside
				// the thumb: with the window at x 80 and a tile at x 64, drawing starts 16 pixels
				// into the tile and lands at x 0.
				layoutRect[0] = rect2[0] - layoutRect[0];
				layoutRect[1] = rect2[1] - layoutRect[1];

				layoutRect[2] = rect2[2];
				layoutRect[3] = rect2[3];
				rect2[0] -= scrollOffset[0];
				rect2[1] -= scrollOffset[1];

				pd = pageData;
				ByteReader.drawTileLayer( layoutRect, pd.tileBuffers[i], rect2, pd.thumbCanvas, clip, clip, false );
			}
		}

		if( ByteReader.classifyScale( displayMode ) == 3 )
		{
			int[] thumbPoint = new int[2];
			// Unless forced, the scaled copy starts at 0,0 rather than at the view's origin.
			if( force )
				ByteReader.setPoint( thumbPoint, viewRect[0], viewRect[1] );

			boolean fineScroll = host.gestureHandler.stateFlags.isBlocked();
			ByteReader.drawBitmapRegion( cp, pd.thumbBitmap, thumbPoint, clip, pageRect, displayMode, fineScroll );
		}
		else
			ByteReader.drawTileLayer( null, pd.thumbBitmap, null, cp, clip, viewRect, force );
	}

	/**
	 * Clears the parsed tile list and releases the tile bitmaps, then copies the side bitmap,
	 * saved by loadPage before drawing, back over the base canvas.
	 */
	private void resetPage() {
		entryCount = 0;
		pageBytes = null;
		entryX = null;
		entryY = null;
		entryWidth = null;
		entryHeight = null;
		ByteReader.releaseLayers( pageData.tileBuffers );
		pageData.tileBuffers = null;
		ByteReader.drawTileLayer( null, pageData.sideBitmap, null, pageData.baseCanvas, pageRect, viewRect, false );
	}

	/**
	 * Each arrow key moves 16 pixels along its axis, only when the content is larger than the page
	 * there, and clamps to the range 0 to content size minus page size. For example, content
	 * height 300, page 200 and offset 90 give 106 after down, clamped to 100. The key code is
	 * always cleared, and handled codes return true even when nothing moved.
	 */
	private boolean handleKeyInput()
	{
		boolean redrawRequested = false;
		switch( host.getKeyCode() )
		{
		case 101: // up
			if( scrollMax[1] > pageRect[3] && scrollOffset[1] > 0 )
			{
				scrollOffset[1] -= 16;
				if( scrollOffset[1] < 0 )
					scrollOffset[1] = 0;
				drawPage( pageData.baseCanvas, false );
				host.setUpdate( true );
				redrawRequested = true;
				break;
			}
			redrawRequested = true;
			break;

		case 102: // down
			if( scrollMax[1] > pageRect[3] && scrollOffset[1] + pageRect[3] < scrollMax[1] )
			{
				scrollOffset[1] += 16;
				if( scrollOffset[1] + pageRect[3] > scrollMax[1] )
					scrollOffset[1] = scrollMax[1] - pageRect[3];
				drawPage( pageData.baseCanvas, false );
				host.setUpdate( true );
				redrawRequested = true;
				break;
			}
			redrawRequested = true;
			break;

		case 103: // left
			if( scrollMax[0] > pageRect[2] && scrollOffset[0] > 0 )
			{
				scrollOffset[0] -= 16;
				if( scrollOffset[0] < 0 )
					scrollOffset[0] = 0;
				drawPage( pageData.baseCanvas, false );
				host.setUpdate( true );
				redrawRequested = true;
				break;
			}
			redrawRequested = true;
			break;

		case 104: // right
			if( scrollMax[0] > pageRect[2] && scrollOffset[0] + pageRect[2] < scrollMax[0] )
			{
				scrollOffset[0] += 16;
				if( scrollOffset[0] + pageRect[2] > scrollMax[0] )
					scrollOffset[0] = scrollMax[0] - pageRect[2];
				drawPage( pageData.baseCanvas, false );
				host.setUpdate( true );
				redrawRequested = true;
				break;
			}
			redrawRequested = true;
			break;

		case 105: // close
			host.setProcessDone( host.getProcSP()-1, false );
			redrawRequested = true;
			break;
		}

		host.resetKeyCode();
		return redrawRequested;
	}

	private void handleMenuAction() {
		int menuCommand = host.getActionOptionMenuCode();
		if( menuCommand < 0 )
			return;

		// The command code is used as an ordinal of MenuCommand, so it must be in range. BACK ends
		// the process and refreshes, then still reaches the controller; the two move commands only
		// end the process and return.
		switch( MenuCommand.values()[menuCommand] )
		{
		case BACK:
			host.setProcessDone( host.getProcSP()-1, false );
			updateView();
			break;

		case MOVE_INDEX:
			host.setProcessDone( host.getProcSP()-1, false );
			return;

		case MOVE_BOOKMARK:
			host.setProcessDone( host.getProcSP()-1, false );
			return;
		}

		controller.handleOptionMenu();
	}

	private void updateView() {
		host.invalidateView();
	}

	/**
	 * page is counted after the contents pages, so the book's contents size is added to get the
	 * record number. Touch input is off while loading and is switched back on after both success
	 * and failure.
	 */
	private boolean loadPage( int page )
	{
		if( page < 0 || page >= host.subPageView.getTotalPages() )
			return false;

		host.gestureHandler.resetAndSetTouch( false );
		
		ContentsFile book = host.bookData;
		page += book.getContentsSize();

		int version = page;
		PageTable pageTable = null;
		
		// With a loader, findBoundary maps the record number to the version that names the file to
		// read.
		if( book.hasLoader() ) {
			pageTable = book.getSpecialPage();
			version = pageTable.findBoundary( page );
			pageTable.setVersion( version );
		}

		String strBlock = ByteReader.buildFileName( book.getViewerMode(), version, host.pageNavigator );
		host.streamController.reset();

		byte[] pageData;
		// A version's table is read from its file only the first time it is needed; without a
		// loader the whole file is the page data.
		if( book.hasLoader() ) {
			if( !pageTable.hasPage( version ) ) {
				pageTable.setTable( version, host.readData( strBlock, 528 ) );
				pageTable.setIndex( version );
			}
			pageData = pageTable.readRecord( page );
		}
		else {
			pageData = host.readData( strBlock, 528 );
		}
		
		this.pageBytes = pageData;
		if( pageData != null )
		{
			// Descrambling works in place and must come before the header is parsed.
			ScrambleDecoder.descramble( book, pageData, 0, 0, 3 );
			if( parsePageHeader() ) {
				DisplayLayout pd = this.pageData;
				// Saving the base bitmap onto the side canvas before drawing gives resetPage the
				// picture to restore.
				ByteReader.drawTileLayer( null, pd.baseBitmap, null, pd.sideCanvas, pageRect, viewRect, false );
				drawPage( pd.baseCanvas, false );
		        host.gestureHandler.resetAndSetTouch( true );
				return true;
			}
		}
		host.gestureHandler.resetAndSetTouch( true );
		return false;
	}

	/**
	 * Header layout: signed x and y scroll origin at 0 and 2, unsigned content width and height at
	 * 4 and 6, tile count byte at 8, tiles from 9. Values are little-endian for the wide format
	 * and big-endian otherwise.
	 */
	private boolean parsePageHeader()
	{
		if( host.subPageView.isWideFormat() )
		{
			scrollOffset[0] = ByteReader.readShortLE( pageBytes, 0 );
			scrollOffset[1] = ByteReader.readShortLE( pageBytes, 2 );
			scrollMax[0] = ByteReader.readUnsignedShortLE( pageBytes, 4 );
			scrollMax[1] = ByteReader.readUnsignedShortLE( pageBytes, 6 );
		}
		else
		{
			scrollOffset[0] = ByteReader.readShortBE( pageBytes, 0 );
			scrollOffset[1] = ByteReader.readShortBE( pageBytes, 2 );
			scrollMax[0] = ByteReader.readUnsignedShortBE( pageBytes, 4 );
			scrollMax[1] = ByteReader.readUnsignedShortBE( pageBytes, 6 );
		}

		// Content smaller than the page is centred with a negative offset: width 160 on a page 240
		// wide gives -40.
		if( scrollMax[0] < pageRect[2] )
			scrollOffset[0] = ( scrollMax[0] - pageRect[2] ) / 2;
		if( scrollMax[1] < pageRect[3] )
			scrollOffset[1] = ( scrollMax[1] - pageRect[3] ) / 2;

		int br = ByteReader.readUnsignedByte( pageBytes, 8 );

		int dest = 9;
		DisplayLayout pageData = this.pageData;
		entryCount = br;
		pageData.tileBuffers = new BitmapImage[br];
		entryX = new int[br];
		entryY = new int[br];
		entryWidth = new int[br];
		entryHeight = new int[br];
		
		for( int i = 0; i < entryCount; i++ )
		{
			// Each tile header holds x and y bytes in units of 8 pixels and a payload size, 4
			// bytes wide for a wide-format, terminal-matched book and 2 bytes otherwise.
			int headerSize = ( host.subPageView.isWideFormat() && host.bookData.isTerminalMatched() ) ? 6 : 4;
			if( dest > pageBytes.length - headerSize )
				return false;

			entryX[i] = ByteReader.readUnsignedByte( pageBytes, dest + 0 ) << 3;
			entryY[i] = ByteReader.readUnsignedByte( pageBytes, dest + 1 ) << 3;
			int size;
			if( host.subPageView.isWideFormat() ) {
				if( host.bookData.isTerminalMatched() ) {
					size = ByteReader.readIntLE( pageBytes, dest + 2 );
					dest += 6;
				} else {
					size = ByteReader.readUnsignedShortLE( pageBytes, dest + 2 );
					dest += 4;
				}
			} else {
				size = ByteReader.readUnsignedShortBE( pageBytes, dest + 2 );
				dest += 4;
			}

			// A size that overflows or runs past the buffer stops parsing with false, leaving
			// later tile slots empty; loadPage then fails and showPage resets the page.
			if( size < 0 || dest < 0 || size > pageBytes.length - dest )
				return false;

			try {
				System.gc();
				pageData.tileBuffers[i] = BitmapImage.decode( pageBytes, dest, size );
			} catch( Exception e ) {
				return false;
			}

			// Tile width and height come from the decoded bitmap, not from the header.
			entryWidth[i] = pageData.tileBuffers[i].getWidth();
			entryHeight[i] = pageData.tileBuffers[i].getHeight();
			dest += size;
		}

		return true;
	}

	/**
	 * Takes a new scroll position without clamping and redraws at once.
	 */
	public void setScrollOffset( int[] scrollPos )
	{
		ByteReader.copyPoint( scrollOffset, scrollPos );
		drawPage( pageData.baseCanvas, false );
		host.setUpdate( true );
		updateView();
	}

	public void getScrollOffset( int[] scrollPos ) {
		ByteReader.copyPoint( scrollPos, scrollOffset );
	}

	public void getScrollMax( int[] scrollBounds )
	{
		ByteReader.setRect( scrollBounds, 0, 0, scrollMax[0], scrollMax[1] );
	}

	public void drawTo( CanvasPainter canvas, int index, boolean force )
	{
		// Copies the composited base bitmap to the given canvas, scaled by displayMode.
		ByteReader.drawBitmapRegion( canvas, host.screenState.baseBitmap, null, pageRect, viewRect, displayMode, force );
	}

	protected void showPage( int page )
	{
		// A page that fails to load is cleared, and no process is pushed.
		if( !loadPage( page ) ) {
			resetPage();
			return;
		}

		host.postOptionMenuClose();
		host.pushProcess( 23 );

		// The process flag for the pushed level stays true while the page is open, and the key and
		// menu handlers clear it to leave the loop. If a redraw was already requested, the loop is
		// skipped and the page is torn down at once.
		if( !host.isRedrawRequested() )
		{
			host.setUpdate( true );
			updateView();
			try {
				host.setProcessDone( host.getProcSP()-1, true );
				while( host.isProcessDone( host.getProcSP()-1 ) )
				{
					stateFlags.setReady( true );
					// While suspended, the loop blocks on the host's signal instead of sleeping.
					if( host.isSuspending() ) {
						host.waitForSignal();
						continue;
					}

					if( stateFlags.canProceed() ) {
						if( !host.isUpdating() )
						{
							// When a dialog result was taken, keys and menus wait for a later
							// tick.
							if( !dismissDialogIfOpen() ) {
								handleKeyInput();
								handleMenuAction();
							}
							// An ended process leaves the loop with update turned off.
							if( !host.isProcessDone( host.getProcSP()-1 ) ) {
								host.setUpdate( false );
								break;
							}
							if( host.isUpdating() )
								updateView();
						}
						stateFlags.setReady( false );
					}
					// An interrupt during the sleep ends the loop and falls through to teardown.
					Thread.sleep( 40 );
				}
			}
			catch( InterruptedException e ) {
			}
		}

		// Teardown mirrors the setup: tiles are released, the menu is closed and the process
		// pushed above is popped.
		resetPage();
		host.postOptionMenuClose();
		host.popProcess();
	}
}
