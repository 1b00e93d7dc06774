/*
 * Places one page bitmap in the viewport and tracks horizontal scrolling for spreads. layout must
 * run first: it rejects a missing source, document or bitmap, then sends the page kind to
 * layoutSingle or layoutDouble, which size the bitmap through getScale and store the resulting
 * matrix and bounds. For spreads it also sets direction from the binding and pageWidth, the
 * scrollable overflow, which scroll, translate and the limit checks then compare with
 * scrollOffset. setPageSource takes a source only while none is held, and release recycles its
 * bitmap and clears it so another can be set. Subclasses supply isDoublePage, which getScale and
 * layoutDouble consult.
 */
package jp.co.telteno.android.bsreader.page.table;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.core.constant.ReadingDirection;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.face.data.Frame;
import jp.co.telteno.android.bsreader.settings.RenderSettings;
import jp.co.telteno.android.bsreader.v.view.matrix.PageMatrix;

/**
 * ページレイアウトの情報をまとめたクラス
 */
public abstract class PageLayout {

    /**
     * スクロール方向
     */
    protected ReadingDirection direction;

    /**
     * ページソース
     */
    protected PageSource pageSource;

    /**
     * ページのレイアウト情報
     */
    protected PageMatrix matrix;

    /**
     * 描画座標
     */
    protected PageMatrix drawMatrix;

    /**
     * ページの境界
     */
    protected RectF bounds;

    /**
     * ページの種類
     */
    protected PageUtil.PageKind pageType;

    /**
     * ページ表示の向き
     */
    protected boolean rightToLeft;

    /**
     * trueならスクロールの初期位置を0にする
     */
    protected boolean fitWidth;

    /**
     * スクロール可能な幅
     */
    protected float pageWidth;

    /**
     * スクロールオフセット
     */
    protected float scrollOffset;

    /**
     * ページの綴じる方向。左か右か
     */
    protected Binding pageSide;

    /**
     * ページ間のスペース（負の場合は使用しない）
     */
    private static final int spacing = RenderSettings.getInstance().getMargin();


    public List<Frame> getEntries() {
        return pageSource.getPageLinks();
    }

    public PageMatrix getMatrix() {
        return this.matrix;
    }

    public RectF getBounds() {
        return this.bounds;
    }

    public ReadingDirection getPageDirection() {
        return this.direction;
    }

    public PageMatrix getDrawMatrix() {
        return this.drawMatrix;
    }

    /**
     * Must be called before layout, which switches on pageType; rightToLeft picks the half or edge
     * that layoutSingle and layoutDouble align to.
     */
    public void setPageType(PageUtil.PageKind pageType, boolean rightToLeft) {
        this.pageType = pageType;
        this.rightToLeft = rightToLeft;
    }

    /**
     * zoom 取得
     * @param viewWidth	ビューポートの幅
     * @param viewHeight	ビューポートの高さ
     * @param position	ページ位置
     * @return	zoom値
     */
    public float getScale( int viewWidth, int viewHeight, int position ) {
        // 見開き
        if ( this.pageType == PageUtil.PageKind.DOUBLE_PAGE) {
            // A spread whose isDoublePage is false is scaled against twice the viewport width,
            // e.g. 1080 becomes 2160, so it overflows one screen and can be scrolled.
            if ( position == 1 && !this.isDoublePage() ) {
                // 幅を2倍する
                viewWidth = viewWidth*2;
            }
        }
        // 見開きの一面を2で除算する
        else if ( position == 2 ) {
            // 綴じしろ分
            viewWidth = viewWidth /2 - ( spacing >= 0 ? spacing: 0 );
        }
        // For other page kinds at position 2 the width was cut to one half minus a non-negative
        // spacing, e.g. 1080 with spacing 10 gives 530, or 540 when spacing is negative;
        // DOUBLE_PAGE at position 2 keeps the full width.
        return this.pageSource.getScale(viewWidth, viewHeight);
    }

    /**
     * ビットマップ画像を取得
     */
    public Bitmap getBitmap() {
        return pageSource.getBitmapImage();
    }

    /**
     *	表示ページを設定する
     * @param viewWidth		ビューポートの幅
     * @param viewHeight	ビューポートの高さ
     * @param screenPosition 表示ページの位置
     * @return	true:成功	、false:失敗
     */
    public boolean layout( Document document, int screenPosition, int viewWidth, int viewHeight, boolean smallImageLeft ) {
        // Each failed check returns false before any field changes, so the previous matrix and
        // bounds stay in place.
        if (pageSource == null) return false;
        if (document == null) return false;
        Bitmap bitmap = this.getBitmap();
        if (bitmap == null) return false;
        // Kept so a later scroll(0) repeats the same choice of start offset.
        this.fitWidth = smallImageLeft;
        // 綴じ方判定
        this.pageSide = document.getStroke();
        boolean ret = false;
        // 表示ページ毎に
        switch (this.pageType) {
            // Single-page kinds clear direction and pageWidth, so scroll ignores non-zero moves,
            // translate leaves drawMatrix alone and isScrollLeftLimit returns false. A kind not
            // listed leaves ret false.
            case NORMAL_PAGE:
            case BLANK_PAGE:
            case SPACE_PAGE:
                this.direction = null;
                this.pageWidth = 0;
                ret = this.layoutSingle(document, screenPosition, viewWidth, viewHeight);
                break;
            case DOUBLE_PAGE:
                // A RIGHT binding scrolls right to left; any other binding scrolls left to right.
                this.direction = (document.getStroke() == Binding.RIGHT) ? ReadingDirection.RIGHT_TO_LEFT : ReadingDirection.LEFT_TO_RIGHT;
                // layoutDouble replaces this at position 1 with the overflow or 0; at position 2
                // it stays the viewport width.
                this.pageWidth = viewWidth;
                ret = this.layoutDouble(document, screenPosition, viewWidth, viewHeight);
                // Set after layoutDouble so it uses the final pageWidth: scrolling starts at
                // pageWidth, or at 0 when smallImageLeft was passed.
                this.scrollOffset = ( true != smallImageLeft ? this.pageWidth : 0 );
                break;
        }

        // A fresh identity matrix on every layout; translate later fills it with the offset of a
        // single move.
        this.drawMatrix = new PageMatrix();

        return ret;
    }

    /**
     *	表示ページを設定する(ダブルページ用)
     */
    public boolean layoutDouble( Document document, int screenPosition, int viewWidth, int viewHeight ) {
        if (document == null) return false;
        boolean isLeftBinding = ( document.getStroke() == Binding.LEFT );
        float scale = this.getScale( viewWidth, viewHeight, screenPosition ); // 縮尺を取得
        float width = this.pageSource.getBitmapWidth() * scale;	// 幅のサイズ
        float height = this.pageSource.getBitmapHeight() * scale;	// 高さのサイズ
        if ( !this.isDoublePage() ) {
            if ( width <= viewWidth ) {
                scale = this.getScale( viewWidth, viewHeight, screenPosition ); // 縮尺を再取得
                width = this.pageSource.getBitmapWidth() * scale;	// 幅を再算出
                height = this.pageSource.getBitmapHeight() * scale;	// 高さを再算出
            }
        }
        float left = 0;	// レイアウト左座標
        float top = 0;	// レイアウト上座標
        float right = 0;	// レイアウト右座標
        float bottom = 0;	// レイアウト下座標
        // At position 1 a spread whose isDoublePage is false overflows and is scrolled; otherwise
        // the page is centred with nothing to scroll.
        if (screenPosition == 1) {
            if ( !this.isDoublePage() ) {
                // 画面幅からの溢れ分
                int offset = (int) ( viewWidth -width );
                // The overflow past the viewport, truncated to an int, e.g. scaled width 2160 in a
                // 1080 view gives 1080.
                this.pageWidth = -offset;	// スクロール可能量
                int dis = viewWidth *2;
                top = (viewHeight - height) / 2;
                bottom = top + height;
                // For a non-LEFT binding with rightToLeft, or a LEFT binding without it, the right
                // edges meet: left = viewWidth - width, e.g. -1080 with the numbers above;
                // otherwise the left edge sits at 0.
                if ( (!isLeftBinding && this.rightToLeft) || (isLeftBinding && !this.rightToLeft) ) {
                    left = -(width - dis/2);
                }
                else {
                    left = 0;
                }
                this.matrix = new PageMatrix();
                this.matrix.setScaleAndTranslate(scale, scale, left, top);
                if ( (!isLeftBinding && this.rightToLeft) || (isLeftBinding && !this.rightToLeft) ) {
                    right = width + left;
                }
                else {
                    right = width + left;
                }
            }
            else {
                // An upright spread fits one screen; pageWidth 0 disables the left limit check and
                // makes layout set scrollOffset to 0.
                this.pageWidth = 0;	// スクロール可能量
                // 左右中央揃えにする
                left = (viewWidth - width) / 2;
                top = (viewHeight - height) / 2;
                right = left + width;
                bottom = top + height;
                this.matrix = new PageMatrix();
                this.matrix.setScaleAndTranslate(scale, scale, left, top);	// 左右中央揃えにする
            }
        }
        else if (screenPosition == 2) {
            // 左右中央揃えにする
            left = (viewWidth - width) / 2;
            // Position 2 centres the page on both axes across the full viewport width.
            top = (viewHeight - height) / 2;
            right = left + width;
            bottom = top + height;
            this.matrix = new PageMatrix();
            this.matrix.setScaleAndTranslate(scale, scale, left, top);	// 左右中央揃えにする
        }

        // Any position other than 1 or 2 keeps the matrix from an earlier layout, stores an empty
        // rectangle at the origin and still returns true.
        this.bounds = new RectF( left, top, right, bottom );
        return true;
    }


    /**
     *	表示ページを設定する(シングルページ用)
     */
    public boolean layoutSingle( Document document, int screenPosition, int viewWidth, int viewHeight ) {
        if (document == null) return false;
        boolean isLeftBinding = ( document.getStroke() == Binding.LEFT );

        float scale = this.getScale( viewWidth, viewHeight, screenPosition ); // 縮尺を取得
        float width = this.pageSource.getBitmapWidth() * scale;	// 幅のサイズ
        float height = this.pageSource.getBitmapHeight() * scale;	// 高さのサイズ
        float left = 0;	// レイアウト左座標
        float top = 0;	// レイアウト上座標
        // Position 1 centres the page across the full viewport width.
        if (screenPosition == 1) {
            left = (viewWidth - width) / 2;
        }
        else if (screenPosition == 2) {
            // 中央 + スペース
            if (spacing < 0) {
                // With negative spacing the page is centred inside one half, the left by default
                // and the right under the binding condition; view 1080 and width 500 give left 20
                // or 560. viewWidth / 2 uses integer division.
                left = (viewWidth / 2 - width) / 2;
                if ( (!isLeftBinding && this.rightToLeft) || (isLeftBinding && !this.rightToLeft) ) {
                    left += viewWidth / 2;
                }
            }
            else if ( (!isLeftBinding && this.rightToLeft) || (isLeftBinding && !this.rightToLeft) ) {
                // With spacing set, the page starts spacing pixels right of centre, e.g. 540 + 10
                // = 550.
                left = viewWidth /2 + spacing;
            }
            else {
                // Otherwise it ends spacing pixels left of centre: view 1080, width 530 and
                // spacing 10 give left 0 and right 530.
                left = viewWidth /2 - width - spacing;
            }
        }
        // Every position is centred vertically; a position other than 1 or 2 keeps left at 0.
        top = (viewHeight - height) / 2;
        float right = left + width;
        float bottom = top + height;
        this.matrix = new PageMatrix();
        this.matrix.setScaleAndTranslate(scale, scale, left, top);
        this.bounds = new RectF( left, top, right, bottom );
        return true;
    }

    /**
     * スクロール位置左限界
     * @return
     */
    public boolean isScrollLeftLimit() {
        // True while scrollOffset is below pageWidth; always false when pageWidth is 0.
        return ( 0 != this.pageWidth && this.scrollOffset < this.pageWidth );
    }

    /**
     * スクロール位置右限界
     * @return
     */
    public boolean isScrollRightLimit() {
        // True whenever scrollOffset is above 0; pageWidth is not checked here.
        return ( this.scrollOffset > 0 );
    }

    /**
     * ページ表示の向きを取得
     * @return
     */
    public boolean isRightToLeft() {
        return this.rightToLeft;
    }

    /**
     * スクロールの初期位置を0にするかどうか（layoutで指定された値）
     * @return
     */
    public boolean isFitWidth() {
        return this.fitWidth;
    }

    /** 見開き表示で画像が縦長かどうか */
    public abstract boolean isDoublePage();

    /**
     * Clearing pageSource lets setPageSource accept a new one, and layout returns false until
     * then; pageWidth, scrollOffset and fitWidth are left as they were.
     */
    public void release() {
        if (pageSource != null) {
            if(this.pageSource.getBitmapImage() != null) {
                this.pageSource.getBitmapImage().recycle();
            }
            this.pageSource = null;
        }
        this.direction = null;
        this.matrix = null;
        this.drawMatrix = null;
        this.bounds = null;
    }

	/*
     * 	スクロールの向きに従ってスクロール位置を設定する
     */
	public void scroll(float moveSize) {
		// A zero move restarts at the offset layout chose: pageWidth, or 0 when fitWidth is set.
		if (0 == moveSize) {
            this.scrollOffset = ( true != this.fitWidth ? this.pageWidth : 0 );
		}
		else if (null != this.direction) {

			// Non-zero moves set an absolute offset, not an increment, and do nothing when
			// direction is null; with pageWidth 1080, LEFT_TO_RIGHT and -200 gives 880,
			// RIGHT_TO_LEFT and 200 gives 880, and RIGHT_TO_LEFT and -200 gives 200.
			switch(this.direction) {
				case LEFT_TO_RIGHT:
					if (0 < moveSize) {
                        this.scrollOffset = moveSize;
					}
					else {
                        this.scrollOffset = this.pageWidth + moveSize;
					}
					break;
				case RIGHT_TO_LEFT:
					if (0 < moveSize) {
                        this.scrollOffset = this.pageWidth - moveSize;
                    }
					else {
                        this.scrollOffset = -moveSize;
                    }
					break;
			}
        }
	}

	/**
	 * ページソースを設定（未設定の場合のみ）
	 * @param pageSource
	 */
	public void setPageSource(PageSource pageSource) {
        // Later calls are ignored until release clears the held source.
        if (this.pageSource == null) {
            this.pageSource = pageSource;
        }
	}

	/**
	 * スクロールの位置を開始点まで戻す
	 */
	public void resetScrollToStart() {
        // The start of the range is pageWidth and its end is 0, the two values translate clamps
        // to.
        this.scrollOffset = this.pageWidth;
	}

	/**
	 * スクロールの位置を終端まで落とす
	 */
	public void resetScrollToEnd() {
        this.scrollOffset = 0;
	}

    /**
     * 左右方向へ移動する
     * @param moveSize
     * @return 端に達した場合true
     */
    public boolean translate(int moveSize) {

        //左右方向への移動は、モードによって制御を受ける
        boolean reachedEdge = false;
        // The offset moves even without a draw matrix or direction; then the edge check is skipped
        // and false returned.
        this.scrollOffset += moveSize;

        if (null != this.drawMatrix && null != this.direction) {
            // The draw matrix holds only this move, not the running total: against moveSize for
            // LEFT_TO_RIGHT, with it for RIGHT_TO_LEFT.
            this.drawMatrix.reset();

            switch (this.direction) {
                case LEFT_TO_RIGHT:
                    this.drawMatrix.postTranslate(-moveSize, 0);
                    break;
                case RIGHT_TO_LEFT:
                    this.drawMatrix.postTranslate(moveSize, 0);
                    break;
            }

            // Crossing either end clamps and reports the edge; pageWidth 1080, offset 1000 and
            // move 100 give 1100, clamped to 1080 with true returned. A zero move never reports an
            // edge.
            if (0 < moveSize && this.scrollOffset >= this.pageWidth) {
                this.resetScrollToStart();
                reachedEdge = true;
            }
            else if (0 > moveSize && this.scrollOffset <= 0){
                this.resetScrollToEnd();
                reachedEdge = true;
            }
        }

        return reachedEdge;
    }
}
