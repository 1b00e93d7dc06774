/*
 * Listener for the connection error dialog shown when no next-story info came back. Cancel and
 * every button dispose the controller, logging any failure; the positive button then starts the
 * whole search again through showNextSearch with the same retry value.
 */
package jp.co.telteno.android.bsreader.controller;

import android.content.DialogInterface;

import app.dialog.DialogListener;
import app.log.LogUtil;
import jp.co.telteno.android.bsreader.exception.CodedException;

class NextSearchFailListener extends DialogListener {
    final NextSearchTask task;

    NextSearchFailListener(NextSearchTask task )
    {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        try {
            task.controller.actionHandler.dispose();
        } catch ( CodedException e ) {
            // ログ出力のみ
            LogUtil.logException( "nextsearch cancel", e );
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        try {
            task.controller.actionHandler.dispose();
        } catch ( CodedException e ) {
            // ログ出力のみ
            LogUtil.logException( "nextsearch click", e );
        }

        // Dispose has already run, whichever button was pressed.
        if ( DialogInterface.BUTTON_POSITIVE == which ) {
            try {
                task.controller.showNextSearch( task.retry );
            } catch ( CodedException e ) {
                // ログ出力のみ
                LogUtil.logException( "nextsearch", e );
            }
        }
    }
}
