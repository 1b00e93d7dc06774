/*
 * Holds a text string and its short x and y offsets, which are set and read back unchanged;
 * ignoreShort has an empty body and keeps nothing.
 */
package jp.co.telteno.android.bsreader.face.data;

public class Caption
{
	private short offsetX;
	private short offsetY;
	private String text;

	public String getText()
	{
		return text;
	}

	public short getOffsetY()
	{
		return offsetY;
	}

	public short getOffsetX()
	{
		return offsetX;
	}

	public void ignoreShort( short tmpX )
	{
	}

	public void setText( String text )
	{
		this.text = text;
	}

	public void setOffsetY( short offsetY )
	{
		this.offsetY = offsetY;
	}

	public void setOffsetX( short offsetX )
	{
		this.offsetX = offsetX;
	}
}
