/*
 * Declares what the page layout needs from a page provider: image access, per-page geometry and
 * regions, link frames, reading direction and fit scales. BookPageSource implements it, and
 * setBook is what loads a page and its image.
 */
package jp.co.telteno.android.bsreader.page.table;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;

import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.core.constant.ReadingDirection;
import jp.co.telteno.android.bsreader.face.data.Frame;
import jp.co.telteno.android.bsreader.face.data.Layers;
import jp.co.telteno.android.bsreader.face.data.Page;

public interface PageSource {

    int getBitmapWidth();
    int getBitmapHeight();
    int getPageCountOf();
    int getPageHeight(int index);
    int getPageWidth(int index);

    Bitmap getBitmapImage();
    List<Layers.Handle> getPageRegions(int index);
    Rect getPageRect(int index);
    /**
     * Receives the target size the page should fit, which PageLayout2 passes as the document's
     * page size.
     */
    float getFitScale(int index, int pageWidth, int pageHeight);
    List<Frame> getPageLinks();
    int getPageTop(int index);
    int getPageLeft(int index);

    ReadingDirection getDirectionFor(int page, Binding stroke);

    float getScale(int width, int height);

    void setBook(Page page);
}
