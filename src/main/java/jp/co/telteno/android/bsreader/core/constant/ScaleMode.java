/*
 * Three-value enum for scaling: none, normal or fit.
 */
package jp.co.telteno.android.bsreader.core.constant;

public enum ScaleMode {
    NONE,
    NORMAL,
    FIT,
}
