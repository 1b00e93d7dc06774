package jp.co.telteno.android.bsreader.face.data;

/**
 * 種別コードとデータブロックバイナリを持つブロック。
 */
public class RawBlock
{
	/**
	 * 種別コード。
	 */
	private short tag;

	/**
	 * データブロックバイナリ。
	 */
	private byte[] data;

	/**
	 * 種別コードを取得する。
	 * @return 種別コード。
	 */
	public short getTag()
	{
		return tag;
	}

	/**
	 * データブロックバイナリを取得する。
	 * @return データブロックバイナリ。
	 */
	public byte[] getData()
	{
		// This returns the held array, not a copy. There is no separate size field, so data.length
		// is the only length.
		return data;
	}

	/**
	 * 種別コード設定する。
	 * @param tag 種別コード。
	 */
	public void setTag(short tag)
	{
		// tag is limited to the short range -32768 to 32767.
		this.tag = tag;
	}

	/**
	 * データブロックバイナリを設定する。
	 * @param data データブロックバイナリ。
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}
}
