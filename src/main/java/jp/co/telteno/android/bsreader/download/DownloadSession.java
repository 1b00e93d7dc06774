/*
 * Contract for a download session that is configured through parameters and options and fetches
 * content. It exposes per-page progress, size, completion and Page contents keyed by an Integer
 * page number, with controls to pause, resume, cancel, reset, retry and finish. Most operations
 * report their outcome as an ErrorCode.
 */
package jp.co.telteno.android.bsreader.download;

import java.util.Map;

import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.viewer.control.ViewerCallback;
import jp.co.telteno.android.bsreader.face.data.Page;

public interface DownloadSession {

    ErrorCode getStatus();

    ErrorCode request( Map<String, Object> params );

    ErrorCode setOption( String key, Object value );

    ErrorCode getOption( String key );

    ErrorCode fetch( String url );

    ErrorCode cancel();

    int getProgress(Integer pg);

    int getSize( Integer pg );

    /**
     * The completion and readability checks can throw CodedException, unlike the per-page progress
     * and size queries, which return plain ints.
     */
    boolean isComplete(Integer pg) throws CodedException;

    Page getContents( Integer pg );

    ErrorCode reset();

    ErrorCode pause();

    ErrorCode resume( Integer pg );

    ErrorCode finish();

    Map<String, Object> getParams();

    ErrorCode submit( ViewerCallback vc );

    // リトライ発行
    ErrorCode retry();

    boolean isReadable(Integer pg) throws CodedException;

}
