/*
 * Computes the signed horizontal distance at which the next or previous page is drawn. Each
 * direction starts from offsetScale, multiplied by 1 or by the draw scale depending on reversed,
 * and takes its sign from a PageMove. In spread mode 1, an unloaded page of a double spread is
 * measured from its page bounds instead.
 */
package jp.co.telteno.android.bsreader.render.page.offset;

import jp.co.telteno.android.bsreader.viewer.render.core.table.OffsetCalculator;
import jp.co.telteno.android.bsreader.page.table.PageTable;
import jp.co.telteno.android.bsreader.page.table.PageUtil;

/**
 * 
 * ページの前後対応ページの算出クラス
 * 
 *
 */
public class DirectionalOffsetCalculator extends OffsetCalculator {
	
	
	
	
	
	
	
	/**
	 * ページ移動１単位をコンテンツ区別でそれを割り出す。
	 * 
	 * @param scale	スケーリング基準＝描画スケール
	 * @return ページ移動１単位
	 */
	@Override
	public float nextOffset( float scale ) {
		
		// ページサイズ＝表示領域で割った距離
		PageMove dir ;		dir = PageMove.PREV ;
		
		// 方向を反転
		float rv ;		rv = 1 ;
		// Reversing swaps both the multiplier and the direction. By default next uses 1 and PREV's
		// sign; when reversed it uses scale and NEXT's sign. prevOffset does the opposite.
		if ( true == reversed ) {
			rv = scale ;
			dir = PageMove.NEXT ;
		}
		
		// 移動距離
		float os ;	os = offsetScale * rv ;
		
		// 現在て＝移動もと＝看板のページ情報
		if ( 1 == spreadMode ) {
			if ( true == pageTable.isDoubleSpread( pageIndex )
			&&   true == PageUtil.isMaster( pageIndex ) ) {
				
				// 倍率＝左ページの倍率が入るのでそっちを見に行く。
				if ( !pageTable.isLoaded( pageIndex ) ) {
					boolean bb ;		bb = rv > scale ;
	        		// The page's width, |right| + |left| of its bounds, times scale replaces the
	        		// offset; e.g. left -100 and right 500 at scale 2 give 1200 before the sign.
	        		PageTable.Entry ent ;	ent = pageTable.getEntry( pageIndex ) ;
	        		
					// 強制描画しているためスケールからサイズを出す、移動の見積もり。
					os = ( Math.abs( ent.getPageBounds().right ) + Math.abs( ent.getPageBounds().left ) ) * scale ;
				}
			}
		}
		
		// サインかけとく
		return os * dir.getSign() ;
	}

	
	
	
	
	
	
	
	/**
	 * ページ移動１単位をコンテンツ区別でそれを割り出す。
	 * 
	 * @param scale	スケーリング基準＝描画スケール
	 * @return ページ移動１単位
	 */
	@Override
	public float prevOffset( float scale ) {
		
		// ページサイズ＝表示領域で割った距離
		PageMove dir ;		dir = PageMove.NEXT ;
		
		// 方向を反転
		float rv ;	rv = scale ;
		if ( true == reversed ) {
			rv = 1 ;
			dir = PageMove.PREV ;
		}
		
		// 移動距離
		float os ;	os = offsetScale * rv ;
		
		// 現在て＝移動もと＝看板のページ情報
		if ( 1 == spreadMode ) {
			// Here the spread check is on the slave page rather than the master.
			if ( true == pageTable.isDoubleSpread( pageIndex )
			&&   true == PageUtil.isSlave( pageIndex ) ) {
				
				// 倍率＝左ページの倍率が入るのでそっちを見に行く。
				if ( !pageTable.isLoaded( pageIndex ) ) {
					boolean bb ;		bb = rv > scale ;
	        		PageTable.Entry ent ;	ent = pageTable.getEntry( pageIndex ) ;
	        		
					// 強制描画しているためスケールからサイズを出す、移動の見積もり。
					os = ( Math.abs( ent.getPageBounds().right ) + Math.abs( ent.getPageBounds().left ) ) * scale ;
				}
			}
		}
		
		// サインかけとく
		return os * dir.getSign() ;
	}
}
