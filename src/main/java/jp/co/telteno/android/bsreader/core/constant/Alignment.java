/*
 * Two-value enum naming a left or right alignment.
 */
package jp.co.telteno.android.bsreader.core.constant;

public enum Alignment {
    LEFT,
    RIGHT,
}
