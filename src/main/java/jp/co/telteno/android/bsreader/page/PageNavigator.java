package jp.co.telteno.android.bsreader.page;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.HeaderCache;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;

/**
 * Chapter navigator built from master.bin. A book with a master file is split into master
 * segments (chapters), each one face file with its own pages (face0000.bin, k0000_0000.bin, ...).
 * The navigator keeps the current segment, turns book-wide page indexes into segment and page,
 * and carries a chapter jump over to the viewer that is started after the reload.
 *
 * master.bin (little-endian, scrambled like a face file) has the face header layout:
 * int H at 0, version at 4/5, scramble marker at 6/7, int flags at 8 (0x20 = frame viewer), about
 * text at 52/54 and key bytes at 56/58 (the book's bookmark key). At H+4 is the int offset of the
 * segment table: short n, 2 padding bytes, then n ints, the page count of each segment. At H+8
 * is the int offset of the jump menu (JumpMenu layout; an entry's chapter is a segment and its
 * page is zero-based within that segment).
 *
 * Jump modes: 0 none, 1 next segment, 2 previous segment, 3 to the located page, 4 to a bookmark.
 */
public class PageNavigator {
	private byte[] data = null;
	private int[] pageLengths = null;
	private int flags = 0;
	private int currentPage = 0;
	private int pendingPage = -1;
	private int targetPage = 0;
	private int jumpMode = 0;
	private int jumpFlags = 0;

	/**
	 * A missing or broken segment table leaves one segment of unknown length.
	 */
	public PageNavigator(byte[] data) {
		this.data = data;
		pageLengths = new int[1];
		if (data == null || data.length < 12) {
			return;
		}
		flags = ByteReader.readIntLE(data, 8);
		int head = ByteReader.readIntLE(data, 0);
		if (head < 0 || head > data.length - 8) {
			return;
		}
		int table = ByteReader.readIntLE(data, head + 4);
		if (table < 0 || table > data.length - 4) {
			return;
		}
		int count = ByteReader.readShortLE(data, table);
		if (count <= 0 || count > (data.length - table - 4) / 4) {
			return;
		}
		pageLengths = new int[count];
		for (int i = 0; i < count; i++) {
			pageLengths[i] = ByteReader.readIntLE(data, table + 4 + i * 4);
		}
	}

	/**
	 * Reads the book-wide about text (showing the master's version), key bytes and jump menu from
	 * master.bin; ContentsFile.load then leaves them alone.
	 */
	public void setVersion(int major, int minor) {
		ContentsFile.setupContents(null, data, major, minor, this);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/** Selects the master segment; the caller reloads the face data for it. */
	public void setCurrentPage(int page) {
		currentPage = page;
	}

	/** Number of master segments. */
	public int getPageCount() {
		return pageLengths.length;
	}

	/** Page count of each segment. */
	public int[] getPageLengths() {
		return pageLengths;
	}

	/** Pages in the whole book. */
	public int getDataSize() {
		int size = 0;
		for (int length : pageLengths) {
			size += length;
		}
		return size;
	}

	/** One-based book-wide number of page index of the current segment, as the page dialog shows it. */
	public int absoluteIndex(int index) {
		return offsetOf(pageLengths, currentPage, index) + 1;
	}

	/** Book-wide index of page in segment, given the page count of each segment. */
	public static int offsetOf(int[] lengths, int segment, int page) {
		int offset = page;
		for (int i = 0; i < segment && i < lengths.length; i++) {
			offset += lengths[i];
		}
		return offset;
	}

	/** Book-wide index of a jump-menu entry; the level does not move the target. */
	public int pageOffset(int level, int page, int chapter) {
		return offsetOf(pageLengths, chapter, page);
	}

	/** Jump-menu label: the book-wide page number and the page or frame suffix. */
	public String jumpMenuLabel(int page, short chapter, short level) {
		String[] optionStrings = LocaleText.localizedValues(DialogText.INDEX_JUMPMENU_OPTSTR);
		return (pageOffset(level, page, chapter) + 1) + optionStrings[(flags & 0x20) != 0 ? 1 : 0];
	}

	/**
	 * Splits a book-wide index into segment and page; the page is then given by getTargetPage.
	 * Returns 0 when it lies in another segment (navigate(3) moves there), 1 when it lies in the
	 * current one. An index outside the book keeps current.
	 */
	public int locate(int current, int index) {
		int segment = 0;
		int page = index;
		while (segment < pageLengths.length && page >= pageLengths[segment]) {
			page -= pageLengths[segment];
			segment++;
		}
		if (index < 0 || segment >= pageLengths.length) {
			pendingPage = -1;
			targetPage = current;
			return 1;
		}
		targetPage = page;
		if (segment == currentPage) {
			pendingPage = -1;
			return 1;
		}
		pendingPage = segment;
		return 0;
	}

	public int getTargetPage() {
		return targetPage;
	}

	/**
	 * Moves to the next (1) or previous (2) segment, to the one found by locate (3), or, for a
	 * bookmark (4), stays on the segment already set by setCurrentPage. Returns true when the
	 * viewer has to end so that the segment is loaded.
	 */
	public boolean navigate(int mode) {
		int next;
		switch (mode) {
		case 1:
			next = currentPage + 1;
			break;
		case 2:
			next = currentPage - 1;
			break;
		case 3:
			next = pendingPage;
			if (next == currentPage) {
				return false;
			}
			break;
		case 4:
			next = currentPage;
			break;
		default:
			return false;
		}
		if (next < 0 || next >= pageLengths.length) {
			return false;
		}
		currentPage = next;
		pendingPage = -1;
		jumpMode = mode;
		jumpFlags = -1;
		return true;
	}

	/** How the current segment was reached; 0 before any jump. */
	public int getJumpMode() {
		return jumpMode;
	}

	/** True when the segment was entered backwards, so the viewer starts at its end. */
	public boolean getJumped() {
		return jumpMode == 2;
	}

	/** True once per jump for each n asked (the viewer mode), then false until the next jump. */
	public boolean consumeFlag(int n) {
		boolean set = (jumpFlags & (1 << n)) != 0;
		jumpFlags &= ~(1 << n);
		return set;
	}

	/**
	 * Start position in the loaded segment: {page, page offset, x, y}. Without a jump, and after
	 * a bookmark jump, it is the cache's position; a next-segment jump starts at the first page, a
	 * previous-segment jump at the last, a located jump at the target page. Null when the page is
	 * not in the segment.
	 */
	public int[] computeRect(int contentsSize, HeaderCache cache) {
		int[] rect = new int[4];
		switch (jumpMode) {
		case 1:
			rect[0] = 0;
			break;
		case 2:
			rect[0] = contentsSize - 1;
			break;
		case 3:
			rect[0] = targetPage;
			break;
		default:
			rect[0] = cache.getPage();
			rect[1] = cache.getPageOffset();
			rect[2] = cache.getParams()[0];
			rect[3] = cache.getParams()[1];
			break;
		}
		if (rect[0] < 0 || rect[0] >= contentsSize) {
			return null;
		}
		return rect;
	}

	/** True when there is no segment before the navigator's (or no navigator). */
	public static boolean isAtStart(PageNavigator navigator) {
		return navigator == null || navigator.getCurrentPage() <= 0;
	}

	/** True when there is no segment after the navigator's (or no navigator). */
	public static boolean isPastEnd(PageNavigator navigator) {
		return navigator == null || navigator.getCurrentPage() + 1 >= navigator.getPageCount();
	}
}
