/*
 * Counts a page as an upright spread only for DOUBLE_PAGE with a bitmap no wider than tall.
 */
package jp.co.telteno.android.bsreader.page.table;

/**
 * 見開き専用PageLayout
 */
public class DoublePageLayout extends PageLayout2 {

	/**
	 * 見開き表示で画像が縦長かどうか
	 */
	@Override
	public boolean isDoublePage() {
        return this.pageType == PageUtil.PageKind.DOUBLE_PAGE
                && this.pageSource.getBitmapWidth() <= this.pageSource.getBitmapHeight();
	}
}
