/*
 * Fits the active page into a view rectangle by building a fresh overlay bitmap the size of the
 * view, filling it, and then drawing the page's layer bitmap scaled into it. The scale is a
 * whole-number percentage chosen so the page covers the whole view. The page rectangle is cropped
 * evenly on the axis that overflows. The overlay bitmap and canvas live in the shared
 * DisplayLayout, so every call replaces what other code sees there.
 */
package jp.co.telteno.android.bsreader.viewer3;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;

public class ViewportFitter implements HeaderTables {
    private BookView view = null;
   	private DisplayLayout state = null;
   	private PageRenderer pageRenderer = null;
   	
   	public ViewportFitter( BookView view ) {
   		this.view = view;
   		this.state = view.screenState;
   		this.pageRenderer = view.mainPageView;
   		
   	}
   	
   	/**
   	 * viewBounds holds x, y, width and height, and its x and y are zeroed in place. The method
   	 * returns false when the hit test fails or the renderer's row state is not zero, in which case
   	 * the overlay has still been rebuilt and filled.
   	 */
   	protected boolean fitViewport( int[] viewBounds ){
    	if( pageRenderer.hitTestPages( true, false ) == false ){
			return false;
		}
		int activeIndex = pageRenderer.getColState();
        int[] pageBounds = pageRenderer.getCellRect( activeIndex );
        viewBounds[0] = 0;
        viewBounds[1] = 0;
        pageBounds[0] = 0;
        pageBounds[1] = 0;
        	            
            if( state.overlayBitmap != null ){
    			// Drops the old overlay before allocating a new one so its memory can be reclaimed
    			// first.
    			state.overlayBitmap = null;
    			state.overlayCanvas = null;
    		}
            
            System.gc();
            System.gc();
            
			state.overlayBitmap = BitmapImage.createBlank( viewBounds[2], viewBounds[3] );
			state.overlayCanvas = state.overlayBitmap.getPainter();
			
    	    int layerIndex = pageRenderer.getScaleIndex();
            ByteReader.drawFilledRect( null, state.overlayCanvas, layerIndex, viewBounds, viewBounds, false );

            if( pageRenderer.getRowState() == 0 )
            {
    	    // Each ratio is a percentage, and a page width or height of zero makes this division
    	    // throw ArithmeticException.
    	    int scaleX = (viewBounds[2] * 100) / pageBounds[2];
    	    int scaleY = (viewBounds[3] * 100) / pageBounds[3];
    	    // use the larger ratio and centre the page along the other axis
    	    scaleY = (scaleX <= scaleY) ? scaleY : scaleX;	
                if( scaleY == scaleX )
                {
                    // Width decides the scale here, so the page's height is trimmed equally at the
                    // top and bottom.
                    pageBounds[1] = pageBounds[3] - ((viewBounds[3] * 100) / scaleY);
                    pageBounds[1] /= 2;
                    pageBounds[3] -= pageBounds[1] * 2;
                }
                else
                {
                    // Example: a 480x800 view and a 600x800 page give scaleX 80 and scaleY 100.
                    // Height wins, so x becomes (600 - 480*100/100) / 2 = 60 and the width becomes
                    // 600 - 120 = 480, cutting 60 pixels from each side.
                    pageBounds[0] = pageBounds[2] - ((viewBounds[2] * 100) / scaleY);
                    pageBounds[0] /= 2;
                    pageBounds[2] -= pageBounds[0] * 2;
                }
            			
                
               	// The page is drawn only when its layer bitmap loads, but the method returns true
               	// either way.
               	if( pageRenderer.loadLayerBitmap() )
                ByteReader.drawBitmapUniform( state.overlayCanvas, state.overlayBitmap, state.topBitmap, viewBounds, pageBounds, scaleY, true, false );

        		return true;
            }
            return false;
   	}
}
