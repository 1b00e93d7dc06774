/*
 * Receives download results: onChunk gets partial data and returns a boolean, while onComplete
 * gets the final data.
 */
package jp.co.telteno.android.bsreader.download;

import jp.co.telteno.android.bsreader.exception.ErrorCode;

public interface DownloadCallback {

    boolean onChunk(Object url, byte[] data, ErrorCode result, Object tag);

    void onComplete(Object url, byte[] data, ErrorCode result, Object tag);
}
