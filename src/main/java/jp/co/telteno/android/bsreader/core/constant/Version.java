/*
 * Holds version strings in the public array VERSIONS, which has one entry.
 */
package jp.co.telteno.android.bsreader.core.constant;

public final class Version {

    public static final String[] VERSIONS = {
            "4.2"
    };
}
