package jp.co.telteno.android.bsreader.face.data;

/**
 * データブロック。
 */
public class PayloadBlock
{
	/**
	 * ブロックサイズ
	 */
	private short size;

	/**
	 * ブロックデータ種別
	 */
	private short kind;

	/**
	 * ブロックデータ
	 */
	private byte[] payload;

	/**
	 * ブロックデータを取得する。
	 * @return ブロックデータ
	 */
	public byte[] getPayload()
	{
		// This returns the held array, not a copy. Changes made through it show in this block.
		return payload;
	}

	/**
	 * ブロックデータサイズを取得する。
	 * @return ブロックデータサイズ
	 */
	public short getSize()
	{
		return size;
	}

	/**
	 * ブロックデータ種別を取得する。
	 * @return ブロックデータ種別
	 */
	public short getKind()
	{
		return kind;
	}

	/**
	 * ブロックデータを設定する。
	 * @param payload ブロックデータ
	 */
	public void setPayload( byte[] payload )
	{
		this.payload = payload;
	}

	/**
	 * ブロックデータサイズを設定する。
	 * @param size ブロックデータサイズ
	 */
	public void setSize( short size )
	{
		// size is set independently of payload. Nothing checks it against payload.length. It is
		// limited to the short range -32768 to 32767.
		this.size = size;
	}

	/**
	 * ブロックデータ種別を設定する。
	 * @param kind ブロックデータ種別
	 */
	public void setKind( short kind )
	{
		this.kind = kind;
	}
}
