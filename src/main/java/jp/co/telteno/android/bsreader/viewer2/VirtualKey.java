/*
 * Supplies the key code of a virtual key given to the controller.
 */
package jp.co.telteno.android.bsreader.viewer2;

public interface VirtualKey {
    public int getKeyCode();
}
