/*
 * Downloads the FASTBOOT pack through a DownloadTask and splits the bytes then held by the
 * BlockReader into face, program, master and extra parts. hasEntry must run first: it clears every
 * part, builds the URL for file FASTBOOT with pack 1, runs the download, reads a 24-byte
 * little-endian header of four sizes and a status, then copies each positive-sized part in order.
 * The getters and count only read what hasEntry left behind.
 */
package jp.co.telteno.android.bsreaderfors.download;

import jp.co.telteno.android.bsreader.cache.BlockReader;
import jp.co.telteno.android.bsreader.cache.ByteSource;
import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;

/**
 * FASTBOOTパックのデータ.
 */
public class FastBootData extends ByteSource implements HeaderTables
{
	/**
	 * FASTBOOTのpack=1の構成
	 * 　顔データ  face.bin
	 *  プログラム　　prog.bin
	 *  master.bin
	 *  file=FASTBOOT&pack=1.
	 */
	private String pack = "1";
	private String fileName = "FASTBOOT";

	private byte[] faceData = null;
	private int faceSize = 0;

	private byte[] progData = null;
	private int progSize = 0;

	private byte[] masterData = null;
	/**
	 * -1 marks no master part; getBytesByName then answers "master.bin" with an empty array.
	 */
	private int masterSize = -1;

	private byte[] extraData = null;
	private int extraSize = 0;
	private int status = -1;

	private DownloadTask loader = null;
	private BlockReader source = null;

	/**
	 * initialize.
	 * @param load downloader
	 * @param success downloaded data
	 */
	public FastBootData(final DownloadTask load, final BlockReader success)
	{
		loader = load;
	  source = success;
	}

	/**
	 * Download the FASTBOOT pack and split it into its parts.
	 * @param mod flags, -1 for the default
	 * @return true if downloaded
	 */
	@Override
	public boolean hasEntry(final int mod)
	{
		int flag = mod;
		if (flag == -1)
		{
			// 21 sets bit 1, so tryLoad aborts any running download and skips the cache, and bit
			// 0x10, so a connection error shows a toast.
			flag = 21;
		}
		// Clearing first keeps a failed run from exposing parts of an earlier download.
		faceData = null;
		faceSize = 0;
		progData = null;
		progSize = 0;
		masterData = null;
		masterSize = -1;
		extraData = null;
		extraSize = 0;
		status = -1;

		final String emnu = loader.buildUrl(fileName, pack, false);
		int page_index = 0;
		boolean result = loader.execute(page_index, emnu, flag);
		if (result)
		{
			//header 24bytes
			final byte[] src = source.readAll();
			int offset = 0;
			try
			{
				faceSize = ByteReader.readIntLE(src, offset);
				offset += 4;
				progSize = ByteReader.readIntLE(src, offset);
				offset += 4;
				masterSize = ByteReader.readIntLE(src, offset);
				offset += 4;
				extraSize = ByteReader.readIntLE(src, offset);
				offset += 4;
				status = ByteReader.readIntLE(src, offset);
				offset += 4;
				//4 bytes unused
				offset += 4;
			}
			catch (final Exception ignored)
			{
				return false;
			}
			// Negative sizes count as zero and the sum is a long, so large sizes cannot overflow;
			// e.g. sizes 10, 20, -1, 0 need 30 bytes after the header.
			final long total = (long) Math.max(faceSize, 0) + Math.max(progSize, 0)
				+ Math.max(masterSize, 0) + Math.max(extraSize, 0);
			if (total > src.length - offset)
			{
				faceSize = 0;
				progSize = 0;
				masterSize = -1;
				extraSize = 0;
				status = -1;
				return false;
			}
			// Parts lie back to back in header order, so offset moves past each copied part.
			if (faceSize > 0)
			{
				faceData = new byte[faceSize];
				System.arraycopy(src, offset, faceData, 0, faceSize);
				offset += faceSize;
			}
			if (progSize > 0)
			{
				progData = new byte[progSize];
				System.arraycopy(src, offset, progData, 0, progSize);
				offset += progSize;
			}

			if (masterSize > 0)
			{
				masterData = new byte[masterSize];
				System.arraycopy(src, offset, masterData, 0, masterSize);
				offset += masterSize;
			}

			if (extraSize > 0)
			{
				extraData = new byte[extraSize];
				System.arraycopy(src, offset, extraData, 0, extraSize);
			}

		}
		source.flush();
		return result;
	}


	/**
	 * @return true if extra data was loaded
	 */
	@Override
	public boolean isEmpty()
	{
		// True only when a positive-sized extra part was parsed.
		return extraSize > 0; //loaded
	}

	/**
	 * extra data.
	 * @return array byte.
	 */
	@Override
	public byte[] getBytes()
	{
		return extraData;
	}

	/**
	 * 文字列で必要なデータを取得する.
	 * @param fileName 取得するファイル名.
	 * @return データ、master.binでデータがなければ空の配列、それ以外はnull
	 */
	@Override
	public byte[] getBytesByName(final String fileName)
	{
		// Only "master.bin" without data yields an empty array; face or prog without data, or any
		// other name, yields null.
		if (fileName.equals("master.bin"))
		{
			if (masterSize > 0 && masterData != null)
			{
				return masterData;
			}
		}
		else if (fileName.equals("face.bin") && faceSize > 0 && faceData != null)
		{
			return faceData;
		}
		else if (fileName.equals("prog.bin") && progSize > 0 && progData != null)
		{
			return progData;
		}
		else
		{
			return null;
		}
		return new byte[0];
	}

	/**
	 * @return ダウンロード完了状態の返却
	 */
    @Override
    public int count()
    {
	    // The status word from the header, or -1 before parsing or after a failed size check.
	    return status;
	}

}
