/*
 * Draws the current page and its next and previous neighbours onto a Canvas by combining four
 * PageMatrix objects with the per-bitmap matrices supplied by the page manager. Index 1 holds the
 * main scale and scroll and is read back by getScrollX, getScrollY and getMatrixScale. Index 0
 * follows only its X scroll, so neighbouring pages slide horizontally without the zoom. Indexes 2
 * and 3 hold the next and previous page offsets. The scroll setters keep 0 and 1 in step, the draw
 * methods read them, and scrollPastEdge turns a page move into a limited drag.
 */
package jp.co.telteno.android.bsreader.render.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import jp.co.telteno.android.bsreader.viewer2.ViewerAction;
import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.viewer.control.BookViewer;
import jp.co.telteno.android.bsreader.viewer.control.BookViewer.ViewModeType;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.v.view.matrix.PageMatrix;
import jp.co.telteno.android.bsreader.v.view.matrix.PageViewer;
import jp.co.telteno.android.bsreader.viewer.view.matrix.table.PageTable.PageMove;
import jp.co.telteno.android.bsreader.render.page.offset.DirectionalOffsetCalculator;

public class PageTransformRenderer extends PageViewer {

	
    
	/**
	 * マトリックス郡
	 */
	private PageMatrix[] matrices = null ;
	
	
	
	
	
	
	/**
	 * コンストラ
	 * 
	 */
	public PageTransformRenderer( BookViewer view ) {
		super() ;
		
		// view and pageManager are superclass fields; the manager is given the same view the
		// renderer draws for.
		this.view = view ;
		
		// ページマネージャを生成
		pageManager = new DirectionalOffsetCalculator() ;	//左右どちらからの開始にも適応する
		pageManager.setView( view ) ;
		
		// マトリックス郡の初期化
		// ０:ベース
		// １:メイン
		// ２:ネクスト
		// ３:プレビュー
		matrices = new PageMatrix[4] ;
		// All four matrices must exist before any draw or scroll call, since every method indexes
		// them without null checks.
		for ( int ii=0 ; ii<matrices.length ; ii++ ) {
			matrices[ii] = new PageMatrix() ;
		}
	}
	
	
    
	
    
    /**
     * 対象のビットマップを描画する
     * 
     * @param canvas
     * @param bitmaps
     * @param matrices
     * @return 描画対象があればtrue
     */
    private boolean drawBitmaps( Canvas canvas, List<Bitmap> bitmaps, List<PageMatrix> matrices ) {
		
		// Bitmaps and matrices are paired by index, so the matrix list must be at least as long as
		// the bitmap list. A pair with a null side draws nothing but counts as virtual. The method
		// returns false only when every pair is virtual, which includes an empty list.
		Paint p = new Paint() ;
		
		// 表示カウント
		int count = 0 ;
		
		// 描画
		final int sz = bitmaps.size() ;
		for ( int xx=0 ; xx<sz ; xx++ ) {
			
			Bitmap bitmap ;			bitmap = bitmaps.get( xx ) ;			
			PageMatrix mat ;		mat = matrices.get( xx ) ;
			
			// ヌールチェック
			if ( bitmap == null
			||   mat == null ) {
				
				// 描画がない＝仮想
				count++ ;
				
			} else {
			
				// ２ページ表示でやってくる表示済み＝フェイクはベースが被るはずなのでとばす
				if ( xx > 0
				&&   bitmap.equals( bitmaps.get(0) ) ) {
					// A later entry equal to the first is skipped, so a two-page layout does not
					// draw the same bitmap twice; it does not count as virtual.
					continue ;
				}

				// 描画
				canvas.drawBitmap( bitmap, mat, p ) ;
			}
		}
    	
    	// 表示カウント＝表示域数と等しければエフェクト表示のき場
    	return ( count != sz ) ;
    }

	
    
    
    
    
    
    
    /**
     * 現在のページをの描画
     * 
     * @param canvas
     */
    @Override
    protected boolean drawCurrentPage( Canvas canvas ) {
    	
		// ビットマップチェック
    	List<Bitmap> bitmaps ;	bitmaps = pageManager.getBitmaps() ;
    	
    	// マトリックス系のチェック
    	List<PageMatrix> matrices ;	matrices = pageManager.getMatrices() ;
    	
    	// アローしおとしあな
    	if ( bitmaps == null
    	||   matrices == null ) {
    		
    		// notready
    		return false ;
    	}
    		
    	// ビットマップ空＝あれで終わり
    	if ( bitmaps.isEmpty() ) {
    		// An empty list is reported as drawn, and no frame mask is painted.
    		return true ;
    	}

    	// ベース描画
        canvas.save() ;
        // The canvas matrix is replaced by the main scale-and-scroll matrix; drawBitmap applies
        // each bitmap's own matrix on top, and restore puts the canvas back.
        canvas.setMatrix( this.matrices[1] ) ;
        boolean ret = drawBitmaps( canvas, bitmaps, matrices ) ;
    	canvas.restore() ;
    	
    	// フレーム描画
    	if ( ret ) {
        	// The mask is drawn only when at least one real bitmap was drawn.
        	drawFrameMask( canvas ) ;
    	}
        
        // おわりそしてはじまり
        return ret ;
    }

    
    
    
		
	
	/**
	 * トリマスクの表示
	 * 
	 * @param canvas
	 */
	@Override
	protected void drawFrameMask( Canvas canvas ) {

		// 通常見開きの場合なにもなし
		if ( view.getViewMode() == ViewModeType.PAGE ) {
			// PAGE mode paints no mask; only the other view modes get one.
			return ;
		}
		
		// マトリックスチェック
		List<PageMatrix> matrices ;		matrices = pageManager.getMatrices() ;

		// 無理
		if ( matrices == null ) {
			return ;
		}

		// 空の場合はすでにページが存在しないはず、のでこれもなし
		if ( matrices.isEmpty() ) {
			return ;
		}



		// コンバスの位置そだてー
        canvas.save() ;

        // マトリックス確定
        PageMatrix mat ;		mat = new PageMatrix( matrices.get( 0 ) ) ;	// 画像と相対
        // postConcat applies the first page's matrix first and the main matrix after it, so the
        // mask lines up with the first drawn bitmap.
        mat.postConcat( this.matrices[1] ) ;	// ベースへ適応
        // The canvas and createMaskPath both use this combined matrix.
        canvas.setMatrix( mat ) ;	// 多分おなじよはず
       
        // ペイント
        Paint paint ;	paint = new Paint() ;
        paint.setAntiAlias( true ) ;
        
        //塗りカラー(=隠すカラー)
        paint.setColor( view.getFrameMaskColor() ) ;
        
        // パスを取得
        Path clip ;		clip = createMaskPath( canvas, mat ) ;	// 描画済みの領域ってことでcanvasをつかう
        
        // 塗りつぶす。＝この遮蔽されている域=amask 
        canvas.drawPath(  clip, paint ) ;	// (trimmed page)
        

        
        // ロール戻し
        canvas.restore() ;
	}
	
	
	
	
	
	
	
	
	
	
	/**
	 * ネクストの描画
	 * 
	 * @param canvas
	 */
	@Override
	protected boolean drawNextPage( Canvas canvas ) {
		
		// ネクスト無効ならなにもしない
		if ( true == pageManager.isAtEnd() ) {
			// Checks run in order: end of book, no next page, a null bitmap in the list, then
			// missing lists. Any of them means nothing is drawn and the method returns false.
			return false ;
		}
		
		// フリップ移動不可
		if ( false == pageManager.hasNextPage() ) {
			return false ;
		}
    	
		// ビットマップチェック
    	List<Bitmap> bitmaps ;	bitmaps = pageManager.getNextBitmaps() ;
    	
    	// 空チェックぅ
    	if ( hasNullBitmap( bitmaps ) ) {
    		return false ;
    	}
		
    	// マトリックス系のチェック
    	List<PageMatrix> matrices ;	matrices = pageManager.getNextMatrices() ;
    	
    	// アローしおとしあな
    	if ( bitmaps == null
    	||   matrices == null ) {
    		
    		// notready
    		return false ;
    	}


    	
    	// っふとをセットするのじゃ
    	this.matrices[2].setTranslate( pageManager.nextOffset( this.scale ), 0 ) ;

    	// そしてやる
    	Matrix tmat = new Matrix( this.matrices[2] ) ;
    	// The next-page offset is applied first and the base X scroll after it; e.g. an offset of
    	// -800 with a scroll of 100 gives a total X translation of -900. The main zoom in
    	// matrices[1] is not part of this matrix.
    	tmat.postConcat( this.matrices[0] ) ;
        canvas.save() ;
        canvas.setMatrix( tmat ) ;
        boolean ret = drawBitmaps( canvas, bitmaps, matrices ) ;
    	canvas.restore() ;
        
    	return ret ;
	}
	
	
	
	
	
	
	/**
	 * プレ部郵の描画
	 * 
	 * @param canvas
	 */
	@Override
	protected boolean drawPrevPage( Canvas canvas ) {
		
		// プレビュー無効ならなにもしない
		if ( true == pageManager.isAtStart() ) {
			return false ;
		}
		
		// フリップ移動不可
		if ( false == pageManager.hasPrevPage() ) {
			return false ;
		}
    	
		// ビットマップチェック
    	List<Bitmap> bitmaps ;	bitmaps = pageManager.getPrevBitmaps() ;
    	
    	// 空チェックぅ
    	if ( hasNullBitmap( bitmaps ) ) {
    		return false ;
    	}
		
    	// マトリックス系のチェック
    	List<PageMatrix> matrices ;	matrices = pageManager.getPrevMatrices() ;
    	
    	// アローしおとしあな
    	if ( bitmaps == null
    	||   matrices == null ) {
    		
    		// notready
    		return false ;
    	}


    	
    	// っふとをセットするのじゃ
    	this.matrices[3].setTranslate( pageManager.prevOffset( this.scale ), 0 ) ;

    	// そーして素
    	Matrix tmat = new Matrix( this.matrices[3] ) ;
    	// Same composition as the next page, using prevOffset and matrices[3].
    	tmat.postConcat( this.matrices[0] ) ;
        canvas.save() ;
        canvas.setMatrix( tmat ) ;
        boolean ret = drawBitmaps( canvas, bitmaps, matrices ) ;
    	canvas.restore() ;
        
    	return ret ;
	}


	


	
	
	/**
	 * ページ境界を越えようとしたときのスクロール制限
	 * 
	 * @param dir
	 * @return true:ページがすべて表示された
	 */
	@Override
	protected boolean scrollPastEdge( PageMove dir ) {
		
		// 事前準備
		PageMove ddir = PageMove.NEXT ;	
		
		// 綴じ方向によって進行方向を反転させる
		Document face ; 
		face = view.getFaceData() ;
		// For NEXT and PREV, LEFT binding swaps the requested move, and any other binding keeps
		// it.
		if ( Binding.LEFT == face.getStroke() ) {
			if ( ddir == dir ) ddir = PageMove.PREV ;
		} else {
			if ( ddir != dir ) ddir = PageMove.PREV ;
		}
		
		// 境界余白
		int scrollx ;
		int dispx ;
		float move ;
		// The drag starts as one step width from the page manager.
		move = pageManager.getStepWidth() ;
		dispx = view.getDisplayWidth() ;
		
		// 進行方向＋
		if ( PageMove.NEXT == ddir ) {
			
			// スクロール位置
			scrollx = (int)( scrollX / 1 ) ;
			
			// 次ページ始まりを少しはみ出させる
			if ( dispx < ( -scrollx + move ) ) {
				// The drag is cut so it never passes the display width: with a display of 1000,
				// scrollX -900 and a step of 300, move becomes 1000 - 900 = 100.
				move = dispx - (- scrollx) ;
			}
			
			// 次ページの描画位置を少し負へずらすドラッグ
			dragScroll( -move, 0, false ) ;
			
			// 次ページがすべて表示されたら打ち切り
			scrollx = (int)( scrollX / 1 ) ;
			// scrollX is read again after the drag; true means the offset has reached a full
			// display width.
			if ( -scrollx >= view.getDisplayWidth() ) {
				return true ;
			}
		}
		
		// 進行方向ー
		else {
			
			// スクロール位置
			scrollx = (int)( scrollX / this.scale ) ;
			
			// 前ページの描画位置を少し正へずらす
			if ( dispx < ( scrollx + move ) ) {
				// The backward case uses scrollX divided by the current scale and clamps the same
				// way; e.g. a display of 1000, a scaled scroll of 950 and a step of 300 give move
				// 50.
				move = dispx - scrollx ;
			}
			
			// 前ページの描画位置を少し正へずらすドラッグ
			dragScroll( move, 0, false ) ;
			
			// 前ページがすべて表示されたら打ち切り
			scrollx = (int)( scrollX / this.scale ) ;
			if ( scrollx >= view.getDisplayWidth() ) {
				return true ;
			}
		}
		
		// 終了
		return false ;
	}
	
	
	
	
	
	
	
	/**
	 * すべてのマトリックスをリセットする
	 * 
	 */
	@Override
	protected void resetMatrices() {
		// All four matrices are reset, including the neighbour offsets in 2 and 3.
		for ( PageMatrix matrix : matrices ) {
			matrix.reset() ;
		}
	}
	
	
	
	

	
	
	
	/**
	 * フレーム設定時のアクションフィルタ
	 * ＊特殊変形は行わないためフィルタ
	 * 
	 * @param act
	 * @return
	 */
	@Override
	protected ViewerAction filterFrameAction( ViewerAction act ) {
		
		// メインスケール
		if ( scale != 1 ) {
			
			// スルー
			return act ;
		}
		
		// フレーム設定ありかつメインスケールないかつステップ
		if ( view.getViewMode() == ViewModeType.FRAME ) {
			// Only in FRAME mode at a scale of exactly 1, page turns become single steps and
			// scroll gestures become NONE; every other case passes the action through unchanged.
			if( act == ViewerAction.NEXT_PAGE ) {
				act = ViewerAction.NEXT_STEP ;
			} else if( act == ViewerAction.PREV_PAGE ) {
				act = ViewerAction.PREV_STEP ;
			} else if ( act == ViewerAction.SCROLLSTART
			||   		act == ViewerAction.SCROLL
			||          act == ViewerAction.SCROLLEND ) {
				act = ViewerAction.NONE ;
			}
		}
		return act ;
	}
	
	
	
	

	
	
	/**
	 * スクロールマトリックスの設定
	 * 
	 * @param scale
	 * @param sx
	 * @param sy
	 */
	@Override
	protected void setScrollMatrix( float scale,  float sx, float sy ) {
		// setScale replaces the whole matrix and the translation is added after it, so the
		// translation is not scaled: setScrollMatrix(2, 100, 50) gives (-100, -50), and
		// getScrollX() then returns 100.
		matrices[1].setScale( scale, scale ) ;
		matrices[1].postTranslate( -sx, -sy ) ;
		matrices[0].setTranslate( -sx, 0 ) ;	//ベースはＸ移動だけでいい
	}
	
	
	
	
	

	
	
	
	/**
	 * スクロールマトリックスのポストスケール
	 * 
	 * @param scale
	 * @param px
	 * @param py
	 * 
	 */
	@Override
	protected void postScaleMatrix( float scale,  float px, float py ) {
		// Scaling around a pivot also changes the translation, so the base is re-synced from the
		// new scroll X rather than post-translated.
		matrices[1].postScale( scale, scale, px, py ) ;
		matrices[0].setTranslate( -getScrollX(), 0 ) ;	//ベースはＸ移動だけでいい
	}
	
	
	
	
	
	/**
	 * スクロールマトリックスのトランスレーション
	 * 
	 * @param dx
	 * @param dy
	 */
	@Override
	protected void postTranslateMatrix( float dx, float dy ) {
		// Both matrices move by the same X amount, so the base keeps matching the main scroll.
		matrices[1].postTranslate( -dx, -dy ) ;
		matrices[0].postTranslate( -dx, 0 ) ;	//ベースはＸ移動だけでいい
	}
	
	
	
	
	
	
	
	/**
	 * スクロールの画面位置情報を引っこ抜く。
	 * 
	 * @return
	 */
	@Override
	protected float getScrollX() {
    	// The scroll position is the negated translation of the main matrix.
    	return -matrices[1].getTranslateX() ;
	}

	
	
	/**
	 * スクロールの画面位置情報を引っこ抜く。
	 * 
	 * @return
	 */
	@Override
	protected float getScrollY() {
    	return -matrices[1].getTranslateY() ;
	}
	
	
	
	
	
	/**
	 * スクロールのスケールを引っこ抜く。
	 * 
	 * @return
	 */
	@Override
	protected float getMatrixScale() {
    	// Only X is read; every setter here scales X and Y by the same factor.
    	return matrices[1].getScaleX() ;
	}
}
