/*
 * Two-value enum naming where data comes from: ASSETS or CDC.
 */
package jp.co.telteno.android.bsreader.core.constant;

public enum DataSource {
    ASSETS,
    CDC
}
