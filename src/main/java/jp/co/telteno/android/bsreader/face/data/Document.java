/*
 * Declares the contract for a loaded document: metadata getters and setters, a decodeInto step
 * that takes the pinned data bytes with parse settings, and index-table queries that map between
 * offsets, keys, positions and values. It also exposes a palette alignment, a Layer and a stroke
 * binding, and leaves the behaviour of each lookup to implementations.
 */
package jp.co.telteno.android.bsreader.face.data;

import java.util.List;
import jp.co.telteno.android.bsreader.core.constant.Alignment;
import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.core.constant.ParseSettings;

public interface Document
{
	// Document
	public String getAuthor();
	public String getPath();

	public String getTitle();
	public void setTitle( String title );
	public short getVersion();
	public int getPageCount();
	public void setCount( int value );

	public int getLength();
	public int getRevision();
	public int getMode();
	public void setMode( int value );
	public short getFormat();
	public int getMaxValue();
	public void setMaxValue( int value );
	public boolean isClosed();
	public boolean hasFlag(int value);
	public void decodeInto( byte[] pinnedData, ParseSettings settings );

	// IndexTable
	public List<Integer> getOffsets();
	public List<Integer> getIndexList();
	public List<Integer> getValues();

	public int getSize();
	public int lookupIndex( int offset );
	public int mapIndex( int key );
	public int indexOf( int key );
	public int valueAt( int position );

	public Alignment getPalette();
	public Layer getLayer();

	public Binding getStroke();
}
