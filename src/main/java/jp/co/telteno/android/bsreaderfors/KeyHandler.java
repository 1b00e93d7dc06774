/*
 * Handles key presses for a BookView. Back cancels the current gesture and opens the exit dialog,
 * and both back and search are reported as handled; any other key returns the caller's result
 * unchanged.
 */
package jp.co.telteno.android.bsreaderfors;

import android.view.KeyEvent;

import jp.co.telteno.android.bsreader.view.BookView;

/**
 *    　キー入力を処理するクラス
 */
public class KeyHandler {

    private BookView view = null;

    /**
     * セット
     * @param view
     */
    public KeyHandler(BookView view) {
        this.view = view;
    }
    
    /**
     * キー入力
     * @param keyCode
     * @param event
     * @param ret
     * @return
     */
    public boolean handleKey(int keyCode, KeyEvent event, boolean ret) {

        switch(keyCode)
        {
        case KeyEvent.KEYCODE_BACK:

            if( this.view != null && this.view.dialogController != null ){

                this.view.gestureHandler.cancel();

                this.view.dialogController.showExitDialog();
            }
            // Back counts as handled even when the view or its dialog manager is missing, so the
            // caller always gets true for this key.
            ret = true;
            break;
        case KeyEvent.KEYCODE_SEARCH:
            ret = true;
            break;
        }

        return ret;
    }
}
