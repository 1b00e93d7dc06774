/*
 * Declares what a block source must provide: reading one block or all data, writing data for a
 * ContentsFile entry, flushing, enabling, attaching an entry, and release and close. It holds no
 * state and fixes no call order, so subclasses define both.
 */
package jp.co.telteno.android.bsreader.cache;

import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;

public abstract class BlockReader implements HeaderTables {
	
	abstract public void release();
	abstract public void close();
	abstract public byte[] readAll();
	/**
	 * ブロックのデータを取得.<br>
	 * @param index 読み出し対象のブロック
	 */
	abstract public byte[] readBlock(int index);
	abstract public int size();
	abstract public boolean isBusy();
	/**
	 * データを書き込む.
	 * @param row データを書き込むファイルエントリー
	 * @param offset 書き込み先オフセット
	 * @param data 読み込み済みデータバイト列
	 */
	abstract public void writeBlock(ContentsFile row, boolean bFile, int offset, byte[] data, int length);
	abstract public void flush();
	abstract public void setEnabled(boolean enabled);
	abstract public void attach(ContentsFile row);
}
