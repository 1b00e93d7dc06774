/*
 * Declares the callbacks that an activity hosting the book viewer must implement: state changes,
 * item selection, menu actions, and viewer start and stop.
 */
package jp.co.telteno.android.bsreader.view;

import android.app.Activity;

import java.util.concurrent.Semaphore;

import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.viewer4.ViewerState;

public abstract class BookActivity extends Activity {
    /**
     * The semaphore is fair with a single permit, so it works as a lock with one holder at a time,
     * and waiting threads get it in arrival order.
     */
    public volatile Semaphore lock = new Semaphore(1, true);

    private static boolean globalFlag = false;

    public static boolean isGlobalFlag() {
        return globalFlag;
    }

    public abstract void onStateChanged(int i);
    public abstract void onItemSelected(ViewerState state);
    public abstract void onViewerStart();
    public abstract void onAction(ViewerState state, MenuCommand command);
    public abstract void onViewerStop();
}
