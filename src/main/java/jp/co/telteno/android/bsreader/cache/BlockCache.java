/*
 * Holds decoded blocks in memory keyed by block number, within a byte budget fixed at
 * construction. load() accepts either a table of indexed records or one raw block, runs the bytes
 * through decode() (descrambling around unzip(), depending on the ContentsFile version) and stores
 * the result with put(). Before each store it calls removeEntry() until hasRoom() passes. Eviction
 * drops the entry farthest from the offset set by setOffset(), and blocks behind the offset rank
 * farther than any block ahead of it. entries, order and totalSize are updated together by put(),
 * removeEntry() and clear().
 */
package jp.co.telteno.android.bsreader.cache;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.ScrambleDecoder;

/**
 * ブロックデータをメモリ上に保持するキャッシュ.<br>
 * 容量が足りない場合は、オフセットから最も離れたエントリーを削除する.<br>
 *
 */
public class BlockCache implements HeaderTables {
	/**
	 * Maps block number to stored bytes; its key set always matches the contents of order.
	 */
	private Hashtable<Integer,byte[]> entries = null;
	/**
	 * Sum of the lengths of all stored arrays, compared against maxSize in hasRoom().
	 */
	private long totalSize = 0L;
	private long maxSize = 0L;
	/**
	 * Cached keys kept in ascending order by put(); findOldest() scans this list and returns
	 * positions into it.
	 */
	private ArrayList<Integer> order = new ArrayList<Integer>();
	/**
	 * Reference block for eviction distances; clear() resets it to 0.
	 */
	private int offset = 0;
	
	/**
	 * Sorts ascending by value; a null on either side compares as equal.
	 */
	private void sortKeys(ArrayList<Integer> keys) {
		Collections.sort(keys, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				if(lhs == null || rhs == null) {
					return 0;
				} else {
					if(lhs < rhs) {
						return -1;
					} else if(lhs > rhs) {
						return 1;
					} else {
						return 0;
					}
				}
			}
		});
	}
	/**
	 * オフセットから距離を計算.<br>
	 * 削除対象のエントリーを選ぶのに使用.<br>
	 * 
	 * @param k 比較するキー
	 */
	private int distance(int k) {
		// Example with offset 100: block 150 gives 50, while block 90 gives 65536 + 10 = 65546, so
		// any block behind the offset outranks blocks up to 65535 ahead of it.
		return (k >= offset) ? k - offset : 0x10000 + (offset - k); 
	}
	
	private byte[] unzip(byte[] bytes) {
		// Input that does not start with the ZIP local header signature, read little-endian, is
		// returned unchanged.
		int sig = ByteReader.readIntLE(bytes, 0);
		// ZIPローカルファイルヘッダのシグネチャ
		if(sig == 0x04034b50) {
			try {
				ByteArrayInputStream fin = new ByteArrayInputStream(bytes);
				ZipInputStream zin = new ZipInputStream(fin);
				// Only the first entry in the archive is extracted, and the result is null when
				// the archive has none.
				ZipEntry entry = zin.getNextEntry();
				if(entry != null) {
					int totalRead = 0;
					int entrySize = (int)entry.getSize();
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					byte[] buf = new byte[10240];
					boolean done = false;
					// A size of -1 means the size is unknown, so reading goes on until the stream
					// reports its end; a known size stops once that many bytes have been read.
					while (!done && (entrySize == -1 || entrySize > totalRead)) {
						int read = zin.read(buf);
						if(read > 0) {
							bout.write(buf, 0, read);
							totalRead += read;
						}
						done = (read < 0 || (entrySize == -1 && read == 0));
					}
					bytes = bout.toByteArray();
				} else {
					bytes = null;
				}
			} catch (IOException e) {
				// On a read failure null goes back through decode(), and load() treats it as
				// failure.
				bytes = null;
				e.printStackTrace();
			}
		}
		return bytes;
	}
	
	/**
	 * エントリー読み出し.<br>
	 * 読み込み済みデータのバイト配列を展開し、キャッシュに格納する.<br>
	 * @param block 読み出し開始ブロック。ファイルがエントリーでないなら読み出すブロック
	 * @param data 読み込み済みのブロックバイト配列
	 */
	public boolean load(ContentsFile row, boolean zipped, int block, byte[] data, int len, boolean enabled) {
		
		// load() returns false on malformed input, on a decode failure, or when eviction cannot
		// free enough room; entries stored before such a failure stay cached.
		int entrySize = 0;
		int htableEntries = 0;
		byte[] unzipped = null;
		int sig = ByteReader.readIntLE(data, 0);
		// エントリーテーブルのシグネチャ
		if(0x324B4150 == sig) {
			// The record count sits at byte 4, and records start at byte 8: each is a 4-byte size,
			// a 4-byte block index, then that many data bytes.
			htableEntries = ByteReader.readIntLE(data, 4);
			//エントリーを抽出.
			for(int p = 8, e = 0; e < htableEntries; e++) {
				// Both header words of the next record must lie inside data.
				if(p < 0 || data.length - p < 8) {
					return false;
				}
				entrySize = ByteReader.readIntLE(data, p);
				// A zero size ends the table early and counts as success, even if fewer than
				// htableEntries records were read.
				if(entrySize == 0) {
					return true;
				}
				// Example: with data length 30 and p at 8, the limit is 30 - 8 - 8 = 14, so size
				// 14 passes and size 15 fails.
				if(entrySize < 0 || entrySize > data.length - p - 8) {
					return false;
				}
				p += 4;
				int index = ByteReader.readIntLE(data, p);
				p += 4;
				// Indexes already cached are not decoded again, but p still skips over their bytes
				// at the end of the loop.
				if(!containsKey(index)) {
					byte[] buf = new byte[entrySize];
					System.arraycopy(data, p, buf, 0, entrySize);
					unzipped = decode(row, zipped, buf);
					if(unzipped == null) {
						return false;
					}
					// Each successful removeEntry() shrinks the cache, so the loop ends either
					// with room or with false once nothing farther than index is left.
					while(!hasRoom(index, unzipped.length)) {
						//空きがなければ削除.
						if(!removeEntry(index, unzipped.length)) {
							//キャッシュエントリの追加に失敗.
							return false;
						}
					}
					put(index, unzipped);
				}
				p += entrySize;
			}
		} else {
			// Room is reserved for len before decoding; for zipped data the decoded length is
			// checked again below.
			while(!hasRoom(block, len)) {
				//空きがなければ削除.
				if(!removeEntry(block, len)) {
					//キャッシュエントリの追加に失敗.
					return false;
				}
			}
			if(zipped) {
				// Rejects a len outside the array before the first len bytes are copied out for
				// decoding.
				if(len < 0 || len > data.length) {
					return false;
				}
				byte[] tmp = new byte[len];
				System.arraycopy(data, 0, tmp, 0, len);
				data = decode(row, zipped, tmp);
				if(data == null) {
					return false;
				}
				// Decoded output longer than len needs a fresh check against its full length
				// before put().
				if(data.length > len) {
					//キャッシュをさらに確保.
					while(!hasRoom(block, data.length)) {
						//空きがなければ削除.
						if(!removeEntry(block, data.length)) {
							//キャッシュエントリの追加に失敗.
							return false;
						}
					}
				}
			}
			// put() adds data.length to totalSize, which equals len only when the array holds
			// exactly len bytes.
			put(block, data);
		}
		return true;
	}
	/**
	 * A key already present keeps its first array. Any exception gives false; for example,
	 * Hashtable rejects a null array.
	 */
	public boolean put(int block, byte[] data) {
		try {
			if(!entries.containsKey(block)) {
				entries.put(block, data);
				order.add(block);
				totalSize += data.length;
			}
			sortKeys(order);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	public void clear() {
		if(entries == null) {
			return;
		}
		entries.clear();
		totalSize = 0;
		order.clear();
		offset = 0;
	}
	/**
	 * Removes the single entry that findOldest(block) picks, and len is not used. It returns false
	 * when no entry lies farther than block.
	 */
	public boolean removeEntry(int block, int len) {
		try {
			int blk = 0;
			byte[] data = null;
			int index = findOldest(block);
			if(index == -1) {
				return false;
			}
			blk = order.get(index);
			data = entries.get(blk);
			entries.remove(blk);
			order.remove(index);
			totalSize -= data.length;
			return true;
		} catch (Exception e) {
			Log.d("[FILE]", "deleteRow Exception:");
			return false;
		}
	}
	/**
	 * 指定のエントリーを必要ならZIP解凍し、データを返す.<br>
	 * @param entry 展開対象ブロックのContentsFileエントリ
	 * @param zipped 解凍を行う場合true
	 * @param buf エントリを抽出したバイト配列
	 * @return 抽出されたデータのバイト配列
	 */
	public byte[] decode(ContentsFile entry, boolean zipped, byte[] buf) {
		// For version exactly 4.2 the raw bytes are descrambled before unzipping, while newer
		// versions descramble the unzipped bytes. With zipped false the buffer is returned
		// untouched.
		if(zipped) {
			if(entry.isExactVersion(4, 2)) {
				ScrambleDecoder.descramble(entry, buf, 0, 0, 3);
			}
			buf = unzip(buf);
			if(entry.isNewerThan(4, 2)) {
				ScrambleDecoder.descramble(entry, buf, 0, 0, 3);
			}
		}
		return buf;
	}
	
	public int getOffset() {
		return offset;
	}
	/**
	 * 指定のブロックから最も離れたエントリのインデックスを取得.
	 * @param offset 基準となるブロック
	 * @return 位置を表すインデックス。見つからない場合は-1
	 */
	protected int findOldest(int offset) {
		// The parameter shadows the field, so distances are still measured from the field offset,
		// and base is the requested block's own distance.
		int base = distance(offset);
		int maxd = 0;
		int maxPos = -1;
		
		for(int pos = 0; pos < order.size(); ++pos) {
			int blk = order.get(pos);
			int dis = distance(blk);
			// Only entries farther than the requested block qualify. Example with offset 100 and
			// block 120 (base 20): cached 110 (distance 10) is kept, 200 (100) scores 80, and 90
			// (65546) scores 65526 and is chosen.
			if(dis > base) {
				int d = dis - base;
				// The strict comparison keeps the lowest key among equal scores, because order is
				// sorted ascending.
				if(d > maxd) {
					maxPos = pos;
					maxd = d;
				}
			}
		}
		return maxPos;
	}
	public byte[] get(int block) {
		return entries.get(block);
	}
	
	public boolean containsKey(int block) {
		return entries.containsKey(block);
	}
	public boolean hasRoom(int block, int size) {
		// The sum is computed in long, so it cannot overflow int; block is not used.
		return (totalSize + size <= maxSize);
	}
	public BlockCache(int capacity) {
		entries = new Hashtable<Integer,byte[]>();
		maxSize = capacity;
	}

	/**
	 * Changes only future eviction choices; entries already cached stay.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}
}
