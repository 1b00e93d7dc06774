package jp.co.telteno.android.bsreader.viewer.view.matrix.table;

/**
 * A position in the book as the page table reports it: a page number (display index, -1 when
 * unknown) and a frame number (panel index in frame mode, -1 when none).
 */
public class PageLocation {
	private final int page;
	private final int frame;

	public PageLocation(int page, int frame) {
		this.page = page;
		this.frame = frame;
	}

	public int getPage() {
		return this.page;
	}

	public int getFrame() {
		return this.frame;
	}
}
