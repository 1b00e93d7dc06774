/*
 * Carries one tile data block: a state code, three short dimensions, a pixel count, an int index
 * table and a two-dimensional array of tile image bytes. Fields are only set and read back, and no
 * method checks that the sizes, pixel count, table and tile arrays agree with one another.
 */
package jp.co.telteno.android.bsreader.face.data;

/**
 * タイルデータブロック
 */
public class Block
{
	/**
	 * タイル状態コード。
	 */
	private short typeCode;

	/**
	 * タイル高さ。
	 */
	private short sizeY;

	/**
	 * タイル幅。
	 */
	private short sizeX;

	/**
	 * タイル色数High。
	 */
	private short sizeZ;

	/**
	 * タイルピクセル数。
	 */
	private int pixelCount;

	/**
	 * インデックステーブル。
	 */
	private int[] indexTable;

	/**
	 * タイル画像バイナリ。
	 */
	private byte[][] tiles;

	/**
	 * タイル状態コード。
	 */
	public short getTypeCode()
	{
		return typeCode;
	}

	/**
	 * タイル幅。
	 */
	public short getSizeX()
	{
		return sizeX;
	}

	/**
	 * タイル色数High。
	 */
	public short getSizeZ()
	{
		return sizeZ;
	}

	/**
	 * タイル高さ。
	 */
	public short getSizeY()
	{
		return sizeY;
	}

	/**
	 * タイル画像バイナリを取得する。
	 */
	public byte[][] getTiles()
	{
		// Returns the stored array itself, not a copy, so writing into its inner arrays changes
		// the tiles held here.
		return tiles;
	}

	/**
	 * タイルピクセル数を取得する。
	 */
	public int getPixelCount()
	{
		return pixelCount;
	}

	/**
	 * インデックステーブルを取得する。
	 */
	public int[] getIndexTable()
	{
		return indexTable;
	}

	/**
	 * タイル状態コード
	 */
	public void setTypeCode( short typeCode )
	{
		this.typeCode = typeCode;
	}

	/**
	 * タイル幅。
	 */
	public void setSizeX( short sizeX )
	{
		this.sizeX = sizeX;
	}

	/**
	 * タイル色数High。
	 */
	public void setSizeZ( short sizeZ )
	{
		this.sizeZ = sizeZ;
	}

	/**
	 * タイル高さ。
	 */
	public void setSizeY( short sizeY )
	{
		this.sizeY = sizeY;
	}

	/**
	 * タイル画像バイナリを設定する。
	 */
	public void setTiles( byte[][] tiles )
	{
		this.tiles = tiles;
	}

	/**
	 * タイルピクセル数を設定する。
	 */
	public void setPixelCount( int pixelCount )
	{
		this.pixelCount = pixelCount;
	}

	/**
	 * インデックステーブルを設定する。
	 */
	public void setIndexTable( int[] indexTable )
	{
		this.indexTable = indexTable;
	}

	/**
	 * The ignore methods have empty bodies and store nothing, so the block's state is the same
	 * before and after any of them is called.
	 */
	public void ignoreShortOne( short tmpX )
	{
	}

	public void ignoreInt( int padding )
	{
	}

	public void ignoreBytes( byte[] tmpY )
	{
	}

	public void ignoreShortTwo( short x )
	{
	}

	public void ignoreShortThree( short x )
	{
	}
}
