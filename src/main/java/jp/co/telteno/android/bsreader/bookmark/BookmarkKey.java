/*
 * Holds the guid that saveEntry stores encoded in bookmarkbase.
 */
package jp.co.telteno.android.bsreader.bookmark;

public class BookmarkKey {
    // BookmarkBase
    public byte[] guid;
}
