/*
 * Chooses the page renderer from the global spread mode setting.
 */
package jp.co.telteno.android.bsreader.v.view;

import jp.co.telteno.android.bsreader.viewer.control.BookViewer;
import jp.co.telteno.android.bsreader.settings.RenderSettings;
import jp.co.telteno.android.bsreader.v.view.matrix.PageViewer;
import jp.co.telteno.android.bsreader.render.page.PageTransformRenderer;

/**
 * PageViewを生成するファクトリクラス
 */
public class PageViewFactory {

    /**
     * PageViewを生成
     * @param viewer レンダリング対象
     * @return STANDARD:PageViewer、CUSTOM_NGY:PageTransformRenderer、それ以外:null
     */
    public static PageView create(BookViewer viewer) {
        // Only STANDARD and CUSTOM_NGY produce a view; any other mode returns null, so callers get
        // null rather than an exception.
        PageView view = null;
        switch(RenderSettings.getInstance().getSpreadMode())
        {
            case STANDARD:
                view = new PageViewer(viewer);
                break;
            case CUSTOM_NGY:
                view = new PageTransformRenderer(viewer);
                break;
        }
        return view;
    }
}
