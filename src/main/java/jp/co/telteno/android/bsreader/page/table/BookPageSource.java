/*
 * Serves one book page to the layout code: page geometry, regions, reading direction and fit
 * scales come from the page's element list, while the page image is assembled from compressed
 * tiles on a background thread. setBook stores the page, caches its elements and starts
 * loadBitmap. Until that thread publishes the finished image, bitmap is null, so getBitmapWidth
 * and getBitmapHeight return 0 and getFitScale and getScale return 1. The worker publishes while
 * holding the lock on this object, and it discards its image if setBook has installed another page
 * in the meantime.
 */
package jp.co.telteno.android.bsreader.page.table;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import app.graphics.BitmapUtil;
import app.log.LogUtil;
import jp.co.telteno.android.bsreader.settings.RenderSettings;
import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.core.constant.ReadingDirection;
import jp.co.telteno.android.bsreader.core.constant.ScaleMode;
import jp.co.telteno.android.bsreader.face.data.Block;
import jp.co.telteno.android.bsreader.face.data.Element;
import jp.co.telteno.android.bsreader.face.data.Frame;
import jp.co.telteno.android.bsreader.face.data.Layers;
import jp.co.telteno.android.bsreader.face.data.Page;

public class BookPageSource implements PageSource {

    /**
     * Used both for the blank canvas and as the preferred decode format, so tiles and canvas share
     * the same RGB_565 pixels.
     */
    private static final Bitmap.Config pixelConfig = Bitmap.Config.RGB_565;

    /**
     * Volatile because the decoding thread compares it with the page it started from; the write in
     * setBook and the final check in loadBitmap both hold the lock on this object.
     */
    private volatile Page book = null;
    /**
     * Element list of the current page, one entry per page index; every indexed getter treats null
     * as zero pages.
     */
    private List<Element> pageInfos = null;
    /**
     * Written only by the decoding thread once every tile is drawn, so readers on other threads
     * see either null or a finished bitmap.
     */
    private volatile Bitmap bitmap = null;

    private BitmapFactory.Options createOptions() {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = pixelConfig;
        return opt;
    }

    @Override
    public int getBitmapWidth() {
        return (this.bitmap != null ? bitmap.getWidth() : 0);
    }

    @Override
    public int getBitmapHeight() {
        return (this.bitmap != null ? bitmap.getHeight() : 0);
    }

    @Override
    public int getPageCountOf() {
        return this.pageInfos != null ? pageInfos.size() : 0;
    }

    @Override
    public int getPageHeight(int index) {
        // Page height comes from the element's getY value and page width from getX; an
        // out-of-range index gives 0.
        return index >= 0 && getPageCountOf() > index ? (int) pageInfos.get(index).getY() : 0;
    }

    @Override
    public int getPageWidth(int index) {
        return index >= 0 && getPageCountOf() > index ? (int) pageInfos.get(index).getX() : 0;
    }

    @Override
    public Bitmap getBitmapImage() {
        return this.bitmap;
    }

    @Override
    public List<Layers.Handle> getPageRegions(int index) {
        // Returns a new empty list when the index is out of range or the element has no layers,
        // otherwise the list returned by getItems.
        List<Layers.Handle> list = new ArrayList<Layers.Handle>();
        if (index >= 0 && getPageCountOf() > index) {
            Layers regions = pageInfos.get(index).getLayers();
            if (regions != null) {
                list = regions.getItems();
            }
        }
        return list;
    }

    @Override
    public Rect getPageRect(int index) {
        Rect rect = null;
        if (index >= 0 && getPageCountOf() > index) {
            rect = new Rect();
            Element stripe = pageInfos.get(index);
            // Left and top come from the element's getWidth and getHeight, and right and bottom
            // add getX and getY to them; values 10, 20, 300 and 400 give Rect(10, 20, 310, 420).
            rect.set((int) stripe.getWidth(), (int) stripe.getHeight(),
                    (int) (stripe.getWidth() + stripe.getX()),
                    (int) (stripe.getHeight() + stripe.getY()));
        }
        return rect;
    }

    @Override
    public float getFitScale(int index, int screenWidth, int screenHeight) {
        // Without a loaded image, or with an index out of range, the scale stays neutral at 1.
        if (bitmap == null) {
            return 1.0f;
        } else if (index < 0 || getPageCountOf() <= index) {
            return 1.0f;
        }

        Element strip = pageInfos.get(index);
        int pageWidth = (int) strip.getX();
        int pageHeight = (int) strip.getY();

        float scaleWidth = (float) screenWidth / (float) pageWidth;
        float scaleHeight = (float) screenHeight / (float) pageHeight;
        float rscale = 1.0f;

        // A 1.3 margin separates large overflow from near fits. With a 1000x800 screen, a
        // 1500x1200 page exceeds both margins and gets min(0.667, 0.667). A 1400x900 page exceeds
        // only in width and, being taller than the screen, gets 800/900 = 0.889. A 1100x700 page
        // lies within the margin and gets min(0.909, 1.143) = 0.909. A 500x400 page reaches the
        // last branch.
        if (pageWidth > screenWidth * 1.3f
                && pageHeight > screenHeight * 1.3f) {
            rscale = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
        } else if (pageWidth > screenWidth * 1.3f) {
            return (pageHeight > screenHeight) ? scaleHeight : rscale;
        } else if (pageHeight > screenHeight * 1.3f) {
            return pageWidth > screenWidth ? scaleWidth : rscale;
        } else if ((pageWidth >= screenWidth && pageWidth <= screenWidth * 1.3f)
                || (pageHeight >= screenHeight && pageHeight <= screenHeight * 1.3f)) {
            return scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
        } else
        {
            // Only pages smaller than the screen consult the display mode: FIT enlarges them by
            // the smaller ratio, 2.0 for the 500x400 example, and any other mode keeps 1.
            ScaleMode mode = RenderSettings.getInstance().getDisplayMode();
            if (mode == ScaleMode.FIT) {
                // 大きさ合わせ
                rscale = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
            }
        }

        return rscale;
    }

    @Override
    public List<Frame> getPageLinks() {
        // Reads book without a null check, so a call to setBook with a non-null page must come
        // first.
        return book.getFrames();
    }

    @Override
    public int getPageTop(int index) {
        // Top and left offsets use the same getHeight and getWidth values that getPageRect uses
        // for its top-left corner.
        return index >= 0 && getPageCountOf() > index ? (int) pageInfos.get(index).getHeight() : 0;
    }

    @Override
    public int getPageLeft(int index) {
        return index >= 0 && getPageCountOf() > index ? (int) pageInfos.get(index).getWidth() : 0;
    }

    @Override
    public ReadingDirection getDirectionFor(int page, Binding stroke) {
        // Out-of-range pages give null, which PageLayout2.layout replaces with a direction taken
        // from the binding or a vertical default.
        return page >= 0 && getPageCountOf() > page ? pageInfos.get(page).toBrush(stroke) : null;
    }

    @Override
    public float getScale(int width, int height) {
        if (bitmap == null) {
            return 1.0f;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // Takes the smaller ratio so the whole bitmap fits in width by height; a 2000x1000 bitmap
        // in a 1000x1000 area gives 0.5.
        float rateWidth = (float) width / bitmapWidth;
        float rateHeight = (float) height / bitmapHeight;
        float rate = rateWidth < rateHeight ? rateWidth : rateHeight;

        return rate;
    }

    @Override
    public void setBook(Page page) {
        // Assigned under the same lock that the decoding thread uses for its final check, so a
        // thread started for an earlier page sees the change and drops its image.
        synchronized (this) {
            book = page;
        }
        // A null page keeps the previous element list, and loadBitmap then starts a thread that
        // returns at once.
        if (book != null) {
            pageInfos = book.getElements();
        }
        loadBitmap();
    }

    public void loadBitmap() {

        // Captured before the thread starts, so the worker decodes one fixed page even if setBook
        // replaces book meanwhile.
        final Page source = book;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (source == null) {
                    return;
                }

                // Only the first block is used. Its getTypeCode and getSizeX give the canvas width
                // and height, and its getSizeY and getSizeZ give the tile width and height; any
                // non-positive value ends the thread without an image.
                Block blocks = source.getBlocks().get(0);
                short width = blocks.getTypeCode();
                short height = blocks.getSizeX();
                if (width <= 0 || height <= 0 || blocks.getSizeY() <= 0 || blocks.getSizeZ() <= 0) {
                    return;
                }

                Bitmap image = Bitmap.createBitmap(width, height, pixelConfig);
                int[] basic = new int[4];
                int[] src = new int[4];
                int[] targetFrame = new int[2];

                BitmapUtil.setRect(basic, 0, 0, blocks.getTypeCode(), blocks.getSizeX());
                // Ceiling division counts the tiles per row and per column; a width of 1000 with
                // tiles 256 wide gives (1000 + 255) / 256 = 4.
                int xCount = (width + blocks.getSizeY() - 1) / blocks.getSizeY();
                int yCount = (height + blocks.getSizeZ() - 1) / blocks.getSizeZ();

                byte[][] tiles = blocks.getTiles();
                // Tiles are stored row by row at index y * xCount + x, so an array with fewer than
                // xCount * yCount entries ends the load and frees the canvas.
                if (tiles == null || tiles.length < xCount * yCount) {
                    image.recycle();
                    return;
                }

                BitmapFactory.Options op = createOptions();

                Bitmap target = null;

                for (int y = 0; y < yCount; y++) {
                    for (int x = 0; x < xCount; x++) {
                        byte[] tile = tiles[y * xCount + x];
                        // A missing tile, or one that fails to decode, leaves its cell as the
                        // canvas' initial pixels and does not stop the loop.
                        if (tile == null) {
                            continue;
                        }
                        // Each tile goes to the top-left corner of its grid cell; src covers the
                        // whole decoded tile and basic the whole canvas.
                        BitmapUtil.setPosition(targetFrame, blocks.getSizeY() * x, blocks.getSizeZ() * y);
                        target = BitmapFactory.decodeByteArray(tile, 0, tile.length, op);
                        if (target == null) {
                            continue;
                        }
                        BitmapUtil.setRect(src, 0, 0, target.getWidth(), target.getHeight());
                        BitmapUtil.drawBitmapRegion(null, target, targetFrame, image, src, basic, false);

                        // Each decoded tile is recycled right after drawing, so at most one tile
                        // bitmap is held at a time.
                        target.recycle();

                        try {
                            // Pauses TILE_PAUSE_MILLIS milliseconds between tiles; an interrupt is ignored and
                            // decoding continues.
                            Thread.sleep(TILE_PAUSE_MILLIS);
                        } catch (InterruptedException ex2) {
                        }
                    }
                }

                // Assigned only after every tile has been drawn, and only while the page is still
                // the current one.
                synchronized (BookPageSource.this) {
                    // A page change during decoding makes this image stale, so it is recycled
                    // instead of published.
                    if (book != source) {
                        image.recycle();
                        return;
                    }
                    bitmap = image;
                }

                LogUtil.logMessage(LogUtil.LogLevel.Debug, TAG, "IMAGE CREATED:" + source.getIndex());
            }
        });

        thread.start();
    }

    /**
     * Log tag for the debug message written when an image is published.
     */
    private static final String TAG = "PageFrame ";
    private static final int TILE_PAUSE_MILLIS = 1;
}
