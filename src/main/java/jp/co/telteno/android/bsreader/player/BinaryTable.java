/*
 * Wraps a byte array and turns indexes into byte offsets within it, reading position tables from
 * fixed header slots. Every lookup picks its layout by calling contentsFile.isAtLeast on version
 * pairs from highest to lowest, so the first pair that matches decides. getRecordOffset is the
 * base for getFieldOffset and getRecordEnd, which skip a fixed record header plus a per-sub-entry
 * stride. readString takes the bytes between two consecutive string-table offsets.
 */
package jp.co.telteno.android.bsreader.player;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;

/**
 * オーバーレイデータ
 * 
 */
public class BinaryTable
{
	private ContentsFile contentsFile = null;
	private byte[] data = null;
	
	/**
	 * 
	 * @param contentsFile
	 * @param bytes
	 */
	public BinaryTable(ContentsFile contentsFile, byte[] bytes)
	{
		this.contentsFile = contentsFile;
		data = bytes;
	}

	/**
	 * 文字列アドレス
	 * @return
	 */
	private int readEntryOffset(int index)
	{
		//インデックスデータ
		int type = 0;
		//上位
		if(contentsFile.isAtLeast(2,0))
		{
			//インデックスオフセット
			int entriesOffset = ByteReader.readIntLE(data, 2);
			// Reads the index-th four-byte entry of the table whose start is stored at byte 2;
			// below format 2.0 the result stays 0, so readString then gets 0 for both ends.
			type = ByteReader.readIntLE(data, entriesOffset + (index)*4);
		}
		return type;
	}
	
	/**
	 * フィールド位置
	 * @param index
	 * @param field
	 * @return
	 */
	public int getFieldOffset(int index, int field)
	{
		int size = 0;
		int offset = 0;
		int baseOffset = getRecordOffset(index);
		// The sub-entry count is the unsigned byte at record offset + 5, and it scales the size
		// skipped below.
		int subCount = ByteReader.readUnsignedByte(data, baseOffset + 5);
		if(contentsFile.isAtLeast(5, 0))
		{
			size = 13 + subCount * 18;
		}
		else if(contentsFile.isAtLeast(4, 0))
		{
			size = 13 + subCount * 16;
		}
		else if(contentsFile.isAtLeast(3, 3))
		{
			size = 10 + subCount * 14;
		}
		else if(contentsFile.isAtLeast(2, 0))
		{
			size = 10 + subCount * 12;
		}
		else
		{
			size = 7 + subCount * 8;
		}
    	// For example, at 4.0 but not 5.0 with subCount 2 and field 1: size = 13 + 2*16 = 45, so
    	// offset = baseOffset + 45 + 4.
    	offset = baseOffset + size + field * 4;
		return offset;
	}

	/**
	 * 
	 * @return
	 */
	public byte[] getData()
	{
		return data;
	}

	/**
	 * 
	 * @param index
	 * @return
	 */
	public int getSubOffset(int index)
	{
		int offset = 0;
		// Below 3.3 there is no sub table and 0 is returned; otherwise the table start is read
		// from header bytes 6..9.
		if(contentsFile.isAtLeast(3, 3))
		{
			offset = ByteReader.readIntLE(data, 6);
			offset = ByteReader.readIntLE(data, offset + (index) *4);
		}
		return offset;
	}

	/**
	 * オフセット（サブ用）
	 * @param index
	 * @return
	 */
	public int getAltOffset(int index)
	{
		int offset = 0;
		if(contentsFile.isAtLeast(3, 3))
		{
			// Same lookup as getSubOffset, but the table start comes from header bytes 10..13.
			offset = ByteReader.readIntLE(data, 10) + (index) *4;
			offset = ByteReader.readIntLE(data, offset);
		}
		else
		{
			return 0;
		}
		return offset;
	}
	
	/**
	 * レコード位置
	 * @return
	 */
	public int getRecordOffset(int index)
	{
		int offset = 0;
		if(contentsFile.isAtLeast(4, 0))
		{
			// Entries are 3 bytes apart; the table starts at 22 here and at 14 for 3.3, while
			// older layouts use 2-byte entries at 6 or 2.
			offset = ByteReader.readMediumLE(data, (index) * 3 + 22);
		}
		else if(contentsFile.isAtLeast(3, 3))
		{
			offset = ByteReader.readMediumLE(data, 14 + (index) * 3);
		}
		else if(contentsFile.isAtLeast(2, 0))
		{
			offset = ByteReader.readShortLE(data, 6 + (index) * 2);
		}
		else
		{
			offset = ByteReader.readShortLE(data, 2 + (index) * 2);
		}
    	return offset;
	}

	/**
	 * 
	 * @param index
	 * @param subCount
	 * @return
	 */
	public int getExtra(int index, int subCount)
	{
		//追加のコマンド
		int offset = 0;
		if(contentsFile.isAtLeast(4, 0))
		{
			offset = ByteReader.readIntLE(data, 14);
			// A zero start word means the table is absent, and the method returns 0 rather than a
			// computed position.
			if(offset != 0)
			{
				// Entries are 5 bytes wide; e.g. index 2, subCount 3 gives start + 25.
				offset += (index + subCount) * 5;
			}
			else
			{
				return 0;
			}
		}
		return offset;
	}

	/**
	 * 
	 * @param index
	 * @param subCount
	 * @return
	 */
	public int getRecordEnd(int index, int subCount)
	{
		int offset = 0;
		int baseOffset = getRecordOffset(index);
		// Same record-size rule as getFieldOffset, without the field step, so it gives the first
		// byte after the record's sub-entries.
		if(contentsFile.isAtLeast(5, 0))
		{
			offset = 13 + (subCount) * 18;
    		offset = baseOffset + offset;
		}
		else if(contentsFile.isAtLeast(4, 0))
		{
			offset = 13 + (subCount) * 16;
    		offset = baseOffset + offset;
		}
		else if(contentsFile.isAtLeast(3, 3))
		{
			offset = 10 + (subCount) * 14;
    		offset = baseOffset + offset;
		}
		else if(contentsFile.isAtLeast(2, 0))
		{
			offset = 10 + (subCount) * 12;
    		offset = baseOffset + offset;
		}
		else
		{
			offset = 7 + (subCount) * 8;
    		offset = baseOffset + offset;
		}
    	return offset;
	}

	/**
	 * 
	 * @param index
	 * @return
	 */
	public int getIndexTableOffset(int index)
	{
		int offset = 0;
		if(contentsFile.isAtLeast(4, 0))
		{
			offset = ByteReader.readIntLE(data, 18);
			// A zero start word means no index table; 0 is returned unchanged.
			if(offset != 0)
			{
				offset = ByteReader.readIntLE(data, offset + (index) * 4);
			}
		}
		return offset;
	}

	/**
	 * 文字列
	 * @param index
	 * @return
	 */
	public String readString(int index)
	{
		String string = null;
		int fromOffset = readEntryOffset(index);
		int toOffset   = readEntryOffset(index + 1);
		// An empty or reversed span gives null, which callers use to skip the string.
		if(toOffset <= fromOffset)
		{
			return null;
		}
		else
		{
			try
			{
				// Decodes with the platform default charset; any exception leaves string null.
				string = new String(data, fromOffset, toOffset - fromOffset);	
			}
			catch (Exception e)
			{
			}
			return string;
		}
	}
}
