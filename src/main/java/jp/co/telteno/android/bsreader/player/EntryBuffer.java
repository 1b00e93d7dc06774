/*
 * Holds one entry copied out of a byte blob of length-prefixed entries and hands it to the state
 * methods inherited from BitHashState. loadEntry must succeed before drawInto or playEntry have
 * data; both turn any exception from readRange or readFlags into false. readHeader sets the block
 * fields that hasContent checks.
 */
package jp.co.telteno.android.bsreader.player;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.flag.BitHashState;
import jp.co.telteno.android.bsreader.flag.IntHolder;

/**
 * オーバーレイバッファ
 * 
 *
 */
public class EntryBuffer extends BitHashState
{
	private byte[] buffer = null;//バッファ
	
	/**
	 * 
	 * @param preload
	 * @param value
	 * @return
	 */
	public static boolean hasFlag(int preload, int value)
	{
		// Values below 5 never have the flag; otherwise both bit 0x10000000 and bit 0x20 of value
		// must be set.
		if(preload < 5)
		{
			return false;
		}
		else if((value & 0x10000000) != 0 && (value & 0x20) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * ヘッダ読み込み
	 * 
	 * @param offset
	 * @param bytes
	 */
	public void readHeader(int offset, byte[] bytes)
	{
		// The block count and block index are the unsigned bytes at offset + 16 and offset + 17.
		blockCount  = 0;
		blockIndex  = 0;
		//サイズ
		blockCount    = ByteReader.readUnsignedByte(bytes, offset + 16);
		//フラグ
		blockIndex = ByteReader.readUnsignedByte(bytes, offset + 17);
	}

	/**
	 * データの長さ
	 * 
	 * @return
	 */
	public int getLength()
	{
		if(buffer == null)
		{
			return 0;
		}
		else
		{
			return buffer.length;
		}
	}
	
	/**
	 * オーバーレイ
	 * 
	 * @return
	 */
	public boolean hasContent()
	{
		// True only when an offset is set and the header gave a non-zero block count.
		return hasOffset() && blockCount != 0x0;
	}

	/**
	 * 描画
	 * 
	 * @param bounds
	 * @param rect
	 * @return
	 */
	public boolean drawInto(IntHolder bounds, IntHolder rect)
	{
		try
		{
			readRange(bounds, rect, buffer);
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * 指定番目のエントリを読み込む
	 * 
	 * @param bytes
	 * @param entry
	 * @return
	 */
	public boolean loadEntry(byte[] bytes, int entry)
	{
		int prevSize = 0;
		// Cleared first, so a failed load leaves both table offsets at 0.
		tableOffset = 0;
		baseOffset = 0;
		int offset = 0;
		// Skips earlier entries, each a 4-byte size followed by that many bytes; e.g. sizes 10 and
		// 20 put entry 1 at offset 14, with its data from 18 to 37.
		for(int i = 0; i < entry; i++)
		{
			if(offset < 0 || offset > bytes.length - 4)
			{
				return false;
			}
			prevSize = ByteReader.readIntLE(bytes, offset);
			if(prevSize < 0 || prevSize > bytes.length - offset - 4)
			{
				return false;
			}
			offset += prevSize + 4;
		}
		if(offset < 0 || offset > bytes.length - 4)
		{
			return false;
		}
		int entrySize = ByteReader.readIntLE(bytes, offset);
		// At least 8 bytes are needed for the two offset words read below, and the entry must fit
		// in the remaining bytes.
		if(entrySize < 8 || entrySize > bytes.length - offset - 4)
		{
			return false;
		}
		buffer = new byte[entrySize];
		System.arraycopy(bytes, offset + 4, buffer, 0, entrySize);
		if(buffer != null)
		{
			// The first two ints of an entry are the offsets of its flag table and its branch table.
			tableOffset = ByteReader.readIntLE(buffer, 0);
			baseOffset = ByteReader.readIntLE(buffer, 4);
			return true;
		}
		return false;
	}
	
	public boolean playEntry(int index)
	{
		try
		{
			if(!hasOffset())
			{
				return false;
			}
			// Fails with false when no offset is set; the index is passed straight to readFlags
			// with the current buffer.
			readFlags(index, buffer);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
