/*
 * Declares a page by its index, with its frames, elements and blocks, plus renderRegion, which
 * works on pinned data starting at a page offset.
 */
package jp.co.telteno.android.bsreader.face.data;

import java.util.List;
import jp.co.telteno.android.bsreader.core.constant.ParseSettings;

/**
 * ページインターフェース。
 *
 */
public interface Page
{
	public int getIndex();

	public List<Frame> getFrames();
	public List<Element> getElements();
	public List<Block> getBlocks();

	public void renderRegion( byte[] pinnedData, int pageStartOffset, boolean flag, ParseSettings settings, int sequenceIndex );
}
