/*
 * Background job started by showNextSearch that fetches next-story information and shows the
 * outcome. It clears the viewer cache, polls every 50 ms until isRightToLeft turns false, closes
 * the progress dialog, then reads getNextContents. A value that is not a NextStoryInfo gets a
 * connection error dialog with NextSearchFailListener, a SUCCESS result gets a result dialog,
 * CANCEL shows nothing, and any other result code gets the same error dialog with
 * NextSearchRetryListener. The listeners keep the task to reach the controller's actionHandler and
 * viewer, and may call showNextSearch again with the same retry.
 */
package jp.co.telteno.android.bsreader.controller;

import android.content.res.Resources;

import app.dialog.DialogListener;
import app.dialog.DialogUtil2;
import app.http.HttpRequest;
import jp.co.telteno.android.bsreader.nextstory.NextStoryInfo;
import jp.co.telteno.android.bsreaderfors.strings.StringIds;

class NextSearchTask implements Runnable {

    /**
     * Owner whose activity, viewer and actionHandler the task and its listeners use directly.
     */
    final MenuController  controller;
    final Resources resources;
    final boolean retry;

    NextSearchTask(MenuController controller, Resources resources, boolean retry)
    {
        this.controller = controller;
        this.resources	= resources;
        this.retry = retry;
    }

    @Override
    public void run()
    {
        controller.viewer.clearCache();

        // 処理中の間は待機する
        while (controller.viewer.isRightToLeft()) {
            try {
                // An interrupt is swallowed and the loop simply checks again; the wait has no time
                // limit.
                Thread.sleep( 50 );
            } catch ( InterruptedException e ) {
            }
        }
        // The connecting dialog is closed on the UI thread before any result or error dialog is
        // created.
        DialogUtil2.closeDialogsOnUiThread(controller.activity, DialogUtil2.DialogType.PROGURESS);
        Thread.yield();
        Object next = controller.viewer.getNextContents();

        // 次コンテンツ情報が取得できなかった場合
        if (next == null || !(next instanceof NextStoryInfo))
        {
            // A null value and a value of another type both count as a failed connection.
            DialogUtil2.createMessageDialog(
                    controller.activity,	// 親
                    -1,						// ダイアログ ID
                    resources.getString(StringIds.dialog_title_nextsearch_connect_error),
                    resources.getString(StringIds.dialog_message_nextsearch_connect_error),
                    resources.getString(StringIds.dialog_button_YES),
                    resources.getString(StringIds.dialog_button_NO),
                    new NextSearchFailListener(this) );
        }
        else
        {
            NextStoryInfo info = (NextStoryInfo)next;
            if ( info.getResultCode() == HttpRequest.Result.SUCCESS )	// 処理正常の場合
            {
                // ダイアログボタン名決定
                String title = resources.getString(StringIds.dialog_title_nextsearch_result);
                String actionString;

                // READ and CONNECT_URL get an action button label; any other type gets none and
                // the dialog only informs.
                switch (info.getType())
                {
                    case READ:
                        actionString = resources.getString(StringIds.dialog_button_next_read);
                        break;

                    case CONNECT_URL:
                        actionString = resources.getString(StringIds.dialog_button_next_jump_url);
                        break;

                    default:
                        actionString = null;
                        break;
                }

                String okString;
                // With both an action and a URL the negative label becomes null, leaving the
                // action button alone; otherwise OK is used. READ with a URL shows just the
                // action, READ without a URL shows the action plus OK.
                if (actionString != null && info.getUrl() != null)
                {
                    okString = null;
                }
                else
                {
                    okString = resources.getString(StringIds.dialog_button_OK);
                }

                String message = info.getText();
                // A missing text falls back to the no-result message.
                if (message == null)
                {
                    message = resources.getString(StringIds.dialog_message_next_result_none);
                }

                String positiveString;
                String negativeString;
                DialogListener listener;
                // An action type gets NextBookOkListener, which acts only on the positive button;
                // otherwise the single OK button uses NextBookDismissListener, which only
                // disposes.
                if (actionString != null)
                {
                    String jumpURL = info.getUrl();
                    listener = new NextBookOkListener(this, info, jumpURL);
                    positiveString = actionString;
                    negativeString = okString;
                }
                else
                {
                    listener = new NextBookDismissListener(this);
                    positiveString = okString;
                    negativeString = null;
                }

                // 次パック結果ダイアログ表示
                DialogUtil2.createMessageDialog(
                        controller.activity,
                        -1,
                        title,
                        message,
                        positiveString,
                        negativeString,
                        listener
                );
            }
            else
            {
                // A cancelled request ends the task without a dialog.
                if ( info.getResultCode() == HttpRequest.Result.CANCEL )
                {
                    // キャンセル押下（何もしない、失敗ダイアログ出さない）
                }
                else
                {
                    DialogUtil2.createMessageDialog(
                            controller.activity,	// 親
                            -1,						// ダイアログ ID
                            resources.getString(StringIds.dialog_title_nextsearch_connect_error),
                            resources.getString(StringIds.dialog_message_nextsearch_connect_error),
                            resources.getString(StringIds.dialog_button_YES),
                            resources.getString(StringIds.dialog_button_NO),
                            new NextSearchRetryListener(this) );
                }
            }
        }
    }

}
