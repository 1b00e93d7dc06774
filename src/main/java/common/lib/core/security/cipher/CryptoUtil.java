package common.lib.core.security.cipher;

import app.graphics.BitmapUtil;
import jp.co.telteno.android.bsreader.cipher.CipherProvider;
import jp.co.telteno.android.bsreader.core.constant.ParseSettings;
import jp.co.telteno.android.bsreader.core.error.code.ErrorCode;
import jp.co.telteno.android.bsreader.exception.CodeException;
import lombok.SneakyThrows;

/**
 * Encryption checks and decryption for face and page files (BinaryParser, BinaryValidator,
 * PageData).
 *
 * Byte 7 of the common header is the encrypt ID. 0 means the content is not encrypted, and it
 * passes through unchanged. A listed ID whose position in ParseSettings.getEncryptIds() has a row in
 * getKeyTables() marks key-table encryption (the callers pick the row by that position); any other
 * listed ID marks encryption with the key string. An ID that is not listed goes the key-table way, so
 * BinaryParser rejects it with ENCRYPT_ID_CHECK_BINVALIDATOR.
 *
 * The decryption algorithms are not part of this tree, so encrypted content is refused with the
 * decrypt error codes: DECODE_BLOWFISH_DECRYPTUTIL for the key string, DECODE_OBFUSCATE_DECRYPTUTIL
 * for the key tables.
 */
public class CryptoUtil {

    /**
     * Position of the encrypt ID in the common header.
     */
    private static final int ENCRYPT_ID_OFFSET = 7;

    /**
     * The encrypt ID, or 0 when the content is too short to hold one.
     */
    private static int getEncryptId(byte[] content) {
        return (null != content && ENCRYPT_ID_OFFSET < content.length) ? BitmapUtil.readUnsignedByte(content, ENCRYPT_ID_OFFSET) : 0;
    }

    /**
     * Position of the encrypt ID in the settings' list, or -1 when it is not listed.
     */
    private static int getEncryptIndex(int encryptId) {
        int[] encryptIds = CipherProvider.getCipher().getEncryptIds();
        for (int index = 0; index < encryptIds.length; index++) {
            if (encryptId == encryptIds[index]) {
                return index;
            }
        }
        return -1;
    }

    /**
     * True when the encrypt ID is 0.
     */
    public static boolean isUnencrypted(byte[] content) {
        return 0 == getEncryptId(content);
    }

    /**
     * True for a listed encrypt ID that has no key table row: the content is encrypted with the key
     * string.
     */
    public static boolean isEncryptedWithKey(byte[] content) {
        ParseSettings settings = CipherProvider.getCipher();
        int index = getEncryptIndex(getEncryptId(content));
        return (0 <= index) && (settings.getKeyTables().length <= index);
    }

    /**
     * True for any other nonzero encrypt ID: the content is encrypted with a key table row.
     */
    public static boolean isEncryptedWithTable(byte[] content) {
        return !isUnencrypted(content) && !isEncryptedWithKey(content);
    }

    /**
     * Same test as isEncryptedWithKey, made on a page file.
     */
    public static boolean isEncrypted(byte[] content) {
        return isEncryptedWithKey(content);
    }

    /**
     * Same test as isEncryptedWithTable, made on a page file.
     */
    public static boolean hasKeyTable(byte[] content) {
        return isEncryptedWithTable(content);
    }

    /**
     * Decrypts the whole content with the key string.
     */
    public static byte[] decrypt(byte[] content, String key) {
        return decrypt(content, key, 0, (null != content) ? content.length : 0);
    }

    /**
     * Decrypts length bytes from offset with the key string and returns them.
     */
    @SneakyThrows
    public static byte[] decrypt(byte[] content, String key, int offset, int length) {
        throw new CodeException(ErrorCode.DECODE_BLOWFISH_DECRYPTUTIL);
    }

    /**
     * Decrypts the bytes from start up to end in place with one key table row.
     */
    public static void decryptRange(byte[] content, int start, int end, int[] keyTable) {
        applyKey(content, start, end - start, keyTable);
    }

    /**
     * Decrypts length bytes from offset in place with one key table row.
     */
    @SneakyThrows
    public static void applyKey(byte[] content, int offset, int length, int[] keyTable) {
        throw new CodeException(ErrorCode.DECODE_OBFUSCATE_DECRYPTUTIL);
    }
}
