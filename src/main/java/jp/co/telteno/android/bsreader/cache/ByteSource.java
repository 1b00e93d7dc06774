/*
 * Abstract byte provider that declares entry access by position or by name, an entry count and an
 * emptiness test, with no shared state.
 */
package jp.co.telteno.android.bsreader.cache;

abstract public class ByteSource {
	/**
	 * エントリ読み出し.
	 */
	abstract public byte[] getBytes();
	abstract public byte[] getBytesByName(String path);
	abstract public boolean hasEntry(int index);
	/**
	 * エントリ数.
	 */
	abstract public int count();
	abstract public boolean isEmpty();
}
