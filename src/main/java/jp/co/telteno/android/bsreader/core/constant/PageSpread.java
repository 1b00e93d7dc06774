/*
 * Three-value enum for page spread: none, single or double.
 */
package jp.co.telteno.android.bsreader.core.constant;

public enum PageSpread {
    NONE,
    SINGLE,
    DOUBLE
}
