/*
 * Provides static checks on header values. Each check returns silently when the value is
 * acceptable and otherwise throws a MessageException carrying a specific ErrorCode. Several use
 * SneakyThrows, so they throw without declaring it.
 */
package jp.co.telteno.android.bsreader.core.util;

import app.graphics.BitmapUtil;
import common.lib.core.security.cipher.CryptoUtil;
import jp.co.telteno.android.bsreader.exception.MessageException;
import jp.co.telteno.android.bsreader.core.error.code.ErrorCode;
import lombok.SneakyThrows;

public class BinaryValidator {

    public static void checkSize(int size, int contentSize, int version) throws MessageException {
        // A zero or negative value in either argument fails.
        if ((0 >= size) || (0 >= contentSize)) {
            throw new MessageException("Field data illegal.", ErrorCode.ILLEGAL_CONTENTSIZE_BINVALIDATOR);
        }
    }

    @SneakyThrows
    public static void checkEncryptId(byte[] content, int[] encryptIds) {
        final int encryptId = BitmapUtil.readUnsignedByte(content, 7);

        // Unencrypted content must carry encrypt ID 0; any other content must carry an ID listed
        // in encryptIds.
        if (CryptoUtil.isUnencrypted(content)) {
            if (0 == encryptId) {
                return;
            }
        } else {
            for (int id : encryptIds) {
                if (encryptId == id) {
                    return;
                }
            }
        }

        throw new MessageException("Encrypt ID is illegal.", ErrorCode.ENCRYPT_ID_CHECK_BINVALIDATOR);
    }

    @SneakyThrows
    public static void checkGppId(byte gppId, int[] gppIds) {
        for (int id : gppIds) {
            // gppId is a signed byte, so a stored 0x80 compares as -128 and can match only a
            // negative entry.
            if (gppId == id) {
                return;
            }
        }

        throw new MessageException("Gpp ID is illegal.", ErrorCode.GPP_ID_CHECK_BINVALIDATOR);
    }

    @SneakyThrows
    public static void checkViewerMode(int viewerMode) {
        // Passes only when bit 8 (value 256) is set: 0x100 and 0x1FF pass, but 0xFF fails.
        if (!(0 != (viewerMode & 1 << 8))) {
            throw new MessageException("Illegal viewer mode.", ErrorCode.ILLEGAL_VIEWER_MODE_BINVALIDATOR);
        }
    }

    @SneakyThrows
    public static void checkRscrlMode(short rscrlMode) {
        // Only mode 3 is accepted.
        if (3 != rscrlMode) {
            throw new MessageException(ErrorCode.ILLEGAL_RSCRL_MODE_BINVALIDATOR);
        }
    }

    public static void checkTerminalId(byte[] content, int mask, int[] terminals) throws MessageException {
        for (int i : terminals) {
            // Each terminal value is a bit index counted from offset 0, and i >> 3 is its byte
            // index, which must be below mask; for example, terminal 17 lies in byte 2, so it
            // counts only when mask is at least 3 and that bit is set.
            if (((i >> 3) < mask) && (BitmapUtil.readBit(content, 0, i))) {
                return;
            }
        }

        throw new MessageException("Terminal ID is illegal.", ErrorCode.TERMINAL_ID_CHECK_BINVALIDATOR);
    }

}
