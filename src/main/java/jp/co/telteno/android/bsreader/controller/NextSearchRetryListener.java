/*
 * Listener for the error dialog shown when the next-story request ends with a result other than
 * SUCCESS or CANCEL. Cancel and every button dispose the controller; the positive button then
 * repeats the search through showNextSearch with the task's retry value.
 */
package jp.co.telteno.android.bsreader.controller;

import android.content.DialogInterface;

import app.dialog.DialogListener;
import app.log.LogUtil;
import jp.co.telteno.android.bsreader.exception.CodedException;

class NextSearchRetryListener extends DialogListener  {
    final NextSearchTask  task;

    NextSearchRetryListener(NextSearchTask task ){
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        try {
            task.controller.actionHandler.dispose();
        } catch ( CodedException e ) {
            // ログ出力のみ
            LogUtil.logException( "nextsearch", e );
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        try {
            task.controller.actionHandler.dispose();
        } catch ( CodedException e ) {
            // ログ出力のみ
            LogUtil.logException( "nextsearch", e );
        }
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
