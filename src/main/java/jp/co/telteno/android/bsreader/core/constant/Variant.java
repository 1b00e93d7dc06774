/*
 * Two-value enum naming a variant: STANDARD or CUSTOM_NGY.
 */
package jp.co.telteno.android.bsreader.core.constant;

public enum Variant {
    STANDARD,
    CUSTOM_NGY,
}
