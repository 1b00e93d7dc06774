/*
 * Holds the fields of one decoded record: its position and length in the source, a page number,
 * scale and origin values, a count, bit depth, flags, mode, text and two byte buffers. Subclasses
 * fill it through protected setters and read it back through protected getters. Nothing here
 * validates or derives a value, so each getter returns whatever was last set, or the Java default
 * (0 or null) if its setter was never called.
 */
package jp.co.telteno.android.bsreader.face.data;

/**
 * デコードしたレコードを格納する基底クラス
 */
public abstract class BaseRecord
{
	/**
	 * オフセット。
	 */
	private int offset;

	/**
	 * 長さ。
	 */
	private int length;

	/**
	 * ページ識別番号。
	 */
	private int pageIndex;

	/**
	 * 高さ拡大率。
	 */
	private short heightScale;

	/**
	 * 幅拡大率。
	 */
	private short widthScale;

	/**
	 * 高さ原点。
	 */
	private short originY;

	/**
	 * 幅原点。
	 */
	private short originX;

	/**
	 * 横幅。
	 */
	private short stride;

	/**
	 * 件数。
	 */
	private int count;

	/**
	 * ビット深度。
	 */
	private int bitDepth;

	private short flags;

	/**
	 * モード。
	 */
	private byte mode;

	/**
	 * 文字列。
	 */
	private String text;

	private byte flagB;

	/**
	 * 生データ。
	 */
	private byte[] rawData;

	/**
	 * データ。
	 */
	private byte[] payload;


	protected short getOriginY()
	{
		return originY;
	}


	protected short getOriginX()
	{
		return originX;
	}

	protected short getFlags()
	{
		return flags;
	}

	protected byte getFlagB()
	{
		return flagB;
	}

	/**
	 * Returns the stored array itself, not a copy, so writes through the result are seen by every
	 * later reader; getRawData behaves the same way.
	 */
	protected byte[] getPayload()
	{
		return payload;
	}

	protected int getOffset()
	{
		return offset;
	}

	protected byte[] getRawData()
	{
		return rawData;
	}

	protected int getBitDepth()
	{
		return bitDepth;
	}

	protected short getHeightScale()
	{
		return heightScale;
	}

	protected short getWidthScale()
	{
		return widthScale;
	}

	/**
	 * Reads the field written by setMode; the getter and setter have different names, so search
	 * for both when renaming.
	 */
	protected byte getMode2()
	{
		return mode;
	}

	protected String getText()
	{
		return text;
	}

	protected int getCount()
	{
		return count;
	}

	protected short getStride()
	{
		return stride;
	}

	protected int getPageIndex()
	{
		return pageIndex;
	}

	/**
	 * The skip methods have empty bodies, so passing a value to any of them discards it and leaves
	 * every field unchanged.
	 */
	protected void skipShortOne( short x ){ }
	protected void skipShortTwo( short x ){ }
	protected void skipShortThree( short x ){ }
	protected void skipShortFour( short x ){ }
	protected void skipShortFive( short x ){ }
	protected void skipByteOne( byte x ){ }
	protected void skipByteTwo( byte x ){ }

	protected int getLength()
	{
		return length;
	}



	protected void setOffset( int offset )
	{
		this.offset = offset;
	}

	protected void setPayload( byte[] payload )
	{
		this.payload = payload;
	}

	protected void setFlags( short flags )
	{
		this.flags = flags;
	}

	protected void setBitDepth( int bitDepth )
	{
		this.bitDepth = bitDepth;
	}

	protected void setHeightScale( short heightScale )
	{
		this.heightScale = heightScale;
	}

	protected void setWidthScale( short widthScale )
	{
		this.widthScale = widthScale;
	}

	protected void setMode( byte mode )
	{
		this.mode = mode;
	}

	protected void setFlagB( byte flagB )
	{
		this.flagB = flagB;
	}


	protected void setLength( int length )
	{
		this.length = length;
	}

	protected void setOriginY( short originY )
	{
		this.originY = originY;
	}

	protected void setOriginX( short originX )
	{
		this.originX = originX;
	}

	protected void setRawData( byte[] rawData )
	{
		this.rawData = rawData;
	}

	/**
	 * Requires a non-null string, since replaceAll is called on it. For example, "a\r\nb\rc" is
	 * stored as "a\nb\rc": only CR LF pairs are replaced, and a lone CR is kept.
	 */
	protected void setText( String text )
	{
		this.text = text.replaceAll("\r\n", "\n"); // 改行コード\r\nを\nに置換する
	}

	/**
	 * Writes the field that getCount returns.
	 */
	protected void setCount2( int count )
	{
		this.count = count;
	}

	protected void setStride( short stride )
	{
		this.stride = stride;
	}

	protected void setPageIndex( int pageIndex )
	{
		this.pageIndex = pageIndex;
	}
}
