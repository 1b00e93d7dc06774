/*
 * Supplies the ID lists, decrypt key and key tables that BinaryParser reads while decrypting
 * content.
 */
package jp.co.telteno.android.bsreader.core.constant;

public interface ParseSettings {

    int[] getEncryptIds();

    int[] getGppIds();

    int[] getTerminalIds();

    String getDecryptKey();

    /**
     * Indexed by an encrypt ID's position in getEncryptIds(), so the two arrays must line up entry
     * for entry.
     */
    int[][] getKeyTables();

}
