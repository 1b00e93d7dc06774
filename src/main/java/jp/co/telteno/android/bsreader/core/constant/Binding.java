/*
 * Names a left or right binding, which ReadingDirection.fromCode consults when the page code is 0.
 */
package jp.co.telteno.android.bsreader.core.constant;

public enum Binding {
    LEFT,
    RIGHT,
}
