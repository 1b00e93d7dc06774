/*
 * Two-value enum telling apart no border style and a single one.
 */
package jp.co.telteno.android.bsreader.core.constant;

public enum BorderStyle {
    NONE,
    SINGLE,
}
