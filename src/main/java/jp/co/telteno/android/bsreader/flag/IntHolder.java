/*
 * Mutable int box that lets readRange hand two results back through its arguments.
 */
package jp.co.telteno.android.bsreader.flag;

public class IntHolder {
	public int value;

	public int getValue() {
		return this.value;
	}

	public IntHolder(final int share) {
		this.value = share;
	}

	public void setValue(final int share) {
		this.value = share;
	}
}
