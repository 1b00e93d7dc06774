/*
 * Places one page of a document in the view and drives scrolling across any part that does not
 * fit. layout gets a scale from computeScale and compares the view-sized page with the full scaled
 * page. It then either centers the page with no overflow, or records an overflow direction in
 * direction2, the overflow length in pageWidth, a starting scrollOffset and evenly spaced stops.
 * translate clamps each move to that range, snaps to stops, resets the scroll at either end and
 * rebuilds spreadMatrix, while setPageSource fills pageRects for the hit tests in pageAt. layout
 * must run before translate so that the matrices exist.
 */
package jp.co.telteno.android.bsreader.page.table;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import app.log.LogUtil;
import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.core.constant.ReadingDirection;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.face.data.Layers;
import jp.co.telteno.android.bsreader.v.view.matrix.PageMatrix;

/**
 * 展開後の描画パターン定義
 */
public abstract class PageLayout2 extends PageLayout {

	/**
	 * Null means the page fits and no scrolling applies; getActiveMatrix and translate both branch
	 * on it.
	 */
	private ReadingDirection direction2 = null; // あふれ方向
	private RectF pageBounds = null; // ページの占める領域
	private Rect[] pageRects = null; // ページ毎の矩形

	/**
	 * Offsets inside the overflow range, from 0 to pageWidth, where translate halts a swipe; they
	 * are cleared and rebuilt by each layout call.
	 */
	private List<Float> stops = new ArrayList<Float>();	// スクロール停止位置

	private int pageIndex = 0;	// 始まりのページ

	private PageMatrix normalMatrix = null;		// 並び展開時のマトリクス
	private PageMatrix spreadMatrix = null;		// あふれ展開時のマトリクス

	/**
	 * Takes the smaller ratio so the whole page fits the frame; an 800x1200 page in a 400x400
	 * frame gives min(0.5, 0.333) = 0.333.
	 */
	private float fitScale(int pageWidth, int pageHeight, int frameWidth, int frameHeight){
		// ビュー幅あわせのスケール作成
		float scaleWidth = (float)frameWidth / (float)pageWidth;
		float scaleHeight = (float)frameHeight / (float)pageHeight;
		return scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
	}

	/**
	 * A rotation value of exactly 2 swaps the two sizes; the document's getFormat and getVersion
	 * values serve as page width and height.
	 */
	private int[] orderedSizes(Document doc, int rotation){
		int pageWidth;
		int pageHeight;
		if (2 == rotation){
			// 回転されていたら、幅・縦を入れ替え
			pageHeight = doc.getFormat();
			pageWidth = doc.getVersion();
		} else {
			pageWidth = doc.getFormat();
			pageHeight = doc.getVersion();
		}
		return new int[]{pageWidth, pageHeight};
	}

	public int getPageCount() {
		return pageSource.getPageCountOf();
	}

	public RectF getPageBounds(){
		return this.pageBounds;
	}

	public ReadingDirection getDirection() {
		return direction2;
	}

	public List<Layers.Handle> getRegions(int page){
		return pageSource.getPageRegions(page);
	}

	public PageMatrix getActiveMatrix(){
		if(this.direction2 != null){
			return spreadMatrix;
		} else {
			return normalMatrix;
		}
	}

	/**
	 * 指定されたページとの距離（の2乗）
	 *
	 * @param page
	 * @param x
	 * @param y
	 */
	public int distanceToPage(int page, int x, int y){
		// 不明なページ
		if(page < 0){
			return -1;
		}

		if(pageRects == null || pageRects.length <= page){
			return -1;
		}

		Rect rect = pageRects[page];
		int left = rect.left;
		int top = rect.top;
		int right = rect.right;
		int bottom = rect.bottom;

		int xx = 0;
		int yy = 0;
		if(x < left){
			xx = left - x;
		} else if(x > right){
			xx = x - right;
		}
		if(y < top){
			yy = top - y;
		} else if(y > bottom){
			yy = y - bottom;
		}

		return xx * xx + yy * yy;
	}

	/**
	 * ページの配置と展開行列を作成
	 *
	 * @param doc
	 * @param pageIndex
	 * @param rotation
	 * @param width
	 * @param height
	 * @param fillRequest
	 */
	protected boolean layout(Document doc, int pageIndex, int rotation, int width, int height, boolean fillRequest){
		// Any missing source, document or bitmap returns false before a field is touched, leaving
		// the previous layout in force.
		if(this.pageSource == null){
			return false;
		}
		if(doc == null){
			return false;
		}
		if(this.getBitmap() == null){
			return false;
		}

		this.pageIndex = pageIndex;
		this.pageSide = doc.getStroke();
		this.fitWidth = fillRequest;

		// スケールの取得
		float scale = computeScale(doc, pageIndex, width, height, rotation);

		// 回転有り無しで幅・縦を入れ替え
		int[] sizes = orderedSizes(doc, rotation);
		int pageWidth = sizes[0];
		int pageHeight = sizes[1];

		// ビュー幅あわせのスケール作成
		float rscale = this.fitScale(pageWidth, pageHeight, width, height);

		// スケール後のページ幅・縦を取得
		pageWidth = Math.round(pageWidth * rscale);
		pageHeight = Math.round(pageHeight * rscale);

		// 該当ページ全体のページ幅・縦を取得 - 伸縮が発生している場合は乗算しておく
		int fullPageWidth = (int)(this.pageSource.getPageWidth(pageIndex) * scale);
		int fullPageHeight = (int)(this.pageSource.getPageHeight(pageIndex) * scale);

		// 全部見えるかどうか
		boolean fillWidth = (pageWidth >= fullPageWidth);
		boolean fillHeight = (pageHeight >= fullPageHeight);

		// 指定されたインデックスのリンクを方向判定に使用
		this.direction2 = this.pageSource.getDirectionFor(pageIndex, doc.getStroke());

		// スクロール停止位置をクリアしておく
		this.stops.clear();

		// Whole page visible: it is centered, and normalMatrix shifts the source's page origin
		// onto the centered corner.
		if(fillWidth && fillHeight){
			// ビューが広い（左右にゆとりがある） - 両方
			float leftx = (width - fullPageWidth) / 2;
			float topy = (height - fullPageHeight) / 2;

			// ページの占める領域
			this.pageBounds = new RectF(leftx, topy, leftx + fullPageWidth, topy + fullPageHeight);

			// ページ左上の位置からオフセットを算出
			float offsetX = leftx - this.pageSource.getPageLeft(pageIndex) * scale;
			float offsetY = topy - this.pageSource.getPageTop(pageIndex) * scale;

			// 横揃えの展開処理行列を作成
			this.normalMatrix = new PageMatrix();
			this.normalMatrix.setScaleAndTranslate(scale, scale, offsetX, offsetY);
			this.spreadMatrix = new PageMatrix();

			// オーバーフローさせないので方向を解除
			this.direction2 = null;
			this.pageWidth = 0.0f;
			this.scrollOffset = 0.0f;
		} else if(fillWidth == false){
			// ビューが狭い場合（横あふれ） - 横
			this.pageWidth = (float)fullPageWidth - pageWidth;
			this.scrollOffset = (fillRequest == true ? 0.0f : this.pageWidth);

			// ビュー左右止めの生成
			// 拡大縮小後のページサイズから、ビューサイズで何止め必要かを算出
			if(fullPageWidth >= pageWidth * 2){
				int max = (int)Math.ceil((double)fullPageWidth / (double)pageWidth);
				if(((double)fullPageWidth % (double)pageWidth) != 0){
					max --;
				}
				float mod = (float)Math.ceil((double)this.pageWidth / (double)(max));
				for(int i = 1; i < max; i ++){
					// 改ページ発生点リスト
					this.stops.add((float)i * mod);
				}
			}

			// Integer division before the float conversion drops an odd remainder when centering.
			float leftx = (width - pageWidth) / 2;
			float topy = (height - fullPageHeight) / 2;

			// ページを占める相対座標リンクファイルからのオフセットは反映させない
			this.pageBounds = new RectF(leftx, topy, leftx + fullPageWidth, topy + fullPageHeight);

			// ページ左上の位置からオフセットを算出 - 横並べなので方向をかえる
			float orix = leftx - this.pageSource.getPageLeft(pageIndex) * scale;
			float oriy = topy - this.pageSource.getPageTop(pageIndex) * scale;

			float ox = 0.0f;
			// With no direction from the source, right binding reads right to left and any other
			// binding left to right.
			if(this.direction2 == null){
				// 方向未指定の場合は綴じ側から決定
				this.direction2 = (Binding.RIGHT == this.pageSide ? ReadingDirection.RIGHT_TO_LEFT : ReadingDirection.LEFT_TO_RIGHT);
			}

			// Both shifts move the page left by the whole overflow: right to left does so on a
			// fill request, left to right otherwise, since its scrollOffset then equals pageWidth.
			// ox moves pageBounds by the same amount.
			if(this.direction2 == ReadingDirection.RIGHT_TO_LEFT){
				if(true == fillRequest){
					orix -= this.pageWidth;
					ox = -this.pageWidth;
				}
			} else if(this.direction2 != null){
				// this.direction == LEFT_TO_RIGHT
				this.direction2 = ReadingDirection.LEFT_TO_RIGHT;
				if(true != fillRequest){
					orix -= this.scrollOffset;
					ox = -this.scrollOffset;
				}
			}

			// 横あふれの展開処理行列を作成
			this.normalMatrix = new PageMatrix();
			this.normalMatrix.setScaleAndTranslate(scale, scale, orix, oriy);
			this.spreadMatrix = new PageMatrix();

			// 0.0 基準点判定のためにオフセット
			this.pageBounds.offset(ox, 0.0f);
		} else if(fillHeight == false){
			// ビューが狭い（縦あふれ） -縦
			this.pageWidth = (float)fullPageHeight - pageHeight;
			this.scrollOffset = (fillRequest == true ? 0.0f : this.pageWidth);

			// ビュー上下止めの生成
			if(fullPageHeight >= pageHeight * 2){
				int max = (int)Math.ceil((double)fullPageHeight / (double)pageHeight);
				if(((double)fullPageHeight % (double)pageHeight) != 0){
					max --;
				}
				float mod = (float)Math.ceil((double)this.pageWidth / (double)(max));
				for(int i = 1; i < max; i ++){
					// 改ページ発生点リスト
					this.stops.add((float)i * mod);
				}
			}

			float leftx = (width - fullPageWidth) / 2;
			float topy = (height - pageHeight) / 2;
			float right = leftx + fullPageWidth;
			float bottom = topy + fullPageHeight;

			// ページを占める相対座標リンクファイルからのオフセットは反映させない
			this.pageBounds = new RectF(leftx, topy, right, bottom);

			LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS", "rect:" + leftx + ", " + topy + ", " + right + ", " + bottom);

			// ページ左上の位置からオフセットを算出 - 縦並べなので方向をかえる
			float oriy = topy - this.pageSource.getPageTop(pageIndex) * scale;
			float orix = leftx - this.pageSource.getPageLeft(pageIndex) * scale;

			float oy = 0.0f;
			// With no direction from the source, vertical overflow defaults to top to bottom
			// without looking at the binding.
			if(this.direction2 == null){
				// 方向未指定の場合は上から下
				this.direction2 = ReadingDirection.UP_TO_DOWN;
			}

			if(this.direction2 == ReadingDirection.DOWN_TO_UP){
				if(true == fillRequest){
					oriy -= this.pageWidth;
					oy = -this.pageWidth;
				}
			} else if(this.direction2 != null){
				this.direction2 = ReadingDirection.UP_TO_DOWN;
				if(true != fillRequest){
					oriy -= this.scrollOffset;
					oy = -this.scrollOffset;
				}
			}

			// 縦あふれの展開処理行列を作成
			this.normalMatrix = new PageMatrix();
			this.normalMatrix.setScaleAndTranslate(scale, scale, orix, oriy);
			this.spreadMatrix = new PageMatrix();

			// 0.0 基準点判定のためにオフセット
			this.pageBounds.offset(0.0f, oy);
		}

		return true;
	}

	/**
	 * Zero resets scrollOffset to its layout starting value. Otherwise a positive offset counts
	 * from the start and a negative one from the end, mirrored for the reversed directions. With
	 * pageWidth 1500, LEFT_TO_RIGHT maps -300 to 1200, and RIGHT_TO_LEFT maps 300 to 1200 and -300
	 * to 300.
	 */
	public void setOffset(float offset){
		if(0.0 == offset){
			// 初期化されていたらクリア
			this.scrollOffset = (true != fitWidth ? this.pageWidth : 0.0f);
			return;
		}

		if(this.direction2 == null){
			return;
		}
		switch (this.direction2){
		case LEFT_TO_RIGHT:
			if(0.0f < offset) {
				this.scrollOffset = offset;
			} else {
				this.scrollOffset = this.pageWidth + offset;
			}
			break;
		case RIGHT_TO_LEFT:
			if(0.0f < offset){
				this.scrollOffset = pageWidth - offset;
			} else {
				this.scrollOffset = -offset;
			}
			break;
		case UP_TO_DOWN:
			if(0.0f < offset) {
				this.scrollOffset = offset;
			} else {
				this.scrollOffset = pageWidth + offset;
			}
			break;
		case DOWN_TO_UP:
			if(0.0f < offset){
				this.scrollOffset = pageWidth - offset;
			} else {
				this.scrollOffset = -offset;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void release(){
		this.normalMatrix = null;
		this.spreadMatrix = null;
		this.pageBounds = null;

		if(this.pageRects != null){
			for(int i = 0; i < pageRects.length; i ++){
				if(this.pageRects[i] != null){
					this.pageRects[i] = null;
				}
			}

			this.pageRects = null;
		}

		this.stops = null;

		super.release();
	}

	@Override
	public void setPageSource(PageSource src){
		super.setPageSource(src);

		this.updateRects();
	}

	/**
	 * 停止位置（改ページ）を意識したスクロール
	 */
	@Override
	public boolean translate(int offset) {

		// オーバーフローをカットして移動量を算出
		float scroll = this.scrollOffset;
		// Clamps the move to the remaining range. With pageWidth 1500 and scroll 1400, an offset
		// of 300 becomes 100; with scroll 200, an offset of -500 becomes -200.
		if(0 < offset){
			// 前進・・・
			if(this.pageWidth <= offset + scroll){
				offset = (int)(this.pageWidth - this.scrollOffset);
			}
		} else if(offset < 0){
			// 後退・・・
			if(scroll <= -offset){
				offset = (int)-scroll;
			}
		}

		// スクロール自体は親に任せる
		super.translate(offset);

		// The parent has already applied the move, so pages without overflow still scroll but
		// never report a change.
		if(this.spreadMatrix == null || this.direction2 == null) {
			return false;
		}

		boolean changed = false;

		// 停止位置が存在する場合はスクロールの制御が必要
		if(this.stops.isEmpty() == false){
			// scroll keeps the value before the move, and scrollOffset the value after it. With
			// stops [750], a move from 600 to 900 crosses 750, so offset drops by 150 and
			// scrollOffset snaps to 750.
			if(0 < offset){
				int size = this.stops.size();
				for(int i = 0; i < size; i ++){
					float f = this.stops.get(i);
					if(f <= scroll){
						continue;
					} else if(f > this.scrollOffset){
						break;
					}

					// スワイプ移動量と、進行量をバランス
					offset -= (this.scrollOffset - f);

					// 停止位置に合わせる
					this.scrollOffset = f;
					changed = true;
					break;
				}
			} else {
				// A backward move, or a zero one, searches from the last stop down for the first
				// stop passed, and the offset shrinks by the same overshoot.
				int size = this.stops.size();
				for(int i = size - 1; i >= 0; i --){
					float f = this.stops.get(i);
					if(f >= scroll){
						continue;
					} else if(f < this.scrollOffset){
						break;
					}

					// スワイプ移動量と、進行量をバランス
					offset += (f - this.scrollOffset);

					// 停止位置に合わせる
					this.scrollOffset = f;
					changed = true;
					break;
				}
			}
		}

		// ページめくりの場合コントロール
		scroll = this.scrollOffset;
		// Reaching either end of the overflow resets the scroll through the parent and reports a
		// change.
		if(scroll >= this.pageWidth){
			// 次のページに進む
			resetScrollToStart();
			changed = true;
		} else if(scroll <= 0.0f){
			// 前ページに戻る
			resetScrollToEnd();
			changed = true;
		}

		// 展開時の方向を参照しなければならない
		this.spreadMatrix.reset();
		switch(this.direction2){
		case RIGHT_TO_LEFT:
			this.spreadMatrix.postTranslate(offset, 0);
			break;
		case LEFT_TO_RIGHT:
			this.spreadMatrix.postTranslate(-offset, 0);
			break;
		case UP_TO_DOWN:
			this.spreadMatrix.postTranslate(0, -offset);
			break;
		case DOWN_TO_UP:
			this.spreadMatrix.postTranslate(0, offset);
			break;
		default:
			break;
		}

		return changed;
	}

	/**
	 * ページ毎の矩形を更新
	 */
	protected void updateRects(){
		int count = this.pageSource.getPageCountOf();
		if(0 < count){
			this.pageRects = new Rect[count];

			for(int i = 0; i < this.pageRects.length; i ++){
				this.pageRects[i] = this.pageSource.getPageRect(i);
			}
		} else {
			this.pageRects = null;
		}
	}

	/**
	 * タッピングしたときの対応ページ取得
	 *
	 * 含まれるページが無い場合は最も近いページを返す
	 *
	 * @param x
	 * @param y
	 * @return
	 */
	public int pageAt(int x, int y){

		if(this.pageRects == null){
			return -1;
		}

		int result = -1;
		for(int i = 0; i < this.pageRects.length; i ++){
			if(this.pageRects[i].contains(x, y)){
				result = i;
				break;
			}
		}

		if(result < 0){
			Bitmap bitmap = this.getBitmap();	// nearest check のみなのでレイヤー1/1やサイズの参照は無くてよい
			if(bitmap == null){
				return result;
			}
			int size = (bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() * bitmap.getWidth() : bitmap.getHeight() * bitmap.getHeight());
			for(int i = 0; i < this.pageRects.length; i ++){
				int dist = this.distanceToPage(i, x, y);
				if(dist < size){
					size = dist;
					result = i;
				}
			}
		}

		return result;
	}

	/**
	 * ドキュメントのページ情報およびレイアウト回転、描画サイズから基準スケールを割り出す
	 *
	 * @param doc
	 * @param pageIndex
	 * @param pageWidth
	 * @param pageHeight
	 * @param rotation
	 * @return
	 */
	public float computeScale(Document doc, int pageIndex, int pageWidth, int pageHeight, int rotation){
		int[] sizes = orderedSizes(doc, rotation);

		// ビュー幅あわせのスケール作成
		float rscale = this.fitScale(sizes[0], sizes[1], pageWidth, pageHeight);

		// スケール倍率変換
		return rscale * this.pageSource.getFitScale(pageIndex, sizes[0], sizes[1]);
	}

	public int getPageIndex(){
		return this.pageIndex;
	}

	public PageMatrix getNormalMatrix(){
		return this.normalMatrix;
	}
}
