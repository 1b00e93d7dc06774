/*
 * Builds an indexed list of page slots from a Document's spread-ID list and answers display and
 * navigation queries over that list. loadDocument fills the list, pads it with space or blank
 * slots so that entries pair up, and narrows the usable range to firstIndex (inclusive) through
 * pageCount (exclusive); most table methods index into the list, so loadDocument must run first.
 * Each Entry holds at most one layout renderer: attachRenderSource creates it, and clearRenderer,
 * focus or releaseRenderers drop it. Entry queries return a neutral value unless the entry is a
 * full page with a renderer, and frame-mode queries also need the flipped flag. Parameters named
 * pageNumber or iPage are list indexes, while Entry.getPageNumber is the sequential page number.
 */
package jp.co.telteno.android.bsreader.page.table;

import android.graphics.Bitmap;
import android.graphics.RectF;

import app.log.LogUtil;

import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.face.data.Frame;
import jp.co.telteno.android.bsreader.face.data.Layers;
import jp.co.telteno.android.bsreader.core.constant.Alignment;
import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.core.constant.ReadingDirection;
import jp.co.telteno.android.bsreader.viewer.control.BookViewer.ViewModeType;
import jp.co.telteno.android.bsreader.v.view.matrix.PageMatrix;

import java.util.ArrayList;
import java.util.List;

// ページのエントリーを管理するテーブル。
// (ページテーブル)
public final class PageTable {
	/**
	 * One slot of the table; kind stays CONTAINER_PAGE until loadDocument sets it, and index (page
	 * number) and spreadId stay -1 for blank and space slots.
	 */
	public static class Entry {
		private PageLayout2 renderer;
		private PageUtil.PageKind kind;
		/**
		 * Set only by draw after a successful frame layout and cleared by every attachRenderSource
		 * call.
		 */
		private boolean decoded;
		/**
		 * Set only by drawPage after a successful page layout and cleared by every
		 * attachRenderSource call.
		 */
		private boolean dirty;
		/**
		 * Copied from document.hasFlag(spreadId) in loadDocument; every frame-mode query and the
		 * frame searches in the table depend on it.
		 */
		private boolean flipped;
		private int spreadId;
		private int index;

		Entry() {
			kind = PageUtil.PageKind.CONTAINER_PAGE;
			spreadId = -1;
			index = -1;
			flipped = false;
			decoded = false;
			dirty = false;
			renderer = null;
		}

		// 通常ページ（見開き含む）でレンダラーがあり、フレーム表示の対象の場合 true。
		private boolean isFrameShown() { return isPageShown() && true == isFlipped(); }
		// 通常ページ（見開き含む）でレンダラーがある場合 true。
		private boolean isPageShown() { return true == kind.isFullPage() && true == hasRenderer(); }
		private void setIndex(int index) { this.index = index; }
		private void setDecoded(boolean decoded) { this.decoded = decoded; }
		private void setDirty(boolean dirty) { this.dirty = dirty; }
		private void setSpreadId(int id) { this.spreadId = id; }
		private void setFlipped(boolean flipped) { this.flipped = flipped; }
		private void setKind(PageUtil.PageKind kind) { this.kind = kind; }

		/**
		 * The frame key comes from the renderer's active matrix and the page key from its draw
		 * matrix; both are null when their visibility check fails.
		 */
		public PageMatrix getFrameKey() { return isFrameShown()? renderer.getActiveMatrix(): null; }
		public PageMatrix getPageKey() { return isPageShown()? renderer.getDrawMatrix(): null; }

		/**
		 * Returns -1 when the entry is not frame-shown, which callers cannot tell apart from a
		 * renderer result of -1.
		 */
		public int getPartIndex(int scale, int x, int y) {
			return isFrameShown()? renderer.distanceToPage(scale, x, y): -1;
		}


		public boolean isFlipped() { return flipped; }
		public boolean hasRenderer() { return (renderer != null); }

		// フレームのレイアウトを計算します。成功した場合はフラグを立てます。
		public void draw(Document page, int innerWidth, int innerHeight, int outerWidth, int outerHeight, boolean highResolution) {
			// A failed layout leaves decoded unchanged, so an earlier true remains until
			// attachRenderSource resets it.
			if (isFrameShown()) {
				if (true == renderer.layout(page, innerWidth, innerHeight, outerWidth, outerHeight, highResolution)) {
					setDecoded(true);
				}
			}
		}
		// ページのレイアウトを計算します。成功した場合はフラグを立てます。
		public void drawPage(Document page, int width, int height, int highQuality, boolean canScroll) {
			if (isPageShown()) {
				if (true == renderer.layout(page, width, height, highQuality, canScroll)) {
					setDirty(true);
				}
			}
		}

		public boolean isDecoded() { return decoded; }

		/**
		 * Reports the renderer's left scroll limit; the table exposes it as isAnimating, and it is
		 * false without a page renderer.
		 */
		public boolean isPending() { return isPageShown()? renderer.isScrollLeftLimit(): false; }

		public boolean isDirtyFlag() { return dirty; }

		/**
		 * Reports the renderer's right scroll limit; false when the entry is not page-shown.
		 */
		public boolean isFinished() { return isPageShown()? renderer.isScrollRightLimit(): false; }

		// レンダラーが無い場合は true。
		public boolean isIdle() { return (true == hasRenderer())? renderer.isFitWidth(): true; }

		/**
		 * Routing through attachRenderSource with null releases the renderer and also resets both
		 * the dirty and decoded flags.
		 */
		public void clearRenderer() { attachRenderSource(null, 0); }

		public void setFrameScale(float f) { if (isFrameShown()) renderer.setOffset(f); }
		public void scrollPage(float f) { if (isPageShown()) renderer.scroll(f); }

		// レンダラーにページソースを設定します。null の場合はレンダラーを解放します。
		public void attachRenderSource(PageSource src, int index) {
			if (null != src) {
				// The renderer is created once, and its page type and master flag are set only at
				// creation, so a later source keeps the kind that the first attach saw.
				if (null == renderer) {
					renderer = new DoublePageLayout();
					renderer.setPageType(getKind(), PageUtil.isMaster(index));
				}
				renderer.setPageSource(src);
			} else if (null != renderer) {
				renderer.release();
				renderer = null;
			}
			// Flags are reset on every path, including a null source when no renderer existed, so
			// new content must be laid out again before it counts as ready.
			setDirty(false);
			setDecoded(false);
		}

		public boolean hasPartAt(int index) { return isPageShown()? renderer.translate(index): false; }
		public int hitTest(int x, int y) { return isFrameShown() ? renderer.pageAt(x, y): -1; }
		/**
		 * 1.0f is the neutral scale used whenever the entry is not frame-shown.
		 */
		public float getScale(Document page, int limit, int outerWidth, int outerHeight, int highQuality) {
			return isFrameShown() ? renderer.computeScale(page, limit, outerWidth, outerHeight, highQuality) : 1.0f;
		}
		public float getBaseScale(int limit, int outerWidth, int outerHeight) { return isFrameShown() ? renderer.getScale(limit, outerWidth, outerHeight) : 1.0f; }
		public Bitmap getBitmap() { return isPageShown() ? renderer.getBitmap() : null; }
		public List<Frame> getTextLines() { return isPageShown() ? renderer.getEntries() : null; }
		public int getPageNumber() { return index; }
		public int getRenderedIndex() { return isFrameShown() ? renderer.getPageIndex() : -1; }
		public int getSpreadId() { return spreadId; }
		public PageMatrix getImage() { return isPageShown() ? renderer.getNormalMatrix() : null; }
		public RectF getBounds() { return (isFrameShown())? renderer.getPageBounds(): null; }
		public ReadingDirection getLayout() { return (isFrameShown())? renderer.getDirection(): null; }
		/**
		 * Always returns a new list and never null; it is empty when the entry is not frame-shown
		 * or the renderer yields null or nothing, and the caller may modify it without touching
		 * the renderer's list.
		 */
		public List<Layers.Handle> getHighlights(int selection) {
			List<Layers.Handle> highlightList = new ArrayList<Layers.Handle>();

			if (isFrameShown()) {
				List<Layers.Handle> tempList = renderer.getRegions(selection);

				if ((tempList != null) && (!tempList.isEmpty())) {
					highlightList.addAll(tempList);
				}
			}

			return highlightList;
		}

		/**
		 * A renderer with zero parts gives -1, while an entry that is not frame-shown gives 0.
		 */
		public int getLastPartIndex() { return (isFrameShown())? renderer.getPageCount() - 1: 0; }
		public PageMatrix getPageImage() { return (isPageShown())? renderer.getMatrix(): null; }
		public RectF getPageBounds() { return (isPageShown())? renderer.getBounds(): null; }
		public PageUtil.PageKind getKind() { return kind; }
		public ReadingDirection getPageLayout() { return (isPageShown())? renderer.getPageDirection(): null; }
	}

	/**
	 * Null until loadDocument builds it, and null again after release.
	 */
	private List<Entry> pages;
	private Document document;
	private int firstIndex;		// pages配列の先頭の有効インデックス
	private int pageCount;		// 有効なエントリーの終端インデックス（この値は含まない）
	/**
	 * Last index passed to focus; starting at -1 lets the first focus call always run.
	 */
	int focusIndex;

	public PageTable() {
		document = null;
		firstIndex = 0;
		pageCount = 0;
		focusIndex = -1;
	}

    // 指定した位置に表示されるエントリーのうち、スプレッドIDが有効なページ番号のリスト
    // 見開き時、スレーブ=[iPage-1, iPage]、マスタ=[iPage, iPage+1]
	public final List<Integer> getSelectablePages(int iPage, int mode, ViewModeType orientation) {
        // Scans one entry, or two in page orientation with mode 2; a slave start steps back one,
        // so for example a slave at 5 scans 4 and 5, and only full pages with a spread ID add
        // their page number.
        var l = new ArrayList<Integer>();

        int depth = (ViewModeType.PAGE == orientation && 2 == mode)? 2: 1;
        int offset = (2 == depth && true == PageUtil.isSlave(iPage))? -1: 0;
        int pgCount = pageCount;

        // 有効なエントリーを検索。
        for (int i = iPage + offset; (i < iPage + offset + depth) && (i < pgCount); ++i) {
            Entry e = pages.get(i);
            if ((true == e.getKind().isFullPage()) && (-1 != e.getSpreadId())) {
                l.add(e.getPageNumber());
            }
        }
        return l;
    }

	/**
	 * Returns null outside firstIndex through pageCount - 1, unlike most accessors here, which
	 * index the list directly.
	 */
	public final Entry getEntry(int pageNumber)
	{
		if (firstIndex <= pageNumber && pageCount > pageNumber) {
			return pages.get(pageNumber);
		} else {
			return null;
		}
	}
	
	/**
	 * Counts every slot, including padding and slots past pageCount.
	 */
	public final int getLastIndex() { return pages.size() - 1; }
	/**
	 * Float coordinates are truncated toward zero before the hit test.
	 */
	public final int getHitPart(int iPage, int scale, float x, float y) { return pages.get(iPage).getPartIndex(scale, (int)x, (int)y); }
	/**
	 * Runs Entry.draw, the frame layout that sets decoded, whereas drawFrame below runs the page
	 * layout that sets dirty.
	 */
	public final void drawEntry(int iPage, int innerWidth, Document document, int innerHeight, int outerWidth, int outerHeight, boolean highResolution) {
		pages.get(iPage).draw(document, innerWidth, innerHeight, outerWidth, outerHeight, highResolution);
	}

	public final void drawFrame(int iPage, Document document, int width, int height, int highQuality, boolean canScroll) {
		pages.get(iPage).drawPage(document, width, height, highQuality, canScroll);
	}

	public final void loadDocument(Document doc) {
		document = doc;
		// An empty spread list returns before anything changes, leaving pages and both range
		// bounds as they were.
		List<Integer> spreads = document.getValues();
		if (spreads.isEmpty()) {
			return;
		}

        pages = new ArrayList<>();

        // 綴じ方向と配置方向が逆の場合、先頭に空きページを入れる。
		if (document.getStroke() == Binding.RIGHT && document.getPalette() == Alignment.LEFT
				|| document.getStroke() == Binding.LEFT && document.getPalette() == Alignment.RIGHT) {
			// A leading space slot when the binding and alignment sides disagree shifts every
			// following entry by one so that spreads pair at the intended positions.
			Entry blankEntry = new Entry();
			blankEntry.setKind(PageUtil.PageKind.SPACE_PAGE);
			pages.add(blankEntry);
		}

		// スプレッドIDのリストからエントリーを作る。負のIDはブランクページ。
		int i = 0;
        // idx numbers only entries with a non-negative spread ID; for spreads [0, -1, 1], the page
        // numbers come out as 0, -1, 1.
        int idx = i;
		while (i < spreads.size()) {
			int s = spreads.get(i);
			Entry e = new Entry();
			if (s >= 0) {
                e.setIndex(idx);
                ++idx;
                e.setKind(PageUtil.PageKind.NORMAL_PAGE);
                e.setSpreadId(s);
                e.setFlipped(document.hasFlag(s));
            } else {
                e.setIndex(-1);
                e.setKind(PageUtil.PageKind.BLANK_PAGE);
            }
			pages.add(e);
			LogUtil.logMessage(LogUtil.LogLevel.Debug, "PageManagerTable", "i[" + i + "],f[" + s + "]");
			++i;
		}

		// エントリー数が奇数の場合は、末尾に空きページを足して偶数にする。
		int layers = pages.size();
		// Odd totals gain a trailing space slot, so a leading blank plus 4 spreads, which makes 5,
		// becomes 6; later steps rely on the list size being even.
		if ((layers & 1) != 0) {
			Entry e = new Entry();
			e.setKind(PageUtil.PageKind.SPACE_PAGE);
			pages.add(e);
		}
        spreads.clear();

        // 見開きの生成
        List<Integer> indexList = document.getIndexList();
        // idx is not reset between spread indexes, so each search resumes after the entries
        // already scanned and the index list must follow table order; for example, spread IDs [-1,
        // 3, 3, 4] with index list [3] mark entries 1 and 2 as DOUBLE_PAGE and leave idx at 3.
        for (i = idx = 0; i < indexList.size(); ++i) {
			int spreadIndex = indexList.get(i);

			// 同じスプレッドIDを持つエントリーを最大2つまで見開きにする
			for (int count = 0; idx < pages.size() && count < 2; ++idx) {
				Entry e = pages.get(idx);
				if (e.getSpreadId() == spreadIndex) {
					e.setKind(PageUtil.PageKind.DOUBLE_PAGE);
					++count;
				}
			}
		}

		i = 0;
		int e;
		// A positive mode value is a starting spread ID; the first entry carrying it becomes the
		// start, and if none matches, the start falls back to 0.
		if ((e = document.getMode()) > 0) {
			while (i < pages.size()) {
				Entry entry = pages.get(i);
				if (null != entry && entry.spreadId == e)
					break;
                ++i;
			}
			if (i >= pages.size()) {
				i = 0;
            }

            // 開始位置が奇数の場合は、一つ前のエントリーをブランクページにして開始位置とする。
			if ((i & 1) != 0) {
				// Since i is odd here, i - 1 is at least 0; whatever entry sat there becomes
				// blank, so a start found at 5 gives firstIndex 4.
				Entry entry = pages.get(i - 1);
				entry.setIndex(-1);
				entry.setSpreadId(-1);
				entry.setKind(PageUtil.PageKind.BLANK_PAGE);
				entry.setFlipped(false);
                --i;
            }
        }
        firstIndex = i;

		// 終端のスプレッドIDが指定されている場合、その位置で有効範囲を打ち切る。
		idx = document.getSize();
		int sl = document.getLength();
		e = pages.size();
		if (sl != idx) {
			int pairFlag = 1;
			i = e - 1;
			while (i >= 0) {
				Entry entry = pages.get(i);
				if (null != entry && entry.spreadId == idx - 1) {
					break;
                }
                --i;
            }
			// The end is one past the last entry whose spread ID is size - 1; pairFlag stays 1
			// only when that entry is a double page.
			if (i >= 0) {
				e = i + 1;
				if (pages.get(i).kind != PageUtil.PageKind.DOUBLE_PAGE) {
					pairFlag = 0;
				}
			} else {
				pairFlag = 0;
			}

			// 見開きでなく、最後のエントリーが偶数位置の場合は次のエントリーをブランクページにする。
			if (1 != pairFlag && (e - 1 & 1) == 0) {
				Entry entry = pages.get(e);
				entry.setIndex(-1);
				entry.setSpreadId(-1);
				entry.setKind(PageUtil.PageKind.BLANK_PAGE);
				entry.setFlipped(false);
			}
        }
        pageCount = e;
    }

	public final boolean isSpacePage(int pageNumber) {
        // True for the slot kinds that PageKind.isEmptySlot reports.
        return pages.get(pageNumber).getKind().isEmptySlot();
    }

	public final boolean isVisibleAt(int pageNumber, int n) {
        Entry e = pages.get(pageNumber);
        // n must lie from 0 to the renderer's last part index, and the entry must be frame-shown.
        return (true == e.isFrameShown()) && (0 <= n) && (e.getLastPartIndex() >= n);
    }
	public final boolean isDoubleSpread(int pageNumber) { return pages.get(pageNumber).getKind().isDouble(); }
	public final boolean isNormalPage(int pageNumber) { return pages.get(pageNumber).getKind().isFullPage(); }
	public final boolean isFrameReady(int pageNumber) { return pages.get(pageNumber).isDecoded(); }
	public final boolean isAnimating(int pageNumber) { return pages.get(pageNumber).isPending(); }
	public final boolean isDirty(int pageNumber) { return pages.get(pageNumber).isDirtyFlag(); }
	public final boolean isFinished(int pageNumber) { return pages.get(pageNumber).isFinished(); }

	public final boolean isAtEnd(int pageNumber, int mode, ViewModeType orientation) {
        if (ViewModeType.FRAME == orientation) {
            return (-1 == findNext(pageNumber, mode, orientation));
        } else {
            int pgCount = pageCount;
            // In mode 2, the step is 2 from a master and 1 from a slave; otherwise it is 2 only
            // from the master of a double spread, so with mode 2, a master at 6 and pageCount 8,
            // the target 8 means the end.
            int index = pageNumber + ((2 == mode)? (true == PageUtil.isMaster(pageNumber))? 2: 1: (true == isDoubleSpread(pageNumber)) && (true == PageUtil.isMaster(pageNumber))? 2: 1);
            // In mode 1, the end is also reached when no full page exists at or after the target.
            return (pgCount <= index) || ((1 == mode) && (-1 == findNextSelectable(index)));
        }
	}

	public final boolean isLoaded(int index) {
        // False outside the valid range or without a page renderer; otherwise the renderer
        // decides, and findNextIndex and findPreviousIndex use the result to ignore their
        // doubleSpread argument.
        return ((index >= firstIndex) && (index < pageCount) && (true == pages.get(index).isPageShown()))? pages.get(index).renderer.isDoublePage(): false;
    }

	public final boolean isAtStart(int pageNumber, int mode, ViewModeType orientation) {
        if (ViewModeType.FRAME == orientation) {
            return (-1 == findPrevious(pageNumber, mode, orientation));
        } else {
            // The back step is 2 from a master or 3 from a slave in mode 2, and otherwise 2 from
            // the slave of a double spread or 1; landing before firstIndex means the start, so a
            // single page at firstIndex in mode 1 gives true.
            return (firstIndex > (pageNumber - ((2 == mode)? ((true == PageUtil.isMaster(pageNumber))? 2: 3): ((true == isDoubleSpread(pageNumber)) && (true == PageUtil.isSlave(pageNumber))? 2: 1)))) ||
                    ((1 == mode) && (-1 == findPreviousSelectable(pageNumber - ((2 == mode)? ((true == PageUtil.isMaster(pageNumber))? 2: 3): ((true == isDoubleSpread(pageNumber)) && (true == PageUtil.isSlave(pageNumber))? 2: 1)))));
        }
	}

	/**
	 * Renderers are released before the list is dropped; afterwards loadDocument is needed again
	 * before methods that index the list.
	 */
	public final void release() {
        if (null != pages) {
            releaseRenderers();
            pages.clear();
            pages = null;
        }
    }

	public final int findNext(int index, int mode, ViewModeType orientation) {
		return findNextIndex(index, mode, orientation, false);
    }

	public final int findNextIndex(int index, int mode, ViewModeType orientation, boolean doubleSpread) {
        boolean loaded = isLoaded(index);
        // When the renderer already reports a double page, the caller's doubleSpread hint is
        // discarded.
        doubleSpread = (loaded)? false: doubleSpread;
        // 進める数。フレームモードで最後のフレームに達していない場合は 0。
        int spreadCount = (ViewModeType.FRAME == orientation)? ((pages.get(index).getRenderedIndex() >= pages.get(index).getLastPartIndex())? ((true == pages.get(index).getKind().isDouble()) && (true == pages.get(index).isIdle()))? 2: 1: 0):
                (2 == mode)? (true == PageUtil.isMaster(index))? 2: 1:
                        (doubleSpread) || (true != isDoubleSpread(index)) || (true != PageUtil.isMaster(index))? 1: 2;
        // A step of 0 means frame mode still has parts left, and the same index is returned.
        if (0 != spreadCount) {
            int spreadId = index + spreadCount;
            while (spreadId < pageCount) {
                Entry e = pages.get(spreadId);
                // Frame mode accepts only flipped entries and mode 1 only full pages, while other
                // modes accept the first entry reached; for example, in mode 1 at 3 with 4 blank
                // and 5 full, the result is 5.
                boolean requirement = ViewModeType.FRAME == orientation ? e.isFlipped() : (1 != mode) || (e.getKind().isFullPage());
                if (requirement) {
                    break;
                }
                ++spreadId;
            }
            // -1 means no acceptable entry before pageCount.
            index = (spreadId < pageCount)? spreadId: -1;
        }
        return index;
    }

	public final int findPrevious(int index, int mode, ViewModeType orientation) {
        return findPreviousIndex(index, mode, orientation, false);
    }

	public final int findPreviousIndex(int index, int mode, ViewModeType orientation, boolean doubleSpread) {
        boolean loaded = isLoaded(index);
        doubleSpread = (loaded)? false: doubleSpread;
        // 戻す数。フレームモードで最初のフレームでない場合は 0。
        int spreadCount = (ViewModeType.FRAME == orientation)? ((0 == pages.get(index).getRenderedIndex())? (true == pages.get(index).getKind().isDouble()) && (true != pages.get(index).isIdle())? 2: 1: 0):
                (2 == mode)? ((true == PageUtil.isMaster(index))? 2: 3):
                        (doubleSpread) || (true != isDoubleSpread(index)) || (true != PageUtil.isSlave(index))? 1: 2;
        if (0 != spreadCount) {
            int spreadId = index - spreadCount;
            while (spreadId >= firstIndex) {
                Entry e = pages.get(spreadId);
                boolean requirement = ViewModeType.FRAME == orientation ? e.isFlipped() : 1 != mode || e.getKind().isFullPage();
                if (requirement) {
                    break;
                }
                --spreadId;
            }
            // -1 when the scan drops below firstIndex or the stepped index was not below
            // pageCount.
            index = ((spreadId >= firstIndex) && (spreadId < pageCount))? spreadId: -1;
        }
        return index;
    }


    // フレームモードの場合はフレームに、ページモードの場合はページに値を設定します。
    public final void setZoom(int pageNumber, float zoom, ViewModeType orientation) {
        if (ViewModeType.FRAME == orientation) {
            pages.get(pageNumber).setFrameScale(zoom);
        } else {
            pages.get(pageNumber).scrollPage(zoom);
        }
    }

    // エントリーにページソースを関連付けます。見開きの場合は対のページにも関連付けます。
	public final void attachRenderSource(int iPage, PageSource src) {
        Entry e = pages.get(iPage);
        // Each entry gets its own renderer and passes its own index to the master check; for a
        // double spread, the paired entry receives the same source.
        e.attachRenderSource(src, iPage);
        if (true == e.getKind().isDouble()) {
            int pairPageNumber = PageUtil.pairedPage(iPage);
            pages.get(pairPageNumber).attachRenderSource(src, pairPageNumber);
		}
	}

	public final boolean hasPartAt(int iPage, int n) { return pages.get(iPage).hasPartAt(n); }

	// 表示位置を変更し、前後それぞれ2ページ分より離れたエントリーのレンダラーを解放します。
	public final void focus(int iPage, int limit, ViewModeType orientation) {
		// Repeating the current index returns at once, so renderers are not scanned again.
		if (focusIndex == iPage) {
			return;
        }
        focusIndex = iPage;

		Entry e = null;
		// The forward walk starts past the current spread, 2 from the master of a double spread
		// and 1 otherwise.
		int spreads = (true == isDoubleSpread(iPage))? (PageUtil.isMaster(iPage))? 2: 1: 1, si, n, page, perPage;
		for (perPage = 0, si = iPage + spreads, n = pageCount; si < n; ++si) {
            e = pages.get(si);
            // Entries with spread ID -1 are neither counted nor cleared; the first two spreads
            // keep their renderers, a double spread counts once because its partner is skipped,
            // and the rest are cleared.
            if (-1 != e.getSpreadId()) {
                if (2 > perPage) {
                    ++perPage;
                    if(true == e.getKind().isDouble()) {
                        ++si;
                    }
                } else if (true == e.hasRenderer()) {
                    e.clearRenderer();
                }
            }
		}
		// n is reused as the backward keep count and perPage as the lower bound firstIndex; the
		// start steps back 2 from the slave of a double spread, otherwise 1.
		for(n = 0, page = (true == isDoubleSpread(iPage)) && (true == PageUtil.isSlave(iPage))? 2: 1, e = null, si = iPage - page, perPage = firstIndex; si >= perPage; --si) {
            e = pages.get(si);
            if (-1 != e.getSpreadId()) {
                if (2 > n) {
                    ++n;
                    if (true == e.getKind().isDouble()) {
                        --si;
                    }
                } else if (true == e.hasRenderer()) {
                    e.clearRenderer();
                }
            }
        }
	}

    public void releaseRenderers() {
        if (pages != null) {
            // Covers every slot, including those outside the valid range, but keeps the list
            // itself.
            for (Entry e : pages) {
                if (true == e.hasRenderer()) {
                    e.clearRenderer();
                }
            }
        }
    }

	// 指定したページ番号を持つ最初のエントリーのインデックスを返します。
	// 見つからなかった場合、-1を返します。
	public final int indexOfPage(int iPage) {
        // Only the valid range is searched, so pages in padding slots past pageCount are not
        // found.
        for (int index = firstIndex; index < pageCount; ++index) {
            if (iPage == pages.get(index).getPageNumber()) {
                return index;
            }
        }
		return -1;
	}
	/**
	 * -1 when the entry is not frame-shown.
	 */
	public final int hitTest(int iPage, float x, float y) { return pages.get(iPage).hitTest((int)x, (int)y); }

	public final float getScaleAt(int pageNumber, int limit, Document document, int width, int height, int multisample) {
        // multisample is passed on as the renderer's highQuality argument.
        return pages.get(pageNumber).getScale(document, limit, width, height, multisample);
    }

	public final float getBaseScale(int pageNumber, int limit, int width, int height) {
        return pages.get(pageNumber).getBaseScale(limit, width, height);
    }

	public final int getPageNumber(int pageNumber) { return pages.get(pageNumber).getPageNumber(); }
    public final int getRenderedIndex(int pageNumber) { return pages.get(pageNumber).getRenderedIndex(); }
    public final int getLastPartIndex(int pageNumber) { return pages.get(pageNumber).getLastPartIndex(); }
    public final List<Layers.Handle> getHitAreas(int pageNumber, int selection) { return pages.get(pageNumber).getHighlights(selection); }

    // 指定したindex以上で、PageKind が NormalPage か DoublePage のうち一番小さいエントリ。
    // SpacePage と BlankPage 、および、エントリー外は除外。
    public final int findNextSelectable(int limit) {
        var spreadId = -1;
        for (int i = limit; i < pageCount; ++i) {
            Entry e = pages.get(i);
            if (true == e.getKind().isFullPage()) {
                spreadId = i;
                break;
            }
        }
        return spreadId;
    }

    // 指定したインデクスより大きく、かつそのエントリーとは別のスプレッドIDを持つ表示可能なエントリーのうち、一番小さいインデクス。
    public final int findNextOtherSpread(int limit) {
        // The partner of a double spread shares its spread ID and is skipped; for example, if 2
        // and 3 share ID 7 and 4 has ID 8, then findNextOtherSpread(2) returns 4.
        Entry e = pages.get(limit);
        int spreadId = e.spreadId;
        int index = -1;
        for (int i = limit + 1; i < pageCount;) {
            e = pages.get(i);
            if (true == e.getKind().isFullPage() && e.spreadId != spreadId) {
                index = i;
                break;
            }
            ++i;
        }
        return index;

    }

    // 指定したインデクス以上で、フレーム表示の対象となる最初のエントリーのインデクス。見つからなければ -1。
    public final int findNextFrame(int n) {
        var index = -1;
        for (var i = n; i < pageCount;) {
            Entry e = pages.get(i);
            // Only the flipped flag is checked, so the entry found may still lack a renderer.
            if (true == e.isFlipped()) {
                index = i;
                break;
            }
            ++i;
        }
        return index;
    }

    public final PageUtil.PageKind getKind(int pn) { return pages.get(pn).getKind(); }

    // 指定したindex以下で、PageKindがNormalPageかDoublePageのうち最大のエントリー。SpacePageとBlankPage、および、エントリー外は除外。
    public final int findPreviousSelectable(int n) {
        int index = -1;
        for (int i = n; i >= firstIndex; --i) {
            Entry e = pages.get(i);
            if (true == e.getKind().isFullPage()) {
                index = i;
                break;
            }
        }
        return index;
    }

    // 指定したインデクスより小さく、かつそのエントリーとは別のスプレッドIDを持つ表示可能なエントリーのうち、一番大きいインデクス。
	public final int findPreviousOtherSpread(int n) {
        // Mirrors findNextOtherSpread going backward, stopping at firstIndex.
        Entry e = pages.get(n);
        int spreadId = e.spreadId;
        int index = -1;
        for (int i = n - 1; i >= firstIndex; --i) {
            e = pages.get(i);
            if (e.getKind().isFullPage() && e.spreadId != spreadId) {
                index = i;
                break;
            }
        }
        return index;
	}

    public final int getFirstIndex() { return firstIndex; }

    // フレームモードの場合は、フレームの境界を返します。
    // ページモードの場合は、ページの境界を返します（見開きの場合は対のページも）。
    public final List<RectF> getBounds(int pageNumber, int mode, ViewModeType orientation) {
		List<RectF> rects = new ArrayList<RectF>();
        RectF _rect;
		if (ViewModeType.FRAME == orientation) {
			// Frame mode always yields one element, which is null when the entry is not
			// frame-shown.
			_rect = pages.get(pageNumber).getBounds();
        } else if(ViewModeType.PAGE == orientation) {
            if (true == pages.get(pageNumber).getKind().isFullPage()) {
                rects.add(pages.get(pageNumber).getPageBounds());
            }
            // In mode 2, the paired entry's bounds are added after the current one whichever side
            // it sits on, and either value can be null without a renderer.
            if (2 == mode) {
                int pairPageNumber = PageUtil.pairedPage(pageNumber);
                if (true != pages.get(pairPageNumber).getKind().isFullPage()) {
                    return rects;
                }
                _rect = pages.get(pairPageNumber).getPageBounds();
            } else {
                return rects;
            }
        } else {
			return rects;
        }
		rects.add(_rect);
        return rects;
    }

    /**
     * Uses the frame direction in frame mode and the page direction in any other orientation, both
     * null when their visibility check fails.
     */
    public final ReadingDirection getLayout(int pageNumber, ViewModeType orientation) { return (ViewModeType.FRAME == orientation)? pages.get(pageNumber).getLayout(): pages.get(pageNumber).getPageLayout(); }
	public final PageMatrix getFrameImage(int pageNumber) { return pages.get(pageNumber).getFrameKey(); }
    public final PageMatrix getPageImage(int pageNumber) { return pages.get(pageNumber).getPageKey(); }

    // 指定したindexと同じとみなされるすべてのページ番号のリスト（ページモードかつ見開きの場合、奇数偶数の両方のページを含む）
    public final List<Integer> getPageNumbers(int pageNumber, int mode, ViewModeType orientation) {
		List<Integer> page_numbers = new ArrayList<Integer>();
		Entry e = null;
		int n = pageNumber, no = -1;

		if (ViewModeType.PAGE == orientation && 2 == mode) {
			// In page mode 2, the range starts at the master, one back from a slave, and covers
			// two entries; in every other case, mode becomes 1 and only pageNumber is read.
			n += (true == PageUtil.isMaster(pageNumber))? 0: -1;
        } else {
            mode = 1;
        }
		for (int i = n, end = mode; i < n + end && i < pageCount; ++i) {
			e = pages.get(i);
			if((true == e.getKind().isFullPage()) && (no != e.getPageNumber())) {
				no = e.getPageNumber();
				page_numbers.add(no);
            }
        }
        return page_numbers;
    }

    // 指定したindexで表示されるエントリーのうち、レンダラー未設定のページ番号のリスト（同じスプレッドIDは1つだけ）
    public final List<Integer> getSpreadNumbers(int pageNumber, int mode, ViewModeType orientation) {
        List<Integer> spread_numbers = new ArrayList<Integer>();
        Entry e = null;
        int n = pageNumber, no = -1;

        if (ViewModeType.PAGE == orientation && 2 == mode) {
            n += (true == PageUtil.isSlave(pageNumber))? -1: 0;
        } else {
            mode = 1;
        }
        for (int i = n, end = mode; i < n + end && i < pageCount; ++i) {
            e = pages.get(i);
            // Deduplicating by spread ID means a double spread without renderers reports only its
            // first entry's page number, and entries that already have renderers are left out.
            if((true == e.getKind().isFullPage()) && (!e.hasRenderer()) && (no != e.getSpreadId())) {
                no = e.getSpreadId();
                spread_numbers.add(e.getPageNumber());
            }
        }
        return spread_numbers;
    }

    public final List<Bitmap> getBitmaps(int pageNumber, int mode, ViewModeType orientation) {
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        Entry e = null;
        int n = pageNumber, no = -1;

        // -1 gives an empty list; elements can be null for full pages that have no renderer yet.
        if (-1 != pageNumber) {
            if (ViewModeType.PAGE == orientation && 2 == mode) {
                n += (true == PageUtil.isMaster(pageNumber))? 0: -1;
            } else {
                mode = 1;
            }
            for (int i = n, end = mode; i < n + end && i < pageCount; ++i) {
                e = pages.get(i);
                int page_number = e.getPageNumber();
                if (no != page_number) {
                    no = page_number;
                    if (true == e.getKind().isFullPage()) {
                        Bitmap b = e.getBitmap();
                        bitmaps.add(b);
                    }
                }
            }
        }
        return bitmaps;
    }

    // ページモードの場合は各ページのフレーム情報のリストを、見開きの場合は2ページ分を返します。フレームモードの場合はnullを返します。
    public final List<List<Frame>> getTextLines(int pageNumber, int nNumberOfPageOrBothPages, ViewModeType orientation) {
        List<List<Frame>> lines = null;

        if (ViewModeType.PAGE == orientation) {
            lines = new ArrayList<List<Frame>>();
            Entry e = null;
            int n = pageNumber, no = -1;
            if (-1 != pageNumber) {
                // Two entries starting at the master are read only when the count is 2; inner
                // lists can be null for full pages without a renderer, and other orientations
                // return null instead of a list.
                if (2 == nNumberOfPageOrBothPages) {
                    n += (true == PageUtil.isMaster(pageNumber))? 0: -1;
                } else {
                    nNumberOfPageOrBothPages = 1;
                }
                int elements = pages.size();
                for (int i = n, end = nNumberOfPageOrBothPages; i < n + end && i < elements; ++i) {
                    e = pages.get(i);
                    int page_number = e.getPageNumber();
                    if (no != page_number) {
                        no = page_number;
                        if(true == e.getKind().isFullPage()) {
                            List<Frame> line = e.getTextLines();
                            lines.add(line);
                        }
                    }
                }
            }
        }
        return lines;
    }

    public final List<PageMatrix> getImageKeys(int pageNumber, int mode, ViewModeType orientation) {
        List<PageMatrix> images = new ArrayList<PageMatrix>();
        Entry e = null;
        int n = pageNumber, no = -1;
        if (-1 != pageNumber) {
            if (ViewModeType.PAGE == orientation && 2 == mode) {
                n += (true == PageUtil.isMaster(pageNumber))? 0: -1;
            } else {
                mode = 1;
            }
            for (int i = n, end = mode; i < n + end && i < pageCount; ++i) {
                e = pages.get(i);
                int page_number = e.getPageNumber();
                if (no != page_number) {
                    no = page_number;
                    PageMatrix image;
                    // Frame mode reads the normal matrix and adds it even for a non-full entry, as
                    // null, whereas page mode skips non-full entries and adds the page matrix.
                    if (ViewModeType.FRAME == orientation) {
                        image = e.getImage();
                    } else {
                        if (true != e.getKind().isFullPage()) {
                            continue;
                        }
                        image = e.getPageImage();
                    }
                    images.add(image);
                }
            }
        }
        return images;
    }
}
