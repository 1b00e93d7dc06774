/*
 * Holds one data chunk as a short size, a short kind and a byte array. setSize does not check the
 * size against the array's length, so the two may differ.
 */
package jp.co.telteno.android.bsreader.face.data;

/**
 * データチャンク
 */
public class PayloadChunk
{
	/**
	 * データサイズ
	 */
	private short size;

	/**
	 * データ種別
	 */
	private short kind;

	/**
	 * データ
	 */
	private byte[] payload;

	public byte[] getPayload()
	{
		return payload;
	}

	public short getSize()
	{
		return size;
	}

	public short getKind()
	{
		return kind;
	}

	public void setPayload( byte[] payload )
	{
		this.payload = payload;
	}

	public void setSize( short size )
	{
		this.size = size;
	}

	public void setKind( short kind )
	{
		this.kind = kind;
	}
}
