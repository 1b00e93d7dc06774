/*
 * Abstract controller over a ByteSource held in the public source field. Subclasses supply
 * checking, verification, seeking, skipping, write attempts and value reads, and no call order is
 * fixed here.
 */
package jp.co.telteno.android.bsreader.cache;

public abstract class StreamController {
	public ByteSource source = null;
	abstract public boolean check(int entriesOffset, boolean zipped);
	abstract public boolean verify(int size, boolean enableVooc, boolean enableZip);
	abstract public void reset();
	abstract public void seek(int pos);
	abstract public void skip(int offset, int size);
	abstract public boolean tryWrite(int offset, String filename, int size);
	abstract public int getValue(int size, boolean twobyte);
}
