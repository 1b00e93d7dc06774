/*
 * Reverses a per-byte bit permutation applied to book data. detectScramble must run first. It
 * reads a marker byte and a format id from the header, finds the matching FormatTable entry and
 * stores its index, which permuteBits uses to choose the bit map. descramble then picks a layout
 * from the viewer mode and the book's version checks: one flat span, a chain of length-prefixed
 * records, or tiled entries with block offset tables. Each run changes at most 5120 bytes, and an
 * exception ends a pass silently, leaving already changed bytes in place.
 */
package jp.co.telteno.android.bsreader.dialog;

import jp.co.telteno.android.bsreader.table.FormatTable;

public class ScrambleDecoder implements HeaderTables
{
	/**
	 * Set only by detectScramble; while it is false, descramble does nothing.
	 */
	private static boolean isScrambled = false;
	private static int scrambleKey;

	/**
	 * Transforms data[from + i] for i from offset up to to, stopping when the counter reaches
	 * 5120. For example, offset 8, from 0 and to 10000 change bytes 8 to 5119.
	 */
	private static void descrambleSpan(byte[] data, int offset, int from, int to)
	{
		try
		{
			int i = offset;

			while (i < to)
			{
                descrambleOneByte(data, i + from);

				if (++i == 5120)
				{
					return;
				}
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Walks records made of a 4-byte little-endian length followed by that many bytes. It starts
	 * at offset and stops at a zero length or when offset reaches to. Only the first 5120 bytes of
	 * each record body are changed. For example, lengths 6000 then 100 change bytes 4 to 5123,
	 * then 6008 to 6107.
	 */
	private static void descrambleEntries(byte[] data, int offset, int to)
	{
		try
		{
			int from;
			int length;

			while (offset < to)
			{
                // inlined descrambleSpan
				length = ByteReader.readIntLE(data, offset);

				if (length == 0)
				{
					break;
				}

				from = offset + 4;

				int i = 0;
				while (i < length)
				{
		            descrambleOneByte(data, i + from);

					if (++i == 5120)
					{
						break;
					}
				}
				// end inline

				offset += (length += 4);
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * The entry table sits at the offset stored at (int at 0) + 8: a count, then that many entry
	 * offsets. Each entry gives width, height and block size as shorts at +8 to +14, followed by
	 * an offset table at +18. In that table, slot 0 starts the entry header, slot 1 ends it, and
	 * block k spans slots k + 1 to k + 2. Column and row counts round up, so width 100 with block
	 * width 32 gives 4 columns. A zero block size throws and ends the pass.
	 */
	private static void descrambleTiles(byte[] data, int offset, int length)
	{
	    try {
		   int pos = ByteReader.readIntLE(data, ByteReader.readIntLE(data, 0) + 8);

		   /// エントリー数
		   int num0 = ByteReader.readIntLE(data, pos);
		   // Rejects a negative count or position, and any count whose offsets would not fit after
		   // pos.
		   if (num0 < 0 || pos < 0 || num0 > (data.length - pos - 4) / 4) {
			   return;
		   }

		   int[] entryOffsets = new int[num0];

		   for (int i0 = 0; i0 < num0; i0++) {
			   pos += 4;
			   entryOffsets[i0] = ByteReader.readIntLE(data, pos);

			   int width = ByteReader.readShortLE(data, entryOffsets[i0] + 8);
			   int height = ByteReader.readShortLE(data, entryOffsets[i0] + 10);
			   int blockWidth = ByteReader.readShortLE(data, entryOffsets[i0] + 12);
			   int blockHeight = ByteReader.readShortLE(data, entryOffsets[i0] + 14);
			   int cols = (width + blockWidth - 1) / blockWidth;
			   int rows = (height + blockHeight - 1) / blockHeight;

			   int headerStart = readBlockOffset(i0, 0, entryOffsets, data);
			   int headerSize;
			   // A zero header start means the entry has no header to transform.
			   if (headerStart != 0) {
				   headerSize = readBlockOffset(i0, 1, entryOffsets, data) - headerStart;
			   } else {
				   headerSize = 0;
			   }

			   if (headerSize > 0) {
				   int i = 0;
				   while (i < headerSize) {
					   descrambleOneByte(data, headerStart + i);
					   if (++i == 5120) {
						   break;
					   }
				   }
			   }

			   // each block is bounded by consecutive entries of the offset table
			   int block = 0;
			   for (int row = 0; row < rows; row++) {
				   for (int col = 0; col < cols; col++) {
					   int start = readBlockOffset(i0, block + 1, entryOffsets, data);
					   int size = readBlockOffset(i0, block + 2, entryOffsets, data) - start;

					   int i = 0;
					   while (i < size) {
						   int p = start + i;
						   data[p] = (byte) permuteBits(data[p] & 0xff);
						   if (++i == 5120) {
							   break;
						   }
					   }

					   block++;
				   }

				   // Pauses 40 ms after each row of blocks, so 10 rows add 400 ms.
				   Thread.sleep(40);
			   }
		   }
	    } catch (Exception ignore) {
	    }

	}

	/**
	 * Each length-prefixed section is copied into its own array, so descrambleTiles reads offsets
	 * relative to the section start. The result is then copied back in place.
	 */
	private static void descrambleSections(byte[] data, int offset, int length)
	{
		int numEntries = countEntries(data);

		int[] sizes = new int[numEntries];
		int[] offsets = new int[numEntries];

		for (int i = 0, j = 0; i < numEntries; i++)
		{
			sizes[i] = ByteReader.readIntLE(data, j);
			j += 4;
			offsets[i] = j;

			byte[] section = new byte[sizes[i]];
			System.arraycopy(data, offsets[i], section, 0, sizes[i]);

			descrambleTiles(section, offsets[i], sizes[i]);

			System.arraycopy(section, 0, data, offsets[i], sizes[i]);

			j += sizes[i];
		}
	}

	private static void descrambleOneByte(byte[] data, int offset)
	{
        ByteReader.setByte(data, offset, (byte)permuteBits(ByteReader.readUnsignedByte(data, offset)));
	}

    /**
     * Output bit i is set when input bit map[i] is set, using the map chosen by scrambleKey. For
     * example, if map[0] is 3, input bit 3 becomes output bit 0.
     */
    private static int permuteBits(int value)
    {
        int buffer = 0;
        int[] map = FormatTable.getMap(scrambleKey);

        for (int i = 0; i < 8; i++)
        {
            if ((value & (1 << map[i])) != 0)
            {
                buffer |= 1 << i;
            }
        }

        return buffer;
    }

    /**
     * Returns false only when the id at byte 7 has no FormatTable entry. A missing marker, a zero
     * id or a read failure all return true with scrambling off.
     */
    public static boolean detectScramble(byte[] data)
	{
		isScrambled = false;

		try
		{
			if (ByteReader.readUnsignedByte(data, 6) == 255)
			{
				int codecId = ByteReader.readUnsignedByte(data, 7);

				if (codecId != 0)
				{
	                int i = 0;
	                int n = FormatTable.count();

	                while (i < n && FormatTable.getExtra(i) != codecId)
	                {
	                    i += 1;
	                }

					if (i >= n)
					{
						return false;
					}

					isScrambled = true;
					scrambleKey = i;
				}
			}
		}
		catch (Exception ignored)
		{
		}

		return true;
	}

	/**
	 * A zero length means the whole array. Cases 1 and 2 differ only in that case 1 skips the
	 * first 8 span positions. Case 3 also checks the book's own viewer mode and version to choose
	 * the layout. Any other mode leaves the data unchanged.
	 */
	public static void descramble(ContentsFile appState, byte[] data, int offset, int length, int viewerMode)
	{
		if (!isScrambled)
		{
			return;
		}

		if (data == null)
		{
			return;
		}

		if (length == 0)
		{
			length = data.length;
		}

		switch (viewerMode)
		{
			case 1:
				descrambleSpan(data, 8, offset, length);
				break;
			case 2:
				descrambleSpan(data, 0, offset, length);
				break;
			case 3:
				if (appState.isNewerThan(4, 2))
				{
					int mode = appState.getViewerMode();
					if (mode == 2)
					{
						descrambleEntries(data, offset, length);
					}
					else if (mode == 3)
					{
						if (appState.isExactVersion(5, 0))
						{
							descrambleSections(data, offset, length);
						}
						else
						{
							descrambleTiles(data, offset, length);
						}
					}
					else if (mode == 4)
					{
						descrambleSpan(data, 0, offset, length);
					}
				}
				else if (appState.isExactVersion(4, 2) && appState.getViewerMode() == 3)
				{
					descrambleSpan(data, 0, offset, length);
				}
				break;
			case 4:
				if (appState.isNewerThan(4, 2))
				{
					descrambleSpan(data, 0, offset, length);
				}
				break;
		}
	}

	public static int getScrambleKey()
	{
		return scrambleKey;
	}

	/**
	 * Same walk as countEntries, returning {sizes, offsets} with each offset just past its 4-byte
	 * prefix. Sizes 10 and 20 give offsets 4 and 18.
	 */
	public static Object[] indexEntries(byte[] data)
	{
		int numEntries = countEntries(data);

		int[] sizes = new int[numEntries];
		int[] offsets = new int[numEntries];

		for (int i = 0, j = 0; i < numEntries; i++)
		{
			sizes[i] = ByteReader.readIntLE(data, j);
			j += 4;
			offsets[i] = j;
			j += sizes[i];
		}

		return new Object[] { sizes, offsets };
	}

	private static int readBlockOffset(int entry, int index, int[] entryOffsets, byte[] data)
	{
		return ByteReader.readIntLE(data, entryOffsets[entry] + (index * 4 + 18));
	}

	/**
	 * Counts length-prefixed records from position 0. It stops at a zero, negative or oversize
	 * length, or when fewer than 4 bytes remain. With 30 bytes holding size 10 at 0 and size 20 at
	 * 14, the second record does not fit, so the count is 1.
	 */
	private static int countEntries(byte[] data)
	{
		int count = 0;
		int pos = 0;
		int size = ByteReader.readIntLE(data, pos);

		while (size != 0)
		{
			if (size < 0 || size > data.length - pos - 4)
			{
				break;
			}
			pos += size + 4;
			count++;
			if (data.length - pos < 4)
			{
				break;
			}
			size = ByteReader.readIntLE(data, pos);
		}

		return count;
	}
} // class ScrambleDecoder
