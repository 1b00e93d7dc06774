/*
 * Handles the button on a next-book result that offers reading the next book or opening a URL.
 * Only the positive button, which == -1, acts: it maps READ to NEXTBOOK and CONNECT_URL to
 * URL_JUMP, sets the auto bookmark flag from the task's retry, disposes the controller and hands
 * the action and URL to handlePostAction.
 */
package jp.co.telteno.android.bsreader.controller;

import android.content.DialogInterface;

import app.dialog.DialogListener;
import app.log.LogUtil;
import jp.co.telteno.android.bsreader.nextstory.NextStoryInfo;
import jp.co.telteno.android.bsreader.viewer2.ViewerState;
import jp.co.telteno.android.bsreader.exception.CodedException;

class NextBookOkListener extends DialogListener  {
    final NextSearchTask task;
    final NextStoryInfo info;
    final String url;

    NextBookOkListener(NextSearchTask task, NextStoryInfo info, String url) {
        this.task = task;
        this.info = info;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (which == -1) {
            ViewerState.PostAction act = null;
            try {
                if (info.getType() == NextStoryInfo.ActionType.READ) {	// 読み込みの場合
                    act = ViewerState.PostAction.NEXTBOOK;
                }
                else if (info.getType() == NextStoryInfo.ActionType.CONNECT_URL)	// ＵＲＬジャンプの場合
                {
                    act = ViewerState.PostAction.URL_JUMP;
                }

                // Any other type leaves act null, so nothing happens.
                if (act != null) {
                    // 自動しおり削除設定
                    task.controller.viewer.setDeleteAutoBookmarkOnFinish( task.retry );
                    try {
                        task.controller.actionHandler.dispose();
                    } catch ( CodedException e) {
                        // ログ出力のみ
                        LogUtil.logException( "nextsearch", e );
                    }

                    // 遷移実行
                    task.controller.actionHandler.handlePostAction( act, url );
                }
            } catch (Exception e1) {
                // Any exception, including one from handlePostAction, is logged and swallowed.
                LogUtil.logException("nextsearch", e1);
            }
        }
    }
}
