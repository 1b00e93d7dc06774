/*
 * Picks a DownloadSession implementation from the paint mode held by the RenderSettings singleton.
 */
package jp.co.telteno.android.bsreader.download;

import jp.co.telteno.android.bsreader.download.queue.PriorityDownloadManager;
import jp.co.telteno.android.bsreader.settings.RenderSettings;

public class DownloadFactory {
    /**
     * 描画モードに応じたダウンロードセッションを生成する（対応しないモードではnull）
     */
    public static DownloadSession create() {
        // Only CDC assigns a session, so callers must handle null for any other mode.
        DownloadSession session = null;
        switch( RenderSettings.getInstance().getPaintMode() ) {
        case CDC:
            session = new PriorityDownloadManager();
            break;

        default:
            break;
        }
        return session;
    }
}
