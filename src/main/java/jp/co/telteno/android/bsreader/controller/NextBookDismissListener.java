/*
 * Listener for a next-book result dialog that offers no action. Cancelling, dismissing or pressing
 * its button each dispose the menu controller's ViewerController, reached through the task that
 * made the listener; a dispose failure is only logged.
 */
package jp.co.telteno.android.bsreader.controller;

import android.content.DialogInterface;

import app.dialog.DialogListener;
import app.log.LogUtil;
import jp.co.telteno.android.bsreader.exception.CodedException;

class NextBookDismissListener extends DialogListener  {
    /**
     * Task whose controller supplies actionHandler.
     */
    final NextSearchTask task;

    NextBookDismissListener(NextSearchTask task )
    {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        try {
            task.controller.actionHandler.dispose();
        } catch ( CodedException e ) {
            // ログ出力のみ
            LogUtil.logException( "nextsearch", e );
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            task.controller.actionHandler.dispose();
        } catch ( CodedException e ) {
            // ログ出力のみ
            LogUtil.logException( "nextsearch", e );
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            task.controller.actionHandler.dispose();
        } catch ( CodedException e ) {
            // ログ出力のみ
            LogUtil.logException( "nextsearch", e );
        }
    }

}
