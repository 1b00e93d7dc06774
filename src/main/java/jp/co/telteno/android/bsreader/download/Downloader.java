/*
 * Contract for a downloader that starts, optionally with a parameter map, and takes options. It
 * loads URLs and queues them through enqueue or enqueueAsync with a Priority, a DownloadCallback
 * and a caller tag. Callers can also retrieve, find or index a queued source by object and ask for
 * the count. Most methods report their result as an ErrorCode.
 */
package jp.co.telteno.android.bsreader.download;

import java.util.Map;

import jp.co.telteno.android.bsreader.exception.ErrorCode;

public interface Downloader {
    /***************************************************************************
     * D A T A T Y P E S
     **************************************************************************/
    /**
     * ダウンロードの優先順位
     */
    public static enum Priority {
        HI,

        MID,

        LOW;


        /**
         * この優先順位が指定の優先順位より優先されるかを返す
         */
        public boolean preempts( Priority priority ){
            // Strict ordering: HI preempts MID and LOW, MID preempts only LOW, and LOW preempts
            // nothing. Equal priorities never preempt, so HI.preempts(HI) and MID.preempts(MID)
            // are false, while HI.preempts(LOW) is true.
            boolean result = false;
            switch( this ){
            case HI:
                result = (priority != HI);
                break;
            case MID:
                result = (priority == LOW);
                break;
            default:
                break;
            }
            return result;
        }

        @Override
        public String toString() {
            // Each constant maps to its own name, so for HI, MID and LOW the result equals name()
            // and "unknown" is not returned.
            String text = "unknown";
            switch( this ) {
            case HI:
                text = "HI";
                break;
            case MID:
                text = "MID";
                break;
            case LOW:
                text = "LOW";
                break;
            }
            return text;
        }
    }

    /***************************************************************************
     * M E T H O D S
     **************************************************************************/

    ErrorCode start();

    ErrorCode startWith(Map<String, Object> params );

    ErrorCode setOption(String key, Object option );

    ErrorCode getOption(String key);

    ErrorCode load(String url);

    ErrorCode enqueue(String url, Priority priority, DownloadCallback callback, Object tag);

    ErrorCode retrieve(Object source, Priority priority);

    ErrorCode find(Object source);

    int indexOf(Object source);

    int getCount();

    ErrorCode enqueueAsync(String url, Priority priority, DownloadCallback callback, Object tag);

}
