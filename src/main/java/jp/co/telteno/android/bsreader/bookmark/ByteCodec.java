package jp.co.telteno.android.bsreader.bookmark;

import android.util.Base64;

/**
 * Turns the byte columns of the bookmark tables (guid, conditionflag, bunkohistory) into text and
 * back. Base64 without line breaks, so decode(encode(b)) gives b again; null stays null.
 */
public final class ByteCodec {
    private ByteCodec() {
    }

    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
