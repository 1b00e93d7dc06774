/*
 * Supplies fixed ParseSettings values: three two-element offset arrays, one eight-entry
 * permutation table and a key string, each getter returning the same array or string on every
 * call.
 */
package jp.co.telteno.android.bsreader.cipher;

import jp.co.telteno.android.bsreader.core.constant.ParseSettings;

public class CipherTable implements ParseSettings {
	private static final int[] firstOffsets = new int[] { 0x1c, 0x1d };
	private static final int[] secondOffsets = new int[] { 0x2e, 0x3c };
	private static final int[] thirdOffsets = new int[] { 0xc6, 0xd4 };
	
	/**
	 * Public and mutable; getKeyTables returns this very array, so a write into it changes what
	 * every later caller sees.
	 */
	public static final int[][] permutations = new int[][] {
		{ 6, 1, 0, 3, 7, 2, 4, 5 },
	};

	private static final String MATRIX_21 = "OITW6t[t%<QL$CsJ!erXq&+#";

	@Override
	public int[] getEncryptIds() {
		return firstOffsets;
	}

	@Override
	public int[] getGppIds() {
		return secondOffsets;
	}

	@Override
	public int[] getTerminalIds() {
		return thirdOffsets;
	}

	@Override
	public int[][] getKeyTables() {
		return permutations;
	}

	@Override
	public String getDecryptKey() {
		return MATRIX_21;
	}
}
