/*
 * Builds the Downloader for the selected transport, which is fixed at HTTP.
 */
package jp.co.telteno.android.bsreader.download;

import jp.co.telteno.android.bsreader.download.session.HttpDownloader;

public class TransportFactory {

    public enum Transport {
        HTTP,
        SD
    }

    private static Transport transport = Transport.HTTP;

    public static Downloader create() {
        Downloader Resource = null;
        // transport is private and never reassigned, so create always returns a new
        // HttpDownloader.
        switch( transport ) {
        case HTTP:
            Resource = new HttpDownloader();
            break;

        default:
            break;
        }

        return Resource;
    }
}
