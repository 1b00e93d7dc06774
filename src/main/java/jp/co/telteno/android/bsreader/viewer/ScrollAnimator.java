/*
 * Moves the view between consecutive entries of the engine's page data with a linear, time-based
 * animation. startScroll picks the entry after or before the engine's last page. It takes the
 * current position as the start and the entry's centred position as the end, and sets a duration
 * from the distance. animateScroll is then called once per tick to interpolate currentPos and ask
 * the engine to redraw. On the call after the duration ends, it stops scrolling and stores the
 * target as the engine's last page.
 */
package jp.co.telteno.android.bsreader.viewer;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.view.BookView;

public class ScrollAnimator
{
	private BookView host = null;
	private ReaderEngine controller = null;
	private int[] viewRect = new int[4];
	protected int[] startPos = new int[2];
	protected int[] endPos = new int[2];
	private int[] currentPos = new int[2];

	private long startTime;
	private int duration;
	private int elapsed;
	private int pageIndex;
	private int scrollSpeed = 100;

	public ScrollAnimator( BookView bookView, ReaderEngine scroller )
	{
		host = bookView;
		controller = scroller;
		viewRect = bookView.screenState.getClipRect();
		scrollSpeed = host.screenState.getScalePercent();
	}

	/**
	 * Works only in engine mode 2 and for an index inside the table; entries start after the
	 * header, four bytes each, holding a signed x and y. Half the scaled view size is subtracted
	 * so the entry lands in the view's centre: x 500 with a scaled width of 240 gives 380.
	 */
	private boolean computeEntryPos( int totalEntries, int entryIndex, int[] outPos )
	{
		if( controller.getMode() == 2 && entryIndex >= 0 && entryIndex < totalEntries )
		{
			byte[] pageData = controller.getPageData();
			int dest = controller.getHeaderSize() + ( entryIndex << 2 );
			int x, y;

			if( controller.isWideFormat() ) {
				x = ByteReader.readShortLE( pageData, dest );
				y = ByteReader.readShortLE( pageData, dest+2 );
			} else {
				x = ByteReader.readShortBE( pageData, dest );
				y = ByteReader.readShortBE( pageData, dest+2 );
			}
			
			int[] scaledRect = new int[4];
			ByteReader.applyRectScale( scaledRect, viewRect, scrollSpeed, 3 );
			outPos[0] = x - ( scaledRect[2] / 2 );
			y -= scaledRect[3] / 2;
			outPos[1] = y;
			return true;
		}
		return false;
	}

	protected boolean fillEntryPos( int totalEntries, int entryIndex ) {
		return computeEntryPos( totalEntries, entryIndex, currentPos );
	}

	protected boolean animateScroll()
	{
		if( host.isScrolling() )
		{
			// A zero duration skips this branch, so the division below never sees zero and the
			// scroll ends on the first call.
			if( elapsed < duration )
			{
				elapsed = (int)( System.currentTimeMillis() - startTime );

				int keyCode = host.getKeyCode();
				// any cursor or close key finishes the animation at once
				switch( keyCode )
				{
				case 105:
				case 101:
				case 102:
				case 103:
				case 104:
					elapsed = duration;
					break;
				}
				if( elapsed > duration )
					elapsed = duration;

				// Linear step: start 0, end 400, duration 600 and 150 ms elapsed give 100.
				currentPos[0] = ( ( endPos[0] - startPos[0] ) * elapsed / duration ) + startPos[0];
				currentPos[1] = ( ( endPos[1] - startPos[1] ) * elapsed / duration ) + startPos[1];
				controller.redrawPage();
			}
			else
			{
				host.setScroll( false );
				controller.setLastPage( pageIndex );
			}

			// The key is consumed on every animated tick, so a key that cut the animation short is
			// not handled again.
			host.resetKeyCode();
			host.setUpdate( true );
			return true;
		}
		return false;
	}

	protected void getCurrentPos( int[] scrollPos ) {
		ByteReader.copyPoint( scrollPos, currentPos );
	}

	protected void resetPos() {
		ByteReader.setPoint( currentPos, 0, 0 );
	}

	/**
	 * Moves the start later by diff, so that much time is left out of the next elapsed value.
	 */
	public void addElapsed( long diff ) {
		startTime += diff;
	}

	protected boolean startScroll( int entryCount, boolean reverse )
	{
		// Any running scroll is stopped first; if no neighbouring entry exists, it stays stopped.
		host.setScroll( false );

		int targetIndex;
		if( !reverse )
		{
			targetIndex = controller.getLastPage() + 1;
			if( targetIndex >= entryCount )
				return false;
		}
		else
		{
			targetIndex = controller.getLastPage() - 1;
			if( targetIndex < 0 )
				return false;
		}

		ByteReader.copyPoint( startPos, currentPos );
		computeEntryPos( entryCount, targetIndex, endPos );
		int dist = ByteReader.distance( startPos, endPos );

		startTime = System.currentTimeMillis();
		elapsed = 0;

		// The duration works out to about a quarter of the distance in milliseconds: a distance of
		// 1000 gives 250*2*100/200 = 250, and the 600 cap is reached near 2400.
		int dist2 = dist >> 2;
		duration = dist2 * 2;
		duration = duration * 100 / 200;
		if( duration > 600 )
			duration = 600;

		pageIndex = targetIndex;
		host.setScroll( true );
		return true;
	}
}
