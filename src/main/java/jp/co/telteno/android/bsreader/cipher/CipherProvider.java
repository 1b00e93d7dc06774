/*
 * Holds one shared CipherTable instance as a ParseSettings and hands out that same object through
 * a static getter.
 */
package jp.co.telteno.android.bsreader.cipher;

import jp.co.telteno.android.bsreader.core.constant.ParseSettings;

public class CipherProvider {
	private static ParseSettings cipher = new CipherTable();
	public static ParseSettings getCipher() {
		return cipher;
	}
}
