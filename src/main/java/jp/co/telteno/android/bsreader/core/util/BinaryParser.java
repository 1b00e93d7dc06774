/*
 * Reads an input stream fully into memory and hands the bytes to a data object for decoding. parse
 * builds a FaceData document and first decrypts the bytes when they are key-encrypted or
 * table-encrypted. parseHeader builds a PageData page and passes the raw bytes, with the caller's
 * offset, provider flag and maxValue, to renderRegion. Both methods share the static buffer and
 * output stream, so they read only while holding the lock on output and reset it afterwards. Both
 * close any non-null stream and turn IO failures into CodeException codes.
 */
package jp.co.telteno.android.bsreader.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.graphics.BitmapUtil;
import common.lib.core.security.cipher.CryptoUtil;
import jp.co.telteno.android.bsreader.core.constant.ParseSettings;
import jp.co.telteno.android.bsreader.exception.CodeException;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.MessageException;
import jp.co.telteno.android.bsreader.core.error.code.ErrorCode;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.face.data.Page;
import jp.co.telteno.android.bsreader.face.model.FaceData;
import jp.co.telteno.android.bsreader.face.model.PageData;
import lombok.SneakyThrows;

public class BinaryParser {

    /**
     * Shared 1024-byte read chunk, touched only inside the synchronized(output) blocks, so
     * concurrent calls cannot interleave reads.
     */
    private static byte[] buffer = new byte[1024];
    /**
     * Shared accumulator that is reset in finally, so the next call starts empty even after a
     * failed read.
     */
    private static ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Reads the stream to the end, decrypts by key or by key table when the content is marked as
     * encrypted, then decodes it into a new FaceData; lombok's SneakyThrows lets checked
     * exceptions escape without being declared.
     */
    @SuppressWarnings("resource")
    @SneakyThrows
    public static Document parse(InputStream stream, ParseSettings settings) throws CodedException {
        //region Variable Definition
        Document document = null;
        byte[] content = {};
        int read = 0;
        int offset = 0;
        int length = 0;
        int index = 0;
        int encryptId = 0;
        //endregion
        try {
            // The document is created before the null check, but a null stream still ends in an
            // exception, so it is never returned.
            document = new FaceData();

            if (null != stream) {
                synchronized (output) {
                    try {
                        // The loop ends only when read returns -1; a read of 0 bytes is treated as
                        // an error rather than retried.
                        while (-1 != read) {
                            if (0 == (read = stream.read(buffer, 0, buffer.length))) {
                                throw new CodeException(ErrorCode.READ_ACTUAL_ZERO_BINPARSER);
                            }
                            if (0 < read) {
                                output.write(buffer, 0, read);
                                length += read;
                            }
                        }
                        // An empty stream leaves length at 0 and is rejected here.
                        if (0 < length) {
                            content = output.toByteArray();
                        } else {
                            throw new CodeException(ErrorCode.READSIZE_NEGATIVE_BINPARSER);
                        }
                    } finally {
                        output.reset();
                    }
                }

                // The key-based check comes first; content that matches neither form reaches
                // decodeInto unchanged.
                if (CryptoUtil.isEncryptedWithKey(content)) {
                    content = CryptoUtil.decrypt(content, settings.getDecryptKey());
                } else if (CryptoUtil.isEncryptedWithTable(content)) {
                    // Byte 7 of the content holds the encrypt ID.
                    encryptId = BitmapUtil.readUnsignedByte(content, 7);

                    // position of the encrypt ID in the settings selects the key table
                    for (int integer : settings.getEncryptIds()) {
                        if (encryptId == integer) {
                            break;
                        }
                        index++;
                    }
                    // index reaches the array length only when no ID matched; for example, ID 5
                    // against {1, 2} leaves index at 2 and throws.
                    if (index >= settings.getEncryptIds().length) {
                        throw new MessageException("Encrypt ID is illegal.", ErrorCode.ENCRYPT_ID_CHECK_BINVALIDATOR);
                    }
                    // The matched table position is recorded on the document as its max value.
                    document.setMaxValue(index);

                    // offset is still 0, so decryption covers bytes 8 to the end and starts past
                    // the ID byte at index 7.
                    CryptoUtil.decryptRange(content, offset + 8, content.length, settings.getKeyTables()[index]);
                }

                document.decodeInto(content, settings);
            } else {
                // A null stream fails with its own code; the finally block then skips closing.
                throw new CodeException(ErrorCode.INPUTSTREAM_NULL_BINPARSER);
            }
        } catch (IOException i) {
            // Read failures are reported as a read-error code without the IOException's message.
            throw new CodeException(ErrorCode.FILEREAD_IO_BINPARSER);
        } finally {
            if (null != stream) {
                try {
                    // Closing runs after failures too; a close failure throws its own code, which
                    // replaces any exception already propagating.
                    stream.close();
                } catch (IOException i) {
                    throw new CodeException(ErrorCode.FILECLOSE_IO_BINPARSER);
                }
            }
        }

        return document;
    }

    /**
     * Uses the same read loop as parse but performs no decryption, so the bytes reach renderRegion
     * exactly as read.
     */
    @SneakyThrows
    public static Page parseHeader(InputStream stream, Integer pageOffset, boolean fromProvider, ParseSettings settings, int maxValue) throws CodedException {
        //region Variable Definition
        Page page = new PageData();
        byte[] content = {};
        int read = 0;
        int length = 0;
        //endregion

        try {
            if (null != stream) {
                synchronized (output) {
                    try {
                        while (-1 != read) {
                            if (0 == (read = stream.read(buffer, 0, buffer.length))) {
                                throw new CodeException(ErrorCode.READ_ACTUAL_ZERO_BINPARSER);
                            }
                            if (0 < read) {
                                output.write(buffer, 0, read);
                                length += read;
                            }
                        }
                        if (0 < length) {
                            content = output.toByteArray();
                        } else {
                            throw new CodeException(ErrorCode.READSIZE_NEGATIVE_BINPARSER);
                        }
                    } finally {
                        output.reset();
                    }
                }

                // All interpretation of the bytes, including use of pageOffset, fromProvider and
                // maxValue, happens in renderRegion.
                page.renderRegion(content, pageOffset, fromProvider, settings, maxValue);
            } else {
                throw new CodeException(ErrorCode.INPUTSTREAM_NULL_BINPARSER);
            }
        } catch (IOException i) {
            throw new CodeException(ErrorCode.FILEREAD_IO_BINPARSER);
        } finally {
            if (null != stream) {
                try {
                    stream.close();
                } catch (IOException i) {
                    throw new CodeException(ErrorCode.FILECLOSE_IO_BINPARSER);
                }
            }
        }

        return page;
    }

}
