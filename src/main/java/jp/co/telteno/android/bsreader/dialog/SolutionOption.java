/*
 * Enumerates solution variants; LoadController checks one to skip its title-bar pause.
 */
package jp.co.telteno.android.bsreader.dialog;

public enum SolutionOption {
    /** デフォルト */
    DEFAULT,
    SOFTBANK_DL,
    PRIMEWORKS_STREAMING,
    AU_DL,
}
